/*
 * Turns a record type value into a TemplateTargetObject. The Value becomes a
 * DesignerDtoRecordType, the factory resolves it to a RecordTypeDefinition, and that definition's
 * source configuration is turned into a metadata map. The map holds the data store key and table
 * name split from sourceUuid, the analyzed source fields, and their non-null schema locations.
 * Fields come from the database schema analyzer for RDBMS table sources and from the record source
 * analyzer otherwise. A missing source configuration or an empty sourceUuid raises
 * DesignObjectMetadataHelperException.
 */
package com.torneno.objecttemplates.targetobject;

import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.ServerAPI;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.datatype.DatabaseSchemaAnalyzer;
import com.torneno.objecttemplates.datatype.RecordSourceAnalyzer;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateTargetObject;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.domain.RecordTypeFactory;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.cfg.RecordSourceCfg;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.cdt.DesignerDtoRecordType;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RecordTypeTargetObjectHelper implements TargetObjectHelper {

    private final TypeService typeService;
    private final RecordTypeFactory recordTypeFactory;
    private final DatabaseSchemaAnalyzer databaseSchemaAnalyzer;
    private final RecordSourceAnalyzer recordSourceAnalyzer;

    public RecordTypeTargetObjectHelper(TypeService typeService, RecordTypeFactory recordTypeFactory,
                                        DatabaseSchemaAnalyzer databaseSchemaAnalyzer,
                                        RecordSourceAnalyzer recordSourceAnalyzer) {
        this.typeService = typeService;
        this.recordTypeFactory = recordTypeFactory;
        this.databaseSchemaAnalyzer = databaseSchemaAnalyzer;
        this.recordSourceAnalyzer = recordSourceAnalyzer;
    }

    @Override
    public Long getTypeId() {
        // Returns a fixed constant, so no type service lookup is needed to find this helper's
        // type.
        return AppianTypeLong.RECORD_TYPE_ID;
    }

    @Override
    public TemplateTargetObject produceTargetObject(Value targetValue )
            throws DesignObjectMetadataHelperException {

        // The DTO is built with the type service and then handed to the overload, which does all
        // the resolution.
        DesignerDtoRecordType recordTypeDto = new DesignerDtoRecordType(ServerAPI.valueToTypedValue(targetValue), typeService);

        return produceTargetObject(recordTypeDto);
    }

    /**
     * Populates Record Type target object metadata.
     *
     * @param recordTypeDto will be used to get a record type so that additional meta data can be made available.
     * @return the TemplateTargetObject representing the given DesignerDtoRecordType.
     */
    TemplateTargetObject produceTargetObject(DesignerDtoRecordType recordTypeDto) throws DesignObjectMetadataHelperException {
        // The factory turns the DTO into a record type. Its definition supplies the uuid, name and
        // source configuration used below.
        RecordTypeDefinition recordType =
                recordTypeFactory.getRecordType(recordTypeDto)
                .getDefinition();
        return new TemplateTargetObject(
                recordType.getUuid(),
                recordType.getName(),
                TemplateRecipe.ObjectType.RECORD_TYPE,
                resolveRecordTypeData(recordType));
    }

    /**
     * Works straight from a definition, skipping the DTO step. The result is an ImmutableMap, so
     * callers cannot modify it, and the Guava builder throws NullPointerException if any value put
     * into it is null.
     */
    public Map<String, Object> resolveRecordTypeData(RecordTypeDefinition recordType) throws DesignObjectMetadataHelperException {

        ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<>();
        if (recordType.getSourceConfiguration() != null) {
            String sourceUuid = recordType.getSourceConfiguration().getSourceUuid();
            if (StringUtils.isNotEmpty(sourceUuid)) {

                // sourceUuid is read as "table@key". For example, "ORDERS@ds1" gives tableName
                // ORDERS and dataStoreSourceUuid ds1, and "a@b@c" uses only a and b. Without an
                // '@' the array has length one, and reading index 1 throws
                // ArrayIndexOutOfBoundsException rather than the helper exception.
                String[] tableAndSource = sourceUuid.split("@");
                String tableOrViewName = tableAndSource[0];
                String dataSourceKey = tableAndSource[1];
                builder.put("dataStoreSourceUuid", dataSourceKey);
                builder.put("tableName", tableOrViewName);

                Collection<DatatypeField> datatypeFields = analyzeRecordType(recordType);
                builder.put("recordSourceFields", datatypeFields);

                // Fields without a schema location are skipped, so schemaLocations can be shorter
                // than recordSourceFields and does not line up with it index by index.
                builder.put("schemaLocations", datatypeFields.stream()
                        .map(DatatypeField::getSchemaLocation)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));
                return builder.build();
            }
            // Reached only when a source configuration exists but its sourceUuid is null or "".
            throw new DesignObjectMetadataHelperException("Cannot generate template for null/empty sourceUuid");
        }
        // Reached when the definition has no source configuration at all; this check runs before
        // the sourceUuid check.
        throw new DesignObjectMetadataHelperException("Cannot generate template for null sourceConfiguration");
    }

    private Collection<DatatypeField> analyzeRecordType(RecordTypeDefinition recordType) throws DesignObjectMetadataHelperException {
        RecordSourceCfg recordSourceCfg = recordType.getSourceConfiguration();

        Map<String, Object> metaDataMap = new HashMap<>();
        Collection<DatatypeField> datatypeFields;
        // RDBMS_TABLE sources are analyzed from the database schema using the source
        // configuration. Every other source type goes to the record source analyzer, keyed by the
        // record type's name.
        if (recordSourceCfg != null && recordSourceCfg.getSourceType() == RecordSourceType.RDBMS_TABLE) {
            datatypeFields = databaseSchemaAnalyzer.analyzeRecordType(recordSourceCfg, recordType, metaDataMap);
        } else {
            datatypeFields = recordSourceAnalyzer.analyzeRecordType(recordType.getName(), recordType, metaDataMap);
        }
        return datatypeFields;
    }
}
