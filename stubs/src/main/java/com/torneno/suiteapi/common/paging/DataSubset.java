package com.torneno.suiteapi.common.paging;

/**
 * Stand-in for the host's result of a query: the count of the results.
 */
public class DataSubset<T, I> {
  private final int totalCount;

  public DataSubset(int totalCount) {
    this.totalCount = totalCount;
  }

  public int getTotalCount() {
    return totalCount;
  }
}
