/*
 * Signals that a generated object name could not be deconflicted. It carries a fixed error code
 * and a message looked up in the given locale, with the name filled in.
 */
package com.torneno.objecttemplates.core;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.ResourceBundle;

public class DeconflictObjectNameException extends DesignObjectTemplateException {

  public static final String RESOURCE_BUNDLE = "com.appian.objecttemplates.recipeservicev1.resources";
  private static final String KEY = "objectTemplate.error.deconflictObjectName";

  public DeconflictObjectNameException(Locale locale, String generatedObjectName) {
    // ResourceBundle.getBundle throws MissingResourceException when no bundle exists for this base
    // name.
    super(ObjectTemplateErrorCode.INITIAL_METADATA_DECONFLICT_OBJECT_NAME_ERROR, BundleUtils.getText(ResourceBundle.getBundle(RESOURCE_BUNDLE, locale), KEY, new Object[]{generatedObjectName}));
  }

}
