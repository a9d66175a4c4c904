/*
 * Supplies the recipe details for an application as a whole: it reports the application object
 * type, type id and expression type, and it takes the name straight from the template request
 * rather than deriving a unique one. Because the conflict lookup returns nothing, no application
 * name is ever reported as taken.
 */
package com.torneno.objecttemplates.templaterecipehelper.applications;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateApplication;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.AppianTypeLong;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ApplicationTemplateRecipeHelper implements
    TemplateRecipeHelper<Application, String> {

  @Override
  public TemplateRecipe.ObjectType getRecipeObjectType() {
    return TemplateRecipe.ObjectType.APPLICATION;
  }

  @Override
  public Long getTypeId() {
    return AppianTypeLong.APPLICATION;
  }

  @Override
  public Type getAppianType() {
    return Type.APPLICATION;
  }

  /**
   * Returns the requested application name without checking it against the target application or
   * newObjectNames, and saves it first into the recipe's original metadata under "name".
   */
  @Override
  public String deconflictObjectName(final TemplateRecipeRequest templateRecipeRequest, final Application targetApplication, final Map<String, Object> initialObjectRecipe, final Collection<String> newObjectNames) {
    final TemplateApplication templateApplication = templateRecipeRequest.getApplication();
    final String appName = templateApplication == null ? null : templateApplication.getName();
    // Called with a null name when the request carries no application.
    TemplateRecipeHelper.saveInOriginalMetadata(initialObjectRecipe, "name", appName);
    return appName;
  }

  /**
   * Always the empty set, whatever the application or name passed in, so an application name never
   * counts as conflicting.
   */
  @Override
  public Set<String> getConflictingObjectNames(final Application targetApplication, final Map<String, Object> initialObjectRecipe, final String objectName) throws DesignObjectTemplateException {
    return Collections.emptySet();
  }
}
