package com.torneno.suiteapi.applications;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Stand-in for the host's error for an application that does not exist.
 */
public class ApplicationNotFoundException extends AppianException {
  public ApplicationNotFoundException(String message) {
    super("APPLICATION_NOT_FOUND", message);
  }
}
