package com.torneno.rdbms.datasource;

import com.torneno.host.HostStore;
import com.torneno.rdbms.cdtgeneration.DatabaseMetadataReader;
import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Stand-in for the host's data source service, on the data sources of the host state.
 */
public class DataSourceService {
  private final HostStore store;

  public DataSourceService(HostStore store) {
    this.store = store;
  }

  public DatabaseMetadataReader getDatabaseMetadataReader(String dataSourceKey) throws AppianException {
    return new DatabaseMetadataReader(DatabaseTypeUtils.getDataSource(store, dataSourceKey));
  }
}
