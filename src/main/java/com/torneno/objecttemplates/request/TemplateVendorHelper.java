package com.torneno.objecttemplates.request;

/**
 * Gives templates the column SQL type names of the data source vendor.
 */
public interface TemplateVendorHelper {

   String getNumericFieldType(String dataSourceUuid);

   String getDatetimeFieldType(String dataSourceUuid);

   String getTextFieldType(String dataSourceUuid);

   String getTextFieldType(String dataSourceUuid, int textLength);
}
