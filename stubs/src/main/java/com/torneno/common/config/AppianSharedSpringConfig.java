package com.torneno.common.config;

import com.torneno.features.FeatureToggleClient;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class AppianSharedSpringConfig {

  @Bean
  public ServiceContextProvider serviceContextProvider(HostStore hostStore) {
    return new ServiceContextProvider(hostStore);
  }

  @Bean
  public FeatureToggleClient featureToggleClient(HostStore hostStore) {
    return new FeatureToggleClient(hostStore);
  }
}
