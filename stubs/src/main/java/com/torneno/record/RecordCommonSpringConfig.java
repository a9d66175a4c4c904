package com.torneno.record;

import com.torneno.record.domain.RecordTypeFactory;
import com.torneno.record.service.RecordTypeFacade;
import com.torneno.record.service.RecordTypeService;
import com.torneno.host.HostStore;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class RecordCommonSpringConfig {

  @Bean
  public RecordTypeFacade recordTypeFacade(HostStore hostStore) {
    return new RecordTypeFacade(hostStore);
  }

  @Bean
  public RecordTypeService recordTypeService(HostStore hostStore) {
    return new RecordTypeService(hostStore);
  }

  @Bean
  public RecordTypeFactory recordTypeFactory() {
    return new RecordTypeFactory();
  }
}
