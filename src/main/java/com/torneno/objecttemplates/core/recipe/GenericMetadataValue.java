/*
 * Converts a field value into a uniform form that records its element class and two array flags.
 * The factory turns a portable Value into its Java object through ObjectMetadataHolder. When that
 * conversion gives null, it falls back to the Java class mapped from the portable type, so the
 * text and numeric checks still have a class to test. isArray reports whether the value itself is
 * an array, while isTargetArray only echoes the flag the caller passed in.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.ObjectMetadataHolder;

import java.util.Objects;

/**
 * Common way to represent both object metadata and business metadata fields.  Portable Value objects are
 * converted to Java objects; array values are tracked by their component class.
 */
public final class GenericMetadataValue implements MetadataValue<Object> {
    private final Object javaObject;
    private final boolean isTargetArray;
    /**
     * For an array value this holds the component class, e.g. String for a String[] value, so
     * isText and isNumeric judge the elements.
     */
    private final Class<?> objectClass;
    private final boolean isObjectArray;

    private GenericMetadataValue(Object javaObject, boolean isTargetArray, Class<?> objectClass, boolean isObjectArray) {
        this.javaObject = javaObject;
        this.isTargetArray = isTargetArray;
        this.objectClass = objectClass;
        this.isObjectArray = isObjectArray;
    }

    public static GenericMetadataValue of(Object value) throws DesignObjectTemplateException {
        // The single-argument form always marks the value as not targeting an array.
        return of(value, false);
    }

    public static GenericMetadataValue of(Object value, boolean isTargetArray) throws DesignObjectTemplateException {
        Class<?> objectClass;
        if (value instanceof Value) {
            Value<?> portableValue = (Value<?>)value;
            value = ObjectMetadataHolder.toJavaObject(portableValue);
            // A null conversion result has no runtime class, so the class comes from the portable
            // type instead.
            if (value == null) {
                objectClass = ObjectMetadataHolder.mapToJavaClass(portableValue.getType());
            } else {
                objectClass = value.getClass();
            }
        } else {
            // A non-Value argument must be non-null, because its class is read directly.
            objectClass = value.getClass();
        }
        // For example, an Integer[] gives isObjectArray true and objectClass Integer, so isNumeric
        // is true; an int[] gives component int, which Number is not assignable from, so isNumeric
        // is false.
        boolean isObjectArray = objectClass.isArray();
        if (isObjectArray) {
            objectClass = objectClass.getComponentType();
        }
        return new GenericMetadataValue(value, isTargetArray, objectClass, isObjectArray);
    }

    @Override
    public Object getValue() {
        return javaObject;
    }

    @Override
    public boolean isText() {
        return checkForClass(String.class);
    }

    @Override
    public boolean isNumeric() {
        return checkForClass(Number.class);
    }

    private boolean checkForClass(Class<?> baseClass) {
        // Subclasses count too: Integer, Long and BigDecimal all test as numeric.
        return baseClass.isAssignableFrom(objectClass);
    }

    @Override
    public boolean isArray() {
        return isObjectArray;
    }

    @Override
    public boolean isTargetArray() {
        return isTargetArray;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        GenericMetadataValue that = (GenericMetadataValue)o;
        // All four fields take part; javaObject goes through Objects.equals, so two distinct
        // arrays with the same contents are not equal.
        return isTargetArray == that.isTargetArray &&
                isObjectArray == that.isObjectArray &&
                Objects.equals(objectClass, that.objectClass) &&
                Objects.equals(javaObject, that.javaObject);
    }

    @Override
    public int hashCode() {
        return Objects.hash(isTargetArray, isObjectArray, objectClass, javaObject);
    }
}
