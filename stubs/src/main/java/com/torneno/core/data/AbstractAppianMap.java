package com.torneno.core.data;

import java.util.LinkedHashMap;

/**
 * Stand-in for the host's base of expression maps: entries keyed by name, in insertion order.
 */
public abstract class AbstractAppianMap<V> extends LinkedHashMap<String, V> {
}
