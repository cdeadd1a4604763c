/*
 * Drives compaction of tiered volumes from the CLDB side: a request is checked against the volume
 * and the stored task, recorded in the tier task store, and turned into a start or abort command
 * queued for the volume's gateway. Gateway reports come back through updateTaskStatus, which
 * dispatches by state to handlers that merge the report into the stored task, maintain the
 * gateway's pending-volume set and the volume alarms, and may schedule a retry. Public entry
 * points take the gateway write lock and then the task write lock shared with TierGatewayHandler;
 * methods suffixed Locked take no locks and rely on their caller. A low-priority scheduler
 * periodically starts compaction on eligible volumes governed by the internal tiering policy.
 */
package com.galvitor.fs.cldb.tier;

import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.GatewayWorkAllocator;
import com.galvitor.fs.cldb.ServerCommandsQueue;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.TierManager;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionTask;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.GatewayCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTask;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.Policy;
import com.galvitor.fs.cldb.proto.CLDBProto.RevokeSmOwner;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpResponse.Builder;
import com.galvitor.fs.cldb.proto.CLDBProto.SuspendVolTieringReq;
import com.galvitor.fs.cldb.proto.CLDBProto.TierCompactionStartCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.TierJobAbortCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.TierJobAbortOptions;
import com.galvitor.fs.cldb.proto.CLDBProto.TierProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierGatewayState;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierOp;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierStats;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTieringProperties;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmMsg;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide singleton built eagerly into s_instance; every collaborator is fetched once in the
 * private constructor and kept for the lifetime of the instance.
 */
public class Compactor {
    private static final Logger LOG = LogManager.getLogger(Compactor.class);
    private static Compactor s_instance = new Compactor();
    /**
     * Static, yet assigned by the private constructor while s_instance is built; read for the
     * retry limit, the retry wait and the auto-compaction frequency.
     */
    private static CLDBConfiguration conf;

    private final CLDBServer cldbServer;
    /**
     * Used both for volume lookups and for its per-volume lock, volumesLock, which
     * startVolumeCompaction holds around the whole request.
     */
    private ActiveVolumeMap volumeMap;

    private final TierTaskStore tierStore;

    private final TierGatewayHandler tierGWHandler;
    private final VolumeManager volumeManager;
    /**
     * Queue of commands keyed by gateway id; every start and abort command built here is handed to
     * it rather than sent directly.
     */
    private final ServerCommandsQueue gatewayWorkAllocator;
    private final TierManager tierManager;
    /**
     * Private to this instance and driven only through runCompactionInternalScheduler.
     */
    private final LowPriorityScheduler lowPriorityScheduler;
    private final RetryTaskManager retryTaskManager;


    public static Compactor getInstance() {
        return s_instance;
    }

    private Compactor() {
        conf = CLDBConfigurationHolder.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
        cldbServer = CLDBServerHolder.getInstance();
        tierStore = TierTaskStore.getInstance();
        volumeManager = VolumeManager.getInstance();
        gatewayWorkAllocator = GatewayWorkAllocator.getInstance();
        tierGWHandler = TierGatewayHandler.getInstance();
        tierManager = TierManager.getInstance();
        lowPriorityScheduler = new LowPriorityScheduler();
        retryTaskManager = RetryTaskManager.getInstance();
    }

    /**
     * The lock object belongs to TierGatewayHandler, so holding it here also excludes that
     * handler's own gateway work; every path in this class takes it before taskLock().
     */
    private ReadWriteLock gatewayLock() {
        return tierGWHandler.gatewayLock();
    }

    /**
     * Guards the tier task state together with the gateway lock; always acquired second, after
     * gatewayLock(), in this class.
     */
    private ReadWriteLock taskLock() {
        return tierGWHandler.taskLock();
    }

    /**
     * Entry point for manual, retried and scheduler-driven compaction. Returns 0 when the command
     * is queued or a retry is ignored, 2 when the volume is unknown, 22 when it is not tiered, 1
     * when it is unmounted or tiering is suspended, and otherwise the code from the conflict check
     * or startVolumeCompactionLocked. resp may be null, in which case the messages are dropped.
     */
    public int startVolumeCompaction(int volId, CompactionTask newCompTask,
                                     boolean retryingFailedCompaction, boolean forceRecallExpiry, boolean scanOptEn,
                                     boolean isManualTask, Builder resp) throws Exception {

        int status = 0;
        LOG.info("startVolumeCompaction for volume {}, isManual: {} ", volId, isManualTask);

        // Properties and in-memory info are read before any lock is taken; the name falls back to
        // the numeric id so the messages below still read sensibly when the volume is gone.
        VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
        String volumeName = volProps != null ? volProps.getVolumeName() : String.valueOf(volId);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
        // Lock order is per-volume lock, then gateway write lock, then task write lock; the
        // finally block below releases all three whichever return path is taken.
        volumeMap.volumesLock.lock(volId);
        gatewayLock().writeLock().lock();
        taskLock().writeLock().lock();

        try {
            if (volProps == null || volInfo == null) {
                setVolumeCompactionStatus(resp, "Volume " + volumeName
                                          + " doesn't exist");
                return 2;
            }
            if (!volProps.getIsTierOffloadEnable()) {
                setVolumeCompactionStatus(resp, "Volume " + volumeName + " is not a tiered volume");
                return 22;
            }
            // getMounted() is a primitive boolean here, so this is a plain not-mounted test.
            if (volProps.getMounted() != true) {
                setVolumeCompactionStatus(resp, "Volume " + volId + " is not mounted");
                return 1;
            }

            if (volInfo.isVolumeTieringSuspended()) {
                setVolumeCompactionStatus(resp, "Volume "+volId+" tiering is suspended");
                return 1;
            }
            /*
             * A retry is only honoured if the last compaction failed with a
             * retriable error.
             */
            if (retryingFailedCompaction) {
                // With no stored task the retry flag has no effect and the request proceeds like a
                // fresh one.
                CompactionTask cTask = tierStore.compactionTaskLookup(volId);
                if (cTask != null) {
                    if (cTask.getState() != CompactionTaskState.COMPACTION_FAIL
                        || !isRetriableCompactionError(cTask.getStatus())) {
                        setVolumeCompactionStatus(resp,
                                "Current volume status is not retriable, Ignoring compaction request");
                        // Returns 0 even though nothing was queued, so callers see an ignored
                        // retry as success; only the message in resp tells them apart.
                        return 0;
                    }
                }
            }

            // A fresh task starts in COMPACTION_INIT with zero retries, the current time as start
            // time and the overhead percentage copied from the volume's compaction properties; a
            // task passed in by the caller is used unchanged.
            if (newCompTask == null) {
                newCompTask = CompactionTask.newBuilder()
                                            .setVolId(volId)
                                            .setState(CompactionTaskState.COMPACTION_INIT)
                                            .setStatus(0)
                                            .setNRetry(0)
                                            .setStartTime(System.currentTimeMillis())
                                            .setOverheadPercentage(volProps.getTierProps().getCompactionProps().getOverheadPercentage())
                                            .setForceRecallExpiry(forceRecallExpiry)
                                            .setScanOptEn(scanOptEn)
                                            .setManualTask(isManualTask)
                                            .build();
            }
            ConflictCheckStatus retStatus = new ConflictCheckStatus();
            // First conflict check, with isExternal false, against the stored task before any
            // gateway is allocated; startVolumeCompactionLocked repeats it because it is also
            // reached without this method.
            boolean canAcceptTask = tierStore.canAcceptNewCompactionState(volId,
                                                                          newCompTask, false, retStatus);
            if (!canAcceptTask) {
                setVolumeCompactionStatus(resp, "Compaction not allowed for volume "
                                          + volumeName + " , "
                                          + retStatus.getErrorMsg());
                LOG.error("Compaction not allowed for volume: {}, {}",
                          volumeName, retStatus.getVerboseErrorMsg());
                return retStatus.getStatus();
            }
            status = startVolumeCompactionLocked(volId, newCompTask, resp);
        } catch (Exception e) {
            LOG.error("Exception while scheduling compaction task for volume {}, Exception: {}",
                      volId, e);
            e.printStackTrace();
            throw e;
        }
        finally {
            gatewayLock().writeLock().unlock();
            taskLock().writeLock().unlock();
            volumeMap.volumesLock.unlock(volId);
        }
        return status;
    }

