package com.torneno.record.sources.urn;

/**
 * Stand-in for the host's name of a source table: its data source and table.
 */
public class SourceTableUrn {
  private final String sourceSystemKey;
  private final String tableName;

  public SourceTableUrn(String sourceSystemKey, String tableName) {
    this.sourceSystemKey = sourceSystemKey;
    this.tableName = tableName;
  }

  public String getSourceSystemKey() {
    return sourceSystemKey;
  }

  public String getTableName() {
    return tableName;
  }
}
