/*
 * Read-only view of a field value, its element kind and array flags.
 */
package com.torneno.objecttemplates.core.recipe;

public interface MetadataValue<T> {
    T getValue();
    boolean isText();
    boolean isNumeric();
    boolean isArray();
    boolean isTargetArray();
}
