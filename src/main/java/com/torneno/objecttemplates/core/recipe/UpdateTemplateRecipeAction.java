/*
 * Contract for one kind of recipe update: applying a new value to a field of a decorated object,
 * and stating which trigger action types it handles.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;

import java.util.Set;

/**
 * A common interface for performing updates to template recipes
 */
public interface UpdateTemplateRecipeAction {

    void updateMetadata(TemplateObjectDecorator objectDecorator,
                        String fieldName, GenericMetadataValue value) throws DesignObjectTemplateException;

    /**
     * UpdateTemplateRecipeServiceImpl registers the action under every type returned here.
     */
    Set<TemplateTrigger.TriggerActionType> getSupportedActionTypes();
}
