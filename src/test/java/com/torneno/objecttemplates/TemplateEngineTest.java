/*
 * Runs the template engine end to end against an in-memory host store, which is loaded from a Json
 * string and given a Spring context started on it for each test. Recipes are built with the recipe
 * Gson and passed to the generation service. Their effect is checked by reading object XML back
 * from the store. Other tests cover an unknown recipe id and the registry folder while the context
 * runs: recipe files that are added, changed or deleted must be picked up.
 */
package com.torneno.objecttemplates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.host.HostMain;
import com.torneno.host.HostStore;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.torneno.objecttemplates.request.TemplateApplication;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

class TemplateEngineTest {
  /**
   * Host state with one application and one record type, written as single-quoted Json. The record
   * type's XML already holds an id field, which the update test expects to survive.
   */
  private static final String STATE = "{'currentUser':'designer','applications':[{'uuid':'app-1','name':'Orders','prefix':'ORD'}],"
      + "'objects':[{'type':'RECORD_TYPE','uuid':'rt-1','name':'ORD Order','applications':['app-1'],"
      + "'xml':'<recordType uuid=\"rt-1\" name=\"ORD Order\"><field name=\"id\"/></recordType>'}]}";

  private HostStore store;
  private AnnotationConfigApplicationContext context;

  /**
   * A fresh store and context for each test, so objects imported by one test never show up in
   * another. The context is closed in stop.
   */
  @BeforeEach
  void start() {
    store = HostStore.load(new StringReader(STATE));
    context = HostMain.startContext(store);
  }

  @AfterEach
  void stop() {
    context.close();
  }

  @Test
  void generatesNewAndUpdatedObjectsAndImportsThem() throws Exception {
    // The GROUP entry is NEW and is rendered from a create template. The RECORD_TYPE entry is
    // EXISTING_UPDATED and is transformed from its stored XML. That XML is passed as haulXml, with
    // its double quotes escaped so it fits inside the single-quoted Json string.
    TemplateRecipeMetadata recipe = TemplateRecipeMetadata.RECIPE_GSON.fromJson("{'id':'TEST','version':2,'bizModel':{"
        + "'GROUP':[{'recipeObjectId':'GROUP-0','version':2,'templateForCreate':'createObject.ftlx','objects':["
        + "{'templateObjectId':'g','uuid':'g-1','name':'ORD Users','objectStatus':'NEW','members':['a','b']}]}],"
        + "'RECORD_TYPE':[{'recipeObjectId':'RECORD_TYPE-0','version':2,'templateForUpdate':'updateObject.xsl',"
        + "'objects':[{'templateObjectId':'rt','uuid':'rt-1','name':'ORD Purchase Order','objectStatus':'EXISTING_UPDATED',"
        + "'haulXml':'" + store.findObject("rt-1").get().xml.replace("\"", "\\\"") + "'}]}]}}",
        TemplateRecipeMetadata.class);

    DesignObjectTemplateResult result = context.getBean(DesignObjectTemplateService.class).generateObjects(recipe, "app-1");

    assertTrue(result.isSuccess(), () -> String.valueOf(result.getErrors()));
    assertEquals(1, result.getImportedObjects().get(TemplateRecipe.ObjectType.GROUP).size());
    String groupXml = store.findObject("g-1").get().xml;
    // The members list is expected to come out as nested item elements, in the order given in the
    // recipe.
    assertTrue(groupXml.contains("name=\"ORD Users\"") && groupXml.contains("<members><item>a</item><item>b</item></members>"), groupXml);
    String recordTypeXml = store.findObject("rt-1").get().xml;
    // The record type is renamed while its existing field element stays, so the update works on
    // the stored XML rather than replacing it.
    assertTrue(recordTypeXml.contains("name=\"ORD Purchase Order\"") && recordTypeXml.contains("<field name=\"id\"/>"), recordTypeXml);
  }

