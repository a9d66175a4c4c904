/*
 * Builds a TemplateTargetObject that describes a record type and its related record types, from
 * the relationships chosen for an object template. The Value overload unpacks a typed array into
 * ObjectTemplateTargetRelationship objects and passes them to the list overload. The list overload
 * takes the target's uuid and name from the BASE relationship, then feeds every relationship, in
 * list order, into one shared builder. Each selected relationship loads its record type
 * definition, analyzes its fields and adds a metadata map. The base relationship also sets the
 * fields, record source properties, related action uuids and a status-milestone flag. Any failure
 * while producing the target is wrapped in DesignObjectMetadataHelperException.
 */
package com.torneno.objecttemplates.templaterecipehelper.targetobject;

import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordRelationshipType;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.expr.server.ServerAPI;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateTargetObject;
import com.torneno.objecttemplates.templaterecipehelper.datatype.RecordSourceAnalyzer;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.domain.ReadOnlyRecordAction;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.ReadOnlyRelatedAction;
import com.torneno.record.domain.RecordLayoutConfig;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrn;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.ObjectTemplateTargetRelationship;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Handles the RECORD_TYPE_RELATIONSHIP target type. Every instance reads record type definitions
 * and record data through the services injected in its constructor.
 */
public class RecordRelationshipTargetObjectHelper implements TargetObjectHelper {

    /**
     * Used only for warnings when a list view expression can't be parsed or the status record
     * lookup fails. In both cases the code continues with a fallback value.
     */
    private final static Logger LOG = LoggerFactory.getLogger(RecordRelationshipTargetObjectHelper.class);

    /**
     * The keys from here to FIELDS_KEY name entries in each per-relationship map built by
     * getMetadataForRelationship.
     */
    public static final String UUID_KEY = "uuid";
    static final String NAME_KEY = "name";
    static final String TARGET_RECORD_FIELD_UUID_KEY = "targetRecordTypeFieldUuid";
    static final String SOURCE_RECORD_FIELD_UUID_KEY = "sourceRecordTypeFieldUuid";
    public static final String TARGET_RECORD_UUID_KEY = "targetRecordTypeUuid";
    public static final String RELATIONSHIP_TYPE_KEY = "relationshipType";
    public static final String NAME_WITHOUT_APP_PREFIX_KEY = "nameWithoutAppPrefix";
    public static final String FIELDS_KEY = "fields";

    /**
     * This key is present only for one-to-many relationships whose target record type uses a grid
     * layout, and only when a columns argument could be extracted.
     */
    public static final String GRID_COLUMNS_EXPRESSION = "gridColumnsExpression";
    /**
     * Matches the literal text "columns:". trimColumnsExpr removes only its first match.
     */
    public static final Pattern GRID_COLUMNS_PARAM_REGEX = Pattern.compile("columns:");
    /**
     * An additional-property key for the base record type. It is true only when a status
     * relationship exists and its target holds more than one record.
     */
    public static final String INCLUDE_STATUS_MILESTONE_FIELD = "includeStatusMilestoneField";
    /**
     * Relationship names are compared to this value case-insensitively.
     */
    public static final String STATUS_RELATIONSHIP_NAME = "status";


    private final TypeService typeService;
    private final RecordTypeService recordTypeService;
    private final RecordSourceAnalyzer recordSourceAnalyzer;
    private final SourceTableUrnParser sourceTableUrnParser;
    private final RecordEventsCfgTemplateInfoResolver eventResolver;
    private final RecordDataReadService recordDataReadService;

    public RecordRelationshipTargetObjectHelper(TypeService typeService,
                                                RecordTypeService recordTypeService,
                                                RecordSourceAnalyzer recordSourceAnalyzer,
                                                SourceTableUrnParser sourceTableUrnParser,
                                                RecordEventsCfgTemplateInfoResolver eventResolver,
                                                RecordDataReadService recordDataReadService) {
        this.typeService = typeService;
        this.recordTypeService = recordTypeService;
        this.recordSourceAnalyzer = recordSourceAnalyzer;
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.eventResolver = eventResolver;
        this.recordDataReadService = recordDataReadService;
    }

    @Override
    public TargetObjectType getTargetObjectType() {
        return TargetObjectType.RECORD_TYPE_RELATIONSHIP;
    }

