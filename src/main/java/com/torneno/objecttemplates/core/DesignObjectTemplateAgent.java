package com.torneno.objecttemplates.core;

import com.torneno.applications.DefaultApplicationObjects;
import com.torneno.common.query.Criteria;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.ix.Type;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.selector.Select;

import java.util.List;
import java.util.Set;

/**
 * Wraps object XML generation and AppianObjectService queries for the template helpers.
 */
public interface DesignObjectTemplateAgent {

  String OBJECT_TEMPLATES_BUNDLE = "text.java.com.torneno.core.object-templates.resources";

  /**
   * Generates object XML for a saved object.
   *
   * @param type Application Type of object to generate XML for
   * @param activeVersionId Active version ID of object
   * @param versionUuid Version UUID of object
   * @return object XML
   */
  String getExistingObjectXml(
          Type type,
          Long activeVersionId,
          Object versionUuid
  ) throws DesignObjectMetadataHelperException;

  // methods for interacting with AppianObjectService

  AppianObjectListFacade queryAppianObjects(
          Criteria searchCriteria,
          Select objectType,
          List<ObjectPropertyName> propertiesToFetch
  );

  DefaultApplicationObjects queryApplicationDefaultObjects(
          Long applicationId
  );

  /**
   * Both forms return only object names, so callers cannot tell which type or object a name came
   * from.
   */
  Set<String> getConflictingObjectNamesInTypes(String objectName, com.torneno.core.expr.portable.Type... types);

  Set<String> getConflictingObjectNamesInTypes(Criteria searchCriteria, com.torneno.core.expr.portable.Type... types);
}
