/*
 * Wraps a native client handle with a Java API for files, directories, volumes, key-value stores
 * and tables. Most instance methods pass the handle stored at construction to the matching native
 * method inherited from MapRClient. They then turn the raw result (a file pointer, an attribute
 * object, or serialized protobuf bytes) into a stream, a status object or a parsed message, or
 * into an IOException built from the ErrorValue code. The constructor creates the handle and close
 * zeroes it. A lazily created ZooKeeper watcher and a one-shot cached connect string form instance
 * state, and both are accessed only inside synchronized methods.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.IPPort;
import com.galvitor.fs.jni.InodeAttributes;
import com.galvitor.fs.jni.JNIFsStatus;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.util.List;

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

/**
 * Besides plain pass-throughs, the methods share one failure convention: a zero pointer, null
 * object or null reply means failure, and the code the native call stored in the ErrorValue feeds
 * the exception text.
 */
public class MapRClientImpl extends MapRClient implements MapRConstants {
  /**
   * The log category is the parent MapRClient class, so logging configured for that name also
   * controls output from this subclass.
   */
  public static final Log LOG = LogFactory.getLog(MapRClient.class);
  /**
   * These two settings are static, so all instances in the process share them; this class only
   * stores and returns them.
   */
  private static boolean readBuffering_ = true;
  private static int slowOpsThreshold = 0;

  /**
   * The handle is nonzero after successful construction and zero after close, and it is handed to
   * the native methods on each call.
   */
  private long clntPtr;
  private String clusterName;
  private FileSystem.Statistics stats;
  private JobTrackerWatcher jtwatcher;
  /**
   * Filled at construction and given out once by getZkConnectString, which then clears it so that
   * later calls query the native client again.
   */
  private String zkString;

  /**
   * OpenClient signals failure by returning 0, which becomes an IOException; an
   * UnknownHostException it throws propagates unchanged. The handle must exist before the
   * remaining fields and the ZooKeeper string are set up.
   */
  public MapRClientImpl(String clusterName, long[] ips, String auth,
                        FileSystem.Statistics stats, boolean disableNameCache)
    throws IOException {
    try {
      clntPtr = OpenClient(clusterName, ips, auth, disableNameCache);
      if (clntPtr == 0)
        throw new IOException("Could not create FileClient");
    } catch (UnknownHostException e) {
      throw e;
    }
    this.stats = stats;
    this.clusterName = clusterName;
    this.jtwatcher = null;
    // This first fetch passes true; refetches in getZkConnectString pass false.
    zkString = getZkConnectString(clntPtr, true);
  }

  public String getClusterName() {
    return clusterName;
  }

