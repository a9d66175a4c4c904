/*
 * Declares the Spring beans for the object-template generation path. These are the facade that
 * builds recipe requests, the recipe service agent it calls, the update service that agent uses,
 * and a design object template agent. Each bean method only passes its injected arguments to a
 * constructor. Parameters are resolved from the context, which includes the imported
 * configurations. Because the facade needs the agent and the agent needs the update service,
 * Spring creates the update service first, then the agent, then the facade.
 */
package com.torneno.objecttemplates.core;

import com.torneno.applications.ExtendedApplicationService;
import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.object.AppianObjectService;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.objecttemplates.DesignObjectTemplateService;
import com.torneno.objecttemplates.GenerateObjectsFromTemplateFacade;
import com.torneno.objecttemplates.ObjectTemplateErrorHandler;
import com.torneno.objecttemplates.ObjectTemplateTracing;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgentImpl;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeAction;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeService;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeServiceImpl;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.torneno.objecttemplates.templaterecipe.ObjectTemplateRecipeSpringConfig;
import com.torneno.objecttemplates.templaterecipe.TemplateRecipeRequestHelper;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.spring.ServiceContextProvider;

import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(
    {AppianLegacyServicesSpringConfig.class, AppianSharedSpringConfig.class, ObjectQuerySpringConfig.class, ObjectTemplateRecipeSpringConfig.class, SecurityContextHelperSpringConfig.class}
)
public class ObjectTemplatesInAeCoreSpringConfig {

    // Builds the implementation from the service context provider, the object service and the
    // security escalator. Callers see only the DesignObjectTemplateAgent type.
    @Bean
    public DesignObjectTemplateAgent designObjectTemplateAgent(final ServiceContextProvider serviceContextProvider,
                                                               final AppianObjectService appianObjectService,
                                                               SecurityEscalator securityEscalator) {
        return new DesignObjectTemplateAgentImpl(serviceContextProvider, appianObjectService, securityEscalator);
    }

    // Returned under the raw interface type. The instance is the ImmutableDictionary
    // implementation, whose constructor takes the same five collaborators in the same order.
    @Bean
    public GenerateObjectsFromTemplateFacade generateObjectsFromTemplateFacade(ExtendedApplicationService extendedApplicationService,
                                                                               TemplateRecipeRequestHelper templateRecipeRequestHelper,
                                                                               TemplateRecipeServiceAgent templateRecipeServiceAgent,
                                                                               TemplateRecipeTextResolver textResolver,
                                                                               ServiceContextProvider serviceContextProvider) {
        return new GenerateObjectsFromTemplateFacadeImpl(extendedApplicationService, templateRecipeRequestHelper,
            templateRecipeServiceAgent, textResolver, serviceContextProvider);
    }

    // The List parameter receives every TemplateRecipeHelper bean in the context, in Spring's
    // ordering. Tracing is the first parameter here but the fifth constructor argument, so any
    // reordering must follow the constructor, not this signature.
    @Bean
    public TemplateRecipeServiceAgent templateRecipeServiceAgent(ObjectTemplateTracing objectTemplateTracing,
                                                                 TemplateRecipeService templateRecipeService,
                                                                 DesignObjectTemplateService designObjectTemplateService,
                                                                 UpdateTemplateRecipeService updateTemplateRecipeService,
                                                                 List<TemplateRecipeHelper<?, ?>> templateRecipeHelpers,
                                                                 ObjectTemplateErrorHandler objectTemplateErrorHandler) {
        return new TemplateRecipeServiceAgentImpl(templateRecipeService, designObjectTemplateService, updateTemplateRecipeService, templateRecipeHelpers, objectTemplateTracing, objectTemplateErrorHandler);
    }


    // Receives every TemplateRecipeHelper and every UpdateTemplateRecipeAction bean as
    // collections. This is the same helper set the agent receives as a list.
    @Bean
    public UpdateTemplateRecipeService updateTemplateRecipeService(final Collection<TemplateRecipeHelper<?, ?>> templateRecipeHelpers,
                                                                   final Collection<UpdateTemplateRecipeAction> updateTemplateRecipeActions) {
        return new UpdateTemplateRecipeServiceImpl(templateRecipeHelpers, updateTemplateRecipeActions);
    }


}
