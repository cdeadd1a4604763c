package com.galvitor.db.indexrowkeyfmt;

/**
 * Error value carried by an error-encoded index row key. id: -1 map field, -2 array field,
 * 1 key too long, 2 failed cast; idx is the index component involved.
 */
public class Error {
  public byte id;
  public byte idx;

  public Error(byte id) {
    this(id, (byte) 0);
  }

  public Error(byte id, byte idx) {
    this.id = id;
    this.idx = idx;
  }
}
