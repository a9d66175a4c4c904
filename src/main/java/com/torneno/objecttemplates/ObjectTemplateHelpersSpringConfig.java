/*
 * Spring configuration for the object-template feature: schema and record-source analyzers feed a
 * datatype helper, which feeds the data store and action recipe helpers, while per-kind recipe
 * helpers, target-object helpers and update actions are gathered by type into the service agent,
 * the update service and the request helper. One DesignObjectTemplateAgent bean is shared by most
 * helpers. The two template-recipe expression functions are published through a FunctionSupplier
 * keyed by their ids. Parameters with no bean method in this class, such as TemplateRecipeService
 * or ObjectTemplateMetricsCollector, are resolved from the application context.
 */
package com.torneno.objecttemplates;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.expr.server.fn.applicationdesigner.AppDesignerSpringConfig;
import com.torneno.object.AppianObjectService;
import com.torneno.object.query.ObjectQuerySpringConfig;
import com.torneno.objecttemplates.actions.CreateActionTemplateRecipeHelper;
import com.torneno.objecttemplates.actions.DeleteActionTemplateRecipeHelper;
import com.torneno.objecttemplates.actions.UpdateActionTemplateRecipeHelper;
import com.torneno.objecttemplates.actions.metadata.SelectObjectTemplateRecipeAction;
import com.torneno.objecttemplates.actions.metadata.UpdateFieldTemplateRecipeAction;
import com.torneno.objecttemplates.actions.metadata.UpdateVisibilityTemplateRecipeAction;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeAction;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeService;
import com.torneno.objecttemplates.datastore.DataStoreTemplateHelper;
import com.torneno.objecttemplates.datatype.DatabaseSchemaAnalyzer;
import com.torneno.objecttemplates.datatype.DatatypeTemplateHelper;
import com.torneno.objecttemplates.datatype.RecordSourceAnalyzer;
import com.torneno.objecttemplates.folder.DocumentFolderTemplateRecipeHelper;
import com.torneno.objecttemplates.folder.KnowledgeCenterTemplateRecipeHelper;
import com.torneno.objecttemplates.folder.ProcessModelFolderTemplateRecipeHelper;
import com.torneno.objecttemplates.folder.RuleFolderTemplateRecipeHelper;
import com.torneno.objecttemplates.functions.CreateApplicationWithDefaultObjects;
import com.torneno.objecttemplates.functions.CreateInitialTemplateRecipeFn;
import com.torneno.objecttemplates.functions.CreateTemplateObjectsReaction;
import com.torneno.objecttemplates.functions.UpdateTemplateRecipeFn;
import com.torneno.objecttemplates.group.GroupTemplateRecipeHelper;
import com.torneno.objecttemplates.interfaces.InterfaceTemplateRecipeHelper;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.torneno.objecttemplates.targetobject.RecordRelationshipTargetObjectHelper;
import com.torneno.objecttemplates.targetobject.RecordTypeTargetObjectHelper;
import com.torneno.objecttemplates.targetobject.TargetObjectHelper;
import com.torneno.objecttemplates.templaterecipe.TemplateRecipeRequestHelper;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.process.design.ExtendedProcessDesignService;
import com.torneno.rdbms.cdtgeneration.CdtGenerationSpringConfig;
import com.torneno.rdbms.cdtgeneration.RdbmsCdtDtoConverter;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DataSourceSpringConfig;
import com.torneno.record.RecordSpringConfig;
import com.torneno.record.domain.RecordTypeFactory;
import com.torneno.record.service.RecordTypeService;
import com.torneno.security.SecuritySpringConfig;
import com.torneno.security.auth.AppianAuthenticationUtilitiesSpringConfig;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.SecurityContextHelperSpringConfig;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedDataTypeProvider;
import com.torneno.type.TypeServiceAccessorSpringConfig;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({
	// These configurations join the context with this one, so their beans can satisfy the method
	// parameters below; dropping one can leave a parameter unresolvable at startup.
	AppDesignerSpringConfig.class,
	AppianAuthenticationUtilitiesSpringConfig.class,
	AppianLegacyServicesSpringConfig.class,
	AppianSharedSpringConfig.class,
	CdtGenerationSpringConfig.class,
	DataSourceSpringConfig.class,
	ObjectQuerySpringConfig.class,
	ProcessSpringConfig.class,
	RecordSpringConfig.class,
	TypeServiceAccessorSpringConfig.class,
	SecurityContextHelperSpringConfig.class,
	SecuritySpringConfig.class
})
public class ObjectTemplateHelpersSpringConfig {
  // With Spring's default singleton scope, this one analyzer instance goes to both the datatype
  // helper and the record type target helper.
  @Bean
  public DatabaseSchemaAnalyzer databaseSchemaAnalyzer(
      DataSourceService dataSourceService,
      RdbmsCdtDtoConverter rdbmsCdtDtoConverter) {
    return new DatabaseSchemaAnalyzer(dataSourceService, rdbmsCdtDtoConverter);
  }

