package com.torneno.core.expr;

import java.util.Locale;

/**
 * Stand-in for the host's expression evaluation context: the caller's locale and session.
 */
public class AppianScriptContext {
  private final Locale locale;
  private final Object session;

  public AppianScriptContext(Locale locale, Object session) {
    this.locale = locale;
    this.session = session;
  }

  public Locale getLocale() {
    return locale;
  }

  public Object getSession() {
    return session;
  }
}
