package com.torneno.objecttemplates.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;

import java.util.List;
import java.util.Map;

/**
 * Generic definition of a template recipe for use in root template classes that support recipe management
 *
 * @param <T> recipe object defining this recipe
 */
public interface TemplateRecipe<T extends RecipeObject> {

    String UUID_KEY = "uuid";
    String ID_KEY = "id";
    String NAME_KEY = "name";
    String TYPE_KEY = "type";
    String OBJECT_STATUS_KEY = "objectStatus";
    String OBJECT_XML_KEY = "haulXml";
    String RECIPE_OBJECT_ID_KEY = "recipeObjectId";
    String REPLACEABLE = "replaceable";
    String VERSION_KEY = "version";
    String OBJECTS_KEY = "objects";

    enum ObjectType {
        UNKNOWN,
        GROUP,
        RULE_FOLDER,
        PROCESS_MODEL_FOLDER,
        DOCUMENT_FOLDER,
        KNOWLEDGE_CENTER,
        DATATYPE,
        DATASTORE,
        DATASTORE_ENTITY_CONSTANT,
        INTERFACE,
        PROCESS_MODEL,
        CONTENT_FREEFORM_RULE,
        RECORD_TYPE,
        APPLICATION,
        WEB_API,
        SITE,
        CONSTANT,
        CONNECTED_SYSTEM,
        DECISION,
        INTEGRATION,
        TEMPO_REPORT,
        TASK_REPORT,
        CONTROL_PANEL
    }
    Map<ObjectType, List<T>> getRecipeMetadata() throws DesignObjectTemplateException;

    String getId();

    /**
     * Return the value of the {@link RecipeObject.ObjectStatus} associated with the key and map.  Throws
     * an {@link DesignObjectTemplateException} exception in case like where the value is not specified
     *
     * @param metadata {@link Map} to obtain the {@link RecipeObject.ObjectStatus} from
     * @param keyName key value to extract {@link RecipeObject.ObjectStatus} from the map
     * @param defaultValue default value to use if no key is supplied
     * @return the value of the {@link RecipeObject.ObjectStatus} associated with the map or the
     *        {@code defaultValue} if null.
     * @throws DesignObjectTemplateException if defaultValue is null and no object can be extracted
     */
    static RecipeObject.ObjectStatus resolveObjectStatusField(Map<String, Object> metadata,
            String keyName,
            RecipeObject.ObjectStatus defaultValue) throws DesignObjectTemplateException {
        // An enum value is returned as is and a String must equal a constant name exactly: "NEW"
        // gives NEW, while "new" makes valueOf throw IllegalArgumentException rather than the
        // template exception, and the default is not used. Any other type, or a missing key, falls
        // to the default.
        Object fieldValue = metadata.get(keyName);
        if (fieldValue instanceof RecipeObject.ObjectStatus) {
            return (RecipeObject.ObjectStatus) fieldValue;
        } else if (fieldValue instanceof String) {
            return RecipeObject.ObjectStatus.valueOf(fieldValue.toString());
        } else if (defaultValue == null) {
            throw createInvalidMetadataException(metadata, "template object status", keyName);
        } else {
            return defaultValue;
        }
    }

    /**
     * Return the value of the {@link TemplateRecipe.ObjectType} associated with the key and map.  Throws
     * an {@link DesignObjectTemplateException} exception in case like where the value is not specified
     *
     * @param metadata {@link Map} to obtain the {@link TemplateRecipe.ObjectType} from
     * @param keyName key value to extract {@link TemplateRecipe.ObjectType} from the map
     * @param mandatory whether a missing value throws instead of returning null
     * @return the value of the {@link TemplateRecipe.ObjectType} associated with the map
     * @throws DesignObjectTemplateException if mandatory and no object can be extracted
     */
    static ObjectType resolveObjectTypeField(Map<String, Object> metadata, String keyName, boolean mandatory) throws DesignObjectTemplateException {
        // Same rules as the status lookup: exact constant names only, other strings throw
        // IllegalArgumentException. Without a value, mandatory throws and otherwise null is
        // returned.
        Object fieldValue = metadata.get(keyName);
        if (fieldValue instanceof ObjectType) {
            return (ObjectType)fieldValue;
        } else if (fieldValue instanceof  String) {
            return ObjectType.valueOf(fieldValue.toString());
        } else if (mandatory){
            throw createInvalidMetadataException(metadata, "template object type", keyName);
        }
        return null;
    }

