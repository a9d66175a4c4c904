package com.torneno.objecttemplates.templaterecipehelper.targetobject;

import com.torneno.common.strings.AppianStringUtil;
import com.torneno.core.data.RecordField;
import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.fn.text.ResourceFromBundleAppianInternal;
import com.torneno.core.expr.portable.Type;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.objecttemplates.request.TemplateTargetObject;
import com.torneno.objecttemplates.templaterecipehelper.datatype.AbstractRecordTypeAnalyzer;
import com.torneno.objecttemplates.templaterecipehelper.util.RecordRelationshipActionColumnsHelper;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.relatedrecords.RelationshipType;
import com.torneno.record.relatedrecords.UpdateBehavior;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeFacade;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.services.spring.ServiceContextProvider;
import com.google.common.annotations.VisibleForTesting;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/** Powers Object Actions for Record Types with One To Many relationships. */
public class RecordRelationshipActionHelper {

  private static final Logger LOG = Logger.getLogger(RecordRelationshipActionHelper.class);

  /**
   * This key holds the generated grid expression in each relationship's metadata map.
   */
  @VisibleForTesting
  public static final String RELATED_RECORD_GRID_EXPRESSION_KEY = "relatedRecordGridExpression";

  private static final String INDENT = "  ";
  /**
   * FOUR_INDENTS is 8 spaces and SIX_INDENTS is 12, matching the nesting depth of the grid
   * template where the generated parts are inserted.
   */
  private static final String FOUR_INDENTS = INDENT.repeat(4);
  private static final String SIX_INDENTS = INDENT.repeat(6);

  private static final String BOOLEAN_TYPE_QNAME_STRING = Type.BOOLEAN.getQNameAsString();
  private static final String INTEGER_TYPE_QNAME_STRING = Type.INTEGER.getQNameAsString();
  private static final String DOUBLE_TYPE_QNAME_STRING = Type.DOUBLE.getQNameAsString();
  private static final String DATE_TYPE_QNAME_STRING = Type.DATE.getQNameAsString();
  private static final String DATETIME_TYPE_QNAME_STRING = Type.TIMESTAMP.getQNameAsString();
  private static final String USER_TYPE_QNAME_STRING = Type.USERNAME.getQNameAsString();
  private static final String GROUP_TYPE_QNAME_STRING = Type.GROUP.getQNameAsString();
  private static final String DOCUMENT_TYPE_QNAME_STRING = Type.DOCUMENT.getQNameAsString();
  private static final String USER_OR_GROUP_TYPE_QNAME_STRING =
      Type.USER_OR_GROUP.getQNameAsString();

  // Info about audit fields (create/update).
  public static final String TARGET_RECORD_PK_UUID_KEY = "targetRecordPkFieldUuid";
  /**
   * This key holds the audit field info maps from RecordRelationshipActionColumnsHelper for each
   * relationship.
   */
  public static final String AUDIT_FIELD_INFO_MAPS_KEY = "auditFieldInfoMaps";
  public static final String HAS_CREATE_AND_UPDATE_AUDIT_FIELDS_KEY =
      "hasCreateAndUpdateAuditFields";
  public static final String AUDIT_FIELD_TYPE_KEY = "auditFieldType";

  private static final String RESOURCE_BUNDLE =
      "com.appian.objecttemplates.recipeservicev1.resources";
  // i18n keys:
  public static final String DROPDOWN_PLACEHOLDER_RESOURCE_KEY =
      "recordActionTemplateRecipe.object.interface.dropdown.placeholderLabel";
  public static final String RECORD_PICKER_PLACEHOLDER_RESOURCE_KEY =
      "recordActionTemplateRecipe.object.interface.recordPicker.placeholderLabel";
  public static final String RELATED_GRID_INSTRUCTIONS_RESOURCE_KEY =
      "recordActionTemplateRecipe.create.object.interface.relatedGrid.instructions";
  public static final String RELATED_GRID_CHECKBOX_A11Y_TEXT_RESOURCE_KEY =
      "recordActionTemplateRecipe.create.object.interface.relatedGrid.checkboxA11yText";
  public static final String RELATED_GRID_REMOVE_ROW_ALT_TEXT_RESOURCE_KEY =
      "recordActionTemplateRecipe.create.object.interface.relatedGrid.removeRowAltText";
  public static final String RELATED_GRID_ADD_ROW_LINK_LABEL_KEY =
      "recordActionTemplateRecipe.create.object.interface.relatedGrid.addRowLinkLabel";
  public static final String DOCUMENT_FIELD_TEXT_RESOURCE_KEY =
      "recordActionTemplateRecipe.object.interface.document.label";

  // Dependencies:
  private final FeatureToggleClient featureToggleClient;
  private final ServiceContextProvider serviceContextProvider;
  private final RecordTypeFacade recordTypeFacade;
  private final RecordDataReadService recordDataReadService;

  public RecordRelationshipActionHelper(
      FeatureToggleClient featureToggleClient,
      ServiceContextProvider serviceContextProvider,
      RecordTypeFacade recordTypeFacade,
      RecordDataReadService recordDataReadService) {
    this.featureToggleClient = featureToggleClient;
    this.serviceContextProvider = serviceContextProvider;
    this.recordTypeFacade = recordTypeFacade;
    this.recordDataReadService = recordDataReadService;
  }

