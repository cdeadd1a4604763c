package com.galvitor.fs.jni;

/**
 * Capacity, used and remaining bytes of the file system, filled by the native getStatus.
 */
public class JNIFsStatus {
  public long capacity;
  public long used;
  public long remaining;

  public long getCapacity() {
    return capacity;
  }

  public long getUsed() {
    return used;
  }

  public long getRemaining() {
    return remaining;
  }
}
