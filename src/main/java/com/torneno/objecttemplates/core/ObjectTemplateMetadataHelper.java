package com.torneno.objecttemplates.core;

import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.core.RecipeObjectMap.RecipeObjectEntry;
import com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

@Deprecated
public interface ObjectTemplateMetadataHelper<T> {
  static final String OBJECT_TEMPLATES_BUNDLE = "text.java.com.torneno.core.object-templates.resources";

  static final String TYPE_DESCRIPTION_FIELD = "description";
  static final String VERSION_HISTORY_FIELD = "versionUuids";
  static final String PARENT_UUID_KEY = "parentUuid";
  static final String CURRENT_VERSION_FIELD = "currentVersionUuid";

  /**
   * Return the recipeObjectId of the template recipe object, equal to some value in the 'recipeObjectId' field of the recipes
   */
  String getRecipeObjectId();

  /**
   * Return the type of the template recipe object, equal to the 'type' field of the recipe
   */
  ObjectType getObjectType();

  /**
   * Returns the initial recipe object for this feature
   */
  RecipeObjectEntry getInitialRecipe(ActionContext actionContext, Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
      Map<String, IdAndUuid> suggestedObjects, RecipeObjectMap recipeMap);

  /**
   * Returns a map with the metadata that should be saved with the template.
   *
   * @param actionContext the action context
   * @param recipeMap - the map of metadata recipes that the template should populate. Still needs to be put in the template metadata, but
   * this allows template-type-specific methods for modifying/updating the recipes
   * @param inputMap - the common form submission map from the configuration form
   * @return a template metadata map
   * @throws DesignObjectMetadataHelperException
   */
  Map<String, Object> getTemplateMetadata(ActionContext actionContext, RecipeObjectMap recipeMap, T inputMap)
      throws DesignObjectMetadataHelperException;

  /**
   * Returns a map with 'recipeObjectId', 'templateForCreate', 'templateForUpdate', and 'templateForReuse', which can be added to and returned
   * by sub-classes
   */
  default Map<String, Object> getCommonTemplateMetadata() {
    // Mutable HashMap so that implementers can add their own entries to the returned map.
    Map<String, Object> metaDataMap = new HashMap<String, Object>();

    // Add custom metadata for this recipe
    metaDataMap.put("recipeObjectId", getRecipeObjectId());

    // Null, empty or whitespace-only locations are left out of the map instead of being stored.
    // This also applies to the create location, even though implementers must supply it.
    String templateLocation = getCreateTemplateLocation();
    if (StringUtils.isNotBlank(templateLocation)) {
      metaDataMap.put("templateForCreate", templateLocation);
    }
    templateLocation = getUpdateTemplateLocation();
    if (StringUtils.isNotBlank(templateLocation)) {
      metaDataMap.put("templateForUpdate", templateLocation);
    }
    templateLocation = getReuseTemplateLocation();
    if (StringUtils.isNotBlank(templateLocation)) {
      metaDataMap.put("templateForReuse", templateLocation);
    }
    return metaDataMap;
  }

  /**
   * Returns the location of the create template that will be bundled with the template.
   *
   * @return the location of the create template
   */
  String getCreateTemplateLocation();

  /**
   * Returns the optional location of the update template that will be bundled with the template. If blank, will be ignored.
   *
   * @return the location of the update template
   */
  default String getUpdateTemplateLocation() {
    // Returning null means getCommonTemplateMetadata writes no templateForUpdate key.
    return null;
  }

  /**
   * Returns the optional location of the reuse template that will be bundled with the template. If blank, will be ignored.
   *
   * @return the location of the reuse template
   */
  default String getReuseTemplateLocation() {
    // Returning null means getCommonTemplateMetadata writes no templateForReuse key.
    return null;
  }

  /**
   * Gets a value from the templates bundle
   *
   * @param locale The locale of the user
   * @param key The key within the templates bundle that we are trying to access
   * @param replacementValues values to substitute for {0} etc. tokens in the resource bundle
   * @return The internationalized value associated with the given key
   */
  default String getInternationalizedValue(Locale locale, String key, Object... replacementValues) {
    // The key is always looked up in OBJECT_TEMPLATES_BUNDLE, so keys from other bundles cannot be
    // read through this method.
    return ResourceFromBundleAppianInternal.getInternationalizedValue(OBJECT_TEMPLATES_BUNDLE, key, locale, replacementValues);
  }

  /**
   * Generates a new uuid
   *
   * @return the generated uuid
   */
  default String generateUuid() {
    // A fresh random UUID on every call, not derived from any input, so two calls never share a
    // value.
    return UUID.randomUUID().toString();
  }

  /**
   * Returns the single recipe object that matches the type. Throws an exception if it retrieves a different number of recipe objects.
   *
   * @param recipeMap the map of uuids, recipes, and identifiers for Objects
   *
   * @return exactly 1 recipe
   * @throws DesignObjectMetadataHelperException if more or less than 1 recipe is found
   */
  default RecipeObjectEntry getRecipeByType(RecipeObjectMap recipeMap) throws DesignObjectMetadataHelperException {
    // An absent type yields an empty list, so zero recipes throws here rather than failing on
    // get(0).
    List<RecipeObjectEntry> recipes = recipeMap.get(getObjectType());
    if (recipes.size() != 1) {
      throw new DesignObjectMetadataHelperException("Expecting 1 recipe of type " + getObjectType() + ", received " + recipes.size() + ".");
    }
    return recipes.get(0);
  }

  /**
   * Returns the single recipe object that matches the type and the recipe object id. Throws an exception if it retrieves a different
   * number of recipe objects.
   *
   * @param recipeMap the map of uuids, recipes, and identifiers for Objects
   *
   * @return exactly 1 recipe
   * @throws DesignObjectMetadataHelperException if more or less than 1 recipe is found
   */
  default RecipeObjectEntry getRecipeByTypeAndId(RecipeObjectMap recipeMap) throws DesignObjectMetadataHelperException {
    // Matches on both type and recipeObjectId. Two entries sharing the same id throw instead of
    // returning the first match.
    List<RecipeObjectEntry> recipes = recipeMap.get(getObjectType()).stream().filter(r -> r.getRecipeObjectId().equals(getRecipeObjectId()))
        .collect(Collectors.toList());
    if (recipes.size() != 1) {
      throw new DesignObjectMetadataHelperException(
          "Expecting 1 recipe of type " + getObjectType() + " with recipeObjectId of " + getRecipeObjectId() + ", received " + recipes.size()
              + ".");
    }
    return recipes.get(0);
  }

  /**
   * Generates the Object name
   *
   * @param actionContext the action context
   * @return the generated name
   */
  String generateObjectName(ActionContext actionContext);

}
