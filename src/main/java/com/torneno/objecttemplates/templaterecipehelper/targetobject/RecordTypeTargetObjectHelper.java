/*
 * Builds the TemplateTargetObject that describes a record type in the object template flow. The
 * public produceTargetObject turns the incoming Value and metadata dictionary into a record type
 * DTO, an update-selected flag and an unprefixed name, then hands them to the package-level
 * overload. That overload loads the stored record type definition, falling back to one built from
 * the DTO, and collects group and user UUIDs for each of four record type roles into the builder.
 * resolveRecordTypeData then adds source properties, analyzed fields with their schema locations,
 * the optional events config and relationship data before the builder is built.
 */
package com.torneno.objecttemplates.templaterecipehelper.targetobject;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.expr.server.ServerAPI;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.request.TemplateTargetObject;
import com.torneno.objecttemplates.templaterecipehelper.datatype.DatabaseSchemaAnalyzer;
import com.torneno.objecttemplates.templaterecipehelper.datatype.RecordSourceAnalyzer;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.domain.RecordType;
import com.torneno.record.domain.RecordTypeFactory;
import com.torneno.record.service.RecordTypeFacade;
import com.torneno.record.sources.ReadOnlyRecordSource;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.urn.SourceTableUrnParser;
import com.torneno.security.acl.ProvidesRoleMapEntries;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.acl.Roles;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.cdt.DesignerDtoRecordType;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.util.CollectionUtils;

/**
 * Helper class for resolving the target object for a Record Type in the context
 * of the object template flow.
 */
public class RecordTypeTargetObjectHelper implements TargetObjectHelper {

    /**
     * Keys for the per-role user UUID lists among the additional properties; admin, editor and
     * reader groups use dedicated builder methods, while data steward groups go under a literal
     * key.
     */
    private static final String ADMIN_USERS = "adminUsers";
    private static final String EDITOR_USERS = "editorUsers";
    private static final String READER_USERS = "readerUsers";
    private static final String DATA_STEWARD_USERS = "dataStewardUsers";

    private static final Logger LOG = Logger.getLogger(RecordTypeTargetObjectHelper.class);

    private final TypeService typeService;
    private final RecordTypeFactory recordTypeFactory;
    private final DatabaseSchemaAnalyzer databaseSchemaAnalyzer;
    private final RecordSourceAnalyzer recordSourceAnalyzer;
    private final SourceTableUrnParser sourceTableUrnParser;
    private final RecordTypeFacade recordTypeFacade;
    private final RecordEventsCfgTemplateInfoResolver eventResolver;
    private final RecordRelationshipActionHelper recordRelationshipActionHelper;


    public RecordTypeTargetObjectHelper(TypeService typeService, RecordTypeFactory recordTypeFactory,
                                        DatabaseSchemaAnalyzer databaseSchemaAnalyzer,
                                        RecordSourceAnalyzer recordSourceAnalyzer,
                                        SourceTableUrnParser sourceTableUrnParser,
                                        RecordTypeFacade recordTypeFacade,
                                        RecordEventsCfgTemplateInfoResolver eventResolver,
                                        RecordRelationshipActionHelper recordRelationshipActionHelper) {
        this.typeService = typeService;
        this.recordTypeFactory = recordTypeFactory;
        this.databaseSchemaAnalyzer = databaseSchemaAnalyzer;
        this.recordSourceAnalyzer = recordSourceAnalyzer;
        this.sourceTableUrnParser = sourceTableUrnParser;
        this.recordTypeFacade = recordTypeFacade;
        this.eventResolver = eventResolver;
        this.recordRelationshipActionHelper = recordRelationshipActionHelper;
    }

    /**
     * Get the target object type.
     *
     * @return TargetObjectType
     */
    @Override
    public TargetObjectType getTargetObjectType() {
        return TargetObjectType.RECORD_TYPE;
    }

