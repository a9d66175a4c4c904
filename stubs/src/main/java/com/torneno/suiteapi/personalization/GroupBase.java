package com.torneno.suiteapi.personalization;

/**
 * Stand-in for the host's group details.
 */
public class GroupBase {
  private final Long id;
  private final String groupName;

  public GroupBase(Long id, String groupName) {
    this.id = id;
    this.groupName = groupName;
  }

  public Long getId() {
    return id;
  }

  public String getGroupName() {
    return groupName;
  }
}
