package com.torneno.suiteapi.applications;

import com.torneno.core.expr.portable.Type;
import com.torneno.host.HostStore;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

/**
 * Stand-in for the host's application: its details, and the design objects it holds as they are
 * stored now.
 */
public class Application {
  private final HostStore store;
  private final HostStore.StoredApplication application;

  public Application(HostStore store, HostStore.StoredApplication application) {
    this.store = store;
    this.application = application;
  }

  public Long getId() {
    return application.id;
  }

  public String getUuid() {
    return application.uuid;
  }

  public String getName() {
    return application.name;
  }

  public String getPrefix() {
    return application.prefix;
  }

  public String getUrlIdentifier() {
    return application.urlIdentifier;
  }

  public String getDescription() {
    return application.description;
  }

  public Map<String, String> getDefaultObjects() {
    return application.defaultObjects;
  }

  /**
   * The application's objects of the type: data types by their qualified names, other objects by
   * their uuids.
   */
  @SuppressWarnings("unchecked")
  public <T> Set<T> getObjectsByType(Long typeId) {
    Type<?> type = Type.getType(typeId);
    return (Set<T>) store.getObjectsOfApplication(application.uuid).stream()
        .filter(object -> type.includesObjectType(object.type))
        .map(object -> type == Type.DATATYPE ? QName.valueOf(object.uuid) : object.uuid)
        .collect(Collectors.toCollection(LinkedHashSet::new));
  }
}
