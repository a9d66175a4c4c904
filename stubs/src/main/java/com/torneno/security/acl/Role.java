package com.torneno.security.acl;

/**
 * Stand-in for a role of the host's role maps.
 */
public final class Role {
  private final String name;

  public Role(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public String toString() {
    return name;
  }
}
