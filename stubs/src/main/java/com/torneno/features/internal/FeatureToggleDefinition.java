package com.torneno.features.internal;

/**
 * Stand-in for the host's declaration of a feature toggle and whether it is on by default.
 */
public class FeatureToggleDefinition {
  private final String name;
  private final boolean enabledByDefault;

  public FeatureToggleDefinition(String name, boolean enabledByDefault) {
    this.name = name;
    this.enabledByDefault = enabledByDefault;
  }

  public String getName() {
    return name;
  }

  public boolean isEnabledByDefault() {
    return enabledByDefault;
  }
}
