package com.torneno.record.service;

import com.torneno.common.query.Query;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;

/**
 * Stand-in for the host's record data queries: a query selects a field of every record of a record
 * type in the host state, and its result counts them.
 */
public class RecordDataReadService {

  public DataSubset<TypedValue, TypedValue> queryRecords(AbstractRecordType recordType, Query<TypedValue> query) {
    return new DataSubset<>(recordType.getRecords().size());
  }
}
