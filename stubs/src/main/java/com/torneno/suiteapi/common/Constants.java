package com.torneno.suiteapi.common;

/**
 * Stand-in for the host's service API constants.
 */
public final class Constants {
  public static final int SORT_ORDER_ASCENDING = 0;

  private Constants() {
  }
}
