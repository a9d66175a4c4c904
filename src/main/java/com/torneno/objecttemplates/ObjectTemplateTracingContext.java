/*
 * Carries the template recipe id used for tracing; it is set once and only read afterwards.
 */
package com.torneno.objecttemplates;

public class ObjectTemplateTracingContext {
  private String templateRecipeId;

  public ObjectTemplateTracingContext(String templateRecipeId) {
    this.templateRecipeId = templateRecipeId;
  }

  public String getTemplateRecipeId() {
    return templateRecipeId;
  }
}
