package com.torneno.type.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Stand-in for the host's builders of typed values.
 */
public final class TypedValues {
  private TypedValues() {
  }

  public static TypedValue tvString(String value) {
    return new TypedValue(Type.STRING.getTypeId(), value);
  }

  public static TypedValue tvStrings(String[] values) {
    return new TypedValue(Type.LIST_OF_STRING.getTypeId(), values);
  }

  public static TypedValue tvBoolean(Boolean value) {
    return new TypedValue(Type.BOOLEAN.getTypeId(), value);
  }

  public static TypedValue tvInteger(Long value) {
    return new TypedValue(Type.INTEGER.getTypeId(), value);
  }
}
