package com.torneno.record.sources;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.host.HostStore;

import javax.xml.namespace.QName;

/**
 * Stand-in for the host's read-only record field, read from the host state.
 */
public class ReadOnlyRecordSourceField {
  private final HostStore.StoredRecordField field;

  public ReadOnlyRecordSourceField(HostStore.StoredRecordField field) {
    this.field = field;
  }

  public String getUuid() {
    return field.uuid;
  }

  public String getFieldName() {
    return field.fieldName;
  }

  public String getDisplayName() {
    return field.displayName;
  }

  /** The qualified name of the field's type. */
  public String getType() {
    return field.type.startsWith("{") ? field.type : new QName(Type.NAMESPACE, field.type).toString();
  }

  public String getSourceFieldName() {
    return field.sourceFieldName;
  }

  public String getSourceFieldType() {
    return field.sourceFieldType;
  }

  public int getSourceFieldTypeLength() {
    return field.sourceFieldTypeLength;
  }

  public RecordFieldSubtype getSubType() {
    return field.subType == null ? RecordFieldSubtype.NONE : RecordFieldSubtype.valueOf(field.subType);
  }

  public boolean getIsRecordId() {
    return field.isRecordId;
  }

  public boolean getIsCustomField() {
    return field.isCustomField;
  }

  /** Views of the same stored field are equal. */
  @Override
  public boolean equals(Object o) {
    return o instanceof ReadOnlyRecordSourceField && ((ReadOnlyRecordSourceField) o).field == field;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(field);
  }
}
