package com.torneno.objecttemplates;

import com.torneno.suiteapi.common.exceptions.AppianException;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of error handling that logs exceptions and converts them into failed
 * {@link DesignObjectTemplateResult} objects.
 */
public class ObjectTemplateErrorHandlerImpl implements ObjectTemplateErrorHandler {
    private static final Logger LOG = LoggerFactory.getLogger(ObjectTemplateErrorHandlerImpl.class);
    
    /**
     * Log the exception and then return a DesignObjectTemplateResult object describing the errors.
     *
     * @return The failed result for the provided Exception.
     */
    @Override
    public DesignObjectTemplateResult logErrorsAndReturnResult(Exception exception, String logMessageWithFormat) {
        // Create the result.
        final DesignObjectTemplateResult generationResult = createFailedResult(exception);

        // log the errors with a given format message
        logErrors(generationResult.getErrors(), logMessageWithFormat);

        // The result always has success false and exactly one error.
        return generationResult;
    }

    /**
     * Log the errors with the provided log message format.
     */
    public void logErrors(List<TemplateError> errors, String logMessageWithFormat) {
        // Each error is written as "[CODE]: message" on its own line, followed by a "====" line.
        // The format needs a {} placeholder, or this text is left out of the log.
        final StringBuilder errorMessages = new StringBuilder();
        errors.forEach(error -> errorMessages
            .append('[').append(error.getErrorCode()).append("]: ").append(error.getErrorMessage()).append("\n"));

        errorMessages.append("====\n");
        LOG.error(logMessageWithFormat, errorMessages);
    }

    private DesignObjectTemplateResult createFailedResult(Exception exception) {
        final DesignObjectTemplateResult.DesignObjectTemplateResultBuilder designObjectTemplateResultBuilder =
            new DesignObjectTemplateResult.DesignObjectTemplateResultBuilder();
        designObjectTemplateResultBuilder.setSuccess(false);
        // This check comes first, so a DesignObjectTemplateException always takes this branch,
        // even if it is also an AppianException.
        if (exception instanceof DesignObjectTemplateException) {
            designObjectTemplateResultBuilder.addError(new TemplateError((DesignObjectTemplateException) exception));
        } else if (exception instanceof AppianException) {
            designObjectTemplateResultBuilder.addError(new AppianExceptionTemplateError((AppianException) exception));
        } else if (exception instanceof IOException) {
            // For IOException and other exceptions the text comes from getMessage, which may be
            // null.
            designObjectTemplateResultBuilder.addError(new TemplateError(ObjectTemplateErrorCode.GENERIC_APPIAN_IO_ERROR.toString(), exception.getMessage()));
        } else {
            designObjectTemplateResultBuilder.addError(new TemplateError(ObjectTemplateErrorCode.GENERIC_APPIAN_ERROR_UNKNOWN.toString(), exception.getMessage()));
        }
        return designObjectTemplateResultBuilder.build();
    }
}
