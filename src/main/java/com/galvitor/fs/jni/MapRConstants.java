/*
 * Gathers the constants shared with the native client: attribute bit flags, chunk-size and path
 * defaults, URI and address separator strings, keys for a spoofed user, and byte codes for put and
 * delete requests. Fields of an interface are implicitly public static final, and classes nested
 * in an interface are implicitly public static, so JniUsername and ErrorValue can be created
 * without an enclosing instance.
 */
package com.galvitor.fs.jni;

public interface MapRConstants {

	// Attribute bits
	final static int UserBit = 1;
	/**
	 * Each bit is a distinct power of two, so several can be ORed into one mask, e.g. UserBit |
	 * ModeBit = 17. The value 256 is skipped between ChunkSizeBit and CompressorTypeBit.
	 */
	final static int GroupBit = 2;
	final static int MtimeBit = 4;
	final static int AtimeBit = 8;
	final static int ModeBit = 16;
	final static int ReplBit = 32;
	final static int CompressBit = 64;
	final static int ChunkSizeBit = 128;
	final static int CompressorTypeBit = 512;
	final static int FidNameBit = 1024;

	/**
	 * 268435456 = 256 * 1024 * 1024, which is 4096 times MinChunkSize.
	 */
	final static long DefaultChunkSize = 268435456L;
	// 64*1024
	final static long MinChunkSize = 65536;
	
	final static String MapRHomeDefault = "/opt/mapr/";
	final static String ClusterConfDefault = "/conf/mapr-clusters.conf";
	final static String MAPR_ENV_VAR = "MAPR_HOME";
	final static String MAPR_PROPERTY_HOME = "mapr.home.dir";

	final static String MapRClusterDir = "/mapr";
	final static String MapRClusterDirSlash = MapRClusterDir + "/";
	/**
	 * Matches "/mapr/" followed by at least one more character, so "/mapr/c1" matches while
	 * "/mapr/" and "/mapr" do not.
	 */
	final static String MapRClusterDirPattern = "^"+MapRClusterDirSlash+".+";
	final static String DefaultCLDBIp = "127.0.0.1";
	final static int DefaultCLDBPort = 7222;
	final static String MAPRFS_SCHEME = "maprfs";
	final static String MAPRFS_PREFIX = MAPRFS_SCHEME + ":///";
	final static int MAX_PATH_LENGTH = 8000;
	final static String MULTI_ADDR_SEPARATOR = ";";
	final static String HOSTNAME_IP_SEPARATOR=",";
	final static String IP_PORT_SEPARATOR = ":";
	final static int MAX_PORT_NUMBER = 65535;
	final static int MAX_CLUSTERS_CROSSED = 8;
	final static String DEFAULT_USER_IDENTIFIER="$USERNAME";
	/**
	 * The backslash turns "$", an end-of-input anchor in regular expressions, into a literal
	 * dollar sign.
	 */
	final static String DEFAULT_USER_IDENTIFIER_ESCAPED="\\$USERNAME"; // escaped form for regex matches

	final static String HADOOP_SECURITY_SPOOFED_USER = "hadoop.spoofed.user.username";
	final static String HADOOP_SECURITY_SPOOFED_GROUP = "hadoop.spoofed.user.groupname";
	final static String HADOOP_SECURITY_SPOOFED_UID = "hadoop.spoofed.user.uid";
	final static String HADOOP_SECURITY_SPOOFED_GID = "hadoop.spoofed.user.gid";


	final static String UTF8_ENCODING = "UTF-8";
	/**
	 * A single shared zero-length array; it has no elements that a holder could change.
	 */
	final static byte[] EMPTY_BYTE_ARRAY = new byte[0];

	final static int NUM_CONTAINERS_PER_RPC = 50;

	public class JniUsername {
		public String username;
	}

	/**
	 * Its fields are public and mutable, so a holder can carry several results at once.
	 */
	public class ErrorValue {
		public int error;
		public String trailpath;
		public String fid;
		public long fileptr;
	}


	// These constants are used in putting data using puts or async puts by user
	public interface PutConstants {
		/**
		 * Neither put type has the 0x10 bit set.
		 */
		public static final byte TYPE_PUT_ROW = 0;
		public static final byte TYPE_PUT_ROW_ASYNC = 1;
		/* Set on the delete types to tell a delete from an insert. */
		public static final byte TYPE_ISDELETE_MASK = ((byte)0x10);
		
		/* Delete types */
		public static final byte TYPE_DELETE_ROW = 1 | TYPE_ISDELETE_MASK;
		/**
		 * Delete types OR the mask into their low bit: 1 | 0x10 = 17, 2 | 0x10 = 18, 4 | 0x10 =
		 * 20, 8 | 0x10 = 24. Testing (type & TYPE_ISDELETE_MASK) != 0 separates them from the put
		 * types, even though TYPE_DELETE_ROW and TYPE_PUT_ROW_ASYNC share the low bit 1.
		 */
		public static final byte TYPE_DELETE_ROW_ASYNC = 2 | TYPE_ISDELETE_MASK;
		public static final byte TYPE_DELETE_CELLS = 4 | TYPE_ISDELETE_MASK;
		public static final byte TYPE_DELETE_CELLS_ASYNC = 8 | TYPE_ISDELETE_MASK;
	};
	
	// These are used for default values used in scanning rows
	public interface RowConstants {
		
		/**
		 * The range 0 to Long.MAX_VALUE covers every non-negative timestamp, and the version
		 * default is a single version.
		 */
		public static final long DEFAULT_MIN_STAMP = 0;
		public static final long DEFAULT_MAX_STAMP = Long.MAX_VALUE;
		public static final int DEFAULT_MAX_VERSIONS = (1);
	}
}
