package com.torneno.common.query;

import com.torneno.suiteapi.type.TypedValue;

import java.lang.reflect.Array;
import java.util.Map;
import java.util.Objects;

/**
 * Stand-in for the host's typed value queries and their filters.
 */
public final class TypedValueQuery {
  private TypedValueQuery() {
  }

  public static TypedValueBuilder builder() {
    return new TypedValueBuilder();
  }

  /** Builds a query. */
  public static final class TypedValueBuilder {
    /** The field the query selects; the module's queries only count records. */
    public TypedValueBuilder select(Object selection) {
      return this;
    }

    public Query<TypedValue> build() {
      return new Query<>();
    }

    /** Criteria joined by AND or by OR. */
    public static final class LogicalOp {
      private LogicalOp() {
      }

      public static LogicalExpression<TypedValue> and(Criteria... criteria) {
        return LogicalExpression.of(true, criteria);
      }

      public static LogicalExpression<TypedValue> or(Criteria... criteria) {
        return LogicalExpression.of(false, criteria);
      }
    }

    /** A filter on one property with one value. */
    public static final class FilterOpLiteral implements Criteria {
      private final String field;
      private final String operator;
      private final Object value;

      private FilterOpLiteral(String field, String operator, TypedValue value) {
        this.field = field;
        this.operator = operator;
        this.value = value.getValue();
      }

      /** Text that starts with the value, ignoring case. */
      public static FilterOpLiteral startsWith(String field, TypedValue value) {
        return new FilterOpLiteral(field, "startsWith", value);
      }

      public static FilterOpLiteral eq(String field, TypedValue value) {
        return new FilterOpLiteral(field, "=", value);
      }

      public static FilterOpLiteral equal(String field, TypedValue value) {
        return eq(field, value);
      }

      /** One of the values of a list. */
      public static FilterOpLiteral in(String field, TypedValue values) {
        return new FilterOpLiteral(field, "in", values);
      }

      @Override
      public boolean matches(Map<String, Object> properties) {
        Object actual = properties.get(field);
        switch (operator) {
          case "startsWith":
            return actual != null && value != null
                && actual.toString().toLowerCase().startsWith(value.toString().toLowerCase());
          case "in":
            for (int i = 0; value != null && i < Array.getLength(value); i++) {
              if (same(actual, Array.get(value, i))) {
                return true;
              }
            }
            return false;
          default:
            return same(actual, value);
        }
      }

      private static boolean same(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
          return ((Number) actual).longValue() == ((Number) expected).longValue();
        }
        return Objects.equals(actual == null ? null : actual.toString(), expected == null ? null : expected.toString());
      }
    }
  }
}
