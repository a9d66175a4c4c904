package com.torneno.suiteapi.common;

/**
 * Stand-in for the host's page of search results.
 */
public class ResultPage {
  private final Object[] results;
  private final int availableItems;

  public ResultPage(Object[] results, int availableItems) {
    this.results = results;
    this.availableItems = availableItems;
  }

  public Object[] getResults() {
    return results;
  }

  public int getAvailableItems() {
    return availableItems;
  }
}
