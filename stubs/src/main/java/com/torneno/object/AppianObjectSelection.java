package com.torneno.object;

import com.torneno.expr.server.fn.object.ObjectPropertyName;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's selected design objects, of which a caller fetches some properties.
 */
public class AppianObjectSelection {
  private final List<Map<String, Object>> selected;

  AppianObjectSelection(List<Map<String, Object>> selected) {
    this.selected = selected;
  }

  public AppianObjectSelectionResult getAll(ObjectPropertyName... properties) {
    return getAll(Arrays.asList(properties));
  }

  public AppianObjectSelectionResult getAll(List<ObjectPropertyName> properties) {
    List<Map<String, Object>> fetched = selected.stream().map(object -> {
      Map<String, Object> values = new LinkedHashMap<>();
      properties.forEach(property -> values.put(property.getParameterName(), object.get(property.getParameterName())));
      return values;
    }).collect(Collectors.toList());
    return new AppianObjectSelectionResult(AppianObjectListFacade.of(fetched));
  }
}
