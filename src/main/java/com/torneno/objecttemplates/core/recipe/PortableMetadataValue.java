/*
 * Pairs a portable Value with a flag saying whether the field it will be written into is an array
 * field. The value's own type checks and the target flag are answered separately, and equality and
 * hashing cover both parts.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.core.expr.portable.Value;

import java.util.Objects;

public final class PortableMetadataValue implements MetadataValue<Value> {
  private final Value portableValue;
  private final boolean isTargetArray;

  private PortableMetadataValue(Value portableValue, boolean isTargetArray) {
    this.portableValue = portableValue;
    this.isTargetArray = isTargetArray;
  }

  /**
   * Defaults the destination to a non-array field.
   */
  public static PortableMetadataValue of(Value value) {
    return PortableMetadataValue.of(value, false);
  }

  public static PortableMetadataValue of(Value value, boolean isTargetArray) {
    return new PortableMetadataValue(value, isTargetArray);
  }

  @Override
  public Value getValue() {
    return portableValue;
  }

  @Override
  public boolean isText() {
    // A null value reports false here and in the other type checks instead of throwing.
    return portableValue != null && portableValue.getType().getTypeId().longValue() == 3L;
  }

  @Override
  public boolean isNumeric() {
    return portableValue != null && portableValue.getType().getTypeId().longValue() == 1L;
  }

  @Override
  public boolean isArray() {
    // Describes the value itself, while isTargetArray describes the destination field, so the two
    // can disagree.
    return portableValue != null && portableValue.getType().isListType();
  }
  /**
   * Returns true if the metadata field to be updated is an array field.
   */
  @Override
  public boolean isTargetArray() {
    return isTargetArray;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PortableMetadataValue that = (PortableMetadataValue) o;
    // Equal values with different target flags are not equal.
    return isTargetArray == that.isTargetArray &&
      Objects.equals(portableValue, that.portableValue);
  }

  @Override
  public int hashCode() {
    return Objects.hash(isTargetArray, portableValue);
  }
}
