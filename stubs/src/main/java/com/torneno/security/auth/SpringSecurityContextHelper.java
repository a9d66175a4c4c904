package com.torneno.security.auth;

import java.util.function.Supplier;

/**
 * Stand-in for the host's static privilege escalation.
 */
public final class SpringSecurityContextHelper {
  private SpringSecurityContextHelper() {
  }

  public static <T> T runAsAdmin(Supplier<T> task) {
    return new SecurityEscalator().runAsAdmin(task);
  }
}
