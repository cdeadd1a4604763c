package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Eager singleton built during class initialization. The constructor and field initializers read
 * the configuration, topology, storage pool, label and volume map singletons, so those must be
 * obtainable when this class is first loaded.
 */
public class ContainerState {
  private static final Logger LOG = LogManager.getLogger(ContainerState.class);

  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private final Topology topology = Topology.getInstance();
  private final ActiveVolumeMap volumeMap;
  private final StoragePoolManager spManager;
  private final StorageLabelManager labelManager = StorageLabelManager.getInstance();

  private ContainerState() {
    spManager = StoragePoolManager.getInstance();
    volumeMap = ActiveVolumeMap.getInstance();
  }

  private static ContainerState INSTANCE = new ContainerState();

  public static ContainerState getInstance() {
    return INSTANCE;
  }

  /* Check if the node is present in the local topology of the volume
   * and is a desired label
   */
  public boolean isReplicaInLocalTopology(FileServer fs, MutableServer replica, CLDBProto.ContainerType cntrType,
                                          CLDBProto.VolumeProperties volProps) {

    String volTopology = volProps.getLocalTopology().getTopologyRestricted();
    return isReplicaInTopology(fs, replica, cntrType, volProps, volTopology);
  }

  /*
   * Check if the node is present in the topology of
   * the volume and an acceptable storage pool type.
   * Does not check if there is a read or write SLA
   * violation.
   */
  public boolean isReplicaInTopology(FileServer fs, MutableServer replica, CLDBProto.ContainerType cntrType,
                                     CLDBProto.VolumeProperties volProps) {

    String volTopology = volProps.getTopology().getTopologyRestricted();
    return isReplicaInTopology(fs, replica, cntrType, volProps, volTopology);
  }

  private boolean isReplicaInTopology(FileServer fs, MutableServer replica, CLDBProto.ContainerType cntrType,
                          CLDBProto.VolumeProperties volProps, String volTopology) {

    // fs must be non-null here because its location is read without a check. The label test runs
    // only when label-based storage is enabled; otherwise hasDesiredLabel stays true.
    boolean inTopology = Topology.isSubTreeOf(fs.getLocation(), volTopology);
    boolean hasDesiredLabel = true;
    if (conf.isLabelBasedStorageEnabled()) {
      hasDesiredLabel = labelManager.replicaHasDesiredLabel(volProps, cntrType, replica.getSpid());
    }

    return inTopology && hasDesiredLabel;
  }

  public int getNumReplicasInTopology(CLDBProto.ContainerInfo cInfo, List<Common.Server> servers, String topo,
                                      CLDBProto.VolumeProperties volProps) {
    return getNumReplicasInTopology(cInfo, servers, topo, volProps, false);
  }

  /*
   * This function returns the number of replicas in this container
   * which exist in this topology -- if checkSpHeartbeat is set, only
   * replicas on heartbeating sps are counted
   */
  private int getNumReplicasInTopology(CLDBProto.ContainerInfo cInfo, List<Common.Server> replicas, String topo,
                                       CLDBProto.VolumeProperties volProps, boolean checkSpHeartbeat) {

    // Root topology holds all replicas
    if (topo.equals("/")) {
      // This early return skips the file server, heartbeat and label checks below. With "/" the
      // count includes unknown, silent or mislabeled replicas, even when checkSpHeartbeat is true.
      return replicas.size();
    }

    int inTopologyCount = 0;
    for (Common.Server replica : replicas) {
      FileServer fs = topology.getFileServerFromId(replica.getServerId());

      // Chk: file server known?
      // Chk: belongs to the right topology?
      // Chk: sp heartbeating?
      if (fs == null || !Topology.isSubTreeOf(fs.getLocation(), topo)
              || (checkSpHeartbeat && !isHearbeating(replica.getSpInfo()))) {
        // A replica whose server id is not in the topology is skipped, not counted.
        continue;
      }

      if (conf.isLabelBasedStorageEnabled()) {
        boolean hasDesiredLabel = labelManager.replicaHasDesiredLabel(volProps, cInfo.getContainerType(),
                replica.getSpInfo().getSpId());

        if (!hasDesiredLabel) {
          continue;
        }
      }

      inTopologyCount++;
    }

    return inTopologyCount;
  }

