package com.torneno.suiteapi.personalization;

/**
 * Stand-in for the host's group.
 */
public class Group extends GroupBase {
  public static final int SORT_BY_ID = 0;
  public static final int SORT_BY_NAME = 1;

  public Group(Long id, String groupName) {
    super(id, groupName);
  }
}
