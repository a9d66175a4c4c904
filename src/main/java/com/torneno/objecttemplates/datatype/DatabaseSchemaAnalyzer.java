/*
 * Builds the field list for a datatype from a database table or view backing a record type.
 * analyzeRecordType splits the record source UUID into a table name and a data source key, then
 * reads the table's column metadata through the data source service and converts it to a designer
 * CDT. analyzeRecordTypeFields then matches each record field to its column by source field name.
 * For each field it resolves the Appian type, picks a display field and builds a constraint
 * annotation string from the column metadata. The primary key field is moved to the front of the
 * returned list.
 */
package com.torneno.objecttemplates.datatype;

import com.torneno.common.util.FormBuilderPrettyPrintUtil;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.objecttemplates.core.AppianTypeResolver;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.data.DatatypeField.DatatypeFieldBuilder;
import com.torneno.objecttemplates.data.TemplateAppianType;
import com.torneno.rdbms.cdtgeneration.DatabaseMetadataReader;
import com.torneno.rdbms.cdtgeneration.DatabaseObjectConfig;
import com.torneno.rdbms.cdtgeneration.RdbmsCdtDtoConverter;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DatabaseTypeUtils;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.sources.RecordSourceField;
import com.torneno.record.sources.cfg.RecordSourceCfg;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.cdt.DesignerDtoRdbmsCdt;
import com.torneno.type.cdt.DesignerDtoRdbmsCdtField;
import com.torneno.type.cdt.DesignerDtoRdbmsForeignKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Evaluates a given database table and pulls relevant metadata to create an
 * appropriate Appian datatype structure.
 */
public class DatabaseSchemaAnalyzer implements RecordTypeAnalyzer<RecordSourceCfg> {

    private static final String COLUMN_START_BRACKET = "@Column(name=\"";
    private static final String COLUMN_DEF_CONSTRAINT_PREFIX = "\", columnDefinition=\"";
    private static final String NULLABLE_CONSTRAINT = ", nullable=false";
    private static final String UNIQUE_CONSTRAINT = ", unique=true";
    private static final String JOIN_COLUMN_CONSTRAINT_PREFIX = " @JoinColumn(name=\"";
    private static final String JOIN_COLUMN_CLOSE = "\")";
    /**
     * Matches the first run of digits inside parentheses, so varchar(256) yields (256), while
     * decimal(10,2) does not match because of the comma.
     */
    private static final Pattern VARCHAR_SIZE_PATTERN = Pattern.compile("\\([0-9]+\\)");
    private final DataSourceService dataSourceService;
    private final RdbmsCdtDtoConverter rdbmsCdtDtoConverter;

    public DatabaseSchemaAnalyzer(DataSourceService dataSourceService,
            RdbmsCdtDtoConverter rdbmsCdtDtoConverter) {
        this.dataSourceService = dataSourceService;
        this.rdbmsCdtDtoConverter = rdbmsCdtDtoConverter;
    }

    /**
     *
     * @param metaDataMap map of metadata so we can populate the type namespace and table name
     */
    @Override
    public Collection<DatatypeField> analyzeRecordType(RecordSourceCfg recordSourceCfg, RecordTypeDefinition recordType,
            Map<String, Object> metaDataMap) throws DesignObjectMetadataHelperException {

        // The source UUID must hold at least one '@': the text before the first '@' is the table
        // or view, and the text between the first and second '@' is the data source key. For
        // example, orders@ds1 gives table orders and key ds1.
        String tableOrViewName = recordSourceCfg.getSourceUuid().split("@")[0];
        String dataSourceKey = recordSourceCfg.getSourceUuid().split("@")[1];
        DesignerDtoRdbmsCdt designerDtoRdbmsCdt = analyzeTableOrView(dataSourceKey, tableOrViewName);
        // Copies whatever the caller stored under "namespace" into "typeNamespace", so the caller
        // must set "namespace" before this call.
        metaDataMap.put("typeNamespace", metaDataMap.get("namespace"));
        metaDataMap.put("tableName", tableOrViewName);
        return analyzeRecordTypeFields(designerDtoRdbmsCdt, recordType);
    }

