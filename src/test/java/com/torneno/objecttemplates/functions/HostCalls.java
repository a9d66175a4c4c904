package com.torneno.objecttemplates.functions;

import com.torneno.host.HostMain;
import com.torneno.host.HostStore;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Paths;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The start as the tests drive it: the sample host state, the context the start builds, and one
 * call a line as the start reads them.
 */
final class HostCalls implements AutoCloseable {
  static final Gson GSON = new Gson();

  final HostStore store;
  final AnnotationConfigApplicationContext context;
  private final HostMain host;

  HostCalls() throws Exception {
    store = HostStore.load(Paths.get("stubs/sample/host-state.json"));
    context = HostMain.startContext(store);
    host = new HostMain(context);
  }

  /** The call's result as Json. */
  JsonElement call(String name, Object arguments) {
    return JsonParser.parseString(host.call(name + " " + GSON.toJson(arguments)));
  }

  /** The recipe that ot_createInitialTemplateRecipe gives for the recipe id on the record type. */
  JsonElement initialRecipe(String recipeId, String recordTypeUuid) {
    JsonElement text = call("ot_createInitialTemplateRecipe", GSON.fromJson("{'metaData': {'appId': 1, 'templateRecipeId': '"
        + recipeId + "', 'currentUsername': 'designer', 'version': 2}, 'targetObject': {'uuid': '" + recordTypeUuid
        + "'}, 'targetObjectType': 'RECORD_TYPE', 'additionalMetadata': {'recordTypeNameWithoutPrefix': 'Order'}}", Object.class));
    return JsonParser.parseString(text.getAsString());
  }

  @Override
  public void close() {
    context.close();
  }
}
