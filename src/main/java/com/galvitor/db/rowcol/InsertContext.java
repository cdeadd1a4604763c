package com.galvitor.db.rowcol;

/**
 * Insert context of a document write: the operation a field carries.
 */
public class InsertContext {

  /**
   * Operation stored with a field; serialized in the top 3 bits of the rowcol type byte (ordinal).
   */
  public enum OpType {
    NONE, SET, SET_OR_REPLACE, MERGE, APPEND, INCREMENT, DELETE;

    private static final OpType[] VALUES = values();

    public static OpType valueOf(int ordinal) {
      return VALUES[ordinal];
    }
  }
}