    /**
     * Requires the caller to hold the gateway and task write locks. Allocates or confirms a
     * gateway, stamps its id on the task, persists the task, marks the volume pending on that
     * gateway and queues START_VOLUME_COMPACTION. Any non-zero status is returned before the
     * command is queued. Also used by restartUnfinishedCompactionTaskLocked to resend a stored
     * task with a null resp.
     */
    private int startVolumeCompactionLocked(int volId, CompactionTask cTask,
            Builder resp) throws Exception {

        int status = 0;
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap()
                                            .getVolumeInfoInMemory(volId);

        if (volInfo == null) {
            setVolumeCompactionStatus(resp,"Unable to start Compaction for "
                                      + volId + ", Volume info not available.");
            return 2;
        }
        VolumeProperties volProps = volInfo.getVolumeProperties();
        String volumeName = volProps.getVolumeName();

        VolumeTierGatewayState gwState = volInfo.getGatewayState();
        // This gateway id is the one stamped on the task, added to the pending set and targeted by
        // the queued command.
        long gatewayId = gwState.getGatewayId();
        // Allocation status mapping: 2 and 11 are returned as they are, 37 is reported as 11, and
        // any other non-zero value is passed through with a generic message.
        status = tierGWHandler.checkAndAllocateGatewayForOwner(RevokeSmOwner.GatewayManager,
                volId, volInfo);
        if (status == 2) {
            setVolumeCompactionStatus(resp, "Unable to start Compaction for "
                                      + volumeName + ", No gateway registered");
            return status;
        }
        if (status == 37) {
            setVolumeCompactionStatus(resp, "Unable to start Compaction for "
                                      + volumeName + ", Gateway not available."
                                      + "  Please retry after some time.");
            // Callers therefore see 37 and 11 as the same retry-later code.
            status = 11;
            return status;
        }
        if (status == 11) {
            setVolumeCompactionStatus(resp, "Unable to start Compaction for "
                                      + volumeName + ", Gateway not assigned"
                                      + " yet.  Please retry after some time.");
            return status;
        }
        if (status != 0) {
            setVolumeCompactionStatus(resp, "Unable to start Compaction "
                                      + " for " + volumeName + ", status: "
                                      + status);
            return status;
        }
        // The gateway must be fully initialised before tasks are scheduled on it.
        if (!volInfo.readyForTaskSchedOnGw()) {
            // logAvMsg writes at error level, so this refusal appears in error logs even though
            // the caller may simply retry later.
            logAvMsg(volId, "Unable to start compaction because gw not ready yet.");
            setVolumeCompactionStatus(resp, "Unable to start Compaction for "
                                      + volumeName + ", Gateway not ready yet."
                                      + "  Please retry after some time.");
            return 11;
        }


        // The incoming task is copied rather than changed so only the gateway id differs;
        // updateTierStoreState rejects a task whose gateway id differs from the volume's assigned
        // gateway.
        CompactionTask newCTask = CompactionTask.newBuilder(cTask)
                .setGatewayId(gatewayId).build();

        if (newCTask.getNRetry() > 0) {
            LOG.info("Compaction task for volume {} volId {} retry count {}", volumeName, volId, newCTask.getNRetry());
        }
        ConflictCheckStatus retStatus = new ConflictCheckStatus();
        // The conflict check runs on the task as passed in, before the gateway id was stamped on
        // it.
        boolean canAcceptTask = tierStore.canAcceptNewCompactionState(volId, cTask, false, retStatus);
        if (!canAcceptTask) {
            setVolumeCompactionStatus(resp, "Unable to start Compaction "
                                      + " for " + volumeName + ", "
                                      + retStatus.getErrorMsg());
            LOG.error("startVolumeCompactionLocked: Compaction state conflict for volume {}  reason: {}",
                    volumeName, retStatus.getVerboseErrorMsg());
            return retStatus.getStatus();
        }
        // The task is persisted before the gateway hears of it, so a report arriving for it finds
        // a stored task to merge into.
        status = updateTierStoreState(newCTask);
        if (status != 0) {
            return status;
        }
        // Registers the volume as pending on this gateway; the end, fail, abort and pause handlers
        // remove it again.
        tierGWHandler.addPendingTaskVolume(gatewayId, volId);
        TierCompactionStartCommand.Builder cCmd = TierCompactionStartCommand.newBuilder();
        // Retry-independent command options come from the task; the overhead percentage and
        // wire-security flag are re-read from the volume inside makeCompactionStartCommand.
        status = makeCompactionStartCommand(volId, newCTask.getForceRecallExpiry(),
                                            newCTask.getScanOptEn(), newCTask.getManualTask(),
                                            cCmd, resp);
        if (status != 0) {
            return status;
        }
        // The gateway receives a FileServerCommand of kind GATEWAY_COMMAND whose GatewayCommand
        // has work START_VOLUME_COMPACTION and exactly one compaction-start entry.
        FileServerCommand.Builder tgCmd = FileServerCommand.newBuilder();
        tgCmd.setWork(FileServerCommand.FileServerWork.GATEWAY_COMMAND);
        GatewayCommand.Builder gwCmd = GatewayCommand.newBuilder();
        gwCmd.setWork(GatewayCommand.GatewayWork.START_VOLUME_COMPACTION);
        gwCmd.addCompactionStart(cCmd.build());
        tgCmd.setGwCmd(gwCmd.build());

        LOG.debug("Add volume compaction for volume {} on gateway {}", volId, gatewayId);
        logAvMsg(volId, "Queuing Compaction");
        // Queuing only; delivery happens elsewhere, so a 0 return means the command is queued, not
        // that the gateway started compaction.
        gatewayWorkAllocator.addFileServerWorkUnit(gatewayId, tgCmd.build());
        // A previous failure alarm is cleared as soon as a new attempt is queued.
        clearCompactionFailureAlarm(volId);
        return 0;
    }

    /**
     * Null resp is accepted so internal callers such as the scheduler and restart path can reuse
     * the same checks without a response object.
     */
    private void setVolumeCompactionStatus(Builder resp, String msg) {
        if (resp != null) {
            resp.setErrMsg(msg);
        }
    }

    /**
     * Exactly six status codes count as retriable. The answer gates automatic retries after a
     * failure, whether a manual retry request is honoured, and whether the scheduler leaves a
     * failed volume alone.
     */
    public static boolean isRetriableCompactionError(int error) {
        if (error == 11
            || error == 110
            || error == 101
            || error == 100
            || error == 104
            || error == 138) {
            return true;
        }
        return false;
    }

    /**
     * Re-reads the volume properties and fills cCmd; returns 2 when the volume is gone and 22 when
     * tiering is off, tier properties are missing or the tier no longer exists. cCmd is left unset
     * on any failure.
     */
    private int makeCompactionStartCommand(int volId, boolean forceRecallExpiry,
                                           boolean scanOptEn, boolean isManualTask, TierCompactionStartCommand.Builder cCmd,
                                           Builder resp) throws Exception {

        VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
        if (volProps == null) {
            setVolumeCompactionStatus(resp, "Volume Compaction failed. Volume "
                                      + volId + " does not exist");
            return 2;
        }

        String volumeName = volProps.getVolumeName();
        // An unset offload flag is treated the same as false.
        boolean offloadCapable = volProps.hasIsTierOffloadEnable()
                                         ? volProps.getIsTierOffloadEnable() : false;
        if (!offloadCapable) {
            setVolumeCompactionStatus(resp, "Volume Compaction failed. Tiering"
                                      + " not enabled for volume "
                                      + volumeName);
            return 22;
        }

        VolumeTieringProperties volTierProps = null;
        if (!volProps.hasTierProps()) {
            setVolumeCompactionStatus(resp, "Volume Compaction failed."
                                      + " VolumeTiering properties not set"
                                      + " for volume " + volumeName);
            return 22;
        }
        volTierProps = volProps.getTierProps();
        int tierId = volTierProps.getTierId();
        // The tier is looked up only to confirm it still exists; none of its properties go into
        // the command.
        TierProperties tierProps = tierManager.tierLookup(tierId);
        if (tierProps == null) {
            setVolumeCompactionStatus(resp, "Volume Compaction failed for volume "
                                      + volumeName + ", Associated tier got deleted");
            return 22;
        }

        // Overhead percentage comes from the volume's current compaction properties, not from the
        // stored task, so a change to the volume between scheduling and resend is picked up here.
        cCmd.setVolumeId(volId)
            .setForceRecallExpiry(forceRecallExpiry)
            .setScanOptEn(scanOptEn)
            .setManualTask(isManualTask)
            .setOverheadPercentage(volTierProps.getCompactionProps().getOverheadPercentage())
            .setSkipWireSecurityForTierInternalOps(volProps.getSkipWireSecurityForTierInternalOps());
        return 0;
    }


