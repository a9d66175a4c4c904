package com.torneno.record.domain;

/**
 * Stand-in for the host's read-only related action of a record type.
 */
public class ReadOnlyRelatedAction extends ReadOnlyRecordAction {
  public ReadOnlyRelatedAction(String uuid) {
    super(uuid);
  }
}
