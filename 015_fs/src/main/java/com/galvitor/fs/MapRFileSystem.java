/*
 * Implements the Hadoop FileSystem contract by handing path operations to a per-cluster
 * MapRClientImpl, which lookupClient creates on first use and caches in a static table keyed by
 * cluster name. Static setup in initConfig (spoofed user, native client init, write buffers,
 * default cluster name and URI) is guarded so it completes only once, and every instance then
 * shares those settings; chunk size and working directory stay per instance. Most path operations
 * follow one loop: resolve the client from the absolute path, reset an ErrorValue, call the
 * client, make the code positive, and on code 136 retry with the returned trail path. Paths under
 * /mapr/<cluster>/ are cut down to cluster-relative names before they are sent, and the fid
 * methods that reach a client use the default cluster. An instance count raised in initialize and
 * lowered in close starts and stops BackgroundWork, so initialize must run before any other call.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.Errno;
import com.galvitor.fs.jni.MapRClient;
import com.galvitor.fs.jni.MapRConstants;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.net.NetUtils;
import org.apache.hadoop.util.Progressable;

/**
 * An implementation of the Hadoop FileSystem API for MapR-FS.
 */
public class MapRFileSystem extends FileSystem
    implements MapRConstants {
  private static final Log LOG = LogFactory.getLog(MapRFileSystem.class);
  /**
   * Used only by validateFid; matches() requires the whole string to fit the pattern, so leading
   * or trailing text is rejected.
   */
  private static final Pattern FID_PATTERN = Pattern.compile("[0-9]+.[0-9]+.[0-9]+");
  /**
   * Splits on a literal dot; getMountPathFid uses it to break a fid string into its three numeric
   * parts.
   */
  private static final Pattern FID_SPLITTER = Pattern.compile("\\.");

  /**
   * Shared by every instance; resolves URIs, paths, names and addresses to cluster entries, and is
   * the same object that getClusterConf hands out.
   */
  private static ClusterConf clusterConf = new ClusterConf();
  /**
   * Cluster name to client object, filled lazily by lookupClient while holding this map's own
   * lock; no method in this class removes an entry, so a client lives as long as the class.
   */
  private static Map<String, Object> mapClntTable = new HashMap<String, Object>();

  /**
   * Counts instances that have got through initConfig; read and changed only under the
   * MapRFileSystem.class lock, where 0 to 1 starts BackgroundWork and 1 to 0 closes it.
   */
  private static Integer numInstances = 0;

  /**
   * Becomes true only after the whole static setup in initConfig succeeds, so a failure part way
   * leaves it false and the next initialize tries again.
   */
  private static Boolean initialized = false;
  /**
   * Read from the configuration once during static setup and passed to every client that
   * lookupClient creates afterwards.
   */
  private static boolean disableNameCache_ = false;
  /**
   * Static, so getUri returns the same value for every instance: the one chosen by the first
   * successful static setup.
   */
  private static URI uri;
  /**
   * Default cluster, used when a path names no cluster, when a cluster argument is null or empty,
   * and by every fid call; the two-argument constructor can also overwrite it.
   */
  private static String clusterName;
  /**
   * Filled from the name reported by native init; adjustWorkingDir reads it for the default home
   * and for $USERNAME substitution.
   */
  private static String userName = null; //Logged in user

  /**
   * Per instance; relative paths are resolved against it, and getHomeDirectory returns it too.
   */
  private Path workingDir;

  /**
   * Default block size for creates and mkdirs; initConfig makes sure it is a multiple of 64 KiB
   * before any static setup runs.
   */
  private long chunkSize;
  /**
   * True when either block-size key held a non-negative value; shouldUseDefaultBlockSize turns it
   * into the mask flag 128.
   */
  private boolean chunkSizePresentInConf_;

  /**
   * All setup happens in initialize; an instance made here is not usable until that call.
   */
  public MapRFileSystem() {
  }

  /**
   * Constructs a MapR FileSystem with the given cluster name, and a list of CLDB
   * locations. Each location has the format host:port, where host is either
   * the DNS name or the IP address.
   *
   * @param cName        cluster name
   * @param cldbLocations an array of locations of the CLDB hosts
   * @throws IOException if the cluster entry cannot be updated
   */
  public MapRFileSystem(String cName, String[] cldbLocations) throws IOException {
    // Registers the CLDB locations only if no client has been cached for the cluster, since a
    // cached client would not see the new addresses; it also makes cName the static default
    // cluster for every instance.
    synchronized (mapClntTable) {
      if (!mapClntTable.containsKey(cName)) {
        clusterConf.updateClusterEntry(cName, cldbLocations);
        clusterName = cName;
      }
    }
  }

  /**
   * Turns a configured working directory into a Path that ends in '/'. With userName "u1": null or
   * empty gives "/user/u1/", and "/user/$USERNAME" gives "/user/u1/". When userName is null the
   * result is "/" whatever was passed in.
   */
  static Path adjustWorkingDir(String workingDirStr) {
    if(workingDirStr == null || workingDirStr.isEmpty()) {
      if (userName != null) {
        workingDirStr = "/user/" + userName + "/";
      } else {
        workingDirStr = "/";
      }
    } else {
      if (userName != null) {
        workingDirStr = workingDirStr.replaceAll("\\$USERNAME", userName);
      } else {
        workingDirStr = "/";
      }

      //Ensure workingDir ends with '/'
      if (!workingDirStr.endsWith("/")) {
        workingDirStr += "/";
      }
    }
    return new Path(workingDirStr);
  }

  /**
   * Calls super first, then initConfig, then setConf; the working directory comes last because
   * adjustWorkingDir depends on userName, which static setup fills from native init.
   */
  @Override
  public void initialize(URI name, Configuration conf) throws IOException {
    super.initialize(name, conf);

    initConfig(name, conf);
    setConf(conf);
    workingDir = adjustWorkingDir(conf.get("fs.mapr.working.dir"));
  }

  /**
   * Block size comes from fs.mapr.block.size, then dfs.block.size, then 256 MiB; a negative value
   * counts as unset. Example: only dfs.block.size=134217728 gives chunkSize 128 MiB with the
   * present flag true, while 100000 fails because 100000 % 65536 = 34464.
   */
  private void initConfig(URI name, Configuration conf) throws IOException {
    chunkSize = conf.getLong("fs.mapr.block.size", -1);
    chunkSizePresentInConf_ = chunkSize >= 0;
    if (!chunkSizePresentInConf_) {
      chunkSize = conf.getLong("dfs.block.size", -1);
      chunkSizePresentInConf_ = chunkSize >= 0;
      if (!chunkSizePresentInConf_) {
        // 268435456 bytes, which is 4096 blocks of 64 KiB, so the default always passes the check
        // below.
        chunkSize = 256 * 1024 * 1024;
      }
    }

    // Runs on every initialize before the static block, so a bad value throws before any native
    // state is touched; an explicit 0 passes the check and counts as present.
    if ((chunkSize % (64 * 1024)) != 0) {
      throw new IOException("chunksize should be a multiple of 64K");
    }
    // Everything inside runs at most once per loaded class; later instances whose configuration
    // holds different values for these keys do not change the settings already made.
    if (!initialized) {
      synchronized (initialized) {
        if (!initialized) {
          disableNameCache_ = conf.getBoolean("fs.mapr.disable.namecache", false);

          boolean aggregateWrites = conf.getBoolean("fs.mapr.aggregate.writes", true);
          // Defaults to 8 threads with write aggregation and 64 without, and a value of zero or
          // below falls back to the same default.
          int numWriters = conf.getInt("fs.mapr.threads", aggregateWrites ? 8 : 64);
          if (numWriters <= 0) {
            numWriters = aggregateWrites ? 8 : 64;
          }
          // Negative sizes fall back to 2560 while zero is kept; the same value later sizes the
          // write buffers, so the two stay in step.
          int memPoolSize = conf.getInt("fs.mapr.shmpool.size", 2560);
          if (memPoolSize < 0) {
            memPoolSize = 2560;
          }
          String allTrace = conf.get("fs.mapr.trace");
          boolean disableLocalIO = conf.getBoolean("fs.mapr.io.remoteonly", false);
          int rpcTimeout = conf.getInt("fs.mapr.rpc.timeout", 0);
          // The spoofed identity defaults to root with uid and gid 0, and negative ids are clamped
          // to 0 below.
          String spoofedUser = conf.get("hadoop.spoofed.user.username", "root");
          int spoofedUid = conf.getInt("hadoop.spoofed.user.uid", 0);
          if (spoofedUid < 0) {
            spoofedUid = 0;
          }
          String spoofedGroup = conf.get("hadoop.spoofed.user.groupname", "root");
          int spoofedGid = conf.getInt("hadoop.spoofed.user.gid", 0);
          if (spoofedGid < 0) {
            spoofedGid = 0;
          }
          // Must run before MapRClient.init; a nonzero return throws, leaving initialized false.
          if (MapRClient.initSpoofedUser( spoofedUser, spoofedUid, spoofedGroup, spoofedGid) != 0) {
            throw new IOException("Failed to initialize spoofed user");
          }
          // Out-parameter that MapRClient.init fills with the user name.
          JniUsername jniusername = new JniUsername();
          if (MapRClient.init(
                          memPoolSize,
                          allTrace,
                          disableLocalIO,
                          aggregateWrites,
                          numWriters,
                          jniusername,
                          rpcTimeout) != 0) {
            throw new IOException("Failed to initialize config");
          }

          // Only a non-empty reported name replaces userName, so a previous value survives an
          // empty report.
          if (jniusername.username != null && !jniusername.username.isEmpty()) {
            userName = jniusername.username;
          }

          // Now that client is initialized, allocate the write buffers.
          Inode.allocWriteBuffers(memPoolSize);
          // Static switch taken from the first configuration only, like the rest of this block.
          MapRClientImpl.setReadBuffering(conf.getBoolean("fs.mapr.readbuffering", true));

          try {
            // When no cluster matches the URI, getClusterByUri throws IOException, which sends
            // control to the localhost fallback below; the "Could not build URI" exception thrown
            // inside this try is caught by the same handler.
            ClusterConf.ClusterEntry centry = clusterConf.getClusterByUri(name);
            clusterName = centry.getClusterName();
            /*
            * Keep the passed-in URI if it names a host; otherwise
            * rebuild it with an empty authority.
            */
            if (name.getHost() != null) {
              // A URI with a host is kept unchanged, so getUri reports exactly what the first
              // caller passed.
              uri = name;
            } else {
              try {
                // A hostless URI is rebuilt from its scheme and path with an empty authority.
                uri = new URI(name.getScheme(), "", name.getPath(), null, null);
              } catch (URISyntaxException uriException) {
                throw new IOException("Could not build URI");
              }
            }
          } catch (IOException e) {
            if (LOG.isWarnEnabled()) {
              LOG.warn("Could not find any cluster, defaulting to localhost");
            }
            ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByAddr("127.0.0.1", 7222);
            clusterName = centry.getClusterName();
            String authority = "127.0.0.1:7222";
            try {
              uri = new URI("maprfs", authority, "/", null, null);
            } catch (URISyntaxException uriException) {
              throw new IOException("Could not build URI");
            }
          }
          // Set last, so any exception above leaves static setup to be retried by the next
          // initialize.
          initialized = true;
        }
      }
    }

    // Runs for every instance even when static setup was skipped, so each initialize adds one that
    // close later takes away.
    synchronized (MapRFileSystem.class) {
      if (numInstances == 0) {
        BackgroundWork.init();
      }
      numInstances++;
    }
  }

  /**
   * Called before each attempt so an error code or trail path from an earlier hop cannot be
   * mistaken for the current result.
   */
  private void initError(ErrorValue err) {
    err.error = 0;
    err.trailpath = null;
  }

  /**
   * The containsKey, construct and put steps all run under the map lock, so two threads asking for
   * the same cluster get one shared client. A constructor failure is rethrown as IOException that
   * carries only the message.
   */
  private Object lookupClient(ClusterConf.ClusterEntry centry) throws IOException {
    String cluster = centry.getClusterName();
    synchronized (mapClntTable) {
      if (mapClntTable.containsKey(cluster)) {
        return mapClntTable.get(cluster);
      } else {
        try {
          // The client records into the statistics of the instance that first created it, and
          // later instances reuse that same client.
          Object client = new MapRClientImpl(cluster, centry.getIPs(), "", statistics, disableNameCache_);
          mapClntTable.put(cluster, client);
          return client;
        } catch (Exception e) {
          throw new IOException(e.getLocalizedMessage());
        }
      }
    }
  }

  /**
   * Resolves the absolute form of p against the static URI and default cluster; a path that maps
   * to no cluster throws instead of returning null.
   */
  private Object lookupClient(Path p) throws IOException {
    ClusterConf.ClusterEntry centry = clusterConf.getClusterByPath(makeAbsolute(p).toUri(), uri, clusterName);
    if (centry != null) {
      return lookupClient(centry);
    } else {
      throw new IOException("Could not resolve path: " + p.toString());
    }
  }

  /**
   * Rejects block sizes that are not multiples of 64 KiB. The loop follows at most 8 redirects:
   * every call that returns 136 raises clusterCount, and the loop stops once it reaches 8, so at
   * most 8 client calls are made. A null stream is returned as null, not thrown.
   */
  public FSDataOutputStream create(Path f, int mask, FsPermission permission, boolean overwrite, int bufferSize,
                                   short replication, long blockSize, Progressable progress) throws IOException {
    if ((blockSize % (64 * 1024)) != 0) {
      throw new IOException("chunksize should be a multiple of 64K");
    }

    ErrorValue err = new ErrorValue();
    int mode = MapRClientImpl.getModeBits(permission, getConf());
    int clusterCount = 0;
    MapRClientImpl client;
    MapRFsOutStream os;
    do {
      client = (MapRClientImpl) lookupClient(f);
      if (client == null) {
        throw new IOException("Bad URI - no such cluster");
      }
      initError(err);
      // getName cuts any /mapr/<cluster> prefix, so the client receives a path relative to its own
      // cluster.
      os = client.create(getName(f), mask, mode, overwrite, replication, blockSize, progress, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      // Code 136 comes with err.trailpath, which becomes the next path and can point at another
      // cluster.
      if (err.error == 136) {
        f = new Path(err.trailpath);
        ++clusterCount;
      }
    } while (err.error == 136 && clusterCount < 8);
    if (os != null) {
      // Wraps the stream with the statistics of the client that finally served it, which matters
      // after a redirect.
      return new MapRFsDataOutputStream(os, client.getStatistics());
    } else {
      return null;
    }
  }

  /**
   * Passes mask 128 whatever the configuration held, unlike the shorter overloads below.
   */
  public FSDataOutputStream create(Path f, FsPermission permission, boolean overwrite, int bufferSize,
                                   short replication, long blockSize, Progressable progress) throws IOException {
    return create(f, 128, permission, overwrite, bufferSize, replication,
            blockSize, progress);
  }

  /**
   * Like the overloads below, this uses the configuration-driven mask, the instance chunkSize,
   * bufferSize 0 unless given, and replication 3 unless given.
   */
  public FSDataOutputStream create(Path f, boolean overwrite)
          throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(), overwrite, 0, getDefaultReplication(),
            chunkSize, null);
  }

  public FSDataOutputStream create(Path f, Progressable progress)
          throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(), true, 0, getDefaultReplication(),
            chunkSize, progress);
  }

  public FSDataOutputStream create(Path f, short replication)
          throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(), true, 0, replication, chunkSize, null);
  }

  public FSDataOutputStream create(Path f, short replication,
                                   Progressable progress) throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(), true, 0, replication, chunkSize, progress);
  }

  @Override
  public FSDataOutputStream create(Path f, boolean overwrite, int bufferSize)
          throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(), overwrite, bufferSize,
            getDefaultReplication(), chunkSize, null);
  }

  public FSDataOutputStream create(Path f, boolean overwrite,
                                   int bufferSize,
                                   Progressable progress) throws IOException {
    return create(f, shouldUseDefaultBlockSize(), FsPermission.getDefault(), overwrite, bufferSize,
            getDefaultReplication(), chunkSize, progress);
  }

  /**
   * Same redirect loop as create, capped at 8 hops; returns null instead of throwing when no
   * stream comes back.
   */
  public FSDataInputStream open(Path f, int bufferSize) throws IOException {
    ErrorValue err = new ErrorValue();
    int clusterCount = 0;
    MapRFsInStream is;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(f);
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
        ++clusterCount;
      }
    } while (err.error == 136 && clusterCount < 8);
    if (is != null) {
      return new MapRFsDataInputStream(is);
    } else {
      return null;
    }
  }

  @Override
  public URI getUri() {
    return uri;
  }

  /**
   * Same capped redirect loop as open; a null stream yields null.
   */
  public FSDataOutputStream append(Path f, int bufferSize, Progressable progress)
          throws IOException {
    ErrorValue err = new ErrorValue();
    int clusterCount = 0;
    MapRClientImpl client;
    MapRFsOutStream os;
    do {
      client = (MapRClientImpl) lookupClient(f);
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
        ++clusterCount;
      }
    } while (err.error == 136 && clusterCount < 8);
    if (os != null) {
      return new MapRFsDataOutputStream(os, client.getStatistics());
    }
    return null;
  }

  @Override
  public boolean rename(Path src, Path dst) throws IOException {
    ErrorValue err = new ErrorValue();
    int clusterCount = 0;
    int ret;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(src);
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
        ++clusterCount;
      }
    } while (err.error == 136 && clusterCount < 8);
    // According to the log message this code means a cross-volume rename, so it copies with
    // deleteSource true, using src as last redirected.
    if (ret == 18) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Cannot rename across volumes, falling back on copy/delete semantics");
      }
      //cp to dst and delete src.
      return FileUtil.copy(this, src, this, dst, true, getConf());
    } else if (ret == 2) {
      // Code 2 gets its own message; any other nonzero code is turned positive and named through
      // Errno.
      throw new IOException("Invalid source or target");
    } else if (ret != 0) {
      throw new IOException("Error: " + Errno.toString(ret < 0 ? -ret : ret));
    }
    return true;
  }

  @Override
  public boolean delete(Path f, boolean recursive) throws IOException {
    ErrorValue err = new ErrorValue();
    int error;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(f);
      if (client == null) {
        return false;
      }
      initError(err);
      error = client.delete(getName(f), recursive, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (error == 136) {
        f = new Path(err.trailpath);
      } else if (error != 0 && !recursive) {
          FileStatus fStatus = getMapRFileStatus(f);
          if (fStatus.isDir()) {
              throw new IOException("Could not delete dir " + f + ", Error: "
                      + Errno.toString(err.error)
                      + ", Try with recursive flag set to true");
          }
      }
    } while (error == 136);
    return error == 0;
  }

  /**
   * Deletes the given path recursively.
   */
  public boolean delete(Path f) throws IOException {
    // Hadoop's one-argument form, made recursive here.
    return delete(f, true);
  }

  /**
   * Resolves new_dir against the current working directory before adjustWorkingDir, so "data"
   * under "/user/u1/" becomes "/user/u1/data/"; with userName null any directory becomes "/".
   */
  public void setWorkingDirectory(Path new_dir) {
    workingDir = adjustWorkingDir(makeAbsolute(new_dir).toString());
  }

  @Override
  public Path getWorkingDirectory() {
    // Also returned by getHomeDirectory, so changing the working directory changes the reported
    // home.
    return workingDir;
  }

  /**
   * Either the configured size or the 256 MiB default, fixed per instance at initialize.
   */
  public long getDefaultBlockSize() {
    return chunkSize;
  }

  /**
   * Gives the mask argument used by create and mkdirs: 128 when a block size came from
   * configuration, 0 otherwise.
   */
  int shouldUseDefaultBlockSize() {
    return chunkSizePresentInConf_ ? 128 : 0;
  }

  /**
   * Fixed at 3; no configuration key is read.
   */
  public short getDefaultReplication() {
    return 3;
  }

  /**
   * Shared body of the mkdirs overloads and mkdirsFid(Path). Redirects are followed on the
   * returned code with no hop limit; a final nonzero code is made positive and thrown with its
   * Errno name. The fid is read from err only when needFid is set, otherwise null is returned.
   */
  String makeDir(Path p, int mask, int mode, boolean compress, long chunkSize, boolean needFid) throws IOException {
    if ((chunkSize % (64 * 1024)) != 0) {
      throw new IOException("chunksize should be a multiple of 64K");
    }

    ErrorValue err = new ErrorValue();
    int error;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(p);
      if (client == null) {
        throw new IOException("Bad URI: no such cluster, path: " + p);
      }
      initError(err);
      error = client.mkdirs(getName(p), mask, mode, compress, chunkSize, err, needFid);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (error == 136) {
        p = new Path(err.trailpath);
      }
    } while (error == 136);
    if (error != 0) {
      if (error < 0) {
        error = -error;
      }
      // p.getName() is only the last component of the path as last redirected.
      throw new IOException("Error: " + Errno.toString(error) + "(" + error + ")" + ", file: " + p.getName());
    }
    return needFid ? err.fid : null;
  }

  /**
   * Returns true whenever makeDir does not throw; failures surface only as IOException.
   */
  public boolean mkdirs(Path p, FsPermission permission) throws IOException {
    makeDir(p, shouldUseDefaultBlockSize(), MapRClientImpl.getModeBits(permission, getConf()),
            true /*Always default the compression mode*/, chunkSize, false);
    return true;
  }

  public boolean mkdirs(Path p, FsPermission permission, boolean compress)
          throws IOException {
    // ORs in 0x40, so the mask is 128 | 0x40 = 192 when a block size came from configuration and
    // 64 otherwise.
    makeDir(p, shouldUseDefaultBlockSize() | 0x40,
            MapRClientImpl.getModeBits(permission, getConf()), compress, chunkSize, false);
    return true;
  }

  /**
   * Create a directory with given name, permission and chunksize
   *
   * @param f          path name
   * @param permission directory permissions
   * @param chunkSize  chunksize for each file that gets created under 'f'.
   */
  public boolean mkdirs(Path f, FsPermission permission, long chunkSize) throws IOException {
    // Mask 128 is fixed here, matching create with an explicit permission.
    makeDir(f, 128,
            MapRClientImpl.getModeBits(permission, getConf()), true /*Always default the compression mode*/, chunkSize,
            false);
    return true;
  }

  public boolean mkdirs(Path f, FsPermission permission,
                        boolean compress, long chunkSize)
          throws IOException {
    // 192 equals 128 | 0x40, the same mask the compress overload sends when a block size came from
    // configuration.
    makeDir(f, 192,
            MapRClientImpl.getModeBits(permission, getConf()), compress, chunkSize, false);
    return true;
  }

  private static MapRFileStatus adjustFileStatus(MapRFileStatus fstatus, boolean needAuthority, String authority) {
    if (needAuthority) {
      Path p = new Path("maprfs", authority, fstatus.getPath().toString());
      fstatus.setPath(p);
    }
    return fstatus;
  }

  /**
   * Paths under /mapr/ reach the client stripped by getNameStr, and needSlashMapr tells it the
   * caller used that form; the client is still chosen from f itself.
   */
  public FileStatus getMapRFileStatus(Path f) throws IOException {

    /*
     * A) absolute path is a volume mount point in context of cluster on which
     * this FS client was initialized - "/tmp", "/", "/home"
     *
     * B) fully qualified path is a volume mount point in context of the cluster
     * including cluster name. "/mapr/<cluster>/..."
     */

    URI u = makeAbsolute(f).toUri();
    String authority = u.getAuthority();
    boolean needAuthority = authority != null && !authority.isEmpty();
    String rawPath = u.getPath();
    if (rawPath.equals("/mapr") || rawPath.equals("/mapr/")) {
      // /mapr is a virtual root: a status is built with the current time and no client is called.
      return adjustFileStatus(new MapRFileStatus("/mapr", System.currentTimeMillis()), needAuthority, authority);
    }
    boolean needSlashMapr = rawPath.startsWith("/mapr/");

    ErrorValue err = new ErrorValue();
    int clusterCount = 0;

    MapRFileStatus fstatus;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(f);
      if (client == null) {
        return null;
      }

      initError(err);
      fstatus = client.getFileStatus(getNameStr(rawPath), needSlashMapr, authority, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        // Recalculate absolute path for the new 'f'
        f = new Path(err.trailpath);
        // rawPath is rebuilt from the trail path so the next call asks for the redirected name and
        // not the original.
        rawPath = makeAbsolute(f).toUri().getPath();
        ++clusterCount;
      }
    } while (err.error == 136 && clusterCount < 8);

    if (fstatus == null) {
      // A relative f gets its absolute form added to the message to help when the working
      // directory was not the expected one.
      throw new FileNotFoundException("Requested file " + f
              + " does not exist" + (f.isAbsolute() ? "." :
              " (Absolute path: " + rawPath + ").")
      );
    }
    return fstatus;
  }

  @Override
  public FileStatus getFileStatus(Path f) throws IOException {
    return getMapRFileStatus(f);
  }

  /**
   * /mapr lists one synthetic entry per configured cluster, or null when none are configured.
   * Other paths are first statted with the same capped redirect loop as getMapRFileStatus; a file
   * yields a one-element array and a directory is listed by the client.
   */
  public MapRFileStatus[] listMapRStatus(Path f, boolean showVols, boolean showHidden) throws IOException {
    URI u = makeAbsolute(f).toUri();
    String authority = u.getAuthority();
    boolean needAuthority = authority != null && !authority.isEmpty();
    String rawPath = u.getPath();
    if (rawPath.equals("/mapr") || rawPath.equals("/mapr/")) {
      List<ClusterConf.ClusterEntry> clusterList = clusterConf.getClusterList();
      if (clusterList.isEmpty()) {
        return null;
      }
      MapRFileStatus[] result = new MapRFileStatus[clusterList.size()];
      // The array was sized before the lock was taken, so it holds one slot per cluster counted at
      // that moment.
      synchronized (clusterList) {
        int i = 0;
        long time = System.currentTimeMillis();
        for (ClusterConf.ClusterEntry centry : clusterList) {
          result[i] = adjustFileStatus(new MapRFileStatus("/mapr/" + centry.getClusterName(), time), needAuthority, authority);
          ++i;
        }
      }
      return result;
    }

    boolean needSlashMapr = rawPath.startsWith("/mapr/");

    ErrorValue err = new ErrorValue();
    int clusterCount = 0;
    MapRFileStatus status;
    MapRClientImpl client;
    String name;

    /*
     * Need to resolve cluster name by following symLink, if present. f is just to
     * determine cluster name for the Path. Pass absolute path for FileStatus fetch.
     */
    do {
      client = (MapRClientImpl) lookupClient(f);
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
        // Recalculate absolute path for the new 'f'
        f = new Path(err.trailpath);
        rawPath = makeAbsolute(f).toUri().getPath();
        ++clusterCount;
      }
    } while (err.error == 136 && clusterCount < 8);
    if (status == null) {
      return null;
    }

    if (status.isDir()) {
      // Uses the client and name left by the last loop pass, so a redirected directory is listed
      // on the cluster it was redirected to.
      MapRFileStatus result[] = client.listStatus(name, showVols, needSlashMapr, showHidden, authority, err);
      if (result == null) {
        if (err.error < 0) {
          err.error = -err.error;
        }
        // Only codes 13 and 1 throw; any other failure returns the null result to the caller.
        if (err.error == 13 || err.error == 1) {
          throw new IOException("Failed to list contents of dir " + f
                  + ", err: " + Errno.toString(err.error) + "(" + err.error + ")");
        }
      }
      return result;
    }
    return new MapRFileStatus[]{status};
  }

  @Override
  public MapRFileStatus[] listStatus(Path f) throws IOException {
    return listMapRStatus(f, false, false);
  }

  @Override
  public void close() throws IOException {
    synchronized (MapRFileSystem.class) {
      numInstances--;
      if (numInstances == 0) {
        BackgroundWork.close();
      }
    }
    super.close();
  }

  /**
   * The target is resolved against the working directory only to check its scheme; the string is
   * passed on as given. Returns the positive error code (0 on success), or -1 without a client,
   * and follows redirects of the link path with no hop limit.
   */
  public int createSymlink(String target, Path link, boolean createParent) throws IOException {
    URI u = makeAbsolute(new Path(target)).toUri();
    if (u != null) {
      String scheme = u.getScheme();
      if (scheme != null && !scheme.equalsIgnoreCase("maprfs")) {
        throw new IOException("Cannot create symlinks to non-maprfs filesystems");
      }
    }
    ErrorValue linkErr = new ErrorValue();
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(link);
      if (client == null) {
        return -1;
      }
      initError(linkErr);
      client.createSymlink(target, getName(link).toString(), linkErr);
      if (linkErr.error < 0) {
        linkErr.error = -linkErr.error;
      }

      if (linkErr.error == 136) {
        link = new Path(linkErr.trailpath);
      }
    } while (linkErr.error == 136);
    return linkErr.error;
  }

  /**
   * A null or empty cluster means the default cluster; there is no redirect handling, and the
   * client's code is returned as it is.
   */
  public int createVolLink(String cluster, String volName, Path volLink, boolean writeable, boolean isHidden)
          throws IOException {
    ClusterConf.ClusterEntry centry;
    if (cluster == null || cluster.isEmpty()) {
      centry = clusterConf.getClusterEntryByName(clusterName);
    } else {
      centry = clusterConf.getClusterEntryByName(cluster);
    }
    MapRClientImpl client = (MapRClientImpl) lookupClient(centry);
    if (client == null) {
      return -1;
    }
    return client.createVolLink(volName, getName(volLink).toString(), writeable, isHidden);
  }

  /**
   * Same cluster choice as createVolLink, with the link given as a plain string.
   */
  public int deleteVolLink(String cluster, String volLink)
          throws IOException {
    ClusterConf.ClusterEntry centry;
    if (cluster == null || cluster.isEmpty()) {
      centry = clusterConf.getClusterEntryByName(clusterName);
    } else {
      centry = clusterConf.getClusterEntryByName(cluster);
    }
    MapRClientImpl client = (MapRClientImpl) lookupClient(centry);
    if (client == null) {
      return -1;
    }
    return client.deleteVolLink(volLink);
  }

  /**
   * Returns the working directory, so it follows setWorkingDirectory.
   */
  public Path getHomeDirectory() {
    return workingDir;
  }


  /**
   * Determines absolute path for a given path. If the path is not absolute
   * then it is resolved against the working directory.
   */
  public Path makeAbsolute(Path path) {
    // Resolution uses the per-instance working directory, so the same relative path can land in
    // different places in different instances.
    if (path.isAbsolute()) {
      return path;
    }
    return new Path(workingDir, path);
  }

  /**
   * Internal Method. Strips a leading "/mapr/<cluster>" from the given path;
   * other paths are returned unchanged.
   */
  public String getNameStr(String nameStr) {
    // Examples: "/mapr/c1/a/b" splits into "", "mapr", "c1", "a/b" and gives "/a/b"; "/mapr/c1"
    // has three parts and gives "/"; "/mapr/c1/" ends in an empty fourth part and also gives "/".
    // "/mapr" alone is returned unchanged.
    if (nameStr.startsWith("/mapr/")) {
      String parts[] = nameStr.split("/", 4);
      if (parts.length <= 3) {
        return "/";
      }
      return "/" + parts[3];
    }
    return nameStr;
  }

  /**
   * Internal Method. Resolve up to the cluster mount point.
   * Resolve /mapr/cluster as '/' for that filesystem.
   */
  public String getName(Path p) {
    // Absolute path first, then the cluster prefix is cut, so only the path part of the URI is
    // kept and any scheme or authority is dropped.
    return getNameStr(makeAbsolute((p)).toUri().getPath());
  }

  /**
   * A null file gives null, negative offsets or lengths throw, and a missing client gives an empty
   * array. Redirects are followed up to 8 times with both the Path and its stripped name updated,
   * and a null result comes back as an empty array.
   */
  public MapRBlockLocation[] getMapRFileBlockLocations(FileStatus file, long start,
                                                       long len, boolean usePrimaryFid,
                                                       boolean needDiskBlocks) throws IOException {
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
    Path p = file.getPath();
    int clusterCount = 0;
    MapRBlockLocation[] result;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(p);
      if (client == null) {
        return new MapRBlockLocation[0];
      }

      initError(err);
      result = client.getBlockLocations(path, start, len, usePrimaryFid, needDiskBlocks, err);
      if (err.error < 0) {
        err.error = -err.error;
      }
      if (err.error == 136) {
        // Continue with the path returned by the remote lookup
        p = new Path(err.trailpath);
        path = getName(p);
        ++clusterCount;
      }
    } while (err.error == 136 && clusterCount < 8);
    // no locations
    return result == null ? new MapRBlockLocation[0] : result;
  }

  public BlockLocation[] getFileBlockLocations(FileStatus file, long start,
                                               long len) throws IOException {
    // Plain Hadoop form: no primary-fid lookup and no disk block detail.
    return getMapRFileBlockLocations(file, start, len, false, false);
  }

  /**
   * Either user or group may be null, but not both. The returned code is made positive and
   * redirects are followed with no hop limit; a missing client returns quietly.
   */
  public void setOwner(Path p, String user, String group) throws IOException {
    if (LOG.isDebugEnabled()) {
      LOG.debug("setOwner: Path = " + p + " User = " + user + " Group = " + group);
    }

    if (user == null && group == null) {
      throw new IOException("Invalid user/group arguments " + user + "/" + group + " for path " + p);
    }

    ErrorValue err = new ErrorValue();
    int error;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(p);
      if (client == null) {
        return;
      }

      initError(err);
      error = client.setOwner(getName(p), user, group, err);
      if (error < 0) {
        error = -error;
      }
      if (error == 136) {
        // Continue with the path returned by the remote lookup
        p = new Path(err.trailpath);
      }
    } while (error == 136);
    if (error != 0) {
      throw new IOException("Could not set owner/group " + user + "/" + group + " for path " + p);
    }
  }

  /**
   * The fid is checked before anything else, and the call always goes to the default cluster with
   * no redirect handling.
   */
  public void setOwnerFid(String pfid, String user, String group) throws IOException {
    validateFid(pfid);
    if (LOG.isDebugEnabled()) {
      LOG.debug("setOwner: pfid = " + pfid + " User = " + user + " Group = " + group);
    }
    if (user == null && group == null) {
      throw new IOException("Invalid user/group arguments " + user + "/" + group + " for path " + pfid);
    }
    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Unable to connect to MapR cluster!");
    }
    ErrorValue err = new ErrorValue();
    initError(err);
    int error = client.setOwnerFid(pfid, user, group, err);
    if (error < 0) {
      error = -error;
    }
    if (error != 0) {
      throw new IOException("Could not set owner/group " + user + "/" + group + " for fid " + pfid);
    }
  }

  /**
   * Both values at -1 make the call a no-op; if only one is -1 it is still passed to the client.
   */
  public void setTimes(Path p, long mtime, long atime) throws IOException {
    if (mtime != -1 || atime != -1) {
      ErrorValue err = new ErrorValue();
      int error;
      do {
        MapRClientImpl client = (MapRClientImpl) lookupClient(p);
        if (client == null) {
          return;
        }

        initError(err);
        error = client.setTimes(getName(p), mtime, atime, err);
        if (error < 0) {
          error = -error;
        }
        if (error == 136) {
          // Continue with the path returned by the remote lookup
          p = new Path(err.trailpath);
        }
      } while (error == 136);
      if (error != 0) {
        throw new IOException("Could not set mtime/atime for " + p);
      }
    }
  }

  /**
   * A null permission is a no-op; the mode is sent as permission.toShort().
   */
  @Override
  public void setPermission(Path p, FsPermission permission)
          throws IOException {
    if (permission != null) {
      ErrorValue err = new ErrorValue();
      int error;
      do {
        MapRClientImpl client = (MapRClientImpl) lookupClient(p);
        if (client == null) {
          return;
        }

        initError(err);
        error = client.setPermission(getName(p), permission.toShort(), err);
        if (error < 0) {
          error = -error;
        }
        if (error == 136) {
          // Continue with the path returned by the remote lookup
          p = new Path(err.trailpath);
        }
      } while (error == 136);
      if (error != 0) {
        throw new IOException("Could not set permission for " + p);
      }
    }
  }


  /**
   * No path means the default cluster.
   */
  public FsStatus getStatus() throws IOException {
    return getStatus(null);
  }

  /**
   * A path picks its cluster through lookupClient; no redirect is followed.
   */
  public FsStatus getStatus(Path p) throws IOException {
    MapRClientImpl client;
    if (p == null) {
      client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    } else {
      client = (MapRClientImpl) lookupClient(p);
    }
    if (client == null) {
      return null;
    }
    return client.getStatus();
  }

  /**
   * Returns the positive code from the client, -1 without a client, and follows redirects with no
   * hop limit.
   */
  public int setCompression(Path path, boolean val, String compName) throws IOException {
    ErrorValue err = new ErrorValue();
    int error;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(path);
      if (client == null) {
        return -1;
      }
      initError(err);
      error = client.setCompression((getName(path)).toString(), val, compName, err);
      if (error < 0) {
        error = -error;
      }
      if (error == 136) {
        path = new Path(err.trailpath);
      }
    } while (error == 136);
    return error;
  }

  /**
   * Same shape as setCompression, sending the new chunk size for the path.
   */
  public int setChunkSize(Path path, long val) throws IOException {
    ErrorValue err = new ErrorValue();
    int error;
    do {
      MapRClientImpl client = (MapRClientImpl) lookupClient(path);
      if (client == null) {
        return -1;
      }
      initError(err);
      error = client.setChunkSize((getName(path)).toString(), val, err);
      if (error < 0) {
        error = -error;
      }
      if (error == 136) {
        path = new Path(err.trailpath);
      }
    } while (error == 136);
    return error;
  }

  /**
   * A relative mount path is rejected with -1, and any exception during lookup or mount is also
   * turned into -1.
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
      } else {
        centry = clusterConf.getClusterEntryByName(cluster);
      }
      MapRClientImpl client = (MapRClientImpl) lookupClient(centry);
      return client.mountVolume(volName, mountPath, username);
    } catch (Exception e) {
      return -1;
    }
  }

  public int unmountVolume(String cluster, String volName, String mountPath,
                           String username, int pCid, int pCinum, int pUniq) {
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
      MapRClientImpl client = (MapRClientImpl) lookupClient(centry);
      return client.unmountVolume(volName, mountPath, username, pCid, pCinum, pUniq);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Example: "2049.32.131268" becomes 2049, 32 and 131268. A count other than three, or a part
   * that is not a number, throws IOException; the lookup uses the static userName and the default
   * cluster.
   */
  public String getMountPathFid(String fidStr) throws IOException {
    String[] fidTriple = FID_SPLITTER.split(fidStr);
    if (fidTriple.length != 3) {
      throw new IOException(fidStr + ": Invalid fid format");
    }

    try {
      int[] fidInts = {Integer.valueOf(fidTriple[0]),
                       Integer.valueOf(fidTriple[1]),
                       Integer.valueOf(fidTriple[2])};

      return getMountPath(null, userName, fidInts[0], fidInts[1], fidInts[2]);
    } catch (NumberFormatException e) {
      throw new IOException(fidStr + ": Invalid fid format", e);
    }
  }

  /**
   * Any exception is logged and turned into a null result, so callers must check for null.
   */
  public String getMountPath(String cluster, String username, int pCid, int pCinum, int pUniq) {
    try {
      ClusterConf.ClusterEntry centry;
      if (cluster == null || cluster.isEmpty()) {
        centry = clusterConf.getClusterEntryByName(clusterName);
      } else {
        centry = clusterConf.getClusterEntryByName(cluster);
      }

      MapRClientImpl client = (MapRClientImpl) lookupClient(centry);
      return client.getMountPath(username, pCid, pCinum, pUniq);
    } catch (Exception e) {
      LOG.error("Exception in getNewMountPath", e);
      return null;
    }
  }


  /**
   * Cluster choice as in mountVolume; any exception or a missing client gives -1.
   */
  public int createSnapshot(String cluster, String volumeName, int volId, int rootCid, String snapshotName,
                            boolean mirrorSnapshot, String username) {
    try {
      ClusterConf.ClusterEntry centry;
      if (cluster == null || cluster.isEmpty()) {
        centry = clusterConf.getClusterEntryByName(clusterName);
      } else {
        centry = clusterConf.getClusterEntryByName(cluster);
      }
      MapRClientImpl client = (MapRClientImpl) lookupClient(centry);
      if (client == null) {
        return -1;
      }
      return client.createSnapshot(volumeName, volId, rootCid, snapshotName, mirrorSnapshot, username);
    } catch (Exception e) {
      return -1;
    }
  }

  /**
   * Failures of any kind become null rather than an exception.
   */
  private String getZkConnectStringInternal(String cName) {
    try {
      ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(cName);
      MapRClientImpl client = (MapRClientImpl) lookupClient(centry);
      if (client == null) {
        return null;
      }
      return client.getZkConnectString();
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Declared to throw, but failures come back as null through getZkConnectStringInternal.
   */
  public String getZkConnectString() throws IOException {
    return getZkConnectStringInternal(clusterName);
  }

  private Object getMapRClient(String uri) throws IOException {
    if (!uri.startsWith("maprfs:///")) {
      throw new IOException("Invalid prefix in " + uri + " expecting " + "maprfs:///");
    }
    uri = uri.replaceFirst("maprfs:///", "");
    String cName;
    if (uri.isEmpty()) {
      // Default mapr cluster name
      cName = clusterName;
    } else {
      if (uri.matches("mapr/+")) {
        throw new IOException("Invalid cluster path in " + uri + " expecting " + "maprfs:///");
      }
      // strip off "mapr" prefix and trailing slashes
      uri = uri.replaceFirst("mapr/", "");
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
   * Get the addresses of the JobTrackers configured.
   *
   * @return Array of InetSocketAddress addresses of the
   *   JobTrackers configured.
   *
   * @throws IOException if the configuration of JobTracker is invalid.
   */
  public InetSocketAddress[] getJobTrackerAddrs(
          Configuration conf) throws IOException {
    if (conf == null) {
      ClusterConf.ClusterEntry centry = clusterConf.getClusterEntryByName(clusterName);
      MapRClientImpl client = (MapRClientImpl) lookupClient(centry);
      if (client != null) {
        return client.getJobTrackerAddrs();
      } else {
        throw new IOException("Invalid Configuration");
      }
    }

    URI jobTrackerUri;
    String jobTrackerStr = conf.get("mapred.job.tracker", "maprdummy").trim();

    try {
      jobTrackerUri = new URI(jobTrackerStr);
    } catch (Exception e) {
      return getAddrsFromConf(conf);
    }

    // dont have to check for null
    if ("maprfs".equals(jobTrackerUri.getScheme())) {
      MapRClientImpl client = (MapRClientImpl) getMapRClient(jobTrackerStr);
      if (client != null) {
        return client.getJobTrackerAddrs();
      }
      throw new IOException("Failed to get cluster information for " + jobTrackerStr);
    }
    return getAddrsFromConf(conf);
  }

  /**
   * Each comma-separated entry goes through NetUtils.createSocketAddr, in the order given.
   */
  private InetSocketAddress[] getAddrsFromConf(Configuration conf) {
    String[] jobTrackerStrs = getTrimmedStrings(conf.get("mapred.job.tracker", "maprdummy"));
    InetSocketAddress[] jobTrackerAddrs = new InetSocketAddress[jobTrackerStrs.length];
    for (int i = 0; i < jobTrackerStrs.length; ++i) {
      jobTrackerAddrs[i] = NetUtils.createSocketAddr(jobTrackerStrs[i]);
    }
    return jobTrackerAddrs;
  }

  /**
   * Returns the shared cluster configuration.
   */
  public static ClusterConf getClusterConf() {
    return clusterConf;
  }

  static {
    // Runs once at class initialization, after the static fields declared above and before any
    // instance can exist.
    ShimLoader.load();
  }

  /**
   * Zero-length, so sharing one instance across callers is harmless.
   */
  public static final String[] emptyStringArray = new String[0];

  /**
   * Splits a comma-separated string into its trimmed parts.
   *
   * @return the parts, or an empty array for a null or blank string
   */
  public static String[] getTrimmedStrings(String str) {
    // Example: " a , b,c " is trimmed, then split around commas with surrounding whitespace,
    // giving a, b and c. String.split drops trailing empty strings, so "a," gives just a, while
    // ",a" keeps a leading empty string.
    if (null == str || "".equals(str.trim())) {
      return emptyStringArray;
    }

    return str.trim().split("\\s*,\\s*");
  }

  /**
   * A nonzero code from createSymlink, including -1 when no client was found, becomes an
   * IOException.
   */
  public void createSymbolicLink(Path target, Path link) throws IOException {
    int err = createSymlink(target.toString(), link, false);
    if (err != 0) {
      throw new IOException("Failed to create symbolic link: " + link + " -> " + target + "." + "Error: "
              + Errno.toString(err));
    }
  }

  /**
   * cid must be positive, while cinum and uniq may be zero.
   */
  private static void validateFid2(FidInfo fid) throws IOException {
    // Check fid for validity
    if (fid.cid <= 0 || fid.cinum < 0 || fid.uniq < 0) {
      throw new IOException("Invalid fid " + fid.toString());
    }
  }

  /**
   * A negative hint throws. A zero hint rebuilds the "cid.cinum.uniq" string and calls the
   * string-based openFid, which also rejects a null or empty file name. A positive hint opens
   * through the default cluster's client.
   */
  public FSDataInputStream openFid2(FidInfo pfid, String file, int readAheadBytesHint) throws IOException {
    validateFid2(pfid);
    if (readAheadBytesHint < 0) {
      throw new IOException("readAheadBytesHint cannot be negative");
    } else if (readAheadBytesHint == 0) {
      // Without a read-ahead hint, fall back to openFid().
      String pfidstr = String.valueOf(pfid.cid) + "." + String.valueOf(pfid.cinum) + "." + String.valueOf(pfid.uniq);
      return openFid(pfidstr, file, pfid.ips);
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("openFid2: " + pfid.toString() + (file != null ? "/" + file : ""));
    }
    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Failed to lookup cluster " + clusterName);
    }

    MapRFsInStream is = client.openFid2(pfid, file, readAheadBytesHint);
    return new MapRFsDataInputStream(is);
  }

  /**
   * The fid is checked and the default cluster resolved first, so those failures throw IOException
   * before the null result is reached.
   */
  public FSDataOutputStream createFid2(FidInfo pfid, String file, FsPermission perm) throws IOException {
    validateFid2(pfid);
    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Failed to lookup cluster " + clusterName);
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("createFid2: " + pfid.toString() + (file != null ? "/" + file : ""));
    }
    // Creating by fid is not supported; no stream is returned.
    return null;
  }

  /**
   * Uses the default permission.
   */
  public FSDataOutputStream createFid2(FidInfo pfid, String file) throws IOException {
    return createFid2(pfid, file, FsPermission.getDefault());
  }

  /**
   * Throws IOException for an invalid fid or an unresolvable default cluster, and otherwise
   * returns normally.
   */
  public void deleteFid2(FidInfo pfid,
                         String dir) throws IOException {
    validateFid2(pfid);
    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Failed to lookup cluster " + clusterName);
    }
  }

  /**
   * Rejects an invalid fid, then a null or empty dir, then an unresolvable default cluster, each
   * with IOException, before the null result.
   */
  public PathId mkdirsFid2(FidInfo pfid, String dir, FsPermission perm) throws IOException {
    validateFid2(pfid);
    if (dir == null || dir.isEmpty()) {
      throw new IOException("Invalid directory");
    }
    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Failed to lookup cluster " + clusterName);
    }
    // Creating directories by fid is not supported.
    return null;
  }

  /**
   * Uses the default permission.
   */
  public PathId mkdirsFid2(FidInfo pfid, String dir) throws IOException {
    return mkdirsFid2(pfid, dir, FsPermission.getDefault());
  }

  public void setOwnerFid2(FidInfo fid, String path, String user, String group) throws IOException {
    // Not supported.
  }

  public void setPermissionFid2(FidInfo fid, String path, FsPermission perm) throws IOException {
    // Not supported.
  }

  public MapRFileStatus getFileStatus2(FidInfo fid, String path) throws IOException {
    // Not supported.
    return null;
  }

  // Check fid for validity
  private static void validateFid(String fid) throws IOException {
    // A null fid is rejected with the text "null" in the message.
    if (fid == null || !FID_PATTERN.matcher(fid).matches()) {
      throw new IOException(fid + ": Incorrect fid format");
    }
  }

  /**
   * Both sizes must be non-negative; a missing client gives null rather than an exception.
   */
  public FSDataInputStream openFid(String fid, long[] ips, long chunkSize, long fileSize) throws IOException {
    validateFid(fid);
    if (chunkSize < 0) {
      throw new IOException("Incorrect chunkSize");
    }
    if (fileSize < 0) {
      throw new IOException("Incorrect file size");
    }
    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      return null;
    }
    MapRFsInStream is = client.openFid(fid, ips, chunkSize, fileSize);
    return new MapRFsDataInputStream(is);
  }

  /**
   * Needs a non-empty file name under the parent fid; a missing client gives null.
   */
  public FSDataInputStream openFid(String pfid, String file, long[] ips) throws IOException {
    validateFid(pfid);
    if (file == null || file.isEmpty()) {
      throw new IOException("Invalid file");
    }
    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      return null;
    }
    MapRFsInStream is = client.openFid(pfid, file, ips);
    return new MapRFsDataInputStream(is);
  }


  /**
   * Uses the configuration-driven mask, the default permission's mode bits and the instance
   * chunkSize; the stream is wrapped without client statistics, unlike create.
   */
  public FSDataOutputStream createFid(String pfid, String file) throws IOException {
    validateFid(pfid);
    if (file == null || file.isEmpty()) {
      throw new IOException("Invalid file");
    }

    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      return null;
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("createFid: " + pfid + " / " + file);
    }
    MapRFsOutStream os = client.createFid(pfid, file, shouldUseDefaultBlockSize(),
            MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf()), chunkSize);
    return new MapRFsDataOutputStream(os);
  }

  /**
   * True only when the client returns 0; dir is passed on without a check.
   */
  public boolean deleteFid(String pfid, String dir) throws IOException {
    validateFid(pfid);
    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      return false;
    }
    int error = client.deleteFid(pfid, dir);
    return error == 0;
  }

  /**
   * Same mask, mode and chunkSize choices as createFid, with compression on; a missing client
   * throws instead of returning null.
   */
  public String mkdirsFid(String pfid, String dir) throws IOException {
    validateFid(pfid);
    if (dir == null || dir.isEmpty()) {
      throw new IOException("Invalid directory");
    }

    MapRClientImpl client = (MapRClientImpl) lookupClient(clusterConf.getClusterEntryByName(clusterName));
    if (client == null) {
      throw new IOException("Unable to connect to MapR cluster!");
    }

    return client.mkdirsFid(pfid, dir, shouldUseDefaultBlockSize(),
            MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf()), true, chunkSize);
  }

  /**
   * Goes through makeDir with needFid set, so redirects are followed and the new directory's fid
   * string is returned.
   */
  public String mkdirsFid(Path p) throws IOException {
    return makeDir(p, shouldUseDefaultBlockSize(), MapRClientImpl.getModeBits(FsPermission.getDefault(), getConf()),
            true /*Always default the compression mode*/, chunkSize, true);
  }
}
