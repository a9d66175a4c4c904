package com.torneno.core.expr.exceptions;

/**
 * Stand-in for the host's expression evaluation error.
 */
public class ScriptException extends Exception {
  public ScriptException(String message) {
    super(message);
  }
}
