package com.torneno.objecttemplates.core;

import com.torneno.core.expr.portable.string.Strings;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Provides utility functions for formatting <code>targetName</code>.
 */
@Deprecated
public final class TargetNameFormatHelper {
  /**
   * Defines TargetNameFormatHelper mode, which determines how the object name
   * is formatted.
   *
   * CAMEL_CASE: No spaces, first letter lowercase, other words uppercase. Example: myPickListNumber (from MyPickListNumber)
   * PASCAL_CASE: No spaces, all words Capitalized. Example: MyPickListNumber (from myPickListNumber)
   * UPPERCASE_UNDERSCORE: No spaces, all caps, words separated by underscore. Example: MY_PICK_LIST_NUMBER (from my pick list number)
   * DEFAULT: whitespace runs collapsed to a single " ". Example: "My Picklist Number" (from "My   Picklist Number")
   */
  public enum FormatMode {
    CAMEL_CASE, PASCAL_CASE, UPPERCASE_UNDERSCORE, DEFAULT
  }

  /**
   * Words are split on runs of anything except letters, digits and . - _ +. For example,
   * PASCAL_CASE turns "my pick-list #2" into "My", "pick-list", "2" and then "MyPicklist2".
   */
  private static final Pattern WORD_SEPARATOR_PATTERN = Pattern.compile("[^a-zA-Z0-9.\\-_+]+");
  private static final Pattern WHITESPACE_PATTERN = Pattern.compile("\\s+");
  private static final Pattern NON_WORD_SEPARATING_CHARACTERS_PATTERN = Pattern.compile("[.\\-_+]+");
  private static final String DEFAULT_TARGET_NAME = "Record";

  private TargetNameFormatHelper() {
  }

  /**
   * Formats <code>targetName</code> according to <code>FormatMode</code>.
   *
   * @param targetName   The name of the object to be formatted
   * @param formatMode   The FormatMode that determines how <code>targetName</code> is formatted
   *
   * @return the formatted name
   */
  public static String formatTargetName(String targetName, FormatMode formatMode) {
    // A null name falls back to "Record", formatted in the requested mode.
    if (null == targetName) {
      return formatTargetNameInner(DEFAULT_TARGET_NAME, formatMode);
    }

    // A name with no usable characters, such as "!!!" in PASCAL_CASE or blank in DEFAULT, formats
    // to "" and falls back to "Record".
    String cleanedTargetName = formatTargetNameInner(targetName.trim(), formatMode);

    // if cleanedTargetName is empty, use DEFAULT_TARGET_NAME as target name
    return Strings.isNullOrEmpty(cleanedTargetName) ? formatTargetNameInner(DEFAULT_TARGET_NAME, formatMode) : cleanedTargetName;
  }

  private static String formatTargetNameInner(String targetName, FormatMode formatMode) {
    if (formatMode == FormatMode.DEFAULT) {
      // DEFAULT keeps the letter case and only turns each whitespace run into a single space.
      return WHITESPACE_PATTERN.matcher(targetName).replaceAll(" ");
    }

    StringBuilder sb = new StringBuilder();

    for (String word : WORD_SEPARATOR_PATTERN.split(targetName)) {
      // Strips . - _ + inside a word, so "pick-list" becomes "picklist" without starting a new
      // word.
      word = NON_WORD_SEPARATING_CHARACTERS_PATTERN.matcher(word).replaceAll("");
      if (formatMode == FormatMode.UPPERCASE_UNDERSCORE) {
        if (sb.length() != 0) {
          sb.append('_');
        }
        sb.append(StringUtils.upperCase(word));
      } else {
        if (sb.length() == 0 && formatMode == FormatMode.CAMEL_CASE) {
          sb.append(StringUtils.uncapitalize(word));
        } else {
          // capitalize changes only the first letter, so "pickList" becomes "PickList", not
          // "Picklist".
          sb.append(StringUtils.capitalize(word));
        }
      }
    }

    return sb.toString();
  }

  /**
   * Makes sure that the app prefix ends with a delimiter. If the given app prefix ends in something
   * other than a delimiter, then a delimiter is added at the end.
   *
   * @param appPrefix  the input app prefix
   * @param delimiter  the delimiter char
   *
   * @return a valid app prefix ending in a delimiter, or an empty string if app prefix is null or is an empty string
   */
  public static String validAppPrefix(String appPrefix, char delimiter) {
    // "ABC" with '_' gives "ABC_", "ABC_" is returned unchanged, and null or "" gives "".
    String validAppPrefix = "";
    if (!Strings.isNullOrEmpty(appPrefix)) {
      validAppPrefix = appPrefix.charAt(appPrefix.length() - 1) == delimiter ? appPrefix : appPrefix + delimiter;
    }
    return validAppPrefix;
  }

}
