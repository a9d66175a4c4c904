package com.torneno.type.cdt;

import com.torneno.host.HostValues;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;

/**
 * Stand-in for the host's designer view of a record type, read from a typed value of its fields
 * (uuid, name, pluralName, fields...).
 */
public class DesignerDtoRecordType {
  private final Map<String, Object> fields;

  public DesignerDtoRecordType(TypedValue typedValue, TypeService typeService) {
    this.fields = HostValues.fieldsOf(typedValue.getValue());
  }

  public String getUuid() {
    Object uuid = fields.get("uuid");
    return uuid == null ? null : uuid.toString();
  }

  /** The record type's fields by name, as given. */
  public Map<String, Object> getFields() {
    return fields;
  }
}
