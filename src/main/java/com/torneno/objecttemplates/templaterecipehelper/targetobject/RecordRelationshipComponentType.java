/*
 * Chooses the input component for picking a related record from how many records the target record
 * type holds. The relationship overload resolves the target record type through the facade and
 * falls back to PICKER if that type is unreadable or missing. The record type overload runs a
 * count query and feeds the total into the threshold check, which tries RADIO, then DROPDOWN, then
 * PICKER.
 */
package com.torneno.objecttemplates.templaterecipehelper.targetobject;

import com.torneno.common.query.Query;
import com.torneno.common.query.TypedValueQuery;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.record.relatedrecords.ReadOnlyRecordRelationship;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeFacade;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;

import org.apache.log4j.Logger;

public enum RecordRelationshipComponentType {
  RADIO(3),
  DROPDOWN(29),
  PICKER(-1);

  private static final Logger LOG = Logger.getLogger(RecordRelationshipComponentType.class);

  /**
   * Inclusive upper bound on the record count for which the component is chosen.
   */
  private final int maxRows;

  RecordRelationshipComponentType(int maxRows) {
    this.maxRows = maxRows;
  }

  /**
   * The dropdown and radio buttons have a limit to the number of records they can support. If the number of records exceeds this limit, the picker will be used.
   * @param rowCount the count of records related via the relationship field
   * @return the type of the component based on the record count.
   */
  static RecordRelationshipComponentType getTypeForNumberOfRows(int rowCount) {
    // Thresholds are inclusive and checked smallest first: a count of 3 gives RADIO, 4 through 29
    // give DROPDOWN, and 30 gives PICKER. Zero or negative counts fall to RADIO.
    if (rowCount <= RADIO.maxRows) {
      return RADIO;
    }
    if (rowCount <= DROPDOWN.maxRows) {
      return DROPDOWN;
    }
    return PICKER;
  }

  public static RecordRelationshipComponentType getRelatedRecordComponentType(ReadOnlyRecordRelationship manyToOneRelationship,
                                                                              RecordTypeFacade recordTypeFacade,
                                                                              RecordDataReadService recordDataReadService) {
    try {
      final AbstractRecordType targetRecordType = recordTypeFacade.getRecordTypeByUuid_readOnly(manyToOneRelationship.getTargetRecordTypeUuid());
      return getRelatedRecordComponentType(targetRecordType, recordDataReadService);
    } catch (InsufficientPrivilegesException | ObjectNotFoundException e) {
      LOG.debug("Could not get component type for relationship %s. Defaulting to Picker".formatted(manyToOneRelationship.getUuid()), e);
    }
    // Reached only when the lookup threw, since the try block returns otherwise.
    return PICKER;
  }

  public static RecordRelationshipComponentType getRelatedRecordComponentType(AbstractRecordType targetRecordType,
      RecordDataReadService recordDataReadService) {

    // Only the identifier field is selected because just the total count is read from the result,
    // not the row values.
    final Query<TypedValue> query = TypedValueQuery.builder()
          .select(targetRecordType.getIdentifierFieldUuid()).build();
      final DataSubset<TypedValue, TypedValue> targetRecordData =
        recordDataReadService.queryRecords(targetRecordType, query);

      final int totalCount = targetRecordData.getTotalCount();
    return getTypeForNumberOfRows(totalCount);
  }
}