    @Override
    public TemplateTargetObject produceTargetObject(Value targetValue, ImmutableDictionary additionalMetadata)
        throws DesignObjectMetadataHelperException {
        DesignerDtoRecordType recordTypeDto = new DesignerDtoRecordType(ServerAPI.valueToTypedValue(targetValue), typeService);
        boolean isUpdateActionSelected = false;
        // The update flag is read from the nested path actionMetadata, then update, then
        // isSelected. It is true only when that value equals 1. The cast to int requires an
        // Integer there, otherwise a ClassCastException is thrown. When actionMetadata is absent
        // the flag stays false.
        if (additionalMetadata.get("actionMetadata") != null) {
            isUpdateActionSelected = (int) ((ImmutableDictionary) ((ImmutableDictionary) additionalMetadata.get("actionMetadata").getValue())
                .get("update").getValue())
                .get("isSelected").getValue() == 1;
        }
        Value<String> recordTypeNameWithoutPrefixValue = additionalMetadata.get("recordTypeNameWithoutPrefix");
        // A missing or null value becomes an empty string, so the overload never receives null for
        // the name.
        String recordTypeNameWithoutPrefix = Value.isNull(recordTypeNameWithoutPrefixValue) ?
            "" : recordTypeNameWithoutPrefixValue.toString();
        return produceTargetObject(recordTypeDto, isUpdateActionSelected, recordTypeNameWithoutPrefix);
    }

    /**
     * Resolve a TemplateTargetObject for a given RecordTypeDto representing a Record Type
     * that will be tied to some Template Recipe
     *
     * @param recordTypeDto RecordTypeDto to resolve the TemplateTargetObject for
     * @return TemplateTargetObject for the given RecordTypeDto
     */
    TemplateTargetObject produceTargetObject(DesignerDtoRecordType recordTypeDto, boolean isUpdateActionSelected, String recordTypeNameWithoutPrefix) throws DesignObjectMetadataHelperException{
        //Get the record type from the database; fall back to the dto if it can't be read from there
        ReadOnlyRecordTypeDefinition recordType;
        // Only the two caught exceptions trigger the fallback to a definition built from the DTO;
        // any other exception from the facade reaches the caller.
        try {
            recordType = recordTypeFacade.getRecordTypeDefinition(recordTypeDto.getUuid());
        } catch(InsufficientPrivilegesException | ObjectNotFoundException e) {
            RecordType readOnlyRecordTypeSummary = recordTypeFactory.getRecordType(recordTypeDto);
            recordType = readOnlyRecordTypeSummary.getReadOnlyRecordTypeDefinition();
            LOG.error("Failed to get record type definition from database and add admin/viewer groups to the target object", e);
        }
        // All eight lists start empty, so a missing or empty role map yields empty lists in the
        // target object rather than absent values.
        ProvidesRoleMapEntries roleMap = recordType.getRoleMapEntryProvider();
        List<String> adminGroups = new ArrayList<>();
        List<String> editorGroups = new ArrayList<>();
        List<String> readerGroups = new ArrayList<>();
        List<String> dataStewardGroups = new ArrayList<>();
        List<String> adminUsers = new ArrayList<>();
        List<String> editorUsers = new ArrayList<>();
        List<String> readerUsers = new ArrayList<>();
        List<String> dataStewardUsers = new ArrayList<>();

        //Do not run this code block if getRoleMapEntryProvider is null or empty
        if (roleMap != null && !roleMap.isEmpty()) {
            // Each role fills one group list and one user list; for example RECORD_TYPE_VIEWER
            // entries land in the reader lists.
            addRoleMembers(roleMap, Roles.RECORD_TYPE_ADMIN, adminGroups, adminUsers);
            addRoleMembers(roleMap, Roles.RECORD_TYPE_EDITOR, editorGroups, editorUsers);
            addRoleMembers(roleMap, Roles.RECORD_TYPE_VIEWER, readerGroups, readerUsers);
            addRoleMembers(roleMap, Roles.RECORD_TYPE_DATA_STEWARD, dataStewardGroups, dataStewardUsers);
        }

        // CollectionUtils.isEmpty treats null as empty, so a null record level security config
        // list gives false.
        final boolean hasRecordLevelSecurity = !CollectionUtils.isEmpty(recordType.getRecordLevelSecurityCfgsReadOnly());
        // schemaLocations starts as an empty list here. resolveRecordTypeData adds the key again
        // with the locations taken from the analyzed fields.
        TemplateTargetObject.TemplateTargetObjectBuilder templateTargetObjectBuilder = new TemplateTargetObject.TemplateTargetObjectBuilder()
            .uuid(recordType.getUuid())
            .name(recordType.getName())
            .pluralNameWithoutPrefix(recordType.getPluralName())
            .objectType(TemplateRecipe.ObjectType.RECORD_TYPE)
            .addAdminGroups(adminGroups)
            .addEditorGroups(editorGroups)
            .addReaderGroups(readerGroups)
            .addAdditionalProperties("schemaLocations", Collections.emptyList())
            .addAdditionalProperties("dataStewardGroups", dataStewardGroups)
            .addAdditionalProperties("hasRecordLevelSecurity", hasRecordLevelSecurity)
            .addAdditionalProperties(ADMIN_USERS, adminUsers)
            .addAdditionalProperties(EDITOR_USERS, editorUsers)
            .addAdditionalProperties(READER_USERS, readerUsers)
            .addAdditionalProperties(DATA_STEWARD_USERS, dataStewardUsers);

        // Must run before build, because it adds the fields map and further properties; its
        // exceptions abort the whole call.
        resolveRecordTypeData(recordType, templateTargetObjectBuilder, isUpdateActionSelected, recordTypeNameWithoutPrefix);
        return templateTargetObjectBuilder.build();
    }

