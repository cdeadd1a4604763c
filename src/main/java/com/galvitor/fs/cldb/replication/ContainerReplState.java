package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.ContainerState;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.ResyncHandler;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.TopoGraph;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Replication classification of one container, rebuilt by each populateReplicationState call on
 * the same object.
 */
public class ContainerReplState {
    private static Logger LOG = LogManager.getLogger(ContainerReplState.class);
    private static final Topology topology = Topology.getInstance();
    private static final TopoGraph topoGraph = TopoGraph.getInstance();
    private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private static final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    private static final Containers containers= Containers.getInstance();
    private static final ContainerState containerState;
    private static final ContainerGroupManager cgManager = ContainerGroupManager.getInstance();

    private int desiredRepl;
    private int guaranteedRepl;    // The absolute minimum number of replicas which must be maintained in an HA setup
    private int numValidActiveReplicas; // The total of active replicas which are at the highest epoch
    private int numUnusedReplicas;
    private int numTotalReplicas;
    private int cid;
    ContainerMasterCopy masterInfo;
    ContainerCopies allCopies = new ContainerCopies();     // All the copies in the cluster
    ContainerCopies inTopology = new ContainerCopies();    // Copies in (or) close to the topology of the volume
    private boolean isCriticallyUnderReplicated;
    boolean isUnderReplicated;
    boolean isOverReplicated;
    boolean isMasterMisplaced;
    boolean isMasterMissing;
    boolean isRackReliabilityViolated;

    private List<Common.Server> availableActive;
    private List<Common.Server> resyncingActive;
    private List<Common.Server> availableInActive;
    private List<Common.Server> resyncingInActive;
    private List<Common.Server> maybeAvailable;
    private List<Common.Server> diskFullResyncing;

    static {
        containerState = ContainerState.getInstance();
    }

    ContainerReplState() {
        masterInfo = new ContainerMasterCopy();
        availableActive = new ArrayList<Common.Server>();
        availableInActive = new ArrayList<Common.Server>();
        resyncingActive = new ArrayList<Common.Server>();
        resyncingInActive = new ArrayList<Common.Server>();
        maybeAvailable = new ArrayList<Common.Server>();
        diskFullResyncing = new ArrayList<Common.Server>();
    }

    int getContainerId() {
        return cid;
    }

    int getDesiredRepl() {
        return desiredRepl;
    }

    int getGuaranteedRepl() {
        return guaranteedRepl;
    }

    int getNumUnusedReplicas() {
        return numUnusedReplicas;
    }

    int getNumValidActiveReplicas() {
        return numValidActiveReplicas;
    }

    int getNumTotalReplicas() {
        return numTotalReplicas;
    }

    /**
     * isCriticallyUnderReplicated is not reset here. populateReplicationState always assigns it
     * directly.
     */
    private void init() {
        availableActive.clear();
        availableInActive.clear();
        resyncingActive.clear();
        resyncingInActive.clear();
        maybeAvailable.clear();
        diskFullResyncing.clear();
        isUnderReplicated = false;
        isMasterMisplaced = false;
        isOverReplicated = false;
        isMasterMissing = false;
        isRackReliabilityViolated = false;
    }

    /* Returns true if enough resources are available inside the topology to
     * support desired replication
     */
    boolean enoughInTopology() {
        return inTopology.totalAvailable() >= desiredRepl;
    }

    boolean isDataUnavailable() {
        return allCopies.totalAvailable() == 0;
    }

    private boolean isUnderReplicated() {
        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            return shouldReplicateKvStoreCid(inTopology.totalAvailable(), allCopies.totalAvailable(), desiredRepl);
        }

