package com.torneno.host;

import com.torneno.objecttemplates.ObjectTemplatesCoreSpringConfig;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Stand-in for the host program: it loads the host state and starts the module's Spring context
 * beside its own configuration.
 */
public final class HostMain {

  private HostMain() {
  }

  /**
   * Starts the context the host loads the module in, on the given host state.
   */
  public static AnnotationConfigApplicationContext startContext(HostStore hostStore) {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    context.getBeanFactory().registerSingleton("hostStore", hostStore);
    context.register(HostSpringConfig.class, ObjectTemplatesCoreSpringConfig.class);
    context.refresh();
    return context;
  }
}
