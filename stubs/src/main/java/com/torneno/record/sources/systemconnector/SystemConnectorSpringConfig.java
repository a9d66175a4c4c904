package com.torneno.record.sources.systemconnector;

import com.torneno.record.sources.urn.SourceTableUrnParser;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration: it declares the host beans below, on the host's state.
 */
@Configuration
public class SystemConnectorSpringConfig {

  @Bean
  public SourceTableUrnParser sourceTableUrnParser() {
    return new SourceTableUrnParser();
  }
}
