package com.torneno.record.service;

import com.torneno.common.query.Query;
import com.torneno.record.domain.AbstractRecordType;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.type.TypedValue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stand-in for the host's record data queries: the records of a record type in the host state
 * that the query's criteria match, each with the selected field.
 */
public class RecordDataReadService {

  public DataSubset<TypedValue, TypedValue> queryRecords(AbstractRecordType recordType, Query<TypedValue> query) {
    List<Map<String, Object>> matched = recordType.getRecords().stream()
        .filter(record -> query.getCriteria() == null || query.getCriteria().matches(record))
        .collect(Collectors.toList());
    List<TypedValue> selected = matched.stream()
        .map(record -> new TypedValue(null, record.get(String.valueOf(query.getSelection()))))
        .collect(Collectors.toList());
    return new DataSubset<>(selected, matched.size());
  }
}
