/*
 * Keeps the raw objects of a template's business model as one list of key-value maps per object
 * type, filled from the JSON keys named by the SerializedName annotations, and turns them into
 * TemplateRecipeObject entries. postProcess walks all twenty-one type lists, checks each entry's
 * recipe version and reads its template file keys, then stores one list per type in an EnumMap
 * that it builds anew on every run. getMetadata returns that map only once a postProcess run has
 * finished, so postProcess has to be called first. Both methods are synchronized on the instance
 * and share the map and the isInitialized flag. The static populateRecipeMetadataByType applies
 * the same per-entry rules to any collection and hands the list back without touching instance
 * state.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.utils.PostJsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Class constructed from the Json representation of the template:
 * <pre>
 *   "bizModel": {
 *      APPLICATION: [],
 *      CONNECTED_SYSTEM: [],
 *      CONSTANT: [],
 *      CONTENT_FREEFORM_RULE: [],
 *      DATASTORE: [],
 *      DATASTORE_ENTITY_CONSTANT: [],
 *      DATATYPE: [],
 *      DECISION: [],
 *      DOCUMENT_FOLDER: [],
 *      GROUP: [],
 *      INTEGRATION: [],
 *      INTERFACE: [],
 *      KNOWLEDGE_CENTER: [],
 *      PROCESS_MODEL: [],
 *      PROCESS_MODEL_FOLDER: [],
 *      RECORD_TYPE: [],
 *      RULE_FOLDER: [],
 *      SITE: [],
 *      TASK_REPORT: [],
 *      TEMPO_REPORT: [],
 *      WEB_API: []
 *   }
 * </pre>
 */

public class TemplateBusinessModel implements PostJsonAdapter {

  /**
   * Keys looked up in each object map for the names of its template files; a missing key yields
   * null, and a non-string value is passed on as its toString text.
   */
  public static final String REUSE_TEMPLATE_FILE_KEY = "templateForReuse";
  public static final String CREATE_TEMPLATE_FILE_KEY = "templateForCreate";
  public static final String UPDATE_TEMPLATE_FILE_KEY = "templateForUpdate";

  /**
   * Each list below holds one map per object of that type, in JSON order; Gson leaves the field
   * null when its key is absent, and postProcess treats a null list and an empty list alike by
   * adding no entry for the type.
   */
  @SerializedName("APPLICATION")
  private List<Map<String, Object>> applications;

  @SerializedName("GROUP")
  private List<Map<String, Object>> groups;

  @SerializedName("RULE_FOLDER")
  private List<Map<String, Object>> ruleFolders;

  @SerializedName("PROCESS_MODEL_FOLDER")
  private List<Map<String, Object>> procModelFolders;

  @SerializedName("DOCUMENT_FOLDER")
  private List<Map<String, Object>> documentFolders;

  @SerializedName("KNOWLEDGE_CENTER")
  private List<Map<String, Object>> knowledgeCenters;

  @SerializedName("DATATYPE")
  private List<Map<String, Object>> datatypes;

  @SerializedName("CONTENT_FREEFORM_RULE")
  private List<Map<String, Object>> expressionRules;

  @SerializedName("PROCESS_MODEL")
  private List<Map<String, Object>> procModels;

  @SerializedName("DATASTORE")
  private List<Map<String, Object>> dataStores;

  @SerializedName("DATASTORE_ENTITY_CONSTANT")
  private List<Map<String, Object>> dseConstants;

  @SerializedName("INTERFACE")
  private List<Map<String, Object>> interfaces;

  @SerializedName("WEB_API")
  private List<Map<String, Object>> webApis;

  @SerializedName("CONNECTED_SYSTEM")
  private List<Map<String, Object>> connectedSystems;

  @SerializedName("CONSTANT")
  private List<Map<String, Object>> constants;

  @SerializedName("INTEGRATION")
  private List<Map<String, Object>> integrations;

  @SerializedName("RECORD_TYPE")
  private List<Map<String, Object>> recordTypes;

  @SerializedName("SITE")
  private List<Map<String, Object>> sites;

  @SerializedName("TEMPO_REPORT")
  private List<Map<String, Object>> tempoReports;

  @SerializedName("TASK_REPORT")
  private List<Map<String, Object>> taskReports;

  @SerializedName("DECISION")
  private List<Map<String, Object>> decisions;

  /**
   * Transient, so Gson neither reads nor writes it; postProcess fills it with one key per type
   * that produced at least one recipe object, so a type with no objects has no key rather than an
   * empty list.
   */
  private transient Map<TemplateRecipe.ObjectType, List<TemplateRecipeObject>> recipeMetadata;
  /**
   * Set false at the start of postProcess and true only at its end, so a run that throws leaves it
   * false and getMetadata keeps refusing the partly filled map.
   */
  private transient volatile boolean isInitialized;