    private DesignerDtoRdbmsCdt analyzeTableOrView(String dataSourceKey, String tableOrView)
            throws DesignObjectMetadataHelperException {
        try {
            // Reads the column metadata of the table or view from the data source's default
            // schema. The converter's result is cast to the RDBMS CDT type.
            DatabaseMetadataReader databaseMetadataReader = dataSourceService.getDatabaseMetadataReader(dataSourceKey);
            DatabaseObjectConfig databaseObjectConfig = databaseMetadataReader
                    .getTableOrViewMetadata(getDatabaseSchema(dataSourceKey), tableOrView);
            return (DesignerDtoRdbmsCdt) rdbmsCdtDtoConverter.convert(databaseObjectConfig);
        } catch (AppianException error) {
            // Any AppianException from the metadata lookup or the conversion is rethrown with the
            // table and data source key in the message, keeping the original as the cause.
            throw new DesignObjectMetadataHelperException(
                    getClass().getSimpleName() + " failed to analyze the '" + tableOrView + "' table/view in the database schema '"
                            + dataSourceKey + "': " + error.getMessage(), error);
        }
    }

    public String getDatabaseSchema(String dataSourceKey) throws AppianException {
        return DatabaseTypeUtils.getDefaultSchemaForDataSource(dataSourceKey);
    }

    public Collection<DatatypeField> analyzeRecordTypeFields(DesignerDtoRdbmsCdt designerDtoRdbmsCdt,
            RecordTypeDefinition recordType) throws DesignObjectMetadataHelperException {
        List<DatatypeField> datatypeFields = new ArrayList<>();
        // Indexes the columns by column name so that each record field can be found by its source
        // field name. If two columns share a name, the later one replaces the earlier.
        Map<String, DesignerDtoRdbmsCdtField> fieldNameToCdtField = new HashMap<>(designerDtoRdbmsCdt.getFields().size());
        designerDtoRdbmsCdt.getFields()
                .forEach(columnField -> fieldNameToCdtField.put(columnField.getColumnName(), columnField));
        boolean foundTextField = false;
        DatatypeFieldBuilder pkFieldBuilder = null;

        for (RecordSourceField recordField : recordType.getRecordFields()) {
            // Skip fields without a source field name
            if (Strings.isNullOrEmpty(recordField.getSourceFieldName())) {
                continue;
            }

            DesignerDtoRdbmsCdtField cdtField = fieldNameToCdtField.get(recordField.getSourceFieldName());
            // A mapped record field whose column no longer exists aborts the whole analysis
            // instead of skipping the field.
            if (null == cdtField) {
                throw new DesignObjectMetadataHelperException(
                        "Record type is out of sync with the database table at sourceFieldName="
                                + recordField.getSourceFieldName());
            }

            TemplateAppianType appianTypeMetadata = resolveRecordFieldType(recordField);

            boolean isDisplayField = false;
            // Only the first non-ID field with type xsd:string becomes the display field. Later
            // string fields are left unmarked because foundTextField is already set.
            if (!recordField.getIsRecordId() && !foundTextField && "xsd:string"
                    .equals(appianTypeMetadata.getXsdType())) {
                foundTextField = true;
                isDisplayField = true;
            }
            String fieldName = recordField.getFieldName();
            DatatypeFieldBuilder datatypeFieldBuilder = new DatatypeFieldBuilder()
                    .setName(fieldName)
                    .setFriendlyName(FormBuilderPrettyPrintUtil.prettyPrint(fieldName))
                    .setIsPrimaryKey(recordField.getIsRecordId())
                    .setIsGenerated(cdtField.isGenerated())
                    .setType(appianTypeMetadata)
                    .setUuid(recordField.getUuid())
                    .setIsDisplayField(isDisplayField);
            resolveFieldConstraints(datatypeFieldBuilder, cdtField);
            // The ID field's builder is held back rather than built now, so its display flag can
            // be settled after the loop and the field can be placed first.
            if (recordField.getIsRecordId()) {
                pkFieldBuilder = datatypeFieldBuilder;
            } else {
                datatypeFields.add(datatypeFieldBuilder.build());
            }
        }

        // Make sure the PK gets pushed to the top of the list
        if (pkFieldBuilder != null) {
            // The primary key is the display field only when no string field was found. For
            // example, fields id(int) and amount(decimal) make id the display field, but adding
            // name(string) makes name the display field instead.
            pkFieldBuilder.setIsDisplayField(!foundTextField);
            datatypeFields.add(0, pkFieldBuilder.build());
        }

        return datatypeFields;
    }

