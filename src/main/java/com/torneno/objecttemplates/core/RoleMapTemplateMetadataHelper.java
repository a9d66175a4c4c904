/*
 * Contract for building role-map metadata from form input of type T.
 */
package com.torneno.objecttemplates.core;

import java.util.Map;

public interface RoleMapTemplateMetadataHelper<T> {

  Map<String, Object> getRoleMapMetadata(T inputMap) throws DesignObjectMetadataHelperException;

}
