package com.torneno.objecttemplates.core;

import com.torneno.core.expr.portable.Type;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.selector.SelectType;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.suiteapi.applications.Application;

import java.util.Map;
import java.util.Set;

import org.springframework.util.CollectionUtils;

/**
 * This base template helper can be extended to apply to any aos based object type. Derived classes will require implementation of getAosObjectProperties,
 * getCriteria, setInferredObject, accessing keys + labels.
 *
 */
public abstract class AbstractAosTemplateRecipeHelper implements TemplateRecipeHelper<AppianObjectListFacade.AppianObjectFacade, String> {

    protected TemplateRecipeService templateRecipeService;
    protected DesignObjectTemplateAgent designObjectTemplateAgent;
    /**
     * These are fixed at construction and only returned by the getters, so each helper instance
     * serves exactly one object type.
     */
    private TemplateRecipe.ObjectType templateObjectType;
    private Long typeId;
    private Type appianType;

    protected AbstractAosTemplateRecipeHelper(TemplateRecipeService templateRecipeService, DesignObjectTemplateAgent designObjectTemplateAgent,
                                              TemplateRecipe.ObjectType templateObjectType, Long typeId, Type appianType) {
        this.templateRecipeService = templateRecipeService;
        this.designObjectTemplateAgent = designObjectTemplateAgent;
        this.templateObjectType = templateObjectType;
        this.typeId = typeId;
        this.appianType = appianType;
    }

    @Override
    public TemplateRecipe.ObjectType getRecipeObjectType() {
        return templateObjectType;
    }

    @Override
    public Long getTypeId() {
        return typeId;
    }

    @Override
    public Type getAppianType() {
        return appianType;
    }

    /**
     * Default path for checking potentially conflicting objects: looks up objects of this helper's type whose name
     *  starts with the given name.
     */
    @Override
    public Set<String> getConflictingObjectNames(Application targetApplication, Map<String, Object> initialObjectRecipe, String objectName) {
        // Only the name-prefix search is used; the target application and initial recipe are
        // ignored. Conflicts are therefore checked across all objects of this type, not just those
        // in the application.
        return designObjectTemplateAgent.getConflictingObjectNamesInTypes(objectName, getAppianType());
    }

    /**
     * Simple logic for AOS based objects: looks up the objects of this type in the target application and, if the
     *  recipe object accepts them, resolves the inferred object from them.
     */
    @Override
    public boolean resolveExistingObjects(RecipeObject recipeObject, Application targetApplication,
                                          Map<String, Object> suggestedInferenceMap, TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction) throws DesignObjectTemplateException {
        // Look for an existing object to replace
        if (!recipeObject.isReplaceable() || targetApplication == null) {
            return false;
        }
        // The application's object UUIDs of this type bound the query. An empty or null set ends
        // resolution before any query is made.
        final Set<String> existingObjectUuids = targetApplication.getObjectsByType(getTypeId());
        if (CollectionUtils.isEmpty(existingObjectUuids)) {
            // No existing objects
            return false;
        }
        // Only the properties from getAosObjectProperties are fetched, so the facade passed to
        // processExistingObjects and setInferredObject carries just those.
        final AppianObjectListFacade existingObjects = designObjectTemplateAgent.queryAppianObjects(getCriteria(existingObjectUuids), new SelectType(getTypeId()), getAosObjectProperties());
        // A null query result is treated the same as having no existing objects.
        if (existingObjects == null) {
            return false;
        }
        // The recipe object decides whether the existing objects fit. If it declines, no inferred
        // object is set and false is returned.
        if (!recipeObject.processExistingObjects(this, existingObjects, templateRecipeService::processTemplate)) {
            return false;
        }
        resolveInferredObject(recipeObject, suggestedInferenceMap, updateMetadataFunction, existingObjects);
        return true;
    }

    /**
     * By default when resolving inferred objects, if there's a single object then grab that UUID. If there are multiple objects then select the suggested
     *  object.
     */
    protected final void resolveInferredObject(RecipeObject recipeObject, Map<String, Object> suggestedInferenceMap, TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction, AppianObjectListFacade existingObjects)
            throws DesignObjectTemplateException {
        String suggestedUuid;
        // With exactly one existing object, its UUID is used and the suggestion map is not
        // consulted.
        if (existingObjects.size() == 1) {
            suggestedUuid = existingObjects.at(0).getUuid();
        } else {
            // Otherwise the suggestion is keyed by the recipe object type's toString value. A
            // missing map or entry passes a null UUID on to setInferredObject.
            final Object suggestedUuidValue = (suggestedInferenceMap == null) ? null : suggestedInferenceMap.get(getRecipeObjectType().toString());
            suggestedUuid = (suggestedUuidValue == null) ? null : suggestedUuidValue.toString();
        }
        // The UUID serves as the key and the name as the label for each existing object.
        setInferredObject(recipeObject, existingObjects, suggestedUuid, AppianObjectListFacade.AppianObjectFacade::getUuid, AppianObjectListFacade.AppianObjectFacade::getName, updateMetadataFunction);
    }
}
