package com.torneno.applications;

import com.torneno.host.HostStore;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

/**
 * Stand-in for the host's extended application service: applications from the host's state.
 */
public class ExtendedApplicationService {
  private final HostStore store;

  public ExtendedApplicationService(HostStore store) {
    this.store = store;
  }

  public Application getApplication(Long id) throws PrivilegeException, ApplicationNotFoundException {
    return store.findApplication(id).map(app -> new Application(store, app))
        .orElseThrow(() -> new ApplicationNotFoundException("There is no application with the id " + id));
  }
}
