package com.torneno.objecttemplates.templaterecipehelper.datastore;

import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.AbstractAosTemplateRecipeHelper;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Handles data store templates packaging and recipe creation
 */
public class DataStoreTemplateRecipeHelper extends AbstractAosTemplateRecipeHelper {
    /**
     * Returned by getDataSourceUuid when the record type has no record source or its source UUID
     * is null or empty.
     */
    private static final String DEFAULT_DATA_STORE_SOURCE_UUID = "jdbc/AppianAnywhere";

    /**
     * One shared list that getAosObjectProperties hands to every caller. It holds the common
     * properties plus the entity name, UUID and type reference.
     */
    private static final List<ObjectPropertyName> COMMON_DATASTORE_PROPERTIES = TemplateRecipeHelper.initWithCommonProperties(
        ObjectPropertyName.ENTITIES_NAME,
        ObjectPropertyName.ENTITIES_UUID,
        ObjectPropertyName.ENTITIES_TYPE_REF
    );

    public DataStoreTemplateRecipeHelper(TemplateRecipeService templateRecipeService, DesignObjectTemplateAgent designObjectTemplateAgent) {
        // Ties this helper to the DATASTORE recipe object type and to the data store type in both
        // type systems.
        super(templateRecipeService, designObjectTemplateAgent, TemplateRecipe.ObjectType.DATASTORE, AppianTypeLong.DATA_STORE, Type.DATA_STORE);
    }

    /**
     * Retrieves the criteria to be used on requests to the AOS service to just retrieve Datastores
     * @return criteria to be used on the AOS service call
     */
    @Override
    public LogicalExpression<TypedValue> getCriteria(Set<String> existingObjectUuids) throws DesignObjectTemplateException {
        // A null or empty UUID set is rejected up front, so the query below always gets at least
        // one value for its "in" filter.
        if (CollectionUtils.isEmpty(existingObjectUuids)) {
            throw new DesignObjectTemplateException(
                    ObjectTemplateErrorCode.INITIAL_METADATA_MISSING_REQUIRED_KEY, "existingObjectUuids cannot be null or empty");
        }

        // All four filters are ANDed. A data store is returned only if it is selected,
        // administrable by the caller, the current version and published.
        return TypedValueQuery.TypedValueBuilder.LogicalOp.and(
                // filter by all selected UUIDs
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in(ObjectPropertyName.UUID.getParameterName(),
                        TypedValues.tvStrings(existingObjectUuids.toArray(new String[0]))),
                // only admin-able data stores
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.CAN_ADMIN.getParameterName(),
                        TypedValues.tvBoolean(Boolean.TRUE)),
                // only current versions of the data sources
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.IS_CURRENT_VERSION.getParameterName(),
                        TypedValues.tvBoolean(Boolean.TRUE)),
                // only the ds with 'published' property set to true
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.PUBLISHED.getParameterName(),
                        TypedValues.tvBoolean(Boolean.TRUE)));

    }

    /**
     * Retrieves the list of properties to be used on requests to the AOS service to retrieve Datastores
     * @return list of properties to be used on the AOS service call
     */
    @Override
    public List<ObjectPropertyName> getAosObjectProperties() {
        // The same static list instance is returned on every call.
        return COMMON_DATASTORE_PROPERTIES;
    }


    /**
     * Get the data source UUID from the source UUID of the record source configuration
     * @return the data source name for a records data field
     */
    public static String getDataSourceUuid(ReadOnlyRecordTypeDefinition recordType) {
        // With no record source at all, the default data source applies.
        if (recordType.getReadOnlyRecordSource() != null) {
            String sourceUuid = recordType.getReadOnlyRecordSource().getSourceUuid();
            if (StringUtils.isNotEmpty(sourceUuid)) {
                // The source UUID is read as "table@dataSource". For "orders@jdbc/Sales" this
                // returns "jdbc/Sales". getTableName reads the other half of the same split.
                String[] splitUuid = sourceUuid.split("@");
                return splitUuid[1];
            }
        }
        // Also reached when the source UUID is an empty string.
        return DEFAULT_DATA_STORE_SOURCE_UUID;
    }

    /**
     * Get the data source table name from the source UUID of the record source configuration
     * @return the data source table for a records data field
     */
    public static String getTableName(ReadOnlyRecordTypeDefinition recordType) {
        // Mirrors getDataSourceUuid. For "orders@jdbc/Sales" this returns "orders".
        if (recordType.getReadOnlyRecordSource() != null) {
            String sourceUuid = recordType.getReadOnlyRecordSource().getSourceUuid();
            if (StringUtils.isNotEmpty(sourceUuid)) {
                String[] splitUuid = sourceUuid.split("@");
                return splitUuid[0];
            }
        }
        // No data store default exists for the table name, so callers must handle null.
        return null;
    }
}