        return isUnderReplicated(allCopies, guaranteedRepl, desiredRepl) ||
                isUnderReplicated(inTopology, guaranteedRepl, desiredRepl);
    }

    /**
     * For KvStore containers this rule is used for both the critical and the under-replicated
     * checks. Nothing is needed once the topology holds desiredRepl copies. Example: desired 3, 4
     * nodes in topology, 1 copy inside and 3 available overall gives true. With a 1-node topology
     * that already holds its copy and 3 copies overall, it gives false.
     */
    private boolean shouldReplicateKvStoreCid(int numInTopology, int totalAvailable, int desiredRepl) {
        CLDBProto.ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookupWithoutLocations(cid);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
        int totalNodesInTopo = topology.getNumNodesInTopology(volInfo.getTopology());

        LOG.debug("CID1 has totalNodesInTopo {} numInTopology {} totalAvailable {} desiredRepl {}",
                totalNodesInTopo, inTopology.totalAvailable(), totalAvailable, desiredRepl);

        if (numInTopology >= desiredRepl) {
            return false;
        }

        return canHaveMoreInTopo(numInTopology, totalNodesInTopo, totalAvailable)
                || totalAvailable < desiredRepl;
    }

    /**
     * True only while the topology has a node without a copy and more copies exist overall than
     * inside it.
     */
    private boolean canHaveMoreInTopo(int numOfCopiesInTopo, int numNodesInTopo, int totalCopies) {
        return numOfCopiesInTopo < numNodesInTopo && numOfCopiesInTopo < totalCopies;
    }

    /**
     * Under-replicated means guaranteedRepl <= available < desiredRepl. Below guaranteedRepl the
     * container is critical instead. Example: guaranteed 2, desired 3: 2 available is
     * under-replicated, 1 is critical.
     */
    private boolean isUnderReplicated(ContainerCopies cCopies, int guaranteedRepl, int desiredRepl) {
        // Cannot replicate RP == 1 containers, they will never be UNDER replicated
        if (desiredRepl <= 1) {
            return false;
        }

        int totalAvailable = cCopies.totalAvailable();
        return (totalAvailable >= guaranteedRepl) && (totalAvailable < desiredRepl);
    }

    /**
     * Critical when either the cluster-wide or the in-topology count is below guaranteedRepl. A
     * KvStore container gets the same answer as isUnderReplicated(); populateReplicationState
     * returns after this check, so isUnderReplicated stays false.
     */
    public boolean isCriticallyUnderReplicated() {
        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            return shouldReplicateKvStoreCid(inTopology.totalAvailable(), allCopies.totalAvailable(), desiredRepl);
        }

        return allCopies.totalAvailable() < guaranteedRepl || inTopology.totalAvailable() < guaranteedRepl;
    }

    /**
     * Example: desired 3, 3 valid active copies and 1 unused copy gives a total of 4, so this is
     * over-replicated. With only 2 valid active copies and a total of 4 it is not.
     */
    private boolean isOverReplicated() {
        if (isCriticallyUnderReplicated || isUnderReplicated) {
            return false;
        }

        if (numValidActiveReplicas >= desiredRepl) {
            return numTotalReplicas > desiredRepl;
        } else {
            return false;
        }
    }

    /* Determine whether a re-election of the master needs to be done or not.
     * Currently, there are two reasons:
     * 1. The master needs to be in the test set because of RR volumes or placement of master for
     *    local volumes (local volumes needs at least two copies of the master container located
     *    inside). The masterInfo members fsIds and createCopy denote this.
     * 2. The current master is not in this test set.
     *
     * The case where this copy is currently a replica is not determined now because if a re-election needs
     * to happen, only one of these will be true. If the current master has to be part of the test set
     * and is not, another master in the test set will be elected anyway since the one chosen now by us
     * will not be part of the active set. The invariant is that for all volume types, a container has
     * to have at least one replica in the test set.
     */
    private boolean isMasterMisplaced(CLDBProto.ContainerInfo cInfo) {
        // Returns true only when the master is outside the test set and some active or inactive
        // replica is inside it.
        if (isCriticallyUnderReplicated || isUnderReplicated) { // Will be taken care of separately
            return false;
        }

        if (numValidActiveReplicas >= desiredRepl) {
            // If a master does not need to be created, then we don't care where it is
            if (masterInfo.fsIds == null) {
                return false;
            }

            // With no active servers there is no current master to place.
            if (cInfo.getAServersCount() == 0) {
                return false;
            }

            // If the current master is part of the test set, then nothing needs to be
            // done, so return false.
            if (masterInfo.fsIds.contains(cInfo.getMServer().getServerId())) {
                return false;
            }

            // At this point, a new master will be created. Perform one more sanity check.
            // If one of the active copy is part of the test set, then we should change the
            // master, else not. This case should not happen normally. An example is the
            // volume has two copies - one of them detached from cldb, and a node in the subtree
            // comes back, then ideally it is a case where not only should the master be changed,
            // but the minimum number of copies requirement will be violated in
            // isCriticallyUnderReplicated()
            for (Common.Server s : cInfo.getAServersList()) {
                if (masterInfo.fsIds.contains(s.getServerId())) {
                    return true;
                }
            }

            for (Common.Server s : cInfo.getIServersList()) {
                if (masterInfo.fsIds.contains(s.getServerId())) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Reached in populateReplicationState only when isMasterMisplaced is false, so no replica is
     * in the test set. True when the master is outside the set but an active fileserver in the set
     * could take a copy.
     */
    private boolean isMasterMissing(CLDBProto.ContainerInfo cInfo) {
        if (isCriticallyUnderReplicated || isUnderReplicated) { // Will be taken care of separately
            return false;
        }

        if (numValidActiveReplicas >= desiredRepl) {
            // If a master does not need to be created, then we don't care where it is
            if (masterInfo.fsIds == null) {
                return false;
            }

            // if master is already present but misplaced, report isMasterMissing as false
            if (isMasterMisplaced) {
                return false;
            }

            if (!masterInfo.createCopy) {
                return false;
            }

            if (cInfo.getAServersCount() == 0) {
                return false;
            }

            // If the current master is part of the test set, then nothing needs to be
            // done, so return false.
            if (masterInfo.fsIds.contains(cInfo.getMServer().getServerId())) {
                return false;
            }

            // The master is missing from the test set only if some fileserver in the
            // test set is active and could hold a copy.
            for (Long fsid : masterInfo.fsIds) {
                // Ids no longer known to the topology are skipped. Only an active fileserver can
                // receive the new copy.
                FileServer fs = Topology.getInstance().getFileServerFromId(fsid);
                if (fs == null) {
                    continue;
                }

                if (fs.isActive()) {
                    return true;
                }
            }

            return false;
        } else {
            return false;
        }
    }

    /**
     * Rack placement is judged only for a stable container. That means desired > 1, more than one
     * active server, nothing resyncing, exactly desiredRepl available active copies cluster-wide,
     * at least that many in topology, and a known volume with a non-empty topology. Every break in
     * the do-while(false) block falls through to false.
     */
    private boolean isRackReliabilityViolated(CLDBProto.ContainerInfo cInfo) {
        if (cInfo == null || conf.isKvStoreCid(cid)) {
            return false;
        }

        do {
            if (desiredRepl <= 1 || cInfo.getAServersList().size() <= 1) {
                break;
            }

            if (allCopies.totalResyncing() > 0) {
                break;
            }

            if (allCopies.availableActive != desiredRepl) {
                break;
            }

            if (inTopology.availableActive < desiredRepl) {
                break;
            }

            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
            if (volInfo == null) {
                break;
            }

            if (topology.isVolumeTopologyEmpty(volInfo, true, null)) {
                break;
            }

            return RackViolationUtil.isRackViolated(volInfo.getVolumeProperties(), cInfo);
        } while(false);

        return false;
    }

    // Check if we should swap out the storage pool of this replica to be consistent
    // with the volume label.
    boolean shouldReplicate(Common.Server activeReplica, int desiredLabelId) {
        String spId = activeReplica.getSpInfo().getSpId();
        if (spId == null) {
            return false;
        }
        StoragePool sp = StoragePoolManager.getInstance().getStoragePool(spId);
        if (sp == null) {
            return false;
        }
        if (!sp.hasLabel(desiredLabelId)) {
            return true;
        }
        return false;
    }

    /**
     * Order matters. The counts and cid are set first, then init() empties the server lists from
     * the previous call. populateReplicasState refills them, the cluster totals are taken from the
     * list sizes, and the topology counts are computed from the same lists. Each flag check reads
     * the flags set before it, so an early return leaves every later flag false.
     */
    public void populateReplicationState(CLDBProto.ContainerInfo cInfo, CLDBProto.VolumeProperties volProp) throws Exception {
        desiredRepl = volumeMap.getNumReplForContainer(cInfo, volProp);
        guaranteedRepl = volumeMap.getMinReplForContainer(cInfo, volProp);
        // The total includes unused (U) servers, so unused copies can make a container
        // over-replicated.
        numTotalReplicas = cInfo.getAServersCount() + cInfo.getIServersCount() + cInfo.getUServersCount();
        numUnusedReplicas = cInfo.getUServersCount();
        numValidActiveReplicas = containerState.getValidActiveReplicasCount(cInfo);
        cid = cInfo.getContainerId();
        init();

        populateReplicasState(cInfo);
        populateTotalCopiesInfo(allCopies);
        populateCopiesInTopologyInfo(cInfo, inTopology, masterInfo, volProp);

        isCriticallyUnderReplicated = isCriticallyUnderReplicated();
        if (isCriticallyUnderReplicated) {
            return;
        }

        isUnderReplicated = isUnderReplicated();
        if (isUnderReplicated) {
            return;
        }

        isMasterMisplaced = isMasterMisplaced(cInfo);
        if (isMasterMisplaced) {
            return;
        }

        isOverReplicated = isOverReplicated();
        isMasterMissing = isMasterMissing(cInfo);
        if (isOverReplicated || isMasterMissing) {
            return;
        }

        isRackReliabilityViolated = isRackReliabilityViolated(cInfo);
    }

    /**
     * Counts copies in the volume topology and, for a local volume, also in its local topology.
     * The local topology is added only when it is not a subtree of the volume topology, or when
     * there is one replica, so copies are not counted twice. Example: a local volume with 3
     * replicas whose local topology lies under the volume topology counts only the volume
     * topology. With 1 replica the first block is skipped and only the local topology is counted.
     */
    private void populateCopiesInTopologyInfo(CLDBProto.ContainerInfo cInfo,
                                              ContainerCopies replicasCount,
                                              ContainerMasterCopy masterCopy,
                                              CLDBProto.VolumeProperties volProps) {
        // Reset is required because the local-topology block adds to these fields with +=.
        replicasCount.init();
        int numReplica = volumeMap.getNumReplForContainer(cInfo, volProps);
        String topo = volProps.getTopology().getTopologyRestricted();

        if (!volProps.getLocalVolume() || !volProps.hasLocalTopology() || numReplica > 1){
            replicasCount.availableActive =
                    containerState.getNumReplicasInTopology(cInfo, availableActive, topo, volProps);
            replicasCount.availableInActive =
                    containerState.getNumReplicasInTopology(cInfo, availableInActive, topo, volProps);
            replicasCount.resyncingActive =
                    containerState.getNumReplicasInTopology(cInfo, resyncingActive, topo, volProps);
            replicasCount.setResyncingInActive(
                    containerState.getNumReplicasInTopology(cInfo, resyncingInActive, topo, volProps));
            replicasCount.maybeAvailable =
                    containerState.getNumReplicasInTopology(cInfo, maybeAvailable, topo, volProps);
            replicasCount.diskFullResyncing =
                    containerState.getNumReplicasInTopology(cInfo, diskFullResyncing, topo, volProps);
        }
        if (volProps.getLocalVolume() && volProps.hasLocalTopology()) {
            String localTopo = volProps.getLocalTopology().getTopologyRestricted();
            if (!Topology.isSubTreeOf(localTopo, topo) || numReplica == 1 ) {
                replicasCount.availableActive +=
                        containerState.getNumReplicasInTopology(cInfo, availableActive, localTopo, volProps);
                replicasCount.availableInActive +=
                        containerState.getNumReplicasInTopology(cInfo, availableInActive, localTopo, volProps);
                replicasCount.resyncingActive +=
                        containerState.getNumReplicasInTopology(cInfo, resyncingActive, localTopo, volProps);
                int tmp = containerState.getNumReplicasInTopology(cInfo, resyncingInActive, localTopo, volProps);
                replicasCount.setResyncingInActive(replicasCount.getResyncingInActive() + tmp);
                replicasCount.maybeAvailable +=
                        containerState.getNumReplicasInTopology(cInfo, maybeAvailable, localTopo, volProps);
                replicasCount.diskFullResyncing +=
                        containerState.getNumReplicasInTopology(cInfo, diskFullResyncing, localTopo, volProps);
            }
        }

        // fsIds is the test set used by isMasterMisplaced and isMasterMissing. It is cleared on
        // every call and set only for a local volume with more than one replica and a local
        // topology that has nodes. Otherwise it stays null and both checks return false.
        masterCopy.fsIds = null;
        masterCopy.createCopy = false;
        if (volProps.getLocalVolume() && (numReplica > 1) && volProps.hasLocalTopology()) {
            TopoGraph.NodeSelector ns = topoGraph.getNodeSelector(volProps.getLocalTopology().getTopologyRestricted());
            if (ns != null && ns.numNodes() > 0) {
                masterCopy.fsIds = ns.getClusterFsids();
                masterCopy.createCopy = true;
            }
        }
    }

    private void populateTotalCopiesInfo(ContainerCopies replicasCount) {
        replicasCount.availableActive = availableActive.size();
        replicasCount.availableInActive = availableInActive.size();
        replicasCount.resyncingActive = resyncingActive.size();
        replicasCount.setResyncingInActive(resyncingInActive.size());
        replicasCount.maybeAvailable = maybeAvailable.size();
        replicasCount.diskFullResyncing = diskFullResyncing.size();
    }

    /**
     * Lists are only appended to, so init() must run first. Each active replica lands in at most
     * one availability bucket. A replica at its resync failure limit is added to resyncingActive
     * and also to diskFullResyncing, so it is counted in both. A replica whose fileserver is
     * missing, or is neither available nor inactive, is dropped.
     */
    private void populateReplicasState(CLDBProto.ContainerInfo cInfo) throws Exception {
        int cid = cInfo.getContainerId();
        // Put the active servers into two categories - those that are chosen to perform ops
        // like chunk location query and copies creation and those that are not. We do not want to
        // perform these ops from servers which are either resyncing or are at a different
        // epoch than the current one
        for (Common.Server activeReplica : cInfo.getAServersList()) {
            String spid = activeReplica.getSpInfo().getSpId();
            if (activeReplica.getResync() &&
                ResyncHandler.getInstance().hasResyncFailuresReachedMaxLimit(spid, cid)) {
                resyncingActive.add(activeReplica);
                diskFullResyncing.add(activeReplica);
                continue;
            }
            // A replica at the latest epoch is available unless its EC container is being rebuilt.
            if (isAtHighestEpoch(activeReplica, cInfo)) {
                availableActive.add(activeReplica);
                continue;
            }

            FileServer fs = topology.getFileServerFromId(activeReplica.getServerId());
            if (fs == null) {
                // There is no valid fileserver corresponding to the active replica, replica is
                // not to be considered
                continue;
            }

            // Instead of just putting the corresponding active server in either
            // "resyncing" or "maybeAvailable", looking at the corresponding
            // fileserver reflects more accurately if this replica can potentially
            // be made available for service.
            if (fs.nodeAvailable()) {
                resyncingActive.add(activeReplica);
            } else if (fs.isInActive()) {
                maybeAvailable.add(activeReplica);
            }
        }

        // Only inactive replicas on an available node are classified by epoch. The resync failure
        // limit is checked here even when the replica's resync flag is unset.
        for (Common.Server s : cInfo.getIServersList()) {
            FileServer fs = topology.getFileServerFromId(s.getServerId());
            if (fs == null) {
                // There is no valid fileserver corresponding to the inactive replica, replica is
                // not to be considered
                continue;
            }

            // Same as the active case, looking at the corresponding fileserver, instead of just
            // the replica, reflects if the replica can potentially be made available for
            // service or not.
            // - Only put the inactive at highest epoch in availableInActive and those at
            // a different epoch in resyncingInActive. This helps in a subsequent call to
            // tryMakeContainerAvailable() correctly deciding if it should make more containers
            // available or not.
            // - In case the replica is inactive, we don't care if it has been chosen for
            // resync by the fileserver and currently has the resync flag set to true or
            // the cldb is still waiting for a reply from the fs. We leave it up to the next
            // iteration of replication to decide if it should be scheduled for resync.
            // If it is available for service, then the replica moves into active
            if (fs.nodeAvailable()) {
                String spId = s.getSpInfo().getSpId();
                if (ResyncHandler.getInstance().hasResyncFailuresReachedMaxLimit(spId, cid)) {
                    resyncingInActive.add(s);
                    diskFullResyncing.add(s);
                }
                else if (s.getEpoch() == cInfo.getLatestEpoch()) {
                    availableInActive.add(s);
                }
                else {
                    resyncingInActive.add(s);
                }
            } else if (fs.isInActive()) {
                maybeAvailable.add(s);
            }
        }
    }

    /**
     * Throws when an EC container's CG table entry cannot be found. The exception propagates out
     * of populateReplicationState.
     */
    private boolean isAtHighestEpoch(Common.Server activeReplica, CLDBProto.ContainerInfo cInfo) throws Exception{
        if (activeReplica.getEpoch() != cInfo.getLatestEpoch()) {
            return false;
        }

        if (!cInfo.hasEcCgId()) {
            return true;
        }

        // For EC cids which belong to a cgId, a container that is being rebuilt
        // shouldn't be added to the availableActive list for source selection
        // for a copyCreate request, even if its epoch is the latest.
        CLDBProto.CgTableEntry cgTableEntry = cgManager.lookupCgTableEntry(cInfo.getEcCgId());
        if (cgTableEntry == null) {
            throw new Exception("Unable to find CgTable entry for cgId " + cInfo.getEcCgId());
        }

        return !cgTableEntry.getCntrsBeingRebuiltList().contains(cid);
    }

}
