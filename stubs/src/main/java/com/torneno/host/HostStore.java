package com.torneno.host;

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

  private final State state;
  private final AtomicLong nextId = new AtomicLong(1000);

  public HostStore(State state) {
    this.state = state;
    state.applications.forEach(app -> app.id = app.id == null ? nextId.incrementAndGet() : app.id);
    state.objects.forEach(object -> object.id = object.id == null ? nextId.incrementAndGet() : object.id);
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
   * Adds the object, or replaces the one with its uuid, keeping that one's id and applications;
   * returns the stored one.
   */
  public synchronized StoredObject saveObject(StoredObject object) {
    Optional<StoredObject> existing = findObject(object.uuid);
    object.id = existing.map(o -> o.id).orElseGet(nextId::incrementAndGet);
    existing.ifPresent(o -> {
      object.applications.addAll(o.applications);
      state.objects.remove(o);
    });
    state.objects.add(object);
    return object;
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
    public List<StoredApplication> applications = new ArrayList<>();
    public List<StoredUser> users = new ArrayList<>();
    public List<StoredObject> objects = new ArrayList<>();
  }

  /** An application. */
  public static class StoredApplication {
    public Long id;
    public String uuid;
    public String name;
    public String prefix;
    public String urlIdentifier;
    public String description;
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
