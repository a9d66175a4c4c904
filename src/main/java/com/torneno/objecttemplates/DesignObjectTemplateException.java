/*
 * Checked exception raised when design object template generation fails, carrying an
 * ObjectTemplateErrorCode and an optional recipe id alongside the message and cause. The three
 * shorter constructors fill the missing cause or recipe id with null and delegate to the
 * four-argument one, which hands message and cause to Exception.
 */
package com.torneno.objecttemplates;

import javax.annotation.Nonnull;

/**
 * An extension of {@link Exception} that meant to signify a failure during the {@link DesignObjectTemplateService}
 * generation workflow.  It also contains an {@link ObjectTemplateErrorCode} that can be used for tracing purposes.
 */
public class DesignObjectTemplateException extends Exception {

  private final ObjectTemplateErrorCode objectTemplateErrorCode;
  private final String recipeId;

  /**
   * Neither cause nor recipe id is set, so toString falls back to the form without a recipe id.
   */
  public DesignObjectTemplateException(@Nonnull ObjectTemplateErrorCode objectTemplateErrorCode, String message) {
    this(objectTemplateErrorCode, null, null, message);
  }

  public DesignObjectTemplateException(@Nonnull ObjectTemplateErrorCode objectTemplateErrorCode, String recipeId, String message) {
    this(objectTemplateErrorCode, null, recipeId, message);
  }

  public DesignObjectTemplateException(@Nonnull ObjectTemplateErrorCode objectTemplateErrorCode, Exception e, String message) {
    this(objectTemplateErrorCode, e, null, message);
  }

  public DesignObjectTemplateException(@Nonnull ObjectTemplateErrorCode objectTemplateErrorCode, Exception e, String recipeId, String message) {
    super(message, e);
    this.objectTemplateErrorCode = objectTemplateErrorCode;
    this.recipeId = recipeId;
  }

  @Override
  public String toString() {
    // With a recipe id, the quoted id goes between the base text and the error code: code C and
    // recipe r1 give the base text followed by Recipe ID: 'r1'  (C). Without one, only " (C)" is
    // appended.
    if (this.recipeId != null) {
      return super.toString() + "Recipe ID: '" + this.recipeId + "'  (" + this.objectTemplateErrorCode + ")";
    }
    return super.toString() + " (" + this.objectTemplateErrorCode + ")";
  }

  public ObjectTemplateErrorCode getObjectTemplateErrorCode() {
    return objectTemplateErrorCode;
  }
}
