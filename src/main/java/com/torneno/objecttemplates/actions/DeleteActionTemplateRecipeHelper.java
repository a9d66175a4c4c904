/*
 * Builds the recipe for a delete action: it reuses the shared action helper, adds a
 * delete-confirmation interface helper and a query record type helper to the inherited helper
 * list, and replaces how the interface entry is made. Its interface step reads the first datatype
 * and first rule folder entries already in the template metadata and passes their name, namespace
 * and uuid to the confirmation interface helper. Datatype and rule folder metadata must therefore
 * be filled in before addInterface runs.
 */
package com.torneno.objecttemplates.actions;

import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.datastore.DataStoreTemplateHelper;
import com.torneno.objecttemplates.datatype.DatatypeTemplateHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType;
import com.torneno.security.auth.GroupServiceHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeleteActionTemplateRecipeHelper extends AbstractActionTemplateRecipeHelper {

  public static final String DELETE_ACTION_TEMPLATE_RECIPE_ID = "DELETE_ACTION";
  public static final String DELETE_ACTION_NAME = "DELETE";

  public DeleteActionTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent,
      DatatypeTemplateHelper datatypeTemplateHelper,
      DataStoreTemplateHelper dataStoreTemplateHelper,
      GroupServiceHelper groupServiceHelper) {
    super(designObjectTemplateAgent, datatypeTemplateHelper, dataStoreTemplateHelper, groupServiceHelper);

    allObjectTemplateHelpers.add(interfaceForDeleteConfirmationTemplateHelper);

    allObjectTemplateHelpers.add(queryRecordTypeTemplateHelper);
  }

  @Override
  protected void addInterface(ActionContext infoMetadata,
      Map<ObjectType,List<Map<String,Object>>> templateMetaData,
      RecipeObjectMap recipeMap) throws DesignObjectMetadataHelperException {
    // add interface rule for the interface used for confirming the Delete action in Interfaces

    // prepare the additional data needed for generating the interface design object by the interfaceForDeleteConfirmationTemplateHelper
    Map<String, Object> interfaceHelperMap = new HashMap<>();

    // If the metadata has no DATATYPE entry, get returns null and this line throws a
    // NullPointerException; if the list is empty, it throws an IndexOutOfBoundsException. The same
    // holds for RULE_FOLDER on the next line.
    Map<String, Object> datatypeInfo = templateMetaData.get(ObjectType.DATATYPE).get(0);
    // Obtain the rule folder uuid from the first rule folder in the templateMetaData
    Map<String,Object> ruleFolderInfo = templateMetaData.get(ObjectType.RULE_FOLDER).get(0);

    // Values are copied as found, so a missing name, namespace or uuid is passed on as null.
    interfaceHelperMap.put("cdtName", datatypeInfo.get("name"));
    interfaceHelperMap.put("namespace", datatypeInfo.get("typeNamespace"));
    interfaceHelperMap.put("ruleFolderUuid", ruleFolderInfo.get("uuid"));

    // Replaces any earlier INTERFACE list with an immutable one-element list, so nothing can be
    // appended to it later.
    templateMetaData.put(ObjectType.INTERFACE, Collections.singletonList(
        interfaceForDeleteConfirmationTemplateHelper.getTemplateMetadata(infoMetadata, recipeMap, interfaceHelperMap)));
  }
}
