package com.torneno.objecttemplates.recipeservice;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.request.TemplateRecipeRequest;

import java.util.List;
import java.util.Locale;

public interface TemplateRecipeTextResolver {

    String getTextWithKey(Locale userLocale, String key, Object... replacementValues);

    /**
     * Parameterized formatting of an input string using the formatter selected by the given formatting key.
     *
     * Example:
     *    modifiedStr = formatter.format(originalStr, "STRIP_APP_PREFIX", appPrefix)
     *
     * @param str: Input string to process
     * @param formatKey: Formatting key
     * @param args: Parameters to pass to formatter
     * @return: Processed (formatted) string
     */
    public String format(String str, String formatKey, Object... args) throws DesignObjectTemplateException;

    public String formatWithPrefix(String appPrefix, String txt, String formatKey, Object... args) throws DesignObjectTemplateException;

    /**
     * Looks the name up in the texts by its bundle key, nameKey.
     */
    public String formatDesignObjectNameI18n(TemplateRecipeRequest req, String objectType, String nameKey, List<String> params)
        throws DesignObjectTemplateException;

    /**
     * TemplateRecipeRequest passes a literal fallback name as defaultName to this plain variant.
     */
    public String formatDesignObjectNamePlain(TemplateRecipeRequest req, String objectType, String defaultName, List<String> params)
        throws DesignObjectTemplateException;

}