  // The same analyzer instance serves the datatype helper and both record target-object helpers.
  @Bean
  public RecordSourceAnalyzer recordSourceAnalyzer(
      ExtendedDataTypeProvider extendedDataTypeProvider) {
    return new RecordSourceAnalyzer(extendedDataTypeProvider);
  }

  @Bean
  public DatatypeTemplateHelper datatypeTemplateHelper(
      DatabaseSchemaAnalyzer databaseSchemaAnalyzer,
      RecordSourceAnalyzer recordSourceAnalyzer) {
    return new DatatypeTemplateHelper(databaseSchemaAnalyzer, recordSourceAnalyzer);
  }

  // Depends on the shared agent as well as the datatype helper, so it is created after both.
  @Bean
  public DataStoreTemplateHelper dataStoreTemplateHelper(
      DatatypeTemplateHelper datatypeTemplateHelper,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    return new DataStoreTemplateHelper(datatypeTemplateHelper, designObjectTemplateAgent);
  }

  // Creating this bean runs an admin escalation at context startup, because the agent's
  // constructor builds its export driver there.
  @Bean
  public DesignObjectTemplateAgent designObjectTemplateAgent(ServiceContextProvider serviceContextProvider,
      AppianObjectService appianObjectService,
      SecurityEscalator securityEscalator) {
    return new DesignObjectTemplateAgentImpl(serviceContextProvider, appianObjectService, securityEscalator);
  }

  @Bean
  public CreateActionTemplateRecipeHelper createActionTemplateRecipeHelper(
      DatatypeTemplateHelper datatypeTemplateHelper,
      DataStoreTemplateHelper dataStoreTemplateHelper,
      DesignObjectTemplateAgent designObjectTemplateAgent,
      GroupServiceHelper groupServiceHelper) {
    // The constructor takes the agent first, unlike the method's parameter order; Spring fills
    // bean-method parameters by type, so their order here is free.
    return new CreateActionTemplateRecipeHelper(designObjectTemplateAgent, datatypeTemplateHelper, dataStoreTemplateHelper, groupServiceHelper);
  }

  @Bean
  public UpdateActionTemplateRecipeHelper updateActionTemplateRecipeHelper(
      DatatypeTemplateHelper datatypeTemplateHelper,
      DataStoreTemplateHelper dataStoreTemplateHelper,
      DesignObjectTemplateAgent designObjectTemplateAgent,
      GroupServiceHelper groupServiceHelper) {
    // Same four collaborators as the create and delete helpers, passed in the same constructor
    // order.
    return new UpdateActionTemplateRecipeHelper(designObjectTemplateAgent, datatypeTemplateHelper, dataStoreTemplateHelper, groupServiceHelper);
  }

  @Bean
  public DeleteActionTemplateRecipeHelper deleteActionTemplateRecipeHelper(
      DatatypeTemplateHelper datatypeTemplateHelper,
      DataStoreTemplateHelper dataStoreTemplateHelper,
      DesignObjectTemplateAgent designObjectTemplateAgent,
      GroupServiceHelper groupServiceHelper) {
    return new DeleteActionTemplateRecipeHelper(designObjectTemplateAgent, datatypeTemplateHelper, dataStoreTemplateHelper, groupServiceHelper);
  }

