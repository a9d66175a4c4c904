package com.torneno.objecttemplates.recipeservice.utils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localizer class for fetching localized strings from resource bundles.
 * Usage:
 * String s = new TemplateRecipeLocalizer(user.getLocale()).getPropertyByKey("key");
 */
public class TemplateRecipeLocalizer {

  public static final String RESOURCE_BUNDLE = "com.appian.objecttemplates.recipeservice.resources";
  private static final String MISSING_KEY_FORMAT = "???%s???";

  private Locale locale;

  /**
   * The locale is not checked here; a null locale fails only when a property is looked up.
   */
  public TemplateRecipeLocalizer(Locale locale) {
    this.locale = locale;
  }

  /**
   * Return the property associated with key, for this localizer's locale.
   * If key is not present in Resource Bundle, return "???key???" as the value.
   *
   * @param key  the Resource Bundle key
   * @return the string associated with the key, "???key???" if Resource Bundle doesn't contain key
   */
  public String getPropertyByKey(String key) {
    try {
      ResourceBundle resourceBundle = ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
      return resourceBundle.getString(key);
    } catch (MissingResourceException e) {
      return getMissingKey(key);
    }
  }

  private String getMissingKey(String key) {
    return String.format(MISSING_KEY_FORMAT, key);
  }
}
