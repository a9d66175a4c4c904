package com.torneno.common.query;

/**
 * Stand-in for the host's query: the selection it asks for and its criteria.
 */
public class Query<T> {
  private final Object selection;
  private final Criteria criteria;

  Query(Object selection, Criteria criteria) {
    this.selection = selection;
    this.criteria = criteria;
  }

  public Object getSelection() {
    return selection;
  }

  public Criteria getCriteria() {
    return criteria;
  }
}
