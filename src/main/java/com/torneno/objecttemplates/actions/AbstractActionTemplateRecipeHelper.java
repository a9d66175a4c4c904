/*
 * Builds the metadata that describes the design objects a record-type template action creates:
 * first an initial recipe inferred from objects already in the application, then the full
 * per-object metadata from a submitted recipe. The initial recipe is built by suggesting default
 * groups and previously used folders, running one OR-combined query for existing objects, and
 * letting each helper in a fixed list add entries to a shared recipe map. The full metadata is
 * built into one map keyed by object type, and each step reads the entries earlier steps wrote, so
 * the call order is datatype, groups, folders, data store, entity constant, interface, expression
 * rules, then process model. A shared group holder carries the admin and user group metadata from
 * the group step to the process model step.
 */
package com.torneno.objecttemplates.actions;

import com.torneno.applications.DefaultApplicationObject;
import com.torneno.applications.DefaultApplicationObjects;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.GenericQuery;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.selector.SelectContents;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.core.AbstractInferredObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.ObjectTemplateMetadataHelper;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.RecipeObjectMap.RecipeObjectEntry;
import com.torneno.objecttemplates.datastore.DataStoreEntityConstantTemplateHelper;
import com.torneno.objecttemplates.datastore.DataStoreTemplateHelper;
import com.torneno.objecttemplates.datatype.DatatypeTemplateHelper;
import com.torneno.objecttemplates.expressionrules.DisplayNameExpressionRuleTemplateHelper;
import com.torneno.objecttemplates.expressionrules.QueryRecordExpressionRuleTemplateHelper;
import com.torneno.objecttemplates.folder.PMFolderTemplateHelper;
import com.torneno.objecttemplates.folder.RuleFolderTemplateHelper;
import com.torneno.objecttemplates.group.GroupTemplateHelper;
import com.torneno.objecttemplates.group.GroupTemplateHelper.GroupType;
import com.torneno.objecttemplates.group.SecurityGroupTemplateHolder;
import com.torneno.objecttemplates.interfaces.InterfaceForDeleteConfirmationTemplateHelper;
import com.torneno.objecttemplates.interfaces.InterfaceTemplateHelper;
import com.torneno.objecttemplates.processmodels.ProcessModelTemplateHelper;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType;
import com.torneno.objecttemplates.rolemap.ProcessModelRoleMapTemplateHelper;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.type.AppianTypeLong;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Abstract base for record-type template actions; subclasses can change the interface and
 * query-rule steps by overriding the two protected hooks, and can reach the package-visible helper
 * fields from the same package.
 */
public abstract class AbstractActionTemplateRecipeHelper {

  /**
   * Runs the object queries for both the inference query and the application default objects.
   */
  private final DesignObjectTemplateAgent designObjectTemplateAgent;
  private final DatatypeTemplateHelper datatypeTemplateHelper;
  private final DataStoreTemplateHelper dataStoreTemplateHelper;
  /**
   * Admin and user group helpers are two instances of the same class that differ only by
   * GroupType; the admin instance also performs the group membership check on inferred groups.
   */
  private final GroupTemplateHelper adminGroupTemplateHelper;
  private final GroupTemplateHelper userGroupTemplateHelper;
  private final PMFolderTemplateHelper pmFolderTemplateHelper;
  private final RuleFolderTemplateHelper ruleFolderTemplateHelper;
  private final DataStoreEntityConstantTemplateHelper dseConstantTemplateHelper;
  private final ProcessModelTemplateHelper processModelTemplateHelper;
  final InterfaceTemplateHelper interfaceTemplateHelper;
  final InterfaceForDeleteConfirmationTemplateHelper interfaceForDeleteConfirmationTemplateHelper;
  final QueryRecordExpressionRuleTemplateHelper queryRecordTypeTemplateHelper;
  final DisplayNameExpressionRuleTemplateHelper processDisplayNameRuleTemplateHelper;
  /**
   * Holds nine helpers shared by populateInitialRecipe and queryExistingObjectMetadata; the
   * interface, query-record rule and delete-confirmation interface helpers are not in it, so they
   * add no initial recipe entries and no inference criteria.
   */
  List<ObjectTemplateMetadataHelper<?>> allObjectTemplateHelpers;

