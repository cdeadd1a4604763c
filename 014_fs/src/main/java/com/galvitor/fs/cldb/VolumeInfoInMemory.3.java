package com.galvitor.fs.cldb;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Common;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * In-memory volume state: container and space accounting, quota and
 * replication data, tiering revoke locks, and tier gateway statistics.
 */
public class VolumeInfoInMemory implements Filterable {
    private static final Logger LOG = LogManager.getLogger(VolumeInfoInMemory.class);
    private static final StorageLabelManager storageLabelMgr = StorageLabelManager.getInstance();

    /**
     * volumeLock guards the properties, access time and gateway fields; atomicOpLock guards the
     * space and container counters and the reservation map.
     */
    private Lock volumeLock;
    private Lock atomicOpLock;

    // access time
    private long aTime;

    private long rebootSeqNo;
    private long sequenceNo;

    private CLDBProto.TierGatewayAssignState gwAssignState;
    private long proposedGwId;
    private boolean revokeExplicit;
    private boolean deleteCacheVolFromGw;
    private CLDBProto.VolumeTierStats volTierStats;

    /*
     * The following variables  are for volume quota management, if you are changing
     * any of owned/shared/container count etc., make sure you grab the atomicOpLock first
     */
    private long owned;
    private long shared;
    private long logicalUsed;
    private long totalData;
    private long offloaded;
    private long purged;
    private int numFile;
    private int numDir;
    private int numFidMap;
    private int numTable;
    private int numS3Bucket;
    private int numNonMetaContainers;
    private int numMetaContainers;
    /**
     * Containers per type that have been reserved but not yet created, kept under atomicOpLock.
     */
    private Map<CLDBProto.ContainerType,Integer> numReservedForCreate;

    private VolumeAlarms alarms;
    private int lastLowestReplForUnderReplicatedAlarms;

    // when volume if out of topology, CLDB needs to worry about under-replication
    private boolean partlyOutOfTopology;
    // shadow var. only containers should be based on this.
    // put it in the VolumeInfoInMemory so that all containers associated with the volume go in
    // and out of namespace replication mode uniformly
    private boolean namespaceReplicationEnabled;

    private CLDBProto.VolumeProperties volumeProperties;
    private int[] replicationList;

    private final CLDBConfiguration conf;

    private final Table tableStore;
    private final TierGatewayHandler tierGatewayHandler;

    // *** Synchronized by revokeReqLock ***
    private Object revokeReqLock;
    private CLDBProto.TierGatewayRevokeTaskStates revokeState;
    // *** Synchronized by revokeReqLock ***
    private boolean revokeInProgress;

    // *** volTieringInfo, must be synchronized by revokeReqLock ***
    private VolumeTieringInfo volTieringInfo;

    //-------------------------------------------------


    public void clearVolumeUnderReplicatedAlarm() {
        // Nothing to clear when no alarms object exists.
        if (alarms == null) {
            return;
        }

        alarms.clearAlarm(Common.AlarmId.VOLUME_ALARM_DATA_UNDER_REPLICATED);
        // -1 resets the tracked lowest replication once the under-replicated alarm is cleared.
        lastLowestReplForUnderReplicatedAlarms = -1;
    }

    public int getNumAllContainers() {
        return numMetaContainers + numNonMetaContainers;
    }

    public int getNumNonMetaContainers() {
        return numNonMetaContainers;
    }

    public int getNumMetaContainers() {
        return numMetaContainers;
    }

    public int getNumContainers(CLDBProto.ContainerType cntrType) {
        // The name container is counted among the non-meta containers, so data containers are the
        // non-meta count minus one. Example: 5 non-meta containers gives 1 namespace container and
        // 4 data containers; 0 non-meta containers would give -1.
        switch (cntrType) {
            case NameSpaceContainer:
                return 1;
            case DataContainer:
                return numNonMetaContainers - 1;
            case MetaDataContainer:
                return numMetaContainers;
            default:
                return 0;
        }
    }

    long getOwned() {
        return owned;
    }


    public long getShared() {
        return shared;
    }

