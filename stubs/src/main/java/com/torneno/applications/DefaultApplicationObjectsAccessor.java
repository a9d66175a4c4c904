package com.torneno.applications;

import com.torneno.suiteapi.applications.Application;

/**
 * Stand-in for the host's access to the default objects of an application.
 */
public final class DefaultApplicationObjectsAccessor {
  private DefaultApplicationObjectsAccessor() {
  }

  public static DefaultApplicationObjects getDefaultApplicationObjects(Application application) {
    return new DefaultApplicationObjects(application.getDefaultObjects());
  }
}
