package com.torneno.suiteapi.type;

/**
 * Stand-in for the host's type service. The module only hands it to the designer views of data
 * types, which read what they need from their typed values.
 */
public class TypeService {
}
