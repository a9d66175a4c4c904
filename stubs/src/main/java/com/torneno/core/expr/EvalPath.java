package com.torneno.core.expr;

/**
 * Stand-in for the host's evaluation path: where in an expression a function is evaluated.
 */
public final class EvalPath {
  private final String path;

  public EvalPath(String path) {
    this.path = path;
  }

  @Override
  public String toString() {
    return path;
  }
}
