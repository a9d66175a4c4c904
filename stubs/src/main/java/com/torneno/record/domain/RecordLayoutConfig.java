package com.torneno.record.domain;

/**
 * Stand-in for the host's layouts of a record type's list.
 */
public enum RecordLayoutConfig {
  GRID,
  FEED
}
