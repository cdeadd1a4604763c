package com.galvitor.fs.jni;

/**
 * The attributes of one file as the native client returns them (getattr, readdirplus). The native
 * code fills the public fields by name after the no-argument constructor.
 */
public class JNIFileStatus {
  public String pathStr;
  public String authority;
  public String owner;
  public String group;
  public String symlink;
  public String compressionName;
  public String volName;
  public long length;
  public long chunkSize;
  public long modification_time;
  public long access_time;
  public boolean isdir;
  public boolean compress;
  public boolean isTable;
  public short block_replication;
  public short mode;
  public int cid;
  public int cinum;
  public int uniq;
  public int volLinkAttrType;

  public JNIFileStatus() {
  }

  /**
   * A directory that exists only by name, such as one entry of /mapr per cluster.
   */
  public JNIFileStatus(String dir, long time) {
    pathStr = dir;
    isdir = true;
    modification_time = time;
    access_time = time;
    mode = (short) 0555;
    owner = "";
    group = "";
  }
}
