package com.galvitor.fs.cldb;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.proto.Security;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * RPC entry point of the CLDB. File server and tier procedures are dispatched to the handlers held
 * in the fields below, and handler failures are turned into status replies.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    /**
     * Attached to the error replies built in the catch blocks, so failed calls still carry the
     * CLDB credentials.
     */
    Security.CredentialsMsg cldbCreds;

    // Time an insecure RPC was last logged, used to reduce log spam
    long lastInsecureLogMsg = 0l;

    private static final Logger LOG;

    /**
     * Serves all tier create, modify, lookup, list and remove calls.
     */
    private TierManager tierManager;

    private ErrorNotificationHandler errorNotificationHandler;

    private FileServerHandler fileServerHandler;

    private CldbClientHandler cldbClientHandler;

    private TierGatewayHandler tierGatewayHandler;

    private S3ServerHandler s3ServerHandler;

    /**
     * Used only to refill a file server's storage pools.
     */
    private StoragePoolManager spManager;

    /**
     * Handles every file server procedure routed here. Each case parses the request, calls one
     * handler and sends exactly one reply, or rejects the call with no reply. The returned int
     * tells only a rejected call (-1) from a handled one (0).
     */
    private int processFileServerRequest(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        CLDBProto.FileServerRegisterRequest freq;
        CLDBProto.FileServerRegisterResponse fresp;

        CLDBProto.FileServerHeartbeatRequest hbreq;
        CLDBProto.FileServerHeartbeatResponse cmd;

        CLDBProto.FileServerUpdateEpochRequest fuereq;
        CLDBProto.FileServerUpdateEpochResponse fueresp;

        CLDBProto.FileServerContainerOnFileServerFailRequest fscfreq;
        CLDBProto.FileServerContainerOnFileServerFailResponse fscfresp;

        CLDBProto.FileServerUnRegisterRequest fureq;
        CLDBProto.FileServerUnRegisterResponse furesp;

        CLDBProto.FileServerLookupRequest fsLookReq;
        CLDBProto.FileServerLookupResponse fsLookResp;

        int err;

        // Any procedure not listed falls to the default case and shuts the CLDB down.
        switch (prog) {
            case FileServerRegisterProc:
                try {
                    freq = CLDBProto.FileServerRegisterRequest.parseFrom(request);
                    // Callers without impersonation may register only as NFS clients. That needs
                    // the NFS server flag, posix client info or registerAsClient, and a derived
                    // type of NFS. Since && binds tighter than ||, the reject test is: not NFS
                    // server, or (no posix info and not registerAsClient), or type not NFS. The
                    // request is parsed first because the test reads its fields.
                    if (!c.allowsImpersonation && (!freq.getNfsServer() || (!freq.hasPosixClientInfo()) && !freq.getRegisterAsClient()
                            || getServerType(freq) != CLDBProto.ServerType.NFS)) {
                        if (LOG.isWarnEnabled()) {
                            // Rejections are rate limited in the log. A non-zero result becomes
                            // the new reference time, so a burst of rejected calls logs about one
                            // warning per Util.MIN interval.
                            long tmp = com.galvitor.baseutils.utils.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.baseutils.utils.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        // A rejected call gets no protobuf reply. The -1 return is the only result
                        // that differs from a handled call, which returns 0.
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    fresp = registerFileServer(c, freq);
                    Rpc.sendReply(c, fresp);
                } catch (Throwable e) {
                    // Every Throwable, including a parse failure, becomes a status reply carrying
                    // cldbCreds. The caller always gets an answer of the expected response type.
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerRegisterResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerHeartbeatProc:
            case FileServerPriorityHBProc:
                try {
                    hbreq = CLDBProto.FileServerHeartbeatRequest.parseFrom(request);
                    // Without impersonation, only NFS client heartbeats get through: the NFS
                    // server flag and the client heartbeat flag must both be set and the derived
                    // type must be NFS. Any other heartbeat is rejected before any handler state
                    // is touched.
                    if (!c.allowsImpersonation && (!hbreq.getNfsServer() || !hbreq.getNfsClientHeartbeat()
                            || getServerType(hbreq) != CLDBProto.ServerType.NFS)) {
                        if (LOG.isWarnEnabled()) {
                            long tmp = com.galvitor.baseutils.utils.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.baseutils.utils.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    cmd = processHeartbeat(c, hbreq);
                    Rpc.sendReply(c, cmd);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerHeartbeatResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerUpdateEpochProc:
                try {
                    // No field of this request affects the check, so it is rejected before
                    // parsing. A malformed body from such a caller is therefore never parsed.
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            long tmp = com.galvitor.baseutils.utils.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.baseutils.utils.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    fuereq = CLDBProto.FileServerUpdateEpochRequest.parseFrom(request);
                    fueresp = fileServerUpdateEpoch(fuereq);
                    Rpc.sendReply(c, fueresp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerContainerOnFileServerFailProc:
                try {
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            long tmp = com.galvitor.baseutils.utils.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.baseutils.utils.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    fscfreq = CLDBProto.FileServerContainerOnFileServerFailRequest.parseFrom(request);
                    fscfresp = errorNotificationHandler.processWriteFailureReportFromFs(fscfreq);
                    Rpc.sendReply(c, fscfresp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerUnRegisterProc:
                try {
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            long tmp = com.galvitor.baseutils.utils.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.baseutils.utils.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    fureq = CLDBProto.FileServerUnRegisterRequest.parseFrom(request);
                    furesp = null;
                    // Only an explicit true tierGateway flag routes to the gateway handler. A
                    // missing or false flag goes to the file server handler whatever the server
                    // type is.
                    if (fureq.hasTierGateway() && fureq.getTierGateway()) {
                        furesp = tierGatewayHandler.unregisterGateway(c, fureq);
                    } else {
                        furesp = fileServerHandler.unRegisterFileServer(c, fureq);
                    }
                    Rpc.sendReply(c, furesp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerUnRegisterResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerRemoveProc:
                try {
                    CLDBProto.FileServerRemoveRequest fsrReq = CLDBProto.FileServerRemoveRequest.parseFrom(request);
                    CLDBProto.FileServerRemoveResponse fsrResp = fileServerHandler.removeFileServer(c, fsrReq);
                    // Only a handler that returns is audited, and the entry records the handler's
                    // own status. A call that throws gets an error reply but no audit entry.
                    auditOperation(c, fsrResp.getStatus());
                    Rpc.sendReply(c, fsrResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerRemoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerListProc:
                try {
                    CLDBProto.FileServerListRequest fsListReq = CLDBProto.FileServerListRequest.parseFrom(request);
                    CLDBProto.FileServerListResponse fsListResp = getFileServersInfo(c, fsListReq);
                    auditOperation(c, fsListResp.getStatus());
                    Rpc.sendReply(c, fsListResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerListResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerLookupProc:
                try {
                    fsLookReq = CLDBProto.FileServerLookupRequest.parseFrom(request);
                    fsLookResp = fileServerLookup(c, fsLookReq);
                    auditOperation(c, fsLookResp.getStatus());
                    Rpc.sendReply(c, fsLookResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerMoveProc:
                try {
                    CLDBProto.FileServerMoveRequest fsrmReq = CLDBProto.FileServerMoveRequest.parseFrom(request);
                    CLDBProto.FileServerMoveResponse fsrmResp = fileServerHandler.moveFileServer(c, fsrmReq);
                    auditOperation(c, fsrmResp.getStatus());
                    Rpc.sendReply(c, fsrmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerMoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerRefillProc:
                try {
                    CLDBProto.FileServerRefillRequest req = CLDBProto.FileServerRefillRequest.parseFrom(request);
                    // The storage pool manager's response goes back unchanged and is not audited.
                    Rpc.sendReply(c, spManager.refillFileServerSps(req.getFsId()));
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerRefillResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerModifyProc:
                try {
                    CLDBProto.FileServerModifyRequest fsModifyReq = CLDBProto.FileServerModifyRequest.parseFrom(request);
                    CLDBProto.FileServerModifyResponse fsModifyResp = fileServerHandler.fileServerModify(c, fsModifyReq);
                    auditOperation(c, fsModifyResp.getStatus());
                    Rpc.sendReply(c, fsModifyResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerModifyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerAllowIntoClusterProc:
                try {
                    CLDBProto.FileServerAllowIntoClusterRequest req = CLDBProto.FileServerAllowIntoClusterRequest.parseFrom(request);
                    CLDBProto.FileServerAllowIntoClusterResponse resp = fileServerAllowIntoCluster(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerMoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerMarkMaintenanceProc:
                try {
                    CLDBProto.FileServerMarkMaintenanceRequest fsmmReq = CLDBProto.FileServerMarkMaintenanceRequest.parseFrom(request);
                    CLDBProto.FileServerMarkMaintenanceResponse fsmmResp = fileServerMarkMaintenance(c, fsmmReq);
                    auditOperation(c, fsmmResp.getStatus());
                    Rpc.sendReply(c, fsmmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerMarkMaintenanceResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerFailoverProc:
                try {
                    CLDBProto.FileServerFailoverRequest fsfReq = CLDBProto.FileServerFailoverRequest.parseFrom(request);
                    CLDBProto.FileServerFailoverResponse fsfResp = fileServerFailover(c, fsfReq);
                    auditOperation(c, fsfResp.getStatus());
                    Rpc.sendReply(c, fsfResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerFailoverResponse.newBuilder().setStatus(err).build());
                }
                break;
            default:
                /* Should Never Come here */
                if (LOG.isFatalEnabled())
                    LOG.fatal("Unhandled RPC in the call to processFileServerRequest()");

                // Shut down the CLDB
                getCLDB().shutdown("Unhandled RPC in the call to processFileServerRequest()", null);
                break;
        }

        // A call whose handler failed also returns 0, because an error reply has already been
        // sent.
        return (0);
    }

    /**
     * The reported server type picks the handler. A type with no case here gets status 22 and no
     * creds, not an exception.
     */
    CLDBProto.FileServerHeartbeatResponse processHeartbeat(RpcCallContext c, CLDBProto.FileServerHeartbeatRequest hbreq) throws Exception {
        CLDBProto.ServerType serverType = getServerType(hbreq);
        switch (serverType) {
            case MFS:
                return fileServerHandler.processHeartbeat(hbreq);
            case NFS:
                return cldbClientHandler.processClientHeartbeat(hbreq);
            case MAST_GATEWAY:
                return tierGatewayHandler.processHeartbeat(c, hbreq);
            case S3_SERVER:
                return s3ServerHandler.processHeartbeat(hbreq);
        }
        // Reached only when the server type matches none of the cases above.
        return CLDBProto.FileServerHeartbeatResponse.newBuilder().setStatus(22).build();
    }

    /**
     * Registration uses the same server type dispatch as heartbeats. The type that registered a
     * node should match the type its heartbeats report, or they reach different handlers.
     */
    CLDBProto.FileServerRegisterResponse registerFileServer(RpcCallContext c, CLDBProto.FileServerRegisterRequest freq) throws Exception {
        CLDBProto.ServerType serverType = getServerType(freq);
        switch (serverType) {
            case MFS:
                return fileServerHandler.registerFileServer(c, freq);
            case NFS:
                return cldbClientHandler.registerClient(c, freq);
            case MAST_GATEWAY:
                return tierGatewayHandler.registerGateway(c, freq);
            case S3_SERVER:
                return s3ServerHandler.registerS3Server(c, freq);
        }
        // Reached only when the server type matches none of the cases above.
        return CLDBProto.FileServerRegisterResponse.newBuilder().setStatus(22).build();
    }

    /**
     * The order of checks matters. An explicit serverType always wins. Without it, a tier gateway
     * flag takes priority over the NFS client heartbeat flag. A request with neither defaults to
     * MFS.
     */
    private CLDBProto.ServerType getServerType(CLDBProto.FileServerHeartbeatRequest req) {

        if (req.hasServerType())
            return req.getServerType();

        //Support for legacy FS
        if (req.hasTierGateway() && req.getTierGateway())
            return CLDBProto.ServerType.MAST_GATEWAY;

        if (req.hasNfsClientHeartbeat() && req.getNfsClientHeartbeat()){
             return CLDBProto.ServerType.NFS;
        }

        return CLDBProto.ServerType.MFS;
    }

    /**
     * Mirrors the heartbeat variant, but posix client info or registerAsClient marks an NFS
     * client. Without serverType, a tierGateway request is a gateway even if it also carries posix
     * client info.
     */
    private CLDBProto.ServerType getServerType(CLDBProto.FileServerRegisterRequest req) {

        if (req.hasServerType())
            return req.getServerType();

        //Support for legacy FS
        if (req.hasTierGateway() && req.getTierGateway())
            return CLDBProto.ServerType.MAST_GATEWAY;

        // getRegisterAsClient is read without a has check, so an unset field takes its default
        // value here.
        if (req.hasPosixClientInfo() || req.getRegisterAsClient())
            return CLDBProto.ServerType.NFS;

        return CLDBProto.ServerType.MFS;
    }

    /**
     * Dispatches tier RPCs and the gateway balancer status query. Unlike the file server path, no
     * impersonation check is made and nothing is returned. Each case audits the handler's status
     * and sends exactly one reply.
     */
    private void processTierOpRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        CLDBProto.TierCreateRequest tcReq;
        CLDBProto.TierCreateResponse tcResp;

        CLDBProto.TierModifyRequest tmReq;
        CLDBProto.TierModifyResponse tmResp;

        CLDBProto.TierLookupRequest tlReq;
        CLDBProto.TierLookupResponse tlResp;

        CLDBProto.TierListRequest tlqReq;
        CLDBProto.TierListResponse tlqResp;

        CLDBProto.TierRemoveRequest trReq;
        CLDBProto.TierRemoveResponse trResp;

        int err;

        switch (prog) {
            case TierCreateProc:
                try {
                    tcReq = CLDBProto.TierCreateRequest.parseFrom(request);
                    tcResp = tierManager.tierCreate(c, tcReq);
                    // The audit runs only after tierCreate returns, so a create that throws is not
                    // audited.
                    auditOperation(c, tcResp.getStatus());
                    Rpc.sendReply(c, tcResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierCreateResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierModifyProc:
                try {
                    tmReq = CLDBProto.TierModifyRequest.parseFrom(request);
                    tmResp = tierManager.tierModify(c, tmReq);
                    auditOperation(c, tmResp.getStatus());
                    Rpc.sendReply(c, tmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierModifyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierLookupProc:
                try {
                    tlReq = CLDBProto.TierLookupRequest.parseFrom(request);
                    tlResp = tierManager.tierLookup(c, tlReq);
                    auditOperation(c, tlResp.getStatus());
                    Rpc.sendReply(c, tlResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierListProc:
                try {
                    tlqReq = CLDBProto.TierListRequest.parseFrom(request);
                    tlqResp = tierManager.getTierList(c, tlqReq);
                    auditOperation(c, tlqResp.getStatus());
                    Rpc.sendReply(c, tlqResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierListResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierGatewayBalancerInfoProc:
                try {
                    CLDBProto.MastGatewayBalancerStatusRequest req = CLDBProto.MastGatewayBalancerStatusRequest.parseFrom(request);
                    CLDBProto.MastGatewayBalancerStatusResponse resp = tierGatewayHandler.getGwBalanceInfo(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    // This error reply carries only the status, without cldbCreds.
                    Rpc.sendReply(c, CLDBProto.MastGatewayBalancerStatusResponse.newBuilder().setStatus(err).build());
                }
                break;

            case TierRemoveProc:
                try {
                    trReq = CLDBProto.TierRemoveRequest.parseFrom(request);
                    trResp = tierManager.tierRemove(c, trReq);
                    auditOperation(c, trResp.getStatus());
                    Rpc.sendReply(c, trResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierRemoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            // Reaching this branch means a procedure was routed here that this switch has no case
            // for, and the CLDB is shut down rather than left without a reply path.
            default:
                /* Should Never Come here */
                if (LOG.isFatalEnabled())
                    LOG.fatal("Unhandled RPC in the call to processTierOpRpc()");

                // Shut down the CLDB
                getCLDB().shutdown("Unhandled RPC in the call to processTierOpRpc()", null);
                break;
        }

    }

}
