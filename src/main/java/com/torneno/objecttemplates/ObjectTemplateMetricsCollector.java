/*
 * Exposes three Prometheus histograms and a generic recordLatency that takes an operation plus a
 * histogram and returns the operation's value.
 */
package com.torneno.objecttemplates;

import io.prometheus.client.Histogram;

public interface ObjectTemplateMetricsCollector {

  Histogram getObjectGenerationHistogram();
  Histogram getInitialRecipeJsonLatencyHistogram();
  Histogram getTemplateRecipeMetadataLatencyHistogram();

  <V> V recordLatency(ObjectTemplateMetricOperationSupplier<V> operation, Histogram operationHistogram)
      throws DesignObjectTemplateException;

  @FunctionalInterface
  interface ObjectTemplateMetricOperationSupplier<T> {
    /**
     * Unlike Supplier, get may throw the checked DesignObjectTemplateException, which
     * recordLatency also declares.
     */
    T get() throws DesignObjectTemplateException;
  }
}
