/*
 * Wraps a field name, its TemplateFieldType and a string-keyed property map, and reads typed
 * values back out of that map. The nested builder collects settings, writes them into a fresh
 * HashMap under the key constants, lets the field type add its own entries, and then constructs
 * the field. Getters tolerate absent or wrongly typed entries by returning null, false or 0, so a
 * map built elsewhere can still be read without checks. Equality and hashing cover the name, the
 * type and the whole property map.
 */
package com.torneno.objecttemplates.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

/**
 * This is an extension of {@link TemplateField } with additional properties required to represent
 * the fields associated with a data type
 */
public class DatatypeField extends TemplateField {
    /**
     * The public key constants name entries in the property map; the builder writes under them and
     * the getters read them back.
     */
    public static final String IS_PRIMARY_KEY_KEY = "isPrimaryKey";
    public static final String LENGTH_LIMIT_KEY = "lengthLimit";
    public static final String IS_NILLABLE_KEY = "nillable";
    public static final String CONSTRAINTS_KEY = "constraints";
    public static final String FRIENDLY_NAME_KEY = "friendlyName";
    public static final String DISPLAY_NAME_KEY = "displayName";
    public static final String IS_GENERATED_KEY = "generated";
    public static final String IS_DISPLAY_FIELD_KEY = "isDisplayField";
    public static final String AUDIT_FIELD_TYPE_KEY = "auditFieldType";
    public static final String MIN_OCCURS_KEY = "minOccurs";
    public static final String MAX_OCCURS_KEY = "maxOccurs";
    public static final String SCHEMA_LOCATION_KEY = "schemaLocation";
    /**
     * Value stored under maxOccurs for array fields, and returned as is by getMaxOccurs.
     */
    private static final String MAX_OCCURS = "unbounded";
    private static final String UUID_KEY = "uuid";
    private static final String SUB_TYPE_KEY = "subType";

    public DatatypeField(String name, TemplateFieldType fieldType, Map<String, Object> properties) {
        super(name, fieldType, properties);
    }

    public String getSchemaLocation() {
        return getOptionalString(SCHEMA_LOCATION_KEY);
    }

    public boolean hasConstraints() {
        return StringUtils.isNotEmpty(getConstraints());
    }

    public String getConstraints() {
        return getOptionalString(CONSTRAINTS_KEY);
    }

    public String getUuid() {
        return getOptionalString(UUID_KEY);
    }

    /**
     * Only a Long counts here; an Integer or any other number stored under this key yields null,
     * so callers must store a Long, as the builder's setter does.
     */
    public Long getLengthLimit() {
        Object limit = getProperties().get(LENGTH_LIMIT_KEY);
        return (limit instanceof Long) ? (Long) limit : null;
    }

    public boolean isNillable() {
        return isOptionalBoolean(IS_NILLABLE_KEY);
    }

    /**
     * Returns 0 when the entry is missing or is not an Integer; the builder stores it only for
     * array types, so non-array fields it builds report 0.
     */
    public int getMinOccurs() {
        Object minOccurs = getProperties().get(MIN_OCCURS_KEY);
        return (minOccurs instanceof Integer) ? (Integer) minOccurs : 0;
    }

    /**
     * Returns the constant without consulting the property map, so it reads the same for array and
     * non-array fields.
     */
    public String getMaxOccurs() {
        return MAX_OCCURS;
    }

    public boolean isPrimaryKey() {
        return isOptionalBoolean(IS_PRIMARY_KEY_KEY);
    }

    public boolean isGenerated() {
        return isOptionalBoolean(IS_GENERATED_KEY);
    }

    /**
     * A missing key gives null; any other value is turned into text with toString, so a non-String
     * entry is still returned as a string.
     */
    private String getOptionalString(String key) {
        Object value = getProperties().get(key);
        return (value == null) ? null : value.toString();
    }

    /**
     * True only for a stored Boolean true; absent keys, strings such as "true" and other types all
     * give false. A map that lacks nillable therefore reads as not nillable, even though the
     * builder defaults it to true.
     */
    private boolean isOptionalBoolean(String key) {
        Object value = getProperties().get(key);
        return (value instanceof Boolean) && ((Boolean) value);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The exact class match means a DatatypeField never equals a plain TemplateField or a
        // subclass instance holding the same data.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DatatypeField that = (DatatypeField) o;
        // When the builder made the map, the type is also stored in the properties under TYPE_KEY,
        // yet it is compared directly here as well.
        return Objects.equals(getName(), that.getName()) && getType().equals(that.getType())
                && getProperties().equals(that.getProperties());
    }