  /**
   * Returns false for a missing storage pool info or a storage pool the manager does not know.
   */
  private boolean isHearbeating(Common.StoragePoolInfo spInfo) {
    if (spInfo == null) {
      return false;
    }

    StoragePool sp = spManager.getStoragePool(spInfo.getSpId());
    if (sp == null) {
      return false;
    }

    return sp.isHeartBeating();
  }

  /* Returns the number of valid, non-resyncing active replicas of the container
   * whose file server is active and whose storage pool is heartbeating.
   */
  public int getValidActiveReplicasCount(CLDBProto.ContainerInfo cInfo) {
    // Counts only the active server list. Any INVALID or RESYNC replica, or one without storage
    // pool info, is not counted.
    int numValid = 0;
    for (Common.Server s : cInfo.getAServersList()) {
      if (s.getState() == Common.Server.ReplicaState.INVALID || s.getState() == Common.Server.ReplicaState.RESYNC) {
        continue;
      }
      FileServer fs = topology.getFileServerFromId(s.getServerId());

      if (fs != null && fs.isActive() && s.hasSpInfo() && spManager.isStoragePoolHeartbeating(s.getSpInfo().getSpId())) {
        numValid++;
      }
    }
    return numValid;
  }

  /* Check if the replica on node 'spid' is a critical replica. A replica is deemed critical if, without it,
   * not enough heartbeating replicas of the current epoch would be valid.
   */
  boolean isCriticalReplica(CLDBProto.ContainerInfo cInfo, String volName, String spid) {
    List<Common.Server> activeReplicas = new ArrayList<>(6);
    //Get heartbeating replicas in the latest epoch

    getHeartbeatingCopiesAtEpoch(cInfo.getAServersList(), cInfo.getLatestEpoch(), activeReplicas);
    String msg = "cid: " + cInfo.getContainerId() + ", VolumeName: " + volName + ", SP: " + spid;

    // A container with no heartbeating replica in the latest epoch is treated as critical for any
    // spid.
    if (activeReplicas.size() == 0) {
      LOG.debug("isCriticalReplica: {} has no active replicas.", msg);
      return true;
    }

    //Check if any replica is heartbeating
    int numHbReplicas = 0;
    boolean meHeartbeating = false;
    // The list was already filtered by heartbeat, so this counts pools still heartbeating now. The
    // spid match ignores case.
    for (Common.Server s : activeReplicas) {
      String sid = s.getSpInfo().getSpId();
      if (spManager.isStoragePoolHeartbeating(sid)) {
        numHbReplicas++;
        if (sid.equalsIgnoreCase(spid)) {
          meHeartbeating = true;
        }
      }
    }

    if (numHbReplicas == 0) {
      LOG.debug("isCriticalReplica: {} has no heartbeating replicas.", msg);
      return true;
    }

    Common.Server mServer = cInfo.getMServer();
    // For ordinary containers, only the master's replica can be critical, and only while it
    // heartbeats. Every other spid returns false before any count check.
    if (!ActiveContainersMap.isKvStoreContainer(cInfo.getContainerId())) {
      if (!meHeartbeating) {
        return false;
      }
      /* If the replica thats reported by spid is not the 'master', it is not critical */
      if (!spid.equalsIgnoreCase(mServer.getSpInfo().getSpId())) {
        return false;
      }
    }
    boolean isCritical = false;
    int minRequired = 1;
    if (ActiveContainersMap.isKvStoreContainer(cInfo.getContainerId())) {
      // for kvstore, minRequired is nsMinReplicas, for the numbers of active replicas
      // and for the numbers of valid replicas
      minRequired = volumeMap.getVolumeProperties(conf.getKvStoreVID()).getGuaranteedMinNamespaceReplicas();
      msg += ", is replica of KvStore container. Number of replicas must always be more than nsMinReplicas.";
    }

    /* Check numbers of active replicas, does the same thing for non-kvstore container too. */
    if (activeReplicas.size() <= minRequired) {
      isCritical = true;
      msg += " active-replicas: " + activeReplicas.size() + ", min-required: " + minRequired;
    }

    /* Check number of valid replicas after the first one.
     * we need atleast minRequired valid replicas. */
    int validReplicas = 1;
    // Checks indices 1 through minRequired and skips index 0. The loop runs only if size >
    // minRequired, so the last index is in range. For example, with minRequired 2 and 3 active
    // replicas, indices 1 and 2 are checked.
    while (!isCritical && (validReplicas <= minRequired)) {
      Common.Server s = activeReplicas.get(validReplicas);
      // A replica that is resyncing or not in the VALID state makes the container critical.
      if (s.getResync() || s.getState() != Common.Server.ReplicaState.VALID) {
        isCritical = true;
        msg += " valid-replicas: " + validReplicas + ", min-required: " + minRequired;
      }
      validReplicas++;
    }

    if (isCritical) {
      LOG.debug("isCriticalReplica: {}", msg);
    }

    return isCritical;
  }

