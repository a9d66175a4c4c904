package com.torneno.objecttemplates.recipeservice.recordtype;

import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeProvider;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Recipe view for the update action of a record type. The view is sectioned
 * by object group (e.g. securityAndOrganization, workflow, data). The groups supplied govern which group rows
 * will be visible on the summary page of the Update Action Recipe Summary wizard, which uses this recipe view to display
 * objects to the user for validation.
 * <p>
 * Object types or sub types that are not relevant for the record type update action are not included.
 */
@Deprecated
public class RecordTypeUpdateActionTemplateRecipe extends AbstractRecordTypeActionTemplateRecipeView
        implements TemplateRecipeProvider {
    /**
     * Returned by getId. The create and delete recipes use "CREATE_ACTION" and "DELETE_ACTION".
     */
    public static final String UPDATE_ACTION_TEMPLATE_RECIPE_ID = "UPDATE_ACTION";

    /**
     * No-arg constructor; leaves the view uninitialized
     */
    public RecordTypeUpdateActionTemplateRecipe() {
        // Leaves the localizer, groups and objects null. Use init or the locale constructor before
        // calling any other method.
        super();
    }

    /**
     * @param locale user's locale
     */
    public RecordTypeUpdateActionTemplateRecipe(Locale locale) {
        super(locale);
    }

    /**
     * Creates an initialized instance for the given locale.
     *
     * @param locale user's locale
     * @return a new initialized instance
     */
    @Override
    public TemplateRecipeProvider init(Locale locale) {
        // Returns a new instance and leaves this one as it was.
        return new RecordTypeUpdateActionTemplateRecipe(locale);
    }

    /**
     * Identifier for this recipe view, helps differentiate from create and delete recipes
     *
     * @return string ID
     */
    @Override
    public String getId() {
        return UPDATE_ACTION_TEMPLATE_RECIPE_ID;
    }

    /**
     * Gets the objects, organized by object type.
     *
     * @return map of distinct object types and their assigned data objects for this
     * {@link RecordTypeUpdateActionTemplateRecipe} instance
     */
    public Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> getObjects() {
        // Returns the internal map, not a copy. After addObjects it has a key for every summary
        // type, with null for types that had no objects.
        return objects;
    }

    /**
     * Assigns the objects of each distinct object type to this
     * {@link RecordTypeUpdateActionTemplateRecipe} instance's {@link ObjectGroupInfo}.
     *
     * @param objects incoming objects of various types from the recipe
     */
    public void addObjects(Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> objects) {
        // Sort objects to ensure intended display order in Record Type wizard
        Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> sortedObjects = sortObjects(objects);

        // group records
        for (Map.Entry<TemplateRecipe.ObjectType, List<Map<String, Object>>> entry : sortedObjects
                .entrySet()) {
            // get each object type
            TemplateRecipe.ObjectType objectType = entry.getKey();

            // get each objects of same type
            List<Map<String, Object>> objectsOfSameType = entry.getValue();
            // Null or empty lists add nothing. Every other object must hold a non-null
            // "recipeObjectId", or toString below throws NullPointerException.
            if (objectsOfSameType == null || objectsOfSameType.isEmpty()) {
                continue;
            }

            // get all recipeObjectIds (i.e. external id) of objects of same type
            List<String> recipeObjectIds = objectsOfSameType.stream().map(
                    object -> object.get("recipeObjectId").toString()).collect(
                    Collectors.toList());

            // assigned objects of same types to their respective object group info.
            // Add is used instead of set or put to ensure all objects of a given type are included
            switch (objectType) {
                // Types arrive in ObjectType declaration order, so ids within a group follow that
                // order, then the order of each input list.
                case PROCESS_MODEL:
                case INTERFACE:
                case CONTENT_FREEFORM_RULE:
                    // addAll appends, so a second call keeps earlier ids, and an id passed twice
                    // appears twice.
                    workflowGroup.getRecipeObjectIds().addAll(recipeObjectIds);
                    break;
                case DATATYPE:
                case DATASTORE:
                case DATASTORE_ENTITY_CONSTANT:
                    dataGroup.getRecipeObjectIds().addAll(recipeObjectIds);
                    break;
                case GROUP:
                case RULE_FOLDER:
                case PROCESS_MODEL_FOLDER:
                    securityAndOrganizationGroup.getRecipeObjectIds().addAll(recipeObjectIds);
                    break;
                default:
                    break;
            }
        }

        // Replaces the earlier map rather than merging into it, while the group id lists keep
        // growing across calls.
        this.objects = sortedObjects;
    }
}
