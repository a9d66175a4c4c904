/*
 * Registers, in a Spring context, the helpers used to build design objects from templates. A
 * database schema analyzer, a record source analyzer and an events resolver are each built once
 * and shared by two target-object helpers, while the relationship-action helper here feeds only
 * the record-type one. All recipe helpers but the application one receive the design object
 * template agent, and most also receive the template recipe service. Spring resolves each bean
 * method's parameters by type and builds a dependency before any bean that takes it, whatever
 * order the methods appear in. A feature toggle definition is published alongside.
 */
package com.torneno.objecttemplates.templaterecipehelper;

import com.torneno.common.config.AppianSharedSpringConfig;
import com.torneno.datasources.AppianDataSourcesSpringConfig;
import com.torneno.expr.server.fn.applicationdesigner.AppDesignerSpringConfig;
import com.torneno.features.EngFeatureTogglesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.features.internal.FeatureToggleDefinition;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.ObjectTemplatesInAeCoreSpringConfig;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.objecttemplates.templaterecipehelper.applications.ApplicationTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.connectedsystem.ConnectedSystemTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.content.ConstantTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.content.DecisionTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.content.ExpressionRuleTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.content.IntegrationTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.content.InterfaceTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.datastore.DataStoreTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.datatype.DataTypeTargetObjectHelper;
import com.torneno.objecttemplates.templaterecipehelper.datatype.DataTypeTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.datatype.DatabaseSchemaAnalyzer;
import com.torneno.objecttemplates.templaterecipehelper.datatype.RecordSourceAnalyzer;
import com.torneno.objecttemplates.templaterecipehelper.folder.DocumentFolderTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.folder.KnowledgeCenterTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.folder.ProcessModelFolderTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.folder.RuleFolderTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.group.GroupTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.processmodel.ProcessModelTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.recordtype.RecordTypeTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.reports.TaskReportTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.reports.TempoReportTemplateRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.site.SiteRecipeHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.RecordEventsCfgTemplateInfoResolver;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.RecordRelationshipActionHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.RecordRelationshipTargetObjectHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.RecordTypeTargetObjectHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.TargetObjectHelper;
import com.torneno.objecttemplates.templaterecipehelper.webapi.WebApiTemplateRecipeHelper;
import com.torneno.process.ProcessSpringConfig;
import com.torneno.rdbms.cdtgeneration.CdtGenerationSpringConfig;
import com.torneno.rdbms.cdtgeneration.RdbmsCdtDtoConverter;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DataSourceSpringConfig;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.record.RecordCommonSpringConfig;
import com.torneno.record.data.RecordDataAccessSpringConfig;
import com.torneno.record.domain.RecordTypeFactory;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeFacade;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.sources.systemconnector.SystemConnectorSpringConfig;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.security.auth.AppianAuthenticationUtilitiesSpringConfig;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.ExtendedDataTypeProvider;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Parameters below that no bean method in this class produces, such as DataSourceService,
 * FeatureToggleClient, RecordTypeFacade and TypeService, must be found in the context. The
 * imported configurations add their beans to that same context, so every parameter has to resolve
 * against this class together with those imports.
 */
@Configuration
@Import({ AppDesignerSpringConfig.class, AppianAuthenticationUtilitiesSpringConfig.class, AppianDataSourcesSpringConfig.class,
        AppianSharedSpringConfig.class, CdtGenerationSpringConfig.class, DataSourceSpringConfig.class, EngFeatureTogglesSpringConfig.class,
        ObjectTemplatesInAeCoreSpringConfig.class, ProcessSpringConfig.class,
        RecordCommonSpringConfig.class, SystemConnectorSpringConfig.class, RecordDataAccessSpringConfig.class })
public class ObjectTemplateRecipeHelpersSpringConfig {

    // Key string handed to the FeatureToggleDefinition built at the bottom of the class; being
    // public, it lets other code name the same toggle without repeating the literal.
    public static final String RELATED_RECORD_GRIDS_IN_RECORD_ACTIONS_FEATURE_TOGGLE =
            "ae.records-and-persistence.relatedRecordGridsInRecordActions";

