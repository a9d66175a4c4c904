package com.torneno.core.expr.fn;

import com.torneno.core.expr.Id;

import java.util.Map;

/**
 * Stand-in for the host's registration of expression functions: a module's functions by id.
 */
public class FunctionSupplier {
  private final Map<Id, Function> functions;

  public FunctionSupplier(Map<Id, Function> functions) {
    this.functions = functions;
  }

  public Map<Id, Function> getFunctions() {
    return functions;
  }
}
