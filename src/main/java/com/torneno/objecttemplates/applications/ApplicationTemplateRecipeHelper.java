/*
 * Describes the application object for template recipes. It reports the application's object type,
 * type id and type, and works out its name. The name is never checked against existing objects:
 * deconflictObjectName takes it straight from the request and saves it as the original name in the
 * recipe metadata. getConflictingObjectNames always reports no conflicts.
 */
package com.torneno.objecttemplates.applications;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType;
import com.torneno.objecttemplates.request.TemplateApplication;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.AppianTypeLong;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class ApplicationTemplateRecipeHelper implements TemplateRecipeHelper<Application, String> {

  @Override
  public ObjectType getRecipeObjectType() {
    return ObjectType.APPLICATION;
  }

  @Override
  public Long getTypeId() {
    return AppianTypeLong.APPLICATION;
  }

  @Override
  public Type getAppianType() {
    return Type.APPLICATION;
  }

  @Override
  public String deconflictObjectName(
      TemplateRecipeRequest templateRecipeRequest,
      Application targetApplication,
      Map<String, Object> initialObjectRecipe,
      Collection<String> newObjectNames) {

    TemplateApplication templateApplication = templateRecipeRequest.getApplication();
    // A request without an application gives a null name, which is still saved and returned as it
    // is.
    String appName = templateApplication == null ? null : templateApplication.getName();
    TemplateRecipeHelper.saveInOriginalMetadata(initialObjectRecipe, "name", appName);

    return appName;
  }

  @Override
  public Set<String> getConflictingObjectNames(Application targetApplication, Map<String,
      Object> initialObjectRecipe,
      String objectName) throws DesignObjectTemplateException {

    // No name conflicts are reported for applications
    return Collections.emptySet();
  }


}
