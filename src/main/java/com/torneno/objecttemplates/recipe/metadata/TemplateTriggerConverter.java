package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.DesignObjectTemplateException;

import java.util.List;

/**
 * T is the raw form a trigger is parsed from. Malformed input is reported as
 * DesignObjectTemplateException.
 */
public interface TemplateTriggerConverter<T> {
  /**
   * Converts a raw representation into a {@link TemplateTrigger}.
   *
   * @param rawValue raw representation
   * @return {@link TemplateTrigger} instance
   */
  TemplateTrigger toTemplateTrigger(T rawValue) throws DesignObjectTemplateException;

  /**
   * Converts a raw representation into a {@link TemplateTriggerPoint}.
   *
   * @param rawValue raw representation
   * @return {@link TemplateTriggerPoint} instance
   */
  TemplateTriggerPoint toTriggerSource(T rawValue) throws DesignObjectTemplateException;

  /**
   * Converts raw representations into a list of {@link TemplateTriggerPoint}.
   *
   * @param rawValues raw representations
   * @return list of {@link TemplateTriggerPoint} instances
   */
  List<TemplateTriggerPoint> toTriggerTargets(List<T> rawValues) throws DesignObjectTemplateException;
}
