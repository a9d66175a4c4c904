package com.torneno.type.cdt;

import com.torneno.core.expr.portable.cdt.RecordRelationshipType;
import com.torneno.host.HostValues;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.Map;

/**
 * Stand-in for the host's data type of a record relationship a designer picked, read from a typed
 * value of its fields.
 */
public class ObjectTemplateTargetRelationship {
  private final Map<String, Object> fields;

  public ObjectTemplateTargetRelationship(TypedValue typedValue, TypeService typeService) {
    this.fields = HostValues.fieldsOf(typedValue.getValue());
  }

  private String text(String key) {
    Object value = fields.get(key);
    return value == null ? null : value.toString();
  }

  public String getUuid() {
    return text("uuid");
  }

  public String getName() {
    return text("name");
  }

  public String getNameWithoutAppPrefix() {
    return text("nameWithoutAppPrefix");
  }

  public RecordRelationshipType getRelationshipType() {
    return RecordRelationshipType.valueOf(text("relationshipType"));
  }

  public String getSourceRecordTypeFieldUuid() {
    return text("sourceRecordTypeFieldUuid");
  }

  public String getTargetRecordTypeUuid() {
    return text("targetRecordTypeUuid");
  }

  public String getTargetRecordTypeFieldUuid() {
    return text("targetRecordTypeFieldUuid");
  }

  public boolean isSelected() {
    return Boolean.TRUE.equals(fields.get("isSelected"));
  }
}