  /*
   * Return the list of active copies for this container in the highest epoch
   */
  public List<Common.Server> getHeartbeatingCopiesAtHighestEpoch(CLDBProto.ContainerInfo cInfo) {
    // Active servers come first, then the i-server list. Both are filtered to the latest epoch and
    // to heartbeating pools.
    List<Common.Server> result = new ArrayList<>();

    int epoch = cInfo.getLatestEpoch();
    getHeartbeatingCopiesAtEpoch(cInfo.getAServersList(), epoch, result);
    getHeartbeatingCopiesAtEpoch(cInfo.getIServersList(), epoch, result);
    return result;
  }

  private void getHeartbeatingCopiesAtEpoch(List<Common.Server> servers, int epoch, List<Common.Server> result) {
    for (Common.Server s : servers) {
      // Requires an exact epoch match. Each server's storage pool id is read without checking
      // whether storage pool info is present.
      if (s.getEpoch() == epoch && spManager.isStoragePoolHeartbeating(s.getSpInfo().getSpId())) {
        result.add(s);
      }
    }
  }

  /*
   * Checks whether the container has at least the desired
   * number of heartbeating copies at the latest epoch,
   * both overall and within the volume's topology.
   */
  public boolean hasEnoughActiveCopiesInTopology(CLDBProto.ContainerInfo cInfo) {

    CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(cInfo.getVolumeId());
    // An unknown volume counts as not having enough copies.
    if (volProps == null) {
      return false;
    }

    int desiredRepl = volumeMap.getNumReplForContainer(cInfo, volProps);
    List<Common.Server> activeCopies = new ArrayList<>();
    int epoch = cInfo.getLatestEpoch();

    // First make sure we have enough copies right now
    getHeartbeatingCopiesAtEpoch(cInfo.getAServersList(), epoch, activeCopies);
    if (activeCopies.size() < desiredRepl) {
      return false;
    }

    // true restricts the topology count to replicas on heartbeating storage pools.
    int activeCopiesInTopology = getNumReplicasInTopology(cInfo, activeCopies,
            volProps.getTopology().getTopologyRestricted(), volProps, true);

    if (activeCopiesInTopology < desiredRepl) {
      return false;
    }

    if (volProps.getLocalVolume() && volProps.hasLocalTopology() && desiredRepl > 1) {
      String localTopo = volProps.getLocalTopology().getTopologyRestricted();

      int numLocal = getNumReplicasInTopology(cInfo, activeCopies, localTopo, volProps);
      if (numLocal == 0) {
        return false;
      }
    }
    return true;
  }

  public boolean haveEnoughCopies(CLDBProto.ContainerInfo cInfo, CLDBProto.VolumeProperties volProps, int desiredRepl,
                                  FileServer fs) {

    // Kvstore containers and a null volProps always yield false.
    if (conf.isKvStoreCid(cInfo.getContainerId()) || (volProps == null)) {
      return false;
    }

    List<Common.Server> activeCopies = getHeartbeatingCopiesAtHighestEpoch(cInfo);
    if (activeCopies.size() < desiredRepl) {
      return false;
    }

    int activeCopiesInTopology = getNumReplicasInTopology(cInfo, activeCopies,
            volProps.getTopology().getTopologyRestricted(), volProps, true);

    if (activeCopiesInTopology < desiredRepl) {
      return false;
    }

    if (volProps.getLocalVolume() && volProps.hasLocalTopology() && desiredRepl > 1) {
      String localTopo = volProps.getLocalTopology().getTopologyRestricted();

      // With no copy in the local topology, the given server must lie outside it
      int numLocal = getNumReplicasInTopology(cInfo, activeCopies, localTopo, volProps);
      if (numLocal == 0) {
        // fs must be non-null on this path.
        return !Topology.isSubTreeOf(fs.getLocation(), localTopo);
      }
    }

    return true;
  }

}
