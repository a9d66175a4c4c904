/*
 * Converts one level of a template recipe dictionary into plain Java values and keeps them for
 * lookup. fromDictionary walks each entry of the portable map, and six known keys (replaceable,
 * recipeObjectId, objects, selectedObjectIndex, triggers, isVisible) also fill dedicated fields.
 * Every entry whose converted value is non-null lands in one property map, which getMetadata
 * exposes read-only. Conversion goes through toJavaObject, which turns portable lists into Java
 * lists and dictionaries into HashMaps recursively, throwing DesignObjectTemplateException for
 * unhandled types. The two setters write both their field and the property map, so the two stay in
 * step.
 */
package com.torneno.objecttemplates.core;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

/* Object that stores metadata for a level of the TemplateRecipe tree */
public final class ObjectMetadataHolder {
    /**
     * Recipe object type given at creation, and never changed afterwards.
     */
    private final TemplateRecipe.ObjectType type;
    /**
     * Converted trigger dictionaries from the triggers key, or an empty list when that key is
     * absent or its value is null.
     */
    private List<Map<String, Object>> templateTriggers;
    /**
     * Converted entries from the objects key, each a map that may carry objectStatus and
     * objectIndex, which the lookup methods below read.
     */
    private List<Map<String, Object>> designObjects;
    private boolean isVisible;
    /**
     * Starts at RecipeObject.NO_SELECTED_OBJECT until a selectedObjectIndex entry or the setter
     * changes it.
     */
    private int selectedObjectIndex = RecipeObject.NO_SELECTED_OBJECT;
    private String recipeObjectId;
    private boolean replaceable;
    /**
     * Holds every non-null converted entry under its original key, plus the values written by the
     * two setters.
     */
    private final Map<String, Object> metadataProperties = new HashMap<>();

    private ObjectMetadataHolder(final TemplateRecipe.ObjectType type) {
        this.type = type;
        this.templateTriggers = Collections.emptyList();
        this.designObjects = Collections.emptyList();
    }

    /**
     * Entries are handled in the map's iteration order. The first unsupported value type aborts
     * with METADATA_BAD_TYPE, and no holder is returned.
     */
    public static ObjectMetadataHolder fromDictionary(final TemplateRecipe.ObjectType recipeObjectType, final AbstractAppianMap<Value<?>> objectMap) throws DesignObjectTemplateException {
        ObjectMetadataHolder objectMetadataHolder = new ObjectMetadataHolder(recipeObjectType);
        Set<Map.Entry<String, Value<?>>> objectSet = objectMap.entrySet();

        for (Map.Entry<String, Value<?>> objectEntry : objectSet) {
            objectMetadataHolder.processDictionaryItem(objectEntry);
        }
        return objectMetadataHolder;
    }


    public int getSelectedObjectIndex() {
        return selectedObjectIndex;
    }


    /**
     * Writing the property map as well keeps getMetadata and getMetadataProperty in line with the
     * field.
     */
    public void setSelectedObjectIndex(int selectedObjectIndex) {
        this.selectedObjectIndex = selectedObjectIndex;
        metadataProperties.put("selectedObjectIndex", selectedObjectIndex);

    }

    /**
     * Returns the first entry whose objectStatus equals the NEW status name, or null when none
     * does. Any later NEW entries are ignored.
     */
    public Map<String, Object> getNewObject() {
        // Assumes only one new object
        return designObjects.stream()
                .filter(designObject -> Objects.equals(designObject.get("objectStatus"), RecipeObject.ObjectStatus.NEW.name()))
                .findFirst()
                .orElse(null);
    }


