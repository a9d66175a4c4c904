/*
 * Maps a field to one of four audit labels only when both its name and its qualified type agree,
 * so a name like createdOn on a field of the wrong type is not treated as an audit field.
 */
package com.torneno.objecttemplates.templaterecipehelper.datatype;

import com.torneno.core.expr.portable.Type;

import javax.xml.namespace.QName;

/**
 * Helper class with helper method to identify audit fields for a given field name and qualified name
 */
public final class AuditRecordFieldHelper {

    /**
     * These four values are the labels returned to callers, while the private constants below are
     * the field names matched against.
     */
    public static final String AUDIT_TYPE_CREATED_ON = "CREATED_ON";
    public static final String AUDIT_TYPE_MODIFIED_ON = "MODIFIED_ON";
    public static final String AUDIT_TYPE_CREATED_BY = "CREATED_BY";
    public static final String AUDIT_TYPE_MODIFIED_BY = "MODIFIED_BY";

    private static final String AUDIT_FIELD_VALUE_CREATED_ON = "createdOn";
    private static final String AUDIT_FIELD_VALUE_MODIFIED_ON = "modifiedOn";
    private static final String AUDIT_FIELD_VALUE_CREATED_BY = "createdBy";
    private static final String AUDIT_FIELD_VALUE_MODIFIED_BY = "modifiedBy";

    private AuditRecordFieldHelper() {}

    /**
     * Name matching ignores case, so "CREATEDON" on a date-time field yields CREATED_ON; a null
     * name or null type matches nothing and yields null.
     */
    public static String getAuditFieldType(String fieldName, QName qualifiedTypeName) {
        // Stays null when no type and name pair matches, which is how callers tell a non-audit
        // field apart.
        String auditType = null;
        // type id 9 is the date and time type, type id 4 is the user type
        if (Type.getType(Integer.valueOf(9)).getQName().equals(qualifiedTypeName)) {
            if (AUDIT_FIELD_VALUE_CREATED_ON.equalsIgnoreCase(fieldName)) {
                auditType = AUDIT_TYPE_CREATED_ON;
            } else if (AUDIT_FIELD_VALUE_MODIFIED_ON.equalsIgnoreCase(fieldName)) {
                auditType = AUDIT_TYPE_MODIFIED_ON;
            }
        } else if (Type.getType(Integer.valueOf(4)).getQName().equals(qualifiedTypeName)) {
            if (AUDIT_FIELD_VALUE_CREATED_BY.equalsIgnoreCase(fieldName)) {
                auditType = AUDIT_TYPE_CREATED_BY;
            } else if (AUDIT_FIELD_VALUE_MODIFIED_BY.equalsIgnoreCase(fieldName)) {
                auditType = AUDIT_TYPE_MODIFIED_BY;
            }
        }
        return auditType;
    }

}
