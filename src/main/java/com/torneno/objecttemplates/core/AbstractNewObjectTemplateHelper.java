package com.torneno.objecttemplates.core;

import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.actions.CreateActionTemplateRecipeHelper;
import com.torneno.objecttemplates.actions.DeleteActionTemplateRecipeHelper;
import com.torneno.objecttemplates.actions.UpdateActionTemplateRecipeHelper;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Base for helpers that always propose a new object. Whether that object may be replaced is left
 * to isReplaceable.
 */
@Deprecated
public abstract class AbstractNewObjectTemplateHelper<T> implements ObjectTemplateMetadataHelper<T> {

  @Override
  public RecipeObjectMap.RecipeObjectEntry getInitialRecipe(ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
      Map<String, IdAndUuid> suggestedObjects, RecipeObjectMap recipeMap) {
    return RecipeObjectMap.RecipeObjectEntry.newObject(
        getObjectType(),
        getRecipeObjectId(),
        generateObjectName(infoMetadata),
        isReplaceable());
  }

  protected abstract boolean isReplaceable();

  /**
   * Gets the action type according to the template recipe id
   *
   * @param templateRecipeId
   * @return CREATE, UPDATE, DELETE
   * @throws DesignObjectTemplateException if template recipe id does not match an action type
   */
  public static String getActionTypeByTemplateRecipeId(String templateRecipeId) throws DesignObjectTemplateException {
    // Matching is exact and case-sensitive. A null id throws NullPointerException from the string
    // switch rather than DesignObjectTemplateException.
    switch (templateRecipeId) {
      case CreateActionTemplateRecipeHelper.CREATE_ACTION_TEMPLATE_RECIPE_ID:
        return CreateActionTemplateRecipeHelper.CREATE_ACTION_NAME;
      case UpdateActionTemplateRecipeHelper.UPDATE_ACTION_TEMPLATE_RECIPE_ID:
        return UpdateActionTemplateRecipeHelper.UPDATE_ACTION_NAME;
      case DeleteActionTemplateRecipeHelper.DELETE_ACTION_TEMPLATE_RECIPE_ID:
        return DeleteActionTemplateRecipeHelper.DELETE_ACTION_NAME;
      default:
        throw new DesignObjectTemplateException("Cannot obtain the action type for the template recipe id: " + templateRecipeId);
    }
  }

    /**
     * Formats the initial object name based on the action type and record type name
     * If there is an optional suffix for the object type, add it to the action name
     *
     * @param infoMetadata: app prefix, suggested name, action type
     * @param optionalSuffix: optional additional string to append to end of the object name (ie. rules, interface)
     * @return action prefix + record type name + optional suffix
     */
    protected String formatObjectName(ActionContext infoMetadata, String optionalSuffix ){

        // The action type is lowercased in the user locale and then capitalized, so "DELETE"
        // becomes "Delete". A null action type contributes nothing.
        String actionType = infoMetadata.getActionType(); // CREATE, UPDATE, DELETE

        // Prefixes the templated object name with the validated application prefix
        final String baseFormattedObjectName =
            // Prefixes target name with the formatted and validated application prefix (DEV underscore)
            TargetNameFormatHelper.validAppPrefix(infoMetadata.getApplicationPrefix(), '_')
            // Prefixes action type to object name (CREATE)
            + (actionType == null ? "" : StringUtils.capitalize(actionType.toLowerCase(infoMetadata.getUserLocale())))
            // Formats the target record name (spaces to PascalCase)
            + TargetNameFormatHelper.formatTargetName(infoMetadata.getRecipeTargetName(), TargetNameFormatHelper.FormatMode.PASCAL_CASE);

        // If there is an optional suffix for the object type, add it
        // to the action name (rule, interface)
        if(optionalSuffix != null){
            // The suffix is appended unchanged. A null suffix is skipped, and an empty one gives
            // the same result.
            return baseFormattedObjectName + optionalSuffix;
        }
        return baseFormattedObjectName;

    }


}
