package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.host.HostStore;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.domain.RecordType;

/**
 * Stand-in for the host's record type service, on the host state.
 */
public class RecordTypeService {
  private final HostStore store;

  public RecordTypeService(HostStore store) {
    this.store = store;
  }

  public RecordType get(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    HostStore.StoredRecordType recordType = RecordTypeFacade.findVisible(store, uuid);
    return new RecordType(recordType, store.findObject(uuid).map(object -> object.id).orElse(null));
  }

  public AbstractRecordType getByUuid_readOnly(String uuid) throws InsufficientPrivilegesException, ObjectNotFoundException {
    return new AbstractRecordType(RecordTypeFacade.findVisible(store, uuid));
  }
}