    /**
     * Return a string representation of the associated key.  Throws an
     * {@link DesignObjectTemplateException} exception if an exception is thrown, if the mandatory field is set
     *
     * @param metadata Map of metadata
     * @param keyName key name for key to return a string representation of
     * @return a string representation of the associated key or null as a default
     */
    static String resolveStringField(Map<String, Object> metadata, String keyName, boolean mandatory) throws DesignObjectTemplateException{
        // Only a String counts; a number or boolean under the key is treated as absent.
        Object fieldValue = metadata.get(keyName);
        if (!(fieldValue instanceof String)) {
            if(mandatory){
                throw createInvalidMetadataException(metadata, "string field", keyName);
            }
            return null;
        }
        return fieldValue.toString();
    }

    /**
     * Return an integer representation of the associated key or defaultValue is there is nothing there
     *
     * @param metadata Map of metadata
     * @param keyName key name for key to return as an int
     * @param defaultValue If there is no integer, use this as the default
     * @return an integer representation of the associated key or defaultValue is there is nothing there
     * @throws DesignObjectTemplateException if no default value is specified and an integer cannot be obtained
     */
    static Integer resolveIntField(Map<String, Object> metadata, String keyName, Integer defaultValue) throws DesignObjectTemplateException {
        // Integer, Double and Long are accepted, the latter two only when they fit an int exactly:
        // 3.0 gives 3, 3.5 throws. Float, Short and strings fall to the default, and a null
        // default makes the field mandatory.
        Object fieldValue = metadata.get(keyName);
        if (fieldValue instanceof Integer) {
            return (Integer)fieldValue;
        } else if (fieldValue instanceof Double) {
            return convertDoubleToInteger(metadata, keyName, (Double) fieldValue);
        } else if (fieldValue instanceof Long) {
            return convertLongToInteger(metadata, keyName, (Long) fieldValue);
        } else if (defaultValue == null) {
            throw createInvalidMetadataException(metadata, "int field", keyName);
        }
        return defaultValue;
    }

    /**
     * Convert double to int
     *
     * @param metadata Map of metadata
     * @param keyName key name for key to return as an int
     * @param doubleValue the double to convert
     * @throws DesignObjectTemplateException if the double cannot be cast to int
     */
    static Integer convertDoubleToInteger(Map<String, Object> metadata, String keyName, Double doubleValue) throws DesignObjectTemplateException{
        // intValue truncates toward zero and caps at the int range, so comparing back detects
        // loss: 2.7 becomes 2 and throws, 1e10 becomes 2147483647 and throws, NaN becomes 0 and
        // throws.
        Integer intFromDouble = doubleValue.intValue();
        if(doubleValue.compareTo(intFromDouble.doubleValue()) != 0) {
            throw createCastingToIntMetadataException(metadata, keyName, "double", doubleValue);
        }
        return intFromDouble;
    }

