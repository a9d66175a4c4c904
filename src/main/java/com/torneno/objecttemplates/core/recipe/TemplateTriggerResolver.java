/*
 * Writes a trigger's new value into nested recipe metadata maps addressed by a dotted field path.
 * updateObjectField splits the path on dots and walks every segment except the last through
 * getValueAtPath, then puts the adjusted value under the last key in place. A segment can be a
 * plain map key, a list element by index such as "fields[2]", or the first list element whose
 * entry equals a given string, such as "fields[name==title]".
 */
package com.torneno.objecttemplates.core.recipe;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.springframework.util.CollectionUtils;

/**
 * This class is responsible for applying the updated fields from a trigger to the target metadata
 */
public final class TemplateTriggerResolver {
    private TemplateTriggerResolver() {}

    /**
     * Splits a segment like "fields[name==title]" into "fields" and "name==title"; matches() needs
     * the whole segment to end in "]", so "fields[0]x" is treated as a plain key.
     */
    private static final Pattern ARRAY_PATTERN = Pattern.compile("(.*?)\\[(.*?)]");

    /**
     * The lazy first group stops at the first "==", so "name==a==b" gives key "name" and value
     * "a==b".
     */
    private static final Pattern EXPRESSION_PATTERN = Pattern.compile("(.*?)==(.*)");

    /**
     * objectMetadata is reassigned while walking, so the final put mutates the nested map inside
     * the caller's structure. For "config.fields[0].label" the walk enters the map under "config",
     * then element 0 of its "fields" list, and stores the value under "label" there.
     */
    public static void updateObjectField(String templateFieldName, GenericMetadataValue metadataValue,
                                         Map<String, Object> objectMetadata) throws DesignObjectTemplateException {
        // A path without dots is a single segment and is written directly into the given map with
        // no walking.
        String[] templateFieldPath = templateFieldName.split("\\.");
        Iterator<String> templateFieldPathIterator = Arrays.stream(templateFieldPath).iterator();
        while (templateFieldPathIterator.hasNext()) {
            String fieldName = templateFieldPathIterator.next();
            if (templateFieldPathIterator.hasNext()) {
                objectMetadata = getValueAtPath(fieldName, objectMetadata);
            } else {
                Object oldValue = objectMetadata.get(fieldName);
                // Only a non-null existing value that is not a List is rejected for an
                // array-targeted update; a missing or null old value may be replaced by an array.
                if (metadataValue.isTargetArray() && oldValue != null && !(oldValue instanceof List)) {
                    throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE,
                            "The target field type must be an array type: " + oldValue);
                }
                // The stored value is the one produced by TemplateObjectDecorator.adjustNewValue,
                // not the raw metadata value.
                objectMetadata.put(fieldName, TemplateObjectDecorator.adjustNewValue(metadataValue));
            }
        }
    }

    private static Map<String, Object> getValueAtPath(String keyword, Map<String, Object> metadata) throws DesignObjectTemplateException {
        Matcher arrayMatcher = ARRAY_PATTERN.matcher(keyword);
        if (arrayMatcher.matches()) {
            String arrayKey = arrayMatcher.group(1);
            //noinspection unchecked
            List<Map<String, Object>> metadataList = (List<Map<String, Object>>)metadata.get(arrayKey);
            // A null or empty list at the key fails with METADATA_BAD_UPDATE before any index or
            // expression is evaluated.
            if (CollectionUtils.isEmpty(metadataList)) {
                throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE,
                        "Cannot find subMetadata by '" + arrayKey + "' in: \n" + metadataList);
            }
            String expression = arrayMatcher.group(2);
            Matcher expressionMatcher = EXPRESSION_PATTERN.matcher(expression);
            if (expressionMatcher.matches()) {
                return getSubMetadataAtExpression(metadataList, expressionMatcher);
            } else {
                // The index goes through Integer.parseInt and List.get, so a non-numeric index
                // raises NumberFormatException and an out-of-range one IndexOutOfBoundsException,
                // neither wrapped in DesignObjectTemplateException.
                int arrayIndex = Integer.parseInt(expression);
                return metadataList.get(arrayIndex);
            }
        } else {
            //noinspection unchecked
            Map<String, Object> subMetadata = (Map<String, Object>)metadata.get(keyword);
            // A missing key fails with METADATA_BAD_UPDATE, as a missing list does.
            if (subMetadata == null) {
                throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE,
                        "Cannot find subMetadata by '" + keyword + "' in: \n" + metadata);
            }
            return subMetadata;
        }
    }

    @NotNull
    private static Map<String, Object> getSubMetadataAtExpression(List<Map<String, Object>> metadataList, MatchResult expressionMatcher) throws DesignObjectTemplateException {
        String key = expressionMatcher.group(1);
        String value = expressionMatcher.group(2);
        return metadataList.stream().filter(map -> {
            Object fieldValue = map.get(key);
            if (fieldValue != null) {
                return fieldValue.equals(value);
            }
            return false;
        }).findFirst().orElseThrow(() -> new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_TYPE,
                "Could not get value by [" + key + "=='" + value + "'] in: \n" + metadataList));
    }
}
