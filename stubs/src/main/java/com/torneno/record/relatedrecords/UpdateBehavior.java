package com.torneno.record.relatedrecords;

/**
 * Stand-in for the host's behaviour of a relationship when its base record is written.
 */
public enum UpdateBehavior {
  NONE,
  CASCADING
}
