/*
 * Implements the Hadoop FileSystem contract, plus table, volume, snapshot, ACE, xattr and
 * fid-based calls, on top of one native client per cluster. Path-based calls resolve the path to a
 * cluster entry through the shared ClusterConf and take that cluster's cached client from
 * mapClntTable, creating it on first use. They send the cluster-relative name from getName. When a
 * reply carries error 136, they replace the path with err.trailpath and retry on whichever cluster
 * that path resolves to. The configuration, default cluster name and URI, client table and user
 * name are static, so the first instance to run initialize sets them for every later instance. A
 * live-instance count starts background work at the first initialize and stops it at the last
 * close, so the two calls must be paired.
 */
package com.galvitor.fs;

import com.galvitor.fs.beans.QueryServiceParam;
import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.IPPort;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Dbserver;
import com.galvitor.fs.proto.Fileserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FidInfo;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.FsStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathId;
import org.apache.hadoop.fs.XAttrSetFlag;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Progressable;

/**
 * Implementing MapRConstants lets the body use constants such as DefaultChunkSize, DefaultCLDBPort
 * and MAX_CLUSTERS_CROSSED without qualification.
 */
public class MapRFileSystem extends FileSystem implements MapRConstants {
  private static final Log LOG = LogFactory.getLog(MapRFileSystem.class);
  /**
   * Applied with matches(), so the whole fid string must fit: three runs of digits joined by
   * single separators, as in 2049.16.2. A string such as 2049.16, or one with a suffix after the
   * third run, is rejected.
   */
  private static final Pattern FID_PATTERN = Pattern.compile(
      "[0-9]+.[0-9]+.[0-9]+");
  /**
   * Splits a fid string on literal dots for getMountPathFid, which then insists on exactly three
   * parts.
   */
  private static final Pattern FID_SPLITTER =
      Pattern.compile("\\.");
  /**
   * Cluster table shared by every instance. It resolves URIs, paths, names and addresses to
   * cluster entries and is the source of each client's server IPs.
   */
  private static ClusterConf clusterConf = new ClusterConf(); 
  /**
   * Client cache keyed by cluster name. lookupClient fills it lazily and nothing here removes
   * entries. Its own monitor guards the lookup, the insert and the constructor's containsKey
   * check.
   */
  private static Map<String, MapRClientImpl> mapClntTable = 
                                  new HashMap<String, MapRClientImpl>();
  /**
   * Number of instances that have run initialize and not yet run close. It changes only under the
   * class lock.
   */
  private static Integer numInstances = 0;
  /**
   * Becomes true only after the one-time static setup in initConfig has fully succeeded. A setup
   * that throws leaves it false, so the next initialize runs the whole block again.
   */
  private static Boolean initialized = false;
  /**
   * Read from fs.mapr.disable.namecache during the first setup and handed to every client created
   * after that.
   */
  private static boolean disableNameCache_ = false;
  private static URI uri;
  /**
   * Default cluster, used whenever a call names no cluster. It is set by the first setup, or by
   * the constructor for a cluster that has no cached client yet.
   */
  private static String clusterName;
  /**
   * User name reported by the native init. adjustWorkingDir uses it when no current Hadoop user
   * can be found, and getMountPathFid passes it on.
   */
  private static String userName = null;

  static {
    // Runs once when the class is loaded, before any constructor or static method such as
    // adjustWorkingDir can run.
    ShimLoader.load();
  }
  
  public MapRFileSystem() {
  }

  /**
   * Registers cldbLocations for cName in the shared cluster table and makes cName the default
   * cluster, but only while no client is cached for it. Once a client exists, the call changes
   * nothing. It does not run initialize, so the instance still needs that before use.
   */
  public MapRFileSystem(String cName, String[] cldbLocations)
      throws IOException { 
    synchronized (mapClntTable) {
      if (!mapClntTable.containsKey(cName)) {
        clusterConf.updateClusterEntry(cName, cldbLocations);
        clusterName = cName;
      }
    }
  }

  /**
   * Builds the working directory from an optional template and the current user's short name,
   * falling back to the native user name. With a template, each $USERNAME is replaced, so
   * /home/$USERNAME with user u1 becomes /home/u1/. Without a template the default is /user/u1/.
   * With no user name at all, the result is /. The string is given a trailing slash before being
   * wrapped in a Path.
   */
  static Path adjustWorkingDir(String workingDirStr) {
    String currentUserName;
    UserGroupInformation currentUser = null;
    // A failure to get the current Hadoop user is logged and treated as no user, so this method
    // never throws on that account.
    try {
      currentUser = UserGroupInformation.getCurrentUser();
    } catch (IOException e) {
      LOG.error("Exception while trying to get currentUser", e);
    }
    if (currentUser != null) {
      currentUserName = currentUser.getShortUserName();
    } else {
      currentUserName = userName;
    }
    if (workingDirStr != null && !workingDirStr.isEmpty()) {
      if (currentUserName != null) {
        // replaceAll takes a regex, so the dollar sign is escaped to match $USERNAME literally.
        workingDirStr = workingDirStr
          .replaceAll("\\$USERNAME", currentUserName);
      } else {
        // Fall back to /
        workingDirStr = "/";
      }
      // Make sure it ends with a "/"
      if (!workingDirStr.endsWith("/")) {
        workingDirStr += "/";
      }
    } else {
      if (currentUserName != null) {
        workingDirStr = "/user/" + currentUserName + "/";
      } else {
        // Fall back to /
        workingDirStr = "/";
      }
    }
    return new Path(workingDirStr);
  }

  /**
   * Per-instance base for relative paths, and also what getHomeDirectory returns. Both initialize
   * and setWorkingDirectory set it only through adjustWorkingDir.
   */
  private Path workingDir;
  /**
   * Default chunk size for files and directories this instance creates. initConfig checks that it
   * is a multiple of 64K (65536).
   */
  private long chunkSize;
  /**
   * True when the chunk size came from configuration rather than DefaultChunkSize.
   * shouldUseDefaultBlockSize turns it into the 128 flag.
   */
  private boolean chunkSizePresentInConf_;

