/*
 * An enum of text formatting policies, each holding a formatter function of (text, params). The
 * static block assigns a formatter to all nine constants, and callers reach it through
 * getFormatter. The four case policies share formatTextWithCasePolicy. It trims the text and then
 * either collapses whitespace or splits the text into words and joins them again. When the text is
 * null or the result is empty, it falls back to the first param. checkParamsSize throws
 * IllegalArgumentException when a policy gets the wrong number of params.
 */
package com.torneno.objecttemplates.recipeservice;

import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/** A policy about how to format some little piece of text. */
public enum TextFormatPolicy {
  REMOVE_SUFFIX,
  DATATYPE_NAME_SAFE,
  JOIN,
  DEFAULT_CASE,
  UPPERCASE_UNDERSCORE,
  CAMEL_CASE,
  PASCAL_CASE,
  STRIP_UNSAFE_PM_CHARS,
  STRIP_APP_PREFIX;

  private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
  /**
   * Any run of characters other than letters, digits, '.', '-', '_' or '+' splits words; the next
   * pattern then deletes those four kept characters from each word, so with PASCAL_CASE "my-order
   * item" becomes "MyorderItem".
   */
  private static final Pattern WORD_SEPARATOR_PATTERN = Pattern.compile("[^a-zA-Z0-9.\\-_+]+");
  private static final Pattern NON_WORD_SEPARATING_CHARACTERS_PATTERN = Pattern.compile("[.\\-_+]+");
  /**
   * matches() needs the whole name to fit: a letter or underscore, then at least one more allowed
   * character, so "1Order" and the single letter "A" both get a leading "_".
   */
  private static final Pattern DATATYPE_PATTERN = Pattern
  .compile("^[A-Za-z_][A-Za-z0-9+_.-]+");
  private static final Pattern UNSAFE_PM_CHARACTER_PATTERN = Pattern
  .compile("[<>/,]");

  private BiFunction<String, Object[], String> formatter;

  static {
    REMOVE_SUFFIX.formatter = (s, params) -> {
      checkParamsSize(params, 1, 1);
      String param = (String) params[0];
      // The text comes back unchanged if it has one character or fewer, the suffix is null, or the
      // text does not end with it; a null text becomes "". For example, "OrderList" with "List"
      // gives "Order".
      if (Strings.isNullOrEmpty(s) || s.length() <= 1 || param == null || !s.endsWith(param)) {
        return s == null ? "" : s;
      }
      return s.substring(0, s.length() - param.length());
    };

    JOIN.formatter = (s, params) -> {
      if (s == null) {
        return "";
      }
      checkParamsSize(params, 1, Integer.MAX_VALUE);

      // Copying into a String[] throws ArrayStoreException if any param is not a String.
      String[] paramsAsStrs = Arrays.copyOf(params, params.length, String[].class);
      if (paramsAsStrs.length == 1) {
        return s;
      }

      /* The first param is the delimiter; its slot is reused for the base text so that
       * the base text leads the joined items.
       */
      String delimiter = paramsAsStrs[0];
      // With text "a" and params {",", "b", "c"}, the delimiter slot becomes "a", so the result is
      // "a,b,c".
      paramsAsStrs[0] = s;
      return String.join(delimiter, paramsAsStrs);
    };

    DATATYPE_NAME_SAFE.formatter = (s, params) ->
    DATATYPE_PATTERN.matcher(s).matches() ? s : "_" + s;

    DEFAULT_CASE.formatter = (s, params) -> {
      checkParamsSize(params, 1, 1);
      return formatTextWithCasePolicy(s, DEFAULT_CASE, params[0].toString());
    };
    UPPERCASE_UNDERSCORE.formatter = (s, params) -> {
      checkParamsSize(params, 1, 1);
      return formatTextWithCasePolicy(s, UPPERCASE_UNDERSCORE, params[0].toString());
    };
    CAMEL_CASE.formatter = (s, params) -> {
      checkParamsSize(params, 1, 1);
      return formatTextWithCasePolicy(s, CAMEL_CASE, params[0].toString());
    };
    PASCAL_CASE.formatter = (s, params) -> {
      checkParamsSize(params, 1, 1);
      return formatTextWithCasePolicy(s, PASCAL_CASE, params[0].toString());
    };

    // Deletes every '<', '>', '/' and ',' character and keeps everything else.
    STRIP_UNSAFE_PM_CHARS.formatter = (s, params) ->
    s == null ? "" : UNSAFE_PM_CHARACTER_PATTERN.matcher(s).replaceAll("");

    STRIP_APP_PREFIX.formatter = (s, params) -> {
      if (s == null) {
        return "";
      }

      // This policy does not check the param count; params[0] must exist and be a String.
      String prefix = (String) params[0];
      if (StringUtils.isNotEmpty(prefix)
          && StringUtils.isNotEmpty(s)
          && s.startsWith(prefix + " ")) {
          // For prefix "ABC", "ABC Orders" becomes "Orders". For "ABC " the remainder is blank, so
          // the original text is kept.
          String newTargetName = s.substring(prefix.length()).trim();
          if (StringUtils.isBlank(newTargetName)) {
            return s;
          }
          return newTargetName;
        } else {
          return s;
        }
    };
  }

