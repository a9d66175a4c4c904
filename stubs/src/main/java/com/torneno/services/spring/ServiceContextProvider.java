package com.torneno.services.spring;

import com.torneno.host.HostStore;
import com.torneno.services.ServiceContext;

/**
 * Stand-in for the host's provider of the current caller's service context.
 */
public class ServiceContextProvider {
  private final HostStore store;

  public ServiceContextProvider(HostStore store) {
    this.store = store;
  }

  public ServiceContext get() {
    return new ServiceContext(store, store.getCurrentUsername());
  }
}
