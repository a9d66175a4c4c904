package com.torneno.objecttemplates.recipeservice.recordtype;

import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.utils.TemplateRecipeLocalizer;
import com.torneno.objecttemplates.recipeservice.views.ObjectGroupInfo;
import com.torneno.objecttemplates.recipeservice.views.ObjectGroupView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Base implementation of the recipe view pertaining to create, delete and update actions
 * of a record type. The view is sectioned by object group (e.g. securityAndOrganization, workflow, data).
 * The groups supplied govern which group rows will be visible on the summary page of the Record Type wizard.
 * <p>
 * The following sub-types and any of their children are not included because they're not relevant
 * to the Record type wizard:
 * <li>HOLIDAY_CALENDAR,
 * <li>FEED_CATEGORY,
 * <li>FOLDER
 */
@Deprecated
abstract class AbstractRecordTypeActionTemplateRecipeView implements ObjectGroupView {
    /**
     * Each group base key gets ".name", ".description" and ".icon" appended in
     * instantiateObjectGroupInfo, so this one yields
     * "recordActionTemplateRecipe.objectGroup.workflow.name" and so on.
     */
    private static final String OBJECT_GROUP_PROCESS_AND_INTERFACE_RESOURCE_BASE =
            "recordActionTemplateRecipe.objectGroup.workflow";
    private static final String OBJECT_GROUP_DATA_RESOURCE_BASE =
            "recordActionTemplateRecipe.objectGroup.data";
    private static final String OBJECT_GROUP_SECURITY_AND_ORGANIZATION_RESOURCE_BASE =
            "recordActionTemplateRecipe.objectGroup.securityAndOrganization";
    private static final String SUMMARY_TITLE_RESOURCE_KEY =
            "recordActionTemplateRecipe.summary.title";
    private static final String SUMMARY_OBJECT_STATS_INSTRUCTIONS_RESOURCE_KEY =
            "recordActionTemplateRecipe.summary.summaryObjectStats.instructions";
    private static final String SUMMARY_CREATE_OBJECTS_INSTRUCTIONS_RESOURCE_KEY =
            "recordActionTemplateRecipe.summary.summaryCreateObjects.instructions";
    private static final String WORKFLOW_GROUP_LINK = "links.docs.forwardflow.workflow";
    private static final String DATA_GROUP_LINK = "links.docs.forwardflow.data";
    private static final String SECURITY_AND_ORGANIZATION_GROUP_LINK =
            "links.docs.forwardflow.securityAndOrganization";
    private static final String OBJECT_GROUP_RESOURCE_KEY_SUFFIX_NAME = "name";
    private static final String OBJECT_GROUP_RESOURCE_KEY_SUFFIX_DESCRIPTION = "description";
    private static final String OBJECT_GROUP_RESOURCE_KEY_SUFFIX_ICON = "icon";

    /**
     * Fixed-size list built in the constructor. Its elements are the same instances as the three
     * group fields below, so ids added through those fields also show up here.
     */
    protected List<ObjectGroupInfo> objectGroupInfos;
    protected Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> objects;
    protected ObjectGroupInfo workflowGroup;
    protected ObjectGroupInfo dataGroup;
    protected ObjectGroupInfo securityAndOrganizationGroup;
    /**
     * Null on instances made by the no-arg constructor. The summary getters need an instance built
     * with a locale.
     */
    private TemplateRecipeLocalizer localizer;

    /**
     * Constructor only for subclasses
     *
     * @param locale user's locale
     */
    protected AbstractRecordTypeActionTemplateRecipeView(Locale locale) {
        // The groups are translated once here for this locale. The localizer is kept for the
        // summary getters.
        this.localizer = new TemplateRecipeLocalizer(locale);

        this.workflowGroup = instantiateObjectGroupInfo(localizer,
                OBJECT_GROUP_PROCESS_AND_INTERFACE_RESOURCE_BASE,
                WORKFLOW_GROUP_LINK);
        this.dataGroup = instantiateObjectGroupInfo(localizer,
                OBJECT_GROUP_DATA_RESOURCE_BASE,
                DATA_GROUP_LINK);
        this.securityAndOrganizationGroup = instantiateObjectGroupInfo(localizer,
                OBJECT_GROUP_SECURITY_AND_ORGANIZATION_RESOURCE_BASE,
                SECURITY_AND_ORGANIZATION_GROUP_LINK);

        // Important - determines sort order of front-end view
        this.objectGroupInfos = Arrays.asList(
                this.workflowGroup,
                this.dataGroup,
                this.securityAndOrganizationGroup
        );

        // Starts empty rather than null so getObjects returns a map even before addObjects runs.
        this.objects = new HashMap<>();
    }

    /**
     * Protected no-arg constructor for subclasses; leaves the view uninitialized
     */
    protected AbstractRecordTypeActionTemplateRecipeView() {
    }

