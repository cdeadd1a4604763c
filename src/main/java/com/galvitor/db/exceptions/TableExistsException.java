/*
 * Thrown when a table path is already taken, either directly by createTable or mapped from a
 * file-exists IOException.
 */
package com.galvitor.db.exceptions;

/**
 * The table already exists.
 */
public class TableExistsException extends DBException {
  private static final long serialVersionUID = 1L;

  public TableExistsException(String message) {
    super(message);
  }

  public TableExistsException(String message, Throwable cause) {
    super(message, cause);
  }
}
