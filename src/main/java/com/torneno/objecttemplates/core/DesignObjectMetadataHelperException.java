/*
 * Exception for failures in metadata helper work, carrying an error code and message like its
 * parent.
 */
package com.torneno.objecttemplates.core;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;

public class DesignObjectMetadataHelperException extends DesignObjectTemplateException {

  public DesignObjectMetadataHelperException(ObjectTemplateErrorCode errorCode, String errorMessage) {
    super(errorCode, errorMessage);
  }

  /**
   * The cause is passed to the parent between the code and the message, matching the parent's
   * three-argument constructor order.
   */
  public DesignObjectMetadataHelperException(ObjectTemplateErrorCode errorCode, String errorMessage, Exception originalError) {
    super(errorCode, originalError, errorMessage);
  }
}
