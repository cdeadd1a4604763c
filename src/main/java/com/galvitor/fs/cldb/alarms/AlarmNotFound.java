/*
 * Checked exception with optional message and cause, each constructor passing them straight to
 * Exception's matching constructor.
 */
package com.galvitor.fs.cldb.alarms;

public class AlarmNotFound extends Exception {
  public AlarmNotFound() {
  }

  public AlarmNotFound(String message) {
    super(message);
  }

  public AlarmNotFound(Throwable cause) {
    super(cause);
  }

  public AlarmNotFound(String message, Throwable cause) {
    super(message, cause);
  }
}
