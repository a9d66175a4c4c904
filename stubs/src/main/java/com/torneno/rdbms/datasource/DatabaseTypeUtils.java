package com.torneno.rdbms.datasource;

import com.torneno.host.HostStore;
import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Stand-in for the host's data source utilities: the schema a data source uses by default.
 */
public final class DatabaseTypeUtils {
  private DatabaseTypeUtils() {
  }

  public static String getDefaultSchemaForDataSource(String dataSourceKey) throws AppianException {
    return getDataSource(HostStore.current(), dataSourceKey).schema;
  }

  static HostStore.StoredDataSource getDataSource(HostStore store, String dataSourceKey) throws AppianException {
    return store.findDataSource(dataSourceKey)
        .orElseThrow(() -> new AppianException("NO_DATA_SOURCE", "There is no data source " + dataSourceKey));
  }
}
