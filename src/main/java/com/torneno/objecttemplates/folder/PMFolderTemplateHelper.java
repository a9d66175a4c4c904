/*
 * Supplies metadata for the application's process model folder. The folder's name comes from a
 * localized resource filled with the application prefix. Inference queries every editable process
 * model folder and then picks one in this order: the only candidate if there is just one,
 * otherwise the previously used folder from the suggestions, otherwise the first whose name
 * matches the generated name. A new folder gets its name, description, UUIDs and role map merged
 * into the metadata; an existing folder gets only its status and UUID.
 */
package com.torneno.objecttemplates.folder;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.core.AbstractInferredObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.rolemap.ProcessModelRoleMapTemplateHelper;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Process model folder of the application template.
 * 
 */
@Deprecated
public class PMFolderTemplateHelper extends AbstractInferredObjectTemplateHelper<Map<String, String>> {

  /**
   * Key in the suggested-objects map that holds the id of the folder chosen earlier.
   */
  public static final String PREVIOUS_PROCESS_MODEL_FOLDER = "PREVIOUS_PROCESS_MODEL_FOLDER";

  // Resource Keys
  private static final String PM_FOLDER_NAME_RESOURCE_KEY = "objectTemplates.default.processModelFolder.name";
  private static final String PM_FOLDER_DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.processModelFolder.description";

  private static final String RECIPE_OBJECT_ID = "PROCESS_MODEL_FOLDER-0";
  private static final String CREATE_TEMPLATE_LOCATION_FILE = "createProcessModelFolder.ftlx";

  @Override
  public String getCreateTemplateLocation() {
    return CREATE_TEMPLATE_LOCATION_FILE;
  }

  @Override
  public String getRecipeObjectId() {
    return RECIPE_OBJECT_ID;
  }

  @Override
  public TemplateRecipe.ObjectType getObjectType() {
    return TemplateRecipe.ObjectType.PROCESS_MODEL_FOLDER;
  }

  @Override
  public String generateObjectName(ActionContext infoMetadata) {
    // A null or empty prefix is passed as "", and the formatted resource is trimmed, so
    // surrounding whitespace is dropped from the folder name.
    return getInternationalizedValue(
        infoMetadata.getUserLocale(),
        PM_FOLDER_NAME_RESOURCE_KEY,
        Strings.isNullOrEmpty(infoMetadata.getApplicationPrefix()) ? "" : infoMetadata.getApplicationPrefix()).trim();
  }

  @Override
  public Criteria getInferenceQuery(ActionContext infoMetadata, Map<String, IdAndUuid> suggestedObjects) {
    // Unlike a name-based lookup, this query has no name condition: every editable process model
    // folder is returned, and the choice is made in getInferredObject.
    return TypedValueQuery.TypedValueBuilder.LogicalOp.and (
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.TYPE_ID.getParameterName(), TypedValues.tvInteger(AppianTypeLong.PROCESS_MODEL_FOLDER)),
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.CAN_EDIT.getParameterName(), TypedValues.tvBoolean(Boolean.TRUE)));
  }

  @Override
  protected InferredObject getInferredObject(ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
      Map<String, IdAndUuid> suggestedObjects) {
    if (null != existingObjectsMetadata) {
      List<Map<ObjectPropertyName, Object>> existingObjects = existingObjectsMetadata.getOrDefault(AppianTypeLong.PROCESS_MODEL_FOLDER,
          Collections.emptyList());
      if (!existingObjects.isEmpty()) {
        // With exactly one candidate, that folder is inferred whatever its name.
        if (existingObjects.size() == 1) {
          // If there is exactly one, return it even if the name doesn't match.
          Map<ObjectPropertyName, Object> objectToInfer = existingObjects.get(0);
          return new InferredObject(objectToInfer.get(ObjectPropertyName.UUID).toString(),
              ((Integer) objectToInfer.get(ObjectPropertyName.ID)).longValue());
        } else {
          // First, try to match the suggested object
          IdAndUuid previousProcessModelFolder = suggestedObjects == null ? null : suggestedObjects.get(PREVIOUS_PROCESS_MODEL_FOLDER);
          if (previousProcessModelFolder != null) {
            Optional<Map<ObjectPropertyName, Object>> matchedPreviousFolder = existingObjects.stream()
                .filter(folder -> folder.get(ObjectPropertyName.ID).equals(previousProcessModelFolder.getId().intValue()))
                .findFirst();
            if (matchedPreviousFolder.isPresent()) {
              return new InferredObject(
                  matchedPreviousFolder.get().get(ObjectPropertyName.UUID).toString(),
                  ((Integer) matchedPreviousFolder.get().get(ObjectPropertyName.ID)).longValue()
              );
            }
          }
          // Second, try to pick the folder with the right name
          Optional<Map<ObjectPropertyName, Object>> matchedByName = existingObjects.stream()
              .filter(folder -> folder.get(ObjectPropertyName.NAME).equals(generateObjectName(infoMetadata)))
              .findFirst();
          if (matchedByName.isPresent()) {
            return new InferredObject(
                matchedByName.get().get(ObjectPropertyName.UUID).toString(),
                ((Integer) matchedByName.get().get(ObjectPropertyName.ID)).longValue()
            );
          }
          // No match found; nothing is inferred.
        }
      }
    }
    // Null is returned when there is no metadata, no folders, or no match among several folders.
    return null;
  }

  @Override
  public Map<String, Object> getTemplateMetadata(ActionContext infoMetadata, RecipeObjectMap recipeMap, Map<String, String> helperMap)
      throws DesignObjectMetadataHelperException {
    Map<String, Object> metaDataMap = getCommonTemplateMetadata();
    // The entry is looked up by type only, whereas the expression rule helper looks it up by type
    // and id.
    RecipeObjectMap.RecipeObjectEntry recipe = getRecipeByType(recipeMap);
    if (recipe.isNew()) {
      generateMetadataForNewFolder(infoMetadata, helperMap, metaDataMap, recipe);
    } else {
      generateMetadataForExisting(metaDataMap, recipe.getUuid());
    }
    return metaDataMap;
  }

  private void generateMetadataForNewFolder(
      ActionContext infoMetadata,
      Map<String, String> roleMap,
      Map<String, Object> metaDataMap,
      RecipeObjectMap.RecipeObjectEntry recipe) throws DesignObjectMetadataHelperException {
    metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.NEW);
    metaDataMap.put("uuid", generateUuid());
    metaDataMap.put("name", recipe.getName());
    metaDataMap.put("description", getInternationalizedValue(
        infoMetadata.getUserLocale(),
        PM_FOLDER_DESCRIPTION_RESOURCE_KEY,
        infoMetadata.getApplicationName()));
    // The version UUID comes from a separate generateUuid call, so it differs from the folder's
    // own UUID.
    metaDataMap.put("versionUuids", Collections.singletonList(generateUuid()));
    // Process Model role map
    metaDataMap.putAll(new ProcessModelRoleMapTemplateHelper().getRoleMapMetadata(roleMap));
  }

  private void generateMetadataForExisting(Map<String, Object> metaDataMap, String existingUuid) {
    metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.EXISTING);
    metaDataMap.put("uuid", existingUuid);
  }

}
