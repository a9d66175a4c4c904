/*
 * Builds template metadata for an expression rule that looks up a record type by one of its
 * fields. The rule name is built from the application prefix, the recipe target name and the field
 * name. That same name drives both the inference query and the choice among the rules that query
 * returns. Once the recipe entry is resolved, getTemplateMetadata branches: a new rule gets a full
 * metadata map, including a single rule input typed from the field, while an existing rule gets
 * only its status and UUID.
 */
package com.torneno.objecttemplates.expressionrules;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.core.AbstractInferredObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.TargetNameFormatHelper;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.record.sources.RecordSourceField;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.namespace.QName;

/**
 * Expression rule that queries a record type by one of its fields.
 * 
 */
@Deprecated
public class QueryRecordExpressionRuleTemplateHelper extends AbstractInferredObjectTemplateHelper<Map<String, Object>> {

  /**
   * Key under which the helper map supplies the UUID of the folder that becomes the new rule's
   * parent.
   */
  static final String RULE_FOLDER_UUID_KEY = "ruleFolderUuid";
  public static final String DATA_TYPE_PRIMARY_KEY_KEY = "dataTypePrimaryKey";
  public static final String DATA_TYPE_TYPE_KEY = "dataTypeType";
  public static final String DATA_STORE_ENTITY_CONSTANT_UUID_KEY = "dataStoreEntityConstantUuid";
  public static final String DATA_TYPE_PRIMARY_KEY_TYPE_KEY = "primaryKeyType";
  public static final String PARENT_UUID_KEY = "parentUuid";
  public static final String RULE_INPUTS_KEY = "ruleInputs";
  public static final String RULE_INPUT_TYPE_NAME_KEY = "typeName";
  public static final String RULE_INPUT_TYPE_NAMESPACE_KEY = "typeNamespace";
  public static final String PROCESS_TITLE_KEY = "processTitle";
  public static final String CDT_FIRST_FIELD_NAME = "cdtFirstField";
  
  // Resource Keys
  static final String RULE_DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.expressionruleForQueryRecordType.description";

  /**
   * Recipe object id reported by getRecipeObjectId, identifying this rule within the template
   * recipe.
   */
  public static final String RECIPE_OBJECT_ID_QUERY_RECORD_TYPE = "CONTENT_FREEFORM_RULE-1";

  /**
   * Property key whose value names another recipe object that this rule refers to.
   */
  private static final String REFERENCED_RECIPE_OBJECT_ID = "referencedRecipeObjectId";

  @Override
  public String getCreateTemplateLocation() {
    return "createExpressionRule.ftlx";
  }

  @Override
  public String generateObjectName(ActionContext infoMetadata) {
    // The name joins the output of validAppPrefix (called with '_' as separator), the literal
    // "Get", the target name in Pascal case, "By", and the field name in Pascal case. For a target
    // that formats as "Order" and a field that formats as "Id", the part after the prefix reads
    // "GetOrderById". Both the inference query and getInferredObject match on this exact string,
    // so changing it stops existing rules from being found.
    return TargetNameFormatHelper.validAppPrefix(infoMetadata.getApplicationPrefix(), '_')
        + "Get"
        + TargetNameFormatHelper.formatTargetName(infoMetadata.getRecipeTargetName(), TargetNameFormatHelper.FormatMode.PASCAL_CASE)
        + "By"
        + TargetNameFormatHelper.formatTargetName(infoMetadata.getRecordSourceField().getFieldName(), TargetNameFormatHelper.FormatMode.PASCAL_CASE);
  }

  @Override
  public String getRecipeObjectId() {
    return RECIPE_OBJECT_ID_QUERY_RECORD_TYPE;
  }

  @Override
  public TemplateRecipe.ObjectType getObjectType() {
    return TemplateRecipe.ObjectType.CONTENT_FREEFORM_RULE;
  }

  @Override
  protected Collection<Map.Entry<String, Object>> getAdditionalProperties(ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata, RecipeObjectMap recipeMap) {
    // link missing rule to missing constant
    return ImmutableMap.<String, Object>builder()
        .put(REFERENCED_RECIPE_OBJECT_ID, "DATASTORE_ENTITY_CONSTANT-0").build().entrySet();
  }

