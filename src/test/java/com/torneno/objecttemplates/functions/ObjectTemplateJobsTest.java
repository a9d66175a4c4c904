/*
 * Drives each host call by name through HostCalls, which starts a context on the sample host state
 * file and sends a call name followed by its Json arguments. Most tests fetch an initial recipe
 * for a recipe id on the sample record type and read the selected object of each object type from
 * its bizModel. Some then edit the recipe or create objects from it, and check names, uuids and
 * XML in the store. Others cover error answers, the Java facade, recipe views and a recipe file
 * added to the registry at run time.
 */
package com.torneno.objecttemplates.functions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.host.HostStore;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.GenerateObjectsFromTemplateFacade;
import com.torneno.objecttemplates.ObjectTemplateTracingContext;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** One test for each call the program answers, through the start (HostMain) with the sample host state. */
class ObjectTemplateJobsTest {
  /**
   * A new HostCalls for each test, which means a new store and context, closed after the test.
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

  /**
   * Returns the first recipe object of the given type in the bizModel. The tests rely on each type
   * they read having at least one entry.
   */
  private static JsonObject recipeObject(JsonElement recipe, String type) {
    return recipe.getAsJsonObject().getAsJsonObject("bizModel").getAsJsonArray(type).get(0).getAsJsonObject();
  }

  /**
   * Picks the selected object by using selectedObjectIndex as a position in the objects array.
   * That matches the recipes fetched here, but not the hand-built recipe in the objectIndex test
   * below.
   */
  private static JsonObject selected(JsonObject recipeObject) {
    return recipeObject.getAsJsonArray("objects").get(recipeObject.get("selectedObjectIndex").getAsInt()).getAsJsonObject();
  }

  @Test
  void initialRecipeDeconflictsNewNamesAndInfersExistingObjects() {
    JsonElement recipe = host.initialRecipe("CREATE_ACTION", "rt-order");

    JsonObject processModel = selected(recipeObject(recipe, "PROCESS_MODEL"));
    // The new process model's name comes back with a trailing 1, as the name is deconflicted
    // against the sample state.
    assertEquals("ORD Create Order1", processModel.get("name").getAsString());
    // The existing group grp-ord-admins is the selected group, and the process model's admin group
    // uuid points at it.
    assertEquals("grp-ord-admins", selected(recipeObject(recipe, "GROUP")).get("uuid").getAsString());
    assertEquals("grp-ord-admins", processModel.get("adminGroupUuid").getAsString());
    assertEquals("ORD_Order", selected(recipeObject(recipe, "DATATYPE")).get("name").getAsString());
    // The data store recipe object is expected to be hidden, with isVisible false.
    assertFalse(recipeObject(recipe, "DATASTORE").get("isVisible").getAsBoolean());
    JsonObject recordType = selected(recipeObject(recipe, "RECORD_TYPE"));
    // The record type entry carries the stored XML of rt-order as haulXml.
    assertTrue(recordType.get("haulXml").getAsString().contains("rt-order"));
    JsonObject form = selected(recipeObject(recipe, "INTERFACE"));
    assertEquals("ORD_CreateOrder", form.get("name").getAsString());
    // The form's fields and related grids come from the record type: a status field and an items
    // grid are expected.
    assertTrue(form.get("fields").toString().contains("\"name\":\"status\""));
    assertEquals("items", form.getAsJsonArray("relatedGrids").get(0).getAsJsonObject().get("name").getAsString());
  }

  @Test
  void deleteActionRecipeAsksForConfirmationWithoutFields() {
    JsonElement recipe = host.initialRecipe("DELETE_ACTION", "rt-order");

    JsonObject form = selected(recipeObject(recipe, "INTERFACE"));
    assertEquals("ORD_DeleteOrderConfirmation", form.get("name").getAsString());
    // The delete recipe's form has an empty fields array, and its record action key is delete.
    assertEquals(0, form.getAsJsonArray("fields").size());
    assertEquals("delete", selected(recipeObject(recipe, "RECORD_TYPE")).getAsJsonObject("recordAction").get("key").getAsString());
  }

