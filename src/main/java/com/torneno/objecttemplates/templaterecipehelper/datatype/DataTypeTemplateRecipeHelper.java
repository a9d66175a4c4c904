package com.torneno.objecttemplates.templaterecipehelper.datatype;

import com.torneno.common.query.Criteria;
import com.torneno.common.query.LogicalExpression;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.selector.SelectType;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateDesignObject;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.springframework.util.CollectionUtils;

/**
 * Recipe helper for data types. It finds existing types in the target application that could stand
 * in for a requested new one, keyed by QName.
 */
public class DataTypeTemplateRecipeHelper implements TemplateRecipeHelper<DataTypeDelegator, QName> {

	private static final String DATATYPE_FIELDS_KEY = "fields";

	/**
	 * Instance properties must be fetched because hasAllRequiredFields reads them. Name and
	 * namespace back the query built in getCriteria.
	 */
	private static final List<ObjectPropertyName> COMMON_DATATYPE_PROPERTIES =
			TemplateRecipeHelper.initWithCommonProperties(ObjectPropertyName.NS, ObjectPropertyName.INSTANCE_PROPERTIES);

	private final DesignObjectTemplateAgent designObjectTemplateAgent;
	private final TemplateRecipeService templateRecipeService;

	public DataTypeTemplateRecipeHelper(TemplateRecipeService templateRecipeService, DesignObjectTemplateAgent designObjectTemplateAgent) {
		this.designObjectTemplateAgent = designObjectTemplateAgent;
		this.templateRecipeService = templateRecipeService;
	}

	@Override
	public TemplateRecipe.ObjectType getRecipeObjectType() {
		return TemplateRecipe.ObjectType.DATATYPE;
	}

	@Override
	public Long getTypeId() {
		return AppianTypeLong.DATATYPE;
	}

	@Override
	public Type getAppianType() {
		return Type.DATATYPE;
	}

	@Override
	public Set<String> getConflictingObjectNames(Application targetApplication, Map<String, Object> initialObjectRecipe, String dataTypeName) {
		// Conflicts are checked by name among data types only. The application and recipe
		// arguments do not affect the result.
		return designObjectTemplateAgent.getConflictingObjectNamesInTypes(dataTypeName, Type.DATATYPE);
	}

	/**
	 * Attempts to resolve new DataType objects to existing objects by finding DataTypes that have similar names and
	 * contain all the same fields.
	 *
	 * @param recipeObject
	 * @param targetApplication
	 * @param suggestedInferenceMap
	 * @param updateMetadataFunction
	 * @return true if DataType inference was successful.
	 */
	@Override
	public boolean resolveExistingObjects(
			RecipeObject recipeObject,
			Application targetApplication,
			Map<String, Object> suggestedInferenceMap,
			TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction
	) throws DesignObjectTemplateException {
		// Inference applies only to replaceable objects that target an application.
		if (!recipeObject.isReplaceable() || targetApplication == null) {
			return false;
		}

		QName requestedDatatypeQName = getRequestedDatatypeQName(recipeObject);

		// Candidates come only from data types already in the target application.
		Set<QName> existingDatatypeQNames =
				queryDataTypesWithSimilarNames(requestedDatatypeQName, targetApplication.getObjectsByType(getTypeId()));

		// getCriteria throws on an empty set, so this return must come before the query.
		if (CollectionUtils.isEmpty(existingDatatypeQNames)) {
			return false;
		}

		AppianObjectListFacade existingDataTypes =
				designObjectTemplateAgent.queryAppianObjects(getCriteria(existingDatatypeQNames), new SelectType(getTypeId()), getAosObjectProperties());

		Set<DataTypeDelegator> dataTypeDelegators = findDataTypesWithCommonFields(recipeObject, existingDataTypes);

		if (dataTypeDelegators.isEmpty()) {
			return false;
		}

		// The inferred object is recorded only when processing the candidates succeeds. Otherwise
		// the recipe keeps creating a new type.
		if (recipeObject.processExistingObjects(this, dataTypeDelegators, templateRecipeService::processTemplate)) {
			setInferredObject(recipeObject, dataTypeDelegators, requestedDatatypeQName,
					DataTypeDelegator::getQName, DataTypeDelegator::getName, updateMetadataFunction);
			return true;
		}
		return false;
	}

	/**
	 * Returns the QName of the existing DataType that equals the suggested identifier.
	 *
	 * @param existingObjects
	 * @param suggestedIdentifier
	 * @param getIdentifierFn
	 * @param getNameFn not used
	 * @param requestedName not used
	 * @return The QName value of an existing DataType matching the suggested identifier or null
	 */
	@Override
	public QName getInferredIdentifier(Iterable<DataTypeDelegator> existingObjects, QName suggestedIdentifier, Function<DataTypeDelegator, QName> getIdentifierFn,
	                                   Function<DataTypeDelegator, String> getNameFn, String requestedName) {
		// Matching needs exact QName equality, which covers both namespace and local part. The
		// first match in iteration order wins.
		if (suggestedIdentifier == null) {
			return null;
		}

		for (DataTypeDelegator designObject : existingObjects) {
			QName designObjectIdentifier = getIdentifierFn.apply(designObject);
			if (suggestedIdentifier.equals(designObjectIdentifier)) {
				return designObjectIdentifier;
			}
		}
		return null;
	}

