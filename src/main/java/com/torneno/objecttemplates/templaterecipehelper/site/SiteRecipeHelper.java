/*
 * Describes sites to the template recipe machinery. Three getters report the fixed SITE recipe
 * object type, type id and expression type, and conflict detection is delegated to the template
 * agent. The agent is the only state and is set once in the constructor.
 */
package com.torneno.objecttemplates.templaterecipehelper.site;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.sites.Site;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.Set;

public class SiteRecipeHelper implements TemplateRecipeHelper<Site, String> {

  private final DesignObjectTemplateAgent designObjectTemplateAgent;

  public SiteRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
    this.designObjectTemplateAgent = designObjectTemplateAgent;
  }

  @Override
  public TemplateRecipe.ObjectType getRecipeObjectType() {
    return TemplateRecipe.ObjectType.SITE;
  }

  @Override
  public Long getTypeId() {
    return AppianTypeLong.SITE;
  }

  @Override
  public Type getAppianType() {
    return Type.SITE;
  }

  @Override
  public Set<String> getConflictingObjectNames(Application targetApplication,
      Map<String, Object> initialObjectRecipe, String objectName) throws DesignObjectTemplateException {
    // Only the name and the SITE type decide the result; the target application and initial recipe
    // arguments are not consulted.
    return this.designObjectTemplateAgent.getConflictingObjectNamesInTypes(objectName, Type.SITE);
  }

}
