package com.torneno.objecttemplates.data;

import java.util.Map;

/**
 * Compose fields in the object template. Defines common elements shared by any object in the object tempate metadata
 */
public class TemplateField {
    public static final String TYPE_KEY = "type";
    private final String name;
    private final Map<String, Object> properties;
    private final TemplateFieldType fieldType;

    /**
     * The map is kept, not copied, so later changes by the caller show through the getters and in
     * DatatypeField equality.
     */
    public TemplateField(String name, TemplateFieldType fieldType, Map<String, Object> properties) {
        this.name = name;
        this.fieldType = fieldType;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public TemplateFieldType getType() {
        return fieldType;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
