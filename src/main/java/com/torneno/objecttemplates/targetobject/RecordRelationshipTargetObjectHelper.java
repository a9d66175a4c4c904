package com.torneno.objecttemplates.targetobject;

import com.torneno.core.expr.ParseFactory;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ObjectTemplateTargetRelationshipConstants;
import com.torneno.core.expr.portable.cdt.RecordRelationshipType;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.FreeformRule;
import com.torneno.expr.server.ServerAPI;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.datatype.RecordSourceAnalyzer;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateTargetObject;
import com.torneno.record.domain.RecordLayoutConfig;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.cdt.ObjectTemplateTargetRelationship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds a record type target object from a set of record relationships. The base relationship
 * supplies the object's UUID and name. Every selected relationship adds one metadata map.
 */
public class RecordRelationshipTargetObjectHelper implements TargetObjectHelper {
    private static final Logger LOG = LoggerFactory.getLogger(RecordRelationshipTargetObjectHelper.class);

    private final TypeService       typeService;
    private final RecordTypeService recordTypeService;
    private final RecordSourceAnalyzer recordSourceAnalyzer;

    // Map keys for target object
    public static final String UUID_KEY = "uuid";
    public static final String TARGET_RECORD_UUID_KEY = "targetRecordTypeUuid";
    public static final String TARGET_RECORD_FIELD_UUID_KEY = "targetRecordTypeFieldUuid";
    public static final String SOURCE_RECORD_FIELD_UUID_KEY = "sourceRecordTypeFieldUuid";
    public static final String RELATIONSHIP_TYPE_KEY = "relationshipType";
    public static final String NAME_KEY = "name";
    public static final String NAME_WITHOUT_APP_PREFIX_KEY = "nameWithoutAppPrefix";
    public static final String FIELDS_KEY = "fields";
    public static final String GRID_COLUMNS_EXPRESSION = "gridColumnsExpression";

    public RecordRelationshipTargetObjectHelper(TypeService typeService,
                                                RecordTypeService recordTypeService,
                                                RecordSourceAnalyzer recordSourceAnalyzer) {
        this.typeService = typeService;
        this.recordTypeService = recordTypeService;
        this.recordSourceAnalyzer = recordSourceAnalyzer;
    }

    @Override
    public Long getTypeId() {
        // Resolves the type by qualified name through the type service on every call.
        return typeService.getTypeByQualifiedName(ObjectTemplateTargetRelationshipConstants.QNAME).getId();
    }

    /**
     *
     * @param targetValue the ObjectTemplateTargetRecordRelationship represented as a Value.
     *                    This data is used to create the TemplateTargetObject
     * @return the TemplateTargetObject representing a Record Relationship.
     * @throws DesignObjectMetadataHelperException If conversion from Value to ObjectTemplateTargetRelationship fails.
     * @throws DesignObjectMetadataHelperException If no base relationship is found. A base relationship is required for a valid relationship.
     * @throws DesignObjectMetadataHelperException If metadata for a record relationship source cannot be analyzed.
     */
    @Override
    public TemplateTargetObject produceTargetObject(Value targetValue) throws DesignObjectMetadataHelperException {
        // Any failure is wrapped, including the helper exception thrown by the list overload.
        // Callers therefore see this message, with the original exception as the cause.
        try {
            // The value is expected to be a list whose storage is an array of Object[] rows, one
            // row per relationship. Each row is rebuilt as a typed value of the list's element
            // type. Any other storage fails the cast and is wrapped above.
            Long scalarTypeId = targetValue.getType().typeOf().getTypeId();
            TypedValue tvRelationships = ServerAPI.valueToTypedValue(targetValue);

            List<ObjectTemplateTargetRelationship> relationships = Arrays.stream((Object[][]) tvRelationships.getValue())
                    .map(recordStorageArray -> new ObjectTemplateTargetRelationship(new TypedValue(scalarTypeId, recordStorageArray), typeService))
                    .collect(Collectors.toList());

            return produceTargetObject(relationships);

        } catch (Exception e) {
            throw new DesignObjectMetadataHelperException("Unable to create target object from target value", e);
        }
    }

