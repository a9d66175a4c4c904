/*
 * Configures the shared AOS template recipe helper for task reports by giving the base class the
 * task report recipe object type, type id and expression type. The class adds no behavior of its
 * own.
 */
package com.torneno.objecttemplates.templaterecipehelper.reports;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.AbstractAosTemplateRecipeHelper;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class TaskReportTemplateRecipeHelper extends AbstractAosTemplateRecipeHelper {
  public TaskReportTemplateRecipeHelper(TemplateRecipeService templateRecipeService, DesignObjectTemplateAgent designObjectTemplateAgent) {
    super(templateRecipeService, designObjectTemplateAgent,
      TemplateRecipe.ObjectType.TASK_REPORT, AppianTypeLong.TASK_REPORT, Type.TASK_REPORT);
  }
}
