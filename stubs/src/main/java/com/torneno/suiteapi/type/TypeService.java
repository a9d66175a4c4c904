package com.torneno.suiteapi.type;

import com.torneno.host.HostStore;

/**
 * Stand-in for the host's type service, on the host state.
 */
public class TypeService {
  private final HostStore store;

  public TypeService(HostStore store) {
    this.store = store;
  }

  public HostStore getStore() {
    return store;
  }
}
