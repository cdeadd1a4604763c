package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.proto.CLDBProto.AddExternalServerRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AddExternalServerResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingConfigRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingConfigResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingUploadStateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingUploadStateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupCommandRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupCommandResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupConf;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupResetTableRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupResetTableResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRestoreTableRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRestoreTableResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupSyncRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupSyncResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupWork;
import com.galvitor.fs.cldb.proto.CLDBProto.GetNfsExportsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetNfsExportsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysUrlInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysUrlModifyRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysUrlModifyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3GNSHttpsMode;
import com.galvitor.fs.cldb.proto.CLDBProto.S3GNSRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3GNSResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3PrepareVolumeForDeleteRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3PrepareVolumeForDeleteResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerValidateStorageClassRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerValidateStorageClassResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMetricsListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMetricsListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateResponse;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

    ActiveVolumeMap volumeMap;
    ClusterGroup clusterGroup;
    CredentialsMsg cldbCreds;
    private BillingHandler billingHandler;
    private KeyService keyService;

    private static final Logger LOG;

    private PermissionsManager permsManager;
    private VolumeManager volumeManager;

    private S3PrepareVolumeForDeleteResponse addPrepareForDelete(RpcCallContext rpcCtx, S3PrepareVolumeForDeleteRequest req) {
        S3PrepareVolumeForDeleteResponse.Builder resp = S3PrepareVolumeForDeleteResponse.newBuilder();

        int volId = req.getVolId();
        VolumeProperties vol = this.volumeMap.getVolumeProperties(volId);
        if (vol == null) {
            LOG.error("Volume {} is not present", volId);
            return resp.setStatus(2).build();
        }

        VolumeUpdateRequest.newBuilder();
        VolumeProperties volProps =
            VolumeProperties.newBuilder().setVolumeId(req.getVolId()).setPrepareForDelete(true).build();
        VolumeUpdateRequest updateReq = VolumeUpdateRequest.newBuilder().setVolProperties(volProps).setCreds(cldbCreds)
                .build();
        try {
            VolumeUpdateResponse updateResp = this.volumeManager.volumeUpdate(null, updateReq);
            return resp.setStatus(updateResp.getStatus()).build();
        } catch (Exception e) {
            LOG.error("Exception when updating volProps setPrepareForDelete " + e.toString());
            return resp.setStatus(22).build();
        }
    }

    private void processS3ServerValidateStorageClassProc(RpcCallContext rpcCtx, byte[] request) throws Exception {
        try {
            S3ServerValidateStorageClassRequest req = S3ServerValidateStorageClassRequest.parseFrom(request);
            S3ServerValidateStorageClassResponse resp = isValidStorageClass(req);
            auditOperation(rpcCtx, resp.getStatus());
            Rpc.sendReply(rpcCtx, resp);
        } catch ( Throwable e ) {
            int err = dumpException(rpcCtx, e);
            Rpc.sendReply(rpcCtx, S3ServerValidateStorageClassResponse.newBuilder().setStatus(err).build());
        }
    }

    private void processClusterGroupProc (CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {

        switch (prog.getNumber()) {
            case CLDBProg.ClusterGroupAddProc_VALUE:
                try {
                    ClusterGroupAddRequest req = ClusterGroupAddRequest.parseFrom(request);

                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setResource(req.getCcConf().getClusterName());

                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupAdd, req.getCreds())) {
                        ClusterGroupAddResponse resp = null;
                        if (req.hasSetClusterGroupPrimary() && req.getSetClusterGroupPrimary()) {
                            auditRecord.setOp(AuditRecord.Op.clusterGroupSetPrimary);
                            resp = this.clusterGroup.setClusterGroupPrimary(req);
                        }
                        else if (req.hasUpdateClusterGroupPrimary() && req.getUpdateClusterGroupPrimary()) {
                            auditRecord.setOp(AuditRecord.Op.clusterGroupUpdatePrimary);
                            resp = this.clusterGroup.updatePrimary(req);
                        }
                        else {
                            auditRecord.setOp(AuditRecord.Op.clusterGroupAdd);
                            resp = this.clusterGroup.addToClusterGroup(req);
                        }
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupAddResponse.newBuilder().setStatus(1).setErrMsg("Cluster update Failed: No privileges to update cluster").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupUpdateProc_VALUE:
                try {
                    ClusterGroupUpdateRequest req = ClusterGroupUpdateRequest.parseFrom(request);
                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupUpdate, req.getCreds())) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupUpdate);
                        auditRecord.setResource(req.getCcConf().getClusterName() + ":" + req.getCcConf().getUpgradeState());
                        auditRecord.setCreds(req.getCreds());
                        ClusterGroupUpdateResponse resp = this.clusterGroup.updateUpgradeState(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupUpdateResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to cluster group update").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupUpdateResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupRemoveProc_VALUE:
                try {
                    ClusterGroupRemoveRequest req = ClusterGroupRemoveRequest.parseFrom(request);
                    ClusterGroupConf ccConf = req.getCcConf();

                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.clusterGroupRemove);
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setResource(ccConf.getClusterName() + ":" + ccConf.getClusterId());

                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupRemove, req.getCreds())) {
                        ClusterGroupRemoveResponse resp = this.clusterGroup.removeCluster(ccConf);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupRemoveResponse.newBuilder().setStatus(1).setErrMsg("Cluster remove Failed: No privileges to remove cluster").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupRemoveResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.S3GNSProc_VALUE:
                try {
                    S3GNSRequest req = S3GNSRequest.parseFrom(request);
                    if (!req.hasS3GNSMode()) {
                        LOG.error("S3GNS https mode missing");
                        Rpc.sendReply(c, S3GNSResponse.newBuilder().setStatus(22).setErrMsg("S3GNS https mode missing").build());
                        return;
                    }
                    S3GNSHttpsMode s3gnsmode = req.getS3GNSMode();
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.s3GNSProc);
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setResource("s3gnsmode:" + s3gnsmode.name());

                    if (permsManager.canPerformClusterAction(UserActions.ClusterS3GNSProc, req.getCreds())) {
                        S3GNSResponse resp = this.clusterGroup.S3GNSExec(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, S3GNSResponse.newBuilder().setStatus(1).setErrMsg("S3GNS failed with EPERM").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, S3GNSResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupListProc_VALUE:
                try {
                    ClusterGroupListRequest req = ClusterGroupListRequest.parseFrom(request);

                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupList, req.getCreds())) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupList);
                        auditRecord.setCreds(req.getCreds());
                        ClusterGroupListResponse resp = this.clusterGroup.listCluster(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupRemoveResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to list cluster group").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupListResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupSyncProc_VALUE:
                try {
                    ClusterGroupSyncRequest req = ClusterGroupSyncRequest.parseFrom(request);
                    if (permsManager.canPerformClusterAction(UserActions.ClusterGroupSyncGet, req.getCreds())) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupSync);
                        auditRecord.setCreds(req.getCreds());
                        ClusterGroupSyncResponse resp = this.clusterGroup.handleClusterGroupSyncReq(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupSyncResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to cluster group sync").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupSyncResponse.newBuilder().setStatus(err).build());
                }
                break;

            case CLDBProg.ClusterGroupCommandProc_VALUE:
                try {
                    ClusterGroupCommandRequest req = ClusterGroupCommandRequest.parseFrom(request);

                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    if (req.getWork() == ClusterGroupWork.DELETE_TABLE &&
                        !permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupDeleteTable, req.getCreds())) {
                        String table = req.getTable();
                        String cname = req.getSrcCluster();
                        LOG.error("processClusterGroupProc: User {} on cluster {} do not have permissions to delete cluster group table {}",
                                req.getCreds().toString().replaceAll("[\n]{1,}", " "), cname, table);

                        auditRecord.setOp(AuditRecord.Op.clusterGroupDeleteTables);
                        auditRecord.setResource(req.getTable());
                        auditRecord.setValues("srcCluster", null, req.getSrcCluster());
                        Rpc.sendReply(c, ClusterGroupCommandResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to delete cluster group table").build());
                        return;
                    }

                    ClusterGroupCommandResponse resp = this.clusterGroup.handleClusterGroupCommand(req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupCommandResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupRestoreTableProc_VALUE:
                try {
                    ClusterGroupRestoreTableRequest req = ClusterGroupRestoreTableRequest.parseFrom(request);

                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());

                    if (!permsManager.canPerformClusterAction(UserActions.ClusterClusterRestoreTableProc, req.getCreds())) {
                        String table = req.getTable();
                        LOG.error("processClusterGroupProc: User {} do not have permissions to delete cluster group table {}",
                                req.getCreds().toString().replaceAll("[\n]{1,}", " "), table);
                        auditRecord.setOp(AuditRecord.Op.clusterGroupDeleteTables);
                        auditRecord.setResource(req.getTable());
                        Rpc.sendReply(c, ClusterGroupRestoreTableResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to delete table").build());
                        return;
                    }

                    ClusterGroupRestoreTableResponse resp = this.clusterGroup.handleCgTableRestore(req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupRestoreTableResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupResetTableProc_VALUE:
                try {
                    ClusterGroupResetTableRequest req = ClusterGroupResetTableRequest.parseFrom(request);

                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupReset, req.getCreds())) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.resetClusterGroupTable);
                        auditRecord.setCreds(req.getCreds());
                        ClusterGroupResetTableResponse resp = this.clusterGroup.resetCgTable(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupResetTableResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to cluster group reset table").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupResetTableResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.AddExternalServerProc_VALUE:
                try {
                    AddExternalServerRequest req = AddExternalServerRequest.parseFrom(request);
                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupAddExternalServer, req.getCreds())) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupAddExternalServer);
                        auditRecord.setCreds(req.getCreds());
                        AddExternalServerResponse resp = this.clusterGroup.addExternalServer(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, AddExternalServerResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to add external server").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupListResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.GetNfsExportsProc_VALUE:
                try {
                    GetNfsExportsRequest req = GetNfsExportsRequest.parseFrom(request);
                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupList, req.getCreds())) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupNfsExports);
                        auditRecord.setCreds(req.getCreds());
                        GetNfsExportsResponse resp = this.clusterGroup.getExports(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, GetNfsExportsResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to list cluster group").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, GetNfsExportsResponse.newBuilder().setStatus(err).build());
                }
                break;
            default:
                break;
        }
    }


    private void processVolumeMetricsFetchProc (CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            VolumeMetricsListRequest req = VolumeMetricsListRequest.parseFrom(request);
            VolumeMetricsCollector vmc = VolumeMetricsCollector.getInstance();
            AuditRecord auditRecord = getAuditRecord();
            auditRecord.setOp(AuditRecord.Op.volumeUsageMetricsFetch);
            auditRecord.setCreds(req.getCreds());
            VolumeMetricsListResponse resp = vmc.fetchUsgaeMetricDays(req);
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        } catch ( Throwable e ) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, VolumeMetricsListResponse.newBuilder().setStatus(err).build());
        }
    }

    private void processBillingUploadStateProc(CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            LOG.debug("rx'd billing upload state msg");
            BillingUploadStateRequest req = BillingUploadStateRequest.parseFrom(request);
            int status = 0;
            if (req.getNumFailures() != 0) {
                status = raiseBillingAlarm(req.getMsg(), req.getNumFailures());
            } else {
                status = clearBillingAlarm(req.getMsg());
            }
            BillingUploadStateResponse resp = BillingUploadStateResponse.newBuilder().setStatus(status).build();
            Rpc.sendReply(c, resp);
        } catch ( Throwable e ) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, BillingUploadStateResponse.newBuilder().setStatus(err).build());
        }
    }

    private void processBillingConfigProc(CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            BillingConfigRequest req = BillingConfigRequest.parseFrom(request);
            AuditRecord auditRecord = getAuditRecord();
            auditRecord.setOp(AuditRecord.Op.billingPropsAccess);
            auditRecord.setCreds(req.getCreds());
            BillingConfigResponse resp = null;
            if (req.getLoad()) {
                resp = billingHandler.getBillingConfig(req);
            } else {
                 resp = billingHandler.setBillingConfig(req);
            }
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        } catch ( Throwable e ) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, BillingConfigResponse.newBuilder().setStatus(err).build());
        }
    }

    private void updateKeysUrls(CLDBProg prog, RpcCallContext c, byte[] request)
            throws Exception {
        try {
            KeysUrlModifyRequest req =  KeysUrlModifyRequest.parseFrom(request);
            KeysUrlModifyResponse.Builder respB = KeysUrlModifyResponse.newBuilder();
            KeysUrlModifyResponse resp = null;
            CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
            if (!isCallerFC(creds)) {
                respB.setStatus(1);
                respB.setErrMsg("Does not have required permission to change urls");
            } else {
                KeysUrlInfo urlInfo = req.getKeysUrlInfo();
                if (urlInfo == null) {
                    throw new Exception("updateExportUrls null value for the Urls.");
                }
                keyService.onNewUrlsConfig(urlInfo, req.getCreds());

                respB.setStatus(0);
                respB.setErrMsg("Success");
            }
            resp = respB.build();
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            LOG.error("update export url failed. " + e);
            Rpc.rejectCall(c);
        }
    }

    private void processKeysStatusProc(CLDBProg prog, RpcCallContext c, byte[] request)
            throws Exception {
        try {
            KeysStatusRequest req = KeysStatusRequest.parseFrom(request);
            CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
            KeysStatusResponse resp = keyService.getKeysStatus(creds);
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            LOG.error("getting keys status failed " + e);
            Rpc.rejectCall(c);
        }
    }
}
