package com.torneno.record.sources;

/**
 * Stand-in for the host's sub kinds of record source.
 */
public enum RecordSourceSubType {
  TRANSFORMATION
}
