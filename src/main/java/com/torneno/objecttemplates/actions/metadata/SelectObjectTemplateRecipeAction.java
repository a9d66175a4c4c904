/*
 * Handles SELECT_OBJECT triggers. It first restores the recipe object's original metadata, then
 * writes a new numeric index into its selectedObjectIndex entry.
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

public class SelectObjectTemplateRecipeAction implements UpdateTemplateRecipeAction {
    @Override
    public void updateMetadata(TemplateObjectDecorator metadataToUpdate, String templateFieldName, GenericMetadataValue newFieldValue) throws DesignObjectTemplateException {
        // Only a single numeric value is accepted. Text values, and any value aimed at an array,
        // take the else branch and fail with METADATA_BAD_UPDATE.
        if (newFieldValue.isNumeric() && !newFieldValue.isTargetArray()) {
            // The reset runs before the index is written, so fields changed under an earlier
            // selection do not carry over. If the write then fails, the metadata is left in its
            // reset state when the exception is thrown.
            metadataToUpdate.resetToOriginalMetadata();
            // Updates the index value to the new index
            if (!metadataToUpdate.updateRecipeObject("selectedObjectIndex", newFieldValue)) {
                // A false result from updateRecipeObject is reported as an index outside the
                // number of objects.
                throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE, "The provided index ("+ newFieldValue.getValue()+") is not a valid index given the number of objects");
            }
        } else {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE, TemplateTrigger.TriggerActionType.SELECT_OBJECT+" does not support the non numeric or array value: "+newFieldValue.getValue());
        }
    }

    @Override
    public Set<TemplateTrigger.TriggerActionType> getSupportedActionTypes() {
        return ImmutableSet.of(TemplateTrigger.TriggerActionType.SELECT_OBJECT);
    }
}
