/*
 * Wraps the design-object export driver and the object service behind the template agent
 * interface, so template code can export an existing object as XML, list objects by criteria, read
 * an application's default objects and find names that clash with a proposed one. The export
 * driver is built once, in the constructor, inside an admin escalation, and is then reused for
 * every export. Name-conflict lookups also run their object query as admin. queryAppianObjects and
 * queryApplicationDefaultObjects add no escalation here.
 */
package com.torneno.objecttemplates;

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
import com.torneno.object.AppianObjectSelectionResult;
import com.torneno.object.AppianObjectService;
import com.torneno.object.selector.Select;
import com.torneno.object.selector.SelectType;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.security.auth.SecurityEscalator;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.type.util.TypedValues;
import com.google.common.collect.ImmutableSet;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class DesignObjectTemplateAgentImpl implements DesignObjectTemplateAgent {
  private final SecurityEscalator securityEscalator;
  private final ExtractReferencesDriver extractReferencesDriver;
  private final AppianObjectService appianObjectService;

  public DesignObjectTemplateAgentImpl(ServiceContextProvider serviceContextProvider, AppianObjectService appianObjectService, SecurityEscalator securityEscalator) {
    this.securityEscalator = securityEscalator;
    // serviceContextProvider.get() is called inside the escalated block, so the driver is built
    // with the context obtained there, caching only valid entries across all types.
    extractReferencesDriver = securityEscalator.runAsAdmin(
        () -> new ExtractReferencesDriver(serviceContextProvider.get(), AbstractBinder.CacheConfig.VALID_ONLY, Type.ALL_TYPES));
    this.appianObjectService = appianObjectService;
  }

  @Override
  public String getExistingObjectXml(Type type, Long id, Object uuid) throws DesignObjectMetadataHelperException {
    try {
      return extractReferencesDriver.generateHaulXml(type, id, uuid);
    } catch (Exception e) {
      throw new DesignObjectMetadataHelperException("Failed to generate the metadata for DataStore update: " + e.getMessage(), e);
    }
  }

  @Override
  public AppianObjectListFacade queryAppianObjects(Criteria filters, Select source, ObjectPropertyName... objectPropertyNames) {
    // The single source is wrapped in a one-element array, and only the requested property names
    // are fetched for the result list.
    return appianObjectService
        .select(filters, new Select[] { source })
        .getAll(objectPropertyNames)
        .getListFacade();
  }

  @Override
  public DefaultApplicationObjects queryApplicationDefaultObjects(Long applicationId) {
    return DefaultApplicationObjects.getApplicationDefaultObjects(applicationId, appianObjectService);
  }

  @Override
  public Set<String> getConflictingObjectNamesInTypes(String name, com.torneno.core.expr.portable.Type... typeIds) {
    // A starts-with filter, not equality: the name "Case" matches "Case", "CaseFile" and "Cases",
    // so every name sharing the prefix is returned as a conflict.
    Criteria startsWithCriteria = TypedValueQuery.TypedValueBuilder.FilterOpLiteral.startsWith(
        ObjectPropertyName.NAME.getParameterName(), TypedValues.tvString(name));
    return getConflictingObjectNamesInTypes(startsWithCriteria, typeIds);
  }

  @Override
  public Set<String> getConflictingObjectNamesInTypes(Criteria criteria, com.torneno.core.expr.portable.Type... typeIds) {
    SelectType[] selectTypes = Arrays.stream(typeIds).map(SelectType::new).toArray(SelectType[]::new);
    // The query runs as admin, so objects the current user cannot see still count as conflicts.
    AppianObjectSelection objectsWithSameName = securityEscalator.runAsAdmin(() ->
        appianObjectService.select(criteria, selectTypes));
    AppianObjectSelectionResult objectsWithSameNameValues = objectsWithSameName.getAll(ObjectPropertyName.ID, ObjectPropertyName.NAME);
    // Keyed by object id, so equal names from different objects or types each keep an entry;
    // copying the values into an ImmutableSet then folds them into one name.
    Map<Variant, String> idToNameMap = objectsWithSameNameValues.getListFacade().getPropertyMappedById(ObjectPropertyName.NAME);
    return ImmutableSet.copyOf(idToNameMap.values());
  }
}