  /**
   * Order matters here. initConfig reads the passed conf before setConf stores it, and the working
   * directory is computed last, after the first setup may have set the static user name it falls
   * back on.
   */
  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);
    initConfig(name, conf);
    setConf(conf);
    workingDir = MapRFileSystem.adjustWorkingDir(
        conf.get("fs.mapr.working.dir"));
  }
  
  /**
   * Reads the per-instance chunk settings, runs the native setup and default-cluster resolution on
   * the first call only, then counts this instance. The chunk size comes from fs.mapr.block.size,
   * then dfs.block.size, then DefaultChunkSize; a missing or negative value falls through to the
   * next source. For example, 268435456 (4096 × 65536) passes the 64K check, while 100000 leaves a
   * remainder of 34464 and throws. This check runs for every instance, not only the first.
   */
  private void initConfig(URI name, Configuration conf) throws IOException {
    chunkSize = conf.getLong("fs.mapr.block.size", -1L);
    chunkSizePresentInConf_ = (chunkSize >= 0);
    if (!chunkSizePresentInConf_) {
      chunkSize = conf.getLong("dfs.block.size", -1L);
      chunkSizePresentInConf_ = (chunkSize >= 0);
      if (!chunkSizePresentInConf_) {
        chunkSize = DefaultChunkSize;
      }
    }
    if ((chunkSize % 65536L) != 0) {
       throw new IOException("chunksize should be a multiple of 64K");
    }

    // Double-checked, so only one thread runs the setup. Later instances skip it and share its
    // static results, even when their conf holds different values.
    if (!initialized) {
      synchronized(initialized) {
        if (!initialized) {
          disableNameCache_ = conf.getBoolean("fs.mapr.disable.namecache", false);
          /* default mode aggregates writes in the client */
          boolean aggregateWrites = conf.getBoolean("fs.mapr.aggregate.writes", true);
          // Writer threads default to 8 with aggregated writes and 64 without. A zero or negative
          // setting falls back to the same pair of defaults.
          int numWriters = conf.getInt("fs.mapr.threads", aggregateWrites ? 8 : 64);
          if (numWriters <= 0) numWriters = aggregateWrites ? 8 : 64;

          // The pool size defaults to 2560. A negative value restores the default, while 0 is kept
          // as given.
          int shmPoolSize = conf.getInt("fs.mapr.shmpool.size", 2560);
          if(shmPoolSize < 0)
             shmPoolSize = 2560;

          String allTrace = conf.get("fs.mapr.trace");

          // The raw threshold, including 0 or a negative value, is still passed to init below;
          // only the separate setter ignores non-positive values.
          int slowOpsThreshold = conf.getInt("fs.mapr.slowops.threshold", 0);
          /*
           * Only a positive value overrides the slow ops threshold.
           */
          if(slowOpsThreshold > 0)
             MapRClientImpl.setSlowOpsThreshold(slowOpsThreshold);

          boolean disableLocalIO = conf.getBoolean("fs.mapr.io.remoteonly", false);
          int rpcTimeoutSecs = conf.getInt("fs.mapr.rpc.timeout", 0);

          // The spoofed identity defaults to root with uid and gid 0, and negative ids are clamped
          // to 0 before the native call. A non-zero return aborts initialize with an IOException,
          // and initialized stays false.
          String spoofUser = conf.get("hadoop.spoofed.user.username", "root");
          int spoofUid = conf.getInt("hadoop.spoofed.user.uid", 0);
          if(spoofUid < 0) spoofUid = 0;
          String spoofGroup = conf.get("hadoop.spoofed.user.groupname", "root");
          int spoofGid = conf.getInt("hadoop.spoofed.user.gid", 0);
          if(spoofGid < 0) spoofGid = 0;
          if (MapRClientImpl.initSpoofedUser(spoofUser, spoofUid, spoofGroup, spoofGid) != 0) {
             throw new IOException("Failed to initialize spoofed user");
          }

          // The three put-buffer limits default to 0 and are passed to init unchanged.
          int putBufMbCapacity = conf.getInt("db.mapr.putbuffer.threshold.mb", 0);
          int putBufPeriodSecs = conf.getInt("db.mapr.putbuffer.threshold.sec", 0);
          int maxPutBufMutations = conf.getInt("db.mapr.putbuffer.size", 0);
          // Out-parameter for the native init. If init fills in a non-empty user name, it replaces
          // the static userName; otherwise the previous value stays.
          JniUsername jniUsername = new JniUsername();
          if (MapRClientImpl.init(shmPoolSize, allTrace, disableLocalIO,
                                  aggregateWrites, numWriters, jniUsername,
                                  rpcTimeoutSecs, putBufMbCapacity, putBufPeriodSecs,
                                  maxPutBufMutations, slowOpsThreshold) != 0) {
             throw new IOException("Failed to initialize config");
          }
          if (jniUsername.username != null && !jniUsername.username.isEmpty()) {
            userName = jniUsername.username;
          }

          // The inode write buffers are sized by the same pool size given to init. Read buffering
          // is on unless fs.mapr.readbuffering is false.
          Inode.allocWriteBuffers(shmPoolSize); // pre-allocate inode write buffers
          boolean usePrefetching = conf.getBoolean("fs.mapr.readbuffering", true);
          MapRClientImpl.setReadBuffering(usePrefetching);

         /* resolve the cluster for this URI, falling back to localhost */
          try {
            ClusterConf.ClusterEntry centry;
            // An IOException here, or one thrown while rebuilding the URI just below, sends
            // control to the localhost fallback in the catch block.
            centry = clusterConf.getClusterByUri(name);
            clusterName = centry.getClusterName();
            // A URI without a host is rebuilt with its scheme and path kept and an empty
            // authority.
            if (name.getHost() != null) {
              uri = name;
            } else {
              try {
                uri = new URI(name.getScheme(), "", name.getPath(), null, null);
              } catch (URISyntaxException uriException) {
                throw new IOException("Could not build URI");
              }
            }
          } catch (IOException e) {
            if (LOG.isWarnEnabled())
              LOG.warn("Could not find any cluster, defaulting to localhost");
            ClusterConf.ClusterEntry centry;
            centry = clusterConf.getClusterEntryByAddr("127.0.0.1", DefaultCLDBPort);
            clusterName = centry.getClusterName();

            String authority = "127.0.0.1:7222";
            try {
              uri = new URI("maprfs", authority, "/", null, null);
            } catch (URISyntaxException uriException) {
              throw new IOException("Could not build URI");
            }
          }
          // Set only after every step above has succeeded, so any exception leaves the setup to be
          // retried by the next initialize.
          initialized = true;
        }
      }
    }
    // Counted for every initialize, including those that skipped the setup. The lock is the class
    // lock that close also takes, so the start and stop of background work cannot interleave.
    synchronized(MapRFileSystem.class) {
      if (numInstances == 0) {
        // Start background work with the first instance
        BackgroundWork.init();
      }
      numInstances++;
    }
  }

  /**
   * Clears the shared out-parameter before each client call, so a 136 or trail path left by the
   * previous pass of a retry loop cannot be mistaken for the new reply.
   */
  private static void initError(ErrorValue err) {
    err.error = 0;
    err.trailpath = null;
  }

  /**
   * Returns the cached client for the entry's cluster, creating it on first use from the entry's
   * IPs, this instance's statistics and the static name-cache flag. Creation and insert both
   * happen under the table lock, so concurrent callers share one client per cluster. A
   * construction failure is rethrown as an IOException that carries only the original message.
   */
  private MapRClientImpl lookupClient(ClusterConf.ClusterEntry centry)
      throws IOException {
    String cluster = centry.getClusterName();
    synchronized (mapClntTable) {
      if (mapClntTable.containsKey(cluster)) {
        return mapClntTable.get(cluster);
      }
      try {
        MapRClientImpl client = new MapRClientImpl(cluster, centry.getIPs(), "",
                                                   statistics, disableNameCache_);
        mapClntTable.put(cluster, client);
        return client;
      } catch (Exception e) {
        throw new IOException(e.getLocalizedMessage());
      }
    }
  }

  /**
   * Resolves the path after making it absolute against the working directory, with the default URI
   * and cluster name as fallbacks. When nothing matches, it throws rather than returning null.
   */
  private MapRClientImpl lookupClient(Path p) throws IOException {
    ClusterConf.ClusterEntry centry;
    centry = clusterConf.getClusterByPath(makeAbsolute(p).toUri(), uri, clusterName);
    if (centry == null) {
      throw new IOException("Could not resolve path: " + p.toString());
    }
    return lookupClient(centry);
  }
  
  /**
   * Creates f on the cluster that owns it, following trail paths while the client reports 136, up
   * to MAX_CLUSTERS_CROSSED hops. blockSize must be a multiple of 64K even when it is the
   * configured default. Mode bits come from the permission and conf through getModeBits. When the
   * client hands back no stream, this method returns null rather than throwing.
   */
  public FSDataOutputStream create(Path f, int createFlag, FsPermission permission,
                                   boolean overwrite, int bufferSize,
                                   short replication, long blockSize,
                                   Progressable progress) throws IOException {
    if ((blockSize % 65536L) != 0) {
       throw new IOException("chunksize should be a multiple of 64K");
    }
    ErrorValue err = new ErrorValue();
    int mode = MapRClientImpl.getModeBits(permission, getConf());
    int clusterCount = 0;
    MapRFsOutStream os;
    MapRClientImpl client;
    do {
      client = lookupClient(f);
      if (client == null) {
        throw new IOException("Bad URI - no such cluster");
      }
      initError(err);
      os = client.create(getName(f), createFlag, mode, overwrite, replication,
          blockSize, progress, err);
      // Error codes can come back negative. Normalizing the sign first lets a single comparison
      // with 136 catch both forms.
      if (err.error < 0) {
        err.error = -err.error;
      }
      // On 136, err.trailpath names where the path continues, and the next pass looks up the
      // client again from it, so the retry may reach another cluster. clusterCount counts these
      // hops, so the loop stops at MAX_CLUSTERS_CROSSED even if the last reply was still 136.
      if (err.error == 136) {
        f = new Path(err.trailpath);
        clusterCount++;
      }
    } while ((err.error == 136) &&
        clusterCount < MAX_CLUSTERS_CROSSED);
    if (os != null) {
      // The native stream is wrapped together with the client's statistics, so writes are counted
      // on the client that owns the file.
      return new MapRFsDataOutputStream(os, client.getStatistics());
    }
    return null;
  }

  /**
   * This full-argument override always passes flag 128. The shorter overloads below pass
   * shouldUseDefaultBlockSize(), which is 0 when no block size was configured.
   */
  @Override
  public FSDataOutputStream create(Path f, FsPermission permission,
                                   boolean overwrite, int bufferSize,
                                   short replication, long blockSize,
                                   Progressable progress) throws IOException {
    return create(f, 128, permission, overwrite,
        bufferSize, replication, blockSize, progress);
  }

  /**
   * The short overloads use the default permission and this instance's chunkSize. Unless given,
   * replication is 3 from getDefaultReplication, overwrite is true and bufferSize is 0.
   */
  @Override
  public FSDataOutputStream create(Path f, boolean overwrite) throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
        overwrite, 0, getDefaultReplication(), chunkSize, null);
  }

  @Override
  public FSDataOutputStream create(Path f, Progressable progress) throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
        true, 0, getDefaultReplication(), chunkSize, progress);
  }

  @Override
  public FSDataOutputStream create(Path f, short replication) throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
        true, 0, replication, chunkSize, null);
  }

  @Override
  public FSDataOutputStream create(Path f, short replication, Progressable progress)
      throws IOException {
    return create(f,shouldUseDefaultBlockSize(), FsPermission.getDefault(),
        true, 0, replication, chunkSize, progress);
  }

  @Override
  public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize)
      throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
        overwrite, bufferSize, getDefaultReplication(), chunkSize, null);
  }

  @Override
  public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize,
                                   Progressable progress) throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(),
        overwrite, bufferSize, getDefaultReplication(), chunkSize, progress);
  }

  /**
   * Opens f for reading on its owning cluster, following trail paths up to the hop limit in the
   * same way as create. A null stream from the client is returned as null instead of as an
   * exception.
   */
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    ErrorValue err = new ErrorValue();
    MapRFsInStream is;
    MapRClientImpl client;
    int clusterCount = 0;
    do {
      client = lookupClient(f);
      if (client == null) {
        return null;
      }
      initError(err);
      is = client.open(getName(f), err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        f = new Path(err.trailpath);
        clusterCount++;
      }
    } while ((err.error == 136) &&
             clusterCount < MAX_CLUSTERS_CROSSED);
    if (is != null) {
      return new MapRFsDataInputStream(is);
    }
    return null;
  }

  @Override
  public URI getUri() {
    return uri;
  }

  /**
   * Appends to an existing file through the same redirect loop as open. The stream is wrapped with
   * the client's statistics, as in create.
   */
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRFsOutStream os;
    MapRClientImpl client;
    int clusterCount = 0;
    do {
      client = lookupClient(f);
      if (client == null) {
        return null;
      }
      initError(err);
      os = client.append(getName(f), err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        f = new Path(err.trailpath);
        clusterCount++;
      }
    } while ((err.error == 136) &&
             clusterCount < MAX_CLUSTERS_CROSSED);
    if (os != null) {
      return new MapRFsDataOutputStream(os, client.getStatistics());
    }
    return null;
  }

  /**
   * Only src steers the redirect loop; dst keeps its original name and is taken relative to
   * whichever cluster src ends on. The outcome is judged on ret, not on err. A return of 18, which
   * the log reports as a cross-volume rename, falls back to copy and delete. ENOENT gets its own
   * message, and any other non-zero code throws with the errno text of its absolute value. Only 0
   * returns true.
   */
  public boolean rename(Path src, Path dst) throws IOException {
    ErrorValue err = new ErrorValue();
    int ret;
    int clusterCount = 0;
    MapRClientImpl client;
    do {
      client = lookupClient(src);
      if (client == null) {
        return false;
      }
      initError(err);
      ret = client.rename(getName(src), getName(dst), err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        src = new Path(err.trailpath);
        clusterCount++;
      }
    } while ((err.error == 136) &&
           clusterCount < MAX_CLUSTERS_CROSSED);

    // FileUtil.copy with srcDelete set copies through this file system and then deletes the
    // source. The return value is therefore that helper's result, and src is the path reached
    // after any redirects.
    if (ret == 18) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Cannot rename across volumes, falling back on copy/delete semantics");
      }
      return FileUtil.copy(this, src, this, dst, /* srcDelete? */ true, getConf());
    }
    if (ret == Errno.ENOENT) {
      throw new IOException("Invalid source or target");
    }
    if (ret != 0) {
      throw new IOException("Error: " + Errno.toString(ret < 0 ? -ret:ret));
    }
    return true;
  }

  /**
   * Unlike most calls here, the loop keys on the return code, and a 136 is followed with no hop
   * limit. When a non-recursive delete fails and the target is a directory, the failure becomes an
   * exception that suggests the recursive flag. Any other failure simply returns false.
   */
  public boolean delete(Path f, boolean recursive) throws IOException {
    ErrorValue err = new ErrorValue();
    int ret;
    MapRClientImpl client;
    do {
      client = lookupClient(f);
      if (client == null) {
        return false;
      }
      initError(err);
      ret = client.delete(getName(f), recursive, err);
      if (err.error < 0) {
         err.error = -err.error;
      }
      if (ret == 136) {
        f = new Path(err.trailpath);
      } else if (ret != 0) {
        if (!recursive) {
          // The extra status lookup only chooses the message. If f is not a directory, the loop
          // ends and false is returned.
          MapRFileStatus fStatus = getMapRFileStatus(f);
          if (fStatus.isDir()) {
            throw new IOException("Could not delete dir " + f + ", Error: " +
              Errno.toString(err.error) + ", Try with recursive flag set to true");
          }
        }
      }
    } while (ret == 136);
    return ret == 0;
  }

  public boolean delete(Path f) throws IOException {
    // Here we override the FileSystem deprecated method
    // Recursive delete is the default ..
    return delete(f, true);
  }

  /**
   * new_dir is made absolute against the current working directory and then run through
   * adjustWorkingDir, so a $USERNAME inside it is substituted here too.
   */
  public void setWorkingDirectory(Path new_dir) {
    workingDir = MapRFileSystem.adjustWorkingDir(makeAbsolute(new_dir).
                                                 toString());
  }

  public Path getWorkingDirectory() {
    return workingDir;
  }

  public long getDefaultBlockSize() {
    return chunkSize;
  }

  /**
   * Flag passed to create, makeDir and createFid: 128 when a chunk size was found in the
   * configuration, 0 when the built-in default is in use.
   */
  int shouldUseDefaultBlockSize() {
    return (chunkSizePresentInConf_ ? 128 : 0);
  }
  
  /**
   * Fixed at 3 and used by the create overloads that take no replication; nothing here reads it
   * from the configuration.
   */
  public short getDefaultReplication() {
    return 3;
  }

  /**
   * Shared body of the mkdirs variants and of mkdirsFid(Path). The chunk size is checked against
   * 64K before any call is made. The loop follows 136 by return code with no hop limit. A
   * remaining non-zero code throws with the errno text, the number and only the last path
   * component, for example Error: <text>(<code>), file: b for /a/b. With needFid, the fid string
   * the client placed in err.fid is returned; otherwise the result is null.
   */
  String makeDir(Path p, int useBlockSize, int mode, boolean useMode, long chunkSize, boolean needFid) throws IOException {
    if ((chunkSize % 65536L) != 0) {
       throw new IOException("chunksize should be a multiple of 64K");
    }
    ErrorValue err = new ErrorValue();
    int ret;
    MapRClientImpl client;
    do {
      client = lookupClient(p);
      if (client == null) {
        throw new IOException("Bad URI: no such cluster, path: "+p);
      }
      initError(err);
      ret = client.mkdirs(getName(p), useBlockSize, mode, useMode, chunkSize, err, needFid);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (ret == 136) {
        p = new Path(err.trailpath);
      }
    } while (ret == 136);
    if (ret != 0) {
      if (ret < 0) ret = -ret;
      throw new IOException("Error: " +
                            Errno.toString(ret) + "(" + ret + ")" +
                            ", file: " + p.getName());
    }
    return needFid ? err.fid : null;
  }
  
  /**
   * Plain mkdirs applies the mode bits (useMode true) and the instance chunk size. It always
   * reports true, so failures surface only as exceptions from makeDir.
   */
  public boolean mkdirs(Path p, FsPermission permission) throws IOException {
    makeDir(p, shouldUseDefaultBlockSize(),
        MapRClientImpl.getModeBits(permission, getConf()), true, chunkSize, false);
    return true;
  }

  /**
   * The compress variant ORs 0x40 into the flag, giving 64 or 192, and passes compress in the
   * position makeDir names useMode.
   */
  public boolean mkdirs(Path p, FsPermission permission, boolean compress)
      throws IOException {
    makeDir(p, shouldUseDefaultBlockSize() | 0x40,
            MapRClientImpl.getModeBits(permission, getConf()),
            compress, chunkSize, false);
    return true;
  }
  
  /**
   * With an explicit chunk size the flag is always 128, whatever the configuration says.
   */
  public boolean mkdirs(Path f, FsPermission permission, long chunkSize)
      throws IOException {
    makeDir(f, 128, MapRClientImpl.getModeBits(permission, getConf()), true, chunkSize, false);
    return true;
  }

  /**
   * 192 is 128 | 0x40: the explicit-chunk flag combined with the bit the compress variant above
   * adds.
   */
  public boolean mkdirs(Path f, FsPermission permission, boolean compress, long chunkSize)
      throws IOException {
    makeDir(f, 192, MapRClientImpl.getModeBits(permission, getConf()), compress, chunkSize, false);
    return true;
  }
  
  private static MapRFileStatus adjustFileStatus(MapRFileStatus fstatus, boolean needAuthority, String authority) {
    // if the original path has an authority don't truncate it from the path
    if (needAuthority) {
      Path p = new Path("maprfs", authority, fstatus.getPath().toString());
      fstatus.setPath(p);
    }
    return fstatus;
  }

  /**
   * /mapr itself is answered locally, as a directory stamped with the current time, without
   * contacting any cluster. Paths under /mapr/ are flagged with needSlashMapr, while getNameStr
   * strips /mapr/<cluster> from the name that is sent. After a redirect, both f and the raw path
   * are recomputed from the trail path. A null status becomes a FileNotFoundException, whose
   * message adds the absolute path when f was relative.
   */
  public MapRFileStatus getMapRFileStatus(Path f) throws IOException {
    URI u    = makeAbsolute(f).toUri();
    String authority  = u.getAuthority();
    boolean needAuthority = ((authority != null) && (!authority.isEmpty()));
    String rawPath = u.getPath();
    if (rawPath.equals("/mapr") || rawPath.equals("/mapr" + Path.SEPARATOR)) { // /mapr
      return adjustFileStatus(new MapRFileStatus("/mapr", System.currentTimeMillis()),
                              needAuthority, authority);
    }
    boolean needSlashMapr = rawPath.startsWith("/mapr" + Path.SEPARATOR);

    ErrorValue err = new ErrorValue();
    MapRFileStatus fstatus;
    MapRClientImpl client;
    int clusterCount = 0;
    do {
      client = lookupClient(f);
      if (client == null) {
        return null;
      }
      initError(err);
      fstatus = client.getFileStatus(getNameStr(rawPath), needSlashMapr, authority, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        f = new Path(err.trailpath);
        rawPath = makeAbsolute(f).toUri().getPath();
        clusterCount++;
      }
    } while(err.error == 136 && clusterCount < MAX_CLUSTERS_CROSSED);
    if (fstatus == null) {
      throw new FileNotFoundException("Requested file " + f +
          " does not exist" + (f.isAbsolute() ? "." : " (Absolute path: " +
          rawPath + ")."));
    }    
    return fstatus;
  }
  
  public FileStatus getFileStatus(Path f) throws IOException {
    return getMapRFileStatus(f);
  }

  /**
   * Listing /mapr returns one synthetic directory per configured cluster, /mapr/<name>, all with
   * the same timestamp, or null when no cluster is configured. For any other path, the status is
   * first resolved with the same redirect loop as getMapRFileStatus, and a missing path gives null
   * rather than an exception. A directory is listed under the name reached after redirects. A file
   * gives a one-element array holding its own status.
   */
  public MapRFileStatus[] listMapRStatus(Path f, boolean showVols, boolean showHidden)
      throws IOException {
    URI u    = makeAbsolute(f).toUri();
    String authority  = u.getAuthority();
    boolean needAuthority = ((authority != null) && (!authority.isEmpty()));
    String rawPath = u.getPath();
    if (rawPath.equals("/mapr") ||
        rawPath.equals("/mapr" + Path.SEPARATOR)) { // /mapr
      List<ClusterConf.ClusterEntry> clusterList = clusterConf.getClusterList();
      if (clusterList.isEmpty()) {
        return null;
      }
      MapRFileStatus[] result = new MapRFileStatus[clusterList.size()];
      // The array is sized before the lock is taken, and the loop fills it in list order while
      // holding the list's monitor.
      synchronized (clusterList) {
        int i = 0;
        long time = System.currentTimeMillis();
        for (ClusterConf.ClusterEntry centry : clusterList) {
          result[i] = adjustFileStatus(new MapRFileStatus("/mapr" +
                                                          Path.SEPARATOR + centry.getClusterName(),
                                                          time), needAuthority, authority);
          i++;
        }
      }
      return result;
    }
    String name;
    boolean needSlashMapr = rawPath.startsWith("/mapr" + Path.SEPARATOR);
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    MapRFileStatus status;
    int clusterCount = 0;
    do {
      client =  lookupClient(f);
      if (client == null) {
        return null;
      }
      initError(err);
      name = getNameStr(rawPath);
      status = client.getFileStatus(name, needSlashMapr, authority, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        f = new Path(err.trailpath);
        rawPath = makeAbsolute(f).toUri().getPath();
        clusterCount++;
      }
    } while(err.error == 136 && clusterCount < MAX_CLUSTERS_CROSSED);
    if (status == null) {
      return null;
    }
    if (status.isDir()) {
      MapRFileStatus[] result = client.listStatus(name, showVols, needSlashMapr, showHidden, authority, err);
      // A null listing throws only for EACCES or EPERM. For any other error, the null itself is
      // returned to the caller.
      if (result == null) {
        if (err.error < 0) {
          err.error = -err.error;
        }
        if (err.error == Errno.EACCES || err.error == Errno.EPERM) {
          throw new IOException("Failed to list contents of dir " + f
              + ", err: " + Errno.toString(err.error) + "(" + err.error + ")");
        }
      }
      return result;
    } else {
      return new MapRFileStatus[] { status };
    }
  }

  /**
   * Both showVols and showHidden are false here, and a null from listMapRStatus for a missing path
   * is handed to Hadoop callers as is.
   */
  @Override
  public MapRFileStatus[] listStatus(Path f) throws IOException {
    return listMapRStatus(f, false, false);
  }
  
  /**
   * Close the file system
   */
  @Override
  public void close() throws IOException {
    // Decrements under the same class lock that initConfig uses, and the instance that brings the
    // count to zero shuts down the background work. Cached clients and static settings stay in
    // place for later instances.
    synchronized(MapRFileSystem.class) {
      numInstances--;
      if (numInstances == 0) {
        BackgroundWork.close();
      }
    }
    super.close();
  }

  // Symlink creation (0 on success, !0 on error)
  public int createSymlink(String target, Path link, boolean createParent) throws IOException {
    // Only the target's scheme is checked. The target is made absolute against the working
    // directory, and any scheme other than maprfs, compared without case, is refused; a relative
    // target has no scheme and passes. The link is made on the link's cluster, following 136 with
    // no hop limit. The result is the positive error code, 0 on success, or -1 when no client is
    // found.
    ErrorValue linkErr = new ErrorValue();
    URI u;
    MapRClientImpl client;
    // Some basic parsing of the target path -- ensure that only a MapR filesystem can be referred to
    // by a symlink path.
    u = makeAbsolute(new Path(target)).toUri();
    if (u != null) {
      String scheme = u.getScheme();
      if (scheme != null && !scheme.equalsIgnoreCase("maprfs")) {
        throw new IOException("Cannot create symlinks to non-maprfs filesystems");
      }
    }
    do {
      client = lookupClient(link);
      if (client == null) {
        return -1;
      }
      initError(linkErr);
      // The client receives the raw target string as given, not its absolute form used in the
      // check above.
      client.createSymlink(target, getName(link).toString(), linkErr);
      if (linkErr.error < 0) linkErr.error = -linkErr.error;
      if (linkErr.error == 136) {
        link = new Path((linkErr.trailpath));
      }
    } while (linkErr.error == 136);
    return linkErr.error;
  }

  /**
   * Lists the directory named by a fid string on the named cluster, or on the default cluster when
   * the name is null or empty. The call uses showVols and showHidden set to true, needSlashMapr
   * false and no authority. No redirect is followed.
   */
  public MapRFileStatus[] scanDir(String cluster, String fidstr) throws IOException {
    ErrorValue err = new ErrorValue();
    ClusterConf.ClusterEntry centry;
    if (cluster == null || cluster.isEmpty()) {
      centry = clusterConf.getClusterEntryByName(clusterName);
    } else {
      centry = clusterConf.getClusterEntryByName(cluster);
    }
    MapRClientImpl client = lookupClient(centry);
    if (client == null) {
      return null;
    }
    return client.listStatus(fidstr, true, false, true, null, err);
  }

  /**
   * Chooses the cluster the same way as scanDir, passes start, end and maxBytes to the client
   * unchanged, and returns the client's bytes as they are.
   */
  public byte[] scanKV(String cluster, String fidstr, byte[] start, byte[] end, int maxBytes) throws IOException {
    ErrorValue err = new ErrorValue();
    ClusterConf.ClusterEntry centry;
    if (cluster == null || cluster.isEmpty()) {
      centry = clusterConf.getClusterEntryByName(clusterName);
    } else {
      centry = clusterConf.getClusterEntryByName(cluster);
    }
    MapRClientImpl client = lookupClient(centry);
    if (client == null) {
      return null;
    }
    return client.scanKV(fidstr, start, end, maxBytes, err);
  }

  /**
   * The fid and both keys are sent unchanged on every pass; a 136 only changes which cluster's
   * client is asked, through the trail path. After the loop, any remaining error throws, including
   * a 136 left over when the hop limit is reached.
   */
  public Fileserver.KvstoreScanResponse scanKVGivenFid(Path URI, Common.FidMsg kvFid,
                                                       Fileserver.KvStoreKey start,
                                                       Fileserver.KvStoreKey end)
    throws IOException {
    ErrorValue err = new ErrorValue();
    int clusterCount = 0;
    MapRClientImpl client;
    Fileserver.KvstoreScanResponse resp;
    do {
      client = lookupClient(URI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + URI);
      }
      initError(err);
      resp = client.scanKVGivenFid(kvFid, start, end, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        URI = new Path(err.trailpath);
        clusterCount++;
      }
    } while (err.error == 136 &&
        clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to scan table, Error: " +
        Errno.toString(err.error) + " (" + err.error + ")");
    }
    return resp;
  }
  
  /**
   * Looks up one key by table path. On a redirect, both the client and the table name sent are
   * recomputed from the trail path. Any leftover error, including 136 at the hop limit, throws
   * with the final table name.
   */
  public Fileserver.KvstoreLookupResponse lookupKV(Path tableURI, Fileserver.KvStoreKey key)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    Fileserver.KvstoreLookupResponse resp;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    String server = null;
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      resp = client.lookupKV(tableName, key, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to lookup key on table: " + tableName +
          ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
    return resp;
  }

  // Volume ops
  public int createVolLink(String cluster, String volName, Path volLink,
                           boolean force, boolean isHidden) throws IOException {
    // The volume-link calls use the named cluster, or the default one when cluster is null or
    // empty, and return the client's code unchanged, or -1 when there is no client. Here the link
    // path goes through getName, so a /mapr/<cluster> prefix is dropped before sending.
    ClusterConf.ClusterEntry centry;
    if (cluster == null || cluster.isEmpty()) {
      centry = clusterConf.getClusterEntryByName(clusterName);
    } else {
      centry = clusterConf.getClusterEntryByName(cluster);
    }
    MapRClientImpl client = lookupClient(centry);
    if (client == null) {
      return -1;
    }
    return client.createVolLink(volName, getName(volLink).toString(), force, isHidden);
  }

  // Volume ops
  public int deleteVolLink(String cluster, String volLink) throws IOException {
    // volLink is passed exactly as given, without going through getName as createVolLink does.
    ClusterConf.ClusterEntry centry;
    if (cluster == null || cluster.isEmpty()) {
      centry = clusterConf.getClusterEntryByName(clusterName);
    } else {
      centry = clusterConf.getClusterEntryByName(cluster);
    }
    MapRClientImpl client = lookupClient(centry);
    if (client == null) {
      return -1;
    }
    return client.deleteVolLink(volLink);
  }
  
  /**
   * Returns the current working directory, so the home directory moves with every
   * setWorkingDirectory call.
   */
  public Path getHomeDirectory() {
    return workingDir;
  }

  /**
   * Make the path absolute, if it is relative.
   */
  public Path makeAbsolute(Path path) {
    // A relative path is joined to workingDir, so a/b under /user/u1 gives /user/u1/a/b. An
    // absolute path is returned as the same object, with or without a scheme.
    if (path.isAbsolute()) {
      return path;
    }
    return new Path(workingDir, path);
  }

  // Strips a leading "/mapr/<cluster>" from the path
  public String getNameStr(String path) {
    // split with a limit of 4 keeps the rest of the path intact in parts[3]. /mapr/c1/a/b gives
    // ["", "mapr", "c1", "a/b"] and returns /a/b. /mapr/c1 has only three parts and maps to /. A
    // bare /mapr does not start with /mapr/ and is returned unchanged.
    if (path.startsWith("/mapr" + Path.SEPARATOR)) {
      String[] parts = path.split(Path.SEPARATOR, 4); // "", "mapr", "cluster", "remainder"
      if (parts.length <= 3) {
        return Path.SEPARATOR;
      }
      return Path.SEPARATOR + parts[3];
    } else {
      return path;
    }
  }

  /**
   * Strip the local cluster name from the path (if it exists)
   */
  public String getName(Path p) {
    // Makes p absolute, drops scheme and authority through toUri().getPath(), then strips any
    // /mapr/<cluster> prefix. The cluster itself is chosen separately, by lookupClient.
    return getNameStr(makeAbsolute(p).toUri().getPath());
  }
  
  /**
   * A null file gives null, while a missing client or a null result gives an empty array. start
   * and len must be non-negative, and 0 is allowed for both. usePrimaryFid and needDiskBlocks go
   * to the client unchanged. On a redirect, the hop is counted toward MAX_CLUSTERS_CROSSED.
   */
  public MapRBlockLocation[] getMapRFileBlockLocations(FileStatus file, long start,
                                                       long len, boolean usePrimaryFid,
                                                       boolean needDiskBlocks)
            throws IOException {
    if (file == null) {
        return null;
    }
    String path = getName(file.getPath());
    if (path == null) {
        return new MapRBlockLocation[0];
    }
    if (start < 0) {
        throw new IOException("Negative offset is not supported.");
    }
    if (len < 0) {
        throw new IOException("Negative length is not supported.");
    }
    
    ErrorValue err = new ErrorValue();
    MapRBlockLocation[] result;
    Path p = file.getPath();
    MapRClientImpl client;
    int clusterCount = 0;
    do {
      client = lookupClient(p);
      if (client == null) {
        return new MapRBlockLocation[0];
      }
      initError(err);
      result = client.getBlockLocations(path, start, len, usePrimaryFid, needDiskBlocks, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        // On a redirect both the client and the name sent to it follow the new path.
        p = new Path(err.trailpath);
        path = getName(p);
        clusterCount++;
      }
    } while ((err.error == 136) &&
             clusterCount < MAX_CLUSTERS_CROSSED);
    return (result == null ? new MapRBlockLocation[0] : result);
  }

  /**
   * Hadoop callers get both extra flags set to false.
   */
  @Override
  public BlockLocation[] getFileBlockLocations(FileStatus file, long start,
                                               long len) throws IOException {
    return getMapRFileBlockLocations(file, start, len, false, false);
  }

  /** {@inheritDoc} */
  @Override
  public void setOwner(Path p, String user, String group) throws IOException {
    // At least one of user and group must be given, and a null one is passed to the client as
    // null. The loop keys on the normalized return code and follows 136 without a hop limit. A
    // final non-zero code throws, naming the last path reached.
    if (LOG.isDebugEnabled()) {
      LOG.debug("setOwner: Path = " + p + " User = " + user + " Group = " + group);
    }
    if (user == null && group == null) {
      throw new IOException("Invalid user/group arguments " + user + "/" + group + " for path " + p);
    }
    ErrorValue err = new ErrorValue();
    int ret;
    MapRClientImpl client;
    do {
      client = lookupClient(p);
      if (client == null) {
        return;
      }
      initError(err);
      ret = client.setOwner(getName(p), user, group, err);
      if (ret < 0) {
        ret = -ret;
      }
      if (ret == 136) {
        p = new Path(err.trailpath);
      }
    } while (ret == 136);
    if (ret != 0) {
      throw new IOException("Could not set owner/group " + user + "/" + group + " for path " + p);
    }
  }

  /**
   * Works only on the default cluster. The fid string is checked against FID_PATTERN first, and no
   * redirect is followed. Negative codes are normalized before the zero test, so any failure
   * throws.
   */
  public void setOwnerFid(String pfid, String user, String group) throws IOException {
    MapRFileSystem.validateFid(pfid);
    if (LOG.isDebugEnabled()) {
      LOG.debug("setOwner: pfid = " + pfid + " User = " + user + " Group = " + group);
    }
    if (user == null && group == null) {
      throw new IOException("Invalid user/group arguments " + user + "/" + group + " for path " + pfid);
    }
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Unable to connect to MapR cluster!");
    }
    ErrorValue err = new ErrorValue();
    initError(err);
    int ret = client.setOwnerFid(pfid, user, group, err);
    if (ret < 0) {
      ret = -ret;
    }
    if (ret != 0) {
      throw new IOException("Could not set owner/group " + user + "/" + group + " for fid " + pfid);
    }
  }

  /** {@inheritDoc} */
  @Override
  public void setTimes(Path p, long mtime, long atime) throws IOException {
    // Following the Hadoop contract, -1 leaves that time unchanged and is passed through as -1.
    // Only when both times are -1 is no call made at all.
    if (mtime != -1 || atime != -1) {
      ErrorValue err = new ErrorValue();
      int ret;
      MapRClientImpl client;
      do {
        client = lookupClient(p);
        if (client == null) {
          return;
        }
        initError(err);
        ret = client.setTimes(getName(p), mtime, atime, err);
        if (ret < 0) {
          ret = -ret;
        }
        if (ret == 136) {
          p = new Path(err.trailpath);
        }
      } while (ret == 136);
      if (ret != 0) {
        throw new IOException("Could not set mtime/atime for " + p);
      }
    }
  }
  
  /** {@inheritDoc} */
  @Override
  public void setPermission(Path p, FsPermission permission)
      throws IOException {
    // A null permission is a silent no-op. Otherwise the 16-bit value from toShort is sent, and
    // 136 is followed without a hop limit.
    if (permission != null) {
      ErrorValue err = new ErrorValue();
      int ret;
      MapRClientImpl client;
      do {
        client = lookupClient(p);
        if (client == null) {
          return;
        }
        initError(err);
        ret = client.setPermission(getName(p), permission.toShort(), err);
        if (ret < 0) {
          ret = -ret;
        }
        if (ret == 136) {
          p = new Path(err.trailpath);
        }
      } while (ret == 136);
      if (ret != 0) {
        throw new IOException("Could not set permission for " + p);
      }
    }
  }

  /**
   * With no path, the status comes from the default cluster.
   */
  public FsStatus getStatus() throws IOException {
    return getStatus(null);
  }

  public FsStatus getStatus(Path p) throws IOException {
    MapRClientImpl client;
    if (p == null) {
      client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    } else {
      client = lookupClient(p);
    }
    if (client == null) {
      return null;
    }
    // The path only chooses the cluster; client.getStatus takes no path, so the result describes
    // that cluster's client.
    return client.getStatus();
  }
  
  // Ability to set compression later
  public int setCompression(Path path, boolean val, String libName) throws IOException {
    // Returns 0 on success, a positive error code on failure, or -1 when no client is found; a
    // failed call throws nothing. libName is passed through unchanged, and 136 is followed without
    // a hop limit.
    ErrorValue err = new ErrorValue();
    int ret;
    MapRClientImpl client;
    do {
      client = lookupClient(path);
      if (client == null) {
        return -1;
      }
      initError(err);
      ret = client.setCompression(getName(path).toString(), val, libName, err);
      if (ret < 0) {
        ret = -ret;
      }
      if (ret == 136) {
        path = new Path(err.trailpath);
      }
    } while (ret == 136);
    return ret;
  }

  // Ability to set chunk size later
  public int setChunkSize(Path path, long val) throws IOException {
    // Same return rules and redirect handling as setCompression, with the new chunk size passed as
    // given.
    ErrorValue err = new ErrorValue();
    int ret;
    MapRClientImpl client;
    do {
      client = lookupClient(path);
      if (client == null) {
        return -1;
      }
      initError(err);
      ret = client.setChunkSize(getName(path).toString(), val, err);
      if (ret < 0) {
        ret = -ret;
      }
      if (ret == 136) {
        path = new Path(err.trailpath);
      }
    } while (ret == 136);
    return ret;
  }

  /**
   * Only an absolute mount path is accepted; a relative one is logged and returns -1. Any
   * exception during lookup or during the call is swallowed into -1, so callers always see a code
   * and never an exception.
   */
  public int mountVolume(String cluster, String volName, String mountPath, String username) {
    if (mountPath.charAt(0) != '/') {
      LOG.error("mountVolume: mount path " + mountPath + " is not absolute");
      return -1;
    }
    try {
      ClusterConf.ClusterEntry centry;
      if (cluster == null || cluster.isEmpty()) {
        centry = clusterConf.getClusterEntryByName(clusterName);
      }
      else {
        centry = clusterConf.getClusterEntryByName(cluster);
      }
      MapRClientImpl client = lookupClient(centry);
      return client.mountVolume(volName, mountPath, username);
    } catch (Exception e) {
      return -1;
    }  
  }

  /**
   * Passes the cid, cinum and uniq triple through unchanged, with the same cluster choice and -1
   * rules as mountVolume.
   */
  public int unmountVolume(String cluster, String volName, String mountPath,
                           String username, int cid, int cinum, int uniq) {
    if (mountPath.charAt(0) != '/') {
      LOG.error("unmountVolume: mount path " + mountPath + " is not absolute");
      return -1;
    }
    try {
      ClusterConf.ClusterEntry centry;
      if (cluster == null || cluster.isEmpty()) {
        centry = clusterConf.getClusterEntryByName(clusterName);
      } else {
        centry = clusterConf.getClusterEntryByName(cluster);
      }
      MapRClientImpl client = lookupClient(centry);
      return client.unmountVolume(volName, mountPath, username, cid, cinum, uniq);
    } catch (Exception e) {
      return -1;
    }  
  }

  /**
   * Parses cid.cinum.uniq, so 2049.16.2 becomes 2049, 16 and 2, then asks the default cluster,
   * passing the static userName. Anything other than three dot-separated parts, or a part that is
   * not an int, becomes an IOException. A lookup failure inside getMountPath comes back as null
   * rather than as an exception.
   */
  public String getMountPathFid(String fidStr) throws IOException {
    String[] fidTriple = FID_SPLITTER.split(fidStr);
    if (fidTriple.length != 3) {
      throw new IOException(fidStr+": Invalid fid format");
    }
    try {
      int[] fidInts = new int[]{Integer.valueOf(fidTriple[0]),
        Integer.valueOf(fidTriple[1]), Integer.valueOf(fidTriple[2])};

      return getMountPath(null, MapRFileSystem.userName, fidInts[0], fidInts[1], fidInts[2]);
    } catch (NumberFormatException e) {
      throw new IOException(fidStr+": Invalid fid format", e);
    }
  }

  /**
   * Logs and returns null on any exception, so a null result can mean a failure as well as
   * whatever null the client itself returns.
   */
  public String getMountPath(String cluster, String username, int cid, int cinum, int uniq) {
    try {
      ClusterConf.ClusterEntry centry;
      if (cluster == null || cluster.isEmpty()) {
        centry = clusterConf.getClusterEntryByName(clusterName);
      }
      else {
        centry = clusterConf.getClusterEntryByName(cluster);
      }
      MapRClientImpl client = lookupClient(centry);
      return client.getMountPath(username, cid, cinum, uniq);
    } catch (Exception e) {
      LOG.error("Exception in getNewMountPath", e);
      return null;
    }  
  }

  /**
   * Returns the client's code, or -1 when there is no client or when any exception is thrown.
   */
  public int createSnapshot(String cluster, String volumeName, int volId,
                            int rootCid, String snapshotName, boolean mirrorSnapshot, String username) {
    try {
      ClusterConf.ClusterEntry centry;
      if (cluster == null || cluster.isEmpty()) {
        centry = clusterConf.getClusterEntryByName(clusterName);
      } else {
        centry = clusterConf.getClusterEntryByName(cluster);
      }
      MapRClientImpl client = lookupClient(centry);
      if (client == null) {
        return -1;
      }
      return client.createSnapshot(volumeName, volId, rootCid, snapshotName, mirrorSnapshot, username);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Swallows every exception into null, so callers can detect failure only through a null result.
   */
  private String getZkConnectStringInternal(String cName) {
    try {
      ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(cName);
      MapRClientImpl client = lookupClient(centry);
      if (client == null) {
         return null;
      }
      return client.getZkConnectString();
    } catch (Exception e) {
      return null;
    }  
  }

  /**
   * Declared to throw, but the internal helper reports failures as null.
   */
  public String getZkConnectString() throws IOException {
     return getZkConnectStringInternal(clusterName);
  }

  /**
   * The query service settings of the default cluster, read from its ZooKeeper: enabled when
   * /queryservice/enabled holds "true"; when that node exists, the connection parameters are the
   * children of /queryservice/connection with their values.
   */
  public QueryServiceParam getQueryServiceParam() throws IOException {
    // A missing connect string is turned into an IOException here, so the ZooKeeper client is
    // never built without one.
    String zkConnect = getZkConnectString();
    if (zkConnect == null) {
      throw new IOException("No ZooKeeper connect string for cluster " + clusterName);
    }
    // The ZooKeeper constructor returns before the session is established. The watcher counts this
    // latch down on SyncConnected, so the reads below wait for a live session.
    final java.util.concurrent.CountDownLatch connected = new java.util.concurrent.CountDownLatch(1);
    org.apache.zookeeper.ZooKeeper zk = new org.apache.zookeeper.ZooKeeper(zkConnect, 30000, event -> {
      if (event.getState() == org.apache.zookeeper.Watcher.Event.KeeperState.SyncConnected) {
        connected.countDown();
      }
    });
    try {
      // Waits at most 30 seconds, matching the session timeout given above, and throws an
      // IOException if no connection was made.
      if (!connected.await(30, java.util.concurrent.TimeUnit.SECONDS)) {
        throw new IOException("Cannot connect to ZooKeeper " + zkConnect);
      }
      Map<String, String> params = new HashMap<String, String>();
      boolean enabled = false;
      // The connection children are read only when the enabled node exists, so a cluster without
      // that node gives enabled false and an empty map. The node's UTF-8 text, trimmed, must equal
      // true, ignoring case.
      if (zk.exists("/queryservice/enabled", false) != null) {
        byte[] v = zk.getData("/queryservice/enabled", false, null);
        enabled = v != null && Boolean.parseBoolean(new String(v, "UTF-8").trim());
        if (zk.exists("/queryservice/connection", false) != null) {
          for (String child : zk.getChildren("/queryservice/connection", false)) {
            byte[] d = zk.getData("/queryservice/connection/" + child, false, null);
            // A child that holds no data maps to null; every other child maps to its trimmed UTF-8
            // text.
            params.put(child, d == null ? null : new String(d, "UTF-8").trim());
          }
        }
      }
      return new QueryServiceParam(enabled, zkConnect, params);
    } catch (org.apache.zookeeper.KeeperException e) {
      throw new IOException("Cannot read the query service settings from " + zkConnect, e);
    } catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping the exception, so callers higher up can still
      // see that the thread was interrupted.
      Thread.currentThread().interrupt();
      throw new IOException(e);
    } finally {
      try {
        // The session is closed on every exit path, including the timeout throw above.
        zk.close();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }

  private Object getMapRClient(String uri) throws IOException {
    if (!uri.startsWith("maprfs:///")) {
      throw new IOException("Invalid prefix in " + uri + " expecting " + "maprfs:///");
    }
    String cName;
    // replaceFirst treats its first argument as a regex; this one contains no special characters,
    // so it strips the literal prefix.
    uri = uri.replaceFirst("maprfs:///", "");
    if (uri.isEmpty()) {
        cName = clusterName;
    } else {
      // "mapr/" must be followed by a cluster name
      if (uri.matches("mapr/" + "+")) {
        throw new IOException("Invalid cluster path in " + uri + " expecting " +
                               "maprfs:///");
      }
      // strip off any more prefixes
      uri = uri.replaceFirst("mapr/", "");
      // strip off trailing "/" to look up clusters
      uri = uri.replaceAll("/+$", "");
      cName = uri;
    }
    try {
      ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(cName);
      return lookupClient(centry);
    } catch (Exception e) {
      return null;
    }
  }
  
  /**
   * With no conf, the default cluster's client answers. Otherwise mapred.job.tracker decides. A
   * maprfs URI is answered by the cluster it names. Any other value, or one that does not parse as
   * a URI, is read by getAddrsFromConf as comma-separated host:port addresses.
   */
  public InetSocketAddress[] getJobTrackerAddrs(Configuration conf) throws IOException {
    if (conf == null) {
      ClusterConf.ClusterEntry centry;
      centry = clusterConf.getClusterEntryByName(clusterName);
      MapRClientImpl client = lookupClient(centry);
      if (client != null) {
        return client.getJobTrackerAddrs();
      }
      else {
        throw new IOException("Invalid Configuration");
      }
    }
    String jobTrackerStr = conf.get("mapred.job.tracker", "maprdummy").trim();
    URI jobTrackerUri;
    try {
      jobTrackerUri = new URI(jobTrackerStr);      
    } catch (Exception e) {
      return getAddrsFromConf(conf);
    }
    if ("maprfs".equals(jobTrackerUri.getScheme())) {
      MapRClientImpl client = (MapRClientImpl) getMapRClient(jobTrackerStr);      
      if (client != null) {
        return client.getJobTrackerAddrs();
      }
      else {
        throw new IOException("Failed to get cluster information for " + jobTrackerStr);
      }
    }
    else {
      return getAddrsFromConf(conf);
    }
  }
  
  /**
   * Each entry becomes one address through NetUtils.createSocketAddr, so "h1:9001, h2:9001" gives
   * two addresses in that order.
   */
  private InetSocketAddress[] getAddrsFromConf(Configuration conf) {
    String[] jobTrackerStrs =
      getTrimmedStrings(conf.get("mapred.job.tracker", "maprdummy"));
    
    InetSocketAddress[] jobTrackerAddrs = new InetSocketAddress[jobTrackerStrs.length];
    for (int i = 0; i < jobTrackerStrs.length; i++) {
      jobTrackerAddrs[i] = NetUtils.createSocketAddr(jobTrackerStrs[i]);
    }
    return jobTrackerAddrs;
  }
  
  /**
   * Exposes the shared static cluster table, so changes made through it are seen by every
   * instance.
   */
  public static ClusterConf getClusterConf() {
    return clusterConf;
  }

  /**
   * Returned for null or blank input, so every such call receives the same zero-length instance.
   */
  public static final String[] emptyStringArray = new String[0];
  
  
  /**
   * Null or blank input gives the shared empty array. Otherwise the value is trimmed and split on
   * commas together with any whitespace around them, so " a , b ,c " gives a, b and c. An empty
   * item between two commas is kept as an empty string, but String.split drops trailing empty
   * items.
   */
  public static String[] getTrimmedStrings(String value) {
    if (null == value || "".equals(value.trim()))
      return emptyStringArray;
    
    return value.trim().split("\\s*,\\s*");
  }

  /**
   * Turns createSymlink's integer result into an exception for any non-zero value, and always
   * passes createParent as false.
   */
  public void createSymbolicLink(Path target, Path link) throws IOException {
    int err = createSymlink(target.toString(), link, false);
    if(err != 0){
      throw new IOException("Failed to create symbolic link: " + link + " -> "
          + target + "." + "Error: " + Errno.toString(err));
    }
  }

  /**
   * Opens the table on its owning cluster, following trail paths up to the hop limit and passing
   * htable to the client on every pass. The Inode the client returns is handed back as is.
   */
  public Inode openTable(Path tableURI, MapRHTable htable)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    Inode table;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create mapr client for " + tableURI);
      }
      initError(err);
      table = client.openTable(tableName, err, htable);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        clusterCount++;
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    return table;
  }
  
  /**
   * Mode bits come from the default permission, not from any argument. Error 38 throws at once
   * with its own message. Any other leftover error, including 136 at the hop limit, throws after
   * the loop. The returned server string is the client's reply, and the shorter overloads below
   * discard it.
   */
  public String createTable(Path tableURI, String user, byte[][] splitKeys, boolean needServerInfo)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    String server = null;
    int mode = MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf());
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      server = client.createTable(tableName, user, mode, splitKeys, needServerInfo, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      } else if (err.error == 38) {
        throw new IOException("Failed to create table: " + tableName +
            ", Error: Operation not permiited, need M7/H7 license");
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to create table: " + tableName +
          ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
    return server;
  }

  public void createTable(Path tableURI, String user)
      throws IOException {
    createTable(tableURI, user, null,false);
  }

  public void createTable(Path tableURI)
      throws IOException {
    createTable(tableURI, null, null, false);
  }

  public void createTable(Path tableURI, String user, byte[][] splitKeys)
      throws IOException {
    createTable(tableURI, user, splitKeys, false);
  }

  public void createTable(Path tableURI, byte[][] splitKeys)
      throws IOException {
    createTable(tableURI, null, splitKeys, false);
  }

  /**
   * Runs in two steps: the table is created first and its attributes are set afterwards. If
   * modifyTableAttr fails, the table already exists without those attributes.
   */
  public void createTable(Path tableURI, String user, boolean isJson, boolean isBulkLoad)
      throws IOException {
    createTable(tableURI, user, null, false);
    modifyTableAttr(tableURI, Dbserver.TableAttr.newBuilder().setJson(isJson).setBulkLoad(isBulkLoad).build());
  }
  
  /**
   * Fetches the tablet lookup for the given start key, following redirects up to the hop limit.
   * stKey is decoded as UTF-8 only to build the error message.
   */
  public Dbserver.TabletLookupResponse getTablets(Path tableURI, byte[] stKey)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    Dbserver.TabletLookupResponse lookupResp;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      lookupResp = client.getTablets(tableName, stKey, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      String stKeyStr = new String(stKey, "UTF-8");
      throw new IOException("Failed to get tablets on table: " + tableName + " with startkey " + stKeyStr
            + ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
    return lookupResp;
  }
  
  /**
   * Uses the same redirect and error rules as createTable, including the early throw on 38.
   */
  public void createColumnFamily(Path tableURI, String name, Dbserver.SchemaFamily schFamily)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      client.createColumnFamily(tableName, name, schFamily, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      } else if (err.error == 38) {
        throw new IOException("Failed to create columnfamily on table: " + tableName +
            " with name " + name + ", Error: Operation not permiited, need M7/H7 license");
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to create columnfamily on table: " + tableName +
          " with name " + name + ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
  }

  /**
   * Only the schema family inside attr is used; the rest of the attribute message is not sent.
   */
  public void createColumnFamily(Path tableURI, String name, Dbserver.ColumnFamilyAttr attr)
      throws IOException {
    createColumnFamily(tableURI, name, attr.getSchFamily());
  }

  /**
   * Mirrors createColumnFamily, using the client's modify call and its own failure messages.
   */
  public void modifyColumnFamily(Path tableURI, String name, Dbserver.SchemaFamily schFamily)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    String server = null;
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      client.modifyColumnFamily(tableName, name, schFamily, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      } else if (err.error == 38) {
        throw new IOException("Failed to modify columnfamily on table: " + tableName +
            " with name " + name + ", Error: Operation not permiited, need M7/H7 license");
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to modify columnfamily on table: " + tableName +
          " with name " + name + ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
  }

  /**
   * Removes the family by name. Redirect handling, the early throw on 38 and the final error check
   * all match createColumnFamily.
   */
  public void deleteColumnFamily(Path tableURI, String name)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    String server = null;
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      client.deleteColumnFamily(tableName, name, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      } else if (err.error == 38) {
        throw new IOException("Failed to delete columnfamily on table: " + tableName +
            " with name " + name + ", Error: Operation not permiited, need M7/H7 license");
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to delete columnfamily on table: " + tableName +
          " with name " + name + ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
  }

  /**
   * Returns the client's list after any redirects. Unlike the create and modify calls, there is no
   * early throw on 38, so that code surfaces through the generic failure message.
   */
  public List<Dbserver.SchemaFamily> listColumnFamily(Path tableURI)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    String server = null;
    List<Dbserver.SchemaFamily> schFamilyList;
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      schFamilyList = client.listColumnFamily(tableName, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to list columnfamily on table: " + tableName +
          ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
    return schFamilyList;
  }

  /**
   * The table's column families as attributes. The flags ask for the families' access controls
   * and their JSON paths; the family schema carries the JSON path, and no access controls are
   * kept apart from it.
   */
  public List<Dbserver.ColumnFamilyAttr> listColumnFamily(Path tableURI, boolean wantAces,
                                                          boolean wantJsonPath) throws IOException {
    // Each family becomes an attribute holding only its schema, kept in the order the list
    // returned.
    List<Dbserver.ColumnFamilyAttr> attrs = new ArrayList<Dbserver.ColumnFamilyAttr>();
    for (Dbserver.SchemaFamily sf : listColumnFamily(tableURI)) {
      attrs.add(Dbserver.ColumnFamilyAttr.newBuilder().setSchFamily(sf).build());
    }
    return attrs;
  }

  /**
   * Sends the whole TableAttr message am. Redirect handling, the early throw on 38 and the final
   * error check match createTable.
   */
  public void modifyTableAttr(Path tableURI, Dbserver.TableAttr am) 
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    String server = null;
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      client.modifyTableAttr(tableName, am, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      } else if (err.error == 38) {
        throw new IOException("Failed to modify attribute on table: " + tableName +
            ", Error: Operation not permiited, need M7/H7 license");
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to modify attribute on table: " + tableName +
          ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
  }

  /**
   * Reads the table's attributes after any redirects. A leftover error throws with the final table
   * name.
   */
  public Dbserver.TableAttr getTableAttr(Path tableURI)
      throws IOException {
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    String server = null;
    Dbserver.TableAttr attr;
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      attr = client.getTableAttr(tableName, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      }
    } while (err.error == 136 &&
             clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to list attributes on table: " + tableName +
          ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
    return attr;
  }

  /**
   * Builds the properties from the raw bytes of the table's uuid, which costs one getTableAttr
   * round trip.
   */
  public TableProperties getTableProperties(Path tableURI) throws IOException {
    return new TableProperties(getTableAttr(tableURI).getUuid().toByteArray());
  }

  public MapRTabletScanner getTabletScanner(Path tableURI) throws IOException {
    return new MapRTabletScanner(this, tableURI);
  }

  public MapRTabletScanner getTabletScanner(Path tableURI, byte[] startKey)
    throws IOException {
    return new MapRTabletScanner(this, tableURI, startKey);
  }

  /**
   * No redirect is followed here. A non-zero error or a null reply throws, naming the tablet fid
   * as cid.cinum.uniq.
   */
  public Dbserver.TabletStatResponse getTabletStat(Path tablePath, Common.FidMsg tabletFid)
    throws IOException {
    MapRClientImpl client = lookupClient(tablePath);
    if (client == null) {
      throw new IOException("Failed to create maprclient for "
        + "path: " + tablePath.toString());
    }
    ErrorValue err = new ErrorValue();
    initError(err);
    Dbserver.TabletStatResponse resp = client.getTabletStat(tabletFid, err);
    if ((err.error == 0) && (resp != null)) {
      return resp;
    }
    String fid = tabletFid.getCid() + "." +
      tabletFid.getCinum() + "." + tabletFid.getUniq();
    throw new IOException("Failed to get tablet stat for "
      + "fid: " + fid);
  }

  /**
   * cid must be non-negative, and 0 is allowed. A null or empty cluster means the default one.
   * Success needs both a zero error and a non-null server string.
   */
  public String getServerForCid(int cid, String cluster) throws IOException {
    if (cid < 0) {
      throw new IOException("Invalid cid: " + cid);
    }
    if (cluster == null || cluster.isEmpty()) {
      cluster = clusterName;
    }
    ClusterConf.ClusterEntry centry;
    centry = clusterConf.getClusterEntryByName(cluster);
    MapRClientImpl client = lookupClient(centry);
    if (client == null) {
      throw new IOException("Failed to create maprclient for "
        + "cluster " + cluster);
    }
    ErrorValue err = new ErrorValue();
    initError(err);
    String server = client.getServerForCid(cid, err);
    if ((err.error == 0) && (server != null)) {
      return server;
    }
    throw new IOException("Failed to get Server for cid: " 
      + cid + ", cluster: " + cluster
      + " Error: " + Errno.toString(err.error) 
      + " (" + err.error + ")");
  }

  /**
   * Resolves p in the same way lookupClient resolves paths, with the default URI and cluster name
   * as fallbacks. It throws when no entry matches.
   */
  public String getClusterName(URI p) throws IOException {
    ClusterConf.ClusterEntry centry;
    centry = clusterConf.getClusterByPath(p, uri, clusterName);
    if (centry != null) {
      return centry.getClusterName();
    }
    throw new IOException("Could not get cluster for " +
                          uri + 
                          "Please check if $MAPR_HOME/conf/mapr-clusters.conf has " +
                          "valid entries.");
  }

  /** As getClusterName, a failure thrown unchecked. */
  public String getClusterNameUnchecked(String path) {
    try {
      return getClusterName(new Path(path).toUri());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public String getServerForCid(int cid) throws IOException {
    return getServerForCid(cid, clusterName);
  }

  /** The secondary indexes of the table (its replicas that carry index info), with their status. */
  public Dbserver.TableReplicaListResponse listTableIndexes(Path tableURI, boolean wantStats,
      boolean refreshNow, boolean wantSiInfo) throws IOException {
    // The three flags go to the client unchanged on every pass. After the loop, any error throws,
    // including a 136 left at the hop limit.
    ErrorValue err = new ErrorValue();
    MapRClientImpl client;
    int clusterCount = 0;
    String tableName = getName(tableURI);
    Dbserver.TableReplicaListResponse resp;
    do {
      client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      resp = client.listTableIndexes(tableName, wantStats, refreshNow, wantSiInfo, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      }
    } while (err.error == 136 && clusterCount < MAX_CLUSTERS_CROSSED);

    if (err.error != 0) {
      throw new IOException("Failed to list indexes of table: " + tableName +
          ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
    return resp;
  }

  /** A table call made on the client of the table's cluster. */
  private interface TableCall {
    /**
     * Returns the reply as serialized bytes, or null for calls that have no reply. err is the
     * out-parameter the loop in tableCall inspects.
     */
    byte[] call(MapRClientImpl client, String tableName, ErrorValue err) throws IOException;
  }

  /** Makes the call, following the table to another cluster (error 136) at most 8 times. */
  private byte[] tableCall(Path tableURI, String what, TableCall op) throws IOException {
    // The caller's what text is placed into the failure message, so "list replicas" yields "Failed
    // to list replicas of table: t, Error: ...".
    ErrorValue err = new ErrorValue();
    int clusterCount = 0;
    String tableName = getName(tableURI);
    byte[] reply;
    do {
      // The client is looked up again on each pass, because a redirect may move the table to
      // another cluster.
      MapRClientImpl client = lookupClient(tableURI);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + tableName);
      }
      initError(err);
      reply = op.call(client, tableName, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        tableURI = new Path(err.trailpath);
        tableName = getName(tableURI);
        clusterCount++;
      }
    } while (err.error == 136 && clusterCount < MAX_CLUSTERS_CROSSED);
    if (err.error != 0) {
      throw new IOException("Failed to " + what + " of table: " + tableName +
          ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
    return reply;
  }

  public Dbserver.TableReplicaListResponse listTableReplicas(Path tableURI, final boolean wantStats,
      final boolean refreshNow, final boolean wantSiInfo) throws IOException {
    // A null reply becomes the default, empty response instead of being parsed.
    byte[] reply = tableCall(tableURI, "list replicas", (c, t, err) ->
        c.listTableReplicas(t, wantStats, refreshNow, wantSiInfo, err));
    return reply == null ? Dbserver.TableReplicaListResponse.getDefaultInstance()
        : Dbserver.TableReplicaListResponse.parseFrom(reply);
  }

  /** Adds the replica; autoSetup (may be null) asks the server to create and fill the replica table. */
  public void addTableReplica(Path tableURI, final Dbserver.TableReplicaDesc desc,
      final Dbserver.TableReplAutoSetupInfo autoSetup) throws IOException {
    // autoSetup is passed as given. The lambda returns null because there is no reply to parse.
    tableCall(tableURI, "add replica", (c, t, err) -> {
      c.addTableReplica(t, desc, autoSetup, err);
      return null;
    });
  }

  public void removeTableReplica(Path tableURI, final Dbserver.TableReplicaDesc desc) throws IOException {
    tableCall(tableURI, "remove replica", (c, t, err) -> {
      c.removeTableReplica(t, desc, err);
      return null;
    });
  }

  public Dbserver.TableUpstreamListResponse listTableUpstreams(Path tableURI) throws IOException {
    byte[] reply = tableCall(tableURI, "list upstreams", (c, t, err) -> c.listTableUpstreams(t, err));
    return reply == null ? Dbserver.TableUpstreamListResponse.getDefaultInstance()
        : Dbserver.TableUpstreamListResponse.parseFrom(reply);
  }

  public void removeTableUpstream(Path tableURI, final Dbserver.TableUpstreamDesc desc) throws IOException {
    tableCall(tableURI, "remove upstream", (c, t, err) -> {
      c.removeTableUpstream(t, desc, err);
      return null;
    });
  }

  /** Replaces the ACEs of the file or directory with the given ones. */
  public void setAces(Path p, List<MapRFileAce> aces) throws IOException {
    // Builds parallel arrays in which index i holds the i-th ACE's access type and boolean
    // expression. The type is sent as its enum ordinal, so reordering the enum's constants changes
    // the values sent. An empty list sends empty arrays, which is distinct from deleteAces sending
    // null.
    int[] types = new int[aces.size()];
    String[] exprs = new String[aces.size()];
    for (int i = 0; i < types.length; i++) {
      types[i] = aces.get(i).getAccessType().ordinal();
      exprs[i] = aces.get(i).getBooleanExpression();
    }
    aceOp(p, types, exprs);
  }

  /** Removes all ACEs of the file or directory. */
  public void deleteAces(Path p) throws IOException {
    aceOp(p, null, null);
  }

  /**
   * A null types array selects delete, otherwise set, and exprs is ignored on delete. Redirects
   * update both the path and the name, up to the hop limit. A leftover error throws with a message
   * naming which operation failed.
   */
  private void aceOp(Path p, int[] types, String[] exprs) throws IOException {
    ErrorValue err = new ErrorValue();
    int clusterCount = 0;
    String name = getName(p);
    do {
      MapRClientImpl client = lookupClient(p);
      if (client == null) {
        throw new IOException("Failed to create maprclient for " + name);
      }
      initError(err);
      if (types == null) {
        client.deleteAces(name, err);
      } else {
        client.setAces(name, types, exprs, err);
      }
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        p = new Path(err.trailpath);
        name = getName(p);
        clusterCount++;
      }
    } while (err.error == 136 && clusterCount < MAX_CLUSTERS_CROSSED);
    if (err.error != 0) {
      throw new IOException((types == null ? "Failed to delete aces of " : "Failed to set aces on ") + name +
          ", Error: " + Errno.toString(err.error) + " (" + err.error + ")");
    }
  }

  @Override
  public void setXAttr(Path p, String name, byte[] value, EnumSet<XAttrSetFlag> flag) throws IOException {
    // The flags map to a mode: only CREATE gives 1, only REPLACE gives 2, and both or neither give
    // 0. No redirect loop is run, and any non-zero return throws with its errno text.
    boolean create = flag.contains(XAttrSetFlag.CREATE), replace = flag.contains(XAttrSetFlag.REPLACE);
    MapRClientImpl client = lookupClient(p);
    if (client == null) {
      throw new IOException("Failed to create maprclient for " + p);
    }
    int ret = client.setXAttr(getName(p), name, value, create == replace ? 0 : create ? 1 : 2);
    if (ret != 0) {
      throw new IOException("Failed to set xattr " + name + " on " + p + ", Error: " + Errno.toString(ret));
    }
  }

  @Override
  public void removeXAttr(Path p, String name) throws IOException {
    // Like setXAttr, this is a single call with no redirect, and any non-zero return throws.
    MapRClientImpl client = lookupClient(p);
    if (client == null) {
      throw new IOException("Failed to create maprclient for " + p);
    }
    int ret = client.removeXAttr(getName(p), name);
    if (ret != 0) {
      throw new IOException("Failed to remove xattr " + name + " of " + p + ", Error: " + Errno.toString(ret));
    }
  }

  /** The gateways of the cluster that holds the file (an empty array when it has none). */
  public IPPort[] getGatewayIps(String file) throws IOException {
    // The file string is parsed as a Path, so it may be relative to the working directory. The
    // message shows the errno text for the absolute value but the raw, possibly negative, number
    // in parentheses.
    Path p = new Path(file);
    MapRClientImpl client = lookupClient(p);
    if (client == null) {
      throw new IOException("Failed to create maprclient for " + file);
    }
    ErrorValue err = new ErrorValue();
    initError(err);
    IPPort[] ips = client.getGatewayIps(getName(p), err);
    if (err.error != 0) {
      throw new IOException("Failed to get gateways for " + file +
          ", Error: " + Errno.toString(Math.abs(err.error)) + " (" + err.error + ")");
    }
    return ips == null ? new IPPort[0] : ips;
  }

  /**
   * cid must be positive, while cinum and uniq may be 0. Anything else throws, naming the fid.
   */
  private static void validateFid2(FidInfo fid) throws IOException {
    if (fid.cid <= 0 || fid.cinum < 0 || fid.uniq < 0) {
      throw new IOException("Invalid fid " + fid.toString());
    }
  }

  // fid2 API
  public FSDataInputStream openFid2(FidInfo pfid, String file, int readAheadBytesHint) throws IOException {
    // A hint of 0 rebuilds the fid as cid.cinum.uniq and goes through openFid with the fid's ips,
    // which also requires a non-empty file name. A positive hint opens directly on the default
    // cluster with that hint. A negative hint throws.
    validateFid2(pfid);
    if (readAheadBytesHint < 0) {
      throw new IOException("readAheadBytesHint cannot be negative");
    }
    if (readAheadBytesHint == 0) {
      // No hint, fall back to the fid string API
      String pfidstr = String.valueOf(pfid.cid) + "." + String.valueOf(pfid.cinum) + "." + String.valueOf(pfid.uniq);
      return openFid(pfidstr, file, pfid.ips);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("openFid2: " + pfid.toString() + ((file != null) ? ("/" + file) : ""));
    }
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Failed to lookup cluster " + clusterName);
    }
    MapRFsInStream is = client.openFid2(pfid, file, readAheadBytesHint);
    return new MapRFsDataInputStream(is);
  }

  public FSDataOutputStream createFid2(FidInfo pfid, String file, FsPermission perm) throws IOException {
    validateFid2(pfid);
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Failed to lookup cluster " + clusterName);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("createFid2: " + pfid.toString() + ((file != null) ? ("/" + file) : ""));
    }
    return null;
  }

  public FSDataOutputStream createFid2(FidInfo pfid, String file) throws IOException {
    return createFid2(pfid, file, FsPermission.getDefault());
  }

  public void deleteFid2(FidInfo pfid, String dir) throws IOException {
    validateFid2(pfid);
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Failed to lookup cluster " + clusterName);
    }
  }

  public PathId mkdirsFid2(FidInfo pfid, String dir, FsPermission perm) throws IOException {
    validateFid2(pfid);
    if (dir == null || dir.isEmpty()) {
      throw new IOException("Invalid directory");
    }
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Failed to lookup cluster " + clusterName);
    }
    return null;
  }

  public PathId mkdirsFid2(FidInfo pfid, String dir) throws IOException {
    return mkdirsFid2(pfid, dir, FsPermission.getDefault());
  }

  public void setOwnerFid2(FidInfo fid, String path, String user, String group) throws IOException {
  }

  public void setPermissionFid2(FidInfo fid, String path, FsPermission perm) throws IOException {
  }

  public MapRFileStatus getFileStatus2(FidInfo fid, String path) throws IOException {
    return null;
  }

  /**
   * Null, or any string that does not wholly match FID_PATTERN, throws an IOException naming the
   * value.
   */
  private static void validateFid(String fid) throws IOException {
    if (fid == null || !FID_PATTERN.matcher(fid).matches()) { 
      throw new IOException(fid+": Incorrect fid format");
    }
  }

  /**
   * Opens a file directly by fid on the default cluster, with no path resolution and no redirect.
   * chunkSize and fileSize must be non-negative, and 0 passes. A missing client gives null.
   */
  public FSDataInputStream openFid(String fid, long[] ips, long chunkSize, long fileSize) throws IOException {
    MapRFileSystem.validateFid(fid);
    if (chunkSize < 0) {
      throw new IOException("Incorrect chunkSize");
    }
    if (fileSize < 0) {
      throw new IOException("Incorrect file size");
    }
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      return null;
    }
    MapRFsInStream is = client.openFid(fid, ips, chunkSize, fileSize);
    return new MapRFsDataInputStream(is);
  }
  
  /**
   * Opens the named entry under the parent fid pfid on the default cluster. file must be
   * non-empty, and a missing client gives null.
   */
  public FSDataInputStream openFid(String pfid, String file, long[] ips) throws IOException {
    MapRFileSystem.validateFid(pfid);
    if (file == null || file.isEmpty()) {
      throw new IOException("Invalid file");
    }
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      return null;
    }
    MapRFsInStream is = client.openFid(pfid, file, ips);
    return new MapRFsDataInputStream(is);
  }

  /**
   * Creates file under the parent fid pfid on the default cluster, using the default permission's
   * mode bits, the configured-size flag and this instance's chunkSize. The stream is wrapped
   * through the one-argument constructor, without the client statistics that create passes.
   */
  public FSDataOutputStream createFid(String pfid, String file) throws IOException {
    MapRFileSystem.validateFid(pfid);
    if (file == null || file.isEmpty()) {
      throw new IOException("Invalid file");
    }
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      return null;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("createFid: " + pfid + " / " + file);
    }
    MapRFsOutStream os = client.createFid(pfid, file,
        shouldUseDefaultBlockSize(),
        MapRClientImpl.getModeBits(FsPermission.getDefault(),
                                   getConf()), chunkSize);
    return new MapRFsDataOutputStream(os);
  }

  /** As createFid(pfid, file); without overwrite, an existing file there is an error. */
  public MapRFsDataOutputStream createFid(String pfid, String file, boolean overwrite)
      throws IOException {
    // Without overwrite, existence is probed by opening the file. If the open throws any
    // IOException, the file is taken as absent and created. If it opens, the stream is closed and
    // the call fails.
    if (!overwrite) {
      try {
        openFid(pfid, file, null).close();
      } catch (IOException e) {
        return (MapRFsDataOutputStream) createFid(pfid, file);
      }
      throw new IOException("File " + file + " already exists in " + pfid);
    }
    return (MapRFsDataOutputStream) createFid(pfid, file);
  }

  /**
   * Removes dir under the parent fid. The result is true only when the client returns 0, and false
   * for any other code or a missing client.
   */
  public boolean deleteFid(String pfid, String dir) throws IOException {
    MapRFileSystem.validateFid(pfid);
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      return false;
    }
    int ret = client.deleteFid(pfid, dir);
    return (ret == 0);
  }

  /**
   * Creates dir under the parent fid pfid on the default cluster, always applying mode bits and
   * using this instance's chunk size. It returns the client's string unchanged.
   */
  public String mkdirsFid(String pfid, String dir) throws IOException {
    MapRFileSystem.validateFid(pfid);
    if (dir == null || dir.isEmpty()) {
      throw new IOException("Invalid directory");
    }
    MapRClientImpl client = lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Unable to connect to MapR cluster!");
    }
    return client.mkdirsFid(pfid, dir, shouldUseDefaultBlockSize(),
        MapRClientImpl.getModeBits(FsPermission.getDefault(),
                               getConf()), true, chunkSize);
  }

  /**
   * The path form goes through makeDir, so it follows redirects, throws on failure and returns the
   * new directory's fid from err.fid.
   */
  public String mkdirsFid(Path p) throws IOException {
    return makeDir(p, shouldUseDefaultBlockSize(),
                   MapRClientImpl.getModeBits(FsPermission.getDefault(),
                                              getConf()),
                   true,
                   chunkSize,
                   true); // return fid
  }
  
  /**
   * Follows symlinks until a non-link is reached, resolving a relative link target against the
   * link's parent. The final path is returned only when it is a table. A missing hop, a cycle or
   * any IOException gives null.
   */
  public Path resolveTablePath(Path path) {
    Path target;
    try {
      if (!exists(path)) {
        return null;
      }
      MapRFileStatus status = getMapRFileStatus(path);
      Set<Path> seen = new HashSet<Path>();
      while (status.isSymlink()) {
        // Each link's own path is remembered. Seeing one twice means a cycle, and null is returned
        // instead of looping forever.
        if (!seen.add(status.getPath())) {
          return null;
        }
        target = status.getSymlink();
        if (!target.isAbsolute()) {
          // A relative target is joined to the link's parent, so link /t/a pointing to b resolves
          // to /t/b.
          target = new Path(status.getPath().getParent(), target);
        }
        if (!exists(target)) {
          return null;
        }
        status = getMapRFileStatus(target);
      }
      // Only the final non-link status decides; a resolved directory or plain file gives null.
      return status.isTable() ? status.getPath() : null;
    } catch (IOException e) {
      return null;
    }
  }
  
  /**
   * True only when resolveTablePath finds a table. Any IOException inside it has already become
   * null, so a failure reads as false here.
   */
  public boolean isTable(Path path) throws IOException {
    return (resolveTablePath(path) != null);
  }
}
