package com.torneno.type.cdt;

/**
 * Stand-in for the host's designer view of a foreign key: the column it refers to.
 */
public class DesignerDtoRdbmsForeignKey {
  private final String columnName;

  public DesignerDtoRdbmsForeignKey(String columnName) {
    this.columnName = columnName;
  }

  public String getColumnName() {
    return columnName;
  }
}
