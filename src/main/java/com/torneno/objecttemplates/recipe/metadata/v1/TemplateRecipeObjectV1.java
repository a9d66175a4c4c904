/*
 * Describes one business object of a version 1 recipe, built from a metadata map. The constructor
 * fixes the object's id and status from that map once. Later, processExistingObjects renders the
 * reuse template with that metadata and the given business objects, and stores any JSON list it
 * yields under "reusedObjects" in the same metadata.
 */
package com.torneno.objecttemplates.recipe.metadata.v1;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateDesignObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates metadata about the definition of each business object for
 * the template version: 1
 */
public class TemplateRecipeObjectV1 extends TemplateRecipeObject {
  private final Serializable ixId;
  private final RecipeObject.ObjectStatus objectStatus;

  public TemplateRecipeObjectV1(final TemplateRecipe.ObjectType objectType,
                                final String createTemplateLocation,
                                final String updateTemplateLocation,
                                final String reuseTemplateLocation,
                                final Map<String, Object> metadata,
                                final boolean isReplaceable) throws DesignObjectTemplateException {
    // The template version is not a constructor parameter; the inherited ORIGINAL_RECIPE_VERSION
    // is always passed.
    super(objectType, createTemplateLocation, updateTemplateLocation,
        reuseTemplateLocation, metadata, ORIGINAL_RECIPE_VERSION, isReplaceable);

    // Datatypes take their id from the datatype resolver and every other type from the UUID
    // resolver, both reading the same metadata map.
    ixId = TemplateRecipe.ObjectType.DATATYPE == objectType
        ? TemplateDesignObject.resolveDatatypeIxId(metadata)
        : TemplateDesignObject.resolveUuid(metadata);

    objectStatus = TemplateRecipe.resolveObjectStatusField(metadata, "objectStatus", null);
  }

  @Override
  public RecipeObject.ObjectStatus getObjectStatus() {
    return objectStatus;
  }

  @Override
  public Serializable getIxId() {
    return ixId;
  }

  @Override
  public boolean processExistingObjects(final Object designObjectHelper,
                                        final Iterable<?> bizObjects,
                                        final RecipeObject.RecipeUpdateFunction recipeRetriever)
      throws DesignObjectTemplateException {
    final Map<String, Object> metadata = getMetadata();

    // ImmutableMap.of rejects null values, so a null helper, metadata, recipe object id or
    // business object iterable throws NullPointerException here.
    final Map<String, Object> objBindings = ImmutableMap.of("templateHelper", designObjectHelper,
        "recipeMetadata", metadata,
        "recipeObjectId", getRecipeObjectId(),
        "objects", bizObjects);

    final String reusedObjectsJson = recipeRetriever.processTemplate(getReuseTemplateLocation(), objBindings);
    // Null or empty template output means no reused objects, so nothing is parsed or added.
    if (StringUtils.isNotEmpty(reusedObjectsJson)) {
      @SuppressWarnings("unchecked")
      final List<Object> reusedMetadata = TemplateRecipeMetadata.RECIPE_GSON.fromJson(reusedObjectsJson, List.class);
      // This writes into the map from getMetadata, so that map must be mutable or put throws.
      metadata.put("reusedObjects", reusedMetadata);
    }

    setMetadata(metadata);
    // The result is always true, and failures surface only as exceptions.
    return true;
  }
}
