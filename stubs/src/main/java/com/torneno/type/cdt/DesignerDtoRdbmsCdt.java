package com.torneno.type.cdt;

import com.torneno.host.HostValues;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's designer view of a data type mapped to a table: name, namespace,
 * description, table and fields (each with columnName, columnTypeName, fieldAppianType,
 * fieldName, primaryKey, generated, nullable, unique and foreignKey).
 */
public class DesignerDtoRdbmsCdt {
  private final Map<String, Object> fields;

  public DesignerDtoRdbmsCdt(TypedValue typedValue, TypeService typeService) {
    this(HostValues.fieldsOf(typedValue.getValue()));
  }

  public DesignerDtoRdbmsCdt(Map<String, Object> fields) {
    this.fields = fields;
  }

  private String text(String key) {
    Object value = fields.get(key);
    return value == null ? null : value.toString();
  }

  public String getName() {
    return text("name");
  }

  public String getNamespace() {
    return text("namespace");
  }

  public String getDescription() {
    return text("description");
  }

  public String getTableName() {
    return text("tableName");
  }

  /** The data type's fields by key. */
  public Object toJsonObject() {
    return Collections.unmodifiableMap(fields);
  }

  @SuppressWarnings("unchecked")
  public List<DesignerDtoRdbmsCdtField> getFields() {
    Object value = fields.get("fields");
    List<DesignerDtoRdbmsCdtField> result = new ArrayList<>();
    if (value instanceof Object[]) {
      for (Object field : (Object[]) value) {
        result.add(new DesignerDtoRdbmsCdtField(HostValues.fieldsOf(field)));
      }
    } else if (value instanceof List) {
      ((List<Map<String, Object>>) value).forEach(field -> result.add(new DesignerDtoRdbmsCdtField(field)));
    }
    return result;
  }
}
