/*
 * Translates Appian type QName strings into TemplateFieldType descriptors using a fixed lookup
 * table built once when the class loads. Each entry pairs a type QName with one of the XSD type
 * strings below and a boolean. resolveAppianType is a plain map lookup, so any name not in the
 * table gives null and callers must check for it.
 */
package com.torneno.objecttemplates.core;

import com.torneno.core.expr.portable.Type;
import com.torneno.objecttemplates.data.TemplateFieldType;
import com.google.common.collect.ImmutableMap;

/**
 * All members are static. The table is built during class initialization, and Guava's builder
 * throws on a duplicate key. So adding an entry whose QName string already exists makes loading
 * this class fail instead of replacing the earlier entry.
 */
public final class AppianTypeResolver {
  private AppianTypeResolver() {}

  /**
   * These XSD names are stored in each descriptor. Several type ids share one, so the XSD string
   * alone does not identify the Appian type: ids 3 and 4 both map to XSD_STRING_TYPE, and 1, 5 and
   * 13 to XSD_INT_TYPE.
   */
  public static final String XSD_INT_TYPE = "xsd:int";
  public static final String XSD_STRING_TYPE = "xsd:string";
  public static final String XSD_DATE_TYPE = "xsd:date";
  public static final String XSD_BOOLEAN_TYPE = "xsd:boolean";
  public static final String XSD_DOUBLE_TYPE = "xsd:double";
  public static final String XSD_TIME_TYPE = "xsd:time";
  public static final String XSD_DATETIME_TYPE = "xsd:dateTime";
  // Maps Appian type QNames (single and list) to their template field types
  static final ImmutableMap<String, TemplateFieldType> APPIAN_TYPE_MAP =
      ImmutableMap.<String, TemplateFieldType>builder()
          .put(Type.getType(Integer.valueOf(1)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(1)).getQName(), XSD_INT_TYPE, false))
          .put(Type.getType(Integer.valueOf(101)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(1)).getQName(), XSD_INT_TYPE, true))
          .put(Type.getType(Integer.valueOf(3)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(3)).getQName(), XSD_STRING_TYPE, false))
          .put(Type.getType(Integer.valueOf(103)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(3)).getQName(), XSD_STRING_TYPE, true))
          .put(Type.getType(Integer.valueOf(7)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(7)).getQName(), XSD_DATE_TYPE, false))
          .put(Type.getType(Integer.valueOf(107)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(7)).getQName(), XSD_DATE_TYPE, true))
          .put(Type.getType(Integer.valueOf(26)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(26)).getQName(), XSD_BOOLEAN_TYPE, false))
          .put(Type.getType(Integer.valueOf(126)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(26)).getQName(), XSD_BOOLEAN_TYPE, true))
          .put(Type.getType(Integer.valueOf(2)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(2)).getQName(), XSD_DOUBLE_TYPE, false))
          .put(Type.getType(Integer.valueOf(102)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(2)).getQName(), XSD_DOUBLE_TYPE, true))
          .put(Type.getType(Integer.valueOf(8)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(8)).getQName(), XSD_TIME_TYPE, false))
          .put(Type.getType(Integer.valueOf(108)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(8)).getQName(), XSD_TIME_TYPE, true))
          .put(Type.getType(Integer.valueOf(9)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(9)).getQName(), XSD_DATETIME_TYPE, false))
          .put(Type.getType(Integer.valueOf(109)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(9)).getQName(), XSD_DATETIME_TYPE, true))
          .put(Type.getType(Integer.valueOf(4)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(4)).getQName(), XSD_STRING_TYPE, false))
          .put(Type.getType(Integer.valueOf(104)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(4)).getQName(), XSD_STRING_TYPE, true))
          .put(Type.getType(Integer.valueOf(5)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(5)).getQName(), XSD_INT_TYPE, false))
          .put(Type.getType(Integer.valueOf(105)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(5)).getQName(), XSD_INT_TYPE, true))
          .put(Type.getType(Integer.valueOf(13)).getQNameAsString(),
              new TemplateFieldType(Type.getType(Integer.valueOf(13)).getQName(), XSD_INT_TYPE, false))
          .build();

  /**
   * Paired entries share one QName. For example, the QName string of Type.getType(101) resolves to
   * a descriptor holding the QName of type 1, XSD_INT_TYPE and true. Type 1's own string gives the
   * same QName and XSD_INT_TYPE with false. Each id above 100 therefore points back to the QName
   * of the id 100 lower. Type 13 appears only under its own key.
   */
  public static TemplateFieldType resolveAppianType(String appianType) {
      return APPIAN_TYPE_MAP.get(appianType);
  }
}
