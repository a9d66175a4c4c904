package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Stand-in for the host's error for an object that does not exist.
 */
public class ObjectNotFoundException extends AppianException {
  public ObjectNotFoundException(String message) {
    super("OBJECT_NOT_FOUND", message);
  }
}
