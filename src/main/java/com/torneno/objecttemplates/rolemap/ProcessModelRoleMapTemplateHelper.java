/*
 * Checks and reshapes process model role-map input, a map of key to one group UUID. Both the admin
 * owner key and the viewer key must hold non-empty UUIDs. Otherwise it throws
 * INITIAL_METADATA_MISSING_REQUIRED_KEY with a message naming the key. Each UUID is then wrapped
 * in a one-element list under the same key, and any other input keys are ignored.
 */
package com.torneno.objecttemplates.rolemap;

import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RoleMapTemplateMetadataHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProcessModelRoleMapTemplateHelper implements RoleMapTemplateMetadataHelper<Map<String, String>> {

    // Role map keys
    public static final String ADMIN_OWNER_GROUP_KEY = "adminOwnerGroups";
    public static final String VIEWER_GROUP_KEY = "viewerGroups";

    @Override
    public Map<String, Object> getRoleMapMetadata(Map<String, String> helperMap) throws DesignObjectMetadataHelperException {
        String adminGroupUuid = helperMap.get(ADMIN_OWNER_GROUP_KEY);
        // StringUtils.isEmpty is true for both null and "", so an absent key and an empty string
        // both fail, while " " passes. The admin key is checked first, so if both keys are missing
        // only it is reported.
        if (StringUtils.isEmpty(adminGroupUuid)) {
            throw new DesignObjectMetadataHelperException(ObjectTemplateErrorCode.INITIAL_METADATA_MISSING_REQUIRED_KEY, getClass().getSimpleName() + " requires " + ADMIN_OWNER_GROUP_KEY);
        }
        String viewerGroupUuid = helperMap.get(VIEWER_GROUP_KEY);
        if (StringUtils.isEmpty(viewerGroupUuid)) {
            throw new DesignObjectMetadataHelperException(ObjectTemplateErrorCode.INITIAL_METADATA_MISSING_REQUIRED_KEY, getClass().getSimpleName() + " requires " + VIEWER_GROUP_KEY);
        }

        Map<String, Object> metaDataMap = new HashMap<>();
        // singletonList is immutable and holds exactly one UUID. For example, {adminOwnerGroups:
        // "g1"} becomes adminOwnerGroups → [g1].
        metaDataMap.put(ADMIN_OWNER_GROUP_KEY, Collections.singletonList(adminGroupUuid));
        metaDataMap.put(VIEWER_GROUP_KEY, Collections.singletonList(viewerGroupUuid));
        return metaDataMap;
    }
}
