package com.torneno.sites;

/**
 * Stand-in for the host's site. The module names it only as a type argument.
 */
public class Site {
}
