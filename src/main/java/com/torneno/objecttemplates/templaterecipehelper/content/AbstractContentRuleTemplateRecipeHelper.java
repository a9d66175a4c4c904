/*
 * Shared base for content-style objects: when a recipe object is replaceable, it looks for a
 * matching object already in the target application. resolveExistingObjects gets the application's
 * objects of this helper's type id and queries them with the filter from getContentCriteria. It
 * hands the result to the recipe object for matching and, on a match, records the inferred object.
 * Subclasses narrow the match by overriding getContentCriteria; the default keeps editable objects
 * whose name starts with the requested name. Name conflicts are checked across content rules.
 */
package com.torneno.objecttemplates.templaterecipehelper.content;

import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.selector.SelectType;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.AbstractAosTemplateRecipeHelper;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.TypedValues;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public abstract class AbstractContentRuleTemplateRecipeHelper extends AbstractAosTemplateRecipeHelper {

  protected AbstractContentRuleTemplateRecipeHelper(TemplateRecipeService templateRecipeService, DesignObjectTemplateAgent designObjectTemplateAgent,
      TemplateRecipe.ObjectType templateObjectType, Long typeId, Type appianType) {
    super(templateRecipeService, designObjectTemplateAgent, templateObjectType, typeId, appianType);
  }

  /**
   * Searches Type.CONTENT_RULE whatever the subclass's own type; targetApplication and
   * initialObjectRecipe are not used.
   */
  @Override
  public Set<String> getConflictingObjectNames(Application targetApplication, Map<String, Object> initialObjectRecipe, String objectName) {
    return designObjectTemplateAgent.getConflictingObjectNamesInTypes(objectName, Type.CONTENT_RULE);
  }

  /**
   * Returns true only when the query found objects and processExistingObjects accepted them;
   * resolveInferredObject then gets the same query result.
   */
  @Override
  public boolean resolveExistingObjects(RecipeObject recipeObject, Application targetApplication, Map<String, Object> suggestedInferenceMap,
      TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction) throws DesignObjectTemplateException {
    AppianObjectListFacade existingRules = queryExistingRules(recipeObject, targetApplication);
    // Null stands for a missing or non-replaceable recipe object, a missing application, an
    // application with no objects of this type, or a null filter.
    if (existingRules == null) {
      return false;
    }
    if (recipeObject.processExistingObjects(this, existingRules, templateRecipeService::processTemplate)) {
      resolveInferredObject(recipeObject, suggestedInferenceMap, updateMetadataFunction, existingRules);
      return true;
    }
    return false;
  }

  // Looks up matching objects of this type already in the target application, or null if none can be queried
  private AppianObjectListFacade queryExistingRules(RecipeObject recipeObject, Application targetApplication) throws DesignObjectTemplateException {
    if (recipeObject == null || !recipeObject.isReplaceable() || targetApplication == null) {
      return null;
    }
    Set<String> existingRuleUuids = targetApplication.getObjectsByType(getTypeId());
    // An empty UUID set would give an empty "in" filter, so the query is skipped instead.
    if (existingRuleUuids == null || existingRuleUuids.isEmpty()) {
      return null;
    }
    final LogicalExpression<TypedValue> contentCriteria = getContentCriteria(existingRuleUuids, recipeObject);
    // A null filter, such as one from a blank requested name, skips the query entirely.
    return contentCriteria == null ? null
        : designObjectTemplateAgent.queryAppianObjects(contentCriteria, new SelectType(getTypeId()), getAosObjectProperties());
  }

  public String getRequestedRuleName(RecipeObject recipeObject) throws DesignObjectTemplateException {
    // Reads the "requestedName" entry of the new-object metadata; recipeObject must not be null
    // here.
    return getMetadataValueByKey(recipeObject.getNewObjectMetadata(), "requestedName", false);
  }

  // Editable objects among the given UUIDs whose name starts with the requested rule name
  protected LogicalExpression<TypedValue> getContentCriteria(Set<String> existingContentUuids, RecipeObject recipeObject) throws DesignObjectTemplateException {
    String ruleName = getRequestedRuleName(recipeObject);
    if (StringUtils.isBlank(ruleName)) {
      return null;
    }
    // Example: requested name "Foo" with UUIDs {a, b} keeps a or b only if editable and named like
    // "Foo", "Foo2" or "Foo_v1", since the name test is a prefix match.
    return TypedValueQuery.TypedValueBuilder.LogicalOp.and(
        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.startsWith(ObjectPropertyName.NAME.getParameterName(), TypedValues.tvString(ruleName)),
        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in(ObjectPropertyName.UUID.getParameterName(),
            TypedValues.tvStrings(existingContentUuids.toArray(new String[] {}))),
        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.CAN_EDIT.getParameterName(), TypedValues.tvBoolean(Boolean.TRUE)));
  }
}
