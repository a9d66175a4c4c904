/*
 * Adapts the generic service error tracer to object-template work. Each trace overload runs the
 * wrapped call through the base class's trace and passes it a handler for failures. That handler
 * tags the span with an error code and then passes the exception to the caller's handler. The code
 * comes from the exception when it is a DesignObjectTemplateException, otherwise from the default
 * code. traceTemplateResult does the same tagging for a result that failed without throwing, and
 * also increments the error counter.
 */
package com.torneno.objecttemplates.monitoring;

import com.torneno.objecttemplates.DesignObjectTemplateException;
import com.torneno.objecttemplates.DesignObjectTemplateResult;
import com.torneno.objecttemplates.ObjectTemplateErrorCode;
import com.torneno.objecttemplates.ObjectTemplateTracing;
import com.torneno.objecttemplates.TemplateError;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;
import com.torneno.tracing.common.GenericServiceErrorTracer;
import com.google.common.annotations.VisibleForTesting;

import io.prometheus.client.Counter;

import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Implements {@link com.torneno.objecttemplates.ObjectTemplateTracing}.
 */
public class ObjectTemplateTracingImpl extends GenericServiceErrorTracer implements ObjectTemplateTracing {

  private static final String SUBSYSTEM = "object_templates";
  private static final String SPAN_NAME = "ObjectTemplateTracing";
  private static final String ERROR_NAME = "object_template_error";
  private static final String ERROR_HELP = "Counter for when there are errors for Object Template";

  /**
   * Supplies the metric subsystem, name and help text to the base class, whereas the test
   * constructor below injects a ready-made Counter.
   */
  public ObjectTemplateTracingImpl(SafeTracer safeTracer) {
    super(safeTracer, AllowedStringTags.objectTemplateRecipeId, SUBSYSTEM, SPAN_NAME, ERROR_NAME, ERROR_HELP);
  }

  @VisibleForTesting
  public ObjectTemplateTracingImpl(SafeTracer tracer, Counter errorCounter) {
    super(tracer, AllowedStringTags.objectTemplateRecipeId, SPAN_NAME, errorCounter);
  }

  @Override
  public <T> T trace(String templateRecipeId, ObjectTemplateErrorSupplier<T> toWrap, Function<Exception, T> onError) {
    // Uses GENERIC_ERROR as the code for any exception that does not carry its own.
    return trace(templateRecipeId, toWrap, ObjectTemplateErrorCode.GENERIC_ERROR, onError);
  }

  @Override
  public <T> T trace(String templateRecipeId, ObjectTemplateErrorSupplier<T> toWrap,
                     ObjectTemplateErrorCode defaultErrorCode, Function<Exception, T> onError) {
    // The supplier and handler are cast to the base class's raw types, so the result comes back as
    // Object and is cast to T unchecked.
    return (T)trace(templateRecipeId, (GenericServiceErrorTracer.ThrowingSupplier) toWrap::get,
        (Function<Exception, Object>) e -> {
      String errorCode = defaultErrorCode.toString();
      // An exception of this type overrides the default with its own code; any other exception
      // keeps defaultErrorCode.
      if (e instanceof DesignObjectTemplateException) {
        errorCode = ((DesignObjectTemplateException) e).getObjectTemplateErrorCode().toString();
      }
      // The tag is set before onError runs, so the code is recorded even if the handler throws.
      setTag(AllowedStringTags.objectTemplateErrorCodes, errorCode);
      return onError.apply(e);
    });
  }

  @Override
  public void trace(String templateRecipeId, ObjectTemplateErrorRunnable<DesignObjectTemplateException> toWrap,
                    ObjectTemplateErrorCode defaultErrorCode, ObjectTemplateErrorConsumer<DesignObjectTemplateException> onError)
                    throws DesignObjectTemplateException {
    // Same handling as the supplier overload, but nothing is returned; the consumer may rethrow,
    // hence the declared exception.
    trace(templateRecipeId, (GenericServiceErrorTracer.ThrowingRunnable) toWrap::run,
        (GenericServiceErrorTracer.ThrowingConsumer) given -> {
      Exception e = (Exception) given;
      String errorCode = defaultErrorCode.toString();
      if (e instanceof DesignObjectTemplateException) {
        errorCode = ((DesignObjectTemplateException) e).getObjectTemplateErrorCode().toString();
      }
      setTag(AllowedStringTags.objectTemplateErrorCodes, errorCode);
      ((ObjectTemplateErrorConsumer) onError).accept(e);
    });
  }

  @Override
  public void traceTemplateResult(DesignObjectTemplateResult templateResult) {
    // A null or successful result records nothing.
    if (templateResult != null && !templateResult.isSuccess()) {
      incrementErrorCounter();
      // Two errors with codes A and B give the tag "A,B"; an empty error list gives an empty
      // string.
      String errorCodes = templateResult.getErrors().stream().map(TemplateError::getErrorCode).collect(Collectors.joining(","));
      setTag(AllowedStringTags.objectTemplateErrorCodes, errorCodes);
    }
  }

}