  public List<Map<String, Object>> getGroups() {
    return groups;
  }

  public void setGroups(List<Map<String, Object>> groups) {
    this.groups = groups;
  }

  public List<Map<String, Object>> getRuleFolders() {
    return ruleFolders;
  }

  public void setRuleFolders(List<Map<String, Object>> ruleFolders) {
    this.ruleFolders = ruleFolders;
  }

  public List<Map<String, Object>> getApplications() {
    return applications;
  }

  public void setApplications(List<Map<String, Object>> applications) {
    this.applications = applications;
  }

  public List<Map<String, Object>> getDatatypes() {
    return datatypes;
  }

  public List<Map<String, Object>> getProcModelFolders() {
    return procModelFolders;
  }

  public void setProcModelFolders(List<Map<String, Object>> procModelFolders) {
    this.procModelFolders = procModelFolders;
  }

  public List<Map<String, Object>> getDocumentFolders() {
    return documentFolders;
  }

  public void setDocumentFolders(List<Map<String, Object>> documentFolders) {
    this.documentFolders = documentFolders;
  }

  public List<Map<String, Object>> getKnowledgeCenters() {
    return knowledgeCenters;
  }

  public void setKnowledgeCenters(List<Map<String, Object>> knowledgeCenters) {
    this.knowledgeCenters = knowledgeCenters;
  }

  public List<Map<String, Object>> getExpressionRules() {
    return expressionRules;
  }

  public void setExpressionRules(List<Map<String, Object>> expressionRules) {
    this.expressionRules = expressionRules;
  }

  public List<Map<String, Object>> getProcModels() {
    return procModels;
  }

  public void setProcModels(List<Map<String, Object>> procModels) {
    this.procModels = procModels;
  }

  public List<Map<String, Object>> getIntegrations() {
    return integrations;
  }

  public void setIntegrations(List<Map<String, Object>> integrations) {
    this.integrations = integrations;
  }

  public List<Map<String, Object>> getInterfaces() {
    return interfaces;
  }

  public void setInterfaces(List<Map<String, Object>> interfaces) {
    this.interfaces = interfaces;
  }

  public List<Map<String, Object>> getDseConstants() {
    return dseConstants;
  }

  public void setDseConstants(List<Map<String, Object>> dseConstants) {
    this.dseConstants = dseConstants;
  }

  public List<Map<String, Object>> getDataStores() {
    return dataStores;
  }

  public void setDataStores(List<Map<String, Object>> dataStores) {
    this.dataStores = dataStores;
  }

  public void setDatatypes(List<Map<String, Object>> datatypes) {
    this.datatypes = datatypes;
  }

  public List<Map<String, Object>> getWebApis() {
    return webApis;
  }

  public void setWebApis(List<Map<String, Object>> webApis) {
    this.webApis = webApis;
  }

  public List<Map<String, Object>> getConnectedSystems() {
    return connectedSystems;
  }

  public void setConnectedSystems(List<Map<String, Object>> connectedSystems) {
    this.connectedSystems = connectedSystems;
  }

  public List<Map<String, Object>> getConstants() {
    return constants;
  }

  public void setConstants(List<Map<String, Object>> constants) {
    this.constants = constants;
  }

  public List<Map<String, Object>> getRecordTypes() {
    return recordTypes;
  }

  public void setRecordTypes(List<Map<String, Object>> recordTypes) {
    this.recordTypes = recordTypes;
  }

  public List<Map<String, Object>> getSites() { return sites; }

  public void setSites(List<Map<String, Object>> sites) {
    this.sites = sites;
  }

  public List<Map<String, Object>> getTempoReports() {
    return tempoReports;
  }

  public void setTempoReports(List<Map<String, Object>> tempoReports) {
    this.tempoReports = tempoReports;
  }

  public List<Map<String, Object>> getTaskReports() {
    return taskReports;
  }

  public void setTaskReports(List<Map<String, Object>> taskReports) {
    this.taskReports = taskReports;
  }

  public List<Map<String, Object>> getDecisions() {
    return decisions;
  }

  public void setDecisions(List<Map<String, Object>> decisions) {
    this.decisions = decisions;
  }

  /**
   * Returns the map itself from the last finished postProcess run, not a copy, so all callers
   * share it; before any run, or after a run that threw, it throws DesignObjectTemplateException
   * instead of returning null.
   */
  public synchronized Map<TemplateRecipe.ObjectType, List<TemplateRecipeObject>> getMetadata()
      throws DesignObjectTemplateException {

    if (isInitialized)
      return recipeMetadata;

    throw new DesignObjectTemplateException(
        ObjectTemplateErrorCode.INITIAL_METADATA_INITIALIZE_AFTER_DESERIALIZATION,
        "The business metadata was initialized after the deserialization from Json.");
  }

