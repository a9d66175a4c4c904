package com.torneno.objecttemplates.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.metadata.TemplateDesignObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * All definitions in a TemplateRecipe should implement this interface which is designed to abstract the
 * recipe objects from the type and general methods.
 */
public interface RecipeObject {
    String SELECTED_OBJECT_INDEX_KEY = "selectedObjectIndex";
    String ORIGINAL_METADATA_KEY = "originalMetadata";
    String TEMPLATE_HELPER_KEY = "templateHelper";
    String RECIPE_METADATA_KEY = "recipeMetadata";
    String REQUESTED_NAME_KEY = "requestedName";
    /**
     * Index value meaning no object is selected.
     */
    Integer NO_SELECTED_OBJECT = -1;
    int ORIGINAL_RECIPE_VERSION = 1;
    /**
     * getTemplateVersion returns ORIGINAL_RECIPE_VERSION unless overridden.
     */
    int CURRENT_BASE_RECIPE_VERSION = 2;

    enum ObjectStatus {
        NEW,
        EXISTING,
        EXISTING_UPDATED,
        EXISTING_INFERRED
    }

    /**
     * Allows definition classes to override the logic when processing existing objects in the recipe
     */
    @FunctionalInterface
    interface RecipeUpdateFunction {

        /**
         * Receives the name of a template and a context map and returns the processed template
         * text.
         */
        String processTemplate(String templateName, Map<String, Object> context) throws DesignObjectTemplateException;
    }

    TemplateRecipe.ObjectType getObjectType();

    /**
     * Relative location of Haul XML template used to define creating objects
     * @return the relative path to the create template
     */
    String getCreateTemplateLocation();

    default String getUpdateTemplateLocation() {
        return null;
    }

    default String getReuseTemplateLocation() {
        return null;
    }

    Map<String, Object> getMetadata();

    default Map<String, Object> getNewObjectMetadata() {
        // By default a new object uses the same metadata as getMetadata.
        return getMetadata();
    }

    /**
     * No-op by default, so metadata passed to an implementation that does not override this is
     * dropped.
     */
    default void setMetadata(Map<String, Object> metadata) {
    }

    ObjectStatus getObjectStatus();

    Serializable getIxId();

    default boolean isReplaceable() {
        return false;
    }

    default int getTemplateVersion() {
        return ORIGINAL_RECIPE_VERSION;
    }

    /**
     * Override function to implement any logic to process an existing object when in {@link ObjectStatus#EXISTING} status
     * @param designObjectHelper helper to assert design object state
     * @param designObjects designer object representation
     * @param recipeRetriever retrieves the option haul metadata for the existing object
     * @return {@code true} if the existing object metadata was modified
     * @throws DesignObjectTemplateException if processing error occured
     */
    default boolean processExistingObjects(Object designObjectHelper, Iterable<?> designObjects,
            RecipeUpdateFunction recipeRetriever) throws DesignObjectTemplateException {
        // Default reports that nothing was modified.
        return false;
    }

    default boolean isVisible() {
        return true;
    }

    default Collection<TemplateProperty> getIcfProperties() {
        // Raw immutable empty list; adding to it throws UnsupportedOperationException.
        return Collections.EMPTY_LIST;
    }

    default boolean isImportable() {
        // Importability follows visibility unless overridden.
        return isVisible();
    }

    List<TemplateTrigger> getTemplateTriggers();

    List<TemplateDesignObject> getObjects();

    TemplateDesignObject getObjectByIndex(int objectIndex);

    int getSelectedObjectIndex();

    void setSelectedObjectIndex(int index);

    TemplateDesignObject getSelectedObject();

    TemplateDesignObject getNewObject();

    List<TemplateDesignObject> getModifiableObjects();
}
