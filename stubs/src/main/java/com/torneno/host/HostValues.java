package com.torneno.host;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the host's conversions between expression values and Java or Json values.
 */
public final class HostValues {
  private HostValues() {
  }

  /** A Java value as an expression value; maps become dictionaries. */
  public static Value<?> fromJava(Object value) {
    if (value instanceof Value) {
      return (Value<?>) value;
    }
    if (value instanceof Map) {
      Dictionary dictionary = new Dictionary();
      ((Map<?, ?>) value).forEach((key, entry) -> dictionary.put(String.valueOf(key), new Variant(fromJava(entry))));
      return Type.DICTIONARY.valueOf(dictionary);
    }
    if (value instanceof List || (value != null && value.getClass().isArray())) {
      return listOf(asList(value), HostValues::fromJava, Type.LIST_OF_DICTIONARY, Dictionary.class);
    }
    return scalar(value);
  }

  /** A Json value as an expression value; objects become maps, which also serve as records. */
  public static Value<?> fromJson(JsonElement json) {
    if (json == null || json.isJsonNull()) {
      return Type.VARIANT.getDefault();
    }
    if (json.isJsonObject()) {
      Map<String, Value> fields = new LinkedHashMap<>();
      json.getAsJsonObject().entrySet().forEach(entry -> fields.put(entry.getKey(), fromJson(entry.getValue())));
      return Type.MAP.valueOf(new Record(fields));
    }
    if (json.isJsonArray()) {
      List<Object> elements = new ArrayList<>();
      json.getAsJsonArray().forEach(elements::add);
      return listOf(elements, element -> fromJson((JsonElement) element), Type.LIST_OF_MAP, ImmutableDictionary.class);
    }
    JsonPrimitive primitive = json.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return Type.BOOLEAN.valueOf(primitive.getAsBoolean());
    }
    if (primitive.isNumber()) {
      BigDecimal number = primitive.getAsBigDecimal();
      return scalar(number.stripTrailingZeros().scale() <= 0 ? (Object) number.longValue() : (Object) number.doubleValue());
    }
    return Type.STRING.valueOf(primitive.getAsString());
  }

  /** An expression value as plain Java: maps, lists, text, numbers, booleans or null. */
  public static Object toJava(Value<?> value) {
    if (value == null) {
      return null;
    }
    Object raw = value instanceof Variant ? ((Variant) value).getRuntimeValue().getValue() : value.getValue();
    return rawToJava(raw);
  }

  private static Object rawToJava(Object raw) {
    if (raw instanceof Value) {
      return toJava((Value<?>) raw);
    }
    if (raw instanceof AbstractAppianMap) {
      Map<String, Object> map = new LinkedHashMap<>();
      ((AbstractAppianMap<?>) raw).forEach((key, entry) -> map.put(key, rawToJava(entry)));
      return map;
    }
    if (raw != null && raw.getClass().isArray()) {
      List<Object> list = new ArrayList<>();
      asList(raw).forEach(element -> list.add(rawToJava(element)));
      return list;
    }
    return raw;
  }

  /**
   * The storage form of a value that the host's service API passes around: a map is an array of
   * its keys and values in turn, a list is an array, anything else its Java value.
   */
  public static Object toStorage(Object java) {
    if (java instanceof Map) {
      List<Object> pairs = new ArrayList<>();
      ((Map<?, ?>) java).forEach((key, value) -> {
        pairs.add(String.valueOf(key));
        pairs.add(toStorage(value));
      });
      return pairs.toArray();
    }
    if (java instanceof List) {
      List<?> list = (List<?>) java;
      boolean allMaps = !list.isEmpty() && list.stream().allMatch(element -> element instanceof Map);
      Object[] storage = allMaps ? new Object[list.size()][] : new Object[list.size()];
      for (int i = 0; i < list.size(); i++) {
        storage[i] = toStorage(list.get(i));
      }
      return storage;
    }
    return java;
  }

  /** The map that a storage array of keys and values in turn holds; nested values stay in storage form. */
  public static Map<String, Object> fieldsOf(Object storage) {
    Map<String, Object> fields = new LinkedHashMap<>();
    Object[] pairs = (Object[]) storage;
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      fields.put(String.valueOf(pairs[i]), pairs[i + 1]);
    }
    return fields;
  }

  private static Value<?> scalar(Object value) {
    if (value == null) {
      return Type.VARIANT.getDefault();
    }
    if (value instanceof Boolean) {
      return Type.BOOLEAN.valueOf((Boolean) value);
    }
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return Type.INTEGER.valueOf(((Number) value).intValue());
    }
    if (value instanceof Long) {
      long number = (Long) value;
      return number == (int) number ? Type.INTEGER.valueOf((int) number) : Type.LONG.valueOf(number);
    }
    if (value instanceof Number) {
      return Type.DOUBLE.valueOf(((Number) value).doubleValue());
    }
    if (value instanceof Enum) {
      return Type.STRING.valueOf(((Enum<?>) value).name());
    }
    return Type.STRING.valueOf(value.toString());
  }

  private static List<Object> asList(Object listOrArray) {
    if (listOrArray instanceof List) {
      return new ArrayList<>((List<?>) listOrArray);
    }
    List<Object> list = new ArrayList<>();
    for (int i = 0; i < Array.getLength(listOrArray); i++) {
      list.add(Array.get(listOrArray, i));
    }
    return list;
  }

  /**
   * A list of values of one type becomes a list of that type (maps become the given map list type),
   * any other list a list of variants.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  private static <M extends AbstractAppianMap<?>> Value<?> listOf(List<Object> elements, Function<Object, Value<?>> convert,
      Type mapListType, Class<M> mapClass) {
    Value<?>[] values = elements.stream().map(convert).toArray(Value[]::new);
    Type<?> common = values.length == 0 ? null : values[0].getType();
    boolean sameType = values.length > 0
        && Arrays.stream(values).allMatch(v -> v.getType() == values[0].getType() && !v.isNull());
    if (sameType && (common == Type.DICTIONARY || common == Type.MAP)) {
      Object[] maps = (Object[]) Array.newInstance(mapClass, values.length);
      for (int i = 0; i < values.length; i++) {
        maps[i] = values[i].getValue();
      }
      return new Value(mapListType, maps);
    }
    if (sameType && common == Type.STRING) {
      return Type.LIST_OF_STRING.valueOf(Arrays.stream(values).map(v -> (String) v.getValue()).toArray(String[]::new));
    }
    if (sameType && common == Type.INTEGER) {
      return Type.LIST_OF_INTEGER.valueOf(Arrays.stream(values).map(v -> (Integer) v.getValue()).toArray(Integer[]::new));
    }
    if (sameType && common == Type.BOOLEAN) {
      return Type.LIST_OF_BOOLEAN.valueOf(Arrays.stream(values).map(v -> (Boolean) v.getValue()).toArray(Boolean[]::new));
    }
    return Type.LIST_OF_VARIANT.valueOf(Arrays.stream(values).map(Variant::new).toArray(Variant[]::new));
  }
}
