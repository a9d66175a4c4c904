/*
 * Produces the template metadata for creating or reusing a datatype that mirrors a record type. An
 * existing datatype is looked for by the generated object name and the datatype type id, and the
 * first match supplies its UUID, ID and namespace. getAdditionalProperties stores that namespace,
 * or a namespace built from the application prefix, in the recipe entry. getTemplateMetadata reads
 * that namespace back and sends the record type to the database analyzer for RDBMS table sources,
 * or to the record source analyzer otherwise. It then fills in the name, qualified type,
 * description, a new UUID, the schema locations and the field list.
 */
package com.torneno.objecttemplates.datatype;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;
import static com.torneno.objecttemplates.core.TargetNameFormatHelper.formatTargetName;
import static com.torneno.objecttemplates.core.TargetNameFormatHelper.validAppPrefix;
import static com.torneno.type.util.TypedValues.tvInteger;
import static com.torneno.type.util.TypedValues.tvString;

import com.torneno.common.query.Criteria;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.core.AbstractInferredObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.RecipeObjectMap.RecipeObjectEntry;
import com.torneno.objecttemplates.core.TargetNameFormatHelper.FormatMode;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.record.domain.RecordTypeDefinition;
import com.torneno.record.sources.RecordSourceType;
import com.torneno.record.sources.cfg.RecordSourceCfg;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * Generates {@link TemplateRecipe} for Datatypes by generating the datatype and
 * retrieving required metadata from the underlying database table or view and
 * Appian data store record types.
 */
@Deprecated
public class DatatypeTemplateHelper extends AbstractInferredObjectTemplateHelper<RecordTypeDefinition> {

    public static final String DATATYPE_FIELDS_KEY = "fields";
    public static final String RECIPE_OBJECT_ID = "DATATYPE-0";
    public static final String DATATYPE_NAMESPACE_FIELD = "namespace";
    public static final String DEFAULT_DATATYPE_NAMESPACE = "urn:com:appian:types";
    public static final String DEFAULT_DATATYPE_NAMESPACE_WITH_APP = DEFAULT_DATATYPE_NAMESPACE + ":";
    protected static final String SCHEMA_LOCATION_KEY = "schemaLocation";
    private static final String DATATYPE_DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.datatype.description";
    /**
     * Whole-name match: a letter or underscore followed by one or more letters, digits, '+', '_',
     * '.' or '-'. A valid name therefore has at least two characters.
     */
    private static final String DATATYPE_NAME_PATTERN = "^[A-Za-z_][A-Za-z0-9+_.-]+";
    private static final Pattern datatypePattern = Pattern.compile(DATATYPE_NAME_PATTERN);
    private static final String CREATE_TEMPLATE_LOCATION_FILE = "createDatatype.ftlx";

    private final DatabaseSchemaAnalyzer databaseSchemaAnalyzer;
    private final RecordSourceAnalyzer recordSourceAnalyzer;

    public DatatypeTemplateHelper(DatabaseSchemaAnalyzer databaseSchemaAnalyzer,
            RecordSourceAnalyzer recordSourceAnalyzer) {
        this.databaseSchemaAnalyzer = databaseSchemaAnalyzer;
        this.recordSourceAnalyzer = recordSourceAnalyzer;
    }

    @Override
    public String getCreateTemplateLocation() {
        return CREATE_TEMPLATE_LOCATION_FILE;
    }

    @Override
    public String getRecipeObjectId() {
        return RECIPE_OBJECT_ID;
    }

    @Override
    public TemplateRecipe.ObjectType getObjectType() {
        return TemplateRecipe.ObjectType.DATATYPE;
    }

    @Override
    public Criteria getInferenceQuery(ActionContext infoMetadata, Map<String, IdAndUuid> suggestedObjects) {
        // Matches objects whose name equals the generated name and whose type id is the datatype
        // type. For example, a suggested name AB_Order matches only a datatype named AB_Order.
        return and(equal(ObjectPropertyName.NAME.getParameterName(), tvString(generateObjectName(infoMetadata))),
                equal(ObjectPropertyName.TYPE_ID.getParameterName(), tvInteger(AppianTypeLong.DATATYPE)));
    }

    @Override
    public Collection<ObjectPropertyName> getObjectPropertySelection() {
        // The namespace property is requested so that getAdditionalProperties can reuse an
        // existing datatype's namespace.
        return Sets.newHashSet(ObjectPropertyName.NS);
    }

    @Override
    protected InferredObject getInferredObject(ActionContext infoMetadata,
            Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
            Map<String, IdAndUuid> suggestedObjects) {
        // Takes only the first existing datatype returned. Its ID is stored as an Integer and
        // widened to long. Returns null when there is no metadata or no datatype match.
        if (null != existingObjectsMetadata) {
            List<Map<ObjectPropertyName, Object>> existingObjects = existingObjectsMetadata
                    .getOrDefault(AppianTypeLong.DATATYPE, Collections.emptyList());
            if (!existingObjects.isEmpty()) {
                Map<ObjectPropertyName, Object> objectToInfer = existingObjects.get(0);
                return new InferredObject(objectToInfer.get(ObjectPropertyName.UUID).toString(),
                        (long) ((Integer) objectToInfer.get(ObjectPropertyName.ID)));
            }
        }
        return null;
    }

