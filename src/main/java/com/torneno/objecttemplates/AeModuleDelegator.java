package com.torneno.objecttemplates;

import java.util.Collection;

/**
 * Provides a way to import generated XMLs using the AeModule/ImportService
 */
public interface AeModuleDelegator {

  /** Returns the result of importing the template object XMLs.
   * @param templateObjectXmls XMLs to import
   * @param appUuid the UUID of the app to which the imported XMLs will be added
   * @return the result of the import
   */
  DesignObjectTemplateResult importTemplateXmls(Collection<TemplateObjectXml> templateObjectXmls, String appUuid);
}
