/*
 * Declares the Java side of a JNI binding. Apart from its constants, every member is a native
 * method with no Java body, so each call runs code in a native library that must already be
 * loaded, or the JVM throws UnsatisfiedLinkError. Static natives such as init, cleanup and the RPC
 * and file helpers need no object. The protected and public instance natives need a concrete
 * subclass, because the class is abstract. Nearly every call takes a long client handle first;
 * OpenClient is the only method here that takes the handle as a long[]. JNI derives native symbol
 * names from the package, class and method name, so renaming or moving any of them breaks the
 * binding.
 */
package com.galvitor.fs.jni;

public abstract class MapRClient {

	/**
	 * Page size in bytes; it must stay equal to 1 << LogPageSize.
	 */
	public final static int PageSize = 8192;
	/**
	 * Base-2 logarithm of PageSize: 1 << 13 = 8192, so a page index can become a byte offset by
	 * shifting, e.g. 3 << 13 = 24576 = 3 * 8192.
	 */
	public final static int LogPageSize = 13;

	/**
	 * Integer.MAX_VALUE, 2147483647, lies apart from zero and from every negative value.
	 */
	public final static int ERROR_VALUE = Integer.MAX_VALUE;

	/**
	 * The handle comes as a long[] because Java passes arrays by reference, so an element written
	 * by native code is visible to the caller, while a plain long argument could not carry a value
	 * back.
	 */
	protected final native long OpenClient(String resourceName, 
			long[] handle, 
			String username, 
			boolean doReset);

	/**
	 * Takes a handle by value, unlike OpenClient, so it cannot change the caller's copy.
	 */
	protected final native void CloseClient(long handle);

	/**
	 * Native code receives arguments by position, so reordering parameters of the same type, such
	 * as flags and createMode, would silently swap their values on the native side.
	 */
	protected final native long create(long handle,
			String fileName, int flags,int createMode,
			boolean append, short replicationFactor, long chunksize, 
			MapRConstants.ErrorValue errstate);

	/**
	 * Unlike most instance natives here, open is not final, so a subclass may override it.
	 */
	protected native InodeAttributes open(long handle,
			String relativePath,
			int requestMode,
			MapRConstants.ErrorValue errstate);

	protected final native int remove(long handle, String fileName, boolean recursive, 
			MapRConstants.ErrorValue errval);
	/**
	 * The caller passes the user name explicitly, next to the flag that chooses lstat-style
	 * lookup.
	 */
	protected final native JNIFileStatus getattr(long handle, String fileName, 
			boolean doLstat, String user,
			MapRConstants.ErrorValue errval);

	/**
	 * attrib is an int, so callers can OR together the attribute bits from MapRConstants into it.
	 */
	protected final native int setattr(long handle, String fileName, int attrib, String userName,
			String groupName, 
			long mTime, long aTime, 
			int accessPerm, short replFactor, 
			boolean rstChunks, String compresType, long chunkSize,
			MapRConstants.ErrorValue errval);
	/**
	 * The ErrorValue holder sits before the trailing boolean rather than last, so any change to
	 * this list must keep the native side in step.
	 */
	protected final native int mkdirs(long handle, String dirName, int createperm, 
			int mode, 
			boolean createIntermediateDirs, 
			long chunkSize, 
			MapRConstants.ErrorValue errval,
			boolean full_writeRPC_api);

	protected final native int rename(long handle, String oldFileName, String newFileName, 
			MapRConstants.ErrorValue errval);

	/**
	 * Three booleans pick which extra fields are requested per entry, and the result is one
	 * JNIFileStatus per element.
	 */
	protected final native JNIFileStatus[] readdirplus(long handle, String dirPath, 
			boolean getSize, boolean getReplication, boolean getLocation,
			String user, 
			MapRConstants.ErrorValue errval);

	/**
	 * left and right are long bounds, so ranges past 2 GiB can be expressed without overflow.
	 */
	protected final native JNIBlockLocation[] getBlockInfo(long handle, String path,
			long left, long right,
			boolean replyHosts, boolean replySizes,
			MapRConstants.ErrorValue errval);
	protected final native void createSymlink(long handle, String oldpath,
			String symlinkpath,
			MapRConstants.ErrorValue errval);

	/**
	 * Takes only the handle and has no ErrorValue parameter.
	 */
	protected final native JNIFsStatus getStatus(long handle);

	protected final native String readlink(long handle, String path, MapRConstants.ErrorValue errval);

