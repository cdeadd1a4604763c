/*
 * Wraps a native client handle: the constructor opens it and keeps its pointer in clntPtr, and
 * every native method receives that pointer. File creation and opening turn a zero file pointer
 * into an IOException that carries the errno and its text. The metadata setters build a bitmask
 * from the MapRConstants flags that tells native setattr which of its arguments to apply. The
 * class also finds the job tracker by lazily creating a JobTrackerWatcher from the cluster's
 * ZooKeeper connect string. It rebuilds that watcher, with backoff, whenever its session fails.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.apache.zookeeper.KeeperException;

class MapRClient implements MapRConstants {
  public static final Log LOG = LogFactory.getLog(MapRClient.class);

  /**
   * Out-parameter that native create and open fill with an errno. It is read only when they return
   * a zero pointer.
   */
  static class ErrorValue {
    int error;
  }

  /**
   * Set to 0 by close. Output and input streams are given the same value when they are created.
   */
  private long clntPtr; // opaque pointer


  private String clusterName;

  private FileSystem.Statistics stats;

  /**
   * Static, so setReadBuffering changes the setting for every client in the JVM.
   */
  private static boolean readBuffering_ = true;

  private JobTrackerWatcher jtwatcher;
	/**
	 * Filled with refresh=true at construction and cleared by the first getZkConnectString call.
	 */
	private String zkString;

  private native final long OpenClient(String clustername, long[] ips, String auth);

  private native final void CloseClient(long clnt);

  private native final long create(long clntPtr,
				   String path,
				   int mask,
				   int mode,
				   boolean overwrite,
				   short replication,
				   long chunkSize,
				   ErrorValue errval);

  private native final long open(long clntPtr, String path, int flags, ErrorValue errval);

  private native final int remove(long clntPtr, String path, boolean recursive);

  private native final int rmdir(long clntPtr, String path);

  private native final MapRFileStatus getattr(long clntPtr, String path, boolean needSlashMapr);

  private native final int setattr(long clntPtr,
				   String path,
				   int bitmask,
				   String owner,
				   String group,
				   long mtime,
				   long atime,
				   int perm,
				   short replication,
           boolean compression,
           long chunkSize);

  private native final int mkdirs(long clntPtr, String path, int mask, int mode, boolean compress, long chunkSize);

  private native final int rename(long clntPtr, String srcPath, String dstPath);

  private native final MapRFileStatus[] readdirplus(long clntPtr,
						    String path,
                            boolean showVols,
						    boolean needSlashMapr);

  private native final MapRBlockLocation[] getBlockInfo(long clntPtr, String path,
							long start, long len, boolean usePrimaryFid);


  private native void createSymlink(long clntPtr, String target, String link);
  private native String readlink(long clntPtr, String path);


  // mapr volumes
  private native int mountVolume(long clntPtr, String volName, String mountPath, String username);
  private native int unmountVolume(long clntPtr, String volName, String mountPath, String username, int pCid, int pCinum, int pUniq);
  private native String getMountPath(long clntPtr, String volName, String mountPath, String username, int pCid, int pCinum, int pUniq);

  //mapr snapshots
  private native int createSnapshot(long clntPtr, String volName, int volId, int rootCid, String snapshotName, boolean mirrorSnapshot, String username);

  public static native int init(int debugLevel, String logDir, boolean logQuiet, boolean isClient);
  public static native void cleanup();

  public static native String getZkConnectString(long clntPtr, boolean refresh);

  // mapr volume links
  private native int createVolLink(long clntPtr, String volName, String volLink, boolean writeable);
  private native int deleteVolLink(long clntPtr, String volLink);

  public MapRClient(String clustername, long[] ips, String auth,
                    FileSystem.Statistics stats) throws IOException {
    try {
      // OpenClient returns 0 on failure, which becomes an IOException; an UnknownHostException
      // from it propagates unchanged.
      if ((clntPtr = OpenClient(clustername, ips, auth)) == 0) {
        throw new IOException("Could not create FileClient");
      }
    } catch (UnknownHostException e) {
      throw e;
    }
    this.stats = stats;
    this.clusterName = clustername;
    this.jtwatcher = null;
	// The one query made with refresh=true; its result is cached until the first
	// getZkConnectString call.
	this.zkString = getZkConnectString(clntPtr, true);
  }

  public String getClusterName() {
    return this.clusterName;
  }

  /**
   * The watcher is closed before the native client. clntPtr is zeroed before CloseClient runs, so
   * the field never holds a pointer that is being released.
   */
  public void close() {
    if (LOG.isDebugEnabled())
        LOG.debug("MapRClient closing");
    if (jtwatcher != null) {
      jtwatcher.close();
      jtwatcher = null;
    }
    long ptr = clntPtr;
    clntPtr = 0;
    CloseClient(ptr);
  }

  public static void setReadBuffering(boolean v) {
    readBuffering_ = v;
  }

  public static boolean readBuffering() {
    return readBuffering_;
  }

  /**
   * chunkSize appears in the log only when mask contains ChunkSizeBit; otherwise "default" is
   * logged. The mask itself is passed unchanged to native create.
   */
  public MapRFsOutStream create(String path, int mask, int mode, boolean overwrite, short replication, long chunkSize, Progressable progress)
    throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("Create: " + path  +  " mode = " + mode + " replication = " + replication +
  	    " chunkSize = " + ((mask & ChunkSizeBit) != 0 ? chunkSize : "default") + 
  	    " overwrite = " + overwrite);
    ErrorValue err = new ErrorValue();
    long filePtr = create(clntPtr, path, mask, mode, overwrite, replication, chunkSize, err);
    if (filePtr == 0) {
      throw new IOException("Create failed: errno " + err.error + ":" +
			    Errno.toString(err.error) + ", file: " + path);
    }
    return new MapRFsOutStream(clntPtr, filePtr, path, stats);
  }

  public MapRFsInStream open(String path) throws IOException {
    if (LOG.isDebugEnabled())
        LOG.debug("Open: path = " + path);
	ErrorValue err = new ErrorValue();
    // Flag 0 opens for reading; append below passes 1 instead.
    long filePtr = open(clntPtr, path, 0, err);
    if (filePtr == 0) {
      throw new IOException("Open: errno " + err.error +
			    ": " + Errno.toString(err.error) + ", file: " + path);
    }
    return new MapRFsInStream(clntPtr, filePtr, path, stats);
  }

  public MapRFsOutStream append(String path) throws IOException {
    if (LOG.isDebugEnabled())
        LOG.debug("Append: path = " + path);
	ErrorValue err = new ErrorValue();
    long filePtr =  open(clntPtr, path, 1, err);
    if (filePtr == 0)
      throw new IOException("Append: errno " + err.error +
			    ": " + Errno.toString(err.error) + ", file: " + path);
    MapRFsOutStream os = new MapRFsOutStream(clntPtr, filePtr, path, stats);
    // The native open does not position the stream, so seekToEof moves writes to the end of the
    // existing file.
    os.seekToEof();
    return os;
  }

  /**
   * This and the following wrappers return the native status or object directly and throw no
   * checked exception.
   */
  public int delete(String path, boolean recursive) {
    return remove(clntPtr, path, recursive);
  }

  public MapRFileStatus getFileStatus(String path, boolean needSlashMapr) {
    return getattr(clntPtr, path, needSlashMapr);
  }

  public MapRFileStatus[] listStatus(String src, boolean showVols, boolean needSlashMapr) {
    return readdirplus(clntPtr, src, showVols, needSlashMapr);
  }

  public int rename(String src, String dst) {
    return rename(clntPtr, src, dst);
  }

  public int mkdirs(String path, int mask, int mode, boolean compress, long chunkSize) {
    return mkdirs(clntPtr, path, mask, mode, compress, chunkSize);
  }

  public MapRBlockLocation[] getBlockLocations(String path, long start,
                    long len, boolean usePrimaryFid) {
    return getBlockInfo(clntPtr, path, start, len, usePrimaryFid);
  }

  public int setattr(String path, int bitmask, String ownerName, String groupName,
		     long mtime, long atime, int perm,
		     short repl, boolean useCompression, long chunkSize) {
    return setattr(clntPtr, path, bitmask, ownerName, groupName, mtime, atime, perm, repl, useCompression, chunkSize);
  }

  /**
   * Only non-null names set their bit: owner alone gives 1 (UserBit), group alone 2 (GroupBit),
   * both 3. The remaining arguments carry the same filler values used by the other single-field
   * setters.
   */
  public int setOwner(String path, String ownerName, String groupName) {
    int b = 0;
    if (ownerName != null) b |= 1;
    if (groupName != null) b |= 2;
    return setattr(clntPtr, path, b, ownerName, groupName, 0, 0, -1, (short)0, true, -1);
  }

  /**
   * -1 means leave unchanged. For example, mtime -1 and atime 5000 give b = 8 (AtimeBit), so only
   * atime is named in the mask.
   */
  public int setTimes(String path, long mtime, long atime) {
    int b = 0;
    if (mtime != -1) b |= 4;
    if (atime != -1) b |= 8;

    return setattr(clntPtr, path, b, null, null, mtime, atime, -1, (short)0, true, -1);
  }

  public int setPermission(String path, int perm) {
    // Only ModeBit is set; ReplBit is the matching flag in setReplication.
    return setattr(clntPtr, path, ModeBit, null, null, 0, 0, perm, (short)0, true, -1);
  }

  public int setReplication(String path, short repl) {
    return setattr(clntPtr, path, ReplBit, null, null, 0, 0, -1, repl, true, -1);
  }

  public void createSymlink(String target, String link) throws IOException {
    createSymlink(clntPtr, target, link);
  }

  public Path getLinkTarget(String f) {
    String link = readlink(clntPtr, f);
    return new Path(link);
  }

  /**
   * Reads the attributes first and returns -1 for anything that is not a directory, without
   * calling setattr.
   */
  public int setCompression(String path, boolean val) {
    MapRFileStatus status = getattr(clntPtr, path, false);

    if(status.isDir()) {
      return setattr(clntPtr, path, CompressBit, null, null, 0, 0, -1, (short)0, val, -1);
    } else { /* Currently, compression cannot be set on a regular file (only
                on dirs). */
      return -1;
    }
  }

  /**
   * Same directory check as setCompression. The new size travels in the chunkSize argument under
   * ChunkSizeBit.
   */
  public int setChunkSize(String path, long val) {
    MapRFileStatus status = getattr(clntPtr, path, false);

    if(status.isDir()) {
      return setattr(clntPtr, path, ChunkSizeBit, null, null, 0, 0, -1, (short)0, true, val);
    } else { /* Currently, chunksize cannot be set on a regular file (only
                on dirs). */
      return -1;
    }
  }

 
  public FileSystem.Statistics getStatistics() {
    return stats;
  }
  
  /*
   * mapr volumes
   */
  public int mountVolume(String volName, String mountPath, String username) {
    return mountVolume(clntPtr, volName, mountPath, username);
  }


  public int unmountVolume(String volName, String mountPath, String username, int pCid, int pCinum, int pUniq) {
    return unmountVolume(clntPtr, volName, mountPath, username, pCid, pCinum, pUniq);
  }

  public String getMountPath(String volName, String mountPath, String username, int pCid, int pCinum, int pUniq) {
    return getMountPath(clntPtr, volName, mountPath, username, pCid, pCinum, pUniq);
  }

  /*
   * mapr snapshots
   */
  public int createSnapshot(String volName, int volId, int rootCid, String snapshotName, boolean mirrorSnapshot, String username) {
    return createSnapshot(clntPtr, volName, volId, rootCid, snapshotName, mirrorSnapshot, username);
  }

  /*
   * mapr volume links
   */
  public int createVolLink(String volName, String volLink, boolean writeable) {
    return createVolLink(clntPtr, volName, volLink, writeable);
  }

  public int deleteVolLink(String volLink) {
    return deleteVolLink(clntPtr, volLink);
  }


  /**
   * 99999 marks an unset key, and dfs.umaskmode (octal, as "022") takes precedence over dfs.umask
   * (decimal, as 18). For example mode 511 (0777) with umask 022 gives 493 (0755). With neither key
   * set, the mode is returned unmasked.
   */
  public static int getModeBits(FsPermission permission, Configuration conf) {
    // A null permission falls back to Hadoop's FsPermission default.
    int mode = (permission != null) ?
      (int) permission.toShort() : (int) FsPermission.getDefault().toShort();

    String umaskMode = conf.getTrimmed("dfs.umaskmode");
    // The text is parsed as octal, so "022" gives 18, and a value such as "089" throws
    // NumberFormatException.
    int umask = (umaskMode != null) ? Integer.parseInt(umaskMode, 8) : 99999;
    if (umask == 99999)
      umask = conf.getInt("dfs.umask", 99999);
    if (umask != 99999)
      mode = mode & (~ umask);

    return mode;
  }
	
  /**
   * The first call returns the string cached at construction, then clears the field. Later calls
   * ask the native side again with refresh=false, so a rebuilt watcher gets a newly fetched
   * string.
   */
  public synchronized String getZkConnectString() {
  	String ret = this.zkString;
  	if (ret == null || ret.isEmpty()) {
  		ret = MapRClient.getZkConnectString(clntPtr, false);
  	}
  	this.zkString = null;
  	return ret;
  }

  /**
   * Returns a one-element array. Watcher creation is repeated only after session-level ZooKeeper
   * failures; other failures throw IOException.
   */
  public InetSocketAddress[] getJobTrackerAddrs() throws IOException {

    boolean done = false;
    int attempts = 0;
    InetSocketAddress[] jobTrackerAddrs = new InetSocketAddress[1];

    while (done == false) {
      // The watcher is created lazily and kept across calls, so later calls reuse the same
      // ZooKeeper session.
      if (this.jtwatcher == null) {
        String zkConnectString = getZkConnectString();

        if (LOG.isDebugEnabled())
            LOG.debug("zkConnectString: = " + zkConnectString);

        if ((zkConnectString == null) || (zkConnectString.isEmpty())) {
          throw new IOException("Failed to get Zookeeper information for cluster " +
              this.getClusterName());
        }

        this.jtwatcher = new JobTrackerWatcher(zkConnectString);

        // A watcher whose connect failed still has a null s_zk, so its close returns at once.
        if (this.jtwatcher.connect() == false) {
          this.jtwatcher.close();
          this.jtwatcher = null;
          throw new IOException("Failed to connect to Zookeeper at " +
              zkConnectString + " for cluster " + this.getClusterName());
        }
      }



      try {
        // A null result still ends the loop and is handled by the check after it.
        jobTrackerAddrs[0] = this.jtwatcher.findJobTrackerAddr();
        done = true;
      } catch (KeeperException ke) {
         if ((ke instanceof KeeperException.SessionExpiredException)
            || (ke instanceof KeeperException.SessionMovedException)
            ||  (ke instanceof KeeperException.ConnectionLossException)) {
          // Close the old jt watcher, a new one will get created
          // on the next pass through the loop.
          this.jtwatcher.close();
          this.jtwatcher = null;
          // Counts only session-level failures; the sleep grows by 2 s each time, for example 6 s
          // on attempt 3, and stays at 30 s from attempt 16.
          attempts += 1;
          // Retry indefinitely, backing off up to the ZooKeeper connection timeout.
          LOG.error("Retrying...Fetching new Zookeeper locations from CLDB.  Attempt #" +  attempts);
          try {
            if (attempts * 2 > JobTrackerWatcher.ZK_CONNECTION_TIMEOUT / 1000) {
              Thread.currentThread().sleep(JobTrackerWatcher.ZK_CONNECTION_TIMEOUT);
            } else {
              Thread.currentThread().sleep(attempts * 2 * 1000);
            }
          } catch (InterruptedException ie2) {
            Thread.currentThread().interrupt();
            // InterruptedIOException is an IOException, so the interruption fits the declared
            // throws clause, and the flag is restored first.
            throw new InterruptedIOException("Interrupted while fetching Zookeeper locations for cluster " +
                this.getClusterName());
          }

        } else {
          throw new IOException("Failed to get Zookeeper information for cluster " +
                this.getClusterName());
        }
      }

     } // done.

    // The watcher is discarded so that the next call starts from a newly fetched connect string.
    if (jobTrackerAddrs[0] == null) {
      String zkConnectString = this.jtwatcher.getZKString();
      this.jtwatcher.close();
      this.jtwatcher = null;
      throw new IOException("Failed to get jobtracker location from Zookeeper at " +
					    zkConnectString + " for cluster " + this.getClusterName());
    }

    return jobTrackerAddrs;
  }

}
