/*
 * Signals a refused operation; the admin code throws it directly, and it is mapped from "Operation
 * not permitted" IOException messages.
 */
package com.galvitor.db.exceptions;

/**
 * The operation is not permitted.
 */
public class OpNotPermittedException extends DBException {
  private static final long serialVersionUID = 1L;

  public OpNotPermittedException(String message) {
    super(message);
  }

  public OpNotPermittedException(String message, Throwable cause) {
    super(message, cause);
  }
}
