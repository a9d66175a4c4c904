package com.torneno.applications;

import com.torneno.object.AppianObjectService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's default objects of an application.
 */
public class DefaultApplicationObjects {
  private final List<DefaultApplicationObject> defaultApplicationObjects;

  DefaultApplicationObjects(Map<String, String> uuidsByKey) {
    this.defaultApplicationObjects = uuidsByKey.entrySet().stream()
        .map(entry -> new DefaultApplicationObject(entry.getKey(), entry.getValue())).collect(Collectors.toList());
  }

  public static DefaultApplicationObjects getApplicationDefaultObjects(Long applicationId, AppianObjectService appianObjectService) {
    return new DefaultApplicationObjects(appianObjectService.getStore().findApplication(applicationId)
        .map(app -> app.defaultObjects).orElse(Collections.emptyMap()));
  }

  public List<DefaultApplicationObject> getDefaultApplicationObjects() {
    return defaultApplicationObjects;
  }
}
