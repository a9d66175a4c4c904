/*
 * Turns a template metadata dictionary into a TemplateRecipeRequest. It reads the recipe id,
 * version, user name and optional additional metadata, then adds the site's primary locale, the
 * user's time zone and two feature-toggle flags. The application details come from one of two
 * places. One source is the metadata fields themselves, through
 * getTemplateApplicationFromMetadata. The other is a stored Application loaded by the "appId" key,
 * and that variant also returns the loaded Application in a RequestWithApplication. A separate
 * lookup selects the TargetObjectHelper registered for a TargetObjectType and asks it to produce
 * the target object.
 */
package com.torneno.objecttemplates.templaterecipe;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.features.FeatureToggleClient;
import com.torneno.globalization.UserGlobalizationUtils;
import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.core.ObjectMetadataHolder;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.torneno.objecttemplates.request.TemplateApplication;
import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;
import com.torneno.objecttemplates.request.TemplateTargetObject;
import com.torneno.objecttemplates.request.TemplateVendorHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.TargetObjectHelper;
import com.torneno.objecttemplates.templaterecipehelper.targetobject.TargetObjectType;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.applications.Application;
import com.torneno.suiteapi.applications.ApplicationService;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.portal.GlobalizationService;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

public class TemplateRecipeRequestHelper {

    /**
     * Metadata keys read by this class; "appId" is used only by the overload that loads the stored
     * application.
     */
    public static final String APP_ID_KEY = "appId";
    public static final String CURRENT_USER_KEY = "currentUsername";
    public static final String TEMPLATE_RECIPE_ID_KEY = "templateRecipeId";
    public static final String RECORD_EVENTS_COLLABORATION_TOGGLE = "ae.records-powered-ui.event-collaboration";
    /**
     * Derived toggle name, e.g. "ae.records-powered-ui.event-collaboration" plus ".subscribers".
     */
    public static final String RECORD_EVENTS_SUBSCRIBERS_TOGGLE = RECORD_EVENTS_COLLABORATION_TOGGLE + ".subscribers";


    private final ApplicationService applicationService;
    /**
     * Searched linearly by getTargetObjectHelper, in the list's order.
     */
    private final List<TargetObjectHelper> targetObjectHelpers;
    private final GlobalizationService globalizationService;
    private final ServiceContextProvider serviceContextProvider;
    private final TemplateVendorHelper templateVendorHelper;
    private final FeatureToggleClient featureToggleClient;

    /**
     * The list and services are stored exactly as given, which is why the warning about keeping a
     * caller's mutable object is suppressed.
     */
    @SuppressFBWarnings(value = "EI_EXPOSE_REP2")
    public TemplateRecipeRequestHelper(ApplicationService applicationService,
                                       List<TargetObjectHelper> targetObjectHelpers,
                                       GlobalizationService globalizationService,
                                       ServiceContextProvider serviceContextProvider,
                                       TemplateVendorHelper templateVendorHelper,
                                       FeatureToggleClient featureToggleClient) {
        this.applicationService = applicationService;
        this.targetObjectHelpers = targetObjectHelpers;
        this.globalizationService = globalizationService;
        this.serviceContextProvider = serviceContextProvider;
        this.templateVendorHelper = templateVendorHelper;
        this.featureToggleClient = featureToggleClient;
    }

    /**
     * Finds the helper for the type and delegates to it; if no helper is registered for that type,
     * the lookup throws before produceTargetObject is reached.
     */
    public TemplateTargetObject getTargetObjectForType(TargetObjectType targetObjectType, Value<?> objectValue, ImmutableDictionary additionalMetadata)
            throws DesignObjectMetadataHelperException {
        TargetObjectHelper targetObjectHelper = getTargetObjectHelper(targetObjectType);

        return targetObjectHelper.produceTargetObject(objectValue, additionalMetadata);
    }

    /**
     * Returns the first helper whose getTargetObjectType() is == to the argument. An empty list,
     * or no match, throws DesignObjectMetadataHelperException naming the type.
     */
    public TargetObjectHelper getTargetObjectHelper(TargetObjectType targetObjectType) throws DesignObjectMetadataHelperException {
        return targetObjectHelpers.stream()
                .filter(helper -> helper.getTargetObjectType() == targetObjectType)
                .findFirst()
                .orElseThrow(() -> new DesignObjectMetadataHelperException(ObjectTemplateErrorCode.INITIAL_METADATA_INACCESSIBLE_OBJECT_ERROR, "No TargetObjectHelper for " + targetObjectType));
    }

