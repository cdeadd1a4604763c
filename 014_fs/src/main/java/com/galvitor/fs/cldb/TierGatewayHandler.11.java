package com.galvitor.fs.cldb;

import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.tier.Compactor;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.topology.TierGateway;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Drives suspend, resume and flush of volume tiering against the tier gateways. Gateway-side
 * volume state is changed under gatewayLock; task store reads also take taskLock.
 */
public class TierGatewayHandler {

    private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final CLDBServer cldbServer  = CLDBServerHolder.getInstance();
    private final TierTaskStore tierStore = TierTaskStore.getInstance();
    private final VolumeManager volumeManager;
    private final ActiveVolumeMap volumeMap;
    private Compactor compactor;

    // Locks for cache access
    private ReadWriteLock gatewayLock;  // Serializes access to gateway states as needed.
    private ReadWriteLock taskLock;

    // TierGateways- all gateway entities in cluster mapped by id.
    private Map<Long, TierGateway> gatewayIdToTGMap;

    /**
     * Persists the suspending owner and drops the gateway id, so the volume needs a fresh
     * assignment after resume. It returns 2 if the volume is absent from the map. Otherwise it
     * returns the table status.
     */
    private int markVolumeTieringSuspended(int volumeId, CLDBProto.RevokeSmOwner tieringSuspendedBy) {
        VolumeInfoInMemory volInfo;
        volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
        if ((volProps == null) || (volInfo == null)) {
            return 2;
        }

        CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties.newBuilder(volProps)
                .setTieringSuspendedBy(tieringSuspendedBy).clearGatewayId().build();

        // Update volume info and properties
        int status;
        status = Table.getInstance().volumeUpdate(newVolProps.getVolumeId(),
                volumeMap.optimizeVolPropsForTable(newVolProps));
        // The cached assignment is reset only after the table update succeeds. On failure, memory
        // keeps its previous state.
        if (status == 0) {
            volumeMap.updateVolume(newVolProps);

            // Mark volume assignment info and ready for assignment.
            volInfo.setProposedGwId(TierGateway.INVALID_TIER_GATEWAY_ID);
            volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
            volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.NONE);
            LOG.info("suspendVolTiering, volume:{} owner:{}, markVolumeTieringSuspended successful",
                    volumeId, tieringSuspendedBy.name());
        }
        return status;
    }

    /**
     * Only the suspending owner may clear the persisted suspension, or any owner when it is
     * NoOwner or when forceResetOwner is set. Otherwise it returns 22. The in-memory revoke state
     * is reset even when the properties carry no suspension.
     */
    private int resumeVolTiering(CLDBProto.VolumeProperties volProps, boolean forceResetOwner,
                                 CLDBProto.RevokeSmOwner requestingOwner) {
        int status = 0;
        int volumeId;
        VolumeInfoInMemory volInfo;

        volumeId = volProps.getVolumeId();
        volProps.getVolumeName();

        if (volProps.hasTieringSuspendedBy()) {
            // Update table & persist.
            // Hold volume lock for table operations.
            volumeMap.volumesLock.lock(volumeId);
            try {
                if (volProps.getTieringSuspendedBy() != CLDBProto.RevokeSmOwner.NoOwner &&
                        volProps.getTieringSuspendedBy() != requestingOwner && !forceResetOwner) {
                    LOG.error("unable to resumeVolTiering, volumeId:{} requested by:{}, suspended by:{}",
                            volumeId, requestingOwner.name(), volProps.getTieringSuspendedBy().name());
                    // Suspended by a different owner and no forced reset requested.
                    return 22;
                }
                // Clear tieringSuspendedBy, if any.
                CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties.newBuilder(volProps)
                        .clearTieringSuspendedBy().build();
                // The table is written before the in-memory map, so the map never shows a resume
                // that was not persisted.
                status = Table.getInstance().volumeUpdate(newVolProps.getVolumeId(),
                        volumeMap.optimizeVolPropsForTable(newVolProps));
                if (status != 0) {
                    LOG.error("resumeVolTiering, volumeUpdate failed, volume:{} status:{}", volumeId, status);
                    return status;
                }
                volumeMap.updateVolume(newVolProps);
            } catch (Exception ex) {
                LOG.error("resumeVolTiering, volumeUpdate failed, volume:{}", volumeId, ex);
            } finally {
                volumeMap.volumesLock.unlock(volumeId);
            }

        }

        // Get VolInfo for cached operations
        volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return 2;
        }
        gatewayLock.writeLock().lock();
        try {
            volInfo.setRevokeExplicit(false);
            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Released);
            volInfo.resetSuspendTieringCookie();
            // The revoke lock is force-removed only on a forced reset. Otherwise the owner's lock
            // stays as it is.
            if (forceResetOwner) {
                volInfo.forceRemoveRevokeSmLock();
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }

        LOG.info("resumeVolTiering, volume:{} successful", volumeId);
        return status;
    }

    /**
     * The lookup includes deleted volumes. A flush is refused with 1 when the offload task is a
     * VOLUME_DELETE. Any exception becomes 10003.
     */
    private int startTierVolumeFlush(CLDBProto.RevokeSmOwner owner, int volumeId, CLDBProto.SuspendVolTieringReq req) {

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, true);
        if (volInfo == null) {
            LOG.error("volume does not exists, startTierVolumeFlush could not be started for : {}",
                    volumeId);
            return 2;
        }
        LOG.info("trying to initiate startTierVolumeFlush for volume: {}", volumeId);
        try {
            CLDBProto.OffloadTask offloadTask = tierStore.offloadRecallTaskLookup(volumeId);
            if (offloadTask != null && offloadTask.getOp() == CLDBProto.VolumeTierOp.VOLUME_DELETE) {
                LOG.error("startTierVolumeFlush not permitted for volume : {} as already deleted", volumeId);
                return 1;
            }
            return startVolumeFlushLocked(owner, volumeId, req);
        } catch (Exception e) {
            LOG.error("startTierVolumeFlush task failed for volume : {} with exception : ",
                    volumeId, e);
            e.printStackTrace();
            return 10003;
        }
    }

    private int checkForTierVolumeFlushStatus(int volumeId) {
        // Default check will be for existing volumes
        return checkForTierVolumeFlushStatus(volumeId, false);
    }

    /**
     * Checks the flush begun by startVolumeFlushLocked. An abort that ended with status 0 or 4
     * gives 0. One that ended with any other status returns that status, for example 5 gives 5. An
     * abort not yet ended gives 11. If there is no task to check, it gives 2.
     */
    private int checkForTierVolumeFlushStatus(int volumeId, boolean checkForDeletedVolumes) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, checkForDeletedVolumes);
        if (volInfo == null) {
            LOG.error("volume does not exists, checkForTierVolumeFlushStatus could not take place for : {}",
                    volumeId);
            return 2;
        }

        // gatewayLock is taken before taskLock and released in reverse order. Other code that
        // takes both should keep this order.
        gatewayLock.readLock().lock();
        taskLock.readLock().lock();
        try {
            CLDBProto.OffloadTask offloadVolumeTask = tierStore.offloadRecallTaskLookup(volumeId);
            CLDBProto.CompactionTask cTask = tierStore.compactionTaskLookup(volumeId);
            boolean compactionAborted = volInfo.compactionAbortedForFlush();
            // After a compaction abort for this flush, the compaction task alone decides the
            // result, even if an offload task exists. If the flag is set but there is no
            // compaction task, or there is no offload task and no flag, it returns 2.
            if (offloadVolumeTask == null || compactionAborted) {
                if (!((cTask != null) && compactionAborted)) {
                    return 2;
                }
                // CompactionTask was aborted for flushVol operation.
                // Check for Compaction task status.
                CLDBProto.CompactionTaskState taskState = cTask.getState();
                int status = cTask.getStatus();
                LOG.info("checkForTierVolumeFlushStatus Compaction, volumeId:{}, state:{}, status:{}",
                        volumeId, taskState, status);
                if (taskState == CLDBProto.CompactionTaskState.COMPACTION_ABORT_END &&
                        (status == 0 ||
                        status == 4)) {
                    return 0;
                } else if (taskState == CLDBProto.CompactionTaskState.COMPACTION_ABORT_END &&
                        status != 0) {
                    return status;
                } else {
                    return 11;
                }
            }

            CLDBProto.OffloadTaskState taskState = offloadVolumeTask.getState();
            int status = offloadVolumeTask.getStatus();
            LOG.info("checkForTierVolumeFlushStatus Offload, volumeId:{}, state:{}, status:{}",
                    volumeId, taskState, status);
            if ((taskState == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END) &&
                    ((status == 0) ||
                    (status == 4))) {
                return 0;
            } else if (taskState == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END &&
                    status != 0) {
                return status;
            } else {
                return 11;
            }
        } catch (Exception e) {
            LOG.error("checkForTierVolumeFlushStatus volume : {} Exception: {}", volumeId, e);
            e.printStackTrace();
            return 10003;
        } finally {
            taskLock.readLock().unlock();
            gatewayLock.readLock().unlock();
        }
    }

    /**
     * A failed task counts as pending only when its error is retriable. Paused, ended and
     * abort-ended tasks do not count. external selects the external task store.
     */
    private boolean isOffloadTaskPending(int volId, boolean external) {
        CLDBProto.OffloadTask oTask = null;

        if (external) {
            oTask = tierStore.offloadRecallExtTaskLookup(volId);
        } else {
            oTask = tierStore.offloadRecallTaskLookup(volId);
        }

        if (oTask != null) {
            CLDBProto.OffloadTaskState tState = oTask.getState();
            switch (tState) {
                case OFFLOAD_FAIL:
                    if (isRetriableOffloadError(oTask.getStatus())) {
                        return true;
                    }
                    return false;
                case OFFLOAD_PAUSED:
                case OFFLOAD_END:
                case OFFLOAD_ABORT_END:
                    return false;
                case OFFLOAD_INIT:
                case OFFLOAD_START:
                case OFFLOAD_ABORT_START:
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Return true if compaction stage is pending, false otherwise.
     * @param volId : volume id of volume being evaluated
     * @param external : true to look up the external compaction task
     *                 instead of the regular one.
     * @return : Return true if compaction stage is pending,
     *           false otherwise.
     */
    public boolean isCompactionTaskPending(int volId, boolean external) {
        // Same rule as isOffloadTaskPending: a failed task is pending only if Compactor deems its
        // error retriable, and a paused task is not pending.
        CLDBProto.CompactionTask oldCompTask = null;

        if (external) {

            oldCompTask = tierStore.compactionExtTaskLookup(volId);
        } else {
            oldCompTask = tierStore.compactionTaskLookup(volId);
        }

        if (oldCompTask != null) {
            CLDBProto.CompactionTaskState tState = oldCompTask.getState();
            switch (tState) {
                case COMPACTION_INIT:
                case COMPACTION_START:
                case COMPACTION_ABORT_START:
                    return true;
                case COMPACTION_FAIL:
                    if (Compactor.isRetriableCompactionError(oldCompTask.getStatus())) {
                        return true;
                    }
                    return false;
                case COMPACTION_PAUSED:
                case COMPACTION_END:
                case COMPACTION_ABORT_END:
                    return false;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }

    /*
    * Check whether the external Compaction task needs aborting for a flush.
    * RETURNS:
    * 0  -> Compaction task running, needs aborting.
    * 11 -> Compaction task pending, retry later.
    * 14 -> No pending compaction task.
     */
    private int flushCompactionRequired(int volId) {
        // Only the external compaction task is consulted. Failed, paused and finished tasks all
        // give 14, so the flush goes on to the offload abort.
        CLDBProto.CompactionTask oldCompTask = tierStore.compactionExtTaskLookup(volId);
        if (oldCompTask != null) {
            CLDBProto.CompactionTaskState tState = oldCompTask.getState();
            switch (tState) {
                case COMPACTION_INIT:
                    return 11;
                case COMPACTION_START:
                case COMPACTION_ABORT_START:
                    return 0;
                case COMPACTION_FAIL:
                case COMPACTION_PAUSED:
                case COMPACTION_END:
                case COMPACTION_ABORT_END:
                    return 14;
                default:
                    return 14;
            }
        }
        return 14;
    }

    /*
     * Sends a compactionAbort or offloadAbort for the volume flush, as appropriate.
     */
    private int startVolumeFlushLocked(CLDBProto.RevokeSmOwner owner, int volumeId, CLDBProto.SuspendVolTieringReq req)
            throws Exception {

        // Deleted volumes are included, matching startTierVolumeFlush.
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, true);
        if (volInfo == null) {
            return 2;
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();

        // Read before allocation, so the failure log below shows the gateway held before this
        // call.
        long gatewayId = volInfo.getGatewayState().getGatewayId();

        int status = checkAndAllocateGatewayForOwner(owner, volumeId, volInfo);
        if (status != 0) {
            LOG.error("Failed to start flushTierVolumeTask for volume : {} Error : {}",
                    volProps.getVolumeName(), status);
            // A 37 from allocation is passed to the caller as 11, the retry-later status.
            if (status == 37) {
                status = 11;
            }
            return status;
        }

        if(!volInfo.readyForTaskSchedOnGw()) {
            logAvMsg(volumeId, "startVolumeFlushLocked, vol not ready for resched");
            return 11;
        }

        // Cleared first so a flag left from an earlier flush cannot send
        // checkForTierVolumeFlushStatus to the compaction task. It is set again only after the
        // abort request succeeds.
        volInfo.setCompactionAbortedForFlush(false);
        // 0 means a compaction abort. 11 means retry. 14 falls through to an offload abort, even
        // when no offload task exists yet.
        int flushCStatus = flushCompactionRequired(volumeId);
        if (flushCStatus == 11) {
            logAvMsg(volumeId, "Ongoing Compaction task.  Need to retry.");
            return 11;
        } else if (flushCStatus == 0) {
            // The external state is updated only while the external task is still pending.
            boolean updateExternalState = isCompactionTaskPending(volumeId, true);
            logAvMsg(volumeId, "Compaction task running. Issuing compaction abort, update external: " +
                    updateExternalState);
            status = compactor.startVolumeAbortLocked(owner, volumeId, null, req, updateExternalState);
        } else {
            // OffloadTask is either running or not yet added to offload store.
            boolean updateExternalState = isOffloadTaskPending(volumeId, true);
            logAvMsg(volumeId, "Issuing offload abort, update external: " + updateExternalState);
            status = startVolumeAbortLocked(owner, volumeId, null, req, updateExternalState);
        }
        if (status != 0) {
            LOG.error("startVolumeFlushLocked: Failed to send abort request for volume: {} gatewayId: {}",
                    volumeId, gatewayId);
            return status;
        }
        // True only for the compaction path. This chooses which task checkForTierVolumeFlushStatus
        // examines.
        volInfo.setCompactionAbortedForFlush(
            (flushCStatus == 0) ? true : false);

        return 0;
    }

    /**
     * A volume id in the request takes precedence over a name. With neither, the lookup yields
     * nothing and the request fails with 2. A RevokeSmOwner is required, else 74.
     */
    public CLDBProto.ResumeVolTieringResp ResumeVolTiering(CLDBProto.ResumeVolTieringReq req) {
        CLDBProto.ResumeVolTieringResp.Builder resp = CLDBProto.ResumeVolTieringResp.newBuilder();
        int volumeId = 0;
        CLDBProto.VolumeProperties volProps = null;
        VolumeInfoInMemory volInfo = null;

        if (req == null) {
            resp.setStatus(22);
            resp.setErrMsg("empty request");
            return resp.build();
        }

        // Get volume properties.
        if (req.hasVolumeId()) {
            // Get VolInfo using volume id.
            volumeId = req.getVolumeId();
            volProps = volumeMap.getVolumeProperties(volumeId);
        } else if (req.hasVolumeName()) {
            // Get VolInfo using volume name.
            String volumeName = req.getVolumeName();
            volProps = volumeMap.getVolumePropertiesFromName(volumeName);
        }

        if (volProps == null) {
            resp.setStatus(2);
            resp.setErrMsg("volume does not exist");
            return resp.build();
        }
        // Taken from the properties so requests by name also get the id.
        volumeId = volProps.getVolumeId();

        // Get volume info.
        volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            resp.setStatus(2);
            resp.setErrMsg("volume does not exist");
            return resp.build();
        }

        // Check if this operation is allowed on the volume.
        if (!volumeManager.hasTier(volProps)) {
            resp.setStatus(22);
            resp.setErrMsg("volume is not tiered volume");
            return resp.build();
        }

        // Remote owner is required, this is resume request from Owner.
        if (!req.hasRevokeSmOwner()) {
            resp.setStatus(74);
            return resp.build();
        }

        boolean forceResetOwner = false;
        if (req.hasForceResetOwner() && req.getForceResetOwner()) {
            forceResetOwner = true;
            // if requested to force reset owner, go ahead. but generate warning.
            LOG.warn("resumeVolTiering, forceResume true, volume:{}", volumeId);
        }

        int status;
        long gatewayId = TierGateway.INVALID_TIER_GATEWAY_ID;
        if (req.hasGatewayId()) {
            gatewayId = req.getGatewayId();
            // An explicit gateway id must be a valid one. An absent id stays
            // INVALID_TIER_GATEWAY_ID and means no preference.
            if (gatewayId == TierGateway.INVALID_TIER_GATEWAY_ID) {
                resp.setStatus(22);
                resp.setErrMsg("invalid gateway id");
                return resp.build();
            }

            // if volume is assigned or being assigned to some other gateway, don't allow to change gateway
            CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
            CLDBProto.TierGatewayAssignState assignState = gwState.getAssignState();
            // A different gateway is refused only while the volume is ASSIGNING or ASSIGNED. In
            // other assignment states, any active gateway may be requested.
            if ((gwState.getGatewayId() != gatewayId) && ((assignState == CLDBProto.TierGatewayAssignState.ASSIGNING) ||
                (assignState == CLDBProto.TierGatewayAssignState.ASSIGNED))) {
                LOG.warn("resumeVolTiering, volume:{}, recommanded gatewayId:{}, volume is assigned/assigning to different gatewayId:{}",
                        volumeId, gatewayId, gwState.getGatewayId());
                resp.setStatus(22);
                resp.setErrMsg("assigned/assigning to gateway:" + gwState.getGatewayId());
                return resp.build();
            }

            // check requested gateway is present and Active
            TierGateway gateway = getTierGateway(gatewayId);
            if ((gateway == null) || !gateway.isActive()) {
                LOG.info("resumeVolTiering, volume:{} recommanded gatewayId:{} not present/alive",
                        volumeId, gatewayId);
                resp.setStatus(22);
                resp.setErrMsg("gateway inactive or not present in cluster");
                return resp.build();
            }

            LOG.info("resumeVolTiering, volume:{} recommanded gatewayId:{}", volumeId, gatewayId);
        }

        // Resume Tiering Operations on Volume. This will reset the suspension flags on the volume.
        status = resumeVolTiering(volProps, forceResetOwner, req.getRevokeSmOwner());
        if (status != 0) {
            resp.setStatus(status);
            return resp.build();
        }

        // Start gateway assignment for the volume.
        int nActiveGateways = getActiveGatewayCount();
        if (nActiveGateways <= 0) {

            LOG.warn("resumeVolTiering, volume:{} no gateways available, skipping volume assignment",
                    volumeId);
            resp.setStatus(status);
            resp.setErrMsg("assignment skipped, no gateway is available");
            return resp.build();
        }

        // The result of the assignment is only logged. The response carries the resume status.
        int retCode = checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner.GatewayManager, volumeId, volInfo, gatewayId);
        LOG.info("resumeVolTiering, volume:{} assignment status:{}",
                volumeId, retCode);

        resp.setStatus(status);
        return resp.build();
    }

    /**
     * Volumes are looked up by name only. Status is 22 for a missing name or an untiered volume,
     * and 2 for an unknown volume.
     */
    public CLDBProto.SuspendTieringStatusResp suspendTieringStatus(CLDBProto.SuspendTieringStatusReq req) {

        CLDBProto.VolumeProperties volProps = null;
        VolumeInfoInMemory volInfo = null;

        if ((req == null) || !req.hasVolumeName()) {
            return CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(22)
                    .setErrMsg("empty request").build();
        }

        // Get VolInfo using volume name.
        String volumeName = req.getVolumeName();
        volProps = volumeMap.getVolumePropertiesFromName(volumeName);
        if (volProps == null) {
            LOG.info("SuspendTieringStatusResp, volProps does not exists");
            return CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(2)
                    .setErrMsg("volume does not exist").build();

        }

        volInfo = volumeMap.getVolumeInfoInMemory(volProps.getVolumeId());
        if (volInfo == null) {
            LOG.info("SuspendTieringStatusResp, volInfo does not exists");
            return CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(2)
                    .setErrMsg("volume does not exist").build();
        }

        if (!volumeManager.hasTier(volProps)) {
            return CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(22)
                    .setErrMsg("volume is not tiered volume").build();
        }

        CLDBProto.SuspendTieringStatusResp.Builder                resp = CLDBProto.SuspendTieringStatusResp.newBuilder();
        CLDBProto.SuspendVolTieringTaskStates suspendTaskState = volInfo.getSuspendTieredVolumeState();
        resp.setState(suspendTaskState);

        if (volProps.hasGatewayId()) {
            long gatewayId = volProps.getGatewayId();
            resp.setAssignedGatewayId(gatewayId);
            // The gateway name is reported only when the gateway is still in the map.
            TierGateway gw = getTierGateway(gatewayId);
            if (gw != null) {
                resp.setAssignedGatewayName(gw.getHostname());
            }
        }

        // Check if remote owner has the volume.
        if (volInfo.holdingRevokeSmLock(volInfo.revokeSmOwner())) {
            resp.setOwner(volInfo.revokeSmOwner());
        } else if (volProps.hasTieringSuspendedBy()) {
            // Otherwise report the owner persisted in the volume properties.
            resp.setOwner(volProps.getTieringSuspendedBy());
        }

        return resp.build();
    }

    public void markGatewaysForUpgrade() {

        // The write lock covers flag changes on every gateway in the map.
        gatewayLock.writeLock().lock();
        try {
            for (Map.Entry<Long, TierGateway> entry : gatewayIdToTGMap.entrySet()) {
                TierGateway                             gateway = entry.getValue();
                List<String>                            reportedFeatures = gateway.getReportedFeatures();
                List<String>                            missingFeatures = conf.getMissingEnabledGwFeatures(reportedFeatures);

                // Gateways lacking an enabled feature are marked for upgrade. All others are
                // cleared and tagged to receive the enabled feature list.
                if (missingFeatures.size() > 0){
                    LOG.debug("Marked for upgrade, TierGateway {}, reported features:{}, missing:{}",
                            gateway.getHostname(), reportedFeatures != null ? reportedFeatures : "none", missingFeatures);
                    gateway.setNeedsUpgrade(true);
                } else {
                    gateway.setNeedsUpgrade(false);
                    LOG.debug("tagging gateway for sending enabled feature list post feature enabled, " +
                                    "gateway:{}, Features : {}",
                            gateway.getGatewayId(), reportedFeatures != null ? reportedFeatures : "none");
                    gateway.setSendEnabledFeatures(true);
                }
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }

    /*
        Mark all gateways for sending sharding flag.
     */
    public void markGatewaysForSendShardingFlag() {

        // The write lock covers the flag change on every gateway.
        gatewayLock.writeLock().lock();
        try {
            for (Map.Entry<Long, TierGateway> entry : gatewayIdToTGMap.entrySet()) {
                TierGateway gateway = entry.getValue();
                gateway.setSendParamDisableSharding(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }

    /**
     * Test hooks that mark or clear the stale assignment flag. Both events run when both are
     * enabled, and the reset runs last, so the flag ends cleared. Each pauses 5 ms, and an
     * interruption during the pause is ignored.
     */
    private void checkForTedEventsForVolume(VolumeInfoInMemory volInfo) {
        TedServer tedSrv = cldbServer.getTedServer();
        if (tedSrv == null) {
            return;
        }

        // Test events that mark or clear the volume assignment as stale.
        if (tedSrv.eventEnabled(1409)) {
            LOG.info("ted enabled SET_VOLUME_ASSIGNMENT_STALE");
            volInfo.setIsStaleAssignment();
            try {
                Thread.sleep(5);
            } catch (Exception ex) {}
        }

        if (tedSrv.eventEnabled(1410)) {
            LOG.info("ted enabled RESET_VOLUME_ASSIGNMENT_STALE");
            volInfo.resetIsStaleAssignment();
            try {
                Thread.sleep(5);
            } catch (Exception ex) {}
        }
    }
}
