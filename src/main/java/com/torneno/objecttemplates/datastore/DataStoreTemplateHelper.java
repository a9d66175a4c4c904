/*
 * Builds the template metadata for a data store, either as a new object (createDataStore.ftlx) or
 * as an update to an existing one (updateDataStore.xsl). The inference query looks for a
 * published, current data store with the generated name on which the can-admin flag is true.
 * getObjectPropertySelection asks for that data store's entity names, UUIDs and type references.
 * getAdditionalProperties scans those entities for one bound to the recipe's datatype and
 * otherwise describes a new entity. getTemplateMetadata branches on whether the recipe entry is
 * new. The new path needs a RecordTypeDefinition in helperMap. The update path fetches the
 * existing XML and compares its entities and reader groups with helperMap to pick EXISTING or
 * EXISTING_UPDATED.
 */
package com.torneno.objecttemplates.datastore;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.CAN_ADMIN;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.IS_CURRENT_VERSION;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.NAME;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.PUBLISHED;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.TYPE_ID;
import static com.torneno.type.util.TypedValues.tvBoolean;
import static com.torneno.type.util.TypedValues.tvInteger;
import static com.torneno.type.util.TypedValues.tvString;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.ReadOnlyType;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.Type;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.core.AbstractInferredObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.RecipeObjectMap.RecipeObjectEntry;
import com.torneno.objecttemplates.datatype.DatatypeTemplateHelper;
import com.torneno.objecttemplates.recipe.RecipeObject.ObjectStatus;
import com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType;
import com.torneno.objecttemplates.rolemap.ContentRoleMapTemplateHelper;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import freemarker.ext.dom.NodeModel;
import freemarker.template.TemplateModel;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.xml.sax.InputSource;

/**
 * DataStoreTemplateHelper is used to generate the actual template metadata XML to be used for
 * design object import for DataStores.
 *
 */
@Deprecated
public class DataStoreTemplateHelper extends AbstractInferredObjectTemplateHelper<Map<String, Object>> {

  /**
   * helperMap key that must hold a RecordTypeDefinition when a new data store is created.
   */
  public static final String DATA_STORE_RECORD_TYPE = "dataStoreRecordType";
  public static final String DATA_STORE_DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.dataStore.description";
  public static final String DATA_STORE_NAME_RESOURCE_KEY = "objectTemplates.default.dataStore.name";
  /**
   * Metadata keys for the data source UUID and for the list of entity maps passed to the
   * templates.
   */
  public static final String DATA_STORE_SOURCE_UUID_FIELD = "dataStoreSourceUuid";
  public static final String DATA_STORE_ENTITIES_FIELD = "dataStoreEntities";
  public static final String AUTO_UPDATE_SCHEMA_KEY = "autoUpdateSchema";
  /**
   * Fallback source, used when the record type has no source configuration or its source UUID is
   * empty.
   */
  private static final String DEFAULT_DATA_STORE_SOURCE_UUID = "jdbc/AppianAnywhere";

  public static final String RECIPE_OBJECT_ID = "DATASTORE-0";
  /**
   * Keys of each entity map in the dataStoreEntities list built by getAdditionalProperties.
   */
  private static final String DSE_DATATYPE_RECIPE_OBJECT_ID = "datatypeRecipeObjectId";
  public static final String DSE_OBJECT_STATUS = "dseObjectStatus";
  public static final String DSE_UUID = "dseUuid";

  private static final String CREATE_TEMPLATE_LOCATION_FILE = "createDataStore.ftlx";
  private static final String UPDATE_TEMPLATE_LOCATION_FILE = "updateDataStore.xsl";

  /**
   * Used only to name the new entity when no existing entity matches the datatype.
   */
  private final DatatypeTemplateHelper datatypeTemplateHelper;
  /**
   * Supplies the existing data store XML on the update path.
   */
  private final DesignObjectTemplateAgent designObjectTemplateAgent;

  public DataStoreTemplateHelper(DatatypeTemplateHelper datatypeTemplateHelper, DesignObjectTemplateAgent designObjectTemplateAgent) {
    this.datatypeTemplateHelper = datatypeTemplateHelper;
    this.designObjectTemplateAgent = designObjectTemplateAgent;
  }

