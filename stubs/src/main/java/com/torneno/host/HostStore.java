package com.torneno.host;

import com.torneno.core.expr.portable.Type;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

/**
 * Stand-in for the host platform's storage: the state of the host, held in memory. It is loaded
 * from a host-state JSON file and changed by what the module imports.
 */
public class HostStore {
  private static final Gson GSON = new GsonBuilder().create();

  private static volatile HostStore current;

  private final State state;
  private final AtomicLong nextId = new AtomicLong(1000);

  public HostStore(State state) {
    current = this;
    this.state = state;
    state.applications.forEach(app -> app.id = app.id == null ? nextId.incrementAndGet() : app.id);
    state.objects.forEach(object -> object.id = object.id == null ? nextId.incrementAndGet() : object.id);
  }

  /** The host state loaded last, for the host's static helpers. */
  public static HostStore current() {
    return current;
  }

  /** The locale a host-state file names, as "en_US". */
  public static Locale toLocale(String name) {
    return Locale.forLanguageTag(name.replace('_', '-'));
  }

  public static HostStore load(Path file) throws IOException {
    try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
      return load(reader);
    }
  }

  public static HostStore load(Reader reader) {
    return new HostStore(GSON.fromJson(reader, State.class));
  }

  // applications

  public synchronized List<StoredApplication> getApplications() {
    return new ArrayList<>(state.applications);
  }

  public synchronized Optional<StoredApplication> findApplication(Long id) {
    return state.applications.stream().filter(app -> app.id.equals(id)).findFirst();
  }

  public synchronized Optional<StoredApplication> findApplication(String uuid) {
    return state.applications.stream().filter(app -> app.uuid.equals(uuid)).findFirst();
  }

  /** Adds the application, or replaces the one with its uuid; returns the stored one. */
  public synchronized StoredApplication saveApplication(StoredApplication application) {
    Optional<StoredApplication> existing = findApplication(application.uuid);
    application.id = existing.map(app -> app.id).orElseGet(nextId::incrementAndGet);
    existing.ifPresent(state.applications::remove);
    state.applications.add(application);
    return application;
  }

  // design objects

  public synchronized List<StoredObject> getObjects() {
    return new ArrayList<>(state.objects);
  }

  public synchronized Optional<StoredObject> findObject(String uuid) {
    return state.objects.stream().filter(object -> object.uuid.equals(uuid)).findFirst();
  }

  public synchronized Optional<StoredObject> findObject(Long id) {
    return state.objects.stream().filter(object -> object.id.equals(id)).findFirst();
  }

  /** The objects of an application, the application's own uuid left out. */
  public synchronized List<StoredObject> getObjectsOfApplication(String appUuid) {
    return state.objects.stream().filter(object -> object.applications.contains(appUuid)).collect(Collectors.toList());
  }

  /**
   * Adds the object (with its own id, if it has one), or replaces the one with its uuid, keeping
   * that one's id and applications; returns the stored one.
   */
  public synchronized StoredObject saveObject(StoredObject object) {
    Optional<StoredObject> existing = findObject(object.uuid);
    Long presetId = object.id;
    object.id = existing.map(o -> o.id).orElseGet(() -> presetId != null ? presetId : nextId.incrementAndGet());
    existing.ifPresent(o -> {
      object.applications.addAll(o.applications);
      state.objects.remove(o);
    });
    state.objects.add(object);
    return object;
  }

  /**
   * The properties of the object that queries filter on and fetch, by parameter name, with the
   * rights of the current user, or with an administrator's.
   */
  public synchronized Map<String, Object> getObjectProperties(StoredObject object, boolean asAdmin) {
    Map<String, Object> properties = new LinkedHashMap<>(object.properties);
    properties.put("id", object.id);
    properties.put("uuid", object.uuid);
    properties.put("name", object.name);
    properties.put("description", object.description);
    properties.put("typeId", Type.ofObjectType(object.type).getTypeId());
    properties.putIfAbsent("isCurrentVersion", Boolean.TRUE);
    properties.putIfAbsent("published", Boolean.TRUE);
    boolean canEdit = asAdmin || canEdit(state.currentUser, object);
    properties.put("canEdit", canEdit);
    properties.put("canAdmin", canEdit);
    return properties;
  }

  /**
   * A system administrator edits everything; others edit an object without an "editors" property,
   * or one whose editors name them or a group they are in.
   */
  public synchronized boolean canEdit(String username, StoredObject object) {
    Optional<StoredUser> user = findUser(username);
    Object editors = object.properties.get("editors");
    if (user.map(u -> u.sysAdmin).orElse(false) || !(editors instanceof List)) {
      return true;
    }
    List<?> editorList = (List<?>) editors;
    return editorList.contains(username) || user.map(u -> u.groups.stream().anyMatch(editorList::contains)).orElse(false);
  }

  // data sources

  public synchronized Optional<StoredDataSource> findDataSource(String uuid) {
    return state.dataSources.stream().filter(ds -> ds.uuid.equals(uuid)).findFirst();
  }

  // record types

  public synchronized Optional<StoredRecordType> findRecordType(String uuid) {
    return state.recordTypes.stream().filter(recordType -> recordType.uuid.equals(uuid)).findFirst();
  }

  // users

  public synchronized Optional<StoredUser> findUser(String username) {
    return state.users.stream().filter(user -> user.username.equals(username)).findFirst();
  }

  public synchronized String getCurrentUsername() {
    return state.currentUser;
  }

  /** The whole host state, as loaded and changed since. */
  public State getState() {
    return state;
  }

  /** The host-state file's content. */
  public static class State {
    public String currentUser;
    public String siteLocale = "en_US";
    /** Feature toggles that the host state turns on or off. */
    public Map<String, Boolean> features = new LinkedHashMap<>();
    public List<StoredApplication> applications = new ArrayList<>();
    public List<StoredUser> users = new ArrayList<>();
    public List<StoredObject> objects = new ArrayList<>();
    public List<StoredDataSource> dataSources = new ArrayList<>();
    public List<StoredRecordType> recordTypes = new ArrayList<>();
  }

  /** A relational data source, its vendor and its tables. */
  public static class StoredDataSource {
    public String uuid;
    public String vendor = "MYSQL";
    public String schema = "public";
    public int maxSqlNameLength = 64;
    public List<StoredTable> tables = new ArrayList<>();
  }

  /** A table or view of a data source. */
  public static class StoredTable {
    public String name;
    public List<StoredColumn> columns = new ArrayList<>();
  }

  /** A column: its SQL type (as "VARCHAR(255)"), its keys and constraints. */
  public static class StoredColumn {
    public String name;
    public String type;
    public boolean primaryKey;
    public boolean generated;
    public boolean nullable = true;
    public boolean unique;
    /** The column of another table it refers to, as "table.column". */
    public String foreignKey;
  }

  /**
   * A record type: its source, fields, relationships, actions, security, events and the records
   * its source holds.
   */
  public static class StoredRecordType {
    public String uuid;
    public String name;
    public String pluralName;
    public String titleExpr;
    public String listViewTemplateExpr;
    public String layoutType = "GRID";
    /** RDBMS_TABLE or EXPRESSION. */
    public String sourceType = "RDBMS_TABLE";
    public String sourceSubType;
    /** For a table source, "table@dataSourceUuid". */
    public String sourceUuid;
    public String recordIdGeneratorUuid;
    public List<StoredRecordField> fields = new ArrayList<>();
    public List<StoredRelationship> relationships = new ArrayList<>();
    public List<String> relatedActions = new ArrayList<>();
    public List<String> recordLevelSecurity = new ArrayList<>();
    /** Group and user uuids by role (RECORD_TYPE_ADMIN, ...), as {"groups": [...], "users": [...]}. */
    public Map<String, Map<String, List<String>>> roleMap = new LinkedHashMap<>();
    public Map<String, Object> eventsCfg;
    public List<Map<String, Object>> records = new ArrayList<>();
  }

  /** A record field and the source field it reads. */
  public static class StoredRecordField {
    public String uuid;
    public String fieldName;
    public String displayName;
    /** The field's type, by its type name (Integer, Text, Date...). */
    public String type = "Text";
    public String sourceFieldName;
    public String sourceFieldType;
    public int sourceFieldTypeLength;
    public String subType;
    public boolean isRecordId;
    public boolean isCustomField;
  }

  /** A relationship from a record type to another. */
  public static class StoredRelationship {
    public String uuid;
    public String relationshipName;
    /** ONE_TO_MANY, MANY_TO_ONE or ONE_TO_ONE. */
    public String relationshipType;
    public String sourceRecordTypeFieldUuid;
    public String targetRecordTypeUuid;
    public String targetRecordTypeFieldUuid;
    public String updateBehavior;
  }

  /** An application. */
  public static class StoredApplication {
    public Long id;
    public String uuid;
    public String name;
    public String prefix;
    public String urlIdentifier;
    public String description;
    /** The application's default objects: object uuids by their key. */
    public Map<String, String> defaultObjects = new LinkedHashMap<>();
  }

  /** A user and the groups (uuids) they belong to. */
  public static class StoredUser {
    public String username;
    public boolean sysAdmin;
    public String locale = "en_US";
    public String timeZone = "UTC";
    public List<String> groups = new ArrayList<>();
  }

  /** A design object: its type (an object type name), identity, XML and applications. */
  public static class StoredObject {
    public Long id;
    public String type;
    public String uuid;
    public String name;
    public String description;
    public String xml;
    public Set<String> applications = new LinkedHashSet<>();
    public Map<String, Object> properties = new LinkedHashMap<>();
  }
}
