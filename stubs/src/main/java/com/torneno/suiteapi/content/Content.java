package com.torneno.suiteapi.content;

/**
 * Stand-in for the host's content item (document, folder or rule). The module names it only as a type argument.
 */
public class Content {
}
