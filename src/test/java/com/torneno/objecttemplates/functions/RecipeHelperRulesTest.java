/*
 * Checks the rules the recipe helpers apply by driving a HostCalls fixture. Most tests seed or
 * change the fixture's store, then either ask for the initial CREATE_ACTION recipe of record type
 * rt-order or send an ot_updateTemplateRecipe edit, and inspect the returned bizModel Json.
 * recipeObject picks the first recipe object of one type. names lists its candidate objects in
 * array order, so assertions can look up the name at selectedObjectIndex. One test builds an
 * ObjectMetadataHolder directly, without the host.
 */
package com.torneno.objecttemplates.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.host.HostStore;
import com.torneno.objecttemplates.core.ObjectMetadataHolder;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the recipe helpers apply: deconfliction, inference, visibility and normalization. */
class RecipeHelperRulesTest {
  /**
   * Built anew before every test and closed after it. Tests change its store in place (saved
   * objects, current user, data type properties) before asking for a recipe, and later calls in
   * the same test see those changes.
   */
  private HostCalls host;

  @BeforeEach
  void start() throws Exception {
    host = new HostCalls();
  }

  @AfterEach
  void stop() {
    host.close();
  }

  private void addObject(String type, String uuid, String name) {
    // Saves a design object of the given type into app-orders, with xml that repeats its uuid and
    // name. The tests rely on that name being taken into account, either as a name in use
    // (deconfliction) or as an existing candidate (folders).
    HostStore.StoredObject object = new HostStore.StoredObject();
    object.type = type;
    object.uuid = uuid;
    object.name = name;
    object.xml = "<designObject uuid=\"" + uuid + "\" name=\"" + name + "\"/>";
    object.applications.add("app-orders");
    host.store.saveObject(object);
  }

  private static JsonObject recipeObject(JsonElement recipe, String type) {
    // Needs the type to be present with at least one recipe object. Gson's getAsJsonArray gives
    // null for a missing key, so a missing type fails with a NullPointerException rather than an
    // assertion, and an empty array fails in get(0).
    return recipe.getAsJsonObject().getAsJsonObject("bizModel").getAsJsonArray(type).get(0).getAsJsonObject();
  }

  private static List<String> names(JsonObject recipeObject) {
    // Keeps the array order, so a position such as selectedObjectIndex indexes straight into this
    // list.
    List<String> names = new ArrayList<>();
    recipeObject.getAsJsonArray("objects").forEach(object -> names.add(object.getAsJsonObject().get("name").getAsString()));
    return names;
  }

  @Test
  void deconflictionTakesTheFirstFreeNumberIgnoringCase() {
    // The stored name differs from the generated one only in case and already carries suffix 1.
    // The expected Order2 therefore shows that suffix 1 counts as taken despite the case
    // difference.
    addObject("PROCESS_MODEL", "pm-1", "ORD CREATE ORDER1");

    JsonObject processModel = recipeObject(host.initialRecipe("CREATE_ACTION", "rt-order"), "PROCESS_MODEL");

    assertEquals("ORD Create Order2", names(processModel).get(0));
  }

  @Test
  void theSuggestedExistingFolderWinsOverTheOneWithTheRequestedName() {
    addObject("RULE_FOLDER", "fld-ord-more-rules", "ORD More Rules");

    JsonObject unsuggested = recipeObject(host.initialRecipe("CREATE_ACTION", "rt-order"), "RULE_FOLDER");
    // Same create request as initialRecipe, but with a suggestedInferenceMap pointing RULE_FOLDER
    // at the stored folder. This call returns the recipe as a Json string, so it is parsed again
    // below.
    JsonElement text = host.call("ot_createInitialTemplateRecipe", Map.of("metaData", Map.of("appId", 1, "templateRecipeId",
        "CREATE_ACTION", "currentUsername", "designer", "version", 2), "targetObject", Map.of("uuid", "rt-order"),
        "targetObjectType", "RECORD_TYPE", "additionalMetadata", Map.of("suggestedInferenceMap",
            Map.of("RULE_FOLDER", "fld-ord-more-rules"))));
    JsonObject suggested = recipeObject(HostCalls.GSON.fromJson(text.getAsString(), JsonObject.class), "RULE_FOLDER");

    // Even without the suggestion there are three folder candidates, and the pick is the one named
    // exactly as requested. With the suggestion, the selection moves to the suggested existing
    // folder.
    assertEquals(3, unsuggested.getAsJsonArray("objects").size());
    assertEquals("ORD Rules", names(unsuggested).get(unsuggested.get("selectedObjectIndex").getAsInt()));
    assertEquals("ORD More Rules", names(suggested).get(suggested.get("selectedObjectIndex").getAsInt()));
  }

