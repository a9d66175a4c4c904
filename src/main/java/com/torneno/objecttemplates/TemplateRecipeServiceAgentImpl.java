/*
 * Turns template recipe requests into design objects. The initial recipe JSON is parsed as the V2
 * metadata type when the recipe version is above 1.0 and as V1 otherwise. Each registered helper
 * then gives new objects of its type names that do not clash and resolves existing objects. For V2
 * the changes go through the update service; for V1 they are written straight into the metadata
 * maps. A second entry point rebuilds a recipe from a dictionary keyed by object type name and
 * hands it to the design object service for generation.
 */
package com.torneno.objecttemplates;

import com.torneno.core.data.AbstractAppianMap;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.core.recipe.GenericMetadataValue;
import com.torneno.objecttemplates.core.recipe.MapUpdateTemplateProxy;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.core.recipe.UpdateTemplateRecipeService;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateDynamicRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.torneno.objecttemplates.recipe.metadata.TemplateTrigger;
import com.torneno.objecttemplates.recipe.metadata.XmlGenerationTemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.v1.TemplateRecipeMetadataV1;
import com.torneno.objecttemplates.recipe.metadata.v2.TemplateRecipeMetadataV2;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.suiteapi.applications.Application;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplateRecipeServiceAgentImpl implements TemplateRecipeServiceAgent {
    private static final Logger LOG = LoggerFactory.getLogger(TemplateRecipeServiceAgentImpl.class);

    private final TemplateRecipeService templateRecipeService;
    private final DesignObjectTemplateService designObjectTemplateService;
    private final UpdateTemplateRecipeService updateTemplateRecipeService;
    /**
     * Holds at most one helper per object type, keyed by the type the helper reports. The lookups
     * in this class all go through this map.
     */
    private final Map<TemplateRecipe.ObjectType, TemplateRecipeHelper<?>> templateRecipeHelperMap;
    private final ObjectTemplateMetricsCollector objectTemplateMetricsCollector;

    /**
     * Key into the request's additional metadata. Its value, cast to ImmutableDictionary, is
     * passed to every helper's resolveExistingObjects.
     */
    private static final String INFERENCE_MAP_KEY = "suggestedInferenceMap";

    public TemplateRecipeServiceAgentImpl(
            TemplateRecipeService templateRecipeService,
            DesignObjectTemplateService designObjectTemplateService,
            UpdateTemplateRecipeService updateTemplateRecipeService,
            List<TemplateRecipeHelper<?>> templateRecipeHelpers,
            ObjectTemplateMetricsCollector objectTemplateMetricsCollector) {
        this.templateRecipeService = templateRecipeService;
        this.designObjectTemplateService = designObjectTemplateService;
        this.updateTemplateRecipeService = updateTemplateRecipeService;

        // Collectors.toMap throws IllegalStateException if two helpers report the same object
        // type, so construction fails on duplicates.
        this.templateRecipeHelperMap = templateRecipeHelpers.stream()
                .collect(Collectors.toMap(TemplateRecipeHelper::getRecipeObjectType, Function.identity()));
        this.objectTemplateMetricsCollector = objectTemplateMetricsCollector;
    }

    @Override
    public TemplateRecipeMetadata queryRecipeMetadata(
            TemplateRecipeRequest templateRecipeRequest,
            Application targetApplication) throws DesignObjectTemplateException {
        // The version and the JSON are fetched before recordLatency, so only the parsing and
        // adjustment inside the lambda are timed.
        double recipeVersion = templateRecipeRequest.getTemplateRecipeId().getVersionId();
        String recipeJson = templateRecipeService.getInitialRecipeJson(templateRecipeRequest);

        return objectTemplateMetricsCollector.recordLatency(
                () -> getTemplateRecipeMetadata(
                        templateRecipeRequest,
                        targetApplication,
                        recipeVersion,
                        recipeJson
                ),
                objectTemplateMetricsCollector.getTemplateRecipeMetadataLatencyHistogram()
        );
    }

    @Override
    public DesignObjectTemplateResult generateObjects(ImmutableDictionary metadata, TemplateRecipeId templateRecipeId,
                                                      String appUuid) throws DesignObjectTemplateException {
        // Every key of the dictionary must be the exact, case-sensitive name of a
        // TemplateRecipe.ObjectType constant.
        Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> metadataForCreate = getMetadataForCreate(metadata);
        TemplateRecipe templateRecipe = new XmlGenerationTemplateRecipe(templateRecipeId, metadataForCreate);
        return designObjectTemplateService.acceptTemplateRecipeObjectsAndGenerateObjects(templateRecipe, appUuid);
    }

    private Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> getMetadataForCreate(ImmutableDictionary dictionary)
            throws DesignObjectTemplateException {
        RecipeObjectMap recipeMap = RecipeObjectMap.createEmpty();
        for (Map.Entry<String, Value> mapEntry : dictionary.entrySet()) {
            convertObjectMetadata(recipeMap, mapEntry);
        }
        return recipeMap.toMap();
    }

    private void convertObjectMetadata(RecipeObjectMap recipeMap, Map.Entry<String, Value> mapEntry) throws DesignObjectTemplateException {
        // valueOf throws IllegalArgumentException for a key that matches no constant, which aborts
        // the whole conversion rather than skipping that entry.
        TemplateRecipe.ObjectType objectType = TemplateRecipe.ObjectType.valueOf(mapEntry.getKey());
        TemplateRecipeHelper<?> helper = templateRecipeHelperMap.get(objectType);
        // The cast runs before the helper check, so a value that is not an AbstractAppianMap array
        // fails with ClassCastException even when no helper exists for the type.
        AbstractAppianMap[] objectsMap = (AbstractAppianMap[]) mapEntry.getValue().getValue();
        if (helper != null) {
            for (AbstractAppianMap objectMap : objectsMap) {
                recipeMap.put(helper.convertToRecipeObjectEntry(objectMap));
            }
        } else {
            // A type without a helper is only logged, and its objects are left out of the recipe
            // passed to generation.
            LOG.error("Cannot find TemplateRecipeHelper for {}", objectType);
        }
    }

    @Override
    public DesignObjectTemplateResult generateObjects(TemplateRecipeRequest templateRecipeRequest,
                                                      Application targetApplication)
            throws DesignObjectTemplateException {
        // The metadata goes through the same path as a query, so name deconfliction and
        // existing-object resolution have already run before objects are generated.
        TemplateRecipeMetadata adjustedInitialMetadata = queryRecipeMetadata(templateRecipeRequest, targetApplication);
        // A null target application is passed on as a null uuid.
        return designObjectTemplateService.generateObjects(adjustedInitialMetadata,
                targetApplication == null ? null : targetApplication.getUuid());
    }


    /**
     * Deconflicts names and resolves existing objects for one helper's list, object by object,
     * then stores the dynamic selections. A null list, meaning the recipe has no objects of that
     * type, does nothing.
     */
    private void adjustInitialRecipe(
            TemplateRecipeRequest templateRecipeRequest,
            Application targetApplication,
            ImmutableDictionary suggestedInferenceMap,
            UpdateMetadataFunction updateMetadataFunction,
            TemplateRecipeHelper helper,
            List<TemplateRecipeObject> recipeObjects) throws DesignObjectTemplateException {

        if (recipeObjects != null) {
            // Gathers the names given so far in this list, so later objects of the same type are
            // checked against earlier ones too. The list is per helper, so names from other types
            // are not included.
            List<String> newObjectNames = new ArrayList<>();
            // The raw double cast reinterprets the list as RecipeObject elements without checking
            // each element.
            for (RecipeObject recipeObject : (List<RecipeObject>) (List) recipeObjects) {
                deconflictNewObjectName(
                        templateRecipeRequest,
                        targetApplication,
                        helper,
                        recipeObject,
                        newObjectNames,
                        updateMetadataFunction
                );
                helper.resolveExistingObjects(
                        recipeObject,
                        targetApplication,
                        suggestedInferenceMap,
                        updateMetadataFunction
                );
            }
            // Runs only after the loop has handled every object in the list.
            recipeObjects.forEach(this::saveOriginalRecipeMetadata);
        }
    }

    /*
     * Stores the selected object index of dynamic recipe objects in their original metadata
     */
    private void saveOriginalRecipeMetadata(TemplateRecipeObject recipeObject) {
        // Objects that are not dynamic recipes are left unchanged.
        if (recipeObject instanceof TemplateDynamicRecipe) {
            TemplateDynamicRecipe dynamicRecipeObject = (TemplateDynamicRecipe) recipeObject;
            TemplateRecipeHelper.saveInOriginalMetadata(recipeObject.getMetadata(),
                    "selectedObjectIndex",
                    dynamicRecipeObject.getSelectedObjectIndex());
        }
    }

    private void deconflictNewObjectName(
            TemplateRecipeRequest templateRecipeRequest,
            Application targetApplication,
            TemplateRecipeHelper helper,
            RecipeObject recipeObject,
            List<String> newObjectNames,
            UpdateMetadataFunction updateMetadataFunction) throws DesignObjectTemplateException {
        // Null when the object carries no new-object metadata. Such an object is not renamed and
        // adds nothing to newObjectNames.
        Map<String, Object> newObjectMetadata = TemplateRecipeMetadata.getNewObjectMetadata(recipeObject);
        if (newObjectMetadata != null) {
            String newObjectName = helper.deconflictObjectName(
                    templateRecipeRequest,
                    targetApplication,
                    newObjectMetadata,
                    newObjectNames
            );
            // V2 recipes, which have a non-null function, route the rename through the update
            // service as an UPDATE_FIELD on "name", so any trigger on that field can fire. V1
            // recipes write the map directly.
            if (updateMetadataFunction != null) {
                String recipeObjectId = TemplateRecipeMetadata.getRecipeObjectId(recipeObject);
                updateMetadataFunction.accept(
                        TemplateTrigger.TriggerActionType.UPDATE_FIELD,
                        recipeObject.getObjectType(),
                        recipeObjectId,
                        "name",
                        GenericMetadataValue.of(newObjectName)
                );
            } else {
                newObjectMetadata.put("name", newObjectName);
            }
            // Recorded after the update so the next object in the loop is deconflicted against
            // this name.
            newObjectNames.add(newObjectName);
        }
    }

    private TemplateRecipeMetadata getTemplateRecipeMetadata(
            TemplateRecipeRequest templateRecipeRequest,
            Application targetApplication,
            double recipeVersion,
            String recipeJson) throws DesignObjectTemplateException {
        UpdateMetadataFunction updateMetadataFunction;
        TemplateRecipeMetadata metadataContainer;

        // For example, version 1.0 parses as V1 with no update function, while 1.5 or 2.0 parses
        // as V2.
        if (recipeVersion > 1.0) {
            metadataContainer = TemplateRecipeMetadata.RECIPE_GSON.fromJson(recipeJson, TemplateRecipeMetadataV2.class);
            // The lambda captures metadataContainer and wraps its business model in a fresh
            // MapUpdateTemplateProxy on each call, so every update edits the parsed V2 metadata
            // itself.
            updateMetadataFunction =
                    (triggerActionType, objectType, targetRecipeId, recipeFieldName, newValue) ->
                            updateTemplateRecipeService.updateTemplateRecipe(
                                    MapUpdateTemplateProxy.of(metadataContainer.getBusinessModel()),
                                    triggerActionType,
                                    objectType,
                                    targetRecipeId,
                                    recipeFieldName,
                                    newValue
                            );
        } else {
            metadataContainer = TemplateRecipeMetadata.RECIPE_GSON.fromJson(recipeJson, TemplateRecipeMetadataV1.class);
            updateMetadataFunction = null;
        }

        Map<TemplateRecipe.ObjectType, List<TemplateRecipeObject>> objectsMetadata =
                metadataContainer.getRecipeMetadata();
        // An absent key gives null, which is passed to the helpers as is. A value of another type
        // makes this cast throw ClassCastException.
        ImmutableDictionary suggestedInferenceMap =
                (ImmutableDictionary) templateRecipeRequest.getAdditionalMetadata().get(INFERENCE_MAP_KEY);
        // Iterates over the registered helpers rather than over the recipe's types, so recipe
        // types with no helper are never adjusted. The order of the helpers is whatever the map
        // yields.
        for (TemplateRecipeHelper<?> helper : templateRecipeHelperMap.values()) {
            adjustInitialRecipe(
                    templateRecipeRequest,
                    targetApplication,
                    suggestedInferenceMap,
                    updateMetadataFunction,
                    helper,
                    objectsMetadata.get(helper.getRecipeObjectType())
            );
        }
        // Returns the same container, now holding the renamed and resolved objects.
        return metadataContainer;
    }
}
