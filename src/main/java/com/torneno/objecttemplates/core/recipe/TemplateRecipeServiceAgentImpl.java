/*
 * Builds design objects from template recipes by combining a recipe service that supplies recipe
 * JSON, a design-object service that generates and imports objects, and an update service that
 * rewrites recipe metadata through triggers. The request-based generateObjects first calls
 * queryRecipeMetadata. That method fetches the initial recipe JSON and parses it for versions
 * above 1, then lets every registered helper rename new objects, resolve existing ones and record
 * each object's selected index before generation starts. The metadata-based generateObjects
 * overloads turn caller-supplied values into a BusinessMetadataHolder, wrap its map in an
 * XmlGenerationTemplateRecipe and hand that to the design-object service. All three generation
 * paths pass their result to traceAndLogImportErrors. Helpers are looked up by the recipe object
 * type each one reports.
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.DesignObjectTemplateService;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.ObjectTemplateErrorHandler;
import com.torneno.objecttemplates.ObjectTemplateTracing;
import com.torneno.objecttemplates.ObjectTemplateTracingContext;
import com.torneno.objecttemplates.core.BusinessMetadataHolder;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.recipe.metadata.XmlGenerationTemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.suiteapi.applications.Application;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is responsible for using the TemplateRecipeService and DesignObjectTemplateService in concert to generate objects
 */
public class TemplateRecipeServiceAgentImpl implements TemplateRecipeServiceAgent {

    private final Logger LOG = LoggerFactory.getLogger(TemplateRecipeServiceAgentImpl.class);

    private final TemplateRecipeService templateRecipeService;

    private final DesignObjectTemplateService designObjectTemplateService;

    private final UpdateTemplateRecipeService updateTemplateRecipeService;

    /**
     * One helper per recipe object type, filled once in the constructor and only read afterwards;
     * both the adjustment loop and getTemplateRecipeHelpers read from it.
     */
    private final Map<TemplateRecipe.ObjectType, TemplateRecipeHelper<?, ?>> templateRecipeHelperMap;

    private final ObjectTemplateTracing objectTemplateTracing;

    private final ObjectTemplateErrorHandler objectTemplateErrorHandler;

    /**
     * Key in the request's additional metadata whose value is cast to a map and handed to every
     * helper's resolveExistingObjects; when the key is absent the helpers receive null.
     */
    private static final String INFERENCE_MAP_KEY = "suggestedInferenceMap";

    public TemplateRecipeServiceAgentImpl(TemplateRecipeService templateRecipeService,
                                          DesignObjectTemplateService designObjectTemplateService,
                                          UpdateTemplateRecipeService updateTemplateRecipeService,
                                          Collection<TemplateRecipeHelper<?, ?>> templateRecipeHelpers,
                                          ObjectTemplateTracing objectTemplateTracing,
                                          ObjectTemplateErrorHandler objectTemplateErrorHandler) {
        this.templateRecipeService = templateRecipeService;
        this.designObjectTemplateService = designObjectTemplateService;
        this.updateTemplateRecipeService = updateTemplateRecipeService;
        // Collectors.toMap without a merge function throws IllegalStateException when two helpers
        // report the same object type, so construction fails rather than silently keeping one of
        // them.
        this.templateRecipeHelperMap = templateRecipeHelpers.stream().collect(Collectors.toMap(
                TemplateRecipeHelper::getRecipeObjectType,
                Function.identity()
        ));
        this.objectTemplateTracing = objectTemplateTracing;
        this.objectTemplateErrorHandler = objectTemplateErrorHandler;
    }

    @Override
    public Collection<TemplateRecipeHelper<?, ?>> getTemplateRecipeHelpers() {
        // Map.values() is a view backed by the helper map, not a copy.
        return templateRecipeHelperMap.values();
    }

