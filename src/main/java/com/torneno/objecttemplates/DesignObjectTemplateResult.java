/*
 * Outcome of a generation run, assembled through the nested builder: callers add imported objects
 * grouped by object type and any errors, optionally set the success flag and import messages, then
 * call build. The built result keeps the builder's own map and list rather than copies, so later
 * builder calls are still visible through the result's getters. Metrics are the only field that
 * can change after construction.
 */
package com.torneno.objecttemplates;

import com.torneno.objecttemplates.recipe.TemplateRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DesignObjectTemplateResult {
  private final boolean isSuccess;
  private final Map<TemplateRecipe.ObjectType, Set<IdAndUuid>> generationResults;
  private final List<TemplateError> generationErrors;
  private final String importMessages;
  /**
   * Defaults to the shared no-op instance, so callers that never set metrics read zero counts
   * instead of null.
   */
  private RecipeObjectMetrics recipeObjectMetrics = RecipeObjectMetrics.NOOP_METRICS;

  private DesignObjectTemplateResult(boolean isSuccess, Map<TemplateRecipe.ObjectType, Set<IdAndUuid>> generationResults,
                                     List<TemplateError> generationErrors, String importMessages) {
    this.isSuccess = isSuccess;
    this.generationResults = generationResults;
    this.generationErrors = generationErrors;
    this.importMessages = importMessages;
  }

  public String getImportMessages() {
    return importMessages;
  }

  public Map<TemplateRecipe.ObjectType, Set<IdAndUuid>> getImportedObjects() { return generationResults; }

  public List<TemplateError> getErrors() { return generationErrors; }

  public void setRecipeObjectMetrics(RecipeObjectMetrics recipeObjectMetrics) {
    this.recipeObjectMetrics = recipeObjectMetrics;
  }

  public RecipeObjectMetrics getRecipeObjectMetrics() {
    return recipeObjectMetrics;
  }

  public boolean isSuccess() {
    return isSuccess;
  }

  public static class DesignObjectTemplateResultBuilder {
    /**
     * Success starts true and changes only through setSuccess; adding errors does not clear it.
     */
    private boolean isSuccess = true;
    private final List<TemplateError> generationErrors = new ArrayList<>();
    private final Map<TemplateRecipe.ObjectType, Set<IdAndUuid>> generationResults = new HashMap<>();
    private String importMessages;

    /**
     * Both getters return the live collections, so callers can modify them in place.
     */
    public List<TemplateError> getGenerationErrors() {
      return generationErrors;
    }

    public Map<TemplateRecipe.ObjectType, Set<IdAndUuid>> getGenerationResults() {
      return generationResults;
    }

    /**
     * The Boolean parameter is unboxed on assignment, so passing null throws NullPointerException.
     */
    public DesignObjectTemplateResultBuilder setSuccess(Boolean success) {
      isSuccess = success;
      return this;
    }

    public DesignObjectTemplateResultBuilder setImportMessages(String importMessages) {
      this.importMessages = importMessages;
      return this;
    }

    public DesignObjectTemplateResultBuilder addGenerationResult(TemplateRecipe.ObjectType objectType, IdAndUuid idAndUuid) {
      // The set for a type is created on its first add; because it is a HashSet, an IdAndUuid
      // equal to one already present is not added twice.
      final Set<IdAndUuid> uuids = generationResults.computeIfAbsent(objectType, k -> new HashSet<>());
      uuids.add(idAndUuid);
      return this;
    }

    public DesignObjectTemplateResultBuilder addError(TemplateError templateError) {
      this.generationErrors.add(templateError);
      return this;
    }

    public DesignObjectTemplateResult build() {
      return new DesignObjectTemplateResult(isSuccess, generationResults, generationErrors, importMessages);
    }
  }
}
