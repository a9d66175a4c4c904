/*
 * Sets up the shared AOS recipe helper base class for process model folders by passing it the
 * matching recipe object type, type id and portable type.
 */
package com.torneno.objecttemplates.templaterecipehelper.folder;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.AbstractAosTemplateRecipeHelper;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class ProcessModelFolderTemplateRecipeHelper extends AbstractAosTemplateRecipeHelper {

  public ProcessModelFolderTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
                                                DesignObjectTemplateAgent designObjectTemplateAgent) {
    // The constants are passed in the order recipe object type, type id, portable type, and all
    // three refer to process model folders.
    super(templateRecipeService, designObjectTemplateAgent,
          TemplateRecipe.ObjectType.PROCESS_MODEL_FOLDER,
          AppianTypeLong.PROCESS_MODEL_FOLDER,
          Type.PROCESS_MODEL_FOLDER);
  }
}