    @Override
    public TemplateRecipeMetadata queryRecipeMetadata(ObjectTemplateTracingContext objectTemplateTracingContext,
                                                      TemplateRecipeRequest templateRecipeRequest,
                                                      Application targetApplication) throws DesignObjectTemplateException {
        // A lambda can only capture effectively final locals, so the parsed metadata is carried
        // out of the traced runnable through this holder.
        AtomicReference<TemplateRecipeMetadata> templateRecipeMetadata = new AtomicReference<>();
        objectTemplateTracing.trace(objectTemplateTracingContext.getTemplateRecipeId(),
                (ObjectTemplateTracing.ObjectTemplateErrorRunnable)() -> {
                    // The version id is read as a double; getTemplateRecipeMetadata accepts only
                    // values above 1, so 2.0 is parsed and 1.0 is rejected.
                    double recipeVersion = templateRecipeRequest.getTemplateRecipeId().getVersionId();
                    String recipeJson = templateRecipeService.getInitialRecipeJson(templateRecipeRequest);
                    LOG.debug("Fetched initial recipe for: {}", templateRecipeRequest.getTemplateRecipeId());
                    templateRecipeMetadata.set(getTemplateRecipeMetadata(templateRecipeRequest, targetApplication, recipeVersion, recipeJson));
                },
                ObjectTemplateErrorCode.GENERIC_ERROR, (ObjectTemplateTracing.ObjectTemplateErrorConsumer) e -> {
                    LOG.error("Failed to query recipe metadata", e);
                    // An existing DesignObjectTemplateException is rethrown unchanged so its
                    // specific error code, such as METADATA_INVALID_RECIPE_VERSION, reaches the
                    // caller; any other failure is wrapped with GENERIC_ERROR.
                    if (e instanceof DesignObjectTemplateException) {
                        throw (DesignObjectTemplateException) e;
                    } else {
                        throw new DesignObjectTemplateException(ObjectTemplateErrorCode.GENERIC_ERROR, e,
                                "Failed to query recipe metadata");
                    }
                });
        return templateRecipeMetadata.get();
    }

