package com.torneno.suiteapi.common.exceptions;

/**
 * Stand-in for the host's error for a group that does not exist.
 */
public class InvalidGroupException extends AppianException {
  public InvalidGroupException(String message) {
    super("INVALID_GROUP", message);
  }
}
