/*
 * Tracks the health of erasure-coded container groups (CGs) and drives their repair.
 * checkReplicationState scans one volume's CGs and puts each into at most one of three shared work
 * sets: new manager, rebuild or rack adjustment. It then raises or clears degraded-data and
 * rack-reliability alarms on the volume's front-end tier volume. assignNewCgManagers,
 * rebuildContainerGroups and adjustRacksForContainers later drain those sets. Each works from a
 * snapshot, takes the per-CG lock and re-reads the CG's current state before acting. Rebuild
 * eligibility comes from shouldRebuildContainerGroup, which for local-parity schemes works out
 * which available stripelets can actually reconstruct the data.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.ContainerReplicasManager;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CGState;
import com.galvitor.fs.cldb.proto.CLDBProto.CgTableEntry;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.Server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ECReplManager {
    private static final Logger logger = LogManager.getLogger(ECReplManager.class);
    public static final String ParamToEnableRebuildFeature = "cldb.enable.ec.rebuild.feature";

    private final ActiveVolumeMap activeVolumesMap;
    private final CLDBConfiguration conf;
    private final ContainerGroupManager cgManager;
    /**
     * CG ids whose group needs a rebuild; added by checkCgHealth and removed by
     * rebuildContainerGroups only once a rebuild has started or the CG or its primary container is
     * gone.
     */
    private final Set<Integer> rebuildList;
    /**
     * CG ids with more containers on one rack than the volume allows; adjustRacksForContainers
     * removes each id as it handles it, and the next health scan adds it back if the rack limit is
     * still exceeded.
     */
    private final Set<Integer> rackAdjustList;

    /**
     * Holds up to MaxNumCgsForGecAlarm CG ids from the current volume's scan that need rack
     * movement; the rack-reliability alarm text is built from this set.
     */
    private final Set<Integer> rackAdjustCgsForLog;
    /**
     * The CG set last written into the rack-reliability alarm. It is compared with
     * rackAdjustCgsForLog so the alarm is raised again only when that set changes.
     */
    private final Set<Integer> rackAdjustCgsLogged;
    /**
     * Caps how many CG ids the rack alarm names, and stops each per-state container id list from
     * accepting more ids, which keeps alarm descriptions short.
     */
    private final int MaxNumCgsForGecAlarm = 3;

    /**
     * CG ids whose manager is absent, has no gateway or has stopped heartbeating; drained by
     * assignNewCgManagers.
     */
    private final Set<Integer> newCgManagerAssignList;
    /**
     * Per-CG lock keyed by CG id. assignManager, adjustRacksForContainers and
     * rebuildContainerGroups each hold it for one CG across the re-check and the action that
     * follows.
     */
    private final HashMapLocks cgLocks;

    /**
     * Builds the work sets and fetches the shared singletons once. Because INSTANCE is created
     * during class initialization, those singletons are fetched when this class is first loaded.
     */
    private ECReplManager() {
        this.rebuildList = Collections.synchronizedSet(new HashSet<Integer>());
        this.rackAdjustList = Collections.synchronizedSet(new HashSet<Integer>());
        this.rackAdjustCgsForLog = new HashSet<Integer>();
        this.rackAdjustCgsLogged = new HashSet<Integer>();
        this.newCgManagerAssignList = Collections.synchronizedSet(new HashSet<Integer>());
        this.activeVolumesMap = ActiveVolumeMap.getInstance();
        this.conf = CLDBConfigurationHolder.getInstance();
        this.cgManager = ContainerGroupManager.getInstance();
        this.cgLocks = ContainerGroupLocks.getInstance();
    }

    private static ECReplManager INSTANCE = new ECReplManager();

    public static ECReplManager getInstance() {
        return INSTANCE;
    }

    /**
     * Scans every CG of the volume for the given replCycle. Returns -1 if the CG list cannot be
     * read, else 0. Per-CG failures are logged and skipped rather than failing the call, and
     * alarms are evaluated only after all CGs have been visited.
     */
    public int checkReplicationState(int volumeId, int replCycle) {
        logger.debug("Checking CG's replication state for volume {}", volumeId);
        List<CgTableEntry> containerGroups =
                ContainerGroupDB.getInstance().getContainerGroups(volumeId, 0, Integer.MAX_VALUE, replCycle);

        // Neither a null nor an empty CG list reaches checkForECAlarms, so the volume's existing
        // alarms and rackAdjustCgsLogged are left as they are in both cases.
        if (containerGroups == null) {
            logger.warn("Unable to fetch container groups for volume {}", volumeId);
            return -1;
        } else if (containerGroups.size() == 0) {
            logger.debug("No need to verify CG replication status for volume {}...empty CG list", volumeId);
            return 0;
        }

        // One CgReplState is reused for all CGs; populateReplState is called on it for each CG
        // before any check reads it.
        CgReplState cgReplState = new CgReplState();
        // Both arrays are indexed by CGStateType ordinal, so their length must match the number of
        // CGStateType values or the loop below writes out of bounds.
        boolean[] replStateList = new boolean[3];
        List<Integer>[] unAvailableContainers = new List[3];

        for (CGStateType cgStateType : CGStateType.values()) {
            unAvailableContainers[cgStateType.ordinal()] = new ArrayList<Integer>();
        }

        // Cleared for each volume so the rack alarm reflects only this volume's CGs. The last
        // raised set stays in rackAdjustCgsLogged across calls until the alarm is cleared.
        rackAdjustCgsForLog.clear();
        for (CgTableEntry cg : containerGroups) {
            try {
                // If population fails, the CG is left out of both the health checks and the alarm
                // tallies for this pass.
                cgReplState.populateReplState(cg);
            } catch (Exception e) {
                logger.warn("unable to poulate replication state", e);
                continue;
            }
            // The health check runs first. shouldRebuildContainerGroup may narrow the unused id
            // set inside cgReplState, and collectCGReplState then sees the narrowed set.
            checkCgHealth(cg, volumeId, cgReplState);

            collectCGReplState(cg, volumeId, cgReplState, replStateList, unAvailableContainers);
        }

        // Alarm decisions use the flags and id lists gathered across all CGs. One matching CG
        // raises a volume alarm, and an alarm is cleared only when no scanned CG of the volume is
        // in that state.
        checkForECAlarms(volumeId, cgReplState, replStateList, unAvailableContainers);

        return 0;
    }

    /**
     * Puts the CG into at most one work set, checked in priority order: new manager, then rebuild,
     * then rack movement. A CG needing a new manager is not queued for rebuild, and
     * rebuildContainerGroup sends its work through the CG's manager. An exception from any check
     * is logged and ends the check for that CG.
     */
    private void checkCgHealth(CgTableEntry cg, int volumeId, CgReplState cgReplState) {
        logger.debug("checking health of CG {}", cg.getContainerGroupId());
        try {
            boolean needsRebuild = shouldRebuildContainerGroup(cg, cgReplState, volumeId);
            if (isNewManagerRequired(cg, needsRebuild)) {
                /*
                 * CGs queued here will be later retrieved to create a new manager.
                 */
                newCgManagerAssignList.add(cg.getContainerGroupId());
                return;
            }

            if (needsRebuild) {
                // CG needs rebuild, all others not relevant
                logger.info("cg {} requires rebuild...adding to rebuild list", cg.getContainerGroupId());
                cgReplState.printCgReplState(cg, "cg health check");
                rebuildList.add(cg.getContainerGroupId());
                return;
            }

            boolean needsRackMovement = shouldMoveRacks(cg, cgReplState, volumeId);
            if (!needsRackMovement) {
                return;
            }

            logger.debug("GEC: volId: {}, cg {} needs container movement across racks, " +
                         "adding to rack adjustment list", volumeId, cg.getContainerGroupId());
            // Only the first MaxNumCgsForGecAlarm such CGs of the volume are named in the alarm;
            // every such CG still goes into rackAdjustList.
            if (rackAdjustCgsForLog.size() < MaxNumCgsForGecAlarm) {
                rackAdjustCgsForLog.add(cg.getContainerGroupId());
            }
            rackAdjustList.add(cg.getContainerGroupId());

        } catch (Exception e) {
            logger.warn("unable to check the health of cg {}", cg.getContainerGroupId(), e);
        }
    }

    /**
     * Returns the per-rack container limit for a CG, or 0 meaning no limit because the volume is
     * unknown or does not honor rack reliability. The limit equals the parity column count. With
     * parity 3, a rack may hold at most 3 of a CG's containers, so losing that rack loses no more
     * containers than there are parity columns.
     */
    private int getMaxNumContainersPerRack(int volumeId) {
        VolumeProperties volProps = activeVolumesMap.getVolumeProperties(volumeId);
        if (volProps == null) {
            return 0;
        }
        if (volProps.getHonorRackReliability()) {
            return volProps.getNumECParityColumns();
        }
        return 0;
    }

    /**
     * True as soon as any rack holds more of the CG's containers than the limit. With a limit of 2
     * and racks holding 3, 2 and 1 containers, the first rack triggers movement.
     */
    private boolean shouldMoveRacks(CgTableEntry cg, CgReplState cgReplState, int volumeId) {
        boolean shouldMove = false;
        int maxNumContainersPerRack = getMaxNumContainersPerRack(volumeId);
        if (maxNumContainersPerRack == 0) {
            logger.debug(
                    "GEC: no need to move containers across racks, volId: {} cgId: {}, maxCtrsPerRack: {}",
                    volumeId, cg.getContainerGroupId(), maxNumContainersPerRack);
            return false;
        }
        // Keys are rack names and values are the CG's container ids placed on that rack.
        HashMap<String, List<Integer>> cidsPerRack =
                cgManager.getContainersPerRack(volumeId, cg.getContainerGroupId(), -1);

        for (Map.Entry<String, List<Integer>> entry : cidsPerRack.entrySet()) {
            if (entry.getValue().size() > maxNumContainersPerRack) {
                logger.debug(
                        "GEC: num containers more than max permitted, volId: {}, cgId: {}, rack: {}, numContainers: {}",
                        volumeId, cg.getContainerGroupId(), entry.getKey(), entry.getValue().size());
                shouldMove = true;
                break;
            }
        }
        return shouldMove;
    }

    /**
     * Drains a snapshot of newCgManagerAssignList, so ids added while this runs are kept for the
     * next call. Every snapshot id is removed afterwards whether or not assignment succeeded; the
     * next health scan queues it again if it still qualifies.
     */
    public void assignNewCgManagers() {
        List<Integer> currentList = new ArrayList<Integer>(newCgManagerAssignList);
        for (int cgId : currentList) {
            logger.info("Attempting to assign a new manager for cgId: {}", cgId);
            // The CG id is looked up as a container id, the CG's primary container, only to learn
            // the owning volume.
            ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cgId);
            if (cInfo == null) {
                logger.warn("Unable to assign new manager for cgId {}...missing primary container", cgId);
                continue;
            }
            assignManager(cInfo.getVolumeId(), cgId);
        }
        newCgManagerAssignList.removeAll(currentList);
    }

    /**
     * Re-checks the CG under its lock and asks ContainerGroupManager for a new manager. Returns 0
     * when none is needed or assignment succeeded, 2 when the CG entry is gone, and 11 when the
     * replication state cannot be read or assignment returns null.
     */
    private int assignManager(int volumeId, int cgId) {
        cgLocks.lock(cgId);
        try {
            CgTableEntry cgEntry = this.cgManager.lookupCgTableEntry(volumeId, cgId);
            if (cgEntry == null) {
                logger.info("aborting assignment of new manager for cg {}...Missing CgTableEntry", cgId);
                return 2;
            }

            CgReplState cgReplState = new CgReplState();
            try {
                cgReplState.populateReplState(cgEntry);
            } catch (Exception e) {
                logger.warn("unable to poulate replication state", e);
                return 11;
            }

            boolean needsRebuild = shouldRebuildContainerGroup(cgEntry, cgReplState, volumeId);
            // Check current CG again, since in between we queued it for new manager assignment
            // It may not need a new manager any more
            if (!isNewManagerRequired(cgEntry, needsRebuild)) {
                logger.info("aborting assignment of new manager for cg {}...already assigned a manager", cgId);
                return 0;
            }

            // A sealed CG reaches this point only when it needs a rebuild or is already
            // rebuilding; the entry handed over is marked unsealed.
            CgTableEntry newCGEntry =
                    this.cgManager.assignNewManager(volumeId, getUnsealedCgTableEntry(cgEntry), null);
            if (newCGEntry != null) {
                return 0;
            }
            return 11;

        } finally {
            cgLocks.unlock(cgId);
        }
    }

    /**
     * Decides in order. A sealed CG with no rebuild needed or in progress keeps its manager. A
     * missing manager, or one whose server has no tier gateway, is replaced. A heartbeating
     * gateway is kept. A silent gateway is replaced only once the time since its last heartbeat
     * exceeds 420, the bound the log message calls seven minutes.
     */
    private boolean isNewManagerRequired(CgTableEntry cg, boolean needsRebuild) {
        boolean isRebuildRequired = needsRebuild;
        isRebuildRequired |= (cg.getCntrsBeingRebuiltCount() > 0);
        if (cg.getIsSealed() && !isRebuildRequired) {
            logger.debug("cg {} does not require a new manager...is_sealed and does not require rebuild",
                    cg.getContainerGroupId());
            return false;
        }

        if (!cg.hasManager() || cg.getManager() == null) {
            logger.info("missing/null valued manager for cg {}...will assign a new manager",
                    cg.getContainerGroupId());
            return true;
        }

        TierGateway cgGateway = Topology.getInstance().getTierGateway(cg.getManager().getServerId());
        if (cgGateway == null) {
            logger.info("missing gateway object for cg {}...will assign a new manager",
                    cg.getContainerGroupId());
            return true;
        }

        if (cgGateway.isHeartbeating()) {
            logger.debug("manager/gw for cg {} is heartbeating...does not require a new manager",
                    cg.getContainerGroupId());
            return false;
        }

        boolean missingHb = cgGateway.getTimeSinceLastHeartbeat() > 420;
        if (missingHb) {
            logger.info("manager for cg {} not heartbeating for more than 7 minutes...will assign a new manager",
                    cg.getContainerGroupId());
        }
        return missingHb;
    }

    /**
     * Protobuf messages are immutable, so this builds a new entry with isSealed false and leaves
     * the argument unchanged.
     */
    private CgTableEntry getUnsealedCgTableEntry(CgTableEntry cgTableEntry) {
        return CgTableEntry.newBuilder(cgTableEntry).setIsSealed(false).build();
    }

    /**
     * Maps a stripelet index to its group, assuming data columns come first, then global parity,
     * then local parity. Data index i falls in group i/(numData/numLocalParity), every global
     * parity index in group numLocalParity, and the j-th local parity in group j. For 8 data, 2
     * global and 2 local: indices 0-3 give 0, 4-7 give 1, 8-9 give 2, 10 gives 0 and 11 gives 1.
     * numLocalParity must be nonzero.
     */
    private int getLocalGroupIndex(int index, VolumeProperties volProps) {
        int numData = volProps.getNumECDataColumns();
        int numLocalParity = volProps.getNumECLocalParityColumns();
        int numGlobalParity = volProps.getNumECParityColumns() - numLocalParity;
        int groupIndex = 0;
        int localGroupSize = numData/numLocalParity;
        if (index < numData) {
            groupIndex = index/localGroupSize;
        } else if (index >= (numData+numGlobalParity)) {
            groupIndex = index - (numData+numGlobalParity);
        } else {
            groupIndex = numLocalParity;
        }
        return groupIndex;
    }

    /**
     * Returns true when the available stripelets cannot supply numData usable pieces, so the
     * rebuild must be skipped. For plain RS it only compares the available count with numData. For
     * local parity it counts available stripelets per group, capping each local group at its data
     * size and the global group at the global parity count, because a local parity recovers data
     * only within its own group.
     */
    private boolean skipRebuildECLocal(int volumeId, CgReplState replState) {

        VolumeProperties volProps = this.activeVolumesMap.getVolumeProperties(volumeId);
        int numLocalParity = volProps.getNumECLocalParityColumns();
        int numData = volProps.getNumECDataColumns();

        // skip local rebuild in case of RS(data + parity)
        if (numLocalParity == 0) {
            return (replState.getNumAvailableContainers() < numData);
        }

        // Total number of containers in CG
        int numGlobalParity = volProps.getNumECParityColumns() - numLocalParity;
        // For a scheme with 8 data, 4 parity columns and 2 of them local, this is 8 + 2 + 2 = 12.
        int numStripelets = numData + numGlobalParity + numLocalParity;

        // Integrity check
        if (replState.getCInfoList().size() != numStripelets) {
            logger.warn("replState CInfo list and number of fragments not matching");
            return false;
        }

        // Construct an array with bits corresponding to index
        // of a stripelet. If the container corresponding to the
        // index of the stripelet is available its bit in this pattern
        // array is set, if not this bit is zero.
        int i = 0;
        int[] pattern = new int[numStripelets];
        // Relies on getCInfoList being in stripelet index order, since each entry's position in
        // the list becomes its pattern index.
        for (CLDBProto.ContainerInfo cinfo : replState.getCInfoList()) {
            int cid = cinfo.getContainerId();
            if (replState.getActiveCids().contains(cid)) {
                pattern[i] = 1;
            }
            i++;
        }
        int r;
        int ctr = 0;
        int groupIndex;
        // One slot per local group, plus a final slot for global parity.
        int[] maxInGroup = new int[numLocalParity+1];
        Arrays.fill(maxInGroup, numData/numLocalParity);
        // as we want to treat global parity in one group
        maxInGroup[numLocalParity] = numGlobalParity;

        // Start searching for valid stripelet, we go continue in the order
        // which is assigned during creation of the CG
        // i.e., consecutive ids to data, local parities
        // + global parity stripelets
        // When we find a stripelet that is available i.e., pattern[r] == 1
        // we then find the group index and update the ctr, and reduce
        // the corresponding accounting for that group by updating maxInGroup.
        // At the end when ctr is equal to number of data stripelets we know
        // all the data are available, otherwise some are not available and report
        // to the caller that rebuild must be skipped.
        for (r = 0; r < numStripelets; ++r) {
            // Worked case for 8+2+2 with data 0 and 1 down. Group 0 counts data 2 and 3 plus local
            // parity 10, giving 3. Group 1 counts data 4-7, giving 4, and has no room left for
            // parity 11. The global group counts 8 and 9, giving 2. ctr is 9, not below 8, so the
            // rebuild proceeds. With data 0-3 all down, group 0 counts only parity 10 and ctr is
            // 7, so the rebuild is skipped.
            groupIndex = getLocalGroupIndex(r, volProps);
            if ((pattern[r] == 1) && (maxInGroup[groupIndex] != 0)) {
                maxInGroup[groupIndex] -= 1;
                ctr++;
            }
        }
        logger.info("Number of available container {} Number of required container {}",ctr, numData);

        return (ctr < numData);
    }

    /**
     * Decides whether a rebuild should start now. Returns false when no container is inactive or
     * unused, when the data/parity counts are unreadable, or when too few stripelets survive. For
     * a CG already in REBUILD state it trims replState's unused set to ids on the being-rebuilt
     * list, and createContainers and later readers see that trimmed set. It answers true only if
     * any remain. Otherwise any unused container triggers a rebuild, and inactive ones do only
     * when they exceed half the parity count.
     */
    private boolean shouldRebuildContainerGroup(CgTableEntry cgTableEntry, CgReplState replState, int volumeId) {
        int numUnavailable = replState.getInactiveCids().size() + replState.getUnusedCids().size();
        if (numUnavailable == 0) {
            return false;
        }

        int numParityColumns = 0;
        int numDataColumns = 0;
        try {
            numParityColumns = getParityCardinality(volumeId);
            numDataColumns = getDataCardinality(volumeId);
        } catch (Exception e) {
            String msg =
                    "Unable to fetch parity/data count for cg " + cgTableEntry.getContainerGroupId() + " volume " + volumeId;
            logger.warn(msg, e);
            return false;
        }

        if (skipRebuildECLocal(volumeId, replState)) {
            logger.info("[cg rebuild] too few containers to rebuild cg {}...dataCardinality: {} numAvailable: {}",
                    cgTableEntry.getContainerGroupId(),
                    numDataColumns,
                    replState.getNumAvailableContainers());
            return false;
        }

        if (isCgInRebuildState(cgTableEntry)) {
            replState.getUnusedCids().retainAll(cgTableEntry.getCntrsBeingRebuiltList());
            if (!replState.getUnusedCids().isEmpty()) {
                logger.info("reissuing the rebuild of containers {} in cg {}",
                        replState.getUnusedCids(), cgTableEntry.getContainerGroupId());
            } else if (this.conf.isEcLoggingVerbose()) {
                logger.info("CG {} in rebuild state...skipping rebuild. active rebuilds: {}",
                        cgTableEntry.getContainerGroupId(), cgTableEntry.getCntrsBeingRebuiltList());
            }
            return !replState.getUnusedCids().isEmpty();
        }
        if (replState.getUnusedCids().size() > 0) {
            return true;
        }
        // Integer division: with 4 parity columns, 3 inactive containers are needed; with 3 parity
        // columns, 2 are needed.
        return replState.getInactiveCids().size() > numParityColumns / 2;
    }

    private boolean isCgInRebuildState(CgTableEntry cgTableEntry) {
        return cgTableEntry.hasState() && cgTableEntry.getState() == CGState.REBUILD;
    }

    /**
     * Throws when the volume is not in memory; shouldRebuildContainerGroup turns that into a
     * no-rebuild answer.
     */
    private int getParityCardinality(int volumeId) throws Exception {
        VolumeInfoInMemory volInfo = activeVolumesMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            throw new Exception("Unable to find VolumeInfoInMemory object for volumeId " + volumeId);
        }
        return volInfo.getVolumeProperties().getNumECParityColumns();
    }

    private int getDataCardinality(int volumeId) throws Exception {
        VolumeInfoInMemory volInfo = activeVolumesMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            throw new Exception("Unable to find VolumeInfoInMemory object for volumeId " + volumeId);
        }
        return volInfo.getVolumeProperties().getNumECDataColumns();
    }

    /**
     * Orders rack entries by ascending container count. Subtracting the sizes cannot overflow
     * because list sizes are non-negative ints.
     */
    public class RackCountsComparator implements Comparator<Map.Entry <String, List<Integer>>> {
        @Override public int compare(
                Map.Entry <String, List<Integer>> e1, Map.Entry <String, List<Integer>> e2) {
            return e1.getValue().size() - e2.getValue().size();
        }
    }

    /**
     * Debug-level trace of each rack's container ids, in the order given.
     */
    private void dumpRacksAndCids(String mesg, List<Map.Entry <String, List<Integer>>> cidsPerRack) {
        logger.debug("GEC: dumping racks and corresponding cids: {}", mesg);
        for (Map.Entry <String, List<Integer>> rack : cidsPerRack) {
            String rackName = rack.getKey();
            List<Integer> cids = rack.getValue();
            logger.debug("GEC: rack: {}, nCids: {}", rackName, cids.size());
            for (Integer cid : cids) {
                logger.debug("GEC: rack: {}, cid: {}", rackName, cid);
            }
        }
    }

    /**
     * Works from a snapshot of rackAdjustList and handles each CG under its lock. Racks are
     * visited from most to fewest containers. For each rack over the limit, its first excess
     * container ids in list order are asked to move off their master's server; with a limit of 2,
     * a rack with 5 ids moves the ids at positions 0-2. Failed moves are only logged, and an
     * exception for one CG does not stop the others.
     */
    public void adjustRacksForContainers() {
        List<Integer> cgRackAdjustList = new ArrayList<Integer>(rackAdjustList);

        ContainerReplicasManager.getInstance();

        int errno;
        StringBuilder errMsg = new StringBuilder();
        for (int cgId : cgRackAdjustList) {

            cgLocks.lock(cgId);
            try {
                // Drop the CG from the list; a later health check adds it again if it still
                // violates rack reliability.
                rackAdjustList.remove(cgId);

                ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cgId);
                if (cInfo == null) {
                    logger.info("GEC: Unable to initiate rack movement, cg:{} was deleted.", cgId);
                    continue;
                }
                int volId = cInfo.getVolumeId();

                int maxNumContainersPerRack = getMaxNumContainersPerRack(volId);
                // A limit of 0 means the volume is unknown or no longer honors rack reliability,
                // so nothing is moved for this CG.
                if (maxNumContainersPerRack <= 0) {
                    logger.info("GEC: vol is no longer configured for GEC, volId: {}", volId);
                    continue;
                }

                HashMap<String, List<Integer>> cidsPerRack =
                        cgManager.getContainersPerRack(volId, cgId, -1);

                Set<Map.Entry <String, List<Integer>>> rackCidsSet = cidsPerRack.entrySet();
                List<Map.Entry <String, List<Integer>>> rackCidsList =
                        new ArrayList<Map.Entry <String, List<Integer>>>(rackCidsSet);

                // sort racks with most containers first
                Collections.sort(
                        rackCidsList, Collections.reverseOrder(new RackCountsComparator()));

                dumpRacksAndCids("after sort", rackCidsList);

                for (Map.Entry <String, List<Integer>> rackCids : rackCidsList) {
                    String rack = rackCids.getKey();
                    List<Integer> cids = rackCids.getValue();
                    if (cids.size() <= maxNumContainersPerRack) {
                        // rest are OK
                        break;
                    }

                    // Move excess containers from the rack
                    int nContainersToMove = cids.size() - maxNumContainersPerRack;
                    for (int i = 0; i < nContainersToMove; ++i) {
                        int cid = cids.get(i);
                        ContainerInfo cidInfo =
                                ActiveContainersMap.getInstance().containerLookup(cid);

                        // Containers with no known master server are skipped, since the move
                        // request names the source server.
                        if (cidInfo == null || !cidInfo.hasMServer() || cidInfo.getMServer() == null) {
                            continue;
                        }

                        long serverId = cidInfo.getMServer().getServerId();

                        // errMsg is shared across moves and reset before each one, so the log line
                        // shows only this move's message.
                        errMsg.setLength(0);
                        errno = ContainerReplicasManager.getInstance().moveContainer(
                                cid, serverId, null, errMsg);
                        // A nonzero return is logged as a failure; the CG is not queued again here
                        // and depends on a later health scan.
                        if (errno != 0) {
                            logger.info("GEC: Unable to move cid:{}, cgId:{}, from server: {}/{}, err: {}, errMsg: {}",
                                    cid, cgId, serverId, cidInfo.getMServer().getHostname(), errno, errMsg.toString());
                        } else {
                            logger.info("GEC: Moving cid:{}, cgId:{}, from server: {}/{}, err: {}, errMsg: {}",
                                    cid, cgId, serverId, cidInfo.getMServer().getHostname(), errno, errMsg.toString());
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn("exception while adjusting racks for cg {}", cgId, e);
            } finally {
                cgLocks.unlock(cgId);
            }
        }

        return;
    }

    /**
     * Drains a snapshot of rebuildList, handling each CG under its lock and re-checking whether it
     * still needs a rebuild. A CG leaves the list when its primary container or CG entry is gone,
     * or when rebuildContainerGroup returns 0. A failed start, an exception or a CG that no longer
     * qualifies stays listed for the next call. Always returns 0.
     */
    @ContainerGroupModifier
    public int rebuildContainerGroups() {
        // One CgReplState is reused across CGs; populateReplState is called for each CG before it
        // is read.
        CgReplState replState = new CgReplState();
        List<Integer> cgRebuildList = new ArrayList<Integer>(rebuildList);
        for (int cgId : cgRebuildList) {
            cgLocks.lock(cgId);
            try {
                ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cgId);
                if (cInfo == null) {
                    logger.info("Unable to initiate cg rebuild ; missing primary container...cgId: {}", cgId);
                    rebuildList.remove(cgId);
                    continue;
                }
                CgTableEntry cg =
                        ContainerGroupManager.getInstance().lookupCgTableEntry(
                                cInfo.getVolumeId(), cgId);
                if (cg == null) {
                    logger.info("Unable to initiate cg rebuild, cg:{} was deleted when it was rescheduled for rebuild.", cgId);
                    rebuildList.remove(cgId);
                    continue;
                }

                replState.populateReplState(cg);
                if (shouldRebuildContainerGroup(cg, replState, cInfo.getVolumeId())) {
                    logger.debug("picked cg {} from the rebuild list to initiate rebuild", cg.getContainerGroupId());
                    if (rebuildContainerGroup(cg, replState, cInfo.getVolumeId()) == 0) {
                        rebuildList.remove(cgId);
                    }
                }
            } catch (Exception e) {
                logger.warn("exception while rebuilding cg {}", cgId, e);
            } finally {
                cgLocks.unlock(cgId);
            }
        }
        return 0;
    }

    /**
     * Starts a rebuild by allocating new masters for the chosen containers, recording them in the
     * CG table and then queueing the container-up command to the CG's manager. Returns -1 when
     * there is no manager or no container could be allocated, else 0.
     */
    private int rebuildContainerGroup(CgTableEntry cg, CgReplState replState, int volumeId) {
        Server manager = cg.getManager();
        if (!cg.hasManager() || manager == null) {
            logger.info("aborting rebuild of cg. missing manager...cgId: {} volumeId: {}",
                    cg.getContainerGroupId(), volumeId);
            return -1;
        }

        List<Integer> createdContainers = createContainers(cg, replState, volumeId);
        if (createdContainers.size() == 0) {
            logger.info("unable to create container(s) to rebuild cg...cgId: {} volumeId: {}",
                    cg.getContainerGroupId(), volumeId);
            return -1;
        }

        if (conf.isEcLoggingVerbose()) {
            logger.info("triggering rebuild for containers {} of cg {}",
                    createdContainers,
                    cg.getContainerGroupId());
        }
        /*
         * rebuild in progress region start
         * Update the CGTable with the list of cids to be rebuilt before the
         * container up command is queued.
         */
        if (cg.getCntrsBeingRebuiltCount() == 0) {
            // none of the containers in this cg are being rebuilt...persist in CGTable
            CLDBProto.CgTableEntry updateCgTableEntry =
                    CLDBProto.CgTableEntry.newBuilder(cg).addAllCntrsBeingRebuilt(createdContainers).setState(
                            CLDBProto.CGState.REBUILD).build();
            // The REBUILD state and cid list are written before the command is queued, so
            // isCgInRebuildState sees the CG as rebuilding on a later pass. A write failure is
            // logged and the command is still queued.
            int retval = this.cgManager.updateCgTableEntry(updateCgTableEntry, volumeId);
            if (retval != 0) {
                logger.warn("Unable to insert new CG info in KvStore for cgId: {}",
                        cg.getContainerGroupId());
            }
        } else {
            // When a rebuild is already recorded, the table entry is not rewritten, and newly
            // created ids are only checked against the recorded list.
            validateCreatedContainersList(cg, createdContainers);
        }
        /*
         * rebuild in progress region end
         */

        ContainerGroupManager.getInstance().queueContainerUpCommand(
                cg.getContainerGroupId(), createdContainers, manager);

        return 0;
    }

    private void validateCreatedContainersList(CgTableEntry cg, List<Integer> createdContainers) {
        // Only reports created containers that are not already in the CG's rebuild list.
        for (Integer cid : createdContainers) {
            if (!cg.getCntrsBeingRebuiltList().contains(cid)) {
                logger.error("CG {} already in rebuild...rebuilding again the container {} not in rebuild list", cg.getContainerGroupId(), cid);
            }
        }
    }

    /**
     * Allocates new masters, preferring unused containers. Every unused id is tried, and if at
     * least one succeeds the inactive ones are left alone. Only when none succeeds are inactive
     * ids tried, in list order, until getNumToRebuild of them succeed. Returns the ids that got a
     * master, possibly none. Example: with unused [5, 7] and 5 placed on server A, 7 is allocated
     * with A excluded.
     */
    private List<Integer> createContainers(CgTableEntry cg, CgReplState replState, int volumeId) {
        List<Integer> createdContainers = new ArrayList<Integer>();
        List<Server> excludeList = new ArrayList<Server>();
        for (int containerId : replState.getUnusedCids()) {
            logger.debug("Attempting to create a new master for container {} in ununsed list. volumeId: {}",
                    containerId, volumeId);
            ContainerInfo cInfo =
                    ContainerGroupManager.getInstance().allocMaster(containerId, volumeId, replState, excludeList);
            if (cInfo != null) {
                // Keep the server of the new master in the exclude list so that the
                // other containers are not mastered on the same server
                excludeList.add(cInfo.getMServer());
                createdContainers.add(containerId);
            }
        }

        if (createdContainers.size() > 0) {
            printCreatedMastersInfo(cg.getContainerGroupId(), volumeId, createdContainers);
            return createdContainers;
        }

        // Caps inactive-container rebuilds per call; getNumToRebuild returns 1 for any arguments.
        int numToRebuild = getNumToRebuild(volumeId, cg);
        int numInActiveContainers = replState.getInactiveCids().size();
        for (int i = 0; (createdContainers.size() < numToRebuild) && (i < numInActiveContainers); ++i) {
            int containerId = replState.getInactiveCids().get(i);
            logger.debug("Attempting to create a new master for container {} in inactive list. volumeId: {}",
                    containerId, volumeId);
            ContainerInfo cInfo =
                    ContainerGroupManager.getInstance().allocMaster(containerId, volumeId, replState, excludeList);
            if (cInfo != null) {
                // Exclude the new master's server when allocating masters for the
                // remaining inactive containers
                excludeList.add(cInfo.getMServer());
                createdContainers.add(containerId);
            }
        }

        if (createdContainers.size() > 0) {
            printCreatedMastersInfo(cg.getContainerGroupId(), volumeId, createdContainers);
        }

        return createdContainers;
    }

    private void printCreatedMastersInfo(int cgId, int volumeId, List<Integer> createdContainers) {
        logger.info("[cg rebuild] created new masters for cids...cgId: {} volumeId: {} cids: {}", cgId, volumeId,
                Arrays.toString(createdContainers.toArray()));
    }

    private int getNumToRebuild(int volumeId, CgTableEntry cg) {
        // We rebuild one container at a time
        return 1;
    }

    /**
     * Records which alarm states this CG is in by comparing its available container count with the
     * EC scheme. A fully available CG, or one on a volume with no properties, adds nothing. Each
     * state's id list accepts more ids only while it holds fewer than MaxNumCgsForGecAlarm. Once
     * it stops, later CGs no longer set that flag, but a flag set by an earlier CG stays true.
     */
    private void collectCGReplState(CgTableEntry cg, int volumeId, CgReplState cgReplState,
                                    boolean[] replStateList, List<Integer>[] unAvailableContainers) {
        VolumeProperties ecStoreProps = this.activeVolumesMap.getVolumeProperties(volumeId);
        if (ecStoreProps == null) {
            return;
        }

        int numECDataColumns = ecStoreProps.getNumECDataColumns();
        int numECParityColumns = ecStoreProps.getNumECParityColumns();
        int numLocalParity = ecStoreProps.getNumECLocalParityColumns();
        int numAvailableContainers = cgReplState.getNumAvailableContainers();

        logger.debug("Current CG replication state {}, ec scheme {}+{}, numAvailableContainers {}",
                cg.getContainerGroupId(),
                numECDataColumns,
                numECParityColumns,
                numAvailableContainers);

        // Data plus parity is the full stripe width, for example 9 for 6+3.
        if (numAvailableContainers >= (numECDataColumns + numECParityColumns)) {
            return;
        }

        Server manager = null;
        if (cg.hasManager()) {
            manager = cg.getManager();
        }

        // Local-parity scheme: states are judged by the unavailable count against global parity
        // plus one. For 8+2+2 (parity 4, global 2), 3 unavailable is critically degraded, 4 or
        // more is data unavailable, and 1 or 2 is degraded.
        if (numLocalParity != 0) {
            int numGlobalParity = (numECParityColumns-numLocalParity);
            // Unavailable containers are counted from the CG entry's container list, not from the
            // inactive and unused sets.
            int numUnavailableContainers =
                    cg.getContainersInfoCount() - numAvailableContainers;
            logger.info(
                    "Degraded CG: {} of volumeId: {} with ecscheme: {}+{}+{}, Manager: {}, numAvailableContainers: {}," +
                            "inactive cids: {} unused cids: {}",
                    cg.getContainerGroupId(),
                    volumeId,
                    numECDataColumns,
                    numGlobalParity,
                    numLocalParity,
                    Util.printOneIpAddress(manager),
                    numAvailableContainers,
                    cgReplState.getInactiveCids(),
                    cgReplState.getUnusedCids());

            // CG where data is not available.
            if ((numUnavailableContainers > (numGlobalParity + 1)) &&
                    (unAvailableContainers[CGStateType.DATA_NOT_AVAILABLE.ordinal()].size() < MaxNumCgsForGecAlarm)) {
                replStateList[CGStateType.DATA_NOT_AVAILABLE.ordinal()] = true;
                // Only inactive ids are listed for the two worse states; the degraded list also
                // takes unused ids.
                unAvailableContainers[CGStateType.DATA_NOT_AVAILABLE.ordinal()].addAll(cgReplState.getInactiveCids());
            }
            // CG where we are critically degraded
            if ((numUnavailableContainers == (numGlobalParity + 1)) &&
                    (unAvailableContainers[CGStateType.CRITICALLY_DEGRADED.ordinal()].size() < MaxNumCgsForGecAlarm)) {
                replStateList[CGStateType.CRITICALLY_DEGRADED.ordinal()] = true;
                unAvailableContainers[CGStateType.CRITICALLY_DEGRADED.ordinal()].
                        addAll(cgReplState.getInactiveCids());
            }
            // CG where we are degraded
            if ((numUnavailableContainers < (numGlobalParity + 1)) &&
                    (unAvailableContainers[CGStateType.DEGRADED.ordinal()].size() < MaxNumCgsForGecAlarm)) {
                replStateList[CGStateType.DEGRADED.ordinal()] = true;
                unAvailableContainers[CGStateType.DEGRADED.ordinal()].
                        addAll(cgReplState.getInactiveCids());
                unAvailableContainers[CGStateType.DEGRADED.ordinal()].
                        addAll(cgReplState.getUnusedCids());
            }
        } else {
            // Plain RS scheme: for 6+3, 5 or fewer available means data unavailable, exactly 6
            // means critically degraded, and 7 or 8 means degraded.
            logger.info(
                    "Degraded CG: {} of volumeId: {} with ecscheme: {}+{}, Manager: {}, numAvailableContainers: {}," +
                            "inactive cids: {} unused cids: {}",
                    cg.getContainerGroupId(),
                    volumeId,
                    numECDataColumns,
                    numECParityColumns,
                    Util.printOneIpAddress(manager),
                    numAvailableContainers,
                    cgReplState.getInactiveCids(),
                    cgReplState.getUnusedCids());

            // CG where data is not available.
            if ((numAvailableContainers < numECDataColumns) &&
                    (unAvailableContainers[CGStateType.DATA_NOT_AVAILABLE.ordinal()].size() < MaxNumCgsForGecAlarm)) {
                replStateList[CGStateType.DATA_NOT_AVAILABLE.ordinal()] = true;
                unAvailableContainers[CGStateType.DATA_NOT_AVAILABLE.ordinal()].addAll(cgReplState.getInactiveCids());
            }
            // CG where we are critically degraded
            if ((numAvailableContainers == numECDataColumns) &&
                    (unAvailableContainers[CGStateType.CRITICALLY_DEGRADED.ordinal()].size() < MaxNumCgsForGecAlarm)) {
                replStateList[CGStateType.CRITICALLY_DEGRADED.ordinal()] = true;
                unAvailableContainers[CGStateType.CRITICALLY_DEGRADED.ordinal()].
                        addAll(cgReplState.getInactiveCids());
            }
            // CG where we are degraded
            if ((numAvailableContainers < (numECDataColumns + numECParityColumns)) &&
                    (numAvailableContainers > numECDataColumns) &&
                    (unAvailableContainers[CGStateType.DEGRADED.ordinal()].size() < MaxNumCgsForGecAlarm)) {
                replStateList[CGStateType.DEGRADED.ordinal()] = true;
                unAvailableContainers[CGStateType.DEGRADED.ordinal()].
                        addAll(cgReplState.getInactiveCids());
                unAvailableContainers[CGStateType.DEGRADED.ordinal()].
                        addAll(cgReplState.getUnusedCids());
            }
        }
    }

    /**
     * Turns the gathered flags into alarms on the front-end tier volume tied to this EC volume,
     * not on the EC volume itself. Each of the three state alarms is raised again with its listed
     * container ids when its flag is set, and cleared otherwise, so every call refreshes all
     * three. Missing volume properties, a missing tier relationship or missing front-end volume
     * info end the call with no alarm change.
     */
    private void checkForECAlarms(int volumeId, CgReplState cgReplState,
                                  boolean[] replStateList, List<Integer>[] unAvailableContainers) {
        VolumeProperties ecStoreProps = this.activeVolumesMap.getVolumeProperties(volumeId);
        if (ecStoreProps == null) {
            return;
        }

        if (!ecStoreProps.hasTierRelationships() ||
                !ecStoreProps.getTierRelationships().hasFrontendVolumeId()) {
            logger.error("collectCGReplState voided because volume {} does not have tier relationships", volumeId);
            return;
        }

        int ecTierVolId = ecStoreProps.getTierRelationships().getFrontendVolumeId();
        VolumeInfoInMemory ecTierVolInfo = this.activeVolumesMap.getVolumeInfoInMemory(ecTierVolId);
        if (ecTierVolInfo == null) {
            return;
        }

        VolumeProperties ecTierVolProps = ecTierVolInfo.getVolumeProperties();
        if (ecTierVolProps == null) {
            return;
        }

        StringBuilder alarmDescBuilder = new StringBuilder();
        if (replStateList[CGStateType.DATA_NOT_AVAILABLE.ordinal()]) {
            alarmDescBuilder.setLength(0);
            alarmDescBuilder.append("Containers down : " +
                    unAvailableContainers[CGStateType.DATA_NOT_AVAILABLE.ordinal()]);
            ecTierVolInfo.reraiseVolumeAlarm(
                    AlarmId.VOLUME_ALARM_EC_DATA_UNAVAILABLE, alarmDescBuilder.toString());
        } else {
            ecTierVolInfo.clearVolumeAlarm(AlarmId.VOLUME_ALARM_EC_DATA_UNAVAILABLE);
        }
        if (replStateList[CGStateType.CRITICALLY_DEGRADED.ordinal()]) {
            alarmDescBuilder.setLength(0);
            alarmDescBuilder.append("Containers down : " +
                    unAvailableContainers[CGStateType.CRITICALLY_DEGRADED.ordinal()]);
            ecTierVolInfo.reraiseVolumeAlarm(
                    AlarmId.VOLUME_ALARM_CRITICALLY_DEGRADED_EC_STRIPES,
                    alarmDescBuilder.toString());
        } else {
            ecTierVolInfo.clearVolumeAlarm(AlarmId.VOLUME_ALARM_CRITICALLY_DEGRADED_EC_STRIPES);
        }
        if (replStateList[CGStateType.DEGRADED.ordinal()]) {
            alarmDescBuilder.setLength(0);
            alarmDescBuilder.append("Containers down : " +
                    unAvailableContainers[CGStateType.DEGRADED.ordinal()]);
            ecTierVolInfo.reraiseVolumeAlarm(
                    AlarmId.VOLUME_ALARM_DEGRADED_EC_STRIPES,
                    alarmDescBuilder.toString());
        } else {
            ecTierVolInfo.clearVolumeAlarm(AlarmId.VOLUME_ALARM_DEGRADED_EC_STRIPES);
        }

        // Raise/clear alarm for containers violating rack reliability requirements
        if (rackAdjustCgsForLog.size() > 0) {
            if (!rackAdjustCgsLogged.equals(rackAdjustCgsForLog)) {
                alarmDescBuilder.setLength(0);
                StringBuilder cgs = new StringBuilder();
                for (int cg : rackAdjustCgsForLog) {
                    cgs.append(" " + cg);
                }
                logger.info("CGs requiring rack movement: {}, volId: {}", cgs.toString(), volumeId);
                alarmDescBuilder.append("CGs requiring rack movement: " + cgs.toString());
                ecTierVolInfo.reraiseVolumeAlarm(
                        AlarmId.VOLUME_ALARM_CGS_VIOLATING_RACK_RELIABILITY,
                        alarmDescBuilder.toString());

                // The remembered set is a single field shared by all volumes, so scanning another
                // volume with a different CG set raises the alarm again for that volume.
                rackAdjustCgsLogged.clear();
                rackAdjustCgsLogged.addAll(rackAdjustCgsForLog);
            }
        } else if (rackAdjustCgsForLog.size() == 0) {
            ecTierVolInfo.clearVolumeAlarm(AlarmId.VOLUME_ALARM_CGS_VIOLATING_RACK_RELIABILITY);
            rackAdjustCgsLogged.clear();
        }
    }
}
