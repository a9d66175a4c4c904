package com.torneno.objecttemplates.utils;

import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the Json deserializers of the recipe model. It turns Json into plain, mutable Java values:
 * objects into maps, arrays into lists, whole numbers into Integer (Long when they do not fit),
 * other numbers into Double.
 */
public abstract class AbstractObjectTemplateTypeAdapter<T> implements JsonDeserializer<T> {
  private final Type jsonType;

  protected AbstractObjectTemplateTypeAdapter(Type jsonType) {
    this.jsonType = jsonType;
  }

  /**
   * The type this adapter is registered for.
   */
  public Type getJsonType() {
    return jsonType;
  }

  /**
   * Reads a Json element into a map, list, string, boolean, number or null.
   */
  public Object read(JsonElement json) {
    if (json == null || json.isJsonNull()) {
      return null;
    }
    if (json.isJsonObject()) {
      Map<String, Object> map = new LinkedHashMap<>();
      json.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), read(entry.getValue())));
      return map;
    }
    if (json.isJsonArray()) {
      List<Object> list = new ArrayList<>();
      json.getAsJsonArray().forEach(element -> list.add(read(element)));
      return list;
    }
    JsonPrimitive primitive = json.getAsJsonPrimitive();
    if (primitive.isBoolean()) {
      return primitive.getAsBoolean();
    }
    if (primitive.isNumber()) {
      return readNumber(primitive.getAsBigDecimal());
    }
    return primitive.getAsString();
  }

  private static Object readNumber(BigDecimal number) {
    if (number.signum() == 0 || number.stripTrailingZeros().scale() <= 0) {
      try {
        return number.intValueExact();
      } catch (ArithmeticException e) {
        try {
          return number.longValueExact();
        } catch (ArithmeticException tooLarge) {
          return number.doubleValue();
        }
      }
    }
    return number.doubleValue();
  }
}