    private static TemplateAppianType resolveRecordFieldType(RecordSourceField recordField) {
        Type recordFieldType = Type.getType(recordField.getType());
        return AppianTypeResolver.resolveAppianType(recordFieldType.getQNameAsString());
    }

    private void resolveFieldConstraints(DatatypeFieldBuilder datatypeFieldBuilder, DesignerDtoRdbmsCdtField cdtField) {
        StringBuilder buf = new StringBuilder();

        // Steps run in this order so that the @Id or @GeneratedValue prefix comes first, then the
        // @Column part, with any @JoinColumn appended last. The length limit is set on the builder
        // only and adds nothing to the string.
        determineTextLengthLimit(datatypeFieldBuilder, cdtField);
        checkForGeneratedPK(cdtField, buf);
        createColumnDefinition(datatypeFieldBuilder, cdtField, buf);
        checkForFK(cdtField, buf);

        datatypeFieldBuilder.setConstraints(buf.toString());
    }

    private void determineTextLengthLimit(DatatypeFieldBuilder datatypeFieldBuilder, DesignerDtoRdbmsCdtField cdtField) {
        // Applies only to the two Appian type ids checked here. For varchar(256) the match is
        // (256), the parentheses are trimmed and the limit becomes 256. If there are no
        // parenthesised digits, no limit is set.
        if (cdtField.getFieldAppianType().longValue() == 3L || cdtField.getFieldAppianType().longValue() == 103L) {
            // Try to extract the #s between the ()s of something like varchar(256)
            Matcher matcher = VARCHAR_SIZE_PATTERN.matcher(cdtField.getColumnTypeName());
            if (matcher.find()) {
                String lengthTxt = matcher.group(0);
                lengthTxt = lengthTxt.substring(1, lengthTxt.length() - 1); // trim off the ()s
                datatypeFieldBuilder.setLengthLimit(Long.valueOf(lengthTxt));
            }
        }
    }

    private void checkForGeneratedPK(DesignerDtoRdbmsCdtField cdtField, StringBuilder buf) {
        // A primary key gets @Id, adding @GeneratedValue when generated. A generated non-key
        // column gets only @GeneratedValue. Each emitted prefix ends with a space before the
        // @Column part.
        if (cdtField.isPrimaryKey()) {
            if (cdtField.isGenerated()) {
                buf.append("@Id @GeneratedValue");
            } else {
                buf.append("@Id");
            }
            buf.append(' ');
        } else if (cdtField.isGenerated()) {
            buf.append("@GeneratedValue").append(' ');
        }
    }

    private void createColumnDefinition(DatatypeFieldBuilder datatypeFieldBuilder, DesignerDtoRdbmsCdtField cdtField, StringBuilder buf) {
        buf.append(COLUMN_START_BRACKET).append(cdtField.getColumnName());
        // The column type name is upper-cased and trimmed, so " varchar(50)" becomes VARCHAR(50).
        // A non-nullable column also marks the field as not nillable on the builder, besides
        // adding nullable=false.
        buf.append(COLUMN_DEF_CONSTRAINT_PREFIX).append(cdtField.getColumnTypeName().toUpperCase().trim()).append('"');
        if (!cdtField.isNullable()) {
            buf.append(NULLABLE_CONSTRAINT);
            datatypeFieldBuilder.setNillable(false);
        }
        if (cdtField.isUnique()) {
            buf.append(UNIQUE_CONSTRAINT);
        }
        buf.append(")");
    }

    private void checkForFK(DesignerDtoRdbmsCdtField cdtField, StringBuilder buf) {
        DesignerDtoRdbmsForeignKey foreignKey = cdtField.getForeignKey();
        if (foreignKey != null) {
            // Appends a join column naming the column returned by the foreign key, for example
            // @JoinColumn(name="customer_id").
            buf.append(JOIN_COLUMN_CONSTRAINT_PREFIX).append(foreignKey.getColumnName()).append(JOIN_COLUMN_CLOSE);
        }
    }
}
