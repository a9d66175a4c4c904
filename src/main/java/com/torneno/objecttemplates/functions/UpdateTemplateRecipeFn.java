/*
 * Exposes an expression function that applies one trigger action to a template recipe and returns
 * the resulting recipe metadata as a dictionary. eval maps the keyword arguments, then works
 * inside objectTemplateTracing.trace, keyed by the target recipe id. There it parses the object
 * type and trigger action into enum constants and calls updateObjectRecipe. That helper converts
 * the business model map into a BusinessMetadataHolder and wraps it in an update proxy. It passes
 * the proxy and the wrapped new value to UpdateTemplateRecipeService and returns the holder. The
 * handler given to trace logs any error it receives and answers with the default dictionary value.
 */
package com.torneno.objecttemplates.functions;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.ObjectTemplateTracing;
import com.torneno.objecttemplates.core.BusinessMetadataHolder;
import com.torneno.objecttemplates.core.recipe.BusinessMetadataUpdateTemplateProxy;
import com.torneno.objecttemplates.core.recipe.GenericMetadataValue;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeService;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Function to update recipe document.
 * <p>
 * Keywords:
 * <ul>
 *   <li>bizModel - The business model of this recipe object.
 *   Required.</li>
 *   <li>objectType - The type of this recipe object.
 *   Required. See {@link com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType}</li>
 *   <li>targetRecipeId - The id of this recipe object.
 *   Required.</li>
 *   <li>triggerActionType - The operation to invoke. Required.
 *   See {@link com.torneno.objecttemplates.recipe.metadata.TemplateTrigger}</li>
 *   <li>newValue - The new value for the field.  This is used to generically update the field.
 *   </li>
 *   <li>recipeFieldName - The business model key to update. Optional.</li>
 * </ul>
 */
public class UpdateTemplateRecipeFn extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "ot_updateTemplateRecipe";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  private static final Logger LOG = LoggerFactory.getLogger(UpdateTemplateRecipeFn.class);

  private static final String PARAM_BIZ_MODEL = "bizModel";
  private static final String PARAM_OBJECT_TYPE = "objectType";
  private static final String PARAM_TARGET_RECIPE_ID = "targetRecipeId";
  private static final String PARAM_TRIGGER_ACTION_TYPE = "triggerActionType";
  private static final String PARAM_NEW_VALUE = "newValue";
  private static final String PARAM_RECIPE_FIELD_NAME = "recipeFieldName";

  /**
   * Collaborators are transient, so they are excluded from serialization and are null in a
   * deserialized instance.
   */
  private final transient UpdateTemplateRecipeService updateTemplateRecipeService;

  private final transient ObjectTemplateTracing objectTemplateTracing;

  private final transient KeywordedFunctionHelper keywordHelper;

  public UpdateTemplateRecipeFn(
      UpdateTemplateRecipeService updateTemplateRecipeService,
      ObjectTemplateTracing objectTemplateTracing) {
    this.updateTemplateRecipeService = updateTemplateRecipeService;
    this.objectTemplateTracing = objectTemplateTracing;
    // Five keywords must be supplied, though each may be null. Only recipeFieldName may be left
    // out, and it is forwarded to the service as given.
    this.keywordHelper = KeywordedFunctionHelper.builder()
        .requiredNullable(PARAM_BIZ_MODEL)
        .requiredNullable(PARAM_OBJECT_TYPE)
        .requiredNullable(PARAM_TARGET_RECIPE_ID)
        .requiredNullable(PARAM_TRIGGER_ACTION_TYPE)
        .requiredNullable(PARAM_NEW_VALUE)
        .optional(PARAM_RECIPE_FIELD_NAME)
        .build(this);
  }

  /**
   * Updates the template recipe document with the values assigned to this Appian function
   * and returns the updated recipe as a dictionary.
   */
  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    // Arguments are mapped before trace is entered, so a mapping failure is thrown from eval
    // directly and never reaches the handler below.
    KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(values);
    // Read outside the lambda because trace takes the recipe id as its first argument.
    String targetRecipeId = params.getString(PARAM_TARGET_RECIPE_ID);
    return objectTemplateTracing.trace(targetRecipeId, () -> {
      // Raw keyword values; they are turned into recipe metadata only in updateObjectRecipe.
      Map<String, Value> bizModel = params.get(PARAM_BIZ_MODEL);
      String objectTypeString = params.getString(PARAM_OBJECT_TYPE);
      // Enum valueOf needs an exact constant name: an unknown name throws IllegalArgumentException
      // and a null throws NullPointerException, both inside the traced block.
      TemplateRecipe.ObjectType objectType = TemplateRecipe.ObjectType.valueOf(objectTypeString);
      String triggerActionTypeString = params.getString(PARAM_TRIGGER_ACTION_TYPE);
      // The same exact-name rule as for objectType applies here; for example, a lowercase spelling
      // of a constant is rejected.
      TemplateTrigger.TriggerActionType triggerActionType = TemplateTrigger.TriggerActionType.valueOf(triggerActionTypeString);
      // Kept as an untyped Value so that fields of any type can be set; it is wrapped in
      // GenericMetadataValue before it reaches the service.
      Value newValue = params.getValue(PARAM_NEW_VALUE);
      String recipeFieldName = params.getString(PARAM_RECIPE_FIELD_NAME);
      BusinessMetadataHolder updatedRecipe = updateObjectRecipe(recipeFieldName, bizModel, objectType, targetRecipeId,
          triggerActionType, newValue);
      // Serializes the holder after the service call, building the dictionary with the caller's
      // session.
      return Type.DICTIONARY.valueOf(Dictionary.of(updatedRecipe.toMap(), context.getSession()));
    }, ObjectTemplateErrorCode.UPDATE_TEMPLATE_RECIPE_GENERIC_ERROR, e -> {
            LOG.error("Failed to execute the '" + values[3] + "' to update the template recipe object identified by '" + values[2] + "' ...: " + e.getMessage(), e);
            return Type.DICTIONARY.getDefault();
          });
  }

  /**
   * DesignObjectTemplateException from the service is not caught here; it propagates into the
   * traced block in eval.
   */
  private BusinessMetadataHolder updateObjectRecipe(String recipeFieldName, Map<String, Value> bizModel, TemplateRecipe.ObjectType objectType,
      String targetRecipeId, TemplateTrigger.TriggerActionType triggerActionType, Value newValue)
      throws DesignObjectTemplateException {
    // Builds a fresh holder from the business model map; the service works on this holder through
    // the proxy and never sees the map itself.
    BusinessMetadataHolder recipeMetadataMap = TemplateRecipeServiceAgent.convertToRecipeObjectMap(2, bizModel);
    BusinessMetadataUpdateTemplateProxy updateTemplateProxy = BusinessMetadataUpdateTemplateProxy.of(recipeMetadataMap);
    // Wraps the raw new value so the service receives one type for every field kind.
    GenericMetadataValue portableValue = GenericMetadataValue.of(newValue);
    updateTemplateRecipeService.updateTemplateRecipe(updateTemplateProxy,
        triggerActionType, objectType, targetRecipeId, recipeFieldName, portableValue);
    // The holder that the proxy wraps is returned, not the proxy itself, so eval serializes
    // whatever state the holder has after the service call.
    return recipeMetadataMap;
  }
}
