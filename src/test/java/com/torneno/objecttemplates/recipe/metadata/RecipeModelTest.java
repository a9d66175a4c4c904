/*
 * Checks how recipe Json is parsed by TemplateRecipeMetadata.RECIPE_GSON and what the parsed
 * recipe objects and metrics report. parse wraps a bizModel fragment in a fixed recipe header, and
 * group builds a one-object GROUP bizModel so each test supplies only the keys and objects it
 * needs. Rejected input surfaces as a JsonParseException whose cause is a
 * DesignObjectTemplateException carrying the error code.
 */
package com.torneno.objecttemplates.recipe.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.RecipeObjectMetrics;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.google.gson.JsonParseException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** How recipes are read from Json and what their objects report. */
class RecipeModelTest {

  private static TemplateRecipeMetadata parse(String bizModel) {
    // Every parsed recipe gets id R and version 2. Only the bizModel varies.
    return TemplateRecipeMetadata.RECIPE_GSON.fromJson("{'id': 'R', 'version': 2, 'bizModel': " + bizModel + "}",
        TemplateRecipeMetadata.class);
  }

  private static String group(String extra, String objects) {
    // extra is spliced in right after the version, so it must start with a comma or be empty.
    return "{'GROUP': [{'recipeObjectId': 'GROUP-0', 'version': 2" + extra + ", 'objects': [" + objects + "]}]}";
  }

  @Test
  void aRecipeObjectBelowVersionTwoIsRejected() {
    // A recipe object at version 1 is rejected, and the code sits on the cause, not on the
    // JsonParseException itself.
    JsonParseException error = assertThrows(JsonParseException.class,
        () -> parse("{'GROUP': [{'recipeObjectId': 'GROUP-0', 'version': 1, 'objects': []}]}"));
    assertEquals(ObjectTemplateErrorCode.METADATA_INVALID_RECIPE_VERSION,
        ((DesignObjectTemplateException) error.getCause()).getObjectTemplateErrorCode());
  }

  @Test
  void numbersAreReadAsWholeNumbersAndMapsCanBeChanged() throws Exception {
    // selectedObjectIndex is written as 1.0. The second object is EXISTING, while the first gives
    // no objectStatus.
    TemplateRecipeObject group = parse(group(", 'selectedObjectIndex': 1.0",
        "{'templateObjectId': 'n', 'objectIndex': 0, 'uuid': 'g-new', 'name': 'G'},"
            + "{'templateObjectId': 'e', 'objectIndex': 1, 'objectStatus': 'EXISTING', 'uuid': 'g-old', 'name': 'Old'}"))
        .getRecipeMetadata().get(TemplateRecipe.ObjectType.GROUP).get(0);

    group.setSelectedObjectIndex(0);

    // assertEquals compares boxed values, so the stored 0 must be an Integer; a Long or Double 0
    // would not be equal. The setter is expected to write through to the metadata map.
    assertEquals(0, group.getMetadata().get("selectedObjectIndex"));
    // Gson's default Object handling would read a Json number into a map as a Double. Expecting
    // Integer shows that RECIPE_GSON converts whole numbers.
    assertEquals(Integer.class, group.getObjects().get(1).getMetadata().get("objectIndex").getClass());
    // Expected NEW once candidate 0, which has no objectStatus, is selected.
    assertEquals(RecipeObject.ObjectStatus.NEW, group.getObjectStatus());
  }

  @Test
  void aHiddenObjectIsImportedOnlyWhenItUpdatesAnExistingObject() throws Exception {
    Map<TemplateRecipe.ObjectType, List<TemplateRecipeObject>> metadata = parse("{'RECORD_TYPE': ["
        + "{'recipeObjectId': 'RT-0', 'version': 2, 'isVisible': false, 'objects': [{'templateObjectId': 't', 'uuid': 'rt',"
        + " 'objectStatus': 'EXISTING_UPDATED'}]},"
        + "{'recipeObjectId': 'RT-1', 'version': 2, 'isVisible': false, 'objects': [{'templateObjectId': 't', 'uuid': 'rt2'}]}]}")
        .getRecipeMetadata();

    // Both objects are hidden. Only the one whose object is EXISTING_UPDATED is importable; the
    // one without a status is not.
    assertTrue(metadata.get(TemplateRecipe.ObjectType.RECORD_TYPE).get(0).isImportable());
    assertFalse(metadata.get(TemplateRecipe.ObjectType.RECORD_TYPE).get(1).isImportable());
  }

  @Test
  void aFractionWhereAWholeNumberBelongsFails() {
    Map<String, Object> metadata = new HashMap<>(Map.of("selectedObjectIndex", 2.5));

    DesignObjectTemplateException error = assertThrows(DesignObjectTemplateException.class,
        () -> TemplateRecipe.resolveIntField(metadata, "selectedObjectIndex", 0));
    assertEquals(ObjectTemplateErrorCode.INITIAL_METADATA_INT_CAST_ERROR, error.getObjectTemplateErrorCode());
  }

  @Test
  void aTriggerWithoutActionsIsRejected() {
    // The trigger source has no actions key, and that alone makes the parse fail with
    // INITIAL_METADATA_CREATE_ERROR.
    JsonParseException error = assertThrows(JsonParseException.class, () -> parse(group(", 'triggers': [{'source': "
        + "{'recipeObjectId': 'GROUP-0', 'objectType': 'GROUP', 'fieldName': 'uuid', 'statuses': []}, 'targets': []}]", "")));
    assertEquals(ObjectTemplateErrorCode.INITIAL_METADATA_CREATE_ERROR,
        ((DesignObjectTemplateException) error.getCause()).getObjectTemplateErrorCode());
  }

  @Test
  void metricsCountRenamesAndReplacements() throws Exception {
    // The name G2 against the original G1 is the one rename expected in the metrics.
    Map<String, Object> renamed = new HashMap<>(Map.of("templateObjectId", "n", "objectIndex", 0, "uuid", "g", "name", "G2",
        "originalMetadata", Map.of("name", "G1")));
    // selectedObjectIndex 0 against the original 1 is expected to count as one replacement with a
    // generated object and none with an existing one.
    Map<String, Object> recipeObject = new HashMap<>(Map.of("recipeObjectId", "GROUP-0", "version", 2, "selectedObjectIndex", 0,
        "originalMetadata", Map.of("selectedObjectIndex", 1), "objects", List.of(renamed)));
    XmlGenerationTemplateRecipe recipe = new XmlGenerationTemplateRecipe(new TemplateRecipeId("R", 2),
        Map.of(TemplateRecipe.ObjectType.GROUP, List.of(recipeObject)));
    RecipeObjectMetrics metrics = new RecipeObjectMetrics();

    metrics.recordRecipeObjectMetrics(recipe.getRecipeMetadata().get(TemplateRecipe.ObjectType.GROUP).get(0));

    assertEquals(1, metrics.getMetricCount(RecipeObjectMetrics.MetricName.RENAME_COUNT));
    assertEquals(1, metrics.getMetricCount(RecipeObjectMetrics.MetricName.REPLACE_WITH_GENERATED_COUNT));
    assertEquals(0, metrics.getMetricCount(RecipeObjectMetrics.MetricName.REPLACE_WITH_EXISTING_COUNT));
  }
}