    /**
     * Appends the group and user UUIDs of one role's entry to the given lists. A role with no
     * entry leaves both lists unchanged.
     */
    private static void addRoleMembers(ProvidesRoleMapEntries roleMap, Role role, List<String> groupsList, List<String> usersList) {
        RoleMapEntry roleMapEntry = roleMap.getEntriesByRole().get(role);
        if (roleMapEntry != null) {
            groupsList.addAll(roleMapEntry.getGroupUuids());
            usersList.addAll(roleMapEntry.getUserUuids());
        }
    }

    private void resolveRecordTypeData(ReadOnlyRecordTypeDefinition recordType,
                                       TemplateTargetObject.TemplateTargetObjectBuilder templateTargetObjectBuilder,
                                       boolean isUpdateActionSelected, String recordTypeNameWithoutPrefix)
        throws DesignObjectMetadataHelperException {
        // Add the configs like sources columns
        ImmutableMap.Builder<String, Object> builder = new ImmutableMap.Builder<>();
        // Source properties are resolved first. A false result throws before any field analysis,
        // so a record type without a usable source configuration produces no target object.
        if (!RecordRelationshipTargetObjectHelper
            .resolveRecordSourceProperties(sourceTableUrnParser, recordType, templateTargetObjectBuilder)) {
            throw new DesignObjectMetadataHelperException(ObjectTemplateErrorCode.INITIAL_METADATA_CREATE_ERROR, "Cannot generate template for null sourceConfiguration");
        }
        Collection<DatatypeField> datatypeFields = analyzeRecordType(recordType);
        builder.put("recordSourceFields", datatypeFields);
        // Null schema locations are dropped; for example, three fields where one has no location
        // give a list of two.
        templateTargetObjectBuilder.addAdditionalProperties("schemaLocations",
            datatypeFields.stream()
                .map(DatatypeField::getSchemaLocation)
                .filter(Objects::nonNull)
                .collect(Collectors.toList()));

        // The events config key is only added when the resolver returns a value. Neither key is
        // put twice, which ImmutableMap.Builder would reject at build time.
        eventResolver.getRecordEventsCfgTemplateInfo(recordType).ifPresent(eventCfg -> {
            builder.put("recordEventsCfg", eventCfg);
        });
        // Add the map to target object
        templateTargetObjectBuilder.fields(builder.build());
        // Resolve the data for the relationship related objects
        recordRelationshipActionHelper.resolveRelationshipsData(recordType, templateTargetObjectBuilder, isUpdateActionSelected, recordTypeNameWithoutPrefix);
    }

    /**
     * RDBMS_TABLE sources go to the database schema analyzer. A null source or any other source
     * type goes to the record source analyzer, keyed by the record type name. The metadata map is
     * local and is discarded after the call.
     */
    private Collection<DatatypeField> analyzeRecordType(ReadOnlyRecordTypeDefinition recordType)
        throws DesignObjectMetadataHelperException {
        ReadOnlyRecordSource recordSourceCfg = recordType.getReadOnlyRecordSource();
        Map<String, Object> metaDataMap = new HashMap<>();
        Collection<DatatypeField> datatypeFields;
        if (recordSourceCfg != null && recordSourceCfg.getSourceType() == RecordSourceType.RDBMS_TABLE) {
            datatypeFields = databaseSchemaAnalyzer
                .analyzeRecordType(recordSourceCfg, recordType, metaDataMap);
        } else {
            datatypeFields = recordSourceAnalyzer.analyzeRecordType(recordType.getName(), recordType, metaDataMap);
        }
        return datatypeFields;
    }


}
