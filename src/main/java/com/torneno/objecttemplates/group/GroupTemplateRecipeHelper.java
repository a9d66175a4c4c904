/*
 * Finds existing groups in a target application that a group recipe object can be matched to, and
 * finds existing group names that clash with a proposed one. resolveExistingObjects first checks
 * that the recipe object is replaceable, then collects candidates through getExistingGroups. It
 * hands those candidates to the recipe object together with the recipe service's template
 * processing. Only when that step succeeds does it look up the application's default group UUID as
 * a suggestion and record the inferred object. Candidate selection and the membership check both
 * read the current user from the security context provider at call time.
 */
package com.torneno.objecttemplates.group;

import com.torneno.applications.DefaultApplicationObject;
import com.torneno.applications.DefaultApplicationObjectsAccessor;
import com.torneno.common.query.Criteria;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.AppianObjectListFacade.AppianObjectFacade;
import com.torneno.object.selector.SelectType;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeHelper;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent.UpdateMetadataFunction;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.Constants;
import com.torneno.suiteapi.common.ResultPage;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.suiteapi.personalization.Group;
import com.torneno.suiteapi.personalization.GroupBase;
import com.torneno.suiteapi.personalization.GroupSearch;
import com.torneno.suiteapi.personalization.GroupService;
import com.torneno.type.AppianTypeLong;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.eq;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in;
import static com.torneno.common.query.TypedValueQuery.TypedValueBuilder.LogicalOp.and;
import static com.torneno.type.util.TypedValues.tvBoolean;
import static com.torneno.type.util.TypedValues.tvStrings;

public class GroupTemplateRecipeHelper implements TemplateRecipeHelper<AppianObjectFacade, String> {
    private static final Logger LOG = LoggerFactory.getLogger(GroupTemplateRecipeHelper.class);

    /**
     * Used only by isMemberOfGroup; name searches for conflicts go through groupService instead.
     */
    private final GroupServiceHelper groupServiceHelper;
    private final GroupService groupService;
    private final TemplateRecipeService templateRecipeService;
    private final DesignObjectTemplateAgent designObjectTemplateAgent;
    /**
     * Read on every call for the current user's name and system-administrator flag, so results
     * follow whoever is running the request.
     */
    private final SecurityContextProvider securityContextProvider;

    public GroupTemplateRecipeHelper(TemplateRecipeService templateRecipeService, GroupService groupService,
            GroupServiceHelper groupServiceHelper, DesignObjectTemplateAgent designObjectTemplateAgent,
            SecurityContextProvider securityContextProvider) {
        this.templateRecipeService = templateRecipeService;
        this.groupService = groupService;
        this.groupServiceHelper = groupServiceHelper;
        this.designObjectTemplateAgent = designObjectTemplateAgent;
        this.securityContextProvider = securityContextProvider;
    }

    @Override
    public TemplateRecipe.ObjectType getRecipeObjectType() {
        return TemplateRecipe.ObjectType.GROUP;
    }

    @Override
    public Long getTypeId() {
        return AppianTypeLong.GROUP;
    }

    @Override
    public Type getAppianType() {
        return Type.GROUP;
    }

    @Override
    public Set<String> getConflictingObjectNames(Application targetApplication, Map<String, Object> initialObjectRecipe, String objectName) {
        // targetApplication and initialObjectRecipe are not used, so a clash is checked against
        // groups found by name anywhere, not just those in the application.
        GroupSearch search = new GroupSearch();
        search.setGroupName(objectName);
        search.setOperatorGroupName(8);

        // Runs as admin, so the search is not limited to groups the current user can see.
        ResultPage resultPage = SpringSecurityContextHelper.runAsAdmin(() -> groupService.findGroupsPaging(
                search,
                false,
                0,
                -1,
                Group.SORT_BY_ID,
                Constants.SORT_ORDER_ASCENDING
        ));

        // Duplicate names collapse into one entry of the set.
        return Arrays.stream((Group[]) resultPage.getResults())
                .map(GroupBase::getGroupName)
                .collect(Collectors.toSet());
    }

