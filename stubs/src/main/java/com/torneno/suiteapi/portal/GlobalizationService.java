package com.torneno.suiteapi.portal;

import com.torneno.host.HostStore;

import java.util.Locale;

/**
 * Stand-in for the host's site globalization settings.
 */
public class GlobalizationService {
  private final HostStore store;

  public GlobalizationService(HostStore store) {
    this.store = store;
  }

  public SiteLocaleSettings getSiteLocaleSettingsClone() {
    return new SiteLocaleSettings(HostStore.toLocale(store.getState().siteLocale));
  }

  /** The site's locale settings. */
  public static class SiteLocaleSettings {
    private final Locale primaryLocale;

    public SiteLocaleSettings(Locale primaryLocale) {
      this.primaryLocale = primaryLocale;
    }

    public Locale getPrimaryLocale() {
      return primaryLocale;
    }
  }
}