    @Override
    protected Collection<Map.Entry<String, Object>> getAdditionalProperties(ActionContext infoMetadata,
            Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata, RecipeObjectMap recipeMap) {
        // Starts from the namespace generated from the application prefix and replaces it with the
        // namespace of the first existing datatype, if one was found.
        String namespace = generateNamespace(infoMetadata);
        if (null != existingObjectsMetadata) {
            List<Map<ObjectPropertyName, Object>> existingObjects = existingObjectsMetadata
                    .getOrDefault(AppianTypeLong.DATATYPE, Collections.emptyList());
            if (!existingObjects.isEmpty()) {
                Map<ObjectPropertyName, Object> objectToInfer = existingObjects.get(0);
                namespace = objectToInfer.get(ObjectPropertyName.NS).toString();
            }
        }
        return ImmutableMap.<String, Object>builder()
                .put(DATATYPE_NAMESPACE_FIELD, namespace)
                .build()
                .entrySet();
    }

    /**
     * Returns a {@link Map} of metadata that should contain a complete
     * datatype template.
     */
    @Override
    public Map<String, Object> getTemplateMetadata(ActionContext infoMetadata, RecipeObjectMap recipeMap,
            RecordTypeDefinition recordType) throws DesignObjectMetadataHelperException {
        RecipeObjectEntry recipe = getRecipeByType(recipeMap);
        String datatypeName = getDatatypeName(recipe);
        Map<String, Object> metaDataMap = getCommonTemplateMetadata();
        Collection<DatatypeField> datatypeFields;
        RecordSourceCfg recordSourceCfg = recordType.getSourceConfiguration();
        // A missing or non-String namespace falls back to the base namespace without any
        // application prefix.
        Object dtNamespace = recipe.getAdditionalProperties().get(DATATYPE_NAMESPACE_FIELD);
        String dataTypeNamespace;
        if (dtNamespace instanceof String) {
            dataTypeNamespace = dtNamespace.toString();
        } else {
            dataTypeNamespace = DEFAULT_DATATYPE_NAMESPACE;
        }
        // Must be stored before the analysis, because the database analyzer copies this entry into
        // "typeNamespace".
        metaDataMap.put("namespace", dataTypeNamespace);

        // Database tables are analyzed directly; other sources go through the record source analyzer
        if (recordSourceCfg != null && recordSourceCfg.getSourceType() == RecordSourceType.RDBMS_TABLE) {
            datatypeFields = databaseSchemaAnalyzer.analyzeRecordType(recordSourceCfg, recordType, metaDataMap);
        } else {
            datatypeFields = recordSourceAnalyzer.analyzeRecordType(datatypeName, recordType, metaDataMap);
        }

        metaDataMap.put("objectStatus", recipe.isNew() ? RecipeObject.ObjectStatus.NEW : RecipeObject.ObjectStatus.EXISTING);
        metaDataMap.put("name", datatypeName);
        // QName.toString renders as {namespace}name, for example {urn:com:appian:types}AB_Order.
        metaDataMap.put("type", new QName(dataTypeNamespace, datatypeName).toString());
        metaDataMap.put("description", generateDescription(infoMetadata));
        // A new UUID is generated on every call. It also serves as the single entry in the version
        // UUID list.
        String datatypeUuid = generateUuid();
        metaDataMap.put("uuid", datatypeUuid);
        metaDataMap.put("versionUuids", Collections.singletonList(datatypeUuid));
        // Collects only the non-null schema locations of the analyzed fields, in field order.
        metaDataMap.put(SCHEMA_LOCATION_KEY, datatypeFields.stream()
                .map(df -> df.getSchemaLocation())
                .filter(Objects::nonNull).collect(Collectors.toList()));
        metaDataMap.put(DATATYPE_FIELDS_KEY, datatypeFields);
        return metaDataMap;
    }

    /**
     * Find the Datatype Name to generate, using the inferred object's name
     * when it matches an existing Datatype.
     * @param recipe the recipe entry of the Datatype
     * @return the name of the Datatype to generate
     */
    private String getDatatypeName(RecipeObjectEntry recipe) {
        if (!recipe.isNew()) {
            // Only existing recipes consult the inferred object map, which is cast unchecked from
            // the additional properties.
            Map<String, Object> inferredMap = (Map<String, Object>) recipe.getAdditionalProperties().get("inferredObject");
            if (!CollectionUtils.isEmpty(inferredMap)) {
                String inferredName = String.valueOf(inferredMap.get("name"));
                // The inferred name is used only when the recipe UUID ends with it. For example,
                // inferred name AB_Order is used when the recipe UUID ends in AB_Order; otherwise
                // the recipe's own name is returned.
                if (recipe.getUuid().endsWith(inferredName)) {
                    return inferredName;
                }
            }
        }
        return recipe.getName();
    }

    @Override
    public String generateObjectName(ActionContext infoMetadata) {
        // Joins the processed application prefix with the target name in Pascal case.
        String suggestion = validAppPrefix(infoMetadata.getApplicationPrefix(), '_')
                + formatTargetName(infoMetadata.getRecipeTargetName(), FormatMode.PASCAL_CASE);

        // A name failing the pattern gets a leading underscore. For example, 3dModel becomes
        // _3dModel, and a single-character name A becomes _A.
        if (!datatypePattern.matcher(suggestion).matches()) {
            return "_" + suggestion;
        }

        return suggestion;
    }

    /**
     * The namespace will be urn:com:appian:types:&lt;applicationPrefix&gt;. If
     * the application prefix is not provided, the namespace will be
     * urn:com:appian:types.
     */
    private String generateNamespace(ActionContext infoMetadata) {
        String appPrefix = infoMetadata.getApplicationPrefix();
        return StringUtils.isNotEmpty(appPrefix) ? DEFAULT_DATATYPE_NAMESPACE_WITH_APP + appPrefix
                : DEFAULT_DATATYPE_NAMESPACE;
    }

    private Object generateDescription(ActionContext infoMetadata) {
        return getInternationalizedValue(infoMetadata.getUserLocale(), DATATYPE_DESCRIPTION_RESOURCE_KEY,
                formatTargetName(infoMetadata.getRecipeTargetName(), FormatMode.DEFAULT));
    }
}
