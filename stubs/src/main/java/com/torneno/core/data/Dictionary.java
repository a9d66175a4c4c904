package com.torneno.core.data;

import com.torneno.core.expr.portable.Value;
import com.torneno.host.HostValues;

import java.util.ArrayList;
import java.util.List;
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

  /** A copy of this dictionary with the key set to the value. */
  public Dictionary set(String key, Value<?> value) {
    Dictionary copy = new Dictionary();
    copy.putAll(this);
    copy.put(key, value instanceof Variant ? (Variant) value : new Variant(value));
    return copy;
  }

  public Dictionary setAll(String[] keys, Value<?>[] values) {
    Dictionary copy = this;
    for (int i = 0; i < keys.length; i++) {
      copy = copy.set(keys[i], values[i]);
    }
    return copy;
  }

  public List<String> getKeys() {
    return new ArrayList<>(keySet());
  }

  public Variant getValueAtIndex(int index) {
    return new ArrayList<>(values()).get(index);
  }

  public boolean isNotEmpty() {
    return !isEmpty();
  }
}