    public long getTotal() {
        long retVal = 0;
        atomicOpLock.lock();
        try {
            retVal = owned + getSnapshotOwned();
        } finally {
            atomicOpLock.unlock();
        }
        return retVal;
    }

    public long getTotalData() {
        return totalData;
    }

    /**
     * Shared and snapshot-owned space are not added together, only the larger of the two. Example:
     * owned 100, shared 30, snapshots 50 gives 150.
     */
    public long getTotalUsed() {
        // consider owned plus max of shared and snapshotSize
        return owned + Math.max(getSnapshotOwned(), shared);
    }

    public long getUsed() {
        long retVal = 0;
        atomicOpLock.lock();
        try {
            retVal = owned + shared;
        } finally {
            atomicOpLock.unlock();
        }
        return retVal;
    }

    public long getLogicalUsed() {
        return logicalUsed;
    }

    /**
     * A quota of 0 means unlimited. Usage above the quota is clamped to 0 instead of going
     * negative. Example: quota 1000 and used 400 gives 600, and used 1200 gives 0.
     */
    long getAvailable() {
        if (volumeProperties.getVolumeQuotaSizeMB() == 0) {
            return Long.MAX_VALUE;
        }

        if (volumeProperties.getVolumeQuotaSizeMB() < getUsed()) {
            return 0;
        }

        return volumeProperties.getVolumeQuotaSizeMB() - getUsed();
    }

    public CLDBProto.VolumeProperties getVolumeProperties() {
        return volumeProperties;
    }

    public long getAtime() {
        return aTime;
    }

    public void updateAtime(long aTime) {
        volumeLock.lock();
        try {
            this.aTime = aTime;
        } finally {
            volumeLock.unlock();
        }
    }

    /**
     * Returns how many containers were actually reserved, from 0 up to numToCreate, and the caller
     * is expected to give that same number back through unReserveContainersToCreate. Example:
     * maxAllowed 10, 6 existing, 3 already reserved leaves 1 available, so a request for 5
     * reserves 1 and the stored reservation becomes 4.
     */
    public int reserveContainersToCreate(CLDBProto.ContainerType cntrType, int numToCreate, int maxAllowed) {
        // The existing count is read before atomicOpLock is taken; only the reservation map is
        // updated under the lock.
        int currentCount = getNumContainers(cntrType);
        if (currentCount >= maxAllowed) {
            return 0;
        }

        // Get number pending create
        int numAvailable = maxAllowed - currentCount;
        atomicOpLock.lock();
        try {
            int numReserved = numReservedForCreate.getOrDefault(cntrType, 0);
            numAvailable -= numReserved;
            if (numAvailable <= 0) {
                return 0;
            }

            // Reserve what we have avaialable
            numToCreate = Math.min(numAvailable, numToCreate);
            numReservedForCreate.put(cntrType, numReserved + numToCreate);
            return numToCreate;
        } finally {
            atomicOpLock.unlock();
        }
    }

    public void unReserveContainersToCreate(CLDBProto.ContainerType cntrType, int num) {

        atomicOpLock.lock();

        try {
            int numReserved = numReservedForCreate.getOrDefault(cntrType, 0);
            // Releasing more than is reserved is ignored entirely rather than partly applied, so
            // the count never goes negative.
            if (numReserved < num) {
                return;
            }
            numReservedForCreate.put(cntrType, numReserved - num);
        } finally {
            atomicOpLock.unlock();
        }
    }

    public void updateVolumeReplicationList(List<Integer> replicationList) {
        volumeLock.lock();
        try {
            // Copies exactly 11 entries, indexes 0 through 10, so the incoming list needs at least
            // 11 elements and the array at least 11 slots, or an IndexOutOfBounds exception is
            // thrown.
            for (int i = 0; i <= 10; i++) {
                this.replicationList[i] = replicationList.get(i);
            }
        } finally {
            volumeLock.unlock();
        }
    }

    public void updateVolumeAdvisoryQuota(int quotaInMB) {

        volumeLock.lock();
        try {

            // update the volume properties
            volumeProperties = CLDBProto.VolumeProperties.newBuilder(volumeProperties).setVolumeQuotaAdvisorySizeMB(quotaInMB).build();

        } finally {
            volumeLock.unlock();
        }
    }


