package com.torneno.object;

import com.torneno.common.query.Criteria;
import com.torneno.host.HostStore;
import com.torneno.object.selector.Select;
import com.torneno.security.auth.SecurityEscalator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's design object query service: it selects the stored objects that a
 * selector and the criteria match, with the rights of the current user (or an administrator's,
 * inside {@link SecurityEscalator#runAsAdmin}).
 */
public class AppianObjectService {
  private final HostStore store;

  public AppianObjectService(HostStore store) {
    this.store = store;
  }

  public AppianObjectSelection select(Criteria criteria, Select... selects) {
    boolean asAdmin = SecurityEscalator.isRunningAsAdmin();
    List<Map<String, Object>> selected = store.getObjects().stream()
        .filter(object -> Arrays.stream(selects).anyMatch(select -> select.selects(object.type)))
        .map(object -> store.getObjectProperties(object, asAdmin))
        .filter(criteria::matches)
        .collect(Collectors.toList());
    return new AppianObjectSelection(selected);
  }

  public HostStore getStore() {
    return store;
  }
}
