package com.torneno.record.domain;

import com.torneno.host.HostStore;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's read-only view of a record type, read from the host state.
 */
public class SupportsReadOnlyReplicatedRecordType {
  protected final HostStore.StoredRecordType recordType;

  public SupportsReadOnlyReplicatedRecordType(HostStore.StoredRecordType recordType) {
    this.recordType = recordType;
  }

  public String getUuid() {
    return recordType.uuid;
  }

  public String getName() {
    return recordType.name;
  }

  public String getPluralName() {
    return recordType.pluralName;
  }

  public ReadOnlyRecordSource getSourceConfiguration() {
    return recordType.sourceUuid == null && recordType.fields.isEmpty() ? null : new ReadOnlyRecordSource(recordType);
  }

  public List<ReadOnlyRecordSourceField> getRecordFieldsReadOnly() {
    return recordType.fields.stream().map(ReadOnlyRecordSourceField::new).collect(Collectors.toList());
  }

  /** The field that identifies a record, or null. */
  public ReadOnlyRecordSourceField getRecordIdSourceField() {
    return recordType.fields.stream().filter(field -> field.isRecordId).findFirst().map(ReadOnlyRecordSourceField::new)
        .orElse(null);
  }

  public ImmutableList<ReadOnlyRecordRelationship> getRecordRelationshipCfgsReadOnly() {
    return recordType.relationships.stream().map(ReadOnlyRecordRelationship::new).collect(ImmutableList.toImmutableList());
  }

  /** The relationship with that uuid, or null. */
  public ReadOnlyRecordRelationship getRecordRelationship(String uuid) {
    return recordType.relationships.stream().filter(relationship -> relationship.uuid.equals(uuid)).findFirst()
        .map(ReadOnlyRecordRelationship::new).orElse(null);
  }

  public ReadOnlyRecordEventsCfg getRecordEventsCfgReadOnly() {
    return recordType.eventsCfg == null ? null : new ReadOnlyRecordEventsCfg(recordType.eventsCfg);
  }
}
