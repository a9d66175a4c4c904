/*
 * Spring configuration that wires the object template core. A single TemplateConfiguration bean is
 * shared by the generation service and the recipe service, and the metrics collector both take is
 * injected as a bean parameter rather than defined here. The AeModuleDelegator comes from the
 * application context through a field, and the three record-type recipe providers are gathered by
 * Spring into the list that templateRecipeService receives.
 */
package com.torneno.objecttemplates;

import com.torneno.objecttemplates.monitoring.ObjectTemplateMonitoringSpringConfig;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeProvider;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeServiceImpl;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolverImpl;
import com.torneno.objecttemplates.recipeservice.recordtype.RecordTypeCreateActionTemplateRecipe;
import com.torneno.objecttemplates.recipeservice.recordtype.RecordTypeDeleteActionTemplateRecipe;
import com.torneno.objecttemplates.recipeservice.recordtype.RecordTypeUpdateActionTemplateRecipe;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(ObjectTemplateMonitoringSpringConfig.class)
public class ObjectTemplatesCoreSpringConfig {
  /**
   * Field-injected before any bean method of this class runs, so objectTemplatesService can hand
   * it straight to the service.
   */
  @Autowired
  AeModuleDelegator aeModuleDelegator;

  @Bean
  public TemplateConfiguration templateConfiguration() throws DesignObjectTemplateException {
    // The method declares DesignObjectTemplateException, so a failure while building this
    // configuration fails context startup.
    return new TemplateConfiguration(true);
  }

  @Bean
  public DesignObjectTemplateService objectTemplatesService(TemplateConfiguration templateConfiguration, ObjectTemplateMetricsCollector objectTemplateMetricsCollector) {
    return new DesignObjectTemplateServiceImpl(templateConfiguration, aeModuleDelegator, objectTemplateMetricsCollector);
  }

  @Bean
  public TemplateRecipeProvider createActionObjectTemplatesRecipe() {
    return new RecordTypeCreateActionTemplateRecipe();
  }

  @Bean
  public TemplateRecipeProvider updateActionObjectTemplatesRecipe() {
    return new RecordTypeUpdateActionTemplateRecipe();
  }

  @Bean
  public TemplateRecipeProvider deleteActionObjectTemplatesRecipe() {
    return new RecordTypeDeleteActionTemplateRecipe();
  }

  /**
   * Spring fills templateRecipes with every TemplateRecipeProvider bean in the context, including
   * the create, update and delete recipes declared above.
   */
  @Bean
  public TemplateRecipeService templateRecipeService(
      List<TemplateRecipeProvider> templateRecipes,
      TemplateConfiguration templateConfiguration,
      ObjectTemplateMetricsCollector objectTemplateMetricsCollector) {
    return new TemplateRecipeServiceImpl(templateRecipes, templateConfiguration, objectTemplateMetricsCollector);
  }

  @Bean
  public TemplateRecipeTextResolverImpl templateRecipeTextResolver() {
    return new TemplateRecipeTextResolverImpl();
  }

  @Bean
  public ObjectTemplateErrorHandler objectTemplateErrorHandler() {
    return new ObjectTemplateErrorHandlerImpl();
  }
}
