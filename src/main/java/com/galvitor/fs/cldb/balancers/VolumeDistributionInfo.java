/*
 * Builds a per-volume snapshot of how a volume's data-container replicas are spread over storage
 * pools, and uses it to move replicas off pools that hold more than their share. build walks the
 * volume's containers once, summing the replicated volume size into volumeSize and per-pool usage
 * into spMap. The topology's usable capacity is computed on first need and then kept. balance
 * visits pools in reverse-sorted order, and balanceStoragePool asks the replicas manager to move
 * containers while holding the shared balancer lock, updating the snapshot and the move tracker
 * after each move. isSpOverweight, isSpUnderweight and addContainerSize let callers query and
 * adjust the same snapshot.
 */
package com.galvitor.fs.cldb.balancers;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.ContainerReplicasManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.TopoGraph;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Instances are not refreshed from the cluster after build; their sizes change only through build,
 * balanceStoragePool and addContainerSize.
 */
public class VolumeDistributionInfo {
    private static final Logger log = LogManager.getLogger("CLDBDiskBalancerLogger");

    private static final Topology topology = Topology.getInstance();
    private static final TopoGraph topoGraph = TopoGraph.getInstance();
    private static final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();
    private static final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    private static final ContainerMoveTracker containerMoveTracker = ContainerMoveTracker.getInstance();
    /**
     * Process-wide lock from BalancerLock, held for the whole of each balanceStoragePool call.
     */
    private static final ReentrantLock balancerLock = BalancerLock.getInstance();

    private final String volumeName;
    private final int volumeId;
    private final int replFactor;
    private final String volumeTopology;
    private final int labelId;
    /**
     * Total MB of the volume across all replicas: each counted container adds replFactor times its
     * size, e.g. 3 x 100 MB = 300.
     */
    private long volumeSize;
    /**
     * Boxed so that null can mean not yet computed; it is set once by getTopologyCapacity and
     * never recomputed, even when the result was 0.
     */
    private Long topologyCapacity;
    /**
     * Keyed by storage-pool id; holds the known pools that host an active replica of a container
     * seen by build.
     */
    private final Map<String, SPContainersInfo> spMap;
    /**
     * Containers counted on at least one known pool; a container with three replicas adds one
     * here.
     */
    private int numContainers;
    /**
     * Set only as a side effect of computeTopologyCapacity, so it reads 0 until the capacity has
     * been asked for.
     */
    private int numSpsInTopology;

    public VolumeDistributionInfo(String volumeName,
                                  int volumeId,
                                  String volTopology,
                                  int replFactor,
                                  int labelId) {
        this.volumeName = volumeName;
        this.volumeId = volumeId;
        this.volumeTopology = volTopology;
        this.replFactor = replFactor;
        this.labelId = labelId;
        spMap = new ConcurrentHashMap<>();
    }

