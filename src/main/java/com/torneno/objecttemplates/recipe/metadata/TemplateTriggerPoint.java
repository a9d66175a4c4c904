/*
 * Describes one end of a trigger: whether it is a source or a target, which recipe object and
 * field it refers to, whether that field is an array, the actions to run and the object statuses
 * it applies to. TemplateTriggerMapConverter builds these, and they are compared by value, so
 * points read from identical metadata are equal.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.util.List;
import java.util.Objects;

/**
 * Provides configuration metadata for triggering source and target objects.
 * A trigger point is described by its object, field, trigger actions and object statuses.
 */
public class TemplateTriggerPoint {
  private final TemplateTrigger.TriggerPointType dependencyType;
  private final String recipeObjectId;
  private final TemplateRecipe.ObjectType objectType;
  private final String fieldName;
  private final boolean isArray;
  private final List<TemplateTrigger.TriggerActionType> actions;
  private final List<RecipeObject.ObjectStatus> objectStatuses;

  public TemplateTriggerPoint(final TemplateTrigger.TriggerPointType triggerPointType, final String recipeObjectId,
      final TemplateRecipe.ObjectType objectType, final String fieldName, final boolean isArray,
      final List<TemplateTrigger.TriggerActionType> actions, final List<RecipeObject.ObjectStatus> objectStatuses
  ) {
    this.dependencyType = triggerPointType;
    this.recipeObjectId = recipeObjectId;
    this.objectType = objectType;
    this.fieldName = fieldName;
    this.isArray = isArray;
    // The action and status lists are stored as given, not copied, so later changes made through
    // the caller's lists show through the getters.
    this.actions = actions;
    this.objectStatuses = objectStatuses;
  }

  public TemplateTrigger.TriggerPointType getDependencyType() {
    return dependencyType;
  }

  public String getRecipeObjectId() {
    return recipeObjectId;
  }

  public TemplateRecipe.ObjectType getObjectType() {
    return objectType;
  }

  public String getFieldName() {
    return fieldName;
  }

  public boolean isArray() {
    return isArray;
  }

  public List<TemplateTrigger.TriggerActionType> getActions() {
    return actions;
  }

  public List<RecipeObject.ObjectStatus> getObjectStatuses() {
    return objectStatuses;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TemplateTriggerPoint that = (TemplateTriggerPoint) o;
    // All seven fields take part. Enums are compared by identity and the lists by List.equals, so
    // the same actions in a different order make two points unequal.
    return isArray == that.isArray &&
        dependencyType == that.dependencyType &&
        Objects.equals(recipeObjectId, that.recipeObjectId) &&
        objectType == that.objectType &&
        Objects.equals(fieldName, that.fieldName) &&
        Objects.equals(actions, that.actions) &&
        Objects.equals(objectStatuses, that.objectStatuses);
  }

  @Override
  public int hashCode() {
    // Hashes the same seven fields that equals compares, which keeps the two consistent.
    return Objects.hash(dependencyType, recipeObjectId, objectType, fieldName, isArray, actions, objectStatuses);
  }
}
