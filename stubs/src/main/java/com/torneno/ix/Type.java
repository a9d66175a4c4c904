package com.torneno.ix;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the host's import-export types: each names the object type (as the module's
 * recipes name it) of the stored design objects it exports.
 */
public final class Type {
  private static final Map<String, Type> BY_NAME = new LinkedHashMap<>();

  public static final Type APPLICATION = new Type("APPLICATION", "APPLICATION");
  public static final Type GROUP = new Type("GROUP", "GROUP");
  public static final Type RULE_FOLDER = new Type("RULE_FOLDER", "RULE_FOLDER");
  public static final Type PROCESS_MODEL_FOLDER = new Type("PROCESS_MODEL_FOLDER", "PROCESS_MODEL_FOLDER");
  public static final Type DOCUMENT_FOLDER = new Type("DOCUMENT_FOLDER", "DOCUMENT_FOLDER");
  public static final Type KNOWLEDGE_CENTER = new Type("KNOWLEDGE_CENTER", "KNOWLEDGE_CENTER");
  public static final Type DATATYPE = new Type("DATATYPE", "DATATYPE");
  public static final Type DATA_STORE = new Type("DATA_STORE", "DATASTORE");
  public static final Type CONTENT = new Type("CONTENT", "INTERFACE", "CONTENT_FREEFORM_RULE", "CONSTANT",
      "DATASTORE_ENTITY_CONSTANT", "DECISION", "INTEGRATION");
  public static final Type PROCESS_MODEL = new Type("PROCESS_MODEL", "PROCESS_MODEL");
  public static final Type RECORD_TYPE = new Type("RECORD_TYPE", "RECORD_TYPE");
  public static final Type CONNECTED_SYSTEM = new Type("CONNECTED_SYSTEM", "CONNECTED_SYSTEM");
  public static final Type SITE = new Type("SITE", "SITE");
  public static final Type WEB_API = new Type("WEB_API", "WEB_API");
  public static final Type TEMPO_REPORT = new Type("TEMPO_REPORT", "TEMPO_REPORT");
  public static final Type TASK_REPORT = new Type("TASK_REPORT", "TASK_REPORT");

  /** Every import-export type. */
  public static final Set<Type> ALL_TYPES = Collections.unmodifiableSet(new LinkedHashSet<>(BY_NAME.values()));

  private final String name;
  private final Set<String> objectTypes;

  private Type(String name, String... objectTypes) {
    this.name = name;
    this.objectTypes = new LinkedHashSet<>(java.util.Arrays.asList(objectTypes));
    BY_NAME.put(name, this);
  }

  /** The type of that name; an unknown name is an error. */
  public static Type get(String name) {
    Type type = BY_NAME.get(name);
    if (type == null) {
      throw new IllegalArgumentException("Unknown import-export type: " + name);
    }
    return type;
  }

  public boolean includesObjectType(String objectType) {
    return objectTypes.contains(objectType);
  }

  @Override
  public String toString() {
    return name;
  }
}
