package com.torneno.record.domain;

import com.torneno.host.HostStore;

/**
 * Stand-in for the host's record type with its design object id.
 */
public class RecordType extends AbstractRecordType {
  private final Long id;

  public RecordType(HostStore.StoredRecordType recordType, Long id) {
    super(recordType);
    this.id = id;
  }

  public Long getId() {
    return id;
  }

  public ReadOnlyRecordTypeDefinition getReadOnlyRecordTypeDefinition() {
    return getDefinition();
  }
}
