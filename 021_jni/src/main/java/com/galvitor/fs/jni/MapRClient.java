/*
 * Declares the Java side of a native file-system client: the abstract class holds no state or
 * logic of its own, only constants and native method declarations whose bodies are supplied by
 * native code. The instance methods are protected and final, so subclasses can call them but
 * cannot override them. The static ones, such as init, cleanup and the per-descriptor read, write
 * and close calls, need no instance. Nearly every call takes a long fshandle first, and the
 * descriptor calls also take a long fhandle, so callers carry these opaque handles from call to
 * call. Many calls also take a MapRConstants.ErrorValue, a mutable holder with public fields, next
 * to their int, long or object result.
 */
package com.galvitor.fs.jni;

// Abstract class for the MapRClient
abstract public class MapRClient {
  /**
   * Integer.MAX_VALUE is the largest int, 2147483647.
   */
  public static final int ERROR_VALUE = Integer.MAX_VALUE;
  public static final int LogPageSize = 13;
  /**
   * Derived from LogPageSize, 1 << 13 = 8192, so PageSize stays a power of two whenever
   * LogPageSize is changed.
   */
  public static final int PageSize = (1 << LogPageSize);

  /**
   * These three values, 0 to 2, are the choices for the int adv argument of adviseFile.
   */
  public static final int FADVISEDONTNEED = 0;
  public static final int FADVISERANDOM = 1;
  public static final int FADVISESEQ = 2;

  // APIS not related to File Descriptor
  // -----------------------------------

  // Open/close a client connection to the fileserver/cldb
  protected final native long OpenClient(String cluster, long[] fsHandle, String uidstr, boolean bfixedport);

  /**
   * Takes a single long h, the same type that OpenClient returns.
   */
  protected final native void CloseClient(long h);

  // Creates a file
  protected final native long create(long fshandle, String path, int flags, int mode, boolean createParents, short numReplicas, long chunksz, MapRConstants.ErrorValue error);

  // Opens a file
  protected final native long open(long fshandle, String path, int flags, MapRConstants.ErrorValue error);

  // remove a file
  protected final native int remove(long fshandle, String path, boolean recursive, MapRConstants.ErrorValue error);

  /**
   * Returns a JNIFileStatus object rather than a status code; followMntPoint and user go to the
   * native side unchanged.
   */
  protected final native JNIFileStatus getattr(long fshandle, String path, boolean followMntPoint, String user, MapRConstants.ErrorValue error);

  /**
   * Carries every settable attribute in one call, from owner, group and times to replication,
   * compression and chunk size, next to an int mask.
   */
  protected final native int setattr(long fshandle, String path, int mask, String user, String group, long mtime, long atime, int mode,
      short replication, boolean compress, String compressType, long chunksize, MapRConstants.ErrorValue error);

  /**
   * Unlike the other calls, the ErrorValue here comes before the trailing compress flag, so
   * callers must keep this argument order.
   */
  protected final native int mkdirs(long fshandle, String path, int mode, int flags, boolean createParents, long chunkSize, MapRConstants.ErrorValue error, boolean compress);

  protected final native int rename(long fshandle, String srcPath, String dstPath, MapRConstants.ErrorValue error);

  /**
   * Returns one JNIFileStatus per entry as an array; the recursive, directory, latest-version and
   * glob arguments are passed through.
   */
  protected final native JNIFileStatus[] readdirplus(long fshandle, String path, boolean recursive, boolean directory, boolean getLatestVersion,
      String glob, MapRConstants.ErrorValue error);

  // returns the block info of a path
  protected final native JNIBlockLocation[] getBlockInfo(long fshandle, String path, long offset, long length, boolean getParityBlocks,
      boolean getLatestVersions, MapRConstants.ErrorValue error);

  /**
   * Returns void, so apart from the ErrorValue holder it hands nothing back to Java.
   */
  protected final native void createSymlink(long fshandle, String linkPath, String symlinkValue, MapRConstants.ErrorValue error);

  /**
   * Takes only the client handle and no ErrorValue.
   */
  protected final native JNIFsStatus getStatus(long fshandle);

  /**
   * Returns the link target as a String.
   */
  protected final native String readlink(long fshandle, String path, MapRConstants.ErrorValue error);

  /**
   * The volume calls take no ErrorValue and answer only through their return value.
   */
  protected final native int mountVolume(long fshandle, String volname, String fstype, String mountpath);
  
  /**
   * force is an int, not a boolean, and the local ids luid and lgid are passed as plain ints.
   */
  protected final native int unmountVolume(long fshandle, String volname, String user, String group, int luid, int lgid, int force);

  /**
   * silent is an int flag, as force is in unmountVolume.
   */
  protected final native String getMountPath(long fshandle, String volname, int luid, int lgid, int silent);

  protected final native int createSnapshot(long fshandle, String volname, int luid, int lgid, String snapshotName, boolean volSnapshot,
		  String comment);
  
  /* Public methods for initialization and cleanup of native code */
  public static final native int init(int logLevel, String defaultCluster, boolean primary, boolean usenewMapRfs, int ncallistoTimeout, MapRConstants.JniUsername jniUsername, int hugepagedaemon);

  /**
   * Static, so it can run without any client instance.
   */
  public static final native int initSpoofedUser(String userName, int uid, String groupName, int gid);

  /**
   * Unlike init, cleanup is protected, so it is reachable only from subclasses and this package.
   */
  protected static final native void cleanup();

  /**
   * Static although it still takes a client handle as its first argument.
   */
  protected static final native String getZkConnectString(long fshandle, boolean unchroot);

  protected final native int createVolLink(long fshandle, String mountpath, String volumename, boolean issnap, boolean alias);

  protected final native int deleteVolLink(long fshandle, String mountpath);

  // Fid APIs
  // -----------------------------------
  protected final native long openFidWithParams(long fshandle, String fid, long[] trailpath, long flags, long mode, MapRConstants.ErrorValue error);

  /**
   * Here mode travels as a long[], while openFidWithParams takes trailpath as a long[] instead.
   */
  protected final native long openFid(long fshandle, String fid, String trailpath, long[] mode, MapRConstants.ErrorValue error);

  protected final native long createFid(long fshandle, String fid, String fidName, int flags, int numChunks, long chunksize, MapRConstants.ErrorValue error);

  protected final native int removeFid(long fshandle, String path, String parentFid, MapRConstants.ErrorValue error);

  /**
   * Returns a String rather than the int status that mkdirs returns.
   */
  protected final native String mkdirsFid(long fshandle, String path, String fid, int flags, int perm, boolean createParent, long cid,
		  MapRConstants.ErrorValue error);


  /* APIs for FileDescriptor */
  // -----------------------------------

  //Reads 'length' bytes at offset 'offset'
  public static native int readRPC(long fshandle, long fhandle, Page[] pages,
			  SFid nextServer,
			  int offset, int length, int numNextServers, long[] fidNumbers, String clientName,
			  MapRConstants.ErrorValue error, InodeAttributes inode);

  //Writes the pages to the file.
  public static native int writeRPC(long fshandle, long fhandle, Page[] pages, long chunksize, boolean sync);

  // Get the file attributes from a file descriptor
  public static native int getAttrs(long fshandle, long fhandle, InodeAttributes inode);

  // flush jni buffered data to fs
  public static native int flushJniBuffers(long fshandle, long fhandle, long flags);

  // advise file
  public static native int adviseFile(long fshandle, long fhandle, int adv, long offset,
                                long length);

  // close the file
  public static native int closeFile(long fshandle, long fhandle);

  // Get Fid Servers
  public static native long[] getFidServers(long fsHandle, int nservers);
}
