package com.torneno.core.expr.portable;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.Variant;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Stand-in for the host's expression types: each type has an id and a qualified name, a list type
 * has the id of its element type plus 100. Design object types also name the object types (as the
 * module's recipes name them) whose objects are of that type.
 */
public final class Type<T> implements Serializable {
  public static final String NAMESPACE = "urn:torneno:types";
  private static final int LIST_OFFSET = 100;
  private static final Map<Long, Type<?>> BY_ID = new LinkedHashMap<>();
  private static final Map<String, Type<?>> BY_QNAME = new LinkedHashMap<>();

  public static final Type<Integer> INTEGER = scalar(1, "Integer");
  public static final Type<Double> DOUBLE = scalar(2, "Decimal");
  public static final Type<String> STRING = scalar(3, "Text");
  public static final Type<String> USERNAME = scalar(4, "User");
  public static final Type<Long> LONG = scalar(5, "Long");
  public static final Type<String> DATE = scalar(7, "Date");
  public static final Type<String> TIME = scalar(8, "Time");
  public static final Type<String> TIMESTAMP = scalar(9, "DateTime");
  public static final Type<Long> DOCUMENT = new Type<>(13L, "Document", false, null);
  public static final Type<Boolean> BOOLEAN = scalar(26, "Boolean");
  public static final Type<String> USER_OR_GROUP = scalar(28, "UserOrGroup");
  public static final Type<Dictionary> DICTIONARY = scalar(30, "Dictionary");
  public static final Type<ImmutableDictionary> MAP = scalar(31, "Map");
  public static final Type<Object> VARIANT = scalar(32, "Variant");

  public static final Type<Integer[]> LIST_OF_INTEGER = listOf(INTEGER);
  private static final Type<?> LIST_OF_DOUBLE = listOf(DOUBLE);
  public static final Type<String[]> LIST_OF_STRING = listOf(STRING);
  public static final Type<Boolean[]> LIST_OF_BOOLEAN = listOf(BOOLEAN);
  public static final Type<Dictionary[]> LIST_OF_DICTIONARY = listOf(DICTIONARY);
  public static final Type<ImmutableDictionary[]> LIST_OF_MAP = listOf(MAP);
  public static final Type<Variant[]> LIST_OF_VARIANT = listOf(VARIANT);
  // The lists of the other scalar types, which the host knows by id and name only.
  private static final Type<?> LIST_OF_USERNAME = listOf(USERNAME);
  private static final Type<?> LIST_OF_LONG = listOf(LONG);
  private static final Type<?> LIST_OF_DATE = listOf(DATE);
  private static final Type<?> LIST_OF_TIME = listOf(TIME);
  private static final Type<?> LIST_OF_TIMESTAMP = listOf(TIMESTAMP);

  public static final Type<Integer> APPLICATION = design(40, "Application", "APPLICATION");
  public static final Type<Long> GROUP = design(41, "Group", "GROUP");
  public static final Type<Long> FOLDER = design(42, "Folder", "DOCUMENT_FOLDER");
  public static final Type<Long> KNOWLEDGE_CENTER = design(43, "KnowledgeCenter", "KNOWLEDGE_CENTER");
  public static final Type<Long> RULE_FOLDER = design(44, "RulesFolder", "RULE_FOLDER");
  public static final Type<Long> PROCESS_MODEL_FOLDER = design(45, "ProcessModelFolder", "PROCESS_MODEL_FOLDER");
  public static final Type<Long> INTERFACE = design(46, "Interface", "INTERFACE");
  public static final Type<Long> CONTENT_FREEFORM_RULE = design(47, "ExpressionRule", "CONTENT_FREEFORM_RULE");
  public static final Type<Long> CONTENT_CONSTANT = design(48, "Constant", "CONSTANT", "DATASTORE_ENTITY_CONSTANT");
  public static final Type<Long> DECISION = design(49, "Decision", "DECISION");
  public static final Type<Long> OUTBOUND_INTEGRATION = design(50, "Integration", "INTEGRATION");
  /** Every rule-like content object: interfaces, expression rules, constants, decisions, integrations. */
  public static final Type<Long> CONTENT_RULE = design(51, "Rule", "INTERFACE", "CONTENT_FREEFORM_RULE", "CONSTANT",
      "DATASTORE_ENTITY_CONSTANT", "DECISION", "INTEGRATION");
  public static final Type<Long> CONNECTED_SYSTEM = design(52, "ConnectedSystem", "CONNECTED_SYSTEM");
  public static final Type<Long> PROCESS_MODEL = design(53, "ProcessModel", "PROCESS_MODEL");
  public static final Type<Long> DATATYPE = design(54, "DataType", "DATATYPE");
  public static final Type<Long> DATA_STORE = design(55, "DataStore", "DATASTORE");
  public static final Type<Long> RECORD_TYPE_ID = design(56, "RecordType", "RECORD_TYPE");
  public static final Type<Long> SITE = design(57, "Site", "SITE");
  public static final Type<Long> WEB_API = design(58, "WebApi", "WEB_API");
  public static final Type<Long> TEMPO_REPORT = design(59, "TempoReport", "TEMPO_REPORT");
  public static final Type<Long> TASK_REPORT = design(60, "TaskReport", "TASK_REPORT");

  private final Long typeId;
  private final QName qName;
  private final boolean isList;
  private final Type<?> elementType;
  private final Set<String> objectTypes;

  private Type(Long typeId, String localName, boolean isList, Type<?> elementType, String... objectTypes) {
    this.typeId = typeId;
    this.qName = new QName(NAMESPACE, localName);
    this.isList = isList;
    this.elementType = elementType;
    this.objectTypes = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(objectTypes)));
    BY_ID.put(typeId, this);
    BY_QNAME.put(qName.toString(), this);
  }

  private static <T> Type<T> scalar(long id, String localName) {
    return new Type<>(id, localName, false, null);
  }

  private static <T> Type<T> design(long id, String localName, String... objectTypes) {
    return new Type<>(id, localName, false, null, objectTypes);
  }

  private static <T> Type<T> listOf(Type<?> elementType) {
    return new Type<>(elementType.typeId + LIST_OFFSET, elementType.qName.getLocalPart() + "?list", true, elementType);
  }

  public static Type<?> getType(Integer typeId) {
    return getType(typeId == null ? null : typeId.longValue());
  }

  public static Type<?> getType(Long typeId) {
    Type<?> type = BY_ID.get(typeId);
    if (type == null) {
      throw new IllegalArgumentException("Unknown type id: " + typeId);
    }
    return type;
  }

  /** The type with this qualified name, written as {namespace}localName. */
  public static Type<?> getType(String qualifiedName) {
    Type<?> type = BY_QNAME.get(qualifiedName);
    if (type == null) {
      throw new IllegalArgumentException("Unknown type: " + qualifiedName);
    }
    return type;
  }

  public static Type<?> getType(QName qName) {
    return getType(qName.toString());
  }

  /** The design object type of the stored objects of this object type (a recipe object type name). */
  public static Type<?> ofObjectType(String objectType) {
    return BY_ID.values().stream().filter(type -> type.includesObjectType(objectType)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("No type for the objects of type " + objectType));
  }

  public static QName getQualifiedName(String qualifiedName) {
    return QName.valueOf(qualifiedName);
  }

  public Value<T> valueOf(T value) {
    return new Value<>(this, value);
  }

  /** The type's null value. */
  public Value<T> getDefault() {
    return new Value<>(this, null);
  }

  public boolean isListType() {
    return isList;
  }

  /** For a list type, the type of its elements; for any other type, the type itself. */
  public Type<?> typeOf() {
    return isList ? elementType : this;
  }

  public boolean isType(Type<?> other) {
    return this == other;
  }

  public Long getTypeId() {
    return typeId;
  }

  public QName getQName() {
    return qName;
  }

  public String getQNameAsString() {
    return qName.toString();
  }

  /** Whether a stored design object of this object type (a recipe object type name) is of this type. */
  public boolean includesObjectType(String objectType) {
    return objectTypes.contains(objectType);
  }

  @Override
  public String toString() {
    return qName.getLocalPart();
  }
}
