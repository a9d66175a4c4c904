package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Stand-in for the host's error for a user who may not see an object.
 */
public class InsufficientPrivilegesException extends AppianException {
  public InsufficientPrivilegesException(String message) {
    super("INSUFFICIENT_PRIVILEGES", message);
  }
}
