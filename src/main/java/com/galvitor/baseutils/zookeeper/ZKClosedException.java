package com.galvitor.baseutils.zookeeper;

/**
 * Thrown when the ZooKeeper session is closed or expired, so the handle must be made anew.
 */
public class ZKClosedException extends Exception {

  public ZKClosedException(String message, Throwable cause) {
    super(message, cause);
  }
}
