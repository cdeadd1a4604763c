package com.galvitor.fs.cldb.topology;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRemoveResponse;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.proto.Common.AlarmType;
import com.galvitor.fs.proto.Common.IPAddress;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds the cluster's FileServers, their properties and the Servers hosting them, keyed by
 * FileServer id, and keeps the topology graph, cluster hosts, storage pools and cluster stats in
 * step as FileServers register, move, get marked and get removed.
 */
public class Topology implements LicenseListener {
  private Map<Long, FileServer>       fsIdToFSMap;
  private Map<Long, FileServerProperties> fsIdToFSProperties;
  Map<Long, Server> fsIdToServerMap;

  // Read write lock used to lock when FileServers register with the topology Map
  ReadWriteLock               topoLock;

  private Map<String, Server> fsHostNameToServerMap;

  private ClusterHosts clusterHosts;

  CLDBConfiguration conf;


  AtomicInteger numActiveServers;

  private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();


  public static final Logger LOG = LogManager.getLogger(Topology.class);

  Containers containers;
  private final Table tableStore;
  private NFSHandler nfsHandler;                  // Handler for NFS Servers in the cluster

  private TopoGraph topoGraph;
  private StoragePoolManager spManager;


  private void registerActiveFileServer(FileServerRegisterRequest req, FileServer fs, long pliId,
      List<IPAddress> externalIps, List<Integer> externalPorts, String patchVersion, FileServerProperties fsProps, List<StoragePool> movedSps) {
    LOG.info("Re-registering existing fileServer which was active with ID {} Last heartbeat from fileServer was {}(s)",
        req.getFileServerId(), fs.getTimeSinceLastHeartbeat());

    // The FileServer is already counted as active, so numActiveServers is left alone here. Its old
    // stats are subtracted before init replaces them and added back afterwards, so the cluster
    // totals are not counted twice.
    ClusterStats clusterStats = ClusterStats.getInstance();
    // Decrement the stats since we are reinitializing the FileServer
    clusterStats.updateClusterStats(fs.getStats(), false);

    List<IPAddress> ipAddressList = new ArrayList<IPAddress>();
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      // When IPv6 is supported, IPv4 addresses come before IPv6 ones on re-registration. New
      // registrations use the opposite order.
      ipAddressList.addAll(req.getServerAddressesList());
      ipAddressList.addAll(req.getServerIPv6AddrsList());
    } else {
      ipAddressList.addAll(req.getServerAddressesList());
    }
    fs.init(req.getFileServerId(), pliId, ipAddressList,
        req.getSecondaryPortsList(), externalIps, externalPorts,
        req.getHbStats(), req.getBuildVersion(), patchVersion,
        fsProps, req.getHostname(), System.currentTimeMillis(),
        req.getEuid(), req.getRdmaPortsList(), req.getIsFips());
    fs.setActive();
    addToFsIdToFSMap(req.getFileServerId(), fs);
    topoGraph.addFileServer(fsProps.getTopology(), fs);

    for (IPAddress ip: ipAddressList) {
      IpAddr serverIpAddr = new IpAddr();
      serverIpAddr.copyFrom(ip);
      int port = ip.hasPort() ? ip.getPort() : conf.DEFAULT_MFS_PORT;
      addClusterNode(serverIpAddr, port, req.getFileServerId());
    }

    clusterStats.updateClusterStats(fs.getStats(), true);
    fsIdToFSProperties.put(req.getFileServerId(), fsProps);

