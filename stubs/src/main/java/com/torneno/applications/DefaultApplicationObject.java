package com.torneno.applications;

/**
 * Stand-in for one of the host's application default objects: its key and the object's uuid.
 */
public class DefaultApplicationObject {
  private final String objectKey;
  private final String objectUuid;

  public DefaultApplicationObject(String objectKey, String objectUuid) {
    this.objectKey = objectKey;
    this.objectUuid = objectUuid;
  }

  public String getObjectKey() {
    return objectKey;
  }

  public String getObjectUuid() {
    return objectUuid;
  }
}
