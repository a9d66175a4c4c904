/*
 * Builds a TemplateTrigger from a Dictionary. The "source" dictionary becomes a SOURCE trigger
 * point, and each element of the "targets" array becomes a TARGET point. Both kinds read the same
 * keys: recipeObjectId, objectType, fieldName, the optional isArray, and the actions and statuses
 * name arrays. A missing mandatory key raises DesignObjectTemplateException through getAtKey or
 * getListAtKey. An enum name with no matching constant raises IllegalArgumentException from
 * valueOf. The converter holds no state and is reached through the CONVERTER singleton.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.core.data.Dictionary;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * This will convert a {@link TemplateTrigger} from a {@link Dictionary}
 */
public final class TemplateTriggerDictionaryConverter implements TemplateTriggerConverter<Dictionary> {

  /**
   * This is the only instance, because the constructor is private; the converter keeps no fields,
   * so callers can share it.
   */
  public static final TemplateTriggerDictionaryConverter CONVERTER = new TemplateTriggerDictionaryConverter();

  private TemplateTriggerDictionaryConverter() {
  }

  @Override
  public TemplateTrigger toTemplateTrigger(Dictionary rawValue) throws DesignObjectTemplateException {
    // The source is converted before the targets are read, so a trigger with a bad source fails
    // without the "targets" key ever being checked.
    TemplateTriggerPoint source = toTriggerSource(getAtKey(rawValue, "source", true));
    List<TemplateTriggerPoint> targets = toTriggerTargets(getListAtKey(rawValue));

    return new TemplateTrigger(source, targets);
  }

  @Override
  public TemplateTriggerPoint toTriggerSource(Dictionary rawValue) throws DesignObjectTemplateException {
    // Objects.toString turns a non-String value into text, so a stored Boolean true becomes "true"
    // and parses as true.
    String isArrayText = Objects.toString(getAtKey(rawValue, "isArray", false), null);
    // objectType must exactly match a TemplateRecipe.ObjectType constant name, or valueOf throws
    // IllegalArgumentException rather than the template exception. A missing isArray, or any text
    // other than "true" (any case), parses to false.
    return new TemplateTriggerPoint(TemplateTrigger.TriggerPointType.SOURCE,
        getAtKey(rawValue, "recipeObjectId", true),
        TemplateRecipe.ObjectType.valueOf(getAtKey(rawValue, "objectType", true)),
        getAtKey(rawValue, "fieldName", true),
        Boolean.parseBoolean(isArrayText),
        resolveTriggerActions(rawValue),
        resolveObjectStatuses(rawValue));
  }

  /**
   * Builds one TARGET point per dictionary, keeping the list's order and applying the same keys
   * and rules as toTriggerSource. An empty list gives an empty result, and the first bad entry
   * aborts the whole conversion.
   */
  public List<TemplateTriggerPoint> toTriggerTargets(List<Dictionary> rawValues) throws DesignObjectTemplateException {
    List<TemplateTriggerPoint> targets = new ArrayList<>();

    for (Dictionary rawValue : rawValues) {
      String isArrayText = Objects.toString(getAtKey(rawValue, "isArray", false), null);
      targets.add(new TemplateTriggerPoint(TemplateTrigger.TriggerPointType.TARGET,
          getAtKey(rawValue, "recipeObjectId", true),
          TemplateRecipe.ObjectType.valueOf(getAtKey(rawValue, "objectType", true)),
          getAtKey(rawValue, "fieldName", true),
          Boolean.parseBoolean(isArrayText),
          resolveTriggerActions(rawValue),
          resolveObjectStatuses(rawValue)));
    }

    return targets;
  }

  /**
   * The unchecked cast lets T be inferred from the caller's assignment. A value of the wrong type
   * therefore fails with ClassCastException at the call site, not here. A null value is rejected
   * only when isMandatory is true; otherwise it is returned as null.
   */
  private static <T> T getAtKey(Dictionary parent, String keyName, boolean isMandatory)
          throws DesignObjectTemplateException {
    T childValue = (T) parent.getDevariantObject(keyName);
    if (isMandatory && childValue == null) {
      throw new DesignObjectTemplateException(
              ObjectTemplateErrorCode.METADATA_TRIGGER_MISSING_VAL,
              "Cannot obtain the value with the key '" + keyName + "' in the dictionary: " + parent);
    }

    return childValue;
  }

  /**
   * "targets" must hold a Java array; a missing value or a non-array value such as a List gets the
   * same missing-value exception. The elements are cast to T unchecked, so an element that is not
   * a Dictionary fails only when toTriggerTargets iterates it.
   */
  private static <T> List<T> getListAtKey(Dictionary parent) throws DesignObjectTemplateException {
    Object objArray = parent.getDevariantObject("targets");

    if (objArray != null && objArray.getClass().isArray()) {
      // Arrays.asList returns a fixed-size list view backed by the array itself, not a copy.
      return Arrays.asList((T[]) objArray);
    } else {
      throw new DesignObjectTemplateException(
              ObjectTemplateErrorCode.METADATA_TRIGGER_MISSING_VAL,
              "Cannot obtain the value with the key 'targets' in the dictionary: " + parent);
    }
  }

  /**
   * "statuses" is mandatory and must be a String array. Each name maps to
   * RecipeObject.ObjectStatus through valueOf, so an empty array yields an empty list and an
   * unknown name throws IllegalArgumentException.
   */
  private static List<RecipeObject.ObjectStatus> resolveObjectStatuses(Dictionary parent)
          throws DesignObjectTemplateException {
    final String[] statuses = getAtKey(parent, "statuses", true);
    return Arrays.stream(statuses)
        .map(RecipeObject.ObjectStatus::valueOf)
        .collect(Collectors.toList());
  }

  /**
   * Same conversion as resolveObjectStatuses, applied to the mandatory "actions" array and the
   * TriggerActionType enum.
   */
  private static List<TemplateTrigger.TriggerActionType> resolveTriggerActions(Dictionary parent)
          throws DesignObjectTemplateException {
    final String[] actions = getAtKey(parent, "actions", true);
    return Arrays.stream(actions)
            .map(TemplateTrigger.TriggerActionType::valueOf)
            .collect(Collectors.toList());
  }
}