  @Bean
  public TemplateRecipeRequestHelper templateRecipeRequestHelper(
      LegacyServiceProvider legacyServiceProvider, List<TargetObjectHelper> targetObjectHelpers) {
    return new TemplateRecipeRequestHelper(legacyServiceProvider, targetObjectHelpers);
  }

  @Bean
  public CreateInitialTemplateRecipeFn createInitialTemplateRecipeFn(
      TemplateRecipeRequestHelper templateRecipeRequestHelper,
      TemplateRecipeServiceAgent templateRecipeServiceAgent,
      TemplateRecipeTextResolver textResolver) {
    // The recipe-creating function shares the request helper, the service agent and the text
    // resolver with the application-creating bean below.
    return new CreateInitialTemplateRecipeFn(templateRecipeRequestHelper, templateRecipeServiceAgent, textResolver);
  }

  @Bean
  public CreateApplicationWithDefaultObjects createApplicationWithDefaultObjects(
      ServiceContextProvider serviceContextProvider,
      TemplateRecipeRequestHelper templateRecipeRequestHelper,
      TemplateRecipeServiceAgent templateRecipeServiceAgent,
      TemplateRecipeTextResolver textResolver) {
    // Unlike the function above, this also takes the service context provider.
    return new CreateApplicationWithDefaultObjects(serviceContextProvider, templateRecipeRequestHelper, templateRecipeServiceAgent, textResolver);
  }

  @Bean
  public FunctionSupplier objectTemplatesFunctionSupplier(
      CreateInitialTemplateRecipeFn createInitialTemplateRecipeFn,
      UpdateTemplateRecipeFn updateTemplateRecipeFn) {

    // Guava's builder throws when build() meets a repeated key, so two functions with the same
    // FN_ID would make startup fail rather than one silently replacing the other.
    ImmutableMap<Id, Function> fns = ImmutableMap.<Id, Function>builder()
        .put(CreateInitialTemplateRecipeFn.FN_ID, createInitialTemplateRecipeFn)
        .put(UpdateTemplateRecipeFn.FN_ID, updateTemplateRecipeFn)
        .build();

    // Only the two functions in this map are published by this supplier.
    return new FunctionSupplier(fns);
  }

  @Bean
  public CreateTemplateObjectsReaction createTemplateObjectsReaction(
      TemplateRecipeServiceAgent templateRecipeServiceAgent) {
    // The reaction works only through the service agent, the same bean the recipe functions use.
    return new CreateTemplateObjectsReaction(templateRecipeServiceAgent);
  }

  @Bean
  public UpdateTemplateRecipeFn updateTemplateRecipeFn(UpdateTemplateRecipeService updateTemplateRecipeService) {
    // The same update service bean also reaches the service agent, so the function and the agent
    // share one instance.
    return new UpdateTemplateRecipeFn(updateTemplateRecipeService);
  }

  // Declared as TemplateRecipeHelper<?> rather than the concrete class, so Spring collects it into
  // the helper list and collection injected below; the group helper also needs group services and
  // the security context provider.
  @Bean
  public TemplateRecipeHelper<?> groupsTemplateRecipeHelper(
      TemplateRecipeService templateRecipeService,
      GroupService groupService,
      GroupServiceHelper groupServiceHelper,
      DesignObjectTemplateAgent designObjectTemplateAgent,
      SecurityContextProvider securityContextProvider) {
    return new GroupTemplateRecipeHelper(templateRecipeService, groupService, groupServiceHelper, designObjectTemplateAgent, securityContextProvider);
  }

  @Bean
  public TemplateRecipeHelper<?> ruleFolderTemplateRecipeHelper(
      TemplateRecipeService templateRecipeService,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    // Rule folder helper needs only the recipe service and the agent.
    return new RuleFolderTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
  }

  @Bean
  public TemplateRecipeHelper<?> processModelFolderTemplateRecipeHelper(
      TemplateRecipeService templateRecipeService,
      ExtendedProcessDesignService extendedProcessDesignService,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    // Process model folder helper also takes the process design service.
    return new ProcessModelFolderTemplateRecipeHelper(templateRecipeService, extendedProcessDesignService, designObjectTemplateAgent);
  }

