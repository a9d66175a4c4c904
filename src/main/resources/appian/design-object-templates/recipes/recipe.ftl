<#-- Shared by the initial recipes: Json output and the parts of a recipe object. -->
<#macro json value><#if value?is_boolean || value?is_number>${value?c}<#elseif value?is_string>"${value?json_string}"<#elseif value?is_hash_ex>{<#list value as key, entry>"${key?json_string}": <#if entry??><@json value=entry/><#else>null</#if><#sep>, </#list>}<#elseif value?is_sequence>[<#list value as entry><@json value=entry/><#sep>, </#list>]<#else>null</#if></#macro>
<#-- A point of a trigger: a field of the selected object of a recipe object, and the actions on it. -->
<#function point type index field actions>
  <#return {"recipeObjectId": type + "-" + index, "objectType": type, "fieldName": field, "isArray": false, "actions": actions, "statuses": ["NEW", "EXISTING"]}>
</#function>
<#-- A trigger: when the source changes, its value goes to the targets. -->
<#function trigger source targets>
  <#return {"source": source, "targets": targets}>
</#function>
<#-- A recipe object with one NEW design object. A replaceable one can also select an existing object. -->
<#function recipeObject type index object replaceable=false triggers=[] extra={}>
  <#local recipe = {"recipeObjectId": type + "-" + index, "version": 2, "templateForCreate": "createObject.ftlx",
      "isVisible": true, "selectedObjectIndex": 0, "replaceable": replaceable, "triggers": triggers,
      "objects": [object + {"templateObjectId": type + "-" + index + "-new", "objectIndex": 0, "objectStatus": "NEW"}]}>
  <#if replaceable><#local recipe = recipe + {"templateForReuse": "reuseObjects.ftl"}></#if>
  <#return recipe + extra>
</#function>
