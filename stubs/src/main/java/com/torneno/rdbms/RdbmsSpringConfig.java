package com.torneno.rdbms;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class RdbmsSpringConfig {

  @Bean
  public SqlTypeToRecordSourceConverter sqlTypeToRecordSourceConverter() {
    return new SqlTypeToRecordSourceConverter();
  }
}
