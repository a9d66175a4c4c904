/*
 * Produces the template data for one of two security groups, an admin group or an all-users group,
 * chosen by the group type given to the constructor. Inference first builds a query from a
 * suggested default group's UUID or from the localized group name, then picks the first returned
 * group that matches and that the current user administers system-wide or belongs to. Template
 * metadata either marks an existing group by its UUID or fills in a new group with a fresh UUID,
 * the creator as member, and its admin-group links.
 */
package com.torneno.objecttemplates.group;

import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.objecttemplates.IdAndUuid;
import com.torneno.objecttemplates.core.AbstractInferredObjectTemplateHelper;
import com.torneno.objecttemplates.core.ActionContext;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.RecipeObjectMap;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.equal;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;
import static com.torneno.type.util.TypedValues.tvBoolean;
import static com.torneno.type.util.TypedValues.tvInteger;
import static com.torneno.type.util.TypedValues.tvString;

/**
 * GroupTemplateHelper handles 2 different Group types:
 * <ul>
 *   <li> All Users - which contains all of the users who have access to the application
 *   <li> Admins - a group that can edit the application and members of the application
 * </ul>
 */
@Deprecated
public class GroupTemplateHelper extends AbstractInferredObjectTemplateHelper<Map<String, Object>> {
    private static final Logger LOG = LoggerFactory.getLogger(GroupTemplateHelper.class);

    /**
     * Recipe ids for the two group kinds, returned by getRecipeObjectId according to the group
     * type.
     */
    public static final String RECIPE_OBJECT_ID_USER = "GROUP-0";
    public static final String RECIPE_OBJECT_ID_ADMIN = "GROUP-1";

    /**
     * Key under which helperMap supplies the admin group's UUID when the all-users group is
     * created.
     */
    public static final String ADMIN_GROUP_UUID = "adminGroupUuid";
    public static final String ADMIN_GROUP_FIELD = "adminGroups";
    public static final String MEMBER_USER_KEY = "memberUsers";
    public static final String MEMBER_GROUP_KEY = "memberGroups";

    private static final String ADMIN_USER_GROUP_NAME_RESOURCE_KEY = "objectTemplates.default.adminUserGroup.name";
    private static final String ADMIN_USER_GROUP_DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.adminUserGroup.description";

    private static final String ALL_USER_GROUP_NAME_RESOURCE_KEY = "objectTemplates.default.allUserGroup.name";
    private static final String ALL_USER_GROUP_DESCRIPTION_RESOURCE_KEY = "objectTemplates.default.allUserGroup.description";

    private static final String CREATE_TEMPLATE_LOCATION_FILE = "createGroup.ftlx";

    public enum GroupType {ADMIN, USER}

    /**
     * Used only to check whether the current user belongs to a candidate group during inference.
     */
    private final GroupServiceHelper groupServiceHelper;
    /**
     * Selects every per-kind choice below: recipe id, resource keys, suggested-object key and how
     * admin links are set.
     */
    private final GroupType groupType;

    public GroupTemplateHelper(GroupServiceHelper groupServiceHelper, GroupType groupType) {
        this.groupServiceHelper = groupServiceHelper;
        this.groupType = groupType;
    }

    @Override
    public String getCreateTemplateLocation() {
        return CREATE_TEMPLATE_LOCATION_FILE;
    }

    @Override
    public String getRecipeObjectId() {
        // Only USER maps to GROUP-0; ADMIN, or a null type, maps to GROUP-1.
        return GroupType.USER == groupType ? RECIPE_OBJECT_ID_USER : RECIPE_OBJECT_ID_ADMIN;
    }

    @Override
    public TemplateRecipe.ObjectType getObjectType() {
        return TemplateRecipe.ObjectType.GROUP;
    }

    @Override
    public String generateObjectName(final ActionContext infoMetadata) {
        // ADMIN picks the admin name key; any other value, null included, picks the all-users key.
        final String groupResourceKey = groupType == GroupType.ADMIN ? ADMIN_USER_GROUP_NAME_RESOURCE_KEY : ALL_USER_GROUP_NAME_RESOURCE_KEY;
        // The application prefix is passed to the localized name pattern, with null or empty
        // replaced by "", and the result is trimmed so an empty prefix leaves no outer whitespace.
        return getInternationalizedValue(infoMetadata.getUserLocale(), groupResourceKey, Strings.isNullOrEmpty(infoMetadata.getApplicationPrefix()) ? "" : infoMetadata
                .getApplicationPrefix())
                .trim();
    }

