/*
 * Handles record type objects in template recipes by reporting their type identifiers and finding
 * name conflicts through the search service. For an object marked as an updated existing object,
 * it loads that record type and attaches its exported XML to the selected object's metadata.
 * normalizeField adjusts template values before use: table names are reformatted to fit the data
 * source's maximum SQL name length. Names under fields, relationships or relationship
 * configuration are camel-cased, and every other field passes through unchanged.
 */
package com.torneno.objecttemplates.templaterecipehelper.recordtype;

import com.torneno.common.util.ToCamelCaseUtil;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.GenericMetadataValue;
import com.torneno.objecttemplates.core.recipe.MetadataValue;
import com.torneno.objecttemplates.core.recipe.TemplateObjectDecorator;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateDesignObject;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;
import com.torneno.record.domain.RecordType;
import com.torneno.record.service.RecordTypeService;
import com.torneno.suiteapi.applications.Application;
import com.torneno.type.AppianTypeLong;

import java.util.Map;
import java.util.Set;

public class RecordTypeTemplateRecipeHelper implements TemplateRecipeHelper<RecordType, String> {

    /**
     * Public key for a sequence name in record type metadata.
     */
    public static final String SEQUENCE_NAME_KEY = "sequenceName";
    /**
     * Public key shared with other code; normalizeField treats only an exact match of this name as
     * a table name.
     */
    public static final String FIELD_TABLE_NAME = "tableName";
    private static final String FIELD_RELATIONSHIPS_NAME = "relationships";
    private static final String FIELD_FIELDS_NAME = "fields";
    private static final String FIELD_RELATIONSHIP_CFG_NAME = "relationshipCfg";
    /**
     * Read from the selected object, not the template, because the maximum table name length
     * depends on the chosen data source.
     */
    private static final String FIELD_DATASOURCE_UUID = "dataSourceUuid";

    private final DesignObjectTemplateAgent designObjectTemplateAgent;
    private final RecordTypeService recordTypeService;
    private final DataSourceHelperService dataSourceHelperService;

    public RecordTypeTemplateRecipeHelper(DesignObjectTemplateAgent designObjectTemplateAgent, RecordTypeService recordTypeService,
            DataSourceHelperService dataSourceHelperService) {
        this.designObjectTemplateAgent = designObjectTemplateAgent;
        this.recordTypeService = recordTypeService;
        this.dataSourceHelperService = dataSourceHelperService;
    }

    @Override
    public TemplateRecipe.ObjectType getRecipeObjectType() {
        return TemplateRecipe.ObjectType.RECORD_TYPE;
    }

    @Override
    public Long getTypeId() {
        return AppianTypeLong.RECORD_TYPE_ID;
    }

    @Override
    public Type getAppianType() {
        return Type.RECORD_TYPE_ID;
    }

    /**
     * Queries the search service for record types whose names may conflict with the given record type name.
     *
     * @return Set of names of the objects that comes as result of search query
     */
    @Override
    public Set<String> getConflictingObjectNames(Application targetApplication, Map<String, Object> initialObjectRecipe, String recordTypeName) {
        // The raw record type name is passed straight to the agent with the record type
        // identifier, so matching rules are left to the search service.
        return designObjectTemplateAgent.getConflictingObjectNamesInTypes(recordTypeName, Type.RECORD_TYPE_ID);
    }

    @Override
    public boolean resolveExistingObjectForUpdate(RecipeObject recipeObject) throws DesignObjectTemplateException {
        // Any status other than EXISTING_UPDATED returns false before the metadata is read or
        // changed.
        if (recipeObject.getObjectStatus() != RecipeObject.ObjectStatus.EXISTING_UPDATED) {
            return false; // important, don't do all the rest of the stuff and overwrite this property
        }

        final Map<String, Object> recordTypeMetadata = recipeObject.getSelectedObject().getMetadata();
        // The UUID comes from the selected object's metadata and is used both to load the record
        // type and to export its XML.
        final String recordTypeUuid = TemplateDesignObject.resolveUuid(recordTypeMetadata);
        final RecordType recordType;
        try {
            // Any failure while loading, not just a missing object, becomes an inaccessible-object
            // template error that keeps the cause and message.
            recordType = recordTypeService.get(recordTypeUuid);
        } catch (Exception e) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR, e, e.getMessage());
        }

        // Attach the existing record type's haul XML to the metadata
        final String recordTypeXml = designObjectTemplateAgent.getExistingObjectXml(com.torneno.ix.Type.RECORD_TYPE,
                recordType.getId(), recordTypeUuid);
        // Stored under the key "haulXml" in the metadata map read above from the selected object.
        recordTypeMetadata.put("haulXml", recordTypeXml);

        return true;
    }

    @Override
    public MetadataValue normalizeField(TemplateObjectDecorator recipeObject, String templateFieldName, MetadataValue originalFieldValue)
            throws DesignObjectTemplateException {

        // A table name must be a single text value, and the selected object must also hold a
        // single text data source UUID; either missing requirement raises METADATA_BAD_TYPE.
        if (FIELD_TABLE_NAME.equals(templateFieldName)) {
            if (originalFieldValue.isText() && !originalFieldValue.isArray()) {
                MetadataValue datasourceUuid = recipeObject.getSelectedObjectFieldValue(FIELD_DATASOURCE_UUID);

                if (!datasourceUuid.isText() || datasourceUuid.isArray()) {
                    throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE,
                            "Normalizing table name requires a text " + FIELD_DATASOURCE_UUID + " value present, but was: "
                                    + datasourceUuid.getValue());
                }

                // For example, table name "orders" with data source UUID "ds1" becomes whatever
                // formatTableName returns for "orders" under that data source's length limit.
                return GenericMetadataValue.of(normalizeTableName(originalFieldValue.getValue().toString(), datasourceUuid.getValue().toString()));
            } else {
                throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE,
                        "Normalizing table name does not support the non textual value: " + originalFieldValue.getValue());
            }
        } else if (templateFieldName.contains(FIELD_FIELDS_NAME) || templateFieldName.contains(FIELD_RELATIONSHIP_CFG_NAME)
                || templateFieldName.contains(FIELD_RELATIONSHIPS_NAME)) {
            return GenericMetadataValue.of(ToCamelCaseUtil.toCamelCase(originalFieldValue.getValue().toString()));
        }
        // Fields matching none of the cases above keep their original value object.
        return originalFieldValue;
    }

    /**
     * Null or empty table names come back unchanged without contacting the data source. Other
     * names are formatted against the data source's maximum SQL name length, and only the left
     * element of the returned pair is used.
     */
    private String normalizeTableName(String tableName, String dataSourceUuid) throws DesignObjectTemplateException {
        if (Strings.isNullOrEmpty(tableName)) {
            return tableName;
        }
        try {
            return dataSourceHelperService.formatTableName(tableName, dataSourceHelperService.getMaxSqlNameLength(dataSourceUuid)).getLeft();
        } catch (DataSourceHelperException e) {
            // Errors from either the length lookup or the formatting step are reported as
            // METADATA_BAD_TYPE naming the table value.
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE,
                    "Normalizing table name encountered error for value: " + tableName);
        }
    }
}
