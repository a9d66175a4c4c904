/*
 * Pairs a TemplateRecipeObject with the id of the template recipe it came from and exposes it as a
 * RecipeObject. Each overridden method forwards to the wrapped object, so state set through the
 * wrapper, such as the selected index, lands in the wrapped object and its metadata map. The
 * static helper unwraps the inner object for callers that hold only a RecipeObject.
 */
package com.torneno.objecttemplates.recipe.metadata;

import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateProperty;
import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class XmlGenerationRecipeObject implements RecipeObject {
  private final String templateRecipeId;
  /**
   * Held by reference, so changes made through this wrapper or through any other holder of the
   * same object are seen by both.
   */
  private final TemplateRecipeObject templateRecipeObject;

  public XmlGenerationRecipeObject(final String templateRecipeId, final TemplateRecipeObject templateRecipeObject) {
    this.templateRecipeId = templateRecipeId;
    this.templateRecipeObject = templateRecipeObject;
  }

  @Override
  public TemplateRecipe.ObjectType getObjectType() {
    return templateRecipeObject.getObjectType();
  }

  @Override
  public String getCreateTemplateLocation() {
    return templateRecipeObject.getCreateTemplateLocation();
  }

  @Override
  public String getUpdateTemplateLocation() {
    return templateRecipeObject.getUpdateTemplateLocation();
  }

  @Override
  public Map<String, Object> getMetadata() {
    return templateRecipeObject.getMetadata();
  }

  @Override
  public ObjectStatus getObjectStatus() {
    return templateRecipeObject.getObjectStatus();
  }

  @Override
  public Serializable getIxId() {
    return templateRecipeObject.getIxId();
  }

  @Override
  public Map<String, Object> getNewObjectMetadata() {
    return templateRecipeObject.getNewObjectMetadata();
  }

  @Override
  public TemplateDesignObject getSelectedObject() {
    return templateRecipeObject.getSelectedObject();
  }

  @Override
  public TemplateDesignObject getNewObject() {
    return templateRecipeObject.getNewObject();
  }

  @Override
  public List<TemplateDesignObject> getModifiableObjects() {
    return templateRecipeObject.getModifiableObjects();
  }

  @Override
  public boolean isVisible() {
    return templateRecipeObject.isVisible();
  }

  @Override
  public boolean isImportable() {
    return templateRecipeObject.isImportable();
  }

  @Override
  public List<TemplateTrigger> getTemplateTriggers() {
    return templateRecipeObject.getTemplateTriggers();
  }

  @Override
  public List<TemplateDesignObject> getObjects() {
    return templateRecipeObject.getObjects();
  }

  @Override
  public TemplateDesignObject getObjectByIndex(final int objectIndex) {
    return templateRecipeObject.getObjectByIndex(objectIndex);
  }

  @Override
  public int getSelectedObjectIndex() {
    return templateRecipeObject.getSelectedObjectIndex();
  }

  @Override
  public void setSelectedObjectIndex(final int selectedObjectIndex) {
    // Writes through to the wrapped object, which also updates its metadata map.
    templateRecipeObject.setSelectedObjectIndex(selectedObjectIndex);
  }

  @Override
  public Collection<TemplateProperty> getIcfProperties() {
    return templateRecipeObject.getIcfProperties();
  }

  public String getTemplateRecipeId() {
    return templateRecipeId;
  }

  /**
   * Returns the wrapped TemplateRecipeObject only when three checks pass: the given object is
   * importable, it is an XmlGenerationRecipeObject, and its selected index is not
   * NO_SELECTED_OBJECT. Any other RecipeObject implementation, or one that is not importable,
   * gives null. isImportable is called before the type check, so it runs on any implementation
   * passed in.
   */
  public static TemplateRecipeObject resolveVisibleTemplateRecipe(final RecipeObject recipeObject) {
    if (recipeObject.isImportable() && recipeObject instanceof XmlGenerationRecipeObject) {
      TemplateRecipeObject templateRecipeObject = ((XmlGenerationRecipeObject) recipeObject).templateRecipeObject;
      // The selected index is compared with NO_SELECTED_OBJECT as a plain int; a match means no
      // object is selected, and null is returned.
      return templateRecipeObject.getSelectedObjectIndex() == NO_SELECTED_OBJECT.intValue() ? null : templateRecipeObject;
    } else {
      return null;
    }
  }
}
