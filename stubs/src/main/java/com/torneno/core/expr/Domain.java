package com.torneno.core.expr;

/**
 * Stand-in for the host's function domains.
 */
public enum Domain {
  SYS
}
