package com.galvitor.db.rowcol;

/**
 * A field name and its value, as read from a rowcol buffer (the name is null for array elements).
 */
public class KeyValuePair {
  private String key;
  private KeyValue value;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public KeyValue getValue() {
    return value;
  }

  public void setValue(KeyValue value) {
    this.value = value;
  }
}
