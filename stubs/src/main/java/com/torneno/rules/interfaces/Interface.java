package com.torneno.rules.interfaces;

/**
 * Stand-in for the host's interface object. The module names it only as a type argument.
 */
public class Interface {
}