  @Override
  public String getCreateTemplateLocation() {
    return CREATE_TEMPLATE_LOCATION_FILE;
  }

  @Override
  public String getUpdateTemplateLocation() {
    return UPDATE_TEMPLATE_LOCATION_FILE;
  }

  @Override
  public String getRecipeObjectId() {
    return RECIPE_OBJECT_ID;
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.DATASTORE;
  }

  @Override
  public Criteria getInferenceQuery(ActionContext infoMetadata, Map<String, IdAndUuid> suggestedObjects) {
    return and(
        equal(NAME.getParameterName(), tvString(generateObjectName(infoMetadata))),
        equal(TYPE_ID.getParameterName(), tvInteger(AppianTypeLong.DATA_STORE)),
        equal(CAN_ADMIN.getParameterName(), tvBoolean(Boolean.TRUE)),
        equal(IS_CURRENT_VERSION.getParameterName(), tvBoolean(Boolean.TRUE)),
        equal(PUBLISHED.getParameterName(), tvBoolean(Boolean.TRUE)));
  }

  @Override
  public Collection<ObjectPropertyName> getObjectPropertySelection() {
    // getAdditionalProperties reads these three properties from the existing data store as
    // parallel arrays, so the query must request all of them.
    return Sets.newHashSet(ObjectPropertyName.ENTITIES_NAME, ObjectPropertyName.ENTITIES_UUID, ObjectPropertyName.ENTITIES_TYPE_REF);
  }

  @Override
  protected InferredObject getInferredObject(ActionContext infoMetadata,
                                             Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
                                             Map<String, IdAndUuid> suggestedObjects) {
    // Uses the first DATA_STORE result; a null result means no data store is inferred.
    Map<ObjectPropertyName, Object> existingDatastore = getExistingObject(existingObjectsMetadata, AppianTypeLong.DATA_STORE);
    if (null != existingDatastore) {
      return new InferredObject(existingDatastore.get(ObjectPropertyName.UUID).toString(), ((Integer) existingDatastore.get(ObjectPropertyName.ID)).longValue());
    }
    return null;
  }

