package com.torneno.objecttemplates.data;

/**
 * Captures the relationship type between two relationship data type fields
 */
public enum TemplateRelationshipType {
    /**
     * NONE stands for no relationship between the two fields.
     */
    NONE,
    ONE_TO_ONE,
    ONE_TO_MANY,
    MANY_TO_ONE,
    MANY_TO_MANY
}