    /**
     * Shorthand for a CLDB-internal update (isExternal false) that also updates the external task
     * state.
     */
    int updateTierStoreState(CompactionTask cTask) throws Exception {
        return updateTierStoreState(cTask, false);
    }

    /**
     * Shorthand that keeps updateExternalTaskState true.
     */
    int updateTierStoreState(CompactionTask cTask, boolean isExternal) throws Exception {
        return updateTierStoreState(cTask, isExternal, true);
    }

    /**
     * Single write path for compaction state. Returns 2 when the volume is unknown, 22 when the
     * task's gateway differs from the volume's gateway or the task has no state, 0 without writing
     * when TedServer event 1404 is enabled and the state is COMPACTION_ABORT_END, and otherwise
     * the status of addCompactionTask.
     */
    int updateTierStoreState(CompactionTask cTask, boolean isExternal, boolean updateExternalTaskState)
    throws Exception {

        int status = 0;
        int volId = cTask.getVolId();

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId,true);
        if (volInfo == null) {
            return 2;
        }

        // A task id of gateway A for a volume now on gateway B is refused;
        // restartUnfinishedCompactionTaskLocked builds its failure record with the volume's
        // current gateway id so it passes this check.
        if (cTask.getGatewayId() != volInfo.getGatewayId()) {
            LOG.error("updateTierStoreState from incorrect gatewayId:{}, volume is assigned to gatewayId:{}",
                    cTask.getGatewayId(), volInfo.getGatewayId());
            return 22;
        }
        LOG.info("updateTierStoreState: volId: {} isExternal: {} updateExternal: {}",
                volId, isExternal, updateExternalTaskState);

        if (!cTask.hasState()) {
            LOG.error("updateTierStoreState: task state missing for volid {}",
                      volId);
            return 22;
        }

