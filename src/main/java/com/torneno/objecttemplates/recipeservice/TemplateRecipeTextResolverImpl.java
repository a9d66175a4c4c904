package com.torneno.objecttemplates.recipeservice;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;

import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang3.StringUtils;

public class TemplateRecipeTextResolverImpl implements TemplateRecipeTextResolver {
  private static final String MISSING_KEY_FORMAT = "???%s???";
  public static final String RESOURCE_BUNDLE =
      "com.appian.objecttemplates.recipeservicev1.resources";
  /** The name formats of the object types whose names are single words. */
  private static final Map<String, String> RULE_NAME_POLICIES = Map.of(
      "DATATYPE", TextFormatPolicy.PASCAL_CASE.name(),
      "INTERFACE", TextFormatPolicy.PASCAL_CASE.name(),
      "CONTENT_FREEFORM_RULE", TextFormatPolicy.PASCAL_CASE.name(),
      "DECISION", TextFormatPolicy.PASCAL_CASE.name(),
      "INTEGRATION", TextFormatPolicy.PASCAL_CASE.name(),
      "CONSTANT", TextFormatPolicy.UPPERCASE_UNDERSCORE.name(),
      "DATASTORE_ENTITY_CONSTANT", TextFormatPolicy.UPPERCASE_UNDERSCORE.name());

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
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.INITIAL_METADATA_CANNOT_FORMAT_TEXT, e, "Unable to apply formatting");
    }
  }

  /**
   * Formats the text with the policy, then puts the application prefix and a space in front of it
   * when there is a prefix; {@link TextFormatPolicy#STRIP_APP_PREFIX} removes it again.
   */
  public String formatWithPrefix(String appPrefix, String txt, String formatKey, Object... args)
      throws DesignObjectTemplateException {
    String formatted = format(txt, formatKey, args);
    return StringUtils.isEmpty(appPrefix) ? formatted : appPrefix + " " + formatted;
  }

  /**
   * Looks the name up by its key in the user's locale, then formats it as
   * {@link #formatDesignObjectNamePlain} does.
   */
  public String formatDesignObjectNameI18n(TemplateRecipeRequest req, String objectType, String nameKey,
      List<String> params) throws DesignObjectTemplateException {
    return formatDesignObjectNamePlain(req, objectType, getTextWithKey(req.getUserLocale(), nameKey), params);
  }

  /**
   * Fills the params into the name, then gives it the application prefix and the form the object
   * type needs: rules and data types are joined words after "PREFIX_", constants upper case words
   * after it, data type names are also safe type names; process model names lose the characters a
   * process model name cannot hold; other names keep their words after "PREFIX ".
   */
  public String formatDesignObjectNamePlain(TemplateRecipeRequest req, String objectType, String defaultName,
      List<String> params) throws DesignObjectTemplateException {
    String name = formatText(defaultName, params == null ? null : params.toArray());
    String prefix = req.getAppPrefix();
    String rulePolicy = RULE_NAME_POLICIES.get(objectType);
    if (rulePolicy != null) {
      String ruleName = format(name, rulePolicy, name);
      String prefixedName = prefix.isEmpty() ? ruleName : prefix + "_" + ruleName;
      return "DATATYPE".equals(objectType) ? format(prefixedName, TextFormatPolicy.DATATYPE_NAME_SAFE.name()) : prefixedName;
    }
    String formatPolicy = "PROCESS_MODEL".equals(objectType)
        ? TextFormatPolicy.STRIP_UNSAFE_PM_CHARS.name() : TextFormatPolicy.DEFAULT_CASE.name();
    return formatWithPrefix(prefix, name, formatPolicy, name);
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
