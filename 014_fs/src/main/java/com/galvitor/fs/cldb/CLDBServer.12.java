package com.galvitor.fs.cldb;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * RPC program for the CLDB. It also serves as a ZooKeeper watcher, a health check and a
 * thread-pool finder. The handlers below each parse one request type and send exactly one reply or
 * rejection per call.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

    /**
     * Time of the last "non-secured client" warning. It is shared by every throttled warning in
     * this class, and 0 lets the first one print right away.
     */
    long lastInsecureLogMsg = 0;

    /**
     * Wraps the current diagnostic state of the CLDB into a DumpInfoResponse.
     */
    private static CLDBProto.DumpInfoResponse getQueryCldbStateResponse() {
        CLDBProto.CldbStateInfo stateInfo = CldbDiagnostics.getInstance().getCldbStateInfo();
        CLDBProto.DumpInfoResponse response = CLDBProto.DumpInfoResponse.newBuilder().setStateInfo(stateInfo).build();
        return response;
    }

    /**
     * Builds an error reply carrying the given status for the call's procedure. If no reply type
     * exists, the stack is dumped, the call is logged, and null is returned.
     */
    private MessageLite generateReply(RpcCallContext c, int status) {
        MessageLite result = getReply(CLDBProto.CLDBProg.valueOf(c.procedureId), status);
        if (result == null) {
            LOG.error("Procedure ID " + CLDBProto.CLDBProg.valueOf(c.procedureId) + " c.procedureID "
                    + c.procedureId + " status " + status);
            Thread.dumpStack();
            if (LOG.isWarnEnabled())
                LOG.warn(displayRPCInfo(c) + " Procedure ID not found");
        }
        return result;
    }

    /**
     * This function checks whether we are in the middle of promoting ourself to master.
     * If so, the caller gets an error reply asking it to retry the call instead of
     * the given reply.
     * @param c Contains information about the call.
     * @param reply if we are not in the middle of promoting ourself to master, we'll send this reply.
     * @throws Exception in case of errors.
     */
    void checkModeAndSendReply(RpcCallContext c, MessageLite reply) throws Exception {
        // The thread-local mode is the mode this call started under. If it was SLAVE_READ_ONLY and
        // the configured mode has since changed, this node is being promoted to master. The reply
        // computed in read-only mode is then swapped for status 3, telling the caller to retry.
        if(thrLocalMode.get() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY && conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            if(LOG.isInfoEnabled()) {
                LOG.info("Slave CLDB is in the process of becoming master. Asking caller to retry");
            }
            // generateReply builds this procedure's own response type. It can return null when
            // getReply knows no reply for the procedure.
            reply = generateReply(c, 3);
        }
        Rpc.sendReply(c, reply);
    }

    // this function processes the container group (EC tier) related RPCs
    private int processECTierOperation(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        Common.IPAddress requestFrom = thrLocalCaller.get();
        switch(prog) {
            case ContainerGroupAssignProc:
                try {
                    // Only calls whose context allows impersonation are served. Other calls are
                    // rejected and -1 is returned, while every answered path returns 0.
                    if (c.allowsImpersonation) {
                        // The counter is bumped before parsing, so requests that fail to parse are
                        // counted too.
                        metrics.containerAssigns.inc();

                        CLDBProto.CGAssignResponse resp = null;
                        CLDBProto.CGAssignRequest req = CLDBProto.CGAssignRequest.parseFrom(request);

                        // Client credentials in the request are optional, and null is passed when
                        // they are absent. If no credentials can be resolved, the caller gets
                        // status 1 with a message instead of an exception.
                        Security.CredentialsMsg creds = getUserCreds(c, (req.hasClientCreds() ? req.getClientCreds() : null));
                        if (creds == null) {
                            LOG.error("Missing credentials in the ContainerGroupAssign request from client " + Util.printIPAddress(requestFrom));
                            resp = CLDBProto.CGAssignResponse.newBuilder()
                                    .setStatus(1)
                                    .setErrorMsg("Missing appropriate credentials in the ContainerGroupAssign request")
                                    .build();
                        } else {
                            resp = ContainerGroupManager.getInstance().assignContainerGroup(req, creds, requestFrom);
                        }
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.rejectCall(c);
                        return -1;
                    }

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerAssignResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(err).build());
                }
            break;

            case ContainerGroupLookupProc:
                try {
                    CLDBProto.CGLookupRequest req = CLDBProto.CGLookupRequest.parseFrom(request);
                    CLDBProto.CGLookupResponse resp = cgManager.lookupContainerGroup(req, requestFrom);
                    // Lookups go through checkModeAndSendReply. A lookup answered while this node
                    // leaves read-only mode is therefore turned into a retry status, not returned
                    // as is.
                    checkModeAndSendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.CGLookupResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            case ECTierGatewayReportProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.EcGatewayReport  gwRreport= CLDBProto.EcGatewayReport.parseFrom(request);
                        CLDBProto.EcGatewayReportResponse  resp =
                                cgManager.processGatewayReport(gwRreport);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.EcGatewayReportResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            case EcClientReportProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.EcClientReport  clientRreport = CLDBProto.EcClientReport.parseFrom(request);
                        CLDBProto.EcClientReportResponse  resp =
                                cgManager.processClientReport(clientRreport);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.EcClientReportResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            case VolumeCGListProc:
                try {
                    CLDBProto.VolumeCGListRequest vcgReq = CLDBProto.VolumeCGListRequest.parseFrom(request);
                    CLDBProto.VolumeCGListResponse vcgResp = cgManager.getVolumeCGList(vcgReq);
                    // VolumeCGList is the only EC-tier procedure audited here. It is audited with
                    // the status the manager returned, before the reply is sent.
                    auditOperation(c, vcgResp.getStatus());
                    Rpc.sendReply(c, vcgResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeCGListResponse.newBuilder().setStatus(err).build());
                }
                break;

            case CGCreateProc:
                try {
                    // CGCreate is gated by a configuration flag rather than by impersonation. When
                    // the flag is off, the caller gets status 1 and a permission message, and the
                    // request is not parsed.
                    if (conf.isCldbToolPermissionEnabled()) {
                        CLDBProto.CGCreateRequest req = CLDBProto.CGCreateRequest.parseFrom(request);
                        // Passing null means the credentials come from the call context alone,
                        // never from the request body.
                        Security.CredentialsMsg creds = getUserCreds(c, null);

                        CLDBProto.CGCreateResponse resp = ContainerGroupManager.getInstance().createContainerGroups(req, creds);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.CGCreateResponse.newBuilder().setStatus(1)
                                .setErrorMsg("Does not have required permission to perform this operation.")
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.CGCreateResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                break;


            // Only the procedures above should be routed here. Anything else logs a fatal message
            // and shuts the CLDB down, sends no reply for this call, and still returns 0.
            default:
                if(LOG.isFatalEnabled()) LOG.fatal("Unhandled RPC in the call to processECTierOperation()");
                getCLDB().shutdown("Unhandled RPC in the call to processECTierOperation()", null);
                break;
        }
        return 0;
    }
    // this function processes the various RPCs required for containers
    private int processContainerOpRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        // The caller's address is read from the thread-local set for the current RPC. It is passed
        // to handlers that need to know who asked.
        Common.IPAddress requestFrom = thrLocalCaller.get();
        switch(prog) {
            case ContainerLookupProc:
                try {
                    CLDBProto.ContainerLookupRequest clReq = CLDBProto.ContainerLookupRequest.parseFrom(request);
                    CLDBProto.ContainerLookupResponse clResp = containerLookup(clReq, requestFrom);
                    // Like the container-group lookup, this reply is replaced by a retry status if
                    // the node is mid-promotion.
                    checkModeAndSendReply(c, clResp);
                } catch (Throwable e) {
                    // Any Throwable, including a parse failure, is turned into an error status by
                    // dumpException. That status is sent back in this procedure's own response
                    // type, so the caller still gets a reply.
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerLookupResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;
            case ContainerRootLookupProc:
                try {
                    CLDBProto.ContainerRootLookupRequest crlReq = CLDBProto.ContainerRootLookupRequest.parseFrom(request);
                    CLDBProto.ContainerRootLookupResponse crlResp = containerRootLookup(crlReq, requestFrom);
                    // Root lookups are checked against the mode switch the same way as plain
                    // lookups.
                    checkModeAndSendReply(c, crlResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerRootLookupResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;
            case ContainerAssignProc:
                try {
                    if (c.allowsImpersonation) {
                        // Counted before parsing, so failed requests are included in
                        // containerAssigns.
                        metrics.containerAssigns.inc();
                        CLDBProto.ContainerAssignRequest caReq = CLDBProto.ContainerAssignRequest.parseFrom(request);
                        CLDBProto.ContainerAssignResponse caResp = containerAllocator.containerAssign(caReq);
                        Rpc.sendReply(c, caResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            // A non-zero result is stored as the new last-logged time, so this
                            // warning prints at most once per Util.MIN. The limit is shared with
                            // the other procedures that use lastInsecureLogMsg.
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerAssignResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(err).build());
                }
                break;

            case ContainerAssignForTabletProc:
                try {
                    if (c.allowsImpersonation) {
                        // Tablet assignments have their own counter, separate from
                        // containerAssigns.
                        metrics.tabletContainerAssigns.inc();
                        CLDBProto.ContainerAssignForTabletRequest cReq = CLDBProto.ContainerAssignForTabletRequest.parseFrom(request);
                        CLDBProto.ContainerAssignForTabletResponse cResp = containerAllocator.assignContainerForTablet(cReq);
                        Rpc.sendReply(c, cResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerAssignForTabletResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            case ContainerChooseCopyProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.ContainerChooseCopyRequest ccReq = CLDBProto.ContainerChooseCopyRequest.parseFrom(request);
                        CLDBProto.ContainerChooseCopyResponse ccResp = containerChooseCopy(ccReq);
                        Rpc.sendReply(c, ccResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerChooseCopyResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;

            case ContainerCreateProc:
                try {
                    CLDBProto.ContainerCreateRequest req = CLDBProto.ContainerCreateRequest.parseFrom(request);
                    // A request without a container type is rebuilt with DataContainer, so the
                    // allocator always receives a type.
                    if (!req.hasContainerType()) {
                        req = CLDBProto.ContainerCreateRequest.newBuilder(req)
                                .setContainerType(CLDBProto.ContainerType.DataContainer).build();
                    }
                    CLDBProto.ContainerCreateResponse resp = containerAllocator.createNewContainers(req,
                            requestFrom);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerCreateResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(err).build());
                }
                break;

            case ContainerRemoveProc:
                try {
                    CLDBProto.ContainerRemoveRequest cRReq = CLDBProto.ContainerRemoveRequest.parseFrom(request);
                    // The call context is passed along so removeContainer can act on the caller's
                    // identity.
                    CLDBProto.ContainerRemoveResponse cRResp = removeContainer(c, cRReq, requestFrom);
                    Rpc.sendReply(c, cRResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerRemoveResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(err).build());
                }
                break;

            case ContainerLookupForVerificationProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.ContainerLookupForVerificationRequest clvReq = CLDBProto.ContainerLookupForVerificationRequest.parseFrom(request);
                        CLDBProto.ContainerLookupForVerificationResponse clvResp = containerLookupForVerification(clvReq);
                        Rpc.sendReply(c, clvResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerLookupForVerificationResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;

            case ContainerCorruptProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.ContainerCorruptRequest ccReq = CLDBProto.ContainerCorruptRequest.parseFrom(request);
                        CLDBProto.ContainerCorruptResponse ccResp = markContainerAsCorrupt(ccReq);
                        Rpc.sendReply(c, ccResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerCorruptResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;

            case ContainerOnFileServerFailProc:
                try {
                    CLDBProto.ContainerOnFileServerFailRequest cFsReq =
                            CLDBProto.ContainerOnFileServerFailRequest.parseFrom(request);
                    CLDBProto.ContainerOnFileServerFailResponse cFsResp =
                            processContainerErrorNotification(c, cFsReq, requestFrom);
                    Rpc.sendReply(c, cFsResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c,
                            CLDBProto.ContainerOnFileServerFailResponse.newBuilder().setCreds(cldbCreds).
                                    setStatus(err).build());
                }
                break;

            case ContainerRemoveInvalidReplicaProc:
                try {
                    CLDBProto.ContainerRemoveInvalidReplicaRequest crReq =
                            CLDBProto.ContainerRemoveInvalidReplicaRequest.parseFrom(request);
                    CLDBProto.ContainerRemoveInvalidReplicaResponse crResp =
                            containerRemoveInvalidReplica(c, crReq);
                    Rpc.sendReply(c, crResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c,
                            CLDBProto.ContainerRemoveInvalidReplicaResponse.newBuilder().
                                    setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case ContainerForceMasterProc:
                try {
                    CLDBProto.ContainerForceMasterRequest cfReq =
                            CLDBProto.ContainerForceMasterRequest.parseFrom(request);
                    CLDBProto.ContainerForceMasterResponse cfResp = containerForceMaster(c, cfReq);
                    Rpc.sendReply(c, cfResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerForceMasterResponse.newBuilder().
                                    setStatus(err).build());
                }
                break;
            
            case ContainerSwitchMasterProc:
                try {
                    CLDBProto.ContainerSwitchMasterRequest csReq =
                            CLDBProto.ContainerSwitchMasterRequest.parseFrom(request);
                    CLDBProto.ContainerSwitchMasterResponse csResp = containerSwitchMaster(c, csReq);
                    Rpc.sendReply(c, csResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerSwitchMasterResponse.newBuilder().
                               setStatus(err).build());
                }
                break;

            case ContainerMoveReplicaProc:
                try {
                    CLDBProto.ContainerMoveReplicaRequest cmrReq =
                            CLDBProto.ContainerMoveReplicaRequest.parseFrom(request);
                    CLDBProto.ContainerMoveReplicaResponse cmrResp = containerMoveReplica(c, cmrReq);
                    Rpc.sendReply(c, cmrResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerMoveReplicaResponse.newBuilder().
                             setStatus(err).build());
                }
                break;

            case ContainerMirrorUpdateProc:
                try {
                    CLDBProto.ContainerMirrorUpdateRequest cmrReq =
                            CLDBProto.ContainerMirrorUpdateRequest.parseFrom(request);
                    CLDBProto.ContainerMirrorUpdateResponse cmrResp = containerMirrorUpdate(c, cmrReq);
                    Rpc.sendReply(c, cmrResp);

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerMirrorUpdateResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            // This procedure reuses the ContainerSwitchMaster request and response messages.
            case ContainerSwitchTailWithUpstream:
            {
                try {
                    CLDBProto.ContainerSwitchMasterRequest csReq = CLDBProto.ContainerSwitchMasterRequest.parseFrom(request);
                    CLDBProto.ContainerSwitchMasterResponse csResp = containerSwitchTailWithUpstream(c, csReq);
                    Rpc.sendReply(c, csResp);
                } catch (Throwable e) {
                    // The error status comes straight from dumpException inside the builder, the
                    // same as the other cases.
                    Rpc.sendReply(c, CLDBProto.ContainerSwitchMasterResponse.newBuilder().setStatus(dumpException(c, e)).build());
                }
            }
            break;


            // Reaching here means a procedure was routed to the wrong dispatcher. The CLDB is shut
            // down, no reply is sent, and 0 is still returned.
            default:
                if(LOG.isFatalEnabled()) LOG.fatal("Unhandled RPC in the call to processContainerOpRpc()");
                getCLDB().shutdown("Unhandled RPC in the call to processContainerOpRpc()", null);
                break;
        }
        return 0;
    }

    private static final Logger LOG;

    // Thread-Local variable used to access the caller of the current RPC call from
    // non-RPC contexts.
    private static final ThreadLocal<Common.IPAddress> thrLocalCaller;

    // Thread-local to decide whether to accept the call in mode or not
    private static final ThreadLocal<CLDBConfiguration.CLDBMode> thrLocalMode;

    CLDBConfiguration conf; // global config

    /**
     * Credentials of this CLDB. Most container error replies carry them, though not every response
     * type sets them.
     */
    Security.CredentialsMsg cldbCreds;

    /**
     * Handles container assignment, tablet assignment and container creation.
     */
    private ContainerAllocatorInf containerAllocator;
    /**
     * Used for EC-tier lookups and reports. Assign and create go through
     * ContainerGroupManager.getInstance() instead.
     */
    private ContainerGroupManager cgManager;

    /**
     * Holds the assignment counters bumped before each assign request is parsed.
     */
    CLDBMetrics metrics;
}
