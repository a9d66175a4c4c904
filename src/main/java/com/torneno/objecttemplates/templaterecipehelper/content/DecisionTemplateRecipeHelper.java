/*
 * Applies the shared content-rule recipe handling to decisions with the decision recipe type, type
 * id and expression type; existing decisions are matched by the parent's name-prefix filter.
 */
package com.torneno.objecttemplates.templaterecipehelper.content;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class DecisionTemplateRecipeHelper extends AbstractContentRuleTemplateRecipeHelper {

  public DecisionTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    super(templateRecipeService, designObjectTemplateAgent, TemplateRecipe.ObjectType.DECISION, AppianTypeLong.DECISION, Type.DECISION);
  }
}
