package com.torneno.core.expr;

import java.io.Serializable;
import java.util.Objects;

/**
 * Stand-in for the host's function identifier: a domain and a name.
 */
public final class Id implements Serializable {
  private final Domain domain;
  private final String name;

  public Id(Domain domain, String name) {
    this.domain = domain;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Id && ((Id) o).domain == domain && ((Id) o).name.equals(name);
  }

  @Override
  public int hashCode() {
    return Objects.hash(domain, name);
  }

  @Override
  public String toString() {
    return domain.name().toLowerCase() + "!" + name;
  }
}
