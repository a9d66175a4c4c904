package com.torneno.record.data;

import com.torneno.record.service.RecordDataReadService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class RecordDataAccessSpringConfig {

  @Bean
  public RecordDataReadService recordDataReadService() {
    return new RecordDataReadService();
  }
}
