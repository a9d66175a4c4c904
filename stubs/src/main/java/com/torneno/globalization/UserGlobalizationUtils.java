package com.torneno.globalization;

import com.torneno.services.ServiceContext;

import java.util.TimeZone;

/**
 * Stand-in for the host's user time zone lookup: the user's time zone in the host state.
 */
public final class UserGlobalizationUtils {
  private UserGlobalizationUtils() {
  }

  public static TimeZone getTimezoneForUser(ServiceContext serviceContext, String username) {
    return TimeZone.getTimeZone(serviceContext.getStore().findUser(username).map(user -> user.timeZone).orElse("UTC"));
  }
}
