/*
 * Mutable holder for an error number that starts at zero.
 */
package com.galvitor.fs.mastgateway;

public class Status {
  public int errno;
  public Status() {
    errno = 0;
  }
}
