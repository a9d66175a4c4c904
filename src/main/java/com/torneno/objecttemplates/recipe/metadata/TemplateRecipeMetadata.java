/*
 * Holds a whole template recipe as Gson reads it: an id, three summary texts, a recipe version,
 * the UI model as an untyped list, and the business model. The recipe metadata map comes from the
 * business model, so getRecipeMetadata only works once TemplateBusinessModel.postProcess has
 * finished. RECIPE_GSON is the shared parser, built once during static initialization with a map
 * adapter, a list adapter and the post-processing type adapter factory. The static helpers read a
 * new object's metadata and a recipe object's id from any RecipeObject.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.utils.AbstractObjectTemplateTypeAdapter;
import com.torneno.objecttemplates.utils.ObjectTemplateListAdapter;
import com.torneno.objecttemplates.utils.ObjectTemplateMapAdapter;
import com.torneno.objecttemplates.utils.PostJsonAdapter;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Template object deserialized from the Json representation of the template, e.g.
 * <pre>
 * {
 *   "id": "BillingManagementRecipe",
 *   "summaryTitle": "Template Summary",
 *   "summaryObjectStatsInstructions": "Objects Created...",
 *   "summaryCreateObjectsInstructions": "To create the objects...",
 *   "version": 1,
 *   "uiModel": [
 *   ],
 *   "bizModel": {
 *   }
 * }
 * </pre>
 */
public class TemplateRecipeMetadata implements TemplateRecipe<TemplateRecipeObject> {

  /**
   * These three fields must stay declared above RECIPE_GSON: static fields are initialized in
   * textual order, and createJsonParser would otherwise read them while they are still null and
   * fail with a NullPointerException.
   */
  private static final AbstractObjectTemplateTypeAdapter JSON_MAP_DESERIALIZER = new ObjectTemplateMapAdapter();
  private static final AbstractObjectTemplateTypeAdapter JSON_LIST_DESERIALIZER = new ObjectTemplateListAdapter();
  private static final TypeAdapterFactory JSON_POST_FACTORY = new PostJsonAdapter.TemplateRecipeTypeAdapterFactory();

  /**
   * Gson instances are thread-safe, so this one parser can be shared by all callers.
   */
  public static final Gson RECIPE_GSON = createJsonParser();

  private static final String UI_MODEL_KEY = "uiModel";
  public static final String BIZ_MODEL_KEY = "bizModel";

  private static final String SUMMARY_TITLE_KEY = "summaryTitle";
  private static final String SUMMARY_STATS_NOTE_KEY = "summaryObjectStatsInstructions";
  private static final String SUMMARY_OBJECTS_NOTE_KEY = "summaryCreateObjectsInstructions";

  @SerializedName("id")
  private String id;

  @SerializedName(SUMMARY_TITLE_KEY)
  private String summaryTitle;

  @SerializedName(SUMMARY_STATS_NOTE_KEY)
  private String summaryObjectStatsInstructions;

  @SerializedName(SUMMARY_OBJECTS_NOTE_KEY)
  private String summaryCreateObjectsInstructions;

  /**
   * Stays 1 when the JSON has no version key, because Gson creates the object through its
   * no-argument constructor, which runs this initializer.
   */
  @SerializedName("version")
  private int recipeVersion = 1;

  /**
   * Kept as plain parsed values with no typed model; nothing in this class reads into it.
   */
  @SerializedName(UI_MODEL_KEY)
  private List<Object> uiModel;

  @SerializedName(BIZ_MODEL_KEY)
  private TemplateBusinessModel bizModel;

  /**
   * Recipe id.
   * @return {@link String}
   */
  @Override
  public final String getId() {
    return id;
  }

  public final void setId(String id) {
    this.id = id;
  }

  public final String getSummaryTitle() {
    return summaryTitle;
  }

  public final void setSummaryTitle(String summaryTitle) {
    this.summaryTitle = summaryTitle;
  }

  public final String getSummaryObjectStatsInstructions() {
    return summaryObjectStatsInstructions;
  }

  public final void setSummaryObjectStatsInstructions(String summaryObjectStatsInstructions) {
    this.summaryObjectStatsInstructions = summaryObjectStatsInstructions;
  }

  public final String getSummaryCreateObjectsInstructions() {
    return summaryCreateObjectsInstructions;
  }

  public final void setSummaryCreateObjectsInstructions(String summaryCreateObjectsInstructions) {
    this.summaryCreateObjectsInstructions = summaryCreateObjectsInstructions;
  }

  public final int getRecipeVersion() {
    return recipeVersion;
  }

  public final void setRecipeVersion(int recipeVersion) {
    this.recipeVersion = recipeVersion;
  }

  public TemplateBusinessModel getBusinessModel() {
    return bizModel;
  }

  public void setBusinessModel(TemplateBusinessModel bizModel) {
    this.bizModel = bizModel;
  }

  public List<Object> getUiModel() {
    return uiModel;
  }

  public void setUiModel(List<Object> uiModel) {
    this.uiModel = uiModel;
  }

  @Override
  public Map<ObjectType, List<TemplateRecipeObject>> getRecipeMetadata() throws DesignObjectTemplateException {
    // Null when the JSON had no bizModel key; otherwise this throws DesignObjectTemplateException
    // until the business model's postProcess has completed.
    return bizModel == null ? null : bizModel.getMetadata();
  }

  // utilities

  public static Map<String, Object> getNewObjectMetadata(RecipeObject recipeObject) {
    TemplateDesignObject newTemplateObject = recipeObject.getNewObject();
    // Null when the recipe object has no new design object.
    return newTemplateObject == null ? null : newTemplateObject.getMetadata();
  }

  public static String getRecipeObjectId(RecipeObject recipeObject) throws DesignObjectTemplateException {
    // TemplateRecipeObject supplies its own id; any other RecipeObject has the id read from the
    // "recipeObjectId" entry of its metadata map.
    if (recipeObject instanceof TemplateRecipeObject)
      return ((TemplateRecipeObject) recipeObject).getRecipeObjectId();
    else
      return TemplateRecipe.resolveStringField(recipeObject.getMetadata(), "recipeObjectId", true);
  }

  // creates top-level Gson parser

  private static Gson createJsonParser() {
    GsonBuilder gsonBuilder = new GsonBuilder();
    // registerTypeAdapter binds each adapter to the exact type returned by its getJsonType, so
    // fields declared with another type are not handled by it.
    gsonBuilder.registerTypeAdapter(JSON_MAP_DESERIALIZER.getJsonType(), JSON_MAP_DESERIALIZER);
    gsonBuilder.registerTypeAdapter(JSON_LIST_DESERIALIZER.getJsonType(), JSON_LIST_DESERIALIZER);
    gsonBuilder.registerTypeAdapterFactory(JSON_POST_FACTORY);
    return gsonBuilder.create();
  }
}
