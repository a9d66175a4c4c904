package com.torneno.objecttemplates.recipeservice;

import com.torneno.objecttemplates.DesignObjectTemplateException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class TemplateRecipeTextResolverImpl implements TemplateRecipeTextResolver {
  private static final String MISSING_KEY_FORMAT = "???%s???";
  public static final String RESOURCE_BUNDLE =
      "com.appian.objecttemplates.recipeservicev1.resources";

  public String getTextWithKey(Locale locale, String key, Object... params) {
    String value;
    try {
      // A missing key yields "???key???" instead of failing, and is still formatted with the
      // params.
      value = getResourceBundle(locale).getString(key);
    } catch (MissingResourceException e) {
      value = getMissingKey(key);
    }
    return formatText(value, params);
  }

  public String format(String baseText, String textFormatPolicyAsString, Object... params)
      throws DesignObjectTemplateException {
    // Any failure, including an unknown or null policy name or a wrong param count, surfaces as
    // DesignObjectTemplateException.
    try {
      TextFormatPolicy textFormatPolicy = TextFormatPolicy.valueOf(textFormatPolicyAsString);
      return textFormatPolicy.getFormatter().apply(baseText, params).trim();
    } catch (Exception e) {
      throw new DesignObjectTemplateException("Unable to apply formatting", e);
    }
  }

  private ResourceBundle getResourceBundle(Locale locale) {
    return ResourceBundle.getBundle(RESOURCE_BUNDLE, locale);
  }

  private String formatText(String value, Object[] parameters) {
    // With no params the text is returned raw; MessageFormat rules for apostrophes and braces
    // apply only when params are given.
    if (parameters == null || parameters.length == 0) {
      return value;
    }
    MessageFormat mf = new MessageFormat(value);
    return mf.format(parameters);
  }

  private String getMissingKey(String key) {
    return String.format(MISSING_KEY_FORMAT, key);
  }
}
