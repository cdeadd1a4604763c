package com.galvitor.fs.cldb;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ClusterStats;
import com.galvitor.fs.cldb.topology.LabelStats;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.volumemirror.VolumeMirror;
import java.util.Objects;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * RPC handlers for volume and cluster requests. Replies carry a numeric status: 0 on success, 1
 * when credentials are missing or permission is denied, 2 when the volume is unknown, 22 when the
 * request does not apply, and 115 while a mirror conversion is pending.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    Topology topology;
    ActiveVolumeMap volumeMap;
    Table tableStore;
    ZooKeeperClient zkClient;
    Alarms alarms;
    CLDBConfiguration conf;
    private VolumeMirror volumeMirror;
    private String zkConnectString;
    Security.CredentialsMsg cldbCreds;
    private static final Logger LOG;
    private PermissionsManager permsManager;
    private ActivePolicyMap securityPolicyMap;
    private VolumeManager volumeManager;
    private ClusterStats clusterStats;

    /**
     * Switches a convertible volume between read-write and mirror mode. The volume name is
     * resolved before credentials are checked, so an unknown name returns 2 even to a caller
     * without credentials.
     */
    public CLDBProto.VolumeChangeMirrorModeResponse volumeChangeMirrorMode(RpcCallContext c, CLDBProto.VolumeChangeMirrorModeRequest req) throws Exception {
        CLDBProto.VolumeChangeMirrorModeResponse.Builder resp = CLDBProto.VolumeChangeMirrorModeResponse.newBuilder().setCreds(this.cldbCreds);
        String volumeName = req.getVolumeName();
        boolean ismirror = req.getMirrorMode();
        int volumeId = this.volumeMap.getVolumeIdFromName(volumeName);
        if (volumeId == -1) {
            return resp.setStatus(2).build();
        }
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }
        // Holds the per-volume lock for the rest of the call. Every return path, early ones
        // included, releases it in the finally block.
        this.volumeMap.volumesLock.lock(volumeId);
        try {
            // The id was looked up without the lock. If either record is gone by now, the volume
            // was removed in between, and the call returns 2.
            CLDBProto.VolumeProperties volProps = this.volumeMap.getVolumeProperties(volumeId);
            VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
            if (volProps == null || volInfo == null) {
                return resp.setStatus(2).build();
            }
            // The audit record is filled in before the permission check, so a denied call still
            // carries the op, the volume and both modes.
            AuditRecord auditRecord = getAuditRecord();
            auditRecord.setCreds(creds);
            auditRecord.setOp(AuditRecord.Op.volumeConvert);
            auditRecord.setResource(volumeName);
            // Records the current mode first and the requested one second, for example "rw" then
            // "mirror".
            auditRecord.setValues("type", volProps.getIsMirrorVol() ? "mirror" : "rw", ismirror ? "mirror" : "rw");
            if (!this.permsManager.canPerformVolumeAction(CLDBProto.UserActions.VolumeChangeMirror, creds, volProps)) {
                return resp.setStatus(1).build();
            }
            // Only the two convertible volume types can change mode. Any other type gets 22 and
            // the current properties.
            if (volProps.getVolumetype() != Common.VolumeType.VTRwConvertibleMirror && volProps.getVolumetype() != Common.VolumeType.VTRwConvertible) {
                LOG.debug("VolumeChangeMirrorMode: VolName: {} Volume mode change operation is not supported for this volume", volumeName);
                resp.setVolProps(volProps);
                return resp.setStatus(22).build();
            }
            // A request for the mode the volume already has is rejected with 22 rather than
            // treated as a no-op success.
            if (volProps.getIsMirrorVol() == ismirror) {
                LOG.debug("VolumeChangeMirrorMode: VolName: {} Volume mode is same as requested mode. Current mirror status is {}", volumeName, Boolean.valueOf(ismirror));
                resp.setVolProps(volProps);
                return resp.setStatus(22).build();
            }
            CLDBProto.MirrorInfo.MirrorStatus mirrorStatus = volProps.getMirrorInfo().getMirrorStatus();
            // STATE_CONVERT_STARTED is the state this method itself writes. A second request made
            // before the first conversion finishes therefore gets 115.
            if (mirrorStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED || mirrorStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS) {
                LOG.debug("VolumeChangeMirrorMode: VolName: {} Request failed is currently mirror state is {}", volumeName, mirrorStatus);
                return resp.setStatus(115).build();
            } else if (this.volumeManager.hasTier(volProps) && volInfo.isVolumeTieringSuspended()) {
                String errMsg = "Volume is suspended for tiering, need to resume first, current owner: " + volProps.getTieringSuspendedBy().name();
                LOG.debug("VolumeChangeMirrorMode: failed for {}, {}", volumeName, errMsg);
                return resp.setStatus(1).setErrorMsg(errMsg).build();
            } else {
                CLDBProto.VolumeProperties.Builder newVolPropsBuilder = CLDBProto.VolumeProperties.newBuilder(volProps);
                // Starts the conversion with cleared mirror progress: snapshot ids and names,
                // sizes, percent and error code are reset and the stop flag is cleared. Other
                // mirror fields are carried over from the current properties.
                CLDBProto.MirrorInfo mirrorInfo = CLDBProto.MirrorInfo.newBuilder(volProps.getMirrorInfo()).setMirrorStatus(CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED).setLastSuccessfulMirrorTime(0).setSrcVolSnapshotId(0).setSrcVolSnapshotName("").setErrorCode(0).setDataSizeToMirror(0).setDataSizeMirrored(0).setPercentComplete(0).setDestVolSnapshotId(0).setDestVolSnapshotName("").setStopMirrorInProgress(false).setSrcPrevVolSnapshotId(0).build();
                CLDBProto.VolumeProperties newVolProps = newVolPropsBuilder.setMirrorInfo(mirrorInfo).build();
                // The table is written before the in-memory map. If the write fails, memory keeps
                // the old properties and the table's nonzero status is returned unchanged.
                int status = this.tableStore.mirrorVolumeModeChange(volumeId, this.volumeMap.optimizeVolPropsForTable(newVolProps));
                if (status != 0) {
                    LOG.error("VolumeChangeMirrorMode: VolName: " + volumeName + "Could not update volume properties in table. status: " + status);
                    return resp.setStatus(status).build();
                }
                this.volumeMap.updateVolume(newVolProps);
                // The properties message is queued only if the in-memory entry still exists after
                // the update.
                VolumeInfoInMemory vInfo = this.volumeMap.getVolumeInfoInMemory(newVolProps.getVolumeId());
                if (vInfo != null) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Volume : " + newVolProps.getVolumeName() + " Changed volume mode. Multicasting VOLUME_PROPERTIES message");
                    }
                    this.volumeManager.queueVolumePropertiesMessage(vInfo);
                }
                return resp.setStatus(0).build();
            }
        } finally {
            this.volumeMap.volumesLock.unlock(volumeId);
        }
    }

    public CLDBProto.VolumeListResponse volumeList(RpcCallContext c, CLDBProto.VolumeListRequest req) {
        CLDBProto.VolumeListResponse.Builder resp = CLDBProto.VolumeListResponse.newBuilder().setCreds(this.cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumeList);
        auditRecord.setResource("cluster");
        if (!this.permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVolList, creds)) {
            return resp.setStatus(1).build();
        }
        this.volumeMap.populateVolumesList(req, resp);
        return resp.build();
    }

    /**
     * Promotes a plain read-write volume by starting a conversion. Unlike the mode change, the
     * response carries no server credentials, and it adds an error message to each failure.
     */
    public CLDBProto.VolumePromoteResponse volumePromote(RpcCallContext c, CLDBProto.VolumePromoteRequest req) throws Exception {
        CLDBProto.VolumePromoteResponse.Builder resp = CLDBProto.VolumePromoteResponse.newBuilder();
        String volumeName = req.getVolumeName();
        int volumeId = this.volumeMap.getVolumeIdFromName(volumeName);
        if (volumeId == -1) {
            return resp.setStatus(2).build();
        }
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumePromote);
        auditRecord.setResource(volumeName);
        // The feature flag and the key-value store volume are checked before the lock is taken.
        // They give 95 and 22, without any per-volume state.
        if (!this.conf.holeMapUpgradeFeatureEnabled()) {
            LOG.error("VolumePromote: volume upgrade feature is not enabled");
            return resp.setErrMsg("volume upgrade feature is not enabled").setStatus(95).build();
        } else if (volumeId == this.conf.getKvStoreVID()) {
            String errMsg = "VolumePromote: Cannot perform upgrade on " + volumeName;
            LOG.error(errMsg);
            return resp.setErrMsg(errMsg).setStatus(22).build();
        } else {
            this.volumeMap.volumesLock.lock(volumeId);
            try {
                CLDBProto.VolumeProperties volProps = this.volumeMap.getVolumeProperties(volumeId);
                VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
                if (volProps == null || volInfo == null) {
                    return resp.setErrMsg("volume does not exist").setStatus(2).build();
                }
                if (!this.permsManager.canPerformVolumeAction(CLDBProto.UserActions.VolumePromote, creds, volProps)) {
                    LOG.debug("VolumePromote: user does not have enough privileges");
                    return resp.setErrMsg("user does not have enough privilege").setStatus(1).build();
                } else if (volProps.getVolumetype() != Common.VolumeType.VTRW) {
                    LOG.debug("VolumePromote: VolName: {} Volume promote operation is not supported for this volume", volumeName);
                    return resp.setErrMsg("volume promote operation is not supported for this volume").setStatus(22).build();
                } else {
                    CLDBProto.MirrorInfo.MirrorStatus mirrorStatus = volProps.getMirrorInfo().getMirrorStatus();
                    // Only a pending conversion blocks a promote. A roll-forward in progress does
                    // not, unlike the mode change call.
                    if (mirrorStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED) {
                        LOG.debug("VolumePromote: VolName: " + volumeName + " Request failed is currently mirror state is  " + mirrorStatus);
                        return resp.setErrMsg("wait for mirroring to complete before running this command again").setStatus(115).build();
                    } else if (this.volumeManager.hasTier(volProps) && volInfo.isVolumeTieringSuspended()) {
                        String errMsg = "Volume is suspended for tiering, need to resume first, current owner: " + volProps.getTieringSuspendedBy().name();
                        LOG.debug("VolumeChangeMirrorMode: failed for " + volumeName + ", " + errMsg);
                        return resp.setStatus(1).setErrMsg(errMsg).build();
                    } else {
                        CLDBProto.VolumeProperties.Builder newVolPropsBuilder = CLDBProto.VolumeProperties.newBuilder(volProps);
                        CLDBProto.MirrorInfo tempInfo = volProps.getMirrorInfo();
                        CLDBProto.MirrorInfo.Builder mirrorInfo = CLDBProto.MirrorInfo.newBuilder(volProps.getMirrorInfo()).setMirrorStatus(CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED).setLastSuccessfulMirrorTime(0).setSrcVolSnapshotId(0).setSrcVolSnapshotName("").setErrorCode(0).setDataSizeToMirror(0).setDataSizeMirrored(0).setPercentComplete(0).setDestVolSnapshotId(0).setDestVolSnapshotName("").setStopMirrorInProgress(false).setSrcPrevVolSnapshotId(0);
                        if (tempInfo.hasDataGeneratorSrcVolumeId()) {
                            mirrorInfo.setDataGeneratorSrcVolumeId(tempInfo.getDataGeneratorSrcVolumeId());
                        }
                        if (tempInfo.hasDataGeneratorSrcVolumeName()) {
                            mirrorInfo.setDataGeneratorSrcVolumeName(tempInfo.getDataGeneratorSrcVolumeName());
                        }
                        if (tempInfo.hasDataGeneratorSrcClusterName()) {
                            mirrorInfo.setDataGeneratorSrcClusterName(tempInfo.getDataGeneratorSrcClusterName());
                        }
                        CLDBProto.VolumeProperties newVolProps = newVolPropsBuilder.setMirrorInfo(mirrorInfo.build()).build();
                        int status = this.tableStore.mirrorVolumeModeChange(volumeId, this.volumeMap.optimizeVolPropsForTable(newVolProps));
                        if (status != 0) {
                            LOG.error("VolumeChangeMirrorMode: VolName: " + volumeName + "Could not update volume properties in table. status: " + status);
                            return resp.setErrMsg("unexpected error occured - check CLDB logs").setStatus(status).build();
                        }
                        this.volumeMap.updateVolume(newVolProps);
                        VolumeInfoInMemory vInfo = this.volumeMap.getVolumeInfoInMemory(newVolProps.getVolumeId());
                        if (vInfo != null) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("Volume : " + newVolProps.getVolumeName() + " Changed volume mode. Multicasting VOLUME_PROPERTIES message");
                            }
                            this.volumeManager.queueVolumePropertiesMessage(vInfo);
                        }
                        return resp.setStatus(0).build();
                    }
                }
            } finally {
                this.volumeMap.volumesLock.unlock(volumeId);
            }
        }
    }

    /**
     * Handles upgrade progress. The caller must be FC or hold the cluster start/stop services
     * permission. The audit record is filled in even when credentials are missing.
     */
    public CLDBProto.ClusterUpgradeResponse clusterUpgrade(RpcCallContext c, CLDBProto.ClusterUpgradeRequest req, Common.IPAddress requestFrom) {
        CLDBProto.ClusterUpgradeResponse.Builder cInfo = CLDBProto.ClusterUpgradeResponse.newBuilder().setCreds(this.cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.clusterUpgrade);
        auditRecord.setResource("cluster");
        if (creds == null) {
            return cInfo.setStatus(1).build();
        }
        if (isCallerFC(creds) || canPerformActionOnCluster(creds, SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK)) {
            // A progress check only reports whether the upgrade alarm is raised and changes
            // nothing.
            if (req.getCheckProgress()) {
                cInfo.setInProgress(this.alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null));
            } else if (req.getUpgradeInProgress()) {
                // With server1 set, only that file server is marked, with 20 while the upgrade is
                // in progress and 0 otherwise. An unknown server is ignored and the call still
                // returns 0.
                if (req.hasServer1()) {
                    Server s = this.topology.getServer(req.getServer1());
                    if (s != null) {
                        this.topology.markFileServer(s, 20);
                    }
                } else if (!this.alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null)) {
                    if (!req.hasTargetVersion() || req.getTargetVersion().isEmpty()) {
                        this.alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null, "Cluster upgrading", null);
                    } else {
                        String newTargetVersion = req.getTargetVersion();
                        CLDBConfiguration conf = this.conf;
                        Objects.requireNonNull(this.conf);
                        // A target version equal to the configured one neither updates the version
                        // nor raises the alarm.
                        if (!newTargetVersion.equals(conf.getProperty("mapr.targetversion"))) {
                            updateTargetVersion(newTargetVersion, true);
                            this.alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null, "Upgrading to Version: " + newTargetVersion, null);
                        }
                    }
                }
            } else if (req.hasServer1()) {
                Server s = this.topology.getServer(req.getServer1());
                if (s != null) {
                    this.topology.markFileServer(s, 0);
                }
            } else {
                // Ending the upgrade clears the alarm and writes the configured target version
                // back through updateTargetVersion.
                this.alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null, null);
                CLDBConfiguration conf = this.conf;
                Objects.requireNonNull(this.conf);
                updateTargetVersion(conf.getProperty("mapr.targetversion"), true);
            }
            cInfo.setStatus(0);
            return cInfo.build();
        }
        return cInfo.setStatus(1).build();
    }

    /**
     * Needs no credentials. A missing ipType counts as INTERNAL_ONLY, and every type except
     * EXTERNAL_ONLY gets the internal connect string.
     */
    public CLDBProto.GetZkConnectStringResponse getZkConnectString(RpcCallContext c, CLDBProto.GetZkConnectStringRequest req, Common.IPAddress requestFrom) {
        CLDBProto.GetZkConnectStringResponse.Builder zkInfo = CLDBProto.GetZkConnectStringResponse.newBuilder();
        Common.IPType iptype = req.hasIpType() ? req.getIpType() : Common.IPType.INTERNAL_ONLY;
        if (iptype == Common.IPType.EXTERNAL_ONLY) {
            zkInfo.setZkConnectString(this.conf.CLDB_EXTERNAL_ZOOKEEPER_SERVERS).setStatus(0);
        } else {
            zkInfo.setZkConnectString(this.zkConnectString).setStatus(0);
        }
        ActivePolicyMap.PolicyServerIps polServerIps = this.securityPolicyMap.getPolicyServerIps();
        zkInfo.addAllPolicyServers(polServerIps.ips);
        zkInfo.setPolicyServerUnreachableIdx(polServerIps.unReachableIndex);
        // The S3 server list is the policy server list, with the same unreachable index.
        zkInfo.addAllS3Servers(polServerIps.ips);
        zkInfo.setS3ServerUnreachableIdx(polServerIps.unReachableIndex);
        return zkInfo.build();
    }

    /**
     * Returns cluster figures with no permission check, only an audit record. Disk capacity, free
     * and used sizes are always sent.
     */
    public CLDBProto.ClusterInfoResponse clusterInfo(RpcCallContext c, CLDBProto.ClusterInfoRequest req, Common.IPAddress requestFrom) {
        CLDBProto.ClusterInfoResponse.Builder clInfo = CLDBProto.ClusterInfoResponse.newBuilder().setCreds(this.cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.clusterInfo);
        auditRecord.setResource("cluster");
        clInfo.setClusterCapacitySizeMB(getClusterCapacityMB()).setClusterFreeSizeMB(getClusterAvailableMB()).setClusterOccupiedSizeMB(getClusterUsedMB());
        Common.IPType iptype = req.hasIpType() ? req.getIpType() : Common.IPType.INTERNAL_ONLY;
        if (iptype == Common.IPType.EXTERNAL_ONLY) {
            clInfo.setZkConnectString(this.conf.CLDB_EXTERNAL_ZOOKEEPER_SERVERS);
        } else {
            clInfo.setZkConnectString(this.zkConnectString);
        }
        // Label statistics are included only when label-based storage is enabled.
        if (this.conf.isLabelBasedStorageEnabled()) {
            clInfo.addAllLabelStats(LabelStats.getInstance().getLabelStats());
        }
        // Memory, CPU, replication, stream, volume and mirror summaries, the build version and the
        // security flags are skipped when only disk usage is asked for.
        if (!req.getDiskUsageOnly()) {
            CLDBProto.ClusterInfoResponse.Builder builder1 = clInfo.setClusterMemCapacitySizeMB(getClusterMemCapacityMB()).setClusterMemFreeSizeMB(getClusterMemAvailableMB()).setClusterMemOccupiedSizeMB(getClusterMemUsedMB()).setClusterCpuUtilization(getClusterCpuUtilization()).setClusterCpuCount(getClusterCpuTotal()).setClusterCpuUsed(getClusterCpuUsed()).setClusterReplicationBytesReceived(getClusterDbReplBytesReceived()).setClusterReplicationBytesSent(getClusterDbReplBytesSent()).setStreamBytesProduced(getClusterStreamBytesProduced()).setStreamBytesConsumed(getClusterStreamBytesConsumed()).setClusterNumLiveFileServers(this.clusterStats.getClusterNumNodes()).setVolSummary(this.volumeMap.volumeSummary());
            CLDBConfiguration conf = this.conf;
            Objects.requireNonNull(this.conf);
            builder1.setBuildVersion(conf.getProperty("mapr.targetversion")).setDareEnforced(this.conf.isDareEnabled()).setIsGlobalPolicyMaster(this.conf.isGlobalPolicyMaster()).setMirrorSummary(this.volumeMirror.getMirrorSummary());
            if (req.getNeedCldbList()) {
                String cldbList = this.zkClient.getActiveCLDBNodes();
                // The CLDB list is set only when the lookup returns a non-empty string, so the
                // field stays unset otherwise.
                if (cldbList != null && !cldbList.isEmpty()) {
                    clInfo.setCldbList(cldbList);
                }
            }
        }
        return clInfo.build();
    }
}
