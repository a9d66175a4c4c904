package com.torneno.security.auth;

import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class AppianAuthenticationUtilitiesSpringConfig {

  @Bean
  public GroupServiceHelper groupServiceHelper(HostStore hostStore) {
    return new GroupServiceHelper(hostStore);
  }

  @Bean
  public SecurityContextProvider securityContextProvider(HostStore hostStore) {
    return new SecurityContextProvider(hostStore);
  }
}
