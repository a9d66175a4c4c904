package com.torneno.suiteapi.common;

/**
 * Stand-in for the host's page of search results.
 */
public class ResultPage {
  private final Object[] results;

  public ResultPage(Object[] results) {
    this.results = results;
  }

  public Object[] getResults() {
    return results;
  }
}
