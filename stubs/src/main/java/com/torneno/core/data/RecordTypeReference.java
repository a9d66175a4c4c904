package com.torneno.core.data;

/**
 * Stand-in for the host's reference to a record type in an expression.
 */
public final class RecordTypeReference {
  private RecordTypeReference() {
  }

  /** The form in which an expression stores a reference to the record type. */
  public static String getStoredForm(String recordTypeUuid) {
    return "recordType!" + recordTypeUuid;
  }
}
