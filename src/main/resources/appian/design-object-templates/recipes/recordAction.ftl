<#include "recipe.ftl">
<#-- The CREATE_ACTION, UPDATE_ACTION and DELETE_ACTION recipes on a record type: the record type
     gets the action, which runs a new process model with its interface, display name rule, data
     type, data store and entity constant, secured by a group and kept in the folders. -->
<#assign action = request.templateRecipeId.recipeId?keep_before("_")?lower_case>
<#assign key = "recordActionTemplateRecipe." + action + ".">
<#assign target = request.targetObject>
<#assign targetName = request.targetObjectNameWithoutPrefix>
<#assign tableName = (target.getAdditionalProperty("tableName"))!"">
<#assign uuids = {}>
<#list ["PROCESS_MODEL", "INTERFACE", "CONTENT_FREEFORM_RULE", "DATASTORE", "DATASTORE_ENTITY_CONSTANT", "GROUP", "RULE_FOLDER", "PROCESS_MODEL_FOLDER"] as type>
  <#assign uuids = uuids + {type: request.generateUuid(type)}>
</#list>
<#function name type textKey param="">
  <#return param?has_content?then(request.formatDesignObjectNameFromBundle(type, textKey, param),
      request.formatDesignObjectNameFromBundle(type, textKey))>
</#function>
<#function selects type field targets>
  <#return trigger(point(type, 0, "uuid", ["SELECT_OBJECT"]), targets?map(t -> point(t, 0, field, ["UPDATE_FIELD"])))>
</#function>
<#assign fields = []>
<#list (target.fields.recordSourceFields)![] as field>
  <#assign fields = fields + [{"name": field.name, "label": (field.properties.displayName)!field.properties.friendlyName,
      "typeName": field.type.qualifiedTypeName.localPart, "typeNamespace": field.type.qualifiedTypeName.namespaceURI,
      "primaryKey": field.primaryKey, "generated": field.generated, "constraints": field.constraints!""}]>
</#list>
<#assign grids = []>
<#list target.relationships as relationship>
  <#if relationship.relatedRecordGridExpression??>
    <#assign grids = grids + [{"relationshipUuid": relationship.uuid, "name": relationship.name, "expression": relationship.relatedRecordGridExpression}]>
  </#if>
</#list>
<#assign components = []>
<#list (target.getAdditionalProperty("manyToOneComponentTypes"))!{} as recordTypeUuid, component>
  <#assign components = components + [{"recordTypeUuid": recordTypeUuid, "component": component?string}]>
