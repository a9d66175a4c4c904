package com.torneno.features;

import org.springframework.context.annotation.Configuration;

/**
 * Stand-in for a host configuration that declares no bean the module takes.
 */
@Configuration
public class EngFeatureTogglesSpringConfig {
}
