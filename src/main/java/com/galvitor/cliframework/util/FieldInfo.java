package com.galvitor.cliframework.util;

/**
 * A field that list filters can name: its id (the number of the field enum), its short and
 * long names in filter expressions, the type of its values (String, Integer, Long or Boolean)
 * and the sort key of lists sorted on it, if any.
 */
public class FieldInfo {
  private final int fieldId;
  private final String shortName;
  private final String longName;
  private final Class<?> type;
  private final Object sortKey;

  public FieldInfo(int fieldId, String shortName, String longName, Class<?> type) {
    this(fieldId, shortName, longName, type, null);
  }

  public FieldInfo(int fieldId, String shortName, String longName, Class<?> type, Object sortKey) {
    this.fieldId = fieldId;
    this.shortName = shortName;
    this.longName = longName;
    this.type = type;
    this.sortKey = sortKey;
  }

  public int getFieldId() {
    return fieldId;
  }

  public String getShortName() {
    return shortName;
  }

  public String getLongName() {
    return longName;
  }

  public Class<?> getType() {
    return type;
  }

  public Object getSortKey() {
    return sortKey;
  }
}