  @Override
  protected Collection<Entry<String, Object>> getAdditionalProperties(ActionContext infoMetadata,
                                                                      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
                                                                      RecipeObjectMap recipeMap) {
    // The first DATATYPE result, if any, supplies a UUID that an entity's type reference may
    // equal.
    Map<ObjectPropertyName, Object> existingDatastore = getExistingObject(existingObjectsMetadata, AppianTypeLong.DATA_STORE);
    Map<ObjectPropertyName, Object> existingDatatype = getExistingObject(existingObjectsMetadata, AppianTypeLong.DATATYPE);
    boolean hasExistingDatatype = existingDatatype != null;
    String existingDatatypeUuid = hasExistingDatatype ? existingDatatype.get(ObjectPropertyName.UUID).toString() : null;
    RecipeObjectEntry dataTypeRecipeObject = getRecipeObject(recipeMap, ObjectType.DATATYPE);
    // Matching an existing entity needs both an existing data store and a DATATYPE recipe entry;
    // otherwise the method falls through to the new-entity result.
    if (null != existingDatastore && null != dataTypeRecipeObject) {
      String[] entityNames = (String[]) existingDatastore.get(ObjectPropertyName.ENTITIES_NAME);
      String[] entityUuids = (String[]) existingDatastore.get(ObjectPropertyName.ENTITIES_UUID);
      ReadOnlyType[] entityTypeRefs = (ReadOnlyType[]) existingDatastore.get(ObjectPropertyName.ENTITIES_TYPE_REF);
      // All three arrays must be non-empty. They are indexed together, so position i in each array
      // describes the same entity.
      if (!ArrayUtils.isEmpty(entityNames) && !ArrayUtils.isEmpty(entityUuids) && !ArrayUtils.isEmpty(entityTypeRefs)) {
        String dataTypeName = dataTypeRecipeObject.getName();
        // The namespace is read from the datatype recipe entry's additional properties, and the
        // name comes from the entry itself.
        String dataTypeNamespace = dataTypeRecipeObject.getAdditionalProperties().get("namespace").toString();
        // Matches qualified names of the form {namespace}name^<digits>
        String deletedDatatypeRegex = "^\\{" + dataTypeNamespace + "\\}" + dataTypeName + "\\^\\d+";
        for (int i = 0; i < entityNames.length; i++) {
          String qNameAsString = entityTypeRefs[i].getQNameAsString();
          // Matches when the qualified-name string of the entity's type reference equals the UUID
          // of the existing datatype.
          boolean existingDatatypeMatched = hasExistingDatatype && existingDatatypeUuid.equals(qNameAsString);
          // For example, with namespace "urn:x" and name "Item", "{urn:x}Item^3" matches, while
          // "{urn:x}Item" does not.
          boolean dataTypeRecipeObjectMatched = qNameAsString.matches(deletedDatatypeRegex);
          // The first matching entity wins. It is returned as the only list element, marked
          // EXISTING, with its existing name and UUID.
          if (existingDatatypeMatched || dataTypeRecipeObjectMatched) {
            return ImmutableMap.<String, Object>builder().put(DATA_STORE_ENTITIES_FIELD, Collections.singletonList(
                 ImmutableMap.<String, Object>builder()
                    .put("name", entityNames[i])
                    .put(DSE_DATATYPE_RECIPE_OBJECT_ID, "DATATYPE-0")
                    .put(DSE_OBJECT_STATUS, ObjectStatus.EXISTING.name())
                    .put(DSE_UUID, entityUuids[i])
                    .build()))
                .build()
                .entrySet();
          }
        }
      }
    }
    // Fallback result: one NEW entity with an empty UUID, named by the datatype helper and linked
    // to recipe object DATATYPE-0.
    return ImmutableMap.<String, Object>builder().put(DATA_STORE_ENTITIES_FIELD, Collections.singletonList(
         ImmutableMap.<String, Object>builder()
            .put("name", datatypeTemplateHelper.generateObjectName(infoMetadata))
            .put(DSE_DATATYPE_RECIPE_OBJECT_ID, "DATATYPE-0")
            .put(DSE_OBJECT_STATUS, ObjectStatus.NEW.name())
            .put(DSE_UUID, "")
            .build()))
        .build()
        .entrySet();
  }

  /**
   * Returns the first metadata map for the given type id, or null when the map is null or has no
   * entries for that type.
   */
  private Map<ObjectPropertyName, Object> getExistingObject(Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata, Long typeId) {
    if (null != existingObjectsMetadata) {
      List<Map<ObjectPropertyName, Object>> existingObjects = existingObjectsMetadata.getOrDefault(typeId, Collections.emptyList());
      if (!existingObjects.isEmpty()) {
        return existingObjects.get(0);
      }
    }
    return null;
  }

  /**
   * Returns the first recipe entry of the given type, or null when the list for that type is
   * empty.
   */
  private RecipeObjectEntry getRecipeObject(RecipeObjectMap recipeMap, ObjectType objectType) {
    List<RecipeObjectEntry> recipeObjectEntries = recipeMap.get(objectType);
    if (!recipeObjectEntries.isEmpty()) {
      return recipeObjectEntries.get(0);
    }

    return null;
  }

  @Override
  public Map<String, Object> getTemplateMetadata(ActionContext infoMetadata, RecipeObjectMap recipeMap,
      Map<String, Object> helperMap) throws DesignObjectMetadataHelperException {
    // Starts from the common metadata of the base class; each branch below adds its own fields to
    // the same map.
    Map<String, Object> metaDataMap = getCommonTemplateMetadata();
    RecipeObjectEntry recipe = getRecipeByType(recipeMap);

    if (recipe.isNew()) {
      generateMetadataForNewDataStore(infoMetadata, helperMap, metaDataMap, recipe);
    } else {
      // An existing data store is located through the id and UUID stored in its recipe entry.
      generateMetadataForUpdate(metaDataMap, helperMap, recipe.getId(), recipe.getUuid());
    }

    return metaDataMap;
  }

