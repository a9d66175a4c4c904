package com.torneno.rdbms.datasource.helper;

import com.torneno.host.HostStore;

import java.sql.JDBCType;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Stand-in for the host's data source helpers: vendor column types and SQL name rules of the
 * data sources in the host state.
 */
public class DataSourceHelperService {
  private static final Map<String, Map<String, JDBCType>> FIELD_TYPES_BY_VENDOR = Map.of(
      "MYSQL", Map.of("INTEGER", JDBCType.INTEGER, "DATETIME", JDBCType.TIMESTAMP, "TEXT", JDBCType.VARCHAR),
      "POSTGRESQL", Map.of("INTEGER", JDBCType.INTEGER, "DATETIME", JDBCType.TIMESTAMP, "TEXT", JDBCType.VARCHAR),
      "ORACLE", Map.of("INTEGER", JDBCType.NUMERIC, "DATETIME", JDBCType.TIMESTAMP, "TEXT", JDBCType.NVARCHAR),
      "SQLSERVER", Map.of("INTEGER", JDBCType.INTEGER, "DATETIME", JDBCType.TIMESTAMP, "TEXT", JDBCType.NVARCHAR));

  private final HostStore store;

  public DataSourceHelperService(HostStore store) {
    this.store = store;
  }

  public VendorHelper getDataSourceVendorHelper(String dataSourceUuid) throws DataSourceHelperException {
    Map<String, JDBCType> fieldTypes = FIELD_TYPES_BY_VENDOR.get(getDataSource(dataSourceUuid).vendor);
    if (fieldTypes == null) {
      throw new DataSourceHelperException("The vendor of the data source " + dataSourceUuid + " is not supported");
    }
    return new VendorHelper(fieldTypes);
  }

  public int getMaxSqlNameLength(String dataSourceUuid) throws DataSourceHelperException {
    return getDataSource(dataSourceUuid).maxSqlNameLength;
  }

  /**
   * The name as a SQL name: characters other than letters, digits and underscores become
   * underscores, and it is cut to the maximum length. The right side tells whether it was cut.
   */
  public Pair<String, Boolean> formatTableName(String tableName, int maxLength) {
    String sqlName = tableName.trim().replaceAll("[^A-Za-z0-9_]", "_");
    return sqlName.length() > maxLength ? Pair.of(sqlName.substring(0, maxLength), Boolean.TRUE) : Pair.of(sqlName, Boolean.FALSE);
  }

  private HostStore.StoredDataSource getDataSource(String dataSourceUuid) throws DataSourceHelperException {
    return store.findDataSource(dataSourceUuid)
        .orElseThrow(() -> new DataSourceHelperException("There is no data source " + dataSourceUuid));
  }

  /** The column types that a data source vendor uses for integers, date-times and text. */
  public static class VendorHelper {
    private final Map<String, JDBCType> fieldTypeMapping;

    VendorHelper(Map<String, JDBCType> fieldTypeMapping) {
      this.fieldTypeMapping = fieldTypeMapping;
    }

    public Map<String, JDBCType> getFieldTypeMapping() {
      return fieldTypeMapping;
    }
  }
}