  @Test
  void unknownRecipeIdGivesTheErrorJson() {
    // targetObject and targetObjectType are empty strings here. The answer is a Json string that
    // the test parses a second time; it carries error true and the name of the error code.
    JsonElement text = host.call("ot_createInitialTemplateRecipe", Map.of("metaData", Map.of("appId", 1, "templateRecipeId", "NO_SUCH",
        "currentUsername", "designer", "version", 2), "targetObject", "", "targetObjectType", "", "additionalMetadata", Map.of()));
    JsonObject error = host.GSON.fromJson(text.getAsString(), JsonObject.class);
    assertTrue(error.get("error").getAsBoolean());
    assertEquals("INITIAL_METADATA_NO_RECIPE", error.get("errorCode").getAsString());
  }

  @Test
  void updateTemplateRecipeAppliesTheEditAndItsTriggers() {
    JsonObject bizModel = host.initialRecipe("CREATE_ACTION", "rt-order").getAsJsonObject().getAsJsonObject("bizModel");

    // Selecting index 0 of the group list switches to the new group. The test then checks that the
    // new group's uuid was copied into the admin group of both the selected process model and the
    // new rule folder.
    JsonObject updated = host.call("ot_updateTemplateRecipe", Map.of("bizModel", bizModel, "objectType", "GROUP",
        "targetRecipeId", "GROUP-0", "triggerActionType", "SELECT_OBJECT", "newValue", 0)).getAsJsonObject();

    JsonObject group = updated.getAsJsonArray("GROUP").get(0).getAsJsonObject();
    assertEquals(0, group.get("selectedObjectIndex").getAsInt());
    String newGroupUuid = selected(group).get("uuid").getAsString();
    assertEquals(newGroupUuid, selected(updated.getAsJsonArray("PROCESS_MODEL").get(0).getAsJsonObject()).get("adminGroupUuid").getAsString());
    JsonObject newRuleFolder = updated.getAsJsonArray("RULE_FOLDER").get(0).getAsJsonObject().getAsJsonArray("objects").get(0).getAsJsonObject();
    assertEquals(newGroupUuid, newRuleFolder.get("adminGroupUuid").getAsString());
  }

  @Test
  void createObjectsImportsTheEditedRecipeAndUpdatesTheRecordType() {
    JsonElement recipe = host.initialRecipe("CREATE_ACTION", "rt-order");
    JsonElement edited = host.call("ot_updateTemplateRecipe", Map.of("bizModel", recipe.getAsJsonObject().get("bizModel"),
        "objectType", "GROUP", "targetRecipeId", "GROUP-0", "triggerActionType", "SELECT_OBJECT", "newValue", 0));
    // Reads the success count first, because the collector is shared and may already hold counts
    // from other tests. The final check expects this value plus one.
    long successes = ProductMetricsAggregatedDataCollector.getCollector().getCount("ot.createAction.success");

    // Arguments are positional: the edited bizModel, the recipe id, the application uuid, recipe
    // version 2, and a metric prefix whose success key is read above.
    JsonObject result = host.call("ot_createObjects", List.of(edited, "CREATE_ACTION", "app-orders", 2, "ot.createAction."))
        .getAsJsonObject();

    assertTrue(result.get("success").getAsBoolean(), result::toString);
    String processModelUuid = selected(recipeObject(recipe, "PROCESS_MODEL")).get("uuid").getAsString();
    HostStore.StoredObject processModel = host.store.findObject(processModelUuid).get();
    assertEquals("ORD Create Order1", processModel.name);
    assertTrue(processModel.applications.contains("app-orders"));
    // Reads the record type's XML through ot_getObjectHaulXml to check that it now refers to the
    // created process model by uuid.
    JsonObject haul = host.call("ot_getObjectHaulXml", Map.of("ixObjectType", "RECORD_TYPE", "objectId", 20, "objectUuiId", "rt-order"))
        .getAsJsonObject();
    assertTrue(haul.get("value").getAsString().contains("processModelUuid=\"" + processModelUuid + "\""), haul::toString);
    // The group at position 0 is the new one selected by the edit. It is created with the
    // deconflicted name ORD Administrators1.
    String newGroupUuid = recipeObject(recipe, "GROUP").getAsJsonArray("objects").get(0).getAsJsonObject().get("uuid").getAsString();
    assertEquals("ORD Administrators1", host.store.findObject(newGroupUuid).get().name);
    assertEquals(successes + 1, ProductMetricsAggregatedDataCollector.getCollector().getCount("ot.createAction.success"));
  }

