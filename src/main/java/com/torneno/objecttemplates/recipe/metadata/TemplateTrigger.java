/*
 * Holds one trigger from the recipe metadata: a single source point and the target points it
 * drives. TemplateTriggerMapConverter builds it from maps keyed by the constants below. The two
 * enums mark a point as source or target and name the actions a point carries.
 */
package com.torneno.objecttemplates.recipe.metadata;

import java.util.List;
import java.util.Objects;

/**
 * Dependency between a source template trigger point and a list of target trigger points for the triggers metadata.
 */
public class TemplateTrigger {
  /**
   * Map keys read by TemplateTriggerMapConverter: source and targets at the trigger level, the
   * rest on each trigger point.
   */
  public static final String SOURCE_KEY = "source";
  public static final String TARGETS_KEY = "targets";
  public static final String OBJECT_TYPE_KEY = "objectType";
  public static final String OBJECT_FIELD_NAME_KEY = "fieldName";
  public static final String IS_ARRAY_KEY = "isArray";
  public static final String ACTIONS_KEY = "actions";
  public static final String STATUSES_KEY = "statuses";

  public enum TriggerPointType {
    SOURCE,
    TARGET
  }

  public enum TriggerActionType {
    SELECT_OBJECT,
    UPDATE_FIELD,
    UPDATE_VISIBILITY,
    NORMALIZE_FIELD;
  }

  private final TemplateTriggerPoint source;
  private final List<TemplateTriggerPoint> targets;

  public TemplateTrigger(final TemplateTriggerPoint source, final List<TemplateTriggerPoint> targets) {
    this.source = source;
    this.targets = targets;
  }

  public TemplateTriggerPoint getSource() {
    return source;
  }

  public List<TemplateTriggerPoint> getTargets() {
    return targets;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TemplateTrigger that = (TemplateTrigger) o;
    // Two triggers are equal when their sources and target lists are equal; List.equals makes the
    // order of targets significant.
    return Objects.equals(source, that.source) &&
        Objects.equals(targets, that.targets);
  }

  @Override
  public int hashCode() {
    return Objects.hash(source, targets);
  }
}
