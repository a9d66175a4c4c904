package com.torneno.record.sources;

import com.torneno.host.HostStore;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's read-only record source, read from the host state.
 */
public class ReadOnlyRecordSource {
  private final HostStore.StoredRecordType recordType;

  public ReadOnlyRecordSource(HostStore.StoredRecordType recordType) {
    this.recordType = recordType;
  }

  /** For a table source, "table@dataSourceUuid". */
  public String getSourceUuid() {
    return recordType.sourceUuid;
  }

  public RecordSourceType getSourceType() {
    return RecordSourceType.valueOf(recordType.sourceType);
  }

  public RecordSourceSubType getSourceSubType() {
    return recordType.sourceSubType == null ? null : RecordSourceSubType.valueOf(recordType.sourceSubType);
  }

  public String getRecordIdGeneratorUuid() {
    return recordType.recordIdGeneratorUuid;
  }

  /** The fields that read a source field. */
  public List<ReadOnlyRecordSourceField> getSourceFieldsReadOnly() {
    return recordType.fields.stream().filter(field -> !field.isCustomField).map(ReadOnlyRecordSourceField::new)
        .collect(Collectors.toList());
  }

  /** The fields that read a source field and the custom fields. */
  public List<ReadOnlyRecordSourceField> getSourceAndCustomFieldsReadOnly() {
    return recordType.fields.stream().map(ReadOnlyRecordSourceField::new).collect(Collectors.toList());
  }
}