    /**
     * Convert long to int
     *
     * @param metadata Map of metadata
     * @param keyName key name for key to return as an int
     * @param longValue the long to convert
     * @throws DesignObjectTemplateException if the long cannot be cast to int
     */
    static Integer convertLongToInteger(Map<String, Object> metadata, String keyName, Long longValue) throws DesignObjectTemplateException {
        // intValue keeps the low 32 bits, so comparing back detects overflow: 4294967297L becomes
        // 1 and throws, while -5L round-trips.
        Integer intFromLong = longValue.intValue();
        if(longValue.longValue() != intFromLong.longValue()) {
            throw createCastingToIntMetadataException(metadata, keyName, "long", longValue);
        }
        return intFromLong;
    }
    /**
     * Returns the boolean represented by the {@code keyName} in the {@code metadata} or the
     * {@code defaultValue}.  Will throw a {@link DesignObjectTemplateException} if this operation
     * cannot be done
     *
     * @param metadata Map of metadata
     * @param keyName key name for key to return as a boolean
     * @param defaultValue If there is no boolean, use this as the default
     * @return a boolean value associated with the keyName
     * @throws DesignObjectTemplateException if a boolean cannot be retrieved
     */
    static Boolean resolveBooleanField(Map<String, Object> metadata,
                                       String keyName,
                                       Boolean defaultValue) throws DesignObjectTemplateException {
        Object fieldValue = metadata.get(keyName);
        // A String is parsed by Boolean.valueOf, which gives true only for "true" in any case;
        // "yes" or "1" give false and the default is not applied.
        if (fieldValue instanceof String) {
            return Boolean.valueOf(fieldValue.toString());
        } else if (!(fieldValue instanceof Boolean)) {
            if (defaultValue == null) {
                throw createInvalidMetadataException(metadata, "boolean field", keyName);
            } else {
                return defaultValue;
            }
        }
        return (Boolean)fieldValue;
    }

    /**
     * Return a list of maps from the metadata associated with the key; throws an {@link DesignObjectTemplateException} exception
     * if the list cannot be obtained
     *
     * @param metadata Map of metadata
     * @param keyName key name for which to obtain a sub-metadata list
     * @param mandatory is mandatory and throw designObjectTemplate Exception
     * @return a List associated with the metadata or null as a default
     * @throws DesignObjectTemplateException if the {@code metadata} associated with keyName is not a list
     */
    static List<Map<String, Object>> resolveSubMetadataList(Map<String, Object> metadata, String keyName, boolean mandatory) throws DesignObjectTemplateException {
        Object fieldValue = metadata.get(keyName);
        // Any List passes; its elements are not checked, so a non-map element surfaces as
        // ClassCastException only when used as a map.
        if (!(fieldValue instanceof List)) {
            if(mandatory){
                throw createInvalidMetadataException(metadata, "list of map field", keyName);
            }
            return null;
        }
        return (List<Map<String, Object>>)fieldValue;
    }

    /**
     * Return a map from the metadata associated with the key; throws an {@link DesignObjectTemplateException} exception
     * if the map cannot be obtained
     *
     * @param metadata Map of metadata
     * @param keyName key name for which to obtain a sub-metadata
     * @param mandatory is mandatory and throw designObjectTemplate Exception
     * @return a Map associated with the metadata or null as a default
     * @throws DesignObjectTemplateException if the {@code metadata} associated with keyName is not a map
     */
    static Map<String, Object> resolveSubMetadata(Map<String, Object> metadata, String keyName, boolean mandatory) throws DesignObjectTemplateException {
        Object fieldValue = metadata.get(keyName);
        // Any Map passes; key and value types are not checked by the cast.
        if (!(fieldValue instanceof Map)) {
            if(mandatory){
                throw createInvalidMetadataException(metadata, "map field", keyName);
            }
            return null;
        }
        return (Map<String, Object>)fieldValue;
    }

    /**
     * Returns the exception for the caller to throw; the message embeds the whole metadata map
     * through its toString.
     */
    static DesignObjectTemplateException createInvalidMetadataException(Map<String, Object> metadata, String fieldName, String keyName) {
        return new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_CREATE_ERROR, "Cannot obtain the " + fieldName + " with the key '" + keyName+"' in the metadata: " + metadata);
    }

    static DesignObjectTemplateException createCastingToIntMetadataException(Map<String, Object> metadata, String keyName, String type, Object numeric) {
        // Same shape as the invalid-metadata exception but with the cast error code, the source
        // type name and the offending number.
        return new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_INT_CAST_ERROR, "Cannot convert the "+ type +" [" + numeric + "] to int without loosing data;"
                + " the key '" + keyName+"' in the metadata: " + metadata);
    }
}
