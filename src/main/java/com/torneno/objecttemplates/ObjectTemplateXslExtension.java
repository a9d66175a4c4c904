/*
 * Static helpers that read the size of, or an entry from, an untyped List or Map value, returning
 * 0 or null when the argument is neither type, including null.
 */
package com.torneno.objecttemplates;

import java.util.List;
import java.util.Map;

public final class ObjectTemplateXslExtension {
    private ObjectTemplateXslExtension() {
        // Do not allow this class to be instantiated.
    }

    public static int size(Object obj) {
        if (obj instanceof List) {
            return ((List<?>) obj).size();
        }

        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).size();
        }

        return 0;
    }

    public static Object get(Object obj, String key) {
        if (obj instanceof Map) {
            return ((Map<?, ?>) obj).get(key);
        }

        return null;
    }

    public static Object get(Object obj, int key) {
        if (obj instanceof List) {
            // An index outside the list's range throws IndexOutOfBoundsException instead of
            // returning null.
            return ((List<?>) obj).get(key);
        }

        return null;
    }
}
