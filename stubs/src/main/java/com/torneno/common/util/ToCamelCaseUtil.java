package com.torneno.common.util;

import com.torneno.common.strings.AppianStringUtil;

import java.util.Locale;

/**
 * Stand-in for the host's camel case names.
 */
public final class ToCamelCaseUtil {
  private ToCamelCaseUtil() {
  }

  /** The words of the text joined in camel case: "Order item" gives "orderItem". */
  public static String toCamelCase(String text) {
    String joined = AppianStringUtil.getTitleCaseString(text.replaceAll("[^A-Za-z0-9]+", " ")).replace(" ", "");
    return joined.isEmpty() ? joined : joined.substring(0, 1).toLowerCase(Locale.ROOT) + joined.substring(1);
  }
}
