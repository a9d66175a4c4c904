package com.torneno.core.expr;

import com.torneno.core.expr.tree.FreeformRule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the host's expression parser, for the one form it is asked about: a call whose
 * arguments all have keywords, "name(kw: value, ...)", gives a {@link FreeformRule}; any other
 * expression gives a plain {@link Tree}.
 */
public final class ParseFactory {
  private static final Pattern CALL = Pattern.compile("^\\s*([#\\w!\".]+)\\s*\\((.*)\\)\\s*$", Pattern.DOTALL);
  private static final Pattern KEYWORD = Pattern.compile("^\\s*(\\w+)\\s*:(.*)$", Pattern.DOTALL);

  private final String expression;

  private ParseFactory(String expression) {
    this.expression = expression;
  }

  public static ParseFactory create(String expression) {
    if (expression == null) {
      throw new IllegalArgumentException("There is no expression to parse");
    }
    return new ParseFactory(expression);
  }

  public Tree getParseTree() {
    Matcher call = CALL.matcher(expression);
    if (!call.matches()) {
      return new Tree(expression);
    }
    List<String> keywords = new ArrayList<>();
    List<Tree> body = new ArrayList<>();
    for (String argument : splitArguments(call.group(2))) {
      Matcher keyword = KEYWORD.matcher(argument);
      if (!keyword.matches()) {
        return new Tree(expression);
      }
      keywords.add(keyword.group(1));
      body.add(new Tree(keyword.group(2)));
    }
    return new FreeformRule(expression, keywords.toArray(new String[0]), body.toArray(new Tree[0]));
  }

  /** The arguments, split at the commas outside brackets and text literals. */
  private static List<String> splitArguments(String arguments) {
    List<String> parts = new ArrayList<>();
    int depth = 0;
    boolean inText = false;
    int start = 0;
    for (int i = 0; i < arguments.length(); i++) {
      char c = arguments.charAt(i);
      if (c == '"') {
        inText = !inText;
      } else if (!inText && (c == '(' || c == '{' || c == '[')) {
        depth++;
      } else if (!inText && (c == ')' || c == '}' || c == ']')) {
        depth--;
      } else if (!inText && depth == 0 && c == ',') {
        parts.add(arguments.substring(start, i));
        start = i + 1;
      }
    }
    if (!arguments.substring(start).isBlank()) {
      parts.add(arguments.substring(start));
    }
    return parts;
  }
}
