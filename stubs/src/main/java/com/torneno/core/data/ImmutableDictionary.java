package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * Stand-in for the host's map value: typed values by key. It is filled when it is built and not
 * changed afterwards.
 */
public class ImmutableDictionary extends AbstractAppianMap<Value> {

  public ImmutableDictionary(String[] keys, Value[] values) {
    if (keys.length != values.length) {
      throw new IllegalArgumentException("Keys and values differ in length");
    }
    for (int i = 0; i < keys.length; i++) {
      super.put(keys[i], values[i]);
    }
  }

  public ImmutableDictionary(Map<String, ? extends Value> entries) {
    super.putAll(entries);
  }

  @Override
  public Value put(String key, Value value) {
    throw new UnsupportedOperationException("An ImmutableDictionary cannot be changed");
  }
}
