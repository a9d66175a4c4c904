/*
 * Applies template field updates to TemplateRecipeObjects listed per object type in a
 * TemplateBusinessModel's metadata map. Lookups go through getRecipeObjectByIdWithCheck, which
 * throws METADATA_MISSING_OBJECTS when no object of that type carries the id, and wraps the match
 * in a RecipeTemplateObjectDecorator. The helper-driven update runs the supplied action on that
 * decorator and returns the recipe object's own trigger list. The other overload writes the field
 * into each modifiable design object. Equality and hashing use only the wrapped model.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateBusinessModel;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.util.CollectionUtils;

public final class MapUpdateTemplateProxy implements UpdateTemplateProxy<TemplateBusinessModel, RecipeTemplateObjectDecorator, GenericMetadataValue> {
    /**
     * Held by reference and returned as is by getMetadata; it is the only state, and the only
     * input to equals and hashCode.
     */
    private final TemplateBusinessModel bizModel;

    private MapUpdateTemplateProxy(TemplateBusinessModel bizModel) {
        this.bizModel = bizModel;
    }

    public static MapUpdateTemplateProxy of(TemplateBusinessModel bizModel) {
        return new MapUpdateTemplateProxy(bizModel);
    }

    @Override
    public TemplateBusinessModel getMetadata() {
        return bizModel;
    }

    @Override
    public List<TemplateTrigger> updateMetadata(TemplateRecipeHelper templateRecipeHelper,
            UpdateTemplateRecipeAction updateTemplateRecipeAction,
            String recipeObjectId, String templateFieldName, GenericMetadataValue newFieldValue)
            throws DesignObjectTemplateException {
        RecipeTemplateObjectDecorator objectDecorator =
                getRecipeObjectByIdWithCheck(templateRecipeHelper.getRecipeObjectType(), recipeObjectId, false);
        // With the selection check off, the lookup either returns a decorator or throws, so the
        // decorator is used directly.
        updateTemplateRecipeAction.updateMetadata(objectDecorator, templateFieldName, newFieldValue);
        // Triggers are read after the action so they describe the recipe object as updated.
        return objectDecorator.getValue().getTemplateTriggers();
    }

    @Override
    public boolean updateMetadata(TemplateRecipe.ObjectType objectType, String recipeObjectId, String templateFieldName,
            GenericMetadataValue newFieldValue) throws DesignObjectTemplateException {
        RecipeTemplateObjectDecorator objectDecorator =
                getRecipeObjectByIdWithCheck(objectType, recipeObjectId, false);
        if (objectDecorator == null) {
            return false;
        }
        // False when there are no modifiable design objects; otherwise each one's metadata
        // receives the value and the result is true.
        return objectDecorator.updateModifiableObjects(templateFieldName, newFieldValue);
    }

    @Override
    public RecipeTemplateObjectDecorator getSelectedObjectByRecipeId(TemplateRecipe.ObjectType objectType,
            String recipeObjectId) throws DesignObjectTemplateException {
        // Returns null when the recipe object has no selected object, so callers must handle null.
        return getRecipeObjectByIdWithCheck(objectType, recipeObjectId, true);
    }

    private RecipeTemplateObjectDecorator getRecipeObjectByIdWithCheck(TemplateRecipe.ObjectType objectType, String recipeObjectId,
            boolean checkForNoSelected) throws DesignObjectTemplateException {
        // Element types are verified during the scan. An absent type key gives null, which ends in
        // the missing-object exception.
        List<TemplateRecipeObject> recipeObjectTypeEntries = bizModel.getMetadata().get(objectType);
        // A null or empty list, an unmatched id and a foreign element type all give null here, and
        // each ends in the exception below.
        TemplateRecipeObject recipeObject = getRecipeObjectById(recipeObjectTypeEntries, recipeObjectId);
        if (recipeObject == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_MISSING_OBJECTS,
                    "Could not locate template object with the type '" + objectType + "' and the id " +
                    "'" + recipeObjectId + "' in the biz model");
        }
        if (checkForNoSelected) {
            int selectedObjectIndex = recipeObject.getSelectedObjectIndex();
            if (RecipeObject.NO_SELECTED_OBJECT.equals(selectedObjectIndex)) {
                return null;
            }
        }
        return RecipeTemplateObjectDecorator.of(recipeObject);
    }

    @SuppressWarnings("unchecked")
    private TemplateRecipeObject getRecipeObjectById(Collection<TemplateRecipeObject> recipeObjects,
            String recipeObjectId) {
        if (!CollectionUtils.isEmpty(recipeObjects)) {
            // entries come from an untyped map, so their runtime type is checked
            for (RecipeObject recipeObject: (Collection<RecipeObject>)(Collection)recipeObjects) {
                if (!(recipeObject instanceof TemplateRecipeObject)) {
                    // The first element of another type stops the scan at once with null, even if
                    // a later element would match.
                    return null;
                }
                TemplateRecipeObject templateRecipeObject = (TemplateRecipeObject)recipeObject;
                // Exact string match on the recipe object id; the first match in list order wins.
                if (recipeObjectId.equals(templateRecipeObject.getRecipeObjectId())) {
                    return templateRecipeObject;
                }
            }
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        MapUpdateTemplateProxy that = (MapUpdateTemplateProxy)o;
        return Objects.equals(bizModel, that.bizModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bizModel);
    }
}
