package com.torneno.rdbms.cdtgeneration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class CdtGenerationSpringConfig {

  @Bean
  public RdbmsCdtDtoConverter rdbmsCdtDtoConverter() {
    return new RdbmsCdtDtoConverter();
  }
}
