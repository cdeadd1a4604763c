package com.galvitor.fs.cldb;

import static com.galvitor.fs.proto.Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTask;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.TierVolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierOp;
import com.galvitor.fs.cldb.tier.Compactor;
import com.galvitor.fs.cldb.tier.ConflictCheckStatus;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierGatewayHandler {
  private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);
  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
  private final TierTaskStore tierStore = TierTaskStore.getInstance();
  private final CredentialsMsg cldbCreds;

  private final VolumeManager volumeManager;
  private final ActiveVolumeMap volumeMap;
  private Compactor compactor;
  private ReadWriteLock taskLock;

  /**
   * Same as the public overload, always updating the external task state.
   */
  private int updateOffloadStatusLocked(CLDBProto.OffloadTask task,
                                        boolean isExternal, boolean ignoreConflictChecks)
          throws Exception {
    return updateOffloadStatusLocked(task, isExternal, ignoreConflictChecks, true);
  }

  /**
   * Caller must hold the write lock on taskLock. Returns 0 on success, 2 if the volume is gone, 22
   * for a wrong gateway, missing state, op mismatch or START after an abort began. Otherwise it
   * returns the status of the conflict check, the store or the state handler.
   */
  public int updateOffloadStatusLocked(CLDBProto.OffloadTask task,
                                        boolean isExternal, boolean ignoreConflictChecks,
                                        boolean updateExternalTaskState)
      throws Exception {
    int status = 0;
    int volId = task.getVolId();

    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
    if (volInfo == null) {
      // volume doesn't exist. nothing to work on here.
      return 2;
    }

    // volume is no longer assigned to gatewayId , still it's trying to update status.
    // do nothing.
    if (task.getGatewayId() != volInfo.getGatewayId()) {
      LOG.error("updateOffloadStatus from incorrect gatewayId:{}",
          task.getGatewayId() + ", volume is assigned to gateway:" + volInfo.getGatewayId());
      return 22;
    }

    if (!task.hasState()) {
      LOG.error("updateOffloadStatus task state missing volid {}", volId);
      return 22;
    }

    LOG.info("updateOffloadStatus volid {} State: {} isExternal: {} , updateExternal : {}",
          volId, task.getState(), isExternal, updateExternalTaskState);

    // Do the TierConflict check, if not ignoring it
    if (!ignoreConflictChecks) {
      ConflictCheckStatus retStatus = new ConflictCheckStatus();
      boolean isAllowed = tierStore.canAcceptNewOffloadState(volId, task, isExternal, retStatus);
      if (!isAllowed) {
        LOG.error("updateOffloadStatusLocked: Invalid state transition for volume: {}" +
                  " errMsg: {}", volId, retStatus.getVerboseErrorMsg());
        return retStatus.getStatus();
      }
    }

    // Looked up only after the conflict check passes. It is null when no task has been stored for
    // this volume yet.
    OffloadTask storedTask = tierStore.offloadRecallTaskLookup(volId);
    OffloadTask.Builder newTask = null;

    if (storedTask != null) {
      // External updates must carry the same op as the stored task.
      if (isExternal) {
        if (task.getOp() != storedTask.getOp()) {
          LOG.error("updateOffloadStatus: Op mismatch, requestedOp: {}, storedOp: {}",
                task.getOp(), storedTask.getOp());
          return 22;
        }

        // An abort end for an external task that is no longer pending
        // does not update the external task state.
        if (task.getState() == OffloadTaskState.OFFLOAD_ABORT_END &&
            !isOffloadTaskPending(volId, true /* external */)) {
          logAvMsg(volId, "Not updating external task state");
          updateExternalTaskState = false;
        }
      }

      // If abort has been initiated, do not set task state to OFFLOAD_START
      if ((task.getState() == OffloadTaskState.OFFLOAD_START) &&
           (storedTask.getState() == OffloadTaskState.OFFLOAD_ABORT_START)) {
        LOG.info("Request to update offload status as start, but abort " +
                  "already initiated on volid {}", volId);
        return 22;
      }

      // Starting from the stored task carries over fields this update does not set, such as
      // failure counters and the earlier start time. The volume id and op are always overwritten.
      newTask = OffloadTask.newBuilder(storedTask)
          .setVolId(volId)
          .setOp(task.getOp());
      if (task.hasState()) {
        newTask.setState(task.getState());
      }

      if (task.hasGatewayId()) {
        newTask.setGatewayId(task.getGatewayId());
      }

      // As an special case if the job needs to be restarted,
      // if state is start and task exists.
      if (task.getState() == OffloadTaskState.OFFLOAD_INIT ||
              (task.getState() == OffloadTaskState.OFFLOAD_START &&
                      storedTask.getState() != OffloadTaskState.OFFLOAD_START)) {
        newTask.setStartTime(System.currentTimeMillis());
        if (task.hasOp() && task.getOp() == VolumeTierOp.OFFLOAD) {
          LOG.info("updateOffloadStatus: volume {}, lastOffloadStartTime {}, currentOp {}",
                  task.getVolId(), storedTask.getStartTime(), task.getOp());
          // The previous start time is kept as lastOffloadStartTime only when the op is OFFLOAD.
          // It is read from storedTask before the new start time is written.
          newTask.setLastOffloadStartTime(storedTask.getStartTime());
        }
      }

      if (task.hasIgnoreRule()) {
          boolean ignoreRule = task.getIgnoreRule();
          // The ignore-rule flag is dropped once a job fails or ends, so a one-time override never
          // outlives its job.
          if (task.getState() == OffloadTaskState.OFFLOAD_FAIL ||
                  task.getState() == OffloadTaskState.OFFLOAD_END) {
                  ignoreRule = false;
          }
          newTask.setIgnoreRule(ignoreRule);
      }

      if (task.hasNRetry()) {
        newTask.setNRetry(task.getNRetry());
      }

    } else {
      // With no stored task, the incoming task is stored as given. A start time is added only for
      // START.
      newTask = OffloadTask.newBuilder(task);
      if (task.getState() == OffloadTaskState.OFFLOAD_START) {
        newTask.setStartTime(System.currentTimeMillis());
      }
    }

    // terminal states record status and end time, other states clear the end time
    if ((task.getState() == OffloadTaskState.OFFLOAD_FAIL) ||
        (task.getState() == OffloadTaskState.OFFLOAD_END) ||
        (task.getState() == OffloadTaskState.OFFLOAD_ABORT_END)) {
      newTask.setStatus(task.getStatus());
      newTask.setEndTime(System.currentTimeMillis());
    } else {
      newTask.clearEndTime();
    }

    // Must run after the end time is set above, because a first failure copies
    // taskBuilder.getEndTime() into the failing-since field. Note the incoming task is passed as
    // the second argument, so the counter rules key on the requested state and op.
    updateFailedOffloadAlarmsCounters(storedTask, task, newTask);

    TedServer tedSrv = cldbServer.getTedServer();
    // TED: keep the stored state instead of saving OFFLOAD_ABORT_END in kvstore
    if ((tedSrv != null) && (tedSrv.eventEnabled(1404)) &&
         (task.getState() == OffloadTaskState.OFFLOAD_ABORT_END)) {
      // When the TED event checked here is enabled, the ABORT_END update is stored with the
      // previous state. Subscribers and the abort handler below still see ABORT_END.
      newTask.setState(storedTask.getState());
      LOG.info("TED SKIP_UPDATING_TIERJOB_ABORT_END enabled, " +
              "skipping OFFLOAD_ABORT_END to be saved into kvstore, volume:{}", volId);
    }

    // The merged task is persisted before subscribers are notified or any per-state handler runs.
    // If the store fails, neither happens.
    status = tierStore.addOffloadTask(volId, newTask.build(), updateExternalTaskState);
    if (status != 0) {
      LOG.error("addOffloadTask failed with error: {} volId: {}", status, volId);
      return status;
    }

    final List<OffloadTaskState> completionStates = Arrays.asList(
         OffloadTaskState.OFFLOAD_FAIL,
         OffloadTaskState.OFFLOAD_END,
         OffloadTaskState.OFFLOAD_ABORT_END);

    // Subscribers hear only about completion states, and only after the store succeeded.
    if (completionStates.contains(task.getState())) {
      sendJobStatusToSubscribers(volId);
    }

    // Dispatch to the per-state handlers
    boolean clearScanErr = true;
    // FAIL, END and ABORT_END handlers get the merged task with counters and times. PAUSED gets
    // only the incoming task. Only those three terminal states clear the volume scan error.
    switch (task.getState()) {
      case OFFLOAD_FAIL:
        status = handleFailedOffloadTask(newTask.build());
        break;
      case OFFLOAD_END:
        status = handleCompleteOffloadTask(newTask.build());
        break;
      case OFFLOAD_ABORT_END:
        status = handleAbortedOffloadTask(newTask.build());
        break;
      case OFFLOAD_PAUSED:
        status = handlePausedOffloadTask(task);
        clearScanErr = false;
        break;
      default:
        clearScanErr = false;
        break;
    }
    if ((volInfo != null) && (clearScanErr == true)) {
      volInfo.clearScanErr();
    }
    return status;
  }

  /**
   * Returns -1 for a null task or one without a volume id. Exceptions are logged and not rethrown,
   * and the finally block always releases the write lock.
   */
  private int updateOffloadStatus(CLDBProto.OffloadTask task, boolean isExternal) {
    int status = 0;

    if (task == null) {
      LOG.error("Can not updateOffloadStatus for null task.");
      return -1;
    }

    if (!task.hasVolId()) {
      LOG.error("Task does not have any volID associated.");
      return -1;
    }

    taskLock.writeLock().lock();
    try {
      status = updateOffloadStatusLocked(task, isExternal);
    } catch (Throwable e) {
      LOG.error("Exception while updating offload task for volId:{}, status: {}",
          task.getVolId(), e);
      LOG.error("Stack Trace: " + e.getStackTrace());
    } finally {
      taskLock.writeLock().unlock();
    }

    return status;
  }

  /**
   * Failure counters are kept per op. END clears the counters of that op only, and FAIL increments
   * them. For example, a stored offload count of 2 with failing-since T0 becomes 3 with T0 kept. A
   * first failure gives count 1 and failing-since equal to the end time.
   */
  private void updateFailedOffloadAlarmsCounters(
      OffloadTask storedTask, OffloadTask newTask, OffloadTask.Builder taskBuilder) {
    if (newTask.getState() == OffloadTaskState.OFFLOAD_END) {
      if (newTask.getOp() == VolumeTierOp.OFFLOAD) {
        // offload end, clear failure counts
        taskBuilder.clearNumFailedOffload();
        taskBuilder.clearOffloadFailingSince();
      } else if (newTask.getOp() == VolumeTierOp.RECALL) {
        taskBuilder.clearNumFailedRecall();
        taskBuilder.clearRecallFailingSince();
      }
    } else if (newTask.getState() == OffloadTaskState.OFFLOAD_FAIL) {
      if (newTask.getOp() == VolumeTierOp.OFFLOAD) {
        if (storedTask != null && storedTask.hasNumFailedOffload()) {
          taskBuilder.setNumFailedOffload(1 + (storedTask.hasNumFailedOffload() ?
              storedTask.getNumFailedOffload() : 0));
          taskBuilder.setOffloadFailingSince(
              storedTask.hasOffloadFailingSince() ?
              storedTask.getOffloadFailingSince() : taskBuilder.getEndTime()
          );
        } else {
          taskBuilder.setNumFailedOffload(1);
          taskBuilder.setOffloadFailingSince(taskBuilder.getEndTime());
        }
      } else if (newTask.getOp() == VolumeTierOp.RECALL) {
        if (storedTask != null && storedTask.hasNumFailedRecall()) {
          taskBuilder.setNumFailedRecall(
              1 + (storedTask.hasNumFailedRecall() ? storedTask.getNumFailedRecall() : 0));
          taskBuilder.setRecallFailingSince(
              storedTask.hasRecallFailingSince() ?
                  storedTask.getRecallFailingSince() : taskBuilder.getEndTime()
          );
        } else {
          taskBuilder.setNumFailedRecall(1);
          taskBuilder.setRecallFailingSince(taskBuilder.getEndTime());
        }
      }
    }
  }

  /**
   * Does nothing for an unknown volume or a retriable status. The alarm is raised only if it is
   * not already raised, so its description keeps the status of the first failure.
   */
  public void raiseOffloadFailureAlarm(int volId, int status) {
    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
    if (volInfo == null) {
      return;
    }
    if (isRetriableOffloadError(status)) {
      LOG.info("not raising alarm as offload/recall failed with retriable error," +
          " volId: {} status: {}", volId, status);
      return;
    }
    VolumeAlarms alarmObj = volInfo.getAlarmHandle();
    if (alarmObj != null) {
      if (!alarmObj.getAlarmState(VOLUME_ALARM_OFFLOAD_RECALL_FAILURE)) {
        String alarmDesc = "Failed offload/recall of volume. Status " + status;
        // Status 129 gets a description that points to customer support.
        if (status == 129) {
          alarmDesc = "Failed offload/recall of volume.  Contact customer support. Status " +
              status;
        }
        alarmObj.raiseAlarm(VOLUME_ALARM_OFFLOAD_RECALL_FAILURE, alarmDesc);
      }
    }
  }

  /**
   * Clearing is unconditional, whatever op failed.
   */
  private void clearOffloadFailureAlarm(int volId) {
    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
    if (volInfo == null) {
      return;
    }
    VolumeAlarms alarmObj = volInfo.getAlarmHandle();
    if (alarmObj != null) {
      alarmObj.clearAlarm(VOLUME_ALARM_OFFLOAD_RECALL_FAILURE);
    }
  }

  private boolean canPerformVolTierOp(VolumeProperties volProps, CredentialsMsg userCreds) {
    return volumeManager.canPerformAction(volProps, userCreds,
            SecurityCommandHelper.VOLUME_TIER_OP_MASK, null);
  }

  /**
   * Status 2 means the volume is missing and 1 means permission is denied. An abort request is
   * handled before any op. Offload, recall and compaction start only when triggerNow is set;
   * otherwise status 0 is returned and nothing is started.
   */
  public StartVolumeTierOpResponse processVolumeTierCmd(RpcCallContext c, CredentialsMsg userCreds,
                                                        boolean isManualTask,
                                                        StartVolumeTierOpRequest req)
                                                        throws Exception {

    StartVolumeTierOpResponse.Builder resp =
            StartVolumeTierOpResponse.newBuilder().setCreds(this.cldbCreds);

    // sanity checks on volume
    VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(req.getVolumeId());
    if (volInfo == null) {
      return resp.setErrMsg("Volume not available").setStatus(2)
              .build();
    }

    // check permissions:
    boolean opPermitted = false;
    VolumeProperties volProps = volInfo.getVolumeProperties();
    if (userCreds != null && volProps != null) {
      opPermitted = canPerformVolTierOp(volProps, userCreds);
    }

    VolumeTierOp op = req.getOp();
    // The audit record is filled before the permission check, so denied requests are recorded with
    // their op as well.
    AuditRecord auditRecord = cldbServer.getAuditRecord();
    auditRecord.setCreds(userCreds);
    auditRecord.setResource(volProps.getVolumeName());
    switch (op) {
      case OFFLOAD:
        auditRecord.setOp(AuditRecord.Op.volumeOffload);
        break;
      case RECALL:
        auditRecord.setOp(AuditRecord.Op.volumeRecall);
        break;
      case COMPACTION:
        auditRecord.setOp(AuditRecord.Op.volumeCompaction);
        break;
      default:
        break;
    }

    if (req.hasAbort() && req.getAbort()) {
      // Abort overrides the op-specific audit operation.
      auditRecord.setOp(AuditRecord.Op.volumeTierJobAbort);
    }

    if (opPermitted == false) {
      return resp.setErrMsg("Permission denied.").setStatus(1).build();
    }

    LOG.info("ProcessVolumeTierCmd for volume {}, abort: {}, isManual: {}",
              req.getVolumeId(), req.getAbort(), isManualTask);
    int status = 0;
    if (req.hasAbort() && req.getAbort()) {
      status = startVolumeAbort(req.getVolumeId(), resp);
      return resp.setStatus(status).build();
    }

    // Scan optimisation is on unless the request turns it off.
    boolean scanOptEn = true;
    if (req.hasScanOptEn()) {
      scanOptEn = req.getScanOptEn();
    }

    // trigger the volume offload or compaction here
    if (op == VolumeTierOp.OFFLOAD ||
            op == VolumeTierOp.RECALL) {
      // The recall-expiry override is not taken from the request on this path and stays false.
      boolean ignoreRule = false, ignoreRecallExpiry = false;
      if (req.hasIgnoreRule()) {
        ignoreRule = req.getIgnoreRule();
      }

      if (req.getTriggerNow()) {
        status = startVolumeOffload(req.getVolumeId(), op, ignoreRule, ignoreRecallExpiry, scanOptEn,
                                    null, resp);
      }

    } else if (op == VolumeTierOp.COMPACTION) {
      boolean forceRecallExpiry = false;
      if (req.getIgnoreRecallExpiry()) {
        forceRecallExpiry = req.getIgnoreRecallExpiry();
        LOG.error("forceRecallExpiry on volume {}", req.getVolumeId());
      }

      if (req.getTriggerNow()) {
        status = compactor.startVolumeCompaction(req.getVolumeId(), null, false, forceRecallExpiry,
                                                 scanOptEn, isManualTask, resp);
      }
    }

    return resp.setStatus(status).build();
  }

  /**
   * Every message goes into errMsg, informational ones included, and only when a response builder
   * is given.
   */
  private void setVolumeOffloadStatus(StartVolumeTierOpResponse.Builder resp, String msg) {
    LOG.info(msg);
    if (resp != null) {
      resp.setErrMsg(msg);
    }
  }

  /**
   * Same contract as setVolumeOffloadStatus.
   */
  private void setVolumeTierJobStatus(StartVolumeTierOpResponse.Builder resp, String msg) {
    LOG.info(msg);
    if (resp != null) {
      resp.setErrMsg(msg);
    }
  }

  /**
   * Returns null when an EC-tiered volume has no tier relationships or a tiered mirror has no
   * cache volume properties, so callers must handle null.
   */
  private CLDBProto.TierVolumeProperties makeTierVolumeProps(VolumeInfoInMemory volInfo) {
    VolumeProperties volProps = volInfo.getVolumeProperties();

    TierVolumeProperties.Builder tierVolProps = null;
    CLDBProto.VolumeTieringProperties tierProps = volProps.getTierProps();
    // Works on a builder copy, so adding EC properties does not change the stored volume
    // properties.
    CLDBProto.VolumeTieringProperties.Builder volTieringProps = 
      CLDBProto.VolumeTieringProperties.newBuilder(volProps.getTierProps());

    if (volumeManager.hasECTier(volProps)) {
      // always send full data EC volume props with both new and old fields filled
      CLDBProto.ECVolumeProperties ecVolProps =
          makeFullECVolumeProperties(volInfo);
      if (ecVolProps == null) {
        return null;
      }
      LOG.debug("ECVolProps to gw for volume:{}, ecScheme-{}:{}:{}, ecDepth:{}, ecStoreId:{}",
          volProps.getVolumeId(),
          ecVolProps.getNumDataColumns(), ecVolProps.getNumParityColumns(),
          ecVolProps.getNumLocalParityColumns(), ecVolProps.getEcStripeDepthMB(),
          ecVolProps.getVolumeId());
      volTieringProps.setEcVolProps(ecVolProps);
    }

    // Convert VolumeTieringProperties to TierVolumeProperties.
    tierVolProps = TierVolumeProperties.newBuilder()
                        .setVolumeName(volProps.getVolumeName())
                        .setVolumeId(volProps.getVolumeId())
                        .setVolumeUUID(volProps.getVolumeUUID())
                        .setCreatorVolumeUuid(volProps.getCreatorVolumeUuid())
                        .setNumContainers(volProps.getNumContainers())
                        .setTierProps(volTieringProps.build());
    if (volumeManager.isTieredMirror(volProps)) {
      LOG.debug("makeTierVolumeProps ading mirror volume properties for volume:{}",
          volProps.getVolumeId());
      tierVolProps.setIsMirrorVolume(true);

      CLDBProto.VolumeProperties cacheVolProps =
          volumeManager.getCacheVolProps(volProps, true);
      if (cacheVolProps == null) {
        LOG.error("makeTierVolumeProps, Unable to get cache volume id for volume:{}",
            volInfo.getVolumeName());
        return null;
      }
      // The gateway receives only the cache volume id and root container id.
      CLDBProto.VolumeProperties cvPropsGw =
              CLDBProto.VolumeProperties.newBuilder()
              .setVolumeId(cacheVolProps.getVolumeId())
              .setRootContainerId(cacheVolProps.getRootContainerId())
              .build();
      tierVolProps.setMirrorVolProps(cvPropsGw);
    } else {
      tierVolProps.setIsMirrorVolume(false);
    }

    // The tier encryption key is included only when tier encryption is explicitly true.
    if (volTieringProps.hasTierEncryption() && volTieringProps.getTierEncryption() == true) {
      // send encryption key to gateway
      tierVolProps.setVolumeEncryptionKey(volInfo.getTierEncryptionKey());
    }

    if (volProps.hasAtimeTrackingStartTimeSecs()) {
      tierVolProps.setAtimeTrackingStartTimeSecs(volProps.getAtimeTrackingStartTimeSecs());
    }
    return tierVolProps.build();
  }

  /**
   * Starts from the stored EC properties and overrides the column counts with the in-memory
   * values. Local parity is set only when parity columns exist, and stripe depth defaults to 4 MB.
   * Returns null without tier relationships.
   */
  private CLDBProto.ECVolumeProperties makeFullECVolumeProperties(VolumeInfoInMemory volInfo) {
    VolumeProperties volProps = volInfo.getVolumeProperties();
    if (volProps.hasTierRelationships() == false) {
      LOG.debug("TierRelationship isn't available for ec volume:{}", volProps.getVolumeId());
      return null;
    }

    CLDBProto.ECVolumeProperties.Builder ecVolProps =
        CLDBProto.ECVolumeProperties.newBuilder(volProps.getTierProps().getEcVolProps())
            .setNumDataColumns(volInfo.getNumECDataColumns())
            .setNumParityColumns(volInfo.getNumECParityColumns());

    if (volInfo.getNumECParityColumns() != 0) {
      ecVolProps.setNumLocalParityColumns(volInfo.getNumECLocalParityColumns());
    }

    if (volProps.hasTierRelationships() && volProps.getTierRelationships().hasBackendEcVolumeId()) {
      ecVolProps.setVolumeId(volProps.getTierRelationships().getBackendEcVolumeId());
    }
    if (volProps.hasEcStripeDepthMB()) {
      ecVolProps.setEcStripeDepthMB(volProps.getEcStripeDepthMB());
    } else {
      // default stripe depth in MB
      ecVolProps.setEcStripeDepthMB(4);
    }
    return ecVolProps.build();
  }

  /**
   * A missing volume is only logged, and status stays 0.
   */
  public int flushVolGatewayId(int volId) {
    int status = 0;
    VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId);
    if (volInfo != null) {
      status = volInfo.flushVolumeProperties();
    } else {
      LOG.error("Cannot persist gateway id for volId : {}", volId);
    }
    return status;
  }

  /**
   * The start time is stamped on a copy of the task. A null task starts with both ignore flags
   * false. Scan optimisation is always on, and there is no response builder for messages.
   */
  public int startVolumeOffload(int volId, VolumeTierOp op, OffloadTask task) throws Exception {
    boolean ignoreRule = false, ignoreRecallExpiry = false;
    OffloadTask newTask = task;
    if (task != null) {
      newTask = OffloadTask.newBuilder(task)
          .setStartTime(System.currentTimeMillis())
          .build();
      ignoreRule = task.getIgnoreRule();
      ignoreRecallExpiry = task.getIgnoreRecallExpiry();
    }
    return startVolumeOffload(volId, op, ignoreRule, ignoreRecallExpiry, true, newTask, null);
  }

}