  @Override
  public Criteria getInferenceQuery(ActionContext infoMetadata, Map<String, IdAndUuid> suggestedObjects) {
    String expectedName = generateObjectName(infoMetadata);
    // A rule matches only when all four conditions hold: the exact generated name, the freeform
    // rule type id, edit rights, and being the current version.
    return TypedValueQuery.TypedValueBuilder.LogicalOp.and(
               TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.NAME.getParameterName(), TypedValues.tvString(expectedName)),
               TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.TYPE_ID.getParameterName(), TypedValues.tvInteger(AppianTypeLong.CONTENT_FREEFORM_RULE)),
               TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.CAN_EDIT.getParameterName(), TypedValues.tvBoolean(Boolean.TRUE)),
               TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal(ObjectPropertyName.IS_CURRENT_VERSION.getParameterName(), TypedValues.tvBoolean(Boolean.TRUE)));
  }

  @Override
  public Collection<ObjectPropertyName> getObjectPropertySelection() {
    // Only NAME since we check it again in getInferredObject to choose one in case of multiple results
    return ImmutableSet.of(ObjectPropertyName.NAME);
  }

  @Override
  protected InferredObject getInferredObject(ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata, Map<String, IdAndUuid> suggestedObjects) {
    // A null metadata map, or one with no entry for the freeform rule type, falls through to null,
    // meaning no rule is inferred.
    if (null != existingObjectsMetadata) {
      List<Map<ObjectPropertyName, Object>> existingObjects = existingObjectsMetadata.getOrDefault(AppianTypeLong.CONTENT_FREEFORM_RULE,
          Collections.emptyList());
      if (!existingObjects.isEmpty()) {
        String expectedName = generateObjectName(infoMetadata);
        // The name is checked again against the toString of each result's NAME value. When several
        // rules share the name, the first one in list order wins. A result map without NAME would
        // throw a NullPointerException here.
        Optional<Map<ObjectPropertyName, Object>> firstCandidate = existingObjects.stream()
            .filter(existing -> expectedName.equals(existing.get(ObjectPropertyName.NAME).toString()))
            .findFirst();
        if (firstCandidate.isPresent()) {
          Map<ObjectPropertyName, Object> objectToInfer = firstCandidate.get();
          // ID is cast to Integer and then widened to long, so the result maps must hold ID as an
          // Integer.
          return new InferredObject(objectToInfer.get(ObjectPropertyName.UUID).toString(),
              ((Integer) objectToInfer.get(ObjectPropertyName.ID)).longValue());
        }
      }
    }
    return null;
  }

  @Override
  public Map<String, Object> getTemplateMetadata(ActionContext infoMetadata, RecipeObjectMap recipeMap,
      Map<String, Object> helperMap) throws DesignObjectMetadataHelperException {
    Map<String, Object> metaDataMap = getCommonTemplateMetadata();
    RecipeObjectMap.RecipeObjectEntry recipe = getRecipeByTypeAndId(recipeMap);
    
    // Only a new recipe entry gets the full rule metadata; an existing one is described by status
    // and UUID alone.
    if (recipe.isNew()) {
      generateMetadataForNewRule(infoMetadata, helperMap, metaDataMap, recipe);
    } else {
      generateMetadataForExistingRule(metaDataMap, recipe);
    }
    return metaDataMap;
  }

  private void generateMetadataForExistingRule(Map<String, Object> metaDataMap, RecipeObjectMap.RecipeObjectEntry recipe) {
    metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.EXISTING);
    metaDataMap.put("uuid", recipe.getUuid());
  }
  
  private void generateMetadataForNewRule(ActionContext infoMetadata, Map<String, Object> helperMap,
      Map<String, Object> metaDataMap, RecipeObjectMap.RecipeObjectEntry recipe) {
    // This one UUID is used both as the rule's UUID and as its only version UUID.
    String uuid = generateUuid();
    RecordSourceField recordSourceField = infoMetadata.getRecordSourceField();
    metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.NEW);
    metaDataMap.put("name", recipe.getName());
    metaDataMap.put("uuid", uuid);
    // Helper map values are copied as they are; a missing key stores null under the metadata key.
    metaDataMap.put(PARENT_UUID_KEY, helperMap.get(RULE_FOLDER_UUID_KEY));
    metaDataMap.put(DATA_TYPE_TYPE_KEY, helperMap.get(DATA_TYPE_TYPE_KEY));
    // The localized description is filled with the target name in default format and the raw field
    // name.
    String ruleDescription = getInternationalizedValue(infoMetadata.getUserLocale(), RULE_DESCRIPTION_RESOURCE_KEY,
        TargetNameFormatHelper.formatTargetName(infoMetadata.getRecipeTargetName(), TargetNameFormatHelper.FormatMode.DEFAULT), recordSourceField.getFieldName());
    metaDataMap.put("description", ruleDescription);
    metaDataMap.put("versionUuids", Collections.singletonList(uuid));
    metaDataMap.put(DATA_STORE_ENTITY_CONSTANT_UUID_KEY, helperMap.get(DATA_STORE_ENTITY_CONSTANT_UUID_KEY));
    // The queried field's name is stored under the primary-key key, so the template treats this
    // field as the key the rule queries by.
    metaDataMap.put(DATA_TYPE_PRIMARY_KEY_KEY, recordSourceField.getFieldName());
    //add rule inputs
    List<Map<String, String>> ruleInputs = generateQueryRecordTypeRuleInputs(infoMetadata);
    metaDataMap.put(RULE_INPUTS_KEY, ruleInputs);
  }
  
  private List<Map<String, String>> generateQueryRecordTypeRuleInputs(ActionContext infoMetadata) {
    // The field's type is resolved to a qualified name, whose local part and namespace become the
    // rule input's type name and namespace.
    QName pkTypeQName = Type.getType(infoMetadata.getRecordSourceField().getType()).getQName();
    ImmutableMap<String, String> primaryKey = ImmutableMap.<String, String>builder()
        .put("name", infoMetadata.getRecordSourceField().getFieldName())
        .put(RULE_INPUT_TYPE_NAME_KEY, pkTypeQName.getLocalPart())
        .put(RULE_INPUT_TYPE_NAMESPACE_KEY, pkTypeQName.getNamespaceURI()).build();
    // The rule always gets exactly one input, named after the field.
    return Collections.singletonList(primaryKey);
  }

}