    /**
     * The caller must hold volumeLock. A null argument means the current properties. getUsed takes
     * atomicOpLock inside, so the order is always volumeLock and then atomicOpLock.
     */
    CLDBProto.VolumeQuotaInfo getVolumeQuotaInfoLocked(CLDBProto.VolumeProperties volProperties) {

        if (volProperties == null) {
            volProperties = volumeProperties;
        }

        CLDBProto.VolumeQuotaInfo.Builder volQuotaB = CLDBProto.VolumeQuotaInfo.newBuilder()
                .setVolumeQuotaSizeMB(volProperties.getVolumeQuotaSizeMB())
                .setVolumeAdvisoryQuotaSizeMB(volProperties.getVolumeQuotaAdvisorySizeMB())
                .setVolumeUsedSizeMB(getUsed())
                .setVolumeLogicalUsedSizeMB(logicalUsed)
                .setVolumeOwnedSizeMB(owned)
                .setVolumeSharedSizeMB(shared)
                .setVolumeDataSizeMB(totalData)
                .setVolumePurgedSizeMB(purged)
                .setVolumeRecalledSizeMB(offloaded - purged);

        // Object counts are reported only for volumes whose stats are tracked.
        if (isVolumeStatsTracked()) {
            volQuotaB.setNumFile(numFile)
                    .setNumDir(numDir)
                    .setNumFidMap(numFidMap)
                    .setNumTable(numTable)
                    .setNumS3Bucket(numS3Bucket);
        }
        return volQuotaB.build();
    }

    CLDBProto.VolumeQuotaInfo getVolumeQuotaInfo() {
        volumeLock.lock();
        try {
            return getVolumeQuotaInfoLocked(null);
        } finally {
            volumeLock.unlock();
        }
    }

    /**
     * Returns null only when needsCid is set and the root container is not in the active map;
     * otherwise the root container fields are just left out.
     */
    CLDBProto.VolumeInfo getFullVolumeInfo(boolean needsCid) {

        CLDBProto.VolumeInfo.Builder volInfo = CLDBProto.VolumeInfo.newBuilder();
        int rootCid = 0;

        volumeLock.lock();

        try {
            CLDBProto.VolumeQuotaInfo volQuota = getVolumeQuotaInfoLocked(volumeProperties);

            volInfo.setVolProperties(getVolPropsWithDefaultValues(volumeProperties))
                    .setVolQuota(volQuota)
                    .setVolumeId(volumeProperties.getVolumeId())
                    .setAeProperty(getAeInfoInMemory().aePropertiesWithSize())
                    .setPartlyOutOfTopology(partlyOutOfTopology)
                    .setNumMetaContainers(getNumMetaContainers());
            // An access time of 0 is treated as never set and is not reported.
            if (aTime != 0) {
                volInfo.setAtime(aTime);
            }

            rootCid = volumeProperties.getRootContainerId();

            volInfo.setVolumeSnapshotsOwnedSizeMB(getSnapshotOwned());
            volInfo.addAllVolumeReplication(getVolumeReplicationInfo());

        } finally {
            volumeLock.unlock();
        }


        // Container lookups run after volumeLock is released and use the root container id
        // captured while it was held.
        CLDBProto.ContainerInfo rootContainerInfo = ActiveContainersMap.getInstance().containerLookup(rootCid);
        // Return error if caller needs container info
        if (needsCid && rootContainerInfo == null) {
            return null;
        }

        if (rootContainerInfo != null) {
            volInfo.setRootContainer(rootContainerInfo);
        }

        int csize = ActiveContainersMap.getInstance().getContainerSize(rootCid);
        // A negative size means no size is known, so the field is left unset.
        if (csize >= 0) {
            volInfo.setRootContainerSizeMB(csize);
        }

        List<CLDBProto.NoteEntry> notes = getNoteEntries();
        if (notes.size() > 0) {
            volInfo.addAllNotes(notes);
        }

        if (volumeProperties.hasGatewayId()) {
            TierGateway tg = tierGatewayHandler.getTierGateway(volumeProperties.getGatewayId());
            if ((tg != null) && (tg.getIPAddressList() != null) && (tg.getIPAddressList().size() > 0)) {
                volInfo.addAllGatewayIps(tg.getIPAddressList());
            }
        }

        return volInfo.build();
    }