        CompactionTask oldCTask = tierStore.compactionTaskLookup(volId);
        // An external COMPACTION_ABORT_END for a volume with a stored task but no pending
        // compaction is still stored, only with updateExternalTaskState forced to false.
        if (oldCTask != null
            && isExternal
            && (cTask.getState() == CompactionTaskState.COMPACTION_ABORT_END)
            && !tierGWHandler.isCompactionTaskPending(volId, true)) {
            LOG.info("Not updating external task state, vol: {}", volId);
            updateExternalTaskState = false;
        }
        TedServer tedSrv = cldbServer.getTedServer();
        // With event 1404 enabled, an abort-end is not stored at all and 0 is returned, so callers
        // proceed as if the write succeeded.
        if (tedSrv != null && tedSrv.eventEnabled(1404) &&
           cTask.getState() == CompactionTaskState.COMPACTION_ABORT_END) {
            LOG.info("TED UPDATING_TIERJOB_ABORT_END enabled, skipping COMPACTION_ABORT_END to be saved into kvstore, volume:{}",
                     volId);
            return 0;
        }
        // The store decides how updateExternalTaskState is used; this method only passes it on and
        // returns its status.
        status = tierStore.addCompactionTask(volId, cTask, updateExternalTaskState);
        if (status != 0) {
            LOG.error("updateTierStoreState: addCompactionTask failed with error: {} for volId: {}",
                      status, volId);
            return status;
        }
        LOG.debug("updateTierStoreState: updating compaction state {} successful for volId {}",
                cTask.getState(), volId);
        return status;
    }

    /**
     * Rules: with no stored task only a COMPACTION_INIT report is accepted; with a stored task an
     * external report must carry the same gateway id as the stored one, and is rejected if the
     * stored task has none; a non-external report with a stored task is always accepted.
     */
    private boolean isTaskFromValidGW(CompactionTask task, boolean isExternal) {

        int volId = task.getVolId();
        CompactionTask oCTask = tierStore.compactionTaskLookup(volId);
        if (oCTask == null) {
            if (task.getState() != CompactionTaskState.COMPACTION_INIT) {
                LOG.error("isTaskFromValidGW: No old compaction task for volume {} state {}",
                        volId, task.getState());
                return false;
            }
        } else {
            if (isExternal) {
                if (!oCTask.hasGatewayId()) {
                    LOG.error("isTaskFromValidGW: missing existing gatewayId vol {} state {}",
                            volId, task.getState());
                    return false;
                }
                if (task.getGatewayId() != oCTask.getGatewayId()) {
                    LOG.error("isTaskFromValidGW: gatewayId mismatch vol {} state {}, " +
                              ", requestgatewayId: {}, storedgatewayId: {}",
                              volId, task.getState(), task.getGatewayId(), oCTask.getGatewayId());
                    return false;
                }
            }
        }
        return true;
    }

    /* Raises, refreshes or clears the alarm listing the large containers
     * whose compaction was skipped on a volume.
     */
    public void updateAlarmForCtcOpt(int volumeId, VolumeTierStats tierStats) {
        // The volume must be present in the active volume map here, since its in-memory info is
        // used directly to reach the alarm handle.
        VolumeAlarms alarmObj = cldbServer.getVolumeMap()
                .getVolumeInfoInMemory(volumeId).getAlarmHandle();

        if (alarmObj == null)
            return;

        // Skipped container ids and their garbage sizes are parallel lists indexed the same way by
        // getQualAndSkippedCtrs and getGarbageMB.
        int numCntrs = tierStats.getQualAndSkippedCtrsCount();

        if (numCntrs != 0) {
            int[] cids = new int[numCntrs];
            for (int i=0; i< numCntrs; i++) {
                cids[i] = tierStats.getQualAndSkippedCtrs(i);
            }

            // sort the array to normalize the order
            Arrays.sort(cids);

            // Example: ids 7 then 3 with 50 and 20 MB sort to 3, 7 and give "Skipped Compaction of
            // 2 large containers.  Containers: 3:20MB  7:50MB ".
            String alarmText = "Skipped Compaction of " +
                    numCntrs + " large containers.  Containers:";

            // This for loop is so that the containers are printed in sorted
            // order for the same count.  This normalizes the order so that
            // we don't unnecessarily raise new alarms for unrelated change
            // of order.
            StringBuilder sb = new StringBuilder();
            sb.append(alarmText);
            // For each sorted id the inner loop scans the original order to find its garbage size;
            // a repeated id matches at each copy for each of its positions, so an id listed twice
            // is printed four times.
            for (int i= 0; i < numCntrs; i++) {
                for (int j=0; j<numCntrs; j++) {
                    int cid = tierStats.getQualAndSkippedCtrs(j);
                    if (cid == cids[i]) {
                        sb.append(" "+cid);
                        sb.append(":"+tierStats.getGarbageMB(j)+"MB ");
                    }
                }
            }
            String toRaiseDesc = sb.toString();

            // If the alarm is up with identical text it is left alone; with different text it is
            // cleared and raised again below; if no message can be read it counts as raised and is
            // left as is.
            boolean alarmRaised = alarmObj.getAlarmState(AlarmId.VOLUME_ALARM_COMPACTION_SKIPPED_LARGE_CONTAINER);
            if (alarmRaised) {
                AlarmMsg alarm = alarmObj.getAlarmMsg(AlarmId.VOLUME_ALARM_COMPACTION_SKIPPED_LARGE_CONTAINER);
                String alarmDesc = null;
                if (alarm != null) {
                    alarmDesc = alarm.getAlarmDesc();
                    if (!alarmDesc.equals(toRaiseDesc)) {
                        // clear the old stale alarm
                        alarmObj.clearAlarm(AlarmId.VOLUME_ALARM_COMPACTION_SKIPPED_LARGE_CONTAINER);
                        alarmRaised = false;
                    }
                }
            } else {
                LOG.debug("New msg (no old): "+toRaiseDesc);
            }
            if (!alarmRaised) {
                LOG.debug("Raising Ctc Skipped Alarm: " + sb);
                alarmObj.raiseAlarm(AlarmId.VOLUME_ALARM_COMPACTION_SKIPPED_LARGE_CONTAINER, sb.toString());
            }
        }

        // clear the alarm if appropriate
        if (numCntrs == 0
                && (alarmObj.getAlarmState(AlarmId.VOLUME_ALARM_COMPACTION_SKIPPED_LARGE_CONTAINER))) {
            // Reached only when the report lists no skipped containers and the alarm is still
            // raised.
            LOG.debug("Clearing Ctc Skipped Alarm");
            alarmObj.clearAlarm(AlarmId.VOLUME_ALARM_COMPACTION_SKIPPED_LARGE_CONTAINER);
        }
    }

    /**
     * Entry point for a gateway or other external report. Rejects a report with no volume id or
     * from an unexpected gateway with 22, then dispatches by state to a handler that takes the
     * gateway and task write locks itself. States without a handler, such as COMPACTION_INIT,
     * return 0 and change nothing.
     */
    public int updateTaskStatus(CompactionTask task, boolean isExternal) {

        int status = 0;

        if (!task.hasVolId()) {
            LOG.error("Compaction task status update {} doesn't have volume Id",
                      task.getState());
            return 22;
        }

        int volId = task.getVolId();

        if (!isTaskFromValidGW(task, isExternal)) {
            LOG.error("Compaction task status update for vol {} state {}"
                    + " is not from a valid gateway", task.getVolId(), task.getState());
            return 22;
        }

        LOG.info("updateTaskStatus: volid {} State {} isExternal {}", volId, task.getState(), isExternal);
        switch (task.getState()) {
        case COMPACTION_START:
            status = handleStartedCompactionTask(task, isExternal);
            break;
        case COMPACTION_FAIL:
            status = handleFailedCompactionTask(task, isExternal);
            break;
        case COMPACTION_END:
            status = handleEndedCompactionTask(task, isExternal);
            break;
        case COMPACTION_ABORT_END:
            status = handleAbortedCompactionTask(task, isExternal);
            break;
        case COMPACTION_PAUSED:
            status = handlePausedCompactionTask(task, isExternal);
            break;
        default:
            break;
        }
        if (status != 0) {
            LOG.error(" updateTaskStatus: Failed for state: {} status: {}",
                              task.getState(), status);
        }
        return status;
    }

    /**
     * Same dispatch as updateTaskStatus but without the volume-id and gateway checks and without
     * taking locks; the caller must already hold the gateway and task write locks.
     */
    public int updateTaskStatusLocked(CompactionTask task, boolean isExternal) {

        int status = 0;

        switch(task.getState()) {
            case COMPACTION_START:
                status = handleStartedCompactionTaskLocked(task, isExternal);
                break;
            case COMPACTION_FAIL:
                status = handleFailedCompactionTaskLocked(task, isExternal);
                break;
            case COMPACTION_END:
                status = handleEndedCompactionTaskLocked(task, isExternal);
                break;
            case COMPACTION_ABORT_END:
                status = handleAbortedCompactionTaskLocked(task, isExternal);
                break;
            case COMPACTION_PAUSED:
                status = handlePausedCompactionTaskLocked(task, isExternal);
                break;
            default:
                break;
        }
        if (status != 0) {
            LOG.error(" updateTaskStatus: Failed for state: {} status: {}", 
                task.getState(), status);
        }
        return status;
    }

    /**
     * Each non-Locked handler wraps its Locked twin in the gateway then task write locks; unlike
     * startVolumeCompaction it does not take the per-volume lock.
     */
    private int handleStartedCompactionTask(CompactionTask task, boolean isExternal) {
        int status = 0;
        int volId = task.getVolId();

        gatewayLock().writeLock().lock();
        taskLock().writeLock().lock();

        try {
            status = handleStartedCompactionTaskLocked(task, isExternal);
        } finally {
            gatewayLock().writeLock().unlock();
            taskLock().writeLock().unlock();
        }
        return status;
    }

    /**
     * Records that the gateway began work: state from the report, a fresh start time, a cleared
     * end time and the retry count if supplied. Every other field, including the gateway id, comes
     * from the stored task, which must exist or 22 is returned.
     */
    private int handleStartedCompactionTaskLocked(CompactionTask task, boolean isExternal) {
        int status = 0;
        if (!task.hasVolId()) {
            LOG.error("handleStartedCompactionTaskLocked: No volume Id");
            return 22;
        }

        int volId = task.getVolId();
        VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volId);
        if (vm == null) {
            LOG.error("handleStartedCompactionTaskLocked: Volume {} doesn't exist", volId);
            return 2;
        }

        ConflictCheckStatus retStatus = new ConflictCheckStatus();
        boolean canAcceptTask = tierStore.canAcceptNewCompactionState(volId,
                                                                      task, isExternal, retStatus);
        if (!canAcceptTask) {
            LOG.error("handleStartedCompactionTaskLocked: Compaction state conflict for volume {}  reason: {}",
                    volId, retStatus.getVerboseErrorMsg());
            return retStatus.getStatus();
        }

        CompactionTask oCTask = tierStore.compactionTaskLookup(volId);
        if (oCTask == null) {
            LOG.error("handleStartedCompactionTaskLocked: No old compaction task for volume {}",
                    volId);
            return 22;
        }


        CompactionTask.Builder newTask = CompactionTask.newBuilder(oCTask);
        /*
         * State in the incoming task will be populated.
         */
        newTask.setState(task.getState());
        // The end time is cleared so a restarted task does not still show the end of an earlier
        // run.
        newTask.setStartTime(System.currentTimeMillis());
        newTask.clearEndTime();
        /*
         * This would be set, if the request is coming from rescheduling task.
         */
        if (task.hasNRetry()) {
            newTask.setNRetry(task.getNRetry());
        }
        try {
            status = updateTierStoreState(newTask.build(), isExternal);
            if (status == 0) {
                return status;
            }
            LOG.error("handleStartedCompactionTaskLocked: Updating compaction status failed for volume {}",
                    volId);
        } catch (Exception e) {
            LOG.error("handleStartedCompactionTaskLocked: Exception while updating tier store for volume {}, Exception: {}",
                    volId, e);
            e.printStackTrace();
            // A store exception becomes 11 rather than propagating, so the report is answered with
            // a code instead of an error.
            status = 11;
        }
        return status;
    }

    private int handleFailedCompactionTask(CompactionTask task, boolean isExternal) {
        int status = 0;
        int volId = task.getVolId();

        gatewayLock().writeLock().lock();
        taskLock().writeLock().lock();

        try {
            status = handleFailedCompactionTaskLocked(task, isExternal);
        } finally {
            gatewayLock().writeLock().unlock();
            taskLock().writeLock().unlock();
        }

        return status;
    }

    /**
     * Stores the failure with end time and status, removes the volume from the gateway's pending
     * set, raises the failure alarm and, for a retriable status within the configured retry limit,
     * schedules a new attempt. Only a failed store write returns early; a store exception is
     * logged and processing continues.
     */
    private int handleFailedCompactionTaskLocked(CompactionTask task, boolean isExternal) {
        int status = 0;
        if (!task.hasVolId()) {
            LOG.error("handleFailedCompactionTask: No volume Id");
            return 22;
        }
        int volId = task.getVolId();

        VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volId);
        if (vm == null) {
            LOG.error("handleFailedCompactionTaskLocked: Volume {} doesn't exist", volId);
            return 2;
        }

        ConflictCheckStatus retStatus = new ConflictCheckStatus();
        boolean canAcceptTask = tierStore.canAcceptNewCompactionState(volId,
                                                                      task, isExternal, retStatus);
        if (!canAcceptTask) {
            LOG.error("handleFailedCompactionTask: Compaction state conflict for volume {}  reason: {}",
                    volId, retStatus.getVerboseErrorMsg());
            return retStatus.getStatus();
        }

        CompactionTask oCTask = tierStore.compactionTaskLookup(volId);
        if (oCTask == null) {
            LOG.error("handleFailedCompactionTask: No old compaction task for volume {}",
                    volId);
            return 22;
        }

        CompactionTask.Builder newTask = CompactionTask.newBuilder(oCTask);
        /*
         * State in the incoming task will be populated.
         */
        newTask.setState(task.getState());
        // The stored status is overwritten only when the report carries one; otherwise the stored
        // task's status is kept and drives the retry decision below.
        newTask.setEndTime(System.currentTimeMillis());
        if (task.hasStatus()) {
            newTask.setStatus(task.getStatus());
        }
        if (task.hasNRetry()) {
            newTask.setNRetry(task.getNRetry());
        }

        try {
            status = updateTierStoreState(newTask.build(), isExternal);
            if (status != 0) {
                LOG.error("handleFailedCompactionTask: Updating compaction status failed for volume {}",
                        volId);
                return status;
            }
        } catch (Exception e) {
            LOG.error("handleFailedCompactionTaskLocked: Exception while updating tier store for volume {}, Exception: {}",
                    volId, e);
            e.printStackTrace();
        }
        // Uses the gateway id of the merged task, which is the stored one, not the one in the
        // report.
        tierGWHandler.removePendingTaskVolume(newTask.getGatewayId(), volId);

        if (newTask.hasStatus()) {
            int taskStatus = newTask.getStatus();
            // The stored count plus one is the attempt number; with a maximum of 3, a stored count
            // of 2 gives 3 and is retried, while 3 gives 4 and is not.
            int nRetry = newTask.getNRetry() + 1;

            LOG.error("Compaction task for volume {} failed with error {}"
                      + " No of retry {}", volId, taskStatus, nRetry);
            // Called for every failure with a status; raiseCompactionFailureAlarm itself skips
            // statuses it treats as retriable.
            raiseCompactionFailureAlarm(volId, taskStatus);
            if (isRetriableCompactionError(taskStatus)
                && (nRetry <= conf.getParamGatewayMaxRetryCount())) {
                // Schedule a retry of the failed compaction
                CompactionTask.Builder rescheduleTask = CompactionTask.newBuilder(newTask.build());
                // The retry is the merged task reset to COMPACTION_INIT with the new count; -1
                // selects the configured wait and true marks the error as retriable for the retry
                // manager.
                scheduleCompactionTask(volId, rescheduleTask.setNRetry(nRetry)
                                                 .setState(CompactionTaskState.COMPACTION_INIT).build(),
                                       -1, true);
            }
        }

        return status;
    }

    private int handleEndedCompactionTask(CompactionTask task, boolean isExternal) {
        int status = 0;
        int volId = task.getVolId();

        gatewayLock().writeLock().lock();
        taskLock().writeLock().lock();
        try {
            status = handleEndedCompactionTaskLocked(task, isExternal);
        } finally {
            gatewayLock().writeLock().unlock();
            taskLock().writeLock().unlock();
        }
        return status;
    }
    /**
     * Stores the end state and time, then removes the pending entry and clears the failure alarm.
     * A store failure returns its status and an exception returns 11, in both cases before the
     * pending entry is removed.
     */
    private int handleEndedCompactionTaskLocked(CompactionTask task, boolean isExternal) {
        int status = 0;
        if (!task.hasVolId()) {
            LOG.error("handleEndedCompactionTask: No volume Id");
            return 22;
        }
        int volId = task.getVolId();

        VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volId);
        if (vm == null) {
            LOG.error("handleEndedCompactionTaskLocked: Volume {} doesn't exist", volId);
            return 2;
        }

        ConflictCheckStatus retStatus = new ConflictCheckStatus();
        boolean canAcceptTask = tierStore.canAcceptNewCompactionState(volId,
                                                                      task, isExternal, retStatus);
        if (!canAcceptTask) {
            LOG.error("handleEndedCompactionTask: Compaction state conflict for volume {}  reason: {}",
                    volId, retStatus.getVerboseErrorMsg());
            return retStatus.getStatus();
        }

        CompactionTask oCTask = tierStore.compactionTaskLookup(volId);
        if (oCTask == null) {
            LOG.error("handleEndedCompactionTask: No old compaction task for volume {}",
                    volId);
            return 22;
        }

        CompactionTask.Builder newTask = CompactionTask.newBuilder(oCTask);
        /*
         * State in the incoming task will be populated.
         */
        newTask.setState(task.getState());
        newTask.setEndTime(System.currentTimeMillis());
        if (task.hasNRetry()) {
            newTask.setNRetry(task.getNRetry());
        }

        try {
            status = updateTierStoreState(newTask.build(), isExternal);
            if (status != 0) {
                LOG.error("handleEndedCompactionTask: Updating compaction status failed for volume {}",
                        volId);
                return status;
            }
        } catch (Exception e) {
            LOG.error("handleEndedCompactionTaskLocked: Exception while updating tier store for volume {}, Exception: {}",
                    volId, e);
            e.printStackTrace();
            return 11;
        }
        // Uses the stored task's gateway id, as copied into newTask.
        tierGWHandler.removePendingTaskVolume(newTask.getGatewayId(), volId);
        clearCompactionFailureAlarm(volId);
        LOG.debug("Compaction task successfully completed for volume {}", volId);
        return status;
    }

    private int handleAbortedCompactionTask(CompactionTask task, boolean isExternal) {
        int status = 0;
        int volId = task.getVolId();
        gatewayLock().writeLock().lock();
        taskLock().writeLock().lock();
        try {
            status = handleAbortedCompactionTaskLocked(task, isExternal);
        } finally {
            gatewayLock().writeLock().unlock();
            taskLock().writeLock().unlock();
        }
        return status;
    }

    /**
     * Stores the abort end with the report's status and end time, clears the failure alarm and
     * removes the pending entry. A store exception is logged and processing continues.
     */
    private int handleAbortedCompactionTaskLocked(CompactionTask task, boolean isExternal) {
        int status = 0;
        if (!task.hasVolId()) {
            LOG.error("handleAbortedCompactionTaskLocked: No volume Id");
            return 22;
        }
        int volId = task.getVolId();

        VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volId);
        if (vm == null) {
            LOG.error("handleAbortedCompactionTaskLocked: Volume {} doesn't exist", volId);
            return 2;
        }

        ConflictCheckStatus retStatus = new ConflictCheckStatus();
        boolean canAcceptTask = tierStore.canAcceptNewCompactionState(volId,
                                                                      task, isExternal, retStatus);
        if (!canAcceptTask) {
            LOG.error("handleAbortedCompactionTaskLocked: Compaction state conflict for volume {}  reason: {}",
                    volId, retStatus.getVerboseErrorMsg());
            return retStatus.getStatus();
        }

        CompactionTask oCTask = tierStore.compactionTaskLookup(volId);
        if (oCTask == null) {
            LOG.error("handleAbortedCompactionTaskLocked: No old compaction task for volume {}",
                    volId);
            return 22;
        }

        CompactionTask.Builder newTask = CompactionTask.newBuilder(oCTask);
        /*
         * State in the incoming task will be populated.
         */
        newTask.setState(task.getState());
        // Copied even when the report has no status, in which case the protobuf default of 0 is
        // stored.
        newTask.setStatus(task.getStatus());
        newTask.setEndTime(System.currentTimeMillis());
        if (task.hasNRetry()) {
            newTask.setNRetry(task.getNRetry());
        }

        try {
            status = updateTierStoreState(newTask.build(), isExternal);
            if (status != 0) {
                LOG.error("handleAbortedCompactionTaskLocked: Updating compaction status failed for volume {}",
                        volId);
                return status;
            }
        } catch (Exception e) {
            LOG.error("handleAbortedCompactionTaskLocked: Exception while updating tier store for volume {}, Exception: {}",
                    volId, e);
            e.printStackTrace();
        }
        clearCompactionFailureAlarm(volId);

        // Unlike the other handlers, the pending entry is removed under the gateway id carried in
        // the report.
        tierGWHandler.removePendingTaskVolume(task.getGatewayId(), volId);

        LOG.debug("Compaction task aborted for volume {}", volId);
        return status;
    }

    private int handlePausedCompactionTask(CompactionTask task, boolean isExternal) {
        int status = 0;
        int volId = task.getVolId();
        gatewayLock().writeLock().lock();
        taskLock().writeLock().lock();
        try {
            status = handlePausedCompactionTaskLocked(task, isExternal);
        } finally {
            gatewayLock().writeLock().unlock();
            taskLock().writeLock().unlock();
        }
        return status;
    }

    /**
     * Stores the paused state with a cleared end time, records the volume as paused with the
     * gateway handler and removes it from the pending set. The returned status is the result of
     * addVolIdToPausedVolumes, and the pending entry is removed whatever that result is.
     */
    private int handlePausedCompactionTaskLocked(CompactionTask task, boolean isExternal) {
        int status = 0;
        if (!task.hasVolId()) {
            LOG.error("handlePausedCompactionTaskLocked: No volume Id");
            return 22;
        }
        int volId = task.getVolId();
        VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volId);
        if (vm == null) {
            LOG.error("handlePausedCompactionTaskLocked: Volume {} doesn't exist", volId);
            return 2;
        }

        ConflictCheckStatus retStatus = new ConflictCheckStatus();
        boolean canAcceptTask = tierStore.canAcceptNewCompactionState(volId,
                task, isExternal, retStatus);
        if (!canAcceptTask) {
            LOG.error("handlePausedCompactionTaskLocked: Compaction state conflict for volume {}  reason: {}",
                    volId, retStatus.getVerboseErrorMsg());
            return retStatus.getStatus();
        }

        CompactionTask oCTask = tierStore.compactionTaskLookup(volId);
        if (oCTask == null) {
            LOG.error("handlePausedCompactionTaskLocked: No old compaction task for volume {}",
                    volId);
            return 22;
        }

        CompactionTask.Builder newTask = CompactionTask.newBuilder(oCTask);
        /*
         * State in the incoming task will be populated.
         */
        newTask.setState(task.getState());
        newTask.clearEndTime();
        if (task.hasNRetry()) {
            newTask.setNRetry(task.getNRetry());
        }
        try {
            status = updateTierStoreState(newTask.build(), isExternal);
            if (status != 0) {
                LOG.error("handlePausedCompactionTaskLocked: Updating compaction status failed for volume {}",
                        volId);
                return status;
            }
        } catch (Exception e) {
            LOG.error("handlePausedCompactionTaskLocked: Exception while updating tier store for volume {}, Exception: {}",
                    volId, e);
            e.printStackTrace();
        }
        status = tierGWHandler.addVolIdToPausedVolumes(volId);
        tierGWHandler.removePendingTaskVolume(newTask.getGatewayId(), volId);
        LOG.debug("Compaction task paused for volume {}", volId);
        return status;
    }

    /**
     * Uses TierGatewayHandler's offload retriability test, not isRetriableCompactionError, to
     * decide whether a failure status is worth an alarm.
     */
    private void raiseCompactionFailureAlarm(int volId, int status) {

        if(TierGatewayHandler.isRetriableOffloadError(status)) {
            LOG.info("not raising alarm as compaction failed with retriable error, volId: "
                    + volId + ", status: " + status);
            return;
        }

        // The volume must be present in the active volume map, since its in-memory info is used
        // directly to reach the alarm handle.
        VolumeAlarms alarmObj = cldbServer.getVolumeMap()
                .getVolumeInfoInMemory(volId).getAlarmHandle();
        if (alarmObj != null) {
            // Raised only when not already up, so the description keeps the status of the first
            // failure until the alarm is cleared.
            if (!alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE)) {
                String alarmDesc = "Failed compaction of volume. Status " + status;
                alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE,
                        alarmDesc);
            }
        }
    }

    /**
     * Cleared unconditionally whenever a new attempt is queued, an end is recorded or an abort
     * ends; the volume must be in the active volume map.
     */
    private void clearCompactionFailureAlarm(int volId) {
        VolumeAlarms alarmObj = cldbServer.getVolumeMap()
                .getVolumeInfoInMemory(volId).getAlarmHandle();
        if (alarmObj != null) {
            alarmObj.clearAlarm(Common.AlarmId.VOLUME_ALARM_COMPACTION_FAILURE);
        }
    }

    /**
     * Hands a compaction task to the retry manager. A null task is replaced by the stored one, or
     * 2 is returned when none exists. A negative interval means the configured gateway wait: 30
     * seconds gives 30000 ms.
     */
    public int scheduleCompactionTask(int volId, CompactionTask cTask,
            long retryIntervalMs, boolean retriableErr) {

        if (cTask == null) {
            cTask = tierStore.compactionTaskLookup(volId);
            if (cTask == null) {
                return 2;
            }
        }
        if (retryIntervalMs < 0) {
            retryIntervalMs = conf.getParamGatewayRetryWaitTimeSeconds() * 1000;
        }
        // The volume id is taken from the task, overriding the argument.
        volId = cTask.getVolId();
        retryTaskManager.scheduleRetryTask(volId, null, cTask,
                                           VolumeTierOp.COMPACTION,
                                           retryIntervalMs, retriableErr);
        return 0;
    }

    /**
     * Default abort: gateway-manager ownership, no suspend request and the external task state
     * updated.
     */
    public int startVolumeAbortLocked(int volId, Builder resp) throws Exception {

        return startVolumeAbortLocked(RevokeSmOwner.GatewayManager,
                                      volId, resp, null, true);
    }

    /**
     * Requires the caller to hold the gateway and task write locks. Returns 2 when the volume is
     * gone, 11 when no compaction task is stored, the gateway-allocation codes mapped as in
     * startVolumeCompactionLocked, or a conflict or store status. Otherwise it moves the task to
     * COMPACTION_ABORT_START, or refreshes its gateway if the abort was already started, and
     * queues ABORT_VOLUME_JOB on the gateway.
     */
    public int startVolumeAbortLocked(RevokeSmOwner owner,
                                      int volId, Builder resp, SuspendVolTieringReq suspendVolReq,
                                      boolean updateExternalState) throws Exception {

        int status = 0;

        VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
        if (volProps == null) {
            setVolumeCompactionStatus(resp, "Volume " + volId + " does not exist");
            return 2;
        }

        // An abort needs a stored task to transition; with none, 11 is returned and nothing is
        // sent.
        CompactionTask task = tierStore.compactionTaskLookup(volId);
        if (task == null) {
            setVolumeCompactionStatus(resp, "Volume " + volId + " no task exists");
            return 11;
        }

        String volumeName = volProps.getVolumeName();

        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap()
                .getVolumeInfoInMemory(volId);

        // The gateway id is read before checkAndAllocateGatewayForOwner, and the abort command is
        // sent to that id.
        VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();

        gwState.getAssignState();

        status = tierGWHandler.checkAndAllocateGatewayForOwner(owner, volId, volInfo);
        if (status == 2) {
            setVolumeCompactionStatus(resp, "Unable to start abort for "
                                      + volumeName + ", No gateway registered");
            return status;
        }
        if (status == 37) {
            setVolumeCompactionStatus(resp, "Unable to start abort for "
                                      + volumeName + ", Gateway not available."
                                      +"  Please retry after some time.");
            status = 11;
            return status;
        }
        if (status == 11) {
            setVolumeCompactionStatus(resp, "Unable to start abort for "
                                      + volumeName + ", Gateway not assigned"
                                      + " yet.  Please retry after some time.");
            return status;
        }
        if (status != 0) {
            setVolumeCompactionStatus(resp, "Unable to start abort for "
                                      + volumeName + ", status: "
                                      + status);
            return status;
        }
        // First abort request: the task moves to COMPACTION_ABORT_START with its end time cleared,
        // after the store confirms the transition is allowed.
        if (task.getState() != CompactionTaskState.COMPACTION_ABORT_START)  {
            // Build compaction task
            CompactionTask cTask = CompactionTask.newBuilder(task)
                                                 .setState(CompactionTaskState.COMPACTION_ABORT_START)
                                                 .clearEndTime()
                                                 .build();
            ConflictCheckStatus retStatus = new ConflictCheckStatus();
            boolean canAcceptTask = tierStore.canAcceptNewCompactionState(volId, cTask, false, retStatus);
            if (!canAcceptTask) {
                setVolumeCompactionStatus(resp, "Can't abort compaction for volume "
                                          + volumeName + ", " + retStatus.getErrorMsg());
                LOG.error("startVolumeAbortLocked: Compaction state conflict for volume {} reason: {}",
                        volId, retStatus.getVerboseErrorMsg());
                return retStatus.getStatus();
            }
            status = updateTierStoreState(cTask, false, updateExternalState);
            if (status != 0) {
                return status;
            }
        } else {
            // The abort is already in progress; if the gateway changed,
            // record the new one before resending the abort to it.
            if (gatewayId != task.getGatewayId()) {
                // Only the gateway id and start time change, so the task's original state and
                // retry count are kept.
                CompactionTask cTask = CompactionTask.newBuilder(task)
                                                     .setGatewayId(gatewayId)
                                                     .setStartTime(System.currentTimeMillis())
                                                     .build();
                LOG.info("Updating gateway id for compaction abort task on volume:{} oldGwId: {}, newGwId:{}",
                         volId, task.getGatewayId(), gatewayId);
                status = updateTierStoreState(cTask, false, updateExternalState);
                if (status != 0) {
                    return status;
                }
            }
            LOG.info("startVolumeAbort, volume:{} rescheduling/resending on gateway:{}",
                     volId, gatewayId);
        }

        // The abort names the volume and the COMPACTION operation, so the gateway can tell it
        // apart from an offload abort on the same volume.
        TierJobAbortCommand.Builder abortCmd = TierJobAbortCommand.newBuilder();
        abortCmd.setVolumeId(volId)
                .setOp(VolumeTierOp.COMPACTION);

        // Suspend options are attached only when a suspend request accompanies the abort; the
        // gateway handler builds them from the owner and request.
        if (suspendVolReq != null) {
            LOG.info("Compactor Abort request has suspend vol assign params for volume {}", volId);
            TierJobAbortOptions abortOptions = tierGWHandler.buildAbortCommandOptions(owner,
                    volId, suspendVolReq);
            abortCmd.setOptions(abortOptions);
        }

        GatewayCommand.Builder gwCmd = GatewayCommand.newBuilder();
        gwCmd.setWork(GatewayCommand.GatewayWork.ABORT_VOLUME_JOB);
        gwCmd.addAbortCmds(abortCmd.build());

        FileServerCommand.Builder tgCmd = FileServerCommand.newBuilder();
        tgCmd.setWork(FileServerCommand.FileServerWork.GATEWAY_COMMAND);
        tgCmd.setGwCmd(gwCmd.build());
        LOG.debug("Add abort volume compaction for volume {} on gateway {}", volId, gatewayId);
        gatewayWorkAllocator.addFileServerWorkUnit(gatewayId, tgCmd.build());
        return 0;
    }

    /**
     * Resumes the stored compaction task for a volume after a gateway change or startup. A
     * non-terminal task not being aborted is resent, and a failed resend is recorded as
     * COMPACTION_FAIL with status 2 and alarmed. A pending abort is marked COMPACTION_ABORT_END
     * when gwStartup is true and resent otherwise. Terminal tasks are left untouched, and any
     * exception is logged, not thrown.
     */
    void restartUnfinishedCompactionTaskLocked(int volId, boolean gwStartup) {
        int status = 0;

        try {

            CompactionTask cTask = tierStore.compactionTaskLookup(volId);
            if (cTask == null) {
                return;
            }
            /*
             * Restart compaction unless the task is being aborted or has
             * already reached a terminal state.
             */
            if (cTask.getState() != CompactionTaskState.COMPACTION_ABORT_START) {
                if (cTask.getState() != CompactionTaskState.COMPACTION_END
                    && cTask.getState() != CompactionTaskState.COMPACTION_FAIL
                    && cTask.getState() != CompactionTaskState.COMPACTION_ABORT_END) {

                    // Logged at error level although this is the normal restart path.
                    LOG.error("rescheduleVolumeCompaction for vol {}", volId);
                    /*
                     * Reschedule compaction
                     */
                    status = startVolumeCompactionLocked(volId, cTask, null);
                    if (status != 0) {
                        LOG.error("Failed to reschedule compaction for volId: {}, status: {}",
                                  volId, status);
                        // A fresh task, not a copy, so the failure record holds only the volume,
                        // current gateway, state, status 2 and end time; the current gateway id
                        // lets it pass the gateway check in updateTierStoreState.
                        CompactionTask.Builder fStatusTask =
                            CompactionTask.newBuilder()
                                          .setVolId(volId)
                                          .setGatewayId(volumeMap.getVolumeInfoInMemory(volId, true).getGatewayId())
                                          .setState(CompactionTaskState.COMPACTION_FAIL)
                                          .setStatus(2)
                                          .setEndTime(System.currentTimeMillis());

                        updateTierStoreState(fStatusTask.build());
                        raiseCompactionFailureAlarm(volId, 2);
                    }
                }
                return;
            }
            // On gateway startup the abort is considered finished and only its end is recorded; no
            // command is sent to the gateway.
            if (gwStartup) {
                CompactionTask.Builder newTask = CompactionTask.newBuilder(cTask);
                /*
                 * Mark the pending abort as ended.
                 */
                newTask.setState(CompactionTaskState.COMPACTION_ABORT_END);
                newTask.setEndTime(System.currentTimeMillis());

                status = updateTierStoreState(newTask.build());
                return;
            }
            LOG.info("reschedule volume abort for vol {}", volId);
            // Otherwise the abort is sent again through the default owner, which also refreshes
            // the stored gateway id when it changed.
            status = startVolumeAbortLocked(volId, null);
        } catch (Exception e) {
            LOG.error("Exception while rescheduling compaction task for volume {}, Exception: {}",
                    volId, e);
            e.printStackTrace();
        }
    }

    /**
     * Each call may start at most one compaction; the scheduler synchronises its own state.
     */
    public void runCompactionInternalScheduler() {
        lowPriorityScheduler.scheduleCompaction();
    }

    /**
     * Writes at error level with a fixed prefix so these volume messages are easy to find in logs.
     */
    void logAvMsg(int volId, String s) {
        LOG.error("AVM: TGH: volId: {}, {}", volId, s);
    }

    /**
     * Walks a cache of volume ids governed by the internal tiering policy, refilled at most once
     * every ten minutes, and starts compaction on the first eligible one. All of its state is read
     * and changed under its own monitor.
     */
    private class LowPriorityScheduler {
        private ActiveVolumeMap volumeMap;
        /**
         * Filled by refillCache and drained by scheduleCompaction; both run while holding this
         * scheduler's monitor.
         */
        Set<Integer> volumeIdCache;
        /**
         * Wall-clock time of the last refill; 0 means never, so the first call always refills.
         */
        private long lastAllVolumeScanTime;

        LowPriorityScheduler() {
            volumeMap = ActiveVolumeMap.getInstance();
            volumeIdCache = new HashSet<>();
            lastAllVolumeScanTime = 0;
        }

        /**
         * Synchronized so concurrent runs do not iterate and remove from the cache at once;
         * refillCache is only called from here, under the same monitor.
         */
        synchronized void scheduleCompaction() {
            if (volumeIdCache.isEmpty()) {
                refillCache();
            }

            if (volumeIdCache.isEmpty()) {
                return;
            }

            int count = 0;
            /*
             * Look at no more than 20 cached volumes per run and stop after
             * the first compaction that starts successfully.
             */
            for (Iterator<Integer> itr = volumeIdCache.iterator(); itr.hasNext();) {
                int volId = itr.next().intValue();
                // Each id is removed before it is examined, so a volume is tried at most once per
                // cache fill whatever the outcome.
                itr.remove();
                count++;
                // Eligibility is checked again here because state may have changed since the cache
                // was filled.
                if (!isVolumeCandidateforCompaction(volId)) {
                    LOG.debug("Internal Scheduler: volume: {} is not fit for compaction", volId);
                    continue;
                }
                try {
                    // No task, not a retry, no forced recall expiry, scan optimisation on, not
                    // manual and no response object; this call takes the per-volume, gateway and
                    // task locks itself.
                    int status = startVolumeCompaction(volId, null,
                            false, false, true , false, null);
                    if (status == 0) {
                        LOG.info("Internal Scheduler: Successfully started compaction for volume: {}",
                                volId);
                        break;
                    }
                } catch(Exception e) {
                    LOG.error("Internal Scheduler: Exception while scheduling compaction for volume {}, Exception: {}",
                            volId, e);
                    e.printStackTrace();
                    // An exception ends this run; the rest of the cache is kept for the next call.
                    break;
                }

                // count includes skipped volumes, but the limit is tested only after an attempted
                // start that did not return 0.
                if (count >= 20) {
                    break;
                }
            }
        }

        private synchronized void addToCache(int volId) {
            volumeIdCache.add(volId);
            return;
        }

        /*
         * Refilling the list only if it has been more than 10 minutes.
         */
        void refillCache() {
            long now = System.currentTimeMillis();
            long tenMin = ((long)10) * 60 * 1000;

            // A clock that moved backwards counts as not recently refilled. Example: last scan at
            // 0 ms and now 700000 ms gives 700000 ≥ 600000, so the cache is refilled.
            boolean recentlyRefilled = (now < lastAllVolumeScanTime)
                    ? false: ((now - lastAllVolumeScanTime) < tenMin);
            if (recentlyRefilled) {
                return;
            }

            List<Integer> volumeIds = getCompactorInternalVolume();
            for (int volId: volumeIds) {
                addToCache(volId);
            }
            // Stamped after the scan even when it finds nothing, so an empty policy result is not
            // rescanned for ten minutes.
            lastAllVolumeScanTime = System.currentTimeMillis();
        }

        /**
         * Returns the ids mapped to the internal tiering policy in the CompactionSchedule table
         * that pass isVolumeCandidateforCompaction, or an empty list when the policy or its
         * mapping is missing.
         */
        private List<Integer> getCompactorInternalVolume() {
            Policy compactorDefaultPolicy = PoliciesTable.getInstance().getTieringInternalPolicy();
            if (compactorDefaultPolicy == null) {
                LOG.error("Compactor internal scheduling policy is not defined");
                return Collections.emptyList();
            }

            List<Integer> volumeIds = ConfigVolumeMappingTable.getInstance("CompactionSchedule")
                    .getVolumeIDs(compactorDefaultPolicy.getPolicyId());
            if (volumeIds == null || volumeIds.isEmpty()) {
                LOG.debug("No volume belongs to compaction default policy");
                return Collections.emptyList();
            }

            // Drop the volumes that are not eligible for compaction.
            for (Iterator<Integer> volIter = volumeIds.iterator(); volIter.hasNext();) {
                // The list returned by the table is pruned in place, so it must support
                // Iterator.remove.
                int volId = volIter.next().intValue();
                if (!isVolumeCandidateforCompaction(volId)) {
                    LOG.debug("Volume {} not candidate for compaction", volId);
                    volIter.remove();
                }
            }

            return volumeIds;
        }

        /*
         * The eligibility conditions are:
         * 1. Volume should be tiered volume using the internal schedule
         * 2. Last offload has reached a terminal state
         * 3. No compaction in progress, pending retry or run recently
         */
        private boolean isVolumeCandidateforCompaction(int volId) {
            // Order matters only for cost; the first failing rule returns false. A volume with no
            // compaction task yet qualifies as soon as its offload has reached a terminal state.
            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volId);
            if (vm == null) {
                return false;
            }
            VolumeProperties volProps = vm.getVolumeProperties();
            if (volProps == null || !volProps.getIsTierOffloadEnable()
                    || !volProps.hasTierProps()
                    || !volProps.getTierProps().hasTierId()) {
                LOG.debug("Volume {} doesnt support tiering", volId);
                return false;
            }

            VolumeTieringProperties tierProps = volProps.getTierProps();
            CompactionProperties compactionProps = tierProps.getCompactionProps();
            Policy internalSchedulerPolicy = PoliciesTable.getInstance()
                    .getTieringInternalPolicy();

            if (internalSchedulerPolicy == null) {
                return false;
            }

            /*
             * Only volumes whose compaction schedule is the internal
             * scheduling policy are handled here.
             */
            if (!compactionProps.hasScheduleId()
                    || compactionProps.getScheduleId() != internalSchedulerPolicy.getPolicyId()) {
                LOG.debug("Volume {} schedule id {} doesnt match tiering schedule id {}",
                        volId, compactionProps.getScheduleId(), internalSchedulerPolicy.getPolicyId());
                return false;
            }

            // The last offload must have reached a terminal state.
            OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            // A volume that has never offloaded is not a candidate.
            if (oTask == null || !isOffloadTerminalState(oTask.getState())) {
                String stateStr = (oTask == null) ? "offload never ran" : oTask.getState().toString();
                LOG.debug("volume {} offload state {} doesnt allow compaction", volId, stateStr);
                return false;
            }
            CompactionTask cTask = tierStore.compactionTaskLookup(volId);
            if ( cTask == null) {
                return true;
            }
            CompactionTaskState cState = cTask.getState();
            if (!isCompationTerminalState(cState)) {
                LOG.debug("volume {}, compaction state is non terminal {}", volId, cState.toString());
                return false;
            }

            // A failure with a retriable status is treated like a running task and skipped; a
            // non-retriable failure falls through to the time checks.
            if (cState == CompactionTaskState.COMPACTION_FAIL &&
                isRetriableCompactionError(cTask.getStatus())) {
                LOG.debug("volume {}, compaction state is non terminal {}", volId, cState.toString());
                return false;
            }

            long now = System.currentTimeMillis();
            long cEndTime = cTask.getEndTime();
            // With a frequency of 60 minutes this is 3600000 ms; a successful compaction ending 30
            // minutes ago is skipped, one ending 90 minutes ago is not.
            long TRIGGER_DURATION =
                    conf.getAutoCompactionFrequencyMinutes() * 60 * 1000;
            // An end time in the future counts as longer ago than the trigger duration, so clock
            // skew never blocks compaction by itself.
            long timeSinceLastRan = (now < cEndTime) ? TRIGGER_DURATION + 1 : now - cEndTime;
            if (cState == CompactionTaskState.COMPACTION_END &&
                timeSinceLastRan <= TRIGGER_DURATION) {
                LOG.debug("volume {}, skipping compaction, as it was succesfull within last {} mins",
                        volId, conf.getAutoCompactionFrequencyMinutes());
                return false;
            }

            // Skip volumes whose last compaction started within the last hour.
            long cStartTime = cTask.getStartTime();
            // Applies to every terminal state, so even a failed or aborted run blocks another
            // start until an hour after it began; a start time in the future counts as recent.
            long oneHour = 1 * 60 * 60 * 1000;
            boolean ranRecently = (now < cStartTime) ? true : ((now - cStartTime) < oneHour);
            if (ranRecently) {
                if (LOG.isDebugEnabled()) {
                    long diff = (System.currentTimeMillis() - cStartTime) / (60 * 1000);
                    LOG.debug("vol:{}, skipping compaction, as it ran {} minutes ago",
                              volId, diff);
                }
                return false;
            }
            return true;
        }

        /**
         * Only end, fail and abort-end count as terminal for offload, so a running or pending
         * offload or recall blocks compaction.
         */
        private boolean isOffloadTerminalState(OffloadTaskState state) {
            return (state == OffloadTaskState.OFFLOAD_END
                    || state == OffloadTaskState.OFFLOAD_FAIL
                    || state == OffloadTaskState.OFFLOAD_ABORT_END);
        }

        /**
         * The same three outcomes, end, fail and abort-end, count as terminal for compaction;
         * init, start, paused and abort-start do not.
         */
        private boolean isCompationTerminalState(CompactionTaskState cState) {
            return (cState == CompactionTaskState.COMPACTION_END ||
                    cState == CompactionTaskState.COMPACTION_FAIL ||
                    cState == CompactionTaskState.COMPACTION_ABORT_END);
        }
    }
}