  /**
   * The watcher is closed first. The handle is copied and the field zeroed before CloseClient
   * runs, so a second close passes 0 to CloseClient.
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

  public static void setSlowOpsThreshold(int v) {
    slowOpsThreshold = v;
  }

  public static int getSlowOpsThreshold() {
    return slowOpsThreshold;
  }

  /**
   * The chunk size is logged only when bit 0x80 of mask is set; otherwise the log shows "default".
   */
  public MapRFsOutStream create(String name, int mask, int mode, boolean overwrite,
                                short replication, long chunkSize, Progressable progress, ErrorValue err)
    throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Create: " + name +
      		" mode = " + mode +
      		" replication = " + replication +
      		" chunkSize = " + ((mask & 0x80) != 0 ? chunkSize : "default") +
      		" overwrite = " + overwrite);
    }

    // A zero file pointer means failure, with the code left in err.
    long filePtr = create(clntPtr, name, mask, mode, overwrite, replication, chunkSize, err);
    if (filePtr == 0) {
      // The code is made positive for both the caller and the message. For example, -136 becomes
      // 136, and that value returns null instead of throwing.
      if (err.error < 0)
        err.error = -err.error;
      if (err.error == 136)
        return null;
      throw new IOException("Create failed for file: " + name + ", error: " +
          Errno.toString(err.error) + " (" + err.error + ")");
    }
    // The stream keeps the same client handle, so it depends on this client staying open.
    return new MapRFsOutStream(clntPtr, filePtr, name, stats);
  }

  public MapRFsInStream open(String name, ErrorValue err) throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("Open: path = " + name);
    // Flag 0 opens for reading; append uses flag 1 on the same native call. A null result and a
    // zero filePtr are both treated as failure.
    InodeAttributes attr = open(clntPtr, name, 0, err);
    if (attr == null || attr.filePtr == 0) {
      if (err.error < 0)
        err.error = -err.error;
      if (err.error == 136)
        return null;
      throw new IOException("Open failed for file: " + name + ", error: " +
                            Errno.toString(err.error) + " (" + err.error + ")");
    } else {
      return new MapRFsInStream(clntPtr, attr.filePtr, name, stats, attr);
    }
  }

  public MapRFsInStream openFid2(FidInfo pfid, String file, int length) throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("openFid2: fid = " + pfid + ", file = " +
          (file != null ? file : "") + ", length = " + length);
    // The stream starts with file pointer 0 and no name. openAndRead does the actual open, so any
    // failure surfaces from that call.
    MapRFsInStream is = new MapRFsInStream(clntPtr, 0, null, stats);
    is.openAndRead(pfid, file, length);
    return is;
  }

  public MapRFsInStream openFid(String fid, long[] ips, long chunkSize, long fileSize)
    throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("openFid: fid = " + fid + ", chunkSize = " + chunkSize +
          ", fileSize = " + fileSize);
    ErrorValue err = new ErrorValue();
    // Unlike open, err is neither sign-normalized nor checked for 136, so the message shows the
    // code exactly as returned.
    InodeAttributes attr = openFidWithParams(clntPtr, fid, ips, chunkSize, fileSize, err);
    if (attr.filePtr == 0) {
      throw new IOException("openFid failed for fid: " + fid + ", error: " +
          Errno.toString(err.error) + " (" + err.error + ")");
    } else {
      return new MapRFsInStream(clntPtr, attr.filePtr, null, stats, attr);
    }
  }

  public MapRFsInStream openFid(String pfid, String file, long[] ips) throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("openFid: pfid = " + pfid + ", file = " + file);
    ErrorValue err = new ErrorValue();
    InodeAttributes attr = openFid(clntPtr, pfid, file, ips, err);
    if (attr.filePtr == 0) {
      String errMsg;
      // The error part of the message is left out when the native call left err.error at 0.
      if (err.error != 0)
        errMsg = ", error: " + Errno.toString(err.error) + " (" + err.error + ")";
      else
        errMsg = "";
      throw new IOException("openFid failed for pfid: " + pfid + ", file: " + file + errMsg);
    } else {
      return new MapRFsInStream(clntPtr, attr.filePtr, null, stats, attr);
    }
  }

  public MapRFsOutStream createFid(String pfid, String file, int mask, int mode, long chunkSize)
    throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("createFid: pfid = " + pfid + ", file = " + file);
    ErrorValue err = new ErrorValue();
    // A zero pointer means failure, and the exception reports the code from err.
    long filePtr = createFid(clntPtr, pfid, file, mask, mode, chunkSize, err);
    if (filePtr == 0) {
      throw new IOException("createFid failed for pfid: " + pfid + ", file: " + file +
          ", error: " + Errno.toString(err.error) + " (" + err.error + ")");
    } else {
      return new MapRFsOutStream(clntPtr, filePtr, null, stats);
    }
  }

  public int deleteFid(String pfid, String dir) {
    if (LOG.isDebugEnabled())
      LOG.debug("deleteFid: pfid = " + pfid + ", dir = " + (dir != null ? dir : ""));
    ErrorValue err = new ErrorValue();
    // The ErrorValue is local, so callers see only the returned status.
    return removeFid(clntPtr, pfid, dir, err);
  }

  public String mkdirsFid(String pfid, String dir, int mask, int mode, boolean compress,
                          long chunkSize) throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("mkdirsFid: pfid = " + pfid + ", dir = " + dir);
    ErrorValue err = new ErrorValue();
    // A null string means failure; otherwise the string produced by the native call is returned as
    // is.
    String fidStr = mkdirsFid(clntPtr, pfid, dir, mask, mode, compress, chunkSize, err);
    if (fidStr == null)
      throw new IOException("mkdirsFid failed, Error: " + Errno.toString(err.error));
    return fidStr;
  }

  public MapRFsOutStream append(String name, ErrorValue err) throws IOException {
    if (LOG.isDebugEnabled())
      LOG.debug("Append: path = " + name);
    // Flag 1 opens for appending, and the failure handling matches open, including the null return
    // for code 136.
    InodeAttributes attr = open(clntPtr, name, 1, err);
    if (attr == null || attr.filePtr == 0) {
      if (err.error < 0)
        err.error = -err.error;
      if (err.error == 136)
        return null;
      throw new IOException("Append failed for file: " + name + ", error: " +
                            Errno.toString(err.error) + " (" + err.error + ")");
    } else {
      MapRFsOutStream os = new MapRFsOutStream(clntPtr, attr.filePtr, name, stats);
      // Moving to end of file makes writes land after the existing data instead of overwriting
      // from offset 0.
      os.seekToEof();
      return os;
    }
  }

  public int delete(String name, boolean recursive, ErrorValue err) {
    return remove(clntPtr, name, recursive, err);
  }

  public MapRFileStatus getFileStatus(String name, boolean needSlashMapr, String authority, ErrorValue err) {
    // The raw getattr result is converted by MapRFileStatus.getStatus; failures are reported
    // through err.
    return MapRFileStatus.getStatus(getattr(clntPtr, name, needSlashMapr, authority, err));
  }

  public MapRFileStatus[] listStatus(String name, boolean showVols,
                                     boolean needSlashMapr, boolean showHidden, String authority,
                                     ErrorValue err) {
    // Each directory entry from readdirplus is converted to a MapRFileStatus in one batch.
    return MapRFileStatus.getStatus(readdirplus(clntPtr, name, showVols, needSlashMapr, showHidden, authority, err));
  }

  public int rename(String src, String dest, ErrorValue err) {
    return rename(clntPtr, src, dest, err);
  }

  public int mkdirs(String name, int mask, int mode, boolean compress,
                    long chunkSize, ErrorValue err, boolean needFid) {
    return mkdirs(clntPtr, name, mask, mode, compress, chunkSize, err, needFid);
  }

  public MapRBlockLocation[] getBlockLocations(String name, long start, long len,
                                               boolean usePrimaryFid, boolean needDiskBlocks,
                                               ErrorValue err) {
    // The native block info is turned into MapRBlockLocation objects covering the range from start
    // for len bytes.
    return MapRBlockLocation.getLocation(getBlockInfo(clntPtr, name, start, len, usePrimaryFid, needDiskBlocks, err));
  }

  public int setattr(String name, int bitmask, String user, String group,
                     long mtime, long atime, int mode, short repl, boolean canCompress,
                     String compressionName, long chunkSize, ErrorValue err) {
    return setattr(clntPtr, name, bitmask, user, group, mtime, atime,
                   mode, repl, canCompress, compressionName, chunkSize, err);
  }

  public int setOwner(String name, String user, String group, ErrorValue err) {
    // Only non-null owner fields get their bit set, so setOwner(p, "u", null, e) changes only the
    // user. The mode, replication and chunk size arguments are passed as -1 or 0 with their bits
    // clear.
    int bitmask = 0;
    if (user != null)
      bitmask |= UserBit;
    if (group != null)
      bitmask |= GroupBit;
    return setattr(clntPtr, name, bitmask, user, group, 0, 0,
                   -1, (short)0, true, null, -1, err);
  }

  public int setOwnerFid(String name, String user, String group, ErrorValue err) {
    int bitmask = 0;
    if (user != null)
      bitmask |= UserBit;
    if (group != null)
      bitmask |= GroupBit;
    // Identical to setOwner except that FidNameBit is also set on the mask.
    bitmask |= FidNameBit;
    return setattr(clntPtr, name, bitmask, user, group, 0, 0,
        -1, (short)0, true, null, -1, err);
  }

  public int setTimes(String name, long mtime, long atime, ErrorValue err) {
    int bitmask = 0;
    // -1 leaves a time unset. For example, mtime 1000 and atime -1 yields only MtimeBit.
    if (mtime != -1)
      bitmask |= MtimeBit;
    if (atime != -1)
      bitmask |= AtimeBit;
    return setattr(clntPtr, name, bitmask, null, null, mtime, atime,
                   -1, (short)0, true, null, -1, err);
  }

  public int setPermission(String name, int mode, ErrorValue err) {
    // Only ModeBit is set, so mode is the only field this call selects.
    return setattr(clntPtr, name, ModeBit, null, null, 0, 0,
                   mode, (short)0, true, null, -1, err);
  }

  public FsStatus getStatus() {
    JNIFsStatus fs = getStatus(clntPtr);
    // The native status is copied into Hadoop's FsStatus as capacity, used and remaining.
    return new FsStatus(fs.getCapacity(), fs.getUsed(), fs.getRemaining());
  }

  public int setReplication(String name, short repl, ErrorValue err) {
    return setattr(clntPtr, name, ReplBit, null, null, 0, 0,
                   -1, repl, true, null, -1, err);
  }

  public void createSymlink(String target, String link, ErrorValue linkErr)
    throws IOException {
    createSymlink(clntPtr, target, link, linkErr);
  }

  public Path getLinkTarget(String f, ErrorValue err) {
    String link = readlink(clntPtr, f, err);
    // The string readlink returns is wrapped directly in a Path.
    return new Path(link);
  }

  public int setCompression(String path, boolean val, String compName, ErrorValue err) {
    // Existence and type are checked first. The method returns -1 without calling setattr when the
    // path has no status or is neither a directory nor a table.
    MapRFileStatus status = MapRFileStatus.getStatus(getattr(clntPtr, path, false, null, err));
    if (status == null || (!status.isDir() && !status.isTable()))
      return -1;
    int mask = CompressBit;
    // The compressor type is selected only when a name is given; otherwise only the on/off flag
    // val is applied.
    if (compName != null)
      mask |= CompressorTypeBit;
    return setattr(clntPtr, path, mask, null, null, 0, 0,
                   -1, (short)0, val, compName, -1, err);
  }

  public int setChunkSize(String path, long val, ErrorValue err) {
    MapRFileStatus status = MapRFileStatus.getStatus(getattr(clntPtr, path, false, null, err));
    // The getattr code is normalized to positive first, so code 136 leads to -1 here.
    if (err.error < 0)
      err.error = -err.error;
    if (status == null || err.error == 136)
      return -1;
    // Only directories accept a chunk size; any other type returns -1 without a native call.
    if (status.isDir())
      return setattr(clntPtr, path, ChunkSizeBit, null, null, 0, 0,
                     -1, (short)0, true, null, val, err);
    else
      return -1;
  }

  public FileSystem.Statistics getStatistics() {
    return stats;
  }

  public int mountVolume(String volName, String mountPath, String username) {
    return mountVolume(clntPtr, volName, mountPath, username);
  }

  public int unmountVolume(String volName, String mountPath, String username,
                           int pCid, int pCinum, int pUniq) {
    return unmountVolume(clntPtr, volName, mountPath, username, pCid, pCinum, pUniq);
  }

  public String getMountPath(String username, int pCid, int pCinum, int pUniq) {
    return getMountPath(clntPtr, username, pCid, pCinum, pUniq);
  }

  public int createSnapshot(String volName, int volId, int rootCid, String snapshotName,
                            boolean mirrorSnapshot, String username) {
    return createSnapshot(clntPtr, volName, volId, rootCid, snapshotName, mirrorSnapshot, username);
  }

  public int createVolLink(String volName, String volLink, boolean writeable, boolean hidden) {
    return createVolLink(clntPtr, volName, volLink, writeable, hidden);
  }

  public int deleteVolLink(String volLink) {
    return deleteVolLink(clntPtr, volLink);
  }

  /**
   * A null permission falls back to FsPermission.getDefault(), and the umask from conf then clears
   * bits. For example, 0777 with umask 022 gives 0777 & ~022 = 0755.
   */
  public static int getModeBits(FsPermission permission, Configuration conf) {
    int mode;
    if (permission != null) {
      mode = (int) permission.toShort();
    } else {
      mode = (int) FsPermission.getDefault().toShort();
    }
    int umask = (int) FsPermission.getUMask(conf).toShort();
    mode = mode & ~umask;
    return mode;
  }

  /**
   * Returns the cached string at most once, then clears it, so this call and every later one after
   * that query the native client with flag false. It is synchronized because getJobTrackerAddrs
   * shares this state.
   */
  public synchronized String getZkConnectString() {
    String ret = this.zkString;
    if (ret == null || ret.isEmpty())
      ret = getZkConnectString(clntPtr, false);
    zkString = null;
    return ret;
  }

  public synchronized InetSocketAddress[] getJobTrackerAddrs() throws IOException {
    boolean done = false;
    int attempts = 0;
    // The array always has one element, and only index 0 is ever filled.
    InetSocketAddress[] jobTrackerAddrs = new InetSocketAddress[1];
    while (!done) {
      // No watcher yet: connect to ZooKeeper to look up the jobtracker.
      if (jtwatcher == null) {
        // A reconnect after a failed session consumes the cached string or asks the native client,
        // so each retry uses a connect string obtained afresh.
        String zkConnectString = getZkConnectString();
        if (LOG.isDebugEnabled())
          LOG.debug("zkConnectString: = " + zkConnectString);
        if (zkConnectString == null || zkConnectString.isEmpty())
          throw new IOException("Failed to get Zookeeper information for cluster " + getClusterName());
        jtwatcher = new JobTrackerWatcher(zkConnectString);
        // A watcher that fails to connect is closed and cleared before throwing, so the next call
        // starts over.
        if (!jtwatcher.connect()) {
          jtwatcher.close();
          jtwatcher = null;
          throw new IOException("Failed to connect to Zookeeper at " + zkConnectString + " for cluster " + getClusterName());
        }
      }

      try {
        // Once found, the watcher stays open in the field and is reused by later calls.
        jobTrackerAddrs[0] = jtwatcher.findJobTrackerAddr();
        done = true;
      } catch (KeeperException ke) {
        // Only session expiry, session moved and connection loss are retried, with no limit on
        // attempts; any other KeeperException fails at once.
        if (ke instanceof KeeperException.SessionExpiredException ||
            ke instanceof KeeperException.SessionMovedException ||
            ke instanceof KeeperException.ConnectionLossException) {
          jtwatcher.close();
          jtwatcher = null;
          attempts++;
          LOG.error("Retrying...Fetching new Zookeeper locations from CLDB.  Attempt #" + attempts);
          try {
            // The backoff is two seconds per attempt, capped at 30. Attempt 1 waits 2 s, attempt
            // 10 waits 20 s, and attempt 16 (32 > 30) waits 30 s.
            if (attempts * 2 > 30)
              Thread.currentThread().sleep(30*1000);
            else
              Thread.currentThread().sleep(attempts * 2 * 1000);
          } catch (InterruptedException ie) {
            // Restoring the interrupt flag lets callers up the stack still see the interrupt after
            // catching InterruptedIOException.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Interrupted while fetching Zookeeper information for cluster " + getClusterName());
          }
        } else
          throw new IOException("Failed to get Zookeeper information for cluster " + getClusterName());
      }
    }

    // A watcher that returned no address is closed and cleared, so the next call reconnects. Its
    // connect string is read before closing so it can go into the message.
    if (jobTrackerAddrs[0] == null) {
      String zkConnectString = jtwatcher.getZKString();
      jtwatcher.close();
      jtwatcher = null;
      throw new IOException("Failed to get jobtracker location from Zookeeper at " + zkConnectString + " for cluster " + getClusterName());
    }
    return jobTrackerAddrs;
  }

  public byte[] scanKV(String name, byte[] start, byte[] end, int maxkeys, ErrorValue err) {
    // The raw native reply is returned unparsed.
    return scanKV(clntPtr, name, start, end, maxkeys, err);
  }

  public Fileserver.KvstoreLookupResponse lookupKV(String kvPath, Fileserver.KvStoreKey key,
          ErrorValue err) throws IOException {

    // The key is serialized to protobuf bytes. A null reply becomes an IOException, and a
    // malformed one makes parseFrom throw InvalidProtocolBufferException, itself an IOException.
    byte[] reply = lookupkv(clntPtr, kvPath, key.toByteArray(), err);
    if (reply == null) {
      throw new IOException("Reply to lookup on file " + kvPath);
    }
    return Fileserver.KvstoreLookupResponse.parseFrom(reply);
  }

  public Fileserver.KvstoreScanResponse scanKVGivenFid(Common.FidMsg kvFid,
      Fileserver.KvStoreKey stKey, Fileserver.KvStoreKey enKey, ErrorValue err) throws IOException {

    // With no end key, null is passed so the native scan has no upper bound key.
    byte end[] = null;
    if (enKey != null)
      end = enKey.toByteArray();
    byte[] reply = scankvgivenfid(clntPtr, kvFid.toByteArray(), stKey.toByteArray(),
        end, err);
    if (reply == null)
      throw new IOException("Reply to scan of file is null.");
    return Fileserver.KvstoreScanResponse.parseFrom(reply);
  }

  public Inode openTable(String name, ErrorValue err, MapRHTable table) throws IOException {
    // Same failure convention as open: normalize the sign, return null for 136, otherwise throw.
    long filePtr = opentable(clntPtr, name, err);
    if (filePtr == 0) {
      if (err.error < 0)
        err.error = -err.error;
      if (err.error == 136)
        return null;
      throw new IOException("Open failed for table: " + name + ", error: " +
                            Errno.toString(err.error) + " (" + err.error + ")");
    } else {
      // The Inode shares the client handle and receives the table and the inode logger.
      return new Inode(clntPtr, filePtr, name, table, LoggerProxy.InodeLogger);
    }
  }

  public String createTable(String name, String user, int mode, byte[][] splitKeys,
                    boolean needServerInfo, ErrorValue err) throws IOException {
    return createtable(clntPtr, name, user, mode, splitKeys, needServerInfo, err);
  }

  public Dbserver.TabletLookupResponse getTablets(String tablePath, byte[] stKey,
                                        ErrorValue err) throws IOException {

    // A null reply throws; otherwise the bytes are parsed as a TabletLookupResponse starting from
    // stKey.
    byte[] reply = gettablets(clntPtr, tablePath, stKey, err);
    if (reply == null) {
      throw new IOException("Reply to get tablets on table: " + tablePath + " is null.");
    }
    return Dbserver.TabletLookupResponse.parseFrom(reply);
  }

  public void createColumnFamily(String tablePath, String name,
                                 Dbserver.SchemaFamily schFamily, ErrorValue err) throws IOException {
    // The schema is serialized to bytes, and any failure is reported only through err.
    createcolumnfamily(clntPtr, tablePath, name, schFamily.toByteArray(), err);
  }

  public void modifyColumnFamily(String tablePath, String name,
                                 Dbserver.SchemaFamily schFamily, ErrorValue err) throws IOException {
    modifycolumnfamily(clntPtr, tablePath, name, schFamily.toByteArray(), err);
  }

  public void deleteColumnFamily(String tablePath, String name, ErrorValue err) throws IOException {
    deletecolumnfamily(clntPtr, tablePath, name, err);
  }

  public List<Dbserver.SchemaFamily> listColumnFamily(String tablePath, ErrorValue err) throws IOException {
    byte[] reply = listcolumnfamily(clntPtr, tablePath, err);
    if (reply == null) {
      throw new IOException("Reply to list columnfamily on table: " + tablePath + " is null.");
    }
    // The reply is parsed as a ColumnFamilyScanResponse, and only its family list is returned.
    Dbserver.ColumnFamilyScanResponse scanResp = Dbserver.ColumnFamilyScanResponse.parseFrom(reply);
    return scanResp.getSfListList();
  }

  public void modifyTableAttr(String tablePath, Dbserver.TableAttr am, ErrorValue err) throws IOException{
    modifytableattr(clntPtr, tablePath, am.toByteArray(), err);
  }

  public Dbserver.TableAttr getTableAttr(String tablePath, ErrorValue err) throws IOException {
    byte[] reply = gettableattr(clntPtr, tablePath, err);
    if (reply == null) {
      throw new IOException("Reply to get attrs on table: " + tablePath + " is null.");
    }

    // The reply is a full schema response, and only its attribute part is returned.
    Dbserver.GetTableSchemaResponse schemaResp = Dbserver.GetTableSchemaResponse.parseFrom(reply);
    return schemaResp.getAttr();
  }

  public Dbserver.TabletStatResponse getTabletStat(Common.FidMsg fid, ErrorValue err) throws IOException {
    // The fid is passed to the native call in text form built by fidToString.
    String fidStr = fidToString(fid);
    byte[] reply = tabletstat(clntPtr, fidStr, err);
    if (reply == null)
      throw new IOException("Reply to get tablet stat for fid: " + fidStr + " is null.");
    return Dbserver.TabletStatResponse.parseFrom(reply);
  }

  public String getServerForCid(int cid, ErrorValue err) throws IOException {
    return getServerForCid(clntPtr, cid, err);
  }

  public Dbserver.TableReplicaListResponse listTableIndexes(String tablePath, boolean wantStats,
      boolean refreshNow, boolean wantSiInfo, ErrorValue err) throws IOException {
    // All three flags are forwarded, and a null reply throws.
    byte[] reply = listtableindexes(clntPtr, tablePath, wantStats, refreshNow, wantSiInfo, err);
    if (reply == null) {
      throw new IOException("Reply to list indexes on table: " + tablePath + " is null.");
    }
    return Dbserver.TableReplicaListResponse.parseFrom(reply);
  }

  /** The table's replicas (TableReplicaListResponse bytes). */
  public byte[] listTableReplicas(String tablePath, boolean wantStats, boolean refreshNow,
      boolean wantSiInfo, ErrorValue err) {
    return listtablereplicas(clntPtr, tablePath, wantStats, refreshNow, wantSiInfo, err);
  }

  /** autoSetup may be null. */
  public void addTableReplica(String tablePath, Dbserver.TableReplicaDesc desc,
      Dbserver.TableReplAutoSetupInfo autoSetup, ErrorValue err) {
    // The descriptor is always serialized; the auto-setup info becomes null bytes when absent.
    addtablereplica(clntPtr, tablePath, desc.toByteArray(),
        autoSetup == null ? null : autoSetup.toByteArray(), err);
  }

  public void removeTableReplica(String tablePath, Dbserver.TableReplicaDesc desc, ErrorValue err) {
    // The descriptor is serialized, and the outcome is reported only through err.
    removetablereplica(clntPtr, tablePath, desc.toByteArray(), err);
  }

  /** The table's upstreams (TableUpstreamListResponse bytes). */
  public byte[] listTableUpstreams(String tablePath, ErrorValue err) {
    return listtableupstreams(clntPtr, tablePath, err);
  }

  public void removeTableUpstream(String tablePath, Dbserver.TableUpstreamDesc desc, ErrorValue err) {
    removetableupstream(clntPtr, tablePath, desc.toByteArray(), err);
  }

  /** Replaces the ACEs of the file or directory; access types are MapRFileAce.AccessType ordinals. */
  public void setAces(String path, int[] accessTypes, String[] exprs, ErrorValue err) {
    setaces(clntPtr, path, accessTypes, exprs, err);
  }

  public void deleteAces(String path, ErrorValue err) {
    deleteaces(clntPtr, path, err);
  }

  /** flags: 1 fails when the attribute exists, 2 when it does not, 0 either way; returns the errno. */
  public int setXAttr(String path, String name, byte[] value, int flags) {
    return setxattr(clntPtr, path, name, value, flags);
  }

  public int removeXAttr(String path, String name) {
    return removexattr(clntPtr, path, name);
  }

  public IPPort[] getGatewayIps(String path, ErrorValue err) {
    // The gateway addresses for the path are returned as built by the native call.
    return getGatewayIps(clntPtr, path, err);
  }

  /**
   * Joins the three numeric parts with dots in cid, cinum, uniq order. For example, 2049, 32 and
   * 65538 give "2049.32.65538".
   */
  private String fidToString(final Common.FidMsg fid) {
    StringBuilder builder = new StringBuilder();
    builder.append(fid.getCid());
    builder.append(".");
    builder.append(fid.getCinum());
    builder.append(".");
    builder.append(fid.getUniq());
    return builder.toString();
  }
}
