/*
 * Base of the database's exceptions, built on the document library's StoreException. It must be
 * unchecked, since Table.close() declares it in place of IOException.
 */
package com.galvitor.db.exceptions;

import org.ojai.store.exceptions.StoreException;

/**
 * A failed document database operation.
 */
public class DBException extends StoreException {
  private static final long serialVersionUID = 1L;

  public DBException(String message) {
    super(message);
  }

  public DBException(String message, Throwable cause) {
    super(message, cause);
  }

  public DBException(Throwable cause) {
    super(cause);
  }
}
