/*
 * Counts how recipe objects were changed: renames of newly generated objects, and replacement of
 * the originally selected object with a different generated or existing one.
 * recordRecipeObjectMetrics resolves the visible template recipe object, then compares its
 * selected object's name and the recipe's selected index with the values stored under
 * originalMetadata. It bumps a per-MetricName counter for each change found.
 */
package com.torneno.objecttemplates;

import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateDesignObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.torneno.objecttemplates.recipe.metadata.XmlGenerationRecipeObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class RecipeObjectMetrics {

  /**
   * Shared instance whose recordRecipeObjectMetrics returns false without recording and whose
   * getMetricCount always returns zero.
   */
  public static final RecipeObjectMetrics NOOP_METRICS = new NoopRecipeObjectMetrics();

  public enum MetricName {
    RENAME_COUNT, REPLACE_WITH_GENERATED_COUNT, REPLACE_WITH_EXISTING_COUNT
  }

  private final Map<MetricName, AtomicInteger> metricMap;

  public RecipeObjectMetrics() {
    this(new HashMap<>());
  }

  private RecipeObjectMetrics(Map<MetricName, AtomicInteger> metricMap) {
    this.metricMap = metricMap;
  }

  /**
   * Returns false when no visible template recipe object resolves; otherwise both metric checks
   * run and true is returned.
   */
  public boolean recordRecipeObjectMetrics(RecipeObject recipeObject) {
    TemplateRecipeObject templateRecipeObject = XmlGenerationRecipeObject.resolveVisibleTemplateRecipe(recipeObject);
    if (templateRecipeObject == null) {
      return false;
    }
    int selectedObjectIndex = templateRecipeObject.getSelectedObjectIndex();
    TemplateDesignObject selectedObject = templateRecipeObject.getSelectedObject();
    RecipeObject.ObjectStatus objectStatus = selectedObject.getObjectStatus();

    recordFieldChangeMetrics(selectedObject, objectStatus);
    recordObjectSelectionMetrics(recipeObject, selectedObjectIndex, objectStatus);

    return true;
  }

  private void recordFieldChangeMetrics(TemplateDesignObject selectedObject, RecipeObject.ObjectStatus objectStatus) {
    // Only NEW objects that still carry originalMetadata count. For example, a current name
    // "Orders" against an original "Order" adds one to RENAME_COUNT.
    if(objectStatus == RecipeObject.ObjectStatus.NEW) {
      Map<String, Object> objectMetadata = selectedObject.getMetadata();
      Map<String, String> originalMetadata = (Map<String, String>) objectMetadata.get("originalMetadata");
      if (originalMetadata != null) {
        String name = (String) objectMetadata.get("name");
        if (!name.equals(originalMetadata.get("name"))) {
          incrementMetricCount(MetricName.RENAME_COUNT);
        }
      }
    }
  }

  private void recordObjectSelectionMetrics(RecipeObject recipeObject, int selectedObjectIndex, RecipeObject.ObjectStatus objectStatus) {
    Map<String, Object> recipeMetadata = recipeObject.getMetadata();
    Map<String, Object> originalRecipeMetadata = (Map<String, Object>) recipeMetadata.get("originalMetadata");
    if (originalRecipeMetadata != null) {
      Integer originalSelectedObjectIndex = (Integer) originalRecipeMetadata.get("selectedObjectIndex");
      // The Integer is unboxed, so values are compared. An original index 0 against a current
      // index 2 counts as a replacement: NEW status adds to REPLACE_WITH_GENERATED_COUNT, and any
      // other status adds to REPLACE_WITH_EXISTING_COUNT.
      if (originalSelectedObjectIndex != null && originalSelectedObjectIndex != selectedObjectIndex) {
        if (objectStatus == RecipeObject.ObjectStatus.NEW) {
          incrementMetricCount(MetricName.REPLACE_WITH_GENERATED_COUNT);
        } else {
          incrementMetricCount(MetricName.REPLACE_WITH_EXISTING_COUNT);
        }
      }
    }
  }

  public void incrementMetricCount(MetricName metricName) {
    AtomicInteger metricCount = metricMap.get(metricName);
    // The first increment of a metric stores a counter already at 1; later ones increment it in
    // place.
    if (metricCount == null) {
      metricMap.put(metricName, new AtomicInteger(1));
    } else {
      metricCount.incrementAndGet();
    }
  }

  public int getMetricCount(MetricName metricName) {
    AtomicInteger metricCount = metricMap.get(metricName);
    // A metric never incremented reads as 0.
    return metricCount == null ? 0 : metricCount.get();
  }

  private static final class NoopRecipeObjectMetrics extends RecipeObjectMetrics {
    private NoopRecipeObjectMetrics() {
      // Backed by an immutable empty map, so it has no stored counters.
      super(Collections.emptyMap());
    }

    @Override
    public boolean recordRecipeObjectMetrics(RecipeObject recipeObject) {
      return false;
    }

    @Override
    public int getMetricCount(MetricName metricName) {
      return 0;
    }
  }
}
