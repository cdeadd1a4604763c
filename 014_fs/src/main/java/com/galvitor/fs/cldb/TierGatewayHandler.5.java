package com.galvitor.fs.cldb;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.tier.ConflictCheckStatus;
import com.galvitor.fs.cldb.tier.GatewayBalancer;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierGatewayHandler {

    private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private final TierTaskStore tierStore = TierTaskStore.getInstance();
    private final ActiveVolumeMap volumeMap;
    private final TierManager tierManager = TierManager.getInstance();
    private final OffloadRuleManager ruleManager = OffloadRuleManager.getInstance();
    private final ServerCommandsQueue gatewayWorkAllocator;
    private GatewayBalancer gwBalancer;

    private ReadWriteLock gatewayLock;
    private Map<Long, TierGateway> gatewayIdToTGMap;

    private int numActiveGws;

    /**
     * Checks whether the volume has a pending task on its assigned gateway.
     *
     * @param volId     volume id
     * @param volInfo   in-memory volume info
     * @return true if volume has a pending task on assigned gateway
     */
    private boolean volHasPendingTask(int volId, VolumeInfoInMemory volInfo) {
        int status = 0;
        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();
        TierGateway gw = getTierGateway(gatewayId);
        // An unknown gateway id gives a null gateway and counts as no pending task.
        if (gw != null && gw.hasPendingTask(volId)) {
            logAvMsg(volId, "Vol has pending task.");
            return true;
        }
        return false;
    }

    /**
     * Decides whether a task may be sent to the volume's gateway now. It returns 0 only when a
     * gateway is set, no reassignment is needed (or a task is still pending on it), and the state
     * is ASSIGNED. It returns 2 only when assignGatewayLocked reports 2; every other path returns
     * 11, so the caller must retry.
     */
    private int checkAndAllocateGatewayLocked(int volId, VolumeInfoInMemory volInfo, long recommendedGwId) {
        int status = 0;
        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();
        CLDBProto.TierGatewayAssignState currState = gwState.getAssignState();
        TierGateway gw = getTierGateway(gatewayId);
        long propGwId = gwState.getProposedGwId();
        TierGateway propGw = getTierGateway(propGwId);
        // The pending-task check runs only when reassignment is required and ready, so a pending
        // task keeps the volume on its current gateway rather than moving it.
        if ((gatewayId != TierGateway.INVALID_TIER_GATEWAY_ID) &&
             (!isVolAssignmentRequiredAndReady(volInfo, gw) || volHasPendingTask(volId, volInfo))) {
             if (currState == CLDBProto.TierGatewayAssignState.ASSIGNED) {
                 logAvMsg(volId, "VolumeAssignment, curr state: " + currState +
                         " on " + ((gw != null) ? gw.printable() : gatewayId));
                 return 0;
            }
            return 11;
        }
        // Reassign when the current gateway is known but inactive, or when no assignment is
        // running on a live proposed gateway. A REVOKING or ASSIGNING state toward an active
        // proposed gateway is left alone.
        if ((gw != null && !gw.isActive()) || !gwAssignInProgress(propGw, currState)) {
            status = assignGatewayLocked(volId, true, recommendedGwId);
            if (status == 2) { // No gateway
                return 2;
            }
        }
        // Even a successful assignGatewayLocked returns 11, because the new assignment is not yet
        // usable for sending a task.
        return 11;
    }

    /**
     * Copies only the fields the request actually sets into the abort options; PutInGFSCK becomes
     * flushVolume. Returns null for a null request.
     */
    public CLDBProto.TierJobAbortOptions buildAbortCommandOptions(CLDBProto.RevokeSmOwner owner, int volId, CLDBProto.SuspendVolTieringReq suspendVolReq)
    {
        CLDBProto.AbortOptionsReason abortReason = CLDBProto.AbortOptionsReason.AbortReasonNone;
        if (suspendVolReq == null) {
            return null;
        }
        CLDBProto.TierJobAbortOptions.Builder abortOptions = CLDBProto.TierJobAbortOptions.newBuilder();
        if (suspendVolReq.hasPutInGFSCK()) {
            abortOptions.setFlushVolume(suspendVolReq.getPutInGFSCK());
        }

        if (suspendVolReq.hasCleanupCpFiles()) {
            abortOptions.setCleanupCpFiles(suspendVolReq.getCleanupCpFiles());
        }

        if (suspendVolReq.hasIgnoreFlushErr()) {
            LOG.info("SuspendVolTiering volumeId: {} IgnoreFlushErr: {}", volId, suspendVolReq.getIgnoreFlushErr());
            abortOptions.setIgnoreFlushErr(suspendVolReq.getIgnoreFlushErr());
        }

        if (suspendVolReq.hasFlushRequired()) {
            abortOptions.setFlushRequired(suspendVolReq.getFlushRequired());
        }
        // Owners not listed here, including GatewayManager, keep AbortReasonNone. The reason is
        // always set.
        if (owner == CLDBProto.RevokeSmOwner.GatewayVolBalancer) {
            abortReason = CLDBProto.AbortOptionsReason.Balancer;
        } else if (owner == CLDBProto.RevokeSmOwner.VolumeConversion) {
            abortReason = CLDBProto.AbortOptionsReason.VolConversion;
        } else if (owner == CLDBProto.RevokeSmOwner.GatewayGfsck) {
            abortReason =  CLDBProto.AbortOptionsReason.Gfsck;
        } else if (owner == CLDBProto.RevokeSmOwner.SuspendResume) {
            abortReason = CLDBProto.AbortOptionsReason.Suspend;
        }
        abortOptions.setAbortReason(abortReason);
        return abortOptions.build();
    }

    /**
     * Uses GatewayManager as owner and always updates external state.
     */
    public int startVolumeAbortLocked(int volId, CLDBProto.StartVolumeTierOpResponse.Builder resp, CLDBProto.SuspendVolTieringReq suspendVolReq) throws Exception {
        return startVolumeAbortLocked(CLDBProto.RevokeSmOwner.GatewayManager, volId, resp, suspendVolReq, true);
    }

    public int startVolumeAbortLocked(CLDBProto.RevokeSmOwner owner, int volId, CLDBProto.StartVolumeTierOpResponse.Builder resp, CLDBProto.SuspendVolTieringReq suspendVolReq, boolean updateExternalState) throws Exception {
        int status = 0;
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            setVolumeOffloadStatus(resp, "Volume " + volId + " does not exist");
            return 2;
        }
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            setVolumeOffloadStatus(resp, "Volume " + volId + " does not exist");
            return 2;
        }
        String volumeName = volProps.getVolumeName();

        if (volInfo.isVolumeTieringSuspended()) {
            LOG.error("Not re-assigning gw as volume {} is suspended for assignment.", volId );
            return 11;
        }
        CLDBProto.OffloadTask task = tierStore.offloadRecallTaskLookup(volId);
        // Without a task there is nothing to abort unless a suspend request came in. In that case
        // the abort goes ahead and creates a task below.
        if (task == null && (suspendVolReq == null)) {
            setVolumeOffloadStatus(resp, "Volume " + volId + " no task exists");
            return 11;
        }

        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();
        status = checkAndAllocateGatewayForOwner(owner, volId, volInfo);
        if (status == 2) { // No Gateway
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", No gateway registered");
            return status;
        } else if (status == 37) {
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", Gateway not available.  Please retry after some time.");
            status = 11;
            return status;
        } else if (status == 11) {
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", Gateway not assigned yet.  Please retry after some time.");
            return status;
        } else if (status != 0) {
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", status: " + status);
            return status;
        }

        if (!volInfo.readyForTaskSchedOnGw()) {
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", Gateway not ready yet.  Please retry after some time.");
            return 11;
        }
        // Three cases: create an OFFLOAD task already in OFFLOAD_ABORT_START, move an existing
        // task into that state, or keep an aborting task and only retarget its gateway.
        if (task == null) {
            task = CLDBProto.OffloadTask.newBuilder()
                    .setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START)
                    .setGatewayId(gatewayId)
                    .setVolId(volId)
                    .setStatus(0)
                    .setNRetry(0)
                    .setOp(CLDBProto.VolumeTierOp.OFFLOAD)
                    .setIgnoreRule(false)
                    .setStartTime(System.currentTimeMillis())
                    .build();
            status = updateOffloadStatusLocked(task, false, suspendVolReq != null, updateExternalState);
            if (status != 0) {
                return status;
            }
        } else if (task.getState() != CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START) {
            CLDBProto.OffloadTask oTask = CLDBProto.OffloadTask.newBuilder(task)
                    .setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START)
                    .setGatewayId(gatewayId)
                    .build();
            status = updateOffloadStatusLocked(oTask, false, suspendVolReq != null, updateExternalState);
            if (status != 0) {
                return status;
            }
        } else {
            // The task is already aborting. If it now sits on a different gateway, only the
            // gateway id is rewritten so the abort is resent there.
            long oldGatewayId = task.getGatewayId();
            if (oldGatewayId != gatewayId) {
                LOG.info("Updating the gateway id for volume {} which will be rescheduled on other gateway, task:{}, oldGwId:{}, newGwId:{}",
                        volId, task.getState().name(), oldGatewayId, gatewayId);
                CLDBProto.OffloadTask oTask = CLDBProto.OffloadTask.newBuilder(task)
                        .setGatewayId(gatewayId)
                        .build();
                status = updateOffloadStatusLocked(oTask, false, true, updateExternalState);
            }
            // This branch falls through to queue the abort command again, so repeated calls resend
            // it even when the gateway has not changed.
            LOG.info("startVolumeAbort, volume:{} rescheduling/resending on gateway:{}", volId, gatewayId);
        }
        addPendingTaskVolume(gatewayId, volId);
        CLDBProto.TierJobAbortCommand.Builder abortCmd = CLDBProto.TierJobAbortCommand.newBuilder();
        abortCmd.setVolumeId(volId).setOp(task.getOp());
        // Options are attached only with a suspend request; buildAbortCommandOptions never returns
        // null for a non-null request.
        if (suspendVolReq != null) {
            LOG.info("Abort request has suspend vol assign params for volume {}", volId);
            CLDBProto.TierJobAbortOptions abortOptions = buildAbortCommandOptions(owner, volId, suspendVolReq);
            abortCmd.setOptions(abortOptions);
        }
        CLDBProto.GatewayCommand.Builder gwCmd = CLDBProto.GatewayCommand.newBuilder()
                .setWork(CLDBProto.GatewayCommand.GatewayWork.ABORT_VOLUME_JOB)
                .addAbortCmds(abortCmd.build());
        CLDBProto.FileServerCommand.Builder tgCmd = CLDBProto.FileServerCommand.newBuilder()
                .setWork(CLDBProto.FileServerCommand.FileServerWork.GATEWAY_COMMAND)
                .setGwCmd(gwCmd.build());
        LOG.debug("Add abort volume offload for volume {} on gateway {}",
                volId, gatewayId);
        gatewayWorkAllocator.addFileServerWorkUnit(gatewayId, tgCmd.build());
        return 0;
    }

    /**
     * Fills osCmd only on a 0 return; on any other code resp holds the message and osCmd must not
     * be sent. 2 means the volume is missing; 22 means tiering setup is incomplete.
     */
    private int makeVolumeTierOpCommand(int volId, CLDBProto.VolumeTierOp op, boolean ignoreRule,
                                          boolean ignoreRecallExpiry, boolean scanOptEn,
                                          CLDBProto.TierOffloadStartCommand.Builder osCmd,
                                          CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed. Volume " + volId + " does not exist");
            return 2;
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed. Volume " + volId + " doesn't exist");
            return 2;
        }

        String volumeName = volProps.getVolumeName();
        // A missing flag counts as tiering disabled.
        boolean offloadCapable = volProps.hasIsTierOffloadEnable() ? volProps.getIsTierOffloadEnable() : false;
        if (!offloadCapable) {
            setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed. Tiering not enabled for volume "
                            + volumeName);
            return 22;
        }
        CLDBProto.VolumeTieringProperties volTierProps = null;
        if (volProps.hasTierProps()) {
            volTierProps = volProps.getTierProps();
            CLDBProto.TierProperties tierProps = tierManager.tierLookup(volTierProps.getTierId());
            if (tierProps == null) {
                setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed for volume " + volumeName + ", " +
                        "No associated tier.");
                return 22;
            }
            CLDBProto.OffloadRuleProperties ruleProps = null;
            // ignoreRule replaces the configured rule with an all-files rule, so a volume with no
            // rule id still passes.
            if (ignoreRule) {
                ruleProps = ruleManager.makeAllFilesRule();
            } else {
                if (volTierProps.hasRuleId() == false) {
                    setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed for volume " + volumeName
                            + ", No rule has been configured");
                    return 22;
                }
                int ruleId = volTierProps.getRuleId();
                ruleProps = ruleManager.ruleLookup(ruleId);
                if (ruleProps == null) {
                    setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed for volume " +  volumeName
                            + ", Associated offload rule got deleted");
                    return 22;
                }
            }

            osCmd.setVolumeId(volId).setRuleProps(ruleProps).setScanOptEn(scanOptEn).setOp(op)
                    .setVolumeRootCid(volProps.getRootContainerId());
            return 0;
        }
        setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed. VolumeTiering properties not set for volume " + volumeName);
        return 22;
    }

    public void handleNewGateway(TierGateway gw){
    }


    /**
     * A null or inactive proposed gateway never counts as in progress, so an assignment stuck on a
     * lost gateway can be restarted.
     */
    private boolean gwAssignInProgress(TierGateway propGw, CLDBProto.TierGatewayAssignState st) {
        if (propGw == null || !propGw.isActive()) {
            return false;
        }
        return ((st == CLDBProto.TierGatewayAssignState.REVOKING) || (st == CLDBProto.TierGatewayAssignState.ASSIGNING));
    }

    public int startVolumeOffloadLocked(int volId, CLDBProto.VolumeTierOp op, boolean ignoreRule, boolean ignoreRecallExpiry, boolean scanOptEn, CLDBProto.OffloadTask task, CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception{
        return startVolumeOffloadLocked(CLDBProto.RevokeSmOwner.GatewayManager, volId, op, ignoreRule, ignoreRecallExpiry, scanOptEn, task, resp);
    }

    public int startVolumeOffloadLocked(CLDBProto.RevokeSmOwner owner, int volId, CLDBProto.VolumeTierOp op, boolean ignoreRule,
                                  boolean ignoreRecallExpiry, boolean scanOptEn, CLDBProto.OffloadTask task,
                                  CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {

        CLDBProto.TierOffloadStartCommand.Builder osCmd = CLDBProto.TierOffloadStartCommand.newBuilder();

        // Volume and tier configuration are validated before any gateway allocation, so setup
        // errors return 22 without touching assignment state.
        int status = makeVolumeTierOpCommand(volId, op, ignoreRule, ignoreRecallExpiry, scanOptEn, osCmd, resp);
        if (status != 0) {
            return status;
        }

        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volId + ", Volume info not available.");
            return 2;
        }

        if(volInfo.isVolumeTieringSuspended()) {
            LOG.error("Not re-assigning gw as volume {} is suspended for assignment.", volId );
            return 11;
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        String volumeName = volProps.getVolumeName();

        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();
        // First check whether gateway is set and if this command can be sent
        status = checkAndAllocateGatewayForOwner(owner, volId, volInfo);
        if (status == 2) { // No Gateway
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", " +
                    "No gateway registered");
            return status;
        } else if (status== 37) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", " +
                    "Gateway not available.  Please retry after some time.");
            status = 11;
            return status;
        } else if (status == 11) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", " +
                    "Gateway not assigned yet.  Please retry after some time.");
            return status;
        } else if (status != 0) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", status: " + status);
            return status;
        }

        // Only OFFLOAD and VOLUME_DELETE wait for the gateway to be ready for task scheduling;
        // other ops are queued once assignment returns 0.
        if ((op == CLDBProto.VolumeTierOp.OFFLOAD) || (op == CLDBProto.VolumeTierOp.VOLUME_DELETE)) {
            if (!volInfo.readyForTaskSchedOnGw()) {
                setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", " + "Gateway not ready yet.  Please retry after some time.");
                return 11;
            }
        }
        CLDBProto.OffloadTask oTask = null;
        if (task == null) {
            oTask = CLDBProto.OffloadTask.newBuilder()
                    .setVolId(volId)
                    .setGatewayId(gatewayId)
                    .setState(CLDBProto.OffloadTaskState.OFFLOAD_INIT)
                    .setStatus(0)
                    .setNRetry(0)
                    .setOp(op)
                    .setIgnoreRule(ignoreRule)
                    .setStartTime(System.currentTimeMillis())
                    .build();
        } else {
            // A retried task keeps its state, retry count and start time; only the gateway id is
            // replaced.
            LOG.info("Offload task retry count {} for volumeId:{}", task.getNRetry(), volId);
            oTask = CLDBProto.OffloadTask.newBuilder(task)
                            .setGatewayId(gatewayId)
                            .build();
        }

        // The transition is checked before anything is persisted or queued; on rejection the
        // store's status code is returned unchanged.
        ConflictCheckStatus retStatus = new ConflictCheckStatus();
        boolean isAllowed = tierStore.canAcceptNewOffloadState(volId, oTask, false, retStatus);
        if (!isAllowed) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName +
                    ", " + retStatus.getErrorMsg());
            LOG.error("updateOffloadStatusLocked: " + "Invalid state transition for volume: {} errMsg: {}",
                     volId, retStatus.getVerboseErrorMsg());
            return retStatus.getStatus();
        }

        status = updateOffloadStatusLocked(oTask);
        if (status != 0) {
            return status;
        }

        // The volume is marked pending on the gateway before the command is queued.
        addPendingTaskVolume(gatewayId, volId);

        CLDBProto.GatewayCommand.Builder gwCmd = CLDBProto.GatewayCommand.newBuilder()
                .setWork(CLDBProto.GatewayCommand.GatewayWork.START_VOLUME_OFFLOAD_OR_RECALL)
                .addOffloadStart(osCmd.build());
        CLDBProto.FileServerCommand.Builder tgCmd = CLDBProto.FileServerCommand.newBuilder()
                .setWork(CLDBProto.FileServerCommand.FileServerWork.GATEWAY_COMMAND)
                .setGwCmd(gwCmd.build());
        LOG.debug("Add volume offload for volume {} on gateway {}",
                volId, gatewayId);
        logAvMsg(volId, "Queuing offload task op: " + op.name());
        gatewayWorkAllocator.addFileServerWorkUnit(gatewayId, tgCmd.build());
        return 0;
    }

    /**
     * Returns the value from the last checkHeartbeats pass, not a live count; compare
     * getActiveGatewayCount.
     */
    public int getNumActiveGws() {
        gatewayLock.readLock().lock();
        try {
            return  this.numActiveGws;
        } finally {
            gatewayLock.readLock().unlock();
        }
    }

    public List<TierGateway> checkHeartbeats() {
        List<TierGateway> dyingGateways = new ArrayList<>();
        gatewayLock.writeLock().lock();
        try {
            // The count is rebuilt on every pass under the write lock. Gateways already dead are
            // skipped and not counted; gateways found stale are collected but not marked here.
            numActiveGws = 0;
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isDead()) {
                    continue;
                }
                if (gateway.lastHeartBeatInvalid()) {
                    LOG.error("Gateway {} is not heartbeating. Mark as dead", gateway.getGatewayId());
                    dyingGateways.add(gateway);
                } else {
                    numActiveGws += 1;
                }
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
        // Marking dead runs after the write lock is released, and handleDeadGateways takes it
        // again. Until then the stale gateways are still not dead, though listing and counting
        // already skip them by heartbeat.
        if (dyingGateways.size() > 0) {
            handleDeadGateways(dyingGateways);
        }
        return dyingGateways;
    }

    public List<Common.Server> tierGatewayList() {
        List<Common.Server> tierGatewayList = new ArrayList<>();
        gatewayLock.readLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                // Stale-heartbeat gateways are left out even before checkHeartbeats marks them
                // dead.
                if (gateway.isDead() || gateway.lastHeartBeatInvalid()) {
                    continue;
                }
                Common.Server gatewaySrv = Common.Server.newBuilder().setServerId(gateway.getGatewayId()).addAllIps(gateway.getGatewayInfo().getServerAddressesList()).build();

                tierGatewayList.add(gatewaySrv);
            }
        } catch (Exception e) {
            LOG.error("tierGatewayList failed with error", e);
        } finally {
            gatewayLock.readLock().unlock();
        }
        return tierGatewayList;
    }


    /**
     * Recounts under the read lock right now, excluding dead and stale gateways. It can differ
     * from numActiveGws between heartbeat checks.
     */
    private int getActiveGatewayCount() {
        int activeGateways = 0;

        gatewayLock.readLock().lock();
        try {
            // Compute number of gateways whose last heartbeat time is not expired
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isDead() || gateway.lastHeartBeatInvalid()) {
                    continue;
                }
                activeGateways++;
            }
        } finally {
            gatewayLock.readLock().unlock();
        }

        return activeGateways;
    }

    private void handleDeadGateways(List<TierGateway> dyingGateways) {
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : dyingGateways) {
                gateway.setDead();
                // The balancer is notified once per dead gateway, so three dying gateways raise
                // DeadGateway three times.
                gwBalancer.onNewBalanceReason(GatewayBalancer.BalanceReason.DeadGateway);
            }
        } catch (Exception e) {
            LOG.error("Exception in handleDeadGateways", e);
            throw e;
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }

    private void logAvMsg(int volId, String s) {
        LOG.info("AVM: TGH: volId: {} {}", volId, s);
    }

    private void logAvMsgDebug(int volId, String s) {
        LOG.debug("AVM: TGH: volId: {} {}", volId, s);
    }
}
