package com.torneno.security.auth;

import com.torneno.host.HostStore;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;

import java.util.List;

/**
 * Stand-in for the host's group membership checks, on the host state: a user is a member of a
 * group the user entry lists, or whose "members" property names the user.
 */
public class GroupServiceHelper {
  private final HostStore store;

  public GroupServiceHelper(HostStore store) {
    this.store = store;
  }

  public boolean isUserMemberOfGroup(String username, Long groupId, boolean includeNestedGroups) throws InvalidGroupException {
    HostStore.StoredObject group = store.findObject(groupId).filter(object -> "GROUP".equals(object.type))
        .orElseThrow(() -> new InvalidGroupException("There is no group with the id " + groupId));
    Object members = group.properties.get("members");
    return store.findUser(username).map(user -> user.groups.contains(group.uuid)).orElse(false)
        || (members instanceof List && ((List<?>) members).contains(username));
  }
}
