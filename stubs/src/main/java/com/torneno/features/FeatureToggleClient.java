package com.torneno.features;

import com.torneno.host.HostStore;

/**
 * Stand-in for the host's feature toggles: a toggle is on when the host state turns it on.
 */
public class FeatureToggleClient {
  private final HostStore store;

  public FeatureToggleClient(HostStore store) {
    this.store = store;
  }

  public boolean isFeatureEnabled(String featureName) {
    return store.getState().features.getOrDefault(featureName, Boolean.FALSE);
  }
}
