package com.torneno.suiteapi.personalization;

/**
 * Stand-in for the host's group search: a name and how it is compared.
 */
public class GroupSearch {
  /** Names that start with the searched name, ignoring case. */
  public static final int OPERATOR_STARTS_WITH = 8;

  private String groupName;
  private int operatorGroupName;

  public void setGroupName(String groupName) {
    this.groupName = groupName;
  }

  /** {@link #OPERATOR_STARTS_WITH}, or any other value for an equal name. */
  public void setOperatorGroupName(int operatorGroupName) {
    this.operatorGroupName = operatorGroupName;
  }

  boolean matches(String name) {
    return operatorGroupName == OPERATOR_STARTS_WITH ? name.toLowerCase().startsWith(groupName.toLowerCase())
        : name.equals(groupName);
  }
}