    spManager.addStoragePoolsToFileServer(req.getFileServerId(), fsProps.getSpIdsList(), movedSps);
    topoGraph.updateInnerNode(fsProps.getTopology());   // Make any inner nodes
    topoGraph.refreshNodeSelectors();
  }

  /**
   * Unlike the active case, the old stats are not subtracted here, and numActiveServers is
   * incremented because this FileServer was not counted as active.
   */
  private void registerInactiveFileServer(FileServerRegisterRequest req, FileServer fs, long pliId,
      List<IPAddress> externalIps, List<Integer> externalPorts, String patchVersion,
      FileServerProperties fsProps, List<StoragePool> movedSps) {
    LOG.info("Topology : Re-registering already existing fileServer which was {}" +
        " + with ID {} Last heartbeat from fileServer was {}(s)",
        fs.getStateString(), req.getFileServerId(), fs.getTimeSinceLastHeartbeat());

    List<IPAddress> ipAddressList = new ArrayList<IPAddress>();
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipAddressList.addAll(req.getServerAddressesList());
      ipAddressList.addAll(req.getServerIPv6AddrsList());
    } else {
      ipAddressList.addAll(req.getServerAddressesList());
    }
    fs.init(req.getFileServerId(), pliId, ipAddressList,
        req.getSecondaryPortsList(), externalIps, externalPorts,
        req.getHbStats(), req.getBuildVersion(), patchVersion,
        fsProps, req.getHostname(), System.currentTimeMillis(),
        req.getEuid(), req.getRdmaPortsList(), req.getIsFips());
    fs.setActive();
    addToFsIdToFSMap(req.getFileServerId(), fs);
    topoGraph.addFileServer(fsProps.getTopology(), fs);

    for (IPAddress ip: ipAddressList) {
      IpAddr serverIpAddr = new IpAddr();
      serverIpAddr.copyFrom(ip);
      int port = ip.hasPort() ? ip.getPort() : conf.DEFAULT_MFS_PORT;
      addClusterNode(serverIpAddr, port, req.getFileServerId());
    }

    ClusterStats.getInstance().updateClusterStats(fs.getStats(), true);
    topoGraph.updateInnerNode(fsProps.getTopology());   // Make any inner nodes
    topoGraph.refreshNodeSelectors();
    numActiveServers.incrementAndGet();
    // Add the FileServerProperties
    fsIdToFSProperties.put(req.getFileServerId(), fsProps);
    spManager.addStoragePoolsToFileServer(req.getFileServerId(), fsProps.getSpIdsList(), movedSps);
  }

  /**
   * Builds and activates a FileServer that has no entry yet. The networkLocation != null flag
   * tells the FileServer whether the caller supplied a location.
   */
  private FileServer registerNewFileServer(FileServerRegisterRequest req, long pliId,
      List<IPAddress> externalIps, List<Integer> externalPorts, String patchVersion,
      FileServerProperties fsProps, String networkLocation, List<StoragePool> movedSps) {
    if (LOG.isInfoEnabled()) {
      LOG.info("Adding new node to the cluster. FSId {} NetworkLocation {} Host {}",
          req.getFileServerId(), fsProps.getTopology(), Util.printIPAddresses(fsProps.getIpsList()));
    }

    // new FileServer
    List<IPAddress> ipAddressList = new ArrayList<IPAddress>();
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipAddressList.addAll(req.getServerIPv6AddrsList());
      ipAddressList.addAll(req.getServerAddressesList());
    } else {
      ipAddressList.addAll(req.getServerAddressesList());
    }

    FileServer fs = new FileServer(req.getFileServerId(), pliId, ipAddressList,
        req.getSecondaryPortsList(), externalIps, externalPorts,
        req.getHbStats(), req.getBuildVersion(), patchVersion,
        fsProps, req.getHostname(), System.currentTimeMillis(),
        req.getEuid(), networkLocation != null, req.getRdmaPortsList(),
        req.getIsFips());
    fs.setActive();
    numActiveServers.incrementAndGet();

    addToFsIdToFSMap(req.getFileServerId(), fs);

    topoGraph.addFileServer(fsProps.getTopology(), fs);

    // Add new storage pools to the pool map
    spManager.addStoragePoolsToFileServer(req.getFileServerId(), fsProps.getSpIdsList(), movedSps);

    // update the clusterHosts and clusterLocations
    for (IPAddress ip : ipAddressList) {
      IpAddr serverIpAddr = new IpAddr();
      serverIpAddr.copyFrom(ip);
      int port = ip.hasPort() ? ip.getPort() : conf.DEFAULT_MFS_PORT;
      addClusterNode(serverIpAddr, port, req.getFileServerId());
    }

    ClusterStats.getInstance().updateClusterStats(fs.getStats(), true);
    topoGraph.updateInnerNode(fsProps.getTopology());   // Make any inner nodes
    topoGraph.refreshNodeSelectors();

    // Add the FileServerProperties to map
    fsIdToFSProperties.put(req.getFileServerId(), fsProps);

    return fs;
  }



  /**
   * Marks every FileServer of a server for maintenance, or clears the maintenance
   * mark when the timeout is 0.
   *
   * @param s                          Server whose FileServers are marked
   * @param maintenanceTimeOutMinutes  maintenance timeout in minutes, 0 to clear the mark
   * @return 0 on success, otherwise the status of the last FileServer that failed
   */
  public int markFileServer(Server s, int maintenanceTimeOutMinutes) {
    // Takes the write lock once for all FileServers of the server. A failure on one FileServer
    // does not stop the others from being marked.
    topoLock.writeLock().lock();

    try {
      int status = 0;
      Long[] fsids = s.getFileServerIds();
      for (int i = 0; i < fsids.length; i++) {
        int retVal = markFileServerLocked(fsids[i], maintenanceTimeOutMinutes);
        if (retVal != 0) {
          // remember the last error
          status = retVal;
        }
      }

      return status;
    }
    finally {
      topoLock.writeLock().unlock();
    }
  }

  public int markFileServer(long fsid, int maintenanceTimeOutMinutes) {
    topoLock.writeLock().lock();
    try {

      return markFileServerLocked(fsid, maintenanceTimeOutMinutes);
    }
    finally {
      topoLock.writeLock().unlock();
    }
  }

  public void markFsIdBad(Long fsId) {
    topoLock.writeLock().lock();
    try {
      FileServer fs = fsIdToFSMap.get(fsId);
      // Unknown FSIDs and FSIDs that are already marked return without writing, so repeated calls
      // cost nothing.
      if (fs == null) {
        return;
      }
      if (fs.isBadFsId()) {
        return;
      }

      LOG.info("Marking FSID {} duplicate.", fsId);
      fs.markFsIdBad();
      // Flag value is stored in fsProps to persist it long term
      FileServerProperties fsProps = fs.getFileServerProperties();
      // Update the properties in tableStore
      tableStore.addFileServerProperties(fsId, fsProps, false);
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  public void clearFsIdBad(Long fsId) {
    topoLock.writeLock().lock();
    try {
      FileServer fs = fsIdToFSMap.get(fsId);
      if (fs == null) {
        return;
      }
      // The flag is cleared and persisted only when it is currently set.
      if (!fs.isBadFsId()) {
        return;
      }

      LOG.info("Clearing duplicate flag for FSID {}", fsId);
      fs.clearFsIdBad();
      // Flag value is stored in fsProps to persist it long term
      FileServerProperties fsProps = fs.getFileServerProperties();
      // Update the properties in tableStore
      tableStore.addFileServerProperties(fsId, fsProps, false);
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  /**
   * Caller must hold the topoLock write lock. Returns 2 when the FileServer or its stored
   * properties are unknown. A negative timeout changes nothing and still returns 0.
   */
  private int markFileServerLocked(Long fsId, int maintenanceTimeOutMinutes) {
    int status = 0;

    FileServer fs = fsIdToFSMap.get(fsId);
    if (fs == null) {
      LOG.debug("Topology : Unable to find FileServer for ID {} for mark maintenance", fsId);
      return 2;
    }

    // Properties are read from tableStore rather than from the FileServer object, so the update is
    // built on the persisted copy.
    FileServerProperties fsProps = tableStore.getFileServerProperties(fsId);
    if (fsProps == null) {
      LOG.debug("Topology mark maintenance fileServer: {} Could not find FileServerProperties in tableStore", fsId);
      return 2;
    }

    if (maintenanceTimeOutMinutes == 0) {
      // Clear maintenance flag
      FileServerProperties newFSProps = FileServerProperties.newBuilder(fsProps).
          clearMarkMaintenanceTime().clearMarkMaintenanceTimeOutMin().build();

      // Update the properties in tableStore
      status = tableStore.addFileServerProperties(fsId, newFSProps, false);
      if (status != 0) {
        return status;
      }
      if (LOG.isInfoEnabled()) {
        LOG.info("Clearing maintenance flag for FileServer: {} with fsID {}", Util.printIPAddresses(fs.getServer()), fsId);
      }
      fs.setActive();

      // Update the fileServer state
      fs.setFileServerProperties(newFSProps);
    }
    else if (maintenanceTimeOutMinutes > 0) {
      // Mark the FileServer for maintenance.
      FileServerProperties newFSProps = FileServerProperties.newBuilder(fsProps).
          setMarkMaintenanceTime(System.currentTimeMillis()).
          setMarkMaintenanceTimeOutMin(maintenanceTimeOutMinutes).build();
      status = tableStore.addFileServerProperties(fsId, newFSProps, false);
      if (status != 0) {
        return status;
      }
      if (LOG.isInfoEnabled()) {
        LOG.info("Marking FileServer {} with fsID {} under maintenance for {} minutes.",
            Util.printIPAddresses(fs.getServer()), fsId, maintenanceTimeOutMinutes);
      }

      fs.setUnderMaintenance();

      // update the state of fileserver
      fs.setFileServerProperties(newFSProps);

    }

    return 0;
  }


  /**
   * Removes a fileServer or an NFSServer or both from the cluster.
   * Unless keepDisks is set, containers on a removed fileServer are re-replicated.
   *
   * @param serverId          The Id of the fileServer/NFSServer
   * @param removeFileServer  True if the fileserver has to be removed
   * @param removeNFSServer   True if the NFS server connection has to be removed
   * @param keepDisks         True if the containers are not to be deleted/re-replicated.
   * @param resp              Response builder that receives an error message
   * @return 0 if successfully removed, 2 if the server is unknown, 11 if the CLDB just became
   *         master, 16 if the server is still active, otherwise the table store status
   */
  public int removeServer(long serverId, boolean removeFileServer, boolean removeNFSServer, boolean keepDisks,
      FileServerRemoveResponse.Builder resp) {
    // Both lookups run before the lock is taken. An id may map to a FileServer, a Server, or both.
    FileServer fs = getFileServerFromId(serverId);
    Server s = getServer(serverId);

    if (fs == null && s == null) {
      LOG.warn("Topology::removeServer Could not find server");
      return 2;
    }

    if (removeFileServer && fs != null) {

      // It could be that if none of the FileServer's have registered with the CLDB yet,
      // removal will cause data loss if they are still trying to come up.
      // Do not allow such removals immediately when the CLDB becomes master.
      long bufferTime = 900000L;
      long masterSince = CLDBServerHolder.getInstance().getBecomeMasterTime();
      long waitUntil = masterSince + bufferTime;

      if (waitUntil > System.currentTimeMillis()) {
        if (LOG.isInfoEnabled()) {
          SimpleDateFormat sdf = new SimpleDateFormat();
          sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
          String dateFormatted = sdf.format(new Date(waitUntil));

          LOG.info("FSRemove: CLDB recently became master, Not allowing registration until {} so that FileServer's " +
              "can register ", dateFormatted);
        }
        resp.setErrMsg("CLDB just became master, node removed not allowed until sometime");
        return 11;
      }

      // This check runs outside the lock so that an active FileServer is refused before
      // re-replication and alarm deletion start. removeServerLocked checks again under the lock.
      if (fs.isActive()) {
        // A fileServer cannot be active and still be removed.
        LOG.warn("FSRemove: FileServer {} is Active. Please stop FileServer before removing",
            Util.printIPAddresses(fs.getServer()));
        return 16;
      }

      // Start re-replication for the containers on this FileServer.
      if (!keepDisks) {
        // Re-replication and alarm deletion run before the lock and before the properties are
        // removed. A later failure in removeServerLocked does not undo them.
        reReplicateFileServer(serverId);
      }
      AlarmInstanceManager.getInstance().deleteAlarmsForEntity(fs.getHostName(), AlarmType.NODE_ALARM);
    }

    int status = 0;

    topoLock.writeLock().lock();
    try {

      NFSServer nfs = getNFSServerFromId(serverId);
      status = removeServerLocked(serverId, s, fs, removeFileServer, nfs, removeNFSServer, keepDisks);
    } finally {
      topoLock.writeLock().unlock();
    }

    if (status != 0) {
      return status;
    }

    // Update metrics
    metrics.numFileServers.set(topoGraph.getNumNodes());

    return 0;
  }

  /**
   * Caller must hold the topoLock write lock. Returns 2 on an NFS id mismatch, 16 if the NFS
   * server or FileServer is still running, or a nonzero table status.
   */
  int removeServerLocked(long serverId, Server s, FileServer fs,
      boolean removeFileServer, NFSServer nfs, boolean removeNFSServer, boolean keepDisks) {
    int status;
    if (removeNFSServer && s != null && nfs != null) {

      if (nfs.getServerID().longValue() != serverId) {
        String ip = fs != null ? fs.printable(): "";
        LOG.warn("FSRemove: NfsServer {} Id mismatch", ip);
        return 2;
      }

      if (!nfs.isDead()) {
        String ip = fs != null ? fs.printable(): "";
        LOG.warn("FSRemove: NfsServer {} is Active. Please stop NfsServer before removing", ip);
        return 16;
      }

      // The NFS server is removed before the FileServer checks run. A 16 or a table error returned
      // below leaves the NFS server already removed.
      nfsHandler.removeServer(serverId, s);
    }

    if (removeFileServer && fs != null) {
      if (fs.isActive()) {
        // A fileServer cannot be active and still be removed.
        LOG.warn("FSRemove: FileServer {} is Active. Please stop FileServer before removing",
            Util.printIPAddresses(fs.getServer()));
        return 16;
      }
      // Remove the properties from tableStore
      status = tableStore.removeFileServerProperty(serverId);

      if (status != 0) {
        LOG.warn("Topology::removeFileServer Could not remove server properties from table status : {}", status);
        return status;
      }

      // If the id is not one of the server's instances, the location node is removed only when no
      // other FileServer on the server shares that location.
      if (s != null) {
        if (!s.containsFileServerId(serverId)) {
          // Instance not belonging to the server, but still needs to be
          // removed from the inner nodes if the location doesn't match with any of the another fs on the server
          Long[] fsids = s.getFileServerIds();
          boolean keepOldLoc = false;
          for (int i = 0; i < fsids.length; i++) {
            FileServer newFs = getFileServerFromId(fsids[i]);
            if ((newFs != null) && newFs.getLocation().equals(fs.getLocation())) {
              keepOldLoc = true;
              break;
            }
          }

          if (!keepOldLoc) {
            topoGraph.remove(fs.getLocation());
          }
        }
        else {
          // The instance belongs to the server
          s.removeFileServerId(serverId);
          s.cleanup();
          // Storage pools are kept when keepDisks is set.
          if (!keepDisks) {
            spManager.removeStoragePools(fs.getStoragePools());
          }
          topoGraph.remove(fs.getLocation());
        }
      }

      containers.cleanupUnknownContainerOnFileServer(fs);

      // Remove the FileServer from fsIdToFSMap
      removeFromFsIdToFSMap(serverId);

      // Remove the fileServer from fsIdToFsProperties
      fsIdToFSProperties.remove(serverId);

      // Remove the fileServer from the unreachable fileServer ids
      this.removeUnreachableFileServerId(serverId);

      // remove the FileServer from ClusterHosts
      for (IPAddress ip: fs.getIPAddressList()) {
        IpAddr fsIpAddr = new IpAddr();
        fsIpAddr.copyFrom(ip);
        clusterHosts.removeClusterNode(fsIpAddr, serverId);
      }

      if (fs.isActive()) {
        numActiveServers.decrementAndGet();
        ClusterStats.getInstance().updateClusterStats(fs.getStats(), false);
      }
    }

    // Drop the server itself once no service runs on it.
    if (s != null && !s.hasFileServers() && !s.hasNFSServers()) {
      // The host name comes from the FileServer when there is one, otherwise from the Server.
      fsIdToServerMap.remove(serverId);
      fsHostNameToServerMap.remove((fs != null) ? fs.getHostName() : s.getHostname());
      metrics.noOfNodes.inc(-1);
      LOG.info("removeServerLocked: Removing Server {} since no service running on it", s.getHostname());
    }

    //call topograph to refresh the mapping's
    topoGraph.refreshNodeSelectors();

    return 0;
  }

  /**
   * Moves every registered FileServer on the server that owns fsId, not only fsId itself. Returns
   * 2 if that server is unknown or has no FileServer ids.
   */
  public int moveFileServer(Long fsId, String newTopology) {
    LOG.debug("[Moving fileserver to a new topology] fsId: {} new topology: {}", fsId, newTopology);
    topoLock.writeLock().lock();
    try {
      Server s = getServer(fsId.longValue());
      if (s == null) {
        return 2;
      }
      Long[] fsids = s.getFileServerIds();
      if (fsids == null || fsids.length == 0) {
        return 2;
      }
      // Normalized first so that the equality checks below compare like forms.
      newTopology = normalizeLocation(newTopology);

      Map<Long, FileServerProperties> newProps = new HashMap<Long, FileServerProperties>(fsids.length);
      for (int i = 0; i < fsids.length; i++) {
        FileServer fs = getFileServerFromId(fsids[i]);
        if (fs == null) {
          // SOME underlying fileserver is not registered yet.
          continue;
        }
        if (newTopology.equals(fs.getLocation())) {
          continue;
        }

        FileServerProperties fsProps = fs.getFileServerProperties();
        if (fsProps == null) {
          LOG.debug("Topology move for fileServer: {} Could not find FileServerProperties in FileServer object", fsId);
        }
        else {
          // Each instance gets its own topology, derived from the rack path, host name and port.
          // It is only queued when it differs from the current location.
          String instanceTopology = getInstanceTopologyFromRackPath(newTopology, fs.getHostName(), fs.getPort());
          if (!instanceTopology.equals(fs.getLocation())) {
            FileServerProperties newFSProps = FileServerProperties.newBuilder(fsProps).setTopology(instanceTopology).build();
            newProps.put(fsids[i], newFSProps);
          }
        }
      }
      if (!newProps.isEmpty()) {
        // All changed properties are written in one call before any in-memory state or graph node
        // is changed.
        tableStore.addFileServerProperties(newProps);

        for (Long instanceId: newProps.keySet()) {
          FileServerProperties newFSProps = newProps.get(instanceId);
          FileServer fs = getFileServerFromId(instanceId);
          // The old location is read before setFileServerProperties replaces it, because the graph
          // move needs both locations.
          String oldLocation = fs.getLocation();
          fsIdToFSProperties.put(instanceId, newFSProps);
          fs.setFileServerProperties(newFSProps);
          topoGraph.updateFileServerTopology(oldLocation, newFSProps.getTopology(), fs);
          topoGraph.updateInnerNode(newFSProps.getTopology());
        }
        // Node selectors are refreshed once after all moves, and only if something moved.
        topoGraph.refreshNodeSelectors();
      }
    } finally {
      topoLock.writeLock().unlock();
    }

    return 0;
  }

  public int modifyFileServer(FileServer fs, FileServerProperties newFsProps, boolean skipLogFlush) {
    topoLock.writeLock().lock();
    try {
      return modifyFileServerLocked(fs, newFsProps, skipLogFlush);
    } finally {
      topoLock.writeLock().unlock();
    }
  }

  // topoLock write lock must be held to call
  public int modifyFileServerLocked(FileServer fs, FileServerProperties newFsProps, boolean skipLogFlush) {
    int status = 0;
    long fsId = fs.getFileServerId();
    // Memory is updated only when the table write returns 0. On failure, the caller gets the table
    // status and the old properties stay in place.
    status = tableStore.addFileServerProperties(Long.valueOf(fsId), newFsProps, skipLogFlush);
    if (status == 0) {
      fsIdToFSProperties.put(fsId, newFsProps);
      fs.setFileServerProperties(newFsProps);
    }

    return status;
  }

  /**
   * Caller must hold the topoLock write lock. Ids with no FileServer are skipped.
   */
  private void modifyFileServersLocked(Map<Long, FileServerProperties> fsPropsMap) {
    FileServer fs = null;
    int itr = 0;
    for (long fsid : fsPropsMap.keySet()) {
      itr++;
      fs = getFileServerFromId(fsid);
      if (fs == null) {
        continue;
      }
      // skipLogFlush is true for all but the last entry, so only the final write flushes. For
      // example, with 3 entries, itr 1 and 2 skip the flush and itr 3 flushes.
      modifyFileServerLocked(fs, fsPropsMap.get(fsid), itr < fsPropsMap.size());
    }
  }





  /**
   * Hands the timed-out volumes of the FileServer to the replication manager.
   *
   * @param fs the FileServer
   */
  public void reReplicateTimedOutVolumes(FileServer fs) {
    CLDBServerHolder.getInstance().getReplicationManager().reReplicateTimedOutVolumesFromFileServer(fs);
  }

  public void reReplicateTimedOutVolumesOnStoragePools(FileServer fs, List<String> spList) {
    for (String spid: spList) {
      // Unknown storage pool ids are skipped. Each pool is handed over on its own with its own
      // time since last heartbeat.
      StoragePool sp =  spManager.getStoragePool(spid);
      if (sp == null) {
        continue;
      }
      CLDBServerHolder.getInstance().getReplicationManager().reReplicateTimedOutVolumesFromStoragePools(fs,
          Arrays.asList(spid), sp.getTimeSinceLastHeartbeat(), false);
    }
  }

  /**
   * Re-replicates all the containers hosted on the FileServer with the given id and moves
   * the FileServer into the replicate state.
   *
   * @param fsId   Id of the FileServer.
   * @return false if no FileServer with that id is known
   */
  public boolean reReplicateFileServer(Long fsId) {
    // This looks up the map directly without taking topoLock. removeServer calls it before
    // acquiring the lock.
    FileServer fs = fsIdToFSMap.get(fsId);
    if (fs == null) {
      LOG.debug("Unable to find FileServer with id {} for reReplicateFileServer ", fsId);
      return false;
    }
    reReplicateFileServer(fs);
    return true;
  }

  private void reReplicateFileServer(FileServer fs) {
    // The active count is decremented before setReplicate changes the state, because isActive
    // would no longer be true afterwards.
    if (fs.isActive()) {
      numActiveServers.decrementAndGet();
    }
    fs.setReplicate();
    CLDBServerHolder.getInstance().getReplicationManager().reReplicateContainersFromFileServer(fs);
  }

  private void reReplicateStoragePools(FileServer fs, List<String> spList) {
    CLDBServerHolder.getInstance().getReplicationManager().reReplicateContainersOnStoragePoolsFromFileServer(fs, spList);
  }
}
