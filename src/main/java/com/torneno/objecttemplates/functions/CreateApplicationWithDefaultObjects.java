/*
 * Handles a reaction that creates a new application from a template recipe and returns the
 * application it produced. activate reads name, description, URL identifier and prefix from a
 * single record argument. It adds the current user's name, a fresh random UUID, the fixed recipe
 * id CREATE_APPLICATION and version 2, and packs them all into a metadata dictionary. The request
 * helper turns that dictionary into a template recipe request in the user's locale, and the recipe
 * service agent generates the objects from it. The caller gets an error dictionary with a
 * localized message when generation fails or yields no application, and otherwise a success
 * dictionary holding the first imported application.
 */
package com.torneno.objecttemplates.functions;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.reaction.ReactionFunction;
import com.torneno.object.action.ReturnDictionary;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.ObjectTemplateErrorHandler;
import com.torneno.objecttemplates.ObjectTemplateTracingContext;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.objecttemplates.templaterecipe.TemplateRecipeRequestHelper;
import com.torneno.services.spring.ServiceContextProvider;

import java.util.Collections;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateApplicationWithDefaultObjects implements ReactionFunction {
  private static final Logger LOG = LoggerFactory.getLogger(CreateApplicationWithDefaultObjects.class);

  private static final String CREATE_BASIC_APPLICATION_OBJECTS = "createApplicationWithDefaultObjects";
  private static final String NO_APP_ERROR_KEY = "applicationDefaultObjects.generation.error.noApplication";
  private static final String GENERIC_ERROR_KEY = "applicationDefaultObjects.generation.error.generic";

  /**
   * Keys of the request metadata dictionary. Position i pairs with element i of the values array
   * built in activate, so both arrays must keep the same order and length.
   */
  private static final String[] keys = {
      "templateRecipeId",
      "uuid",
      "name",
      "url",
      "prefix",
      "description",
      "currentUsername",
      "version"
  };
  public static final String NAME = "name";
  public static final String DESCRIPTION = "description";
  public static final String URL_IDENTIFIER = "urlIdentifier";
  public static final String PREFIX = "prefix";
  public static final String CREATE_APPLICATION = "CREATE_APPLICATION";
  private final ServiceContextProvider serviceContextProvider;
  private final TemplateRecipeRequestHelper templateRecipeRequestHelper;
  private final TemplateRecipeServiceAgent templateRecipeServiceAgent;
  private final transient TemplateRecipeTextResolver textResolver;
  private final ObjectTemplateErrorHandler objectTemplateErrorHandler;
  /**
   * One tracing context labelled CREATE_APPLICATION is created per instance and reused for every
   * call to generateObjects.
   */
  private final ObjectTemplateTracingContext objectTemplateTracingContext = new ObjectTemplateTracingContext(
      CREATE_APPLICATION);

  public CreateApplicationWithDefaultObjects(
      ServiceContextProvider serviceContextProvider,
      TemplateRecipeRequestHelper templateRecipeRequestHelper,
      TemplateRecipeServiceAgent templateRecipeServiceAgent,
      TemplateRecipeTextResolver textResolver,
      ObjectTemplateErrorHandler objectTemplateErrorHandler
  ) {
    this.serviceContextProvider = serviceContextProvider;
    this.templateRecipeRequestHelper = templateRecipeRequestHelper;
    this.templateRecipeServiceAgent = templateRecipeServiceAgent;
    this.textResolver = textResolver;
    this.objectTemplateErrorHandler = objectTemplateErrorHandler;
  }

  @Override
  public String getKey() {
    return CREATE_BASIC_APPLICATION_OBJECTS;
  }

  @Override
  public Value activate(Value[] args) {
    ParameterCountException.check(args, 1, 1);
    // The single argument must hold a record, because its value is cast directly. Any other type
    // fails with a ClassCastException before the try block, so it is not turned into an error
    // dictionary.
    com.torneno.core.data.Record record = (com.torneno.core.data.Record) (args[0].getValue());

    // The record is read by the public key constants, so the input key is urlIdentifier while the
    // metadata key it feeds is url.
    String name = record.getValue(NAME).toString();
    String description = record.getValue(DESCRIPTION).toString();
    String url = record.getValue(URL_IDENTIFIER).toString();
    String prefix = record.getValue(PREFIX).toString();
    String userName = this.serviceContextProvider.get().getName();

    // The order matches keys: recipe id, new UUID, name, url, prefix, description, user name, and
    // then recipe version 2 as an integer.
    Value<?>[] values = new Value<?>[] {
        Type.STRING.valueOf(CREATE_APPLICATION),
        Type.STRING.valueOf(UUID.randomUUID().toString()),
        Type.STRING.valueOf(name),
        Type.STRING.valueOf(url),
        Type.STRING.valueOf(prefix),
        Type.STRING.valueOf(description),
        Type.STRING.valueOf(userName),
        Type.INTEGER.valueOf(2)
    };

    ImmutableDictionary requestMetadata = new ImmutableDictionary(keys, values);
    // From here on, any exception from building the request or generating objects is logged. It is
    // then returned as an error dictionary carrying the exception's localized message.
    try {
      Locale userLocale = serviceContextProvider.get().getLocale();
      TemplateRecipeRequest templateRecipeRequest = this.templateRecipeRequestHelper.getRecipeRequest(
          requestMetadata,
          textResolver,
          userLocale);
      return generateObjects(templateRecipeRequest, userLocale);
    } catch (Exception e) {
      LOG.error("Unable to create application with default objects", e);
      return ReturnDictionary.returnError(e.getLocalizedMessage());
    }
  }

  private Value<Dictionary> generateObjects(TemplateRecipeRequest templateRecipeRequest, Locale userLocale)
      throws DesignObjectTemplateException {
    // Uses the shared tracing context, and the request already carries the recipe id and metadata
    // built in activate.
    DesignObjectTemplateResult generationResult = this.templateRecipeServiceAgent.generateObjects(
        objectTemplateTracingContext,
        templateRecipeRequest, null);
    if (generationResult.isSuccess()) {
      return returnSuccessStatusWithApplication(userLocale, generationResult);
    }

    // Failure details go only to the log. The caller receives the generic localized message from
    // the object-templates resource bundle, not the individual errors.
    objectTemplateErrorHandler.logErrors(generationResult.getErrors(),
        "Failed to generate an Application with default objects with the errors: {}");
    String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.object-templates.resources",
        GENERIC_ERROR_KEY,
        userLocale);
    return ReturnDictionary.returnError(errorMessage);
  }

  private Value<Dictionary> returnSuccessStatusWithApplication(Locale userLocale,
      DesignObjectTemplateResult generationResult) {
    // Takes the APPLICATION entry of the imported objects and falls back to an empty set when that
    // type is missing, so a result without applications reaches the error branch instead of
    // failing on null. With several applications, the one returned follows the set's iteration
    // order.
    Optional<IdAndUuid> importedApplication = generationResult.getImportedObjects()
        .getOrDefault(TemplateRecipe.ObjectType.APPLICATION, Collections.emptySet())
        .stream()
        .findFirst();
    if (importedApplication.isPresent()) {
      // The application is returned by its numeric id, converted with intValue.
      Value<?> valueResult = Type.APPLICATION.valueOf(importedApplication.get().getId().intValue());
      return ReturnDictionary.returnSuccess(valueResult);
    }

    LOG.error("Cannot find Application in the generated objects: {}", generationResult);
    String errorMessage = ResourceFromBundleAppianInternal.getInternationalizedValue(
        "text.java.com.torneno.core.object-templates.resources",
        NO_APP_ERROR_KEY,
        userLocale);
    return ReturnDictionary.returnError(errorMessage);
  }
}
