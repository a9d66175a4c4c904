/*
 * Handles UPDATE_FIELD and NORMALIZE_FIELD triggers. It passes the named field and value straight
 * to the decorator's updateModifiableObjects and turns a false result into METADATA_BAD_UPDATE.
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

public class UpdateFieldTemplateRecipeAction implements UpdateTemplateRecipeAction {
    @Override
    public void updateMetadata(TemplateObjectDecorator metadataToUpdate, String templateFieldName, GenericMetadataValue newFieldValue) throws DesignObjectTemplateException {
        // Unlike the select and visibility actions, this one checks neither the value type nor
        // array targets, and it does not reset first. Validation rests entirely on what
        // updateModifiableObjects accepts.
        if (!metadataToUpdate.updateModifiableObjects(templateFieldName, newFieldValue)) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE, "Failed to set the field '"+templateFieldName+" to '" +newFieldValue.getValue()+"' in the object metadata: "+metadataToUpdate);
        }
    }

    @Override
    public Set<TemplateTrigger.TriggerActionType> getSupportedActionTypes() {
        // Both trigger types share the same update path.
        return ImmutableSet.of(TemplateTrigger.TriggerActionType.UPDATE_FIELD, TemplateTrigger.TriggerActionType.NORMALIZE_FIELD);
    }
}
