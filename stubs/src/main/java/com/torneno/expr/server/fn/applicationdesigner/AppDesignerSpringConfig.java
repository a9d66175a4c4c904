package com.torneno.expr.server.fn.applicationdesigner;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class AppDesignerSpringConfig {

  @Bean
  public TypeService typeService() {
    return new TypeService();
  }

  @Bean
  public ExtendedDataTypeProvider extendedDataTypeProvider(HostStore hostStore) {
    return new ExtendedDataTypeProvider(hostStore);
  }
}
