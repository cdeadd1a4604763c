/*
 * Returned by ExceptionHandler for missing-file IOExceptions, recognised either by their type or
 * by the "No such file or directory" message.
 */
package com.galvitor.db.exceptions;

/**
 * The table does not exist.
 */
public class TableNotFoundException extends DBException {
  private static final long serialVersionUID = 1L;

  public TableNotFoundException(String message) {
    super(message);
  }

  public TableNotFoundException(String message, Throwable cause) {
    super(message, cause);
  }
}