  /**
   * Only the datatype and data store helpers are passed in; the group helpers share the given
   * group service, and every other helper is created here with no arguments.
   */
  protected AbstractActionTemplateRecipeHelper(
      final DesignObjectTemplateAgent designObjectTemplateAgent,
      final DatatypeTemplateHelper datatypeTemplateHelper,
      final DataStoreTemplateHelper dataStoreTemplateHelper,
      final GroupServiceHelper groupServiceHelper) {
    this.designObjectTemplateAgent = designObjectTemplateAgent;
    this.datatypeTemplateHelper = datatypeTemplateHelper;
    this.dataStoreTemplateHelper = dataStoreTemplateHelper;
    adminGroupTemplateHelper = new GroupTemplateHelper(groupServiceHelper, GroupType.ADMIN);
    userGroupTemplateHelper = new GroupTemplateHelper(groupServiceHelper, GroupType.USER);
    pmFolderTemplateHelper = new PMFolderTemplateHelper();
    ruleFolderTemplateHelper = new RuleFolderTemplateHelper();
    dseConstantTemplateHelper = new DataStoreEntityConstantTemplateHelper();
    interfaceTemplateHelper = new InterfaceTemplateHelper();
    processModelTemplateHelper = new ProcessModelTemplateHelper();
    processDisplayNameRuleTemplateHelper = new DisplayNameExpressionRuleTemplateHelper();
    queryRecordTypeTemplateHelper = new QueryRecordExpressionRuleTemplateHelper();
    interfaceForDeleteConfirmationTemplateHelper = new InterfaceForDeleteConfirmationTemplateHelper();

    // The order of this list matters: each helper builds its initial recipe from the recipe map entries
    // added by the helpers before it
    this.allObjectTemplateHelpers = Lists.newArrayList(datatypeTemplateHelper, dataStoreTemplateHelper,
        dseConstantTemplateHelper, adminGroupTemplateHelper, userGroupTemplateHelper, pmFolderTemplateHelper,
        ruleFolderTemplateHelper, processModelTemplateHelper, processDisplayNameRuleTemplateHelper);

  }

  /**
   * Populates an initial recipe map using metadata queried for existing objects in the application.
   * 
   * @param actionContext the context for the template action
   * @param lastUsedParentFolderMap a map for the previous subfolder used
   * @return a map of recipe objects of key-type list-values pair to be used in a TemplateRecipe
   */
  public Map<ObjectType, List<Map<String, Object>>> populateInitialRecipe(final ActionContext actionContext,
      final Map<String, Value> lastUsedParentFolderMap) {
    // Default groups and previously used folders
    final Map<String, IdAndUuid> suggestedObjects =
        createSuggestedObjects(actionContext.getApplicationId(), lastUsedParentFolderMap);
    // Result is keyed by type id; an empty map, not null, is passed on when nothing is found.
    final Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectMetadata =
        queryExistingObjectMetadata(actionContext, suggestedObjects);
    // The same map is passed to each helper and also receives its output, so a helper can read
    // everything the earlier helpers put.
    final RecipeObjectMap recipeMap = RecipeObjectMap.createEmpty();

    allObjectTemplateHelpers.forEach(helper -> {
      recipeMap.put(helper.getInitialRecipe(actionContext, existingObjectMetadata, suggestedObjects, recipeMap));
    });

    // Converts the accumulated entries into the ObjectType-to-property-list form a TemplateRecipe
    // uses.
    return recipeMap.toMap();
  }

  /**
   * Helper method to the main "populateMetaData" method. Provides a
   * String JSON variation of the recipe object map.
   * 
   * @param actionContext the context for the template action.
   * @param recordType the objects to base the new design objects on.
   * @param templateRecipeJson the recipe map in string JSON format to be parsed.
   * @return a map of recipe objects to be used in a TemplateRecipe.
   * @throws DesignObjectMetadataHelperException
   */
  public Map<ObjectType, List<Map<String, Object>>> populateMetaDataFromJson(final ActionContext actionContext,
      final RecordTypeDefinition recordType, final String templateRecipeJson)
          throws DesignObjectMetadataHelperException {

    RecipeObjectMap recipeMap;

    try {
      // Any JSON parse failure is rethrown as DesignObjectMetadataHelperException with the
      // original exception as cause, so callers handle one checked type.
      recipeMap = RecipeObjectMap.fromJson(templateRecipeJson);
    } catch (JsonProcessingException e) {
      throw new DesignObjectMetadataHelperException("Recipe map JSON unable to be parsed", e);
    }

    return populateMetaData(actionContext, recordType, recipeMap);
  }

