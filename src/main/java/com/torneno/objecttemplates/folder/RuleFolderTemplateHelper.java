/*
 * Picks which editable rule folder a template action should reuse, and builds the metadata a
 * template renders to either create a new rule folder or point at an existing one. The inference
 * query limits candidates to editable rule folders; getInferredObject then chooses the sole
 * candidate, else the one matching the PREVIOUS_RULE_FOLDER suggestion by ID, else the first whose
 * name equals the generated folder name, else nothing. getTemplateMetadata starts from the common
 * metadata and adds either the full new-folder fields, including role map entries, or just the
 * existing folder's status and UUID.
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
import com.torneno.objecttemplates.rolemap.ContentRoleMapTemplateHelper;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;
import com.google.common.collect.ImmutableMap;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

@Deprecated
public class RuleFolderTemplateHelper extends AbstractInferredObjectTemplateHelper<Map<String,String>> {

    /**
     * Parent value written under PARENT_UUID_FIELD into the metadata of every newly created rule
     * folder.
     */
    public static final String PARENT_UUID = "SYSTEM_RULES_ROOT";

    public static final String PARENT_UUID_FIELD = "parentUuid";

    /**
     * Key looked up in the suggested objects map to break ties when several editable rule folders
     * exist.
     */
    public static final String PREVIOUS_RULE_FOLDER = "PREVIOUS_RULE_FOLDER";

    private static final String RULE_FOLDER_NAME_RESOURCE_KEY = "objectTemplates.default.ruleFolder.name";

    private static final String RULE_FOLDER_DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.ruleFolder.description";

    private static final String RECIPE_OBJECT_ID = "RULE_FOLDER-0";

    private static final String CREATE_TEMPLATE_LOCATION_FILE = "createRuleFolder.ftlx";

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
        return TemplateRecipe.ObjectType.RULE_FOLDER;
    }

    @Override
    public String generateObjectName(ActionContext infoMetadata) {
        // A null or empty application prefix is replaced by "" before it is formatted into the
        // localized name, and trim strips whitespace left at the ends, for example when the prefix
        // is empty.
        return getInternationalizedValue(infoMetadata.getUserLocale(), RULE_FOLDER_NAME_RESOURCE_KEY,
                Strings.isNullOrEmpty(infoMetadata.getApplicationPrefix()) ? "" : infoMetadata.getApplicationPrefix()).trim();
    }

    @Override
    public Criteria getInferenceQuery(ActionContext infoMetadata, Map<String, IdAndUuid> suggestedObjects) {
        // Depends only on constants: matches objects whose type is rule folder and that the
        // current user can edit, whatever the action context or suggestions.
        return TypedValueQuery.TypedValueBuilder.LogicalOp.and(
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.TYPE_ID.getParameterName(),
                        TypedValues.tvInteger(AppianTypeLong.RULE_FOLDER)),
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.CAN_EDIT.getParameterName(),
                        TypedValues.tvBoolean(true))
        );
    }

    @Override
    protected InferredObject getInferredObject(
            ActionContext infoMetadata,
            Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
            Map<String, IdAndUuid> suggestedObjects) {

        // A null map means no query results, so nothing is inferred and null is returned.
        if (null == existingObjectsMetadata) {
            return null;
        }

        // Only the rule folder entry of the map is used; a missing entry counts as no candidates.
        final List<Map<ObjectPropertyName, Object>> existingObjects =
                existingObjectsMetadata.getOrDefault(AppianTypeLong.RULE_FOLDER, Collections.emptyList());
        if (existingObjects.isEmpty()) {
            return null;
        }
        // With exactly one editable folder it is reused without checking its name or any
        // suggestion.
        if (existingObjects.size() == 1) {
            // an object was found that can be edited
            Map<ObjectPropertyName, Object> objectToInfer = existingObjects.get(0);
            return new InferredObject(
                    objectToInfer.get(ObjectPropertyName.UUID).toString(),
                    ((Integer) objectToInfer.get(ObjectPropertyName.ID)).longValue());
        }
        // A null suggestion map is treated like a map without a previous folder entry.
        final IdAndUuid previousRuleFolder = (suggestedObjects == null) ? null : suggestedObjects.get(PREVIOUS_RULE_FOLDER);
        if (previousRuleFolder != null) {
            // The stored ID is an Integer, so the suggested long ID is narrowed with intValue
            // before equals; a suggestion with ID 42L matches a folder whose ID is Integer 42.
            Optional<Map<ObjectPropertyName, Object>> matchedPreviousFolder = existingObjects.stream()
                    .filter(folder -> folder.get(ObjectPropertyName.ID).equals(previousRuleFolder.getId().intValue()))
                    .findFirst();
            // With no ID match, the code falls through to the name check below instead of
            // returning.
            if (matchedPreviousFolder.isPresent()) {
                return new InferredObject(
                        matchedPreviousFolder.get().get(ObjectPropertyName.UUID).toString(),
                        ((Integer) matchedPreviousFolder.get().get(ObjectPropertyName.ID)).longValue());
            }
        }
        //lastly, with multiple eligible folders, check for a name match
        Optional<Map<ObjectPropertyName, Object>> matchedByName = existingObjects.stream()
                .filter(folder -> folder.get(ObjectPropertyName.NAME)
                        .equals(generateObjectName(infoMetadata)))
                .findFirst();

        // The first folder in list order whose name equals the generated name wins; if none match,
        // null is returned even though several candidates exist.
        return matchedByName
                .map(folder -> new InferredObject(folder.get(ObjectPropertyName.UUID).toString(),
                        ((Integer) folder.get(ObjectPropertyName.ID)).longValue()))
                .orElse(null);
    }

    @Override
    public Map<String, Object> getTemplateMetadata(ActionContext infoMetadata, RecipeObjectMap recipeMap,
                                                   Map<String, String> helperMap) throws DesignObjectMetadataHelperException {
        // The common metadata map is the base that both branches below add their fields to.
        final Map<String, Object> metaDataMap = getCommonTemplateMetadata();
        final RecipeObjectMap.RecipeObjectEntry recipe = getRecipeByType(recipeMap);
        // The recipe entry's isNew flag alone decides between the create path and the reference
        // path.
        if (recipe.isNew()) {
            generateMetadataForNewFolder(infoMetadata, helperMap, metaDataMap, recipe);
        } else {
            generateMetadataForExisting(metaDataMap, recipe.getUuid());
        }
        return metaDataMap;
    }

    private void generateMetadataForNewFolder(ActionContext infoMetadata, Map<String, String> helperMap,
                                              Map<String, Object> metaDataMap, RecipeObjectMap.RecipeObjectEntry recipe) {
        metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.NEW);
        // The folder UUID and the version UUID come from separate generateUuid calls, so they are
        // distinct values.
        metaDataMap.put("uuid", generateUuid());
        metaDataMap.put("name", recipe.getName());
        // The description is the localized resource formatted with the application name.
        metaDataMap.put("description", getInternationalizedValue(infoMetadata.getUserLocale(),
                RULE_FOLDER_DESCRIPTION_RESOURCE_KEY,
                infoMetadata.getApplicationName()));
        metaDataMap.put(PARENT_UUID_FIELD, PARENT_UUID);
        metaDataMap.put("versionUuids", Collections.singletonList(generateUuid()));
        // role map generation
        Map<String, List<String>> roleMapHelperMap = ImmutableMap.of(
                "readerGroups", Collections.singletonList(helperMap.get("readerGroups")),
                "administratorGroups", Collections.singletonList(helperMap.get("administratorGroups")));
        // Each group value from helperMap is wrapped in a one-element list; the role map helper's
        // result is merged into the metadata, replacing entries with the same keys.
        final ContentRoleMapTemplateHelper roleMapTemplateHelper = new ContentRoleMapTemplateHelper();
        metaDataMap.putAll(roleMapTemplateHelper.getRoleMapMetadata(roleMapHelperMap));
    }

    private void generateMetadataForExisting(Map<String, Object> metaDataMap, String existingUuid) {
        // An existing folder gets only its status and UUID; no name, parent or role map is added.
        metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.EXISTING);
        metaDataMap.put("uuid", existingUuid);
    }
}
