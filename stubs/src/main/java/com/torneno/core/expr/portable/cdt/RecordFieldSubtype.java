package com.torneno.core.expr.portable.cdt;

/**
 * Stand-in for the host's sub types of a record field.
 */
public enum RecordFieldSubtype {
  NONE,
  XL_TEXT;

  public String value() {
    return name();
  }
}
