/*
 * Raised for a permission failure; ExceptionHandler maps access-control IOExceptions and
 * "Permission denied" messages to it.
 */
package com.galvitor.db.exceptions;

/**
 * Permission denied.
 */
public class AccessDeniedException extends DBException {
  private static final long serialVersionUID = 1L;

  public AccessDeniedException(String message) {
    super(message);
  }

  public AccessDeniedException(String message, Throwable cause) {
    super(message, cause);
  }
}
