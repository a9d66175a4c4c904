/*
 * Holds one registry entry that links a template recipe id to its initial recipe template and
 * optional description notes, with JSON names fixed by the Gson annotations.
 */
package com.torneno.objecttemplates.recipeservice;

import com.torneno.objecttemplates.request.TemplateRecipeId;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TemplateRecipeRegistry {

    @SerializedName("templateRecipeId")
    private TemplateRecipeId templateRecipeId;

    @SerializedName("initialRecipeTemplate")
    private String initialRecipeTemplate;

    /**
     * Read from and written to the JSON key description, although the field is named
     * descriptionNotes.
     */
    @SerializedName("description")
    private List<String> descriptionNotes;

    /**
     * Leaves every field null, for Gson or the setters to fill.
     */
    public TemplateRecipeRegistry(){}

    public TemplateRecipeRegistry(TemplateRecipeId templateRecipeId, String initialRecipeTemplate) {
        this.templateRecipeId = templateRecipeId;
        this.initialRecipeTemplate = initialRecipeTemplate;
    }

    public void setTemplateRecipeId(TemplateRecipeId templateRecipeId) {
        this.templateRecipeId = templateRecipeId;
    }

    public TemplateRecipeId getTemplateRecipeId() {
        return templateRecipeId;
    }

    /**
     * Returns initialRecipeTemplate; no separate file path field exists.
     */
    public String getTemplateRecipeFilePath() {
        return initialRecipeTemplate;
    }

    public void setInitialRecipeTemplate(String initialRecipeTemplate) {
        this.initialRecipeTemplate = initialRecipeTemplate;
    }

    public void setDescriptionNotes(List<String> descriptionNotes) {
        this.descriptionNotes = descriptionNotes;
    }

    public List<String> getDescriptionNotes() {
        return this.descriptionNotes;
    }
}
