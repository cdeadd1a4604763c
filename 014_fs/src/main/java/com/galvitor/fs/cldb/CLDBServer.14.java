package com.galvitor.fs.cldb;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import java.util.List;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    private static final Logger LOG;

    SsoConfiguration ssoConf;
    CLDBConfiguration conf;
    private PermissionsManager permsManager;
    private Installer installer;
    private KeyService keyService;
    private S3ServerHandler s3ServerHandler;
    private OtelEndPointManager otelEPMgr;

    private void processSsoConf(CLDBProto.CLDBProg prog,
                                RpcCallContext c, byte[] request) throws Exception {
        switch(prog) {
            case SsoSetConfigProc: {
                try {
                    CLDBProto.SsoSetConfigRequest req =
                            CLDBProto.SsoSetConfigRequest.parseFrom(request);
                    CLDBProto.ClusterGroupConf selfCgConf = CLDBRpcCommonUtils.getInstance()
                            .getClusterGroupConf(conf.getClusterName());
                    if (selfCgConf == null) {
                        Rpc.sendReply(c, CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(11)
                                .setErrMsg("Cluster Group not yet initialized, Try again").build());
                        return;
                    }
                    // SSO configuration may only be changed on the primary cluster of the group
                    if (!selfCgConf.getIsClusterGroupPrimary()) {
                        Rpc.sendReply(c, CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(1)
                                .setErrMsg("Allowed only on the primary cluster of the cluster group").build());
                        return;
                    }
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterChangeSsoConf, req.getCreds())) {
                        CLDBProto.SsoSetConfigResponse resp =
                                ssoConf.addSsoConfEntry(req.hasSsoParams() ? req.getSsoParams() : null);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(1)
                                .setErrMsg("User doesn't have enough priviliges to run this command").build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case SsoGetConfigProc: {
                try {
                    CLDBProto.SsoGetConfigRequest req =
                            CLDBProto.SsoGetConfigRequest.parseFrom(request);
                    CLDBProto.SsoGetConfigResponse resp =
                            ssoConf.getSsoConfEntry(req.hasCreds() ? req.getCreds() : null);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SsoGetConfigResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case SsoResetConfigProc: {
                try {
                    CLDBProto.SsoResetConfigRequest req =
                            CLDBProto.SsoResetConfigRequest.parseFrom(request);
                    CLDBProto.ClusterGroupConf selfCgConf = CLDBRpcCommonUtils.getInstance()
                            .getClusterGroupConf(conf.getClusterName());
                    if (selfCgConf == null) {
                        Rpc.sendReply(c, CLDBProto.SsoResetConfigResponse.newBuilder().setStatus(11)
                                .setErrMsg("Cluster Group not yet initialized, Try again").build());
                        return;
                    }
                    if (!selfCgConf.getIsClusterGroupPrimary()) {
                        Rpc.sendReply(c, CLDBProto.SsoResetConfigResponse.newBuilder().setStatus(1)
                                .setErrMsg("Allowed only on the primary cluster of the cluster group").build());
                        return;
                    }
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterChangeSsoConf, req.getCreds())) {
                        CLDBProto.SsoResetConfigResponse resp = ssoConf.resetSsoConfEntry();
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.SsoResetConfigResponse.newBuilder().setStatus(1)
                                .setErrMsg("User doesn't have enough priviliges to run this command").build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SsoGetConfigResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            default:
                break;
        }
    }

    private void processInstallerCommands(CLDBProto.CLDBProg prog,
                                          RpcCallContext c, byte[] request) throws Exception {
        switch(prog) {
            case InstallerStateAddProc: {
                try {
                    CLDBProto.InstallerStateAddRequest req =
                            CLDBProto.InstallerStateAddRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerStateAdd);
                    auditRecord.setResource(req.getRecord().getClusterName());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerStateAdd, req.getCreds())) {
                        CLDBProto.InstallerStateAddResponse resp = installer.addInstallerState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerStateUpdateProc: {
                try {
                    CLDBProto.InstallerStateUpdateRequest req =
                            CLDBProto.InstallerStateUpdateRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerStateUpdate);
                    auditRecord.setResource(req.getRecord().getClusterName());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerStateUpdate, req.getCreds())) {
                        CLDBProto.InstallerStateUpdateResponse resp = installer.updateInstallerState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateUpdateResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateUpdateResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerStateRemoveProc: {
                try {
                    CLDBProto.InstallerStateRemoveRequest req =
                            CLDBProto.InstallerStateRemoveRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerStateRemove);
                    auditRecord.setResource(req.getClustername());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerStateRemove, req.getCreds())) {
                        CLDBProto.InstallerStateRemoveResponse resp = installer.removeInstallerState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateRemoveResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateRemoveResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerStateGetProc: {
                try {
                    CLDBProto.InstallerStateGetRequest req =
                            CLDBProto.InstallerStateGetRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerStateGet);
                    auditRecord.setResource(req.getClustername());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerStateGet, req.getCreds())) {
                        CLDBProto.InstallerStateGetResponse resp = installer.getInstallerState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateGetResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateGetResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InfraStateAddProc: {
                try {
                    CLDBProto.InfraStateAddRequest req =
                            CLDBProto.InfraStateAddRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.infraStateAdd);
                    auditRecord.setResource(req.getRecord().getClusterName());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInfraStateAdd, req.getCreds())) {
                        CLDBProto.InfraStateAddResponse resp = installer.addInfraState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InfraStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InfraStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InfraStateUpdateProc: {
                try {
                    CLDBProto.InfraStateUpdateRequest req =
                            CLDBProto.InfraStateUpdateRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.infraStateUpdate);
                    auditRecord.setResource(req.getRecord().getClusterName());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInfraStateUpdate, req.getCreds())) {
                        CLDBProto.InfraStateUpdateResponse resp = installer.updateInfraState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InfraStateUpdateResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InfraStateUpdateResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InfraStateRemoveProc: {
                try {
                    CLDBProto.InfraStateRemoveRequest req =
                            CLDBProto.InfraStateRemoveRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.infraStateRemove);
                    auditRecord.setResource(req.getClustername());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInfraStateRemove, req.getCreds())) {
                        CLDBProto.InfraStateRemoveResponse resp = installer.removeInfraState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InfraStateRemoveResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InfraStateRemoveResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InfraStateGetProc: {
                try {
                    CLDBProto.InfraStateGetRequest req =
                            CLDBProto.InfraStateGetRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.infraStateGet);
                    auditRecord.setResource(req.getClustername());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInfraStateGet, req.getCreds())) {
                        CLDBProto.InfraStateGetResponse resp = installer.getInfraState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InfraStateGetResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InfraStateGetResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerTableUpdateProc:
                try {
                    CLDBProto.InstallerTableUpdateRequest req =
                            CLDBProto.InstallerTableUpdateRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerTableUpdate);
                    auditRecord.setResource
                            (req.getRecord().getClusterName() + "-" + req.getColumn().toString());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerTableUpdate, req.getCreds())) {
                        CLDBProto.InstallerTableUpdateResponse resp = installer.updateInstallerTableRecord(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            case InstallerTableGetProc: {
                try {
                    CLDBProto.InstallerTableGetRequest req =
                            CLDBProto.InstallerTableGetRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerTableGet);
                    auditRecord.setResource
                            (req.getClustername() + "-" + req.getColumn().toString());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerTableGet, req.getCreds())) {
                        CLDBProto.InstallerTableGetResponse resp = installer.getInstallerTableRecord(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerTableRemoveProc: {
                try {
                    CLDBProto.InstallerTableRemoveRequest req =
                            CLDBProto.InstallerTableRemoveRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerTableRemove);
                    auditRecord.setResource
                            (req.getClustername() + "-" + req.getColumn().toString());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerTableRemove, req.getCreds())) {
                        CLDBProto.InstallerTableRemoveResponse resp = installer.removeInstallerTableRecord(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
        }
    }

    private void processClusterUsageExportMode(CLDBProto.CLDBProg prog,
                                               RpcCallContext c, byte[] request) throws Exception {

        try {
            LOG.debug("cldb received mode change from UR");
            CLDBProto.ClusterUsageExportModeRequest req =
                CLDBProto.ClusterUsageExportModeRequest.parseFrom(request);
            CLDBProto.ClusterUsageExportModeResponse resp =  keyService.setConfigClusterMode(req.getMode());
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            LOG.error("update cluster usage mode failed. " + e);
            Rpc.rejectCall(c);
        }
    }

    private void handleBillingProcs(CLDBProto.CLDBProg prog,
                                    RpcCallContext c, byte[] request) throws Exception {
        int status = 38;
        String msg = "please update maprcli to the compatible version.";
        switch(prog) {
            case UsageBillingProc: {
                CLDBProto.UsageBillingResponse resp = CLDBProto.UsageBillingResponse.newBuilder()
                        .setStatus(status)
                        .setErrMsg(msg).build();
                Rpc.sendReply(c, resp);
                break;
            }
            case UsageExportUrlModifyProc:
                CLDBProto.UsageExportUrlModifyResponse resp = CLDBProto.UsageExportUrlModifyResponse.newBuilder().setStatus(
                        status).setErrMsg(
                        msg).build();
                Rpc.sendReply(c, resp);
                break;
            case ClusterUsageExportModeProc:
                processClusterUsageExportMode(prog, c, request);
                break;
            case RegisterKeyProc:
                CLDBProto.RegisterKeyResponse resp_RegisterKey = CLDBProto.RegisterKeyResponse.newBuilder()
                        .setStatus(status).setError(msg).build();
                Rpc.sendReply(c, resp_RegisterKey);
                break;
            case UsageStatusProc:
                CLDBProto.UsageStatusResponse usageResp = CLDBProto.UsageStatusResponse.newBuilder()
                        .setStatus(status).build();
                Rpc.sendReply(c, usageResp);
                break;
            case UsageConfigUpdateProc:
                CLDBProto.UsageEmailConfigResponse respEmailConfig = CLDBProto.UsageEmailConfigResponse.newBuilder()
                        .setStatus(status)
                        .build();
                Rpc.sendReply(c, respEmailConfig);
                break;
        }
    }

    private void processS3KeyStateChange(CLDBProto.CLDBProg prog, RpcCallContext c,
                byte[] request) throws Exception {
        CLDBProto.HbMossKeyStatusChangeResp.Builder resp = CLDBProto.HbMossKeyStatusChangeResp.newBuilder();
        try {
            CLDBProto.HbMossKeyStatusChangeReq req = CLDBProto.HbMossKeyStatusChangeReq.parseFrom(request);
            List<String> keyList = req.getKeyList();
            LOG.info("s3 key status changed, keys:" + keyList + " notifing moss servers");
            s3ServerHandler.processS3KeyStateChange(keyList);
            Rpc.sendReply(c, resp.setStatus(0).build());
        } catch (Throwable e) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, CLDBProto.HbMossKeyStatusChangeResp.newBuilder().setStatus(err).build());
        }
    }

    private void handleOtelEndPointProcs(CLDBProto.CLDBProg prog,
                                RpcCallContext c, byte[] request) throws Exception {
        int status = 38;
        String msg = "version mismatch between cldb and maprcli";
        CLDBProto.OtelEndPointAddResponse resp;
        CLDBProto.OtelEndPointUpdateResponse rspUpdate;
        CLDBProto.OtelEndPointInfoResponse rspInfo;
        CLDBProto.OtelEndPointListResponse rspList;
        CLDBProto.OtelEndPointRemoveResponse rspRemove;

        switch(prog) {
            case  OtelEndPointAddProc :
                CLDBProto.OtelEndPointAddRequest req_add = CLDBProto.OtelEndPointAddRequest.parseFrom(request);
                resp = otelEPMgr.addEndPoint(c, req_add);
                Rpc.sendReply(c, resp);
                break;
            case OtelEndPointUpdateProc:
                CLDBProto.OtelEndPointUpdateRequest req_update = CLDBProto.OtelEndPointUpdateRequest.parseFrom(request);
                rspUpdate = otelEPMgr.updateEndPoint(c, req_update);
                Rpc.sendReply(c, rspUpdate);
                break;
            case  OtelEndPointListProc:
                CLDBProto.OtelEndPointListRequest req_list = CLDBProto.OtelEndPointListRequest.parseFrom(request);
                rspList = otelEPMgr.listEndPoints(c, req_list);
                Rpc.sendReply(c, rspList);
                break;
            case  OtelEndPointInfoProc:
                CLDBProto.OtelEndPointInfoRequest req_info = CLDBProto.OtelEndPointInfoRequest.parseFrom(request);
                rspInfo = otelEPMgr.infoEndPoint(c, req_info);
                Rpc.sendReply(c, rspInfo);
                break;
            case  OtelEndPointRemoveProc:
                CLDBProto.OtelEndPointRemoveRequest req_remove = CLDBProto.OtelEndPointRemoveRequest.parseFrom(request);
                rspRemove = otelEPMgr.removeEndPoint(c, req_remove);
                Rpc.sendReply(c, rspRemove);
                break;
        }
    }



}
