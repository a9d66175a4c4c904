package com.torneno.objecttemplates.request;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipeservice.TemplateRecipeTextResolver;
import com.google.common.collect.Lists;

import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * This is the template request object that contains the information needed to build an instance of a recipe.
 */
public class TemplateRecipeRequest {

   private final TemplateRecipeId templateRecipeId;
   private final TemplateApplication application;
   private final TemplateTargetObject targetObject;
   private final TemplateVendorHelper vendorHelper;
   private final String userName;
   private final TemplateRecipeTextResolver textResolver;
   private final Locale userLocale;
   private final Locale defaultLocale;
   private final ZoneId timeZone;
   private final Map<String, Object> additionalMetadata;
   private final boolean isEventCollaborationEnabled;
   private final boolean isEventSubscribersEnabled;

   public TemplateRecipeRequest(TemplateRecipeId templateRecipeId, TemplateApplication application, TemplateTargetObject targetObject,
      TemplateVendorHelper vendorHelper, String userName, TemplateRecipeTextResolver textResolver, Locale userLocale,
      Locale defaultLocale, ZoneId timeZone, Map<String, Object> additionalMetadata) {
      // This shorter form turns both event flags off.
      this(templateRecipeId, application, targetObject, vendorHelper, userName, textResolver, userLocale, defaultLocale, timeZone,
         additionalMetadata, false, false);
   }

   public TemplateRecipeRequest(TemplateRecipeId templateRecipeId, TemplateApplication application, TemplateTargetObject targetObject,
      TemplateVendorHelper vendorHelper, String userName, TemplateRecipeTextResolver textResolver, Locale userLocale, Locale defaultLocale,
      ZoneId timeZone, Map<String, Object> additionalMetadata, boolean isEventCollaborationEnabled, boolean isEventSubscribersEnabled) {
      this.templateRecipeId = templateRecipeId;
      this.application = application;
      this.targetObject = targetObject;
      this.vendorHelper = vendorHelper;
      this.userName = userName;
      this.textResolver = textResolver;
      this.userLocale = userLocale;
      this.defaultLocale = defaultLocale;
      this.timeZone = timeZone;
      this.additionalMetadata = additionalMetadata;
      this.isEventCollaborationEnabled = isEventCollaborationEnabled;
      this.isEventSubscribersEnabled = isEventSubscribersEnabled;
   }

   public TemplateRecipeId getTemplateRecipeId() {
      return templateRecipeId;
   }

   public TemplateApplication getApplication() {
      return application;
   }

   public TemplateTargetObject getTargetObject() {
      return targetObject;
   }

   public TemplateRecipeTextResolver getTextResolver() {
      return textResolver;
   }

   /**
    * A null prefix becomes "", so building a name never yields the text "null".
    */
   public String getAppPrefix() {
      String prefix = application.getPrefix();
      return prefix == null ? "" : prefix;
   }

   public String getTextWithKey(String key, Object... replacementValues) {
      // Surrounding whitespace is trimmed from the resolved text.
      return textResolver.getTextWithKey(userLocale, key, replacementValues).trim();
   }

   /**
    * The key is not used. Each call returns a new random UUID, so two calls with the same key give
    * different values.
    */
   public String generateUuid(String key) {
      return UUID.randomUUID().toString();
   }

   public String getUserName() {
      return userName;
   }

   public Locale getUserLocale() {
      return userLocale;
   }

   public Locale getDefaultLocale() {
      // Falls back to the user locale when no default locale was supplied.
      return defaultLocale == null ? userLocale : defaultLocale;
   }

   public ZoneId getTimeZone() {
      return timeZone;
   }

   public String getTargetObjectNameWithoutPrefix() throws DesignObjectTemplateException {
      // With no target object this returns "" without calling the resolver. The raw prefix, which
      // may be null, is passed, not getAppPrefix().
      return targetObject == null ? "" : textResolver.format(targetObject.getName(), "STRIP_APP_PREFIX", application.getPrefix());
   }

   public Map<String, Object> getAdditionalMetadata() {
      return additionalMetadata;
   }

   /**
    * Walks nested maps one key per level. For keys ("a","b"), {a:{b:1}} gives 1, while {a:5} or a
    * missing key gives null. With no keys it returns the whole map.
    */
   public Object getAdditionalMetadataAtPath(String... pathKeys) {
      Object propertyItem = getAdditionalMetadata();
      for (String pathKey : pathKeys) {
         if (!(propertyItem instanceof Map)) {
            return null;
         }
         propertyItem = ((Map) propertyItem).get(pathKey);
      }
      return propertyItem;
   }

   /**
    * Format a design object name from the given fallback name and parameters using the text resolver.
    *
    * @param objectType
    *    type of the design object (e.g. CDT).
    * @param fallbackName
    *    name to use for the design object.
    * @param params
    *    parameters passed to the text resolver.
    * @return
    *    formatted design object name
    */
   public String formatDesignObjectName(String objectType, String fallbackName, String... params) throws DesignObjectTemplateException {
      // The varargs are copied into a new list for the resolver.
      return textResolver.formatDesignObjectNamePlain(this, objectType, fallbackName, Lists.newArrayList(params));
   }

   /**
    * Format a design object name looked up by the given key using the text resolver.
    *
    * @param objectType
    *    type of the design object (e.g. CDT).
    * @param key
    *    key of the name to look up.
    * @param params
    *    parameters passed to the text resolver.
    * @return
    *    formatted design object name
    */
   public String formatDesignObjectNameFromBundle(String objectType, String key, String... params) throws DesignObjectTemplateException {
      return textResolver.formatDesignObjectNameI18n(this, objectType, key, Lists.newArrayList(params));
   }

   public TemplateVendorHelper getTemplateVendorHelper() {
      return vendorHelper;
   }

   public boolean isEventCollaborationEnabled() {
      return isEventCollaborationEnabled;
   }

   public boolean isEventSubscribersEnabled() {
      // Subscribers count as enabled only when collaboration is enabled too.
      return isEventSubscribersEnabled && isEventCollaborationEnabled();
   }
}