    private CLDBProto.VolumeProperties getVolPropsWithDefaultValues(CLDBProto.VolumeProperties volProps) {
        CLDBProto.VolumeProperties.Builder fullVolProps = CLDBProto.VolumeProperties.newBuilder(volProps);

        // Fill in the default auto-offload threshold for volumes with an EC tier
        if (VolumeManager.getInstance().hasECTier(volProps) && !volProps.hasAutoOffloadThresholdGB()) {
            fullVolProps.setAutoOffloadThresholdGB(conf.getAutoOffloadThresholdSizeGB());
        }

        // When label-based storage is on, label names replace the stored label ids in the returned
        // properties. An id is cleared only when a name was found for it.
        if (conf.isLabelBasedStorageEnabled()) {
            String label = storageLabelMgr.getLabelName(volProps, CLDBProto.ContainerType.DataContainer);
            if (label != null) {
                fullVolProps.setLabel(label);
                fullVolProps.clearLabelId();
            }

            label = storageLabelMgr.getLabelName(volProps, CLDBProto.ContainerType.NameSpaceContainer);
            if (label != null) {
                fullVolProps.setNameCntrLabel(label);
                fullVolProps.clearNameCntrLabelId();
            }
        }
        // The container count always comes from the in-memory counters, overriding whatever the
        // stored properties hold.
        fullVolProps.setNumContainers(getNumAllContainers());

        return fullVolProps.build();
    }

    boolean isNamespaceReplicationEnabled() {
        return namespaceReplicationEnabled;
    }

    void enableNamespaceReplication() {
        namespaceReplicationEnabled = true;
    }

    void setVolumeProperties(CLDBProto.VolumeProperties newVolProperties) {
        setVolumeProperties(newVolProperties, true);
    }

    /**
     * The table is written first and memory is updated only when the write returns 0, so a failed
     * write leaves the in-memory properties unchanged. The table gets the optimized form, while
     * memory keeps the result of restoreNamespaceReplication.
     */
    void setVolumeProperties(CLDBProto.VolumeProperties newVolProperties, boolean fixSnapshotsCount) {
        volumeLock.lock();
        try {
            if (fixSnapshotsCount) {
                newVolProperties = fixNumSnapshotsInVolumeProperties(newVolProperties);
            }
            int status = tableStore.updateVolumeProperties(optimizeVolPropsForTable(newVolProperties));
            if (status == 0) {
                volumeProperties = restoreNamespaceReplication(newVolProperties);
            }
        } finally {
            volumeLock.unlock();
        }
    }


    private long GenerateCycleId() {
        long cycleId;

        // The id is built from the current sequence number before it is advanced, so consecutive
        // calls within one reboot sequence differ in their low part.
        cycleId = Util.makeLongFromInts(rebootSeqNo, sequenceNo);
        sequenceNo++;
        return cycleId;
    }


    /**
     * Caller must hold revokeReqLock. A free lock goes to any owner. A held lock is granted again
     * only on a reentrant request from the owner already recorded. The owner stays in
     * volTieringInfo after release, which is why revokeSmStateStr can print a "last owner".
     */
    private boolean getRevokeSmLockInternal(CLDBProto.RevokeSmOwner owner, boolean reentrant) {

        if (!revokeInProgress) {
            revokeInProgress = true;
            volTieringInfo.revokeSmOwner = owner;
            logAvMsgDebug("SML: Granted lock to owner: " + owner.name());
            return true;
        }

        if ((reentrant == true) && (volTieringInfo.revokeSmOwner == owner)) {
            logAvMsgDebug("SML: Lock already held by owner: " + owner.name());
            return true;
        }

        return false;
    }
    
    /*
     * Get revoke SM lock involves acquiring lock and then checking if this volume is suspended
     * if volume suspended, return failure, otherwise return ok. 
     */
    public int getRevokeSmLock(CLDBProto.RevokeSmOwner owner) {
        return getRevokeSmLock(owner, false);
    }