    /**
     * Objects.equals compares boxed values, so an entry matches only when its objectIndex is an
     * Integer equal to the selected index. An INTEGER value of 2 converted by toJavaObject matches
     * index 2, while the string "2" would not. Returns null when nothing matches.
     */
    public Map<String, Object> getSelectedObject() {
        return this.designObjects.stream()
                .filter(designObject -> Objects.equals(designObject.get("objectIndex"), this.selectedObjectIndex))
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds a new list on each call from the entries whose status is NEW or EXISTING_UPDATED, so
     * changing the returned list does not change the holder.
     */
    public List<Map<String, Object>> getModifiableObjects() {
        return this.designObjects.stream()
                .filter(this::checkModifiableStatus)
                .collect(Collectors.toList());
    }


    private boolean checkModifiableStatus(Map<String, Object> designObjectMetadata) {
        Object objectStatus = designObjectMetadata.get("objectStatus");
        return Objects.equals(objectStatus, RecipeObject.ObjectStatus.NEW.name()) || Objects.equals(objectStatus, RecipeObject.ObjectStatus.EXISTING_UPDATED.name());
    }


    /**
     * Returns a read-only view of the list. The maps inside it are the holder's own and are not
     * wrapped.
     */
    public List<Map<String, Object>> getObjects() {
        return Collections.unmodifiableList(designObjects);
    }


    public List<Map<String, Object>> getTriggers() {
        return Collections.unmodifiableList(templateTriggers);
    }


    public boolean isVisible() {
        return isVisible;
    }

    /**
     * Like setSelectedObjectIndex, this updates the field and the property map together.
     */
    public void setIsVisible(boolean isVisible) {
        this.isVisible = isVisible;
        metadataProperties.put("isVisible", isVisible);
    }

    public Map<String, Object> getMetadata() {
        return Collections.unmodifiableMap(metadataProperties);
    }

    /**
     * Dispatches on the key. replaceable and isVisible are read as booleans, selectedObjectIndex
     * as an int and recipeObjectId as the value's string form, and each is also saved in its
     * field. objects and triggers become lists, and any other key is converted generically.
     */
    @SuppressFBWarnings("STT_TOSTRING_STORED_IN_FIELD")
    private void processDictionaryItem(final Map.Entry<String, ?> item) throws DesignObjectTemplateException {
        String key = item.getKey();
        Value portableValue = (Value) item.getValue();

        Object recipeProperty;
        if ("replaceable".equals(key)) {
            replaceable = portableValue.booleanValue();
            recipeProperty = replaceable;
            metadataProperties.put("replaceable", replaceable);
        } else if ("recipeObjectId".equals(key)) {
            recipeObjectId = portableValue.toString();
            recipeProperty = recipeObjectId;
        } else if ("objects".equals(key)) {
            // This cast holds when the value is a dictionary or map list: toJavaObject then
            // returns a fixed-size list backed by a Map array. A null value keeps the empty list.
            recipeProperty = ObjectMetadataHolder.toJavaObject(portableValue);
            designObjects = recipeProperty == null ? Collections.emptyList() : (List<Map<String, Object>>) recipeProperty;
        } else if ("selectedObjectIndex".equals(key)) {
            selectedObjectIndex = portableValue.intValue();
            recipeProperty = selectedObjectIndex;
        } else if ("triggers".equals(key)) {
            recipeProperty = ObjectMetadataHolder.toJavaObject(portableValue);
            templateTriggers = recipeProperty == null ? Collections.emptyList() : (List<Map<String, Object>>) recipeProperty;
        } else if ("isVisible".equals(key)) {
            isVisible = portableValue.booleanValue();
            recipeProperty = isVisible;
        } else {
            recipeProperty = ObjectMetadataHolder.toJavaObject(portableValue);
        }
        // If the value is not null, add it to `metadataProperties`
        if (recipeProperty != null) {
            // A null result leaves no key behind, so getMetadataProperty returns null for it just
            // as for an absent key.
            metadataProperties.put(key, recipeProperty);
        }
    }

    /**
     * Map the types we expect (and support) to handle to a Java class
     */
    public static Class<?> mapToJavaClass(Type<?> valueType) {

        // Lists and single values are resolved separately. For example, LIST_OF_INTEGER gives
        // Integer[].class and VARIANT gives String.class.
        if (valueType.isListType()) {
            return ObjectMetadataHolder.mapToArrayJavaClass(valueType);
        }
        return ObjectMetadataHolder.mapToSingleJavaClass(valueType);
    }

    /**
     * Map the array type for the given Type<?>
     * Generic arrays are treated as String[]
     * Unknown types are typed with Object.class
     */
    public static Class<?> mapToArrayJavaClass(Type<?> valueType) {
        if (valueType == Type.LIST_OF_STRING) {
            return String[].class;
        } else if (valueType == Type.LIST_OF_INTEGER) {
            return Integer[].class;
        } else if (valueType == Type.LIST_OF_BOOLEAN) {
            return Boolean[].class;
        } else if (valueType == Type.LIST_OF_DICTIONARY || valueType == Type.LIST_OF_MAP) {
            return Map[].class;
        }  else if (valueType == Type.LIST_OF_VARIANT) {
            // VARIANT are mapped as generic string type.
            return String[].class;
        }
        // An unhandled list type yields plain Object.class here, not an array class and not an
        // exception as in toJavaObjectArray.
        return Object.class;
    }

    /**
     *  Map the single value type for the given Type<?>
     *  Generic data types are treated as Strings
     *  Unknown types are typed with Object.class
     */
    public static Class<?> mapToSingleJavaClass(Type<?> valueType) {

        if (valueType == Type.STRING) {
            return String.class;
        } else if (valueType == Type.INTEGER) {
            return Integer.class;
        } else if (valueType == Type.BOOLEAN) {
            return Boolean.class;
        } else if (valueType == Type.DICTIONARY || valueType == Type.MAP) {
            return Map.class;
        } else if (valueType == Type.VARIANT) {
            // VARIANT are mapped as generic string type.
            return String.class;
        }
        // As with lists, an unknown single type maps to Object.class instead of failing.
        return Object.class;
    }


    /**
     * A null value becomes Java null, and a single value goes to toJavaSingleObject. A list
     * becomes a fixed-size list from Arrays.asList over the converted array, so a
     * LIST_OF_DICTIONARY holding two dictionaries yields a two-element list of HashMaps.
     */
    public static Object toJavaObject(Value<?> value) throws DesignObjectTemplateException {
        if (value.isNull()) {
            return null;
        } else {
            Type<?> valueType = value.getType();
            if (valueType.isListType()) {
                return Arrays.asList(ObjectMetadataHolder.toJavaObjectArray(valueType, value));
            } else {
                return ObjectMetadataHolder.toJavaSingleObject(valueType, value);
            }
        }
    }

    /**
     * String, integer and boolean lists are cast and returned from the value as they are.
     * Dictionary and variant lists are rebuilt element by element.
     */
    private static Object[] toJavaObjectArray(final Type<?> valueType, final Value<?> value) throws DesignObjectTemplateException {
        if (valueType == Type.LIST_OF_STRING) {
            return (String[]) value.getValue();
        } else if (valueType == Type.LIST_OF_INTEGER) {
            return (Integer[]) value.getValue();
        } else if (valueType == Type.LIST_OF_BOOLEAN) {
            return (Boolean[]) value.getValue();
        } else if (valueType == Type.LIST_OF_DICTIONARY || valueType == Type.LIST_OF_MAP) {
            return convertToMapArray(value);
        } else if (valueType == Type.LIST_OF_VARIANT) {
            return convertToObjectArray(value);
        }
        // Any other list type ends the whole conversion with METADATA_BAD_TYPE.
        throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE, "ObjectMetadataHolder does not support the portable type: " + valueType);
    }