  /**
   * Calls helpers to fill out all of their metadata properties and return
   * a map containing all of the ObjectType-metadata entries.
   *
   * @param actionContext the context for the template action
   * @param recordType the type definition being used to create the design objects
   * @param recipeMap the recipe objects from a user submitted template recipe
   * @return a map of recipe objects to be used in a TemplateRecipe
   * @throws DesignObjectMetadataHelperException
   */
  public Map<ObjectType, List<Map<String, Object>>> populateMetaData(final ActionContext actionContext,
      final RecordTypeDefinition recordType, final RecipeObjectMap recipeMap)
          throws DesignObjectMetadataHelperException {
    // Runs before any helper so a missing context, record type or required name stops the work
    // before any metadata is built.
    this.validateParameters(actionContext, recordType);

    // Filled in place by the steps below; later steps fetch earlier results with get(type).get(0),
    // so a step run before its inputs exist fails with a NullPointerException.
    final Map<ObjectType, List<Map<String, Object>>> templateMetaData = new HashMap<>();
    // Set during the group step and read by addProcessModel, which needs both groups under the
    // keys adminGroups and memberUsers.
    final SecurityGroupTemplateHolder securityGroupTemplateHolder = new SecurityGroupTemplateHolder();

    // New Group objects are created based off the metadata from RecipeMap groups.
    // Additionally add any new rule folders.
    // DataStore must be created after groups are created so that the readers and admins value is set.
    final Collection<Map<String, Object>> datatypes = addDatatype(actionContext, templateMetaData, recordType,
        recipeMap);

    // This workflow must be sequential
    addNewGroupsAndDependentFolders(actionContext, templateMetaData, securityGroupTemplateHolder, recordType, datatypes,
        recipeMap);
    // Needs the DATATYPE and RULE_FOLDER entries, so it must follow the group and folder step.
    addInterface(actionContext, templateMetaData, recipeMap);

    // Add expression rules
    addNewExpressionRules(actionContext, templateMetaData, recipeMap);

    // Runs last because it reads the group holder and the PROCESS_MODEL_FOLDER, DATATYPE,
    // INTERFACE, DATASTORE_ENTITY_CONSTANT and CONTENT_FREEFORM_RULE entries.
    addProcessModel(actionContext, securityGroupTemplateHolder, templateMetaData, recipeMap);
    return templateMetaData;
  }

  /**
   * Overridable step; passes the rule folder uuid plus the datatype's name, namespace and fields
   * to the interface helper and stores one INTERFACE entry.
   */
  protected void addInterface(final ActionContext actionContext,
      final Map<ObjectType, List<Map<String, Object>>> templateMetaData, final RecipeObjectMap recipeMap)
          throws DesignObjectMetadataHelperException {

    final Map<String, Object> interfaceHelperMap = new HashMap<String, Object>();
    // Each of these entries is a one-element list, so index 0 is the only object of that type.
    final Map<String, Object> datatypeInfo = templateMetaData.get(ObjectType.DATATYPE).get(0);
    final Map<String, Object> ruleFolderInfo = templateMetaData.get(ObjectType.RULE_FOLDER).get(0);

    interfaceHelperMap.put("ruleFolderUuid", ruleFolderInfo.get("uuid"));
    interfaceHelperMap.put("cdtName", datatypeInfo.get("name"));
    interfaceHelperMap.put("namespace", datatypeInfo.get("typeNamespace"));
    interfaceHelperMap.put("fields", datatypeInfo.get("fields"));

    templateMetaData.put(ObjectType.INTERFACE, Collections.singletonList(
        interfaceTemplateHelper.getTemplateMetadata(actionContext, recipeMap, interfaceHelperMap)));
  }

  /**
   * Queries for all uuids for existing suggested design objects. Processes the query results and creates a
   * map that will be then used as an additional parameter map for each template helper method called for
   * initial recipe creation.
   * 
   * @param actionContext the context for the template action.
   * @param suggestedObjects suggested design objects to query
   * @return a map keyed on the object type and value of a list of inferred objects and their properties
   */
  Map<Long, List<Map<ObjectPropertyName, Object>>> queryExistingObjectMetadata(final ActionContext actionContext,
      final Map<String, IdAndUuid> suggestedObjects) {

    // Collects one criterion per inferring helper; all are OR-combined into a single query below
    // instead of one query per helper.
    final List<Criteria> inferenceCriteria = new ArrayList<>();
    // UUID, ID and TYPE_ID are always selected because processInferenceResults groups rows by
    // TYPE_ID and reads UUID for the group check, whatever the helpers ask for.
    final Set<ObjectPropertyName> propertySelection =
        Sets.newHashSet(ObjectPropertyName.UUID, ObjectPropertyName.ID, ObjectPropertyName.TYPE_ID);

    this.allObjectTemplateHelpers.forEach((helper) -> {
      // Only helpers that extend AbstractInferredObjectTemplateHelper contribute; the rest still
      // get the resulting map in populateInitialRecipe.
      if (helper instanceof AbstractInferredObjectTemplateHelper<?>) {
        final AbstractInferredObjectTemplateHelper<?> inferringHelper = (AbstractInferredObjectTemplateHelper<?>) helper;
        inferenceCriteria.add((inferringHelper.getInferenceQuery(actionContext, suggestedObjects)));
        propertySelection.addAll(inferringHelper.getObjectPropertySelection());
      }
    });

    // The query is scoped to objects in the current application through the APPLICATION selector
    // on its id.
    final AppianObjectListFacade inferenceList = designObjectTemplateAgent.queryAppianObjects(
        GenericQuery.GenericBuilder.LogicalOp.or(inferenceCriteria),
        new SelectContents(AppianTypeLong.APPLICATION, actionContext.getApplicationId()),
        propertySelection.toArray(new ObjectPropertyName[0]));

    // Both a null result and an empty list yield an immutable empty map, so helpers never receive
    // null.
    if (null == inferenceList || inferenceList.size() == 0) {
      return ImmutableMap.of();
    }

    return processInferenceResults(actionContext, propertySelection, inferenceList);
  }

