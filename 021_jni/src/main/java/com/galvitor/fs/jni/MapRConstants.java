/*
 * Gathers shared constants and two small holder classes for the native client: attribute bit
 * flags, chunk-size limits, install and cluster path defaults, address separators and property
 * keys for a spoofed user. Because this is an interface, every field is implicitly public, static
 * and final, so callers read them without an instance. JniUsername and ErrorValue are plain
 * mutable objects that MapRClient passes into its native calls.
 */
package com.galvitor.fs.jni;

public interface MapRConstants {
  /**
   * Each bit is a distinct power of two, so they can be OR-ed into one int; for example, UserBit |
   * ModeBit = 1 + 16 = 17.
   */
  public static final int UserBit  = (1 << 0);
  public static final int GroupBit = (1 << 1);
  public static final int MtimeBit = (1 << 2);
  public static final int AtimeBit = (1 << 3);
  public static final int ModeBit  = (1 << 4);
  public static final int ReplBit =  (1 << 5);
  public static final int CompressBit =  (1 << 6);
  public static final int ChunkSizeBit = (1 << 7);
  /**
   * Bit 8 (256) is left out: CompressorTypeBit is 1 << 9 = 512 and FidNameBit is 1 << 10 = 1024.
   */
  public static final int CompressorTypeBit = (1 << 9);
  public static final int FidNameBit = (1 << 10);

  //Default chunksize is 256MB
  public static final long DefaultChunkSize = 1024L * 1024L * 256L;

  //Minimum chunksize
  public static final long MinChunkSize = 64L * 1024L;
  
  // default MapR home directory
  public static final String MapRHomeDefault = "/opt/mapr/";

  public static final String ClusterConfDefault = "/conf/mapr-clusters.conf";


  /**
   * These name an environment variable and a system property key; they are not paths themselves.
   */
  public static final String MAPR_ENV_VAR = "MAPR_HOME";
  public static final String MAPR_PROPERTY_HOME = "mapr.home.dir";
  public static final String MapRClusterDir = "/mapr";
  public static final String MapRClusterDirSlash = "/mapr/";
  /**
   * A regular expression that needs at least one character after "/mapr/", so "/mapr/x" matches
   * but "/mapr/" and "/mapr" do not.
   */
  public static final String MapRClusterDirPattern = "^/mapr/.+";

  public static final String DefaultCLDBIp = "127.0.0.1";
  public static final int DefaultCLDBPort = 7222;
  public static final String MAPRFS_SCHEME = "maprfs";
  public static final String MAPRFS_PREFIX = "maprfs:///";

  public static final int MAX_PATH_LENGTH = 8000;

  public static final String MULTI_ADDR_SEPARATOR = ";";
  public static final String HOSTNAME_IP_SEPARATOR = ",";
  public static final String IP_PORT_SEPARATOR = ":";
  /**
   * 65535 is the largest value of a 16-bit unsigned port number.
   */
  public static final int MAX_PORT_NUMBER = 65535;
  public static final int MAX_CLUSTERS_CROSSED = 8;
  public static final String DEFAULT_USER_IDENTIFIER = "$USERNAME";
  /**
   * The same token with "$" escaped by a backslash, as a regular expression needs, since a bare
   * "$" is an end anchor there.
   */
  public static final String DEFAULT_USER_IDENTIFIER_ESCAPED = "\\$USERNAME";
  public static final String HADOOP_SECURITY_SPOOFED_USER = "hadoop.spoofed.user.username";
  public static final String HADOOP_SECURITY_SPOOFED_GROUP = "hadoop.spoofed.user.groupname";
  public static final String HADOOP_SECURITY_SPOOFED_UID = "hadoop.spoofed.user.uid";
  public static final String HADOOP_SECURITY_SPOOFED_GID = "hadoop.spoofed.user.gid";

  public static class JniUsername {
    public String username;
  }

  /**
   * Passed into most path and Fid calls of MapRClient; all four fields are public and mutable.
   */
  public static class ErrorValue {
    public int error;
    public String trailpath; 
    public String fid;
    public long fileptr;
  }

}
