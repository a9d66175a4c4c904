package com.torneno.object;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.host.HostValues;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's list of fetched design objects, each with the properties fetched.
 */
public class AppianObjectListFacade implements Iterable<AppianObjectListFacade.AppianObjectFacade> {
  private final List<AppianObjectFacade> objects;

  private AppianObjectListFacade(List<AppianObjectFacade> objects) {
    this.objects = objects;
  }

  /** The objects, each given by its fetched properties. */
  static AppianObjectListFacade of(List<Map<String, Object>> objects) {
    return new AppianObjectListFacade(objects.stream().map(AppianObjectFacade::new).collect(Collectors.toList()));
  }

  public int size() {
    return objects.size();
  }

  public AppianObjectFacade at(int index) {
    return objects.get(index);
  }

  /** The values of one property by the objects' ids. */
  public Map<Variant, String> getPropertyMappedById(ObjectPropertyName property) {
    Map<Variant, String> byId = new LinkedHashMap<>();
    objects.forEach(object -> byId.put(new Variant(HostValues.fromJava(object.properties.get(ObjectPropertyName.ID.getParameterName()))),
        String.valueOf(object.properties.get(property.getParameterName()))));
    return byId;
  }

  public List<Dictionary> getDictionaries() {
    return objects.stream().map(AppianObjectFacade::getDictionary).collect(Collectors.toList());
  }

  public AppianObjectListFacade filterPredicate(Predicate<AppianObjectFacade> predicate) {
    return new AppianObjectListFacade(objects.stream().filter(predicate).collect(Collectors.toList()));
  }

  @Override
  public Iterator<AppianObjectFacade> iterator() {
    return objects.iterator();
  }

  /** One fetched design object. */
  public static class AppianObjectFacade {
    private final Map<String, Object> properties;

    AppianObjectFacade(Map<String, Object> properties) {
      this.properties = properties;
    }

    public String getUuid() {
      return (String) properties.get(ObjectPropertyName.UUID.getParameterName());
    }

    public String getName() {
      return (String) properties.get(ObjectPropertyName.NAME.getParameterName());
    }

    public String getDescription() {
      return (String) properties.get(ObjectPropertyName.DESCRIPTION.getParameterName());
    }

    public Long getId() {
      Object id = properties.get(ObjectPropertyName.ID.getParameterName());
      return id == null ? null : ((Number) id).longValue();
    }

    /** The fetched properties by their parameter names. */
    public Dictionary getDictionary() {
      return Dictionary.of(properties, null);
    }
  }
}
