/*
 * Applies template field updates to recipe-object entries held in a BusinessMetadataHolder. Each
 * public lookup goes through getRecipeObjectByIdWithCheck, which finds the entry by object type
 * and recipe object id, throws METADATA_MISSING_OBJECTS when nothing matches, and wraps the hit in
 * an ObjectMetadataTemplateObjectDecorator. The helper-driven updateMetadata hands that decorator
 * to the supplied action and then converts the entry's "triggers" property into TemplateTrigger
 * objects. The other overload writes the field into every modifiable object map of the entry.
 * Equality and hashing depend only on the wrapped holder.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.BusinessMetadataHolder;
import com.torneno.objecttemplates.core.ObjectMetadataHolder;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerMapConverter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class BusinessMetadataUpdateTemplateProxy implements UpdateTemplateProxy<BusinessMetadataHolder, ObjectMetadataTemplateObjectDecorator, GenericMetadataValue> {
    /**
     * Held by reference and returned as is by getMetadata, so callers read and change the same
     * holder; it is also the sole input to equals and hashCode.
     */
    private final BusinessMetadataHolder bizModel;

    private BusinessMetadataUpdateTemplateProxy(BusinessMetadataHolder bizModel) {
        this.bizModel = bizModel;
    }

    public static BusinessMetadataUpdateTemplateProxy of(BusinessMetadataHolder bizModel) {
        return new BusinessMetadataUpdateTemplateProxy(bizModel);
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    @Override
    public BusinessMetadataHolder getMetadata() {
        return bizModel;
    }

    @Override
    public List<TemplateTrigger> updateMetadata(TemplateRecipeHelper templateRecipeHelper, UpdateTemplateRecipeAction updateTemplateRecipeAction,
            String recipeObjectId, String templateFieldName, GenericMetadataValue newFieldValue) throws DesignObjectTemplateException {
        // The selection check is off here, so an entry whose selected index is NO_SELECTED_OBJECT
        // is still updated; an unknown id throws rather than giving null.
        ObjectMetadataTemplateObjectDecorator objectDecorator =
                getRecipeObjectByIdWithCheck(templateRecipeHelper.getRecipeObjectType(), recipeObjectId, false);
        if (objectDecorator == null) {
            return Collections.emptyList();
        }
        // The action runs before the triggers are read, so the returned list reflects the entry as
        // it stands after the update.
        updateTemplateRecipeAction.updateMetadata(objectDecorator, templateFieldName, newFieldValue);
        return getTemplateTriggers(objectDecorator.getValue());
    }

    @Override
    public boolean updateMetadata(TemplateRecipe.ObjectType objectType, String recipeObjectId, String templateFieldName,
            GenericMetadataValue newFieldValue) throws DesignObjectTemplateException {
        ObjectMetadataTemplateObjectDecorator objectDecorator =
                getRecipeObjectByIdWithCheck(objectType, recipeObjectId, false);
        if (objectDecorator == null) {
            return false;
        }
        // Gives false when the entry has no modifiable objects; otherwise every modifiable object
        // map receives the value and the result is true.
        return objectDecorator.updateModifiableObjects(templateFieldName, newFieldValue);
    }

    @SuppressWarnings("unchecked")
    private List<TemplateTrigger> getTemplateTriggers(ObjectMetadataHolder recipeObjectEntry) throws DesignObjectTemplateException {
        // An absent "triggers" property yields an empty list; otherwise each map is converted in
        // list order, giving one trigger per map.
        List<Map<String, Object>> triggers = (List<Map<String, Object>>)recipeObjectEntry.getMetadataProperty("triggers");
        if (null != triggers) {
            List<TemplateTrigger> list = new ArrayList<>();
            for (Map<String, Object> trigger : triggers) {
                list.add(TemplateTriggerMapConverter.CONVERTER.toTemplateTrigger(trigger));
            }
            return list;
        }
        return Collections.emptyList();
    }

    @Override
    public ObjectMetadataTemplateObjectDecorator getSelectedObjectByRecipeId(TemplateRecipe.ObjectType objectType,
            String recipeObjectId) throws DesignObjectTemplateException {
        // With the selection check on, this returns null for an entry that has no selected object,
        // so callers must handle null as well as the exception.
        return getRecipeObjectByIdWithCheck(objectType, recipeObjectId, true);
    }

    private ObjectMetadataTemplateObjectDecorator getRecipeObjectByIdWithCheck(TemplateRecipe.ObjectType objectType, String recipeObjectId,
            boolean checkForNoSelected) throws DesignObjectTemplateException {
        List<ObjectMetadataHolder> recipeObjectTypeEntries = bizModel.getMetadataHoldersByType(objectType);
        ObjectMetadataHolder recipeObjectEntry = getObjectTypeEntry(recipeObjectTypeEntries, recipeObjectId);
        if (recipeObjectEntry == null) {
            // Lookup failure is reported as an exception, never as a null result.
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_MISSING_OBJECTS,
                    "Could not locate template object with the type '" + objectType + "' and the id " +
                    "'" + recipeObjectId + "' in the biz model");
        }
        if (checkForNoSelected) {
            int selectedObjectIndex = recipeObjectEntry.getSelectedObjectIndex();
            if (RecipeObject.NO_SELECTED_OBJECT.equals(selectedObjectIndex)) {
                return null;
            }
        }
        return ObjectMetadataTemplateObjectDecorator.of(recipeObjectEntry);
    }

    /**
     * Matches on the string form of each entry's "recipeObjectId" property, so a stored Integer 7
     * matches the argument "7"; when several entries share an id the first in list order wins, and
     * no match gives null.
     */
    ObjectMetadataHolder getObjectTypeEntry(Collection<ObjectMetadataHolder> recipeObjectTypeEntries,
            String recipeObjectId) {
        return recipeObjectTypeEntries.stream()
                .filter(obj -> Objects.equals(recipeObjectId, obj.getMetadataProperty("recipeObjectId").toString()))
                .findFirst()
                .orElse(null);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        BusinessMetadataUpdateTemplateProxy that = (BusinessMetadataUpdateTemplateProxy)o;
        return Objects.equals(bizModel, that.bizModel);
    }

    @Override
    public int hashCode() {
        return Objects.hash(bizModel);
    }
}
