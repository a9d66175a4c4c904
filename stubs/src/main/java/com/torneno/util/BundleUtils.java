package com.torneno.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Stand-in for the host's bundle text utility.
 */
public final class BundleUtils {
  private BundleUtils() {
  }

  /** The text of the key, its {n} filled with the params. */
  public static String getText(ResourceBundle bundle, String key, Object[] params) {
    return new MessageFormat(bundle.getString(key), bundle.getLocale()).format(params);
  }
}
