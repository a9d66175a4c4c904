package com.torneno.objecttemplates.monitoring;

import com.torneno.objecttemplates.ObjectTemplateMetricsCollector;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ObjectTemplateMonitoringSpringConfig {
  /**
   * One collector per Spring context, so each histogram is built once.
   */
  @Bean
  ObjectTemplateMetricsCollector objectTemplateMetricsCollector() {
    return new ObjectTemplateMetricsCollectorImpl();
  }
}
