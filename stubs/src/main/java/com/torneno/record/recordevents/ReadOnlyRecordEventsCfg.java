package com.torneno.record.recordevents;

import java.util.Map;

/**
 * Stand-in for the host's events configuration of a record type, read from the host state.
 */
public class ReadOnlyRecordEventsCfg {
  private final Map<String, Object> cfg;

  public ReadOnlyRecordEventsCfg(Map<String, Object> cfg) {
    this.cfg = cfg;
  }

  private String text(String key) {
    Object value = cfg.get(key);
    return value == null ? null : value.toString();
  }

  public String getBaseRecordTypeUuid() {
    return text("baseRecordTypeUuid");
  }

  public String getEventRecordTypeUuid() {
    return text("eventRecordTypeUuid");
  }

  public String getEventTypeRecordTypeUuid() {
    return text("eventTypeRecordTypeUuid");
  }

  public String getEventRelationshipUuid() {
    return text("eventRelationshipUuid");
  }

  public String getEventTypeRelationshipUuid() {
    return text("eventTypeRelationshipUuid");
  }

  public String getSubscriberRelationshipUuid() {
    return text("subscriberRelationshipUuid");
  }

  public String getEventTimestampFieldUuid() {
    return text("eventTimestampFieldUuid");
  }

  public String getEventUserFieldUuid() {
    return text("eventUserFieldUuid");
  }

  public String getEventTypeValueFieldUuid() {
    return text("eventTypeValueFieldUuid");
  }

  public String getEventAutomationIdentifierFieldUuid() {
    return text("eventAutomationIdentifierFieldUuid");
  }

  public String getEventCommentFieldUuid() {
    return text("eventCommentFieldUuid");
  }

  public Integer getCommentEventTypeId() {
    Object value = cfg.get("commentEventTypeId");
    return value instanceof Number ? ((Number) value).intValue() : null;
  }

  public Boolean getGenerateCommonEvents() {
    return Boolean.TRUE.equals(cfg.get("generateCommonEvents"));
  }
}
