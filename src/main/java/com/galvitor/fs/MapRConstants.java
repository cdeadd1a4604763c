/*
 * Constants shared by the client code: setattr field flags, a default chunk size, install and
 * configuration paths, the cluster path prefix and its pattern, the URI scheme, the default CLDB
 * port and a path length limit. MapRClient implements this interface so it can use the flags
 * without qualification.
 */
package com.galvitor.fs;

public interface MapRConstants {
  /**
   * Each flag is a distinct power of two, so they combine with OR; for example UserBit | GroupBit
   * = 3, as setOwner builds.
   */
  public static final int UserBit         = 1;
  public static final int GroupBit        = 2;
  public static final int MtimeBit        = 4;
  public static final int AtimeBit        = 8;
  public static final int ModeBit         = 16;
  public static final int ReplBit         = 32;
  public static final int CompressBit     = 64;
  public static final int ChunkSizeBit    = 128;

  // 256MB
  public static final long DefaultChunkSize = 268435456;

  public static final String MapRHomeDefault = "/opt/mapr/";
  public static final String ClusterConfDefault = "/conf/mapr-clusters.conf";
  public static final String MAPR_ENV_VAR = "MAPR_HOME";
  public static final String MAPR_PROPERTY_HOME = "mapr.home.dir";

  public static final String MapRClusterDir = "/mapr";
  public static final String MapRClusterDirSlash = "/mapr/";
  /**
   * Needs at least one character after "/mapr/", so "/mapr/" alone or "/mapr" does not match.
   */
  public static final String MapRClusterDirPattern = "^/mapr/.+";
  public static final int DefaultCLDBPort = 7222;

  public static final String MAPRFS_SCHEME = "maprfs";
  public static final String MAPRFS_PREFIX = "maprfs:///";

  public static final int MAX_PATH_LENGTH = 8000;
}
