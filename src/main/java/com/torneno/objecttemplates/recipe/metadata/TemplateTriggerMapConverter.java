/*
 * Turns one raw trigger map into a TemplateTrigger. The required "source" sub-map becomes a SOURCE
 * point, and each map in the required "targets" list becomes a TARGET point. Both kinds of point
 * are read from the same fields, with isArray defaulting to true and the action and status lists
 * required. The class holds no state and exposes one shared instance as CONVERTER.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Converts a Map representation into {@link TemplateTrigger} representation.
 */
public final class TemplateTriggerMapConverter implements TemplateTriggerConverter<Map<String, Object>> {
  public static final TemplateTriggerMapConverter CONVERTER = new TemplateTriggerMapConverter();

  private TemplateTriggerMapConverter() {
  }

  @Override
  public TemplateTrigger toTemplateTrigger(final Map<String, Object> rawValue) throws DesignObjectTemplateException {
    // The source is resolved before the targets, so invalid source metadata is reported first.
    final TemplateTriggerPoint source = toTriggerSource(TemplateRecipe.resolveSubMetadata(rawValue, TemplateTrigger.SOURCE_KEY, true));
    final List<TemplateTriggerPoint> targets = toTriggerTargets(
        TemplateRecipe.resolveSubMetadataList(rawValue, TemplateTrigger.TARGETS_KEY, true));
    return new TemplateTrigger(source, targets);
  }

  @Override
  public TemplateTriggerPoint toTriggerSource(final Map<String, Object> rawValue) throws DesignObjectTemplateException {
    // recipeObjectId, objectType and fieldName are required here; a missing isArray means true.
    return new TemplateTriggerPoint(
        TemplateTrigger.TriggerPointType.SOURCE,
        TemplateRecipe.resolveStringField(rawValue, "recipeObjectId", true),
        TemplateRecipe.resolveObjectTypeField(rawValue, TemplateTrigger.OBJECT_TYPE_KEY, true),
        TemplateRecipe.resolveStringField(rawValue, TemplateTrigger.OBJECT_FIELD_NAME_KEY, true),
        TemplateRecipe.resolveBooleanField(rawValue, TemplateTrigger.IS_ARRAY_KEY, Boolean.TRUE),
        resolveTriggerActionField(rawValue),
        resolveObjectStatusField(rawValue));
  }

  @Override
  public List<TemplateTriggerPoint> toTriggerTargets(final List<Map<String, Object>> rawValues) throws DesignObjectTemplateException {
    // Targets keep the order of the raw list; an empty list gives a trigger with no targets.
    List<TemplateTriggerPoint> targets = new ArrayList<>();
    for (Map<String, Object> rawValue : rawValues) {
      targets.add(new TemplateTriggerPoint(
          TemplateTrigger.TriggerPointType.TARGET,
          TemplateRecipe.resolveStringField(rawValue, "recipeObjectId", true),
          TemplateRecipe.resolveObjectTypeField(rawValue, TemplateTrigger.OBJECT_TYPE_KEY, true),
          TemplateRecipe.resolveStringField(rawValue, TemplateTrigger.OBJECT_FIELD_NAME_KEY, true),
          TemplateRecipe.resolveBooleanField(rawValue, TemplateTrigger.IS_ARRAY_KEY, Boolean.TRUE),
          resolveTriggerActionField(rawValue),
          resolveObjectStatusField(rawValue)));
    }
    return targets;
  }

  /**
   * Requires "statuses" to be a collection; a missing key or any other type raises the invalid
   * metadata error. Each element must be a string that names an ObjectStatus exactly, since
   * Enum.valueOf throws IllegalArgumentException otherwise. For example, ["NEW",
   * "EXISTING_UPDATED"] gives those two statuses in that order, and an empty collection gives an
   * empty list.
   */
  private static List<RecipeObject.ObjectStatus> resolveObjectStatusField(final Map<String, Object> metadata) throws DesignObjectTemplateException {
    final Object values = metadata.get(TemplateTrigger.STATUSES_KEY);
    if (!(values instanceof Collection)) {
      throw TemplateRecipe.createInvalidMetadataException(metadata, "template object status", TemplateTrigger.STATUSES_KEY);
    }
    Collection<String> enumValues = (Collection<String>) values;
    return enumValues.stream()
        .map(RecipeObject.ObjectStatus::valueOf)
        .collect(Collectors.toList());
  }

  /**
   * Same rules as the status list, applied to "actions": ["UPDATE_FIELD", "SELECT_OBJECT"] maps to
   * those two action types, while a misspelled or lower-case name fails in valueOf.
   */
  private static List<TemplateTrigger.TriggerActionType> resolveTriggerActionField(final Map<String, Object> metadata) throws DesignObjectTemplateException {
    final Object values = metadata.get(TemplateTrigger.ACTIONS_KEY);
    if (!(values instanceof Collection)) {
      throw TemplateRecipe.createInvalidMetadataException(metadata, "template trigger action", TemplateTrigger.ACTIONS_KEY);
    }
    Collection<String> enumValues = (Collection<String>) values;
    return enumValues.stream()
        .map(TemplateTrigger.TriggerActionType::valueOf)
        .collect(Collectors.toList());
  }
}