    /**
     * Builds the application from the metadata's own fields with isTargetApplication false, and
     * passes no additional metadata and no target object.
     */
    public TemplateRecipeRequest getRecipeRequest(ImmutableDictionary metadata, TemplateRecipeTextResolver textResolver, Locale locale)
            throws DesignObjectTemplateException {
        TemplateApplication templateApplication = getTemplateApplicationFromMetadata(metadata, false);
        return getRecipeRequestWithApplication(metadata, null, null, textResolver, locale, templateApplication);
    }

    /**
     * Same as the three-argument overload, but the additional metadata dictionary is converted
     * into the request's additional metadata map.
     */
    public TemplateRecipeRequest getRecipeRequest(ImmutableDictionary metadata, ImmutableDictionary additionalMetadata, TemplateRecipeTextResolver textResolver, Locale locale)
            throws DesignObjectTemplateException {
        TemplateApplication templateApplication = getTemplateApplicationFromMetadata(metadata, false);
        return getRecipeRequestWithApplication(metadata, additionalMetadata, null, textResolver, locale, templateApplication);
    }

    /**
     * Immutable pair returned so callers get both the built request and the Application that was
     * loaded by id.
     */
    public static final class RequestWithApplication {
        public final TemplateRecipeRequest templateRecipeRequest;
        public final Application targetApplication;

        private RequestWithApplication(TemplateRecipeRequest templateRecipeRequest, Application targetApplication) {
            this.templateRecipeRequest = templateRecipeRequest;
            this.targetApplication = targetApplication;
        }
    }

    /**
     * Unlike getTemplateApplicationFromMetadata, this overload needs "appId" and copies the stored
     * application's uuid, name, prefix, url identifier and description. The caller's
     * isTargetApplication flag is passed through unchanged.
     */
    public RequestWithApplication getRecipeRequestWithApplication(ImmutableDictionary metadata, ImmutableDictionary additionalMetadataDict, TemplateTargetObject targetObject, TemplateRecipeTextResolver textResolver, Locale locale, boolean isTargetApplication)
            throws DesignObjectTemplateException {
        // The application details are taken from the stored application rather than from the metadata
        Value<?> appIdValue = metadata.get(APP_ID_KEY);
        // Throws DesignObjectTemplateException when appId is absent or the application service
        // fails.
        Application targetApplication = getApplicationById(appIdValue);

        TemplateApplication templateApplication = new TemplateApplication(
                targetApplication.getUuid(),
                targetApplication.getName(),
                targetApplication.getPrefix(),
                targetApplication.getUrlIdentifier(),
                targetApplication.getDescription(),
                isTargetApplication
        );
        // The rest of the request is built exactly as in the other overloads.
        TemplateRecipeRequest templateRecipeRequest = getRecipeRequestWithApplication(metadata, additionalMetadataDict, targetObject, textResolver, locale, templateApplication);
        return new RequestWithApplication(templateRecipeRequest, targetApplication);
    }

    private Application getApplicationById(Value<?> appIdValue) throws DesignObjectTemplateException {
        // The value must hold an Integer, which is widened to Long for the service call; a missing
        // key or a null Value gives appId null.
        Long appId = (appIdValue != null && !appIdValue.isNull()) ? Long.valueOf((Integer) appIdValue.getValue()) : null;
        if (appId == null) {
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_INVALID_NO_APP_ID, getClass().getSimpleName() + " must receive the dictionary with the key '" + APP_ID_KEY + "'.");
        }

