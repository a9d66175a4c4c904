package com.torneno.common.config;

import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.host.HostStore;

import java.util.stream.Collectors;

import org.springframework.beans.factory.ObjectProvider;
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
  public FeatureToggleClient featureToggleClient(HostStore hostStore, ObjectProvider<FeatureToggleDefinition> definitions) {
    return new FeatureToggleClient(hostStore, () -> definitions.orderedStream().collect(Collectors.toList()));
  }
}
