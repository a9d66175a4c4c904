/*
 * Builds the template metadata for a data store entity constant and finds an existing one to
 * reuse. generateObjectName builds the name from the application prefix and the target name.
 * getInferenceQuery searches for a constant with that name. getInferredObject takes the first
 * CONTENT_CONSTANT result from the search as the object to reuse. getAdditionalProperties links
 * the constant to the data store recipe object. getTemplateMetadata fills the map for
 * createDSEConstant.ftlx from the recipe entry, plus the parent, entity and data store UUIDs that
 * the caller passes in helperMap.
 */
package com.torneno.objecttemplates.datastore;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.CAN_EDIT;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.IS_CURRENT_VERSION;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.NAME;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.RETURN_TYPE;
import static com.torneno.expr.server.fn.object.ObjectPropertyName.TYPE_ID;
import static com.torneno.objecttemplates.core.TargetNameFormatHelper.formatTargetName;
import static com.torneno.objecttemplates.core.TargetNameFormatHelper.validAppPrefix;
import static com.torneno.type.util.TypedValues.tvBoolean;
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
import com.torneno.objecttemplates.recipe.RecipeObject.ObjectStatus;
import com.torneno.objecttemplates.recipe.TemplateRecipe.ObjectType;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * DataStoreEntityConstantTemplateHelper is used to generate the actual template metadata XML to be used for
 * design object import for DataStore Entity (DSE) constants.
 *
 */
@Deprecated
public class DataStoreEntityConstantTemplateHelper extends AbstractInferredObjectTemplateHelper<Map<String, Object>> {

  /**
   * Keys are read from helperMap and written under the same names into the metadata map, so the
   * caller and the template must both use these exact strings.
   */
  public static final String ENTITY_UUID_KEY = "entityUuid";
  public static final String DATASTORE_UUID_KEY = "dataStoreUuid";

  private static final String DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.dseConstant.description";
  /**
   * Returned by getRecipeObjectId to identify this helper's entry in a recipe.
   */
  public static final String RECIPE_OBJECT_ID = "DATASTORE_ENTITY_CONSTANT-0";
  /**
   * Names used inside the additional property that points the constant at an entity of the data
   * store recipe object.
   */
  private static final String DATA_STORE_DSE = "dataStoreDse";
  private static final String DATA_STORE_RECIPE_OBJECT_ID = "recipeObjectId";
  private static final String DATA_STORE_DSE_INDEX = "dseIndex";
  private static final String CREATE_TEMPLATE_LOCATION_FILE = "createDSEConstant.ftlx";

  @Override
  public String getCreateTemplateLocation() {
    return CREATE_TEMPLATE_LOCATION_FILE;
  }

  @Override
  public String getRecipeObjectId() {
    return RECIPE_OBJECT_ID;
  }

  @Override
  public ObjectType getObjectType() {
    return ObjectType.DATASTORE_ENTITY_CONSTANT;
  }

  @Override
  protected Collection<Entry<String, Object>> getAdditionalProperties(ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata, RecipeObjectMap recipeMap) {
    // Ignores its arguments and always returns a single property, dataStoreDse. Its value is a
    // one-element list whose map names the data store recipe id
    // (DataStoreTemplateHelper.RECIPE_OBJECT_ID) and the entity index 1.
    return ImmutableMap.<String, Object>builder().put(DATA_STORE_DSE, Collections.singletonList(
        ImmutableMap.<String, Object>builder()
            .put(DATA_STORE_RECIPE_OBJECT_ID, DataStoreTemplateHelper.RECIPE_OBJECT_ID)
            .put(DATA_STORE_DSE_INDEX, 1)
            .build()))
        .build()
        .entrySet();
  }

  @Override
  public String generateObjectName(ActionContext infoMetadata) {
    // The result is the prefix as returned by validAppPrefix with '_', then the target name in
    // UPPERCASE_UNDERSCORE form, then the fixed suffix "_DSE". getInferenceQuery searches by this
    // exact string, so any change here changes which existing constants are found.
    return validAppPrefix(infoMetadata.getApplicationPrefix(), '_') +
        formatTargetName(infoMetadata.getRecipeTargetName(), FormatMode.UPPERCASE_UNDERSCORE) + "_DSE";
  }

