/*
 * Builds content role-map metadata by copying twelve fixed role keys from a caller's map of key to
 * UUID list into a new map. Six keys grant administrator, reader or author rights and six deny
 * them, each split into groups and users. getRoleMapMetadata calls addRoleMap once per key, so the
 * result always holds exactly those twelve entries. Keys in helperMap outside the set are dropped.
 */
package com.torneno.objecttemplates.rolemap;

import com.torneno.objecttemplates.core.RoleMapTemplateMetadataHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A RoleMapTemplateMetadataHelper implementation used for all Content object types
 */
public class ContentRoleMapTemplateHelper implements RoleMapTemplateMetadataHelper<Map<String,List<String>>> {

    // Role map keys
    public static final String ADMINISTRATOR_GROUPS_KEY = "administratorGroups";
    public static final String ADMINISTRATOR_USERS_KEY  = "administratorUsers";
    public static final String READER_GROUPS_KEY        = "readerGroups";
    public static final String READER_USERS_KEY         = "readerUsers";
    public static final String AUTHOR_GROUPS_KEY        = "authorGroups";
    public static final String AUTHOR_USERS_KEY         = "authorUsers";

    // keys used for objects secured by denial rolemaps
    public static final String DENY_READER_USERS_KEY          = "denyReaderUsers";
    public static final String DENY_AUTHOR_USERS_KEY          = "denyAuthorUsers";
    public static final String DENY_ADMINISTRATOR_GROUPS_KEY  = "denyAdministratorGroups";
    public static final String DENY_ADMINISTRATOR_USERS_KEY   = "denyAdministratorUsers";
    public static final String DENY_READER_GROUPS_KEY         = "denyReaderGroups";
    public static final String DENY_AUTHOR_GROUPS_KEY         = "denyAuthorGroups";

    @Override
    public Map<String, Object> getRoleMapMetadata(Map<String, List<String>> helperMap) {
        // A new HashMap is made per call. For example, helperMap {readerUsers: [u1]} yields
        // readerUsers → [u1] and the other eleven keys → an empty list.
        Map<String, Object> metaDataMap = new HashMap<>();
        addRoleMap(helperMap, metaDataMap, ADMINISTRATOR_GROUPS_KEY);
        addRoleMap(helperMap, metaDataMap, ADMINISTRATOR_USERS_KEY);
        addRoleMap(helperMap, metaDataMap, READER_GROUPS_KEY);
        addRoleMap(helperMap, metaDataMap, READER_USERS_KEY);
        addRoleMap(helperMap, metaDataMap, AUTHOR_GROUPS_KEY);
        addRoleMap(helperMap, metaDataMap, AUTHOR_USERS_KEY);
        addRoleMap(helperMap, metaDataMap, DENY_READER_GROUPS_KEY);
        addRoleMap(helperMap, metaDataMap, DENY_READER_USERS_KEY);
        addRoleMap(helperMap, metaDataMap, DENY_ADMINISTRATOR_GROUPS_KEY);
        addRoleMap(helperMap, metaDataMap, DENY_ADMINISTRATOR_USERS_KEY);
        addRoleMap(helperMap, metaDataMap, DENY_AUTHOR_GROUPS_KEY);
        addRoleMap(helperMap, metaDataMap, DENY_AUTHOR_USERS_KEY);
        return metaDataMap;
    }

    /**
     * helperMap must be non-null, or get throws NullPointerException. A key that is present but
     * mapped to null is treated the same as an absent key.
     */
    private static void addRoleMap(Map<String, List<String>> helperMap, Map<String, Object> metaDataMap, String securityKey) {

        List<String> securityUuids = helperMap.get(securityKey);
        // Collections.emptyList is immutable, so a caller that tries to add to a defaulted entry
        // gets UnsupportedOperationException.
        if (securityUuids == null) {
            // missing role maps are stored as empty lists rather than null
            metaDataMap.put(securityKey, Collections.emptyList());
        } else {
            // The caller's own list is stored as is, so later changes to it show through the
            // result. An empty input list stays empty, just like a missing key.
            metaDataMap.put(securityKey, securityUuids);
        }
    }
}
