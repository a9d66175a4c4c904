/*
 * Applies the shared content-rule handling to expression rules, whose recipe type, type id and
 * expression type are all the freeform-rule values; existing rules are found with the parent's
 * name-prefix, UUID and editable filter.
 */
package com.torneno.objecttemplates.templaterecipehelper.content;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class ExpressionRuleTemplateRecipeHelper extends AbstractContentRuleTemplateRecipeHelper {

  public ExpressionRuleTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    super(templateRecipeService, designObjectTemplateAgent, TemplateRecipe.ObjectType.CONTENT_FREEFORM_RULE, AppianTypeLong.CONTENT_FREEFORM_RULE,
        Type.CONTENT_FREEFORM_RULE);
  }
}
