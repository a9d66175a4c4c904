/*
 * Runs one template-based object generation request for the current user. The caller's metadata
 * gets the recipe id and the user name added, and is turned into a recipe request localized to the
 * user's locale. That request goes to the recipe service agent together with an optional target
 * application. All collaborators arrive through the constructor and are held in final fields, so
 * nothing is kept between calls.
 */
package com.torneno.objecttemplates.core;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.util.FluentImmutableDictionary;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.GenerateObjectsFromTemplateFacade;
import com.torneno.objecttemplates.ObjectTemplateTracingContext;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.objecttemplates.templaterecipe.TemplateRecipeRequestHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationNotFoundException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;

import java.util.Locale;

import org.apache.log4j.Logger;

public class GenerateObjectsFromTemplateFacadeImpl implements GenerateObjectsFromTemplateFacade<ImmutableDictionary> {

    private static final Logger LOG = Logger.getLogger(GenerateObjectsFromTemplateFacadeImpl.class);

    private final ExtendedApplicationService extendedApplicationService;
    private final TemplateRecipeRequestHelper templateRecipeRequestHelper;
    private final TemplateRecipeServiceAgent templateRecipeServiceAgent;
    private final TemplateRecipeTextResolver textResolver;
    private final ServiceContextProvider serviceContextProvider;

    public GenerateObjectsFromTemplateFacadeImpl(ExtendedApplicationService extendedApplicationService, TemplateRecipeRequestHelper templateRecipeRequestHelper,
                                                 TemplateRecipeServiceAgent templateRecipeServiceAgent, TemplateRecipeTextResolver textResolver,
                                                 ServiceContextProvider serviceContextProvider) {
        this.extendedApplicationService = extendedApplicationService;
        this.templateRecipeRequestHelper = templateRecipeRequestHelper;
        this.templateRecipeServiceAgent = templateRecipeServiceAgent;
        this.textResolver = textResolver;
        this.serviceContextProvider = serviceContextProvider;
    }


    /**
     * Reads the locale and user name from the provider at call time, so the request reflects
     * whichever service context the provider returns when this method runs.
     */
    @Override
    public DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext objectTemplateTracingContext, String recipeId,
                                                      ImmutableDictionary metadata, ImmutableDictionary additionalMetadata,
                                                      Long targetAppId) throws DesignObjectTemplateException {

        Locale userLocale = serviceContextProvider.get().getLocale();

        // Copies the incoming metadata and adds templateRecipeId and currentUsername as portable
        // string values, so the request builder sees both keys next to the caller's own entries.
        ImmutableDictionary completedMetadata = FluentImmutableDictionary.fromExistingImmutableDictionary(metadata)
                .put("templateRecipeId", Type.STRING.valueOf(recipeId))
                .put("currentUsername", Type.STRING.valueOf(serviceContextProvider.get().getName()))
                .toImmutableDictionary();

        // The helper builds the request from both dictionaries, using the text resolver and the
        // locale read above.
        TemplateRecipeRequest templateRecipeRequest = templateRecipeRequestHelper.getRecipeRequest(completedMetadata, additionalMetadata, textResolver, userLocale);

        // Stays null when no target id is given or when the lookup below fails, and in both cases
        // the agent receives null as the target application.
        Application targetApplication = null;

        if (targetAppId != null) {

            // A missing application or a lacking privilege does not stop generation: the exception
            // is only logged as a warning, and generation carries on without a target.
            try {
                targetApplication = extendedApplicationService.getApplication(targetAppId);
            } catch (PrivilegeException | ApplicationNotFoundException e) {
                LOG.warn("Unable to get the target application", e);
            }

        }

        // The tracing context passes through unchanged, and the agent's result is returned as it
        // is.
        return templateRecipeServiceAgent.generateObjects(objectTemplateTracingContext, templateRecipeRequest, targetApplication);
    }

}
