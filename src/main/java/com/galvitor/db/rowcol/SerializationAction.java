package com.galvitor.db.rowcol;

/**
 * What the writer must do with one family's buffer.
 */
public enum SerializationAction {
  NO_ACTION, SET, DELETE_FAMILY
}