  public BiFunction<String, Object[], String> getFormatter() {
    return formatter;
  }

  /**
   * The recursion stops by the second call: the fallback call passes a null default, so any
   * further fallback ends at "".
   */
  private static String formatTextWithCasePolicy(
      String text,
      TextFormatPolicy caseFormatPolicy,
      String defaultText) {
    if (text == null) {
      if (StringUtils.isEmpty(defaultText)) {
        return "";
      }
      return formatTextWithCasePolicy(defaultText, caseFormatPolicy, null);
    }
    text = text.trim();

    String formatted;
    if (caseFormatPolicy == DEFAULT_CASE) {
      // Keeps the letter case and only collapses whitespace, so "My    App" becomes "My App".
      formatted = WHITESPACE_PATTERN.matcher(text).replaceAll(" ");
    } else {
      formatted = formatWordSeparatedText(text, caseFormatPolicy, NON_WORD_SEPARATING_CHARACTERS_PATTERN);
    }

    return Strings.isNullOrEmpty(formatted)
      ? formatTextWithCasePolicy(defaultText, caseFormatPolicy, null)
      : formatted;
  }

  private static String formatWordSeparatedText(
      String text,
      TextFormatPolicy caseFormatPolicy,
      Pattern wordCharsToRemovePattern) {
    StringBuilder builder = new StringBuilder();
    // For "order item", UPPERCASE_UNDERSCORE gives "ORDER_ITEM", CAMEL_CASE gives "orderItem", and
    // PASCAL_CASE gives "OrderItem".
    for (String word : WORD_SEPARATOR_PATTERN.split(text)) {
      String alphaNumericWord = wordCharsToRemovePattern != null
          ? wordCharsToRemovePattern.matcher(word).replaceAll("")
          : word;
      if (caseFormatPolicy == UPPERCASE_UNDERSCORE) {
        if (builder.length() != 0) {
          builder.append('_');
        }
        builder.append(StringUtils.upperCase(alphaNumericWord));
      } else if (builder.length() == 0 && caseFormatPolicy == CAMEL_CASE) {
        builder.append(StringUtils.uncapitalize(alphaNumericWord));
      } else {
        builder.append(StringUtils.capitalize(alphaNumericWord));
      }
    }
    return builder.toString();
  }

  /**
   * A null list is allowed only when min is 0; every caller here passes a min of 1, so null params
   * always throw for them.
   */
  private static void checkParamsSize(Object[] params, int min, int max) {
    if (params == null) {
      if (min > 0) {
        throw new IllegalArgumentException("A null parameter list has been passed when min number of params is " + min);
      }
    } else if (params.length < min || params.length > max) {
      throw new IllegalArgumentException("Params length is " + params.length + " when param size req is min: " + min + " and max: " + max);
    }
  }
}
