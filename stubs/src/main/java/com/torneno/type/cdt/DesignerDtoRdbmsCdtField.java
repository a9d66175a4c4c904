package com.torneno.type.cdt;

import java.util.Map;

/**
 * Stand-in for the host's designer view of a data type field mapped to a column.
 */
public class DesignerDtoRdbmsCdtField {
  private final Map<String, Object> fields;

  public DesignerDtoRdbmsCdtField(Map<String, Object> fields) {
    this.fields = fields;
  }

  private String text(String key) {
    Object value = fields.get(key);
    return value == null ? null : value.toString();
  }

  public String getColumnName() {
    return text("columnName");
  }

  public String getColumnTypeName() {
    return text("columnTypeName");
  }

  public Long getFieldAppianType() {
    return ((Number) fields.get("fieldAppianType")).longValue();
  }

  public String getFieldName() {
    return text("fieldName");
  }

  /** The foreign key, or null. */
  public DesignerDtoRdbmsForeignKey getForeignKey() {
    String foreignKey = text("foreignKey");
    return foreignKey == null ? null : new DesignerDtoRdbmsForeignKey(foreignKey);
  }

  public boolean isGenerated() {
    return Boolean.TRUE.equals(fields.get("generated"));
  }

  public boolean isNullable() {
    return !Boolean.FALSE.equals(fields.get("nullable"));
  }

  public boolean isPrimaryKey() {
    return Boolean.TRUE.equals(fields.get("primaryKey"));
  }

  public boolean isUnique() {
    return Boolean.TRUE.equals(fields.get("unique"));
  }
}
