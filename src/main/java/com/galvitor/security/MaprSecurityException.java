package com.galvitor.security;

/**
 * Thrown when a request cannot be made secure: no ticket or key for the cluster, or a ticket
 * that is expired or does not check out.
 */
public class MaprSecurityException extends Exception {
  private static final long serialVersionUID = 1L;

  public MaprSecurityException(String message) {
    super(message);
  }

  public MaprSecurityException(String message, Throwable cause) {
    super(message, cause);
  }
}
