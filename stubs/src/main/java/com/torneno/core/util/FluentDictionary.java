package com.torneno.core.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Stand-in for the host's dictionary builder.
 */
public final class FluentDictionary {
  private final Dictionary dictionary = new Dictionary();

  private FluentDictionary() {
  }

  public static FluentDictionary create() {
    return new FluentDictionary();
  }

  public FluentDictionary put(String key, Value<?> value) {
    dictionary.put(key, value instanceof Variant ? (Variant) value : new Variant(value));
    return this;
  }

  public Value<Dictionary> toValue() {
    return Type.DICTIONARY.valueOf(dictionary);
  }
}