        try {
            return applicationService.getApplication(appId);
        } catch (AppianException e) {
            // The service's AppianException is kept as the cause and rethrown as a template
            // exception that carries the app id.
            throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_CREATE_ERROR, e, "There was a problem fetching the app given the app id: " + appId);
        }
    }

    public TemplateRecipeRequest getRecipeRequestWithApplication(ImmutableDictionary metadata, ImmutableDictionary additionalMetadata, TemplateTargetObject targetObject, TemplateRecipeTextResolver textResolver, Locale locale, TemplateApplication templateApplication)
            throws DesignObjectTemplateException {
        // There is no null guard here, so templateRecipeId must be present and non-null in the
        // metadata.
        String templateRecipeId = metadata.get(TEMPLATE_RECIPE_ID_KEY).getValue().toString();
        // Uses the Value's own toString rather than getValue(), unlike the recipe id above.
        String userName = metadata.get(CURRENT_USER_KEY).toString();
        Value<?> versionValue = metadata.get("version");
        // a missing version defaults to 1
        int version = versionValue != null && !versionValue.isNull() ? (Integer) versionValue.getValue() : 1;
        // Each Value is converted to a plain Java object keyed by the same name; a null
        // additionalMetadata leaves the map empty.
        Map<String, Object> additionalMetadataMap = new HashMap<>();
        if (additionalMetadata != null) {
            for (Map.Entry<String, Value> entry : additionalMetadata.entrySet()) {
                additionalMetadataMap.put(entry.getKey(), ObjectMetadataHolder.toJavaObject(entry.getValue()));
            }
        }
        // The site's primary locale is passed alongside the caller's locale, so the request
        // carries both.
        Locale defaultLocale = globalizationService.getSiteLocaleSettingsClone().getPrimaryLocale();

        // The time zone is looked up for userName through the current service context and
        // converted to a ZoneId below.
        TimeZone timeZone = getTimezoneForUser(serviceContextProvider.get(), userName);
        boolean isEventCollaborationEnabled = featureToggleClient.isFeatureEnabled(RECORD_EVENTS_COLLABORATION_TOGGLE);
        // Subscribers are enabled only when both toggles are on; for example, subscribers on with
        // collaboration off gives false.
        boolean isEventSubscribersEnabled = featureToggleClient.isFeatureEnabled(RECORD_EVENTS_SUBSCRIBERS_TOGGLE) && isEventCollaborationEnabled;

        // The arguments are positional, so their order must match the TemplateRecipeRequest
        // constructor.
        return new TemplateRecipeRequest(
                new TemplateRecipeId(templateRecipeId, version),
                templateApplication,
                targetObject,
                templateVendorHelper,
                userName,
                textResolver,
                locale,
                defaultLocale,
                timeZone.toZoneId(),
                additionalMetadataMap,
                isEventCollaborationEnabled,
                isEventSubscribersEnabled
        );
    }

    /**
     * Thin instance wrapper over the static utility.
     */
    public TimeZone getTimezoneForUser(ServiceContext serviceContext, String userName) {
        return UserGlobalizationUtils.getTimezoneForUser(serviceContext, userName);
    }

    /**
     * uuid, name and url must be present and non-empty, otherwise getStringFromValue throws
     * IllegalArgumentException. prefix may be missing and then becomes "". A missing description
     * becomes "".
     */
    public TemplateApplication getTemplateApplicationFromMetadata(ImmutableDictionary metadata, boolean isTargetApplication) {
        String appUuid = getStringFromValue(metadata, "uuid", false);
        String appPrefix = getStringFromValue(metadata, "prefix", true);
        String appName = getStringFromValue(metadata, "name", false);
        String appUrl = getStringFromValue(metadata, "url", false);
        Value<?> value = metadata.get("description");
        // A present Value goes through toString even when isNull() is true, unlike the keys read
        // through getStringFromValue.
        String appDescription =  (value == null ? "" : value.toString());

        return new TemplateApplication(appUuid, appName, appPrefix, appUrl, appDescription, isTargetApplication);
    }

    /**
     * A missing key or a null Value becomes "". When allowsNullOrEmpty is false, that empty result
     * and an empty stored string both throw IllegalArgumentException.
     */
    private String getStringFromValue(ImmutableDictionary metadata, String key, boolean allowsNullOrEmpty) {
        Value<?> stringValue = metadata.get(key);
        String result = stringValue != null && !stringValue.isNull() ? stringValue.toString() : "";
        if (!allowsNullOrEmpty && StringUtils.isEmpty(result)) {
            throw new IllegalArgumentException(getClass().getSimpleName() + " must receive the dictionary with the key '" + key + "'.");
        }

        return result;
    }
}
