/*
 * Describes a field's data type as a qualified XML name, an XSD type string and an array flag, all
 * fixed at construction. It writes its name into a field's property map, and subclasses can add
 * entries by overriding that step. Value equality lets types be compared with each other or used
 * as map keys.
 */
package com.torneno.objecttemplates.data;

import java.util.Map;
import java.util.Objects;

import javax.xml.namespace.QName;

/**
 * Represents data types in Appian object template metadata
 */
public class TemplateFieldType {
    public static final String XSD_TEXT_TYPE = "xsd:string";
    private static final String TYPE_NAMESPACE_KEY = "typeNamespace";
    private static final String TYPE_NAME_KEY = "typeName";
    private final QName type;
    private final String xsdType;
    /**
     * Decides whether DatatypeFieldBuilder stores maxOccurs and minOccurs for a field.
     */
    private final boolean isArray;

    public TemplateFieldType(QName type, String xsdType, boolean isArray) {
        this.type = type;
        this.xsdType = xsdType;
        this.isArray = isArray;
    }

    public QName getQualifiedTypeName() {
        return type;
    }

    public boolean isArray() {
        return isArray;
    }

    public String getXsdType() {
        return xsdType;
    }

    /**
     * Populates the namespace and local part of the field type's qualified name into the properties metadata
     */
    public void populateTypeProperties(Map<String, Object> properties) {
        // Splits the QName into two entries; for example, namespace "urn:a" and local part
        // "Person" put those two strings under typeNamespace and typeName.
        properties.put(TYPE_NAMESPACE_KEY, type.getNamespaceURI());
        properties.put(TYPE_NAME_KEY, type.getLocalPart());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        TemplateFieldType that = (TemplateFieldType) o;
        // The exact class match keeps a base type from equaling a relationship subtype with the
        // same name, XSD type and array flag.
        return isArray() == that.isArray() && getQualifiedTypeName().equals(that.getQualifiedTypeName())
                && getXsdType().equals(that.getXsdType());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares.
        return Objects.hash(isArray(), getQualifiedTypeName(), getXsdType());
    }
}
