/*
 * Entry point for applying one trigger action to a field of a recipe object through a proxy over
 * recipe metadata, with the target picked by object type and recipe object id.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;

public interface UpdateTemplateRecipeService {

    void updateTemplateRecipe(UpdateTemplateProxy updateTemplateProxy,
                                     TemplateTrigger.TriggerActionType triggerActionType,
                                     TemplateRecipe.ObjectType objectType,
                                     String recipeObjectId,
                                     String recipeFieldName,
                                     MetadataValue newValue) throws DesignObjectTemplateException;
}
