/*
 * Sorts the source fields of a relationship's target record type in one constructor pass into
 * three groups: the record id field, audit fields, and the remaining fields usable as columns. It
 * also records whether both create and update audit fields exist. The getters expose these results
 * and return the internal lists directly, so a caller's changes alter the helper's state.
 */
package com.torneno.objecttemplates.templaterecipehelper.util;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.objecttemplates.templaterecipehelper.datatype.AuditRecordFieldHelper;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class RecordRelationshipActionColumnsHelper {

    List<ReadOnlyRecordSourceField> sourceFieldsForColumns = new ArrayList<>();
    List<Map<String, String>> auditFieldInfoMaps = new ArrayList<>();
    /**
     * Stays null when no field is marked as the record id; if several are marked, the last one
     * wins.
     */
    ReadOnlyRecordSourceField pkField;
    boolean hasCreateAndUpdateAuditFields;

    public RecordRelationshipActionColumnsHelper(SupportsReadOnlyReplicatedRecordType targetRecordType, ReadOnlyRecordRelationship relationship) {

        boolean hasCreateAuditFields = false;
        boolean hasUpdateAuditFields = false;
        for (ReadOnlyRecordSourceField field : targetRecordType.getSourceConfiguration().getSourceFieldsReadOnly()){
            String auditFieldType = AuditRecordFieldHelper.getAuditFieldType(field.getFieldName(), Type.getQualifiedName(field.getType()));

            // The id check comes before audit handling, so a record id field never counts as an
            // audit field or a column, even when its name and type match an audit pattern.
            if (field.getIsRecordId()){
                this.pkField = field;
                continue;
            }

            // Audit fields are kept out of the columns. Map.of rejects null values, so a field
            // with a null UUID throws here.
            if (auditFieldType != null){
                this.auditFieldInfoMaps.add(Map.of("uuid", field.getUuid(), "auditFieldType", auditFieldType));
                if (auditFieldType.equals("CREATED_ON") || auditFieldType.equals("CREATED_BY")){
                    hasCreateAuditFields = true;
                }
                else if (auditFieldType.equals("MODIFIED_ON") || auditFieldType.equals("MODIFIED_BY")){
                    hasUpdateAuditFields = true;
                }
                continue;
            }

            // Fields are compared by UUID with the relationship's target field, which must not be
            // null. Fields that pass keep their source order.
            if (!relationship.getTargetRecordTypeFieldUuid().equals(field.getUuid()) && field.getSubType() != RecordFieldSubtype.XL_TEXT){  // the relationship key field and XL text fields are not used as columns
                this.sourceFieldsForColumns.add(field);
            }
        }

        // True only if at least one CREATED_ON or CREATED_BY field and at least one MODIFIED_ON or
        // MODIFIED_BY field exist. For example, CREATED_ON plus MODIFIED_BY gives true, while
        // CREATED_ON plus CREATED_BY gives false.
        this.hasCreateAndUpdateAuditFields = hasCreateAuditFields && hasUpdateAuditFields;
    }

    public List<ReadOnlyRecordSourceField> getSourceFieldsForColumns() {
        return sourceFieldsForColumns;
    }

    public List<Map<String, String>> getAuditFieldInfoMaps() {
        return auditFieldInfoMaps;
    }

    public ReadOnlyRecordSourceField getPkField() {
        return pkField;
    }

    public boolean hasCreateAndUpdateAuditFields(){
        return hasCreateAndUpdateAuditFields;
    }
}
