package com.torneno.objecttemplates.recipeservice;

import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * This class provides the interface for the Object Templates specific TemplateRecipeProvider
 */
@Deprecated
public interface TemplateRecipeProvider {

  /**
   * Returns a TemplateRecipeProvider, so a call can chain on the result of setting the locale.
   */
  TemplateRecipeProvider init(Locale locale);

  String getId();

  /**
   * Objects are grouped by object type, each type holding a list of property maps.
   */
  Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> getObjects();

  void addObjects(Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> dataSet);
}
