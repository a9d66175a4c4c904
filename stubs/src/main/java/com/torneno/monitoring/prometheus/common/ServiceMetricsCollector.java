package com.torneno.monitoring.prometheus.common;

import io.prometheus.client.Histogram;

/**
 * Stand-in for the host's metrics base class: builds Prometheus histograms under a subsystem.
 * They are not put in the default registry, so several contexts can each build their own.
 */
public class ServiceMetricsCollector {
  private final String subsystem;

  public ServiceMetricsCollector(String subsystem) {
    this.subsystem = subsystem;
  }

  protected Histogram buildHistogram(String name, String help, double[] buckets) {
    return Histogram.build().subsystem(subsystem).name(name).help(help).buckets(buckets).create();
  }
}
