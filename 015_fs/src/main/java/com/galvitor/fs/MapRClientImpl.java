/*
 * Wraps a native file-system client handle in Java methods. The constructor opens the handle with
 * OpenClient, and most methods pass clntPtr with their own arguments to a native method inherited
 * from MapRClient. They then turn a zero pointer, a null result or an error code into a null
 * return, an IOException or a plain int. Open and create calls give the returned native file
 * pointer, clntPtr and the shared Statistics to MapRFsInStream or MapRFsOutStream, and attribute
 * changes all go through setattr, whose bitmask chooses the fields that apply. A JobTrackerWatcher
 * is built on demand from the client's ZooKeeper connect string to find the job tracker, and close
 * shuts it down before releasing the native handle.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.InodeAttributes;
import com.galvitor.fs.jni.JNIFsStatus;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRConstants;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FidInfo;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.util.Progressable;
import org.apache.zookeeper.KeeperException;

public class MapRClientImpl extends MapRClient implements MapRConstants {
	public static final Log LOG = LogFactory.getLog(MapRClient.class);
	/**
	 * Static, so one setting is shared by every client in the JVM; this class only stores it and
	 * returns it.
	 */
	private static boolean readBuffering_ = true;
	/**
	 * Native client handle. It is zero after close, and each stream built here receives this same
	 * value.
	 */
	private long clntPtr;

  private String clusterName;
  private FileSystem.Statistics stats;
  private JobTrackerWatcher jtwatcher;
  private String zkString;

	/**
	 * A zero handle from OpenClient is turned into an IOException. The ZooKeeper connect string is
	 * fetched once here, with the flag set to true, and cached for the first getZkConnectString
	 * call.
	 */
	public MapRClientImpl(String clusterName,
			long[] ips, String auth, FileSystem.Statistics stats, boolean disableNameCache) throws IOException {
		try {
			clntPtr = OpenClient(clusterName, ips, auth, disableNameCache);
			if (clntPtr == 0) {
				throw new IOException("Could not create FileClient");
			}
		} catch (UnknownHostException ioe) {
			throw ioe;
		}
		this.stats = stats;
		this.clusterName = clusterName;
		jtwatcher = null;
		zkString = this.getZkConnectString(clntPtr, true);
	}

  public String getClusterName() {
    return clusterName;
  }

	public void close() {
		if(LOG.isDebugEnabled())
			LOG.debug("MapRClient closing");
		if (jtwatcher != null) {
			jtwatcher.close();
			jtwatcher = null;
		}
		// clntPtr is zeroed before CloseClient runs, so the field no longer holds the handle being
		// released.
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
	 * Returns null instead of throwing when the native error is 136 in either sign, leaving that
	 * case to the caller; any other failure throws. err is rewritten in place to a positive code,
	 * so a native -136 reaches the caller as 136.
	 */
	public MapRFsOutStream create(String name, int mask, int mode, boolean overwrite,
			short replication, long chunkSize, Progressable progress, ErrorValue err) throws IOException {
		if(LOG.isDebugEnabled())
			LOG.debug("Create: "
					+ name
					+ " mode = "
					+ mode
					+ " replication = "
					+ replication
					+ " chunkSize = "
					+ ((mask&0x80) != 0? chunkSize: "default")
					+ " overwrite = " + overwrite);
		long filePtr = create(clntPtr, name, mask, mode, overwrite, replication,
				chunkSize, err);
		if (filePtr == 0) {
			/*
			 * Error 136 is left to the calling method, so no exception is thrown for it
			 */
			if (err.error < 0) {
				err.error = -err.error;
			}
			if (err.error == 136) {
				return null;
			} else {
				throw new IOException("Create failed for file: " + name + ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
			}
		}
		MapRFsOutStream os = new MapRFsOutStream(clntPtr, filePtr, name, stats);
		return os;
	}

	public MapRFsInStream open(String name, ErrorValue err) throws IOException {
		if(LOG.isDebugEnabled())
			LOG.debug("Open: path = " + name);
		// Mode argument 0 opens the file for reading; append uses the same native call with 1.
		InodeAttributes attr = open(clntPtr, name, 0, err);
		if (attr == null || attr.filePtr == 0) {
			/*
			 * Error 136 is left to the calling method, so no exception is thrown for it
			 */
			
			if (err.error < 0) {
				err.error = -err.error;
			}
			if (err.error == 136) {
				return null;
			} else {
				throw new IOException("Open failed for file: " + name + ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
			}
		}
		MapRFsInStream is = new MapRFsInStream(clntPtr, attr.filePtr, name, stats);
		return is;

	}

	public MapRFsInStream openFid2(FidInfo pfid, String file, int length) throws IOException {
		if(LOG.isDebugEnabled()) {
			LOG.debug("openFid2: fid = " + pfid + ", file = " + ((file != null) ? file : "") +
            ", length = " + length);
		}
		// The stream starts with file pointer 0 and no name; openAndRead performs the actual open
		// from pfid, file and length.
		MapRFsInStream is = new MapRFsInStream(clntPtr, 0, null, stats, null);
		is.openAndRead(pfid, file, length);
		return is;
	}

	public MapRFsInStream openFid(String fid, long[] ips, long chunkSize, long fileSize) throws IOException {
		if(LOG.isDebugEnabled()) {
			LOG.debug("openFid: fid = " + fid + ", chunkSize = " + chunkSize + ", fileSize = " + fileSize);
		}
		ErrorValue err = new ErrorValue();
		// Unlike open, every failure here throws, and the error code is reported with its sign as
		// returned.
		InodeAttributes attr = openFidWithParams(clntPtr, fid, ips, chunkSize, fileSize, err);
		if(attr == null || attr.filePtr == 0) {
			throw new IOException("openFid failed for fid: " + fid + ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
 		}
		MapRFsInStream is = new MapRFsInStream(clntPtr, attr.filePtr, null, stats);
		return is;
	}

	public MapRFsInStream openFid(String pfid, String file, long []ips) throws IOException {
		if(LOG.isDebugEnabled()) {
			LOG.debug("openFid: pfid = " + pfid + ", file = " + file);
		}
		ErrorValue err = new ErrorValue();
		InodeAttributes attr = openFid(clntPtr, pfid, file, ips, err);
		if(attr == null || attr.filePtr == 0) {
			// The error suffix is left out when the native call set no error code (0).
			String errMsg = 
					(err.error != 0) ? (", error: " + Errno.toString(err.error) + " (" + err.error + ")") : "";
			throw new IOException("openFid failed for pfid: " + pfid + ", file: " + file + errMsg);
		}
		MapRFsInStream is = new MapRFsInStream(clntPtr, attr.filePtr, null, stats);
		return is;
	}

	public MapRFsOutStream createFid(String pfid, String file, int mask, int mode, long chunkSize) throws IOException {
		if(LOG.isDebugEnabled()) {
			LOG.debug("createFid: pfid = " + pfid + ", file = " + file);
		}
		ErrorValue err = new ErrorValue();
		long filePtr = createFid(clntPtr, pfid, file, mask, mode, chunkSize, err);
		if(filePtr == 0) {
			throw new IOException("createFid failed for pfid: " + pfid + ", file: " + file + ", error: "
					+ Errno.toString(err.error) + " (" + err.error + ")");
		}
		MapRFsOutStream os = new MapRFsOutStream(clntPtr, filePtr, null, stats);
		return os;
	}

	public int deleteFid(String pfid, String dir) {
		if(LOG.isDebugEnabled()) {
			LOG.debug("deleteFid: pfid = " + pfid + ", dir = " + ((dir != null) ? dir : ""));
		}
		ErrorValue err = new ErrorValue();
		// err is local, so the caller sees only the returned code and no error detail.
		return removeFid(clntPtr, pfid, dir, err);
	}

	public String mkdirsFid(String pfid, String dir, int mask, int mode, boolean compress, long chunkSize) throws IOException {
		if(LOG.isDebugEnabled()) {
			LOG.debug("mkdirsFid: pfid = " + pfid + ", dir = " + dir);
		}
		ErrorValue err = new ErrorValue();
		String fidStr = mkdirsFid(clntPtr, pfid, dir, mask, mode, compress, chunkSize, err);
		// A null fid string is the only failure signal checked here.
		if(fidStr == null) {
			throw new IOException("mkdirsFid failed, Error: " + Errno.toString(err.error));
		}
		return fidStr;
	}

	public MapRFsOutStream append(String name, ErrorValue err) throws IOException {
		if(LOG.isDebugEnabled())
			LOG.debug("Append: path = " + name);
		// Mode 1 opens the file for writing; the same rule as open applies: error 136 returns
		// null.
		InodeAttributes attr = open(clntPtr, name, 1, err);
		if (attr == null || attr.filePtr == 0) {
			/*
			 * Error 136 is left to the calling method, so no exception is thrown for it
			 */
			
			if (err.error < 0) {
				err.error = -err.error;
			}
			if (err.error == 136) {
				return null;
			} else {
				throw new IOException("Append failed for file: " + name + ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
			}
		}

		MapRFsOutStream os = new MapRFsOutStream(clntPtr, attr.filePtr, name, stats);
		// Moves the stream to the end of the existing data, so new writes extend the file instead
		// of overwriting it.
		os.seekToEof();
		return os;
	}

	public int delete(String name, boolean recursive, ErrorValue err) {
		return remove(clntPtr, name, recursive, err);
	}

	public MapRFileStatus getFileStatus(String name, boolean needSlashMapr, String authority, ErrorValue err) {
		// The native attributes are turned into a MapRFileStatus by MapRFileStatus.getStatus; err
		// carries any failure.
		return MapRFileStatus.getStatus(getattr(clntPtr, name, needSlashMapr, authority, err));
	}

	public MapRFileStatus[] listStatus(String name, boolean showVols,
																		 boolean needSlashMapr,
																		 boolean showHidden,
                                     String authority,
																		 ErrorValue err) {
		return MapRFileStatus.getStatus(readdirplus(clntPtr, name, showVols, needSlashMapr, showHidden, authority, err));
	}

	public int rename(String src, String dest, ErrorValue err) {
		return rename(clntPtr, src, dest, err);
	}

	public int mkdirs(String name, int mask, int mode, boolean compress, long chunkSize, ErrorValue err, boolean needFid) {
		return mkdirs(clntPtr, name, mask, mode, compress, chunkSize, err, needFid);
	}

	public MapRBlockLocation[] getBlockLocations(String name, long start,
			long len, boolean usePrimaryFid, boolean needDiskBlocks, ErrorValue err) {
		return MapRBlockLocation.getLocation(getBlockInfo(clntPtr, name, start, len,
				usePrimaryFid, needDiskBlocks, err));
	}

	public int setattr(String name, int bitmask, String userName,
			String groupName, long mtime, long atime, int mode, short replication,
			boolean canCompress, String compressionName, long chunkSize,
			ErrorValue err) {
		return setattr(clntPtr, name, bitmask, userName, groupName, mtime, atime,
				mode, replication, canCompress, compressionName, chunkSize, err);
	}

	/**
	 * Bit 1 marks userName and bit 2 marks groupName, so a null name leaves that field out of the
	 * mask. For example, a non-null user with a null group gives b = 1. The other arguments get
	 * filler values with their bits clear.
	 */
	public int setOwner(String name, String userName, String groupName,
			ErrorValue err) {
		int b = 0;
		if (userName != null)
			b |= 1;
		if (groupName != null)
			b |= 2;
		return setattr(clntPtr, name, b, userName, groupName, 0, 0, -1,
				(short) 0, true, null, -1, err);
	}

	public int setOwnerFid(String name, String userName, String groupName,
			ErrorValue err) {
		int b = 0;
		if (userName != null)
			b |= 1;
		if (groupName != null)
			b |= 2;
		// Same as setOwner plus bit 0x400, so both names present give 0x403.
		b |= 0x400;
		return setattr(clntPtr, name, b, userName, groupName, 0, 0, -1, (short) 0,
				true, null, -1, err);
	}

	/**
	 * A value of -1 leaves that time out of the mask: a given mtime with atime -1 gives b = 4.
	 */
	public int setTimes(String name, long mtime, long atime, ErrorValue err) {
		int b = 0;
		if (mtime != -1)
			b |= 4;
		if (atime != -1)
			b |= 8;
		return setattr(clntPtr, name, b, null, null, mtime, atime, -1, (short) 0,
				true, null, -1, err);
	}

	public int setPermission(String name, int mode, ErrorValue err) {
		// Bit 16 selects the mode field.
		return setattr(clntPtr, name, 16, null, null, 0, 0, mode, (short) 0,
				true, null, -1, err);
	}

	public FsStatus getStatus() {
		JNIFsStatus fs = getStatus(clntPtr);
		// Only capacity, used and remaining are copied from the native status.
		return new FsStatus(fs.getCapacity(), fs.getUsed(), fs.getRemaining());
	}

	public int setReplication(String name, short replication, ErrorValue err) {
		// Bit 32 selects the replication field.
		return setattr(clntPtr, name, 32, null, null, 0, 0, -1, replication,
				true, null, -1, err);
	}

	public void createSymlink(String target, String link, ErrorValue linkErr) throws IOException {
		createSymlink(clntPtr, target, link, linkErr);
	}

	public Path getLinkTarget(String f, ErrorValue err) {
		// The string from readlink is wrapped in a Path without checking err first.
		String link = readlink(clntPtr, f, err);
		return new Path(link);
	}

	/**
	 * Applies only to directories and returns -1 for files or when the status lookup fails. The
	 * mask is 64, plus 0x200 when a compressor name is given (0x240 in total), and val goes in the
	 * canCompress slot.
	 */
	public int setCompression(String path, boolean val, String compName, ErrorValue err) {
		MapRFileStatus status = MapRFileStatus.getStatus(getattr(clntPtr, path,
				false, null, err));
		if (status != null && status.isDir()) {
			int mask = 64;
			if (compName != null) {
				mask |= 0x200;
			}
			return setattr(clntPtr, path, mask, null, null, 0, 0, -1,
					(short) 0, val, compName, -1, err);
		}
		return -1;
	}

	public int setChunkSize(String path, long val, ErrorValue err) {
		MapRFileStatus status = MapRFileStatus.getStatus(getattr(clntPtr, path,
				false, null, err));
		// The sign is normalised here, so both 136 and -136 from getattr stop the call with -1.
		if (err.error < 0) {
			err.error = -err.error;
		}
		if (status == null || err.error == 136) {
			return -1;
		}

		if (status.isDir()) {
			// Bit 128 selects the chunk-size field, and val fills the chunk-size slot.
			return setattr(clntPtr, path, 128, null,
					null, 0, 0, -1, (short) 0, true, null, val, err);
		}
		return -1;
	}

	public FileSystem.Statistics getStatistics() {
		return stats;
	}

	public int mountVolume(String volName, String mountPath,
			String username) {
		return mountVolume(clntPtr, volName, mountPath, username);
	}

	public int unmountVolume(String volName, String mountPath,
			String username, int pCid, int pCinum, int pUniq) {
		return unmountVolume(clntPtr, volName, mountPath, username, pCid, pCinum, pUniq);
	}

	public String getMountPath(String username, int pCid, int pCinum, int pUniq) {
		return getMountPath(clntPtr, username, pCid, pCinum, pUniq);
	}

	public int createSnapshot(String volName, int volId, int rootCid,
			String snapshotName, boolean mirrorSnapshot, String username) {
		return createSnapshot(clntPtr, volName, volId, rootCid, snapshotName,
				mirrorSnapshot, username);
	}

	public int createVolLink(String volName, String volLink, boolean writeable, boolean hidden) {
		return createVolLink(clntPtr, volName, volLink, writeable, hidden);
	}

	public int deleteVolLink(String volLink) {
		return deleteVolLink(clntPtr, volLink);
	}

	/**
	 * Clears the umask bits from the requested mode, using FsPermission.getDefault() when
	 * permission is null. For example, mode 0777 with umask 022 gives 0755.
	 */
	public static int getModeBits(FsPermission permission, Configuration conf) {
		short mode = permission != null ? permission.toShort()
				: FsPermission.getDefault().toShort();
		mode &= ~FsPermission.getUMask(conf).toShort();
		return (int) mode;
	}

	// The string cached at construction is used only once; later calls ask the client again.
	public synchronized String getZkConnectString() {
		String ret = zkString;
		// An empty cached string counts as missing; in that case the client is asked again with
		// the flag set to false.
		if (ret == null || ret.isEmpty()) {
			ret = getZkConnectString(clntPtr, false);
		}
		zkString = null;
		return ret;
	}

	/**
	 * Creates the watcher on first use and reuses it across calls. Session-expired, session-moved
	 * and connection-loss errors discard the watcher and loop back. Because the cached connect
	 * string has already been used, each rebuild asks the native client for fresh ZooKeeper
	 * locations. No attempt cap is applied: the loop ends on success, on another error or on
	 * interruption.
	 */
	public synchronized InetSocketAddress[] getJobTrackerAddrs() throws IOException {
		boolean done = false;
		int attempts = 0;
		// A single-element array holds the one address found.
		InetSocketAddress[] jobTrackerAddrs = new InetSocketAddress[1];

	  while (!done) {
	    if (jtwatcher == null) {
	      String zkConnectString;
	    	zkConnectString = getZkConnectString();
	
	        if (LOG.isDebugEnabled())
	            LOG.debug("zkConnectString: = " + zkConnectString);
	
	        if (zkConnectString == null || zkConnectString.isEmpty()) {
	            throw new IOException(
	                    "Failed to get Zookeeper information for cluster" + " " + getClusterName());
	        }

	      jtwatcher = new JobTrackerWatcher(zkConnectString);
	      // A failed connect closes and clears the watcher, so the next call starts from scratch.
	      if (!jtwatcher.connect()) {
	      	  jtwatcher.close();
	          jtwatcher = null;
	          throw new IOException(
	              "Failed to connect to Zookeeper at " + zkConnectString + " for cluster" + " " + getClusterName());
	      }
	    }
	
	    try {
	      jobTrackerAddrs[0] = jtwatcher.findJobTrackerAddr();
	      done = true;
	    } catch (KeeperException ke) {
	      if (ke instanceof KeeperException.SessionExpiredException ||
	          ke instanceof KeeperException.SessionMovedException  ||
	          ke instanceof KeeperException.ConnectionLossException) {
	    	  jtwatcher.close();
	    	  jtwatcher = null;
	    	  attempts ++;
	    	  LOG.error("Retrying...Fetching new Zookeeper locations from CLDB.  Attempt #" + attempts);
			  try {
			      // Back-off grows by 2 seconds per attempt (2, 4, … 30 s) and stays at 30 s once
			      // attempts * 2 exceeds 30, that is from attempt 16.
			      if ((attempts * 2) > (30000 / 1000)) {
			        Thread.currentThread().sleep(30000);
			      } else {
			        Thread.currentThread().sleep(attempts * 2 * 1000);
			      }
			    } catch (InterruptedException ie) {
			      // The interrupt flag is restored before the interruption is reported as an
			      // InterruptedIOException.
			      Thread.currentThread().interrupt();
			      throw new InterruptedIOException("Interrupted while fetching Zookeeper information for cluster " + getClusterName());
			    }
	      } else {
	    	  throw new IOException("Failed to get Zookeeper information for cluster" + " " + getClusterName());	       
	      }
	    }
	  }
	
	  // findJobTrackerAddr returns null after an interruption or a non-retryable KeeperException.
	  // The watcher's connect string is read for the message before the watcher is closed and
	  // dropped.
	  if (jobTrackerAddrs[0] == null) {
	    String zkConnectString = jtwatcher.getZKString(); 
	    jtwatcher.close();
	    jtwatcher = null;
	    throw new IOException(
	        "Failed to get jobtracker location from Zookeeper at " + zkConnectString + " for cluster" + " " + getClusterName());
	  }
	
	  return jobTrackerAddrs;
	}
	
}
