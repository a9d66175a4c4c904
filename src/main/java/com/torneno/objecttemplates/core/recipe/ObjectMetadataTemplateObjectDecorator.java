/*
 * Adapts an ObjectMetadataHolder so template updates can read and change its object metadata maps.
 * Field updates are pushed into every modifiable object map through TemplateTriggerResolver. The
 * two recipe-level fields, isVisible and selectedObjectIndex, are set on the holder itself. Reads
 * and the reset work on the holder's selected object map, and the reset copies a stored
 * "originalMetadata" map back over it only when that object's status is NEW. The holder is kept by
 * reference, so every change lands in the caller's holder.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.ObjectMetadataHolder;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTriggerPoint;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.Map;

import org.springframework.util.CollectionUtils;

public class ObjectMetadataTemplateObjectDecorator implements TemplateObjectDecorator<ObjectMetadataHolder> {
    /**
     * Kept and returned by reference, which the FindBugs suppressions acknowledge, so changes made
     * here are visible to whoever owns the holder.
     */
    private final ObjectMetadataHolder recipeObject;

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public ObjectMetadataTemplateObjectDecorator(ObjectMetadataHolder recipeObject) {
        this.recipeObject = recipeObject;
    }

    public static ObjectMetadataTemplateObjectDecorator of(ObjectMetadataHolder recipeObject) {
        return new ObjectMetadataTemplateObjectDecorator(recipeObject);
    }

    @SuppressFBWarnings("EI_EXPOSE_REP")
    @Override
    public ObjectMetadataHolder getValue() {
        return recipeObject;
    }

    @Override
    public boolean updateModifiableObjects(String templateFieldName, GenericMetadataValue metadataValue) throws DesignObjectTemplateException {
        List<Map<String, Object>> metadataList = recipeObject.getModifiableObjects();
        // A null or empty list gives false and changes nothing.
        if (CollectionUtils.isEmpty(metadataList)) {
            return false;
        }
        for (Map<String, Object> objectMetadata : metadataList) {
            // Every modifiable object map receives the same field value, so the result is true
            // once the loop ends.
            TemplateTriggerResolver.updateObjectField(templateFieldName, metadataValue, objectMetadata);
        }
        return true;
    }

    @Override
    public boolean updateRecipeObject(String templateFieldName, GenericMetadataValue metadataValue) throws DesignObjectTemplateException {
        Object newValue = metadataValue.getValue();
        if ("isVisible".equals(templateFieldName)) {
            RecipeObject.ObjectStatus objectStatus = convertTextToObjectStatus(newValue);
            // Visible only when the value converts to the NEW status; any other status sets the
            // holder invisible.
            recipeObject.setIsVisible(objectStatus == RecipeObject.ObjectStatus.NEW);
        } else if ("selectedObjectIndex".equals(templateFieldName)) {
            int objectIndex = convertTextToInteger(newValue);
            // Rejects indexes past the end without changing anything: with 3 objects, index 3
            // returns false, while index 2 is stored.
            if (objectIndex >= recipeObject.getObjects().size()) {
                return false;
            }
            recipeObject.setSelectedObjectIndex(objectIndex);
        } else {
            // Only isVisible and selectedObjectIndex can be updated; any other field name throws.
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE,
                    "Unsupported field name update: " + templateFieldName);
        }
        return true;
    }

    @Override
    public GenericMetadataValue getSelectedObjectFieldValue(TemplateTriggerPoint source,
            TemplateTriggerPoint target) throws DesignObjectTemplateException {
        Map<String, Object> selectedObjectMetadata = recipeObject.getSelectedObject();
        // A missing selection throws here, whereas resetToOriginalMetadata just returns false.
        if (selectedObjectMetadata == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_MISSING_OBJECTS,
                    "No object metadata is selected for the recipe: " + recipeObject);
        }
        // Takes the value stored under the source point's field name, and
        // createGenericMetadataValue shapes it for the target point.
        return TemplateObjectDecorator.createGenericMetadataValue(source, target,
                selectedObjectMetadata.get(source.getFieldName()));
    }

    @Override
    public GenericMetadataValue getSelectedObjectFieldValue(String fieldName) throws DesignObjectTemplateException {
        Map<String, Object> selectedObjectMetadata = recipeObject.getSelectedObject();
        if (selectedObjectMetadata == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_MISSING_OBJECTS,
                    "No object metadata is selected for the recipe: " + recipeObject);
        }
        Object fieldValue = selectedObjectMetadata.get(fieldName);
        // The target-array flag follows whether the stored value is itself an array.
        return GenericMetadataValue.of(fieldValue, fieldValue != null && fieldValue.getClass().isArray());
    }

    @Override
    public boolean resetToOriginalMetadata() throws DesignObjectTemplateException {
        Map<String, Object> selectedObjectMetadata = recipeObject.getSelectedObject();
        if (selectedObjectMetadata == null) {
            return false;
        }
        Object objectStatusName = selectedObjectMetadata.get("objectStatus");
        if (objectStatusName == null) {
            // A selected map without "objectStatus" cannot be classified, so it throws rather than
            // guessing.
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE,
                    "Cannot resolve the object status in the object metadata: " + selectedObjectMetadata);
        }
        // Enum.valueOf throws IllegalArgumentException for a name that is not an ObjectStatus
        // constant.
        RecipeObject.ObjectStatus objectStatus = RecipeObject.ObjectStatus.valueOf(objectStatusName.toString());
        // Only objects with NEW status are reset; any other status returns false untouched.
        if (objectStatus != RecipeObject.ObjectStatus.NEW) {
            return false;
        }
        @SuppressWarnings("unchecked")
        Map<String, Object> originalMetadata = (Map<String, Object>)selectedObjectMetadata.get("originalMetadata");
        if (originalMetadata != null) {
            // putAll overwrites only the keys present in the original map: current {a=1, b=2} with
            // original {a=0} becomes {a=0, b=2}, and the "originalMetadata" entry itself stays.
            selectedObjectMetadata.putAll(originalMetadata);
        }
        // True whenever a NEW object was selected, even if no original map was stored and nothing
        // changed.
        return true;
    }
}
