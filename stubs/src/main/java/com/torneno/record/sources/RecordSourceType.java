package com.torneno.record.sources;

/**
 * Stand-in for the host's kinds of record source.
 */
public enum RecordSourceType {
  RDBMS_TABLE,
  EXPRESSION
}
