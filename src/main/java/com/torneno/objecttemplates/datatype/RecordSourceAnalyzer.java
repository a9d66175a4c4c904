/*
 * Converts a record type's source fields into a list of datatype field descriptions.
 * analyzeRecordType writes the qualified type name into the metadata map and then calls
 * analyzeRecordTypeFields. That method walks the non-record-id fields and resolves each field's
 * type metadata, through the extended data type provider for custom fields or through
 * AppianTypeResolver for the rest. It marks the first string-typed field as the display field and
 * attaches column constraints. Finally it puts a separately built primary-key field at the front
 * of the list. When a type cannot be resolved, a warning is logged and the type resolved from
 * Type.getType(3) is used instead.
 */
package com.torneno.objecttemplates.datatype;

import com.torneno.common.util.FormBuilderPrettyPrintUtil;
import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.core.AppianTypeResolver;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.data.TemplateAppianType;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.sources.RecordSourceField;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.type.ExtendedDataTypeProvider;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordSourceAnalyzer implements RecordTypeAnalyzer<String> {

  private static final Logger LOG = LoggerFactory.getLogger(RecordSourceAnalyzer.class);

  private static final String ONE_TO_MANY_CONSTRAINT = "@OneToMany(cascade=CascadeType.ALL, indexed=false)";
  private static final String ONE_TO_ONE_CONSTRAINT = "@OneToOne(cascade=CascadeType.ALL)";
  private static final String SIZE_CONSTRAINT_PREFIX = "@Column(length=";
  private static final String COLUMN_CLOSE_BRACKET = ")";

  /**
   * Used only for fields flagged as custom, to look up their datatype by qualified name.
   */
  private final ExtendedDataTypeProvider extendedDataTypeProvider;

  public RecordSourceAnalyzer(ExtendedDataTypeProvider extendedDataTypeProvider) {
    this.extendedDataTypeProvider = extendedDataTypeProvider;
  }

  @Override
  public Collection<DatatypeField> analyzeRecordType(String datatypeName, RecordTypeDefinition recordType, Map<String, Object> metaDataMap)
      throws DesignObjectMetadataHelperException
  {
    // Joins the map's "namespace" entry and the datatype name with a colon, e.g. "urn:x" and
    // "Order" give "urn:x:Order". If the map has no "namespace" entry, string concatenation
    // produces "null:Order".
    metaDataMap.put(TYPE_NAMESPACE_KEY, metaDataMap.get("namespace") + ":" + datatypeName);
    return analyzeRecordTypeFields(recordType);
  }

  public Collection<DatatypeField> analyzeRecordTypeFields(RecordTypeDefinition recordType) {
    RecordSourceField pkField = recordType.getRecordIdSourceField();
    List<DatatypeField> datatypeFields = new ArrayList<>();
    boolean foundTextField = false;

    for (RecordSourceField recordSourceField : recordType.getRecordFields()) {
      // The record-id field is skipped here because createDatatypePK builds it with its own
      // nillable and @Id settings, and it is inserted at index 0 after the loop.
      if (recordSourceField.equals(pkField)) {
        continue;
      }
      String fieldType = recordSourceField.getType();

      TemplateAppianType appianTypeMetadata;

      if (recordSourceField.getIsCustomField()) {
        appianTypeMetadata = getDatatypeMetadata(fieldType);
      } else {
        appianTypeMetadata = getAppianTypeMetadata(fieldType);
      }
      boolean isDisplayField = false;
      // Only the first field whose resolved XSD type is xsd:string becomes the display field.
      // foundTextField is later passed to createDatatypePK, which makes the key the display field
      // when no such field was found.
      if (!foundTextField && "xsd:string".equals(appianTypeMetadata.getXsdType())) {
        foundTextField = true;
        isDisplayField = true;
      }
      String fieldName = recordSourceField.getFieldName();

      DatatypeField.DatatypeFieldBuilder datatypeFieldBuilder = new DatatypeField.DatatypeFieldBuilder()
          .setName(fieldName)
          .setFriendlyName(FormBuilderPrettyPrintUtil.prettyPrint(fieldName))
          .setIsPrimaryKey(recordSourceField.getIsRecordId())
          .setIsGenerated(isAutoGenerationPK(appianTypeMetadata))
          .setType(appianTypeMetadata)
          .setUuid(recordSourceField.getUuid())
          .setIsDisplayField(isDisplayField);

      // Must run before build(), because it may set constraints and a length limit on the builder.
      resolveFieldConstraints(datatypeFieldBuilder, recordSourceField, appianTypeMetadata);

      datatypeFields.add(datatypeFieldBuilder.build());
    }

    // The key field is built after the loop because its display flag depends on foundTextField. It
    // is inserted at index 0 so it comes first, wherever it appears in getRecordFields.
    DatatypeField datatypeFieldPK = createDatatypePK(pkField, foundTextField);
    datatypeFields.add(0, datatypeFieldPK);

    return datatypeFields;
  }

  private DatatypeField createDatatypePK(RecordSourceField pkField, boolean foundTextField) {
    TemplateAppianType appianTypeMetadata = getAppianTypeMetadata(pkField.getType());
    boolean isGenerated = isAutoGenerationPK(appianTypeMetadata);

    return new DatatypeField.DatatypeFieldBuilder()
        .setName(pkField.getFieldName())
        .setFriendlyName(FormBuilderPrettyPrintUtil.prettyPrint(pkField.getFieldName()))
        .setType(appianTypeMetadata)
        .setUuid(pkField.getUuid())
        .setNillable(false)
        .setIsPrimaryKey(true)
        .setIsGenerated(isGenerated)
        .setConstraints(isGenerated ? PK_GENERATED_CONSTRAINT : PK_CONSTRAINT)
        .setIsDisplayField(!foundTextField)
        .build();
  }

  /**
   * When the resolver returns null for an unsupported type, the method logs a warning and
   * substitutes the resolution of Type.getType(3)'s qualified name.
   */
  private TemplateAppianType getAppianTypeMetadata(String fieldType) {
    TemplateAppianType appianTypeMetadata = AppianTypeResolver.resolveAppianType(fieldType);
    if (appianTypeMetadata == null) {
      LOG.warn("Template Engine Helper does not support the Appian type {}", fieldType);
      appianTypeMetadata = AppianTypeResolver.resolveAppianType(Type.getType(Integer.valueOf(3)).getQNameAsString());
    }
    return appianTypeMetadata;
  }

  private boolean isAutoGenerationPK(TemplateAppianType appianTypeMetadata) {
    // Returns true only when the resolved type's qualified name equals that of Type.getType(1) or
    // Type.getType(2).
    String fieldType = appianTypeMetadata.getType();
    return Type.getType(Integer.valueOf(1)).getQNameAsString().equals(fieldType)
        || Type.getType(Integer.valueOf(2)).getQNameAsString().equals(fieldType);
  }

  private TemplateAppianType getDatatypeMetadata(String fieldType) {
    // QName.valueOf parses "{namespace}local" or a bare local name. The provider's result decides
    // between the fallback type and a TemplateAppianType built from the field type string and the
    // datatype's namespace.
    Datatype referencedDatatype = extendedDataTypeProvider.getTypeByQualifiedName(QName.valueOf(fieldType));
    TemplateAppianType appianTypeMetadata;
    if (referencedDatatype == null) {
      LOG.warn("Cannot find a type with the name {}.", fieldType);
      appianTypeMetadata = AppianTypeResolver.resolveAppianType(Type.getType(Integer.valueOf(3)).getQNameAsString());
    } else {
      appianTypeMetadata =
          new TemplateAppianType(fieldType, referencedDatatype.getNamespace(), false);
    }
    return appianTypeMetadata;
  }

  /**
   * Resolves the column constraints of a field: relationship annotations for custom types,
   * a length constraint for fields with a positive size.
   *
   * @param datatypeFieldBuilder The field builder used for creating a DatatypeField
   * @param recordSourceField The record source field constraints should be resolved for.
   * @param appianTypeMetadata This can include results of custom types also.
   */
  private void resolveFieldConstraints(
      DatatypeField.DatatypeFieldBuilder datatypeFieldBuilder,
      RecordSourceField recordSourceField,
      TemplateAppianType appianTypeMetadata) {
    StringBuilder buf = new StringBuilder();

    if (recordSourceField.getIsCustomField()) {
      // A custom field that holds an array maps to a one-to-many relationship; a single value maps
      // to one-to-one. Neither case gets a length constraint.
      if (appianTypeMetadata.isArray()) {
        buf.append(ONE_TO_MANY_CONSTRAINT);
      } else {
        buf.append(ONE_TO_ONE_CONSTRAINT);
      }
    } else {
      Long fieldSize = recordSourceField.getSize();
      // A null size or a size of zero or less adds nothing. For example, size 255 yields
      // "@Column(length=255)" and a length limit of 255.
      if (fieldSize != null && fieldSize > 0) {
        buf.append(SIZE_CONSTRAINT_PREFIX).append(fieldSize).append(COLUMN_CLOSE_BRACKET);
        datatypeFieldBuilder.setLengthLimit(fieldSize);
      }
    }

    // When nothing was appended, the builder's constraints are left untouched instead of being set
    // to an empty string.
    final String fieldConstraints = buf.toString().trim();
    if (StringUtils.isNotEmpty(fieldConstraints)) {
      datatypeFieldBuilder.setConstraints(fieldConstraints);
    }
  }

}