  private Map<Long, List<Map<ObjectPropertyName, Object>>> processInferenceResults(final ActionContext actionContext,
      final Set<ObjectPropertyName> propertySelection, final AppianObjectListFacade inferenceList) {
    // Sized by the row count as a capacity hint; the number of distinct type ids is at most that.
    final Map<Long, List<Map<ObjectPropertyName, Object>>> typeToInferredMap = new HashMap<>(inferenceList.size());

    for (final Dictionary dict : inferenceList.getDictionaries()) {
      // The type id comes back as an Integer and is widened to Long to match the map key; a value
      // of any other class fails the cast.
      final Long typeId = Long.valueOf(
          (Integer) dict.getValue(ObjectPropertyName.TYPE_ID.getParameterName()).getRuntimeValue().getValue());

      // only add group results for groups the user is a member of, unless the user is an admin
      
      if(actionContext.getIsCurrentUserAdmin() || typeId.longValue() != AppianTypeLong.GROUP.longValue() || adminGroupTemplateHelper.isMemberOfGroup(
          actionContext.getCurrentUserName(),
          dict.getValue(ObjectPropertyName.UUID.getParameterName()).toString())){
        
      // getOrDefault does not store the new list, which is why the list is put back into the map
      // after the row is added.
      final List<Map<ObjectPropertyName, Object>> inferredForType =
          typeToInferredMap.getOrDefault(typeId, new ArrayList<>());

      final ImmutableMap.Builder<ObjectPropertyName, Object> propertyBuilder = ImmutableMap.builder();

      // Null values are skipped because Guava's ImmutableMap.Builder rejects null values; a row
      // without a value for a property simply lacks that key.
      propertySelection.forEach(property -> {
        final Value propertyValue = dict.getValue(property.getParameterName()).getRuntimeValue();
        if (!propertyValue.isNull()) {
          propertyBuilder.put(property, propertyValue.getValue());
        }
      });

      inferredForType.add(propertyBuilder.build());
      typeToInferredMap.put(typeId, inferredForType);
      }
    }

    return typeToInferredMap;
  }

  /**
   * Checks that the actionContext and recordType are present and valid
   *
   * @param actionContext
   * @param recordType
   * @throws DesignObjectMetadataHelperException
   */
  void validateParameters(final ActionContext actionContext, final RecordTypeDefinition recordType)
      throws DesignObjectMetadataHelperException {
    // Nulls are checked first so the getter calls below cannot fail on a missing context.
    if (null == actionContext || null == recordType) {
      throw new DesignObjectMetadataHelperException(
          this.getClass().getSimpleName() + " requires ActionContext and RecordTypeDefinition in order to populate the recipe metadata.");
    }

    // StringUtils.isEmpty treats both null and "" as missing, but a blank value such as " "
    // passes; the checks run in order and the first failure is the one reported.
    if (StringUtils.isEmpty(actionContext.getRecipeTargetName())) {
      throw new DesignObjectMetadataHelperException(this.getClass().getSimpleName() + " requires the target name.");
    }

    if (StringUtils.isEmpty(actionContext.getRecipeTargetPluralName())) {
      throw new DesignObjectMetadataHelperException(
          this.getClass().getSimpleName() + " requires the target plural name.");
    }

    if (StringUtils.isEmpty(actionContext.getApplicationName())) {
      throw new DesignObjectMetadataHelperException(this.getClass().getSimpleName() + " requires the Application name.");
    }
  }

