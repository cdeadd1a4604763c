/*
 * Chooses storage locations for erasure-coded containers and creates whole container groups on
 * them. Single-container placement, used to re-replicate or move a container, goes through the
 * overloads of selectMasterLocation. They walk the load tracker's storage-pool levels under the
 * tracker's lock, then try a rack-reliable selector, then a node-reliable one, and widen the
 * topology one parent at a time when that is allowed. Group creation in allocContainerGroup
 * filters the round-robin cluster node list to valid servers in the volume topology, picks one
 * server per data and parity column, allocates cids, and creates the containers in bulk. When a
 * rack cap is in force, set by rack reliability and equal to the parity count, there is no
 * node-level fallback and shortfalls are not retried elsewhere.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.baseutils.Errno;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ContainerAllocator;
import com.galvitor.fs.cldb.ContainerAllocatorLists;
import com.galvitor.fs.cldb.ContainerCmdsQueue;
import com.galvitor.fs.cldb.ContainerCommandsQueue;
import com.galvitor.fs.cldb.RRListType;
import com.galvitor.fs.cldb.RWCidAllocator;
import com.galvitor.fs.cldb.Status;
import com.galvitor.fs.cldb.VerificationCache;
import com.galvitor.fs.cldb.balancers.BalancerContext;
import com.galvitor.fs.cldb.balancers.VolumeBalancerContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerType;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ContainerPlacementPolicy;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.DiskFullness;
import com.galvitor.fs.cldb.topology.FaultToleranceSelector;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.LoadTracker;
import com.galvitor.fs.cldb.topology.NodeReliableSelector;
import com.galvitor.fs.cldb.topology.RackReliableSelector;
import com.galvitor.fs.cldb.topology.RoundRobinNodeList;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.FSVolumeProperties;
import com.galvitor.fs.proto.Common.Server;
import com.galvitor.fs.proto.Fileserver.ContainerErrorInfo;
import com.galvitor.fs.proto.Security.CredentialsMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ECPlacementPolicy implements ContainerPlacementPolicy {
    /**
     * Shared by every caller of this policy; all placement decisions and failures are logged
     * through it.
     */
    public static final Logger logger = LogManager.getLogger(ECPlacementPolicy.class);
    private final Topology topology;
    private final ContainerAllocatorLists allocLists;
    private final CLDBConfiguration conf;
    private final LoadTracker loadTracker;
    private final ContainerCommandsQueue cntrCmdsQueue;
    private final RWCidAllocator rwCidAllocator;
    private final VerificationCache verificationCache;
    /**
     * Used only to persist the highest allocated read-write cid when cid reuse is off.
     */
    private final Table tableStore = Table.getInstance();
    private final CLDBServer cldbServer;

    public ECPlacementPolicy() {
        topology = Topology.getInstance();
        allocLists = ContainerAllocatorLists.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        loadTracker = LoadTracker.getInstance();
        cldbServer = CLDBServerHolder.getInstance();
        cntrCmdsQueue = ContainerCmdsQueue.getInstance();
        rwCidAllocator = RWCidAllocator.getInstance();
        verificationCache = VerificationCache.getInstance();
    }

    /**
     * Created eagerly when the class loads, so every singleton fetched in the constructor must
     * already be obtainable at that point.
     */
    private static ECPlacementPolicy s_instance = new  ECPlacementPolicy();
    public static ECPlacementPolicy getInstance() {
        return s_instance;
    }

    /**
     * Picks up to numLocations servers for a new group. The chosen servers are removed from
     * candidateLocs by the selectors, so the caller's list shrinks. With a rack cap, the rack
     * selector alone decides. Without one, rack-reliable picks come first and node-reliable picks
     * fill any remainder from the same shrunken candidate list.
     */
    private List<FileServer> selectMasterLocations(int numLocations, int maxNumContainersPerRack,
            List<FileServer> candidateLocs, boolean checkDare) {
        List<FileServer> chosenServers = new ArrayList<>();
        // A positive cap comes from getMaxNumContainersPerRack, meaning rack reliability is
        // honored for the volume.
        if (maxNumContainersPerRack > 0) {
            int nl = numLocations;
            numLocations -= RackReliableSelector.getInstance().selectLocations(numLocations,
                    maxNumContainersPerRack, candidateLocs, chosenServers, checkDare);
            logger.debug("GEC: SML: allocated servers for cg, req: {}, num: {}",
                    nl, chosenServers.size());
            for (FileServer fs : chosenServers) {
                logger.debug("GEC: SML: server: {}, rack: {}", fs.getHostName(), fs.getPathToRack());
            }
        } else {
            // The rack-reliable pass runs first so that spreading across racks is preferred. Its
            // count is subtracted so the node pass below asks only for what is still missing.
            numLocations -= selectLocations(numLocations, candidateLocs, chosenServers,
                    RackReliableSelector.getInstance(), checkDare);
            // May return fewer than requested, and the caller must compare the list size with what
            // it asked for.
            numLocations -= selectLocations(numLocations, candidateLocs, chosenServers,
                    NodeReliableSelector.getInstance(), checkDare);
        }
        return chosenServers;
    }

    /**
     * Scans candidates in order and moves each one the selector accepts from candidateServers into
     * chosenServers. For example, with 3 requested and candidates A, B, C, D where B is rejected,
     * it takes A, C and D and returns 3. Because every accepted server is added to chosenServers
     * before the next check, the selector judges each candidate against the picks made so far.
     */
    private int selectLocations(int numRequested, List<FileServer> candidateServers,
            List<FileServer> chosenServers, FaultToleranceSelector selector, boolean checkDare) {
        int numRemaining = numRequested;
        Iterator<FileServer> iter = candidateServers.iterator();

        // Stops as soon as enough servers are taken or the candidates run out. Unvisited
        // candidates stay in the list.
        while (numRemaining > 0 && iter.hasNext()) {
            FileServer nextCandidate = iter.next();
            if (selector.canSelect(nextCandidate, chosenServers, checkDare)) {
                // Removed through the iterator so the list can be changed safely during iteration,
                // and so a server cannot be chosen twice across successive selector passes.
                iter.remove();
                chosenServers.add(nextCandidate);
                numRemaining--;
            }
        }

        // Returns the count actually chosen, which can be anywhere from 0 to numRequested.
        return numRequested - numRemaining;
    }

    /**
     * This policy does not support generic replica selection. Callers must go through
     * selectReplicaForRerepl, selectMasterLocation or allocContainerGroup instead.
     */
    @Override
    public void selectFileServers(VolumeProperties volProps, String volTopology,
            boolean honorTopology, boolean honorLabel, int numReplicas, List<Common.Server> servers,
            List<Common.Server> chosenServers, List<Common.Server> excludeServers,
            ContainerPlacementStatus status, boolean checkDare, ContainerType cntrType)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * With rack reliability on, the per-rack cap equals the parity column count. For example, a 4
     * data plus 2 parity layout allows at most 2 containers of a group per rack, so the loss of a
     * whole rack removes no more columns than parity can rebuild. Returning 0 means no cap and
     * enables the node-reliable fallbacks.
     */
    private int getMaxNumContainersPerRack(VolumeProperties volProps) {
        if (volProps.getHonorRackReliability()) {
            return volProps.getNumECParityColumns();
        }
        return 0;
    }

    /**
     * Picks a single new location for an existing container. The already chosen servers are passed
     * on as exclusions, no storage pools are excluded, and the fullness bounds and balancer
     * context narrow the search. The allowSameRack, allowSameNode and srcServer parameters are not
     * consulted here.
     */
    @Override
    public Server selectReplicaForRerepl(int cid, int containerSize, VolumeProperties volProps,
            String volTopology, boolean honorTopology, boolean honorLabel, DiskFullness minLevel,
            DiskFullness maxLevel, BalancerContext balancerContext, List<Server> chosenServers,
            List<Server> excludeServers, ContainerPlacementStatus status,
            boolean allowSameRack, boolean allowSameNode, Server srcServer) {

        if (loadTracker.isNotInitialized()) {
            logger.error("unable to select master...load tracker is not yet initialized");
            return null;
        }

        // Falls back to the volume's restricted topology when the caller gives none.
        if (volTopology == null) {
            volTopology = volProps.getTopology().getTopologyRestricted();
        }

        // The volume's root container is labeled as a namespace container and every other cid as a
        // data container. The storage label is looked up by that type.
        ContainerType cntrType = volProps.getRootContainerId() == cid
                ? ContainerType.NameSpaceContainer : ContainerType.DataContainer;
        int volumeLabel = StorageLabelManager.getInstance().getLabelId(volProps, cntrType);

        // A nonzero cap also makes the deeper overloads fetch this container's group layout per
        // rack, so the selector can enforce the cap.
        int maxNumContainersPerRack = getMaxNumContainersPerRack(volProps);
        return selectMasterLocation(cid, containerSize, volTopology, honorTopology,
                volumeLabel, honorLabel, balancerContext, minLevel, maxLevel, chosenServers,
                null, maxNumContainersPerRack);
    }

    /**
     * Not supported for erasure-coded placement. Master selection goes through
     * selectMasterLocation instead.
     */
    @Override
    public Server selectMasterServer(VolumeProperties volProps, String volumeTopology,
            ContainerType cntrType, boolean honorTopology, boolean honorLabel,
            List<Server> preferredServers, List<Server> preferExcludeServers,
            ContainerPlacementStatus status, boolean checkDare)
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }

    /**
     * Entry point for placing one container without a balancer. It searches every load level,
     * because the null fullness bounds widen the range to all of them, and it honors the given
     * server and storage-pool exclusions.
     */
    public Server selectMasterLocation(int cid, int containerSize, VolumeProperties volProps,
            boolean honorTopology, boolean honorLabel, List<Server> excludeServers,
            List<String> excludeSps) {
        if (loadTracker.isNotInitialized()) {
            logger.error("unable to select master...load tracker is not yet initialized");
            return null;
        }

        // Always uses the volume's restricted topology, unlike the re-replication path, which
        // accepts one from the caller.
        String volTopology = volProps.getTopology().getTopologyRestricted();

        ContainerType cntrType = volProps.getRootContainerId() == cid
                ? ContainerType.NameSpaceContainer : ContainerType.DataContainer;
        int volumeLabel = StorageLabelManager.getInstance().getLabelId(volProps, cntrType);

        int maxNumContainersPerRack = getMaxNumContainersPerRack(volProps);
        // The three nulls are the balancer context and the minimum and maximum fullness levels,
        // which makes the level range run from 0 to the tracker's level count.
        return selectMasterLocation(cid, containerSize, volTopology, honorTopology,
                volumeLabel, honorLabel, null, null, null,
                excludeServers, excludeSps, maxNumContainersPerRack);
    }

    /**
     * Runs the topology walk. Each step tries the current topology with labels enforced and, only
     * if the caller allows it, again with labels ignored. When topology need not be honored, it
     * moves to the parent path and repeats through "/". Each inner call passes honorTopology as
     * true, so a step searches only the current subtree.
     */
    private Server selectMasterLocation(int cid, int containerSize, String volTopology,
            boolean honorTopology, int volumeLabel, boolean honorLabel,
            BalancerContext balancerContext, DiskFullness minLevel, DiskFullness maxLevel,
            List<Server> excludeServers, List<String> excludeSps, int maxNumContainersPerRack) {

        // Caches eligible storage pools per level across all topology steps and label retries, so
        // each level's pool list is built once per call.
        Map<Integer, List<StoragePool>> spMap = new HashMap<>();
        // First try at the same level of the topology.
        // Then walk up one level at a time.
        synchronized (loadTracker) {
            // A null bound widens the range to the first level. Otherwise it uses the fullness id,
            // and the end is exclusive, so minLevel id 1 and maxLevel id 2 scan levels 1 and 2.
            int startLevel = (minLevel == null) ? 0 : minLevel.id();
            int endLevel = (maxLevel == null) ? loadTracker.getNumLevels() : (maxLevel.id() + 1);
            String prevTopology = null;
            String currentTopology = volTopology;
            // With honorTopology true, the loop condition is false after one pass, so only the
            // volume topology is searched.
            do {
                // Held under the loadTracker monitor so that reading pools and then recording
                // in-transit containers and requeueing a pool happen together relative to other
                // code synchronizing on the tracker.
                Server server = selectMasterLocation(cid, containerSize, currentTopology, true, volumeLabel,
                        true, startLevel, endLevel, spMap, excludeServers, excludeSps,
                        balancerContext, maxNumContainersPerRack);

                if (server != null) {
                    return server;
                }

                // Retries the same topology without the label requirement only when the caller
                // does not insist on labels.
                if (!honorLabel) {
                    server = selectMasterLocation(cid, containerSize, currentTopology, true, volumeLabel,
                            false, startLevel, endLevel, spMap, excludeServers, excludeSps,
                            balancerContext, maxNumContainersPerRack);
                    if (server != null) {
                        return server;
                    }
                }

                // The loop ends after the step whose topology was "/", so the root is the last
                // path tried.
                prevTopology = currentTopology;
                currentTopology = Topology.getParent(currentTopology);
            } while (!honorTopology && !"/".equals(prevTopology));
            return null;
        }
    }

    /**
     * Tries the rack-reliable selector over all levels, then the node-reliable one. For example,
     * if no pool passes the rack rule but one passes the node rule, the node pass returns that
     * pool's server.
     */
    private Server selectMasterLocation(int cid, int containerSize, String volTopology, boolean honorTopology,
            int volumeLabel, boolean honorLabel, int startLevel, int endLevel,
            Map<Integer, List<StoragePool>> spMap, List<Server> excludeServers,
            List<String> excludeSps, BalancerContext balancerContext, int maxNumContainersPerRack) {
        Server server = selectMasterLocation(cid, containerSize, volTopology, honorTopology,
                volumeLabel, honorLabel, startLevel, endLevel, spMap, excludeServers, excludeSps,
                balancerContext, RackReliableSelector.getInstance(), maxNumContainersPerRack);
        if (server != null) {
            return server;
        }

        // A rack cap forbids the node-level fallback, because a node-reliable pick could put more
        // of the group in one rack than the cap permits.
        if (maxNumContainersPerRack > 0) {
            return null;
        }
        return selectMasterLocation(cid, containerSize, volTopology, honorTopology,
                volumeLabel, honorLabel, startLevel, endLevel, spMap, excludeServers, excludeSps,
                balancerContext, NodeReliableSelector.getInstance(), maxNumContainersPerRack);
    }

    /**
     * Scans levels in ascending order and returns the first server a level yields, so a lower
     * level is preferred whenever it has a usable pool.
     */
    private Server selectMasterLocation(int cid, int containerSize, String volTopology, boolean honorTopology,
            int volumeLabel, boolean honorLabel, int startLevel, int endLevel,
            Map<Integer, List<StoragePool>> spMap, List<Server> excludeServers,
            List<String> excludeSps, BalancerContext balancerContext,
            FaultToleranceSelector selector, int maxNumContainersPerRack) {
        HashMap<String, List<Integer>> containersPerRack = null;
        // Per-rack group membership is needed only when a cap must be enforced. The container's
        // volume and group id are read from the active containers map.
        if (maxNumContainersPerRack > 0) {
            CLDBProto.ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cid);
            ContainerGroupManager cgManager = ContainerGroupManager.getInstance();
            containersPerRack = cgManager.getContainersPerRack(cInfo.getVolumeId(),
                    cInfo.getEcCgId(), cid);
        }
        for (int level = startLevel; level < endLevel; level++) {
            // Reuses the pool list built for this level earlier in the same search, whether under
            // another selector, topology step or label setting.
            List<StoragePool> eligibleSps = spMap.get(level);
            if (eligibleSps == null) {
                eligibleSps = getEligibleStoragePools(containerSize, level, excludeSps);
                spMap.put(level, eligibleSps);
            }
            logger.debug("trying to select master location for container {}... level {} selector: {}",
                    cid, level, selector.getClass().getSimpleName());

            // The containersPerRack map is null when there is no cap.
            Server server = selectReplicaFromLevel(eligibleSps, cid, containerSize,
                    volTopology, honorTopology, volumeLabel, honorLabel,
                    excludeServers, selector, balancerContext, maxNumContainersPerRack, containersPerRack);

            // A non-null result carries the chosen storage pool id, set by selectReplicaFromLevel.
            if (server != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug("selected spId: {} on Server: {} as the location for new master for container: {}",
                            server.getChosenSp(), Util.printOneIpAddress(server), cid);
                }
                return server;
            }
        }

        return null;
    }

    /**
     * Builds a space-separated list of pool ids after the optional heading.
     */
    private String printSpList(List<StoragePool> spList, String heading) {
        StringBuilder strBuilder = new StringBuilder();
        if (heading != null) {
            strBuilder.append(heading);
        }

        for (StoragePool sp : spList) {
            strBuilder.append(sp.getSpId() + " ");
        }

        return strBuilder.toString();
    }

    /**
     * Walks the level's eligible pools in order and returns the first that passes every check.
     * Before returning, it records the container as in transit on both the pool and its server and
     * requeues the pool with the load tracker. The returned Server is a copy of the file server's
     * record, with the server id and chosen pool id set.
     */
    private Server selectReplicaFromLevel(List<StoragePool> eligibleSps, int cid,
            int containerSize, String volTopology, boolean honorTopology, int volumeLabel,
            boolean honorLabel, List<Server> excludeServers, FaultToleranceSelector selector,
            BalancerContext balancerContext, int maxNumContainersPerRack,
            HashMap<String, List<Integer>> containersPerRack) {
        // DARE compatibility is checked for every container except the kvstore container.
        boolean checkDare = (cid != conf.getKvStoreCID());

        // Each pool maps to its file server through the topology, and pools whose server is
        // unknown are skipped.
        for (StoragePool sp : eligibleSps) {
            FileServer fs = topology.getFileServerFromId(sp.getFileServerId());
            if (fs == null) {
                logger.debug("[select master] cannot select sp {}...missing FileServer object for fsId: {}",
                        sp.getSpId(), sp.getFileServerId());
                continue;
            }

            // Skips servers that the topology reports as lacking DARE-capable pools.
            if (checkDare && !topology.isFsDareCompatible(fs)) {
                logger.info("Chosen FileServer {} does not have DARE-supporting SPs. "
                        + "Ignoring server {}:{}", fs.getHostName(), fs.getHostPort());
                continue;
            }

            // Filters out pools outside the requested topology. Pool labels are checked only when
            // label-based storage is on and labels are honored.
            if ((honorTopology && !topology.isServerPartOfTopology(fs, volTopology))
                || (conf.isLabelBasedStorageEnabled() && honorLabel && !sp.hasLabel(volumeLabel))) {
                continue;
            }

            // Without a Common.Server record there is nothing to build the result from, so the
            // pool is skipped.
            Server candidateServer = fs.getServer();
            if (candidateServer == null) {
                logger.debug("[select master] cannot select sp {}...missing Common.Server object for fsId: {}",
                        sp.getSpId(), sp.getFileServerId());
                continue;
            }

            // The placeholder name is used only in the debug line.
            String hostname = fs.getHostName() != null ? fs.getHostName() : "NONAME";
            logger.debug("SRL: cid: {}, candidateSp: {} candidateFsId: {}"
                + " candidateServerId: {}, hostname: {}, topo: {}",
                cid, sp.getSpId(), fs.getFileServerId(), candidateServer.getServerId(),
                hostname, volTopology);
            // The selector applies its fault-tolerance rule, the exclusion list and, when a cap is
            // set, the per-rack container counts.
            if (!selector.canSelect(fs, sp.getSpId(), excludeServers, checkDare,
                    maxNumContainersPerRack, containersPerRack)) {
                continue;
            }
            logger.debug("GEC: SRL: found candidate for cid: {}, candidate fs: {}, hostname: {},",
                    cid, fs.getFileServerId(), fs.getHostName());

            // Because && binds tighter than ||, the pool is taken when skew prevention is off and
            // the context is not a volume balancer, or when the pool is not overweight for this
            // container. With a null context, isSpOverweight is false, so the pool is taken.
            if (!conf.preventVolumeSkewByDbal()
                    && !(balancerContext instanceof VolumeBalancerContext)
                    || !isSpOverweight(balancerContext, cid, sp.getSpId(), containerSize)) {
                // Records the pending container on the pool and the server so that later choices,
                // and the in-transit limit in getEligibleStoragePools, see it before the move
                // completes.
                sp.addInTransitContainer(cid, containerSize);
                fs.addInTransitContainer(cid, containerSize);

                // Lets the load tracker reposition the pool now that its pending load has changed.
                loadTracker.requeueStoragePool(sp);

                // Protobuf messages are immutable, so a new Server is built from the candidate
                // with this file server's id and the chosen pool id.
                return Server.newBuilder(candidateServer).setServerId(fs.getFileServerId())
                        .setChosenSp(sp.getSpId()).build();
            } else {
                logger.debug("Moving container {} to SP {} will cause volume skew...skipping SP",
                        cid, sp.getSpId());
            }
        }

        return null;
    }

    // Only a balancer context can report an SP as overweight.
    private boolean isSpOverweight(BalancerContext balancerContext, int cid, String spId,
            int containerSize) {
        return balancerContext != null && balancerContext.isSpOverweight(cid, spId, containerSize);
    }

    /**
     * Returns the pools at one load level that are not excluded, belong to a known, active server
     * with a valid heartbeat, have a valid heartbeat themselves, have at least containerSize MB
     * free, and are within the in-transit limit.
     */
    private List<StoragePool> getEligibleStoragePools(int containerSize, int currentLevel,
            List<String> excludeSps) {
        List<StoragePool> eligibleSps = new ArrayList<StoragePool>();
        // A value of zero or less disables the in-transit limit. Otherwise a pool is kept while
        // its count is at most the limit, so with a limit of 4, a pool with 4 pending is kept and
        // one with 5 is skipped.
        int maxInTransitContainers = conf.getMaxInTransitContainersPerSp();

        List<StoragePool> currentLevelSps = loadTracker.getStoragePools(currentLevel);
        printSpList(currentLevelSps, "All SPs in level " + currentLevel);

        for (StoragePool sp : currentLevelSps) {
            // Matches pools by their pool id string.
            if (excludeSps != null && excludeSps.contains(sp.getSpId())) {
                continue;
            }

            FileServer fs = topology.getFileServerFromId(sp.getFileServerId());
            if (fs == null) {
                continue;
            }

            Server server = fs.getServer();
            // Each condition rejects the pool on its own. freeMB is compared directly with
            // containerSize, in the same units.
            if (server == null || !fs.isActive() || fs.lastHeartBeatInvalid() ||
                sp.lastHeartBeatInvalid() || sp.freeMB() < containerSize ||
                (maxInTransitContainers > 0 &&
                 sp.getInTransitContainersCount() > maxInTransitContainers)) {
                continue;
            }

            eligibleSps.add(sp);
        }

        printSpList(eligibleSps, "Eligible SPs in level " + currentLevel);

        return eligibleSps;
    }

    /**
     * Creates one erasure-coded container group of data plus parity containers, for example 4 plus
     * 2 gives 6, all within the volume's restricted topology. It returns the containers with the
     * group id and master gateway info set, or null after filling retStatus.
     */
    public List<CLDBProto.ContainerInfo> allocContainerGroup(VolumeProperties volProps,
            FSVolumeProperties fsVolProps, CredentialsMsg creds, Status retStatus) {
        // One container is created per data or parity column.
        int numContainersToAllocate = volProps.getNumECDataColumns()
                + volProps.getNumECParityColumns();
        List<CLDBProto.ContainerInfo> cgContainersInfo = new ArrayList<>();
        RoundRobinNodeList clusterNodes = allocLists.getNodeList(RRListType.Default.id());

        getMaxNumContainersPerRack(volProps);
        String currentTopology = volProps.getTopology().getTopologyRestricted();
        // The default round-robin node list is locked for the whole allocation, so the node order
        // read here and the final moveToTail are not interleaved with other holders of that lock.
        synchronized (clusterNodes) {
            List<FileServer> unmodifiableClusterNodes = clusterNodes.getUnmodifiableList();
            try {
                List<CLDBProto.ContainerInfo> newContainersInfo;
                // A null exclude topology means no subtree is excluded. A null result, which
                // happens on a capped shortfall, adds nothing and leaves the count positive, so it
                // ends in the ENOSPC branch below.
                newContainersInfo = allocInTopology(numContainersToAllocate, volProps,
                        fsVolProps, creds, unmodifiableClusterNodes, currentTopology, null);

                // The returned list may hold fewer containers than needed. The remaining count
                // decides success.
                if (newContainersInfo != null) {
                    cgContainersInfo.addAll(newContainersInfo);
                    numContainersToAllocate -= newContainersInfo.size();
                    logger.info("Allocated {} containers in topology {}",
                            getCidList(newContainersInfo), currentTopology);
                }
            } catch (Exception e) {
                // If allocInTopology throws, nothing has been added to cgContainersInfo yet, so
                // cleanup only sets the status. A failed cid persist takes this path.
                logger.warn("Allocation of container group with exception", e);
                cleanupAllocatedContainersInfo(volProps.getVolumeName(), cgContainersInfo,
                        1003, e.getMessage(), retStatus);
                return null;
            }

            // Any shortfall fails the whole group with ENOSPC. The containers already created are
            // dropped from the verification cache but remain allocated on their servers.
            if (numContainersToAllocate > 0) {
                logger.info("Allocation of container group failed for lack of enough locations,"
                        + " volId: {}", volProps.getVolumeId());
                cleanupAllocatedContainersInfo(volProps.getVolumeName(), cgContainersInfo,
                        Errno.ENOSPC, Errno.toString(Errno.ENOSPC), retStatus);
                return null;
            }

            // Sends the servers that received masters to the tail of the round-robin list, so the
            // next group starts from other nodes.
            clusterNodes.moveToTail(getFileServerLocations(cgContainersInfo));
        }

        // Run outside the lock, since they only rewrite the returned list.
        addContainerGroupId(cgContainersInfo);
        addMastGwInfo(cgContainersInfo);
        return cgContainersInfo;
    }

    /**
     * Collects the container ids for logging.
     */
    private List<Integer> getCidList(List<CLDBProto.ContainerInfo> newContainersInfo) {
        return newContainersInfo.stream()
                .map(cInfo -> cInfo.getContainerId())
                .collect(Collectors.toList());
    }

    /**
     * Logs the failure, sets the errno and message on retStatus when one is given, and removes
     * every listed container id from the verification cache.
     */
    private void cleanupAllocatedContainersInfo(String volumeName,
            List<CLDBProto.ContainerInfo> cgContainersInfo, int errno, String errorMsg,
            Status retStatus) {
        logger.warn("Unable to select locations for a new CG for volume {} error: {}",
                volumeName, errorMsg);
        // A null retStatus skips only the status update. Cache removal still happens.
        if (retStatus != null) {
            retStatus.setErrno(errno);
            retStatus.setErrorMsg(errorMsg);
        }

        for (CLDBProto.ContainerInfo cInfo : cgContainersInfo) {
            verificationCache.remove(cInfo.getContainerId());
        }
    }

    /**
     * Keeps servers with a Server record that are active, have a valid heartbeat, have storage
     * capacity and are not blacklisted for creates under this label. Integer.MAX_VALUE as labelId
     * skips only the label membership test.
     */
    private List<FileServer> getValidServers(List<FileServer> fileServers, int labelId) {
        List<FileServer> validServers = new ArrayList<>(fileServers.size());

        for (FileServer fs : fileServers) {
            Server server = fs.getServer();
            // The blacklist check is passed the label even when it is MAX_VALUE.
            if (server == null || !fs.isActive() || fs.lastHeartBeatInvalid()
                    || (labelId != Integer.MAX_VALUE && !fs.hasLabel(labelId))
                    || !fs.hasStorageCapacity() || fs.isBlackListedForCreates(labelId)) {
                continue;
            }

            validServers.add(fs);
        }

        return validServers;
    }

    /**
     * Allocates in rounds until enough containers exist or candidates run out. With a rack cap,
     * any shortfall in selection returns null so the caller can try elsewhere, and any failed
     * create ends the allocation with the containers created so far. Without one, failed
     * containers are retried on remaining candidates in later rounds. A round choosing no server
     * ends the allocation with the containers created so far.
     */
    private List<CLDBProto.ContainerInfo> allocInTopology(int numContainers, VolumeProperties volProps,
            FSVolumeProperties fsVolProps, CredentialsMsg creds, List<FileServer> clusterNodes,
            String currentTopology, String excludeTopology) throws Exception {

        // A nonzero cap turns on the strict behavior described above.
        int maxNumContainersPerRack = getMaxNumContainersPerRack(volProps);
        // Narrows the round-robin list to servers under the current topology and outside the
        // excluded one, keeping the list order.
        List<FileServer> topologyNodes = getNodesInTopology(clusterNodes, currentTopology, excludeTopology);
        // This list is private to the call and shrinks as servers are chosen or removed.
        List<FileServer> candidateLocations = getValidServers(topologyNodes, volProps.getLabelId());
        List<CLDBProto.ContainerInfo> totalContainersInfo = new ArrayList<>();
        List<FileServer> failedLocations = new ArrayList<>();

        // Without a cap, containers that fail to create leave numContainers unreduced, so the next
        // round asks for them again on the remaining candidates.
        while (numContainers > 0 && candidateLocations.size() > 0) {
            logger.info("Trying to allocate {} masters/containers in topology: {} "
                    + "candidateLocations: {}, volId: {}",
                    numContainers, currentTopology, getFsIds(candidateLocations),
                    volProps.getVolumeId());
            // Holds only this round's failures.
            failedLocations.clear();
            // chosenServers contains the list of servers obtained from available candidateLocations
            List<FileServer> chosenServers = selectMasterLocations(numContainers,
                    maxNumContainersPerRack, candidateLocations, false);
            // A round that chooses nothing returns what exists so far, possibly an empty list, and
            // never null at this point.
            if (chosenServers == null || chosenServers.size() == 0) {
                return totalContainersInfo;
            }

            // With a cap, a group that cannot be fully placed in one round is abandoned with null.
            // The caller reads null as no containers from this topology.
            if ((maxNumContainersPerRack > 0) && chosenServers.size() != numContainers) {
                    logger.info("Able to find only {}/{} masters/containers in topology: {} "
                            + "candidateLocations: {}, chosenServers: {}, volId: {}, will try other topology",
                            chosenServers.size(), numContainers, currentTopology,
                            getFsIds(candidateLocations), getFsIds(chosenServers),
                            volProps.getVolumeId());
                return null;
            }

            // Besides the chosen servers, which the selectors already removed, this drops every
            // candidate sharing a PliId with a chosen server, so later rounds avoid those too.
            candidateLocations = removeLocations(candidateLocations, chosenServers);

            // A null retStatus means a missing cid list only yields null here, and the loop just
            // continues.
            List<CLDBProto.ContainerInfo> allocatedContainers = createContainersOnChosenServers(
                    volProps, fsVolProps, creds, chosenServers, failedLocations, null);
            // Only created containers count toward the requirement. Failed creates are recorded in
            // failedLocations.
            if (allocatedContainers != null) {
                totalContainersInfo.addAll(allocatedContainers);
                numContainers -= allocatedContainers.size();
            }

            // The failed servers have already been removed from candidateLocations, so a retry
            // never reuses them.
            if (failedLocations.size() > 0) {
                logger.info("[CG creation] Container creation failed on fileservers {} "
                        + "in topology {}", getFsIds(failedLocations), currentTopology);
                // For GEO-EC the failed containers are not reallocated on other nodes,
                // so the whole CG allocation fails.
                if (maxNumContainersPerRack > 0) {
                    // Returning the partial list leaves numContainers positive in the caller,
                    // which fails the group.
                    logger.info("[CG creation] skipping allocation of failed containers "
                            + "on other nodes for GEO-EC, volId: {} ", volProps.getVolumeId());
                    return totalContainersInfo;
                }
            }
        }

        // Reached when the requirement is met or candidates run out, so the list may be short.
        return totalContainersInfo;
    }

    /**
     * Collects file server ids for log messages.
     */
    private List<Long> getFsIds(List<FileServer> fsList) {
        return fsList.stream()
                .map(fs -> fs.getFileServerId())
                .collect(Collectors.toList());
    }

    /**
     * Maps each created container's master server id back to its FileServer, in container order,
     * for the round-robin reordering.
     */
    private List<FileServer> getFileServerLocations(List<CLDBProto.ContainerInfo> allocatedContainers) {
        List<FileServer> allocatedLocations = new ArrayList<>(allocatedContainers.size());
        for (CLDBProto.ContainerInfo cInfo : allocatedContainers) {
            allocatedLocations.add(topology.getFileServerFromId(cInfo.getMServer().getServerId()));
        }

        return allocatedLocations;
    }

    /**
     * Removes in place every candidate whose PliId matches an excluded server, and returns the
     * same list. If either argument is null it returns null without changing anything.
     */
    private List<FileServer> removeLocations(List<FileServer> candidateLocations,
            List<FileServer> excludeLocations) {
        if ((candidateLocations == null) || (excludeLocations == null)) {
            return null;
        }

        // A set of the excluded PliIds makes each candidate check a single lookup.
        Set<Long> excludePliIds = new HashSet<>();
        for (FileServer excludeLocation : excludeLocations) {
            excludePliIds.add(excludeLocation.getPliId());
        }

        Iterator<FileServer> iter = candidateLocations.iterator();
        while (iter.hasNext()) {
            FileServer candidateFs = iter.next();
            if (excludePliIds.contains(candidateFs.getPliId())) {
                iter.remove();
            }
        }

        return candidateLocations;
    }

    /**
     * Allocates one cid per chosen server and creates each container with that server as its only
     * replica. It returns the infos of the containers created and adds the servers of failed
     * creates to failedLocations. Entry i of the cid list, the server list and cgMasters all refer
     * to the same container.
     */
    private List<CLDBProto.ContainerInfo> createContainersOnChosenServers(VolumeProperties volProps,
            FSVolumeProperties fsVolProps, CredentialsMsg creds, List<FileServer> cgMasters,
            List<FileServer> failedLocations, Status retStatus) throws Exception {
        // cgMasters is non-empty here because allocInTopology returns before calling this when no
        // server was chosen, and generateCids needs at least one container.
        int numAllocated = cgMasters.size();
        long[] cidList = generateCids(numAllocated);
        if (cidList == null) {
            if (retStatus != null) {
                retStatus.setErrno(1003);
            }
            return null;
        }

        // The work-unit reset below must run before the bulk create, so no stale queued command
        // for a reused cid reaches a new container.
        List<List<Server>> selectedServers = buildServersList(cgMasters);
        // Remove the containers from the worklist since this is a fresh allocation
        clearContainerCommands(cidList, cgMasters);
        // Filled by the bulk create with the info of each container that was created.
        List<ContainerInfo> newContainersInfo = new ArrayList<>(numAllocated);
        // Created as data containers of the volume, with the volume and fileserver properties and
        // the caller's credentials.
        List<ContainerErrorInfo> failedCreates = ContainerAllocator.getInstance()
                .bulkContainerCreateOnServers(cidList, null, volProps.getVolumeId(),
                        selectedServers, fsVolProps, volProps, creds, newContainersInfo,
                        ContainerType.DataContainer);
        // Failures both mark servers for retry exclusion and can blacklist their label.
        if ((failedCreates != null) && (failedCreates.size() > 0)) {
            failedLocations.addAll(populateFailedLocations(failedCreates));
            // Blacklisting affects later calls through getValidServers.
            updateBlacklistedServers(failedCreates, volProps.getLabelId());
        }
        return newContainersInfo;
    }

    /**
     * Each failed create is mapped to its FileServer through the server id in the error.
     */
    private List<FileServer> populateFailedLocations(List<ContainerErrorInfo> failedCreates) {
        return failedCreates.stream()
                .map(c -> topology.getFileServerFromId(c.getServerIp().getServerId()))
                .collect(Collectors.toList());
    }

    /**
     * A server is kept when its location lies in the subtree of currentTopology and not in that of
     * excludeTopology.
     */
    List<FileServer> getNodesInTopology(List<FileServer> clusterNodes, String currentTopology,
            String excludeTopology) {
        List<FileServer> topologyNodes = new ArrayList<>();
        for (FileServer fs : clusterNodes) {
            String fsTopology = fs.getLocation();
            // Order follows clusterNodes, which preserves the round-robin order for selection.
            if (Topology.isSubTreeOf(fsTopology, currentTopology)
                    && !Topology.isSubTreeOf(fsTopology, excludeTopology)) {
                topologyNodes.add(fs);
            }
        }

        return topologyNodes;
    }

    /**
     * The group id is the first container's id, and every container, including the first, is
     * stamped with it. An empty or null list is left unchanged.
     */
    private void addContainerGroupId(List<CLDBProto.ContainerInfo> containersInfo) {
        if ((containersInfo == null) || containersInfo.isEmpty()) {
            return;
        }

        int cgId = containersInfo.get(0).getContainerId();
        for (int i = 0; i < containersInfo.size(); i++) {
            // Rebuilt and replaced in the list because protobuf messages are immutable.
            CLDBProto.ContainerInfo cInfo = CLDBProto.ContainerInfo.newBuilder(containersInfo.get(i))
                    .setEcCgId(cgId).build();
            containersInfo.set(i, cInfo);
        }
    }

    /**
     * Replaces each entry with the info the CLDB server returns after adding master gateway data,
     * in place and in order.
     */
    private void addMastGwInfo(List<CLDBProto.ContainerInfo> containersInfo) {
        if ((containersInfo == null) || containersInfo.isEmpty()) {
            return;
        }

        for (int i = 0; i < containersInfo.size(); i++) {
            CLDBProto.ContainerInfo cInfo = cldbServer.addMastGwInfo(containersInfo.get(i));
            containersInfo.set(i, cInfo);
        }
    }

    /**
     * Active only when the configuration enables blacklisting for full erasure-coded labels.
     */
    private void updateBlacklistedServers(List<ContainerErrorInfo> failedCreates, int labelId) {
        // When disabled, no-space failures do not affect later server filtering.
        if (!conf.blacklistServersForEmptyEcLabels()) {
            return;
        }

        // Only no-space errors lead to blacklisting. Other failures only exclude the server for
        // the current allocation.
        for (ContainerErrorInfo errorInfo : failedCreates) {
            // Status of No space on device
            if (errorInfo.getStatus() == Errno.ENOSPC) {
                // The server id in the error locates the FileServer.
                Server server = errorInfo.getServerIp();
                FileServer fs = topology.getFileServerFromId(server.getServerId());
                // A server that reports general capacity but failed with no space is blacklisted
                // for this label alone, so getValidServers skips it for creates with the same
                // label.
                if (fs != null && fs.hasStorageCapacity()) {
                    fs.blackListLabel(labelId);
                }
            }
        }
    }

    /**
     * Resets queued work for each new cid on the storage pools of its assigned master. The cid is
     * narrowed to its lower 32 bits to match the queue's int ids.
     */
    private void clearContainerCommands(long[] cidList, List<FileServer> masterLocations) {
        for (int i = 0; i < masterLocations.size(); i++) {
            cntrCmdsQueue.resetFileServerContainerWorkUnits(
                    masterLocations.get(i).getStoragePools(),
                    Util.getLowerIntFromLong(cidList[i]));
        }
    }

    /**
     * Produces a one-element server list per master, since each erasure-coded container here has a
     * single replica. Each entry copies the server record with its topology set to the file
     * server's location.
     */
    private List<List<Server>> buildServersList(List<FileServer> masterLocations) {
        List<List<Server>> servers = new ArrayList<>();
        for (FileServer fs : masterLocations) {
            Server server = Server.newBuilder(fs.getServer())
                    .setEpoch(3)
                    .setTopology(fs.getLocation())
                    .build();
            // Arrays.asList gives a fixed-size list, so these inner lists cannot be added to.
            servers.add(Arrays.asList(server));
        }

        return servers;
    }

    /**
     * Allocates numContainers consecutive ids from the read-write allocator and persists the last
     * one. numContainers must be at least 1, since the last index is read directly.
     */
    private long[] generateCids(int numContainers) throws Exception {
        long[] cidList = new long[numContainers];
        for (int i = 0; i < numContainers; i++) {
            // Each id is taken separately. If a later step throws, ids already taken are not
            // returned to the allocator.
            cidList[i] = rwCidAllocator.allocateId();
        }
        // One persist per batch, covering the whole batch through its last id.
        persistGeneratedCidInfo(cidList[numContainers-1]);
        return cidList;
    }

    /**
     * Throws on a nonzero status so the group allocation fails through allocContainerGroup's catch
     * instead of creating containers with an unrecorded high-water mark.
     */
    private void persistGeneratedCidInfo(long cid) throws Exception {
        // When cid reuse is in effect, nothing is persisted here.
        if (!conf.isCidReuseInEffect()) {
            // Persist the highest allocated cid.
            int status = tableStore.persistMaxCreatedRWCid(Util.getLowerIntFromLong(cid));
            // Any nonzero store status counts as failure.
            if (status != 0) {
                throw new Exception("Unable to persist cid allocator info in KvStore");
            }
        }
    }
}