    @Override
    public boolean resolveExistingObjects(RecipeObject recipeObject, Application targetApplication,
                                          Map<String, Object> suggestedInferenceMap, UpdateMetadataFunction updateMetadataFunction) throws DesignObjectTemplateException {
        // Non-replaceable recipe objects are never matched to existing groups.
        if (!recipeObject.isReplaceable()){
            return false;
        }

        AppianObjectListFacade existingGroups = getExistingGroups(targetApplication);
        // Null when there is no target application or it holds no groups.
        if (existingGroups == null) {
            return false;
        }

        // processExistingObjects decides success from the candidate list and the template
        // processor. A false result skips the default-group lookup and inference, and is returned
        // unchanged to the caller.
        boolean success = recipeObject.processExistingObjects(this, existingGroups, templateRecipeService::processTemplate);
        if (success) {
            // If no default application object has the key, this stays null and setInferredObject
            // is still called.
            String suggestedUuid = null;
            // The default-object key picks the application's default group. The first entry with
            // that key supplies suggestedUuid, which stays null if none matches.
            String defaultObjectKey = getMetadataValueByKey(recipeObject.getMetadata(), "defaultApplicationObjectKey", true);

            if (targetApplication != null) {
                suggestedUuid = DefaultApplicationObjectsAccessor.getDefaultApplicationObjects(targetApplication).getDefaultApplicationObjects().stream()
                        .filter(appObject -> appObject.getObjectKey().equals(defaultObjectKey))
                        .map(DefaultApplicationObject::getObjectUuid)
                        .findFirst()
                        .orElse(null);
            }

            // The two accessors tell setInferredObject how to read a UUID and a name from each
            // candidate facade, so it can match either by suggestedUuid or by name.
            setInferredObject(recipeObject, existingGroups, suggestedUuid, AppianObjectFacade::getUuid, AppianObjectFacade::getName, updateMetadataFunction);
        }

        return success;
    }

    /**
     * Returns null rather than an empty list for a missing application or one without groups, so
     * callers must check for null, as resolveExistingObjects does.
     */
    public AppianObjectListFacade getExistingGroups(Application targetApplication) {
        if (targetApplication == null) {
            return null;
        }

        // Only groups already in the application, and editable by the current user, are
        // candidates.
        Set<String> existingGroupUuids = targetApplication.getObjectsByType(AppianTypeLong.GROUP);
        if (existingGroupUuids.isEmpty()) {
            return null;
        }

        // Both filters must hold, so a group that belongs to the application but that the user
        // can't edit is left out. For example, three application groups with one not editable
        // yield two candidates.
        Criteria criteria = and(
                eq(ObjectPropertyName.CAN_EDIT.getParameterName(), tvBoolean(Boolean.TRUE)),
                in(ObjectPropertyName.UUID.getParameterName(), tvStrings(existingGroupUuids.toArray(new String[0])))
        );

        // SelectType restricts the query to group objects, which matches the group type id used in
        // the criteria.
        AppianObjectListFacade selection = designObjectTemplateAgent.queryAppianObjects(criteria, new SelectType(AppianTypeLong.GROUP), getAosObjectProperties());

        // System administrators get every editable group. Other users get only the groups they
        // belong to.
        if (securityContextProvider.get().isSysAdmin()) {
            return selection;
        }

        // Keeps only the facades for which isMemberOfGroup returns true. A lookup failure for one
        // group drops that group without failing the whole selection.
        return selection.filterPredicate(this::isMemberOfGroup);
    }

    /**
     * Membership is checked by numeric group id. A group that can't be found is logged and treated
     * as not a member.
     */
    private boolean isMemberOfGroup(AppianObjectFacade appianObjectFacade) {
        try {
            // Unlike the UUID-based check in GroupTemplateHelper, this one passes the facade's
            // numeric id and the username taken from the security context.
            return groupServiceHelper.isUserMemberOfGroup(
                    securityContextProvider.get().getUserRef().getUsername(),
                    appianObjectFacade.getId(),
                    false);
        } catch (InvalidGroupException e) {
            String uuid = appianObjectFacade.getUuid();
            LOG.warn("Failed to obtain group by id {}: {}", uuid, e.getMessage(), e);
            return false;
        }
    }
}
