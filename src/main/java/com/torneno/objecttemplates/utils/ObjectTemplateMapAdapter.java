/*
 * Gson deserializer that hands each JSON element to the inherited read method and returns the
 * result as a string-keyed map.
 */
package com.torneno.objecttemplates.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class ObjectTemplateMapAdapter extends AbstractObjectTemplateTypeAdapter<Map<String, Object>> {
  /**
   * The anonymous TypeToken subclass keeps the full Map<String, Object> type, generics included,
   * for the base constructor.
   */
  private static final Type JSON_MAP_TYPE = new TypeToken<Map<String, Object>>() {}.getType();

  public ObjectTemplateMapAdapter() {
    super(JSON_MAP_TYPE);
  }

  @Override
  public Map<String, Object> deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
      throws JsonParseException {
    return (Map<String, Object>) read(json);
  }

}
