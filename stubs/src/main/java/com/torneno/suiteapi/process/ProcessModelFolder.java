package com.torneno.suiteapi.process;

import com.torneno.suiteapi.common.Identity;

/**
 * Stand-in for the host's process model folder: its uuid and name.
 */
public class ProcessModelFolder extends Identity {
  private final String uuid;

  public ProcessModelFolder(String uuid, String name) {
    super(name);
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