  /**
   * Runs every type through createRecipeMetadataByType; a DesignObjectTemplateException from any
   * type stops the run there, so the types after it are skipped and isInitialized stays false. A
   * repeated call rebuilds everything from the current lists, so changes made through the setters
   * show up only after a new run.
   */
  @Override
  public synchronized void postProcess() throws DesignObjectTemplateException {

    // A fresh map on every run, so a repeated call never merges with earlier results. Until the
    // run completes, getMetadata throws rather than hand out a partly filled map.
    isInitialized = false;
    recipeMetadata = new EnumMap<>(TemplateRecipe.ObjectType.class);

    // The order of these calls only decides which type's invalid entry is reported first: an
    // EnumMap iterates in enum declaration order, whatever order the keys were put in.
    createRecipeMetadataByType(recipeMetadata, getGroups(), TemplateRecipe.ObjectType.GROUP);
    createRecipeMetadataByType(recipeMetadata, getRuleFolders(),
        TemplateRecipe.ObjectType.RULE_FOLDER);

    createRecipeMetadataByType(recipeMetadata, getProcModelFolders(),
        TemplateRecipe.ObjectType.PROCESS_MODEL_FOLDER);

    createRecipeMetadataByType(recipeMetadata, getDocumentFolders(),
        TemplateRecipe.ObjectType.DOCUMENT_FOLDER);

    createRecipeMetadataByType(recipeMetadata, getKnowledgeCenters(),
        TemplateRecipe.ObjectType.KNOWLEDGE_CENTER);

    createRecipeMetadataByType(recipeMetadata, getApplications(),
        TemplateRecipe.ObjectType.APPLICATION);

    createRecipeMetadataByType(recipeMetadata, getDataStores(),
        TemplateRecipe.ObjectType.DATASTORE);

    createRecipeMetadataByType(recipeMetadata, getDseConstants(),
        TemplateRecipe.ObjectType.DATASTORE_ENTITY_CONSTANT);

    createRecipeMetadataByType(recipeMetadata, getInterfaces(),
        TemplateRecipe.ObjectType.INTERFACE);

    createRecipeMetadataByType(recipeMetadata, getProcModels(),
        TemplateRecipe.ObjectType.PROCESS_MODEL);

    createRecipeMetadataByType(recipeMetadata, getExpressionRules(),
        TemplateRecipe.ObjectType.CONTENT_FREEFORM_RULE);

    createRecipeMetadataByType(recipeMetadata, getDatatypes(), TemplateRecipe.ObjectType.DATATYPE);

    createRecipeMetadataByType(recipeMetadata, getWebApis(), TemplateRecipe.ObjectType.WEB_API);

    createRecipeMetadataByType(recipeMetadata, getConnectedSystems(),
        TemplateRecipe.ObjectType.CONNECTED_SYSTEM);

    createRecipeMetadataByType(recipeMetadata, getConstants(), TemplateRecipe.ObjectType.CONSTANT);

    createRecipeMetadataByType(recipeMetadata, getIntegrations(),
        TemplateRecipe.ObjectType.INTEGRATION);

    createRecipeMetadataByType(recipeMetadata, getRecordTypes(),
        TemplateRecipe.ObjectType.RECORD_TYPE);

    createRecipeMetadataByType(recipeMetadata, getSites(), TemplateRecipe.ObjectType.SITE);

    createRecipeMetadataByType(recipeMetadata, getTempoReports(),
        TemplateRecipe.ObjectType.TEMPO_REPORT);

    createRecipeMetadataByType(recipeMetadata, getTaskReports(),
        TemplateRecipe.ObjectType.TASK_REPORT);

    createRecipeMetadataByType(recipeMetadata, getDecisions(), TemplateRecipe.ObjectType.DECISION);

    // Set last, after all twenty-one types have been handled, which is what lets getMetadata tell
    // a finished map from a partial one.
    isInitialized = true;
  }

