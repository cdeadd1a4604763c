/*
 * Tracks container moves between storage pools that the disk balancer has started, keyed by
 * container id, until each can be forgotten. A move is registered with setTransitState, which also
 * marks the source pool as having an outgoing container. checkActiveMoves polls every entry: while
 * the replica picture still shows the copy underway it waits; once done it clears transit markers,
 * and it either drops the entry or blocks updates to the container and keeps it until the
 * container layer allows deletion. The map doubles as the monitor for checkActiveMoves and the
 * blocked and alarm queries. Throttling caps active moves at a percentage of nodes, plus a
 * per-pool outgoing limit.
 */
package com.galvitor.fs.cldb.balancers;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.MutableContainerInfo;
import com.galvitor.fs.cldb.MutableServer;
import com.galvitor.fs.cldb.ReplicaChainManager;
import com.galvitor.fs.cldb.ValidReplicaCountVerifier;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.LoadTracker;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerMoveTracker {

  private static final Logger logger = LogManager.getLogger(ContainerMoveTracker.class);

  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private final Topology topology = Topology.getInstance();
  private final Containers containers = Containers.getInstance();
  private final ActiveContainersMap containersMap;
  private final ActiveVolumeMap volumeMap;
  private final LoadTracker loadTracker = LoadTracker.getInstance();

  // contains entry only for the active containers
  private Map<Integer, MoveContainerWorkItem> activeContainerMoves =
      new ConcurrentHashMap<Integer, MoveContainerWorkItem>();
  /**
   * Lifetime counters for getMetrics, advanced only by updateStats when a move is found complete.
   */
  private long numMBMoved;
  private long numContainersMoved;
  private long timeOfLastMove;
  /**
   * Stays 0 if setMaxActiveMoves found no nodes at construction; with 0, reachedThrottlingLimit
   * reports the limit reached even with no moves active.
   */
  private int maxActiveMoves;
  private final ReplicaChainManager replicaChainMgr;

  private ContainerMoveTracker() {
    this.containersMap = ActiveContainersMap.getInstance();
    this.volumeMap = ActiveVolumeMap.getInstance();
    this.replicaChainMgr = ReplicaChainManager.getInstance();
    setMaxActiveMoves();
  }

  private static ContainerMoveTracker s_instance = new ContainerMoveTracker();

  public static ContainerMoveTracker getInstance() {
    return s_instance;
  }

  boolean isInTransit (int cid) {
    return activeContainerMoves.get(cid) != null;
  }

  public List<CLDBProto.ActiveContainerMove> getActiveContainerMoves() {
    List<CLDBProto.ActiveContainerMove> acList = new ArrayList<>();
    for (MoveContainerWorkItem wi : activeContainerMoves.values()) {
      acList.add(wi.getContainerMoveInfo());
    }
    return acList;
  }

  /**
   * The first lookup runs without the lock so that containers with no move return quickly; the
   * lookup is repeated under the lock because checkActiveMoves may remove the entry in between.
   */
  public boolean updatesBlocked(int cid) {
    if (activeContainerMoves.get(cid) == null) {
      return false;
    }
    synchronized (activeContainerMoves) {
      MoveContainerWorkItem wi = activeContainerMoves.get(cid);
      if (wi == null) {
        return false;
      }
      return wi.areUpdatesBlocked();
    }
  }

  /**
   * Same two-step lookup as updatesBlocked; a container with no move entry never has alarms
   * inhibited.
   */
  public boolean areAlarmsInhibited(int cid) {
    if (activeContainerMoves.get(cid) == null) {
      return false;
    }
    synchronized (activeContainerMoves) {
      MoveContainerWorkItem wi = activeContainerMoves.get(cid);
      if (wi == null) {
        return false;
      }
      return wi.areAlarmsInhibited();
    }
  }

  int getNumActiveMoves() {
    return activeContainerMoves.size();
  }

  /**
   * Each entry is in one of two phases, told apart by updatesBlockedSince. At zero the copy is
   * checked for completion; after completion with blocked updates, the timestamp is set and the
   * entry stays until the container layer reports it can be deleted.
   */
  void checkActiveMoves() {
    synchronized (activeContainerMoves) {
      logger.debug("Checking for the completion of active container moves. " +
          "Num moves in progress: {}", activeContainerMoves.size());
      // A single status object is reused for all entries, so it is reset before each check to keep
      // a previous entry's blockUpdates from carrying over.
      ContainerMoveStatus status = new ContainerMoveStatus();
      for(Iterator<MoveContainerWorkItem> iter = activeContainerMoves.values().iterator(); iter.hasNext();) {
        MoveContainerWorkItem wi = iter.next();
        /*
         * The updates have not been blocked yet, so check if the given container
         * move operation has completed.
         */
        if (wi.updatesBlockedSince == 0) {
          status.reset();
          if (wi.isContainerMoveInProgress(status)) {
            logger.debug("GEC: cid move in progress, cid: {}", wi.cid);
            continue;
          }
          /*
           * The move is no longer in progress, so clear its transit state.
           */
          wi.clearInTransit();

          if (status.blockUpdates) {
            wi.setUpdatesBlocked(System.currentTimeMillis());
          } else {
            // we do not need to block updates. so remove the container
            iter.remove();
            logger.debug("GEC: cid move complete, cid: {}", wi.cid);
          }
        } else {
          /*
           * See if the container balancing operation can be deleted.
           */

          if (wi.canDeleteBalancingEntry()) {
            iter.remove();
            logger.debug("GEC: cid move complete2, cid: {}", wi.cid);
          }
        }
      }
    }
  }

  public MetricsProto.DiskBalancerMetrics getMetrics() {
    return MetricsProto.DiskBalancerMetrics.newBuilder().
        setNumContainersMoved(this.numContainersMoved).
        setNumMBMoved(this.numMBMoved).
        setTimeOfLastMove(this.timeOfLastMove).build();
  }

  /**
   * Only the source pool gets an outgoing-transit record here; clearInTransit later clears that
   * record along with the destination pool, destination fileserver and resync-source fileserver
   * entries. Putting an existing cid replaces its earlier work item.
   */
  public void setTransitState(int cid, int containerSize, String srcSpId,
                            long srcFileServerId, String destSpId,
                            long destServerId, long resyncSrcServerId) {
    MoveContainerWorkItem wi = new MoveContainerWorkItem(cid, containerSize,
        srcSpId, srcFileServerId, destSpId, destServerId, resyncSrcServerId);
    StoragePool sp = topology.getStoragePool(srcSpId);
    if (sp != null) {
      sp.addOutTransitContainer(cid, containerSize);
    }
    activeContainerMoves.put(cid, wi);
  }

  boolean reachedThrottlingLimit() {
    return getNumActiveMoves() >= maxActiveMoves;
  }

  /*
   * Sets the maximum number of active moves as the configured
   * percentage of total fileservers
   */
  int setMaxActiveMoves() {
    int numServers = topology.getNumNodes();
    if (numServers == 0) {
      return -1;
    }
    maxActiveMoves = (int)(conf.cldbDiskBalancerMaxSwitchesInPercentageOfNodes() * numServers / 100.0) + 1;
    return 0;
  }

  public double getMaxActiveMoves() {
    return maxActiveMoves;
  }

  /**
   * The per-pool outgoing check runs first; either limit alone is enough to refuse a new move from
   * this pool.
   */
  public boolean reachedTransitLimit(StoragePool srcSp) {
    if (reachedOutTransitLimit(srcSp)) {
      return true;
    }
    if (reachedThrottlingLimit()) {
      return true;
    }
    return false;
  }

  private boolean reachedOutTransitLimit(StoragePool srcSp) {
    return (srcSp.outTransitPercentage() > 2);
  }

  /**
   * Checks run in a fixed order and stop at the first failure, whose reason is appended to errMsg
   * when errMsg is non-null. A missing VolumeProperties is reported only through errMsg, with no
   * log line.
   */
  public boolean canMoveContainer(CLDBProto.ContainerInfo cInfo, VolumeInfoInMemory vm, StringBuilder errMsg) {
    int cid = cInfo.getContainerId();
    if (ActiveContainersMap.isKvStoreContainer(cid)) {
      String errStr = "container " + cid + " is a kvstore container";
      logger.debug("CanMoveContainer : failed as {}", errStr);
      if (errMsg != null) {
        errMsg.append(errStr);
      }
      return false;
    }
    if (isInTransit(cid)) {
      String errStr = "container " + cid + " is already being balanced";
      logger.debug("cannot move container: {}", errStr);
      if (errMsg != null) {
        errMsg.append(errStr);
      }
      return false;
    }
    if (!cInfo.hasMServer()) {
      String errStr = "ContainerId " + cid + " does not have master";
      logger.debug("CanMoveContainer : failed as {}", errStr);
      if (errMsg != null) {
        errMsg.append(errStr);
      }
      return false;
    }

    CLDBProto.VolumeProperties volProp = vm.getVolumeProperties();
    if (volProp == null) {
      if (errMsg != null) {
        errMsg.append("Missing VolumeProperties to which the container belongs");
      }
      return false;
    }
    if (volProp.getLocalVolume()) {
      String errStr = "container " + cid + " belongs to a local volume";
      logger.debug("CanMoveContainer : failed as {}", errStr);
      if (errMsg != null) {
        errMsg.append(errStr);
      }
      return false;
    }

    if (volProp.hasInGfsck() && volProp.getInGfsck()) {
      String errStr = "ContainerId " + cid + " belongs to a volume " + volProp.getVolumeId() +
          " which is in gfsck mode";
      logger.debug("CanMoveContainer : failed as {}", errStr);
      if (errMsg != null) {
        errMsg.append(errStr);
      }
      return false;
    }
    return true;
  }

  /**
   * Output holder for isContainerMoveInProgress, telling the caller to block updates after the
   * move finished.
   */
  private class ContainerMoveStatus {
    private boolean blockUpdates;

    public ContainerMoveStatus() {
      blockUpdates = false;
    }

    void reset() {
      blockUpdates = false;
    }
  }

  /**
   * One in-flight move: the container, its size in MB, and the source and destination pool and
   * fileserver ids, plus the fileserver used as resync source.
   */
  private class MoveContainerWorkItem {
    private final int cid;
    private final int sizeMB;
    private final long srcFsId;
    private final long dstFsId;
    private final String srcSpId;
    private final String dstSpId;
    /**
     * Zero means updates were never blocked; otherwise the wall-clock time in milliseconds when
     * checkActiveMoves blocked them.
     */
    private long updatesBlockedSince;
    private long resyncSrcFsid;


    MoveContainerWorkItem(int cid, int sizeMB, String fromSpid, long fromFsid, String toSpid,
        long toFsid, long resyncSrcFsid) {
      this.cid = cid;
      this.sizeMB = sizeMB;
      this.srcFsId = fromFsid;
      this.srcSpId = fromSpid;
      this.dstFsId = toFsid;
      this.dstSpId = toSpid;
      this.resyncSrcFsid = resyncSrcFsid;
    }

    public long getContainerSize() {
      return sizeMB;
    }

    /**
     * Each endpoint's server record is copied with its pool info replaced by just this move's pool
     * id. An endpoint is left out when its fileserver is no longer in the topology or has no
     * server record.
     */
    public CLDBProto.ActiveContainerMove getContainerMoveInfo() {
      Common.Server fromServer = null, toServer = null;

      FileServer fromFs = topology.getFileServerFromId(srcFsId);
      if (fromFs != null) {
        if (fromFs.getServer() != null) {
          Common.StoragePoolInfo spInfo = Common.StoragePoolInfo.newBuilder().setSpId(
                  srcSpId).build();
          fromServer = Common.Server.newBuilder(fromFs.getServer()).clearSpInfo().setSpInfo(spInfo).build();
        }
      }

      FileServer toFs = topology.getFileServerFromId(dstFsId);
      if (toFs != null) {
        if (toFs.getServer() != null) {
          Common.StoragePoolInfo spInfo = Common.StoragePoolInfo.newBuilder().setSpId(
                  dstSpId).build();
          toServer = Common.Server.newBuilder(toFs.getServer()).clearSpInfo().setSpInfo(spInfo).build();

        }
      }

      CLDBProto.ActiveContainerMove.Builder moveBuilder = CLDBProto.ActiveContainerMove.newBuilder()
          .setContainerId(cid)
          .setSizeMB(sizeMB);
      if (fromServer != null) {
        moveBuilder.setFrom(fromServer);
      }
      if (toServer != null) {
        moveBuilder.setTo(toServer);
      }
      return moveBuilder
          .setUpdatesBlocked(areUpdatesBlocked())
          .setUpdatesBlockedSince(updatesBlockedSince)
          .build();
    }

    public void setUpdatesBlocked(long time) {
      updatesBlockedSince = time;
    }

    /**
     * Once blocked, updates stay blocked until the container layer says they can be lifted, given
     * the container id and the blocking time.
     */
    private boolean areUpdatesBlocked() {
      if (updatesBlockedSince == 0) {
        return false;
      }
      return !containers.canUnblockUpdates(cid, updatesBlockedSince);
    }

    private boolean canDeleteBalancingEntry() {
      return containers.canDeleteBalancingEntry(cid, updatesBlockedSince);
    }

    private boolean areAlarmsInhibited() {
      if (updatesBlockedSince == 0) {
        return false;
      }
      return containers.areAlarmsInhibited(cid, updatesBlockedSince);
    }

    /*
     *  Returns true while the move of the given container is still in
     *  progress. Sets status.blockUpdates when the updates to the
     *  container have to be suspended after the move completed.
     */
    private boolean isContainerMoveInProgress(ContainerMoveStatus status) {
      status.blockUpdates = false;
      containersMap.lockContainer(cid);
      try {
        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
        if (cInfo == null) {
          logger.debug("[is_move_in_progress] Missing cInfo for container {}", cid);
          return false;
        }
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
        if (volInfo == null) {
          logger.debug("[is_move_in_progress] Missing volInfo of container:{} volId: {}",
              cid, cInfo.getVolumeId());
          return false;
        }

        if (!isReplica(srcSpId, cInfo)) {
          logger.debug("[is_move_in_progress] src sp {} is no longer a replica of container {}",
              srcSpId, cid);
          return false;
        }

        if (!isReplica(dstSpId, cInfo)) {
          logger.debug("[is_move_in_progress] dst sp {} is no longer a replica of container {}",
              dstSpId, cid);
          return false;
        }

        if (isResyncInProgress(cInfo)) {
          logger.debug("[is_move_in_progress] container {} dstFsId: {} shows resync in-progress",
              cid, dstFsId);
          FileServer fs = topology.getFileServerFromId(dstFsId);
          if ((fs != null) && fs.isActive()) {
            return true;
          }
          logger.debug("[is_move_in_progress] container {} dstFsId: {} is not an " +
              "active fileserver...returning false", cid, dstFsId);
        }

        // Only active replicas not in resync count. For example, with 3 required and 4 valid, the
        // destination copy is complete, so the source copy is removed and the move is counted.
        // With exactly 3 and the destination among the inactive or unused servers, one extra copy
        // is deleted instead.
        int numReplica = volumeMap.getNumReplForContainer(cInfo, volInfo.getVolumeProperties());
        int validActiveReplicas = getNumValidReplicas(cInfo.getAServersList());
        if (validActiveReplicas > numReplica) {
          // Updates are blocked only for STAR-type containers whose master sits on the source pool
          // being removed.
          if ((cInfo.getType() == Common.ContainerReplType.STAR) &&
              isMaster(srcSpId, cInfo.getMServer())) {
            status.blockUpdates = true;
          }
          removeCopiedReplica(cid, srcSpId, srcFsId);
          processRefilledSP();
          updateStats();
          logger.debug("[Completed balancing container] cid:{} fromSpid:{} fromFsId:{} toSpid:{} " +
              "toFsid:{}", cid, srcSpId, srcFsId, dstSpId, dstFsId);
        } else {
                if (validActiveReplicas == numReplica) {
                    /*
                     * destination should not be inactive/idle, if it is
                     * then remove one extra replica
                     */
            if (isDstInactiveOrIdle(cInfo)) {
              logger.debug("container: {} dstFsId: {} is inactive or idle, deleting 1 replica",
                  cid, dstFsId);
              replicaChainMgr.deleteExtraCopies(cid, 1, false);
            }
          }
        }
      }
      finally {
        containersMap.unlockContainer(cid);
      }
      return false;
    }

    private void updateStats() {
      numContainersMoved++;
      numMBMoved += getContainerSize();
      timeOfLastMove = System.currentTimeMillis();
    }

    /**
     * Reports whether the destination pool appears among the container's inactive or unused
     * servers; pool ids are compared without regard to case.
     */
    private boolean isDstInactiveOrIdle(CLDBProto.ContainerInfo cInfo) {
      for (Common.Server server : cInfo.getIServersList()) {
        if (server.getSpInfo().getSpId().equalsIgnoreCase(dstSpId)) {
          return true;
        }
      }
      for (Common.Server server : cInfo.getUServersList()) {
        if (server.getSpInfo().getSpId().equalsIgnoreCase(dstSpId)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Only the active list is searched, so a destination that has dropped to inactive or unused
     * does not count as resyncing.
     */
    private boolean isResyncInProgress(CLDBProto.ContainerInfo cInfo) {
      for (Common.Server server : cInfo.getAServersList()) {
        if (server.getSpInfo().getSpId().equalsIgnoreCase(dstSpId) && server.getResync()) {
          return true;
        }
      }
      return false;
    }

    private int getNumValidReplicas(List<Common.Server> aServersList) {
      int count = 0;
      for (Common.Server server : aServersList) {
        if (!server.getResync()) {
          count++;
        }
      }
      return count;
    }

    /**
     * A pool counts as a replica if it appears in the active, inactive or unused server list,
     * compared without regard to case.
     */
    private boolean isReplica(String spId, CLDBProto.ContainerInfo cInfo) {
      for (Common.Server server : cInfo.getAServersList()) {
        if (server.getSpInfo().getSpId().equalsIgnoreCase(spId)) {
          return true;
        }
      }
      for (Common.Server server : cInfo.getIServersList()) {
        if (server.getSpInfo().getSpId().equalsIgnoreCase(spId)) {
          return true;
        }
      }
      for (Common.Server server : cInfo.getUServersList()) {
        if (server.getSpInfo().getSpId().equalsIgnoreCase(spId)) {
          return true;
        }
      }
      return false;
    }

    private boolean isMaster(String srcSpId, Common.Server masterServer) {
      return (!(masterServer == null)) &&
          masterServer.getSpInfo().getSpId().equalsIgnoreCase(srcSpId);
    }

    /**
     * The source copy is looked for first among active replicas, where it is kept if it is the
     * last active copy, then among unused and then inactive servers. The change goes to the
     * container updater with the valid-replica-count verifier. Returns false only when the
     * container is gone or the copy is the sole active one.
     */
    private boolean removeCopiedReplica(int containerId, String spid, long serverId) {
      CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
      if (cInfo == null) {
        return false;
      }
      MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
      MutableServer mserver = null;

      int serverIndex = mCInfo.getIndexInServers(spid, serverId);
      if (serverIndex >= 0) {
        if (cInfo.getAServersCount() == 1) {
          logger.debug("containerRemoveCopiedReplica : container {} skipping remove since this is the only active copy", containerId);
          return false;
        }
        mserver = mCInfo.getServerAt(serverIndex);
        mCInfo.deleteActiveReplica(serverIndex);
      } else {
        int unUsedServerIndex = mCInfo.getIndexInUnUsedServers(spid, serverId);
        int inactiveServerIndex = mCInfo.getIndexInInactiveServers(spid, serverId);

        if (unUsedServerIndex >= 0) {
          mserver = mCInfo.removeUnUsedServer(unUsedServerIndex);
        } else if (inactiveServerIndex >= 0) {
          mserver = mCInfo.removeInactiveServer(inactiveServerIndex);
        }
      }

      if (mserver != null) {
        logger.debug("containerRemoveCopiedReplica : container {} Removing replica on fileserver {}",
            containerId, Containers.printOneIpAddress(mserver.getServer()));
      }
      List<MutableServer> delServers = new ArrayList<MutableServer>();
      delServers.add(mserver);

      StringBuilder sb = new StringBuilder();
      sb.append("Removing replica on ");
      // When no matching server was found, the log message names the pool id instead of an
      // address.
      if (mserver == null) {
        sb.append("sp " + spid);
      } else {
        sb.append(Containers.printOneIpAddress(mserver.getServer()));
      }
      mCInfo.setLogMsg(sb.toString());

      containers.getContainerUpdater()
          .updateContainerLocationInfo(mCInfo, delServers, ValidReplicaCountVerifier.getInstance());
      return true;
    }

    /**
     * Each topology object may have been removed since the move began, so each is looked up and
     * skipped when absent. Besides clearing transit marks, it credits the moved size to the source
     * pool's outgoing and the destination pool's incoming totals.
     */
    private void clearInTransit() {
      FileServer fs = topology.getFileServerFromId(dstFsId);
      if (fs != null) {
        fs.clearInTransitContainer(cid);
      }
      StoragePool sp = topology.getStoragePool(srcSpId);
      if (sp != null) {
        sp.clearOutTransitContainer(cid);
        sp.addMoveOutMB(sizeMB);
      }
      sp = topology.getStoragePool(dstSpId);
      if (sp != null) {
        sp.clearInTransitContainer(cid);
        sp.addMoveInMB(sizeMB);
      }
      fs = topology.getFileServerFromId(resyncSrcFsid);
      if (fs != null) {
        fs.clearOutTransitContainerInfo(cid);
      }
    }

    // if the destination is in the destination bin, remove it from the refill list
    private void processRefilledSP() {
      StoragePool destSp = topology.getStoragePool(dstSpId);
      if (destSp == null) {
        return;
      }
      if (loadTracker.isSpInDestinationBin(destSp)) {
        StoragePoolManager.getInstance().removeFromRefillList(destSp);
      }
    }
  } // Class MoveContainerWorkItem
}
