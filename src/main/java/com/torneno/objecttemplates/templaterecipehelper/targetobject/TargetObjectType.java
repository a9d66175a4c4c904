/*
 * Kinds of object a target object helper can resolve.
 */
package com.torneno.objecttemplates.templaterecipehelper.targetobject;

public enum TargetObjectType {
    DATA_TYPE,
    RECORD_TYPE,
    RECORD_TYPE_RELATIONSHIP
}