  private void generateMetadataForUpdate(Map<String, Object> metaDataMap, Map<String, Object> helperMap, Long id, String uuid) throws DesignObjectMetadataHelperException {
    // haulXml carries the whole existing XML to the update template.
    String dataStoreXml = designObjectTemplateAgent.getExistingObjectXml(Type.DATA_STORE, id, uuid);
    metaDataMap.put("haulXml", dataStoreXml);
    metaDataMap.put("uuid", uuid);

    // requireDataStoreUpdate fills both lists as output parameters with the items that the
    // existing XML lacks.
    List<String> newUserGroups = new ArrayList<>();
    List<Map<String, Object>> newDatatypes = new ArrayList<>();
    requireDataStoreUpdate(dataStoreXml, helperMap, newDatatypes, newUserGroups);

    // The role map is written only when at least one reader group is new. It is then built from
    // every reader group in helperMap, not only the new ones. ImmutableMap.of rejects null values,
    // so readerGroups must be present here.
    if (!newUserGroups.isEmpty()) {
      Map<String, List<String>> roleMapHelperMap = ImmutableMap
          .of("readerGroups", (List) helperMap.get("readerGroups"));
      metaDataMap.putAll(new ContentRoleMapTemplateHelper().getRoleMapMetadata(roleMapHelperMap));
    }

    final ObjectStatus objectStatus;
    // Nothing new keeps the status EXISTING. Anything new adds fresh version fields and the list
    // of new entities, and marks the data store EXISTING_UPDATED.
    if (newUserGroups.isEmpty() && newDatatypes.isEmpty()) {
      objectStatus = ObjectStatus.EXISTING;
    } else {
      populateCommonTemplateFields(metaDataMap, newDatatypes);
      objectStatus = ObjectStatus.EXISTING_UPDATED;
    }
    metaDataMap.put("objectStatus", objectStatus);
  }

  private void requireDataStoreUpdate(String existingXml, Map<String, Object> helperMap, Collection<Map<String, Object>> newDatatypes, Collection<String> newReadersGroupUuids)
      throws DesignObjectMetadataHelperException {
    try {
      // Parses the XML as UTF-8 into a FreeMarker node model, whose exec method runs the XPath
      // queries below.
      NodeModel model = NodeModel.parse(new InputSource(new ByteArrayInputStream(existingXml.getBytes(StandardCharsets.UTF_8))));
      Object dseField = helperMap.get(DATA_STORE_ENTITIES_FIELD);
      // A missing or non-list value is skipped, so no entities count as new.
      if (dseField instanceof List) {
        @SuppressWarnings("unchecked") List<Map<String, Object>> dseMaps = (List<Map<String, Object>>) dseField;
        for (Map<String, Object> dseMap : dseMaps) {
          String datatypeUuid = (String) dseMap.get("uuid");
          // Entity maps with a null or empty "uuid" are never treated as new.
          if (StringUtils.isNotEmpty(datatypeUuid)) {
            // Looks for an entity whose uuid text equals the given value under
            // dataStoreHaul/dataStore/entities.
            TemplateModel datatypeModel = model.exec(Collections.singletonList("dataStoreHaul/dataStore/entities/entity[uuid/text() = '" + datatypeUuid + "']"));
            // When the query finds no entity, the whole entity map is recorded as new.
            if (!isTargetModelPresent(datatypeModel)) {
              newDatatypes.add(dseMap);
            }
          }
        }
      }
      Object userGroupsObject = helperMap.get("readerGroups");
      if (userGroupsObject instanceof List) {
        List<String> readersGroupUuids = (List<String>) userGroupsObject;
        for (String groupUuid : readersGroupUuids) {
          // Looks for the group UUID among the groups of the role named "readers" in the existing
          // role map.
          TemplateModel groupModel = model.exec(Collections.singletonList("dataStoreHaul/roleMap/role[@name='readers']/groups[groupUuid/text() = '" + groupUuid + "']"));
          if (!isTargetModelPresent(groupModel)) {
            newReadersGroupUuids.add(groupUuid);
          }
        }
      }
    } catch (Exception any) {
      throw new DesignObjectMetadataHelperException("Unable to inspect existing XML for DataStore", any);
    }
  }

