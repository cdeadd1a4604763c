package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.proto.CLDBProto.CGManageInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionTask;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierJobStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierVolumePropsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierVolumePropsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.GetVolumeTierStatsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.KvstoreScanErrReport;
import com.galvitor.fs.cldb.proto.CLDBProto.KvstoreScanErrVol;
import com.galvitor.fs.cldb.proto.CLDBProto.MastGatewayConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTask;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.ScanErrInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.TierVolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.UpdateTaskStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.UpdateTaskStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierOp;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierStats;
import com.galvitor.fs.cldb.tier.Compactor;
import com.galvitor.fs.cldb.tier.ConflictCheckStatus;
import com.galvitor.fs.cldb.tier.RetryTaskManager;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.tier.VolumeTierStatsStore;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.commons.lang.time.StopWatch;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles tier gateway calls from the CLDB side: volume tier properties, task status updates, job
 * status and stats lookups, and the config flags sent to gateways on heartbeat.
 */
public class TierGatewayHandler {

    private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);
    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private final TierTaskStore tierStore = TierTaskStore.getInstance();
    private final CredentialsMsg cldbCreds;
    private final ActiveVolumeMap volumeMap;
    private Compactor compactor;
    private VolumeTierStatsStore tierStatsStore;
    private final CLDBMetrics cldbMetrics;
    private RetryTaskManager retryTaskManager;
    private ReadWriteLock gatewayLock;
    private Map<Long, TierGateway> gatewayIdToTGMap;


    /**
     * Sends the large-inode settings only once per change: the flag is cleared after they are
     * copied into the response. This builds on the config already in resp, so it must run after
     * populateMastGatewayConfig, which replaces that config with a new one holding only the
     * sharding flag.
     */
    private void updateLargeNumInodesConfig(TierGateway gateway, FileServerHeartbeatResponse.Builder resp) {
        if (!gateway.getLargeNumInodesConfigChanged()) {
            return;
        }

        MastGatewayConfig.Builder gwConfigBuilder = null;
        MastGatewayConfig mastGwConfig = resp.getMastGwConfig();

        if (mastGwConfig == null) {
            gwConfigBuilder = MastGatewayConfig.newBuilder();
        } else {
            gwConfigBuilder = MastGatewayConfig.newBuilder(mastGwConfig);
        }

        gwConfigBuilder.setLargeNumInodes(conf.getParamMastGwLargeNumInodes());
        gwConfigBuilder.setLargeNumInodesDataSizeMB(conf.getParamMastGwLargeNumInodesDataMB());
        gwConfigBuilder.setLargeNumInodesCtcOptEnabled(conf.getParamMastGwLargeNumInodesCtcOptEnabled());
        gwConfigBuilder.setLargeNumInodesRecallPurgeOptEnabled(conf.getParamMastGwLargeNumInodesRecallPurgeOptEnabled());
        gwConfigBuilder.setLargeNumInodesMinCtcThreshMB(conf.getParamMastGwLargeNumInodesMinCtcThreshMB());
        gwConfigBuilder.setLargeNumInodesMinPurgeMB(conf.getParamMastGwLargeNumInodesMinPurgeMB());
        gwConfigBuilder.setRecallPurgeOptEnabled(conf.getParamMastGwRecallPurgeOptEnabled());
        gwConfigBuilder.setRecallPurgeOptMinPurgeMB(conf.getParamMastGwRecallPurgeOptMinPurgeMB());
        // The parameter is an integer, and any nonzero value enables skipping.
        gwConfigBuilder.setSkipCtcForQualifiedContainers(conf.getParamMastGwSkipCtcForQualifiedContainers() != 0);

        resp.setMastGwConfig(gwConfigBuilder.build());

        gateway.setLargeNumInodesConfigChanged(false);
    }

    private void populateMastGatewayConfig(TierGateway gateway, FileServerHeartbeatResponse.Builder resp) {

        // Either flag triggers sending the sharding setting. Afterwards both flags are false,
        // because line 105 always clears the config flag.
        if (gateway.getSendMastGatewayConfig() || gateway.getSendParamDisableSharding()) {

            LOG.debug("Sending instruction to disable sharding to gateway: {}", gateway.getGatewayId());

            MastGatewayConfig mastGwConfig  = MastGatewayConfig.newBuilder()
                    .setDisableSharding(conf.isMastGatewayShardingDisabled()).build();
            resp.setMastGwConfig(mastGwConfig);
            gateway.setSendParamDisableSharding(false);
        }

        gateway.setMastGatewayConfig(false);
        return;
    }

    /**
     * Raises the mastgateway high-memory alarm only if it is not already raised. It is cleared
     * when the heartbeat has no stats or no high-memory field, and when the field is false.
     */
    private void CheckAndHandleAlarmForHighMem(FileServerHeartbeatRequest req, Server s) {

        NodeAlarms alarmObj = s.getAlarmHandle();

        if (req.hasHbStats() && req.getHbStats().hasMfsMemoryUsageHigh()) {
            FileServerHeartbeatStats hbStats = req.getHbStats();

            if (hbStats.getMfsMemoryUsageHigh()) {
                if (!alarmObj.getAlarmState(AlarmId.NODE_ALARM_HIGH_MASTGATEWAY_MEMORY, null)) {
                    String alarmDesc = "High memory usage by mastgateway service";
                    // The MB figures are added only if both are present. For example: ", current
                    // memory usage 900 MB, high memory threshold 800 MB."
                    if (hbStats.hasMfsMemoryUsageMB() && hbStats.hasMfsMemoryHighThresholdMB()) {
                        alarmDesc += ", current memory usage " + hbStats.getMfsMemoryUsageMB() + " MB, " +
                                "high memory threshold " + hbStats.getMfsMemoryHighThresholdMB() + " MB.";
                    }
                    alarmObj.raiseAlarmInBackGround(AlarmId.NODE_ALARM_HIGH_MASTGATEWAY_MEMORY,
                            null, alarmDesc);
                }
            } else {
                alarmObj.clearAlarmInBackGround(
                        AlarmId.NODE_ALARM_HIGH_MASTGATEWAY_MEMORY,
                        null, null);
            }
        } else {
            alarmObj.clearAlarmInBackGround(
                    AlarmId.NODE_ALARM_HIGH_MASTGATEWAY_MEMORY,
                    null, null);
        }
    }

    /**
     * Fetches at most 128 assignments. The fetch time is kept as a high-water mark in the metrics.
     */
    private List<CGManageInfo> getCgAssignList(TierGateway gateway) {
        final StopWatch stopWatch = new StopWatch();

        stopWatch.start();
        final List<CGManageInfo> assignList = gateway.getAssignList(128);
        stopWatch.stop();

        if (stopWatch.getTime() > cldbMetrics.maxCgAssignListFetchTime.get()) {
            cldbMetrics.maxCgAssignListFetchTime.set(stopWatch.getTime());
        }

        return assignList;
    }

    /**
     * Returns 2 when the volume or its properties are missing, and 22 when tier properties cannot
     * be built from them.
     */
    public GetTierVolumePropsResponse getTierVolumeProps(RpcCallContext c, GetTierVolumePropsRequest req) throws Exception {
        GetTierVolumePropsResponse.Builder resp = GetTierVolumePropsResponse.newBuilder().setCreds(cldbCreds);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(req.getVolumeId(), true);

        if (volInfo == null) {
            return resp.setStatus(2).build();
        }
        VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            return resp.setStatus(2).build();
        }
        TierVolumeProperties tierVolProps = makeTierVolumeProps(volInfo);
        if (tierVolProps == null) {
            return resp.setStatus(22).build();
        }
        return resp.setVolProps(tierVolProps).setStatus(0).build();
    }

    /**
     * Each entry is handled on its own. A missing or zero volume id, or an unknown volume, skips
     * only that entry. Missing fields default to 0, 0, 0 and "None".
     */
    private void updateScanErrState(KvstoreScanErrReport req) {

        for (int i = 0; i < req.getVolsCount(); i++) {
            KvstoreScanErrVol volReport = req.getVols(i);

           int volId = 0;
           if (volReport.hasVolumeId()) {
               volId = volReport.getVolumeId();
           }

            if (volId == 0) {
                LOG.error("Invalid scan err report volId: 0");
                continue;
            }
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
            if (volInfo == null) {
                LOG.error("Unable to find vol for scanErrReport, volId: {}", volId);
                continue;
            }
            int numScans = 0;
            if (volReport.hasNumScans()) {
                numScans = volReport.getNumScans();
            }
            int err = 0;
            if (volReport.hasErr()) {
                err = volReport.getErr();
            }
            long errTime = 0;
            if (volReport.hasErrTime()) {
                errTime = volReport.getErrTime();
            }
            String errStr = "None";
            if (volReport.hasErrStr()) {
                errStr = volReport.getErrStr();
            }
            volInfo.setScanErrInfo(numScans, err, errTime, errStr);
        }
    }

    /**
     * Holds the write lock so the flag is set on every gateway in the map with no concurrent
     * change to the map.
     */
    public void kvScanErrorTimersChanged() {
        gatewayLock.writeLock().lock();
        try {

            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                gateway.setKvScanTimersChanged(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }

    public void shardVoucherConfigChanged() {
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                gateway.setShardVoucherConfigChanged(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }

    public void largeNumInodesConfigChanged() {
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                gateway.setLargeNumInodesConfigChanged(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }

    /**
     * A change in FCR config marks both the config and the interval as changed on every gateway.
     */
    public void fcrConfigChanged() {
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                gateway.setFcrConfigChanged(true);
                gateway.setFcrIntervalChanged(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }


    public UpdateTaskStatusResponse updateTaskStatus(RpcCallContext c, UpdateTaskStatusRequest req) throws Exception {

        UpdateTaskStatusResponse.Builder resp = UpdateTaskStatusResponse.newBuilder().setCreds(cldbCreds);

        // The scan-error report is checked first, so a request that sets both flags only updates
        // scan-error state. Neither short-circuit path touches task state.
        if (req.hasScanErrReport() && req.getScanErrReport()) {
            LOG.info("Got scanErrReport");
            updateScanErrState(req.getScanErrs());
            return resp.setStatus(0).build();
        }

        if (req.hasStatsUpdateOnly() && req.getStatsUpdateOnly()) {
            int volId = req.getVolTierStats().getVolId();
            LOG.info("recieved request to update stats only {} for volumeId:{}", req.getOp(), volId);
            // Stats-only updates pass false, while updates that come with a task status below pass
            // true.
            tierStatsStore.updateVolumeTierStats(volId, req.getVolTierStats(), false);
            return resp.setStatus(0).build();
        }
        int status = 0;
        int volId = 0;

        switch(req.getOp()) {
            case OFFLOAD:
            case RECALL:
            case VOLUME_DELETE:
                if (!req.hasOTask()) {
                    LOG.error("No Corresponding task for offload op: {}", req.getOp());
                    return resp.setStatus(22).build();
                }

                OffloadTask task = req.getOTask();
                volId = task.getVolId();

                ConflictCheckStatus retStatus = new ConflictCheckStatus();
                // The transition is checked before anything is applied. A rejected transition
                // returns the checker's status and records no tier stats.
                boolean isAllowed = tierStore.canAcceptNewOffloadState(volId, task, true, retStatus);
                if (!isAllowed) {
                    LOG.error("updateTaskStatus: Invalid state transition for volume: {} errMsg: {}",
                            volId, retStatus.getErrorMsg());
                    return resp.setStatus(retStatus.getStatus()).build();
                }

                LOG.debug("recieved request to update task status for volumeId: {}, opType:{}, status:{}",
                        volId, req.getOp(), task.getState());

                status = updateOffloadStatus(task, true);
                break;
            case COMPACTION:
                if (!req.hasCTask()) {
                    LOG.error("No Corresponding task for compaction op: {}", req.getOp());
                    return resp.setStatus(22).build();
                }

                CompactionTask task1 = req.getCTask();
                volId = task1.getVolId();

                LOG.debug("recieved request to update task status for volumeId: {}, opType:{}, status:{}",
                        volId, req.getOp(), task1.getState());

                status = compactor.updateTaskStatus(task1, true);
                // The CTC optimisation alarm is only re-evaluated when compaction reaches
                // COMPACTION_END.
                if (task1.getState() == CompactionTaskState.COMPACTION_END) {
                    compactor.updateAlarmForCtcOpt(volId, req.getVolTierStats());
                }
                break;
            default:
                break;
        }

        // Stats are recorded after the task update even when that update returned a nonzero
        // status.
        if (req.hasVolTierStats()) {
            tierStatsStore.updateVolumeTierStats(volId, req.getVolTierStats(), true);
        }

        return resp.setStatus(status).build();
    }

    public GetTierJobStatusResponse getTierJobStatus(int volId, CredentialsMsg creds) throws Exception {

        GetTierJobStatusResponse.Builder resp = GetTierJobStatusResponse.newBuilder().setCreds(cldbCreds);

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);

        // Checks are ordered: a missing volume gives 2, a null cred or property set gives 1, and
        // only then is the call audited.
        if (volInfo == null) {
            return resp.setStatus(2).build();
        }

        boolean opPermitted = false;

        VolumeProperties volProps = volInfo.getVolumeProperties();

        if (creds != null && volProps != null) {
            opPermitted = canPerformVolTierOp(volProps, creds);
        }

        if (!opPermitted) {
            return resp.setStatus(1).build();
        }

        if (volInfo.isTieringSuspensionInProgress()) {
            resp.setAbortInternalInProgress(true);
        }

        // The audit record is filled in before the task lookup, so it is set even when the call
        // then returns status 2.
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumeTierJobStatus);
        // volProps is non-null here because opPermitted can only be true when volProps was
        // non-null.
        auditRecord.setResource(volProps.getVolumeName());


        OffloadTask intOTask = tierStore.offloadRecallTaskLookup(volId);
        CompactionTask intCTask = tierStore.compactionTaskLookup(volId);
        OffloadTask oTask = tierStore.offloadRecallExtTaskLookup(volId);
        CompactionTask cTask = tierStore.compactionExtTaskLookup(volId);

       // Only external tasks count here. A volume with only internal tasks still returns status 2.
       if (oTask == null && cTask == null) {
           // No tier tasks attached
           return resp.setStatus(2).build();
        }

        if (oTask != null) {
            // Gateway IPs are added only when the gateway is still in the map and has at least one
            // address. Otherwise the task is returned without IPs.
            TierGateway tg = gatewayIdToTGMap.get(oTask.getGatewayId());
            OffloadTask.Builder newOTask = OffloadTask.newBuilder(oTask);
            if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
                newOTask.addAllIps(tg.getIPAddressList());
            }
            resp.setOTask(newOTask.build());
        }

        if (cTask != null) {
            TierGateway tg = gatewayIdToTGMap.get(cTask.getGatewayId());
            CompactionTask.Builder newCTask = CompactionTask.newBuilder(cTask);
            if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
                newCTask.addAllIps(tg.getIPAddressList());
            }
            resp.setCTask(newCTask.build());
        }
        if (intOTask != null) {
            TierGateway tg = gatewayIdToTGMap.get(intOTask.getGatewayId());
            OffloadTask.Builder newOTask = OffloadTask.newBuilder(intOTask);
            if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
                newOTask.addAllIps(tg.getIPAddressList());
            }
            resp.setIntOTask(newOTask.build());
        }

        if (intCTask != null) {
            TierGateway tg = gatewayIdToTGMap.get(intCTask.getGatewayId());
            CompactionTask.Builder newCTask = CompactionTask.newBuilder(intCTask);
            if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
                newCTask.addAllIps(tg.getIPAddressList());
            }
            resp.setIntCTask(newCTask.build());
        }

        VolumeTierStats vtStats = tierStatsStore.lookupVolumeTierStats(volId);
        if (vtStats != null) {
            resp.setVolTierStats(vtStats);
        }

        ScanErrInfo errInfo = volInfo.getScanErrInfo();
        if (errInfo != null) {
            resp.setScanErr(errInfo);
        }

        return resp.setStatus(0).build();
    }

    public GetVolumeTierStatsResponse lookupTierStats(int volId, CredentialsMsg creds) throws Exception {

        GetVolumeTierStatsResponse.Builder resp = GetVolumeTierStatsResponse.newBuilder().setCreds(cldbCreds);

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);

        if (volInfo == null) {
            return resp.setStatus(2).build();
        }

        boolean opPermitted = false;

        VolumeProperties volProps = volInfo.getVolumeProperties();

        if (creds != null && volProps != null) {
            opPermitted = canPerformVolTierOp(volProps, creds);
        }

        if (!opPermitted) {
            return resp.setStatus(1).build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumeTierStats);
        auditRecord.setResource(volProps.getVolumeName());


        VolumeTierStats vtStats = tierStatsStore.lookupVolumeTierStats(volId);
        // A volume with no recorded tier stats gives status 2, the same as a missing volume.
        if (vtStats == null) {
            return resp.setStatus(2).build();
        }
        return resp.setTierStats(vtStats).setStatus(0).build();
    }

    /**
     * Only these six error codes count as retriable. Any other code ends retries in
     * handleFailedOffloadTask.
     */
    public static boolean isRetriableOffloadError(int error) {
        if (error == 11 || error == 110 || error == 101 ||
                error == 100 || error == 104 || error == 138) {
            return true;
        }
        return false;
    }

    public int scheduleOffloadTask(int volId, OffloadTask oTask, long retryIntervalMs, boolean retriableErr) throws Exception {
        if (oTask == null) {
            oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask == null) {
                return 2;
            }
        }

        // A negative interval means use the configured wait, which is given in seconds. For
        // example, 30 s becomes 30000 ms.
        if (retryIntervalMs < 0) {
            retryIntervalMs = conf.getParamGatewayRetryWaitTimeSeconds() * 1000;
        }
        // Schedules under oTask.getVolId(), not the volId argument. The argument is used only to
        // look the task up when none is passed.
        retryTaskManager.scheduleRetryTask(oTask.getVolId(), oTask, null,
                VolumeTierOp.OFFLOAD, retryIntervalMs, retriableErr);

        return 0;
    }

    private int handleCompleteOffloadTask(OffloadTask task) throws Exception {

        // Java groups this as (offload count at threshold) || (recall count at threshold), so the
        // alarm stays raised if either count reached the threshold. In every other case it is
        // cleared.
        if (task.hasNumFailedOffload() &&
                (task.getNumFailedOffload() >= conf.getParamTierOpFailureCountThresholdForAlarm()) ||
                task.hasNumFailedRecall() &&
                task.getNumFailedRecall() >= conf.getParamTierOpFailureCountThresholdForAlarm()) {
            // Do not clear alarm for this OP as we raised that due to faiures

        } else {
            // Clear the failure alarm
            clearOffloadFailureAlarm(task.getVolId());

        }

        // The pending entry for this volume is removed from its gateway whether or not the alarm
        // was cleared.
        removePendingTaskVolume(task.getGatewayId(), task.getVolId());
        LOG.debug("Offload task completed for volume {}", task.getVolId());
        return 0;
    }

    private int handleAbortedOffloadTask(OffloadTask task) throws Exception {

        if (task.hasNumFailedOffload() &&
                (task.getNumFailedOffload() >= conf.getParamTierOpFailureCountThresholdForAlarm()) ||
                task.hasNumFailedRecall() &&
                task.getNumFailedRecall() >= conf.getParamTierOpFailureCountThresholdForAlarm()) {
            // Do not clear alarm for this OP as we raised that due to faiures

        } else {
            // Clear the failure alarm
            clearOffloadFailureAlarm(task.getVolId());
        }

        removePendingTaskVolume(task.getGatewayId(), task.getVolId());
        LOG.debug("Offload task aborted for volume {}", task.getVolId());
        return 0;
    }

    /**
     * The returned status comes from adding the volume to the paused set. The pending entry is
     * removed whatever that status is.
     */
    private int handlePausedOffloadTask(OffloadTask task) throws Exception {
        int status = addVolIdToPausedVolumes(task.getVolId());
        removePendingTaskVolume(task.getGatewayId(), task.getVolId());
        LOG.info("Offload task paused for volume {}", task.getVolId());
        return status;
    }

    private int handleFailedOffloadTask(OffloadTask task) throws Exception {
        int volId = task.getVolId();
        // Prefers the stored task because its failure counters and op decide the alarm and retry.
        // Falls back to the reported task when nothing is stored.
        OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
        if (oTask == null) {
            oTask = task;
        }

        // The pending entry is removed under the gateway of the stored task when one exists.
        removePendingTaskVolume(oTask.getGatewayId(), volId);

        // A failed volume delete raises no alarm and is never retried.
        if (task.getOp() == VolumeTierOp.VOLUME_DELETE) {
            // A failed volume delete is only logged.
            LOG.error("Volume delete for volume {} failed with error {}", volId,
                    task.getStatus() + " on Gateway");
            return 0;
        }

        // Without a status in the report, no alarm is raised and no retry is scheduled.
        if (task.hasStatus()) {
            int taskStatus = task.getStatus();

            if (oTask.getOp() == VolumeTierOp.OFFLOAD) {
                if (oTask.getNumFailedOffload() >= conf.getParamTierOpFailureCountThresholdForAlarm()) {
                    raiseOffloadFailureAlarm(volId, taskStatus);
                }
            } else if (oTask.getOp() == VolumeTierOp.RECALL){
                if (oTask.getNumFailedRecall() >= conf.getParamTierOpFailureCountThresholdForAlarm()) {
                    raiseOffloadFailureAlarm(volId, taskStatus);
                }
            } else {
                // For ops other than offload and recall, the alarm is raised on the first failure
                // with no threshold.
                raiseOffloadFailureAlarm(volId, taskStatus);
            }

            // Each failure raises NRetry by one and resets the state to OFFLOAD_INIT for the
            // retry. With a max retry count of 3, a task at NRetry 2 becomes 3 and is rescheduled;
            // one at 3 becomes 4 and is not.
            OffloadTask newTask = OffloadTask.newBuilder(oTask).setNRetry(oTask.getNRetry() + 1)
                    .setState(OffloadTaskState.OFFLOAD_INIT).build();
            int nRetry  = newTask.getNRetry();

            LOG.error("Offload task for volume {} failed with error {}, No of retry {}", volId, taskStatus, nRetry);

            // Only errors listed in isRetriableOffloadError are retried. Any other error leaves
            // the task unscheduled.
            if (isRetriableOffloadError(taskStatus)) {
                if (nRetry <= conf.getParamGatewayMaxRetryCount()) {
                    scheduleOffloadTask(volId, newTask, -1, true);
                }
            }
        }
        return 0;
    }

    /**
     * Public entry point that defaults isExternal to false.
     */
    public int updateOffloadStatusLocked(OffloadTask task) throws Exception {
        return updateOffloadStatusLocked(task, false);
    }

    /**
     * Forwards with the last flag set to false.
     */
    private int updateOffloadStatusLocked(OffloadTask task, boolean isExternal) throws Exception {
        return updateOffloadStatusLocked(task, isExternal, false);
    }

}
