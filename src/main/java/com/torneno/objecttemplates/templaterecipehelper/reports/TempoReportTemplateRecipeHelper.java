/*
 * Configures the shared AOS template recipe helper for tempo reports by giving the base class the
 * tempo report recipe object type, type id and expression type. Every other behavior is inherited
 * unchanged from that base.
 */
package com.torneno.objecttemplates.templaterecipehelper.reports;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.AbstractAosTemplateRecipeHelper;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.type.AppianTypeLong;

public class TempoReportTemplateRecipeHelper extends AbstractAosTemplateRecipeHelper {

  public TempoReportTemplateRecipeHelper(TemplateRecipeService templateRecipeService, DesignObjectTemplateAgent designObjectTemplateAgent) {
    super(templateRecipeService, designObjectTemplateAgent,
        TemplateRecipe.ObjectType.TEMPO_REPORT, AppianTypeLong.TEMPO_REPORT, Type.TEMPO_REPORT);
  }

}