    /**
     * Scans the volume's containers once, skipping name containers, containers without size info
     * and containers the move tracker shows in transit. Each remaining container adds to
     * volumeSize and to every known pool that holds one of its active replicas. Sums only
     * accumulate, so calling build twice on one instance counts everything twice.
     */
    VolumeDistributionInfo build(BalancerContext balancerCtx) {
        List<CLDBProto.ContainerInfo> volumeContainers = volumeMap.getContainerInfos(volumeId);
        if (volumeContainers == null || volumeContainers.isEmpty()) {
            return this;
        }
        for (CLDBProto.ContainerInfo cInfo : volumeContainers) {
            if (cInfo.getNameContainer()) {
                continue;
            }
            CLDBProto.ContainerSizeInfo sizeInfo = containersMap.containerSizeInfoLookup(cInfo.getContainerId());
            if (sizeInfo == null) {
                log.info("status: {} volumeId: {} containerId: {}",
                        VBalErrorCodes.MissingContainerSizeInfo, volumeId, cInfo.getContainerId());
                continue;
            }
            if (containerMoveTracker.isInTransit(cInfo.getContainerId())) {
                log.trace("Skipping container {} as it is already being moved across SPs",
                        cInfo.getContainerId());
                continue;
            }
            // Volume size grows even when no replica below maps to a known pool, so volumeSize can
            // exceed the sum over spMap.
            incrementVolumeSize(getContainerSize(sizeInfo));
            boolean counted = false;
            for (Common.Server activeReplica: cInfo.getAServersList()) {
                String spId = activeReplica.getSpInfo().getSpId();
                if (spId == null) {
                    log.info("Missing SP info for one of the active replicas of container {}",
                            cInfo.getContainerId());
                    continue;
                }
                StoragePool sp = topology.getStoragePool(spId);
                // Pools that the topology no longer knows are left out of spMap.
                if (sp == null) {
                    continue;
                }
                SPContainersInfo spInfo = spMap.get(spId);
                if (spInfo == null) {
                    spInfo = new SPContainersInfo(spId, sp.getCapacitySizeMB());
                    spMap.put(spId, spInfo);
                }
                // With classification, classifyAndAddContainer decides whether the size is
                // counted; without it, every replica's size is added directly.
                if (balancerCtx.shouldClassifyContainers()) {
                    if (spInfo.classifyAndAddContainer(sizeInfo)) {
                        counted = true;
                    }
                } else {
                    spInfo.addContainerSize(getContainerSize(sizeInfo));
                    counted = true;
                }
            }
            // Counted once per container, however many pools host it.
            if (counted) {
                numContainers++;
            }
        }
        return this;
    }

    private void incrementVolumeSize(int containerSize) {
        volumeSize += replFactor * containerSize;
    }

    /**
     * Computes the capacity on the first call and caches it; every later call, and
     * numSpsInTopology, reflect the cluster as it was at that moment.
     */
    private long getTopologyCapacity() {
        if (topologyCapacity == null) {
            topologyCapacity = computeTopologyCapacity(volumeTopology, labelId);
        }
        return topologyCapacity;
    }

    /**
     * Sums capacitySizeMB over pools on the topology's file servers whose heartbeat is still valid
     * and whose label matches the volume's. For example, pools of 500 and 700 MB with the label,
     * plus a 900 MB pool with another label, give 1200 and numSpsInTopology 2. An unknown topology
     * or a missing server set gives 0 and leaves numSpsInTopology untouched.
     */
    private long computeTopologyCapacity(String volTopology, int labelId) {
        Topology topology = Topology.getInstance();
        long capacity = 0;
        int numSps = 0;
        TopoGraph.NodeSelector nodeSelector = topoGraph.getNodeSelector(volTopology);
        if (nodeSelector == null) {
            return 0L;
        }
        Set<Long> topologyNodes = nodeSelector.getClusterFsids();
        if (topologyNodes == null) {
            return 0L;
        }
        for (Long fsId: topologyNodes) {
            FileServer fileServer = topology.getFileServerFromId(fsId);
            if (fileServer == null) {
                continue;
            }
            List<String> spList = fileServer.getStoragePools();
            if (spList == null) {
                continue;
            }
            for (String spId: spList) {
                StoragePool sp = topology.getStoragePool(spId);
                if ((sp != null) && !sp.lastHeartBeatInvalid() && (sp.getLabel() == labelId)) {
                    capacity += sp.getCapacitySizeMB();
                    numSps++;
                }
            }
        }
        numSpsInTopology = numSps;
        return capacity;
    }

    public long getVolumeSize() {
        return volumeSize;
    }

