package com.torneno.objecttemplates.core.recipe;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.ObjectTemplateTracingContext;
import com.torneno.objecttemplates.core.BusinessMetadataHolder;
import com.torneno.objecttemplates.core.ObjectMetadataHolder;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.suiteapi.applications.Application;

import java.util.Collection;
import java.util.Map;

/**
 * Contract for an service capable of "baking" up a selected recipe.
 * The output from the baking procedure comprises the new design objects per the recipe instructions, as well as
 * any metadata or extra content created by the templates.
 */
public interface TemplateRecipeServiceAgent {

  /**
   * This method converts a complex map representing a recipe to a corresponding POJO representation.
   *
   * @param version    the version to convert (verifies that it is supported)
   * @param metadata The complex map with the recipe metadata from the Template Recipe
   * @return The recipe map
   */
  static BusinessMetadataHolder convertToRecipeObjectMap(int version, Map<String, Value> metadata) throws DesignObjectTemplateException {
    // Versions 0 and 1 and negative values are all rejected before any conversion starts.
    if (version < 2) // handles only the versions >= 2
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_INVALID_RECIPE_VERSION, "The update of the version " + version + " recipe metadata is not supported.");

    final BusinessMetadataHolder recipeMap = new BusinessMetadataHolder();

    // Holders are added in the map's iteration order. A failure on one entry leaves earlier
    // entries already added to the discarded holder.
    for (Map.Entry<String, Value> mapEntry : metadata.entrySet()) {
      convertObjectMetadata(recipeMap, mapEntry);
    }
    return recipeMap;
  }

  static void convertObjectMetadata(BusinessMetadataHolder recipeMap, Map.Entry<String, Value> mapEntry)
          throws DesignObjectTemplateException {
    // Each key must be the exact name of an ObjectType constant. Otherwise valueOf throws
    // IllegalArgumentException, which is not wrapped in DesignObjectTemplateException.
    TemplateRecipe.ObjectType type = TemplateRecipe.ObjectType.valueOf(mapEntry.getKey());
    // the entry value holds one dictionary per object of this type
    AbstractAppianMap<Value<?>>[] objectsMap = (AbstractAppianMap<Value<?>>[]) mapEntry.getValue().getValue();

    // Add a metadata holder for each object dictionary
    for (AbstractAppianMap<Value<?>> objectMap : objectsMap) recipeMap.addMetadataHolder(ObjectMetadataHolder.fromDictionary(type, objectMap));
  }

  /**
   * Query the metadata of the selected recipe.
   *
   * @param tracingContext ObjectTemplateTracingContext - Object templates logging context wrapper
   * @param templateRecipeRequest The TemplateRecipeRequest for the recipe
   * @param targetApplication the target Application for the generated recipe objects
   * @return The recipe metadata
   * @throws DesignObjectTemplateException
   */
  TemplateRecipeMetadata queryRecipeMetadata(ObjectTemplateTracingContext tracingContext, TemplateRecipeRequest templateRecipeRequest,
                                             Application targetApplication) throws DesignObjectTemplateException;

  /**
   * Generate the objects that comprise the recipe.
   *
   * @param tracingContext ObjectTemplateTracingContext - Object templates logging context wrapper
   * @param templateRecipeRequest The TemplateRecipeRequest for the recipe
   * @param targetApplication The target Application for the generated recipe objects
   * @return The baked recipe result that was performed by this job.
   */
  DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext tracingContext, TemplateRecipeRequest templateRecipeRequest,
                                             Application targetApplication) throws DesignObjectTemplateException;

  /**
   * Generate the objects that comprise the recipe.
   *
   * @param tracingContext
   *            ObjectTemplateTracingContext - Object templates logging context wrapper
   * @param metadata
   *            The recipe metadata as a complex map.
   * @param recipeId
   *            The recipe id.
   * @param applicationUuid
   *            The target application uuid for the generated recipe objects.
   * @return The baked recipe result that was performed by this job.
   */
  DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext tracingContext,
                                 Map<String, Value> metadata, TemplateRecipeId recipeId, String applicationUuid);

  /**
   * Generate the objects that comprise the recipe.
   *
   * @param tracingContext
   *            ObjectTemplateTracingContext - Object templates logging context wrapper
   * @param businessMetadata
   *            The recipe metadata as a BusinessMetadataHolder.
   * @param recipeId
   *            The recipe id.
   * @param applicationUuid
   *            The target application uuid for the generated recipe objects.
   * @return The baked recipe result that was performed by this job.
   */
  DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext tracingContext,
                                 BusinessMetadataHolder businessMetadata, TemplateRecipeId recipeId, String applicationUuid);

  /**
   * Returns the TemplateRecipeHelpers of this service.
   *
   * @return the collection of TemplateRecipeHelpers
   */
  Collection<TemplateRecipeHelper<?, ?>> getTemplateRecipeHelpers();

  /**
   * Implementations must accept a null fieldName, because SELECT_OBJECT updates from
   * setInferredObject pass null and carry only the object index as the value.
   */
  @FunctionalInterface
  interface UpdateMetadataFunction {
    /**
     * Applies a metadata update to the target object.
     *
     * @param actionType The actionType to apply
     * @param objectType The targetObjectType to trigger
     * @param objectId The targetObjectID to trigger
     * @param fieldName The field name to update
     * @param newFieldValue The new field Value
     */
    void accept(TemplateTrigger.TriggerActionType actionType, TemplateRecipe.ObjectType objectType, String objectId, String fieldName, MetadataValue newFieldValue) throws DesignObjectTemplateException;
  }
}
