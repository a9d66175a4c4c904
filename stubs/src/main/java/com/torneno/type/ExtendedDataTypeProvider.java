package com.torneno.type;

import com.torneno.core.expr.portable.Type;
import com.torneno.host.HostStore;
import com.torneno.suiteapi.type.Datatype;

import javax.xml.namespace.QName;

/**
 * Stand-in for the host's data type lookup: the host's own types and the data types stored in the
 * host state.
 */
public class ExtendedDataTypeProvider {
  private final HostStore store;

  public ExtendedDataTypeProvider(HostStore store) {
    this.store = store;
  }

  /** The type with that qualified name, or null. */
  public Datatype getTypeByQualifiedName(QName qualifiedName) {
    boolean isHostType = Type.NAMESPACE.equals(qualifiedName.getNamespaceURI());
    boolean isStored = store.findObject(qualifiedName.toString()).filter(object -> "DATATYPE".equals(object.type)).isPresent();
    return isHostType || isStored ? new Datatype(qualifiedName) : null;
  }
}
