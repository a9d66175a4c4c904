/*
 * Registers the three metadata update actions as beans, each declared as
 * UpdateTemplateRecipeAction rather than as its concrete class. Each bean takes its name from its
 * factory method.
 */
package com.torneno.objecttemplates.actions.metadata;

import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeAction;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectTemplateMetadataActionsSpringConfig {
    @Bean
    public UpdateTemplateRecipeAction selectObjectTemplateRecipeAction() {
        return new SelectObjectTemplateRecipeAction();
    }

    @Bean
    public UpdateTemplateRecipeAction updateFieldTemplateRecipeAction() {
        return new UpdateFieldTemplateRecipeAction();
    }

    @Bean
    public UpdateTemplateRecipeAction updateVisibilityTemplateRecipeAction() {
        return new UpdateVisibilityTemplateRecipeAction();
    }
}
