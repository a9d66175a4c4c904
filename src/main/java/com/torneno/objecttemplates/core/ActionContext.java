package com.torneno.objecttemplates.core;

import com.torneno.core.expr.portable.string.Strings;
import com.torneno.record.sources.RecordSourceField;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Immutable inputs for one action template recipe. It can only be created through
 * ActionContextBuilder because the constructor is private. Both target names lose a leading
 * application prefix at construction.
 */
public final class ActionContext {

  /**
   * This key can be added in the metadata of a recipe object entry of type
   * ACTION. Its value is the proposed display name for the action in the parent
   * folder.
   */
  public static final String ACTION_DISPLAY_NAME_KEY = "actionDisplayName";

  /**
   * This key can be added in the metadata of a recipe object entry of type
   * ACTION. Its value is the action description.
   */
  public static final String ACTION_DESCRIPTION_KEY = "actionDescription";

  /**
   * This key can be added in the metadata of a recipe object entry of type
   * ACTION. Its value is a map of the last used parent folders.
   */
  public static final String LAST_USED_PARENT_FOLDER_MAP_KEY = "lastUsedParentFolderMap";

  private final String templateRecipeId;
  private final Locale userLocale;
  private final Locale defaultLocale;
  private final String applicationName;
  private final String applicationPrefix;
  private final String currentUserName;
  private final boolean isCurrentUserAdmin;
  private final String applicationUuid;
  private final Long applicationId;
  private final String recipeTargetName;  // Target Name given by the record type, may conflict with other objects, so can be customized
  private final String recipeTargetPluralName;  // Plural name for the target name so the object names can be better formatted (TargetNames vs. Target)
  private final RecordSourceField recordSourceField;
  private final String actionType; // CREATE, UPDATE, DELETE

  /**
   * Many parameters are accepted here because the builder is the only caller.
   */
  @SuppressWarnings("java:S107")
  private ActionContext(Locale userLocale, Locale defaultLocale, String applicationName, String applicationUuid,
      Long applicationId, String applicationPrefix, String currentUserName, boolean isCurrentUserAdmin,
      String recipeTargetName, String recipeTargetPluralName, String templateRecipeId, RecordSourceField recordSourceField,
      String actionType) {

    this.userLocale = userLocale;
    this.defaultLocale = defaultLocale;
    this.applicationName = applicationName;
    this.applicationUuid = applicationUuid;
    this.applicationId = applicationId;
    this.applicationPrefix = applicationPrefix;
    this.currentUserName = currentUserName;
    this.isCurrentUserAdmin = isCurrentUserAdmin;

    // If the target name starts with the application prefix, we trim the prefix from the target name
    // because it will be added to the object name anyways.
    this.recipeTargetName = adjustTargetNameWithAppPrefix(applicationPrefix, recipeTargetName);
    // The plural name is trimmed on its own, so one name can lose the prefix while the other keeps
    // it.
    this.recipeTargetPluralName = adjustTargetNameWithAppPrefix(applicationPrefix, recipeTargetPluralName);
    this.templateRecipeId = templateRecipeId;
    this.recordSourceField = recordSourceField;
    this.actionType = actionType;
  }


  /**
    * Checks if the target name starts with the application prefix and returns the target name without the prefix
    * @param appPrefix: The prefix associated with the application
    * @param targetName: The target name associated with the recipe (for the rule)
    * @return the target name with the application prefix trimmed if the target name starts with the prefix
    * Ex. adjustTargetNameWithAppPrefix('DEV', 'DEV Device') == 'Device'
    */
   private static String adjustTargetNameWithAppPrefix(String appPrefix, String targetName) {
     // The prefix must be followed by a space and matches case-sensitively. "DEV Device" becomes
     // "Device", while "DEVDevice", "DEV_Device" and "dev Device" stay unchanged. A null or empty
     // prefix or name is returned untouched.
     if(StringUtils.isNotEmpty(appPrefix)
         && StringUtils.isNotEmpty(targetName)
         && targetName.startsWith(appPrefix + " ")) {

       // substring drops the prefix and trim removes the separating space plus any other edge
       // whitespace. For example, "DEV  Big Device " becomes "Big Device".
       String newTargetName = targetName.substring(appPrefix.length()).trim();
       // If trimming the target name results in a blank string, return the targetName (to avoid both targetName and appPrefix to be blank)
       if(Strings.isBlank(newTargetName)){
         // For example, "DEV " with prefix "DEV" trims to blank, so "DEV " is returned whole.
         return targetName;
       }

       return newTargetName;
     }

     return targetName; // no change if it doesn't start with the application prefix
   }

  public String getApplicationName() {
    return applicationName;
  }

  public String getApplicationUuid() {
    return applicationUuid;
  }

  public Long getApplicationId() {
    return applicationId;
  }

  public Locale getUserLocale() {
    return userLocale;
  }