  @Test
  void aUserOutsideTheSystemAdministratorsSeesOnlyTheGroupsTheyBelongTo() {
    JsonObject asDesigner = recipeObject(host.initialRecipe("CREATE_ACTION", "rt-order"), "GROUP");
    // Changes the shared store's current user only after the first recipe is built, so the two
    // calls compare the default user against admin.
    host.store.getState().currentUser = "admin";
    JsonObject asAdmin = recipeObject(host.initialRecipe("CREATE_ACTION", "rt-order"), "GROUP");

    // The default user gets only two groups, in this order, while admin gets three.
    assertEquals(List.of("ORD Administrators1", "ORD Administrators"), names(asDesigner));
    assertEquals(3, names(asAdmin).size());
  }

  @Test
  void anExistingDataTypeIsReusedOnlyWhenItHasEveryField() {
    HostStore.StoredObject dataType = host.store.findObject("{urn:torneno:types:ORD}ORD_Order").get();
    // Leaves the stored data type with just id and title. The only candidate left is then the new,
    // deconflicted ORD_Order1, so the existing type is not offered.
    dataType.properties.put("instanceProperties", List.of("id", "title"));

    JsonObject recipeObject = recipeObject(host.initialRecipe("CREATE_ACTION", "rt-order"), "DATATYPE");

    assertEquals(List.of("ORD_Order1"), names(recipeObject));
  }

  @Test
  void manyToOneRelationshipsPickTheirComponentByRecordCountAndEventsGetNoGrid() {
    JsonObject form = recipeObject(host.initialRecipe("CREATE_ACTION", "rt-order"), "INTERFACE")
        .getAsJsonArray("objects").get(0).getAsJsonObject();

    // Compares serialized Json text, so each expected fragment must match exactly, including the
    // key order recordTypeUuid then component.
    String components = form.get("components").toString();
    assertTrue(components.contains("{\"recordTypeUuid\":\"rt-status\",\"component\":\"RADIO\"}"), components);
    assertTrue(components.contains("{\"recordTypeUuid\":\"rt-customer\",\"component\":\"DROPDOWN\"}"), components);
    JsonArray grids = form.getAsJsonArray("relatedGrids");
    // Exactly one related grid, named items, is expected.
    assertEquals(1, grids.size());
    assertEquals("items", grids.get(0).getAsJsonObject().get("name").getAsString());
  }

  @Test
  void selectingAnExistingDataTypeHidesTheNewDataStoreAndANewOneShowsItAgain() {
    JsonObject bizModel = host.initialRecipe("CREATE_ACTION", "rt-order").getAsJsonObject().getAsJsonObject("bizModel");

    JsonObject updated = host.call("ot_updateTemplateRecipe", Map.of("bizModel", bizModel, "objectType", "DATATYPE",
        "targetRecipeId", "DATATYPE-0", "triggerActionType", "SELECT_OBJECT", "newValue", 0)).getAsJsonObject();

    // Checked after the update call, so the passed-in model must still show the data store hidden.
    // The update's result must show it again once candidate 0 of DATATYPE-0 is selected.
    assertFalse(bizModel.getAsJsonArray("DATASTORE").get(0).getAsJsonObject().get("isVisible").getAsBoolean());
    assertTrue(updated.getAsJsonArray("DATASTORE").get(0).getAsJsonObject().get("isVisible").getAsBoolean());
  }

  @Test
  void aFieldPathUpdatesTheMatchingListEntry() {
    JsonObject bizModel = host.initialRecipe("CREATE_ACTION", "rt-order").getAsJsonObject().getAsJsonObject("bizModel");

    // The path fields[name==title].label picks the entry of the fields list whose name is title
    // and sets its label.
    JsonObject updated = host.call("ot_updateTemplateRecipe", Map.of("bizModel", bizModel, "objectType", "INTERFACE",
        "targetRecipeId", "INTERFACE-0", "triggerActionType", "UPDATE_FIELD", "newValue", "Order Title",
        "recipeFieldName", "fields[name==title].label")).getAsJsonObject();

    String fields = updated.getAsJsonArray("INTERFACE").get(0).getAsJsonObject().getAsJsonArray("objects").get(0)
        .getAsJsonObject().get("fields").toString();
    assertTrue(fields.contains("\"name\":\"title\"") && fields.contains("\"label\":\"Order Title\""), fields);
  }

