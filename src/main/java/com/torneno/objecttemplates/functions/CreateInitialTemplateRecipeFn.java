/*
 * Exposes the system function ot_createInitialTemplateRecipe, which produces a template recipe's
 * metadata as JSON text. eval maps four keyword arguments (metadata, target object, target object
 * type and additional metadata), all of which must be given but may be null. It resolves a target
 * object and hands everything to getInitialRecipeJson. That method has the request helper build a
 * recipe request together with its target application, queries the recipe service agent for the
 * recipe metadata, and serializes the result with the shared RECIPE_GSON. The whole evaluation
 * runs inside the tracing wrapper, whose error callback returns a JSON error object as a string
 * instead of the recipe.
 */
package com.torneno.objecttemplates.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.KeywordedFunctionHelper;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.ObjectTemplateTracing;
import com.torneno.objecttemplates.ObjectTemplateTracingContext;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.torneno.objecttemplates.request.TemplateTargetObject;
import com.torneno.objecttemplates.templaterecipe.TemplateRecipeRequestHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.TargetObjectType;
import com.google.gson.JsonObject;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateInitialTemplateRecipeFn extends Function {
  private static final long serialVersionUID = 1L;
  private static final String FN_NAME = "ot_createInitialTemplateRecipe";
  /**
   * Identifies the function in the SYS domain under FN_NAME.
   */
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final Logger LOG = LoggerFactory.getLogger(CreateInitialTemplateRecipeFn.class);

  private static final String PARAM_METADATA = "metaData";
  private static final String PARAM_TARGET_OBJECT = "targetObject";
  private static final String PARAM_TARGET_OBJECT_TYPE = "targetObjectType";
  private static final String PARAM_ADDITIONAL_METADATA = "additionalMetadata";

  /**
   * The collaborators are transient, so Java serialization of the function leaves them out.
   */
  private final transient TemplateRecipeRequestHelper templateRecipeRequestHelper;
  private final transient TemplateRecipeServiceAgent templateRecipeServiceAgent;
  private final transient TemplateRecipeTextResolver textResolver;
  private final transient ObjectTemplateTracing objectTemplateTracing;

  private final transient KeywordedFunctionHelper keywordHelper;

  public CreateInitialTemplateRecipeFn(
      TemplateRecipeRequestHelper templateRecipeRequestHelper,
      TemplateRecipeServiceAgent templateRecipeServiceAgent,
      TemplateRecipeTextResolver textResolver,
      ObjectTemplateTracing objectTemplateTracing
  ) {
    this.templateRecipeRequestHelper = templateRecipeRequestHelper;
    this.templateRecipeServiceAgent = templateRecipeServiceAgent;
    this.textResolver = textResolver;
    this.objectTemplateTracing = objectTemplateTracing;
    // Each keyword is required but may be null, and the helper is bound to this function instance.
    this.keywordHelper = KeywordedFunctionHelper.builder()
        .requiredNullable(PARAM_METADATA)
        .requiredNullable(PARAM_TARGET_OBJECT)
        .requiredNullable(PARAM_TARGET_OBJECT_TYPE)
        .requiredNullable(PARAM_ADDITIONAL_METADATA)
        .build(this);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    // The label passed to trace is the function name, and failures are tagged
    // CREATE_INITIAL_RECIPE_GENERIC_ERROR.
    return objectTemplateTracing.trace(FN_NAME, () -> {
      KeywordedFunctionHelper.KeywordedParamMap params = keywordHelper.toKeywordedMap(values);
      ImmutableDictionary metaDataDict = params.get(PARAM_METADATA);
      ImmutableDictionary additionalMetadataDict = params.get(PARAM_ADDITIONAL_METADATA);
      String targetObjectTypeString = params.getString(PARAM_TARGET_OBJECT_TYPE);
      TemplateTargetObject templateTargetObject = null;
      // A blank or missing type skips the helper and uses an empty target object from the default
      // builder. Otherwise the string must match a TargetObjectType constant name exactly, since
      // Enum.valueOf throws IllegalArgumentException for anything else.
      if (!Strings.isBlank(targetObjectTypeString)) {
        TargetObjectType targetObjectType = TargetObjectType.valueOf(params.getString(PARAM_TARGET_OBJECT_TYPE));
        templateTargetObject = templateRecipeRequestHelper.getTargetObjectForType(targetObjectType, params.getValue(PARAM_TARGET_OBJECT), additionalMetadataDict);
      } else {
        templateTargetObject = new TemplateTargetObject.TemplateTargetObjectBuilder().build();
      }

      String initialRecipe = getInitialRecipeJson(metaDataDict, additionalMetadataDict, templateTargetObject, context.getLocale());

      return Type.STRING.valueOf(initialRecipe);
    }, ObjectTemplateErrorCode.CREATE_INITIAL_RECIPE_GENERIC_ERROR, e -> {
      LOG.error("Unable to generate a recipe", e);
      // Error output is a JSON object such as {"error":true}. The errorCode and errorMessage
      // fields are added only for DesignObjectTemplateException, so any other exception yields
      // just the error flag.
      JsonObject jsonObject = new JsonObject();
      jsonObject.addProperty("error", Boolean.TRUE);
      if (e instanceof DesignObjectTemplateException) {
        DesignObjectTemplateException objectTemplateException = (DesignObjectTemplateException) e;
        jsonObject.addProperty("errorCode", objectTemplateException.getObjectTemplateErrorCode().name());
        jsonObject.addProperty("errorMessage", e.getLocalizedMessage());
      }
      return Type.STRING.valueOf(jsonObject.toString());
    });
  }

  public String getInitialRecipeJson(ImmutableDictionary metadata, ImmutableDictionary additionalMetadata, TemplateTargetObject templateTargetObject, Locale locale)
      throws DesignObjectTemplateException {
    // Returns both the recipe request and the target application, and the metadata query below
    // uses the two together.
    TemplateRecipeRequestHelper.RequestWithApplication requestWithApplication = templateRecipeRequestHelper.getRecipeRequestWithApplication(metadata, additionalMetadata,
        templateTargetObject, textResolver, locale, true);
    // The tracing context is labelled with the recipe id taken from the built request, not with
    // the function name.
    ObjectTemplateTracingContext objectTemplateTracingContext = new ObjectTemplateTracingContext(requestWithApplication.templateRecipeRequest.getTemplateRecipeId().getRecipeId());
    TemplateRecipeMetadata templateRecipeMetadata = this.templateRecipeServiceAgent.queryRecipeMetadata(objectTemplateTracingContext,
        requestWithApplication.templateRecipeRequest, requestWithApplication.targetApplication);
    // Serialized with RECIPE_GSON, the same Gson instance that CreateTemplateObjectsReaction uses
    // for its results.
    return TemplateRecipeMetadata.RECIPE_GSON.toJson(templateRecipeMetadata);
  }
}
