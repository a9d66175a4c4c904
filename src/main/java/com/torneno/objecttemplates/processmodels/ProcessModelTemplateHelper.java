/*
 * Builds the value map for the process model creation template, and the process model's display
 * name. getTemplateMetadata starts from the common metadata and adds the model's own identity,
 * owner group, folder and locale fields. It then gives each node a fresh random UUID and copies
 * values out of pmHelperInfo, which must already hold the results for the interface, datatype,
 * content rules, datastore entity constant, group and folder, each keyed by its ObjectType name.
 * Last, it fills the datastore node settings with either the delete or the write variant, chosen
 * by the template recipe id.
 */
package com.torneno.objecttemplates.processmodels;

import static com.torneno.objecttemplates.core.TargetNameFormatHelper.FormatMode.DEFAULT;
import static com.torneno.objecttemplates.core.TargetNameFormatHelper.formatTargetName;
import static com.torneno.objecttemplates.core.TargetNameFormatHelper.validAppPrefix;
import static com.google.common.collect.Iterables.getOnlyElement;
import static java.lang.Boolean.FALSE;
import static java.lang.Boolean.TRUE;
import static java.util.Locale.US;

import com.torneno.objecttemplates.core.AbstractNewObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.RecipeObjectMap.RecipeObjectEntry;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.group.SecurityGroupTemplateHolder;
import com.torneno.objecttemplates.recipe.RecipeObject.ObjectStatus;
import com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/**
 * Class to generate metadata for a process model based off the recipe and context
 */
@Deprecated
public class ProcessModelTemplateHelper extends AbstractNewObjectTemplateHelper<Map<String, Object>> {

  static final String PROCESS_MODEL_FOLDER_UUID_KEY = "pmFolderUuid";
  static final String PM_START_NODE_UUID_KEY = "startNodeUuid";
  static final String PM_END_NODE_UUID_KEY = "endNodeUuid";
  static final String DSE_NODE_UUID_KEY = "dataStoreEntityNodeUuid";
  static final String XOR_NODE_UUID_KEY = "xorNodeUuid";
  static final String PM_ADMIN_GROUP_KEY = "adminOwnerGroups";
  static final String DATATYPE_NAME_KEY = "cdtName";
  static final String DATATYPE_UUID_KEY = "cdtUuid";
  static final String DATATYPE_TYPE_NAME_SPACE_KEY = "cdtTypeNameSpace";
  static final String DSE_CONSTANT_UUID_KEY = "dseConstantUuid";
  /**
   * The %s is filled with the template recipe id, so a recipe id of X gives the key
   * objectTemplates.X.processModel.dse.name.
   */
  static final String DSE_NODE_NAME_RESOURCE_KEY = "objectTemplates.%s.processModel.dse.name";
  static final String DSE_NODE_NAME_KEY = "dataStoreEntityNodeName";

  /**
   * These keys hold the datastore node settings; both the write and the delete method set every
   * one of them, so the map has the same keys either way.
   */
  static final String DSE_NODE_AC_LOCAL_ID_KEY = "dataSoreEntityNodeAcLocalId";
  static final String DSE_NODE_ACP_LOCAL_ID_KEY = "dataSoreEntityNodeAcpLocalId";
  static final String DSE_NODE_ACP_NAME_KEY = "dataSoreEntityNodeAcpName";
  static final String DSE_NODE_ACP_VALUE_XSI_TYPE_KEY = "dataSoreEntityNodeAcpValueXsiType";
  static final String DSE_NODE_SECOND_ACP_LOCAL_ID_KEY = "dataSoreEntityNodeSecondAcpLocalId";
  static final String DSE_NODE_SECOND_ACP_NAME_KEY = "dataSoreEntityNodeSecondAcpName";
  static final String DSE_NODE_SECOND_ACP_VALUE_XSI_TYPE_KEY = "dataSoreEntityNodeSecondAcpValueXsiType";
  static final String DSE_NODE_INPUT_TO_ACTIVITY_CLASS_KEY = "dataSoreEntityNodeInputToActivityClass";

