package com.torneno.core.expr.fn;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's keyword argument handling. A keyword argument is a value that carries
 * its keyword ({@link #keyword(String, Value)}). A missing required keyword, an unknown keyword, a
 * repeated keyword and a positional argument are errors.
 */
public final class KeywordedFunctionHelper {
  private final Set<String> required;
  private final Set<String> optional;
  private final String functionName;

  private KeywordedFunctionHelper(Set<String> required, Set<String> optional, String functionName) {
    this.required = required;
    this.optional = optional;
    this.functionName = functionName;
  }

  public static Builder builder() {
    return new Builder();
  }

  /** A keyword argument. */
  public static Value<?> keyword(String keyword, Value<?> value) {
    return new KeywordArgument(keyword, value);
  }

  public KeywordedParamMap toKeywordedMap(Value[] values) throws ScriptException {
    Map<String, Value<?>> params = new LinkedHashMap<>();
    for (Value<?> value : values) {
      if (!(value instanceof KeywordArgument)) {
        throw new ScriptException(functionName + " takes keyword arguments only");
      }
      KeywordArgument argument = (KeywordArgument) value;
      if (!required.contains(argument.keyword) && !optional.contains(argument.keyword)) {
        throw new ScriptException(functionName + " has no parameter named " + argument.keyword);
      }
      if (params.put(argument.keyword, argument.argument) != null) {
        throw new ScriptException(functionName + " got the keyword " + argument.keyword + " twice");
      }
    }
    for (String keyword : required) {
      if (!params.containsKey(keyword)) {
        throw new ScriptException(functionName + " is missing the required keyword " + keyword);
      }
    }
    return new KeywordedParamMap(params);
  }

  /** Declares the keywords of a function. */
  public static final class Builder {
    private final Set<String> required = new LinkedHashSet<>();
    private final Set<String> optional = new LinkedHashSet<>();

    /** A keyword that must be passed; its value may be null. */
    public Builder requiredNullable(String keyword) {
      required.add(keyword);
      return this;
    }

    public Builder optional(String keyword) {
      optional.add(keyword);
      return this;
    }

    public KeywordedFunctionHelper build(Function function) {
      return new KeywordedFunctionHelper(required, optional, function.getClass().getSimpleName());
    }
  }

  /** The arguments of one call by keyword. */
  public static final class KeywordedParamMap {
    private final Map<String, Value<?>> params;

    private KeywordedParamMap(Map<String, Value<?>> params) {
      this.params = params;
    }

    /** The Java value of the argument (a variant's own value), or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(String keyword) {
      Value<?> value = getValue(keyword);
      return value == null ? null : (T) value.getValue();
    }

    public String getString(String keyword) {
      Value<?> value = getValue(keyword);
      return Value.isNull(value) ? null : value.toString();
    }

    public Long getLong(String keyword) {
      Value<?> value = getValue(keyword);
      return Value.isNull(value) ? null : value.longValue();
    }

    public Value getValue(String keyword) {
      Value<?> value = params.get(keyword);
      return value instanceof Variant ? ((Variant) value).getRuntimeValue() : value;
    }
  }

  private static final class KeywordArgument extends Value<Object> {
    private final String keyword;
    private final Value<?> argument;

    @SuppressWarnings({"unchecked", "rawtypes"})
    private KeywordArgument(String keyword, Value<?> argument) {
      super((Type) argument.getType(), argument.getValue());
      this.keyword = keyword;
      this.argument = argument;
    }
  }
}
