package com.torneno.record.sources.urn;

import com.torneno.record.sources.ReadOnlyRecordSource;

/**
 * Stand-in for the host's parser of a record source's "table@dataSource" name.
 */
public class SourceTableUrnParser {

  public SourceTableUrn parse(ReadOnlyRecordSource source) {
    String sourceUuid = source.getSourceUuid();
    int at = sourceUuid == null ? -1 : sourceUuid.indexOf('@');
    if (at < 0) {
      return new SourceTableUrn(null, sourceUuid);
    }
    return new SourceTableUrn(sourceUuid.substring(at + 1), sourceUuid.substring(0, at));
  }
}
