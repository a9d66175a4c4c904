/*
 * Finds recipe providers by id and renders a recipe's initial JSON through the template
 * configuration. The constructor indexes the providers by getId, and getObjectTemplatesRecipe
 * reads that map. getInitialRecipeJson hands the internal lookup to recordLatency with the initial
 * recipe histogram, so the registry lookup and the template rendering are timed together. A
 * missing registry or an empty file path raises INITIAL_METADATA_NO_RECIPE, and that failed call
 * is not recorded in the histogram. processTemplate passes straight through to the configuration.
 */
package com.torneno.objecttemplates.recipeservice;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.ObjectTemplateMetricsCollector;
import com.torneno.objecttemplates.TemplateConfiguration;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.google.common.collect.ImmutableMap;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class TemplateRecipeServiceImpl implements TemplateRecipeService {
  private Map<String, TemplateRecipeProvider> recipeIdToRecipeProviders;
  private TemplateConfiguration templateConfiguration;
  private ObjectTemplateMetricsCollector objectTemplateMetricsCollector;

  public TemplateRecipeServiceImpl(
      List<TemplateRecipeProvider> templateRecipeProviders,
      TemplateConfiguration templateConfiguration,
      ObjectTemplateMetricsCollector objectTemplateMetricsCollector) {
    // Collectors.toMap throws IllegalStateException when two providers report the same id, so
    // duplicate ids stop construction.
    this.recipeIdToRecipeProviders =
        templateRecipeProviders.stream()
            .collect(
                Collectors.toMap(
                    TemplateRecipeProvider::getId,
                    Function.identity()));
    this.templateConfiguration = templateConfiguration;
    this.objectTemplateMetricsCollector = objectTemplateMetricsCollector;
  }

  public TemplateRecipeProvider getObjectTemplatesRecipe(
      String templateRecipeId,
      Locale locale) {
    TemplateRecipeProvider templateRecipeProvider =
        recipeIdToRecipeProviders.get(templateRecipeId);
    // An unknown id yields null rather than an exception; a known one returns whatever the
    // provider's init(locale) returns.
    return templateRecipeProvider == null ? null : templateRecipeProvider.init(locale);
  }

  public String getInitialRecipeJson(TemplateRecipeRequest templateRecipeRequest)
      throws DesignObjectTemplateException {
    // The lambda delays the work until the timer has started inside recordLatency.
    return objectTemplateMetricsCollector.recordLatency(
        () -> getInitialRecipeJsonInternal(templateRecipeRequest),
        objectTemplateMetricsCollector.getInitialRecipeJsonLatencyHistogram());
  }

  private String getInitialRecipeJsonInternal(TemplateRecipeRequest templateRecipeRequest)
      throws DesignObjectTemplateException {
    TemplateRecipeRegistry templateRecipeRegistry =
        templateConfiguration.getTemplateRecipeRegistry(templateRecipeRequest.getTemplateRecipeId());
    // A null registry and a null or empty path both fall through to the exception below.
    String filePath = templateRecipeRegistry == null ? null : templateRecipeRegistry.getTemplateRecipeFilePath();
    if (StringUtils.isNotEmpty(filePath)) {
      // The template sees the whole request under the single binding name "request".
      Map<String, Object> objBindings = ImmutableMap.of("request", templateRecipeRequest);
      return templateConfiguration.processTemplate(filePath, objBindings);
    } else {
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_NO_RECIPE,
          "Cannot obtain an initial recipe for " + templateRecipeRequest);
    }
  }

  public String processTemplate(String templateName, Map<String, Object> bindings)
      throws DesignObjectTemplateException {
    return templateConfiguration.processTemplate(templateName, bindings);
  }
}