  @Test
  void createObjectsFindsTheSelectedObjectByItsOwnIndex() {
    // selectedObjectIndex 2 equals the objectIndex of the second object, whose array position is
    // 1. Only a lookup by objectIndex finds it, since the list has no position 2.
    Map<String, Object> group = Map.of("recipeObjectId", "GROUP-0", "version", 2, "templateForCreate", "createObject.ftlx",
        "selectedObjectIndex", 2, "objects", List.of(
            Map.of("templateObjectId", "g-old", "objectIndex", 0, "objectStatus", "EXISTING", "uuid", "grp-ord-users"),
            Map.of("templateObjectId", "g-new", "objectIndex", 2, "objectStatus", "NEW", "uuid", "grp-reviewers", "name", "ORD Reviewers")));

    // Only four arguments are passed here, with no metric prefix, and the recipe id is SAMPLE.
    JsonObject result = host.call("ot_createObjects", List.of(Map.of("GROUP", List.of(group)), "SAMPLE", "app-orders", 2))
        .getAsJsonObject();

    assertTrue(result.get("success").getAsBoolean(), result::toString);
    assertEquals("ORD Reviewers", host.store.findObject("grp-reviewers").get().name);
  }

  @Test
  void createObjectsAnswersAnOldRecipeVersionWithItsMessage() {
    // Version 1 with an empty bizModel is refused with success false and the unsupported-version
    // message.
    JsonObject result = host.call("ot_createObjects", List.of(Map.of(), "CREATE_ACTION", "app-orders", 1)).getAsJsonObject();

    assertFalse(result.get("success").getAsBoolean());
    assertTrue(result.get("error").getAsString().startsWith("This recipe version is no longer supported"));
  }

  @Test
  void createApplicationWithDefaultObjectsCreatesTheApplicationAndItsGroups() {
    // Takes a single map argument. The result's value is the new application's id, read as a long
    // to find the application in the store.
    JsonObject result = host.call("createApplicationWithDefaultObjects", List.of(Map.of("name", "Invoices", "description",
        "Invoice handling", "urlIdentifier", "invoices", "prefix", "INV"))).getAsJsonObject();

    assertTrue(result.get("success").getAsBoolean(), result::toString);
    HostStore.StoredApplication application = host.store.findApplication(result.get("value").getAsLong()).get();
    assertEquals("Invoices", application.name);
    assertEquals("INV", application.prefix);
    // The application's default objects are looked up by role. The administrators group's XML must
    // carry the INV prefix in its name, and a rule folder must belong to the application as well.
    String adminGroup = application.defaultObjects.get("ADMINISTRATORS_GROUP");
    JsonObject haul = host.call("ot_getObjectHaulXml", Map.of("ixObjectType", "GROUP", "objectId", 0, "objectUuiId", adminGroup))
        .getAsJsonObject();
    assertTrue(haul.get("value").getAsString().contains("name=\"INV Administrators\""), haul::toString);
    assertTrue(host.store.getObjectsOfApplication(application.uuid).stream().anyMatch(object -> "RULE_FOLDER".equals(object.type)));
  }

  @Test
  void createApplicationAnswersAnEmptyNameWithItsError() {
    // An empty name fails, and the error text names the 'name' field.
    JsonObject result = host.call("createApplicationWithDefaultObjects", List.of(Map.of("name", "", "description", "",
        "urlIdentifier", "none", "prefix", "NO"))).getAsJsonObject();

    assertFalse(result.get("success").getAsBoolean());
    assertTrue(result.get("error").getAsString().contains("'name'"));
  }

  @Test
  void getObjectHaulXmlGivesTheStoredXmlOrAnError() {
    // The stored object's XML comes back unchanged. The unknown uuid gives success false, with the
    // uuid in the error text.
    JsonObject found = host.call("ot_getObjectHaulXml", Map.of("ixObjectType", "GROUP", "objectId", 11, "objectUuiId", "grp-ord-admins"))
        .getAsJsonObject();
    JsonObject missing = host.call("ot_getObjectHaulXml", Map.of("ixObjectType", "GROUP", "objectId", 99, "objectUuiId", "nope"))
        .getAsJsonObject();

    assertEquals(host.store.findObject("grp-ord-admins").get().xml, found.get("value").getAsString());
    assertFalse(missing.get("success").getAsBoolean());
    assertTrue(missing.get("error").getAsString().contains("nope"));
  }

