package com.torneno.objecttemplates;

/**
 * One error of a generation run: its code and its message.
 */
public class TemplateError {
  private final String errorCode;
  private final String errorMessage;

  public TemplateError(String errorCode, String errorMessage) {
    this.errorCode = errorCode;
    this.errorMessage = errorMessage;
  }

  /**
   * Takes the exception's error code text and its message.
   */
  public TemplateError(DesignObjectTemplateException exception) {
    this(String.valueOf(exception.getObjectTemplateErrorCode()), exception.getMessage());
  }

  public String getErrorCode() {
    return errorCode;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  @Override
  public String toString() {
    return "[" + errorCode + "]: " + errorMessage;
  }
}
