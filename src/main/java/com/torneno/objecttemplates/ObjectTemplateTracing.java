package com.torneno.objecttemplates;

import java.util.function.Function;

/**
 * Runs workflow steps under a named trace. When a step fails, the given handler decides the
 * outcome.
 */
public interface ObjectTemplateTracing {
  /**
   * Performs a task and tracks the result
   *
   * @param <T>          Supplies and is the return value of the task
   * @param traceName    The metric to record the execution details
   * @param task         The operation to perform
   * @param errorHandler Handle an exception thrown by the operation
   * @return The result of the operation
   */
  <T> T trace(String traceName,
              ObjectTemplateErrorSupplier<T> task,
              Function<Exception, T> errorHandler);

  /**
   * Performs a task and tracks the result
   *
   * @param <T>             Supplies and is the return value of the task
   * @param traceName       The metric to record the execution details
   * @param task            The operation to perform
   * @param errorCode       The error code associated with a failure of the operation
   * @param errorHandler    Handle an exception thrown by the operation
   * @return The result of the operation
   */
  <T> T trace(String traceName,
              ObjectTemplateErrorSupplier<T> task,
              ObjectTemplateErrorCode errorCode,
              Function<Exception, T> errorHandler);

  /**
   * Performs a task and tracks the result
   *
   * @param traceName       The metric to record the execution details
   * @param task            The operation to perform
   * @param errorCode       The error code associated with a failure of the operation
   * @param errorHandler    Handle an exception thrown by the operation
   * @throws DesignObjectTemplateException If an exception occurs during the execution
   */
  void trace(String traceName,
             ObjectTemplateErrorRunnable<DesignObjectTemplateException> task,
             ObjectTemplateErrorCode errorCode,
             ObjectTemplateErrorConsumer<DesignObjectTemplateException> errorHandler)
          throws DesignObjectTemplateException;

  /**
   * Parses and traces the {@link DesignObjectTemplateResult} for logging purposes
   *
   * @param designObjectTemplateResult Result of generating an application from a template recipe object
   */
  void traceTemplateResult(DesignObjectTemplateResult designObjectTemplateResult);

  /**
   * Represents {@link java.util.function.Supplier} but with an exception clause
   */
  @FunctionalInterface
  interface ObjectTemplateErrorSupplier<T> {
    /**
     * May throw any checked exception. The trace methods pass it to the error handler instead of
     * letting it propagate directly.
     */
    T get() throws Exception;
  }

  /**
   * Represents {@link java.lang.Runnable} but with an exception clause
   */
  @FunctionalInterface
  interface ObjectTemplateErrorRunnable<E extends Exception> {
    /**
     * Typed so a void step can throw DesignObjectTemplateException without wrapping it.
     */
    void run() throws E;
  }

  /**
   * Represents {@link java.util.function.Consumer} but with an exception clause
   */
  @FunctionalInterface
  interface ObjectTemplateErrorConsumer<E extends Exception> {
    /**
     * Receives whatever exception the step threw and may rethrow it as E. This is how the void
     * trace variant surfaces failures as DesignObjectTemplateException.
     */
    void accept(Exception e) throws E;
  }
}
