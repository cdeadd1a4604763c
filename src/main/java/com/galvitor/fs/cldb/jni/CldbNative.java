/*
 * Static native entry points into CLDB code outside the JVM, grouped into diagnostics and
 * container cache calls, background work stores, DARE key handling and log and shared-memory
 * setup. There is no Java state; results come back as primitives, byte arrays or arrays of byte
 * arrays. The work-store calls take a long offset, and initFSWorkStore and initSPWorkStore each
 * return a long. Calling any of them before a native implementation is linked throws
 * UnsatisfiedLinkError.
 */
package com.galvitor.fs.cldb.jni;

public class CldbNative {

  //Cldb Guts functions
  public static native void initCLDBJNI(long offset);

  public static native void exitCLDBJNI();

  public static native byte[] getContainerLocationInfo(int containerId);

  public static native byte[] getContainerSizeInfo(int containerId);

  public static native byte[] getMemoryInfo(boolean f);

  public static native boolean introduceMemoryLeak(int count);

  public static native void crashCLDBWithCoreDump(boolean f);

  /**
   * Each buffer comes with its own size argument, so the count passed need not equal the array
   * length.
   */
  public static native boolean putContainerInCache(int containerId, byte[] buf, int bufsize, byte[] buf1, int bufsize1);

  public static native void removeCachedContainer(int containerId);

  ////BG Functions
  public static native long initFSWorkStore(long fileServerId);

  public static native long initSPWorkStore(String metafile);

  /**
   * Returns container IDs as a plain int array.
   */
  public static native int[] getCidsWithPendingWork(long offset);

  public static native boolean addFSCommand(long offset, int cid, byte[] buf, int bufSize, int sid, long epoch, int dbReplication);

  /**
   * maxCmds caps how many serialized commands come back, one byte array per command.
   */
  public static native byte[][] getSpWorkCmds(long offset, int maxCmds);

  public static native byte[][] getFSWorkCmds(long offset, int fsUid, int maxCommands, int dbReplication);

  public static native byte[][] getFSWorkCmdsForDump(long offset, int fsUid, int numWorkUnits);

  public static native void removeReplicaChainCommands(long offset, int cid);

  public static native void mergeStaticContainerInfo(int containerId, byte[] data, int length);

  public static native void clearFileServerContainerWorkUnit(long offset, int cid);

  /**
   * Unlike clearFileServerContainerWorkUnit, this also takes a sequence number and a state
   * alongside the container ID.
   */
  public static native void clearMatchingFileServerContainerWorkUnit(long offset, int cid, long cverSeqNum, int csstate);

  public static native void resetFileServerCommand(long offset, int uid);

  public static native void clearAllFileServerWork(long offset, int fsuid);

  public static native byte[] getFileServerContainerWorkUnit(long offset, int fsuid);

  public static native int getNextWork(long offset, int cid);

  public static native byte[][] getAllResyncWorkUnits(long offset, int fsUid);

  public static native boolean hasPendingResyncCommand(long offset, int cid);

  ////DARE related
  public static native int getKeyForSpGiud(long[] longValue, byte[] encyrptionKey);

  public static native int getDareMasterKey(byte[] encyrptionKey);

  public static native int encryptDareKey(byte[] buf, byte[] flag, byte[] scid);

  public static native int decryptDareKey(byte[] buf, byte[] flag, byte[] scid);

  public static native int decryptDareForSp(byte[] buf, byte[] flag, byte[] scid);


  //Logging
  public static native void CheckForStdIoLogRollOver(String stdStreamsLogName, long fileSize, int roll);

  /**
   * Takes a flag, a size and a client count, and returns a long.
   */
  public static native long createCldbGutsSharedMemory(int flag, int size, int numClientCount);

  public static native long getCldbIPStats();

}
