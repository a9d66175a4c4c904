/*
 * Resolves group objects in a template recipe against the groups already in the target
 * application. resolveExistingObjects calls getExistingGroups, which calls
 * queryExistingGroupsByApplication to load the application's groups by UUID. Unless the current
 * user is a system administrator, only groups that user belongs to are kept. The resulting list
 * goes to the recipe object for matching, and on success an inferred object is set, preferring the
 * application's default object whose key matches the recipe metadata.
 */
package com.torneno.objecttemplates.templaterecipehelper.group;

import com.torneno.applications.DefaultApplicationObject;
import com.torneno.applications.DefaultApplicationObjectsAccessor;
import com.torneno.common.query.Criteria;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.expr.server.fn.object.ObjectPropertyName;
import com.torneno.object.AppianObjectListFacade;
import com.torneno.object.selector.SelectType;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.core.AbstractAosTemplateRecipeHelper;
import com.torneno.objecttemplates.core.DesignObjectTemplateAgent;
import com.torneno.objecttemplates.core.recipe.TemplateRecipeServiceAgent;
import com.torneno.objecttemplates.recipe.RecipeObject;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeService;
import com.torneno.security.auth.GroupServiceHelper;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.common.exceptions.InvalidGroupException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.util.TypedValues;

import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GroupTemplateRecipeHelper extends AbstractAosTemplateRecipeHelper {
    private static final Logger LOG = LoggerFactory.getLogger(GroupTemplateRecipeHelper.class);

    /**
     * Answers whether the current user belongs to a group when the user is not a system
     * administrator.
     */
    private final GroupServiceHelper groupServiceHelper;
    /**
     * Supplies the current user's admin flag and username on each call, so results follow whoever
     * is calling at that moment.
     */
    private final SecurityContextProvider securityContextProvider;

    public GroupTemplateRecipeHelper(TemplateRecipeService templateRecipeService, GroupServiceHelper groupServiceHelper,
                                     DesignObjectTemplateAgent designObjectTemplateAgent, SecurityContextProvider securityContextProvider) {
        // Fixes the base helper to the group recipe type and both group type identifiers, so
        // shared base logic handles group objects.
        super(templateRecipeService, designObjectTemplateAgent, TemplateRecipe.ObjectType.GROUP, AppianTypeLong.GROUP, Type.GROUP);
        this.groupServiceHelper = groupServiceHelper;
        this.securityContextProvider = securityContextProvider;
    }

    /**
     * Returns false without touching the recipe when the object is not replaceable or no visible
     * groups exist. Otherwise it returns the outcome of processExistingObjects, and only a
     * successful outcome sets an inferred object.
     */
    @Override
    public boolean resolveExistingObjects(RecipeObject recipeObject, Application targetApplication,
                                          Map<String, Object> suggestedInferenceMap,
                                          TemplateRecipeServiceAgent.UpdateMetadataFunction updateMetadataFunction)
            throws DesignObjectTemplateException {

        // Only process replaceable object type
        if (!recipeObject.isReplaceable()) {
            return false;
        }

        // Null here covers a null application, an application with no groups, and a failed query.
        AppianObjectListFacade existingGroups = getExistingGroups(targetApplication);
        if (existingGroups == null) {
            return false;
        }

        boolean success = recipeObject.processExistingObjects(this, existingGroups, templateRecipeService::processTemplate);
        if (success) {
            String suggestedUuid = null;
            String defaultObjectKey = getMetadataValueByKey(recipeObject.getMetadata(), "defaultApplicationObjectKey", true);

            if (targetApplication != null) {
                // Picks the UUID of the first default application object whose key equals the
                // metadata key. With no match, or with a null key (equals(null) is false),
                // suggestedUuid stays null.
                suggestedUuid = DefaultApplicationObjectsAccessor.getDefaultApplicationObjects(targetApplication).getDefaultApplicationObjects()
                    .stream()
                    .filter(appObject -> appObject.getObjectKey().equals(defaultObjectKey))
                    .map(DefaultApplicationObject::getObjectUuid)
                    .findFirst()
                    .orElse(null);
            }

            // UUID and name extractors let the base class read the group list generically; a null
            // suggestedUuid is passed through as is.
            setInferredObject(recipeObject, existingGroups, suggestedUuid, AppianObjectListFacade.AppianObjectFacade::getUuid,
                AppianObjectListFacade.AppianObjectFacade::getName, updateMetadataFunction);
        }

        return success;
    }

    public AppianObjectListFacade getExistingGroups(Application targetApplication) {
        AppianObjectListFacade selection = queryExistingGroupsByApplication(targetApplication);
        if (selection == null) {
            return null;
        }

        // If a sysadmin, return all the groups in the application
        if (canReturnAllSelection()) {
            return selection;
        }

        // Each group is tested with isUserMemberOfGroup, so a group whose lookup fails with
        // InvalidGroupException is dropped rather than failing the whole list.
        return selection.filterPredicate(this::isUserMemberOfGroup);
    }

    public boolean canReturnAllSelection() {
        return securityContextProvider.get().isSysAdmin();
    }

    public AppianObjectListFacade queryExistingGroupsByApplication(final Application targetApplication) {
        if (targetApplication == null) {
            return null;
        }

        Set<String> existingGroupUuids = targetApplication.getObjectsByType(AppianTypeLong.GROUP);
        // Returning null instead of querying with an empty UUID set lets callers treat "no groups"
        // the same as "no application".
        if (existingGroupUuids.isEmpty()) {
            return null;
        }

        // Builds a UUID IN filter from every group UUID recorded in the application, so one query
        // loads all of them.
        Criteria criteria =
                TypedValueQuery.TypedValueBuilder.FilterOpLiteral.in(ObjectPropertyName.UUID.getParameterName(),
                        TypedValues.tvStrings(existingGroupUuids.toArray(new String[0])));
        return designObjectTemplateAgent.queryAppianObjects(criteria, new SelectType(AppianTypeLong.GROUP), getAosObjectProperties());
    }

    /**
     * Checks membership by the group's numeric id for the current user, but logs its UUID on
     * failure.
     */
    public boolean isUserMemberOfGroup(AppianObjectListFacade.AppianObjectFacade appianObjectFacade) {
        try {
            return groupServiceHelper.isUserMemberOfGroup(securityContextProvider.get().getUserRef().getUsername(),
                    appianObjectFacade.getId(), false);
        } catch (InvalidGroupException e) {
            String uuid = appianObjectFacade.getUuid();
            // The warning keeps the exception as the last argument, so the stack trace is logged
            // too.
            LOG.warn("Failed to obtain group by id {}: {}", uuid, e.getMessage(), e);
        }
        return false;
    }
}
