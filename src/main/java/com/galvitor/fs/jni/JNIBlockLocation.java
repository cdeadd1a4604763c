package com.galvitor.fs.jni;

/**
 * One block of a file as the native getBlockInfo returns it: the servers holding it, its range in
 * the file and the fid of its chunk.
 */
public class JNIBlockLocation {
  public String[] names;
  public String[] hosts;
  public long offset;
  public long length;
  public int cid;
  public int cinum;
  public int uniq;
}