  /**
   * Produces the GROUP, RULE_FOLDER, PROCESS_MODEL_FOLDER, DATASTORE and DATASTORE_ENTITY_CONSTANT
   * entries; the admin group is built first because the user group helper receives the admin group
   * uuid.
   */
  private void addNewGroupsAndDependentFolders(final ActionContext actionContext,
      final Map<ObjectType, List<Map<String, Object>>> templateMetaData,
      final SecurityGroupTemplateHolder securityGroupTemplateHolder, final RecordTypeDefinition recordType,
      final Collection<Map<String, Object>> datatypes, final RecipeObjectMap recipeMap)
          throws DesignObjectMetadataHelperException {

    final Map<String, Object> adminGroupMetadata = adminGroupTemplateHelper.getTemplateMetadata(actionContext,
        recipeMap,
        null);

    // Stored in the shared holder for addProcessModel.
    securityGroupTemplateHolder.setGroups("adminGroups", adminGroupMetadata);

    // toString assumes the admin group metadata always carries a uuid.
    final String adminGroupUuid = adminGroupMetadata.get("uuid")
        .toString();

    final Map<String, Object> userHelperMap = ImmutableMap.of("adminGroupUuid", adminGroupUuid);
    final Map<String, Object> userGroupMetadata = userGroupTemplateHelper.getTemplateMetadata(actionContext, recipeMap,
        userHelperMap);

    securityGroupTemplateHolder.setGroups("memberUsers", userGroupMetadata);

    final String userGroupUuid = userGroupMetadata.get("uuid")
        .toString();

    // When both helpers resolve to the same group, for example both returning uuid "g1", only one
    // GROUP entry is stored; otherwise both are stored, user group first and admin group second.
    if (userGroupUuid.equals(adminGroupUuid)) {
      templateMetaData.put(ObjectType.GROUP, Collections.singletonList(adminGroupMetadata));
    } else {
      templateMetaData.put(ObjectType.GROUP, Arrays.asList(userGroupMetadata, adminGroupMetadata));
    }
    // Folders go in before the data store and the entity constant because
    // addDataStoreEntityConstant reads the RULE_FOLDER and DATASTORE entries from this map.
    templateMetaData.put(ObjectType.RULE_FOLDER, addNewRuleFolders(actionContext, adminGroupUuid, userGroupUuid, recipeMap));
    templateMetaData.put(ObjectType.PROCESS_MODEL_FOLDER, addPMFolder(actionContext, adminGroupUuid, userGroupUuid, recipeMap));

    templateMetaData.put(ObjectType.DATASTORE,
        addDataStore(actionContext, recordType, datatypes, adminGroupUuid, userGroupUuid, recipeMap));
    // Must follow the DATASTORE put, since the constant takes the data store uuid from
    // templateMetaData.
    templateMetaData.put(ObjectType.DATASTORE_ENTITY_CONSTANT,
        addDataStoreEntityConstant(actionContext, datatypes, templateMetaData, recipeMap));
  }

  /**
   * Builds the CONTENT_FREEFORM_RULE list with the display-name rule first, then whatever the
   * overridable query-rule hook appends.
   */
  private void addNewExpressionRules(final ActionContext actionContext,
      final Map<ObjectType, List<Map<String, Object>>> templateMetaData, final RecipeObjectMap recipeMap)
          throws DesignObjectMetadataHelperException {

    final List<Map<String, Object>> ruleMetadataList = new ArrayList<>();
    ruleMetadataList.add(addProcessDisplayNameExpressionRule(actionContext, templateMetaData, recipeMap));
    addQueryExpressionRule(ruleMetadataList, actionContext, templateMetaData, recipeMap);
    templateMetaData.put(ObjectType.CONTENT_FREEFORM_RULE, ruleMetadataList);
  }

  /**
   * Hook that appends the query-record rule; an override decides which rules, if any, follow the
   * display-name rule.
   */
  protected void addQueryExpressionRule(final Collection<Map<String, Object>> ruleMetadataList,
      final ActionContext actionContext, final Map<ObjectType, List<Map<String, Object>>> templateMetaData,
      final RecipeObjectMap recipeMap) throws DesignObjectMetadataHelperException {
    ruleMetadataList.add(addQueryRecordTypeExpressionRule(actionContext, templateMetaData, recipeMap));
  }

  private Map<String, Object> addQueryRecordTypeExpressionRule(final ActionContext actionContext,
      final Map<ObjectType, List<Map<String, Object>>> templateMetaData, final RecipeObjectMap recipeMap)
          throws DesignObjectMetadataHelperException {

    final Map<String, Object> ruleHelperMap = new HashMap<>();

    // Needs the rule folder, datatype and entity constant entries, so this can only run after the
    // group and folder step.
    final Map<String, Object> ruleFolderInfo = templateMetaData.get(ObjectType.RULE_FOLDER).get(0);
    final Map<String, Object> datatypeInfo = templateMetaData.get(ObjectType.DATATYPE).get(0);
    final Map<String, Object> dataStoreEntityConstant = templateMetaData.get(ObjectType.DATASTORE_ENTITY_CONSTANT)
        .get(0);

    ruleHelperMap.put("ruleFolderUuid", ruleFolderInfo.get("uuid"));
    ruleHelperMap.put("dataStoreEntityConstantUuid", dataStoreEntityConstant.get("uuid"));
    // The datatype type is passed as a string, so a missing type fails here.
    ruleHelperMap.put("dataTypeType", datatypeInfo.get("type")
        .toString());

    return queryRecordTypeTemplateHelper.getTemplateMetadata(actionContext, recipeMap, ruleHelperMap);
  }

