package com.torneno.security.auth;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class SecurityContextHelperSpringConfig {

  @Bean
  public SecurityEscalator securityEscalator() {
    return new SecurityEscalator();
  }
}
