package com.torneno.host;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.GenerateObjectsFromTemplateFacade;
import com.torneno.objecttemplates.ObjectTemplateTracingContext;
import com.torneno.objecttemplates.ObjectTemplatesCoreSpringConfig;
import com.torneno.objecttemplates.ObjectTemplatesInAeSpringConfig;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeProvider;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeServiceImpl;
import com.torneno.objecttemplates.recipeservice.views.ObjectGroupView;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the host program. It loads a host-state JSON file, starts the module's Spring
 * context beside the host's configuration, then reads one call a line from standard input: a
 * function or reaction name and its arguments as JSON (keyword arguments as an object, positional
 * ones as an array). It prints the value each call returns as one JSON line. Two calls play other
 * host modules: "generateObjectsFromTemplate" calls the module's generation facade and
 * "getObjectTemplatesRecipe" its record action recipe views.
 */
public final class HostMain {
  private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

  private final AnnotationConfigApplicationContext context;

  public HostMain(AnnotationConfigApplicationContext context) {
    this.context = context;
  }

  public static void main(String[] args) throws Exception {
    if (args.length != 1) {
      System.err.println("Usage: HostMain <host-state.json>");
      System.exit(2);
    }
    try (AnnotationConfigApplicationContext context = startContext(HostStore.load(Paths.get(args[0])))) {
      HostMain host = new HostMain(context);
      BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
      PrintStream out = new PrintStream(System.out, true, "UTF-8");
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        if (!line.isBlank() && !line.trim().startsWith("#")) {
          out.println(host.call(line.trim()));
        }
      }
    }
  }

  /**
   * Starts the context the host loads the module in, on the given host state.
   */
  public static AnnotationConfigApplicationContext startContext(HostStore hostStore) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getBeanFactory().registerSingleton("hostStore", hostStore);
    context.register(HostSpringConfig.class, ObjectTemplatesInAeSpringConfig.class, ObjectTemplatesCoreSpringConfig.class);
    context.refresh();
    return context;
  }

  /**
   * Runs one call line, "name arguments", and gives its result, or {"error": message}, as JSON.
   */
  public String call(String line) {
    int space = line.indexOf(' ');
    String name = space < 0 ? line : line.substring(0, space);
    String arguments = space < 0 ? "[]" : line.substring(space + 1).trim();
    try {
      JsonElement json = JsonParser.parseString(arguments);
      Object result = evaluate(name, json);
      return GSON.toJson(result instanceof Value ? HostValues.toJava((Value<?>) result) : result);
    } catch (Exception e) {
      return GSON.toJson(Map.of("error", String.valueOf(e.getMessage())));
    }
  }

  private Object evaluate(String name, JsonElement arguments) throws Exception {
    if ("generateObjectsFromTemplate".equals(name)) {
      return generateObjectsFromTemplate(arguments.getAsJsonObject());
    }
    if ("getObjectTemplatesRecipe".equals(name)) {
      return getObjectTemplatesRecipe(arguments.getAsJsonObject());
    }
    Value<?>[] values = toArguments(arguments);
    for (FunctionSupplier supplier : context.getBeansOfType(FunctionSupplier.class).values()) {
      for (Map.Entry<com.torneno.core.expr.Id, Function> entry : supplier.getFunctions().entrySet()) {
        if (entry.getKey().getName().equals(name)) {
          AppianScriptContext scriptContext = new AppianScriptContext(
              context.getBean(ServiceContextProvider.class).get().getLocale(), context.getBean(HostStore.class));
          return entry.getValue().eval(new EvalPath(name), values, scriptContext);
        }
      }
    }
    for (ReactionFunction reaction : context.getBeansOfType(ReactionFunction.class).values()) {
      if (reaction.getKey().equals(name)) {
        return reaction.activate(values);
      }
    }
    throw new IllegalArgumentException("Unknown function or reaction: " + name);
  }

  /**
   * As another host module would: {"recipeId": ..., "metadata": {...}, "additionalMetadata": {...},
   * "targetAppId": ...} gives the generation result.
   */
  @SuppressWarnings("unchecked")
  private DesignObjectTemplateResult generateObjectsFromTemplate(JsonObject arguments) throws Exception {
    String recipeId = arguments.get("recipeId").getAsString();
    JsonElement targetAppId = arguments.get("targetAppId");
    return context.getBean(GenerateObjectsFromTemplateFacade.class).generateObjects(new ObjectTemplateTracingContext(recipeId),
        recipeId, (ImmutableDictionary) HostValues.fromJson(arguments.get("metadata")).getValue(),
        (ImmutableDictionary) HostValues.fromJson(arguments.get("additionalMetadata")).getValue(),
        targetAppId == null || targetAppId.isJsonNull() ? null : targetAppId.getAsLong());
  }

  /**
   * As another host module would: {"recipeId": ..., "locale": ..., "objects": {type: [recipe
   * objects]}} gives the recipe's object groups with their texts in the locale.
   */
  private Map<String, Object> getObjectTemplatesRecipe(JsonObject arguments) {
    TemplateRecipeProvider recipe = ((TemplateRecipeServiceImpl) context.getBean(TemplateRecipeService.class))
        .getObjectTemplatesRecipe(arguments.get("recipeId").getAsString(),
            HostStore.toLocale(arguments.get("locale").getAsString()));
    if (recipe == null) {
      throw new IllegalArgumentException("There is no recipe view " + arguments.get("recipeId"));
    }
    Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> objects = new EnumMap<>(TemplateRecipe.ObjectType.class);
    arguments.getAsJsonObject("objects").entrySet().forEach(entry -> objects.put(TemplateRecipe.ObjectType.valueOf(entry.getKey()),
        GSON.fromJson(entry.getValue(), new TypeToken<List<Map<String, Object>>>() { }.getType())));
    recipe.addObjects(objects);
    ObjectGroupView view = (ObjectGroupView) recipe;
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("summaryTitle", view.getSummaryTitle());
    result.put("summaryObjectStatsInstructions", view.getSummaryObjectStatsInstructions());
    result.put("summaryCreateObjectsInstructions", view.getSummaryCreateObjectsInstructions());
    result.put("objectGroupInfos", view.getObjectGroupInfos());
    return result;
  }

  private static Value<?>[] toArguments(JsonElement arguments) {
    List<Value<?>> values = new ArrayList<>();
    if (arguments.isJsonObject()) {
      arguments.getAsJsonObject().entrySet().forEach(entry ->
          values.add(KeywordedFunctionHelper.keyword(entry.getKey(), HostValues.fromJson(entry.getValue()))));
    } else if (arguments.isJsonArray()) {
      arguments.getAsJsonArray().forEach(element -> values.add(HostValues.fromJson(element)));
    } else {
      values.add(HostValues.fromJson(arguments));
    }
    return values.toArray(new Value<?>[0]);
  }
}
