package com.torneno.rdbms;

import java.sql.JDBCType;

/**
 * Stand-in for the host's conversion of a JDBC type to the SQL type of a record source column.
 */
public class SqlTypeToRecordSourceConverter {

  /** The column type of the JDBC type with the length (of text) and scale (of decimals). */
  public RecordSourceColumnType getRecordSourceFromSqlType(JDBCType sqlType, int length, int scale) {
    switch (sqlType) {
      case VARCHAR:
      case NVARCHAR:
      case CHAR:
        return new RecordSourceColumnType(sqlType.getName() + "(" + length + ")");
      case DECIMAL:
      case NUMERIC:
        return new RecordSourceColumnType(sqlType.getName() + "(" + length + "," + scale + ")");
      default:
        return new RecordSourceColumnType(sqlType.getName());
    }
  }

  /** A column's SQL type. */
  public static class RecordSourceColumnType {
    private final String columnSqlTypeName;

    RecordSourceColumnType(String columnSqlTypeName) {
      this.columnSqlTypeName = columnSqlTypeName;
    }

    public String getColumnSqlTypeName() {
      return columnSqlTypeName;
    }
  }
}
