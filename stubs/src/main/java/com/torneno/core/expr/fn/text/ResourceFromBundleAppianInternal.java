package com.torneno.core.expr.fn.text;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's lookup of a localized text in a resource bundle on the class path.
 */
public final class ResourceFromBundleAppianInternal {
  private ResourceFromBundleAppianInternal() {
  }

  /** The text of the key in the locale, its {n} filled with the params; the key itself when missing. */
  public static String getInternationalizedValue(String bundleName, String key, Locale locale, Object... params) {
    try {
      String text = ResourceBundle.getBundle(bundleName, locale).getString(key);
      return params == null || params.length == 0 ? text : new MessageFormat(text, locale).format(params);
    } catch (MissingResourceException e) {
      return key;
    }
  }
}
