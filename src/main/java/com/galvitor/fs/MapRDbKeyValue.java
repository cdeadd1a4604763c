package com.galvitor.fs;

import java.util.Map;

/**
 * One row handed out by a MapRDbResultScanner: its key and either the value of the table's
 * default column (getValue) or every column of the row by name (getValueMap).
 */
public class MapRDbKeyValue {
  private final boolean defaultColumn;
  private byte[] key;
  private byte[] value;
  private Map<String, byte[]> valueMap;

  /**
   * @param defaultColumn true when only the default column's value is wanted
   */
  public MapRDbKeyValue(boolean defaultColumn) {
    this.defaultColumn = defaultColumn;
  }

  MapRDbKeyValue(boolean defaultColumn, byte[] key, byte[] value, Map<String, byte[]> valueMap) {
    this(defaultColumn);
    this.key = key;
    this.value = value;
    this.valueMap = defaultColumn ? null : valueMap;
  }

  public byte[] getKey() {
    return key;
  }

  /** The default column's value; null when the row has none. */
  public byte[] getValue() {
    return value;
  }

  /** Every column of the row; null when only the default column was asked for. */
  public Map<String, byte[]> getValueMap() {
    return valueMap;
  }
}
