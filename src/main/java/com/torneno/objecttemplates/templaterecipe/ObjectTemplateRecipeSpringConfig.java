/*
 * Spring configuration that creates the TemplateRecipeRequestHelper bean and the
 * TemplateVendorHelper bean it depends on, so the vendor helper built here is injected into the
 * request helper. The imported data source, legacy services, globalization and RDBMS
 * configurations are loaded together with this class.
 */
package com.torneno.objecttemplates.templaterecipe;

import com.torneno.common.config.AppianLegacyServicesSpringConfig;
import com.torneno.datasources.AppianDataSourcesSpringConfig;
import com.torneno.features.FeatureToggleClient;
import com.torneno.globalization.GlobalizationSpringConfig;
import com.torneno.objecttemplates.request.TemplateVendorHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.TargetObjectHelper;
import com.torneno.rdbms.RdbmsSpringConfig;
import com.torneno.rdbms.SqlTypeToRecordSourceConverter;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.portal.GlobalizationService;

import java.util.List;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * The imported configurations are registered together with this one, so the beans they declare are
 * available as parameters to the bean methods below.
 */
@Configuration
@Import({AppianDataSourcesSpringConfig.class, AppianLegacyServicesSpringConfig.class, GlobalizationSpringConfig.class, RdbmsSpringConfig.class})
public class ObjectTemplateRecipeSpringConfig {

    // Spring fills targetObjectHelpers with every TargetObjectHelper bean in the context. Because
    // the helper later takes the first match for a type, bean order decides which helper wins when
    // two share a type.
    @Bean
    public TemplateRecipeRequestHelper templateRecipeRequestHelper(ApplicationService applicationService,
                                                                   List<TargetObjectHelper> targetObjectHelpers,
                                                                   GlobalizationService globalizationService,
                                                                   ServiceContextProvider serviceContextProvider,
                                                                   TemplateVendorHelper templateVendorHelper,
                                                                   FeatureToggleClient featureToggleClient) {
        return new TemplateRecipeRequestHelper(applicationService, targetObjectHelpers, globalizationService, serviceContextProvider, templateVendorHelper, featureToggleClient);
    }

    // The return type is the TemplateVendorHelper interface, which lets this bean satisfy the
    // templateVendorHelper parameter of the request helper bean.
    @Bean
    public TemplateVendorHelper templateVendorHelper(SqlTypeToRecordSourceConverter typeConverter, DataSourceHelperService dataSourceHelperService) {
        return new TemplateVendorHelperImpl(typeConverter, dataSourceHelperService);
    }
}
