package com.torneno.objecttemplates.recipe.metadata.v2;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateDesignObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateDynamicRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerMapConverter;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Encapsulates metadata about a dynamic definition, referring to a particular business
 * object. That metadata is used for the template version 2, as part of the
 * xml generation.
 */
public class TemplateRecipeObjectV2 extends TemplateRecipeObject implements TemplateDynamicRecipe {
  public static final String IS_VISIBLE_KEY = "isVisible";
  public static final String TRIGGERS_KEY = "triggers";

  private final List<TemplateTrigger> templateTriggers;
  private final List<TemplateDesignObject> designObjects;

  private boolean isVisible;
  private int selectedObjectIndex;

  @SuppressWarnings("unchecked")
  public TemplateRecipeObjectV2(final TemplateRecipe.ObjectType objectType,
                                final String createTemplateLocation,
                                final String updateTemplateLocation,
                                final String reuseTemplateLocation,
                                final Map<String, Object> metadata,
                                final int templateVersion,
                                final boolean isReplaceable) throws DesignObjectTemplateException {
    // The steps below each read the metadata independently. A missing or non-list "objects" entry
    // makes construction throw. A missing "triggers" entry gives an empty list, a missing
    // selectedObjectIndex defaults to 0, and a missing visibility flag defaults to true.
    super(objectType, createTemplateLocation, updateTemplateLocation, reuseTemplateLocation,
        metadata, templateVersion, isReplaceable);

    templateTriggers = resolveTriggers(metadata);
    designObjects = resolveDesignObjects(objectType, metadata);
    selectedObjectIndex = TemplateRecipe.resolveIntField(metadata, "selectedObjectIndex", 0);
    isVisible = TemplateRecipe.resolveBooleanField(metadata, IS_VISIBLE_KEY, Boolean.TRUE);
  }

  /**
   * Gets the metadata of the {@link TemplateDesignObject} that is new, and it
   * is going to be constructed for the first time.
   *
   * @return a map representing the metadata of a new object, or null if there is none.
   */
  @Override
  public Map<String, Object> getNewObjectMetadata() {
    // If several objects are NEW, the first in list order wins.
    final TemplateDesignObject newObject = getObjects().stream()
        .filter(objectMetadata -> RecipeObject.ObjectStatus.NEW == objectMetadata.getObjectStatus())
        .findFirst().orElse(null);

    return newObject != null ? newObject.getMetadata() : null;
  }

  /**
   * Gets the list of {@link TemplateTrigger} found in metadata.
   *
   * @return a list of {@link TemplateTrigger} instances, or empty
   * list if it cannot be resolved to triggers.
   */
  @Override
  public List<TemplateTrigger> getTemplateTriggers() {
    return templateTriggers;
  }

  @Override
  public List<TemplateDesignObject> getObjects() {
    return designObjects;
  }

  /**
   * Gets the {@link TemplateDesignObject} by its index.
   *
   * @param objectIndex the index of the design object to get.
   * @return a {@link TemplateDesignObject} instance, which corresponds
   * to the object found by the index, or null if not found.
   */
  @Override
  public TemplateDesignObject getObjectByIndex(final int objectIndex) {
    // Matching uses each object's own objectIndex, so with three objects whose indexes are 0, 1
    // and 5, asking for 5 returns the third one.
    if (objectIndex > -1) {
      return designObjects.stream()
          .filter(designObject -> designObject.getObjectIndex() == objectIndex)
          .findFirst()
          .orElse(null);
    }
    return null;
  }

  @Override
  public RecipeObject.ObjectStatus getObjectStatus() {
    final TemplateDesignObject templateDesignObject = getSelectedObject();
    // A selected index that matches no object is reported as NEW.
    return templateDesignObject == null ? RecipeObject.ObjectStatus.NEW : templateDesignObject.getObjectStatus();
  }

  @Override
  public Serializable getIxId() {
    // The selected object is matched on objectIndex, as getSelectedObject does; with no match the
    // id is null.
    final TemplateDesignObject templateDesignObject = getSelectedObject();
    return templateDesignObject == null ? null : templateDesignObject.getIxId();
  }

  @Override
  public int getSelectedObjectIndex() {
    return selectedObjectIndex;
  }

  /**
   * Sets the "selectedObjectIndex"
   *
   * @param selectedObjectIndex the selected index to set
   */
  @SuppressWarnings("unchecked")
  @Override
  public void setSelectedObjectIndex(final int selectedObjectIndex) {
    // The field and the metadata map are updated together, so metadata rebuilt from this map keeps
    // the same selection.
    this.selectedObjectIndex = selectedObjectIndex;
    getMetadata().put("selectedObjectIndex", selectedObjectIndex);
  }

  @Override
  public boolean isVisible() {
    return isVisible;
  }

  /**
   * Sets the metadata field for the visibility of an object.
   */
  @SuppressWarnings("unchecked")
  public void setIsVisibleKey(final boolean isVisible) {
    this.isVisible = isVisible;
    // This writes into the shared metadata map in place, keeping it in step with the field.
    getMetadata().put(IS_VISIBLE_KEY, isVisible);
  }

