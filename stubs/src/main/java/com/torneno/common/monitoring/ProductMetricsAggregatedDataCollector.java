package com.torneno.common.monitoring;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's product metrics: counts kept in memory by metric key.
 */
public final class ProductMetricsAggregatedDataCollector {
  private static final ProductMetricsAggregatedDataCollector COLLECTOR = new ProductMetricsAggregatedDataCollector();
  private final Map<String, Long> counts = new ConcurrentHashMap<>();

  private ProductMetricsAggregatedDataCollector() {
  }

  public static ProductMetricsAggregatedDataCollector getCollector() {
    return COLLECTOR;
  }

  public static void recordData(String key) {
    recordData(key, 1);
  }

  public static void recordData(String key, int count) {
    COLLECTOR.counts.merge(key, (long) count, Long::sum);
  }

  public void recordProductMetric(String key) {
    recordData(key);
  }

  /** The count recorded under the key so far. */
  public long getCount(String key) {
    return counts.getOrDefault(key, 0L);
  }
}
