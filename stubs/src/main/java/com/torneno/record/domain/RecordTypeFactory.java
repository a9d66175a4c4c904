package com.torneno.record.domain;

import com.torneno.host.HostStore;
import com.torneno.type.cdt.DesignerDtoRecordType;

import java.util.Objects;

/**
 * Stand-in for the host's record type factory: a record type built from a designer's view of it
 * alone (uuid, name and plural name), with no stored state.
 */
public class RecordTypeFactory {

  public RecordType getRecordType(DesignerDtoRecordType dto) {
    HostStore.StoredRecordType recordType = new HostStore.StoredRecordType();
    recordType.uuid = dto.getUuid();
    recordType.name = Objects.toString(dto.getFields().get("name"), null);
    recordType.pluralName = Objects.toString(dto.getFields().get("pluralName"), recordType.name);
    return new RecordType(recordType, null);
  }
}
