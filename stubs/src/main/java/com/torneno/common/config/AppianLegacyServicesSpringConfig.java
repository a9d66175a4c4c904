package com.torneno.common.config;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class AppianLegacyServicesSpringConfig {

  @Bean
  public ApplicationService applicationService(HostStore hostStore) {
    return new ApplicationService(hostStore);
  }

  @Bean
  public ExtendedApplicationService extendedApplicationService(HostStore hostStore) {
    return new ExtendedApplicationService(hostStore);
  }
}
