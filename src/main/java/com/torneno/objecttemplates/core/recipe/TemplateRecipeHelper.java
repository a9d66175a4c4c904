package com.torneno.objecttemplates.core.recipe;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;
import static com.torneno.type.util.TypedValues.tvBoolean;
import static com.torneno.type.util.TypedValues.tvStrings;
import static java.lang.Boolean.TRUE;

import com.torneno.common.query.LogicalExpression;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.BusinessMetadataHolder;
import com.torneno.objecttemplates.core.ObjectMetadataHolder;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateDesignObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerPoint;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.type.TypedValue;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * TemplateRecipeHelper is an interface that should be implemented to represent a single
 * object type builder helper (a builder for design objects).
 * Each builder helper is responsible for validating basic constraints on its object types as
 * well as proper initialization and extraction of attributes.
 *
 * @param <T>
 *     The type of the existing objects these helpers inspect
 * @param <K>
 *     - The type of the identifier (typically String UUIDs or IX object)
 */
public interface TemplateRecipeHelper<T, K> {
  /**
   * Numbered suffixes 1 to 999 are tried before deconflictObjectName falls back to a timestamp
   * suffix.
   */
  static final int MAX_SEARCH_FOR_UNIQUE_NAME = 1000;

  // Common properties to fetch an existing object from object selector metadata from the recipe
  static final List<ObjectPropertyName> COMMON_OBJECT_PROPERTIES = Collections.unmodifiableList(Arrays.asList(
          ObjectPropertyName.NAME,
          ObjectPropertyName.DESCRIPTION,
          ObjectPropertyName.UUID,
          ObjectPropertyName.ID)
  );

  // Default map key for the application objects of a recipe object
  static final String DEFAULT_APPLICATION_OBJECT_KEY = "defaultApplicationObjectKey";

  /**
   * The helper-specific properties come first and the common ones follow. Duplicates are kept, and
   * the returned list cannot be modified.
   */
  static List<ObjectPropertyName> initWithCommonProperties(ObjectPropertyName... objProperty) {
    final List<ObjectPropertyName> props = new ArrayList<>(Arrays.asList(objProperty));
    props.addAll(COMMON_OBJECT_PROPERTIES);
    return Collections.unmodifiableList(props);
  }

  /**
   * returns the Type that this helper generates
   *
   * @return the Type that this helper generates
   */
  TemplateRecipe.ObjectType getRecipeObjectType();

  /**
   * returns The Appian Type ID that this helper supports
   *
   * @return The Appian Type ID that this helper supports
   */
  Long getTypeId();

  /**
   * returns The Appian Type that this helper supports
   *
   * @return The Appian Type that this helper supports
   */
  Type getAppianType();

  /**
   * Returns the object properties this helper needs to query for existing objects.
   *
   * @return The list of ObjectPropertyName to return
   */
  default List<ObjectPropertyName> getAosObjectProperties() {
    // This is the shared unmodifiable list, so callers must not try to add to it.
    return COMMON_OBJECT_PROPERTIES;
  }

