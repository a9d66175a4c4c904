package com.torneno.rdbms.cdtgeneration;

import com.torneno.host.HostStore;
import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Stand-in for the host's reader of a data source's metadata, on the host state.
 */
public class DatabaseMetadataReader {
  private final HostStore.StoredDataSource dataSource;

  public DatabaseMetadataReader(HostStore.StoredDataSource dataSource) {
    this.dataSource = dataSource;
  }

  public DatabaseObjectConfig getTableOrViewMetadata(String schema, String tableOrView) throws AppianException {
    if (schema != null && !schema.equals(dataSource.schema)) {
      throw new AppianException("NO_SCHEMA", "The data source " + dataSource.uuid + " has no schema " + schema);
    }
    return dataSource.tables.stream().filter(table -> table.name.equalsIgnoreCase(tableOrView)).findFirst()
        .map(table -> new DatabaseObjectConfig(dataSource.uuid, table))
        .orElseThrow(() -> new AppianException("NO_TABLE", "The data source " + dataSource.uuid + " has no table " + tableOrView));
  }
}