    // Taken by both recordTypeTargetObjectHelper and dataTypeTargetObjectHelper; as a default
    // singleton bean, both receive the same instance rather than each building its own.
    @Bean
    public DatabaseSchemaAnalyzer databaseSchemaAnalyzer(DataSourceService dataSourceService,
                                                         RdbmsCdtDtoConverter rdbmsCdtDtoConverter,
                                                         RecordTypeFacade recordTypeFacade) {
        return new DatabaseSchemaAnalyzer(dataSourceService, rdbmsCdtDtoConverter, recordTypeFacade);
    }

    // Shared the same way by the record-type and record-relationship target-object helpers.
    @Bean
    public RecordSourceAnalyzer recordSourceAnalyzer(ExtendedDataTypeProvider extendedDataTypeProvider,
                                                     RecordTypeFacade recordTypeFacade) {
        return new RecordSourceAnalyzer(extendedDataTypeProvider, recordTypeFacade);
    }

    // The bean name comes from the method name, so this helper is registered as
    // recordRelationshipHelper rather than after its class, and any lookup by name must use that
    // spelling. It also takes the feature toggle client and the service context provider, and
    // recordTypeTargetObjectHelper is its only consumer in this class.
    @Bean
    public RecordRelationshipActionHelper recordRelationshipHelper(FeatureToggleClient featureToggleClient,
                                                                   ServiceContextProvider serviceContextProvider,
                                                                   RecordTypeFacade recordTypeFacade,
                                                                   RecordDataReadService recordDataReadService ) {
        return new RecordRelationshipActionHelper(featureToggleClient, serviceContextProvider, recordTypeFacade, recordDataReadService);
    }

    // Declared as the TargetObjectHelper interface, like the two methods after it, so three beans
    // share that type and only their method names tell them apart; an injection point asking for a
    // single TargetObjectHelper by type alone would find three candidates. This is the widest
    // helper, combining both analyzers, the URN parser, the events resolver and the
    // relationship-action helper with the type and record services.
    @Bean
    public TargetObjectHelper recordTypeTargetObjectHelper(TypeService typeService, RecordTypeFactory recordTypeFactory,
                                                           DatabaseSchemaAnalyzer databaseSchemaAnalyzer,
                                                           RecordSourceAnalyzer recordSourceAnalyzer,
                                                           SourceTableUrnParser sourceTableUrnParser, RecordTypeFacade recordTypeFacade,
                                                           RecordEventsCfgTemplateInfoResolver eventResolver,
                                                           RecordRelationshipActionHelper recordRelationshipActionHelper) {
        // Arguments go to the constructor by position, so their order here must match the
        // RecordTypeTargetObjectHelper constructor even though Spring fills the method's own
        // parameters by type.
        return new RecordTypeTargetObjectHelper(typeService, recordTypeFactory, databaseSchemaAnalyzer, recordSourceAnalyzer,
                sourceTableUrnParser, recordTypeFacade, eventResolver, recordRelationshipActionHelper);
    }

    // Unlike the record-type helper, this one takes RecordTypeService instead of RecordTypeFacade
    // and RecordTypeFactory, needs no database schema analyzer, and reads record data through
    // RecordDataReadService.
    @Bean
    public TargetObjectHelper recordRelationshipTargetObjectHelper (TypeService typeService,
                                                                    RecordTypeService recordTypeService,
                                                                    RecordSourceAnalyzer recordSourceAnalyzer,
                                                                    SourceTableUrnParser sourceTableUrnParser,
                                                                    RecordEventsCfgTemplateInfoResolver eventResolver,
                                                                    RecordDataReadService recordDataReadService){
        return new RecordRelationshipTargetObjectHelper(typeService, recordTypeService, recordSourceAnalyzer,
                sourceTableUrnParser, eventResolver, recordDataReadService);
    }

    // The smallest target-object helper, needing only the type service and the shared database
    // schema analyzer.
    @Bean
    public TargetObjectHelper dataTypeTargetObjectHelper(TypeService typeService, DatabaseSchemaAnalyzer databaseSchemaAnalyzer) {
        return new DataTypeTargetObjectHelper(typeService, databaseSchemaAnalyzer);
    }

