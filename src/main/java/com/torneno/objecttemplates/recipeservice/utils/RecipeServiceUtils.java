package com.torneno.objecttemplates.recipeservice.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

/**
 * Utility class for the Template Recipe Service.
 */
public final class RecipeServiceUtils {

  private RecipeServiceUtils() {}

  /**
   * Creates a Gson instance that serializes Doubles as rounded integers.
   */
  public static Gson createJsonParser() {
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(Double.class,
      (JsonSerializer<Double>) (src, typeOfSrc, context) -> {
        // Math.round rounds half up, so 2.5 becomes 3 and -2.5 becomes -2; the long result is then
        // narrowed to int.
        Integer value = (int) Math.round(src);
        return new JsonPrimitive(value);
      });
    return gsonBuilder.create();
  }

  /**
   * Serializes the specified template recipe to a JSON string.
   *
   * @param templateRecipe the template recipe to be serialized
   * @return a JSON string representation of the template recipe
   * @throws JsonProcessingException if there is an error during serialization
   */
  public static String toJson(Object templateRecipe) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();

    // Uses a fresh Jackson mapper rather than the Gson from createJsonParser, so Doubles keep
    // their fractional part here.
    return objectMapper.writeValueAsString(templateRecipe);
  }
}
