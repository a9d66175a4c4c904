package com.torneno.objecttemplates;

import java.util.Map;

/**
 * Generates an application from a provided template recipe.
 * This abstraction separates the caller from the feature it provides
 * (generate artifacts from a template recipe).
 */
public interface GenerateObjectsFromTemplateFacade<T extends Map> {
  /**
   * See {@link GenerateObjectsFromTemplateFacade#generateObjects(ObjectTemplateTracingContext, String, Map, Map, Long)}
   * @param metadata                Parsed metadata for the recipe
   * @param additionalMetadata      Any additional metadata that isn't part of the recipe's metadata
   * @return {@link DesignObjectTemplateResult} containing import result information
   */
  default DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext templateTracingContext, String recipeId, T metadata, T additionalMetadata) throws DesignObjectTemplateException {
    // A null parent folder id means the generated artifacts are given no parent folder.
    return generateObjects(templateTracingContext, recipeId, metadata, additionalMetadata, null);
  }

  /**
   * Generates the application from the specified recipe.  For tracing purposes, this
   * method takes an {@link ObjectTemplateTracingContext} as well as the recipe id.
   * If generation fails, this method throws an exception.
   * Optionally, the new application is assigned a parent folder id via {@link Long parentFolderId}.
   * @param templateTracingContext    Tracing context parameter that encapsulates multiple tracing properties
   * @param recipeId                  The recipe object id of the recipe used to generate an application
   * @param metadata                  Parsed metadata for the recipe
   * @param additionalMetadata        Any additional metadata that isn't part of the recipe's metadata
   * @param parentFolderId            Optional parent folder id for all generated artifacts
   * @return {@link DesignObjectTemplateResult} containing import result information
   * @throws DesignObjectTemplateException object template exception thrown if generation fails
   */
  DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext templateTracingContext,
                                             String recipeId, T metadata, T additionalMetadata, Long parentFolderId)
          throws DesignObjectTemplateException;
}
