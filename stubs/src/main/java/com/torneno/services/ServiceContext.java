package com.torneno.services;

import com.torneno.host.HostStore;

import java.util.Locale;

/**
 * Stand-in for the host's service context: the user a call runs for, on the host's state.
 */
public class ServiceContext {
  private final HostStore store;
  private final String name;

  public ServiceContext(HostStore store, String name) {
    this.store = store;
    this.name = name;
  }

  /** The user's name. */
  public String getName() {
    return name;
  }

  public Locale getLocale() {
    return store.findUser(name).map(user -> HostStore.toLocale(user.locale))
        .orElse(Locale.US);
  }

  public HostStore getStore() {
    return store;
  }
}