    @Override
    public DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext objectTemplateTracingContext,
                                                      Map<String, Value> metadata, TemplateRecipeId templateRecipeId, String appUuid) {
        // Values are converted per the recipe version and then passed to the
        // BusinessMetadataHolder overload. Generation failures are first handled by that
        // overload's own handler, so this handler mainly sees conversion failures, which it logs
        // and turns into a null result instead of an exception.
        return objectTemplateTracing.trace(objectTemplateTracingContext.getTemplateRecipeId(), () -> {
            BusinessMetadataHolder businessMetadataHolder = TemplateRecipeServiceAgent.convertToRecipeObjectMap(
                    templateRecipeId.getVersionId(),
                    metadata
            );
            return generateObjects(objectTemplateTracingContext, businessMetadataHolder, templateRecipeId, appUuid);
        }, e -> {
            LOG.error("Failed to convert to RecipeObjectMap", e);
            return null;
        });
    }

    @Override
    public DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext objectTemplateTracingContext,
                                                      BusinessMetadataHolder businessMetadataHolder, TemplateRecipeId templateRecipeId, String appUuid) {
        return objectTemplateTracing.trace(objectTemplateTracingContext.getTemplateRecipeId(), () -> {
            // The holder's map groups the object metadata lists by recipe object type, the shape
            // XmlGenerationTemplateRecipe takes.
            Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> metadataForCreate = businessMetadataHolder.toMap();
            TemplateRecipe templateRecipe = new XmlGenerationTemplateRecipe(templateRecipeId, metadataForCreate);
            DesignObjectTemplateResult designObjectTemplateResult = designObjectTemplateService.acceptTemplateRecipeObjectsAndGenerateObjects(templateRecipe, appUuid);
            traceAndLogImportErrors(templateRecipeId.getRecipeId(), designObjectTemplateResult);
            return designObjectTemplateResult;
        }, e -> {
            String message = String.format("Unable to generate objects from the template metadata: %s, %s, %d,",
                    appUuid, templateRecipeId.getRecipeId(), templateRecipeId.getVersionId());
            // The error handler logs the failure and builds a result from it, so this overload
            // reports failure through the returned result rather than by throwing.
            return objectTemplateErrorHandler.logErrorsAndReturnResult(e, message);
        });
    }

    @Override
    public DesignObjectTemplateResult generateObjects(ObjectTemplateTracingContext objectTemplateTracingContext,
                                                      TemplateRecipeRequest templateRecipeRequest, Application targetApplication)
            throws DesignObjectTemplateException {
        // queryRecipeMetadata throws on any failure, so generation never runs on metadata that was
        // not adjusted.
        TemplateRecipeMetadata adjustedInitialMetadata = queryRecipeMetadata(objectTemplateTracingContext,
                templateRecipeRequest, targetApplication);
        DesignObjectTemplateResult designObjectTemplateResult = designObjectTemplateService.generateObjects(adjustedInitialMetadata,
                targetApplication == null ? null : targetApplication.getUuid());
        traceAndLogImportErrors(templateRecipeRequest.getTemplateRecipeId().getRecipeId(), designObjectTemplateResult);
        return designObjectTemplateResult;
    }

    /**
     * Only a non-null result whose isSuccess is false is logged as an error and traced; a null
     * result falls through to the success branch and is logged only at debug level.
     */
    private void traceAndLogImportErrors(String recipeId, DesignObjectTemplateResult designObjectTemplateResult) {
        if (designObjectTemplateResult != null && !designObjectTemplateResult.isSuccess()) {
            // StringUtils.isEmpty treats both null and "" as empty, and either one is reported as
            // no XMLs having been attempted.
            if (StringUtils.isEmpty(designObjectTemplateResult.getImportMessages())) {
                LOG.error("The import XMLs generated from template recipe [{}]:\n====\nNo XMLs were " +
                        "attempted to import\n====", recipeId);
            } else {
                LOG.error("The import XMLs generated from template recipe [{}]:\n====\n{}\n====", recipeId,
                        designObjectTemplateResult.getImportMessages());
            }
            objectTemplateTracing.traceTemplateResult(designObjectTemplateResult);
            objectTemplateErrorHandler.logErrors(designObjectTemplateResult.getErrors(),
                    "Failed with errors: {}");
        } else {
            LOG.debug("Generated objects successfully");
        }
    }

    /**
     * Adjusts one helper's list of recipe objects in place. Each object is processed in turn: its
     * new name is deconflicted, its existing objects are resolved and its existing object for
     * update is resolved. newObjectNames starts empty on every call, so names are only checked
     * against earlier objects handled by the same helper, not across helpers.
     */
    @SuppressWarnings("unchecked")
    private void adjustInitialRecipe(TemplateRecipeRequest templateRecipeRequest,
                                     Application targetApplication,
                                     Map<String, Object> suggestedInferenceMap,
                                     UpdateMetadataFunction updateMetadataFunction,
                                     TemplateRecipeHelper helper,
                                     List<TemplateRecipeObject> recipeObjects) throws DesignObjectTemplateException {
        // A null list means the recipe has no objects of this helper's type, and the helper is
        // skipped.
        if (recipeObjects != null) {
            List<String> newObjectNames = new ArrayList<>();
            for (RecipeObject recipeObject : recipeObjects) {
                deconflictNewObjectName(templateRecipeRequest, targetApplication,
                        helper, recipeObject, newObjectNames, updateMetadataFunction);
                helper.resolveExistingObjects(recipeObject, targetApplication, suggestedInferenceMap, updateMetadataFunction);
                helper.resolveExistingObjectForUpdate(recipeObject);
                LOG.debug("Adjusted initial recipe for: {}", TemplateRecipeMetadata.getRecipeObjectId(recipeObject));
            }
            // The selected index is stored only after every object in the list has gone through
            // resolution, so the saved value is the index each object holds at the end of the
            // first pass.
            recipeObjects.forEach(this::saveOriginalRecipeMetadata);
        }
    }

    /**
     * Copies the object's current selectedObjectIndex into its original metadata under the key
     * "selectedObjectIndex".
     */
    private void saveOriginalRecipeMetadata(TemplateRecipeObject recipeObject) {
        TemplateRecipeHelper.saveInOriginalMetadata(recipeObject.getMetadata(),
                "selectedObjectIndex", recipeObject.getSelectedObjectIndex());
    }

    /**
     * Only objects that carry new-object metadata get a name; others are left alone. Each new name
     * is appended to newObjectNames, so the next object in the same list is deconflicted against
     * it. For example, a second object asking for a name already chosen by the first must receive
     * a different one from the helper.
     */
    private void deconflictNewObjectName(TemplateRecipeRequest templateRecipeRequest,
                                         Application targetApplication, TemplateRecipeHelper helper,
                                         RecipeObject recipeObject, List<String> newObjectNames,
                                         UpdateMetadataFunction updateMetadataFunction) throws DesignObjectTemplateException {
        Map<String, Object> newObjectMetadata = TemplateRecipeMetadata.getNewObjectMetadata(recipeObject);
        if (newObjectMetadata != null) {
            String newObjectName = helper.deconflictObjectName(templateRecipeRequest, targetApplication,
                    newObjectMetadata, newObjectNames);
            // With an update function the rename goes through the update service as an
            // UPDATE_FIELD action on the object's "name" field. Without one, the name is written
            // straight into the new-object metadata map.
            if (updateMetadataFunction != null) {
                String recipeObjectId = TemplateRecipeMetadata.getRecipeObjectId(recipeObject);
                updateMetadataFunction.accept(TemplateTrigger.TriggerActionType.UPDATE_FIELD, recipeObject.getObjectType(),
                        recipeObjectId, "name", GenericMetadataValue.of(newObjectName));
            } else {
                newObjectMetadata.put("name", newObjectName);
            }
            newObjectNames.add(newObjectName);
        }
    }

    /**
     * Parses the recipe JSON only for versions above 1; a version of 1 or lower, e.g. 1.0, ends in
     * a METADATA_INVALID_RECIPE_VERSION exception and nothing is parsed.
     */
    private TemplateRecipeMetadata getTemplateRecipeMetadata(TemplateRecipeRequest templateRecipeRequest,
                                                             Application targetApplication,
                                                             double recipeVersion,
                                                             String recipeJson) throws DesignObjectTemplateException {
        if (recipeVersion > 1) {
            TemplateRecipeMetadata metadataContainer = TemplateRecipeMetadata.RECIPE_GSON.fromJson(recipeJson, TemplateRecipeMetadata.class);
            // Each update goes through a MapUpdateTemplateProxy over this container's business
            // model, so the renames and resolutions are applied to the same metadataContainer that
            // is returned below.
            UpdateMetadataFunction updateMetadataFunction = (triggerActionType, objectType, targetRecipeId,
                                                             recipeFieldName, newValue) ->
                updateTemplateRecipeService.updateTemplateRecipe(MapUpdateTemplateProxy.of(metadataContainer.getBusinessModel()),
                        triggerActionType, objectType, targetRecipeId, recipeFieldName, newValue);
            Map<TemplateRecipe.ObjectType, List<TemplateRecipeObject>> objectsMetadata = metadataContainer
                    .getRecipeMetadata();
            // The value stored under the inference key is cast unchecked to a map; a missing key
            // yields null.
            Map<String, Object> suggestedInferenceMap = (Map<String, Object>)templateRecipeRequest
                    .getAdditionalMetadata().get(INFERENCE_MAP_KEY);
            // Helpers run in the map's iteration order. Recipe object types that have no
            // registered helper are returned without adjustment.
            for (TemplateRecipeHelper<?,?> helper : templateRecipeHelperMap.values()) {
                adjustInitialRecipe(templateRecipeRequest, targetApplication, suggestedInferenceMap,
                        updateMetadataFunction, helper, objectsMetadata.get(helper.getRecipeObjectType()));
            }
            return metadataContainer;
        }
        throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_INVALID_RECIPE_VERSION,
                "The update of the version " + recipeVersion + " recipe metadata is not supported.");
    }
}