    // Declared after the two helpers that take it; Spring still builds it first because they name
    // it as a parameter, so moving this method does not change creation order.
    @Bean
    public RecordEventsCfgTemplateInfoResolver recordEventsCfgTemplateInfoResolver(RecordTypeFacade recordTypeFacade,
                                                                                   FeatureToggleClient featureToggleClient) {
        return new RecordEventsCfgTemplateInfoResolver(recordTypeFacade, featureToggleClient);
    }

    // Recipe helpers from here on all share the wildcard type TemplateRecipeHelper<?,?>, so each
    // is told apart only by its bean name. The group helper is the only one that also needs the
    // group service helper and the security context provider.
    @Bean
    public TemplateRecipeHelper<?,?> groupsTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            GroupServiceHelper groupServiceHelper, DesignObjectTemplateAgent designObjectTemplateAgent,
            SecurityContextProvider securityContextProvider) {
        return new GroupTemplateRecipeHelper(templateRecipeService, groupServiceHelper, designObjectTemplateAgent, securityContextProvider);
    }

    // The rule folder, connected system, process model folder, interface, expression rule,
    // constant, integration, both report, data store, data type and decision helpers all follow
    // this pattern of template recipe service then agent.
    @Bean
    public TemplateRecipeHelper<?,?> ruleFolderTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new RuleFolderTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> connectedSystemTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new ConnectedSystemTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> processModelFolderTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new ProcessModelFolderTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    // The document folder, knowledge center, process model, web API and site helpers take only the
    // agent, with no template recipe service.
    @Bean
    public TemplateRecipeHelper<?,?> documentFolderTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new DocumentFolderTemplateRecipeHelper(designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> knowledgeCenterTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new KnowledgeCenterTemplateRecipeHelper(designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> interfaceTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new InterfaceTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> expressionRuleTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new ExpressionRuleTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> processModelTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new ProcessModelTemplateRecipeHelper(designObjectTemplateAgent);
    }

    // Besides the agent, the record-type recipe helper gets the record type service and the data
    // source helper service, and no template recipe service.
    @Bean
    public TemplateRecipeHelper<?,?> recordTypeTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent,
                                                                    RecordTypeService recordTypeService,
                                                                    DataSourceHelperService dataSourceHelperService) {
        return new RecordTypeTemplateRecipeHelper(designObjectTemplateAgent, recordTypeService, dataSourceHelperService);
    }

    @Bean
    public TemplateRecipeHelper<?,?> webApiTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new WebApiTemplateRecipeHelper(designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> constantTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new ConstantTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> integrationTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new IntegrationTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> siteRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new SiteRecipeHelper(designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> tempoReportTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new TempoReportTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> taskReportTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new TaskReportTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> dataStoreTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new DataStoreTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    @Bean
    public TemplateRecipeHelper<?,?> dataTypeTemplateRecipeHelper(TemplateRecipeService templateRecipeService,
            DesignObjectTemplateAgent designObjectTemplateAgent) {
        return new DataTypeTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    // The method lists the agent before the service, while the constructor call below passes them
    // the other way round; the method's parameter order does not matter to Spring, but the
    // constructor's does.
    @Bean
    public TemplateRecipeHelper<?,?> decisionTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent,
            TemplateRecipeService templateRecipeService) {
        return new DecisionTemplateRecipeHelper(templateRecipeService, designObjectTemplateAgent);
    }

    // Built with no arguments, so it depends on no other bean in the context.
    @Bean
    public TemplateRecipeHelper<?,?> applicationTemplateRecipeHelper() {
        return new ApplicationTemplateRecipeHelper();
    }

    // Exposes the toggle as a FeatureToggleDefinition bean of its own, built from the key constant
    // and the flag true; changing that constant changes the key this definition carries.
    @Bean
    public FeatureToggleDefinition relatedRecordGridsInRecordActions() {
        return new FeatureToggleDefinition(RELATED_RECORD_GRIDS_IN_RECORD_ACTIONS_FEATURE_TOGGLE, true);
    }
}
