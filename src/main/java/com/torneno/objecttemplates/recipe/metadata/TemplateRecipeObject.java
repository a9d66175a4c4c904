/*
 * Builds one recipe object from its metadata map. The constructor reads the id, the trigger list,
 * the design objects, the ICF properties of the NEW design object, the selected index and the
 * visibility flags, and fails when "objects" is not a list. Queries such as getSelectedObject,
 * getObjectStatus and getIxId then find design objects by their object index, not by list
 * position. The metadata map is kept by reference as shared state: setSelectedObjectIndex,
 * setIsVisibleKey and processExistingObjects write back into it, so the map and the parsed fields
 * stay in step. processExistingObjects renders the reuse template and appends the reused objects
 * it returns.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateProperty;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.google.common.collect.ImmutableMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * Representation of the Template Recipe Object metadata (e.g. Expression Rule / Rule Input) extracted from
 * "objects" of Template Recipe metadata.
 */
public class TemplateRecipeObject implements RecipeObject {

  /**
   * IS_VISIBLE_KEY and IS_IMPORTABLE_KEY are read in the constructor, and IS_VISIBLE_KEY is also
   * written by setIsVisibleKey; TRIGGERS_KEY names the optional trigger list.
   */
  public static final String IS_VISIBLE_KEY = "isVisible";
  public static final String IS_IMPORTABLE_KEY = "isImportable";
  public static final String TRIGGERS_KEY = "triggers";

  private final int templateVersion;
  private final boolean isReplaceable;
  private final TemplateRecipe.ObjectType objectType;
  private final String createTemplateLocation;
  private final String updateTemplateLocation;
  private final String reuseTemplateLocation;
  private final String recipeObjectId;
  /**
   * Kept by reference rather than copied: the setters and processExistingObjects put values into
   * this same map, so the map passed in must accept writes.
   */
  private Map<String, Object> metadata;
  /**
   * Tracks trigger dependencies between design objects. When the source of the dependency (trigger source) changes or a new object is
   * selected, the targets of the dependency (trigger targets) may be updated.
   */
  private final List<TemplateTrigger> templateTriggers;
  /**
   * A list of TemplateDesignObjects, which contains metadata for all the objects of this recipe object.
   */
  private final List<TemplateDesignObject> designObjects;
  /**
   * Controls whether templateRecipeObject is displayed to the user.
   */
  private boolean isVisible;
  /**
   * Allows a hidden templateRecipeObject to be importable when its selected object is
   * {@link RecipeObject.ObjectStatus#EXISTING_UPDATED}.
   */
  private boolean isImportable;
  /**
   * Index of the selected object in the list of design objects.
   */
  private int selectedObjectIndex;

  /**
   * IcfProperties associated with the object metadata for a {@link RecipeObject.ObjectStatus#NEW} object.
   */
  private final List<TemplateProperty> icfProperties;

  /**
   * @param objectType             {@link TemplateRecipe.ObjectType} that this metadata represents.
   * @param createTemplateLocation location of the template for creating a new object.
   * @param updateTemplateLocation location of the template for updating an existing object.
   * @param reuseTemplateLocation  location of the template for reusing existing objects.
   * @param metadata               top level metadata corresponding to the object.
   * @param templateVersion        version of the template metadata.
   * @param isReplaceable          whether the object can be part of replace operation.
   */
  public TemplateRecipeObject(final TemplateRecipe.ObjectType objectType, final String createTemplateLocation, final String updateTemplateLocation,
      final String reuseTemplateLocation, final Map<String, Object> metadata, final int templateVersion, final boolean isReplaceable)
      throws DesignObjectTemplateException {
    this.objectType = objectType;
    this.createTemplateLocation = createTemplateLocation;
    this.updateTemplateLocation = updateTemplateLocation;
    this.reuseTemplateLocation = reuseTemplateLocation;
    this.metadata = metadata;
    this.templateVersion = templateVersion;
    this.isReplaceable = isReplaceable;

    this.recipeObjectId = TemplateRecipe.resolveStringField(metadata, "recipeObjectId", true);
    this.templateTriggers = resolveTriggers(metadata);
    // Order matters here: icfProperties on the next line is derived from designObjects, so
    // designObjects must be resolved first.
    this.designObjects = resolveDesignObjects(objectType, metadata);
    // Computed once at construction from the first NEW design object. findMetadataForNewObject
    // returns null when there is none, and resolveIcfProperties turns that into an empty list.
    // Objects appended later by processExistingObjects do not change this list.
    this.icfProperties = resolveIcfProperties(findMetadataForNewObject(designObjects));
    // A missing selectedObjectIndex defaults to 0, meaning the design object whose getObjectIndex
    // is 0; both flags below default to true when absent.
    this.selectedObjectIndex = TemplateRecipe.resolveIntField(metadata, "selectedObjectIndex", 0);
    this.isVisible = TemplateRecipe.resolveBooleanField(metadata, IS_VISIBLE_KEY, Boolean.TRUE);
    this.isImportable = TemplateRecipe.resolveBooleanField(metadata, IS_IMPORTABLE_KEY, Boolean.TRUE);
  }

