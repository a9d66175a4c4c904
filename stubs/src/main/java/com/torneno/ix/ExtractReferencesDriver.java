package com.torneno.ix;

import com.torneno.host.HostStore;
import com.torneno.ix.binding.AbstractBinder;
import com.torneno.services.ServiceContext;

import java.util.Collection;

/**
 * Stand-in for the host's export: the XML of a stored design object, found by its id or uuid.
 */
public class ExtractReferencesDriver {
  private final HostStore store;
  private final Collection<Type> types;

  public ExtractReferencesDriver(ServiceContext serviceContext, AbstractBinder.CacheConfig cacheConfig, Collection<Type> types) {
    this.store = serviceContext.getStore();
    this.types = types;
  }

  public String generateHaulXml(Type type, Long id, Object uuid) throws Exception {
    if (type == null || !types.contains(type)) {
      throw new IllegalArgumentException("Objects of the type " + type + " cannot be exported");
    }
    HostStore.StoredObject object = (uuid != null ? store.findObject(uuid.toString()) : store.findObject(id))
        .orElseThrow(() -> new IllegalArgumentException("There is no object with the id " + id + " and the uuid " + uuid));
    if (!type.includesObjectType(object.type)) {
      throw new IllegalArgumentException("The object [" + object.uuid + "] is a " + object.type + ", not a " + type);
    }
    return object.xml;
  }
}
