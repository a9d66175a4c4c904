package com.torneno.host;

import com.torneno.objecttemplates.AeModuleDelegator;
import com.torneno.tracing.SafeTracer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for the host's own configuration: the beans the host hands to the module. The
 * {@link HostStore} is registered by whoever starts the context.
 */
@Configuration
public class HostSpringConfig {

  @Bean
  public AeModuleDelegator aeModuleDelegator(HostStore hostStore) {
    return new HostImportService(hostStore);
  }

  @Bean
  public SafeTracer safeTracer() {
    return new SafeTracer();
  }
}
