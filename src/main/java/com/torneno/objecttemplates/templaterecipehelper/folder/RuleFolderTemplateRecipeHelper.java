/*
 * Sets up the shared AOS recipe helper base class for rule folders by handing it the rule-folder
 * recipe object type, type id and portable type.
 */
package com.torneno.objecttemplates.templaterecipehelper.folder;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.AbstractAosTemplateRecipeHelper;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class RuleFolderTemplateRecipeHelper extends AbstractAosTemplateRecipeHelper {

  public RuleFolderTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
                                        DesignObjectTemplateAgent designObjectTemplateAgent) {
    // All behaviour comes from the base class; this call only fixes which rule-folder constants it
    // works with.
    super(templateRecipeService,
          designObjectTemplateAgent,
          TemplateRecipe.ObjectType.RULE_FOLDER,
          AppianTypeLong.RULE_FOLDER,
          Type.RULE_FOLDER);
  }
}
