/*
 * Pairs an imported object's id with its uuid; equality and hashing use both fields, so the result
 * builder's per-type HashSet drops an entry only when both id and uuid repeat.
 */
package com.torneno.objecttemplates;

import java.util.Objects;

/**
 * The id and the uuid of an imported design object.
 */
public class IdAndUuid {
  private final Long id;
  private final String uuid;

  public IdAndUuid(Long id, String uuid) {
    this.id = id;
    this.uuid = uuid;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    IdAndUuid that = (IdAndUuid) o;
    // Objects.equals lets a null field match a null field.
    return Objects.equals(id, that.id) && Objects.equals(uuid, that.uuid);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, uuid);
  }

  @Override
  public String toString() {
    return "IdAndUuid{id=" + id + ", uuid='" + uuid + "'}";
  }
}
