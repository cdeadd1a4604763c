package com.galvitor.hadoop.mapred;

import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRFsDataOutputStream;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathId;
import org.apache.hadoop.mapred.JobID;
import org.apache.hadoop.yarn.api.records.ApplicationId;
import org.apache.hadoop.yarn.exceptions.YarnRuntimeException;
import org.apache.hadoop.yarn.server.api.ApplicationInitializationContext;
import org.apache.hadoop.yarn.server.api.ApplicationTerminationContext;
import org.apache.hadoop.yarn.server.api.AuxiliaryService;

/**
 * Node manager auxiliary service that keeps the map-reduce directories in this node's local
 * volume: under the root directory (mapr.mapred.localvolume.root.dir.name) the shared output,
 * output.U, spill and spill.U directories, and per job a directory in each, owned by the job's
 * user. A re-initialisation holds off new jobs until it ends; when it fails, the directories of the
 * last good one stay in use.
 */
public class LocalVolumeAuxService extends AuxiliaryService {
  static final String ROOT_DIR_NAME = "mapr.mapred.localvolume.root.dir.name";
  private static final String[] DIRS = { "output", "output.U", "spill", "spill.U" };

  private final ReadWriteLock lock = new ReentrantReadWriteLock();
  private MapRFileSystem fs;
  MapRDirectShuffleMetaData metaData;
  final Map<String, MapRDirectShuffleMetaData> jobMetaData =
      new ConcurrentHashMap<String, MapRDirectShuffleMetaData>();

  public LocalVolumeAuxService() {
    super("mapr_localvolume");
  }

  void setFS(MapRFileSystem fs) {
    this.fs = fs;
  }

  public void setConf(Configuration conf) {
    setConfig(conf);
  }

  @Override
  protected void serviceInit(Configuration conf) throws Exception {
    super.serviceInit(conf);
  }

  @Override
  protected void serviceStart() throws Exception {
    initMapReduceDirs();
    super.serviceStart();
  }

  public String getMapRedLocalVolumeMountPath() {
    return "/var/mapr/local/" + BaseUtilsHelper.getMapRHostName() + "/mapred";
  }

  /** Creates (or finds) the root and shared directories and records their fids. */
  public void initMapReduceDirs() throws IOException {
    lock.writeLock().lock();
    try {
      if (fs == null) {
        fs = new MapRFileSystem();
        fs.initialize(URI.create("maprfs:///"), getConfig());
      }
      // Throws when the local volume is not mounted.
      fs.getFileStatus(new Path(getMapRedLocalVolumeMountPath()));
      String rootFid = fs.mkdirsFid(new Path(getMapRedLocalVolumeMountPath(),
          getConfig().get(ROOT_DIR_NAME, "nodeManager")));
      // The servers of the volume are learnt from a file created in the root.
      MapRFsDataOutputStream out = fs.createFid(rootFid, "fidservers", true);
      long[] servers;
      try {
        servers = out.getFidServers();
      } finally {
        out.close();
      }
      Map<String, PathId> dirs = new HashMap<String, PathId>();
      dirs.put(".", new PathId(rootFid, servers));
      for (String dir : DIRS) {
        dirs.put(dir, new PathId(fs.mkdirsFid(rootFid, dir), servers));
      }
      metaData = new MapRDirectShuffleMetaData(dirs);
    } finally {
      lock.writeLock().unlock();
    }
  }

  /** Creates the job's directory in each shared directory, owned by the job's user. */
  @Override
  public void initializeApplication(ApplicationInitializationContext context) {
    ApplicationId appId = context.getApplicationId();
    String jobId = new JobID(Long.toString(appId.getClusterTimestamp()), appId.getId()).toString();
    String user = context.getUser();
    lock.readLock().lock();
    try {
      if (metaData == null) {
        throw new YarnRuntimeException("Map-reduce directories of the local volume not initialized");
      }
      Map<String, PathId> dirs = new HashMap<String, PathId>(metaData.getMapReduceDirsPathIds());
      for (String dir : DIRS) {
        PathId shared = dirs.get(dir);
        String fid = fs.mkdirsFid(shared.getFid(), jobId);
        fs.setOwnerFid(fid, user, user);
        dirs.put(dir, new PathId(fid, shared.getIPs()));
      }
      jobMetaData.put(jobId, new MapRDirectShuffleMetaData(dirs));
    } catch (IOException e) {
      throw new YarnRuntimeException(e);
    } finally {
      lock.readLock().unlock();
    }
  }

  @Override
  public void stopApplication(ApplicationTerminationContext context) {
    ApplicationId appId = context.getApplicationId();
    jobMetaData.remove(new JobID(Long.toString(appId.getClusterTimestamp()), appId.getId()).toString());
  }

  /** No metadata is handed to containers. */
  @Override
  public ByteBuffer getMetaData() {
    return null;
  }
}
