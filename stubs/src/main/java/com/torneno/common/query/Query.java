package com.torneno.common.query;

/**
 * Stand-in for the host's query. The module's queries only count records, so it holds nothing.
 */
public class Query<T> {
}
