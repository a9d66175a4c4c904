package com.torneno.process.design;

import com.torneno.host.HostStore;
import com.torneno.suiteapi.process.ProcessModelFolder;

/**
 * Stand-in for the host's process design service: the process model folders of the host state.
 */
public class ExtendedProcessDesignService {
  private final HostStore store;

  public ExtendedProcessDesignService(HostStore store) {
    this.store = store;
  }

  public ProcessModelFolder getFolder(String uuid) throws Exception {
    return store.findObject(uuid).filter(object -> "PROCESS_MODEL_FOLDER".equals(object.type))
        .map(object -> new ProcessModelFolder(object.uuid, object.name))
        .orElseThrow(() -> new IllegalArgumentException("There is no process model folder " + uuid));
  }
}