    @Override
    public TemplateTargetObject produceTargetObject(Value targetValue, ImmutableDictionary additionalMetadata) throws DesignObjectMetadataHelperException {
        try {
            // Element type id taken from the value's type. Each row below is wrapped as a
            // TypedValue of this type so the relationship constructor can read it through
            // typeService.
            Long scalarTypeId = targetValue.getType().typeOf().getTypeId();
            TypedValue tvRelationships = ServerAPI.valueToTypedValue(targetValue);
            // The cast requires the converted value to be an array of object arrays. Any other
            // shape throws ClassCastException, which the catch below wraps.
            List<ObjectTemplateTargetRelationship> relationships = Arrays.stream((Object[][])tvRelationships.getValue())
                    .map(recordStorageArray -> new ObjectTemplateTargetRelationship(new TypedValue(scalarTypeId, recordStorageArray), typeService))
                    .collect(Collectors.toList());
            return produceTargetObject(relationships);
        } catch (Exception e) {
            throw new DesignObjectMetadataHelperException(ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR,
                    "Unable to create target object from target value", e);
        }
    }

    /**
     * At least one BASE relationship is required. An empty list or a list with no BASE
     * relationship throws, and the outer catch then rewraps that exception. If there are several
     * BASE entries, only the first one supplies the uuid and name.
     */
    public TemplateTargetObject produceTargetObject(List<ObjectTemplateTargetRelationship> relationships) throws DesignObjectMetadataHelperException {
        try {
            ObjectTemplateTargetRelationship baseRelationship = relationships
                    .stream()
                    .filter(candidate -> candidate.getRelationshipType().equals(RecordRelationshipType.BASE))
                    .findFirst()
                    .orElseThrow(() -> new DesignObjectMetadataHelperException(ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR,
                            "No base relationship found"));
            // schemaLocations is always set to an empty list for record relationship targets.
            TemplateTargetObject.TemplateTargetObjectBuilder templateTargetObjectBuilder = new TemplateTargetObject.TemplateTargetObjectBuilder()
                    .uuid(baseRelationship.getUuid())
                    .name(baseRelationship.getName())
                    .objectType(TemplateRecipe.ObjectType.RECORD_TYPE)
                    .addAdditionalProperties("schemaLocations", Collections.emptyList());

            // The base relationship is processed too, wherever it appears in the list. Unselected
            // non-base relationships add nothing to the builder.
            for (ObjectTemplateTargetRelationship relationship : relationships) {
                processRecordTypeRelationship(templateTargetObjectBuilder, relationship);
            }
            return templateTargetObjectBuilder.build();
        } catch (Exception e) {
            throw new DesignObjectMetadataHelperException(ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR,
                    "Unable to analyze record relationship", e);
        }
    }

    /**
     * Resolves record source system information for a record type
     *
     * @param sourceTableUrnParser Parser for source table URNs
     * @param recordTypeDefinition The record type definition
     * @param templateTargetObjectBuilder Builder for the template object
     * @return true if record source was found, false otherwise
     * @throws DesignObjectMetadataHelperException if the record source cannot be parsed
     */
    @SuppressFBWarnings("EXS_EXCEPTION_SOFTENING_RETURN_FALSE")
    public static boolean resolveRecordSourceProperties(SourceTableUrnParser sourceTableUrnParser,
            ReadOnlyRecordTypeDefinition recordTypeDefinition,
            TemplateTargetObject.TemplateTargetObjectBuilder templateTargetObjectBuilder)
            throws DesignObjectMetadataHelperException {
        // A definition without a record source adds nothing and returns false.
        ReadOnlyRecordSource sourceConfiguration = recordTypeDefinition.getReadOnlyRecordSource();
        if(sourceConfiguration != null) {
            try {
                // The URN is parsed for every source type, so a malformed source fails even when
                // no properties would be added.
                SourceTableUrn sourceTableUrn = sourceTableUrnParser.parse(sourceConfiguration);
                // Only RDBMS table sources add dataStoreSourceUuid and tableName. Other source
                // types still return true with no properties added.
                if (RecordSourceType.RDBMS_TABLE.equals(sourceConfiguration.getSourceType())) {
                    templateTargetObjectBuilder.addAdditionalProperties("dataStoreSourceUuid",
                            sourceTableUrn.getSourceSystemKey());
                    templateTargetObjectBuilder.addAdditionalProperties("tableName",
                            sourceTableUrn.getTableName());
                }
                return true; //record source was found
            } catch (Exception error) {
                // Parse errors keep their original message as the message of the wrapped
                // exception.
                throw new DesignObjectMetadataHelperException(ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR,
                        error.getMessage(), error);
            }
        }
        return false; //no record source found
    }

