/*
 * Registers the object template metrics collector and tracing as Spring beans; the tracing bean
 * wraps the SafeTracer that Spring injects from the context.
 */
package com.torneno.objecttemplates.monitoring;

import com.torneno.objecttemplates.ObjectTemplateMetricsCollector;
import com.torneno.objecttemplates.ObjectTemplateTracing;
import com.torneno.tracing.SafeTracer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectTemplateMonitoringSpringConfig {
  /**
   * Each context gets its own collector, which builds its own three histograms.
   */
  @Bean
  ObjectTemplateMetricsCollector objectTemplateMetricsCollector() {
    return new ObjectTemplateMetricsCollectorImpl();
  }

  /**
   * Traces the object template tasks with the host's tracer.
   */
  @Bean
  ObjectTemplateTracing objectTemplateTracing(SafeTracer safeTracer) {
    return new ObjectTemplateTracingImpl(safeTracer);
  }
}
