package com.torneno.suiteapi.common.exceptions;

/**
 * Stand-in for the host platform's base checked exception: a message and an error code.
 */
public class AppianException extends Exception {
  private final String errorCode;

  public AppianException(String errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public AppianException(String errorCode, String message, Throwable cause) {
    super(message, cause);
    this.errorCode = errorCode;
  }

  /**
   * The host's error code; its text is the code.
   */
  public Object getErrorCode() {
    return errorCode;
  }
}
