package com.torneno.objecttemplates.templaterecipehelper.datatype;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.AppianTypeResolver;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.data.RelationshipTemplateFieldType;
import com.torneno.objecttemplates.data.TemplateFieldType;
import com.torneno.objecttemplates.data.TemplateRelationship;
import com.torneno.objecttemplates.data.TemplateRelationshipType;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordTypeFacade;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.record.sources.RecordSourceSubType;
import com.torneno.record.sources.RecordSourceType;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract class that is extended to provide an analyzer for a type of source used by a record type
 * or datatype. Designed to fill in custom source specific data that is required for an artifact in
 * the Appian ecosystem. Handles common record source field to datafield processing
 * @param <I> identifier of the record source
 */
public abstract class AbstractRecordTypeAnalyzer<I> {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractRecordTypeAnalyzer.class);

    /**
     * Shared metadata keys. DataTypeTargetObjectHelper writes DATATYPE_FIELDS_KEY and
     * SCHEMA_LOCATIONS_KEY into its output, so renaming one changes the produced property maps.
     */
    public static final String RECORD_SOURCE_FIELDS_KEY = "recordSourceFields";
    public static final String RECORD_EVENTS_CFG_FIELDS_KEY = "recordEventsCfg";
    public static final String RELATED_ACTION_UUIDS_KEY = "relatedActionUuids";
    public static final String DATATYPE_FIELDS_KEY = "dataTypeFields";
    public static final String DATA_STORE_SOURCE_UUID_KEY = "dataStoreSourceUuid";
    public static final String TABLE_NAME_KEY = "tableName";
    public static final String SCHEMA_LOCATIONS_KEY = "schemaLocations";
    public static final String DATA_STEWARD_GROUPS = "dataStewardGroups";
    public static final String HAS_RECORD_LEVEL_SECURITY_KEY = "hasRecordLevelSecurity";
    public static final String TYPE_NAMESPACE_KEY = "typeNamespace";

    protected static final String PK_GENERATED_CONSTRAINT = "@Id @GeneratedValue";
    protected static final String GENERATED_CONSTRAINT = "@GeneratedValue";
    protected static final String PK_CONSTRAINT = "@Id";
    protected static final String COLUMN_CLOSE_BRACKET = ")";

    /* type id 3 is the string type */
    private static final String RELATIONSHIP_LABEL_TYPE = Type.getType(Integer.valueOf(3)).getQNameAsString();
    /**
     * Finds the first parenthesised run of digits in a source field type. "VARCHAR(255)" matches
     * "(255)".
     */
    private static final Pattern TEXT_LENGTH_PATTERN = Pattern.compile("\\(\\d+\\)");
    /**
     * Inclusive upper bound. A size of 255 qualifies as a relationship label and 256 does not.
     */
    private static final Long RELATIONSHIP_LABEL_MAX_LENGTH = 255L;

    private final RecordTypeFacade recordTypeFacade;

    protected AbstractRecordTypeAnalyzer(RecordTypeFacade recordTypeFacade) {
        this.recordTypeFacade = recordTypeFacade;
    }

    /**
     * Analyzes a record type to convert it to a datatype
     *
     * @param sourceIdentifier      The identifier of the object whose source is being converted to a datatype
     * @param recordType            The record type to analyze
     * @param additionalMetadata    any additional metadata that has been sent in for analysis
     * @return A collection of fields that make up the datatype
     */
    public abstract Collection<DatatypeField> analyzeRecordType(
            I sourceIdentifier,
            ReadOnlyRecordTypeDefinition recordType,
            Map<String, Object> additionalMetadata) throws DesignObjectMetadataHelperException;

    /**
     * Resolves the field type of a record field in the context of a datatype
     * @param recordField           The record field for which the datatype field is being generated
     * @param recordRelationshipCfgs The relationship configurations on the record type
     * @return The field type
     */
    protected TemplateFieldType resolveRecordFieldType(ReadOnlyRecordSourceField recordField, List<ReadOnlyRecordRelationship> recordRelationshipCfgs) {
        // The record field type is mapped to a template type through its qualified name.
        Type<?> recordFieldType = Type.getType(recordField.getType());

        TemplateFieldType fieldType = AppianTypeResolver.resolveAppianType(recordFieldType.getQNameAsString());

        // An unsupported type does not fail the analysis. It is logged and the field is treated as
        // the string type.
        if (fieldType == null) {
            LOG.warn("Template Engine Helper does not support the Appian type {}", recordFieldType.getQNameAsString());
            /* default to string type */
            return AppianTypeResolver.resolveAppianType(Type.getType(Integer.valueOf(3)).getQNameAsString());
        }

        TemplateRelationship fieldRelationship = resolveFieldRelationship(recordField, recordRelationshipCfgs);

        // A field that is the source of a usable relationship gets a relationship-aware type with
        // the same name and XSD type. Any other field keeps the plain type.
        return fieldRelationship == null ? fieldType
            : new RelationshipTemplateFieldType(fieldType.getQualifiedTypeName(),
                fieldType.getXsdType(), fieldRelationship);
    }

    /**
     * Return template relationship if it exists for the passed in record field.
     * @param recordField           The record field for which the datatype field is being generated
     * @param recordRelationshipCfgs The relationship configurations on the record type
     * @return Template relationship for record field if it exists. null otherwise.
     */
    protected TemplateRelationship resolveFieldRelationship(ReadOnlyRecordSourceField recordField, List<ReadOnlyRecordRelationship> recordRelationshipCfgs) {
        // A record type without relationship configurations yields no relationship for any field.
        if (recordRelationshipCfgs == null) {
            return null;
        }

        // The reducer keeps a value only when exactly one relationship uses this field as its
        // source. Two or more matches reduce to null and leave the Optional empty, the same as no
        // match.
        Optional<ReadOnlyRecordRelationship> optionalRelationshipCfg = recordRelationshipCfgs
            .stream()
            .filter(rel -> Objects.equals(rel.getSourceRecordTypeFieldUuid(), recordField.getUuid()))
            .collect(Collectors.reducing((first, second) -> null));

        // No match and an ambiguous match are both treated as "no relationship".
        if (!optionalRelationshipCfg.isPresent()) {
            return null;
        }

        ReadOnlyRecordRelationship relationshipCfg = optionalRelationshipCfg.get();
        String targetRecordTypeUuid = relationshipCfg.getTargetRecordTypeUuid();
        String targetRecordTypeFieldUuid = relationshipCfg.getTargetRecordTypeFieldUuid();
        ReadOnlyRecordTypeDefinition targetRecordTypeDefinition;
        try {
            targetRecordTypeDefinition = getTargetRecordTypeDefinition(targetRecordTypeUuid);
            // Relationships that point at transformation record types are dropped.
            if (isTransformationRecordType(targetRecordTypeDefinition)) {
                return null;
            }
        } catch (DesignObjectMetadataHelperException e) {
            // A target that cannot be loaded is logged and skipped. One unreadable related record
            // type therefore does not fail the whole analysis.
            LOG.warn("User does not have access to Record Type with UUID={}, skipping relationship", targetRecordTypeUuid);
            return null;
        }

        // Prefers a target field usable as a text label and falls back to the relationship's
        // target field when none qualifies.
        String relationshipTargetFieldUuid = resolveRelationshipTargetFieldUuid(targetRecordTypeDefinition);
        // True only when the relationship's target field is the target record type's record ID.
        boolean isTargetFieldPkField = targetRecordTypeDefinition.getRecordFieldsReadOnly()
            .stream()
            .anyMatch(field -> field.getUuid().equals(targetRecordTypeFieldUuid) && field.getIsRecordId());

        // valueOf throws IllegalArgumentException if the relationship type text matches no
        // TemplateRelationshipType constant.
        return new TemplateRelationship(
            TemplateRelationshipType.valueOf(relationshipCfg.getRelationshipType().getText()),
            relationshipCfg.getRelationshipName(),
            relationshipCfg.getUuid(),
            relationshipCfg.getSourceRecordTypeFieldUuid(),
            targetRecordTypeUuid,
            targetRecordTypeFieldUuid,
            relationshipTargetFieldUuid == null ? targetRecordTypeFieldUuid : relationshipTargetFieldUuid,
            isTargetFieldPkField);
    }

    /**
     * Resolves appropriate record fields to use the according to relationship label requirements.
     *
     * @param targetRecordTypeUuid The target record for which the field data is being generated
     * @return The record field uuid
     */
    public String resolveRelationshipTargetFieldUuid(String targetRecordTypeUuid) throws DesignObjectMetadataHelperException {
        // Throws DesignObjectMetadataHelperException when the target record type cannot be loaded.
        ReadOnlyRecordTypeDefinition targetRecordTypeDefinition = getTargetRecordTypeDefinition(targetRecordTypeUuid);
        return resolveRelationshipTargetFieldUuid(targetRecordTypeDefinition);
    }

    /**
     * Checks whether the target record type is a transformation.
     *
     * @param targetRecordTypeUuid The target record for which transformation status is being queried
     * @return true if the record type is a transformation, false otherwise
     */
    public boolean isTransformationRecordType(String targetRecordTypeUuid) throws DesignObjectMetadataHelperException {
        ReadOnlyRecordTypeDefinition targetRecordTypeDefinition = getTargetRecordTypeDefinition(targetRecordTypeUuid);
        return isTransformationRecordType(targetRecordTypeDefinition);
    }

    /**
     * Checks whether the target record type is a transformation.
     *
     * @param targetRecordTypeDefinition The target record for which transformation status is being queried
     * @return True if the record type is a transformation, false otherwise
     */
    protected boolean isTransformationRecordType(ReadOnlyRecordTypeDefinition targetRecordTypeDefinition) {
        // A record type is a transformation only when its source type is EXPRESSION and its
        // subtype is TRANSFORMATION.
        ReadOnlyRecordSource targetSourceCfg = targetRecordTypeDefinition.getSourceConfiguration();

        return targetSourceCfg.getSourceType() == RecordSourceType.EXPRESSION
            && targetSourceCfg.getSourceSubType() == RecordSourceSubType.TRANSFORMATION;
    }

    /**
     * Resolves appropriate record fields to use the according to relationship label requirements.
     *
     * @param targetRecordTypeDefinition The target record for which the field data is being generated
     * @return The record field uuid
     */
    public String resolveRelationshipTargetFieldUuid(ReadOnlyRecordTypeDefinition targetRecordTypeDefinition) {
        // Takes the first qualifying field in the order the source and custom fields are returned.
        // Reordering the fields can change the label.
        Optional<ReadOnlyRecordSourceField> optionalRecordSourceField = targetRecordTypeDefinition
            .getSourceConfiguration().getSourceAndCustomFieldsReadOnly().stream()
            .filter(AbstractRecordTypeAnalyzer::canUseAsRelationshipLabel)
            .findFirst();

        return optionalRecordSourceField
            .map(ReadOnlyRecordSourceField::getUuid)
            .orElse(null);
    }

    /**
     * Any failure from the facade becomes an INACCESSIBLE_OBJECT_ERROR carrying the UUID and the
     * original cause.
     */
    private ReadOnlyRecordTypeDefinition getTargetRecordTypeDefinition(String targetRecordTypeUuid) throws DesignObjectMetadataHelperException {
        try {
            return recordTypeFacade.getRecordTypeDefinition(targetRecordTypeUuid);
        } catch (Exception e) {
            throw new DesignObjectMetadataHelperException(
                ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR,
                "Failed to retrieve the record type definition for the record type identified by uuid '" + targetRecordTypeUuid + "'.",
                e
            );
        }
    }

    /**
     * A label field must be of the string type and have a parsed size of at most 255. It must also
     * not be the XL text subtype.
     */
    public static boolean canUseAsRelationshipLabel(ReadOnlyRecordSourceField relationshipField) {
        return RELATIONSHIP_LABEL_TYPE.equals(relationshipField.getType())
            && isNormalTextFieldSize(relationshipField)
            && relationshipField.getSubType() != RecordFieldSubtype.XL_TEXT;
    }

    private static boolean isNormalTextFieldSize(ReadOnlyRecordSourceField relationshipField) {
        Optional<Long> optionalFieldSize = getRecordSourceFieldSize(relationshipField);
        // A field with no parsable size is never a label. Only a present size within the limit
        // passes.
        return optionalFieldSize.filter(fieldSize -> fieldSize <= (RELATIONSHIP_LABEL_MAX_LENGTH)).isPresent();
    }

    protected static Optional<Long> getRecordSourceFieldSize(ReadOnlyRecordSourceField relationshipField) {
        // Without a source field type there is no size to read.
        String recordFieldType = relationshipField.getSourceFieldType();
        if (recordFieldType == null) {
            return Optional.empty();
        }
        Matcher matcher = TEXT_LENGTH_PATTERN.matcher(recordFieldType);
        // Only the first match counts. The surrounding parentheses are stripped before parsing, so
        // "(50)" gives 50.
        if (matcher.find()) {
            final String lengthText = matcher.group(0);
            return Optional.of(Long.valueOf(lengthText.substring(1, lengthText.length() - 1)));
        }
        return Optional.empty();
    }
}
