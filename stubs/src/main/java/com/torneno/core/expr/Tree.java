package com.torneno.core.expr;

/**
 * Stand-in for the host's parse tree of an expression: a node and the source text it covers.
 */
public class Tree {
  private final String text;

  public Tree(String text) {
    this.text = text;
  }

  /** The node's source text, as the tokens it spans. */
  public CharSequence getAllTokens() {
    return text;
  }
}
