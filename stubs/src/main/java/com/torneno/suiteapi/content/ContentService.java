package com.torneno.suiteapi.content;

import com.torneno.core.expr.portable.Type;
import com.torneno.host.HostStore;

/**
 * Stand-in for the host's content service: the rule-like content objects of the host state.
 */
public class ContentService {
  private final HostStore store;

  public ContentService(HostStore store) {
    this.store = store;
  }

  /** Whether a rule-like content object has the name, ignoring case. */
  public boolean hasRuleNamed(String name) {
    return store.getObjects().stream().anyMatch(object -> Type.CONTENT_RULE.includesObjectType(object.type)
        && object.name.equalsIgnoreCase(name));
  }
}
