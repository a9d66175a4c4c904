package com.torneno.objecttemplates.actions;

import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.datastore.DataStoreTemplateHelper;
import com.torneno.objecttemplates.datatype.DatatypeTemplateHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.security.auth.GroupServiceHelper;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Recipe helper for the Create action. It adds the interface template helper to the parent's
 * helper list and contributes no query expression rule.
 */
public class CreateActionTemplateRecipeHelper extends AbstractActionTemplateRecipeHelper {

  /**
   * AbstractNewObjectTemplateHelper.getActionTypeByTemplateRecipeId maps this id to
   * CREATE_ACTION_NAME, so renaming either value changes that mapping.
   */
  public static final String CREATE_ACTION_TEMPLATE_RECIPE_ID = "CREATE_ACTION";
  public static final String CREATE_ACTION_NAME = "CREATE";

  public CreateActionTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent,
      DatatypeTemplateHelper datatypeTemplateHelper,
      DataStoreTemplateHelper dataStoreTemplateHelper,
      GroupServiceHelper groupServiceHelper) {
    super(designObjectTemplateAgent, datatypeTemplateHelper, dataStoreTemplateHelper, groupServiceHelper);

    // In addition to the template helper lists in the parent classes, the Create Action also has the Interface template helper
    allObjectTemplateHelpers.add(interfaceTemplateHelper);
  }

  /**
   * Kept as a no-op so the Create recipe gets no query expression rule.
   */
  @Override
  protected void addQueryExpressionRule(Collection<Map<String, Object>> ruleMetadataList, ActionContext infoMetadata, Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> templateMetaData, RecipeObjectMap recipeMap) {
    // no query expression rule to add for the Create action
  }


}
