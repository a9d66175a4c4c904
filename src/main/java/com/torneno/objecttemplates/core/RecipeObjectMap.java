/*
 * Holds template recipe objects grouped by object type, each stored as a plain string-keyed map so
 * the whole structure can round-trip through JSON with Jackson. Callers build one empty, from JSON
 * or from an existing map, then read with get, which turns each stored map into a
 * RecipeObjectEntry, and write with put, which flattens an entry back into a map and appends it to
 * its type's list. RecipeObjectEntry holds the six standard keys as fields and every other key as
 * an additional property, and fromDictionary builds one from an expression-engine map by
 * converting nested values to plain Java objects.
 */
package com.torneno.objecttemplates.core;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.RecipeObject.ObjectStatus;
import com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains the object id, a recipe id, and, for new objects, suggested values for required properties like the name.
 */

public final class RecipeObjectMap {

  /**
   * Used only to warn about unsupported value types in toJavaObject.
   */
  private static final Logger LOG = LoggerFactory.getLogger(RecipeObjectMap.class);

  /**
   * Each list element is one recipe object map keyed by the names in STANDARD_PROPS plus any extra
   * keys. This same instance is mutated by put and returned by toMap, so changes are shared with
   * whoever supplied or received it.
   */
  private final Map<ObjectType, List<Map<String, Object>>> recipeMap;

  /**
   * Keys that get maps onto RecipeObjectEntry fields; every other key of a stored map is copied
   * into the entry's additional properties.
   */
  private static final Set<String> STANDARD_PROPS = ImmutableSet.of("objectStatus", "replaceable",
      "recipeObjectId", "uuid", "id", "name");

  /**
   * This is what is returned in the function result
   */
  public static final String INFERRED_OBJECT_KEY = "inferredObject";

  /**
   * Keeps the given map by reference; put writes into it, so any map passed here must accept put.
   */
  private RecipeObjectMap(Map<ObjectType, List<Map<String, Object>>> recipeMap) {
    this.recipeMap = recipeMap;
  }

  /**
   * @return Empty RecipeObjectMap
   */
  public static RecipeObjectMap createEmpty() {
    // An EnumMap with no types yet; put adds a type's list when that type's first entry arrives.
    return new RecipeObjectMap(new EnumMap<ObjectType, List<Map<String, Object>>>(ObjectType.class));
  }

  /**
   * Parses the json string into a RecipeObjectMap
   *
   * @param jsonMap the json-string of the map
   * @return a RecipeObjectMap
   * @throws JsonProcessingException for malformed Strings
   */
  public static RecipeObjectMap fromJson(String jsonMap) throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();

    // The anonymous TypeReference keeps the generic types at runtime, so Jackson turns JSON object
    // keys into ObjectType constants and nested objects into maps. Numbers come back as Jackson's
    // default numeric types, so get reads id through toString and Long.valueOf rather than by
    // casting.
    Map<ObjectType, List<Map<String, Object>>> recipeMap = objectMapper.readValue(jsonMap,
        new TypeReference<Map<ObjectType, List<Map<String, Object>>>>() {
        });

