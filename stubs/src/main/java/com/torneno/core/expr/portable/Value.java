package com.torneno.core.expr.portable;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in for the host's typed expression value: a Java value and its {@link Type}.
 */
public class Value<T> implements Serializable {
  public static final Value<Boolean> TRUE = new Value<>(Type.BOOLEAN, Boolean.TRUE);
  public static final Value<Boolean> FALSE = new Value<>(Type.BOOLEAN, Boolean.FALSE);

  private final Type<T> type;
  private final T value;

  public Value(Type<T> type, T value) {
    this.type = type;
    this.value = value;
  }

  public static boolean isNull(Value<?> value) {
    return value == null || value.isNull();
  }

  public Type<T> getType() {
    return type;
  }

  public T getValue() {
    return value;
  }

  public boolean isNull() {
    return value == null;
  }

  public boolean booleanValue() {
    Object raw = getValue();
    return raw instanceof Boolean ? (Boolean) raw : raw != null && Boolean.parseBoolean(raw.toString());
  }

  public int intValue() {
    return (int) longValue();
  }

  public long longValue() {
    Object raw = getValue();
    if (raw instanceof Number) {
      return ((Number) raw).longValue();
    }
    if (raw == null || raw.toString().isEmpty()) {
      return 0;
    }
    return Long.parseLong(raw.toString().trim());
  }

  /** The value as text: a text value gives its text, a null value gives "". */
  @Override
  public String toString() {
    Object raw = getValue();
    return raw == null ? "" : String.valueOf(raw);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof Value)) {
      return false;
    }
    Value<?> that = (Value<?>) o;
    return getType() == that.getType() && Objects.deepEquals(getValue(), that.getValue());
  }

  @Override
  public int hashCode() {
    return Objects.hash(getType(), getValue());
  }
}
