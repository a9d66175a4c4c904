/*
 * Handles UPDATE_VISIBILITY triggers by storing a single text value into the recipe object's
 * isVisible entry.
 */
package com.torneno.objecttemplates.actions.metadata;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.recipe.GenericMetadataValue;
import com.torneno.objecttemplates.core.recipe.TemplateObjectDecorator;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeAction;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class UpdateVisibilityTemplateRecipeAction implements UpdateTemplateRecipeAction {
    @Override
    public void updateMetadata(TemplateObjectDecorator metadataToUpdate, String templateFieldName, GenericMetadataValue newFieldValue) throws DesignObjectTemplateException {
        // The two failures carry different codes. A non-text or array value fails with
        // METADATA_BAD_TYPE, while a text value that the decorator refuses fails with
        // METADATA_BAD_UPDATE, so callers can tell a wrong kind of value from a rejected one.
        if (newFieldValue.isText() && !newFieldValue.isTargetArray()) {
            // No reset happens before this write, so earlier updates to the same object remain in
            // place.
            if (!metadataToUpdate.updateRecipeObject("isVisible", newFieldValue)) {
                throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE, "The provided value for isVisible ("+ newFieldValue.getValue()+") is not a valid string for this action");
            }
        } else {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE, TemplateTrigger.TriggerActionType.UPDATE_VISIBILITY+" does not support the non-text or array value: "+newFieldValue.getValue());
        }
    }

    @Override
    public Set<TemplateTrigger.TriggerActionType> getSupportedActionTypes() {
        return ImmutableSet.of(TemplateTrigger.TriggerActionType.UPDATE_VISIBILITY);
    }
}
