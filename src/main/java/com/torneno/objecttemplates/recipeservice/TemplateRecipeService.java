package com.torneno.objecttemplates.recipeservice;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;

import java.util.Map;

/**
 * Two steps: get the templated initial JSON for a request, then process it with a context map.
 * Both steps signal failure with DesignObjectTemplateException.
 */
public interface TemplateRecipeService {

    String REQUEST_KEY = "request";

    /**
     * Returns the initial recipe (templated) Json structure for the given request
     */
    String getInitialRecipeJson(TemplateRecipeRequest templateRecipeRequest) throws DesignObjectTemplateException;

    /**
     * Processes the named template with the given context and returns the resulting Json
     */
    String processTemplate(String templateName, Map<String, Object> context) throws DesignObjectTemplateException;

}
