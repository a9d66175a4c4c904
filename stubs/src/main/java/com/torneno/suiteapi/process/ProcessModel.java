package com.torneno.suiteapi.process;

/**
 * Stand-in for the host's process model. The module names it only as a type argument.
 */
public class ProcessModel {
}
