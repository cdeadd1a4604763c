package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;
import com.galvitor.volumemirror.VolumeMirror;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * RPC program for the CLDB's security and volume-mirror calls. Each handler below parses the
 * request bytes into the matching protobuf message and always answers with the response type for
 * that procedure.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    CLDBConfiguration conf;
    private VolumeMirror volumeMirror;
    Security.CredentialsMsg cldbCreds;
    int cldbPort;
    /**
     * Time of the last warning about a mirror-dump call rejected from a non-secured client. The
     * three mirror-dump procedures share it, so together they log at most one such warning per
     * Util.MIN interval.
     */
    long lastInsecureLogMsg = 0;
    /**
     * Stays null unless set elsewhere; while it is null, the ResolveUser error injection hook is
     * skipped.
     */
    private TedServer tedServer = null;
    private static final Logger LOG;
    private PermissionsManager permsManager;
    private SecurityManager securityManager;

    /**
     * Handles only the security procedures listed here. Any other procedure reaching this method
     * shuts the CLDB down. Every failure, including a request that does not parse, becomes a
     * status in a normal reply rather than an exception to the caller.
     */
    private void processSecurityOpRpc(CLDBProto.CLDBProg prog,
                                      RpcCallContext c, byte[] request)
            throws Exception {
        switch (prog) {
            case GetSPDareKeyProc: {
                try{
                    CLDBProto.GetDareKeyRequest req = CLDBProto.GetDareKeyRequest.parseFrom(request);
                    CLDBProto.GetDareKeyResponse resp = processDareKeyGetRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    // dumpException turns the throwable into a status code. The reply keeps the
                    // same response type as the success path, so the client can always parse it.
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.GetDareKeyResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case SecurityGetAclProc: {
                try {
                    CLDBProto.SecurityGetAclRequest getAclReq =
                            CLDBProto.SecurityGetAclRequest.parseFrom(request);
                    CLDBProto.SecurityGetAclResponse getAclResp =
                            securityManager.securityGetAcl(c, getAclReq);

                    // The audit uses the status the handler returned, so refused or failed
                    // requests are audited too. Exceptions caught below skip the audit.
                    auditOperation(c, getAclResp.getStatus());
                    checkModeAndSendReply(c, getAclResp);
                } catch (Throwable e) {
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.SecurityGetAclResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err)
                            .build());
                }
                break;
            }
            case ResolveUserProc: {
                // Test hook: when the error injection event is enabled, reply with the injected status
                if (tedServer != null) {
                    // The event number and the procedure number together pick the injected status.
                    // If no value is set, the call falls through to the real handler.
                    if (tedServer.eventEnabled(1403)) {
                        Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.ResolveUserProc.getNumber());
                        if (ret != null) {
                            Rpc.sendReply(c, CLDBProto.ResolveUserResponse.newBuilder().setStatus(ret).build());
                            // This break leaves the switch, so the request body is never parsed
                            // for an injected reply.
                            break;
                        }
                    }
                }

                try {
                    CLDBProto.ResolveUserRequest req =
                            CLDBProto.ResolveUserRequest.parseFrom(request);
                    CLDBProto.ResolveUserResponse resp = processResolveUserRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.ResolveUserResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case ResolveCredsProc: {
                try {
                    CLDBProto.ResolveCredsRequest req = CLDBProto.ResolveCredsRequest.parseFrom(request);
                    CLDBProto.ResolveCredsResponse resp = processResolveCredsRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.ResolveCredsResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case GetMapRUserTicket: {
                try {
                    CLDBProto.GetMapRUserTicketReq req = CLDBProto.GetMapRUserTicketReq.parseFrom(request);
                    CLDBProto.GetMapRUserTicketResp resp = securityManager.getMapRUserTicket(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.GetMapRUserTicketResp.newBuilder().setStatus(err)
                            .setCreds(cldbCreds)
                            .build());
                }
                break;
            }
            case SecurityModifyAclProc: {
                try {
                    CLDBProto.SecurityModifyAclRequest modifyAclReq =
                            CLDBProto.SecurityModifyAclRequest.parseFrom(request);
                    CLDBProto.SecurityModifyAclResponse modifyAclResp =
                            securityManager.securityModifyAcl(c, modifyAclReq);

                    auditOperation(c, modifyAclResp.getStatus());
                    Rpc.sendReply(c, modifyAclResp);

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SecurityModifyAclResponse.newBuilder()
                            .setCreds(cldbCreds)
                            .setStatus(err)
                            .build());
                }
                break;
            }
            case UserPermissionsQueryProc: {
                try {
                    CLDBProto.PermissionsQueryRequest permQryReq =
                            CLDBProto.PermissionsQueryRequest.parseFrom(request);
                    CLDBProto.PermissionsQueryResponse permQryResp =
                            permsManager.processPermissionsQueryRequest(c, permQryReq);

                    auditOperation(c, permQryResp.getStatus());
                    checkModeAndSendReply(c, permQryResp);

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.PermissionsQueryResponse.newBuilder()
                            .setCreds(cldbCreds)
                            .setStatus(err)
                            .build());
                }
                break;
            }
            case BlacklistAddProc: {
                try {
                    CLDBProto.BlacklistAddRequest req = CLDBProto.BlacklistAddRequest.parseFrom(request);
                    CLDBProto.BlacklistAddResponse resp = processBlacklistAddRequest(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.BlacklistAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case GetServerKeyProc: {
                try {
                    CLDBProto.GetServerKeyRequest req = CLDBProto.GetServerKeyRequest.parseFrom(request);
                    CLDBProto.GetServerKeyResponse resp = GetServerKey(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetServerKeyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            }
            case GetServerTicketProc: {
                try {
                    CLDBProto.GetServerTicketRequest req = CLDBProto.GetServerTicketRequest.parseFrom(request);
                    CLDBProto.GetServerTicketResponse resp = GetServerTicket(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetServerTicketResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case GetClusterTicketProc: {
                try {
                    CLDBProto.GetClusterTicketReq req = CLDBProto.GetClusterTicketReq.parseFrom(request);
                    CLDBProto.GetClusterTicketResp resp = securityManager.getClusterTicket(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetClusterTicketResp.newBuilder().setStatus(err).build());
                }
                break;
            }
            case ResolveKeyCloakUserProc: {
                try {
                    CLDBProto.ResolveKeyCloakUserRequest req = CLDBProto.ResolveKeyCloakUserRequest.parseFrom(request);
                    CLDBProto.ResolveKeyCloakUserResponse resp = processResolveKeyCloakUserRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ResolveKeyCloakUserResponse.newBuilder().setStatus(err)
                            .build());
                }
                break;
            }
            case ResolveGroupProc: {
                try {
                    CLDBProto.ResolveGroupRequest req = CLDBProto.ResolveGroupRequest.parseFrom(request);
                    CLDBProto.ResolveGroupResponse resp = processResolveGroupRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ResolveGroupResponse.newBuilder().setStatus(err)
                            .build());
                }
                break;
            }
            // Routing a procedure here that has no case is treated as a fatal internal error, not
            // a client error.
            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processSecurityOpRpc()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to processSecurityOpRpc()", null);
                break;
        }
    }

    /**
     * Returns -1 only when a mirror-dump call is rejected from a non-secured client. Every other
     * path returns 0, with errors carried in the reply status instead.
     */
    private int processMirrorOpRpc(CLDBProto.CLDBProg prog,
                                  RpcCallContext c, byte[] request) throws Exception {
        switch (prog) {
            case MirrorStartProc: {
                CLDBProto.MirrorStartRequest startReq = null;
                try {
                    startReq = CLDBProto.MirrorStartRequest.parseFrom(request);
                    // The volume id must be filled in before startMirror and getVolumeId use it.
                    startReq = setVolumeIdIfNotSet(startReq);
                    int status = startMirror(c, startReq, c.binding);
                    int volumeId = startReq.getVolumeId();

                    int numContainers = getDestNumOfContainers(volumeId);
                    // The rebuilt request, carrying the container count and priority 1, is what
                    // goes to volumeMirror. The client's original request does not.
                    startReq = CLDBProto.MirrorStartRequest.newBuilder(startReq).setNumofContainers(numContainers)
                            .setPriority(1).build();

                    // The mirror work is started only if the CLDB-side checks in startMirror
                    // passed. A nonzero status is sent back unchanged.
                    if (status == 0) {
                        // The per-node resync limit is reread from the configuration on every
                        // start, so a change applies to the next mirror start.
                        volumeMirror.setNumResyncPerNode(conf.volumeMirrorNumResyncPerNode());
                        status = volumeMirror.startMirror(
                                startReq, cldbCreds, false, cldbPort, c.binding, conf.getDiskFormatAffectingFeatures(true),
                                conf.useVolIdInCidMapCache());
                        // If volumeMirror fails to start, the state set by startMirror is rolled
                        // back. The client then gets volumeMirror's status.
                        if (status != 0) {
                            resetStartMirrorState(startReq.getVolumeId(), status);
                        }
                    }

                    CLDBProto.MirrorStartResponse resp =
                            CLDBProto.MirrorStartResponse.newBuilder().setCreds(cldbCreds).setStatus(status)
                                    .build();
                    auditMirrorOperation(c, status);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorStartResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }
                break;
            }
            case MirrorValidateStartProc: {
                CLDBProto.MirrorValidateStartRequest validateStartReq = null;
                try {
                    validateStartReq = CLDBProto.MirrorValidateStartRequest.parseFrom(request);
                    validateStartReq = setVolumeIdIfNotSet(validateStartReq);
                    int status = validateStartMirror(c, validateStartReq);
                    CLDBProto.MirrorValidateStartResponse resp =
                            CLDBProto.MirrorValidateStartResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(status).build();
                    auditMirrorOperation(c, status);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorValidateStartResponse.newBuilder()
                            .setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                break;
            }
            case MirrorStopProc: {
                boolean isValidStopRequest = false;
                CLDBProto.MirrorStopRequest stopReq = null;
                try {
                    stopReq = CLDBProto.MirrorStopRequest.parseFrom(request);
                    stopReq = setVolumeIdIfNotSet(stopReq);

                    CLDBProto.MirrorStopResponse resp = stopMirror(c, stopReq);
                    int volumeId = stopReq.getVolumeId();
                    // Only a zero status from stopMirror counts as valid. Otherwise the container
                    // count stays 0 and volumeMirror is not told to stop.
                    isValidStopRequest = (resp.getStatus() == 0);
                    int numContainers = 0;

                    if (isValidStopRequest == true) {
                        numContainers = getDestNumOfContainers(volumeId);
                    }

                    stopReq = CLDBProto.MirrorStopRequest.newBuilder(stopReq).setNumofContainers(numContainers).setPriority(1).build();

                    // The client is answered before volumeMirror.stopMirror runs, so the reply
                    // does not wait for the mirror to stop.
                    auditMirrorOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);

                    if (isValidStopRequest == true) {
                        volumeMirror.stopMirror(stopReq, cldbCreds, false, cldbPort, conf.getDiskFormatAffectingFeatures(true));
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorStopResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            }
            case MirrorDumpInitResyncProc: {
                try {
                    // Mirror-dump calls need a connection that allows impersonation. Other
                    // connections are rejected without a reply body and without parsing the
                    // request.
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            // A nonzero result means enough time has passed since the last
                            // warning; it becomes the new timestamp. For example, three rejections
                            // within one Util.MIN interval give a single warning.
                            final long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        // The method returns here, not through break, so the caller sees -1 for a
                        // rejected call.
                        return -1;
                    }

                    CLDBProto.MirrorDumpInitResyncRequest mReq = CLDBProto.MirrorDumpInitResyncRequest.parseFrom(request);
                    mReq = setVolumeIdIfNotSet(mReq);

                    // The audit record names the destination credentials when the request carries
                    // them. It is filled in before the resync starts, so auditMirrorOperation can
                    // record it with the resulting status.
                    Security.CredentialsMsg creds = getUserCreds(c, mReq.hasDestCreds() ? mReq.getDestCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(creds);
                    auditRecord.setOp(AuditRecord.Op.volumeMirrorRestoreInit);
                    auditRecord.setResource(mReq.getVolumeName());

                    // A nonzero status from InitResyncReq is sent back as is. It is audited but
                    // not thrown.
                    int status = volumeMirror.InitResyncReq(mReq);
                    auditMirrorOperation(c, status);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpInitResyncResponse.newBuilder().setStatus(status).build());
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpInitResyncResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case MirrorDumpGetMirrorId: {
                try {
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            final long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }

                    CLDBProto.MirrorDumpGetMirrorIdRequest mReq = CLDBProto.MirrorDumpGetMirrorIdRequest.parseFrom(request);
                    // This procedure sends no audit entry, unlike the other mirror-dump calls.
                    mReq = setVolumeIdIfNotSet(mReq);
                    CLDBProto.MirrorDumpGetMirrorIdResponse resp = volumeMirror.GetMirrorId(mReq);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpGetMirrorIdResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case MirrorDumpRestoreUpdateProc: {
                try {
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            final long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                    CLDBProto.MirrorDumpRestoreUpdateRequest mReq = CLDBProto.MirrorDumpRestoreUpdateRequest.parseFrom(request);
                    mReq = setVolumeIdIfNotSet(mReq);

                    // As with init-resync, the audit record is prepared first so the update is
                    // logged under the destination credentials when they are given.
                    Security.CredentialsMsg creds = getUserCreds(c, mReq.hasDestCreds() ? mReq.getDestCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(creds);
                    auditRecord.setOp(AuditRecord.Op.volumeMirrorRestoreUpdate);
                    auditRecord.setResource(mReq.getVolumeName());

                    int status = volumeMirror.RestoreUpdateProc(mReq, c.binding);
                    auditMirrorOperation(c, status);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpRestoreUpdateResponse.newBuilder().setStatus(status)
                            .build());
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpRestoreUpdateResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case MirrorDumpPermCheckProc: {
                try {
                    // Unlike the other mirror-dump procedures, this one has no impersonation check
                    // here.
                    CLDBProto.MirrorDumpPermCheckRequest mReq = CLDBProto.MirrorDumpPermCheckRequest.parseFrom(request);
                    CLDBProto.MirrorDumpPermCheckResponse resp = mirrorDumpPermCheck(c, mReq);
                    auditMirrorOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpPermCheckResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            }
            case MirrorAddNewContainerList: {
                try {
                    CLDBProto.MirrorAddNewContainerListRequest mReq = CLDBProto.MirrorAddNewContainerListRequest.parseFrom(request);
                    // The container list calls are neither audited nor given a volume id here; the
                    // request is passed on as parsed.
                    int status = mirrorAddNewContainerList(c, mReq);
                    Rpc.sendReply(c, CLDBProto.MirrorAddNewContainerListResponse.newBuilder().setStatus(status).setCreds(cldbCreds).build());
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorAddNewContainerListResponse.newBuilder().setStatus(err).setCreds(cldbCreds).build());
                }
                break;
            }
            case MirrorGetNewContainerList: {
                try {
                    CLDBProto.MirrorGetNewContainerListRequest mReq = CLDBProto.MirrorGetNewContainerListRequest.parseFrom(request);
                    CLDBProto.MirrorGetNewContainerListResponse resp = mirrorGetNewContainerList(c, mReq);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorGetNewContainerListResponse.newBuilder().setStatus(err).setCreds(cldbCreds).build());
                }
                break;
            }
            case MirrorStatusProc: {
                try {
                    CLDBProto.VolumeMirrorStatusRequest req = CLDBProto.VolumeMirrorStatusRequest.parseFrom(request);
                    CLDBProto.VolumeMirrorStatusResponse resp = volumeMirrorStatus(c, req);
                    auditMirrorOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeMirrorStatusResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            // As in processSecurityOpRpc, a procedure with no case shuts the CLDB down.
            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processMirrorOpRpc()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to processMirrorOpRpc()", null);
                break;
        }
        // Handled calls, whether they succeed or fail, end here with 0. The outcome travels in the
        // reply status.
        return 0;
    }

}
