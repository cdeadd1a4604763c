package com.galvitor.db.indexrowkeyfmt;

/**
 * Marks a user null value given to the index row key encoder.
 */
public class Null {
  public Null() {
  }
}
