/*
 * Implements the ot_createObjects reaction, which generates objects from a metadata dictionary, a
 * recipe id and an application UUID, optionally with a recipe version and a metric prefix.
 * activate validates the argument count and the version, then runs generation inside the tracing
 * wrapper. There the recipe service agent produces a result, product metrics are recorded when a
 * prefix was given, the result is traced, and buildResult turns it into a dictionary. Versions
 * below 2 are rejected before any generation. Exceptions raised during generation are logged and
 * turned into an error dictionary by the wrapper's callback.
 */
package com.torneno.objecttemplates.functions;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.util.FluentDictionary;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.ObjectTemplateTracing;
import com.torneno.objecttemplates.ObjectTemplateTracingContext;
import com.torneno.objecttemplates.RecipeObjectMetrics;
import com.torneno.objecttemplates.TemplateError;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.torneno.services.spring.ServiceContextProvider;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Function that generates Appian objects for the input metadata map and recipe id.
 */
public class CreateTemplateObjectsReaction implements ReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(CreateTemplateObjectsReaction.class);

  private static final String UNSUPPORTED_VERSION_ERROR_KEY = "objectTemplate.error.generation.unsupportedRecipeVersion";

  private static final String CREATE_OBJECTS = "ot_createObjects";

  /**
   * Suffixes appended to the caller's metric prefix to form metric names.
   */
  public static final String RENAME_METRIC_KEY = "rename";
  public static final String REPLACE_WITH_EXISTING_METRIC_KEY = "replaceWithExisting";
  public static final String REPLACE_WITH_GENERATED_METRIC_KEY = "replaceWithGenerated";
  public static final String SUCCESS_METRIC_KEY = "success";
  public static final String FAILURE_METRIC_KEY = "failure";

  /**
   * Accepts three to five positional arguments. Metadata, recipe id and application UUID are
   * required, and version and metric prefix are optional, in that order.
   */
  private static final int MIN_PARAMS = 3;
  private static final int MAX_PARAMS = 5;

  /**
   * Argument positions. The prefix at index 4 can only be given together with a version at index
   * 3.
   */
  private static final int METADATA_INDEX = 0;
  private static final int RECIPE_ID_INDEX = 1;
  private static final int APP_UUID_INDEX = 2;
  private static final int VERSION_INDEX = 3;
  private static final int METRIC_PREFIX_INDEX = 4;

  /**
   * Keys of the dictionary built by buildResult.
   */
  public static final String RESULT_SUCCESS = "success";
  public static final String RESULT_VALUE = "value";
  public static final String RESULT_ERROR = "error";

  private final ServiceContextProvider serviceContextProvider;
  private final transient TemplateRecipeServiceAgent templateRecipeServiceAgent;
  private final transient ObjectTemplateTracing objectTemplateTracing;

  public CreateTemplateObjectsReaction(
      ServiceContextProvider serviceContextProvider,
      TemplateRecipeServiceAgent templateRecipeServiceAgent,
      ObjectTemplateTracing objectTemplateTracing
  ) {
    this.serviceContextProvider = serviceContextProvider;
    this.templateRecipeServiceAgent = templateRecipeServiceAgent;
    this.objectTemplateTracing = objectTemplateTracing;
  }

  @Override
  public String getKey() {
    return CREATE_OBJECTS;
  }

  @Override
  public Value activate(Value[] values) {
    ParameterCountException.check(values, MIN_PARAMS, MAX_PARAMS);
    // The version defaults to 2 when only three arguments are passed. For example, a version of 1
    // returns the unsupported-version message in the user's locale, while 2 or 3 proceeds.
    int templateVersionId = 2;
    if (values.length > VERSION_INDEX) {
      templateVersionId = values[VERSION_INDEX].intValue();
      if (templateVersionId < 2) {
        String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
            "text.java.com.torneno.core.object-templates.resources",
            UNSUPPORTED_VERSION_ERROR_KEY,
            serviceContextProvider.get().getLocale());
        return ReturnDictionary.returnError(errorMessage);
      }
    }
    // The metadata argument is cast straight to ImmutableDictionary, and the recipe id and UUID
    // are read through toString. These reads happen outside the tracing wrapper.
    ImmutableDictionary metadata = (ImmutableDictionary) values[METADATA_INDEX].getValue();
    String recipeId = values[RECIPE_ID_INDEX].getValue().toString();
    String appUuid = values[APP_UUID_INDEX].getValue().toString();
    TemplateRecipeId templateRecipeId = new TemplateRecipeId(recipeId, templateVersionId);
    // With three or four arguments the prefix is null, so no metrics are recorded.
    String metricPrefix = values.length == MAX_PARAMS ? values[METRIC_PREFIX_INDEX].getValue().toString() : null;

    return objectTemplateTracing.trace(templateRecipeId.getRecipeId(), () -> {
      DesignObjectTemplateResult generationResult = this.templateRecipeServiceAgent.generateObjects(
          new ObjectTemplateTracingContext(templateRecipeId.getRecipeId()), metadata, templateRecipeId, appUuid);
      if (metricPrefix != null)
        recordRecipeObjectMetrics(generationResult, metricPrefix);
      // Metrics are recorded before the result is traced and converted, so they are written
      // whether or not generation succeeded.
      objectTemplateTracing.traceTemplateResult(generationResult);
      return buildResult(generationResult);
    }, ObjectTemplateErrorCode.CREATE_TEMPLATE_OBJECTS_GENERIC_ERROR, e -> {
      // The log includes all input arguments, while the caller sees only the exception's localized
      // message.
      LOG.error("Unable to generate objects from the template metadata: {}", values, e);
      return ReturnDictionary.returnError(e.getLocalizedMessage());
    });
  }

  /**
   * Parses the details of the object generation metrics and writes them to the product metrics collector. Writes
   * a default failure metric if there is a failure or a null result
   * @param generationResult The result of generation that may have object generation metrics
   * @param metricPrefix The prefix for metrics collection to be added
   */
  private void recordRecipeObjectMetrics(DesignObjectTemplateResult generationResult, String metricPrefix) {
    // A null result counts as a failure. For example, prefix "app_" with a failed result records
    // only app_failure, while a success records app_success and then each nonzero object count.
    boolean isSuccess = generationResult != null && generationResult.isSuccess();
    ProductMetricsAggregatedDataCollector.recordData(metricPrefix + (isSuccess ? SUCCESS_METRIC_KEY : FAILURE_METRIC_KEY));
    RecipeObjectMetrics recipeObjectMetrics = isSuccess ? generationResult.getRecipeObjectMetrics() : null;
    if (recipeObjectMetrics == null) return;

    // Each count is written under its own key only when it is above zero. With a rename count of 3
    // and the other counts at 0, a single app_rename metric of 3 is added.
    int metricCount = recipeObjectMetrics.getMetricCount(RecipeObjectMetrics.MetricName.RENAME_COUNT);
    if (metricCount > 0) {
      ProductMetricsAggregatedDataCollector.recordData(metricPrefix + RENAME_METRIC_KEY, metricCount);
    }
    metricCount = recipeObjectMetrics.getMetricCount(RecipeObjectMetrics.MetricName.REPLACE_WITH_EXISTING_COUNT);
    if (metricCount > 0) {
      ProductMetricsAggregatedDataCollector.recordData(metricPrefix + REPLACE_WITH_EXISTING_METRIC_KEY, metricCount);
    }
    metricCount = recipeObjectMetrics.getMetricCount(RecipeObjectMetrics.MetricName.REPLACE_WITH_GENERATED_COUNT);
    if (metricCount > 0) {
      ProductMetricsAggregatedDataCollector.recordData(metricPrefix + REPLACE_WITH_GENERATED_METRIC_KEY, metricCount);
    }
  }

  /**
   * Success gives success true and a value holding the whole result as RECIPE_GSON JSON. Failure
   * gives success false plus an "error" list with one JSON string per TemplateError. The error key
   * is left out when the error list is null or empty, or when there is no result at all.
   */
  private static Value buildResult(DesignObjectTemplateResult generationResult) {
    FluentDictionary result = FluentDictionary.create();
    if (generationResult != null && generationResult.isSuccess()) {
      // The class is passed explicitly, so Gson serializes by the declared
      // DesignObjectTemplateResult type rather than by the runtime class.
      String generationResultText = TemplateRecipeMetadata.RECIPE_GSON.toJson(generationResult, DesignObjectTemplateResult.class);
      result.put(RESULT_SUCCESS, Value.TRUE)
          .put(RESULT_VALUE, Type.STRING.valueOf(generationResultText));
    } else {
      result.put(RESULT_SUCCESS, Value.FALSE);
      List<TemplateError> errors = generationResult == null ? null : generationResult.getErrors();
      if (!CollectionUtils.isEmpty(errors)) {
        // Each TemplateError becomes its own JSON string, keeping the list order.
        String[] jsonErrors = errors.stream()
            .map(error -> TemplateRecipeMetadata.RECIPE_GSON.toJson(error, TemplateError.class))
            .toArray(String[]::new);
        result.put(RESULT_ERROR, Type.LIST_OF_STRING.valueOf(jsonErrors));
      }
    }
    return result.toValue();
  }
}
