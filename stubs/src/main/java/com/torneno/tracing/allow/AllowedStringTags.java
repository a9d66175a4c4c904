package com.torneno.tracing.allow;

/**
 * Stand-in for the host's list of tags that traces may carry.
 */
public enum AllowedStringTags {
  objectTemplateRecipeId,
  objectTemplateErrorCodes
}
