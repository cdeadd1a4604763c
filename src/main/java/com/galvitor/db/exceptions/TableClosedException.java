/*
 * A DBException subtype for an operation on a closed table; ExceptionHandler never returns it.
 */
package com.galvitor.db.exceptions;

/**
 * The table is closed.
 */
public class TableClosedException extends DBException {
  private static final long serialVersionUID = 1L;

  public TableClosedException(String message) {
    super(message);
  }

  public TableClosedException(String message, Throwable cause) {
    super(message, cause);
  }
}
