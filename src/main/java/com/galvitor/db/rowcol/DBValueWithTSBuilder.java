package com.galvitor.db.rowcol;

/**
 * Builder used when decoding with timestamps: values that keep the time section read with them.
 */
public class DBValueWithTSBuilder implements DBValueBuilder {
  public static final DBValueWithTSBuilder keyValueWithTSBuilder = new DBValueWithTSBuilder();

  @Override
  public KeyValue newDBValue() {
    return new KeyValue();
  }
}
