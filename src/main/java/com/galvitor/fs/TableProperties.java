package com.galvitor.fs;

/** A table's properties as its client reads them. */
public class TableProperties {
  private final byte[] uuid;

  public TableProperties(byte[] uuid) {
    this.uuid = uuid;
  }

  /** The UUID the table was given when it was created. */
  public byte[] getUuid() {
    return uuid;
  }
}
