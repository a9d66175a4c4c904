/*
 * Resolves vendor-specific column type names for numeric, datetime and text fields of a data
 * source. Each method fetches the vendor's field type mapping by data source UUID and picks the
 * JDBCType stored under a fixed key ("INTEGER", "DATETIME" or "TEXT"). It passes that type with a
 * length and scale to SqlTypeToRecordSourceConverter and returns the resulting column SQL type
 * name. If the mapping cannot be fetched, the error is logged and the empty map makes every key
 * fall back to JDBCType.NULL.
 */
package com.torneno.objecttemplates.templaterecipe;

import com.torneno.objecttemplates.request.TemplateVendorHelper;
import com.torneno.rdbms.SqlTypeToRecordSourceConverter;
import com.torneno.rdbms.datasource.helper.DataSourceHelperException;
import com.torneno.rdbms.datasource.helper.DataSourceHelperService;

import java.sql.JDBCType;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;

public class TemplateVendorHelperImpl implements TemplateVendorHelper {
    /**
     * Both collaborators are marked transient, which excludes them from Java serialization.
     */
    private final transient SqlTypeToRecordSourceConverter typeConverter;
    private final transient DataSourceHelperService dataSourceHelperService;
    private static final Logger LOG = Logger.getLogger(TemplateVendorHelperImpl.class);
    /**
     * Column length used by the one-argument getTextFieldType.
     */
    private static final int DEFAULT_TEXT_LENGTH = 255;
    /**
     * Length and scale passed for numeric and datetime types, and the scale for text.
     */
    private static final int DEFAULT_LENGTH = 1;
    private static final int DEFAULT_SCALE = 1;

    public TemplateVendorHelperImpl(SqlTypeToRecordSourceConverter typeConverter, DataSourceHelperService dataSourceHelperService) {
        this.typeConverter = typeConverter;
        this.dataSourceHelperService = dataSourceHelperService;
    }

    // returns the vendor's field type mapping for the data source, or an empty map if it can't be obtained
    private Map<String, JDBCType> getFieldTypeMappingByDataSourceUuid(String dataSourceUuid) {
        Map<String, JDBCType> fieldTypeMapping;
        try {
            fieldTypeMapping = dataSourceHelperService.getDataSourceVendorHelper(dataSourceUuid)
                    .getFieldTypeMapping();
        } catch (DataSourceHelperException e) {
            // The failure is logged and not rethrown, so callers still get a type name, one
            // derived from JDBCType.NULL.
            fieldTypeMapping = Collections.emptyMap();
            LOG.error("Failed to get field type mapping for vendor with dataSourceUuid " + dataSourceUuid, e);
        }
        return fieldTypeMapping;
    }

    /**
     * The mapping is fetched again on every call. A vendor without an "INTEGER" entry yields
     * JDBCType.NULL, which is passed with length 1 and scale 1.
     */
    public String getNumericFieldType(String dataSourceUuid) {
        Map<String, JDBCType> mapping = getFieldTypeMappingByDataSourceUuid(dataSourceUuid);
        return typeConverter.getRecordSourceFromSqlType(
                        mapping.getOrDefault("INTEGER", JDBCType.NULL), DEFAULT_LENGTH, DEFAULT_SCALE)
                .getColumnSqlTypeName();
    }

    /**
     * Same as getNumericFieldType, but reads the "DATETIME" entry.
     */
    public String getDatetimeFieldType(String dataSourceUuid) {
        Map<String, JDBCType> mapping = getFieldTypeMappingByDataSourceUuid(dataSourceUuid);
        return typeConverter.getRecordSourceFromSqlType(
                        mapping.getOrDefault("DATETIME", JDBCType.NULL), DEFAULT_LENGTH, DEFAULT_SCALE)
                .getColumnSqlTypeName();
    }

    /**
     * Uses a length of 255.
     */
    public String getTextFieldType(String dataSourceUuid) {
        return getTextFieldType(dataSourceUuid, DEFAULT_TEXT_LENGTH);
    }

    /**
     * Reads the "TEXT" entry, or JDBCType.NULL if it is absent, and the mapping is fetched again
     * on each call.
     */
    public String getTextFieldType(String dataSourceUuid, int textLength) {
        Map<String, JDBCType> mapping = getFieldTypeMappingByDataSourceUuid(dataSourceUuid);
        // textLength goes into the length slot, which the numeric and datetime methods fill with
        // DEFAULT_LENGTH.
        return typeConverter.getRecordSourceFromSqlType(
                        mapping.getOrDefault("TEXT", JDBCType.NULL), textLength, DEFAULT_SCALE)
                .getColumnSqlTypeName();
    }
}