  @Test
  void aRecordTypeTableNameIsNormalizedForItsDataSource() {
    // A hand-built trigger. Updating the name of the NEW RECORD_TYPE-0 runs NORMALIZE_FIELD on the
    // tableName of the same object.
    Map<String, Object> trigger = Map.of(
        "source", Map.of("recipeObjectId", "RECORD_TYPE-0", "objectType", "RECORD_TYPE", "fieldName", "name", "isArray", false,
            "actions", List.of("UPDATE_FIELD"), "statuses", List.of("NEW")),
        "targets", List.of(Map.of("recipeObjectId", "RECORD_TYPE-0", "objectType", "RECORD_TYPE", "fieldName", "tableName",
            "isArray", false, "actions", List.of("NORMALIZE_FIELD"), "statuses", List.of("NEW"))));
    // One new record type with an empty tableName and a data source, so the normalized name comes
    // only from the trigger.
    Map<String, Object> bizModel = Map.of("RECORD_TYPE", List.of(Map.of("recipeObjectId", "RECORD_TYPE-0", "version", 2,
        "selectedObjectIndex", 0, "isVisible", true, "triggers", List.of(trigger), "objects", List.of(Map.of("templateObjectId", "rt",
            "objectIndex", 0, "objectStatus", "NEW", "uuid", "rt-new", "name", "Order", "dataSourceUuid", "jdbc/Orders", "tableName", "")))));

    JsonObject updated = host.call("ot_updateTemplateRecipe", Map.of("bizModel", bizModel, "objectType", "RECORD_TYPE",
        "targetRecipeId", "RECORD_TYPE-0", "triggerActionType", "UPDATE_FIELD", "newValue", "Order line (v2)",
        "recipeFieldName", "name")).getAsJsonObject();

    JsonObject recordType = updated.getAsJsonArray("RECORD_TYPE").get(0).getAsJsonObject().getAsJsonArray("objects").get(0)
        .getAsJsonObject();
    // Each space and parenthesis becomes an underscore: "Order line (v2)" gives Order, _, line, _,
    // _, v2, _, which is Order_line__v2_.
    assertEquals("Order_line__v2_", recordType.get("tableName").getAsString());
  }

  @Test
  @SuppressWarnings({"unchecked", "rawtypes"})
  void aRecipeObjectWhoseObjectsAndTriggersAreNullHasNone() throws Exception {
    // A dictionary whose objects and triggers keys hold null list values. The raw cast to
    // AbstractAppianMap is why unchecked and rawtypes warnings are suppressed.
    ObjectMetadataHolder holder = ObjectMetadataHolder.fromDictionary(TemplateRecipe.ObjectType.GROUP, (AbstractAppianMap)
        new ImmutableDictionary(new String[] {"objects", "triggers"}, new Value[] {Type.LIST_OF_DICTIONARY.valueOf(null),
            Type.LIST_OF_DICTIONARY.valueOf(null)}));

    assertTrue(holder.getObjects().isEmpty() && holder.getTriggers().isEmpty());
    // With no objects there is nothing to select, so getSelectedObject gives null.
    assertNull(holder.getSelectedObject());
  }

  @Test
  void anEditOfATypeWithoutAHelperGivesNoRecipe() {
    JsonObject bizModel = host.initialRecipe("CREATE_ACTION", "rt-order").getAsJsonObject().getAsJsonObject("bizModel");

    // DATASTORE_ENTITY_CONSTANT has no helper, so the edit is expected to come back as Json null
    // rather than throw.
    JsonElement updated = host.call("ot_updateTemplateRecipe", Map.of("bizModel", bizModel, "objectType",
        "DATASTORE_ENTITY_CONSTANT", "targetRecipeId", "DATASTORE_ENTITY_CONSTANT-0", "triggerActionType", "UPDATE_FIELD",
        "newValue", "ORD_ITEMS", "recipeFieldName", "name"));

    assertTrue(updated.isJsonNull());
  }
}
