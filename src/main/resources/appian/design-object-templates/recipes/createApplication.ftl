<#include "recipe.ftl">
<#-- The CREATE_APPLICATION recipe: the application, its two default groups and its folders. -->
<#assign app = request.application>
<#assign adminGroupUuid = request.generateUuid("adminGroup")>
<#assign usersGroupUuid = request.generateUuid("usersGroup")>
<#assign knowledgeCenterUuid = request.generateUuid("knowledgeCenter")>
<#function securedFolder type key extra={}>
  <#return recipeObject(type, 0, {"uuid": request.generateUuid(type), "name": request.formatDesignObjectNameFromBundle(type, key),
      "adminGroupUuid": adminGroupUuid, "viewerGroupUuid": usersGroupUuid} + extra)>
</#function>
<@json value={
  "id": "CREATE_APPLICATION",
  "version": 2,
  "summaryTitle": request.getTextWithKey("applicationTemplateRecipe.summary.title"),
  "summaryObjectStatsInstructions": request.getTextWithKey("applicationTemplateRecipe.summary.summaryObjectStats.instructions"),
  "summaryCreateObjectsInstructions": request.getTextWithKey("applicationTemplateRecipe.summary.summaryCreateObjects.instructions"),
  "uiModel": [{"group": "securityAndOrganization", "recipeObjectIds": ["APPLICATION-0", "GROUP-0", "GROUP-1", "KNOWLEDGE_CENTER-0",
      "DOCUMENT_FOLDER-0", "RULE_FOLDER-0", "PROCESS_MODEL_FOLDER-0"]}],
  "bizModel": {
    "APPLICATION": [recipeObject("APPLICATION", 0, {"uuid": app.uuid, "name": app.name, "prefix": app.prefix,
        "urlIdentifier": app.url, "description": app.description,
        "defaultObjects": {"ADMINISTRATORS_GROUP": adminGroupUuid, "USERS_GROUP": usersGroupUuid}})],
    "GROUP": [
      recipeObject("GROUP", 0, {"uuid": adminGroupUuid, "name": request.formatDesignObjectNameFromBundle("GROUP",
          "applicationTemplateRecipe.object.administratorsGroup.name"), "members": [request.userName]}, true, [],
          {"defaultApplicationObjectKey": "ADMINISTRATORS_GROUP"}),
      recipeObject("GROUP", 1, {"uuid": usersGroupUuid, "name": request.formatDesignObjectNameFromBundle("GROUP",
          "applicationTemplateRecipe.object.usersGroup.name"), "members": [request.userName]}, true, [],
          {"defaultApplicationObjectKey": "USERS_GROUP"})],
    "KNOWLEDGE_CENTER": [recipeObject("KNOWLEDGE_CENTER", 0, {"uuid": knowledgeCenterUuid,
        "name": request.formatDesignObjectNameFromBundle("KNOWLEDGE_CENTER", "applicationTemplateRecipe.object.knowledgeCenter.name"),
        "adminGroupUuid": adminGroupUuid, "viewerGroupUuid": usersGroupUuid})],
    "DOCUMENT_FOLDER": [securedFolder("DOCUMENT_FOLDER", "applicationTemplateRecipe.object.documentFolder.name",
        {"parentUuid": knowledgeCenterUuid})],
    "RULE_FOLDER": [securedFolder("RULE_FOLDER", "applicationTemplateRecipe.object.ruleFolder.name")],
    "PROCESS_MODEL_FOLDER": [securedFolder("PROCESS_MODEL_FOLDER", "applicationTemplateRecipe.object.processModelFolder.name")]
  }
}/>