    @Override
    public Criteria getInferenceQuery(final ActionContext infoMetadata, Map<String, IdAndUuid> suggestedObjects) {
        if (suggestedObjects == null) {
            // With no suggestions at all no criteria are returned, so no name-based fallback
            // search runs here, unlike getInferredObject, which treats a null map as having no
            // default group.
            return null;
        }
        // The suggested-object key depends on the type: "defaultAdminsGroup" for ADMIN, otherwise
        // "defaultUsersGroup".
        final IdAndUuid defaultGroup = suggestedObjects.get(groupType == GroupType.ADMIN ? "defaultAdminsGroup" : "defaultUsersGroup");

        // Both branches require a group type and edit permission; a suggested default is matched
        // by UUID, otherwise the localized name from generateObjectName must match exactly.
        return (defaultGroup != null) ?
                and(equal(ObjectPropertyName.UUID.getParameterName(), tvString(defaultGroup.getUuid().toString())),
                        equal(ObjectPropertyName.TYPE_ID.getParameterName(), tvInteger(AppianTypeLong.GROUP)),
                        equal(ObjectPropertyName.CAN_EDIT.getParameterName(), tvBoolean(Boolean.TRUE))) :
                // Fallback to a general search criteria
                and(equal(ObjectPropertyName.NAME.getParameterName(), tvString(generateObjectName(infoMetadata))),
                        equal(ObjectPropertyName.TYPE_ID.getParameterName(), tvInteger(AppianTypeLong.GROUP)),
                        equal(ObjectPropertyName.CAN_EDIT.getParameterName(), tvBoolean(Boolean.TRUE)));
    }

    @Override
    public Collection<ObjectPropertyName> getObjectPropertySelection() {
        return ImmutableSet.of(ObjectPropertyName.NAME);
    }

    @Override
    protected InferredObject getInferredObject(final ActionContext infoMetadata,
                                               final Map<Long, List<Map<ObjectPropertyName, Object>>> existingObjectsMetadata,
                                               final Map<String, IdAndUuid> suggestedObjects) {
        // Uses the same suggested-object key as getInferenceQuery, so both agree on whether
        // matching is by UUID or by name.
        IdAndUuid defaultGroup = suggestedObjects == null ? null : suggestedObjects.get(groupType == GroupType.ADMIN ? "defaultAdminsGroup" : "defaultUsersGroup");

        if (null != existingObjectsMetadata) {
            // Only the entries listed under the group type id are examined; other types in the map
            // are ignored.
            List<Map<ObjectPropertyName, Object>> existingObjects = existingObjectsMetadata.getOrDefault(AppianTypeLong.GROUP, Collections.emptyList());
            if (!existingObjects.isEmpty()) {
                final String expectedName = generateObjectName(infoMetadata);
                final String currentUserName = infoMetadata.getCurrentUserName();
                // Read once before the loop so every candidate uses the same name, user and admin
                // flag.
                final boolean isSystemAdmin = infoMetadata.getIsCurrentUserAdmin();

                for (final Map<ObjectPropertyName, Object> existingObjectMap : existingObjects) {
                    String groupUuid = existingObjectMap.get(ObjectPropertyName.UUID).toString();
                    String groupName  = existingObjectMap.get(ObjectPropertyName.NAME).toString();

                    // With a default group only its UUID counts and the name is ignored; without
                    // one only an exact name match counts.
                    boolean canInfer = defaultGroup == null ?
                            expectedName.equals(groupName) :
                            groupUuid.equals(defaultGroup.getUuid().toString());

                    // System administrators skip the membership lookup, so for them the first
                    // matching group in list order wins.
                    if (canInfer && (isSystemAdmin || isMemberOfGroup(currentUserName, groupUuid))){
                        // The id is read as an Integer and widened to long, for example 42 becomes
                        // 42L.
                        return new InferredObject(groupUuid, (long) ((Integer) existingObjectMap.get(ObjectPropertyName.ID)).intValue());
                    }
                }
            }
        }
        // Reached when there is no metadata, no group entries, or no entry that passes both
        // checks.
        return null;
    }

