/*
 * Lets template updates read and change the TemplateDesignObject metadata owned by a
 * TemplateRecipeObject. Updates go to every modifiable design object through
 * TemplateTriggerResolver. The isVisible and selectedObjectIndex fields are set on the recipe
 * object itself. Reads and the reset use the selected design object. Unlike
 * ObjectMetadataTemplateObjectDecorator, the reset reads the object status from the design
 * object's typed getter rather than from its map. A missing selection also makes the reset return
 * false, where reads throw.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateDesignObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerPoint;

import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

/**
 * Decorates a {@link TemplateRecipeObject}. Field updates are applied to the metadata of each of its
 * modifiable {@link TemplateDesignObject}s.
 */
public class RecipeTemplateObjectDecorator implements TemplateObjectDecorator<TemplateRecipeObject> {
    /**
     * Kept and returned by reference; toString also delegates to it.
     */
    private final TemplateRecipeObject recipeObject;

    public RecipeTemplateObjectDecorator(TemplateRecipeObject recipeObject) {
        this.recipeObject = recipeObject;
    }

    public static RecipeTemplateObjectDecorator of(TemplateRecipeObject recipeObject) {
        return new RecipeTemplateObjectDecorator(recipeObject);
    }

    @Override
    public TemplateRecipeObject getValue() {
        return recipeObject;
    }

    @Override
    public boolean updateModifiableObjects(String templateFieldName, GenericMetadataValue metadataValue)
            throws DesignObjectTemplateException {
        List<TemplateDesignObject> templateDesignObjects = recipeObject.getModifiableObjects();
        // A null or empty list gives false and changes nothing.
        if (CollectionUtils.isEmpty(templateDesignObjects)) {
            return false;
        }
        for (TemplateDesignObject templateDesignObject : templateDesignObjects) {
            Map<String, Object> newObjectMetadata = templateDesignObject.getMetadata();
            // Each modifiable design object receives the same field value.
            TemplateTriggerResolver.updateObjectField(templateFieldName, metadataValue, newObjectMetadata);
        }
        return true;
    }

    @Override
    public boolean updateRecipeObject(String templateFieldName, GenericMetadataValue metadataValue)
            throws DesignObjectTemplateException {
        Object newValue = metadataValue.getValue();
        if ("isVisible".equals(templateFieldName)) {
            // The value is turned into text first; the recipe object becomes visible only when
            // that text converts to the NEW status.
            RecipeObject.ObjectStatus objectStatus = convertTextToObjectStatus(newValue.toString());
            recipeObject.setIsVisibleKey(objectStatus == RecipeObject.ObjectStatus.NEW);
        } else if ("selectedObjectIndex".equals(templateFieldName)) {
            int objectIndex = convertTextToInteger(newValue);
            // With 2 design objects, index 2 returns false and leaves the selection alone, while
            // index 1 is stored.
            if (objectIndex >= recipeObject.getObjects().size()) {
                return false;
            }
            recipeObject.setSelectedObjectIndex(objectIndex);
        } else {
            // Only isVisible and selectedObjectIndex are accepted; any other field name throws.
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE,
                    "Unsupported field name update: " + templateFieldName);
        }
        return true;
    }

    @Override
    public GenericMetadataValue getSelectedObjectFieldValue(TemplateTriggerPoint source, TemplateTriggerPoint target)
            throws DesignObjectTemplateException {
        TemplateDesignObject templateDesignObject = recipeObject.getSelectedObject();
        if (templateDesignObject == null) {
            // Reading with no selected design object is an error, unlike the reset, which just
            // returns false.
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_MISSING_OBJECTS,
                    "No object metadata is selected for the recipe: " + recipeObject);
        }
        // Looks up the source point's field name in the selected design object's metadata and lets
        // createGenericMetadataValue shape it for the target point.
        return TemplateObjectDecorator.createGenericMetadataValue(source, target,
                templateDesignObject.getMetadata().get(source.getFieldName()));
    }

    @Override
    public GenericMetadataValue getSelectedObjectFieldValue(String fieldName) throws DesignObjectTemplateException {
        TemplateDesignObject templateDesignObject = recipeObject.getSelectedObject();
        if (templateDesignObject == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_MISSING_OBJECTS,
                    "No object metadata is selected for the recipe: " + recipeObject);
        }
        Object fieldValue = templateDesignObject.getMetadata().get(fieldName);
        // The target-array flag follows whether the stored value is itself an array.
        return GenericMetadataValue.of(fieldValue, fieldValue != null && fieldValue.getClass().isArray());
    }

    /**
     * Restores the metadata of a selected new object from its stored original metadata.
     */
    @Override
    public boolean resetToOriginalMetadata() {
        TemplateDesignObject templateDesignObject = recipeObject.getSelectedObject();
        // Status comes from the design object's typed getter, so no map lookup or name parsing is
        // needed; nothing selected or any non-NEW status returns false.
        if (templateDesignObject != null && templateDesignObject.getObjectStatus() == RecipeObject.ObjectStatus.NEW) {
            Map<String, Object> newObjectMetadata = templateDesignObject.getMetadata();
            @SuppressWarnings("unchecked")
            Map<String, Object> originalMetadata = (Map<String, Object>)newObjectMetadata.get(
                    "originalMetadata");
            if (originalMetadata != null) {
                // putAll overwrites only keys present in the original: current {a=1, b=2} with
                // original {a=0} becomes {a=0, b=2}.
                newObjectMetadata.putAll(originalMetadata);
            }
            // True for any selected NEW object, even when no original map was stored.
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        // Printing the decorator prints the wrapped recipe object.
        return recipeObject.toString();
    }
}
