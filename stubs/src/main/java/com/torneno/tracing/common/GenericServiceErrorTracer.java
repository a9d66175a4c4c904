package com.torneno.tracing.common;

import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.allow.AllowedStringTags;

import java.util.function.Function;

import io.prometheus.client.Counter;

/**
 * Stand-in for the host's base tracer of a service: each task runs in a span tagged with its id;
 * a failing task counts in the error counter and is handed to the caller's error handler.
 */
public class GenericServiceErrorTracer {
  private final SafeTracer tracer;
  private final AllowedStringTags idTag;
  private final String spanName;
  private final Counter errorCounter;

  public GenericServiceErrorTracer(SafeTracer tracer, AllowedStringTags idTag, String subsystem, String spanName,
      String errorName, String errorHelp) {
    this(tracer, idTag, spanName, Counter.build().subsystem(subsystem).name(errorName).help(errorHelp).create());
  }

  public GenericServiceErrorTracer(SafeTracer tracer, AllowedStringTags idTag, String spanName, Counter errorCounter) {
    this.tracer = tracer;
    this.idTag = idTag;
    this.spanName = spanName;
    this.errorCounter = errorCounter;
  }

  public <T> T trace(String id, ThrowingSupplier<T> task, Function<Exception, T> onError) {
    SafeTracer.Span span = start(id);
    try {
      return task.get();
    } catch (Exception e) {
      incrementErrorCounter();
      return onError.apply(e);
    } finally {
      span.end();
    }
  }

  /**
   * Whatever the error handler throws reaches the caller unchanged.
   */
  public void trace(String id, ThrowingRunnable task, ThrowingConsumer<Exception> onError) {
    SafeTracer.Span span = start(id);
    try {
      task.run();
    } catch (Exception e) {
      incrementErrorCounter();
      try {
        onError.accept(e);
      } catch (Exception rethrown) {
        throw GenericServiceErrorTracer.<RuntimeException>sneakyThrow(rethrown);
      }
    } finally {
      span.end();
    }
  }

  public void setTag(AllowedStringTags tag, String value) {
    SafeTracer.Span span = tracer.getCurrentSpan();
    if (span != null) {
      span.setTag(tag.name(), value);
    }
  }

  public void incrementErrorCounter() {
    errorCounter.inc();
  }

  public Counter getErrorCounter() {
    return errorCounter;
  }

  private SafeTracer.Span start(String id) {
    SafeTracer.Span span = tracer.startSpan(spanName);
    span.setTag(idTag.name(), id);
    return span;
  }

  @SuppressWarnings("unchecked")
  private static <E extends Exception> E sneakyThrow(Exception e) throws E {
    throw (E) e;
  }

  /** A task that returns a value and may throw. */
  @FunctionalInterface
  public interface ThrowingSupplier<T> {
    T get() throws Exception;
  }

  /** A task that may throw. */
  @FunctionalInterface
  public interface ThrowingRunnable {
    void run() throws Exception;
  }

  /** An error handler that may throw. */
  @FunctionalInterface
  public interface ThrowingConsumer<T> {
    void accept(T value) throws Exception;
  }
}
