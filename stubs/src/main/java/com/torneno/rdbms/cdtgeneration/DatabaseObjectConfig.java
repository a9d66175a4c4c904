package com.torneno.rdbms.cdtgeneration;

import com.torneno.host.HostStore;

/**
 * Stand-in for the host's metadata of a table or view of a data source.
 */
public class DatabaseObjectConfig {
  private final String dataSourceKey;
  private final HostStore.StoredTable table;

  public DatabaseObjectConfig(String dataSourceKey, HostStore.StoredTable table) {
    this.dataSourceKey = dataSourceKey;
    this.table = table;
  }

  public String getDataSourceKey() {
    return dataSourceKey;
  }

  public HostStore.StoredTable getTable() {
    return table;
  }
}
