package com.torneno.core.expr.portable.string;

/**
 * Stand-in for the host's string checks.
 */
public final class Strings {
  private Strings() {
  }

  public static boolean isNullOrEmpty(String s) {
    return s == null || s.isEmpty();
  }

  public static boolean isBlank(String s) {
    return s == null || s.trim().isEmpty();
  }
}
