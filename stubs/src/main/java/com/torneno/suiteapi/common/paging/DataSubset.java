package com.torneno.suiteapi.common.paging;

import java.util.List;

/**
 * Stand-in for the host's page of query results and the total count of results.
 */
public class DataSubset<T, I> {
  private final List<T> data;
  private final int totalCount;

  public DataSubset(List<T> data, int totalCount) {
    this.data = data;
    this.totalCount = totalCount;
  }

  public List<T> getData() {
    return data;
  }

  public int getTotalCount() {
    return totalCount;
  }
}
