package com.torneno.suiteapi.applications;

import com.torneno.host.HostStore;
import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Stand-in for the host's application service: applications from the host's state.
 */
public class ApplicationService {
  private final HostStore store;

  public ApplicationService(HostStore store) {
    this.store = store;
  }

  public Application getApplication(Long id) throws AppianException {
    return store.findApplication(id).map(app -> new Application(store, app))
        .orElseThrow(() -> new ApplicationNotFoundException("There is no application with the id " + id));
  }
}
