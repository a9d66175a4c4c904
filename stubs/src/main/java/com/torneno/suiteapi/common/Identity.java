package com.torneno.suiteapi.common;

/**
 * Stand-in for the host's named object of its service API.
 */
public class Identity {
  private final String name;

  public Identity(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
