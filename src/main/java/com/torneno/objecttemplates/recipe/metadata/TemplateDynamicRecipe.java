package com.torneno.objecttemplates.recipe.metadata;

import java.util.List;

/**
 * This class defines the required methods to manipulate, in a generic way, any type of a recipe metadata defined to
 * build a dynamic recipe.
 */
public interface TemplateDynamicRecipe {

  /**
   * Metadata keys for storing the chosen object's index and the metadata as it was before
   * selection changed it.
   */
  public static final String SELECTED_OBJECT_INDEX_KEY = "selectedObjectIndex";
  public static final String ORIGINAL_METADATA_KEY = "originalMetadata";

  /**
   * Sentinel for getSelectedObjectIndex meaning no object has been chosen. It can never collide
   * with a real list index.
   */
  public final static Integer NO_SELECTED_OBJECT = -1;

  /**
   * @return All the template triggers that will be responsible for updating the other metadata of the system.
   */
  List<TemplateTrigger> getTemplateTriggers();

  /**
   * @return All the objects in the recipe.
   */
  List<TemplateDesignObject> getObjects();

  /**
   * Returns the object at the given index in the recipe.
   *
   * @param objectIndex this is the index of the object in the recipe
   * @return The object at that index.
   */
  TemplateDesignObject getObjectByIndex(int objectIndex);

  /**
   * Gets a number that specifies the index of the object that the user selected to be created from this recipe.
   *
   * @return The index of the selected object.
   */
  int getSelectedObjectIndex();

  void setSelectedObjectIndex(int selectedObjectIndex);

  TemplateDesignObject getSelectedObject();

  /**
   * @return The new object of this recipe.
   */
  TemplateDesignObject getNewObject();

}
