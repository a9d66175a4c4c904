package com.torneno.core.expr.reaction;

import com.torneno.core.expr.portable.Value;

/**
 * Stand-in for the host's reaction: a function called by key with positional arguments.
 */
public interface ReactionFunction {
  String getKey();

  Value activate(Value[] values);
}
