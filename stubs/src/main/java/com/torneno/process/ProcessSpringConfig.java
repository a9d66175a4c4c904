package com.torneno.process;

import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration that declares no bean the module takes.
 */
@Configuration
public class ProcessSpringConfig {
}
