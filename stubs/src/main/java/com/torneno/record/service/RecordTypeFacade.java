package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.host.HostStore;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;

/**
 * Stand-in for the host's record type access for the current user: a record type of the host
 * state that the user may see.
 */
public class RecordTypeFacade {
  private final HostStore store;

  public RecordTypeFacade(HostStore store) {
    this.store = store;
  }

  public ReadOnlyRecordTypeDefinition getRecordTypeDefinition(String uuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return getRecordTypeByUuid_readOnly(uuid).getDefinition();
  }

  public AbstractRecordType getRecordTypeByUuid_readOnly(String uuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    return new AbstractRecordType(findVisible(store, uuid));
  }

  /**
   * The record type with that uuid; the current user must be allowed to edit its design object,
   * when there is one.
   */
  static HostStore.StoredRecordType findVisible(HostStore store, String uuid)
      throws InsufficientPrivilegesException, ObjectNotFoundException {
    HostStore.StoredRecordType recordType = store.findRecordType(uuid)
        .orElseThrow(() -> new ObjectNotFoundException("There is no record type " + uuid));
    boolean allowed = store.findObject(uuid).map(object -> store.canEdit(store.getCurrentUsername(), object)).orElse(true);
    if (!allowed) {
      throw new InsufficientPrivilegesException("The user may not see the record type " + uuid);
    }
    return recordType;
  }
}
