/*
 * Keeps three Prometheus latency histograms for the object template code and times caller work
 * against any one of them. Each histogram is built once per instance through the inherited
 * buildHistogram, with a fixed name, help text and bucket bounds. Callers fetch a histogram
 * through a getter and pass it with a supplier to recordLatency. That method starts the timer,
 * runs the supplier, and records the elapsed seconds.
 */
package com.torneno.objecttemplates.monitoring;

import com.torneno.monitoring.prometheus.common.ServiceMetricsCollector;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateMetricsCollector;

import io.prometheus.client.Histogram;

public final class ObjectTemplateMetricsCollectorImpl extends ServiceMetricsCollector implements ObjectTemplateMetricsCollector {

  /**
   * Passed to the parent constructor, so it is set before any histogram field is built.
   */
  private static final String SUBSYSTEM = "object_templates";

  private static final String GENERATION_LATENCY_NAME = "object_generation_latency_seconds";
  private static final String GENERATION_LATENCY_HELP = "Latency of object generation (seconds)";
  // 1 to 15 seconds
  private static final double[] OBJECT_GENERATION_BUCKETS = new double[]{1.0, 5.0, 10.0, 15.0};

  private static final String GET_INITIAL_RECIPE_LATENCY_NAME = "get_initial_recipe_latency_seconds";
  private static final String GET_INITIAL_RECIPE_LATENCY_HELP = "Latency of getting initial recipe (seconds)";
  // 0.001 to 0.01 seconds
  private static final double[] GET_INITIAL_RECIPE_BUCKETS = new double[]{0.001, 0.005, 0.008, 0.01};

  private static final String GET_TEMPLATE_RECIPE_METADATA_LATENCY_NAME = "get_template_recipe_metadata_latency_seconds";
  private static final String GET_TEMPLATE_RECIPE_METADATA_LATENCY_HELP = "Latency of getting template recipe metadata from recipe json after getting the initial recipe json (seconds)";
  // 0.05 to 0.15 seconds
  private static final double[] GET_TEMPLATE_RECIPE_METADATA_BUCKETS = new double[]{0.05, 0.08, 0.1, 0.15};


  public ObjectTemplateMetricsCollectorImpl() {
    super(SUBSYSTEM);
  }

  /**
   * Instance field initializers run after super(SUBSYSTEM) even though they appear below the
   * constructor, so buildHistogram sees a fully built parent.
   */
  private final Histogram objectGenerationLatencyHistogram =
      buildHistogram(GENERATION_LATENCY_NAME, GENERATION_LATENCY_HELP, OBJECT_GENERATION_BUCKETS);
  private final Histogram initialRecipeJsonLatencyHistogram =
      buildHistogram(GET_INITIAL_RECIPE_LATENCY_NAME, GET_INITIAL_RECIPE_LATENCY_HELP, GET_INITIAL_RECIPE_BUCKETS);
  private final Histogram templateRecipeMetadataLatencyHistogram =
      buildHistogram(GET_TEMPLATE_RECIPE_METADATA_LATENCY_NAME, GET_TEMPLATE_RECIPE_METADATA_LATENCY_HELP, GET_TEMPLATE_RECIPE_METADATA_BUCKETS);

  @Override
  public Histogram getObjectGenerationHistogram() {
    return objectGenerationLatencyHistogram;
  }

  @Override
  public Histogram getInitialRecipeJsonLatencyHistogram() {
    return initialRecipeJsonLatencyHistogram;
  }

  public Histogram getTemplateRecipeMetadataLatencyHistogram() {
    return templateRecipeMetadataLatencyHistogram;
  }

  /**
   * Works with any histogram, not only those built here, and returns the supplier's result
   * unchanged.
   */
  @Override
  public <V> V recordLatency(ObjectTemplateMetricOperationSupplier<V> operation, Histogram histogram) throws DesignObjectTemplateException {
    Histogram.Timer timer = histogram.startTimer();
    // If the supplier throws, observeDuration is never reached, so only operations that return are
    // recorded.
    V result = operation.get();
    timer.observeDuration();
    return result;
  }
}