    /**
     * Gets a translated title based on the user's locale for the summary page wizard step
     *
     * @return translated string
     */
    public String getSummaryTitle() {
        return localizer.getPropertyByKey(SUMMARY_TITLE_RESOURCE_KEY);
    }

    /**
     * Gets a translated summary object stats instructions based on the user's locale
     * for the summary page wizard step
     *
     * @return translated string
     */
    public String getSummaryObjectStatsInstructions() {
        return localizer.getPropertyByKey(SUMMARY_OBJECT_STATS_INSTRUCTIONS_RESOURCE_KEY);
    }

    /**
     * Gets a translated summary create objects instructions based on the user's locale
     *
     * @return translated string
     */
    public String getSummaryCreateObjectsInstructions() {
        return localizer.getPropertyByKey(SUMMARY_CREATE_OBJECTS_INSTRUCTIONS_RESOURCE_KEY);
    }

    /**
     * Gets the object groups (workflow, data, securityAndOrganization), each translated
     * based on the user's locale.
     *
     * @return list of ObjectGroupInfo pertaining to all translated object groups given to the views
     */
    public List<ObjectGroupInfo> getObjectGroupInfos() {
        // Returns the internal list itself. It is fixed-size, so add or remove on it throws
        // UnsupportedOperationException.
        return objectGroupInfos;
    }

    /**
     * Builds a map holding an entry for every object type returned by {@link #getSortedObjectTypeKeys()},
     * ordered by the map's natural key order.
     *
     * @param unsorted unsorted map object
     * @return sorted map object; types absent from the input map to null
     */
    Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> sortObjects(
            Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> unsorted) {

        // initialize sorted objects map
        Map<TemplateRecipe.ObjectType, List<Map<String, Object>>> templateMetaDataMap = new TreeMap<>();

        // create sorted object map sorted by object type
        for (TemplateRecipe.ObjectType objectType : getSortedObjectTypeKeys()) {
            // A type missing from the input gets a null value, which TreeMap accepts. Input types
            // not in the key array are dropped. A null input map throws NullPointerException here.
            templateMetaDataMap.put(objectType, unsorted.get(objectType));
        }

        // TreeMap orders enum keys by their declaration order in ObjectType, so that enum sets the
        // iteration order, not the order of the key array.
        return templateMetaDataMap;
    }

    /**
     * Helper method listing the object types that appear on the summary page in the Record Type wizard
     *
     * @return array of ObjectType enums
     */
    TemplateRecipe.ObjectType[] getSortedObjectTypeKeys() {
        // A new array is built on every call. Only membership matters for sortObjects. A type
        // added here also needs a case in each subclass's addObjects switch, or its ids join no
        // group.
        return new TemplateRecipe.ObjectType[]{
                TemplateRecipe.ObjectType.PROCESS_MODEL,
                TemplateRecipe.ObjectType.INTERFACE,
                TemplateRecipe.ObjectType.DATATYPE,
                TemplateRecipe.ObjectType.DATASTORE,
                TemplateRecipe.ObjectType.DATASTORE_ENTITY_CONSTANT,
                TemplateRecipe.ObjectType.GROUP,
                TemplateRecipe.ObjectType.PROCESS_MODEL_FOLDER,
                TemplateRecipe.ObjectType.RULE_FOLDER,
                TemplateRecipe.ObjectType.CONTENT_FREEFORM_RULE};
    }

    /**
     * Helper method to instantiate each translated object group object
     *
     * @param localizer translates resource bundle keys to the user's locale
     * @param objectGroupResourceKeyBase generates the key used by resource bundle
     * @param link the target object groups link associated with documentation
     * @return ObjectGroupInfo with name, description, link and icon
     */
    static ObjectGroupInfo instantiateObjectGroupInfo(TemplateRecipeLocalizer localizer,
                                                      String objectGroupResourceKeyBase,
                                                      String link) {
        // Each key is the base, a dot and a suffix. For example,
        // "recordActionTemplateRecipe.objectGroup.data" yields
        // "recordActionTemplateRecipe.objectGroup.data.name".
        String name = localizer.getPropertyByKey(
                String.join(
                        ".",
                        objectGroupResourceKeyBase,
                        OBJECT_GROUP_RESOURCE_KEY_SUFFIX_NAME));
        String desc = localizer.getPropertyByKey(
                String.join(
                        ".",
                        objectGroupResourceKeyBase,
                        OBJECT_GROUP_RESOURCE_KEY_SUFFIX_DESCRIPTION));
        String icon = localizer.getPropertyByKey(
                String.join(
                        ".",
                        objectGroupResourceKeyBase,
                        OBJECT_GROUP_RESOURCE_KEY_SUFFIX_ICON));

        // The link key is passed as given, untranslated, unlike the name, description and icon.
        return new ObjectGroupInfo(
                name,
                desc,
                link,
                icon
        );
    }
}