    /**
     * Debug dump; calling it triggers the topology capacity computation if that has not happened
     * yet.
     */
    void printBalancingInfo() {
        log.debug("VolumeId: {} Repl factor: {} Size: {} Topology capacity: {}", volumeId, replFactor,
                getVolumeSize(), getTopologyCapacity());
        for (SPContainersInfo spContainersInfo: spMap.values()) {
            String spId = spContainersInfo.getSpId();
            StoragePool sp = Topology.getInstance().getStoragePool(spId);
            if (sp == null) {
                log.info("Missing StoragePool structure for spId {}", spId);
                continue;
            }
            log.debug("spId: {} capacity: {} volume containers size: {}", spId, sp.getCapacitySizeMB(),
                    spContainersInfo.getContainersSize());
        }
    }

    /**
     * Builds a one-line diagnostic for one pool of this volume. The fixed error text is returned
     * when the pool is not in spMap or is no longer in the topology.
     */
    String getDistributionInfo(String spId) {
        SPContainersInfo spInfo = spMap.get(spId);
        if (spInfo == null) {
            return "Unable to fetch distribution info";
        }
        StoragePool sp = Topology.getInstance().getStoragePool(spId);
        if (sp == null) {
            return "Unable to fetch distribution info";
        }
        // getTopologyCapacity is appended before the topologyCapacity field and numSpsInTopology
        // are read, which ensures the cached field is already set; moving the desired-size append
        // above it could unbox a null.
        return new StringBuilder("[distribution info]")
                .append(" spId: " + spId)
                .append(" volId: " + volumeId)
                .append(" volumeSize: " + getVolumeSize())
                .append(" Topology capacity: " + getTopologyCapacity())
                .append(" num sps in topology: " + numSpsInTopology)
                .append(" sp capacity: " + sp.getCapacitySizeMB())
                .append(" desired size: " + spInfo.getDesiredUsage(volumeSize, topologyCapacity))
                .append(" actual size: " + spInfo.getContainersSize())
                .toString();
    }

    /**
     * Runs one balancing pass over the volume's pools in reverse of SPContainersInfo's natural
     * order. The pass ends at the first pool that is not overweight: BALANCING_COMPLETE if that is
     * the first pool, CONTINUE_BALANCING otherwise. With pools A, B and C where only A is
     * overweight, A is drained and the pass returns at B.
     */
    public VolumeBalancer.VolumeBalanceResult balance(BalancerContext context) {
        if (spMap.size() == 0) {
            return VolumeBalancer.VolumeBalanceResult.EMPTY_VOLUME;
        }
        List<SPContainersInfo> containersInfoBySp = new ArrayList<>(spMap.values());
        Collections.sort(containersInfoBySp, Collections.reverseOrder());
        // One status object is shared by every pool in the pass. It starts as NonRetriableError,
        // so a pass that places nothing and never meets a retriable condition ends in
        // STOP_BALANCING.
        ContainerPlacementStatus status = new ContainerPlacementStatus() {{ setErrorCode(ErrorCode.NonRetriableError);}};
        for (int i = 0; i < containersInfoBySp.size(); i++) {
            SPContainersInfo spInfo = containersInfoBySp.get(i);
            if (!spInfo.isSpOverweight(0, volumeSize, getTopologyCapacity())) {
                if (i == 0) {
                    log.info("status: {} volumeId: {}", "VolumeIsAlreadyBalanced", volumeId);
                    return VolumeBalancer.VolumeBalanceResult.BALANCING_COMPLETE;
                } else {
                    return VolumeBalancer.VolumeBalanceResult.CONTINUE_BALANCING;
                }
            }
            // Once the tracker's throttle is reached, the remaining pools wait for a later pass.
            if (containerMoveTracker.reachedThrottlingLimit()) {
                return VolumeBalancer.VolumeBalanceResult.CONTINUE_BALANCING;
            }
            balancerLock.lock();
            try {
                balanceStoragePool(spInfo, status, context);
            } finally {
                balancerLock.unlock();
            }
        }
        // A move anywhere in the pass, or a retriable error set by balanceStoragePool, keeps
        // balancing going.
        if ((status.getErrorCode() == ContainerPlacementStatus.ErrorCode.NonRetriableError) &&
                (status.getNumReplicasPlaced() == 0)) {
            log.debug("status: {} volumeId: {}", VBalErrorCodes.NonRetriableError, volumeId);
            return VolumeBalancer.VolumeBalanceResult.STOP_BALANCING;
        }
        return VolumeBalancer.VolumeBalanceResult.CONTINUE_BALANCING;
    }