    private void processRecordTypeRelationship(TemplateTargetObject.TemplateTargetObjectBuilder templateTargetObjectBuilder,
                                               ObjectTemplateTargetRelationship relationship)
            throws InsufficientPrivilegesException, ObjectNotFoundException, DesignObjectMetadataHelperException {
        boolean isBaseRecordType = relationship.getRelationshipType().equals(RecordRelationshipType.BASE);
        if (relationship.isSelected()) {
            // A base relationship's own uuid is its record type uuid. For other relationships the
            // record type to load is the target record type.
            String recordUuid = isBaseRecordType
                    ? relationship.getUuid()
                    : relationship.getTargetRecordTypeUuid();
            ReadOnlyRecordTypeDefinition recordTypeDefinition = recordTypeService.getByUuid_readOnly(recordUuid).getDefinition();
            Collection<DatatypeField> datatypeFields = recordSourceAnalyzer.analyzeRecordTypeFields(recordTypeDefinition, isBaseRecordType);
            // Every selected relationship adds one metadata map, the base included, so the
            // relationship list follows the input order.
            templateTargetObjectBuilder.addRelationship(getMetadataForRelationship(recordTypeDefinition, datatypeFields, relationship));
            if (isBaseRecordType) {
                // The fields map holds the analyzed source fields and, only when the resolver
                // returns one, the record events configuration.
                ImmutableMap.Builder<String, Object> fieldsBuilder = ImmutableMap.builder();
                fieldsBuilder.put("recordSourceFields", datatypeFields);
                eventResolver
                        .getRecordEventsCfgTemplateInfo(recordTypeDefinition)
                        .ifPresent(eventCfg -> fieldsBuilder.put("recordEventsCfg", eventCfg));
                templateTargetObjectBuilder.fields(fieldsBuilder.build());
                // The found or not-found result is ignored here. Only the properties added to the
                // builder matter.
                resolveRecordSourceProperties(sourceTableUrnParser, recordTypeDefinition, templateTargetObjectBuilder);
                templateTargetObjectBuilder.addAdditionalProperties("relatedActionUuids", analyzeRecordTypeForActions(recordTypeDefinition));
                // This check may query the status record type's data, so it costs a data read for
                // the base record type.
                boolean includeStatusMilestoneField = isStatusRelationshipPresent(recordTypeDefinition.getRecordRelationshipCfgsReadOnly());
                templateTargetObjectBuilder.addAdditionalProperties(INCLUDE_STATUS_MILESTONE_FIELD, includeStatusMilestoneField);
            }
        } else if (isBaseRecordType) {
            //this case applies when the base record type is not selected
            resolveRecordSourceProperties(sourceTableUrnParser,
                    recordTypeService.getByUuid_readOnly(relationship.getUuid()).getDefinition(),
                    templateTargetObjectBuilder);
        }
    }

    /**
     * Collects the uuids of the record type's related actions in configured order. A null
     * configuration yields an empty list.
     */
    private static Collection<String> analyzeRecordTypeForActions(ReadOnlyRecordTypeDefinition recordType){
        ImmutableList<ReadOnlyRelatedAction> relatedActionCfgsReadOnly = recordType.getRelatedActionCfgsReadOnly();
        if(relatedActionCfgsReadOnly == null){
            return List.of();
        }
    return relatedActionCfgsReadOnly.stream()
            .map(ReadOnlyRecordAction::getUuid)
            .collect(Collectors.toList());
    }

    /**
     * Builds the map that describes one relationship. The target record type uuid and the two
     * field uuids are left out when they are null or empty. For example, a base relationship with
     * no target fields gets only uuid, relationshipType, name, nameWithoutAppPrefix and fields.
     */
    private Map<String, Object> getMetadataForRelationship(ReadOnlyRecordTypeDefinition recordTypeDefinition, Collection<DatatypeField> datatypeFields, ObjectTemplateTargetRelationship relationship) {
        Map<String, Object> metaData = new HashMap<>();
        metaData.put(UUID_KEY, relationship.getUuid());
        if (!Strings.isNullOrEmpty(relationship.getTargetRecordTypeUuid())) {
            metaData.put(TARGET_RECORD_UUID_KEY, relationship.getTargetRecordTypeUuid());
        }
        if (!Strings.isNullOrEmpty(relationship.getTargetRecordTypeFieldUuid())) {
            metaData.put(TARGET_RECORD_FIELD_UUID_KEY, relationship.getTargetRecordTypeFieldUuid());
        }
        if (!Strings.isNullOrEmpty(relationship.getSourceRecordTypeFieldUuid())) {
            metaData.put(SOURCE_RECORD_FIELD_UUID_KEY, relationship.getSourceRecordTypeFieldUuid());
        }
        metaData.put(RELATIONSHIP_TYPE_KEY, relationship.getRelationshipType());
        metaData.put(NAME_KEY, relationship.getName());
        metaData.put(NAME_WITHOUT_APP_PREFIX_KEY, relationship.getNameWithoutAppPrefix());
        metaData.put(FIELDS_KEY, datatypeFields);

        // The grid columns expression is read from the target record type's list view, and only
        // when both conditions hold.
        if(RecordRelationshipType.ONE_TO_MANY == relationship.getRelationshipType()
                && RecordLayoutConfig.GRID == recordTypeDefinition.getLayoutType()){
            String columnsExpr = getColumnsFromRecordList(recordTypeDefinition.getListViewTemplateExpr());
            if(null != columnsExpr){
                metaData.put(GRID_COLUMNS_EXPRESSION, columnsExpr);
            }
        }
        return metaData;
    }

