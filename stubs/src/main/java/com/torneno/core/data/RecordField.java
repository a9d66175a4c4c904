package com.torneno.core.data;

/**
 * Stand-in for the host's reference to a record field in an expression.
 */
public final class RecordField {
  private RecordField() {
  }

  /** The form in which an expression stores a reference to the field, through a relationship path if given. */
  public static String getStoredForm(String recordTypeUuid, String fieldUuid, String relationshipPath) {
    return RecordTypeReference.getStoredForm(recordTypeUuid) + ".fields."
        + (relationshipPath == null ? "" : relationshipPath + ".") + fieldUuid;
  }
}
