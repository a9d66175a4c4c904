package com.torneno.ix.binding;

/**
 * Stand-in for the host's import-export binder settings.
 */
public abstract class AbstractBinder {

  /** Which references the binder caches. */
  public enum CacheConfig {
    VALID_ONLY
  }
}
