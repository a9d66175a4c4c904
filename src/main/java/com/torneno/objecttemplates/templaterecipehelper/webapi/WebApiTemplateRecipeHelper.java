package com.torneno.objecttemplates.templaterecipehelper.webapi;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.Set;

/**
 * Recipe helper for web APIs. It reuses no existing object; recipe object type, type id and
 * expression type all name web APIs.
 */
public class WebApiTemplateRecipeHelper implements TemplateRecipeHelper<Object, String> {

  private final DesignObjectTemplateAgent designObjectTemplateAgent;

  public WebApiTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
    this.designObjectTemplateAgent = designObjectTemplateAgent;
  }

  @Override
  public TemplateRecipe.ObjectType getRecipeObjectType() {
    return TemplateRecipe.ObjectType.WEB_API;
  }

  @Override
  public Long getTypeId() {
    return AppianTypeLong.WEB_API;
  }

  @Override
  public Type getAppianType() {
    return Type.WEB_API;
  }

  @Override
  public Set<String> getConflictingObjectNames(Application targetApplication,
      Map<String, Object> initialObjectRecipe, String objectName) throws DesignObjectTemplateException {
    // Names are looked up among web APIs only, wherever they live.
    return this.designObjectTemplateAgent.getConflictingObjectNamesInTypes(objectName, Type.WEB_API);
  }
}
