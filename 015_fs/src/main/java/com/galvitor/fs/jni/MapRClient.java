/*
 * Declares the Java side of a JNI binding: apart from the constants, every method here has its
 * body in native code. OpenClient returns a long client handle. The path-based instance methods
 * take that handle as their first argument, and so does CloseClient. Most path calls report
 * failure through a MapRConstants.ErrorValue argument instead of a thrown exception. The class is
 * abstract but declares no abstract methods, so callers reach these protected calls only through a
 * subclass.
 */
package com.galvitor.fs.jni;

public abstract class MapRClient {
  /**
   * Equal to Integer.MAX_VALUE, the largest value an int can hold.
   */
  public static final int ERROR_VALUE = 2147483647;

  /**
   * Base-two logarithm of PageSize: 1 << 13 is 8192, so the two constants must be changed
   * together.
   */
  public static final int LogPageSize = 13;

  public static final int PageSize = 8192;

  /**
   * Three distinct advice codes, 0, 1 and 2, of the int type that the advice parameter of
   * adviseFile takes.
   */
  public static final int FADVISEDONTNEED = 0;

  public static final int FADVISERANDOM = 1;

  public static final int FADVISESEQ = 2;

  /**
   * The long this returns is the handle that CloseClient and the instance methods below receive as
   * clientId.
   */
  protected final native long OpenClient(String clusterName, long[] serverIps, String userName, boolean flag);

  protected final native void CloseClient(long clientId);

  protected final native long create(long clientId, String path, int mode, int flags, boolean overwrite, short replication, long chunkSize, MapRConstants.ErrorValue error);

  /**
   * Unlike most path calls, open is not final, so a subclass may override it; it returns its
   * result as an InodeAttributes object instead of a numeric handle.
   */
  protected native InodeAttributes open(long clientId, String path, int flags, MapRConstants.ErrorValue error);

  protected final native int remove(long clientId, String path, boolean recursive, MapRConstants.ErrorValue error);

  protected final native JNIFileStatus getattr(long clientId, String path, boolean followLink, String extra, MapRConstants.ErrorValue error);

  protected final native int setattr(long clientId, String path, int mode, String owner, String group, long modificationTime, long accessTime, int flags, short replication, boolean recursive, String compression, long chunkSize, MapRConstants.ErrorValue error);

  protected final native int mkdirs(long clientId, String path, int mode, int umask, boolean createParent, long chunkSize, MapRConstants.ErrorValue error, boolean flag);

  protected final native int rename(long clientId, String source, String destination, MapRConstants.ErrorValue error);

  protected final native JNIFileStatus[] readdirplus(long clientId, String path, boolean flag1, boolean flag2, boolean flag3, String extra, MapRConstants.ErrorValue error);

  protected final native JNIBlockLocation[] getBlockInfo(long clientId, String path, long start, long length, boolean flag1, boolean flag2, MapRConstants.ErrorValue error);

  protected final native void createSymlink(long clientId, String target, String link, MapRConstants.ErrorValue error);

  protected final native JNIFsStatus getStatus(long clientId);

  protected final native String readlink(long clientId, String path, MapRConstants.ErrorValue error);

  protected final native int mountVolume(long clientId, String clusterName, String volumeName, String mountPath);

  protected final native int unmountVolume(long clientId, String clusterName, String volumeName, String mountPath, int value1, int value2, int value3);

  protected final native String getMountPath(long clientId, String volumeName, int value1, int value2, int value3);

  protected final native int createSnapshot(long clientId, String clusterName, int value1, int value2, String snapshotName, boolean flag, String extra);

  /**
   * Public and static, so a caller can invoke it without any MapRClient instance or client handle.
   */
  public static final native int init(int value1, String text, boolean flag1, boolean flag2, int value2, MapRConstants.JniUsername userName, int value3);

  public static final native int initSpoofedUser(String userName, int userId, String groupName, int groupId);

  protected static final native void cleanup();

  protected static final native String getZkConnectString(long clientId, boolean flag);

  protected final native int createVolLink(long clientId, String volumeName, String path, boolean flag1, boolean flag2);

  protected final native int deleteVolLink(long clientId, String path);

  /**
   * Fid variants address an entry by a fid string, or by a parent fid plus a name, instead of by a
   * full path; the two open forms are overridable like open.
   */
  protected native InodeAttributes openFidWithParams(long clientId, String fid, long[] serverIps, long chunkSize, long fileSize, MapRConstants.ErrorValue error);

  protected native InodeAttributes openFid(long clientId, String parentFid, String name, long[] serverIps, MapRConstants.ErrorValue error);

  protected final native long createFid(long clientId, String parentFid, String name, int mode, int flags, long chunkSize, MapRConstants.ErrorValue error);

  protected final native int removeFid(long clientId, String parentFid, String name, MapRConstants.ErrorValue error);

  protected final native String mkdirsFid(long clientId, String parentFid, String name, int mode, int umask, boolean createParent, long chunkSize, MapRConstants.ErrorValue error);

  /**
   * The static per-file calls take a fileId alongside clientId, so code holding both handles can
   * use them without a MapRClient instance; read and write pass data as Page arrays.
   */
  public static native int readRPC(long clientId, long fileId, Page[] pages, SFid fid, int value1, int value2, int value3, long[] serverIps, String path, MapRConstants.ErrorValue error, InodeAttributes attributes);

  public static native int writeRPC(long clientId, long fileId, Page[] pages, long value, boolean flag);

  public static native int getAttrs(long clientId, long fileId, InodeAttributes attributes);

  public static native int flushJniBuffers(long clientId, long fileId, long value);

  public static native int adviseFile(long clientId, long fileId, int advice, long offset, long length);

  public static native int closeFile(long clientId, long fileId);

  /**
   * Unlike the other per-file calls, this one takes no client handle, only the fileId and an int.
   */
  public static native long[] getFidServers(long fileId, int value);
}
