package com.torneno.rdbms.datasource;

import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class DataSourceSpringConfig {

  @Bean
  public DataSourceService dataSourceService(HostStore hostStore) {
    return new DataSourceService(hostStore);
  }
}
