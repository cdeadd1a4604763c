/*
 * Maps an IOException from the file system client to a DBException subtype, first by its class,
 * then by phrases in its message, and otherwise to a plain DBException. It returns the exception
 * for the caller to throw. Every result keeps the IOException as its cause and prefixes the
 * operation name: op "deleteTable(/t)" with message "x" gives "deleteTable(/t) failed: x".
 */
package com.galvitor.db.exceptions;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;

/**
 * Turns the file system client's IOExceptions into the database's exceptions.
 */
public class ExceptionHandler {

  private ExceptionHandler() {
  }

  /**
   * The exception to throw for an IOException raised by the operation named {@code op}.
   */
  public static DBException handle(IOException e, String op) {
    String msg = op + " failed: " + e.getMessage();
    if (e instanceof FileNotFoundException || e instanceof java.nio.file.NoSuchFileException) {
      return new TableNotFoundException(msg, e);
    }
    if (e instanceof FileAlreadyExistsException) {
      return new TableExistsException(msg, e);
    }
    if (e instanceof java.nio.file.AccessDeniedException
        || e instanceof org.apache.hadoop.security.AccessControlException) {
      return new AccessDeniedException(msg, e);
    }
    // A null message is replaced by an empty string so contains() cannot throw. Class tests run
    // first, so for example a FileNotFoundException is mapped before any phrase is checked.
    String m = e.getMessage() == null ? "" : e.getMessage();
    if (m.contains("Permission denied")) {
      return new AccessDeniedException(msg, e);
    }
    if (m.contains("Operation not permitted")) {
      return new OpNotPermittedException(msg, e);
    }
    if (m.contains("No such file or directory")) {
      return new TableNotFoundException(msg, e);
    }
    if (m.contains("File exists")) {
      return new TableExistsException(msg, e);
    }
    return new DBException(msg, e);
  }
}