  private Map<String, Object> addProcessDisplayNameExpressionRule(final ActionContext actionContext,
      final Map<ObjectType, List<Map<String, Object>>> templateMetaData, final RecipeObjectMap recipeMap)
          throws DesignObjectMetadataHelperException {

    final Map<String, Object> ruleHelperMap = new HashMap<>();

    final Map<String, Object> ruleFolderInfo = templateMetaData.get(ObjectType.RULE_FOLDER).get(0);
    final Map<String, Object> datatypeInfo = templateMetaData.get(ObjectType.DATATYPE).get(0);

    ruleHelperMap.put("ruleFolderUuid", ruleFolderInfo.get("uuid"));
    ruleHelperMap.put("dataTypeType", datatypeInfo.get("type")
        .toString());
    ruleHelperMap.put("cdtName", datatypeInfo.get("name"));
    ruleHelperMap.put("namespace", datatypeInfo.get("typeNamespace"));
    // Also passes the whole datatype metadata under the enum constant's string form, the same key
    // style the process model helper map uses.
    ruleHelperMap.put(String.valueOf(ObjectType.DATATYPE), datatypeInfo);

    return processDisplayNameRuleTemplateHelper.getTemplateMetadata(actionContext, recipeMap, ruleHelperMap);
  }

  private List<Map<String, Object>> addPMFolder(final ActionContext actionContext, final String adminGroupUuid,
      final String userGroupUuid, final RecipeObjectMap recipeMap) throws DesignObjectMetadataHelperException {

    // The admin group becomes the folder's admin owner and the user group its viewer.
    final Map<String, String> helperMap = ImmutableMap.of("adminOwnerGroups", adminGroupUuid, "viewerGroups",
        userGroupUuid);
    final Map<String, Object> pmFolderMetadata = pmFolderTemplateHelper.getTemplateMetadata(actionContext, recipeMap,
        helperMap);

    return Collections.singletonList(pmFolderMetadata);
  }

  private List<Map<String, Object>> addNewRuleFolders(final ActionContext actionContext, final String adminGroupUuid,
      final String userGroupUuid, final RecipeObjectMap recipeMap) throws DesignObjectMetadataHelperException {

    // The user group becomes the rule folder's reader group and the admin group its administrator
    // group.
    final Map<String, String> helperMap = ImmutableMap.of("readerGroups", userGroupUuid, "administratorGroups",
        adminGroupUuid);
    final Map<String, Object> folderMetadata = ruleFolderTemplateHelper.getTemplateMetadata(actionContext, recipeMap,
        helperMap);

    return Collections.singletonList(folderMetadata);
  }

  /**
   * Takes the entity name, status and uuid from the recipe's single data store entry, creates the
   * DATATYPE entry, and returns one entity description that later steps use as the datatype list.
   */
  private Collection<Map<String, Object>> addDatatype(final ActionContext actionContext,
      final Map<ObjectType, List<Map<String, Object>>> templateMetaData, final RecordTypeDefinition recordType,
      final RecipeObjectMap recipeMap) throws DesignObjectMetadataHelperException {

    final Map<String, Object> dseProps = getDataStoreEntityProps(recipeMap);
    // Objects.toString with a null default keeps a missing key as null, so it fails the isEmpty
    // check instead of becoming the text "null".
    final String dseName = Objects.toString(dseProps.get("name"), null);
    final String dseObjectStatus = Objects.toString(dseProps.get("dseObjectStatus"), null);

    if (StringUtils.isEmpty(dseName) || StringUtils.isEmpty(dseObjectStatus)) {
      throw new DesignObjectMetadataHelperException(
          "DataStore metadata must contain a valid name and a valid dse object status");
    }
    // String.valueOf turns a missing dseUuid into the text "null"; this value is only used when
    // the entity is not new.
    final String dseUuid = String.valueOf(dseProps.get("dseUuid"));

    final Map<String, Object> datatypeMetadata = datatypeTemplateHelper.getTemplateMetadata(actionContext, recipeMap,
        recordType);

    templateMetaData.put(ObjectType.DATATYPE, Collections.singletonList(datatypeMetadata));

    final HashMap<String, Object> dataStoreEntity = new HashMap<>();
    // The entity reuses the datatype's uuid and type; addDataStoreEntityConstant relies on this
    // uuid for a new entity.
    dataStoreEntity.put("uuid", datatypeMetadata.get("uuid"));
    dataStoreEntity.put("name", dseName);
    dataStoreEntity.put("type", datatypeMetadata.get("type"));
    dataStoreEntity.put("dseObjectStatus", dseObjectStatus);
    dataStoreEntity.put("dseUuid", dseUuid);

    return Collections.singletonList(dataStoreEntity);
  }