    return new RecipeObjectMap(recipeMap);
  }

  /**
   * Wraps the Map in a RecipeObjectMap
   *
   * @param recipeMap the map of recipes by object type
   * @return a RecipeObjectMap
   */
  public static RecipeObjectMap fromMap(Map<ObjectType, List<Map<String, Object>>> recipeMap) {
    // No copy is made; the caller's map becomes the shared backing map.
    return new RecipeObjectMap(recipeMap);
  }

  /**
   * Converts the map into a JSON string
   *
   * @return the json-string of the map
   * @throws JsonProcessingException for malformed Strings
   */
  public String toJson() throws JsonProcessingException {
    ObjectMapper objectMapper = new ObjectMapper();
    return objectMapper.writeValueAsString(recipeMap);
  }

  /**
   * Returns the underlying map
   *
   * @return the map of recipes by object type
   */
  public Map<ObjectType, List<Map<String, Object>>> toMap() {
    // Returns the live map, not a copy, so a caller's edits show up in later get, put and toJson
    // calls.
    return recipeMap;
  }

  /**
   * Gets the RecipeObjects for the type, based on the objectStatus field.
   *
   * @param type record, page, interface, etc...
   * @return A list of RecipeObjects for the type
   */
  public List<RecipeObjectEntry> get(ObjectType type) {
    // A type with no recipes yields an empty list. Each call builds fresh entries, so changing a
    // returned entry does not alter the stored map.
    return this.recipeMap.getOrDefault(type, Collections.emptyList()).stream().map((recipeObject) -> {
      // A name that is present but not a String is treated as absent rather than converted.
      Object nameObject = recipeObject.get("name");
      String name = null;
      if (nameObject instanceof String) {
        name = nameObject.toString();
      }

      // Every stored map must carry objectStatus and recipeObjectId, or a NullPointerException
      // follows. Any status other than NEW's name, including EXISTING_INFERRED as written by put,
      // yields an existing entry, which then also needs uuid and id; id is parsed from its text,
      // so an Integer 42 becomes Long 42. Existing entries come back replaceable whatever the map
      // holds.
      RecipeObjectEntry entry = recipeObject.get("objectStatus").equals(ObjectStatus.NEW.name())
          ? RecipeObjectEntry.newObject(type, recipeObject.get("recipeObjectId").toString(), name,
              Boolean.parseBoolean(recipeObject.get("replaceable").toString()))
          : RecipeObjectEntry.existingObject(type, recipeObject.get("recipeObjectId").toString(),
              recipeObject.get("uuid").toString(),
              Long.valueOf(recipeObject.get("id").toString()), name);

      // Extra values are handed over as they are, not copied.
      recipeObject.keySet().stream().filter(key -> !STANDARD_PROPS.contains(key))
          .forEach(key -> entry.addAdditionalProperty(key, recipeObject.get(key)));

      return entry;
    }).collect(Collectors.toList());
  }

  /**
   * Appends the recipe to the list of recipes for its type
   *
   * @param recipe the recipe to add
   */
  public void put(RecipeObjectEntry recipe) {
    ObjectType type = recipe.getType();

    // Status and replaceable are written for every entry, so get's objectStatus check always finds
    // a status; any entry that is not new is recorded as EXISTING_INFERRED.
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.<String, Object>builder()
        .put("objectStatus",
            recipe.isNew() ? ObjectStatus.NEW.name() : ObjectStatus.EXISTING_INFERRED.name())
        .put("replaceable", recipe.isReplaceable());

    // Null or empty standard values are left out instead of stored, since Guava's ImmutableMap
    // rejects null values.
    if (!Strings.isNullOrEmpty(recipe.getRecipeObjectId())) {
      builder.put("recipeObjectId", recipe.getRecipeObjectId());
    }
    // Now if inferred, put ID and UUID
    if (!Strings.isNullOrEmpty(recipe.getUuid())) {
      builder.put("uuid", recipe.getUuid());
    }
    if (null != recipe.getId()) {
      builder.put("id", recipe.getId());
    }
    if (!Strings.isNullOrEmpty(recipe.getName())) {
      builder.put("name", recipe.getName());
    }

    // Additional properties go in after the standard keys; an extra key that repeats one written
    // above makes build throw IllegalArgumentException, and a null extra value throws
    // NullPointerException.
    recipe.getAdditionalProperties().forEach(builder::put);

    // An existing list is appended to in place, so it must be mutable; a missing type gets a new
    // ArrayList that is stored just below.
    List<Map<String, Object>> recipesForType = this.recipeMap.getOrDefault(type, new ArrayList<>());
    recipesForType.add(builder.build());
    // Matters only for a type's first entry; otherwise it re-puts the same list instance.
    this.recipeMap.put(type, recipesForType);
  }

  /**
   * Represents an Object recipe in the recipe map, contains the properties of the object recipe and additional properties used by specific types
   */
  public static final class RecipeObjectEntry {

    /**
     * One recipe object. Standard keys are held in fields and all other keys in additionalProps.
     */
    private final ObjectType type;
    private boolean isNew;
    private String recipeObjectId;
    private String uuid;
    private Long id;
    private String name;
    private boolean replaceable;

    /**
     * Values built through fromDictionary are plain Java objects from toJavaObject; keys here
     * never repeat a standard key when filled by get or processDictionaryItem.
     */
    private Map<String, Object> additionalProps;

    /**
     * Used only by fromDictionary; flags start false and other fields null until
     * processDictionaryItem fills them.
     */
    private RecipeObjectEntry(ObjectType type) {
      this.type = type;
      this.additionalProps = new HashMap<>();
    }

    private RecipeObjectEntry(ObjectType type, boolean isNew, String recipeObjectId, String uuid, Long id, String name, boolean replaceable) {
      this.type = type;
      this.isNew = isNew;
      this.recipeObjectId = recipeObjectId;
      this.uuid = uuid;
      this.id = id;
      this.name = name;
      this.replaceable = replaceable;
      this.additionalProps = new HashMap<>();
    }

    /**
     * Keys may arrive in any order, and a standard key absent from the map leaves its field at the
     * default: false for isNew and replaceable, null otherwise.
     */
    public static RecipeObjectEntry fromDictionary(ObjectType recipeObjectType, AbstractAppianMap objectMap)
        throws DesignObjectTemplateException {
      RecipeObjectEntry recipeObjectEntry = new RecipeObjectEntry(recipeObjectType);
      Set<Entry<String, ?>> objectSet = objectMap.entrySet();
      for (Entry<String, ?> objectEntry : objectSet) {
        recipeObjectEntry.processDictionaryItem(objectEntry);
      }

      return recipeObjectEntry;
    }

    /**
     * Every value must be an expression Value, or the cast throws ClassCastException. The status
     * is matched by comparing the Value's toString with NEW's name, and id is read through
     * longValue so an integer value becomes a Long.
     */
    private void processDictionaryItem(Entry<String, ?> item) throws DesignObjectTemplateException {
      final String key = item.getKey();
      final Value appianValue = (Value) item.getValue();
      if ("uuid".equals(key)) {
        this.uuid = appianValue.getValue().toString();
      } else if ("id".equals(key)) {
        this.id = appianValue.longValue();
      } else if ("name".equals(key)) {
        this.name = appianValue.getValue().toString();
      } else if ("replaceable".equals(key)) {
        this.replaceable = appianValue.booleanValue();
      } else if ("objectStatus".equals(key)) {
        this.isNew = ObjectStatus.NEW.name().equals(appianValue.toString());
      } else if ("recipeObjectId".equals(key)) {
        this.recipeObjectId = appianValue.getValue().toString();
      } else {
        // Other keys go through toJavaObject; null results, from null or unsupported values, are
        // dropped rather than stored.
        final Object value = toJavaObject(appianValue);
        if (value != null) {
          this.addAdditionalProperty(key, value);
        }
      }
    }

    /**
     * Each Variant is passed to toJavaObject as a Value; entries that convert to null are omitted,
     * so the result can have fewer keys than the dictionary.
     */
    private Map<String, Object> processDictionary(Dictionary dictionary) throws DesignObjectTemplateException {
      final HashMap<String, Object> map = new HashMap<>(dictionary.size());
      for (Map.Entry<String, Variant> dicEntry : dictionary.entrySet()) {
        final Object value = toJavaObject(dicEntry.getValue());
        if (value != null) {
          map.put(dicEntry.getKey(), value);
        }
      }
      return map;
    }

    /**
     * Same conversion as processDictionary, for values of the MAP type.
     */
    private Map<String, Object> processImmutableDictionary(ImmutableDictionary immutableDictionary) throws DesignObjectTemplateException {
      final HashMap<String, Object> map = new HashMap<>(immutableDictionary.size());
      for (Map.Entry<String, Value> dicEntry : immutableDictionary.entrySet()) {
        final Object value = toJavaObject(dicEntry.getValue());
        if (value != null) {
          map.put(dicEntry.getKey(), value);
        }
      }
      return map;
    }

    /**
     * Converts recursively to String, Integer, Boolean, a List of those, or a Map or List of Maps
     * for dictionaries and maps. Null values and any other type give null, the latter with a
     * warning, so callers drop them; for example a dictionary {a: 1, b: null} becomes a HashMap
     * holding only a mapped to 1.
     */
    private Object toJavaObject(Value value) throws DesignObjectTemplateException {
      if (value.isNull()) {
        return null;
      }
      final Type<?> valueType = value.getType();
      if (valueType == Type.STRING) {
        return value.getValue().toString();
      } else if (valueType == Type.LIST_OF_STRING) {
        final String[] strArray = (String[]) value.getValue();
        // Arrays.asList gives a fixed-size list backed by the array.
        return Arrays.asList(strArray);
      } else if (valueType == Type.INTEGER) {
        return value.intValue();
      } else if (valueType == Type.LIST_OF_INTEGER) {
        final Integer[] intArray = (Integer[]) value.getValue();
        return Arrays.asList(intArray);
      } else if (valueType == Type.BOOLEAN) {
        return value.booleanValue();
      } else if (valueType == Type.LIST_OF_BOOLEAN) {
        final Boolean[] boolArray = (Boolean[]) value.getValue();
        return Arrays.asList(boolArray);
      } else if (valueType == Type.DICTIONARY) {
        return processDictionary((Dictionary) value.getValue());
      } else if (valueType == Type.LIST_OF_DICTIONARY) {
        final Dictionary[] dicArray = (Dictionary[]) value.getValue();
        final ArrayList<Map<String, Object>> mapList = new ArrayList<>(dicArray.length);
        for (final Dictionary dic : dicArray) {
          mapList.add(processDictionary(dic));
        }
        return mapList;
      } else if (valueType == Type.MAP) {
        return processImmutableDictionary((ImmutableDictionary) value.getValue());
      } else if (valueType == Type.LIST_OF_MAP) {
        final ImmutableDictionary[] dicArray = (ImmutableDictionary[]) value.getValue();
        final ArrayList<Map<String, Object>> mapList = new ArrayList<>(dicArray.length);
        for (final ImmutableDictionary dic : dicArray) {
          mapList.add(processImmutableDictionary(dic));
        }
        return mapList;
      }

      LOG.warn("RecipeObjectMap does not support the AppianType {}", valueType);
      return null;
    }

    /**
     * New entries carry no uuid or id; only existingObject sets those.
     */
    public static RecipeObjectEntry newObject(ObjectType type, String recipeObjectId, String name, boolean replaceable) {
      return new RecipeObjectEntry(type, true, recipeObjectId, null, null, name, replaceable);
    }

    public static RecipeObjectEntry existingObject(ObjectType type, String recipeObjectId, String uuid, Long id, String name) {
      // Existing objects are always marked replaceable.
      return new RecipeObjectEntry(type, false, recipeObjectId, uuid, id, name, true);
    }

    /**
     * A repeated key overwrites the earlier value.
     */
    public void addAdditionalProperty(String key, Object value) {
      this.additionalProps.put(key, value);
    }

    public ObjectType getType() {
      return type;
    }

    public boolean isNew() {
      return isNew;
    }

    public String getRecipeObjectId() {
      return recipeObjectId;
    }

    public String getUuid() {
      return uuid;
    }

    public Long getId() {
      return id;
    }

    public String getName() {
      return name;
    }

    public boolean isReplaceable() {
      return replaceable;
    }

    /**
     * Returns the live map; put copies its entries into the stored recipe map.
     */
    public Map<String, Object> getAdditionalProperties() {
      return additionalProps;
    }
  }

}
