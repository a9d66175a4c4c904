package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

/**
 * Stand-in for the host's expression function.
 */
public abstract class Function implements Serializable {

  public abstract Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException;
}
