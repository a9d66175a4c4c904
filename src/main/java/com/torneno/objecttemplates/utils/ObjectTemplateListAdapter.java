/*
 * Gson deserializer that hands each JSON element to the inherited read method and returns the
 * result as a List.
 */
package com.torneno.objecttemplates.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

public class ObjectTemplateListAdapter extends AbstractObjectTemplateTypeAdapter<List> {
  private static final Type JSON_LIST_TYPE = new TypeToken<List>() {}.getType();

  public ObjectTemplateListAdapter() {
    super(JSON_LIST_TYPE);
  }

  @Override
  public List deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context)
      throws JsonParseException {
    // The cast is checked at run time: a null result passes through, and any result that is not a
    // List throws ClassCastException.
    return (List) read(json);
  }

}
