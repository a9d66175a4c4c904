package com.torneno.objecttemplates.targetobject;

import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.request.TemplateTargetObject;

/**
 * An interface for converting type content objects to TemplateTargetObjects. Target object helpers perform the service of
 * resolving a DesignObject to its template deployment metadata.
 */
public interface TargetObjectHelper {

    /**
     * Retrieves the Appian Type Id that this TargetObjectHelper accepts.
     *
     * @return the Appian Type Id
     */
    Long getTypeId();

    /**
     * Produces a TemplateTargetObject for the given Value
     * @param targetValue the targetValue that is to utilize the target object
     * @return a TemplateTargetObject representing the provided value
     * @throws DesignObjectMetadataHelperException if an error is encountered while attempting to produce the target object
     */
    TemplateTargetObject produceTargetObject(Value targetValue) throws DesignObjectMetadataHelperException;
}