  @Test
  void failedGenerationImportsNothing() throws Exception {
    // The create template named here does not exist, so generation has to fail.
    TemplateRecipeMetadata recipe = TemplateRecipeMetadata.RECIPE_GSON.fromJson("{'id':'TEST','version':2,'bizModel':{"
        + "'GROUP':[{'recipeObjectId':'GROUP-0','version':2,'templateForCreate':'missing.ftlx','objects':["
        + "{'templateObjectId':'g','uuid':'g-1','name':'ORD Users'}]}]}}", TemplateRecipeMetadata.class);

    DesignObjectTemplateResult result = context.getBean(DesignObjectTemplateService.class).generateObjects(recipe, "app-1");

    assertFalse(result.isSuccess());
    assertTrue(result.getErrors().get(0).getErrorMessage().contains("missing.ftlx"));
    // The group never reaches the store, so a failed generation leaves no partial import behind.
    assertFalse(store.findObject("g-1").isPresent());
  }

  @Test
  void unknownRecipeIdGivesNoRecipeError() {
    DesignObjectTemplateException error = assertThrows(DesignObjectTemplateException.class,
        () -> context.getBean(TemplateRecipeService.class).getInitialRecipeJson(request("NO_SUCH_RECIPE")));
    assertEquals(ObjectTemplateErrorCode.INITIAL_METADATA_NO_RECIPE, error.getObjectTemplateErrorCode());
  }

  @Test
  void watcherRegistersChangesAndDropsRecipeFiles() throws Exception {
    // The registry folder is resolved from the classpath, so the file written here lands in the
    // folder the running service reads.
    Path registry = Paths.get(Thread.currentThread().getContextClassLoader()
        .getResource("appian/design-object-templates/registry").toURI());
    Path recipeFile = registry.resolve("watched.json");
    TemplateRecipeService service = context.getBean(TemplateRecipeService.class);
    try {
      // Each step writes or removes the file and then polls, because the change is picked up while
      // the service runs. A valid template must render. A template that does not exist gives a
      // FreeMarker processing error. Deleting the file drops the recipe id.
      writeRegistryEntry(recipeFile, "recipes/createApplication.ftl");
      assertEquals(null, awaitRecipeError(service, null));
      writeRegistryEntry(recipeFile, "recipes/missing.ftl");
      assertEquals(ObjectTemplateErrorCode.FREEMARKER_PROCESS_TEMPLATE_ERROR,
          awaitRecipeError(service, ObjectTemplateErrorCode.FREEMARKER_PROCESS_TEMPLATE_ERROR));
      Files.delete(recipeFile);
      assertEquals(ObjectTemplateErrorCode.INITIAL_METADATA_NO_RECIPE,
          awaitRecipeError(service, ObjectTemplateErrorCode.INITIAL_METADATA_NO_RECIPE));
    } finally {
      // Removes the file even when an assertion fails, so later tests never see the WATCHED
      // recipe.
      Files.deleteIfExists(recipeFile);
    }
  }

  private static void writeRegistryEntry(Path file, String template) throws Exception {
    Files.write(file, ("{\"templateRecipeId\": {\"id\": \"WATCHED\", \"version\": 2}, \"initialRecipeTemplate\": \""
        + template + "\"}").getBytes(StandardCharsets.UTF_8));
  }

  /** Waits until rendering the recipe fails with the code, or, for a null code, succeeds. */
  private ObjectTemplateErrorCode awaitRecipeError(TemplateRecipeService service, ObjectTemplateErrorCode expected) throws Exception {
    // Starts at GENERIC_ERROR so the loop runs even when null is expected. Each pass sleeps 100 ms
    // before trying, for at most 100 passes, or about ten seconds. The last code seen is returned,
    // and the caller compares it with the expected one.
    ObjectTemplateErrorCode code = ObjectTemplateErrorCode.GENERIC_ERROR;
    for (int i = 0; i < 100 && code != expected; i++) {
      Thread.sleep(100);
      try {
        service.getInitialRecipeJson(request("WATCHED"));
        code = null;
      } catch (DesignObjectTemplateException e) {
        code = e.getObjectTemplateErrorCode();
      }
    }
    return code;
  }

  private TemplateRecipeRequest request(String recipeId) {
    // Every request asks for version 2 of the recipe for app-1, the application in STATE, with the
    // US locale and the UTC zone.
    return new TemplateRecipeRequest(new TemplateRecipeId(recipeId, 2),
        new TemplateApplication("app-1", "Orders", "ORD", "orders", "", true), null, null, "designer",
        context.getBean(TemplateRecipeTextResolver.class), Locale.US, null, ZoneId.of("UTC"), Collections.emptyMap());
  }
}
