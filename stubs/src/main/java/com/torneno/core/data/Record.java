package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * Stand-in for the host's record value: its field values by field name.
 */
public class Record extends ImmutableDictionary {

  public Record(Map<String, ? extends Value> fields) {
    super(fields);
  }

  public Value getValue(String fieldName) {
    return get(fieldName);
  }
}
