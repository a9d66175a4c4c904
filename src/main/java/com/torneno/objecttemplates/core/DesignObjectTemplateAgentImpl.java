/*
 * Implements the design object agent on top of two services. An ExtractReferencesDriver, built
 * once as admin in the constructor, produces XML for saved objects, and AppianObjectService
 * answers object queries. getExistingObjectXml wraps any failure in
 * DesignObjectMetadataHelperException with INITIAL_METADATA_IX_XML_ERROR. The name-conflict lookup
 * turns a name prefix into a startsWith filter on the name property, runs the selection as admin
 * and returns the distinct names found.
 */
package com.torneno.objecttemplates.core;

import com.torneno.applications.DefaultApplicationObjects;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.data.Variant;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.ExtractReferencesDriver;
import com.torneno.ix.Type;
import com.torneno.ix.binding.AbstractBinder;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.AppianObjectSelection;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectType;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.util.TypedValues;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DesignObjectTemplateAgentImpl implements DesignObjectTemplateAgent {

  private final SecurityEscalator securityEscalator;
  private final ExtractReferencesDriver extractReferencesDriver;
  private final AppianObjectService appianObjectService;

  public DesignObjectTemplateAgentImpl(ServiceContextProvider serviceContextProvider, AppianObjectService appianObjectService,
                                       SecurityEscalator securityEscalator) {
    this.securityEscalator = securityEscalator;
    // The driver is created under runAsAdmin, binding all types with the VALID_ONLY cache setting.
    // Later calls reuse it without escalating again.
    this.extractReferencesDriver = securityEscalator.runAsAdmin(() -> new ExtractReferencesDriver(serviceContextProvider.get(),
        AbstractBinder.CacheConfig.VALID_ONLY, Type.ALL_TYPES));
    this.appianObjectService = appianObjectService;
  }

  @Override
  public String getExistingObjectXml(Type type, Long activeVersionId, Object versionUuid) throws DesignObjectMetadataHelperException {
    try {
      return extractReferencesDriver.generateHaulXml(type, activeVersionId, versionUuid);
    } catch (Exception e) {
      // Catching Exception covers runtime failures as well. The original exception is kept as the
      // cause so its stack trace survives.
      throw new DesignObjectMetadataHelperException(
          ObjectTemplateErrorCode.INITIAL_METADATA_IX_XML_ERROR,
          "Failed to generate the metadata for '" + type + "' + update: " + e.getMessage(),
          e
      );
    }
  }

  @Override
  public AppianObjectListFacade queryAppianObjects(Criteria searchCriteria, Select objectType, List<ObjectPropertyName> propertiesToFetch) {
    // Runs with the caller's own privileges, unlike the conflict lookup, and fetches only the
    // listed properties.
    return this.appianObjectService
        .select(searchCriteria, objectType)
        .getAll(propertiesToFetch)
        .getListFacade();
  }

  @Override
  public DefaultApplicationObjects queryApplicationDefaultObjects(Long applicationId) {
    return DefaultApplicationObjects.getApplicationDefaultObjects(applicationId, appianObjectService);
  }

  @Override
  public Set<String> getConflictingObjectNamesInTypes(String objectName, com.torneno.core.expr.portable.Type... types) {
    // Create our search filter
    final Criteria searchCriteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.startsWith(ObjectPropertyName.NAME.getParameterName(), TypedValues.tvString(objectName));
    // For objectName 'Case', the filter matches names that begin with that text, such as 'Case'
    // and 'Case List'.
    return getConflictingObjectNamesInTypes(searchCriteria, types);
  }

  @Override
  public Set<String> getConflictingObjectNamesInTypes(Criteria searchCriteria, com.torneno.core.expr.portable.Type... types) {
    // Each portable type becomes one SelectType, so a single selection covers all the given types.
    SelectType[] selectTypes = Arrays.stream(types).map(SelectType::new).toArray(SelectType[]::new);
    AppianObjectSelection select =
        // The select runs with admin privileges
        securityEscalator.runAsAdmin(() -> appianObjectService.select(searchCriteria, selectTypes));
    // Fetch ID and name, then map the names by ID
    final Map<Variant, String> idToNameMap = select
        .getAll(ObjectPropertyName.ID, ObjectPropertyName.NAME)
        .getListFacade()
        .getPropertyMappedById(ObjectPropertyName.NAME);
    // Only the names are kept, and the set drops duplicates. For example, objects named 'Case' in
    // two types plus one named 'Case List' yield two entries.
    return ImmutableSet.copyOf(idToNameMap.values());
  }
}
