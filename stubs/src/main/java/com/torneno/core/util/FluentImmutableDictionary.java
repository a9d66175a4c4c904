package com.torneno.core.util;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the host's builder of map values.
 */
public final class FluentImmutableDictionary {
  private final Map<String, Value> entries = new LinkedHashMap<>();

  private FluentImmutableDictionary() {
  }

  public static FluentImmutableDictionary fromExistingImmutableDictionary(ImmutableDictionary existing) {
    FluentImmutableDictionary fluent = new FluentImmutableDictionary();
    fluent.entries.putAll(existing);
    return fluent;
  }

  public FluentImmutableDictionary put(String key, Value<?> value) {
    entries.put(key, value);
    return this;
  }

  public ImmutableDictionary toImmutableDictionary() {
    return new ImmutableDictionary(entries);
  }
}
