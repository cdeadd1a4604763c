package com.galvitor.cliframework.base;

/**
 * A command or its input could not be processed.
 */
public class CLIProcessingException extends Exception {
  private static final long serialVersionUID = 1L;

  public CLIProcessingException(String message) {
    super(message);
  }

  public CLIProcessingException(String message, Throwable cause) {
    super(message, cause);
  }
}
