/*
 * Reshapes the replica chains of CLDB containers: it moves a master's role to another replica,
 * trims surplus active and inactive copies, and drops unused replicas. Most public methods lock
 * the container in the active containers map, look up its current info, and check that the
 * replicas are usable. They then edit a MutableContainerInfo copy and hand it to ContainerUpdater,
 * which stores it and queues work units. Each method that takes the lock releases it in a finally
 * block. deleteExtraCopies takes the lock only when asked to, and switchMasterWithTail takes none
 * itself but calls the locking role-change methods. Container, volume, topology, configuration and
 * label state all come from process-wide singletons.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.replication.ContainerCreationTracker;
import com.galvitor.fs.cldb.replication.ReplicationHandlerThread;
import com.galvitor.fs.cldb.replication.RoleBalancer;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicaChainManager {
    public static final Logger LOG = LogManager.getLogger(ReplicaChainManager.class);
    /**
     * References to shared singletons, fixed when the instance is built, so every method here
     * reads the same container, volume and topology state as the rest of the CLDB.
     */
    private final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
    private final Containers containers = Containers.getInstance();
    private final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    private final Topology topology = Topology.getInstance();
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final StorageLabelManager labelManager = StorageLabelManager.getInstance();
    private final ContainerState containerState = ContainerState.getInstance();

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * synchronization.
     */
    private static ReplicaChainManager s_instance = new ReplicaChainManager();

    public static ReplicaChainManager getInstance() {
        return s_instance;
    }

    /**
     * Move the given server to the tail of the cascade chain of the container.
     * If the server was the master, the next active replica becomes the master.
     */
    public boolean makeTailReplica(int cid, long serverId, boolean checkRepl,
                                   String logMsg) {

        // Kvstore and snapshot containers are rejected before the container lock is taken, because
        // neither supports a role change here.
        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            LOG.debug("kvstore role modify not supported, ignore req");
            return false;
        }
        if (!Containers.isRWContainer(cid)) {
            LOG.debug("snapshot containers have no role, ignore req");
            return false;
        }

        // The lock covers the lookup, the checks and the update, so the info that was checked is
        // the info that gets rewritten; the finally block releases it on every return path.
        containersMap.lockContainer(cid);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                return false;
            }
            // Only cascade chains are handled; star containers go through switchMasterForStar
            // instead.
            if (cInfo.getType() != Common.ContainerReplType.CASCADE) {
                return false;
            }

            // make sure that all the current replicas are online, and have the latest epochs
            int idx = 0;
            int foundIdx = -1;
            // Any replica that is resyncing, behind the latest epoch, or on an unknown or silent
            // node aborts the whole request. foundIdx records the target's position, e.g. active
            // list [A, B, C] with serverId B gives foundIdx 1.
            for (Common.Server server : cInfo.getAServersList()) {
                if (server.getResync()) {
                    LOG.debug("container {} has in-progress resyncs, ignore req", cid);
                    return false;
                }
                if (server.getEpoch() != cInfo.getLatestEpoch()) {
                    LOG.debug("container {} has servers with lower epoch, ignore req",
                            cid);
                    return false;
                }

                FileServer fs = Topology.getInstance().getFileServerFromId(server.getServerId());
                if ((fs == null) || fs.lastHeartBeatInvalid()) {
                    // Do not modify the roles if a replica's node is unknown or has not
                    // heartbeat recently.
                    LOG.debug("container {} has inactive replicas, ignore req", cid);
                    return false;
                }

                if (server.getServerId() == serverId) {
                    foundIdx = idx;
                }
                idx++;
            }

            if (foundIdx == -1) {
                LOG.debug("container {} not present on fsid {} {} Ignore req", cid, serverId,
                        containers.printContainerInfo(cInfo));
                return false;
            }

            // The target is already last, so the request succeeds with no update.
            if (foundIdx == (cInfo.getAServersCount() - 1)) {
                // This is already the tail
                return true;
            }

            // get the number of replicas
            int volumeId = cInfo.getVolumeId();
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);

            if (volInfo == null) {
                LOG.debug("Failed to fetch VolumeInfoInMemory for volume Id: {}", volumeId);
                return false;
            }

            CLDBProto.VolumeProperties volProp = volInfo.getVolumeProperties();
            int numReplica = volumeMap.getNumReplForContainer(cInfo, volProp);
            // With checkRepl, the active count must equal the desired replication, e.g. 4 actives
            // against a desired 3 is refused.
            if (checkRepl) {
                if (cInfo.getAServersCount() != numReplica) {
                    LOG.debug("container {} is over-replicated or under-replicated. Ignoring req ",
                            cid);
                    return false;
                }
            }

            // Take the replica out of the active list and let it resync from the last
            // active replica, so that it becomes the new tail.
            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
            // The server is fetched before deleteActiveReplica, because deleting shifts the later
            // entries down and the index would then point at a different replica.
            MutableServer mserver = mCInfo.getServerAt(foundIdx);
            mCInfo.deleteActiveReplica(foundIdx);
            // The removed replica is asked to resync from the last active one, which makes it the
            // new tail; if that is refused, it is parked in the inactive list instead.
            boolean canResync = mCInfo.askReplicaResyncFromLastActive(mserver);
            if (!canResync) {
                // Not sure catching up is possible. Add to
                // inactive
                mCInfo.addToInactiveList(mserver.getServer());
            }
            // A become-master command for the current head is queued only when the moved server
            // was not at index 0.
            if (foundIdx != 0) {
                mCInfo.queueBecomeMasterToMaster();
            }
            mCInfo.setLogMsg(logMsg);
            // Persists the edited chain and queues the resulting work units while the container
            // lock is still held.
            ContainerUpdater.getInstance().updateContainerInfoAndQueueWorkUnits(mCInfo);

            return true;
        } finally {
            containersMap.unlockContainer(cid);
        }
    }

    /**
     * Demote the current master for the star container, and make the given new master
     * replica the master.
     */
    public boolean switchMasterForStar(int cid, long oldMaster, long newMaster,
                                       boolean checkRepl, String logMsg) {

        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            LOG.debug("kvstore role modify not supported, ignore req");
            return false;
        }
        if (!Containers.isRWContainer(cid)) {
            LOG.debug("snapshot containers have no role, ignore req");
            return false;
        }

        containersMap.lockContainer(cid);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
            if (cInfo == null) {
                return false;
            }
            // Only star containers are handled here.
            if (cInfo.getType() != Common.ContainerReplType.STAR) {
                return false;
            }

            // If the recorded master is not oldMaster, the caller's view of the topology is out of
            // date, so nothing changes.
            if (cInfo.getMServer().getServerId() != oldMaster) {
                //Caller already has stale CLDB topology.
                return false;
            }

            if (cInfo.getMServer().getServerId() == newMaster) {
                //Already the master.
                return true;
            }

            // make sure that all the current replicas are online, and have the latest epochs
            int idx = 0;
            int foundOldIdx = -1;
            int foundNewIdx = -1;
            // Same usability checks as the cascade case. Because the master check above already
            // returned when the master is newMaster, oldMaster and newMaster differ at this point,
            // so the else-if can record both indices.
            for (Common.Server server : cInfo.getAServersList()) {
                if (server.getResync()) {
                    LOG.debug("container {} has in-progress resyncs, ignore req", cid);
                    return false;
                }
                if (server.getEpoch() != cInfo.getLatestEpoch()) {
                    LOG.debug("container {} has servers with lower epoch, ignore req",
                            cid);
                    return false;
                }

                FileServer fs = topology.getFileServerFromId(server.getServerId());
                if ((fs == null) || fs.lastHeartBeatInvalid()) {
                    // Do not modify the roles if a replica's node is unknown or has not
                    // heartbeat recently.
                    LOG.debug("container {} has inactive replicas, ignore req", cid);
                    return false;
                }

                if (server.getServerId() == oldMaster) {
                    foundOldIdx = idx;
                } else if (server.getServerId() == newMaster) {
                    foundNewIdx = idx;
                }
                idx++;
            }

            // Both the old and the new master must be in the active list; either one missing
            // refuses the request.
            if (foundOldIdx == -1) {
                LOG.debug("container {} not in active list on fsid {} {} Ignore req", cid, oldMaster,
                        containers.printContainerInfo(cInfo));
                return false;
            }

            if (foundNewIdx == -1) {
                LOG.debug("container {} not in active list on fsid {} {} Ignore req", cid, newMaster,
                        containers.printContainerInfo(cInfo));
                return false;
            }

            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());

            if (volInfo == null) {
                LOG.debug("Failed to fetch VolumeInfoInMemory for volume Id: {}", cInfo.getVolumeId());
                return false;
            }

            // get the number of replicas
            CLDBProto.VolumeProperties volProp = volInfo.getVolumeProperties();
            int numReplica = volumeMap.getNumReplForContainer(cInfo, volProp);
            if (checkRepl) {
                if (cInfo.getAServersCount() != numReplica) {
                    LOG.debug("container {}, is over-replicated or under-replicated. Ignoring req ",
                            cid);
                    return false;
                }
            }

            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
            // The swap is done on the mutable copy, so a failed switch returns without storing
            // anything.
            if (!mCInfo.switchActiveMasterForStar(foundOldIdx, foundNewIdx)) {
                LOG.debug("switchMasterfor for {} failed", cid);
                return false;
            }
            mCInfo.setLogMsg(logMsg);
            ContainerUpdater.getInstance().updateContainerInfoAndQueueWorkUnits(mCInfo);

            return true;
        } finally {
            containersMap.unlockContainer(cid);
        }
    }

    /*
    Move the master role of the container away from the master on the given storage pool.
     */
    public int switchMasterWithTail(final int cid, String spId,
                                    Common.IPAddress callerIp) {
        // Read without the container lock. The delegated call locks, re-reads and re-checks the
        // chain before changing it.
        CLDBProto.ContainerInfo cInfo = containers.containerLookup(cid);

        // Returns 0 on success, 2 when the container is unknown, and 22 for every other refusal,
        // including a delegate that returns false.
        long masterFsid = 0;
        if (cInfo == null) {
            LOG.debug("ContainerSwitchMaster CID: {} container does not exist",
                    cid);
            return 2;
        }

        if ((!cInfo.hasMServer()) || (cInfo.getMServer() == null)) {
            LOG.debug("ContainerSwitchMaster CID: {} no master for container", cid);
            return 22;
        }

        // The request names the storage pool of the current master; the master's server id becomes
        // the server to demote, and any other pool is refused.
        if (spId.equals(cInfo.getMServer().getSpInfo().getSpId())) {
            masterFsid = cInfo.getMServer().getServerId();
        } else {
            LOG.debug("ContainerSwitchMaster CID: {} master for container has spid but request specified fsid {}",
                    cid, cInfo.getMServer().getSpInfo().getSpId(), spId);
            return 22;
        }

        // At least two actives are needed, or there is no replica to take over the master role.
        if (cInfo.getAServersCount() < 2) {
            LOG.debug("ContainerSwitchMaster CID: {} has only one active server", cid);
            return 22;
        }

        String logMsg = null;
        // The log message is built only when info logging is on; otherwise null is passed to the
        // delegate.
        if (LOG.isInfoEnabled()) {
            logMsg = Util.printIPAddress(callerIp) + " asked to switch master";
        }
        boolean done;
        // A star container promotes the second entry of the active list; a cascade container moves
        // its master to the tail.
        if (cInfo.getType() == Common.ContainerReplType.STAR) {
            // Promote second node in list
            long altMaster = cInfo.getAServers(1).getServerId();
            done = switchMasterForStar(cid, masterFsid, altMaster, true, logMsg);
        } else {
            done = makeTailReplica(cid, masterFsid, true, logMsg);
        }

        // Balancing info is recorded only for a switch that succeeded, keyed by the old master's
        // server id.
        if (done) {
            RoleBalancer.getInstance().recordBalancingInfo(cid, cInfo.getNameContainer(),
                    masterFsid);
        }
        return (done) ? 0 : 22;
    }


    /**
     * Delete N extra copies for the container. Move the replica from inactive to unused.
     */
    public void deleteExtraCopies(int containerId, int numExtraCopies, boolean lockCid) {
        // The caller chooses whether the lock is taken here; with lockCid false this method takes
        // and releases no lock.
        if (lockCid) {
            containersMap.lockContainer(containerId);
        }
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
            if (cInfo == null) {
                return;
            }

            CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(cInfo.getVolumeId());
            if (volProps == null) {
                return;
            }

            // make sure at least one active replica is heartbeating
            if (!containers.hasHeartBeatingActiveServers(cInfo, true)) {
                LOG.debug("Failing removal of extra copies for cid {}...No heartbeaing active replicas", containerId);
                return;
            }

            int desiredRepl = volumeMap.getNumReplForContainer(cInfo, volProps);

            // Surplus counts both active and inactive copies, e.g. 3 active + 2 inactive with a
            // desired 3 gives 2. A request for 5 is then clamped to 2.
            int extraReplicas = cInfo.getAServersCount() + cInfo.getIServersCount() - desiredRepl;
            numExtraCopies = Math.min(numExtraCopies, extraReplicas);

            // Nothing is done for a zero or negative request, or when the container is not
            // over-replicated.
            if (numExtraCopies <= 0) {
                return;
            }

            // We will have to drop 'numExtraCopies' for the container
            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);

            // get rid of extra copies for inactive copies
            int i = 0;
            // Inactive copies go first, one per pass, chosen by getServerAtLeastEpoch. The loop
            // stops early when the inactive list empties, so i ends as the number removed and
            // numExtraCopies - i is what is left for the active list.
            for (i = 0; i < numExtraCopies && mCInfo.getInactiveServers().size() > 0; i++) {
                int removeIndex = selectInactiveRepicaToRemove(mCInfo.getInactiveServers());
                mCInfo.moveReplicaFromInActiveToUnUsed(removeIndex);
            }

            // select replicas to remove from active list as the desired topology is satisfied or all
            // the nodes in the desired topology are dead.
            int numActiveReplicasInTopology = getNumActiveReplicasInTopology(cInfo);
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
            int totalNodesInTopo = topology.getNumNodesInTopology(volInfo.getTopology());
            // Actives are trimmed only when enough of them already sit in the volume's topology,
            // or when that topology has fewer nodes than the desired replication. For example,
            // with a desired 3, 2 actives in topology and 5 topology nodes, no active copy is
            // removed.
            if (numActiveReplicasInTopology >= desiredRepl || totalNodesInTopo < desiredRepl) {
                removeExtraActiveReplicas(containerId, volProps, desiredRepl, (numExtraCopies - i), mCInfo);
            }

            // The message reports the clamped request, not the number of copies actually removed.
            mCInfo.setLogMsg("Reducing " + numExtraCopies+ " copies");
            ContainerUpdater.getInstance().updateContainerInfoAndQueueWorkUnits(mCInfo);
        } finally {
            if (lockCid) {
                containersMap.unlockContainer(containerId);
            }
        }
    }

    /**
     * Counts active replicas inside the volume's restricted topology plus its local topology. If
     * the volume properties are missing, every active replica counts.
     */
    private int getNumActiveReplicasInTopology(CLDBProto.ContainerInfo cInfo) {
        CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(cInfo.getVolumeId());
        if (volProps == null) {
            return cInfo.getAServersCount();
        }
        String nonLocalTopology = volProps.getTopology().getTopologyRestricted();
        int numReplicas = containerState.getNumReplicasInTopology(cInfo, cInfo.getAServersList(), nonLocalTopology,
                volProps);
        return (numReplicas + getNumReplicasInLocalTopology(cInfo, volProps, nonLocalTopology));
    }

    private int getNumReplicasInLocalTopology(CLDBProto.ContainerInfo cInfo, CLDBProto.VolumeProperties volProps,
                                              String nonLocalTopology) {
        int count = 0;
        if (Volumes.hasLocalTopology(volProps)) {
            String localTopo = volProps.getLocalTopology().getTopologyRestricted();
            // A local topology under the non-local one is skipped, since its replicas were already
            // counted above.
            if (!Topology.isSubTreeOf(localTopo, nonLocalTopology)) {
                count = containerState.getNumReplicasInTopology(cInfo, cInfo.getAServersList(), localTopo, volProps);
            }
        }
        return count;
    }

    private void removeExtraActiveReplicas(int containerId, CLDBProto.VolumeProperties volProps,
                                           int desiredRepl, int numReplicasToRemove, MutableContainerInfo mCInfo) {

        // Scratch map reused across passes; findCidOneReplicaToRemove clears it on each call, so
        // it only pairs replicas within one pass.
        Map<Long, Integer> pliIds = new HashMap<>(); //key: pliId, value: mActiveServer index
        List<Long> cldbNodes = CLDBServerHolder.getInstance().getCLDBNodes(false);
        // Each pass removes at most one replica. The active list is fetched again each pass
        // because a removal changes it, and the loop stops once the count reaches the desired
        // replication.
        for (int i = 0; i < numReplicasToRemove; i++) {
            List<MutableServer> activeServers = mCInfo.getActiveReplicas();
            if (activeServers.size() <= desiredRepl) {
                break;
            }

            // Seeded with the latest epoch; findAndRemoveActiveReplica lowers minEpoch to the
            // smallest epoch it sees and sets the resync and out-of-topology flags.
            ReplicasInfo activeReplicasInfo = new ReplicasInfo(mCInfo.getLatestEpoch());
            boolean removed = findAndRemoveActiveReplica(containerId, activeServers, activeReplicasInfo,
                    mCInfo, volProps, cldbNodes);
            // Fallback order when no out-of-topology copy was removed. First, a copy outside
            // topology that could not be removed stops all further trimming. Otherwise kvstore
            // containers use their own rule, a chain with a resync drops its lowest-epoch
            // resyncing replica, and any other chain drops a candidate chosen by rack and disk
            // usage.
            if (!removed) {
                if (activeReplicasInfo.hasCopyOutOfTopology) {
                    LOG.debug("Failing removal of extra copies for cid {}...copies outside topology could not be removed",
                            containerId);
                    return;
                }
                if (conf.isKvStoreCid(containerId)) {
                    findCidOneReplicaToRemove(activeServers, cldbNodes, mCInfo, activeReplicasInfo, pliIds);
                } else if (activeReplicasInfo.hasNodeInResync) {
                    boolean resyncRemoved = removeResyncingActiveReplica(activeServers,
                            mCInfo, activeReplicasInfo.minEpoch);
                    if (!resyncRemoved) {
                        LOG.debug("Resyncing replica of cid {} couldn't be removed", containerId);
                        return;
                    }
                } else {
                    int idx = chooseActiveReplicaToRemove(mCInfo, activeServers, volProps);
                    // -1 means no candidate's storage pool was found, so this pass removes
                    // nothing.
                    if (idx != -1) {
                        mCInfo.makeActiveReplicaUnused(idx, true);
                    }
                }
            }
        }
    }

    /**
     * Returns the index of the inactive server chosen by getServerAtLeastEpoch.
     */
    private int selectInactiveRepicaToRemove(List<MutableServer> inactiveServers) {
        return MutableContainerInfo.getServerAtLeastEpoch(inactiveServers);
    }
    private int chooseActiveReplicaToRemove(MutableContainerInfo mCInfo,
                                            List<MutableServer> activeServers, CLDBProto.VolumeProperties volProps) {
        List<Integer> candidateList = getCandidateReplicasForRemoval(activeServers);

        // A star master is never a candidate, as the list is built on the rule that the star
        // master sits at index 0.
        if (mCInfo.getReplType() == Common.ContainerReplType.STAR) {
            // remove non-master only. Assumes that master is always at idx = 0 for star.
            candidateList.remove(Integer.valueOf(0));
        }

        // With a local topology, index 0 is also spared when it is a master placed in that local
        // topology.
        if (Volumes.hasLocalTopology(volProps) && candidateList.contains(0) && masterInLocalTopology(mCInfo, volProps)) {
            //Try not to remove the master replica, if the master is in local topology.
            candidateList.remove(Integer.valueOf(0));
        }

        int maxUsage = -1;
        int maxIdx = -1;

        for (int k : candidateList) {
            MutableServer mServer = activeServers.get(k);
            String spid = mServer.getSpid();
            StoragePool sp = topology.getStoragePool(spid);
            if (sp == null) {
                continue;
            }

            // pick the candidate on the most used storage pool
            if (sp.getDiskUsedPercentage() >= maxUsage) {
                maxUsage = sp.getDiskUsedPercentage();
                maxIdx = k;
            }
        }
        return maxIdx;
    }

    /**
     * Groups active indices by rack path; an unknown server or location falls into the "" group.
     * The largest group becomes the candidate list, and with strict < the first group to reach a
     * size keeps ties. For example, racks r1, r2, r1 give [0, 2].
     */
    private List<Integer> getCandidateReplicasForRemoval(List<MutableServer> activeServers) {
        Map<String, List<Integer>> rackMap = new HashMap<>();
        List<Integer> candidateList = null;
        for (int i = 0; i < activeServers.size(); i++) {
            MutableServer mServer = activeServers.get(i);
            String rack = "";
            FileServer fs = topology.getFileServerFromId(mServer.getFileServerId());
            if ((fs != null) && (fs.getLocation() != null)) {
                rack = Topology.getRackPathFromLocation(fs.getLocation());
            }
            List<Integer> alist = rackMap.get(rack);
            if (alist == null) {
                alist = new ArrayList<>();
                rackMap.put(rack, alist);
            }
            alist.add(i);
            if ((candidateList == null) || (candidateList.size() < alist.size())) {
                candidateList = alist;
            }
        }
        // If no rack holds two replicas, every active index becomes a candidate.
        if (candidateList.size() < 2) {
            // no rack holds more than one replica, anything is fine
            candidateList.clear();
            for (int i = 0; i < activeServers.size(); i++) {
                candidateList.add(i);
            }
        }
        return candidateList;
    }

    private boolean masterInLocalTopology(MutableContainerInfo mCInfo, CLDBProto.VolumeProperties volProps) {
        MutableServer master = mCInfo.getMaster();
        if (master == null) {
            return false;
        }
        // The last segment of the master topology path is taken as a host name. The master is in
        // topology only if its file server runs on that host and, with label-based storage, its
        // pool has the desired label.
        String topo = Volumes.getMasterTopology(volProps);
        String[] topoPathParts = topo.split("/");
        String hostName = topoPathParts[topoPathParts.length - 1];
        Set<Long> fsids = topology.getInstancesOnHostname(hostName);

        //Is master on the same node as the local topology specified.
        boolean inTopology = fsids != null && fsids.contains(master.getFileServerId());

        if (conf.isLabelBasedStorageEnabled()) {
            CLDBProto.ContainerType cntrType = mCInfo.getContainerInfo().getContainerType();
            inTopology = inTopology && labelManager.replicaHasDesiredLabel(volProps, cntrType, master.getSpid());
        }

        return inTopology;
    }

    /**
     * Remove a replica of the kvstore container from the replica chain. A replica on a CLDB node
     * is only removed once a second replica on the same pli is seen.
     */
    private boolean findCidOneReplicaToRemove(List<MutableServer> activeServers, List<Long> cldbNodes,
                                           MutableContainerInfo mCInfo,
                                           ReplicasInfo activeReplicasInfo,
                                           Map<Long, Integer> pliIds) {
        // Pairing is per call, so a CLDB-node replica seen in an earlier pass is not remembered.
        pliIds.clear();
        boolean found = false;
        // Start searching from the tail of the array. Don't remove master yet
        for (int k = activeServers.size() - 1; k > 0 && (!found); k--) {
            MutableServer mServer = activeServers.get(k);
            FileServer mFs = topology.getFileServerFromId(mServer.getFileServerId());
            if (mFs == null) {
                continue;
            }
            // While any replica is resyncing, only resyncing replicas at the lowest epoch are
            // eligible.
            if (activeReplicasInfo.hasNodeInResync) {
                if (mServer.getResync() && (mServer.getEpoch() == activeReplicasInfo.minEpoch)) {
                    //Attempt to pick this replica to remove next.
                    found = true;
                } else {
                    continue;
                }
            } else {
                found = true;
            }

            // If the replica is on a CLDB node, a second instance for
            // that pli may have to be picked
            int replicaIndex = k;
            // A replica whose pli is a CLDB node is not removed on first sight; its index is
            // stored per pli. When a second replica on the same pli turns up nearer the head, the
            // stored index, nearer the tail, is removed instead. For example, [M, X(p), Z(p)] with
            // p a CLDB pli: k=2 stores Z, then k=1 removes index 2.
            if (!canRemoveKvStoreReplica(mFs, cldbNodes)) {
                Integer otherIdx = pliIds.get(mFs.getPliId());
                if (otherIdx != null) {
                    replicaIndex = otherIdx.intValue();
                } else {
                    found = false;
                    pliIds.put(mFs.getPliId(), k);
                }
            }
            if (found) {
                mCInfo.makeActiveReplicaUnused(replicaIndex, true);
            }
        }

        return found;
    }

    /**
     * Scans from the tail and skips index 0, dropping the first resyncing replica at minEpoch on a
     * known server. If a rack-violation copy is being created for that server, it stops and
     * removes nothing.
     */
    private boolean removeResyncingActiveReplica(List<MutableServer> activeServers, MutableContainerInfo mCInfo, int minEpoch) {
        boolean removed = false;
        for (int i = activeServers.size() - 1; i > 0; i--) {
            MutableServer mServer = activeServers.get(i);
            FileServer fs = topology.getFileServerFromId(mServer.getFileServerId());
            if (fs != null && mServer.getResync() && (mServer.getEpoch() == minEpoch)) {
                if (ContainerCreationTracker.getInstance().isCopyCreateInProgress(mCInfo.getContainerId(),
                        mServer.getFileServerId(), ReplicationHandlerThread.CopyCallerContext.RACK_VIOLATION_COPY)) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("Not Removing resyncing replica {} of cid {} as resync may be triggered to ensure rack reliability",
                                mCInfo.getContainerId(),
                                Util.printIPAddress(mServer.getIPAddresses().get(0)));
                    }
                    return removed;
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Moving replica of cid {} from Active to Unused", mCInfo.getContainerId());
                }
                mCInfo.makeActiveReplicaUnused(i, true);
                removed = true;
                break;
            }
        }
        return removed;
    }

    private boolean findAndRemoveActiveReplica(int containerId, List<MutableServer> activeServers, ReplicasInfo replicasInfo, MutableContainerInfo mCInfo, CLDBProto.VolumeProperties volProps, List<Long> cldbNodes) {
        boolean removed = false;
        // Scans every active replica from the tail, including index 0, and updates minEpoch and
        // the resync flag before the null-server skip. The caller only uses these statistics when
        // nothing was removed, and in that case the whole list was scanned.
        for (int j = activeServers.size() - 1; j >= 0; j--) {
            MutableServer replica = activeServers.get(j);
            FileServer fs = topology.getFileServerFromId(replica.getFileServerId());
            if (replica.getEpoch() < replicasInfo.minEpoch) {
                replicasInfo.minEpoch = replica.getEpoch();
            }

            if (replica.getResync()) {
                replicasInfo.hasNodeInResync = true;
            }

            if (fs == null) {
                continue;
            }

            // Replicas inside the local topology are kept; any other replica outside the volume's
            // topology is flagged, even if it cannot be removed, and then removed if allowed.
            if (!Volumes.hasLocalTopology(volProps) || !containerState.isReplicaInLocalTopology(fs, replica, mCInfo.getContainerInfo().getContainerType(), volProps)) {
                // Remove a replica that is not in topology, starting from the tail
                if (!containerState.isReplicaInTopology(fs, replica, mCInfo.getContainerInfo().getContainerType(), volProps)) {
                    replicasInfo.hasCopyOutOfTopology = true;
                    boolean canRemove;
                    if (conf.isKvStoreCid(containerId)) {
                        canRemove = canRemoveKvStoreReplica(fs, cldbNodes);
                    } else {
                        // Outside kvstore, the tail can always go; any other replica goes only
                        // when the next one has no work, or NO_WORK, queued.
                        canRemove = canRemoveReplica(j, activeServers);
                    }
                    if (canRemove) {
                        mCInfo.makeActiveReplicaUnused(j, true);
                        removed = true;
                        break;
                    }
                }
            }
        }
        return removed;
    }
    private boolean canRemoveReplica(int index, List<MutableServer> activeServers) {
        if (index == activeServers.size() - 1) {
            // tail can be removed
            return true;
        }
        // Check if the next item in the chain is doing resync from current index
        CLDBProto.FileServerCommand.FileServerWork work = activeServers.get(index+1).getWork();
        return work == null || work == CLDBProto.FileServerCommand.FileServerWork.NO_WORK;
    }

    private boolean canRemoveKvStoreReplica(FileServer fs, List<Long> cldbNodes) {
        // A kvstore replica is removable only when its pli is not in the CLDB node list.
        return !cldbNodes.contains(fs.getPliId());
    }

    /**
     * Drop the unused replicas of the container and update its location info.
     */
    public boolean removeUnUsedReplicas(int containerId) {
        containersMap.lockContainer(containerId);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);

            if (cInfo == null) {
                return false;
            }

            // No unused replicas means success with no update.
            if (cInfo.getUServersCount() == 0) {
                return true;
            }

            // Make sure the master is heartbeating
            if (!containers.hasHeartBeatingMaster(cInfo)) {
                LOG.debug("Failing removal of unused replicas...cid {} doesn't have heartbeating master", containerId);
                return false;
            }

            MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
            // Copied before clearing, so the dropped servers can still be handed to
            // updateContainerLocationInfo along with the edited info.
            List<MutableServer> unUsedServerList = new ArrayList<>(mCInfo.getUnUsedServers());
            mCInfo.clearUnUsedServers();
            mCInfo.setLogMsg("Removing unused replicas");

            ContainerUpdater.getInstance().updateContainerLocationInfo(mCInfo, unUsedServerList,
                    ValidReplicaCountVerifier.getInstance());
            return true;
        } finally {
            containersMap.unlockContainer(containerId);
        }
    }
}
