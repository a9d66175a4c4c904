package com.torneno.objecttemplates.datatype;

import com.torneno.objecttemplates.core.DesignObjectMetadataHelperException;
import com.torneno.objecttemplates.data.DatatypeField;
import com.torneno.record.domain.RecordTypeDefinition;

import java.util.Collection;
import java.util.Map;

public interface RecordTypeAnalyzer<I> {

  public String RECORD_SOURCE_FIELDS_KEY = "recordSourceFields";
  public String DATA_STORE_SOURCE_UUID_KEY = "dataStoreSourceUuid";
  public String TABLE_NAME_KEY = "tableName";
  public String SCHEMA_LOCATIONS_KEY = "schemaLocations";
  public String TYPE_NAMESPACE_KEY = "typeNamespace";
  public String DATATYPE_NAMESPACE = "urn:com:appian:types";
  public String PK_GENERATED_CONSTRAINT = "@Id @GeneratedValue";
  public String GENERATED_CONSTRAINT = "@GeneratedValue";
  public String PK_CONSTRAINT = "@Id";
  public String COLUMN_CLOSE_BRACKET = ")";

  /**
   * Analyzes the fields of a record type
   * @param datatypeName The identifier used for the generated datatype
   * @param recordType The record type to be analyzed for Datatype Fields
   * @param metaDataMap Template metadata, which may be updated by the analyzer
   * @return Collection of DatatypeField
   */
  public Collection<DatatypeField> analyzeRecordType(I datatypeName, RecordTypeDefinition recordType, Map<String, Object> metaDataMap)
      throws DesignObjectMetadataHelperException;

}
