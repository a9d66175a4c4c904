/*
 * Builds the recipe for an update action. It keeps the shared action helper's behaviour unchanged.
 * It also adds a general interface helper and a query record type helper to the inherited helper
 * list, so their objects are generated along with those the parent already provides.
 */
package com.torneno.objecttemplates.actions;

import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.datastore.DataStoreTemplateHelper;
import com.torneno.objecttemplates.datatype.DatatypeTemplateHelper;
import com.torneno.security.auth.GroupServiceHelper;

public class UpdateActionTemplateRecipeHelper extends AbstractActionTemplateRecipeHelper {

  public static final String UPDATE_ACTION_TEMPLATE_RECIPE_ID = "UPDATE_ACTION";
  public static final String UPDATE_ACTION_NAME = "UPDATE";

  public UpdateActionTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent,
      DatatypeTemplateHelper datatypeTemplateHelper,
      DataStoreTemplateHelper dataStoreTemplateHelper,
      GroupServiceHelper groupServiceHelper) {
    super(designObjectTemplateAgent, datatypeTemplateHelper, dataStoreTemplateHelper, groupServiceHelper);

    allObjectTemplateHelpers.add(interfaceTemplateHelper);

    allObjectTemplateHelpers.add(queryRecordTypeTemplateHelper);
  }

}
