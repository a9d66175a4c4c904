package com.torneno.objecttemplates.recipe.metadata.v2;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateBusinessModel;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Model for the template metadata, used for creating design object templates.
 */
public class TemplateRecipeMetadataV2 extends TemplateRecipeMetadata {
  private static final String UI_MODEL_KEY = "uiModel";
  public static final String BIZ_MODEL_KEY = "bizModel";

  /**
   * Version 2 JSON uses "uiModel" and "bizModel". These annotations must stay equal to
   * UI_MODEL_KEY and BIZ_MODEL_KEY, or lookups by key and Gson binding will disagree.
   */
  @SerializedName("uiModel")
  private List<Object> uiModel;

  @SerializedName("bizModel")
  private TemplateBusinessModel bizModel;

  /**
   * Gets the recipe metadata of each {@link TemplateRecipeObject}.
   *
   * @return the recipe metadata of each recipe object, or null if there is no business model.
   */
  @Override
  public Map<TemplateRecipe.ObjectType, List<TemplateRecipeObject>> getRecipeMetadata()
      throws DesignObjectTemplateException {
    // Returns null, not an empty map, when "bizModel" is absent, so callers must check for null.
    return bizModel == null ? null : bizModel.getMetadata();
  }

  /**
   * Gets the metadata for the business model.
   *
   * @return a {@link TemplateBusinessModel} instance holding the metadata for
   * the business model.
   */
  @Override
  public TemplateBusinessModel getBusinessModel() {
    return bizModel;
  }

  @Override
  public void setBusinessModel(final TemplateBusinessModel bizModel) {
    // getRecipeMetadata reads whichever business model was set last.
    this.bizModel = bizModel;
  }

  /**
   * Gets the metadata for all the UI Models.
   *
   * @return a list, containing the UI metadata for each interface, in the template.
   */
  @Override
  public List<Object> getUiModel() {
    return uiModel;
  }

  @Override
  public void setUiModel(final List<Object> uiModel) {
    this.uiModel = uiModel;
  }
}
