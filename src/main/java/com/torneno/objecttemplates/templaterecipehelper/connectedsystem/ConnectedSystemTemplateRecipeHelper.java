/*
 * Applies the shared AOS-backed recipe handling to connected systems by passing the
 * connected-system recipe object type, type id and expression type to the parent, which supplies
 * all the behaviour.
 */
package com.torneno.objecttemplates.templaterecipehelper.connectedsystem;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.AbstractAosTemplateRecipeHelper;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class ConnectedSystemTemplateRecipeHelper extends AbstractAosTemplateRecipeHelper {

  public ConnectedSystemTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    // The three type values are fixed here, so each instance handles only connected systems.
    super(templateRecipeService, designObjectTemplateAgent, TemplateRecipe.ObjectType.CONNECTED_SYSTEM, AppianTypeLong.CONNECTED_SYSTEM,
        Type.CONNECTED_SYSTEM);
  }
}
