package com.torneno.security.acl;

import java.util.List;

/**
 * Stand-in for the host's members of one role: group and user uuids.
 */
public class RoleMapEntry {
  private final List<String> groupUuids;
  private final List<String> userUuids;

  public RoleMapEntry(List<String> groupUuids, List<String> userUuids) {
    this.groupUuids = groupUuids;
    this.userUuids = userUuids;
  }

  public List<String> getGroupUuids() {
    return groupUuids;
  }

  public List<String> getUserUuids() {
    return userUuids;
  }
}