	/**
	 * @param handle - client handle
	 * @param volName - volume name
	 * @param mountPath - Never Null, Mount Point, could be mount point relative
	 * @param mountOpts - Null allowed Mount options
	 * @return 0 on success else less than zero errno
	 */
	protected final native int mountVolume(long handle, String volName, 
			String mountPath, String mountOpts);

	/**
	 * @param handle - client handle
	 * @param volName - volume name
	 * @param mountPath - Never Null, Mount Point, could be mount point relative
	 * @param unmountOpts - unmount options
	 * @param volType - volume type
	 * @param timeout - timeout in milliseconds
	 * @param forceFlag - if set then umount -f is used
	 * @return 0 on success else less than zero errno
	 */
	protected final native int unmountVolume(long handle, String volName, 
			String mountPath, String unmountOpts, 
			int volType, int timeout, int forceFlag);  

	/**
	 * Returns a String rather than an int status, unlike mountVolume and unmountVolume.
	 */
	protected final native String getMountPath(long handle, String volumeName, 
			int volType, int timeout, int option);

	/**
	 * @param handle - client handle
	 * @param volName - volume name or which contains the path
	 * @param volType - volume type
	 * @param timeout - timeout in millisecs
	 * @param snapshotName - snapshot name
	 * @param closeOpenFiles whether open files are closed
	 * @param pathToSnapshotAt path in /mapr/<cluster_name> at which snapshot is to be taken
	 *
	 * @return 0 on success else less than zero errno
	 */
	protected final native int createSnapshot(long handle, String volName,
			int volType, int timeout, 
			String snapshotName, boolean closeOpenFiles,
			String pathToSnapshotAt);
	/**
	 * Static, so no client object is needed. It takes eleven values, and the user name comes
	 * inside a mutable JniUsername holder rather than as a plain String.
	 */
	public static native int init( int logLevel, 
			String mapRHome, 
			boolean doReset, 
			boolean sharedIoZkThread,
			int requestTimeout, 
			MapRConstants.JniUsername jniUsername,
			int numZkThreads,
			int maxconnections,
			int maxNodetables,
			int rpcLength,
			int otflags);

	/**
	 * Pairs a user name with its uid and a group name with its gid, the same four items named by
	 * the spoofed-user keys in MapRConstants.
	 */
	public static native int initSpoofedUser(String username, int uid,
			String groupname, int gid);

	/**
	 * Static and void, so no status is returned to the caller.
	 */
	public static native void cleanup();

	/**
	 * Static even though it takes a client handle, so it can be called without a MapRClient
	 * object.
	 */
	public static native String getZkConnectString(long handle, boolean useHostName);

	// volume-link APIs
	public native int createVolLink(long handle, String existingVol, String volLink,
			boolean readOnly, boolean followLinks);

	/**
	 * Public and not final, like createVolLink, so subclasses may override both volume-link calls.
	 */
	public native int deleteVolLink(long handle, String volLink);

	// Fid based apis
	public native InodeAttributes openFidWithParams(long handle,
			String fid, 
			long[] fidOut,
			long mtimeNs,
			long fileptr,
			MapRConstants.ErrorValue errstate);

	/**
	 * mtimeNs is a long[] so native code can hand a value back through its element; the int result
	 * and the ErrorValue are separate channels.
	 */
	static public native int readRPC(long handle, 
			long rpcHandle,
			Page[] pages,
			SFid returnFid,
			int totalReadSize,
			int offset,
			int contextId,
			long []mtimeNs,
			String user,
			MapRConstants.ErrorValue err,
			InodeAttributes fileInfo);

	/**
	 * Takes no ErrorValue, so an int result is the only status channel declared here.
	 */
	static public native int writeRPC(long handle, 
			long rpcHandle,
			Page[] pages,
			long roundedDownLength,
			boolean sync);

	static public native long getAttrs(long handle, 
			long rpcHandle,
			InodeAttributes fileInfo);

	static public native int flushJniBuffers(long handle, 
			long fileptr,
			long flags);

	static public native int adviseFile(long handle, 
			long fileptr,
			int advice,
			long offset,
			long len);

	static public native int closeFile(long handle, 
			long fileptr);

	/**
	 * nBlocks is an int count, and the result is a long[].
	 */
	static public native long[] getFidServers(long handle, int nBlocks);

