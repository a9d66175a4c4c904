/*
 * Spring configuration that builds the object-template expression functions and related components
 * from beans in the application context. It publishes three of those functions through a single
 * FunctionSupplier keyed by each function's FN_ID. Each bean method receives its dependencies by
 * type and passes them straight to a constructor, with no further logic.
 */
package com.torneno.objecttemplates.functions;

import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.objecttemplates.ObjectTemplateErrorHandler;
import com.torneno.objecttemplates.ObjectTemplateTracing;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.ObjectTemplatesInAeCoreSpringConfig;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeService;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.torneno.objecttemplates.templaterecipe.ObjectTemplateRecipeSpringConfig;
import com.torneno.objecttemplates.templaterecipe.TemplateRecipeRequestHelper;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.collect.ImmutableMap;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
    // Parameters of the bean methods below are resolved from the context these configurations
    // contribute to. If no bean matches a parameter type, Spring fails at startup.
    AppianSharedSpringConfig.class,
    ObjectTemplatesInAeCoreSpringConfig.class,
    ObjectTemplateRecipeSpringConfig.class
})
public class ObjectTemplateFunctionsSpringConfig {

  // This bean is created here but is not part of the FunctionSupplier map built below.
  @Bean
  public CreateApplicationWithDefaultObjects createApplicationWithDefaultObjects(
      ServiceContextProvider serviceContextProvider,
      TemplateRecipeRequestHelper templateRecipeRequestHelper,
      TemplateRecipeServiceAgent templateRecipeServiceAgent,
      TemplateRecipeTextResolver templateRecipeTextResolver,
      ObjectTemplateErrorHandler objectTemplateErrorHandler) {
    return new CreateApplicationWithDefaultObjects(serviceContextProvider, templateRecipeRequestHelper, templateRecipeServiceAgent,
        templateRecipeTextResolver, objectTemplateErrorHandler);
  }

  @Bean
  public CreateInitialTemplateRecipeFn createInitialTemplateRecipeFn(TemplateRecipeRequestHelper templateRecipeRequestHelper,
      TemplateRecipeServiceAgent templateRecipeServiceAgent, TemplateRecipeTextResolver textResolver, ObjectTemplateTracing tracing) {
    return new CreateInitialTemplateRecipeFn(templateRecipeRequestHelper, templateRecipeServiceAgent, textResolver, tracing);
  }

  @Bean
  public UpdateTemplateRecipeFn updateTemplateRecipeFn(UpdateTemplateRecipeService updateTemplateRecipeService, ObjectTemplateTracing tracing) {
    return new UpdateTemplateRecipeFn(updateTemplateRecipeService, tracing);
  }

  // Like createApplicationWithDefaultObjects, this reaction is a bean of its own and is not placed
  // in the supplier map.
  @Bean
  public CreateTemplateObjectsReaction createTemplateObjectsReaction(ServiceContextProvider serviceContextProvider,
                                                                     TemplateRecipeServiceAgent templateRecipeServiceAgent,
                                                                     ObjectTemplateTracing objectTemplateTracing) {
    return new CreateTemplateObjectsReaction(serviceContextProvider, templateRecipeServiceAgent, objectTemplateTracing);
  }

  // Uses the public constructor, so the function records error metrics through the shared
  // collector from ProductMetricsAggregatedDataCollector.getCollector().
  @Bean
  public GetObjectHaulXmlFn getObjectHaulXmlFn(DesignObjectTemplateAgent designObjectTemplateAgent) {
    return new GetObjectHaulXmlFn(designObjectTemplateAgent);
  }

  @Bean
  public FunctionSupplier objectTemplatesFunctionSupplier(CreateInitialTemplateRecipeFn createInitialTemplateRecipeFn,
      UpdateTemplateRecipeFn updateTemplateRecipeFn,
      GetObjectHaulXmlFn getObjectHaulXmlFn) {
    // Keys are the FN_ID constants. Guava's builder throws at build() if two entries share an id,
    // which would stop the context from starting.
    ImmutableMap<Id, Function> fns = ImmutableMap.<Id, Function>builder()
        .put(CreateInitialTemplateRecipeFn.FN_ID, createInitialTemplateRecipeFn)
        .put(UpdateTemplateRecipeFn.FN_ID, updateTemplateRecipeFn)
        .put(GetObjectHaulXmlFn.FN_ID, getObjectHaulXmlFn)
        .build();
    // Adding a new function to the supplier requires both a bean parameter here and an entry in
    // the map above.
    return new FunctionSupplier(fns);
  }
}
