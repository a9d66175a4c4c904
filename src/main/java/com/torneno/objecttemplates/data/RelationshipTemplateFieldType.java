/*
 * Extends a field type with a relationship to another object, which is copied into a field's
 * property map when type properties are populated. Instances are always non-array.
 */
package com.torneno.objecttemplates.data;

import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Represents any object data type which has a relationship to another object
 * in the metadata.
 */
public class RelationshipTemplateFieldType extends TemplateFieldType {
    private static final String FIELD_RELATIONSHIP_KEY = "fieldRelationship";
    private final TemplateRelationship relationship;

    public RelationshipTemplateFieldType(QName type, String xsdType, TemplateRelationship relationship) {
        // Passes false for isArray, so fields built with this type never get occurrence entries.
        super(type, xsdType, false);
        this.relationship = relationship;
    }

    public TemplateRelationship getRelationship() {
        return relationship;
    }

    @Override
    public void populateTypeProperties(Map<String, Object> properties) {
        // The parent call writes the type's namespace and local name first; the relationship is
        // then added under its own key.
        super.populateTypeProperties(properties);
        properties.put(FIELD_RELATIONSHIP_KEY, relationship);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RelationshipTemplateFieldType that = (RelationshipTemplateFieldType) o;
        // super.equals repeats the class check and compares the array flag, qualified name and XSD
        // type. The relationship is compared after that, so it must be non-null here.
        return super.equals(o) && getRelationship().equals(that.getRelationship());
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getRelationship());
    }
}