  static final String ID_NAME_KEY = "idName";
  static final String LANGUAGE_KEY = "language";
  static final String COUNTRY_KEY = "country";
  static final String DISPLAY_NAME_UUID_KEY = "displayNameUuid";

  private static final String INTERFACE_NAME_KEY = "interfaceName";
  private static final String INTERFACE_UUID_KEY = "interfaceUuid";
  private static final String PM_PERSISTENT_ID_UUID_KEY = "persistentIdUuid";
  private static final String PROCESS_MODEL_NAME_RESOURCE_KEY = "objectTemplates.%s.processModel.name";
  private static final String PROCESS_MODEL_DESCRIPTION_RESOURCE_KEY = "objectTemplates.%s.processModel.description";
  /**
   * Regex character class that matches each of <, >, / and comma.
   */
  private static final String INVALID_PROCESS_MODEL_CHARACTERS = "[<>/,]";

  private static final String RECIPE_OBJECT_ID = "PROCESS_MODEL-0";
  private static final String CREATE_TEMPLATE_LOCATION_FILE = "createProcessModel.ftlx";

  @Override
  public String getCreateTemplateLocation() {
    return CREATE_TEMPLATE_LOCATION_FILE;
  }

  @Override
  public String getRecipeObjectId() {
    return RECIPE_OBJECT_ID;
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.PROCESS_MODEL;
  }

  @Override
  protected boolean isReplaceable() {
    return false;
  }

  @Override
  public Map<String, Object> getTemplateMetadata(ActionContext infoMetadata, RecipeObjectMap recipeMap,
      Map<String, Object> pmHelperInfo) throws DesignObjectMetadataHelperException {
    // Starts from the shared metadata and adds to it, so keys set below replace any common value
    // with the same name.
    Map<String, Object> metaDataMap = getCommonTemplateMetadata();
    RecipeObjectEntry recipe = getRecipeByType(recipeMap);
    addProcessModelGeneralData(infoMetadata, pmHelperInfo, metaDataMap, recipe);
    // Every call makes new random UUIDs, so two calls for the same recipe never share node ids.
    metaDataMap.put(PM_START_NODE_UUID_KEY, UUID.randomUUID().toString());
    metaDataMap.put(PM_END_NODE_UUID_KEY, UUID.randomUUID().toString());
    metaDataMap.put(DSE_NODE_UUID_KEY, UUID.randomUUID().toString());
    metaDataMap.put(XOR_NODE_UUID_KEY, UUID.randomUUID().toString());
    // Exactly one interface entry is required, because getOnlyElement throws when the list holds
    // zero elements or more than one.
    Map<String, Object> interfaceMetaData = (Map) getOnlyElement((List) pmHelperInfo.get(String.valueOf(ObjectType.INTERFACE)));
    metaDataMap.put(INTERFACE_NAME_KEY, interfaceMetaData.get("name"));
    metaDataMap.put(INTERFACE_UUID_KEY, interfaceMetaData.get("uuid"));
    // Unlike the interface, only the first datatype entry is read and any others are ignored; an
    // empty list throws IndexOutOfBoundsException.
    Map<String, Object> cdtMetaData = ((List<Map<String, Object>>)pmHelperInfo.get(String.valueOf(ObjectType.DATATYPE))).get(0);
    metaDataMap.put(DATATYPE_NAME_KEY, cdtMetaData.get("name"));
    metaDataMap.put(DATATYPE_TYPE_NAME_SPACE_KEY, cdtMetaData.get("typeNamespace"));
    metaDataMap.put(DATATYPE_UUID_KEY, cdtMetaData.get("uuid"));
    // The fields are cast without a check, so findIdName needs DatatypeField elements and throws
    // when none of them is a primary key.
    metaDataMap.put(ID_NAME_KEY, findIdName((Collection)cdtMetaData.get("fields")));
    List<Map<String, Object>> rules = (List<Map<String, Object>>) pmHelperInfo.get(String.valueOf(ObjectType.CONTENT_FREEFORM_RULE));
    // Only the rule whose recipeObjectId is CONTENT_FREEFORM_RULE-0 is used; when there is none,
    // displayNameUuid is left out of the map entirely rather than set to null.
    Optional<Map<String,Object>> displayNameRule = rules.stream().filter(rule -> "CONTENT_FREEFORM_RULE-0".equals(rule.get("recipeObjectId"))).findFirst();
    displayNameRule.ifPresent(rule -> metaDataMap.put(DISPLAY_NAME_UUID_KEY, rule.get("uuid")));
    // As with the interface, exactly one datastore entity constant entry must be present.
    Map<String, Object> dseConstantMetaData = (Map) getOnlyElement((List)pmHelperInfo.get(String.valueOf(ObjectType.DATASTORE_ENTITY_CONSTANT)));
    metaDataMap.put(DSE_CONSTANT_UUID_KEY, dseConstantMetaData.get("uuid"));
    String dseNodeNameResourceKey = String.format(DSE_NODE_NAME_RESOURCE_KEY, infoMetadata.getTemplateRecipeId());
    // The node name always uses the US locale rather than the user's locale, and passes the
    // sanitized target name as the message argument.
    metaDataMap.put(DSE_NODE_NAME_KEY, getInternationalizedValue(US, dseNodeNameResourceKey,
        sanitizeUnsafeProcessModelCharacters(infoMetadata.getRecipeTargetName())));
    // Only the exact recipe id DELETE_ACTION selects the delete settings; any other id, including
    // null, gets the write settings.
    if ("DELETE_ACTION".equals(infoMetadata.getTemplateRecipeId())) {
      addDSENodeMetadataForDeleteFromDSE(metaDataMap);
    } else {
      addDSENodeMetadataForWriteToDSE(metaDataMap);
    }
    return metaDataMap;
  }

