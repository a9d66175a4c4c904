package com.torneno.objecttemplates.recipe;

/**
 * Defines properties tags which the style overrides can be applied to.
 * These are the property configurations that are used to populate ele:configurations.
 *
 */
public final class TemplateProperty {

    public static final String ICF_PROPERTIES_KEY = "icfProperties";
    public static final String METADATA_NAME_KEY = "metadataName";
    public static final String PROPERTY_NAME_KEY = "propertyName";

    /**
     * The name of the metadata property the style override would be applied to.
     * This is also the name of the metadata property the style select would use.
     */
    private final String metadataName;

    /**
     * The name of the property nested under the metadata property specified in {@link TemplateProperty#metadataName}.
     * This is the property that will be replaced with a template variable
     */
    private final String propertyName;

    /**
     * Both names are stored as given and never change afterward; the class is final with final
     * fields.
     */
    public TemplateProperty(String metadataName, String propertyName) {
        this.metadataName = metadataName;
        this.propertyName = propertyName;
    }

    public String getMetadataName() {
        return metadataName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
