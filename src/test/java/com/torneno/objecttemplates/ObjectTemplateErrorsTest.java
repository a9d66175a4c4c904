/*
 * Checks how exceptions become failed results and how the tracing wrapper tags finished spans. A
 * helper passes an exception through the error handler and requires exactly one error. One test
 * compares the error code given for each kind of exception. The other checks the span tags and the
 * error counter after two traced failures.
 */
package com.torneno.objecttemplates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.torneno.objecttemplates.monitoring.ObjectTemplateTracingImpl;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.tracing.SafeTracer;

import java.io.IOException;

import org.junit.jupiter.api.Test;

/** How failures become results and trace tags. */
class ObjectTemplateErrorsTest {

  /**
   * Fails the test unless the handler returns an unsuccessful result with exactly one error, so
   * callers can read that single error directly.
   */
  private static TemplateError errorOf(Exception exception) {
    DesignObjectTemplateResult result = new ObjectTemplateErrorHandlerImpl().logErrorsAndReturnResult(exception, "Failed: {}");
    assertFalse(result.isSuccess());
    assertEquals(1, result.getErrors().size());
    return result.getErrors().get(0);
  }

  @Test
  void eachKindOfExceptionGivesItsErrorCode() {
    assertEquals("OTFX_3_001", errorOf(new DesignObjectTemplateException(ObjectTemplateErrorCode.XSL_FILE_MISSING, "no xsl"))
        .getErrorCode());
    // A host exception keeps both its own code and its own message, instead of being mapped to an
    // object template code.
    TemplateError hostError = errorOf(new AppianException("APP_42", "host says no"));
    assertEquals("APP_42", hostError.getErrorCode());
    assertEquals("host says no", hostError.getErrorMessage());
    assertEquals("OTFX_0_002", errorOf(new IOException("disk")).getErrorCode());
    assertEquals("OTFX_0_003", errorOf(new IllegalStateException("odd")).getErrorCode());
  }

  @Test
  void aFailedTaskIsTaggedWithItsOwnCodeAndAFailedResultWithAllCodes() {
    SafeTracer tracer = new SafeTracer();
    ObjectTemplateTracingImpl tracingImpl = new ObjectTemplateTracingImpl(tracer);
    ObjectTemplateTracing tracing = tracingImpl;

    // The task throws, so the fallback function supplies the value that trace returns. The span is
    // tagged with the code of the thrown exception, not with the GENERIC_ERROR code passed as an
    // argument.
    String handled = tracing.trace("RECIPE", () -> {
      throw new DesignObjectTemplateException(ObjectTemplateErrorCode.METADATA_BAD_UPDATE, "bad");
    }, ObjectTemplateErrorCode.GENERIC_ERROR, e -> "handled");
    // traceTemplateResult runs inside this second span, so the failed result's codes are tagged on
    // it. They are joined by commas in the order the errors were added.
    tracing.trace("RESULT", () -> {
      tracing.traceTemplateResult(new DesignObjectTemplateResult.DesignObjectTemplateResultBuilder().setSuccess(false)
          .addError(new TemplateError("A", "a")).addError(new TemplateError("B", "b")).build());
      return null;
    }, e -> null);

    assertEquals("handled", handled);
    assertEquals("OTFX_2_004", tracer.getFinishedSpans().get(0).getTags().get("objectTemplateErrorCodes"));
    assertEquals("RECIPE", tracer.getFinishedSpans().get(0).getTags().get("objectTemplateRecipeId"));
    assertEquals("A,B", tracer.getFinishedSpans().get(1).getTags().get("objectTemplateErrorCodes"));
    // The counter is expected to read 2.0 after the two traced failures above.
    assertEquals(2.0, tracingImpl.getErrorCounter().get());
  }
}
