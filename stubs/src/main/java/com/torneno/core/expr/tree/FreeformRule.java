package com.torneno.core.expr.tree;

import com.torneno.core.expr.Tree;

/**
 * Stand-in for the host's parse tree of a rule call with keyword arguments.
 */
public class FreeformRule extends Tree {
  private final String[] keywords;
  private final Tree[] body;

  public FreeformRule(String text, String[] keywords, Tree[] body) {
    super(text);
    this.keywords = keywords;
    this.body = body;
  }

  public String[] getKeywords() {
    return keywords;
  }

  /** The argument values, in the order of the keywords. */
  public Tree[] getBody() {
    return body;
  }
}
