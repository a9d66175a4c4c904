package com.torneno.common.query;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's criteria joined by AND or OR.
 */
public class LogicalExpression<T> implements Criteria {
  private final boolean isAnd;
  private final List<Criteria> criteria;

  LogicalExpression(boolean isAnd, List<Criteria> criteria) {
    this.isAnd = isAnd;
    this.criteria = criteria;
  }

  static <T> LogicalExpression<T> of(boolean isAnd, Criteria... criteria) {
    return new LogicalExpression<>(isAnd, Arrays.asList(criteria));
  }

  @Override
  public boolean matches(Map<String, Object> properties) {
    return isAnd ? criteria.stream().allMatch(c -> c.matches(properties))
        : criteria.stream().anyMatch(c -> c.matches(properties));
  }
}
