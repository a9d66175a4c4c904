package com.torneno.common.strings;

import java.util.Arrays;
import java.util.Locale;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's string utilities.
 */
public final class AppianStringUtil {
  private AppianStringUtil() {
  }

  /** The words of a name (split at case changes, spaces, underscores and dashes), each capitalized: "orderItems" gives "Order Items". */
  public static String getTitleCaseString(String text) {
    if (text == null) {
      return null;
    }
    return Arrays.stream(text.replaceAll("([a-z0-9])([A-Z])", "$1 $2").split("[\\s_\\-]+"))
        .filter(word -> !word.isEmpty())
        .map(word -> word.substring(0, 1).toUpperCase(Locale.ROOT) + word.substring(1))
        .collect(Collectors.joining(" "));
  }
}