  // Updates templateTargetObjectBuilder relationships with data used to generate record actions
  // for One To Many relationships.
  void resolveRelationshipsData(
      SupportsReadOnlyReplicatedRecordType recordType,
      TemplateTargetObject.TemplateTargetObjectBuilder templateTargetObjectBuilder,
      boolean isUpdateActionSelected,
      String recordTypeNameWithoutPrefix) {
    // Feature is turned off, so don't generate record actions for One To Many relationships.
    if (!featureToggleClient.isFeatureEnabled(
        "ae.records-and-persistence.relatedRecordGridsInRecordActions")) {
      return;
    }

    ReadOnlyRecordEventsCfg recordEventsCfg = recordType.getRecordEventsCfgReadOnly();
    // Without a record events config, no relationship is excluded as an event or subscriber
    // relationship.
    Optional<String> eventRelationshipUuid =
        recordEventsCfg == null
            ? Optional.empty()
            : Optional.ofNullable(recordEventsCfg.getEventRelationshipUuid());
    Optional<String> subscriberRelationshipUuid =
        recordEventsCfg == null
            ? Optional.empty()
            : Optional.ofNullable(recordEventsCfg.getSubscriberRelationshipUuid());

    // Map each target record type of a relationship to one of the component types (dropdown or
    // picker).
    // We then use this map to determine what component to generate as needed each relationship:
    Map<String, RecordRelationshipComponentType> manyToOneComponentTypeMap = new HashMap<>();
    // The map is keyed by target record type uuid. The first many-to-one relationship to a target
    // decides its component type, and later relationships to the same target reuse it.
    recordType.getRecordRelationshipCfgsReadOnly().stream()
        .filter(
            relationship -> RelationshipType.MANY_TO_ONE.equals(relationship.getRelationshipType()))
        .forEach(
            manyToOneRelationship ->
                manyToOneComponentTypeMap.computeIfAbsent(
                    manyToOneRelationship.getTargetRecordTypeUuid(),
                    k ->
                        RecordRelationshipComponentType.getRelatedRecordComponentType(
                            manyToOneRelationship, recordTypeFacade, recordDataReadService)));

    // Get the One To Many relationships:
    List<ReadOnlyRecordRelationship> oneToManyRelationships =
        recordType.getRecordRelationshipCfgsReadOnly().stream()
            .filter(
                relationship ->
                    RelationshipType.ONE_TO_MANY.equals(relationship.getRelationshipType()))
            // Only relationships with "Cascading" update behavior are included:
            .filter(
                relationship -> UpdateBehavior.CASCADING.equals(relationship.getUpdateBehavior()))
            // Exclude the relationships used for sending or receiving record events:
            .filter(
                relationship ->
                    eventRelationshipUuid
                        .map(eventRelUuid -> !eventRelUuid.equals(relationship.getUuid()))
                        .orElse(true)
                        && subscriberRelationshipUuid
                            .map(
                                subscriberRelUuid ->
                                    !subscriberRelUuid.equals(relationship.getUuid()))
                            .orElse(true))
            .toList();

    // An index loop is used so the last relationship can be detected for isLast.
    for (int i = 0; i < oneToManyRelationships.size(); i++) {
      final ReadOnlyRecordRelationship relationship = oneToManyRelationships.get(i);
      final SupportsReadOnlyReplicatedRecordType targetRecordType;
      // A target record type that cannot be read skips only this relationship; the rest are still
      // processed.
      try {
        targetRecordType =
            recordTypeFacade
                .getRecordTypeByUuid_readOnly(relationship.getTargetRecordTypeUuid())
                .getDefinition();
      } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
        // Access failures are logged only at debug level, and the relationship is left out without
        // any visible message.
        LOG.debug(
            "When generating record action(s), relationship %s will not be included because the user does not have access to the target record type."
                .formatted(relationship.getUuid()),
            e);
        continue;
      }

      final RecordRelationshipActionColumnsHelper relationshipActionColumnsHelper =
          new RecordRelationshipActionColumnsHelper(targetRecordType, relationship);

      final List<ReadOnlyRecordSourceField> sourceFieldsForColumns =
          relationshipActionColumnsHelper.getSourceFieldsForColumns();
      final List<Map<String, String>> auditFieldInfoMaps =
          relationshipActionColumnsHelper.getAuditFieldInfoMaps();
      final ReadOnlyRecordSourceField pkField =
          relationshipActionColumnsHelper.getPkField();
      final boolean hasCreateAndUpdateAuditFields =
          relationshipActionColumnsHelper.hasCreateAndUpdateAuditFields();
      // This is true only for the final entry of the filtered list, whether or not earlier entries
      // were skipped.
      final boolean isLast = i == oneToManyRelationships.size() - 1;
      final String gridExpression =
          getRelatedRecordGridExpression(
              recordType,
              relationship,
              targetRecordType,
              isUpdateActionSelected,
              sourceFieldsForColumns,
              recordTypeNameWithoutPrefix,
              manyToOneComponentTypeMap,
              isLast);
      // Map.of rejects null keys and values, so a missing primary key field is stored as "". The
      // uuid, name and target uuid must be non-null, or this throws.
      final Map<String, Object> relationshipMetadata =
          Map.of(
              "uuid", relationship.getUuid(),
              "name", relationship.getRelationshipName(),
              "targetRecordTypeUuid", relationship.getTargetRecordTypeUuid(),
              RELATED_RECORD_GRID_EXPRESSION_KEY, gridExpression,
              TARGET_RECORD_PK_UUID_KEY, null != pkField ? pkField.getUuid() : "",
              AUDIT_FIELD_INFO_MAPS_KEY, auditFieldInfoMaps,
              HAS_CREATE_AND_UPDATE_AUDIT_FIELDS_KEY, hasCreateAndUpdateAuditFields);
      templateTargetObjectBuilder.addRelationship(relationshipMetadata);
    }