  /**
   * Generate the template metadata for a new DataStore into the given metadata map.
   *
   * @param infoMetadata metadata about the information context
   * @throws DesignObjectMetadataHelperException In the case that required metadata for template
   *                                             generation is missing
   */
  private void generateMetadataForNewDataStore(ActionContext infoMetadata, Map<String, Object> helperMap, Map<String, Object> metaDataMap, RecipeObjectEntry recipe) throws DesignObjectMetadataHelperException {

    Object recordTypeObject = helperMap.get(DATA_STORE_RECORD_TYPE);
    // Any other value, including null, leads to the exception below, so a new data store cannot be
    // created without a record type.
    if (recordTypeObject instanceof RecordTypeDefinition) {
      RecordTypeDefinition recordType = (RecordTypeDefinition) recordTypeObject;
      metaDataMap.put(DATA_STORE_SOURCE_UUID_FIELD, getSourceUuid(recordType));
      // The description comes from the resource key in the user's locale, with the application
      // name as its argument.
      String dataStoreDescription = getInternationalizedValue(infoMetadata.getUserLocale(), DATA_STORE_DESCRIPTION_RESOURCE_KEY, infoMetadata.getApplicationName());
      metaDataMap.put("objectStatus", ObjectStatus.NEW);
      metaDataMap.put("uuid", generateUuid());
      metaDataMap.put("name", recipe.getName());
      metaDataMap.put("description", dataStoreDescription);

      // Both group lists are passed on to the role map helper. ImmutableMap.of rejects null
      // values, so both keys must be present in helperMap.
      Map<String, List<String>> roleMapHelperMap = ImmutableMap
          .of("readerGroups", (List) helperMap.get("readerGroups"), "administratorGroups",
              (List) helperMap.get("administratorGroups"));
      metaDataMap.putAll(new ContentRoleMapTemplateHelper().getRoleMapMetadata(roleMapHelperMap));

      // The entity list from helperMap is passed on as-is; a null or empty list leaves
      // dataStoreEntities out of the metadata.
      populateCommonTemplateFields(metaDataMap, (List) helperMap.get(DATA_STORE_ENTITIES_FIELD));
    } else {
      throw new DesignObjectMetadataHelperException("RecordTypeDefinition must be provided via the '" + DATA_STORE_RECORD_TYPE + "' in order to create a new DataStore.");
    }
  }

  private static String getSourceUuid(RecordTypeDefinition recordType) {
    if (recordType.getSourceConfiguration() != null) {
      String sourceUuid = recordType.getSourceConfiguration().getSourceUuid();
      if (StringUtils.isNotEmpty(sourceUuid)) {
        // Returns the segment after the first '@'; for example, "a@b" gives "b", and "a@b@c" also
        // gives "b".
        String[] split = sourceUuid.split("@");
        return split[1];
      }
    }
    return DEFAULT_DATA_STORE_SOURCE_UUID;
  }

  private void populateCommonTemplateFields(Map<String, Object> metaDataMap, List<Map<String, Object>> newDatatypes) {
    // The same generated UUID serves as the current version and as the only entry in versionUuids.
    String currentVersionUuid = generateUuid();
    metaDataMap.put("currentVersionUuid", currentVersionUuid);
    metaDataMap.put("versionUuids", Collections.singletonList(currentVersionUuid));
    if (!CollectionUtils.isEmpty(newDatatypes)) {
      metaDataMap.put(DATA_STORE_ENTITIES_FIELD, newDatatypes);
    }
    // autoUpdateSchema is always written as false, on both the new and the update path.
    metaDataMap.put(AUTO_UPDATE_SCHEMA_KEY, Boolean.FALSE);
  }

  @Override
  public String generateObjectName(ActionContext infoMetadata) {
    // The application prefix, or "" when it is null or empty, fills the localised name pattern.
    // The result is trimmed so that surrounding whitespace is removed, and getInferenceQuery
    // searches by this exact string.
    return
        getInternationalizedValue(infoMetadata.getUserLocale(), DATA_STORE_NAME_RESOURCE_KEY,
            Strings.isNullOrEmpty(infoMetadata.getApplicationPrefix()) ? "" : infoMetadata.getApplicationPrefix())
            .trim();
  }

}