    /**
     * Moves containers off one pool until it is no longer overweight, its transit limit is
     * reached, or the candidates run out. Lists are taken in the order getClassifiedContainers
     * returns them, and the entries within each list in random order.
     */
    private void balanceStoragePool(SPContainersInfo spInfo,
                                    ContainerPlacementStatus status,
                                    BalancerContext context) {
        String srcSpId = spInfo.getSpId();
        log.info("balancing storage pool {}", srcSpId);
        StoragePool srcSp = topology.getStoragePool(srcSpId);
        if (srcSp == null) {
            log.warn("Missing StoragePool structure for spId {}", srcSpId);
            return;
        }
        ContainerReplicasManager replicasManager = ContainerReplicasManager.getInstance();
        List<List<CLDBProto.ContainerSizeInfo>> containerLists = spInfo.getClassifiedContainers();
        for (List<CLDBProto.ContainerSizeInfo> containerList: containerLists) {
            if (containerList.isEmpty()) {
                continue;
            }
            // Shuffled in place, so the order in which candidates are tried varies between passes.
            Collections.shuffle(containerList);
            for (CLDBProto.ContainerSizeInfo candidateSizeInfo : containerList) {
                // Checked before every candidate because each successful move below lowers this
                // pool's used size.
                if (!spInfo.isSpOverweight(0, volumeSize, getTopologyCapacity())) {
                    return;
                }
                // RetriableError keeps balance from returning STOP_BALANCING, even when nothing
                // was placed.
                if (containerMoveTracker.reachedTransitLimit(srcSp)) {
                    status.setErrorCode(ContainerPlacementStatus.ErrorCode.RetriableError);
                    return;
                }
                int cid = candidateSizeInfo.getContainerId();
                int containerSize = getContainerSize(candidateSizeInfo);
                // Only the source pool is fixed; the null arguments leave the choice of
                // destination to the replicas manager. A non-null result holds the destination in
                // slot 0 and the source in slot 1.
                Common.Server[] servers = replicasManager.moveContainer(cid,
                        containerSize, srcSpId, null, null, null, status, context);
                if (servers != null && servers[0] != null) {
                    Common.Server destServer = servers[0];
                    Common.Server srcServer = servers[1];
                    containerMoveTracker.setTransitState(cid, containerSize, srcSpId,
                            srcSp.getFileServerId(), destServer.getSpInfo().getSpId(),
                            destServer.getServerId(), srcServer.getServerId());
                    logContainerMoveMsg(cid, containerSize, srcSp, destServer);
                    status.addAndGetNumReplicasPlaced(1);
                    // Keeps the local snapshot in step with the move, so the overweight check
                    // above sees the reduced size.
                    spInfo.addContainerSize(-containerSize);
                    // Add the new container size to the destination SP
                    StoragePool destSp = topology.getStoragePool(destServer.getChosenSp());
                    if (destSp != null) {
                        context.addContainerSize(cid, destSp.getSpId(), containerSize);
                    }
                    VolumeBalancer.getInstance().recordMovedCid(volumeId, cid);
                }
            }
        }
    }

    private void logContainerMoveMsg(int cid,
                                     int containerSize,
                                     StoragePool srcSp,
                                     Common.Server destServer) {
        StoragePool destSp = topology.getStoragePool(destServer.getSpInfo().getSpId());
        StringBuilder sb = new StringBuilder()
                .append("Moving container " + cid + " of size " + containerSize + " MB")
                .append(" from " + srcSp.printable(topology))
                .append(" to ");
        if (destSp != null) {
            sb.append(destSp.printable(topology));
        } else {
            sb.append(destServer.getSpInfo().getSpId());
        }
        log.info(sb.toString());
    }

