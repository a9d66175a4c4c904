package com.torneno.security.acl;

import java.util.Map;

/**
 * Stand-in for the host's role map of an object.
 */
public class ProvidesRoleMapEntries {
  private final Map<Role, RoleMapEntry> entriesByRole;

  public ProvidesRoleMapEntries(Map<Role, RoleMapEntry> entriesByRole) {
    this.entriesByRole = entriesByRole;
  }

  public boolean isEmpty() {
    return entriesByRole.isEmpty();
  }

  public Map<Role, RoleMapEntry> getEntriesByRole() {
    return entriesByRole;
  }
}