    // Expose the many-to-one component types and whether any One To Many relationships were found.
    templateTargetObjectBuilder.addAdditionalProperties(
        "manyToOneComponentTypes", manyToOneComponentTypeMap);
    // This is true whenever the filtered list is non-empty, even if every relationship in it was
    // skipped for lack of access to its target.
    templateTargetObjectBuilder.addAdditionalProperties(
        "containsOneToManyRelationships", !oneToManyRelationships.isEmpty());
  }

  /**
   * Generates the string expression for the related record grid that will display the fields of the
   * Target record type belonging to a One To Many indicated by {@code relationship}. This occurs by
   * combining different string expressions that represent the different elements part of the
   * related record grids: attributes for the grid layout, its headers, its the column
   * configurations, its rows, its rows configuration, and the attributes for the Add Row link
   * component style.
   *
   * @param baseRecordType the record type where the One To Many relationship begins.
   * @param relationship the One To Many relationship from which to get the fields that will be
   *     shown as columns on the generated Record action.
   * @param targetRecordType the record type that has the fields that will be shown as columns.
   * @param isUpdateActionSelected whether the "Update" action form is selected.
   * @param sourceFieldsForColumns the fields we want to generate column headers, configs, and rows
   *     for.
   * @param manyToOneComponentMap a map containing the generated component type based on the target
   *     record type of a many-to-one relationship.
   * @param isLast whether the relationship is the last in the list of relationships.
   * @return the full related grid expression.
   */
  private String getRelatedRecordGridExpression(
      SupportsReadOnlyReplicatedRecordType baseRecordType,
      ReadOnlyRecordRelationship relationship,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      boolean isUpdateActionSelected,
      List<ReadOnlyRecordSourceField> sourceFieldsForColumns,
      String recordTypeNameWithoutPrefix,
      Map<String, RecordRelationshipComponentType> manyToOneComponentMap,
      boolean isLast) {

    // The instruction message receives the lowercased plural name of the target type and the
    // lowercased base record type name.
    String relatedGridInstructions =
        ResourceFromBundleAppianInternal.getInternationalizedValue(
            RESOURCE_BUNDLE,
            RELATED_GRID_INSTRUCTIONS_RESOURCE_KEY,
            serviceContextProvider.get().getLocale(),
            new Object[] {
              targetRecordType.getPluralName().toLowerCase(),
              recordTypeNameWithoutPrefix.toLowerCase()
            });

    String relatedGridAddRowLinkLabel =
        ResourceFromBundleAppianInternal.getInternationalizedValue(
            RESOURCE_BUNDLE,
            RELATED_GRID_ADD_ROW_LINK_LABEL_KEY,
            serviceContextProvider.get().getLocale(),
            new Object[0]);

    Map<String, ManyToOneRelationshipInfo>
        sourceFieldsToManyToOneRelationshipsInformationMap =
            getSourceFieldsToManyToOneRelationshipsInformationMap(
                targetRecordType, manyToOneComponentMap);

    // Exclude many-to-one source fields whose target record type the user can't access.
    List<ReadOnlyRecordSourceField> filteredSourceFieldsForColumns =
        filterOutManyToOneRelationshipsWithoutPermissions(
            sourceFieldsForColumns, sourceFieldsToManyToOneRelationshipsInformationMap);

    // Place Document columns at the beginning of the grid:
    List<ReadOnlyRecordSourceField> orderedSourceFieldsForColumns =
        orderSourceFields(filteredSourceFieldsForColumns);

    String relatedGridColumnHeaders =
        getHeaderCells(
            FOUR_INDENTS, orderedSourceFieldsForColumns, sourceFieldsToManyToOneRelationshipsInformationMap);
    String relatedGridColumnConfigs = getColumnConfigurations(FOUR_INDENTS, orderedSourceFieldsForColumns);
    String relatedGridForEachItems = getForEachItems(FOUR_INDENTS, baseRecordType, relationship);
    String relatedGridRowFields =
        getRowComponents(
            SIX_INDENTS,
            baseRecordType,
            relationship,
            targetRecordType,
            orderedSourceFieldsForColumns,
            isUpdateActionSelected,
            sourceFieldsToManyToOneRelationshipsInformationMap);
    String relatedGridAddRowLinkProperties =
        getAddRowLinkProperties(FOUR_INDENTS, baseRecordType, relationship, targetRecordType);

    // In MessageFormat, a quoted '{' or '}' emits a literal brace. Any unquoted brace would be
    // read as an argument slot, so every brace in the generated expression that is not {0} to {7}
    // must stay quoted. The header, column config and row lists must line up: n fields give n+1
    // header cells, n+1 column configs and n+1 row components, where the extra one is the
    // remove-row icon column.
    return MessageFormat.format(
        """
#"SYSTEM_SYSRULES_cardLayout"(
  contents: '{'
    #"SYSTEM_SYSRULES_gridLayout"(
      label: "{0}",
      labelPosition: "COLLAPSED",
      instructions: "{1}",
      height: "AUTO",
      borderStyle: "LIGHT",
      shadeAlternateRows: false,
      rowHeader: 1,
      headerCells: '{'
{2}
      '}',
      columnConfigs: '{'
{3}
      '}',
      rows: #"SYSTEM_SYSRULES_forEach"(
{4},
        expression: #"SYSTEM_SYSRULES_gridRowLayout"(
          id: fv!index,
          contents: '{'
{5}
          '}'
        )
      ),
      addRowLink: #"SYSTEM_SYSRULES_dynamicLink"(
        label: "{6}",
{7}
      )
    )
  },
  style: "NONE",
  shape: "SEMI_ROUNDED",
  padding: "MORE"
)""",
        AppianStringUtil.getTitleCaseString(relationship.getRelationshipName()),
        relatedGridInstructions,
        relatedGridColumnHeaders,
        relatedGridColumnConfigs,
        relatedGridForEachItems,
        relatedGridRowFields,
        relatedGridAddRowLinkLabel,
        relatedGridAddRowLinkProperties);
  }

  /**
   * This method filters the given list of source fields (that will be used for columns), removing
   * source fields that are part of a many-to-one relationship but whose target record type doesn't
   * have permissions for the users (as we can't generate a record action because of this reason).
   *
   * @param sourceFieldsForColumns The list of source fields incoming.
   * @param sourceFieldsToManyToOneRelationshipInformationMap A map containing the relationship
   *     information for the source fields: relationship config, and target record type.
   * @return A filtered list containing the original fields without the ones to be filtered.
   */
  private static List<ReadOnlyRecordSourceField> filterOutManyToOneRelationshipsWithoutPermissions(
      List<ReadOnlyRecordSourceField> sourceFieldsForColumns,
      Map<String, ManyToOneRelationshipInfo> sourceFieldsToManyToOneRelationshipInformationMap) {
    // A field is kept when it is not a many-to-one source, or when its target record type was
    // loaded. Fields whose target lookup failed are dropped, so later code can assume
    // targetRecordType is non-null for every many-to-one column.
    return sourceFieldsForColumns.stream()
        .filter(
            field ->
                !sourceFieldsToManyToOneRelationshipInformationMap.containsKey(field.getUuid())
                    || (sourceFieldsToManyToOneRelationshipInformationMap.get(field.getUuid())).targetRecordType() != null)
        .toList();
  }

  /**
   * Returns a List of source fields for the record action values ordered so Document columns
   * appear first in the grid.
   *
   * @param sourceFieldsForColumns unordered list of source fields
   * @return the ordered list of source fields with Document fields first
   */
  private static List<ReadOnlyRecordSourceField> orderSourceFields(List<ReadOnlyRecordSourceField> sourceFieldsForColumns) {
    // Two passes keep the original relative order within each group. For example, [Text A, Doc B,
    // Int C, Doc D] becomes [Doc B, Doc D, Text A, Int C].
    List<ReadOnlyRecordSourceField> orderedFields = new ArrayList<>();
    for (ReadOnlyRecordSourceField field : sourceFieldsForColumns) {
      if (DOCUMENT_TYPE_QNAME_STRING.equals(field.getType())) {
        orderedFields.add(field);
      }
    }
    for (ReadOnlyRecordSourceField field : sourceFieldsForColumns) {
      if (!DOCUMENT_TYPE_QNAME_STRING.equals(field.getType())) {
        orderedFields.add(field);
      }
    }

    return orderedFields;
  }

  /**
   * This method returns a map between the uuid of the source field and the relationship information
   * (relationship configuration and target record type) relevant for source fields that belong to
   * Many-To-One relationships in the given targetRecordType.
   *
   * @param targetRecordType record type to use to search for Many-To-One relationships.
   * @param manyToOneComponentMap already computed Many-To-One component map.
   */
  private Map<String, ManyToOneRelationshipInfo>
      getSourceFieldsToManyToOneRelationshipsInformationMap(
          SupportsReadOnlyReplicatedRecordType targetRecordType,
          Map<String, RecordRelationshipComponentType> manyToOneComponentMap) {
    Map<String, ManyToOneRelationshipInfo> sourceFieldsToManyToOneRelationshipInformation =
        new HashMap<>();
    // An entry is stored for every many-to-one source field, even when the target lookup fails. In
    // that case targetRecordType and componentType stay null, and
    // filterOutManyToOneRelationshipsWithoutPermissions relies on that null to drop the column. If
    // two relationships share a source field, the later one overwrites the earlier.
    targetRecordType.getRecordRelationshipCfgsReadOnly().stream()
        .filter(
            targetRecordTypeRelationship ->
                targetRecordTypeRelationship
                    .getRelationshipType()
                    .equals(RelationshipType.MANY_TO_ONE))
        .forEach(
            targetRecordTypeRelationship -> {
              ManyToOneRelationshipInfo relationshipInfo =
                  new ManyToOneRelationshipInfo(targetRecordTypeRelationship, null, null);
              String relationshipTargetRecordTypeUuid =
                  targetRecordTypeRelationship.getTargetRecordTypeUuid();
              try {
                // The lookup runs before the component map is touched. When access fails, no
                // component type is computed or cached for that target.
                AbstractRecordType relationshipTargetAbstractRecordType =
                    recordTypeFacade.getRecordTypeByUuid_readOnly(
                        relationshipTargetRecordTypeUuid);
                // computeIfAbsent adds entries to the map passed in. That map is the one
                // resolveRelationshipsData hands to the builder as "manyToOneComponentTypes" after
                // the loop, so target types found on related record types end up there too. Each
                // target type is resolved only once.
                RecordRelationshipComponentType relationshipComponentType =
                    manyToOneComponentMap.computeIfAbsent(
                        relationshipTargetRecordTypeUuid,
                        k ->
                            RecordRelationshipComponentType.getRelatedRecordComponentType(
                                relationshipTargetAbstractRecordType, recordDataReadService));
                relationshipInfo =
                    new ManyToOneRelationshipInfo(
                        targetRecordTypeRelationship,
                        relationshipTargetAbstractRecordType.getDefinition(),
                        relationshipComponentType);
              } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
                // The field keeps its entry with null target data, so the later filter removes its
                // column.
                LOG.debug(
                    "When generating record action(s), relationship %s will not be included because the user does not have access to the target record type."
                        .formatted(targetRecordTypeRelationship.getUuid()),
                    e);
              }
              sourceFieldsToManyToOneRelationshipInformation.put(
                  targetRecordTypeRelationship.getSourceRecordTypeFieldUuid(), relationshipInfo);
            });
    return sourceFieldsToManyToOneRelationshipInformation;
  }

  /**
   * Generates a dynamically computed string representing a portion of the related grid expression.
   *
   * @param fields list of fields used in the related grid.
   * @param bodyExpressionFunction function to compute the body of the expression used for a given
   *     source field.
   * @param lastExpression the string to be appended to the end of the body at the end of the
   *     iteration over the list of fields.
   * @return a string representing the portion of the expression using the parameter provided.
   */
  private String getGridPartFromFields(
      List<ReadOnlyRecordSourceField> fields,
      Function<ReadOnlyRecordSourceField, String> bodyExpressionFunction,
      String lastExpression) {
    // Each field's body ends with a comma and newline, and lastExpression has no trailing comma,
    // so the joined text is a valid comma-separated list. lastExpression is appended only after
    // the final field. An empty field list therefore yields an empty string, with no trailing
    // empty header, ICON column or remove-row image.
    StringBuilder stringBuilder = new StringBuilder();
    Iterator<ReadOnlyRecordSourceField> iterator = fields.stream().iterator();
    while (iterator.hasNext()) {
      ReadOnlyRecordSourceField field = iterator.next();
      stringBuilder.append(bodyExpressionFunction.apply(field));
      if (!iterator.hasNext()) {
        stringBuilder.append(lastExpression);
      }
    }
    return stringBuilder.toString();
  }

  /**
   * Generates the header cell expressions for the related record grid representing the record
   * fields in {@code fields}.
   *
   * @param indentation the string value to indent every created row by.
   * @param fields list of fields used in the related grid.
   * @param sourceFieldsToManyToOneRelationshipInformationMap A map containing the relationship
   *     information for the source fields that belongs to a Many-To-One relationships: relationship
   *     config, and target record type.
   * @return the header portion of the related record grid expression.
   */
  private String getHeaderCells(
      String indentation,
      List<ReadOnlyRecordSourceField> fields,
      Map<String, ManyToOneRelationshipInfo> sourceFieldsToManyToOneRelationshipInformationMap) {

    Function<ReadOnlyRecordSourceField, String> bodyExpressionFunction =
        field -> {
          String fieldType = field.getType();
          String alignmentExpr = "";
          if (BOOLEAN_TYPE_QNAME_STRING.equals(fieldType)) {
            // Boolean headers are centred to match the centred checkbox rendered in their cells.
            alignmentExpr = ", align: \"CENTER\"";
          }
          String columnName;
          // The Document check comes first, so a Document field that is also a many-to-one source
          // is still labelled with the document text.
          boolean isFieldSourceOfManyToOneRelationship = sourceFieldsToManyToOneRelationshipInformationMap.containsKey(field.getUuid());
          if (DOCUMENT_TYPE_QNAME_STRING.equals(fieldType)) {
            columnName =
                ResourceFromBundleAppianInternal.getInternationalizedValue(
                    RESOURCE_BUNDLE,
                    DOCUMENT_FIELD_TEXT_RESOURCE_KEY,
                    serviceContextProvider.get().getLocale(),
                    new Object[0]);
          } else if (isFieldSourceOfManyToOneRelationship) {
            ReadOnlyRecordRelationship relationship = sourceFieldsToManyToOneRelationshipInformationMap.get(field.getUuid()).relationshipCfg();
            columnName = AppianStringUtil.getTitleCaseString(relationship.getRelationshipName());
          } else {
            String fieldDisplayName = field.getDisplayName();
            // The column falls back to the field name when no display name is set.
            columnName = (fieldDisplayName != null) ? fieldDisplayName : field.getFieldName();
          }
          return """
%s#"SYSTEM_SYSRULES_gridLayoutHeaderCell"(label: "%s"%s),%n"""
              .formatted(indentation, columnName, alignmentExpr);
        };
    // This empty header cell heads the ICON column that holds the remove-row image in each row.
    String lastExpression = """
%s#"SYSTEM_SYSRULES_gridLayoutHeaderCell"()""".formatted(indentation);
    return getGridPartFromFields(fields, bodyExpressionFunction, lastExpression);
  }

  /**
   * Generates the cell configurations for the related record grid representing the record fields in
   * {@code fields}.
   *
   * @param indentation the string value to indent every created row by.
   * @param fields list of fields used in the related grid.
   * @return the cell configurations portion of the related record grid expression.
   */
  private String getColumnConfigurations(String indentation, List<ReadOnlyRecordSourceField> fields) {

    Function<ReadOnlyRecordSourceField, String> bodyExpressionFunction =
        field -> {
          String fieldType = field.getType();
          // Booleans get NARROW and datetimes MEDIUM; every other type gets NARROW_PLUS.
          String columnWidth = "NARROW_PLUS";

          if (BOOLEAN_TYPE_QNAME_STRING.equals(fieldType)) {
            columnWidth = "NARROW";
          } else if (DATETIME_TYPE_QNAME_STRING.equals(fieldType)) {
            columnWidth = "MEDIUM";
          }
          return """
%s#"SYSTEM_SYSRULES_gridLayoutColumnConfig"(width: "%s"),%n"""
              .formatted(indentation, columnWidth);
        };
    // This trailing ICON-width column holds the remove-row image appended by getRowComponents.
    String lastExpression =
        """
%s#"SYSTEM_SYSRULES_gridLayoutColumnConfig"(width: "ICON")"""
            .formatted(indentation);
    return getGridPartFromFields(fields, bodyExpressionFunction, lastExpression);
  }

  /**
   * Generates the row components (e.g. text fields, datetime fields) for the related record grid
   * representing the record fields in {@code fields}.
   *
   * @param indentation the string value to indent every created row by.
   * @param baseRecordType the base record type where the related grid is being generated.
   * @param relationship the One To Many relationship that originates at {@code baseRecordType} and
   *     that is being added as a related grid in the record action.
   * @param targetRecordType the target record type of the One To Many relationship that originates
   *     at {@code baseRecordType}.
   * @param fields list of fields used in the related grid.
   * @param isUpdateActionSelected whether the "Update" action form is selected.
   * @param sourceFieldsToManyToOneRelationshipInformationMap A map containing the relationship
   *     information for the source fields that belongs to a Many-To-One relationships: relationship
   *     config, and target record type.
   * @return the row fields portion of the related record grid expression.
   */
  private String getRowComponents(
      String indentation,
      SupportsReadOnlyReplicatedRecordType baseRecordType,
      ReadOnlyRecordRelationship relationship,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      List<ReadOnlyRecordSourceField> fields,
      boolean isUpdateActionSelected,
      Map<String, ManyToOneRelationshipInfo> sourceFieldsToManyToOneRelationshipInformationMap) {

    // The order of checks decides the component. Boolean, user/group and Document types win over
    // the many-to-one check, so a relationship source field of those types renders as a checkbox,
    // a picker or an upload field, not as a dropdown or record picker.
    Function<ReadOnlyRecordSourceField, String> bodyExpressionFunction =
        field -> {
          String fieldType = field.getType();
          if (BOOLEAN_TYPE_QNAME_STRING.equals(fieldType)) {
            return getCheckboxComponent(indentation, targetRecordType, field);
          }
          if (USER_TYPE_QNAME_STRING.equals(fieldType)
              || GROUP_TYPE_QNAME_STRING.equals(fieldType)
              || USER_OR_GROUP_TYPE_QNAME_STRING.equals(fieldType)) {
            return getUserOrGroupComponent(indentation, targetRecordType, field);
          }
          if (DOCUMENT_TYPE_QNAME_STRING.equals(fieldType)) {
            return getFileUploadField(indentation, targetRecordType, field);
          }
          String fieldUuid = field.getUuid();
          if (sourceFieldsToManyToOneRelationshipInformationMap.containsKey(fieldUuid)) {
            ManyToOneRelationshipInfo relationshipInformation = sourceFieldsToManyToOneRelationshipInformationMap.get(fieldUuid);
            return getManyToOneComponent(
                indentation, targetRecordType, relationshipInformation, fieldUuid);
          }
          // Long text fields get a short paragraph instead of a text field.
          if (Type.STRING.getQNameAsString().equals(field.getType())
              && field.getSourceFieldTypeLength() > 255) {
            return getShortParagraphFieldComponent(
                indentation, targetRecordType, field, field.getSourceFieldTypeLength());
          }
          return MessageFormat.format(
              "{0}{1}(\n{2}\n{0}),\n",
              indentation,
              getRowComponentType(field),
              getRowComponentConfiguration(indentation + INDENT, targetRecordType, field));
        };
    String lastExpression =
        getRemoveRowImageField(
            indentation, baseRecordType, targetRecordType, relationship, isUpdateActionSelected);
    return getGridPartFromFields(fields, bodyExpressionFunction, lastExpression);
  }

  // Get record picker or dropdown component for a Many-To-One relationship.
  private String getManyToOneComponent(
      String indentation,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ManyToOneRelationshipInfo relationshipInformation,
      String fieldUuid) {
    // Anything other than PICKER becomes a dropdown. A null componentType only occurs for fields
    // already filtered out, so the dropdown always receives a loaded target record type.
    if (relationshipInformation.componentType() == RecordRelationshipComponentType.PICKER) {
      // We have a record picker component.
      return getRecordPickerComponent(
          indentation, relationshipInformation.relationshipCfg(), targetRecordType, fieldUuid);
    }
    // Else we have a dropdown component.
    return getDropdownComponent(
        indentation,
        relationshipInformation.relationshipCfg(),
        targetRecordType,
        fieldUuid,
        relationshipInformation.targetRecordType());
  }

  // Generate the dropdown component configuration for a Many-To-One relationship.
  private String getDropdownComponent(
      String indentation,
      ReadOnlyRecordRelationship manyToOneRelationship,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      String fieldUuid,
      ReadOnlyRecordTypeDefinition manyToOneRelationshipTargetRecordType) {
    String relationshipTargetRecordTypeUuid = manyToOneRelationship.getTargetRecordTypeUuid();
    String choiceValuesFieldUuid = manyToOneRelationship.getTargetRecordTypeFieldUuid();

    List<ReadOnlyRecordSourceField> relationshipTargetRecordTypeFields =
        manyToOneRelationshipTargetRecordType.getSourceConfiguration().getSourceFieldsReadOnly();

    Optional<ReadOnlyRecordSourceField> optionalRelationshipTargetRecordTypeLabelField =
        relationshipTargetRecordTypeFields.stream()
            .filter(AbstractRecordTypeAnalyzer::canUseAsRelationshipLabel)
            .findFirst();
    // The first field that can serve as a relationship label is shown. If there is none, the key
    // values themselves are used as labels.
    String choiceLabelsFieldUuid =
        optionalRelationshipTargetRecordTypeLabelField.isPresent()
            ? optionalRelationshipTargetRecordTypeLabelField.get().getUuid()
            : choiceValuesFieldUuid;

    String dropdownPlaceholder =
        ResourceFromBundleAppianInternal.getInternationalizedValue(
            RESOURCE_BUNDLE,
            DROPDOWN_PLACEHOLDER_RESOURCE_KEY,
            serviceContextProvider.get().getLocale(),
            new Object[] {
              AppianStringUtil.getTitleCaseString(manyToOneRelationship.getRelationshipName())
                  .toLowerCase()
            });
    // value and saveInto use the same fv!item field reference, so the selection is written back
    // into the current row.
    return MessageFormat.format(
        """
{0}#"SYSTEM_SYSRULES_dropdownField_v1"(
{0}  labelPosition: "COLLAPSED",
{0}  data: {1},
{0}  choiceLabels: {2},
{0}  choiceValues: {3},
{0}  placeholder: "{4}",
{0}  value: {5},
{0}  saveInto: {5}
{0}),
""",
        indentation,
        getRecordTypeExpression(relationshipTargetRecordTypeUuid),
        getFieldExpression(relationshipTargetRecordTypeUuid, choiceLabelsFieldUuid),
        getFieldExpression(relationshipTargetRecordTypeUuid, choiceValuesFieldUuid),
        dropdownPlaceholder,
        getItemIndexedByFieldExpression(targetRecordType.getUuid(), fieldUuid));
  }

  // Generates the record picker component configuration for a Many-To-One relationship.
  private String getRecordPickerComponent(
      String indentation,
      ReadOnlyRecordRelationship manyToOneRelationship,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      String fieldUuid) {

    String relationshipTargetRecordTypeUuid = manyToOneRelationship.getTargetRecordTypeUuid();
    String pickerPlaceholder =
        ResourceFromBundleAppianInternal.getInternationalizedValue(
            RESOURCE_BUNDLE,
            RECORD_PICKER_PLACEHOLDER_RESOURCE_KEY,
            serviceContextProvider.get().getLocale(),
            new Object[] {
              AppianStringUtil.getTitleCaseString(manyToOneRelationship.getRelationshipName())
                  .toLowerCase()
            });

    return MessageFormat.format(
        """
{0}#"SYSTEM_SYSRULES_pickerFieldRecords_v2"(
{0}  labelPosition: "COLLAPSED",
{0}  placeholder: "{1}",
{0}  maxSelections: 1,
{0}  recordType: {2},
{0}  value: {3},
{0}  saveInto: {3}
{0}),
""",
        indentation,
        pickerPlaceholder,
        getRecordTypeExpression(relationshipTargetRecordTypeUuid),
        getItemIndexedByFieldExpression(targetRecordType.getUuid(), fieldUuid));
  }

  private String getShortParagraphFieldComponent(
      String indentation,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ReadOnlyRecordSourceField field,
      int sourceFieldTypeLength) {
    return MessageFormat.format(
        """
{0}#"SYSTEM_SYSRULES_paragraphField"(
{0}  value: {1},
{0}  saveInto: {1},
{0}  height: "SHORT",
{0}  characterLimit: {2},
{0}  showCharacterCount: false
{0}),
""",
        indentation,
        getItemIndexedByFieldExpression(targetRecordType, field),
        String.valueOf(sourceFieldTypeLength));
  }

  private String getCheckboxComponent(
      String indentation,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ReadOnlyRecordSourceField field) {
    String accessibilityText =
        ResourceFromBundleAppianInternal.getInternationalizedValue(
            RESOURCE_BUNDLE,
            RELATED_GRID_CHECKBOX_A11Y_TEXT_RESOURCE_KEY,
            serviceContextProvider.get().getLocale(),
            new Object[] {field.getDisplayName() != null ? field.getDisplayName() : field.getFieldName()});

    // An unchecked box shows null rather than false, so no choice appears selected. On save, null
    // maps back to false so the field stores a boolean. The accessibility text appends a space and
    // fv!index + 1.
    return MessageFormat.format(
        """
{0}#"SYSTEM_SYSRULES_checkboxField_v1"(
{0}  labelPosition: "COLLAPSED",
{0}  choiceLabels: '{' "" '}',
{0}  choiceValues: '{' true '}',
{0}  align: "CENTER",
{0}  accessibilityText: "{1}" & char(32) & fv!index + 1,
{0}  value: if({2}, true, null),
{0}  saveInto: a!save(
{0}    {2},
{0}    if(isnull(save!value), false, true)
{0}  )
{0}),
""",
        indentation, accessibilityText, getItemIndexedByFieldExpression(targetRecordType, field));
  }

  private String getFileUploadField(
      String indentation,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ReadOnlyRecordSourceField field) {
    // The document is uploaded into the folder configured for the target record type, and one file
    // is required per row.
    return MessageFormat.format(
        """
{0}#"SYSTEM_SYSRULES_fileUploadField_v1"(
{0}  labelPosition: "COLLAPSED",
{0}  value: {1},
{0}  saveInto: {1},
{0}  target: a!documentFolderForRecordType(
{0}    recordType: {2}
{0}  ),
{0}  maxSelections: 1,
{0}  required: true
{0}),
""",
        indentation,
        getItemIndexedByFieldExpression(targetRecordType, field),
        getRecordTypeExpression(targetRecordType.getUuid()));
  }

  private String getUserOrGroupComponent(
      String indentation,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ReadOnlyRecordSourceField field) {

    String fieldType = field.getType();
    String componentType;
    // Group and user-or-group types get their own pickers; plain user types fall to
    // pickerFieldUsers.
    if (GROUP_TYPE_QNAME_STRING.equals(fieldType)) {
      componentType = "pickerFieldGroups";
    } else if (USER_OR_GROUP_TYPE_QNAME_STRING.equals(fieldType)) {
      componentType = "pickerFieldUsersAndGroups";
    } else {
      componentType = "pickerFieldUsers";
    }

    return MessageFormat.format(
        """
{0}#"SYSTEM_SYSRULES_{1}"(
{0}  maxSelections: 1,
{2}
{0}),
""",
        indentation,
        componentType,
        getRowComponentConfiguration(indentation + INDENT, targetRecordType, field));
  }

  // Get appropriate component type for given field
  private String getRowComponentType(ReadOnlyRecordSourceField field) {
    String fieldTypeQnameString = field.getType();
    String componentType;
    // Any type not listed here, including plain strings of 255 characters or fewer, gets a text
    // field.
    if (INTEGER_TYPE_QNAME_STRING.equals(fieldTypeQnameString)) {
      componentType = "integerField";
    } else if (DOUBLE_TYPE_QNAME_STRING.equals(fieldTypeQnameString)) {
      componentType = "floatingPointField";
    } else if (DATE_TYPE_QNAME_STRING.equals(fieldTypeQnameString)) {
      componentType = "dateField";
    } else if (DATETIME_TYPE_QNAME_STRING.equals(fieldTypeQnameString)) {
      componentType = "dateTimeField";
    } else {
      componentType = "textField";
    }
    return "#\"SYSTEM_SYSRULES_%s\"".formatted(componentType);
  }

  // Get appropriate configuration of rows for the given field.
  private String getRowComponentConfiguration(
      String indentation,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ReadOnlyRecordSourceField field) {
    String readOnlyConfig = "";
    String characterLimitConfig = "";
    // Record id fields are shown read-only so the key of an existing row cannot be edited.
    if (field.getIsRecordId()) {
      readOnlyConfig = "%sreadOnly: true,%n".formatted(indentation);
    }
    // A non-positive source length adds no characterLimit. A string of length 0 therefore gets an
    // unlimited text field.
    if (Type.STRING.getQNameAsString().equals(field.getType())
        && field.getSourceFieldTypeLength() > 0) {
      characterLimitConfig =
          "%scharacterLimit: %s,%n%sshowCharacterCount: false,%n"
              .formatted(indentation, field.getSourceFieldTypeLength(), indentation);
    }
    return readOnlyConfig
        + characterLimitConfig
        + MessageFormat.format(
            "{0}value: {1},\n{0}saveInto: {1}",
            indentation, getItemIndexedByFieldExpression(targetRecordType, field));
  }

  private String getItemIndexedByFieldExpression(
      SupportsReadOnlyReplicatedRecordType targetRecordType, ReadOnlyRecordSourceField field) {
    return getItemIndexedByFieldExpression(targetRecordType.getUuid(), field.getUuid());
  }

  private String getItemIndexedByFieldExpression(String targetRecordTypeUuid, String fieldUuid) {
    return MessageFormat.format(
        "fv!item[{0}]", getFieldExpression(targetRecordTypeUuid, fieldUuid));
  }

  private String getFieldExpression(String targetRecordTypeUuid, String fieldUuid) {
    // The null third argument asks for the stored form of the field reference without any extra
    // part.
    return MessageFormat.format(
        "#\"{0}\"",
        RecordField.getStoredForm(targetRecordTypeUuid, fieldUuid, null));
  }

  private String getRecordTypeExpression(String targetRecordTypeUuid) {
    return MessageFormat.format(
        "#\"{0}\"", RecordTypeReference.getStoredForm(targetRecordTypeUuid));
  }

  private String getRemoveRowImageField(
      String indentation,
      SupportsReadOnlyReplicatedRecordType baseRecordType,
      SupportsReadOnlyReplicatedRecordType targetRecordType,
      ReadOnlyRecordRelationship relationship,
      boolean isUpdateActionSelected) {
    // StringUtils.capitalize uppercases only the first character, so "orderItems" gives
    // "OrderItems" and the rule input ri!deletedOrderItemsRecords. The generated interface must
    // define a rule input with exactly that name.
    String capitalizedRelationshipName = StringUtils.capitalize(relationship.getRelationshipName());
    String deleteSaveInto = "";
    if (isUpdateActionSelected) {
      // Only the Update action tracks deletions. Before a row is removed, it is appended to
      // ri!deleted<Name>Records if its record id field is non-empty, which means the row already
      // has a key. New rows without an id are just dropped. This save must precede the remove save
      // in the same list, because it reads the row at save!value before that row is gone.
      deleteSaveInto =
          MessageFormat.format(
              """
{0}        a!save(
{0}          ri!deleted{5}Records,
{0}          if(
{0}            a!isNotNullOrEmpty(ri!record[#"urn:appian:record-relationship:v1:{1}/{2}"][save!value][#"urn:appian:record-field:v1:{3}/{4}"]),
{0}            append(ri!deleted{5}Records, ri!record[#"urn:appian:record-relationship:v1:{1}/{2}"][save!value]),
{0}            ri!deleted{5}Records
{0}          )
{0}        ),
""",
              indentation,
              baseRecordType.getUuid(),
              relationship.getUuid(),
              targetRecordType.getUuid(),
              targetRecordType.getRecordIdSourceField().getUuid(),
              capitalizedRelationshipName);
    }
    String imageAltText =
        ResourceFromBundleAppianInternal.getInternationalizedValue(
            RESOURCE_BUNDLE,
            RELATED_GRID_REMOVE_ROW_ALT_TEXT_RESOURCE_KEY,
            serviceContextProvider.get().getLocale(),
            new Object[0]);
    // {2} sits directly before the indentation of the remove save. deleteSaveInto either ends with
    // its own newline or is empty, so both forms keep the saveInto list well formed.
    return MessageFormat.format(
        """
{0}#"SYSTEM_SYSRULES_imageField_v1"(
{0}  size: "ICON",
{0}  images: #"SYSTEM_SYSRULES_documentImage"(
{0}    document: #"SYSTEM_SYSRULES_iconIndicator"(icon: "REMOVE"),
{0}    altText: "{1}" & char(32) & fv!index + 1,
{0}    link: #"SYSTEM_SYSRULES_dynamicLink"(
{0}      value: fv!index,
{0}      saveInto: '{'
{2}{0}        a!save(
{0}          ri!record[#"urn:appian:record-relationship:v1:{3}/{4}"],
{0}          remove(
{0}            ri!record[#"urn:appian:record-relationship:v1:{3}/{4}"],
{0}            save!value
{0}          )
{0}        )
{0}      '}'
{0}    )
{0}  )
{0})""",
        indentation,
        imageAltText,
        deleteSaveInto,
        baseRecordType.getUuid(),
        relationship.getUuid());
  }

  private String getForEachItems(
      String indentation,
      SupportsReadOnlyReplicatedRecordType baseRecordType,
      ReadOnlyRecordRelationship relationship) {
    // The grid rows iterate over the related records stored on ri!record under this relationship.
    return MessageFormat.format(
        "{0}items: ri!record[#\"urn:appian:record-relationship:v1:{1}/{2}\"]",
        indentation, baseRecordType.getUuid(), relationship.getUuid());
  }

  private String getAddRowLinkProperties(
      String indentation,
      SupportsReadOnlyReplicatedRecordType baseRecordType,
      ReadOnlyRecordRelationship relationship,
      SupportsReadOnlyReplicatedRecordType targetRecordType) {
    // Adding a row appends an empty instance of the target record type to the relationship's list
    // on ri!record.
    return MessageFormat.format(
        """
{0}value: #"urn:appian:record-type:v1:{3}"(),
{0}saveInto: a!save(
{0}  ri!record[#"urn:appian:record-relationship:v1:{1}/{2}"],
{0}  append(
{0}    ri!record[#"urn:appian:record-relationship:v1:{1}/{2}"],
{0}    save!value
{0}  )
{0})""",
        indentation, baseRecordType.getUuid(), relationship.getUuid(), targetRecordType.getUuid());
  }

  // Private data types

  /**
   * Helper class to maintain relationship information.
   *
   * @param relationshipCfg the relationship configuration.
   * @param targetRecordType the relationship target record type.
   * @param componentType the component type (dropdown or picker).
   */
  private record ManyToOneRelationshipInfo(
      ReadOnlyRecordRelationship relationshipCfg,
      ReadOnlyRecordTypeDefinition targetRecordType,
      RecordRelationshipComponentType componentType) {}
}
