package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;

import java.util.List;

/**
 * Interface for any objects that need to execute business rules on
 * type-safe accessors and are capable of triggering updates as well.
 * @param <T> type of object metadata storage
 * @param <U> type of object metadata value representation
 */
public interface UpdateTemplateProxy<
        T,
        I extends TemplateObjectDecorator,
        U extends MetadataValue> {

    /**
     * The storage that the updateMetadata calls act on.
     */
    T getMetadata();

    List<TemplateTrigger> updateMetadata(
            TemplateRecipeHelper helper,
            UpdateTemplateRecipeAction action,
            String recipeObjectId,
            String fieldName,
            U newValue) throws DesignObjectTemplateException;

    boolean updateMetadata(
      TemplateRecipe.ObjectType objectType,
      String recipeObjectId,
      String fieldName,
      U newValue
    ) throws DesignObjectTemplateException;

    I getSelectedObjectByRecipeId(
      TemplateRecipe.ObjectType objectType,
      String recipeObjectId) throws DesignObjectTemplateException;
}
