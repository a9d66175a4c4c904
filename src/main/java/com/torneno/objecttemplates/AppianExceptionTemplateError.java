package com.torneno.objecttemplates;

import com.torneno.suiteapi.common.exceptions.AppianException;

/**
 * A representation of an error caused by an internal AE exception.
 */
public class AppianExceptionTemplateError extends TemplateError {
    public AppianExceptionTemplateError(AppianException exception) {
        // The exception's error code becomes the code and its localized message becomes the text.
        super(exception.getErrorCode().toString(), exception.getLocalizedMessage());
    }
}