	/**
	 * Searches the input QNames for possibly similar DataType names to requestedDatatypeQName's name.
	 *
	 * @param requestedDatatypeQName
	 * @param existingDatatypeQNames
	 * @return Set of QNames having similar names to requestedDatatypeQName
	 */
	private static Set<QName> queryDataTypesWithSimilarNames(QName requestedDatatypeQName, Set<QName> existingDatatypeQNames) {
		if (existingDatatypeQNames == null || existingDatatypeQNames.isEmpty()) {
			return Collections.emptySet();
		}
		// Only the local part is compared, as a case-sensitive substring, and the namespace is
		// ignored here. For example, a request for "Customer" keeps "Customer", "CustomerAddress"
		// and "OldCustomer".
		return existingDatatypeQNames.stream().filter(dt -> dt.getLocalPart().contains(requestedDatatypeQName.getLocalPart())).collect(Collectors.toSet());
	}

	/**
	 * Returns the name and NS of the requested DataType from the recipe object
	 *
	 * @param recipeObject
	 * @return QName of the requested DataType
	 * @throws DesignObjectTemplateException
	 */
	private QName getRequestedDatatypeQName(RecipeObject recipeObject) throws DesignObjectTemplateException {
		List<TemplateDesignObject> templateDesignObjects = recipeObject.getObjects();
		// If no object has status NEW, both metadata lookups below run against an empty map.
		Map<String, Object> newObjectMetadata =
				templateDesignObjects.stream().filter(objectMetadata -> RecipeObject.ObjectStatus.NEW == objectMetadata.getObjectStatus()).map(TemplateDesignObject::getMetadata).findFirst()
						.orElseGet(Collections::emptyMap);
		String datatypeName = getMetadataValueByKey(newObjectMetadata, "requestedName", false);
		String datatypeNs = getMetadataValueByKey(newObjectMetadata, "namespace", false);
		return new QName(datatypeNs, datatypeName);
	}

	/**
	 * Searches a list of DataTypes and returns the set of DataTypes containing fields matching the fields of the requested DataType in recipe object.
	 *
	 * @param recipeObject
	 * @param existingDataTypes
	 * @return Set of DataTypes whose fields include the requested DataType's fields.
	 */
	private Set<DataTypeDelegator> findDataTypesWithCommonFields(RecipeObject recipeObject, AppianObjectListFacade existingDataTypes) {
		// A null query result yields no candidates rather than an error.
		if (existingDataTypes == null) {
			return Collections.emptySet();
		}
		Map<String, Object> newObjectMetadata = recipeObject.getNewObjectMetadata();
		List<Map<String, Object>> newDataTypeFields = (List<Map<String, Object>>) newObjectMetadata.get(DATATYPE_FIELDS_KEY);
		// String.valueOf turns a missing "name" into the text "null". That text is then matched
		// like any other field name.
		Set<String> newFieldNames = newDataTypeFields.stream().map(fieldProperties -> String.valueOf(fieldProperties.get("name"))).collect(Collectors.toSet());

		Set<DataTypeDelegator> dataTypeDelegators = new HashSet<>();
		for (AppianObjectListFacade.AppianObjectFacade dataType : existingDataTypes) {
			if (hasAllRequiredFields(newFieldNames, dataType)) {
				dataTypeDelegators.add(new DataTypeDelegator(dataType));
			}
		}
		return dataTypeDelegators;
	}

	private boolean hasAllRequiredFields(Set<String> newFieldNames, AppianObjectListFacade.AppianObjectFacade dataType) {
		Variant fieldsVariant = dataType.getDictionary().get(ObjectPropertyName.INSTANCE_PROPERTIES.getParameterName());
		// Types whose instance properties are absent or null are never treated as candidates.
		if (fieldsVariant == null || fieldsVariant.isNull()) {
			return false;
		}
		String[] fields = (String[]) fieldsVariant.getValue();
		// The length check is a cheap early exit. Field names are a set, so duplicates in the
		// request count once. Three requested names can never fit in two fields.
		return newFieldNames.size() <= fields.length && Arrays.asList(fields).containsAll(newFieldNames);
	}

	/**
	 * Returns a Criteria instance for querying the existing DataTypes.
	 *
	 * @param existingDatatypeQNames
	 * @return Criteria based on the given set of QNames
	 */
	@Override
	public LogicalExpression<TypedValue> getCriteria(Set<QName> existingDatatypeQNames) throws DesignObjectTemplateException {
		// An empty IN list cannot form a useful query, so an empty set is rejected.
		if (CollectionUtils.isEmpty((existingDatatypeQNames))) {
			throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_MISSING_REQUIRED_KEY, "existingDatatypeQNames cannot be null or empty");
		}

		// Each QName becomes a name and namespace filter joined by AND, and these are joined by OR,
		// so a type matches only one of the original QNames.
		return TypedValueQuery.TypedValueBuilder.LogicalOp.or(existingDatatypeQNames.stream()
				.map(qName -> TypedValueQuery.TypedValueBuilder.LogicalOp.and(
						TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.NAME.getParameterName(), TypedValues.tvString(qName.getLocalPart())),
						TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq(ObjectPropertyName.NS.getParameterName(), TypedValues.tvString(qName.getNamespaceURI()))))
				.toArray(Criteria[]::new));
	}

	@Override
	public List<ObjectPropertyName> getAosObjectProperties() {
		return COMMON_DATATYPE_PROPERTIES;
	}
}
