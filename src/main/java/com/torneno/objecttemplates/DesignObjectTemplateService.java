package com.torneno.objecttemplates;

import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;

/**
 * A service for generation application artifacts based off of a template recipe
 */
public interface DesignObjectTemplateService {
  /**
   * Generates application artifacts using a {@link TemplateRecipe} object
   *
   * @param templateRecipe The input information for generation
   * @param appUuid The UUID of the application that the generated objects are imported into
   * @return A {@link DesignObjectTemplateResult} that has details of the result of the generation
   */
  DesignObjectTemplateResult generateObjects(TemplateRecipe templateRecipe, String appUuid);

  /**
   * Generates application artifacts using a {@link TemplateRecipeRequest} object saved in a Recipe CDT
   *
   * @param recipeRequestCdt A {@link TemplateRecipeRequest} representing a recipe CDT object
   * @param templateRecipe The template recipe used for generation
   * @return A {@link DesignObjectTemplateResult} that has details of the result of the generation
   */
  DesignObjectTemplateResult generateObjects(TemplateRecipeRequest recipeRequestCdt, TemplateRecipe templateRecipe);

  /**
   * Accepts the objects of a {@link TemplateRecipe} and generates application artifacts from it
   *
   * @param templateRecipe The input information for generation
   * @param appUuid The UUID of the application that the generated objects are imported into
   * @return A {@link DesignObjectTemplateResult} that has details of the result of the generation
   */
  DesignObjectTemplateResult acceptTemplateRecipeObjectsAndGenerateObjects(TemplateRecipe templateRecipe, String appUuid)
      throws DesignObjectTemplateException;
}