  @Test
  void anUnknownCallOrAMissingKeywordGivesAnErrorLine() {
    // An unknown call name and a missing required keyword both answer with a Json error whose text
    // names the problem.
    assertTrue(host.call("ot_noSuchFunction", List.of()).getAsJsonObject().get("error").getAsString().contains("ot_noSuchFunction"));
    assertTrue(host.call("ot_getObjectHaulXml", Map.of("objectId", 11)).getAsJsonObject().get("error").getAsString()
        .contains("missing the required keyword ixObjectType"));
  }

  @Test
  @SuppressWarnings("unchecked")
  void facadeGeneratesTheApplicationObjectsForAnotherModule() throws Exception {
    // The facade takes the application's metadata as a dictionary of host values rather than Json.
    // CREATE_APPLICATION serves both as the tracing recipe id and as the recipe to run.
    ImmutableDictionary metadata = new ImmutableDictionary(new String[] {"uuid", "name", "url", "prefix", "version"},
        new Value[] {Type.STRING.valueOf("app-billing"), Type.STRING.valueOf("Billing"), Type.STRING.valueOf("billing"),
            Type.STRING.valueOf("BIL"), Type.INTEGER.valueOf(2)});

    DesignObjectTemplateResult result = host.context.getBean(GenerateObjectsFromTemplateFacade.class)
        .generateObjects(new ObjectTemplateTracingContext("CREATE_APPLICATION"), "CREATE_APPLICATION", metadata, null);

    assertTrue(result.isSuccess());
    // Two groups are imported, and the application is stored under the uuid given in the metadata.
    assertEquals(2, result.getImportedObjects().get(TemplateRecipe.ObjectType.GROUP).size());
    assertEquals("Billing", host.store.findApplication("app-billing").get().name);
  }

  @Test
  void recipeViewsGroupTheObjectsWithTheirTexts() {
    // Asks for the UPDATE_ACTION view with one interface and one rule folder object. The view has
    // an en_US summary title and object groups that list recipe object ids: the interface in the
    // first group, the rule folder in the third.
    JsonObject view = host.call("getObjectTemplatesRecipe", Map.of("recipeId", "UPDATE_ACTION", "locale", "en_US", "objects",
        Map.of("INTERFACE", List.of(Map.of("recipeObjectId", "INTERFACE-0")), "RULE_FOLDER",
            List.of(Map.of("recipeObjectId", "RULE_FOLDER-0"))))).getAsJsonObject();

    assertEquals("Review Your Record Action", view.get("summaryTitle").getAsString());
    JsonArray groups = view.getAsJsonArray("objectGroupInfos");
    assertEquals("Workflow", groups.get(0).getAsJsonObject().get("name").getAsString());
    assertEquals("[\"INTERFACE-0\"]", groups.get(0).getAsJsonObject().get("recipeObjectIds").toString());
    assertEquals("[\"RULE_FOLDER-0\"]", groups.get(2).getAsJsonObject().get("recipeObjectIds").toString());
  }

  @Test
  void aRecipeFileAddedToTheRegistryCanBeUsedAtOnce() throws Exception {
    // Writes a registry entry for a new ARCHIVE_ACTION recipe that uses the record action
    // template.
    Path registry = Paths.get(Thread.currentThread().getContextClassLoader()
        .getResource("appian/design-object-templates/registry").toURI());
    Path recipeFile = registry.resolve("archiveAction.json");
    try {
      Files.write(recipeFile, ("{\"templateRecipeId\": {\"id\": \"ARCHIVE_ACTION\", \"version\": 2},"
          + " \"initialRecipeTemplate\": \"recipes/recordAction.ftl\"}").getBytes(StandardCharsets.UTF_8));
      JsonElement recipe = null;
      // Polls up to 100 times, 100 ms apart, until the answer holds a bizModel, meaning the
      // registry now knows the recipe.
      for (int i = 0; i < 100 && (recipe == null || !recipe.getAsJsonObject().has("bizModel")); i++) {
        Thread.sleep(100);
        recipe = host.initialRecipe("ARCHIVE_ACTION", "rt-order");
      }
      // The record type's record action key is expected to be archive for this recipe.
      assertEquals("archive", selected(recipeObject(recipe, "RECORD_TYPE")).getAsJsonObject("recordAction").get("key").getAsString());
    } finally {
      // Deletes the file even when the test fails, so ARCHIVE_ACTION does not stay in the registry
      // for later tests.
      Files.deleteIfExists(recipeFile);
    }
  }
}
