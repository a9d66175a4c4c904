/*
 * Routes an update to the helper for its object type and to the action registered for its trigger
 * action type, then lets the helper change the field through the given proxy. The helper also
 * receives executeTrigger as a callback. executeTrigger re-applies the triggered value for each
 * action listed on a trigger point, and passes a no-op callback so those follow-up updates start
 * no further triggers. Both lookup tables are built once in the constructor and only read
 * afterwards.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerPoint;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UpdateTemplateRecipeServiceImpl implements UpdateTemplateRecipeService {

    /**
     * Keyed by the object type each helper reports; Collectors.toMap throws IllegalStateException
     * when two helpers share a type.
     */
    private final Map<TemplateRecipe.ObjectType, TemplateRecipeHelper<?, ?>> templateRecipeHelperMap;

    private final Map<TemplateTrigger.TriggerActionType, UpdateTemplateRecipeAction> updateTemplateRecipeActionMap;

    public UpdateTemplateRecipeServiceImpl(Collection<TemplateRecipeHelper<?, ?>> templateRecipeHelpers,
                                           Collection<UpdateTemplateRecipeAction> updateTemplateRecipeActions
    ) {
        this.templateRecipeHelperMap = templateRecipeHelpers.stream().collect(Collectors.toMap(
                TemplateRecipeHelper::getRecipeObjectType,
                Function.identity()
        ));
        // ImmutableMap.Builder.build throws IllegalArgumentException on duplicate keys, so two
        // actions claiming the same action type fail construction.
        ImmutableMap.Builder<TemplateTrigger.TriggerActionType, UpdateTemplateRecipeAction> updateActionMapBuilder = ImmutableMap.builder();
        updateTemplateRecipeActions.forEach(action ->
                action.getSupportedActionTypes().forEach(type -> updateActionMapBuilder.put(type, action)));
        this.updateTemplateRecipeActionMap = updateActionMapBuilder.build();
    }

    @Override
    public void updateTemplateRecipe(UpdateTemplateProxy updateTemplateProxy,
                                     TemplateTrigger.TriggerActionType triggerActionType,
                                     TemplateRecipe.ObjectType objectType,
                                     String recipeObjectId,
                                     String recipeFieldName,
                                     MetadataValue newValue) throws DesignObjectTemplateException {
        TemplateRecipeHelper<?, ?> templateRecipeHelper = templateRecipeHelperMap.get(objectType);
        if (templateRecipeHelper == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_NO_TEMPLATE_RECIPE_HELPER, "No template recipe helper for: " + objectType);
        }
        // A trigger action type with no registered action yields null, which is passed to the
        // helper unchanged.
        UpdateTemplateRecipeAction updateTemplateRecipeAction = updateTemplateRecipeActionMap.get(triggerActionType);
        templateRecipeHelper.updateMetadata(updateTemplateRecipeAction, updateTemplateProxy,
                recipeObjectId, recipeFieldName, newValue, this::executeTrigger);
    }

    /**
     * Called back by the helper for each trigger point reached by an update. It applies
     * valueForTrigger to the point's object and field once per listed action type.
     */
    void executeTrigger(UpdateTemplateProxy updateTemplateProxy,
                        TemplateTriggerPoint target,
                        MetadataValue valueForTrigger) throws DesignObjectTemplateException {
        TemplateRecipeHelper<?, ?> targetRecipeHelper = templateRecipeHelperMap.get(target.getObjectType());
        if (targetRecipeHelper == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_NO_TEMPLATE_RECIPE_HELPER, "No template recipe helper for: " + target.getObjectType());
        }
        // Actions run in the order the trigger point lists them; each uses a no-op trigger
        // callback, so triggering stops after this one level.
        for (TemplateTrigger.TriggerActionType targetActionType : target.getActions()) {
            UpdateTemplateRecipeAction targetAction = updateTemplateRecipeActionMap.get(targetActionType);
            targetRecipeHelper.updateMetadata(targetAction, updateTemplateProxy,
                    target.getRecipeObjectId(), target.getFieldName(),
                    valueForTrigger, (model, nestedTrigger, value) -> { });
        }
    }
}
