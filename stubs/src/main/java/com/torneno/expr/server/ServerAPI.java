package com.torneno.expr.server;

import com.torneno.core.expr.portable.Value;
import com.torneno.host.HostValues;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Stand-in for the host's conversion of expression values to the typed values of its service API.
 */
public final class ServerAPI {
  private ServerAPI() {
  }

  public static TypedValue valueToTypedValue(Value<?> value) {
    return new TypedValue(value.getType().getTypeId(), HostValues.toStorage(HostValues.toJava(value)));
  }
}