  /**
   * Recipe object metadata instances have the recipe metadata version defined by the "version"
   * metadata key and optionally the recipe template file keys {@link #CREATE_TEMPLATE_FILE_KEY},
   * {@link #UPDATE_TEMPLATE_FILE_KEY} and {@link #REUSE_TEMPLATE_FILE_KEY}.
   */
  public static List<TemplateRecipeObject> populateRecipeMetadataByType(
      TemplateRecipe.ObjectType objectType,
      Collection<Map<String, Object>> metadataObjects) throws DesignObjectTemplateException {
    // Unlike createRecipeMetadataByType, this returns the list and stores nothing. Null or empty
    // input gives the immutable shared empty list, while any other input gives a new ArrayList,
    // which can itself be empty when every entry is null or empty.
    if (metadataObjects == null || metadataObjects.isEmpty()) return Collections.emptyList();

    List<TemplateRecipeObject> objectsMetadata = new ArrayList<>();
    for (Map<String, Object> metadataObject : metadataObjects) {
      // Null and empty entries are skipped silently rather than rejected.
      if (metadataObject == null || metadataObject.isEmpty()) continue;
      // A missing version falls back to ORIGINAL_RECIPE_VERSION, which the check below rejects, so
      // every entry must state a version above it: an entry with no version key, or with a version
      // equal to ORIGINAL_RECIPE_VERSION, throws, while ORIGINAL_RECIPE_VERSION + 1 passes.
      int templateVersion = TemplateRecipe.resolveIntField(metadataObject,
          "version", RecipeObject.ORIGINAL_RECIPE_VERSION);
      boolean isReplaceable = isReplaceable(metadataObject);
      // The first rejected entry throws at once, and the objects already built for this collection
      // are dropped with it.
      if (templateVersion <= RecipeObject.ORIGINAL_RECIPE_VERSION) {
        throw new DesignObjectTemplateException(ObjectTemplateErrorCode.
            METADATA_INVALID_RECIPE_VERSION,
            "The update of the version " + templateVersion + " recipe metadata is not supported.");
      }
      // The object receives the entry's map instance as it is here, together with the three file
      // names, each of which is null when its key is absent.
      objectsMetadata.add(new TemplateRecipeObject(
          objectType,
          getStringValueInMetadata(metadataObject, CREATE_TEMPLATE_FILE_KEY),
          getStringValueInMetadata(metadataObject, UPDATE_TEMPLATE_FILE_KEY),
          getStringValueInMetadata(metadataObject, REUSE_TEMPLATE_FILE_KEY),
          metadataObject,
          templateVersion, isReplaceable));
    }
    return objectsMetadata;
  }

  /**
   * Builds the recipe objects of the given type and stores them in the recipe metadata map
   * when there is at least one.
   */
  private void createRecipeMetadataByType(
      Map<TemplateRecipe.ObjectType, List<TemplateRecipeObject>> recipeMetadata,
      Collection<Map<String, Object>> metadataObjects,
      TemplateRecipe.ObjectType objectType) throws DesignObjectTemplateException {
    // A null or empty list for a type adds no key, so the map never holds an entry for a type that
    // was absent from the JSON.
    if (metadataObjects == null || metadataObjects.isEmpty()) return;

    List<TemplateRecipeObject> objectsMetadata = new ArrayList<>();
    for (Map<String, Object> metadataObject : metadataObjects) {
      if (metadataObject == null || metadataObject.isEmpty()) continue;

      // Same version rules as populateRecipeMetadataByType: a missing version defaults to
      // ORIGINAL_RECIPE_VERSION, and any value at or below it throws, which aborts the whole
      // postProcess run.
      int templateVersion = TemplateRecipe.resolveIntField(metadataObject,
          "version", RecipeObject.ORIGINAL_RECIPE_VERSION);
      boolean isReplaceable = isReplaceable(metadataObject);
      if (templateVersion <= RecipeObject.ORIGINAL_RECIPE_VERSION) {
        throw new DesignObjectTemplateException(ObjectTemplateErrorCode.
            METADATA_INVALID_RECIPE_VERSION,
            "The update of the version " + templateVersion + " recipe metadata is not supported.");
      }
      objectsMetadata.add(new TemplateRecipeObject(objectType,
          getStringValueInMetadata(metadataObject, CREATE_TEMPLATE_FILE_KEY),
          getStringValueInMetadata(metadataObject, UPDATE_TEMPLATE_FILE_KEY),
          getStringValueInMetadata(metadataObject, REUSE_TEMPLATE_FILE_KEY),
          metadataObject,
          templateVersion, isReplaceable));
    }
    // A list whose entries were all null or empty ends up empty and is not stored, so callers that
    // look up a type with get must handle null.
    if (!objectsMetadata.isEmpty()) {
      recipeMetadata.put(objectType, objectsMetadata);
    }
  }

  /**
   * Only an actual Boolean counts; a missing key, a string such as "true", or a number all give
   * false.
   */
  private static boolean isReplaceable(Map<String, Object> metadata) {
    Object boolObject = metadata.get("replaceable");
    return boolObject instanceof Boolean ? (boolean) boolObject : false;
  }

  /**
   * Returns null for a missing key or a null value, and otherwise the value's toString text, so a
   * non-string value is accepted rather than rejected.
   */
  private static String getStringValueInMetadata(Map<String, Object> metadata, String key) {
    Object valueObj = metadata.get(key);
    return valueObj == null ? null : valueObj.toString();
  }
}