  public Locale getDefaultLocale() {
    return defaultLocale;
  }

  public String getApplicationPrefix() {
    return applicationPrefix;
  }

  public String getCurrentUserName() {
    return currentUserName;
  }

  public boolean getIsCurrentUserAdmin() {
    return isCurrentUserAdmin;
  }

  public String getRecipeTargetName() {
    return recipeTargetName;
  }

  public String getRecipeTargetPluralName() {
    return recipeTargetPluralName;
  }

  public String getTemplateRecipeId() {
    return templateRecipeId;
  }

  public RecordSourceField getRecordSourceField() {
    return recordSourceField;
  }

  public String getActionType() {
    return actionType;
  }

  /**
   * Mutable builder. Unset fields reach the context as null, or false for the admin flag. Each
   * build call applies the prefix trimming again.
   */
  public static class ActionContextBuilder {
    private Locale userLocale;
    private Locale defaultLocale;
    private String applicationName;
    private String applicationPrefix;
    private String currentUserName;
    private boolean isCurrentUserAdmin;
    private String applicationUuid;
    private Long applicationId;
    private String recipeTargetName;
    private String recipeTargetPluralName;
    private String templateRecipeId;
    private RecordSourceField recordSourceField;
    private String actionType;

    /**
     * Copies every field of an existing context so a variant can be derived. The copied target
     * names are already trimmed, and building again strips another prefix only if one still leads.
     * For example, "DEV DEV Device" becomes "DEV Device" on the first build and "Device" on the
     * second.
     */
    public static ActionContextBuilder clone(ActionContext context) {
      return new ActionContextBuilder().setUserLocale(context.getUserLocale())
        .setDefaultLocale(context.getDefaultLocale())
        .setApplicationUuid(context.getApplicationUuid())
        .setApplicationId(context.getApplicationId())
        .setApplicationName(context.getApplicationName())
        .setApplicationPrefix(context.getApplicationPrefix())
        .setCurrentUserName(context.getCurrentUserName())
        .setIsCurrentUserAdmin(context.getIsCurrentUserAdmin())
        .setRecipeTargetName(context.getRecipeTargetName())
        .setRecipeTargetPluralName(context.getRecipeTargetPluralName())
        .setTemplateRecipeId(context.getTemplateRecipeId())
        .setRecordIdSourceField(context.getRecordSourceField())
        .setActionType(context.getActionType());
    }

    public ActionContextBuilder setUserLocale(Locale userLocale) {
      this.userLocale = userLocale;
      return this;
    }

    public ActionContextBuilder setDefaultLocale(Locale defaultLocale) {
      this.defaultLocale = defaultLocale;
      return this;
    }

    public ActionContextBuilder setApplicationUuid(String applicationUuid) {
      this.applicationUuid = applicationUuid;
      return this;
    }

    public ActionContextBuilder setApplicationId(Long applicationId) {
      this.applicationId = applicationId;
      return this;
    }

    public ActionContextBuilder setApplicationName(String applicationName) {
      this.applicationName = applicationName;
      return this;
    }

    public ActionContextBuilder setApplicationPrefix(String applicationPrefix) {
      this.applicationPrefix = applicationPrefix;
      return this;
    }

    public ActionContextBuilder setCurrentUserName(String currentUserName) {
      this.currentUserName = currentUserName;
      return this;
    }

    public ActionContextBuilder setIsCurrentUserAdmin(boolean isCurrentUserAdmin) {
      this.isCurrentUserAdmin = isCurrentUserAdmin;
      return this;
    }

    public ActionContextBuilder setRecipeTargetName(String recipeTargetName) {
      this.recipeTargetName = recipeTargetName;
      return this;
    }

    public ActionContextBuilder setRecipeTargetPluralName(String recipeTargetPluralName) {
      this.recipeTargetPluralName = recipeTargetPluralName;
      return this;
    }

    public ActionContextBuilder setTemplateRecipeId(String templateRecipeId) {
      this.templateRecipeId = templateRecipeId;
      return this;
    }

    /**
     * The setter name differs from the field it fills, and clone relies on this setter for the
     * record source field.
     */
    public ActionContextBuilder setRecordIdSourceField(RecordSourceField recordIdSourceField) {
      this.recordSourceField = recordIdSourceField;
      return this;
    }

    public ActionContextBuilder setActionType(String actionType) {
      this.actionType = actionType;
      return this;
    }

    /**
     * Argument order must match the private constructor, which puts applicationUuid and
     * applicationId before applicationPrefix. Several arguments are Strings, so a swap still
     * compiles.
     */
    public ActionContext build() {
      return new ActionContext(userLocale, defaultLocale, applicationName, applicationUuid, applicationId,
          applicationPrefix, currentUserName, isCurrentUserAdmin, recipeTargetName, recipeTargetPluralName,
          templateRecipeId, recordSourceField, actionType);
    }
  }
}
