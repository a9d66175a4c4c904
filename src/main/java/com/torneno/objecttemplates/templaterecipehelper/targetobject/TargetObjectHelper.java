package com.torneno.objecttemplates.templaterecipehelper.targetobject;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.request.TemplateTargetObject;

/**
 * Generic interface for resolving target objects in the context of the object template flow.
 */
public interface TargetObjectHelper {
    /**
     * Gets the target object type.
     * @return TargetObjectType.
     */
    public TargetObjectType getTargetObjectType();

    /**
     * Resolve the Template Object associated with targetValue. Different implementations may require additional metadata.
     * @param targetValue A Value literal of the typed value that represents the target object.
     * @param additionalMetadata Any additional metadata required.
     *
     * @return TemplateTargetObject
     */
    public TemplateTargetObject produceTargetObject(Value targetValue, ImmutableDictionary additionalMetadata) throws DesignObjectMetadataHelperException;
}
