<#-- The existing objects a recipe object may select instead of its NEW one, as design objects that
     follow it: the uuid and name of each (a data type's name and namespace). -->
<#include "recipes/recipe.ftl">
<#assign reused = []>
<#list objects as object>
  <#assign existing = {"templateObjectId": recipeObjectId + "-existing-" + object?index, "objectIndex": object?index + 1,
      "objectStatus": "EXISTING", "name": object.name}>
  <#if object.namespace??><#assign existing = existing + {"namespace": object.namespace}><#else><#assign existing = existing + {"uuid": object.uuid}></#if>
  <#assign reused = reused + [existing]>
</#list>
<@json value=reused/>
