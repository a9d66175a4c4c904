package com.torneno.object.query;

import com.torneno.object.AppianObjectService;
import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class ObjectQuerySpringConfig {

  @Bean
  public AppianObjectService appianObjectService(HostStore hostStore) {
    return new AppianObjectService(hostStore);
  }
}
