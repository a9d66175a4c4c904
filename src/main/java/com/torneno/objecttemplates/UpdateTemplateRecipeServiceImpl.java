/*
 * Applies one field update to template recipe metadata and cascades it along triggers. The helper
 * for the object type and the action for the trigger type are looked up, then the helper's
 * updateMetadata is called with executeTrigger as its callback. Each trigger the helper fires
 * looks up the helper for its target and applies every listed action to the target field. That
 * inner call gets a no-op callback, so a cascade stops after one level. Both lookup maps are built
 * once in the constructor.
 */
package com.torneno.objecttemplates;

import com.torneno.objecttemplates.core.recipe.MetadataValue;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateProxy;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeAction;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeService;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerPoint;

import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class UpdateTemplateRecipeServiceImpl implements UpdateTemplateRecipeService {

    private final Map<TemplateRecipe.ObjectType, TemplateRecipeHelper<?>> templateRecipeHelperMap;
    private final Map<TemplateTrigger.TriggerActionType, UpdateTemplateRecipeAction> updateTemplateRecipeActionMap;

    public UpdateTemplateRecipeServiceImpl(
            Collection<TemplateRecipeHelper<?>> templateRecipeHelpers,
            Collection<UpdateTemplateRecipeAction> updateTemplateRecipeActions) {
        // toMap throws IllegalStateException on duplicate keys, so at most one helper per object
        // type and one action per trigger action type can be registered.
        this.templateRecipeHelperMap = templateRecipeHelpers.stream()
                .collect(Collectors.toMap(TemplateRecipeHelper::getRecipeObjectType, Function.identity()));
        this.updateTemplateRecipeActionMap = updateTemplateRecipeActions.stream()
                .collect(Collectors.toMap(UpdateTemplateRecipeAction::getRecipeUpdateEventType, Function.identity()));
    }

    @Override
    public void updateTemplateRecipe(
            UpdateTemplateProxy updateTemplateProxy,
            TemplateTrigger.TriggerActionType triggerActionType,
            TemplateRecipe.ObjectType objectType,
            String recipeObjectId,
            String recipeFieldName,
            MetadataValue newValue) throws DesignObjectTemplateException {
        TemplateRecipeHelper<?> templateRecipeHelper = templateRecipeHelperMap.get(objectType);
        // An unsupported object type is a checked DesignObjectTemplateException rather than a
        // silent skip.
        if (templateRecipeHelper == null) {
            throw new DesignObjectTemplateException(
                    "There is no templateRecipeHelper implemented to support the object type: " + objectType);
        }
        // Unlike the helper, the action is not null-checked here; whatever the map returns is
        // passed on.
        UpdateTemplateRecipeAction updateTemplateRecipeAction = updateTemplateRecipeActionMap.get(triggerActionType);
        templateRecipeHelper.updateMetadata(updateTemplateRecipeAction, updateTemplateProxy, recipeObjectId, recipeFieldName,
                newValue, this::executeTrigger);
    }

    /**
     * Called back by the helper with the same proxy, the trigger to follow and the value to apply
     * at the trigger's target.
     */
    void executeTrigger(
            UpdateTemplateProxy updateTemplateProxy, TemplateTrigger trigger, MetadataValue valueForTrigger)
            throws DesignObjectTemplateException {
        TemplateTriggerPoint target = trigger.getTarget();
        TemplateRecipeHelper<?> targetRecipeHelper = templateRecipeHelperMap.get(target.getObjectType());
        if (targetRecipeHelper == null) {
            throw new DesignObjectTemplateException(
                    "There is no templateRecipeHelper implemented to support the object type: " + target.getObjectType());
        }
        // Applies each action listed on the target, in order, to the same field with the same
        // value.
        for (TemplateTrigger.TriggerActionType targetActionType : target.getActions()) {
            UpdateTemplateRecipeAction targetAction = updateTemplateRecipeActionMap.get(targetActionType);
            // The no-op callback means triggers on the target field are not followed.
            targetRecipeHelper.updateMetadata(targetAction, updateTemplateProxy, target.getRecipeObjectId(), target.getFieldName(),
                    valueForTrigger, (m, t, v) -> {});
        }
    }
}
