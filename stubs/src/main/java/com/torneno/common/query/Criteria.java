package com.torneno.common.query;

import java.util.Map;

/**
 * Stand-in for the host's query criteria: a condition on an object's properties, which are given
 * by their parameter names.
 */
public interface Criteria {
  boolean matches(Map<String, Object> properties);
}
