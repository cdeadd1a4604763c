package com.galvitor.fs.cldb;
import static com.galvitor.baseutils.acls.SecurityCommandHelper.VOLUME_RESTORE_MASK;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecord.Op;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.AlarmsUtil;
import com.galvitor.fs.cldb.alarms.S3AlarmHandler;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorAddNewContainerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorGetNewContainerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorGetNewContainerListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorStartRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorType;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorValidateStartRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMirrorStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMirrorStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateResponse;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmGroupConfigMsg;
import com.galvitor.fs.proto.Security;
import com.galvitor.volumemirror.CreatorContainerIdentifier;
import com.galvitor.volumemirror.VolumeMirror;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

  CLDB cldb;
  Containers containers;
  ActiveVolumeMap volumeMap;
  Table tableStore;
  AlarmGroups alarmGroups;
  CLDBConfiguration conf;

  private VolumeMirror volumeMirror;
  Security.CredentialsMsg cldbCreds = null;
  private static final Logger LOG =
      LogManager.getLogger(CLDBServer.class);
  private PermissionsManager permsManager;
  private VolumeManager volumeManager;

  private int mirrorAddNewContainerList(RpcCallContext c, MirrorAddNewContainerListRequest request) {
    int volId = request.getVolId();
    volumeMap.volumesLock.lock(volId);
    try {
      VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
      if (volProps == null) {
        LOG.debug("MirrorAddNewContainerList: volumeid: {} Volume properties not found", volId);
        return 22;
      }
      Security.CredentialsMsg creds = getUserCreds(c, request.hasCreds() ? request.getCreds() : null);
      if (creds == null) {
        return 1;
      }
      if (!volumeManager.canPerformAction(volProps, creds, VOLUME_RESTORE_MASK, null)) {
        return 1;
      }

      List<CreatorContainerIdentifier> newContainers = new ArrayList<>();
      for (int i = 0; i < request.getContainersCount(); i++) {
        int cid = request.getContainers(i);
        newContainers.add(new CreatorContainerIdentifier(cid, request.getCreatorVolumeUuid(i)));
      }

      return tableStore.addRwNewMirrorContainersToMap(request.getVolId(), request.getPurgeOldEntries(),
          newContainers, request.getUseOldAndNewLists());
    } finally {
      volumeMap.volumesLock.unlock(volId);
    }
  }

  private VolumeMirrorStatusResponse volumeMirrorStatus(RpcCallContext c, VolumeMirrorStatusRequest req) {
    final String volumeName = req.getVolName();
    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.volumeMirrorStatus);
    auditRecord.setResource(volumeName);

    int start = req.hasStart() ? req.getStart() : 1;
    int limit = req.hasLimit() ? req.getLimit() : Integer.MAX_VALUE;
    String clusterName = req.getClusterName();
    if (creds == null) {
      return VolumeMirrorStatusResponse.newBuilder().setStatus(1).build();
    }
    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemoryFromName(volumeName);
    if (volInfo == null) {
      return VolumeMirrorStatusResponse.newBuilder().setStatus(2).build();
    }
    int volId = volInfo.getVolumeProperties().getVolumeId();
    return volumeMirror.statusMirror(volId, clusterName, start, limit);
  }

  private MirrorGetNewContainerListResponse mirrorGetNewContainerList(
          RpcCallContext rpcCallContext, MirrorGetNewContainerListRequest request) {

    MirrorGetNewContainerListResponse.Builder b = MirrorGetNewContainerListResponse.newBuilder();
    b.setCreds(cldbCreds);

    int volId = request.getVolId();
    volumeMap.volumesLock.lock(volId);
    try {
      VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
      if (volProps == null) {
        LOG.debug("MirrorGetNewContainerList: volumeid: {} Volume properties not found", volId);
        return b.setStatus(22).build();
      }
      Security.CredentialsMsg creds = getUserCreds(rpcCallContext, request.hasCreds() ? request.getCreds() : null);
      if (creds == null) {
        return b.setStatus(1).build();
      }
      if (!volumeManager.canPerformAction(volProps, creds, VOLUME_RESTORE_MASK, null)) {
        return b.setStatus(1).build();
      }
      int startCid = request.getStartCid();
      int maxCount = request.getMaxContainers();
      List<CreatorContainerIdentifier> containers = tableStore.getRwNewMirrorContainers(request.getVolId(),
          startCid, maxCount, request.getUseOldAndNewLists());

      for (int i = 0; i < containers.size(); i++) {
        int cid = containers.get(i).getCid();
        b.addContainers(cid);
        b.addCreatorVolumeUuid(containers.get(i).getUuid());
      }

      if (containers.size() == maxCount) {
        b.setHasMoreContainers(true);
      } else {
        b.setHasMoreContainers(false);
      }

      b.setStatus(0);
      return b.build();
    } finally {
      volumeMap.volumesLock.unlock(volId);
    }
  }

  public AlarmUpdateResponse updateAlarms(RpcCallContext call,
                                          AlarmUpdateRequest req,
                                          Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmUpdate);
    auditRecord.setResource("cluster");
    if (!permsManager.canPerformClusterAction(UserActions.ClusterUpdateAlarm, creds)){
      return AlarmUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }

    return AlarmsUtil.updateAlarms(req).setCreds(cldbCreds).build();
  }

  public AlarmLookupResponse lookupAlarms(RpcCallContext call, AlarmLookupRequest r, Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, r.hasCreds() ? r.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmLookup);
    auditRecord.setResource("cluster");

    if (!permsManager.canPerformClusterAction(UserActions.ClusterAlarmList, creds)) {
      return AlarmLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }

    if (r.hasS3AlarmParam()) {
      return S3AlarmHandler.getInstance()
                           .lookupAlarms(r)
                           .setCreds(cldbCreds)
                           .build();
    }

    return AlarmsUtil.lookupAlarms(r).setCreds(cldbCreds).build();
  }

  public AlarmAddResponse addAlarms(RpcCallContext call, AlarmAddRequest req, Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    if (creds == null) {
      return AlarmAddResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmAdd);
    auditRecord.setResource(req.getPluggableAlarm().getName());
    if (!permsManager.canPerformClusterAction(UserActions.ClusterAddAlarm, creds)) {
      return AlarmAddResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return AlarmsUtil.addAlarms(req).setCreds(cldbCreds).build();
  }

  public AlarmDeleteResponse removeAlarms(RpcCallContext call,
                                          AlarmDeleteRequest req,
                                          Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmRemove);
    auditRecord.setResource(req.getAlarmname());
    if (!permsManager.canPerformClusterAction(UserActions.ClusterRemoveAlarm, creds)) {
      return AlarmDeleteResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return AlarmsUtil.deleteAlarm(req).setCreds(cldbCreds).build();
  }

  public AlarmEditResponse editAlarms(RpcCallContext call,
                                      AlarmEditRequest req,
                                      Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmEdit);
    auditRecord.setResource(req.getAlarmname());
    if (!permsManager.canPerformClusterAction(UserActions.ClusterEditAlarm, creds)) {
      return AlarmEditResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return AlarmsUtil.editAlarm(req).setCreds(cldbCreds).build();

  }

  public AlarmViewResponse getPluggableAlarms(RpcCallContext call,
                                              AlarmViewRequest req,
                                              Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmView);
    String alarmname = req.getAlarmname();
    if (alarmname != null && !alarmname.isEmpty()) {
      auditRecord.setResource(req.getAlarmname());
    }
    else {
      auditRecord.setResource("cluster");
    }
    if (!permsManager.canPerformClusterAction(UserActions.ClusterAlarmList, creds)) {
      return AlarmViewResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return AlarmsUtil.getPluggableAlarms(req).setCreds(cldbCreds).build();
  }



  public AlarmGroupListResponse getAlarmGroups(RpcCallContext call, AlarmGroupListRequest req,
                                    Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmGroupList);
    if (!permsManager.canPerformClusterAction(UserActions.ClusterAlarmList, creds)) {
      return AlarmGroupListResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return alarmGroups.getAlarmGroups(req).setCreds(cldbCreds).build();
  }

  public AlarmGroupUpdateResponse updateAlarmGroup(RpcCallContext call, AlarmGroupUpdateRequest req,
                                                   Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmGroupUpdate);
    if (!req.hasGroupName() || req.getGroupName().length() == 0) {
      return AlarmGroupUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(22).setErrMsg("Request missing name of AlarmGroup.").build();
    }
    String groupName = req.getGroupName();
    auditRecord.setResource(groupName);
    AlarmGroupConfigMsg oldConfig = alarmGroups.getAlarmGroupConfig(groupName);
    if (oldConfig == null) {
      LOG.error("updateAlarmGroup: AlarmGroup {} not found.", groupName);
      return AlarmGroupUpdateResponse.newBuilder().setStatus(22).setErrMsg("Invalid AlarmGroup " + groupName).build();
    }
    AlarmGroupUpdateResponse.Builder respBuilder = alarmGroups.updateAlarmGroup(req);
    AlarmGroupConfigMsg newConfig = alarmGroups.getAlarmGroupConfig(groupName);
    auditRecord.addAllKeyValues(Util.getChangedAlarmGroupEntries(oldConfig, newConfig));
    return respBuilder.setCreds(cldbCreds).build();
  }

  /*
  Get container info for all containers of this volume
   */
  public List<ContainerInfo> containerInfos(String volName) {
    return volumeMap.getContainerInfos(volName);
  }

  public int validateStartMirror(RpcCallContext call, MirrorValidateStartRequest mReq) {
    String volName = mReq.getVolumeName();
    Security.CredentialsMsg creds = getUserCreds(call, mReq.hasDestCreds() ? mReq.getDestCreds() : null);
    if (creds == null) {
      return 1;
    }
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.mirrorValidateStart);
    auditRecord.setResource(volName);

    if (!cldb.isRunning()) {
      LOG.debug("MirrorValidateStart Request Volume name : {} No FileServers or CLDB not " +
              "initialized. CLDB State {}", volName, cldb.getCLDBState());
      return 11;
    }
    return volumeMirror.validateStartMirror(mReq);
  }

  public int resetStartMirrorState(int volId, int startMirrorError) {
    if (volId == -1) {
      return 2;
    }
    LOG.info("Update state of volume id " + volId + " to STATE_MIRROR_FAILED. error " + startMirrorError);
    MirrorInfo mInfo = MirrorInfo.newBuilder().setMirrorStatus(MirrorInfo.MirrorStatus.STATE_MIRROR_FAILED)
            .setErrorCode(startMirrorError).setDataSizeToMirror(0).setDataSizeMirrored(0).setPercentComplete(100).build();
    return updateMirrorState(volId, mInfo);
  }

  public int updateMirrorState(int volId, MirrorInfo mInfo) {
    VolumeProperties newProps = VolumeProperties.newBuilder().setVolumeId(volId).setMirrorInfo(mInfo).build();
    VolumeUpdateRequest req = VolumeUpdateRequest.newBuilder().setVolProperties(newProps).
            setMirrorOp(VolumeUpdateRequest.MirrorOp.STATE_UPDATE).setCreds(cldbCreds).build();
    try {
      VolumeUpdateResponse updateResp = volumeManager.volumeUpdate(null, req);
      if (updateResp.getStatus() == 0) {
        return 0;
      } else {
        return updateResp.getStatus();
      }
    } catch (Exception e) {
      LOG.error("Error while updating the mirror state of volume " + volId + " with exception " + e.getLocalizedMessage());
      return 10003;
    }
  }

  public int startMirror(RpcCallContext call, MirrorStartRequest mReq, long requestReceivedTime) {
    String volName = mReq.getVolumeName();
    Security.CredentialsMsg creds = getUserCreds(call, mReq.hasDestCreds() ? mReq.getDestCreds() : null);
    if (creds == null) {
      return 1;
    }

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.volumeMirrorStart);
    auditRecord.setResource(volName);
    if (!cldb.isRunning()) {
      LOG.debug("MirrorStart Request Volume name : {} No FileServers or CLDB not " +
              "initialized. CLDB State {}", volName, cldb.getCLDBState());
      return 11;
    }
    int volId = mReq.getVolumeId();
    if (volId == -1) {
      return 2;
    }
    volumeMap.volumesLock.lock(volId);
    try {
      VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
      if (volInfo == null) {
        return 2;
      }
      VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
      if (!isCallerFC(creds) && (!mReq.hasSrcCreds() ||
          !volumeManager.canPerformAction(volProps, creds, VOLUME_RESTORE_MASK, null))) {
        return 1;
      }
      if (!volProps.getIsMirrorVol()) {
        LOG.error("Cannot start mirror op for volume " + volProps.getVolumeName() +
                " as volume is not of type mirror");
        return 22;
      }
      MirrorInfo mInfo = volProps.getMirrorInfo();
      if (mInfo.getMirrorStatus() != MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE &&
              mInfo.getMirrorStatus() != MirrorInfo.MirrorStatus.STATE_CONVERT_COMPLETE &&
              mInfo.getMirrorStatus() != MirrorInfo.MirrorStatus.STATE_MIRROR_FAILED) {
        LOG.error("Cannot start the mirror op for volume " + volProps.getVolumeName() +
                " as the current mirror state of the volume is " + mInfo.getMirrorStatus());
        return 115;
      }
      if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
        LOG.error("Mirror start op rejected for volume " + volProps.getVolumeName() +
                " as cldb is not in read write mode");
        return 30;
      }

      if (volInfo.isSnapshotRestoreInProgress()) {
        LOG.error("Cannot start mirror op for volume " + volProps.getVolumeName() +
                " as snapshot restore operation is in progress");
        return 10019;
      }
    } catch (Exception e) {
      LOG.error("Exception in processing start mirror op for volume " + volId + ". Message is " + e.getLocalizedMessage());
      return 10003;
    } finally {
      volumeMap.volumesLock.unlock(volId);
    }

    MirrorInfo mInfo = MirrorInfo.newBuilder().setMirrorStatus(MirrorInfo.MirrorStatus.STATE_MIRROR_STARTED).
            setMirrorType(mReq.getMirrorType()).setIsFullMirror(mReq.getIsFullMirror()).setErrorCode(0).setPercentComplete(0).
            setDataSizeToMirror(0).setDataSizeMirrored(0).setRestoreSessionId(mReq.getRestoreSessionId()).build();

    if (mReq.hasUserDefinedSrcSnapshotInfo()) {
      // Carry the user-defined source snapshot info into the mirror state
      mInfo = MirrorInfo.newBuilder(mInfo).setUserDefinedSrcSnapshotInfo(mReq.getUserDefinedSrcSnapshotInfo()).build();
    }
    if (mReq.getMirrorType() == MirrorType.MIRROR_TYPE_DUMP_FILE && mReq.hasDumpFileServer()) {
      mInfo = MirrorInfo.newBuilder(mInfo).setDumpFileServer(Common.Server.newBuilder(mReq.getDumpFileServer())).build();
    }

    // Clear the old list of new containers to be mirrored
    tableStore.removeNewMirrorContainersFromMap(volId);
    VolumeProperties newProps = VolumeProperties.newBuilder().setVolumeId(volId).setMirrorInfo(mInfo).build();
    VolumeUpdateRequest req = VolumeUpdateRequest.newBuilder().setVolProperties(newProps).
            setMirrorOp(VolumeUpdateRequest.MirrorOp.STATE_UPDATE).setCreds(cldbCreds).build();
    auditMirrorOperation(call, 0);

    try {
      VolumeUpdateResponse updateResp = volumeManager.volumeUpdate(null, req);
      if (updateResp.getStatus() == 0) {
        return 0;
      } else {
        return updateResp.getStatus();
      }
    } catch (Exception e) {
      LOG.error("Error while updating the mirror state of volume " + volId + " with exception " + e.getLocalizedMessage());
      return 10003;
    }
  }

}
