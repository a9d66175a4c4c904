/*
 * Combines the object-template Spring configurations. Importing this one class brings in the core,
 * function, metadata-action, recipe-helper and recipe configurations, so all of their beans end up
 * in the same application context. It declares no beans of its own.
 */
package com.torneno.objecttemplates;

import com.torneno.objecttemplates.actions.metadata.ObjectTemplateMetadataActionsSpringConfig;
import com.torneno.objecttemplates.core.ObjectTemplatesInAeCoreSpringConfig;
import com.torneno.objecttemplates.functions.ObjectTemplateFunctionsSpringConfig;
import com.torneno.objecttemplates.templaterecipe.ObjectTemplateRecipeSpringConfig;
import com.torneno.objecttemplates.templaterecipehelper.ObjectTemplateRecipeHelpersSpringConfig;

import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
        ObjectTemplatesInAeCoreSpringConfig.class,
        ObjectTemplateFunctionsSpringConfig.class,
        ObjectTemplateMetadataActionsSpringConfig.class,
        ObjectTemplateRecipeHelpersSpringConfig.class,
        ObjectTemplateRecipeSpringConfig.class
})
public class ObjectTemplatesInAeSpringConfig {
}
