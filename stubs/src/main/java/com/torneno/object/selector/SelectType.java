package com.torneno.object.selector;

import com.torneno.core.expr.portable.Type;


/**
 * Stand-in for the host's selector of the design objects of one type.
 */
public class SelectType implements Select {
  private final Type<?> type;

  public SelectType(Long typeId) {
    this(Type.getType(typeId));
  }

  public SelectType(Type<?> type) {
    this.type = type;
  }

  @Override
  public boolean selects(String objectType) {
    return type.includesObjectType(objectType);
  }
}