    /**
     * Retrieves the columns expression from the record list expression.
     * Returns null if the record list format is incorrect.
     */
    static String getColumnsFromRecordList(String listViewTemplateExpr) {
        try {
            // The keyword and body arrays of a FreeformRule are parallel, so body[i] is the
            // argument given to keywords[i]. For example, for keywords [data, columns], body[1]
            // holds the columns argument.
            Tree listViewAsParseTree = ParseFactory.create(listViewTemplateExpr).getParseTree();

            if (listViewAsParseTree instanceof FreeformRule) {
                FreeformRule listViewAsRule = (FreeformRule) listViewAsParseTree;
                String[] keywords = listViewAsRule.getKeywords();
                // Only the first "columns" keyword is used. A tree that is not a FreeformRule, or
                // has no such keyword, falls through to null.
                for (int i = 0; i < keywords.length; i++) {
                    if (keywords[i].equals("columns")) {
                        Tree columnsBody = listViewAsRule.getBody()[i];
                        // An empty token string makes charAt(0) below throw, and the catch turns
                        // that into a null result.
                        String columnsExpr = columnsBody.getAllTokens().toString();
                        /** Trim starting characters and spaces if all tokens are preceded by newline character
                         * This is because if columnsBody contains only newline character after preceding params
                         * columnsBody.getAllTokens().toString() will output *all characters* of input expression
                         * from columns: keyword to the end of listViewTemplateExpr
                         * e.g for expression:
                         * columns:
                         * {
                         *   rfn!path(fn: rv!fv)
                         * },
                         * rv!exampleFunctionTableCols,
                         * columns
                         * abs(5)
                         * abs will be returned, which is not intended
                         */
                        if (columnsExpr.charAt(0) == '\n') {
                            return trimColumnsExpr(columnsExpr);
                        }
                        // When there is no leading newline, the token text is returned unchanged,
                        // including any surrounding formatting.
                        return columnsExpr;
                    }
                }
            }
            return null;

        } catch (Exception e) {
            // Any parse or extraction failure, including a null expression, is logged and treated
            // as "no columns" instead of failing the whole template.
            LOG.warn("Unable to parse listViewTemplateExpr in expected format", e);
            return null;
        }
    }

    /**
     * Removes the first "columns:", then whitespace, then trailing commas. Example: "\ncolumns:
     * {a, b},\n" becomes "\n {a, b},\n" after the removal, "{a, b}," after trim, and "{a, b}" once
     * the trailing comma is stripped.
     */
    private static String trimColumnsExpr(String columnsExpr){
        String columnExprWithTrimmedStart = GRID_COLUMNS_PARAM_REGEX
                .matcher(columnsExpr)
                .replaceFirst("")
                .trim();
        return StringUtils.trimTrailingCharacter(columnExprWithTrimmedStart, ',').trim();
    }

    /**
     * Finds the first many-to-one relationship named "status", comparing the type by its text
     * value. It then counts the records of that relationship's target record type.
     */
    private boolean isStatusRelationshipPresent(ImmutableList<ReadOnlyRecordRelationship> relationships) throws DesignObjectMetadataHelperException {
        Optional<ReadOnlyRecordRelationship> statusRelationship = relationships
                .stream()
                .filter(relationship -> relationship.getRelationshipType().getText().equals(RecordRelationshipType.MANY_TO_ONE.value())
                        && STATUS_RELATIONSHIP_NAME.equalsIgnoreCase(relationship.getRelationshipName()))
                .findFirst();
        if(statusRelationship.isPresent()){
            try {
                AbstractRecordType statusRecord = recordTypeService.getByUuid_readOnly(statusRelationship.get().getTargetRecordTypeUuid());
                // Only the identifier field is selected, since just the total count of records is
                // used.
                Query<TypedValue> query = TypedValueQuery.builder().select(statusRecord.getIdentifierFieldUuid()).build();
                DataSubset<TypedValue, TypedValue> statusRecordData = recordDataReadService.queryRecords(statusRecord, query);
                // One record or none gives false; the flag needs at least two status records.
                return statusRecordData.getTotalCount() > 1;
            }catch (Exception e){
                // Lookup or query failures are logged and give false, so the template still builds
                // without the milestone field.
                LOG.warn("Unable to retrieve the Status record", e);
            }
        }
        return false;
    }
}
