package com.torneno.core.expr.exceptions;

/**
 * Stand-in for the host's error about the number of arguments a function gets.
 */
public class ParameterCountException extends RuntimeException {
  public ParameterCountException(String message) {
    super(message);
  }

  /** Fails unless the argument count lies between min and max. */
  public static void check(Object[] values, int min, int max) {
    int count = values == null ? 0 : values.length;
    if (count < min || count > max) {
      throw new ParameterCountException("Expected between " + min + " and " + max + " arguments but got " + count);
    }
  }
}
