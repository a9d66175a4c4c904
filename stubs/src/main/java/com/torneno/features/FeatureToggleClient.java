package com.torneno.features;

import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.host.HostStore;

import java.util.List;
import java.util.function.Supplier;

/**
 * Stand-in for the host's feature toggles: a toggle is on or off as the host state sets it, or
 * else as its declaration's default; an undeclared toggle is off.
 */
public class FeatureToggleClient {
  private final HostStore store;
  private final Supplier<List<FeatureToggleDefinition>> definitions;

  public FeatureToggleClient(HostStore store, Supplier<List<FeatureToggleDefinition>> definitions) {
    this.store = store;
    this.definitions = definitions;
  }

  public boolean isFeatureEnabled(String featureName) {
    Boolean setting = store.getState().features.get(featureName);
    if (setting != null) {
      return setting;
    }
    return definitions.get().stream().anyMatch(definition -> definition.getName().equals(featureName)
        && definition.isEnabledByDefault());
  }
}
