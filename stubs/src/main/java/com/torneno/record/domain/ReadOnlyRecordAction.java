package com.torneno.record.domain;

/**
 * Stand-in for the host's read-only record action.
 */
public class ReadOnlyRecordAction {
  private final String uuid;

  public ReadOnlyRecordAction(String uuid) {
    this.uuid = uuid;
  }

  public String getUuid() {
    return uuid;
  }
}