    /**
     * This method translates object template relationships into target object metadata keys and analyzes the source of the record and each selected related source.
     *
     * @param relationships The object template target relationships that will be used to produce the Template Target Object.
     * @return The Target Object needed to correctly deploy the Record Relationship.
     * @throws DesignObjectMetadataHelperException If no base relationship is found. A base relationship is required for a valid relationship.
     * @throws DesignObjectMetadataHelperException If metadata for a record relationship source cannot be analyzed.
     */
    public TemplateTargetObject produceTargetObject(List<ObjectTemplateTargetRelationship> relationships) throws DesignObjectMetadataHelperException {
        try {
            // The first BASE relationship wins, whether or not it is selected. If there is none,
            // the exception is caught below and rewrapped as "Unable to analyze record
            // relationship".
            ObjectTemplateTargetRelationship baseRelationship =
                    relationships.stream().filter(relationship -> relationship.getRelationshipType().equals(RecordRelationshipType.BASE))
                            .findFirst()
                            .orElseThrow(() -> new DesignObjectMetadataHelperException("No base relationship found"));

            List<Map<String, Object>> relationshipsMetaData = new ArrayList<>();

            for (ObjectTemplateTargetRelationship relationship : relationships) {
                // Unselected relationships cause no record type lookup and produce no metadata.
                if (!relationship.isSelected()) {
                    continue;
                }

                // A base relationship names its own record type. Any other relationship is
                // resolved through its target record type.
                String recordUuid = relationship.getRelationshipType().equals(RecordRelationshipType.BASE)
                        ? relationship.getUuid()
                        : relationship.getTargetRecordTypeUuid();
                // One record type lookup and one field analysis is done per selected relationship.
                // The metadata list keeps the input order.
                RecordTypeDefinition recordTypeDefinition = recordTypeService.get(recordUuid).getDefinition();
                Collection<DatatypeField> datatypeFields = recordSourceAnalyzer.analyzeRecordTypeFields(recordTypeDefinition);
                relationshipsMetaData.add(getMetadataForRelationship(recordTypeDefinition, datatypeFields, relationship));
            }

            return new TemplateTargetObject(baseRelationship.getUuid(), baseRelationship.getName(), TemplateRecipe.ObjectType.RECORD_TYPE, null, relationshipsMetaData);
        } catch (Exception e) {
            throw new DesignObjectMetadataHelperException("Unable to analyze record relationship", e);
        }
    }

    /**
     * Populates Record Type target object metadata for a {@link ObjectTemplateTargetRelationship}.
     *
     * @param recordTypeDefinition    will provide additional meta data.
     * @param datatypeFields               will provide additional meta data.
     * @param relationship the object template target relationship that contains names and Uuid to store in the metadata map.
     * @return a Map of additional meta data.
     */
    private Map<String, Object> getMetadataForRelationship(
            RecordTypeDefinition recordTypeDefinition,
            Collection<DatatypeField> datatypeFields,
            ObjectTemplateTargetRelationship relationship) {

        // The three optional UUID keys are left out when null or empty, rather than stored as
        // empty values. The remaining keys are always present. NAME_KEY takes its value from the
        // record type definition, not from the relationship.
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
        metaData.put(NAME_KEY, recordTypeDefinition.getName());
        metaData.put(NAME_WITHOUT_APP_PREFIX_KEY, relationship.getNameWithoutAppPrefix());
        metaData.put(FIELDS_KEY, datatypeFields);

        // A grid columns expression is added only for one-to-many relationships whose record type
        // uses the grid layout. It is also skipped when no columns can be extracted.
        if (RecordRelationshipType.ONE_TO_MANY == relationship.getRelationshipType()) {
            if (RecordLayoutConfig.GRID == recordTypeDefinition.getLayoutType()) {
                String columnsExpr = getColumnsFromRecordList(recordTypeDefinition.getListViewTemplateExpr());
                if (null != columnsExpr) {
                    metaData.put(GRID_COLUMNS_EXPRESSION, columnsExpr);
                }
            }
        }

        return metaData;
    }

    // Parses the list view expression and returns the body of its "columns" keyword argument,
    // or null if it is not a rule with such an argument or cannot be parsed
    static String getColumnsFromRecordList(String listViewTemplateExpr) {
        try {
            Tree listViewAsParseTree = ParseFactory.create(listViewTemplateExpr).getParseTree();
            if (!(listViewAsParseTree instanceof FreeformRule)) {
                return null;
            }

            FreeformRule listViewAsRule = (FreeformRule) listViewAsParseTree;
            String[] keywords = listViewAsRule.getKeywords();
            // The first "columns" keyword wins. Its body is taken from the same index, so keywords
            // and body are read as parallel arrays.
            for (int i = 0; i < keywords.length; i++) {
                if (keywords[i].equals("columns")) {
                    Tree columnsBody = listViewAsRule.getBody()[i];

                    String columnsExpr = columnsBody.getAllTokens().toString();
                    // A single leading newline is dropped. For example, tokens "\n{a, b}" give
                    // "{a, b}". An empty token string makes charAt throw, which ends in the catch
                    // and returns null.
                    if (columnsExpr.charAt(0) == '\n') {
                        return columnsExpr.substring(1);
                    } else {
                        return columnsExpr;
                    }
                }
            }
            return null;

        } catch (Exception e) {
            LOG.warn("Unable to parse listViewTemplateExpr in expected format", e);
            return null;
        }
    }
}
