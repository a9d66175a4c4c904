package com.torneno.object.action;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.FluentDictionary;

/**
 * Stand-in for the host's result of an action: {success: true, value: ...} or
 * {success: false, error: ...}, as a dictionary or as a map.
 */
public final class ReturnDictionary {
  public static final String SUCCESS = "success";
  public static final String VALUE = "value";
  public static final String ERROR = "error";

  private ReturnDictionary() {
  }

  public static Value<Dictionary> returnSuccess(Value<?> value) {
    return FluentDictionary.create().put(SUCCESS, Value.TRUE).put(VALUE, value).toValue();
  }

  public static Value<Dictionary> returnError(String message) {
    return FluentDictionary.create().put(SUCCESS, Value.FALSE).put(ERROR, Type.STRING.valueOf(message)).toValue();
  }

  public static Value<ImmutableDictionary> returnSuccessMap(Value<?> value) {
    return Type.MAP.valueOf(new ImmutableDictionary(new String[] {SUCCESS, VALUE}, new Value[] {Value.TRUE, value}));
  }

  public static Value<ImmutableDictionary> returnErrorMap(String message) {
    return Type.MAP.valueOf(new ImmutableDictionary(new String[] {SUCCESS, ERROR},
        new Value[] {Value.FALSE, Type.STRING.valueOf(message)}));
  }
}
