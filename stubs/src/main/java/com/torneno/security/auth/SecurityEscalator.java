package com.torneno.security.auth;

import java.util.function.Supplier;

/**
 * Stand-in for the host's privilege escalation: runs a task with administrator rights on this
 * thread.
 */
public class SecurityEscalator {
  private static final ThreadLocal<Boolean> AS_ADMIN = ThreadLocal.withInitial(() -> Boolean.FALSE);

  public <T> T runAsAdmin(Supplier<T> task) {
    boolean before = AS_ADMIN.get();
    AS_ADMIN.set(Boolean.TRUE);
    try {
      return task.get();
    } finally {
      AS_ADMIN.set(before);
    }
  }

  /** Whether the current thread runs with administrator rights. */
  public static boolean isRunningAsAdmin() {
    return AS_ADMIN.get();
  }
}
