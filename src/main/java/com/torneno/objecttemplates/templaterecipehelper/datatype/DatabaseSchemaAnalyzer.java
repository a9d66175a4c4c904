/*
 * Reads a database table or view's column metadata and turns it into template field descriptors.
 * analyzeRecordType splits the record source id into a table name and a data source key, and loads
 * that table's metadata through the data source's metadata reader. It converts the metadata into a
 * CDT design DTO, writes the table name into the caller's metadata map, and then matches each
 * record field to its column. analyzeDataTypeFields builds fields from the columns alone, without
 * a record type. Both builders pass every field through the same constraint serializer and move
 * the primary key field to the front of the result.
 */
package com.torneno.objecttemplates.templaterecipehelper.datatype;

import com.torneno.common.util.FormBuilderPrettyPrintUtil;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.AppianTypeResolver;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.data.DatatypeField.DatatypeFieldBuilder;
import com.torneno.objecttemplates.data.RelationshipTemplateFieldType;
import com.torneno.objecttemplates.data.TemplateFieldType;
import com.torneno.objecttemplates.data.TemplateRelationship;
import com.torneno.objecttemplates.data.TemplateRelationshipType;
import com.torneno.rdbms.cdtgeneration.DatabaseMetadataReader;
import com.torneno.rdbms.cdtgeneration.DatabaseObjectConfig;
import com.torneno.rdbms.cdtgeneration.RdbmsCdtDtoConverter;
import com.torneno.rdbms.datasource.DataSourceService;
import com.torneno.rdbms.datasource.DatabaseTypeUtils;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordTypeFacade;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.type.cdt.DesignerDtoRdbmsCdt;
import com.torneno.type.cdt.DesignerDtoRdbmsCdtField;
import com.torneno.type.cdt.DesignerDtoRdbmsForeignKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class DatabaseSchemaAnalyzer extends AbstractRecordTypeAnalyzer<ReadOnlyRecordSource> {

  private static final Logger LOG = LoggerFactory.getLogger(DatabaseSchemaAnalyzer.class);

  private static final String COLUMN_START_BRACKET = "@Column(name=\"";
  private static final String COLUMN_DEF_CONSTRAINT_PREFIX = "\", columnDefinition=\"";
  private static final String NULLABLE_CONSTRAINT = ", nullable=false";
  private static final String UNIQUE_CONSTRAINT = ", unique=true";
  private static final String JOIN_COLUMN_CONSTRAINT_PREFIX = " @JoinColumn(name=\"";
  private static final String JOIN_COLUMN_CLOSE = "\")";
  /**
   * Matches a parenthesised run of digits such as "(255)" in "varchar(255)"; "decimal(10,2)" has
   * no such run, so it never matches.
   */
  private static final Pattern VARCHAR_SIZE_PATTERN = Pattern.compile("\\(\\d+\\)");

  private final DataSourceService dataSourceService;
  private final RdbmsCdtDtoConverter rdbmsCdtDtoConverter;

  public DatabaseSchemaAnalyzer(DataSourceService dataSourceService,
      RdbmsCdtDtoConverter rdbmsCdtDtoConverter, RecordTypeFacade recordTypeFacade) {
    super(recordTypeFacade);
    this.dataSourceService = dataSourceService;
    this.rdbmsCdtDtoConverter = rdbmsCdtDtoConverter;
  }

  @Override
  public Collection<DatatypeField> analyzeRecordType(
      ReadOnlyRecordSource recordSourceCfg, ReadOnlyRecordTypeDefinition recordType,
      Map<String,Object> metaDataMap)
      throws DesignObjectMetadataHelperException {

    // The source uuid is read as "table@dataSourceKey", e.g. "ORDERS@salesDs" gives table ORDERS
    // and key salesDs; without an "@" the index 1 lookup throws ArrayIndexOutOfBoundsException,
    // and parts after a second "@" are ignored.
    String tableOrViewName = recordSourceCfg.getSourceUuid().split("@")[0];
    String dataSourceKey = recordSourceCfg.getSourceUuid().split("@")[1];
    // Analyze the physical table or view
    DesignerDtoRdbmsCdt designerDtoRdbmsCdt = analyzeTableOrView(dataSourceKey, tableOrViewName);

    // Record the type namespace and table name in the metadata
    metaDataMap.put("typeNamespace", metaDataMap.get("namespace"));
    // typeNamespace copies whatever the map holds under "namespace"; callers read tableName back
    // from the same map after this returns.
    metaDataMap.put("tableName", tableOrViewName);

    // The result follows the record type's fields, so columns that no record field maps to do not
    // appear.
    return analyzeRecordTypeFields(designerDtoRdbmsCdt, recordType);
  }

  private DesignerDtoRdbmsCdt analyzeTableOrView(String dataSourceKey, String tableOrView)
      throws DesignObjectMetadataHelperException {
    // Any AppianException from the reader lookup, the schema lookup or the conversion is rethrown
    // as one metadata error that names the table and the data source key.
    try {
      DatabaseMetadataReader databaseMetadataReader = dataSourceService
          .getDatabaseMetadataReader(dataSourceKey);

      DatabaseObjectConfig databaseObjectConfig = databaseMetadataReader
          .getTableOrViewMetadata(getDatabaseSchema(dataSourceKey), tableOrView);

      return (DesignerDtoRdbmsCdt) rdbmsCdtDtoConverter.convert(databaseObjectConfig);

    } catch (AppianException error) {
      throw new DesignObjectMetadataHelperException(
          ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR,
          getClass().getSimpleName()
              + " failed to analyze the '" + tableOrView
              + "' table/view in the database schema '" + dataSourceKey + "': " + error.getMessage(),
          error);
    }
  }

  /**
   * Public so the schema can be looked up on its own; analyzeTableOrView calls it inside its try
   * block, so a failure here becomes the wrapped metadata error.
   */
  public String getDatabaseSchema(String dataSourceKey) throws AppianException {
    return DatabaseTypeUtils.getDefaultSchemaForDataSource(dataSourceKey);
  }

  public Collection<DatatypeField> analyzeDataTypeFields(DesignerDtoRdbmsCdt designerDtoRdbmsCdt) {
    List<DesignerDtoRdbmsCdtField> dtoRdbmsCdtFields = designerDtoRdbmsCdt.getFields();
    // A null or empty column list gives an empty result, because CollectionUtils.isEmpty accepts
    // null.
    if (CollectionUtils.isEmpty(dtoRdbmsCdtFields)) {
      return Collections.emptyList();
    }

    List<DatatypeField> datatypeFields = new ArrayList<>(dtoRdbmsCdtFields.size());
    // Holds the primary key builder until the loop ends; if several columns are flagged as primary
    // key, only the last one seen is kept.
    DatatypeFieldBuilder pkFieldBuilder = null;
    boolean foundTextField = false;

    for(DesignerDtoRdbmsCdtField dataTypeField : dtoRdbmsCdtFields) {
      TemplateFieldType typeMetadata = resolveDataTypeFieldType(dataTypeField);
      String fieldName = dataTypeField.getFieldName();

      // Flag and remember the first non-PK text field to use as the display field
      boolean isDisplayField = false;
      // Only the first non-key column whose resolved xsd type is xsd:string becomes the display
      // field; unlike analyzeRecordTypeFields, no fallback to the key column applies here when no
      // text column exists.
      if (!foundTextField && !dataTypeField.isPrimaryKey() && "xsd:string".equals(typeMetadata.getXsdType())) {
        foundTextField = true;
        isDisplayField = true;
      }

      DatatypeFieldBuilder datatypeFieldBuilder = new DatatypeFieldBuilder()
          .setName(fieldName)
          .setFriendlyName(FormBuilderPrettyPrintUtil.prettyPrint(fieldName))
          .setIsPrimaryKey(dataTypeField.isPrimaryKey())
          .setIsGenerated(dataTypeField.isGenerated())
          .setType(typeMetadata)
          .setIsDisplayField(isDisplayField)
          .setAuditFieldType(AuditRecordFieldHelper
              .getAuditFieldType(fieldName, typeMetadata.getQualifiedTypeName()));

      // Runs after the builder is filled because it also sets the length limit and nillable on the
      // same builder.
      resolveFieldConstraints(datatypeFieldBuilder, dataTypeField);

      if(dataTypeField.isPrimaryKey()) {
        // We have to put the PK field at the front of the fields, but we don't know if we will know all the fields have been parsed
        pkFieldBuilder = datatypeFieldBuilder;
      } else {
        datatypeFields.add(datatypeFieldBuilder.build());
      }
    }

    // Inserting at index 0 after the loop puts the key first and keeps column order for the rest,
    // e.g. columns NAME, ID(pk), AGE give ID, NAME, AGE.
    if(pkFieldBuilder != null) {
      // We can put in the PK now
      datatypeFields.add(0, pkFieldBuilder.build());
    }

    return datatypeFields;
  }

  private TemplateFieldType resolveDataTypeFieldType(DesignerDtoRdbmsCdtField dataTypeField) {
    Type<?> dataTypeFieldType = Type.getType(dataTypeField.getFieldAppianType());
    TemplateFieldType fieldType = AppianTypeResolver.resolveAppianType(dataTypeFieldType.getQNameAsString());
    if (fieldType == null) {
      LOG.warn("Template Engine Helper does not support the Appian type {}",
          dataTypeFieldType.getQNameAsString());
      // An unsupported Appian type is logged and replaced by the type resolved from the Type with
      // id 3, so one unknown column does not stop the analysis.
      fieldType = AppianTypeResolver.resolveAppianType(Type.getType(Integer.valueOf(3)).getQNameAsString()); // fall back to a default type
    }
    return fieldType;
  }

  public Collection<DatatypeField> analyzeRecordTypeFields(
      DesignerDtoRdbmsCdt designerDtoRdbmsCdt, ReadOnlyRecordTypeDefinition recordType)
      throws DesignObjectMetadataHelperException {

    List<DatatypeField> datatypeFields = new ArrayList<>();

    // Map of column name -> DesignerDtoRdbmsCdtField
    Map<String, DesignerDtoRdbmsCdtField> fieldNameToCdtField = new HashMap<>(
        designerDtoRdbmsCdt.getFields().size());
    // Columns are keyed by their database column name, which is what record fields store as their
    // source field name; a duplicate column name keeps the last field.
    designerDtoRdbmsCdt.getFields().forEach(field -> fieldNameToCdtField.put(field.getColumnName(), field));

    List<ReadOnlyRecordRelationship> recordRelationshipCfgs = recordType.getRecordRelationshipCfgsReadOnly();
    boolean foundTextField = false;
    DatatypeFieldBuilder pkFieldBuilder = null;
    for (ReadOnlyRecordSourceField recordField : recordType.getRecordFieldsReadOnly()) {
      // Record fields without a source column are skipped.
      if (Strings.isNullOrEmpty(recordField.getSourceFieldName())) {
        continue; // fields without a source column are skipped
      }

      DesignerDtoRdbmsCdtField cdtField = fieldNameToCdtField.get(recordField.getSourceFieldName());

      // A mapped record field whose column no longer exists fails the whole analysis instead of
      // producing a partial list.
      if (null == cdtField) {
        throw new DesignObjectMetadataHelperException(
            ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR,
            "Record type is out of sync with the database table at sourceFieldName=" + recordField.getSourceFieldName());
      }

      // Type resolution uses the record field and the relationship configs, so relationship fields
      // can resolve to a relationship template type.
      TemplateFieldType typeMetadata = resolveRecordFieldType(recordField, recordRelationshipCfgs);

      boolean isDisplayField = false;
      if (!recordField.getIsRecordId() && !foundTextField  && "xsd:string".equals(typeMetadata.getXsdType())) {
        foundTextField = true;
        isDisplayField = true;
      }

      // A many-to-one relationship field takes the relationship name as its field name; every
      // other field keeps the record field name.
      String fieldName = Optional.ofNullable(getRelationshipName(typeMetadata))
                                 .orElseGet(recordField::getFieldName);

      // The generated flag comes from the column definition or, for the record id only, from an id
      // generator on the record source.
      boolean isGenerated = hasAutoIncrementSequence(recordType, cdtField,
                                                     recordField.getIsRecordId());

      DatatypeFieldBuilder datatypeFieldBuilder = new DatatypeFieldBuilder()
          .setName(fieldName)
          .setFriendlyName(FormBuilderPrettyPrintUtil.prettyPrint(fieldName))
          .setDisplayName(recordField.getDisplayName())
          .setIsPrimaryKey(recordField.getIsRecordId())
          .setIsGenerated(isGenerated)
          .setType(typeMetadata)
          .setSubType(recordField.getSubType().value())
          .setUuid(recordField.getUuid())
          .setIsDisplayField(isDisplayField)
          .setAuditFieldType(AuditRecordFieldHelper
              .getAuditFieldType(fieldName, typeMetadata.getQualifiedTypeName()));

      // Constraints come from the database column, not the record field, so the nullability and
      // length reflect the table.
      resolveFieldConstraints(datatypeFieldBuilder, cdtField);

      if(recordField.getIsRecordId()) {
        // We have to put the PK field at the front of the fields, but we don't know if we will know all the fields have been parsed
        pkFieldBuilder = datatypeFieldBuilder;
      } else {
        datatypeFields.add(datatypeFieldBuilder.build());
      }
    }

    if(pkFieldBuilder != null) {
      // The recordIdField is the display field only if no text field was found
      pkFieldBuilder.setIsDisplayField(!foundTextField);

      // We can put in the PK now
      datatypeFields.add(0, pkFieldBuilder.build());
    }

    return datatypeFields;
  }

  /**
   * Determines if the field is generated either by
   *  - Database column definition that is generated.
   *  - Record id generator present on the record source of the recordIdField.
   *
   * @param recordType containing the recordIdField
   * @param cdtField CDT design dto corresponding to the field
   * @param isRecordId if the field is marked as the recordIdField
   * @return if the field is generated or not
   */
  private boolean hasAutoIncrementSequence(ReadOnlyRecordTypeDefinition recordType, DesignerDtoRdbmsCdtField cdtField, boolean isRecordId) {
    if(cdtField.isGenerated()) {
      return true;
    }

    // Non-id columns that are not generated in the database are never treated as generated.
    if (!isRecordId) {
      return false;
    }

    ReadOnlyRecordSource recordSourceCfg = recordType.getReadOnlyRecordSource();

    // A missing record source or a blank generator uuid counts as not generated.
    return recordSourceCfg != null && StringUtils.isNotBlank(recordSourceCfg.getRecordIdGeneratorUuid());
  }

  private String getRelationshipName(TemplateFieldType type) {
    if(type instanceof RelationshipTemplateFieldType) {
      TemplateRelationship relationship = ((RelationshipTemplateFieldType) type).getRelationship();

      // A name is returned only when the relationship is present, is many-to-one, and the type's
      // qualified name differs from the QName of the Type with id 4; otherwise null lets the
      // caller fall back to the record field name.
      if(relationship != null &&
          !Type.getType(Integer.valueOf(4)).getQName().equals(type.getQualifiedTypeName()) &&
          relationship.getRelationshipType() == TemplateRelationshipType.MANY_TO_ONE) {
        return relationship.getRelationshipName();
      }
    }
    return null;
  }

  private void resolveFieldConstraints(DatatypeFieldBuilder datatypeFieldBuilder, DesignerDtoRdbmsCdtField cdtField) {
    StringBuilder buf = new StringBuilder();

    // Text columns can have lengths pulled from the column type, e.g. VARCHAR(n)
    determineTextLengthLimit(datatypeFieldBuilder, cdtField);

    // Serialize the constraints (if any)
    checkForGeneratedPK(cdtField, buf);
    createColumnDefinition(datatypeFieldBuilder, cdtField, buf);
    checkForFK(cdtField, buf);
    datatypeFieldBuilder.setConstraints(buf.toString());
  }

  private void determineTextLengthLimit(DatatypeFieldBuilder datatypeFieldBuilder, DesignerDtoRdbmsCdtField cdtField) {
    // Only fields whose Appian type id is 3 or 103 get a limit; "varchar(255)" matches "(255)",
    // the parentheses are stripped, and the limit becomes 255, while a type with no parenthesised
    // digits leaves the limit unset.
    if(cdtField.getFieldAppianType().longValue() == 3L || cdtField.getFieldAppianType().longValue() == 103L) {
      Matcher m = VARCHAR_SIZE_PATTERN.matcher(cdtField.getColumnTypeName());

      if(m.find()) {
        String lengthTxt = m.group(0);

        // Remove the surrounding parentheses
        lengthTxt = lengthTxt.substring(1, lengthTxt.length() - 1);

        // A digit run longer than a long can hold makes Long.valueOf throw NumberFormatException.
        datatypeFieldBuilder.setLengthLimit(Long.valueOf(lengthTxt));
      }
    }
  }

  private void checkForGeneratedPK(DesignerDtoRdbmsCdtField cdtField, StringBuilder buf) {
    if (cdtField.isPrimaryKey()) {
      if( cdtField.isGenerated()) {
        buf.append("@Id @GeneratedValue");
      } else {
        buf.append("@Id");
      }
      // The trailing space separates the id markers from the @Column part that follows.
      buf.append(' ');
    } else if (cdtField.isGenerated()) {
      buf.append("@GeneratedValue").append(' ');
    }
  }

  private void createColumnDefinition(DatatypeFieldBuilder datatypeFieldBuilder, DesignerDtoRdbmsCdtField cdtField,
      StringBuilder buf) {
    buf.append(COLUMN_START_BRACKET).append(cdtField.getColumnName());
    // The column type is uppercased and trimmed, so "varchar(50) " is written as VARCHAR(50).
    buf.append(COLUMN_DEF_CONSTRAINT_PREFIX).append(cdtField.getColumnTypeName().toUpperCase().trim()).append('"');
    if (!cdtField.isNullable()) {
      buf.append(NULLABLE_CONSTRAINT);
      // nillable is only ever set to false here; nullable columns leave the builder's own default.
      datatypeFieldBuilder.setNillable(false);
    }
    if (cdtField.isUnique()) {
      buf.append(UNIQUE_CONSTRAINT);
    }
    buf.append(")");
  }

  private void checkForFK(DesignerDtoRdbmsCdtField cdtField, StringBuilder buf) {
    DesignerDtoRdbmsForeignKey foreignKey = cdtField.getForeignKey();
    if ( foreignKey != null) {
      // The join prefix begins with a space because the column definition ends in ")" with no
      // separator, e.g. ... nullable=false) @JoinColumn(name="CUSTOMER_ID").
      buf.append(JOIN_COLUMN_CONSTRAINT_PREFIX).append(foreignKey.getColumnName())
          .append(JOIN_COLUMN_CLOSE);
    }
  }
}
