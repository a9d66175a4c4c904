package com.torneno.common.config;

import com.torneno.host.HostStore;
import com.torneno.suiteapi.content.ContentService;

/**
 * Stand-in for the host's provider of its older services.
 */
public class LegacyServiceProvider {
  private final HostStore store;

  public LegacyServiceProvider(HostStore store) {
    this.store = store;
  }

  public ContentService getContentService() {
    return new ContentService(store);
  }
}
