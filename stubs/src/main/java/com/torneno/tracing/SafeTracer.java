package com.torneno.tracing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's tracer: it keeps the spans it was given, with their tags, in memory.
 */
public class SafeTracer {
  private final ThreadLocal<Span> currentSpan = new ThreadLocal<>();
  private final List<Span> finishedSpans = Collections.synchronizedList(new ArrayList<>());

  /** Starts a span on this thread; the span started before it comes back when it ends. */
  public Span startSpan(String name) {
    Span span = new Span(name, currentSpan.get());
    currentSpan.set(span);
    return span;
  }

  public Span getCurrentSpan() {
    return currentSpan.get();
  }

  public List<Span> getFinishedSpans() {
    return finishedSpans;
  }

  /** A named span and its tags. */
  public final class Span {
    private final String name;
    private final Span parent;
    private final Map<String, String> tags = new LinkedHashMap<>();

    private Span(String name, Span parent) {
      this.name = name;
      this.parent = parent;
    }

    public String getName() {
      return name;
    }

    public Map<String, String> getTags() {
      return tags;
    }

    public void setTag(String key, String value) {
      tags.put(key, value);
    }

    public void end() {
      currentSpan.set(parent);
      finishedSpans.add(this);
    }
  }
}