    /**
     * An empty spMap yields a default view with no fields set, not even the volume name.
     */
    public CLDBProto.VolumeBalancingView buildBalancingView(boolean isBalancingInProgress) {
        if (spMap == null || spMap.isEmpty()) {
            return CLDBProto.VolumeBalancingView.newBuilder().build();
        }
        return CLDBProto.VolumeBalancingView.newBuilder()
                .setVolumeName(volumeName)
                .setIsBalancingInProgress(isBalancingInProgress)
                .setNumContainers(numContainers)
                .setReplFactor(replFactor)
                .setVolumeSize(volumeSize)
                .addAllSpInfo(buildSpBalancingInfo(spMap))
                .setTopoCapacity(getTopologyCapacity())
                .build();
    }

    /**
     * Builds one entry per pool in spMap; a pool gone from the topology still appears, with
     * capacity 0 and an empty label.
     */
    private List<CLDBProto.SPBalancingInfo>
    buildSpBalancingInfo(Map<String, SPContainersInfo> spMap) {
        List<CLDBProto.SPBalancingInfo> balancingInfoList = new ArrayList<>(spMap.size());
        for (SPContainersInfo spInfo: spMap.values()) {
            StoragePool sp = Topology.getInstance().getStoragePool(spInfo.getSpId());
            String spLabel = sp != null
                    ? StorageLabelManager.getInstance().getLabelName(sp.getLabel()) : "";
            CLDBProto.SPBalancingInfo
                    balancingInfo = CLDBProto.SPBalancingInfo.newBuilder()
                    .setSpId(spInfo.getSpId())
                    .setCapacity(sp != null ? sp.getCapacitySizeMB() : 0)
                    .setDesiredSize(spInfo.getDesiredUsage(volumeSize, getTopologyCapacity()))
                    .setUsedSize(spInfo.getContainersSize())
                    .setIsOverweight(spInfo.isSpOverweight(0, volumeSize, getTopologyCapacity()))
                    .setIsUnderweight(spInfo.isSpUnderweight(0, volumeSize, getTopologyCapacity()))
                    .setLabel(spLabel)
                    .build();
            balancingInfoList.add(balancingInfo);
        }
        return balancingInfoList;
    }

    /**
     * A pool that holds none of this volume's replicas is never reported overweight.
     */
    public boolean isSpOverweight(String spId, int containerSize) {
        SPContainersInfo spInfo = spMap.get(spId);
        if (spInfo == null) {
            return false;
        }
        return spInfo.isSpOverweight(containerSize, volumeSize, getTopologyCapacity());
    }

    /**
     * A pool absent from spMap counts as underweight, since the volume has nothing counted on it.
     */
    public boolean isSpUnderweight(String spId, int containerSize) {
        SPContainersInfo spInfo = spMap.get(spId);
        if (spInfo == null) {
            return true;
        }
        return spInfo.isSpUnderweight(containerSize, volumeSize, getTopologyCapacity());
    }

    /**
     * Only pools already in spMap are adjusted; a size for any other pool is logged and dropped,
     * so later weight checks do not reflect it.
     */
    public void addContainerSize(String spId, int containerSize) {
        SPContainersInfo spInfo = spMap.get(spId);
        if (spInfo == null) {
            log.error("Missing SPContainersInfo for just processed cid. Fix it !");
            return;
        }
        spInfo.addContainerSize(containerSize);
    }

    /**
     * Size in MB used throughout: the actual size minus the chain-purged part, e.g. 120 - 20 =
     * 100.
     */
    private int getContainerSize(CLDBProto.ContainerSizeInfo sizeInfo) {
        return Util.getContainerActualSize(sizeInfo) - sizeInfo.getChainPurgedSizeMB();
    }
}
