/*
 * Handles constants, which are matched to existing objects by their declared return type rather
 * than by name. The inherited resolve flow calls the overridden getContentCriteria. It reads the
 * type namespace and name from the recipe's new-object metadata, turns them into a type id, and
 * filters the application's constants to editable, current-version ones of that type. Name
 * conflicts still go through the parent's content-rule lookup.
 */
package com.torneno.objecttemplates.templaterecipehelper.content;

import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.springframework.util.CollectionUtils;

public class ConstantTemplateRecipeHelper extends AbstractContentRuleTemplateRecipeHelper {

  /**
   * Metadata keys that together give the constant's return type as a qualified name.
   */
  private static final String TYPE_NAME_KEY = "typeName";
  private static final String TYPE_NAMESPACE_KEY = "typeNamespace";

  public ConstantTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    super(templateRecipeService, designObjectTemplateAgent, TemplateRecipe.ObjectType.CONSTANT, AppianTypeLong.CONTENT_CONSTANT,
        Type.CONTENT_CONSTANT);
  }

  // Editable current-version constants among the given UUIDs with the requested return type
  @Override
  protected LogicalExpression<TypedValue> getContentCriteria(Set<String> existingContentUuids, RecipeObject recipeObject)
      throws DesignObjectTemplateException {
    // Unlike the parent there is no name filter and no early null return, so the requested name
    // plays no part in the query.
    Long returnTypeId = getReturnType(recipeObject);
    return TypedValueQuery.TypedValueBuilder.LogicalOp.and(
        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in(ObjectPropertyName.UUID.getParameterName(),
            TypedValues.tvStrings(existingContentUuids.toArray(new String[] {}))),
        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.RETURN_TYPE.getParameterName(), TypedValues.tvInteger(returnTypeId)),
        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.CAN_EDIT.getParameterName(), TypedValues.tvBoolean(Boolean.TRUE)),
        TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.IS_CURRENT_VERSION.getParameterName(), TypedValues.tvBoolean(Boolean.TRUE)));
  }

  /**
   * Builds a QName from the namespace and local name and looks up its type id; empty or null
   * metadata returns null without calling Type.getType.
   */
  private Long getReturnType(RecipeObject recipeObject) throws DesignObjectTemplateException {
    Map<String, Object> newObjectMetadata = recipeObject.getNewObjectMetadata();
    if (CollectionUtils.isEmpty(newObjectMetadata)) {
      return null;
    }
    String typeNamespace = getMetadataValueByKey(newObjectMetadata, TYPE_NAMESPACE_KEY, false);
    String typeName = getMetadataValueByKey(newObjectMetadata, TYPE_NAME_KEY, false);
    return Type.getType(new QName(typeNamespace, typeName)).getTypeId();
  }
}