    public int getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner owner) {
        return getRevokeSmLock(owner, true);
    }

    /**
     * Returns 0 when the lock is granted and tiering is allowed for this owner, 1 when another
     * owner has suspended tiering, and 37 when a different owner holds the lock. A NoOwner
     * suspension blocks nobody. On a suspended result the lock is released before returning, so a
     * reentrant caller that already held it loses it here.
     */
    public int getRevokeSmLock(CLDBProto.RevokeSmOwner owner, boolean reentrant) {
    
        synchronized (revokeReqLock) {
            if (getRevokeSmLockInternal(owner, reentrant) == true) {
                CLDBProto.VolumeProperties volProps = getVolumeProperties();
                
                // If tiering suspended, return appropriate completion status
                if (volProps.hasTieringSuspendedBy()) {
                    if ((volProps.getTieringSuspendedBy() == CLDBProto.RevokeSmOwner.NoOwner)
                            || (volProps.getTieringSuspendedBy() == owner)) {
                        return 0; // tiering allowed for this owner.
                    } else {
                        LOG.debug("getRevokeSmLock, volume:{} suspended by other than:{}, currently suspended by:{}", 
                                volProps.getVolumeName(), owner.name(), volProps.getTieringSuspendedBy().name());
                        // releaseRevokeSmLock synchronizes on revokeReqLock again; Java monitors
                        // are reentrant, so the nested acquire does not block.
                        releaseRevokeSmLock(owner);
                        return 1; // suspended
                    }
                }
                return 0; // not suspended
            }
        }
        
        return 37; // TryAgain. 
    }

    public boolean holdingRevokeSmLock(CLDBProto.RevokeSmOwner owner) {

        boolean retval;

        synchronized (revokeReqLock) {
            if (revokeInProgress && volTieringInfo.revokeSmOwner == owner) {
                retval = true;
            } else {
                retval = false;
            }
        }

        return retval;
    }

    /**
     * Quiet form of releaseRevokeSmLock: a mismatch or an unheld lock returns false with only a
     * debug message.
     */
    public boolean releaseIfHeld(CLDBProto.RevokeSmOwner owner) {

        boolean releaseLock;

        synchronized (revokeReqLock) {

            if (revokeInProgress && volTieringInfo.revokeSmOwner == owner) {
                revokeInProgress = false;
                logAvMsgDebug("SML: Releasing lock, because same owner, owner: " + owner.name());
                releaseLock = true;
            } else {

                if (revokeInProgress) {
                    logAvMsgDebug("SML: Not releasing lock, because owner differ, lockOwner: " + volTieringInfo.revokeSmOwner.name() + ", requesing owner: "
                            + owner.name());
                } else {
                    logAvMsgDebug("SML: Lock not held, not releasing, requesting owner: " + owner.name());
                }

                releaseLock = false;
            }
        }

        return releaseLock;
    }

    public boolean releaseRevokeSmLock(CLDBProto.RevokeSmOwner owner) {

        synchronized (revokeReqLock) {

            // Releasing a lock that is not held, or that is held by another owner, is refused and
            // logged as an error.
            if (!revokeInProgress || volTieringInfo.revokeSmOwner != owner) {
                logAvMsg(
                        "SML: Error release of lock, lockHeld: " + revokeInProgress + "  lockOwner: " + volTieringInfo.revokeSmOwner.name() + ", requester: "
                                + owner.name());
                return false;
            }

            if (revokeInProgress) {
                revokeInProgress = false;
                logAvMsgDebug("SML: Released revoke lock, owner: " + owner.name());
                return true;
            }
        }

        logAvMsgDebug("SML: Error, token release requested when token is not held");
        return false;

    }

    /**
     * Clears the lock no matter who holds it. The recorded owner is left in place, so later logs
     * still show it.
     */
    public void forceRemoveRevokeSmLock() {

        LOG.info("forceRemoveRevokeSmLock, force reset RevokeSM for volume:{}, present owner :{}", getVolumeId(), volTieringInfo.revokeSmOwner.name());

        synchronized (revokeReqLock) {
            revokeInProgress = false;
        }

        return;
    }

    public boolean revokeInProgress() {

        boolean retval;

        synchronized (revokeReqLock) {
            retval = revokeInProgress;
        }

        return retval;
    }

    public CLDBProto.RevokeSmOwner revokeSmOwner() {

        CLDBProto.RevokeSmOwner owner;

        synchronized (revokeReqLock) {
            owner = volTieringInfo.revokeSmOwner;
        }

        return owner;
    }

    public String revokeSmStateStr() {

        synchronized (revokeReqLock) {
            if (revokeInProgress) {
                return "lock held: " + revokeInProgress + ", owner: " + volTieringInfo.revokeSmOwner.name();
            } else {
                return "lock held: " + revokeInProgress + ", last owner: " + volTieringInfo.revokeSmOwner.name();
            }
        }
    }

    public CLDBProto.TierGatewayRevokeTaskStates getRevokeReqState() {
        CLDBProto.TierGatewayRevokeTaskStates retVal;
        synchronized (revokeReqLock) {
            retVal = revokeState;
        }

        return retVal;
    }

    public void setRevokeReqState(CLDBProto.TierGatewayRevokeTaskStates newState) {
        synchronized (revokeReqLock) {
            revokeState = newState;
            logAvMsgDebug("Revoke state changed, state: " + newState.name());
        }
    }

    public int getTierWeight() {
        return 1;
    }

    //---------------------------------------------------------------------------------------------------
    // Gateway Volume Assingment Handling
    //----------------------------------------------------------------------------------------------------

    public void setRevokeExplicit(boolean _revokeExplicit) {
        volumeLock.lock();
        try {
            revokeExplicit = _revokeExplicit;
            logAvMsg("Setting revokeExplicit as : " + this.revokeExplicit);
        } finally {
            volumeLock.unlock();
        }
    }

    public boolean getRevokeExplicit() {
        volumeLock.lock();
        try {
            logAvMsg("Returning revokeExplicit as : " + this.revokeExplicit);
            return revokeExplicit;
        } finally {
            volumeLock.unlock();
        }
    }

    public void setDeleteCacheVolFromGw(boolean _deleteCacheVolFromGw) {
        volumeLock.lock();
        try {
            deleteCacheVolFromGw = _deleteCacheVolFromGw;
            logAvMsg("Setting deleteCacheVolFromGw as : " + this.deleteCacheVolFromGw);
        } finally {
            volumeLock.unlock();
        }
    }

    public boolean getDeleteCacheVolFromGw() {
        volumeLock.lock();
        try {
            return deleteCacheVolFromGw;
        } finally {
            volumeLock.unlock();
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    // Volume Info Handling
    //------------------------------------------------------------------------------------------------------------------
    public CLDBProto.VolumeTierStats getVolumeTierStats() {
        return volTierStats;
    }

    /**
     * Returns 22 and leaves the stored stats untouched when the sequence fields are missing or
     * stale, and 0 once the stats are stored. Fields absent from the input keep their previous
     * values, so partial reports merge into the stored stats.
     */
    public int updateVolumeTierStats(CLDBProto.VolumeTierStats iTierStats) {

        volumeLock.lock();
        try {
            CLDBProto.VolumeTierStats.Builder newTierStats = null;
            CLDBProto.VolumeTierStats oldTierStats = this.getVolumeTierStats();
            int volId = getVolumeId();
            // Discard stats from older events
            if (!iTierStats.hasSeq() || !iTierStats.getSeq().hasRequestNum() || !iTierStats.getSeq().hasGatewayUniq()) {
                // all required params for validation not set
                LOG.error("updateVolumeTierStats, stats doesn't contain required parameters for validation, volId: {}", volId);
                return 22;
            }

            if (oldTierStats != null) {
                // For same gateway, validate the seq number
                if (oldTierStats.getSeq().getGatewayUniq().equals(iTierStats.getSeq().getGatewayUniq())) {
                    // stats received for smaller request on same gw, current stats must have higher request number.
                    if (oldTierStats.getSeq().getRequestNum() >= iTierStats.getSeq().getRequestNum()) {
                        LOG.error("updateVolumeTierStats, volumeId:{}, skipping stale stats, stored req num:{}, new req num:{}", volId,
                                oldTierStats.getSeq().getRequestNum(), iTierStats.getSeq().getRequestNum());
                        return 22;
                    }
                }
                newTierStats = CLDBProto.VolumeTierStats.newBuilder(oldTierStats);
            } else {
                newTierStats = CLDBProto.VolumeTierStats.newBuilder();
            }

            // update various fields
            newTierStats.setSeq(iTierStats.getSeq());

            newTierStats.setVolId(volId);

            if (iTierStats.hasMfsDataSize()) {
                newTierStats.setMfsDataSize(iTierStats.getMfsDataSize());
            }
            if (iTierStats.hasTierDataSize()) {
                newTierStats.setTierDataSize(iTierStats.getTierDataSize());
            }
            if (iTierStats.hasGarbageTierDataSize()) {
                newTierStats.setGarbageTierDataSize(iTierStats.getGarbageTierDataSize());
            }
            if (iTierStats.hasOffloadAvgThroughput()) {
                newTierStats.setOffloadAvgThroughput(iTierStats.getOffloadAvgThroughput());
            }
            if (iTierStats.hasRecallAvgThroughput()) {
                newTierStats.setRecallAvgThroughput(iTierStats.getRecallAvgThroughput());
            }
            if (iTierStats.hasJobProgressInPercentage()) {
                newTierStats.setJobProgressInPercentage(iTierStats.getJobProgressInPercentage());
            }
            if (iTierStats.hasCurrJobOffloadedDataSize()) {
                newTierStats.setCurrJobOffloadedDataSize(iTierStats.getCurrJobOffloadedDataSize());
            }
            if (iTierStats.hasCurrJobRecalledDataSize()) {
                newTierStats.setCurrJobRecalledDataSize(iTierStats.getCurrJobRecalledDataSize());
            }
            if (iTierStats.hasCurrJobReclaimedDataSize()) {
                newTierStats.setCurrJobReclaimedDataSize(iTierStats.getCurrJobReclaimedDataSize());
            }

            if (iTierStats.hasCompactionStats()) {

                CLDBProto.CompactionTierStats iCompactionStats = iTierStats.getCompactionStats();
                CLDBProto.CompactionTierStats.Builder newCompactionStats = null;

                if ((oldTierStats != null) && oldTierStats.hasCompactionStats()) {
                    newCompactionStats = CLDBProto.CompactionTierStats.newBuilder(oldTierStats.getCompactionStats());
                } else {
                    newCompactionStats = CLDBProto.CompactionTierStats.newBuilder();
                }
                // Only job progress is copied from the incoming compaction stats; any other
                // compaction fields keep their stored values.
                newCompactionStats.setJobProgressInPercentage(iCompactionStats.getJobProgressInPercentage());

                newTierStats.setCompactionStats(newCompactionStats.build());
            }

            this.volTierStats = newTierStats.build();
        } finally {
            volumeLock.unlock();
        }

        return 0;
    }

    /**
     * Always returns 0.
     */
    public int setProposedGwId(long gwId) {
        volumeLock.lock();
        this.proposedGwId = gwId;
        logAvMsgDebug("Setting proposedGwId: " + gwId);
        volumeLock.unlock();

        return 0;
    }

    public long getProposedGwId() {
        long gwId = 0;
        volumeLock.lock();
        gwId = this.proposedGwId;
        volumeLock.unlock();

        return gwId;
    }

    public void setGwAssignState(CLDBProto.TierGatewayAssignState st) {
        volumeLock.lock();
        // The assignment epoch is reset only on a transition into ASSIGNED from another state;
        // setting ASSIGNED again keeps the current epoch.
        if (gwAssignState != CLDBProto.TierGatewayAssignState.ASSIGNED && st == CLDBProto.TierGatewayAssignState.ASSIGNED) {
            resetAssignmentEpoch();
        }
        gwAssignState = st;
        logAvMsgDebug("Setting state to " + st.toString());
        volumeLock.unlock();
    }
}