  @Bean
  public TemplateRecipeHelper<?> documentFolderTemplateRecipeHelper(
      DesignObjectTemplateAgent designObjectTemplateAgent) {
      // Document folder and knowledge center helpers depend only on the agent.
      return new DocumentFolderTemplateRecipeHelper(designObjectTemplateAgent);
  }

  @Bean
  public TemplateRecipeHelper<?> knowledgeCenterTemplateRecipeHelper(
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    return new KnowledgeCenterTemplateRecipeHelper(designObjectTemplateAgent);
  }

  @Bean
  public TemplateRecipeHelper<?> interfaceTemplateRecipeHelper(
      LegacyServiceProvider legacyServiceProvider,
      AppianObjectService aos,
      SecurityEscalator securityEscalator,
      DesignObjectTemplateAgent designObjectTemplateAgent) {
    return new InterfaceTemplateRecipeHelper(legacyServiceProvider, designObjectTemplateAgent);
  }

  /* UPDATE TEMPLATE SERVICES */
  @Bean
  public TemplateRecipeServiceAgent templateRecipeServiceAgent(
      TemplateRecipeService templateRecipeService,
      DesignObjectTemplateService designObjectTemplateService,
      UpdateTemplateRecipeService updateTemplateRecipeService,
      List<TemplateRecipeHelper<?>> templateRecipeHelpers,
      ObjectTemplateMetricsCollector objectTemplateMetricsCollector) {
    // Receives every TemplateRecipeHelper<?> bean as a List, together with the update service, the
    // design object service and the metrics collector.
    return new TemplateRecipeServiceAgentImpl(templateRecipeService, designObjectTemplateService, updateTemplateRecipeService, templateRecipeHelpers, objectTemplateMetricsCollector);
  }

  @Bean
  public UpdateTemplateRecipeService updateTemplateRecipeService(
          Collection<TemplateRecipeHelper<?>> templateRecipeHelpers,
          Collection<UpdateTemplateRecipeAction> updateTemplateRecipeActions) {
    // The same helper beans arrive here as a Collection, together with every
    // UpdateTemplateRecipeAction bean, which are the three actions declared at the end of this
    // class.
    return new UpdateTemplateRecipeServiceImpl(templateRecipeHelpers, updateTemplateRecipeActions);
  }

  @Bean
  public TargetObjectHelper recordTypeTargetObjectHelper(
      TypeService typeService,
      RecordTypeFactory recordTypeFactory,
      DatabaseSchemaAnalyzer databaseSchemaAnalyzer,
      RecordSourceAnalyzer recordSourceAnalyzer) {
    // Registered as TargetObjectHelper, so it lands in the request helper's list; it shares the
    // schema and record-source analyzers with the datatype helper.
    return new RecordTypeTargetObjectHelper(
      typeService,
      recordTypeFactory,
      databaseSchemaAnalyzer,
      recordSourceAnalyzer);
  }

  @Bean
  public TargetObjectHelper recordRelationshipTargetObjectHelper(
      TypeService typeService,
      RecordTypeService recordTypeService,
      RecordSourceAnalyzer recordSourceAnalyzer) {
    // Also a TargetObjectHelper; it reads record types through the record type service rather than
    // the factory.
    return new RecordRelationshipTargetObjectHelper(
      typeService,
      recordTypeService,
      recordSourceAnalyzer);
  }

  /* Update Template Recipe Action Registrations */
  @Bean
  public UpdateTemplateRecipeAction selectObjectTemplateRecipeAction() {
    // Each action has a no-argument constructor and is found only through its declared
    // UpdateTemplateRecipeAction type.
    return new SelectObjectTemplateRecipeAction();
  }

  @Bean
  public UpdateTemplateRecipeAction updateFieldTemplateRecipeAction() {
    // Collected into the update service with the other actions.
    return new UpdateFieldTemplateRecipeAction();
  }

  @Bean
  public UpdateTemplateRecipeAction updateVisibilityTemplateRecipeAction() {
    // Collected the same way; a new action becomes part of the update service once declared here
    // with this return type.
    return new UpdateVisibilityTemplateRecipeAction();
  }

}
