package com.torneno.core.data;

import com.torneno.host.HostValues;

import java.util.Map;

/**
 * Stand-in for the host's dictionary value: variants by key.
 */
public class Dictionary extends AbstractAppianMap<Variant> {

  /** Builds a dictionary from Java values (maps, lists, arrays, text, numbers, booleans). */
  public static Dictionary of(Map<?, ?> values, Object session) {
    Dictionary dictionary = new Dictionary();
    values.forEach((key, value) -> dictionary.put(String.valueOf(key), new Variant(HostValues.fromJava(value))));
    return dictionary;
  }

  public Variant getValue(String key) {
    return get(key);
  }

  /** The Java value under the key, or null. */
  public Object getDevariantObject(String key) {
    Variant variant = get(key);
    return variant == null ? null : variant.getValue();
  }
}
