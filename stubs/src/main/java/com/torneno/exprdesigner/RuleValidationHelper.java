package com.torneno.exprdesigner;

import com.torneno.suiteapi.content.ContentService;

/**
 * Stand-in for the host's checks of rule names.
 */
public final class RuleValidationHelper {
  private RuleValidationHelper() {
  }

  public static boolean isNameInUse(ContentService contentService, String name) {
    return contentService.hasRuleNamed(name);
  }
}