  private String findIdName(Collection<DatatypeField> cdtFields) throws DesignObjectMetadataHelperException {
      // When several fields are primary keys, the first one in the collection's iteration order is
      // taken.
      Optional<DatatypeField> pkField = cdtFields.stream().filter(DatatypeField::isPrimaryKey).findFirst();
      if (pkField.isPresent()) {
        return pkField.get().getName();
      } else {
        throw new DesignObjectMetadataHelperException("Cannot generate a Process Model for a Datatype without PK.");
      }
    }

  private void addProcessModelGeneralData(ActionContext infoMetadata, Map<String, Object> pmHelperInfo, Map<String, Object> metaDataMap,
      RecipeObjectEntry recipe) {
    // The same UUID becomes both the model uuid and the only entry in versionUuids.
    String processModelUuid = UUID.randomUUID().toString();
    metaDataMap.put("objectStatus", ObjectStatus.NEW);
    metaDataMap.put("uuid", processModelUuid);
    metaDataMap.put("name", recipe.getName());
    String descriptionResourceKey = String.format(PROCESS_MODEL_DESCRIPTION_RESOURCE_KEY, infoMetadata.getTemplateRecipeId());
    // The description uses the user's locale and the target name as given, without the character
    // sanitizing that the name gets.
    metaDataMap.put("description", getInternationalizedValue(infoMetadata.getUserLocale(),
        descriptionResourceKey, infoMetadata.getRecipeTargetName()));
    metaDataMap.put(PM_PERSISTENT_ID_UUID_KEY, UUID.randomUUID().toString());
    SecurityGroupTemplateHolder groups = ((SecurityGroupTemplateHolder) pmHelperInfo.get(String.valueOf(ObjectType.GROUP)));
    // The admin groups from the group holder become the model's owners.
    Map<String, Object> adminGroup = groups.getGroups("adminGroups");
    metaDataMap.put(PM_ADMIN_GROUP_KEY, adminGroup);
    Map<String, Object> pmFolder = (Map) pmHelperInfo.get(String.valueOf(ObjectType.PROCESS_MODEL_FOLDER));
    metaDataMap.put(PROCESS_MODEL_FOLDER_UUID_KEY, pmFolder.get("uuid"));
    metaDataMap.put("versionUuids", Collections.singletonList(processModelUuid));
    // When no default locale is set, the user's locale supplies the language and country, so a
    // null default locale does not fail here.
    Locale defaultLocale = infoMetadata.getDefaultLocale() == null? infoMetadata.getUserLocale(): infoMetadata.getDefaultLocale();
    metaDataMap.put(LANGUAGE_KEY, defaultLocale.getLanguage());
    metaDataMap.put(COUNTRY_KEY, defaultLocale.getCountry());
  }