  /**
   * Gets the selected {@link TemplateDesignObject} for the given instance of
   * the {@link TemplateDynamicRecipe}
   *
   * @return a {@link TemplateDesignObject} that has the same index as "selectedObjectIndex"
   */
  @Override
  public TemplateDesignObject getSelectedObject() {
    return designObjects.stream()
        .filter(designObject -> designObject.getObjectIndex() == selectedObjectIndex)
        .findFirst()
        .orElse(null);
  }

  /**
   * Gets the design object that is new, and it is going to be constructed
   * for the first time.
   *
   * @return the new {@link TemplateDesignObject}, or null if there is none.
   */
  @Override
  public TemplateDesignObject getNewObject() {
    return designObjects.stream()
        .filter(objectMetadata -> RecipeObject.ObjectStatus.NEW == objectMetadata.getObjectStatus())
        .findFirst()
        .orElse(null);
  }

  private static List<TemplateDesignObject> resolveDesignObjects(final TemplateRecipe.ObjectType objectType,
                                                                 final Map<String, Object> metadata)
      throws DesignObjectTemplateException {
    // The exception message includes the whole metadata map, to show what was received.
    final Object metadataValue = metadata.get("objects");
    if (metadataValue instanceof List) {
      @SuppressWarnings("unchecked")
      final List<Map<String, Object>> objects = (List<Map<String, Object>>) metadataValue;
      return getTemplateDesignObjects(objectType, objects);
    }
    throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_INVALID_NO_OBJECTS,
        "Cannot obtain the 'objects' field in the metadata: " + metadata);
  }

  @Override
  public boolean processExistingObjects(final Object designObjectHelper,
                                        final Iterable<?> bizObjects,
                                        final RecipeObject.RecipeUpdateFunction recipeRetriever)
      throws DesignObjectTemplateException {
    final TemplateDesignObject newObject = getObjects().stream()
        .filter(objectMetadata -> RecipeObject.ObjectStatus.NEW == objectMetadata.getObjectStatus())
        .findFirst()
        .orElse(null);

    // An empty map stands in when no object is NEW, because ImmutableMap.of rejects null values.
    // The helper, recipe object id and business objects must still be non-null.
    final Map<String, Object> newObjectMetadata = newObject == null
        ? Collections.emptyMap()
        : newObject.getMetadata();

    final Map<String, Object> objBindings = ImmutableMap.of("templateHelper", designObjectHelper,
        "recipeMetadata", newObjectMetadata,
        "recipeObjectId", getRecipeObjectId(),
        "objects", bizObjects);

    final String reusedObjectsJson = recipeRetriever.processTemplate(getReuseTemplateLocation(), objBindings);
    // Null or empty template output leaves the objects unchanged.
    if (StringUtils.isNotEmpty(reusedObjectsJson)) {
      @SuppressWarnings("unchecked")
      final List<Map<String, Object>> reusedObjectsMetadata = TemplateRecipeMetadata.RECIPE_GSON
          .fromJson(reusedObjectsJson, List.class);
      updateDesignObjects(reusedObjectsMetadata);
    }

    return true;
  }

  @SuppressWarnings("unchecked")
  private void updateDesignObjects(final List<Map<String, Object>> reusedObjectsMetadata)
      throws DesignObjectTemplateException {
    // Reused objects are appended both to the raw "objects" list and to designObjects, after the
    // existing entries, so the two lists keep the same order. If "objects" is not a list, the
    // reused list itself replaces it.
    final Object metadataValue = this.getMetadata().get("objects");
    if (metadataValue instanceof List) {
      ((List) metadataValue).addAll(reusedObjectsMetadata);
    } else {
      this.getMetadata().put("objects", reusedObjectsMetadata);
    }

    // This depends on designObjects being the growable ArrayList built by
    // getTemplateDesignObjects.
    final List<TemplateDesignObject> existingObjects = getTemplateDesignObjects(getObjectType(), reusedObjectsMetadata);
    designObjects.addAll(existingObjects);
  }

  private static List<TemplateDesignObject> getTemplateDesignObjects(final TemplateRecipe.ObjectType objectType,
                                                                     final List<Map<String, Object>> metadataValue)
      throws DesignObjectTemplateException {
    // Each map yields one object, in input order. An empty input gives an empty, still growable
    // list.
    final List<TemplateDesignObject> designObjects = new ArrayList<>(metadataValue.size());
    for (final Map<String, Object> objectMetadata : metadataValue) {
      designObjects.add(new TemplateDesignObject(objectType, objectMetadata));
    }
    return designObjects;
  }

  private static List<TemplateTrigger> resolveTriggers(final Map<String, Object> metadata)
      throws DesignObjectTemplateException {
    // A missing or non-list "triggers" entry yields an immutable empty list. Otherwise each entry
    // is converted in order, and a conversion failure aborts the whole constructor.
    final Object metadataValue = metadata.get(TRIGGERS_KEY);
    if (metadataValue instanceof List) {
      @SuppressWarnings("unchecked") final List<Map<String, Object>> dependents
          = (List<Map<String, Object>>) metadataValue;

      final List<TemplateTrigger> designObjectDependencies = new ArrayList<>(dependents.size());
      for (final Map<String, Object> dependent : dependents) {
        designObjectDependencies.add(TemplateTriggerMapConverter.CONVERTER.toTemplateTrigger(dependent));
      }
      return designObjectDependencies;
    }
    return Collections.emptyList();
  }
}
