package com.torneno.record.relatedrecords;

import com.torneno.host.HostStore;

/**
 * Stand-in for the host's read-only record relationship, read from the host state.
 */
public class ReadOnlyRecordRelationship {
  private final HostStore.StoredRelationship relationship;

  public ReadOnlyRecordRelationship(HostStore.StoredRelationship relationship) {
    this.relationship = relationship;
  }

  public String getUuid() {
    return relationship.uuid;
  }

  public String getRelationshipName() {
    return relationship.relationshipName;
  }

  public RelationshipType getRelationshipType() {
    return RelationshipType.valueOf(relationship.relationshipType);
  }

  public String getSourceRecordTypeFieldUuid() {
    return relationship.sourceRecordTypeFieldUuid;
  }

  public String getTargetRecordTypeUuid() {
    return relationship.targetRecordTypeUuid;
  }

  public String getTargetRecordTypeFieldUuid() {
    return relationship.targetRecordTypeFieldUuid;
  }

  public UpdateBehavior getUpdateBehavior() {
    return relationship.updateBehavior == null ? UpdateBehavior.NONE : UpdateBehavior.valueOf(relationship.updateBehavior);
  }
}
