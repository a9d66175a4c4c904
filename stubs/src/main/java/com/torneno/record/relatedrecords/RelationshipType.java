package com.torneno.record.relatedrecords;

/**
 * Stand-in for the host's record relationship types.
 */
public enum RelationshipType {
  ONE_TO_ONE,
  ONE_TO_MANY,
  MANY_TO_ONE;

  public String getText() {
    return name();
  }
}
