package com.torneno.rdbms.datasource.helper;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * Stand-in for the host's error about a data source.
 */
public class DataSourceHelperException extends AppianException {
  public DataSourceHelperException(String message) {
    super("DATA_SOURCE", message);
  }
}
