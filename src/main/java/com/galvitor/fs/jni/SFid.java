package com.galvitor.fs.jni;

/**
 * A file id (container id, inode number within it, uniquifier) as the native read call hands it
 * back, with the server that serves it.
 */
public class SFid {
  public int cid;
  public int cinum;
  public int uniq;
  public long serverIp;

  @Override
  public String toString() {
    return cid + "." + cinum + "." + uniq;
  }
}
