package com.torneno.object.selector;

/**
 * Stand-in for the host's object selector: which design objects a query looks at.
 */
public interface Select {
  /** Whether the stored objects of this object type (a recipe object type name) are selected. */
  boolean selects(String objectType);
}