    @Override
    public int hashCode() {
        // Hashes the same three values that equals compares, so equal fields get equal hashes.
        return Objects.hash(getName(), getType(), getProperties());
    }

    /**
     * {@link DatatypeField} builder, simplifies how the templates construct fields
     */
    public static class DatatypeFieldBuilder {
        private String name;
        private String friendlyName;
        private String displayName;
        private TemplateFieldType fieldType;
        private String fieldSubType;
        private String uuid;
        private String schemaLocation;
        private String constraints;
        private Long lengthLimit;
        /**
         * Builder defaults: fields are nillable and have zero minimum occurrences unless set
         * otherwise; the boolean flags start false.
         */
        private boolean nillable = true;
        private int minOccurs = 0;
        private boolean isPrimaryKey;
        private boolean isGenerated;
        private boolean isDisplayField;
        private String auditFieldType;

        public DatatypeFieldBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public DatatypeFieldBuilder setFriendlyName(String friendlyName) {
            this.friendlyName = friendlyName;
            return this;
        }

        public DatatypeFieldBuilder setType(TemplateFieldType fieldType) {
            this.fieldType = fieldType;
            return this;
        }

        public DatatypeFieldBuilder setSubType(String fieldSubType) {
            this.fieldSubType = fieldSubType;
            return this;
        }

        public DatatypeFieldBuilder setUuid(String uuid) {
            this.uuid = uuid;
            return this;
        }

        public DatatypeFieldBuilder setSchemaLocation(String schemaLocation) {
            this.schemaLocation = schemaLocation;
            return this;
        }

        public DatatypeFieldBuilder setConstraints(String constraints) {
            this.constraints = constraints;
            return this;
        }

        public DatatypeFieldBuilder setLengthLimit(Long lengthLimit) {
            this.lengthLimit = lengthLimit;
            return this;
        }

        public DatatypeFieldBuilder setNillable(boolean nillable) {
            this.nillable = nillable;
            return this;
        }

        public DatatypeFieldBuilder setMinOccurs(int minOccurs) {
            this.minOccurs = minOccurs;
            return this;
        }

        public DatatypeFieldBuilder setIsPrimaryKey(boolean isPrimaryKey) {
            this.isPrimaryKey = isPrimaryKey;
            return this;
        }

        public DatatypeFieldBuilder setIsGenerated(boolean isGenerated) {
            this.isGenerated = isGenerated;
            return this;
        }

        public DatatypeFieldBuilder setIsDisplayField(boolean isDisplayField) {
            this.isDisplayField = isDisplayField;
            return this;
        }

        public DatatypeFieldBuilder setAuditFieldType(String auditFieldType) {
            this.auditFieldType = auditFieldType;
            return this;
        }

        public DatatypeFieldBuilder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        /**
         * Builds the field from the populated properties
         * @return a constructed {@link DatatypeField}
         */
        public DatatypeField build() {
            // A new map for each build, so fields made by one builder do not share property state.
            Map<String, Object> properties = new HashMap<>();
            // Falls back to the name when no friendly name was set; for example, name "age" with
            // no friendly name stores "age" under friendlyName.
            properties.put(FRIENDLY_NAME_KEY, (friendlyName == null) ? name : friendlyName);
            properties.put(DISPLAY_NAME_KEY, displayName);
            properties.put(TYPE_KEY, fieldType);
            properties.put(SUB_TYPE_KEY, fieldSubType);

            // fieldType must be set before build because it is dereferenced here. It adds its
            // namespace and local name, and a relationship type also adds its relationship.
            fieldType.populateTypeProperties(properties);
            // Occurrence bounds are recorded only for array types; for example, minOccurs 2 on a
            // non-array type is dropped, and getMinOccurs later returns 0.
            if (fieldType.isArray()) {
                properties.put(MAX_OCCURS_KEY, MAX_OCCURS);
                properties.put(MIN_OCCURS_KEY, minOccurs);
            }
            // Unset values are still stored as keys with null values, which the optional getters
            // treat the same as missing entries.
            properties.put(UUID_KEY, uuid);
            properties.put(SCHEMA_LOCATION_KEY, schemaLocation);
            properties.put(CONSTRAINTS_KEY, constraints);
            properties.put(LENGTH_LIMIT_KEY, lengthLimit);
            properties.put(IS_NILLABLE_KEY, nillable);
            properties.put(IS_PRIMARY_KEY_KEY, isPrimaryKey);
            properties.put(IS_GENERATED_KEY, isGenerated);
            properties.put(IS_DISPLAY_FIELD_KEY, isDisplayField);
            properties.put(AUDIT_FIELD_TYPE_KEY, auditFieldType);

            return new DatatypeField(name, fieldType, properties);
        }
    }
}
