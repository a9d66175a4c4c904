package com.torneno.security.acl;

/**
 * Stand-in for the host's record type roles.
 */
public final class Roles {
  public static final Role RECORD_TYPE_ADMIN = new Role("RECORD_TYPE_ADMIN");
  public static final Role RECORD_TYPE_EDITOR = new Role("RECORD_TYPE_EDITOR");
  public static final Role RECORD_TYPE_VIEWER = new Role("RECORD_TYPE_VIEWER");
  public static final Role RECORD_TYPE_DATA_STEWARD = new Role("RECORD_TYPE_DATA_STEWARD");

  private Roles() {
  }

  /** The record type role of that name, or null. */
  public static Role get(String name) {
    for (Role role : new Role[] {RECORD_TYPE_ADMIN, RECORD_TYPE_EDITOR, RECORD_TYPE_VIEWER, RECORD_TYPE_DATA_STEWARD}) {
      if (role.getName().equals(name)) {
        return role;
      }
    }
    return null;
  }
}