    public boolean isMemberOfGroup(String currentUserName, String groupUuid) {
        try {
            // A null or empty UUID returns false before the group service is called.
            if (!StringUtils.isNotEmpty(groupUuid)) {
                return false;
            }
            return groupServiceHelper.isUserMemberOfAuthGroup(currentUserName, groupUuid, false);
        } catch (final InvalidGroupException e) {
            // An unknown group is logged at info and treated as "not a member", so inference moves
            // on to the next candidate instead of failing.
            LOG.info("Cannot find a Group by uuid '{}': {}", groupUuid, e.getMessage(), e);
            return false;
        }
    }

    @Override
    public Map<String, Object> getTemplateMetadata(final ActionContext infoMetadata, final RecipeObjectMap recipeMap, final Map<String, Object> helperMap)
            throws DesignObjectMetadataHelperException {
        final Map<String, Object> metaDataMap = getCommonTemplateMetadata();
        final RecipeObjectMap.RecipeObjectEntry recipe = getRecipeByTypeAndId(recipeMap);

        // The recipe entry decides between creating metadata for a new group and pointing at an
        // existing one.
        if (recipe.isNew()) {
            this.generateMetadataForNewGroup(infoMetadata, helperMap, metaDataMap, recipe);
        } else {
            // Existing groups get only a status and UUID; name, description and members are left
            // out.
            this.generateMetadataForExisting(metaDataMap, recipe.getUuid());
        }

        return metaDataMap;
    }

    private void generateMetadataForExisting(Map<String, Object> metaDataMap, String existingUuid) {
        metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.EXISTING);
        metaDataMap.put("uuid", existingUuid);
    }

    private void generateMetadataForNewGroup(ActionContext infoMetadata, Map<String, Object> helperMap, Map<String, Object> metaDataMap, RecipeObjectMap.RecipeObjectEntry recipe) {
        final String descriptionResourceKey = GroupType.ADMIN == groupType ? ADMIN_USER_GROUP_DESCRIPTION_RESOURCE_KEY : ALL_USER_GROUP_DESCRIPTION_RESOURCE_KEY;
        // One generated UUID serves as the group UUID, the current version UUID and the only
        // version UUID.
        final String groupUuid = generateUuid();

        metaDataMap.put("uuid", groupUuid);
        metaDataMap.put("objectStatus", RecipeObject.ObjectStatus.NEW);
        metaDataMap.put("name", recipe.getName());
        // The description pattern is filled with the application name, unlike the name, which uses
        // the prefix.
        metaDataMap.put("description", getInternationalizedValue(infoMetadata.getUserLocale(), descriptionResourceKey, infoMetadata.getApplicationName()));
        // The user performing the action becomes the sole member user of the new group.
        metaDataMap.put(MEMBER_USER_KEY, Collections.singletonList(infoMetadata.getCurrentUserName()));
        metaDataMap.put("currentVersionUuid", groupUuid);
        metaDataMap.put("versionUuids", Collections.singletonList(groupUuid));

        if (GroupType.USER == groupType) {
            // The admin group's UUID must already be in helperMap when this runs; otherwise the
            // all-users group is created with no admin group and no member group.
            final Object adminGroupUuid = helperMap == null ? null : helperMap.get(ADMIN_GROUP_UUID);

            if (adminGroupUuid != null) {
                final List<?> groupUuids = Collections.singletonList(adminGroupUuid);
                metaDataMap.put(ADMIN_GROUP_FIELD, groupUuids);
                // The same single-element list makes the admin group both the administrator and a
                // member group of the all-users group.
                metaDataMap.put(MEMBER_GROUP_KEY, groupUuids);
            }
        } else {
            // The new admin group is listed as its own administrator, using the UUID generated
            // above.
            metaDataMap.put(ADMIN_GROUP_FIELD, Collections.singletonList(groupUuid));
        }
    }
}
