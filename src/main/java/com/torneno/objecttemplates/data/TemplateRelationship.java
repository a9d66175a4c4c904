/*
 * Holds eight final values that describe one relationship, set once by the constructor and read
 * through getters. Equality and hashing both cover every field, so instances built from the same
 * values act as the same key in maps and sets.
 */
package com.torneno.objecttemplates.data;

import java.util.Objects;

/**
 * A record relationship that a data type field stands for.
 */
public class TemplateRelationship {
    private final TemplateRelationshipType relationshipType;
    private final String relationshipName;
    private final String uuid;
    private final String sourceFieldUuid;
    private final String targetRecordTypeUuid;
    private final String targetRecordTypeFieldUuid;
    private final String relationshipTargetFieldUuid;
    private final boolean isTargetFieldPk;

    /**
     * No argument is checked, so null strings are stored as given; equals and hashCode handle them
     * without failing.
     */
    public TemplateRelationship(TemplateRelationshipType relationshipType, String relationshipName, String uuid,
            String sourceFieldUuid, String targetRecordTypeUuid, String targetRecordTypeFieldUuid,
            String relationshipTargetFieldUuid, boolean isTargetFieldPk) {
        this.relationshipType = relationshipType;
        this.relationshipName = relationshipName;
        this.uuid = uuid;
        this.sourceFieldUuid = sourceFieldUuid;
        this.targetRecordTypeUuid = targetRecordTypeUuid;
        this.targetRecordTypeFieldUuid = targetRecordTypeFieldUuid;
        this.relationshipTargetFieldUuid = relationshipTargetFieldUuid;
        this.isTargetFieldPk = isTargetFieldPk;
    }

    public TemplateRelationshipType getRelationshipType() {
        return relationshipType;
    }

    public String getRelationshipName() {
        return relationshipName;
    }

    public String getUuid() {
        return uuid;
    }

    public String getSourceFieldUuid() {
        return sourceFieldUuid;
    }

    public String getTargetRecordTypeUuid() {
        return targetRecordTypeUuid;
    }

    public String getTargetRecordTypeFieldUuid() {
        return targetRecordTypeFieldUuid;
    }

    public String getRelationshipTargetFieldUuid() {
        return relationshipTargetFieldUuid;
    }

    public boolean isTargetFieldPk() {
        return isTargetFieldPk;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Testing getClass rather than instanceof means an instance of a subclass never equals an
        // instance of this class, which keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TemplateRelationship that = (TemplateRelationship) o;
        // The flag and relationshipType are compared with ==, and the strings with Objects.equals,
        // so two nulls in the same field count as equal. For example, two instances that differ
        // only in uuid, one null and one "a", are unequal.
        return isTargetFieldPk == that.isTargetFieldPk && relationshipType == that.relationshipType
                && Objects.equals(relationshipName, that.relationshipName) && Objects.equals(uuid, that.uuid)
                && Objects.equals(sourceFieldUuid, that.sourceFieldUuid)
                && Objects.equals(targetRecordTypeUuid, that.targetRecordTypeUuid)
                && Objects.equals(targetRecordTypeFieldUuid, that.targetRecordTypeFieldUuid)
                && Objects.equals(relationshipTargetFieldUuid, that.relationshipTargetFieldUuid);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that equals compares, so equal instances always get equal hash
        // codes.
        return Objects.hash(relationshipType, relationshipName, uuid, sourceFieldUuid, targetRecordTypeUuid,
                targetRecordTypeFieldUuid, relationshipTargetFieldUuid, isTargetFieldPk);
    }
}
