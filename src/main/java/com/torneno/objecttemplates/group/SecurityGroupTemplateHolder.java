package com.torneno.objecttemplates.group;

import java.util.HashMap;
import java.util.Map;

/**
 * Wrapper for storing references to different groups along with their meta data, keyed by group type
 */
public class SecurityGroupTemplateHolder {
    /**
     * Holds one metadata map per group type. Setting a type again replaces its map, and an unknown
     * type returns null.
     */
    private final Map<String, Map<String, Object>> groups = new HashMap<>();

    public void setGroups(final String groupType, final Map<String, Object> groupMetaData) {
        groups.put(groupType, groupMetaData);
    }

    public Map<String, Object> getGroups(final String groupType) {
        return groups.get(groupType);
    }
}
