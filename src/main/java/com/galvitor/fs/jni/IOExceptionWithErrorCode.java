package com.galvitor.fs.jni;

import java.io.IOException;

/**
 * An IOException that carries the errno of the failed call.
 */
public class IOExceptionWithErrorCode extends IOException {
  private static final long serialVersionUID = 1L;
  private final int errorCode;

  public IOExceptionWithErrorCode(String message, int errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