</#list>
<#assign dataTypeNamespace = "urn:torneno:types:" + request.appPrefix>
<#assign dataTypeName = request.formatDesignObjectName("DATATYPE", targetName)>
<#assign bizModel = {
  "RECORD_TYPE": [{"recipeObjectId": "RECORD_TYPE-0", "version": 2, "templateForUpdate": "updateRecordType.xsl", "isVisible": false,
    "selectedObjectIndex": 0, "objects": [{"templateObjectId": "RECORD_TYPE-0-target", "objectIndex": 0, "objectStatus": "EXISTING_UPDATED",
      "uuid": target.uuid, "name": target.name, "recordAction": {"key": action, "title": request.getTextWithKey(key + "action.title", targetName),
        "processModelUuid": uuids.PROCESS_MODEL}}]}],
  "PROCESS_MODEL": [recipeObject("PROCESS_MODEL", 0, {"uuid": uuids.PROCESS_MODEL, "name": name("PROCESS_MODEL", key + "object.processModel.name", targetName),
    "action": action, "recordTypeUuid": target.uuid, "interfaceUuid": uuids.INTERFACE, "displayNameRuleUuid": uuids.CONTENT_FREEFORM_RULE,
    "dataStoreUuid": uuids.DATASTORE, "entityConstantUuid": uuids.DATASTORE_ENTITY_CONSTANT, "parentFolderUuid": uuids.PROCESS_MODEL_FOLDER, "adminGroupUuid": uuids.GROUP,
    "eventsCfg": (target.fields.recordEventsCfg)!{}})],
  "INTERFACE": [recipeObject("INTERFACE", 0, {"uuid": uuids.INTERFACE, "name": name("INTERFACE", key + "object.interface.name", targetName),
    "action": action, "recordTypeUuid": target.uuid, "fields": (action == "delete")?then([], fields),
    "relatedGrids": (action == "delete")?then([], grids), "components": components, "parentFolderUuid": uuids.RULE_FOLDER}, true,
    [selects("INTERFACE", "interfaceUuid", ["PROCESS_MODEL"])])],
  "CONTENT_FREEFORM_RULE": [recipeObject("CONTENT_FREEFORM_RULE", 0, {"uuid": uuids.CONTENT_FREEFORM_RULE,
    "name": name("CONTENT_FREEFORM_RULE", key + "object.expressionRule.name", targetName), "recordTypeUuid": target.uuid,
    "parentFolderUuid": uuids.RULE_FOLDER}, true, [selects("CONTENT_FREEFORM_RULE", "displayNameRuleUuid", ["PROCESS_MODEL"])])],
  "DATASTORE": [recipeObject("DATASTORE", 0, {"uuid": uuids.DATASTORE, "name": name("DATASTORE", "recordActionTemplateRecipe.object.dataStore.name"),
    "dataSourceUuid": (target.getAdditionalProperty("dataStoreSourceUuid"))!"", "entities": [{"name": tableName,
    "dataType": "{" + dataTypeNamespace + "}" + dataTypeName}]}, true,
    [selects("DATASTORE", "dataStoreUuid", ["PROCESS_MODEL"])])],
  "DATASTORE_ENTITY_CONSTANT": [recipeObject("DATASTORE_ENTITY_CONSTANT", 0, {"uuid": uuids.DATASTORE_ENTITY_CONSTANT,
    "name": name("DATASTORE_ENTITY_CONSTANT", "recordActionTemplateRecipe.object.dataStoreEntityConstant.name", targetName),
    "dataStoreUuid": uuids.DATASTORE, "entityName": tableName, "parentFolderUuid": uuids.RULE_FOLDER})],
  "GROUP": [recipeObject("GROUP", 0, {"uuid": uuids.GROUP, "name": name("GROUP", "recordActionTemplateRecipe.object.group.name"),
    "members": [request.userName]}, true, [selects("GROUP", "adminGroupUuid", ["PROCESS_MODEL", "RULE_FOLDER", "PROCESS_MODEL_FOLDER"])],
    {"defaultApplicationObjectKey": "ADMINISTRATORS_GROUP"})],
  "RULE_FOLDER": [recipeObject("RULE_FOLDER", 0, {"uuid": uuids.RULE_FOLDER, "name": name("RULE_FOLDER", "recordActionTemplateRecipe.object.ruleFolder.name"),
    "adminGroupUuid": uuids.GROUP}, true, [selects("RULE_FOLDER", "parentFolderUuid", ["INTERFACE", "CONTENT_FREEFORM_RULE"])])],
  "PROCESS_MODEL_FOLDER": [recipeObject("PROCESS_MODEL_FOLDER", 0, {"uuid": uuids.PROCESS_MODEL_FOLDER,
    "name": name("PROCESS_MODEL_FOLDER", "recordActionTemplateRecipe.object.processModelFolder.name"), "adminGroupUuid": uuids.GROUP}, true,
    [selects("PROCESS_MODEL_FOLDER", "parentFolderUuid", ["PROCESS_MODEL"])])]
}>
<#if tableName?has_content>
  <#assign bizModel = bizModel + {"DATATYPE": [recipeObject("DATATYPE", 0, {"name": dataTypeName, "namespace": dataTypeNamespace,
    "tableName": tableName, "fields": fields}, true,
    [trigger(point("DATATYPE", 0, "objectStatus", ["SELECT_OBJECT"]), [point("DATASTORE", 0, "isVisible", ["UPDATE_VISIBILITY"])])])]}>
</#if>
<@json value={
  "id": request.templateRecipeId.recipeId,
  "version": 2,
  "summaryTitle": request.getTextWithKey("recordActionTemplateRecipe.summary.title"),
  "summaryObjectStatsInstructions": request.getTextWithKey("recordActionTemplateRecipe.summary.summaryObjectStats.instructions"),
  "summaryCreateObjectsInstructions": request.getTextWithKey("recordActionTemplateRecipe.summary.summaryCreateObjects.instructions"),
  "uiModel": [
    {"group": "workflow", "recipeObjectIds": ["PROCESS_MODEL-0", "INTERFACE-0", "CONTENT_FREEFORM_RULE-0"]},
    {"group": "data", "recipeObjectIds": ["DATATYPE-0", "DATASTORE-0", "DATASTORE_ENTITY_CONSTANT-0"]},
    {"group": "securityAndOrganization", "recipeObjectIds": ["GROUP-0", "RULE_FOLDER-0", "PROCESS_MODEL_FOLDER-0"]}],
  "bizModel": bizModel
}/>
