package com.torneno.common.query;

/**
 * Stand-in for the host's generic queries: criteria joined by AND.
 */
public final class GenericQuery {
  private GenericQuery() {
  }

  /** Builds generic queries. */
  public static final class GenericBuilder {
    private GenericBuilder() {
    }

    /** Criteria joined by AND. */
    public static final class LogicalOp {
      private LogicalOp() {
      }

      public static <T> LogicalExpression<T> and(Criteria... criteria) {
        return LogicalExpression.of(true, criteria);
      }
    }
  }
}
