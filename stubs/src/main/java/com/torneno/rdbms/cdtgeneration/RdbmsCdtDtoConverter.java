package com.torneno.rdbms.cdtgeneration;

import com.torneno.core.expr.portable.Type;
import com.torneno.host.HostStore;
import com.torneno.type.cdt.DesignerDtoRdbmsCdt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's conversion of a table's metadata to the designer view of a data type:
 * each column becomes a field of the type that its SQL type maps to.
 */
public class RdbmsCdtDtoConverter {
  public static final String NAMESPACE_PREFIX = "urn:torneno:types:";

  public Object convert(DatabaseObjectConfig config) {
    HostStore.StoredTable table = config.getTable();
    List<Map<String, Object>> fields = new ArrayList<>();
    for (HostStore.StoredColumn column : table.columns) {
      Map<String, Object> field = new LinkedHashMap<>();
      field.put("columnName", column.name);
      field.put("columnTypeName", column.type);
      field.put("fieldAppianType", appianTypeOf(column.type).getTypeId());
      field.put("fieldName", column.name);
      field.put("primaryKey", column.primaryKey);
      field.put("generated", column.generated);
      field.put("nullable", column.nullable);
      field.put("unique", column.unique);
      field.put("foreignKey", column.foreignKey == null ? null : column.foreignKey.substring(column.foreignKey.indexOf('.') + 1));
      fields.add(field);
    }
    Map<String, Object> dataType = new LinkedHashMap<>();
    dataType.put("name", table.name);
    dataType.put("namespace", NAMESPACE_PREFIX + config.getDataSourceKey());
    dataType.put("tableName", table.name);
    dataType.put("fields", fields);
    return new DesignerDtoRdbmsCdt(dataType);
  }

  /** The type of the values a column of this SQL type holds. */
  static Type<?> appianTypeOf(String sqlType) {
    String base = sqlType.replaceAll("\\(.*", "").trim().toUpperCase(Locale.ROOT);
    switch (base) {
      case "INT":
      case "INTEGER":
      case "BIGINT":
      case "SMALLINT":
      case "TINYINT":
        return Type.INTEGER;
      case "DECIMAL":
      case "NUMERIC":
      case "DOUBLE":
      case "FLOAT":
      case "REAL":
        return Type.DOUBLE;
      case "DATE":
        return Type.DATE;
      case "TIME":
        return Type.TIME;
      case "DATETIME":
      case "TIMESTAMP":
        return Type.TIMESTAMP;
      case "BOOLEAN":
      case "BIT":
        return Type.BOOLEAN;
      default:
        return Type.STRING;
    }
  }
}
