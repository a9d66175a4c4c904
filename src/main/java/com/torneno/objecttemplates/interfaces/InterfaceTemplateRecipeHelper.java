package com.torneno.objecttemplates.interfaces;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.portable.Type;
import com.torneno.exprdesigner.RuleValidationHelper;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.DeconflictObjectNameException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.rules.interfaces.Interface;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.AppianTypeLong;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Interface-specific naming for template recipes: looking up conflicting names and picking a free
 * one.
 */
public class InterfaceTemplateRecipeHelper implements TemplateRecipeHelper<Interface, String> {
  private final LegacyServiceProvider legacyServiceProvider;
  private final DesignObjectTemplateAgent designObjectTemplateAgent;

  public InterfaceTemplateRecipeHelper(
      LegacyServiceProvider legacyServiceProvider,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    this.legacyServiceProvider = legacyServiceProvider;
    this.designObjectTemplateAgent = designObjectTemplateAgent;
  }

  @Override
  public TemplateRecipe.ObjectType getRecipeObjectType() {
    return TemplateRecipe.ObjectType.INTERFACE;
  }

  @Override
  public Long getTypeId() {
    return AppianTypeLong.INTERFACE;
  }

  @Override
  public Type getAppianType() {
    return Type.INTERFACE;
  }

  /**
   * Gets the names of existing content rules that conflict with the given interface name. Note: Interface does
   * not utilize the target application or the initial object recipe.
   *
   * @param targetApplication      The target application that we will import the recipes into.
   * @param initialObjectRecipe    The initial object recipe metadata map.
   * @param interfaceName          The interface name to check.
   * @return The conflicting content rule names.
   */
  @Override
  public Set<String> getConflictingObjectNames(
      Application targetApplication,
      Map<String, Object> initialObjectRecipe,
      String interfaceName) {
    // Only content rules are searched; the application and recipe arguments are ignored.
    return designObjectTemplateAgent.getConflictingObjectNamesInTypes(interfaceName, Type.CONTENT_RULE);
  }

  @Override
  public String deconflictObjectName(
      TemplateRecipeRequest templateRecipeRequest,
      Application targetApplication,
      Map<String, Object> initialObjectRecipe,
      Collection<String> newObjectNames) throws DesignObjectTemplateException {

    String generatedObjectName = getMetadataValueByKey(initialObjectRecipe, "name", false);
    String qualifiedObjectName = generatedObjectName;
    // requestedName keeps the generated name even when a suffix is added below.
    initialObjectRecipe.put("requestedName", generatedObjectName);
    // The generated name is tried first, then with numeric suffixes appended
    int uniqueIndex = 1;
    // Retrieve object names that share the same object type and check if the
    // interface name is unique
    Set<String> conflictingObjectNames = getConflictingObjectNames(targetApplication, initialObjectRecipe, generatedObjectName);
    // Conflicts are fetched once, for the base name only. Each candidate is also checked against
    // names new in this request and against the content service. Ten candidates are tried: Base,
    // then Base1 through Base9.
    do {
      if (!newObjectNames.contains(qualifiedObjectName)
          && !conflictingObjectNames.contains(qualifiedObjectName)
          && !RuleValidationHelper.isNameInUse(legacyServiceProvider.getContentService(), qualifiedObjectName)) {
        // The chosen name is written back into the recipe only when a candidate is free.
        TemplateRecipeHelper.saveInOriginalMetadata(initialObjectRecipe, "name", qualifiedObjectName);
        return qualifiedObjectName;
      }
      qualifiedObjectName = generatedObjectName + uniqueIndex;
    } while (++uniqueIndex <= 10);
    // Thrown in the request's locale once all ten candidates are taken.
    throw new DeconflictObjectNameException(templateRecipeRequest.getUserLocale(), generatedObjectName);
  }
}
