package com.torneno.globalization;

import com.torneno.suiteapi.portal.GlobalizationService;
import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class GlobalizationSpringConfig {

  @Bean
  public GlobalizationService globalizationService(HostStore hostStore) {
    return new GlobalizationService(hostStore);
  }
}
