/*
 * Turns a record type's events configuration into a flat map of UUIDs and flags for templates. The
 * public method first requires a present configuration and an enabled feature toggle. It then
 * resolves two relationships: the event relationship on the base record type, and the event type
 * relationship on the event record type loaded through the facade. If either relationship is
 * missing, or the event record type cannot be read, it logs a warning and returns an empty
 * Optional. With both relationships found, the static builder copies configuration values and
 * relationship field UUIDs into an immutable map, adding the automation and comment entries only
 * when they are set.
 */
package com.torneno.objecttemplates.templaterecipehelper.targetobject;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.features.FeatureToggleClient;
import com.torneno.record.domain.ReadOnlyRecordTypeDefinition;
import com.torneno.record.recordevents.ReadOnlyRecordEventsCfg;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordTypeFacade;
import com.google.common.collect.ImmutableMap;

import io.micrometer.core.instrument.util.StringUtils;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordEventsCfgTemplateInfoResolver {

  private final RecordTypeFacade recordTypeFacade;
  private final FeatureToggleClient featureToggleClient;
  private static final Logger LOG = LoggerFactory.getLogger(RecordEventsCfgTemplateInfoResolver.class);

  public RecordEventsCfgTemplateInfoResolver(RecordTypeFacade recordTypeFacade, FeatureToggleClient featureToggleClient) {
    this.recordTypeFacade = recordTypeFacade;
    this.featureToggleClient = featureToggleClient;
  }
  /**
   * Return a map that represent required RecordEventCfg info. The map structure looks like:
   * {
   *   baseRecordTypeUuid: String
   *   eventRecordTypeUuid: String
   *   eventTypeRecordTypeUuid: String
   *   eventRelationshipUuid: String
   *   eventTypeRelationshipUuid: String
   *   timestampFieldUuid: String
   *   automationTypeFieldUuid: String
   *   userFieldUuid: String
   *   eventTypeFieldUuid: String
   * }
   * @param recordTypeDefinition Used to get related eventsCfg object.
   * @return Optional map representing required EventCfg info.
   */
  public Optional<Map<String, Object>> getRecordEventsCfgTemplateInfo(ReadOnlyRecordTypeDefinition recordTypeDefinition) {
    // A null configuration short-circuits before the toggle is queried, so record types without
    // events never reach the toggle client.
    ReadOnlyRecordEventsCfg eventsCfg = recordTypeDefinition.getRecordEventsCfgReadOnly();
    if (eventsCfg != null && featureToggleClient.isFeatureEnabled("ae.guided-exploration.record-events")) {
      ReadOnlyRecordRelationship eventRelationship = recordTypeDefinition.getRecordRelationship(eventsCfg.getEventRelationshipUuid());
      if (eventRelationship == null) {
        LOG.warn("Event Relationship for Record Type with uuid='{}' is missing. EventsCfg will not be included", recordTypeDefinition.getUuid());
        return Optional.empty();
      }
      // Stays null when the event record type cannot be loaded, so the single null check below
      // covers both a missing relationship and an unreadable event type.
      ReadOnlyRecordRelationship eventTypeRelationship = null;
      try {
        // Loading the event record type may fail for lack of privileges or because it does not
        // exist; both exceptions are logged and swallowed.
        ReadOnlyRecordTypeDefinition eventRecordTypeDefinition = this.recordTypeFacade.getRecordTypeDefinition(eventsCfg.getEventRecordTypeUuid());
        eventTypeRelationship = eventRecordTypeDefinition.getRecordRelationship(eventsCfg.getEventTypeRelationshipUuid());
      } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
        LOG.warn("Record Type with uuid='{}' used as an Event Relationship cannot be resolved. EventsCfg will not be included",
            eventsCfg.getEventRecordTypeUuid(), e);
      }
      // After a caught load failure the else branch also runs, so that case logs two warnings: the
      // load failure and the missing event type relationship.
      if (eventTypeRelationship != null) {
        return getOptionalRecordEventsCfgMap(eventsCfg, eventRelationship, eventTypeRelationship, this.featureToggleClient);
      } else {
        LOG.warn("Event Type Relationship for Record Type with uuid='{}' is missing. EventsCfg will not be included",
            recordTypeDefinition.getUuid());
        return Optional.empty();
      }
    } else {
      return Optional.empty();
    }
  }

  /**
   * Keys of the map returned by getRecordEventsCfgTemplateInfo. Besides the keys listed in the
   * method comment above, a returned map always carries the four relationship source and target
   * field keys and the common events flag, and may carry the two comment keys. The event type
   * record type key is package-private, unlike the rest.
   */
  public static final String KEY_BASE_RECORD_TYPE_UUID = "baseRecordTypeUuid";
  public static final String KEY_EVENT_RECORD_TYPE_UUID = "eventRecordTypeUuid";
  static final String KEY_EVENT_TYPE_RECORD_TYPE_UUID = "eventTypeRecordTypeUuid";
  public static final String KEY_EVENT_RELATIONSHIP_UUID = "eventRelationshipUuid";
  public static final String KEY_EVENT_TYPE_RELATIONSHIP_UUID = "eventTypeRelationshipUuid";
  public static final String KEY_TIMESTAMP_FIELD_UUID = "timestampFieldUuid";
  public static final String KEY_AUTOMATION_TYPE_FIELD_UUID = "automationTypeFieldUuid";
  public static final String KEY_COMMENT_TYPE_FIELD_UUID = "eventCommentFieldUuid";
  public static final String KEY_COMMENT_EVENT_TYPE_FIELD_ID = "commentEventTypeId";
  public static final String KEY_USER_FIELD_UUID = "userFieldUuid";
  public static final String KEY_EVENT_TYPE_FIELD_UUID = "eventTypeFieldUuid";
  public static final String KEY_EVENT_RELATIONSHIP_SOURCE_FIELD_UUID = "eventRelationshipSourceFieldUuid";
  public static final String KEY_EVENT_RELATIONSHIP_TARGET_FIELD_UUID = "eventRelationshipTargetFieldUuid";
  public static final String KEY_EVENT_TYPE_RELATIONSHIP_SOURCE_FIELD_UUID = "eventTypeRelationshipSourceFieldUuid";
  public static final String KEY_EVENT_TYPE_RELATIONSHIP_TARGET_FIELD_UUID = "eventTypeRelationshipTargetFieldUuid";
  public static final String KEY_GENERATE_COMMON_EVENTS = "generateCommonEvents";
  /**
   * Feature toggle that must be on for the comment keys to be added.
   */
  public static final String RECORD_EVENTS_COLLABORATION_TOGGLE = "ae.records-powered-ui.event-collaboration";
  /**
   * Both relationships must be non-null, which the caller checks first. The toggle client is
   * passed in as a parameter because a static method cannot read the instance field.
   */
  private static Optional<Map<String, Object>> getOptionalRecordEventsCfgMap(
      ReadOnlyRecordEventsCfg eventsCfg, ReadOnlyRecordRelationship eventRelationship, ReadOnlyRecordRelationship eventTypeRelationship, FeatureToggleClient featureToggleClient) {
    // Guava's ImmutableMap builder rejects null values, so every getter used in this chain must
    // return non-null or put throws NullPointerException. The keys are all distinct, which build
    // also requires.
    ImmutableMap.Builder<String, Object> mapBuilder = ImmutableMap.<String, Object>builder()
      .put(KEY_BASE_RECORD_TYPE_UUID, eventsCfg.getBaseRecordTypeUuid())
      .put(KEY_EVENT_RECORD_TYPE_UUID, eventsCfg.getEventRecordTypeUuid())
      .put(KEY_EVENT_TYPE_RECORD_TYPE_UUID, eventsCfg.getEventTypeRecordTypeUuid())
      .put(KEY_EVENT_RELATIONSHIP_UUID, eventsCfg.getEventRelationshipUuid())
      .put(KEY_EVENT_TYPE_RELATIONSHIP_UUID, eventsCfg.getEventTypeRelationshipUuid())
      .put(KEY_TIMESTAMP_FIELD_UUID, eventsCfg.getEventTimestampFieldUuid())
      .put(KEY_USER_FIELD_UUID, eventsCfg.getEventUserFieldUuid())
      .put(KEY_EVENT_TYPE_FIELD_UUID, eventsCfg.getEventTypeValueFieldUuid())
      .put(KEY_EVENT_RELATIONSHIP_SOURCE_FIELD_UUID, eventRelationship.getSourceRecordTypeFieldUuid())
      .put(KEY_EVENT_RELATIONSHIP_TARGET_FIELD_UUID, eventRelationship.getTargetRecordTypeFieldUuid())
      .put(KEY_EVENT_TYPE_RELATIONSHIP_SOURCE_FIELD_UUID, eventTypeRelationship.getSourceRecordTypeFieldUuid())
      .put(KEY_EVENT_TYPE_RELATIONSHIP_TARGET_FIELD_UUID, eventTypeRelationship.getTargetRecordTypeFieldUuid())
      .put(KEY_GENERATE_COMMON_EVENTS, eventsCfg.getGenerateCommonEvents());
    String automationIdentifierFieldUuid = eventsCfg.getEventAutomationIdentifierFieldUuid();
    // A null, empty or whitespace-only automation field UUID leaves the key out of the map
    // entirely rather than mapping it to a blank value.
    if (StringUtils.isNotBlank(automationIdentifierFieldUuid)) {
      mapBuilder.put(KEY_AUTOMATION_TYPE_FIELD_UUID, automationIdentifierFieldUuid);
    }

    String eventCommentFieldUuid = eventsCfg.getEventCommentFieldUuid();
    Integer commentEventTypeId = eventsCfg.getCommentEventTypeId();
    // if incomplete comment config, do not include these at all
    boolean hasCommentBehavior = featureToggleClient.isFeatureEnabled(RECORD_EVENTS_COLLABORATION_TOGGLE)
      && StringUtils.isNotBlank(eventCommentFieldUuid)
      && Optional.ofNullable(commentEventTypeId).orElse(0) != 0;
    if (hasCommentBehavior) {
      mapBuilder.put(KEY_COMMENT_TYPE_FIELD_UUID, eventsCfg.getEventCommentFieldUuid());
      mapBuilder.put(KEY_COMMENT_EVENT_TYPE_FIELD_ID, eventsCfg.getCommentEventTypeId());
    }

    // This helper never returns an empty Optional; emptiness is decided only by the caller's
    // checks.
    return Optional.of(mapBuilder.build());
  }
}
