/*
 * Turns a data type value into a template target object. The public entry wraps the value as an
 * RDBMS data type DTO using the type service, then the package-private overload copies its
 * namespace, name, description and table name onto a builder. resolveDataTypeData then runs the
 * schema analyzer once and adds both a fields map and the schema locations taken from those fields
 * before the builder is built.
 */
package com.torneno.objecttemplates.templaterecipehelper.datatype;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.ServerAPI;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateTargetObject;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.TargetObjectHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.TargetObjectType;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRdbmsCdt;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

/**
 * Processes DataType input target objects
 */
public class DataTypeTargetObjectHelper implements TargetObjectHelper {

    /**
     * Same text as the record analyzer's table name key, so both producers store the table name
     * under one property name.
     */
    static final String TABLE_NAME_KEY = "tableName";
    static final String LOCAL_PART_KEY = "localPart";
    private final TypeService typeService;
    private final DatabaseSchemaAnalyzer databaseSchemaAnalyzer;

    /**
     * Constructor
     *
     * @param typeService             type data service
     * @param databaseSchemaAnalyzer  to analyze data type fields
     */
    public DataTypeTargetObjectHelper(TypeService typeService, DatabaseSchemaAnalyzer databaseSchemaAnalyzer) {
        this.typeService = typeService;
        this.databaseSchemaAnalyzer = databaseSchemaAnalyzer;
    }

    @Override
    public TargetObjectType getTargetObjectType() {
        return TargetObjectType.DATA_TYPE;
    }

    @Override
    public TemplateTargetObject produceTargetObject(Value targetValue, ImmutableDictionary additionalMetadata)
        throws DesignObjectMetadataHelperException {
        DesignerDtoRdbmsCdt dataTypeDto = new DesignerDtoRdbmsCdt(ServerAPI.valueToTypedValue(targetValue), typeService);
        return produceTargetObject(dataTypeDto);
    }

    TemplateTargetObject produceTargetObject(DesignerDtoRdbmsCdt dataTypeDto) {
        String dataTypeName = dataTypeDto.getName();
        // A blank name falls back to the localPart entry of the DTO's JSON map; if that entry is
        // missing, String.valueOf gives the four-letter text "null", not a null reference.
        if (StringUtils.isBlank(dataTypeName)) {
            dataTypeName = String.valueOf(((Map) dataTypeDto.toJsonObject()).get(LOCAL_PART_KEY));
        }
        TemplateTargetObject.TemplateTargetObjectBuilder templateTargetObjectBuilder = new TemplateTargetObject.TemplateTargetObjectBuilder()
                .namespace(dataTypeDto.getNamespace())
                .name(dataTypeName)
                .description(dataTypeDto.getDescription())
                .objectType(TemplateRecipe.ObjectType.DATATYPE)
                .addAdditionalProperties(TABLE_NAME_KEY, dataTypeDto.getTableName())
                .addAdditionalProperties(AbstractRecordTypeAnalyzer.SCHEMA_LOCATIONS_KEY, Collections.emptyList());

        // Must run before build, since it adds the fields map and the computed schema locations to
        // this same builder.
        resolveDataTypeData(dataTypeDto, templateTargetObjectBuilder);
        return templateTargetObjectBuilder.build();

    }

    private void resolveDataTypeData(
            DesignerDtoRdbmsCdt dataTypeDto,
            TemplateTargetObject.TemplateTargetObjectBuilder templateTargetObjectBuilder) {
        // Fields are analyzed once, and the same collection feeds both the fields map and the
        // schema location list.
        Collection<DatatypeField> datatypeFields = databaseSchemaAnalyzer.analyzeDataTypeFields(dataTypeDto);

        ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<>();
        builder.put(AbstractRecordTypeAnalyzer.DATATYPE_FIELDS_KEY, datatypeFields);

        // Fields without a schema location are dropped, so three fields where one has none give a
        // two-entry list.
        templateTargetObjectBuilder.addAdditionalProperties(
                AbstractRecordTypeAnalyzer.SCHEMA_LOCATIONS_KEY,
                datatypeFields
                        .stream()
                        .map(DatatypeField::getSchemaLocation)
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList()));

        // The fields map holds a single entry, dataTypeFields, pointing at the analyzed
        // collection.
        templateTargetObjectBuilder.fields(builder.build());
    }

}