    /**
     * A single VARIANT is not unwrapped and its string form is returned. Elements of a
     * LIST_OF_VARIANT, by contrast, each go back through toJavaObject.
     */
    private static Object toJavaSingleObject(final Type<?> valueType, final Value<?> value) throws DesignObjectTemplateException {
        if (valueType == Type.STRING) {
            return value.toString();
        } else if (valueType == Type.INTEGER) {
            return value.intValue();
        } else if (valueType == Type.BOOLEAN) {
            return value.booleanValue();
        } else if (valueType == Type.DICTIONARY || valueType == Type.MAP) {
            // Nested dictionaries recurse through processDictionary, so the nesting depth is set
            // only by the input.
            return processDictionary((AbstractAppianMap<Value>) value.getValue());
        }  else if (valueType == Type.VARIANT) {
            // VARIANT is mapped as generic string type.
            return value.toString();
        }

        throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE, "ObjectMetadataHolder does not support the portable type: " + valueType);
    }

    @NotNull
    private static Map[] convertToMapArray(Value<?> value) throws DesignObjectTemplateException {
        // The output array keeps the input's length and order, and each dictionary is converted on
        // its own.
        AbstractAppianMap<Value>[] dicArray = (AbstractAppianMap<Value>[]) value.getValue();
        Map[] javaArray = new Map[dicArray.length];

        for (int i = 0; i < dicArray.length; i++) {
            javaArray[i] = processDictionary(dicArray[i]);
        }

        return javaArray;
    }

    /**
     * The map is sized to the dictionary and filled with converted entries, and null-valued
     * entries are dropped, so {a: 1, b: null} becomes {a=1}. An unsupported nested type throws
     * from inside the recursion.
     */
    private static Map<String, Object> processDictionary(AbstractAppianMap<Value> dictionary) throws DesignObjectTemplateException {
        Map<String, Object> map = new HashMap<>(dictionary.size());
        for (Map.Entry<String, Value> dicEntry : dictionary.entrySet()) {
            Object value = toJavaObject(dicEntry.getValue());
            if (value != null) {
                map.put(dicEntry.getKey(), value);
            }
        }
        return map;
    }


    /**
     * Unlike processDictionary, null elements are kept as null slots, so the resulting list has
     * the same length as the input.
     */
    private static Object[] convertToObjectArray(Value<?> value) throws DesignObjectTemplateException {
        Variant[] variantArray = (Variant[]) value.getValue();
        Object[] javaArray = new Object[variantArray.length];

        for (int i = 0; i < variantArray.length; i++) {
            javaArray[i] = toJavaObject(variantArray[i]);
        }

        return javaArray;
    }


    public TemplateRecipe.ObjectType getType() {
        return this.type;
    }

    public String getRecipeObjectId() {
        return recipeObjectId;
    }

    public boolean isReplaceable() {
        return replaceable;
    }


    /**
     * Returns the converted value stored under the key, or null when the key was absent or its
     * value was null.
     */
    public Object getMetadataProperty(String key) {
        return metadataProperties.get(key);
    }

}