  @Override
  public String generateObjectName(ActionContext infoMetadata) {
    String nameResourceKey = String.format(PROCESS_MODEL_NAME_RESOURCE_KEY, infoMetadata.getTemplateRecipeId());
    // The result of validAppPrefix (called with a space) is joined directly to the localized name,
    // which is built from the sanitized target name.
    return validAppPrefix(infoMetadata.getApplicationPrefix(), ' ') +
        getInternationalizedValue(infoMetadata.getUserLocale(), nameResourceKey,
            sanitizeUnsafeProcessModelCharacters(infoMetadata.getRecipeTargetName()));
  }

  public static String sanitizeUnsafeProcessModelCharacters(String input) {
      // Formatting runs first, then the characters are removed, then the ends are trimmed; for
      // example, if formatting yields "  a,b/c ", removal gives "  abc " and trimming gives "abc".
      return formatTargetName(input, DEFAULT).replaceAll(INVALID_PROCESS_MODEL_CHARACTERS, "").trim();
  }

  /**
   * Write variant: the first parameter takes the DataStoreEntity input, the second is the
   * StoredValues output list, and the input-to-activity-class flag is the string false.
   */
  private static void addDSENodeMetadataForWriteToDSE(Map<String, Object> metaDataMap) {
    metaDataMap.put("isDeleteAction", FALSE);
    metaDataMap.put(DSE_NODE_AC_LOCAL_ID_KEY, "appian.system.smart-services.write-to-data-store");
    metaDataMap.put(DSE_NODE_ACP_LOCAL_ID_KEY, "input-DataStoreEntity");
    metaDataMap.put(DSE_NODE_ACP_NAME_KEY, "DataStoreEntity");
    metaDataMap.put(DSE_NODE_ACP_VALUE_XSI_TYPE_KEY, "a:DataStoreEntity");
    metaDataMap.put(DSE_NODE_SECOND_ACP_LOCAL_ID_KEY, "output-StoredValues");
    metaDataMap.put(DSE_NODE_SECOND_ACP_NAME_KEY, "StoredValues");
    metaDataMap.put(DSE_NODE_SECOND_ACP_VALUE_XSI_TYPE_KEY, "a:Variant?list");
    metaDataMap.put(DSE_NODE_INPUT_TO_ACTIVITY_CLASS_KEY, "false");
  }

  /**
   * Delete variant: both parameters are inputs, a list of entity identifiers and a string comment,
   * and the input-to-activity-class flag is the string true.
   */
  private static void addDSENodeMetadataForDeleteFromDSE(Map<String, Object> metaDataMap) {
    metaDataMap.put("isDeleteAction", TRUE);
    metaDataMap.put(DSE_NODE_AC_LOCAL_ID_KEY, "appian.system.smart-services.delete-from-data-store");
    metaDataMap.put(DSE_NODE_ACP_LOCAL_ID_KEY, "input-DataToDelete");
    metaDataMap.put(DSE_NODE_ACP_NAME_KEY, "DataToDelete");
    metaDataMap.put(DSE_NODE_ACP_VALUE_XSI_TYPE_KEY, "a:EntityDataIdentifiers?list");
    metaDataMap.put(DSE_NODE_SECOND_ACP_LOCAL_ID_KEY, "input-DeletionComment");
    metaDataMap.put(DSE_NODE_SECOND_ACP_NAME_KEY, "DeletionComment");
    metaDataMap.put(DSE_NODE_SECOND_ACP_VALUE_XSI_TYPE_KEY, "xsd:string");
    metaDataMap.put(DSE_NODE_INPUT_TO_ACTIVITY_CLASS_KEY, "true");
  }
}
