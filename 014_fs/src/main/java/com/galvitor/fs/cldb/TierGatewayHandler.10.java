package com.galvitor.fs.cldb;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.tier.TierTaskWrapper;
import com.galvitor.fs.cldb.topology.TierGateway;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles revoking volumes from tier gateways and suspending and resuming tiering for volumes.
 * Several handlers drive a multi-step state machine: each call advances it by at most one step,
 * and a status of 11 tells the caller to call again.
 */
public class TierGatewayHandler {
    private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);

    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private final VolumeManager volumeManager;
    private final ActiveVolumeMap volumeMap;
    private final ClusterEpochManager clusterEpochMgr = ClusterEpochManager.getInstance();

    private TierTaskWrapper tierTaskWrapper;
    /**
     * Lock order is gatewayLock, then taskLock. suspendVolTiering first takes the per-volume lock
     * in volumesLock. Every handler must keep this order, or two handlers can deadlock.
     */
    private ReadWriteLock gatewayLock;
    private ReadWriteLock taskLock;

    /**
     * Outcome of one step of the revoke state machine. nextState is saved on the volume even when
     * status is nonzero, so the next call from the same owner resumes from that state.
     */
    private class RevokeSmResult {
        public int status;
        public CLDBProto.TierGatewayRevokeTaskStates nextState;
    }


    public CLDBProto.RevokeVolumeFromGatewayResponse revokeVolumeFromGateway(CLDBProto.RevokeVolumeFromGatewayRequest req) {
        if (req == null) {
            return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(22).build();
        }

        if (!req.hasVolumeId() || !req.hasRevokeSmOwner()) {
            return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(74).build();
        }

        // The status values returned here are 22 for a null request, 74 for a missing field and 2
        // for an unknown volume.
        int volId = req.getVolumeId();
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);

        if (volInfo == null) {
            return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(2).build();
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(2).build();
        }

        boolean deleteCacheVol = req.hasDeleteCacheVolume() && req.getDeleteCacheVolume();
        int status = 139;
        CLDBProto.RevokeSmOwner revokeSmOwner = req.getRevokeSmOwner();

        // Both locks stay held across the state step and the saved-state update, so no other
        // handler sees a half-applied step.
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try {
            CLDBProto.TierGatewayRevokeTaskStates revokeTaskState;

            // If this owner already holds the revoke lock, continue the revoke operation from its saved state.
            if (volInfo.holdingRevokeSmLock(revokeSmOwner)) {
                revokeTaskState = volInfo.getRevokeReqState();
            } else {
                status = volInfo.getRevokeSmLock(revokeSmOwner);
                if (status != 0) {
                    // Status 1 means another owner has suspended tiering. Both this and any other
                    // lock failure are reported as 11, so the caller retries. The finally block
                    // still releases both locks on these early returns.
                    if (status == 1) {
                        String errMsg = "Volume:" + volProps.getVolumeName() +
                                " is suspended by other than request:" + revokeSmOwner + ", suspended by:" + volProps.getTieringSuspendedBy();
                        LOG.warn("SuspendVolTiering {}", errMsg);
                        status = 11;
                        return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(status).build();
                    }
                    status = 11;
                    return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(status).build();
                } else {
                    // New revoke request;
                    revokeTaskState = CLDBProto.TierGatewayRevokeTaskStates.EnsureAssigned;
                    volInfo.setRevokeReqState(CLDBProto.TierGatewayRevokeTaskStates.EnsureAssigned);
                }
            }
            RevokeSmResult smResult = runRevokeSmInternal(revokeSmOwner, volId, revokeTaskState, deleteCacheVol);
            status = smResult.status;

            // The new state is saved before the status is checked. A failed step therefore leaves
            // the owner holding the revoke lock and able to resume.
            volInfo.setRevokeReqState(smResult.nextState);

            if (status == 0){
                markVolumeTieringSuspended(volId, revokeSmOwner);
                // The revoke lock is released only on success. On any other status it stays with
                // this owner for the next call.
                if (!volInfo.releaseRevokeSmLock(revokeSmOwner)) {
                    LOG.error("revokeVolumeFromGateway failed to release revokesm lock");
                }
            }

        }
        finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }

        return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(status).build();
    }

    private int ensureGatewayAssignmentSuspended(int volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return 2;
        }
        // Starts at 11, so any path that does not set a status reports retry-later.
        int status = 11;

        CLDBProto.VolumeTierGatewayState currentGatewayInfo = volInfo.getGatewayState();
        CLDBProto.TierGatewayAssignState gwAssignmentStatus = currentGatewayInfo.getAssignState();
        long proposedGatewayId = currentGatewayInfo.getProposedGwId();
        TierGateway porposedGateway = getTierGateway(proposedGatewayId);
        long currentGatewayId = currentGatewayInfo.getGatewayId();
        TierGateway currentGateway = getTierGateway(currentGatewayId);

        //Nothing to do while an assignment is in progress
        if (!gwAssignInProgress(porposedGateway, gwAssignmentStatus)) {
            if (isVolAssignmentRequiredAndReady(volInfo, currentGateway)) {
                LOG.info("Refreshing gateway for volId: {}", volId);
                status = assignGatewayLocked(volId, true);
                if (status == 0) {
                    LOG.info("succeed to start assignment for volId: {}, status : {}", volId, status);
                } else {
                    LOG.error("Failed to start assignment for volId: {} status : {}", volId, status);
                }
            } else {
                if (!currentGateway.isActive()) {
                    logAvMsg(volId, "Waiting for reassignment timer to expire");
                    //Gateway is not active, retry later
                    return status;
                }
                LOG.info("volId:{}, assign is in progress.", volId);
                // NONE and REVOKED need a fresh assignment before a revoke can run. ASSIGNED is
                // the only state that reports 0. Any other state keeps 11.
                switch(gwAssignmentStatus) {
                    case NONE:
                    case REVOKED:
                        LOG.info("volId:{} is in revoked state which was done by someone else, So first reassiging and then will revoke.", volId);
                        status = assignGatewayLocked(volId, true);
                        if (status == 0) {
                            LOG.info("succeed to start assignment for volId{} status : {}", volId, status);
                        } else {
                            LOG.info("Failed to start assignment for volId{} status : {}", volId, status);
                        }
                        break;
                    case ASSIGNED:
                        status = 0;
                        break;
                    default:
                        break;
                }
            }
        }

        return status;
    }

    public CLDBProto.StatusVolumeAssignmentToGatewayResponse getVolumeAssignmentStatus(CLDBProto.StatusVolumeAssignmentToGatewayRequest req) {
        CLDBProto.TierGatewayAssignState currState = null;
        if (req == null) {
            return CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setStatus(22).build();
        }
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(req.getVolumeId());
        if (volInfo == null) {
            LOG.error("Volinfo not available for volId: {}. Gw assign status can't be fetched.", req.getVolumeId());
            return CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setStatus(2).build();
        }

        // The read lock keeps the assign state from being read while a writer holding gatewayLock
        // changes it.
        gatewayLock.readLock().lock();
        try {
            currState = volInfo.getGatewayState().getAssignState();
        } finally {
            gatewayLock.readLock().unlock();
        }
        return CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setAssignmentState(currState).setStatus(0).build();
    }

    public CLDBProto.ResumeVolumeAssignmentToGatewayResponse resumeVolumeAssignmentToGateway(CLDBProto.ResumeVolumeAssignmentToGatewayRequest req) {
        if (req == null) {
            return CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(22).build();
        }

        if (!req.hasVolumeId() || !req.hasRevokeSmOwner()) {
            return CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(74).build();
        }

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(req.getVolumeId());
        if (volInfo == null) {
            // A missing volume is reported here as 22, not 2.
            return CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(22).build();
        }
        return CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(clearSuspendReassignment(req.getVolumeId(), req.getRevokeSmOwner())).build();

    }

    /**
     * Always returns 0 once the suspension is cleared and the revoke state is reset. A failed
     * gateway allocation afterwards is only logged. Status 2 from allocation is not logged.
     */
    public int clearSuspendReassignment(int volId, CLDBProto.RevokeSmOwner owner) {
        int status = 0;

        volumeMap.volumesLock.lock(volId);
        try {
            CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
            if (volProps == null) {
                return 22;
            }
            // Only the owner that suspended tiering, or no owner, may clear the suspension.
            if (volProps.hasTieringSuspendedBy()) {
                // NoOwner does not block the clear, so any owner may clear it.
                if (volProps.getTieringSuspendedBy() != CLDBProto.RevokeSmOwner.NoOwner && volProps.getTieringSuspendedBy() != owner) {
                    LOG.error("clearSuspendReassignment failed, requestedBy:{}, Currenlty suspended by{}", owner.name(), volProps.getTieringSuspendedBy().name());
                    return 22;
                }

                CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties
                        .newBuilder(volProps)
                        .clearTieringSuspendedBy()
                        .build();
                // The table is written before the in-memory map. If the write fails, memory keeps
                // the old properties and stays in step with the table.
                status = Table.getInstance().volumeUpdate(newVolProps.getVolumeId(), volumeMap.optimizeVolPropsForTable(newVolProps));
                if (status != 0) {
                    LOG.error("clearSuspendReassignment: volumeUpdate failed with status {} for volume: {}", status, newVolProps.getVolumeName());
                    return status;
                }
                volumeMap.updateVolume(newVolProps);
            }
        } finally {
            volumeMap.volumesLock.unlock(volId);
        }

        // Runs after the per-volume lock is released.
        status = resetRevokeSmState(volId);
        if (status != 0) {
            LOG.error("clearSuspendReassignment: reset revoke state failed with status {} for volume: {}", status, volId);
            return status;
        }

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
        if (volInfo == null) {
            return 22;
        }

        // Allocation is requested as GatewayManager, whatever owner cleared the suspension.
        status = checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner.GatewayManager, volId, volInfo);
        if (status != 0 && status != 2) {
            LOG.warn("clearSuspendReassignment: Assignment could not be succeed for volId: {}", volId);
        }

        return 0;
    }

    public CLDBProto.VolumeResetGatewayStateResp resetGatewayStateFromVolume(CLDBProto.VolumeResetGatewayStateReq req) {
        int volumeId = req.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            LOG.error("resetGatewayStateFromVolume: VolInfo not available for volId: {}", volumeId);
            return CLDBProto.VolumeResetGatewayStateResp.newBuilder().setStatus(2).build();
        }
        int status = volInfo.clearGatewayState();
        return CLDBProto.VolumeResetGatewayStateResp.newBuilder().setStatus(status).build();
    }


    public CLDBProto.SuspendVolTieringResp suspendVolTiering(CLDBProto.SuspendVolTieringReq req) {
        CLDBProto.SuspendVolTieringResp.Builder resp = CLDBProto.SuspendVolTieringResp.newBuilder();
        if (req == null) {
            return resp.setStatus(22)
                    .setErrMsg("empty request")
                    .build();
        }

        CLDBProto.VolumeProperties volProps = null;
        int volumeId = -1;

        // A volume id takes precedence over a name. With neither, volProps stays null and the call
        // returns 2.
        if (req.hasVolumeId()) {
            volumeId = req.getVolumeId();
            volProps = volumeMap.getVolumeProperties(volumeId);
        } else if (req.hasVolumeName()) {
            String volumeName = req.getVolumeName();
            volProps = volumeMap.getVolumePropertiesFromName(volumeName);
        }

        if (volProps == null) {
            return resp.setStatus(2)
                .setErrMsg( "volume does not exist")
                .build();
        }

        // Taken from the properties so that a lookup by name also yields the id.
        volumeId = volProps.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return resp.setStatus(2)
                    .setErrMsg( "volume does not exist")
                    .build();
        }

        if (!volumeManager.hasTier(volProps)) {
            return resp.setStatus(22)
                .setErrMsg("volume is not tiered volume")
                .build();
        }

        if (!req.hasRevokeSmOwner()) {
            return resp.setStatus(74)
                    .setErrMsg("owner is not present")
                    .build();

        }

        // Every RPC of a suspend operation takes the ownership lock again, in a reentrant way.
        int status =  volInfo.getRevokeSmLockReentrant(req.getRevokeSmOwner());
        // Statuses 11 and 37 mean the ownership lock was not obtained. They fall through to the
        // final return, which reports 11 and the current holder.
        if (status != 11 && status != 37) {

            // Volume is suspended by another owner
            if (status == 1) {
                LOG.info("suspendVolTiering, volume:{}, volume is suspended other requesting owner:{}, suspendedBy:{}, status:{}",
                        volumeId, req.getRevokeSmOwner().name(), volProps.getTieringSuspendedBy(), status);
                return resp.setStatus(1).setErrMsg("suspended by other than current owner").build();
            }

            if (status != 0) {
                LOG.info("suspendVolTiering, volume:{}, requesting owner:{}, ownership lock could not taken, status:{}", volumeId, req.getRevokeSmOwner().name(), status);
                return resp.setStatus(status).setErrMsg("internal error, check cldb log").build();
            }

            CLDBProto.SuspendVolTieringTaskStates suspendTaskState = volInfo.getSuspendTieredVolumeState();
            // Suspending an already suspended volume succeeds. The lock just taken is released
            // again.
            if (suspendTaskState == CLDBProto.SuspendVolTieringTaskStates.Suspended) {
                // Volume is already suspended.
                LOG.info("suspendVolTiering, volume:{} is suspended already by owner:{}", volumeId, req.getRevokeSmOwner());
                volInfo.releaseRevokeSmLock(req.getRevokeSmOwner());
                return resp.setStatus(0).setErrMsg("volume is already suspended").build();
            }

            // While a suspend operation is in progress, only a request carrying its cookie may
            // continue it.
            if (volInfo.hasSuspendTieringCookie()) {
                if (!req.hasCookie() || (req.getCookie() != volInfo.getSuspendTieringCookie())) {
                    return resp.setStatus(1).setErrMsg("another suspend operation is in progress").build();
                }
            }

            CLDBProto.VolumeTierGatewayState gwState  = volInfo.getGatewayState();
            long gatewayId = gwState.getGatewayId() ;
            // The gateway is looked up before the locks below are taken.
            TierGateway gw = getTierGateway(gatewayId);

            volumeMap.volumesLock.lock(volumeId);
            gatewayLock.writeLock().lock();
            taskLock.writeLock().lock();
            try {

                boolean ignoreFlushError = req.hasIgnoreFlushErr() ? req.getIgnoreFlushErr() : false;
                boolean putInGfsck = req.hasPutInGFSCK() ? req.getPutInGFSCK() : false;
                // Without an active gateway the volume is suspended without flush, unless it is to be
                // put in GFSCK and flush errors are not ignored.
                if (getActiveGatewayCount() == 0 && (!putInGfsck || ignoreFlushError)) {
                    LOG.info("suspendVolTiering, volumeId: {}, owner:{}, ignoreFlushError:{}, putInGfsck:{}, no gateway registered, suspending without flush", volumeId, req.getRevokeSmOwner().name(), ignoreFlushError, putInGfsck);
                    volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Suspended);
                    // The flush that was started cannot be confirmed without a gateway, so its
                    // task state is reset.
                    if (suspendTaskState == CLDBProto.SuspendVolTieringTaskStates.CheckFlushAndAbortStatus) {
                        tierTaskWrapper.checkForResetTaskStateLocked(volumeId, false, true);
                    }
                    status = markVolumeTieringSuspended(volumeId, req.getRevokeSmOwner());
                    if (status != 0) {
                        LOG.error("suspendVolTiering, volume:{}, unable to update volume properties", volumeId);
                        // Here the volume is already in the Suspended state in memory, but the
                        // properties update failed.
                        return resp.setStatus(10003).setErrMsg("internal error, check cldb logs").build();
                    }

                    volInfo.resetSuspendTieringCookie();
                    volInfo.releaseRevokeSmLock(req.getRevokeSmOwner());
                    return resp.setStatus(0).setErrMsg("suspended volume successfully").build();
                }

                // A request without a cookie starts a new suspend operation
                if (!req.hasCookie()) {
                    long sessionCookie = clusterEpochMgr.compareAndGet(0);
                    volInfo.setSuspendTieringCookie(sessionCookie);
                    LOG.info("suspendVolTiering, generated session coookie:{} volume:{}, requesting owner:{}",  sessionCookie, volumeId, req.getRevokeSmOwner().name());

                    volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.SendFlushAndAbortToGw);
                    suspendTaskState = CLDBProto.SuspendVolTieringTaskStates.SendFlushAndAbortToGw;

                    LOG.info("suspendVolTiering, initiating suspend operation, volume:{}, requesting owner:{}", volumeId, req.getRevokeSmOwner().name());
                }

                checkForTedEventsForVolume(volInfo);

                String errMsg = "";
                // The states run in this order: SendFlushAndAbortToGw, CheckFlushAndAbortStatus,
                // SendRevokeToGw, RevokeCompleted, Suspended. Every step except the last returns
                // 11 after advancing, so the caller calls again with the cookie.
                switch (suspendTaskState) {
                    case SendFlushAndAbortToGw:
                        status = startTierVolumeFlush(req.getRevokeSmOwner(), volumeId, req);
                        // A status of 17 is handled the same way as 0: the flush is treated as
                        // started.
                        if (status == 0 || status == 17) {
                            resp.setErrMsg("abort with flush started, waiting for completion");
                            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.CheckFlushAndAbortStatus);
                            status = 11;
                        }
                        break;
                    case CheckFlushAndAbortStatus:
                        status = checkForTierVolumeFlushStatus(volumeId);
                        if (status == 0) {
                            resp.setErrMsg("abort with flush finished, next task:revoke");
                            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.SendRevokeToGw);
                            status = 11;
                        } else if (status == 11) {
                                resp.setErrMsg("waiting for abort with flush to be finished");
                                // If the volume needs a new gateway while the flush is pending,
                                // the task state is reset and the suspend restarts from the flush
                                // step.
                                if (isVolAssignmentRequiredAndReady(volInfo, gw)) {
                                    tierTaskWrapper.checkForResetTaskStateLocked(volumeId);
                                    volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.SendFlushAndAbortToGw);
                                    LOG.error("suspendVolTiering, volume:{}, state: {}, volume reassignment needed, will restart suspend task", volumeId,suspendTaskState);
                                    resp.setErrMsg("volume reassignment needed, will restart suspend task");
                                }
                        }
                        break;
                    case SendRevokeToGw:
                        status = revokeGatewayLocked(volumeId);
                        if (status == 0) {
                            status = 11;
                            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.RevokeCompleted);
                            resp.setErrMsg("revoke finished");
                        } else if (status == 11) {
                            resp.setErrMsg("waiting for revoke to be finished");
                        }
                        break;
                    case RevokeCompleted:
                        status = markVolumeTieringSuspended(volumeId, req.getRevokeSmOwner());
                        if (status == 0) {
                            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Suspended);
                            resp.setErrMsg("volume is suspended for tiering ops");
                            //The cookie and the ownership lock are released below
                        }
                        break;
                    default:
                        status = 10003;
                        LOG.error("suspendVolTiering, volume:{} state:{}", volumeId, suspendTaskState);
                }

                // Only a completed suspend gives up the cookie and the ownership lock. With 11
                // both are kept so the next call resumes.
                if (status == 0) {
                    LOG.info("suspendVolTiering, volume:{} old state:{} final state:{}, status:{}", volumeId, suspendTaskState, volInfo.getSuspendTieredVolumeState(), status);
                    volInfo.resetSuspendTieringCookie();
                    volInfo.releaseRevokeSmLock(req.getRevokeSmOwner());
                } else if (status == 11) {
                    if (suspendTaskState != volInfo.getSuspendTieredVolumeState()) {
                        LOG.info("suspendVolTiering, volume:{} old state:{}, new state:{}, status:{}", volumeId, suspendTaskState, volInfo.getSuspendTieredVolumeState(), status);
                    } else {
                        LOG.info("suspendVolTiering, volume:{} state:{} status:{}", volumeId, suspendTaskState, status);
                    }
                } else {
                    LOG.error("suspendVolTiering failed, volume: {} status:{} current state:{}", volumeId, status, suspendTaskState);
                    resp.setErrMsg("failed in state:"  + suspendTaskState + ", errCode:" + status);
                    // Any other status marks the operation Failed. The cookie and the ownership
                    // lock are not released on this path.
                    volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Failed);
                }
                // After success the cookie has been reset. The returned cookie then reflects that
                // reset value, not the one the caller sent.
                return resp.setStatus(status).setCookie(volInfo.getSuspendTieringCookie()).build();
            } catch (Exception e) {
                LOG.error("suspendVolTiering, volume: {}, Exception:", volumeId, e);
                return resp.setStatus(10003).setErrMsg("internal error, check cldb logs").build();
            } finally {
                // The locks are released in the reverse order of taking them.
                taskLock.writeLock().unlock();
                gatewayLock.writeLock().unlock();
                volumeMap.volumesLock.unlock(volumeId);
            }
        }
        LOG.info("suspendVolTiering, volume:{}, requesting owner:{}, ownership hold by:{}volume ownership could not be taken, status:{}", volumeId, req.getRevokeSmOwner().name(), volInfo.revokeSmOwner(), status);
        return resp.setStatus(11).setErrMsg("waiting for ownership lock, held by:"+volInfo.revokeSmOwner()).build();
    }
}
