package com.torneno.datasources;

import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class AppianDataSourcesSpringConfig {

  @Bean
  public DataSourceHelperService dataSourceHelperService(HostStore hostStore) {
    return new DataSourceHelperService(hostStore);
  }
}
