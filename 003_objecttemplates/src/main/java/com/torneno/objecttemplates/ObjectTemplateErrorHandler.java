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
   * @param asUsername The username that kicked off generation
   * @return A {@link DesignObjectTemplateResult} that represents a failed deploy
   */
  DesignObjectTemplateResult logErrorsAndReturnResult(Exception exception, String asUsername);

  /**
   * See {@link ObjectTemplateErrorHandler#logErrorsAndReturnResult(Exception, String)}
   *
   * <p>
   * Logs errors that came back from a generation that did not hard-fail.
   */
  void logErrors(List<TemplateError> errors, String asUsername);
}
