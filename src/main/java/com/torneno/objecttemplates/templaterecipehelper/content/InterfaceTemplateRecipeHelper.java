/*
 * Applies the shared content-rule handling to interfaces with the interface recipe type, type id
 * and expression type; matching reuses the parent's filter on name prefix, application UUIDs and
 * edit rights.
 */
package com.torneno.objecttemplates.templaterecipehelper.content;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class InterfaceTemplateRecipeHelper extends AbstractContentRuleTemplateRecipeHelper {

  public InterfaceTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    super(templateRecipeService, designObjectTemplateAgent, TemplateRecipe.ObjectType.INTERFACE, AppianTypeLong.INTERFACE, Type.INTERFACE);
  }
}
