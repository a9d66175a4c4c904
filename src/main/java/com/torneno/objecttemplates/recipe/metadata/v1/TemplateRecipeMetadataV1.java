/*
 * Holds version 1 recipe metadata as read by Gson. The UI model comes from the "objectGroupInfos"
 * JSON key and the business model from "objects". Recipe objects, grouped by type, are read
 * through the business model.
 */
package com.torneno.objecttemplates.recipe.metadata.v1;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.recipe.TemplateRecipe;
import com.torneno.objecttemplates.recipe.metadata.TemplateBusinessModel;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeMetadata;
import com.torneno.objecttemplates.recipe.metadata.TemplateRecipeObject;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

/**
 * Metadata model for template version 1.
 */
public class TemplateRecipeMetadataV1 extends TemplateRecipeMetadata {
  private static final String OBJECT_GROUP_INFO_KEY = "objectGroupInfos";

  /**
   * Gson fills this from the array under "objectGroupInfos", not from a key named after the field.
   */
  @SerializedName("objectGroupInfos")
  private List<Object> uiModel;

  @SerializedName("objects")
  private TemplateBusinessModel bizModel;

  @Override
  public Map<TemplateRecipe.ObjectType, List<TemplateRecipeObject>> getRecipeMetadata()
      throws DesignObjectTemplateException {
    // With no business model this returns null rather than an empty map, so callers must check
    // before iterating.
    return bizModel == null ? null : bizModel.getMetadata();
  }

  @Override
  public TemplateBusinessModel getBusinessModel() {
    return bizModel;
  }

  @Override
  public void setBusinessModel(final TemplateBusinessModel bizModel) {
    this.bizModel = bizModel;
  }

  @Override
  public List<Object> getUiModel() {
    return uiModel;
  }

  @Override
  public void setUiModel(final List<Object> uiModel) {
    this.uiModel = uiModel;
  }
}
