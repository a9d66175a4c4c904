/*
 * Applies the shared content-rule handling to integrations: the recipe type is INTEGRATION, but
 * the type id and expression type are the outbound-integration ones, so lookups in the application
 * use the outbound-integration id.
 */
package com.torneno.objecttemplates.templaterecipehelper.content;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class IntegrationTemplateRecipeHelper extends AbstractContentRuleTemplateRecipeHelper {

  public IntegrationTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    super(templateRecipeService, designObjectTemplateAgent, TemplateRecipe.ObjectType.INTEGRATION, AppianTypeLong.OUTBOUND_INTEGRATION,
        Type.OUTBOUND_INTEGRATION);
  }
}
