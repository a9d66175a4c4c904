package com.torneno.common.util;

import com.torneno.common.strings.AppianStringUtil;

/**
 * Stand-in for the host's form labels made from field names.
 */
public final class FormBuilderPrettyPrintUtil {
  private FormBuilderPrettyPrintUtil() {
  }

  /** The field name as a label: "customer_id" gives "Customer Id". */
  public static String prettyPrint(String fieldName) {
    return AppianStringUtil.getTitleCaseString(fieldName);
  }
}
