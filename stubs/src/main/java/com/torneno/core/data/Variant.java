package com.torneno.core.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Stand-in for the host's variant: a value of any type. It reports the type and the Java value
 * of the value it holds.
 */
public class Variant extends Value<Object> {
  private final Value<?> runtimeValue;

  @SuppressWarnings({"unchecked", "rawtypes"})
  public Variant(Value<?> runtimeValue) {
    super((Type) runtimeValue.getType(), runtimeValue.getValue());
    this.runtimeValue = runtimeValue;
  }

  public Value<?> getRuntimeValue() {
    return runtimeValue;
  }
}