  /**
   * Returns the entity properties only when the recipe has exactly one DATASTORE entry with
   * exactly one entity; in any other case it returns an empty map, which makes addDatatype throw
   * because the name is missing.
   */
  private Map<String, Object> getDataStoreEntityProps(final RecipeObjectMap recipeMap) {
    final List<RecipeObjectEntry> recipeObjectEntries = recipeMap.get(ObjectType.DATASTORE);
    if (recipeObjectEntries.size() == 1) {
      final Map<String, Object> dsMap = recipeMap.get(ObjectType.DATASTORE).get(0).getAdditionalProperties();
      if (dsMap != null) {
        final List<Map<String, Object>> dseProperties = (List<Map<String, Object>>) dsMap.get("dataStoreEntities");

        if (dseProperties.size() == 1) {
          return dseProperties.get(0);
        }
      }
    }
    return new HashMap<>();
  }

  private List<Map<String, Object>> addDataStore(final ActionContext actionContext, final RecordTypeDefinition recordType,
      final Collection<Map<String, Object>> datatypes, final String adminGroupUuid, final String userGroupUuid,
      final RecipeObjectMap recipeMap) throws DesignObjectMetadataHelperException {
    // Only entities whose status is NEW are handed to the data store helper; when the single
    // entity is not NEW the data store gets an empty entity list.
    final List<Map<String, Object>> newDatatypes =
        datatypes
            .stream()
            .filter(dseProps -> isDseObjectStatusNew(String.valueOf(dseProps.get("dseObjectStatus"))))
            .collect(
                Collectors.toList());

    final Map<String, Object> dataStoreHelperMap = new HashMap<>();

    // Copied into a fresh ArrayList so the helper gets its own list.
    dataStoreHelperMap.put("dataStoreEntities", new ArrayList<>(newDatatypes));
    dataStoreHelperMap.put("dataStoreRecordType", recordType);
    // Each security role gets a one-element list holding the matching group uuid.
    dataStoreHelperMap.put("readerGroups", Collections.singletonList(userGroupUuid));
    dataStoreHelperMap.put("administratorGroups", Collections.singletonList(adminGroupUuid));

    final Map<String, Object> dataStoreMetaData = dataStoreTemplateHelper.getTemplateMetadata(actionContext, recipeMap,
        dataStoreHelperMap);
    return Collections.singletonList(dataStoreMetaData);
  }

  private List<Map<String, Object>> addDataStoreEntityConstant(final ActionContext actionContext,
      final Collection<Map<String, Object>> datatypes,
      final Map<ObjectType, List<Map<String, Object>>> templateMetaData, final RecipeObjectMap recipeMap)
          throws DesignObjectMetadataHelperException {

    // Reads only the first entity; addDatatype always returns exactly one.
    final Map<String, Object> datatypeInfo = datatypes.iterator()
        .next();
    final Map<String, Object> dataStoreInfo = templateMetaData.get(ObjectType.DATASTORE).get(0);
    final Map<String, Object> ruleFolderInfo = templateMetaData.get(ObjectType.RULE_FOLDER).get(0);

    // A NEW entity is identified by its own uuid, which is the datatype uuid; any other status
    // uses the dseUuid read from the recipe.
    final String dseUuid = isDseObjectStatusNew(String.valueOf(datatypeInfo.get("dseObjectStatus")))
        ? String.valueOf(datatypeInfo.get("uuid"))
        : String.valueOf(datatypeInfo.get("dseUuid"));
    // The constant is placed in the rule folder and points at the chosen entity uuid and the data
    // store uuid.
    final Map<String, Object> dseConstantHelperMap = ImmutableMap.<String, Object>builder()
        .put("parentUuid", ruleFolderInfo.get("uuid"))
        .put("entityUuid", dseUuid)
        .put("dataStoreUuid", dataStoreInfo.get("uuid"))
        .build();

    return Collections.singletonList(dseConstantTemplateHelper.getTemplateMetadata(actionContext, recipeMap,
        dseConstantHelperMap));
  }

