/*
 * Immutable holder of a type name, its XSD type name and an array flag, set once in the
 * constructor and only read back through getters.
 */
package com.torneno.objecttemplates.data;

public class TemplateAppianType {
    public static final String XSD_TEXT_TYPE = "xsd:string";
    /**
     * Shared sentinel built by the private constructor, so both getters return null on it and
     * isArray returns false.
     */
    public static final TemplateAppianType NON_APPIAN_TYPE = new TemplateAppianType();

    private final String type;
    private final String xsdType;
    private final boolean isArray;

    private TemplateAppianType() {
        this.type = null;
        this.xsdType = null;
        this.isArray = false;
    }

    public TemplateAppianType(String type, String xsdType, boolean isArray) {
        this.type = type;
        this.xsdType = xsdType;
        this.isArray = isArray;
    }

    public String getType() {
        return type;
    }

    public String getXsdType() {
        return xsdType;
    }

    public boolean isArray() {
        return isArray;
    }
}
