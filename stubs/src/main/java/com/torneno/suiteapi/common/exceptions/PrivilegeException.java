package com.torneno.suiteapi.common.exceptions;

/**
 * Stand-in for the host's error for a user who lacks the rights for an action.
 */
public class PrivilegeException extends AppianException {
  public PrivilegeException(String message) {
    super("PRIVILEGE", message);
  }
}