	/**
	 * The three advice codes 0, 1 and 2 are distinct, so an int advice argument can carry any one
	 * of them.
	 */
	public final static int FADVISEDONTNEED = 0;
	public final static int FADVISERANDOM = 1;
	public final static int FADVISESEQ = 2;

	/**
	 * remoteHandle is an array for the same reason as OpenClient's handle: so a value can come
	 * back.
	 */
	public native InodeAttributes openFid(long handle,
			String fid, String relativePath,
			long[] remoteHandle,
			MapRConstants.ErrorValue errval);

	/**
	 * Returns a long rather than an int status.
	 */
	public final native long createFid(long handle, String dirfid, 
			String baseName, int mode, int flags,
			long size, MapRConstants.ErrorValue errval);

	public final native int removeFid(long handle, String dirFid, String baseName, 
			MapRConstants.ErrorValue errval);

	public final native String mkdirsFid(long handle, 
			String dirfid, 
			String baseName, 
			int mode, int flags,
			boolean ignoreExist, 
			long size, 
			MapRConstants.ErrorValue dirAttribs);

	/**
	 * Unlike the neighbouring table calls, scanKV is not final.
	 */
	public native byte[] scanKV(long handle, String tableName,
			byte[] startRow,
			byte[] stopRow,
			int maxSemanticValue,
			MapRConstants.ErrorValue errval);
	public final native byte[] lookupkv(long handle, String fid, byte[] key, MapRConstants.ErrorValue errval);
	public final native byte[] scankvgivenfid(long handle, byte[] fid, 
			byte[] startKey, byte[] endKey, 
			MapRConstants.ErrorValue errval);

	public final native long opentable(long handle, String pathtotable, MapRConstants.ErrorValue errval);

	/**
	 * numfamily travels next to familiesDesc, a byte[][], so the two form separate arguments on
	 * the native side.
	 */
	public final native String createtable(long handle, String pathtotable, 
			String tablefid,  int numfamily, 
			byte[][] familiesDesc, boolean overwrite, 
			MapRConstants.ErrorValue errval);
	public final native byte[] gettablets(long handle, String pathtotable, 
			byte[] startKey,
			MapRConstants.ErrorValue errval);
	public final native void createcolumnfamily(long handle, String fid, String path, byte[] colDescs, MapRConstants.ErrorValue errval);
	public final native void modifycolumnfamily(long handle, String fid, String path, byte[]colDescs, MapRConstants.ErrorValue errval);
	public final native void deletecolumnfamily(long handle, String fid, String path, MapRConstants.ErrorValue errval);
	public final native byte[] listcolumnfamily(long handle, String fid, MapRConstants.ErrorValue errval);
	public final native void modifytableattr(long handle, String path, byte[] tabDescs, MapRConstants.ErrorValue errval);
	public final native byte[] gettableattr(long handle, String path, MapRConstants.ErrorValue errval);
	public final native String getServerForCid(long handle, int cid, MapRConstants.ErrorValue errval);

	public final native byte[] tabletstat ( long handle, String path, MapRConstants.ErrorValue errval);
	public final native byte[] listtableindexes(long handle, String path, boolean wantStats,
			boolean refreshNow, boolean wantSiInfo, MapRConstants.ErrorValue errval);
	public final native byte[] listtablereplicas(long handle, String path, boolean wantStats,
			boolean refreshNow, boolean wantSiInfo, MapRConstants.ErrorValue errval);
	public final native void addtablereplica(long handle, String path, byte[] replicaDesc,
			byte[] autoSetupInfo, MapRConstants.ErrorValue errval);
	public final native void removetablereplica(long handle, String path, byte[] replicaDesc,
			MapRConstants.ErrorValue errval);
	public final native byte[] listtableupstreams(long handle, String path, MapRConstants.ErrorValue errval);
	public final native void removetableupstream(long handle, String path, byte[] upstreamDesc,
			MapRConstants.ErrorValue errval);
	/**
	 * accessTypes and exprs are two separate arrays passed side by side.
	 */
	public final native void setaces(long handle, String path, int[] accessTypes, String[] exprs,
			MapRConstants.ErrorValue errval);
	public final native void deleteaces(long handle, String path, MapRConstants.ErrorValue errval);
	/**
	 * setxattr and removexattr return an int and take no ErrorValue, unlike most path calls here.
	 */
	public final native int setxattr(long handle, String path, String name, byte[] value, int flags);
	public final native int removexattr(long handle, String path, String name);
	public final native IPPort[] getGatewayIps(long handle, String path, MapRConstants.ErrorValue errval);
}
