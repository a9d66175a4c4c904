/*
 * Groups object metadata holders by their recipe object type. It exposes them either as a map from
 * type to a list of metadata maps or as JSON of that map.
 */
package com.torneno.objecttemplates.core;

import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Data for business objects intended to be put within template recipe
 */
public final class BusinessMetadataHolder {
  /**
   * Lists keep insertion order within each type. Key order in both this map and the one built by
   * toMap is unspecified, so key order in the JSON may vary.
   */
  private final Map<TemplateRecipe.ObjectType, List<ObjectMetadataHolder>> recipeObjectsByTypeMap;

  public BusinessMetadataHolder() {
    recipeObjectsByTypeMap = new HashMap<>();
  }

  public String toJson() throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    return objectMapper.writeValueAsString(toMap());
  }

  public Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> toMap() {
    return recipeObjectsByTypeMap.entrySet().stream()
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            entry -> entry.getValue().stream()
                .map(ObjectMetadataHolder::getMetadata)
                .collect(Collectors.toList())
        ));
  }

  /**
   * The holder's type is read once, at insertion, to pick its list.
   */
  public void addMetadataHolder(ObjectMetadataHolder objectMetadataHolder) {
    List<ObjectMetadataHolder> objectMetadataHolders = recipeObjectsByTypeMap.computeIfAbsent(
        objectMetadataHolder.getType(), k -> new ArrayList<>());

    objectMetadataHolders.add(objectMetadataHolder);
  }

  /**
   * Returns null, not an empty list, for a type that was never added. Otherwise it returns the
   * live list, so changes to it alter this holder.
   */
  public List<ObjectMetadataHolder> getMetadataHoldersByType(TemplateRecipe.ObjectType objectType) {
    return recipeObjectsByTypeMap.get(objectType);
  }
}
