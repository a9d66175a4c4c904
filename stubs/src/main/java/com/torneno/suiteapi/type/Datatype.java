package com.torneno.suiteapi.type;

import javax.xml.namespace.QName;

/**
 * Stand-in for the host's data type: its qualified name.
 */
public class Datatype {
  private final QName qualifiedName;

  public Datatype(QName qualifiedName) {
    this.qualifiedName = qualifiedName;
  }

  public String getName() {
    return qualifiedName.getLocalPart();
  }

  public String getNamespace() {
    return qualifiedName.getNamespaceURI();
  }
}
