package com.torneno.core.expr.portable.cdt;

/**
 * Stand-in for the host's kinds of record relationship that a designer picks; BASE is the record
 * type itself.
 */
public enum RecordRelationshipType {
  BASE,
  ONE_TO_ONE,
  ONE_TO_MANY,
  MANY_TO_ONE;

  public String value() {
    return name();
  }
}
