package com.torneno.objecttemplates;

import java.util.List;

/**
 * Utility for processing errors thrown in {@link DesignObjectTemplateService} into logs.
 */
public interface ObjectTemplateErrorHandler {
  /**
   * Process a thrown exception by logging and returning a {@link DesignObjectTemplateResult}.
   *
   * @param exception The exception thrown during the failed generation
   * @param logMessageWithFormat The log message, with a {} placeholder for the errors
   * @return A {@link DesignObjectTemplateResult} that represents a failed deploy
   */
  DesignObjectTemplateResult logErrorsAndReturnResult(Exception exception, String logMessageWithFormat);

  /**
   * See {@link ObjectTemplateErrorHandler#logErrorsAndReturnResult(Exception, String)}
   *
   * <p>
   * Logs errors that came back from a generation that did not hard-fail.
   */
  void logErrors(List<TemplateError> errors, String logMessageWithFormat);
}
