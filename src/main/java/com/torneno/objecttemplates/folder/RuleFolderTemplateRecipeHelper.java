/*
 * Supplies the rule folder details the template recipe service needs: its recipe type and type
 * identifiers, names that would clash with a new folder, and which of the target application's
 * rule folders a recipe may reuse. resolveExistingObjects loads the application's editable rule
 * folders through getExistingFolders and lets the recipe object process them with the recipe
 * service's processTemplate. On success it picks a suggested UUID and hands it, the folders and
 * accessors for UUID and name to setInferredObject together with the caller's update function.
 */
package com.torneno.objecttemplates.folder;

import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.selector.SelectType;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;

import java.util.Map;
import java.util.Set;

public class RuleFolderTemplateRecipeHelper implements TemplateRecipeHelper<AppianObjectListFacade.AppianObjectFacade, String> {

    private final TemplateRecipeService templateRecipeService;
    private final DesignObjectTemplateAgent designObjectTemplateAgent;

    public RuleFolderTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
                                          DesignObjectTemplateAgent designObjectTemplateAgent) {
        this.templateRecipeService = templateRecipeService;
        this.designObjectTemplateAgent = designObjectTemplateAgent;
    }

    @Override
    public TemplateRecipe.ObjectType getRecipeObjectType() { return TemplateRecipe.ObjectType.RULE_FOLDER; }

    @Override
    public Long getTypeId() {
        return AppianTypeLong.RULE_FOLDER;
    }

    @Override
    public Type getAppianType() {
        return Type.RULE_FOLDER;
    }

    @Override
    public Set<String> getConflictingObjectNames(Application targetApplication, Map<String, Object> initialObjectRecipe,
                                                 String folderName) throws DesignObjectTemplateException {
        // The parent UUID comes from the initial recipe metadata, so conflicts are checked only
        // among folders under that same parent.
        String parentUuid = getMetadataValueByKey(initialObjectRecipe, "parentUuid", false);
        return designObjectTemplateAgent.getConflictingObjectNamesInTypes(
                querySimilarRuleFolders(folderName, parentUuid), Type.RULE_FOLDER);
    }

    /**
     * Matches folders under the given parent whose names start with folderName, so a folder named
     * "Rules" would also count "Rules", "Rules 2" and "Rules Archive" as similar.
     */
    private LogicalExpression<Object> querySimilarRuleFolders(String folderName, String parentUuid) {
        return GenericQuery.GenericBuilder.LogicalOp.and(
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.PARENT_UUID.getParameterName(),
                        TypedValues.tvString(parentUuid)),
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.startsWith(ObjectPropertyName.NAME.getParameterName(),
                        TypedValues.tvString(folderName)));
    }

    @Override
    public boolean resolveExistingObjects(RecipeObject recipeObject, Application targetApplication,
                                          Map<String, Object> suggestedInferenceMap,
                                          TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction)
            throws DesignObjectTemplateException {
        boolean success;
        // Recipe objects that are not replaceable never resolve to an existing folder.
        if (!recipeObject.isReplaceable()) {
            return false;
        }
        AppianObjectListFacade existingFolders = getExistingFolders(targetApplication);
        // Null means there is no target application or it holds no rule folders, so nothing can be
        // reused.
        if (existingFolders == null) {
            return false;
        }
        success = recipeObject.processExistingObjects(this, existingFolders, templateRecipeService::processTemplate);
        if (success) {
            final String suggestedUuid;
            // With a single folder its UUID is the suggestion; otherwise the suggestion is looked
            // up in the inference map under the recipe type's string form and read as a String.
            if (existingFolders.size() == 1) {
                suggestedUuid = existingFolders.at(0).getUuid();
            } else {
                suggestedUuid = suggestedInferenceMap == null ? null :
                        (String) suggestedInferenceMap.get(getRecipeObjectType().toString());
            }
            setInferredObject(recipeObject, existingFolders, suggestedUuid,
                    AppianObjectListFacade.AppianObjectFacade::getUuid,
                    AppianObjectListFacade.AppianObjectFacade::getName, updateMetadataFunction);
        }
        // The returned value reflects only whether processing the existing folders succeeded.
        return success;
    }

    public AppianObjectListFacade getExistingFolders(Application targetApplication) throws DesignObjectTemplateException {
        AppianObjectListFacade existingRuleFolders = null;
        if (targetApplication == null) {
            return null;
        }
        // The application's rule folder UUIDs restrict the query; when the set is empty no query
        // runs and null is returned.
        Set<String> existingContentUuids = targetApplication.getObjectsByType(AppianTypeLong.RULE_FOLDER);
        if (!existingContentUuids.isEmpty()) {
            existingRuleFolders = designObjectTemplateAgent.queryAppianObjects(
                    getRuleFolderCriteria(existingContentUuids), new SelectType(AppianTypeLong.RULE_FOLDER), getAosObjectProperties());
        }
        return existingRuleFolders;
    }

    private LogicalExpression<TypedValue> getRuleFolderCriteria(Set<String> existingContentUuids) {
        // Selects objects whose UUID is in the application's set and that the current user can
        // edit.
        return TypedValueQuery.TypedValueBuilder.LogicalOp.and(
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in(ObjectPropertyName.UUID.getParameterName(),
                        TypedValues.tvStrings(existingContentUuids.toArray(new String[0]))
                ),
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.CAN_EDIT.getParameterName(),
                        TypedValues.tvBoolean(true))
        );
    }
}