  /**
   * Converts each map in the optional "triggers" list with the shared map converter and keeps
   * their order. When the key is absent or not a list, the result is an empty immutable list
   * rather than an error, unlike "objects".
   */
  private static List<TemplateTrigger> resolveTriggers(final Map<String, Object> metadata) throws DesignObjectTemplateException {
    final Object metadataValue = metadata.get(TRIGGERS_KEY);
    if (metadataValue instanceof List) {
      @SuppressWarnings("unchecked")
      final List<Map<String, Object>> dependents = (List<Map<String, Object>>) metadataValue;
      List<TemplateTrigger> designObjectDependencies = new ArrayList<>(dependents.size());
      for (Map<String, Object> dependent : dependents) {
        designObjectDependencies.add(TemplateTriggerMapConverter.CONVERTER.toTemplateTrigger(dependent));
      }
      return designObjectDependencies;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Unlike triggers, "objects" is required: anything other than a list, including a missing key,
   * raises METADATA_INVALID_NO_OBJECTS. An empty list is accepted and yields no design objects.
   */
  private static List<TemplateDesignObject> resolveDesignObjects(final TemplateRecipe.ObjectType objectType, final Map<String, Object> metadata)
      throws DesignObjectTemplateException {
    final Object metadataValue = metadata.get("objects");
    if (metadataValue instanceof List) {
      // The returned ArrayList can grow, which updateDesignObjects relies on when it appends
      // reused objects.
      return getTemplateDesignObjects(objectType, (List<Map<String, Object>>) metadataValue);
    } else {
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_INVALID_NO_OBJECTS,
          "Cannot obtain the 'objects' field in the metadata: " + metadata);
    }
  }

  /**
   * Takes the NEW object's metadata, which may be null; null, an empty map, or an "icfProperties"
   * value that is not a list all give an empty list. Each entry becomes a TemplateProperty built
   * from its "metadataName" and "propertyName" values, in list order.
   */
  private static List<TemplateProperty> resolveIcfProperties(final Map<String, Object> metadata) {
    if (metadata != null && !metadata.isEmpty()) {
      final Object metadataValue = metadata.get("icfProperties");
      if (metadataValue instanceof List) {
        final List<Map<String, String>> metadataProperties = (List<Map<String, String>>) metadataValue;
        List<TemplateProperty> templateProperties = new ArrayList<>(metadataProperties.size());
        for (Map<String, String> metadataProperty : metadataProperties) {
          templateProperties.add(
              new TemplateProperty(metadataProperty.get("metadataName"), metadataProperty.get("propertyName")));
        }
        return templateProperties;
      }
    }
    return Collections.emptyList();
  }

  @Override
  public final int getTemplateVersion() {
    return templateVersion;
  }

  @Override
  public final boolean isReplaceable() {
    return isReplaceable;
  }

  @Override
  public TemplateRecipe.ObjectType getObjectType() {
    return objectType;
  }

  @Override
  public final String getCreateTemplateLocation() {
    return createTemplateLocation;
  }

  @Override
  public final String getUpdateTemplateLocation() {
    return updateTemplateLocation;
  }

  @Override
  public String getReuseTemplateLocation() {
    return reuseTemplateLocation;
  }

  @Override
  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public final String getRecipeObjectId() {
    return recipeObjectId;
  }

  @Override
  public Map<String, Object> getNewObjectMetadata() {
    // Unlike icfProperties, this is looked up on every call, so it sees objects appended by
    // processExistingObjects.
    return findMetadataForNewObject(getObjects());
  }

  /**
   * Picks the first design object with status NEW in list order and returns its metadata, or null
   * when none is NEW.
   */
  private static Map<String, Object> findMetadataForNewObject(List<TemplateDesignObject> designObjects) {
    TemplateDesignObject newObject = designObjects.stream()
        .filter(objectMetadata -> RecipeObject.ObjectStatus.NEW == objectMetadata.getObjectStatus()).findFirst()
        .orElse(null);
    return newObject != null ? newObject.getMetadata() : null;
  }

  @Override
  public List<TemplateTrigger> getTemplateTriggers() {
    return templateTriggers;
  }

  @Override
  public List<TemplateDesignObject> getObjects() {
    return designObjects;
  }

  /**
   * The match is on getObjectIndex, not position. An index with no matching object returns null.
   */
  @Override
  public TemplateDesignObject getObjectByIndex(final int objectIndex) {
    // Negative indexes return null without scanning the objects.
    if (objectIndex > -1) {
      return designObjects.stream().filter(designObject -> designObject.getObjectIndex() == objectIndex).findFirst().orElse(null);
    } else {
      return null;
    }
  }

  @Override
  public ObjectStatus getObjectStatus() {
    // When no design object matches selectedObjectIndex the status is reported as NEW; for
    // example, index 3 with objects indexed 0 and 1 gives NEW.
    final TemplateDesignObject templateDesignObject = getSelectedObject();
    return templateDesignObject == null ? ObjectStatus.NEW : templateDesignObject.getObjectStatus();
  }

  @Override
  public Serializable getIxId() {
    // The selected object is matched on getObjectIndex, as getSelectedObject does; with no match
    // the id is null.
    final TemplateDesignObject templateDesignObject = getSelectedObject();
    return templateDesignObject == null ? null : templateDesignObject.getIxId();
  }

  @Override
  public int getSelectedObjectIndex() {
    return selectedObjectIndex;
  }

  @Override
  public void setSelectedObjectIndex(int selectedObjectIndex) {
    // The field and the "selectedObjectIndex" entry of the shared metadata map are updated
    // together, so later reads of the map agree with getSelectedObjectIndex. No check is made that
    // a design object with this index exists.
    this.selectedObjectIndex = selectedObjectIndex;
    metadata.put("selectedObjectIndex", selectedObjectIndex);
  }

  @Override
  public boolean isVisible() {
    return isVisible;
  }

  public void setIsVisibleKey(final boolean isVisible) {
    this.isVisible = isVisible;
    // Writes the flag through to the metadata map under IS_VISIBLE_KEY as well.
    metadata.put(IS_VISIBLE_KEY, isVisible);
  }

  @Override
  public boolean isImportable() {
    // A visible object is always importable. A hidden one is importable only when its isImportable
    // flag is set and the selected object is EXISTING_UPDATED: with isVisible false and
    // isImportable true, a NEW selected object gives false and an EXISTING_UPDATED one gives true.
    return isVisible || (isImportable && getObjectStatus() == ObjectStatus.EXISTING_UPDATED);
  }

  @Override
  public Collection<TemplateProperty> getIcfProperties() {
    return icfProperties;
  }

  @Override
  public TemplateDesignObject getSelectedObject() {
    // Matches getObjectIndex against selectedObjectIndex and takes the first match in list order;
    // returns null when none matches.
    return designObjects.stream().filter(designObject -> designObject.getObjectIndex() == selectedObjectIndex).findFirst().orElse(null);
  }

  @Override
  public TemplateDesignObject getNewObject() {
    return designObjects.stream().filter(objectMetadata -> ObjectStatus.NEW == objectMetadata.getObjectStatus()).findFirst().orElse(null);
  }

  @Override
  public List<TemplateDesignObject> getModifiableObjects() {
    // Keeps only the NEW and EXISTING_UPDATED objects, in list order, in a new list.
    return designObjects.stream().filter(this::checkModifiableStatus).collect(Collectors.toList());
  }

  boolean checkModifiableStatus(TemplateDesignObject templateDesignObject) {
    final ObjectStatus objectStatus = templateDesignObject.getObjectStatus();
    return objectStatus == ObjectStatus.NEW || objectStatus == ObjectStatus.EXISTING_UPDATED;
  }

  @Override
  public boolean processExistingObjects(final Object designObjectHelper, final Iterable<?> bizObjects,
      final RecipeUpdateFunction recipeRetriever) throws DesignObjectTemplateException {
    // Uses the first NEW design object's metadata, or an empty map when none is NEW, so the
    // template always receives a non-null recipeMetadata.
    TemplateDesignObject newObject = getObjects().stream().filter(objectMetadata -> ObjectStatus.NEW == objectMetadata.getObjectStatus()).findFirst()
        .orElse(null);
    final Map<String, Object> newObjectMetadata = newObject == null ? Collections.emptyMap() : newObject.getMetadata();
    // Guava's ImmutableMap.of rejects null values, so designObjectHelper, bizObjects and
    // recipeObjectId must all be non-null or this throws.
    final Map<String, Object> objBindings = ImmutableMap.of(
        "templateHelper", designObjectHelper,
        "recipeMetadata", newObjectMetadata,
        "recipeObjectId", recipeObjectId,
        "objects", bizObjects);
    String reusedObjectsJson = recipeRetriever.processTemplate(getReuseTemplateLocation(), objBindings);
    // A null or empty rendering leaves the objects unchanged. Otherwise the JSON is read as a list
    // of maps, one per reused design object.
    if (StringUtils.isNotEmpty(reusedObjectsJson)) {
      @SuppressWarnings("unchecked") List<Map<String, Object>> reusedObjectsMetadata =
          TemplateRecipeMetadata.RECIPE_GSON.fromJson(reusedObjectsJson, List.class);
      updateDesignObjects(reusedObjectsMetadata);
    }
    // Every path that returns normally returns true.
    return true;
  }

  /**
   * Keeps the raw metadata and the parsed design objects in step. The raw maps go into the
   * metadata "objects" list, or replace it if it is not a list; then each map is parsed and
   * appended to designObjects. Raw entries are added before parsing, so if a TemplateDesignObject
   * constructor throws, the metadata already holds them while designObjects does not.
   */
  private void updateDesignObjects(final List<Map<String, Object>> reusedObjectsMetadata) throws DesignObjectTemplateException {
    final Object metadataValue = getMetadata().get("objects");
    if (metadataValue instanceof List) {
      ((List<Map<String, Object>>) metadataValue).addAll(reusedObjectsMetadata);
    } else {
      getMetadata().put("objects", reusedObjectsMetadata);
    }
    List<TemplateDesignObject> existingObjects = getTemplateDesignObjects(getObjectType(), reusedObjectsMetadata);
    designObjects.addAll(existingObjects);
  }

  /**
   * Builds one TemplateDesignObject per map, in order, into a new ArrayList; the first map that
   * fails to parse aborts the whole list.
   */
  private static List<TemplateDesignObject> getTemplateDesignObjects(final TemplateRecipe.ObjectType objectType,
      final List<Map<String, Object>> metadataValue) throws DesignObjectTemplateException {
    List<TemplateDesignObject> designObjects = new ArrayList<>(metadataValue.size());
    for (Map<String, Object> objectMetadata : metadataValue) {
      designObjects.add(new TemplateDesignObject(objectType, objectMetadata));
    }

    return designObjects;
  }
}