  /**
   * Builds the PROCESS_MODEL entry from the earlier entries and then merges in role map properties
   * from the admin and user group uuids.
   */
  private void addProcessModel(final ActionContext actionContext,
      final SecurityGroupTemplateHolder securityGroupTemplateHolder,
      final Map<ObjectType, List<Map<String, Object>>> templateMetaData, final RecipeObjectMap recipeMap)
          throws DesignObjectMetadataHelperException {
    final HashMap<String, Object> processModelHelperMap = new HashMap<>();
    final Map<String, Object> adminGroup = securityGroupTemplateHolder.getGroups("adminGroups");
    final Map<String, Object> userGroup = securityGroupTemplateHolder.getGroups("memberUsers");

    // The whole group holder is passed under the GROUP key, not just the uuids.
    processModelHelperMap.put(String.valueOf(ObjectType.GROUP), securityGroupTemplateHolder);
    final Map<String, Object> pmFolderHelperMap = templateMetaData.get(ObjectType.PROCESS_MODEL_FOLDER)
        .get(0);
    processModelHelperMap.put(String.valueOf(ObjectType.PROCESS_MODEL_FOLDER), pmFolderHelperMap);
    processModelHelperMap.put(String.valueOf(ObjectType.DATATYPE),
        templateMetaData.get(ObjectType.DATATYPE));
    processModelHelperMap.put(String.valueOf(ObjectType.INTERFACE),
        templateMetaData.get(ObjectType.INTERFACE));
    processModelHelperMap.put(String.valueOf(ObjectType.DATASTORE_ENTITY_CONSTANT),
        templateMetaData.get(ObjectType.DATASTORE_ENTITY_CONSTANT));
    processModelHelperMap.put(String.valueOf(ObjectType.CONTENT_FREEFORM_RULE),
        templateMetaData.get(ObjectType.CONTENT_FREEFORM_RULE));

    final Map<String, Object> processModelTemplateMetadata =
        processModelTemplateHelper.getTemplateMetadata(actionContext, recipeMap, processModelHelperMap);

    // The casts assume both group uuids are Strings; a non-String value fails the cast.
    final Map<String, String> roleMapHelperMap = ImmutableMap.of("adminOwnerGroups", (String) adminGroup.get("uuid"),
        "viewerGroups", (String) userGroup.get("uuid"));

    // Role map keys are merged into the process model metadata, replacing any keys with the same
    // name.
    processModelTemplateMetadata.putAll(
        new ProcessModelRoleMapTemplateHelper().getRoleMapMetadata(roleMapHelperMap));
    templateMetaData.put(ObjectType.PROCESS_MODEL, Collections.singletonList(processModelTemplateMetadata));
  }

  /**
   * Compares with the NEW constant's string form; a missing status arrives as the text "null" and
   * so counts as not new.
   */
  private boolean isDseObjectStatusNew(final String objectStatus) {
    return RecipeObject.ObjectStatus.NEW.toString()
        .equals(objectStatus);
  }

  /**
   * Suggested default groups carry only a uuid, while previously used folders carry only an id;
   * missing or null-valued entries are left out instead of stored with null values.
   */
  Map<String, IdAndUuid> createSuggestedObjects(final Long applicationId,
      final Map<String, Value> lastUsedParentFolderMap) {
    final DefaultApplicationObjects defaultApplicationObjects =
        designObjectTemplateAgent.queryApplicationDefaultObjects(applicationId);

    final ImmutableMap.Builder<String, IdAndUuid> suggestedObjects = ImmutableMap.builder();

    final IdAndUuid defaultAdminGroup = getDefaultObjectByKey(defaultApplicationObjects, "defaultAdminsGroup");
    if (defaultAdminGroup != null) {
      suggestedObjects.put("defaultAdminsGroup", defaultAdminGroup);
    }

    final IdAndUuid defaultUserGroup = getDefaultObjectByKey(defaultApplicationObjects, "defaultUsersGroup");
    if (defaultUserGroup != null) {
      suggestedObjects.put("defaultUsersGroup", defaultUserGroup);
    }

    if (lastUsedParentFolderMap != null) {
      final Value usedRuleFolder =
          lastUsedParentFolderMap.get("PREVIOUS_RULE_FOLDER");

      final Value usedProcessModelFolder =
          lastUsedParentFolderMap.get("PREVIOUS_PROCESS_MODEL_FOLDER");

      if (null != usedRuleFolder && !usedRuleFolder.isNull()) {
        // The folder value is read as an Integer and widened to long; any other runtime class
        // fails the cast.
        suggestedObjects.put("PREVIOUS_RULE_FOLDER",
            new IdAndUuid((long) (Integer) usedRuleFolder.getValue(), null));
      }

      if (null != usedProcessModelFolder && !usedProcessModelFolder.isNull()) {
        suggestedObjects.put("PREVIOUS_PROCESS_MODEL_FOLDER",
            new IdAndUuid((long) (Integer) usedProcessModelFolder.getValue(), null));
      }
    }

    // Keys are all distinct here, so build does not fail on duplicate keys.
    return suggestedObjects.build();
  }

  /**
   * Returns the first default object whose key matches, wrapped with a null id, or null when
   * nothing matches or no defaults were returned.
   */
  private static IdAndUuid getDefaultObjectByKey(
      final DefaultApplicationObjects defaultApplicationObjects, final String objectKey) {

    if (defaultApplicationObjects != null) {
      final Optional<DefaultApplicationObject> defaultObjectOptional =
          defaultApplicationObjects.getDefaultApplicationObjects()
              .stream()
              .filter(defaultObject -> defaultObject.getObjectKey()
                  .equals(objectKey))
              .findFirst();

      if (defaultObjectOptional.isPresent()) {
        return new IdAndUuid(null, defaultObjectOptional.get()
            .getObjectUuid());
      }
    }
    return null;
  }
}