  /**
   * Ensures no other object of the same type has this name.
   * If the name conflicts, a numeric suffix is appended; once the suffix exceeds
   * MAX_SEARCH_FOR_UNIQUE_NAME, a timestamp is appended instead.
   *
   * @param templateRecipeRequest The template recipe request
   * @param application          The application being generated
   * @param initialObjectRecipe  The extracted metadata that must include a key value (String) pair with key "name".
   *                             The requested name is stored under "requestedName" and the resulting name in the original metadata
   * @param qualifiedObjectNames The set of objects already generated/in flight which we must also de-conflict against
   * @return the name of this object, after deconfliction, if necessary
   */
  default String deconflictObjectName(TemplateRecipeRequest templateRecipeRequest, Application application, Map<String, Object> initialObjectRecipe,
                                      Collection<String> qualifiedObjectNames) throws DesignObjectTemplateException {
    final String name = getMetadataValueByKey(initialObjectRecipe, "name", false);
    String deconflictedName = name;
    // The name as requested is recorded before any suffix is added. setInferredObject later
    // matches existing objects against this "requestedName".
    initialObjectRecipe.put("requestedName", name);
    int count = 1;

    // Names from the application are fetched once and reused for every candidate in the loop.
    final Set<String> conflictingObjectNames = getConflictingObjectNames(application, initialObjectRecipe, name);

    // Candidates run name1, name2 and so on. For example, if "Case" and "Case1" are taken, the
    // result is "Case2".
    while (doesConflict(qualifiedObjectNames, conflictingObjectNames, deconflictedName)) {
      deconflictedName = name + count;
      count++;
      // After name999 fails, the next pass sets count to 1001 and replaces name1000 with a
      // timestamp suffix. If that also conflicts, the method throws instead of looping further.
      if (count > MAX_SEARCH_FOR_UNIQUE_NAME) {
        // too many numbered candidates, fall back to a timestamp suffix
        deconflictedName = name + constructTimestamp();
        if (doesConflict(qualifiedObjectNames, conflictingObjectNames, deconflictedName))
          throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_DECONFLICT_OBJECT_NAME_ERROR, this.getClass().getSimpleName() + " could not deconflict name: " + name);
      }
    }
    // Only the final name goes into originalMetadata. The requested name stays in "requestedName"
    // at the top level of the map.
    saveInOriginalMetadata(initialObjectRecipe, "name", deconflictedName);
    return deconflictedName;
  }

  default boolean doesConflict(Collection<String> qualifiedObjectNames, Collection<String> conflictingObjectNames, String deconflictedName) {
    // Comparison ignores case, so "Case" conflicts with an existing "CASE".
    return qualifiedObjectNames.stream().anyMatch(object -> object.equalsIgnoreCase(deconflictedName)) ||
            conflictingObjectNames.stream().anyMatch(object -> object.equalsIgnoreCase(deconflictedName));
  }

  static void saveInOriginalMetadata(Map<String, Object> newObjectMetadata, String fieldName, Object value) {
    // The nested map is created on first use. An existing non-map value under "originalMetadata"
    // makes this cast fail.
    Map<String, Object> origMetadata = (Map<String, Object>) newObjectMetadata.get("originalMetadata");
    if (origMetadata == null) {
      origMetadata = new HashMap<>();
      newObjectMetadata.put("originalMetadata", origMetadata);
    }
    origMetadata.put(fieldName, value);
  }

  static Map<String, Map<String, Object>> getSelectedObjectsByType(BusinessMetadataHolder businessMetadata, TemplateRecipe.ObjectType type) {
    final List<ObjectMetadataHolder> metadataHolders = businessMetadata.getMetadataHoldersByType(type);
    // Collectors.toMap throws IllegalStateException when two holders share a recipe object id, and
    // it throws NullPointerException when a selected object is null.
    return metadataHolders.stream().collect(Collectors.toMap(ObjectMetadataHolder::getRecipeObjectId, ObjectMetadataHolder::getSelectedObject));
  }

  default boolean resolveExistingObjects(RecipeObject recipeObject, Application targetApplication,
      Map<String, Object> suggestedInferenceMap, TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction) throws DesignObjectTemplateException {
    return false;
  }

  default boolean resolveExistingObjectForUpdate(RecipeObject recipeObject) throws DesignObjectTemplateException {
    return false;
  }

  /**
   * Extract the value from the initial recipe metadata.
   *
   * @param initialRecipe The extracted metadata - a map from name–value pairs
   * @param key           - The key for the value to retrieve
   * @param optional      whether a missing value is allowed
   * @return the String value of the key, or null if it is missing and optional
   */
  default String getMetadataValueByKey(Map<String, Object> initialRecipe, String key, boolean optional) throws DesignObjectTemplateException {
    // A value that is present but not a String counts as missing. It yields null when optional and
    // throws otherwise.
    final Object keyVal = initialRecipe.get(key);
    if (keyVal instanceof String) {
      return keyVal.toString();
    } else if (optional) {
      return null;
    } else {
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_MISSING_REQUIRED_KEY, "An initial recipe must have a field identified by the key - " + key);
    }
  }

  Set<String> getConflictingObjectNames(Application application, Map<String, Object> initialObjectRecipe, String name)
      throws DesignObjectTemplateException;

  @FunctionalInterface
  interface TriggerConsumer {
    void accept(UpdateTemplateProxy updateTemplateProxy, TemplateTriggerPoint target, MetadataValue valueForTrigger) throws DesignObjectTemplateException;
  }

  /**
   * Update template metadata helper function from a updaatable Object
   *
   * @param updateTemplateRecipeAction an instance of UpdateTemplateRecipeAction that executes the actual update
   * @param updateTemplateProxy the UpdateTemplateProxy that allowed the access to the protected methods
   * @param recipeObjectId the recipeObjectId to be updated
   * @param fieldName the fieldName inthe RecipeObject to be updated
   * @param newFieldValue the value to be set
   * @param triggerFn the consumer applied to each triggered target
   */
  default void updateMetadata(UpdateTemplateRecipeAction updateTemplateRecipeAction, UpdateTemplateProxy updateTemplateProxy,
                              String recipeObjectId, String fieldName, MetadataValue newFieldValue, TriggerConsumer triggerFn) throws DesignObjectTemplateException {
    // The proxy applies the update first and returns the triggers it fired. The selected source
    // object is read only afterwards, so it reflects the new selection.
    final List<TemplateTrigger> updates = updateTemplateProxy.updateMetadata(this, updateTemplateRecipeAction, recipeObjectId, fieldName, newFieldValue);

    final TemplateObjectDecorator<?> selectedSourceObject = updateTemplateProxy.getSelectedObjectByRecipeId(getRecipeObjectType(), recipeObjectId);

    for (TemplateTrigger trigger : updates) {
      // Triggers whose source actions share nothing with the action's supported types are skipped
      // entirely.
      if (trigger.getSource().getActions().stream().anyMatch(updateTemplateRecipeAction.getSupportedActionTypes()::contains)) {
        // With no selected source object, targets are only marked EXISTING. Field values are
        // propagated only when a source object is selected.
        if (selectedSourceObject == null) {
          updateTargetsVisibility(updateTemplateProxy, triggerFn, trigger);
        } else {
          updateOnSourceSelection(updateTemplateProxy, selectedSourceObject, triggerFn, trigger);
        }
      }
    }
  }

  default void updateOnSourceSelection(UpdateTemplateProxy updateTemplateProxy, TemplateObjectDecorator<?> selectedSourceObject,
                                       TriggerConsumer triggerFn, TemplateTrigger trigger) throws DesignObjectTemplateException {

      TemplateTriggerPoint source = trigger.getSource();
      for (TemplateTriggerPoint target : trigger.getTargets()) {
        // The value is read for each target, because the target's array flag decides the shape of
        // the value.
        MetadataValue valueForTrigger = selectedSourceObject.getSelectedObjectFieldValue(source, target);

        if (target.getActions().contains(TemplateTrigger.TriggerActionType.NORMALIZE_FIELD)) {
          // Normalization looks up the target's own selected object, which may be null. The
          // default normalizeField returns the value unchanged.
          TemplateObjectDecorator<?> targetObject = updateTemplateProxy.getSelectedObjectByRecipeId(target.getObjectType(),target.getRecipeObjectId());
          valueForTrigger = normalizeField(targetObject, target.getFieldName(), valueForTrigger);
        }

        triggerFn.accept(updateTemplateProxy, target, valueForTrigger);
      }
  }

  default void updateTargetsVisibility(UpdateTemplateProxy updateTemplateProxy, TriggerConsumer triggerFn,
      TemplateTrigger trigger) throws DesignObjectTemplateException {
    for (TemplateTriggerPoint target : trigger.getTargets()) {
      if (target.getActions().contains(TemplateTrigger.TriggerActionType.UPDATE_VISIBILITY)) {
        // The status is passed as its name string, which matches what convertTextToObjectStatus
        // expects.
        MetadataValue valueForTrigger = GenericMetadataValue.of(RecipeObject.ObjectStatus.EXISTING.toString());
        triggerFn.accept(updateTemplateProxy, target, valueForTrigger);
      }
    }
  }

  default MetadataValue normalizeField(TemplateObjectDecorator<?> templateObjectDecorator, String fieldName, MetadataValue valueForTrigger) throws DesignObjectTemplateException {
    return valueForTrigger;
  }

  default void setInferredObject(RecipeObject recipeObject, Iterable<T> objValues, K suggestedId,
      Function<T, K> getUID, Function<T, String> getName, TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction) throws DesignObjectTemplateException {
    // Recipe objects that are not TemplateRecipeObject are left unselected.
    if (recipeObject instanceof TemplateRecipeObject) {
      TemplateRecipeObject indexedRecipeObject = (TemplateRecipeObject) recipeObject;
      List<TemplateDesignObject> conceptualObjects = indexedRecipeObject.getObjects();
      // Only the first NEW object's metadata is used. With no NEW object, the map is empty,
      // requestedName is null, and only suggestedId can produce a match.
      Map<String, Object> objectMetadata = conceptualObjects.stream()
          .filter(object -> RecipeObject.ObjectStatus.NEW == object.getObjectStatus())
          .map(TemplateDesignObject::getMetadata)
          .findFirst()
          .orElse(Collections.emptyMap());
      //Lookup an existing object to use based on the suggested identifier, or else on a match
      //of the requestedName saved in the metadata of the new object.
      final String requestedName = getMetadataValueByKey(objectMetadata, "requestedName", true);

      final K objectId = getInferredIdentifier(objValues, suggestedId, getUID, getName, requestedName);

      if (objectId != null) {
        //Find the existing object by ixId and exposee its index. The NEW object is passed over: a data
        //type's ixId keeps the name it had before deconfliction, which may be the existing one's.
        final TemplateDesignObject designObject = conceptualObjects.stream()
            .filter(c -> c.getObjectStatus() != RecipeObject.ObjectStatus.NEW && c.getIxId().equals(objectId))
            .findFirst().orElse(null);

        //Set selected object
        if (designObject != null) {
          // The field name is null here because selection is identified by the object index, not
          // by a field.
          updateMetadataFunction.accept(TemplateTrigger.TriggerActionType.SELECT_OBJECT,
              getRecipeObjectType(),
              indexedRecipeObject.getRecipeObjectId(),
              null,
              GenericMetadataValue.of(designObject.getObjectIndex()));
        }
      }
    }
  }

  default K getInferredIdentifier(Iterable<T> objValues, K suggestedId, Function<T, K> getUID,
      Function<T, String> getName, String requestedName) {
    K objectId = null;
    // The loop does not stop at the first match, so the last matching element wins. A non-null
    // suggestedId turns off name matching completely, even when nothing matches it.
    for (final T objValue : objValues) {
      String propObjectName = getName.apply(objValue);
      K propObjectId = getUID.apply(objValue);

      //A suggested identifier takes precedence over name matching
      if (suggestedId != null) {
        if (suggestedId.equals(propObjectId)) {
          objectId = propObjectId;
        }
      } else if (StringUtils.isNotEmpty(requestedName) && requestedName.equals(propObjectName)) {
        //Name matches from the requestedName
        objectId = propObjectId;
      }
    }
    return objectId;
  }

  default LogicalExpression<TypedValue> getCriteria(Set<K> uuids) throws DesignObjectTemplateException {
    // Null or empty sets are rejected up front rather than producing an empty IN filter.
    if (CollectionUtils.isEmpty(uuids))
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_MISSING_REQUIRED_KEY, "existingContentUuids cannot be null or empty");

    // The elements must be Strings, because toArray into String[] throws ArrayStoreException for
    // other types. The criteria keep only listed uuids that the caller can edit.
    return and(
            in(ObjectPropertyName.UUID.getParameterName(), tvStrings(uuids.toArray(new String[0]))),
            eq(ObjectPropertyName.CAN_EDIT.getParameterName(), tvBoolean(TRUE))
    );
  }

  /**
   * Create a <code>String</code> for the current timestamp
   *
   * @return the generated <code>String</code>
   */
  default String constructTimestamp() {
    Timestamp timestamp = new Timestamp(System.currentTimeMillis());
    // The result is a 14-digit suffix at one-second resolution. A new formatter is built on each
    // call because SimpleDateFormat is not thread-safe.
    return new SimpleDateFormat("yyyyMMddHHmmss").format(timestamp);
  }

}