  @Override
  public Criteria getInferenceQuery(ActionContext infoMetadata, Map<String, IdAndUuid> suggestedObjects) {
    // All five conditions must hold. The name must equal the generated name, the type must be
    // CONTENT_CONSTANT, the return type must be DATA_STORE_ENTITY, and the can-edit and
    // current-version flags must both be true.
    return and(
        equal(NAME.getParameterName(), tvString(generateObjectName(infoMetadata))),
        equal(TYPE_ID.getParameterName(), tvInteger(AppianTypeLong.CONTENT_CONSTANT)),
        equal(RETURN_TYPE.getParameterName(), tvInteger(AppianTypeLong.DATA_STORE_ENTITY)),
        equal(CAN_EDIT.getParameterName(), tvBoolean(Boolean.TRUE)),
        equal(IS_CURRENT_VERSION.getParameterName(), tvBoolean(Boolean.TRUE)));
  }

  @SuppressWarnings("unchecked")
  @Override
  protected InferredObject getInferredObject(ActionContext infoMetadata,
      Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata, Map<String, IdAndUuid> suggestedObjects) {
    // A null map, or one with no CONTENT_CONSTANT list, yields null, and then nothing is inferred.
    if (null != existingObjectsMetadata) {
      List<Map<ObjectPropertyName, Object>> existingObjects = existingObjectsMetadata
          .getOrDefault(AppianTypeLong.CONTENT_CONSTANT, Collections.emptyList());
      if (!existingObjects.isEmpty()) {
        // When several constants match, only the first one in the list is reused.
        Map<ObjectPropertyName, Object> objectToInfer = existingObjects.get(0);
        // The UUID is taken through toString, and the ID is cast to Integer before it is widened
        // to long.
        return new InferredObject(
            objectToInfer.get(ObjectPropertyName.UUID).toString(),
            ((Integer) objectToInfer.get(ObjectPropertyName.ID)).longValue());
      }
    }
    return null;
  }

  @Override
  public Map<String, Object> getTemplateMetadata(ActionContext infoMetadata, RecipeObjectMap recipeMap,
      Map<String, Object> helperMap) throws DesignObjectMetadataHelperException {
    // Starts from the common metadata of the base class and then overlays the constant-specific
    // fields.
    Map<String, Object> metaDataMap = getCommonTemplateMetadata();
    RecipeObjectEntry recipe = getRecipeByType(recipeMap);

    // A new recipe entry gets a freshly generated UUID, while an existing one keeps the UUID from
    // the recipe.
    metaDataMap.put("objectStatus", recipe.isNew() ? ObjectStatus.NEW : ObjectStatus.EXISTING);
    metaDataMap.put("name", recipe.getName());
    metaDataMap.put("uuid", recipe.isNew() ? generateUuid() : recipe.getUuid());
    // A new version UUID is generated on every call, for existing constants as well as new ones.
    metaDataMap.put("versionUuids", Collections.singletonList(generateUuid()));
    // The description comes from the resource key in the user's locale, with the target name in
    // DEFAULT format as its argument.
    metaDataMap.put("description", getInternationalizedValue(infoMetadata.getUserLocale(),
        DESCRIPTION_RESOURCE_KEY,
        formatTargetName(infoMetadata.getRecipeTargetName(), FormatMode.DEFAULT)));

    // These three values are copied from helperMap unchanged, so a missing key puts a null value
    // into the metadata.
    metaDataMap.put("parentUuid", helperMap.get("parentUuid"));
    metaDataMap.put(ENTITY_UUID_KEY, helperMap.get(ENTITY_UUID_KEY));
    metaDataMap.put(DATASTORE_UUID_KEY, helperMap.get(DATASTORE_UUID_KEY));

    return metaDataMap;
  }

}
