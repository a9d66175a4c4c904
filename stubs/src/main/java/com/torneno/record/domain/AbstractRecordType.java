package com.torneno.record.domain;

import com.torneno.host.HostStore;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's record type, read from the host state.
 */
public class AbstractRecordType {
  protected final HostStore.StoredRecordType recordType;

  public AbstractRecordType(HostStore.StoredRecordType recordType) {
    this.recordType = recordType;
  }

  public ReadOnlyRecordTypeDefinition getDefinition() {
    return new ReadOnlyRecordTypeDefinition(recordType);
  }

  /** The uuid of the field that identifies a record, or null. */
  public String getIdentifierFieldUuid() {
    return recordType.fields.stream().filter(field -> field.isRecordId).map(field -> field.uuid).findFirst().orElse(null);
  }

  /** The records of the record type's source. */
  public List<Map<String, Object>> getRecords() {
    return recordType.records;
  }
}
