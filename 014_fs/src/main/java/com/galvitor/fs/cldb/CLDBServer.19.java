package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * Serves CLDB RPCs. The methods here dispatch NFS virtual IP, license/CRL/EULA and alarm procs.
 * Each decoded proc becomes exactly one reply on the RpcCallContext, whether the handler succeeds
 * or fails.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

    private static final Logger LOG;

    /**
     * Caller address for the RPC running on this thread. processAlarmOpRpc reads it, so those
     * handlers must run on the thread where it was stored.
     */
    private static final ThreadLocal<Common.IPAddress> thrLocalCaller;


    /**
     * Attached to every alarm error reply built in processAlarmOpRpc.
     */
    Security.CredentialsMsg cldbCreds;

    /**
     * Handles virtual IP management procs. Each case decodes its own request type, runs the
     * handler, audits the returned status and then replies. Any Throwable, including a protobuf
     * parse failure of the request bytes, becomes an error reply of the same response type.
     */
    private void processNfsMgmtOp(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        int err;

        switch (prog) {
            case AddVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpRequest.parseFrom(request);

                    mResp = addVirtualIps(c, mReq);

                    // Auditing comes before the reply. If auditOperation throws, the success
                    // response is not sent and the catch block sends a status-only error reply
                    // instead.
                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    // dumpException turns the Throwable into the int status that is sent back. The
                    // error reply carries only that status and no other fields.
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AddVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            case ListVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.ListVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.ListVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.ListVirtualIpRequest.parseFrom(request);

                    mResp = listVirtualIps(c, mReq);

                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ListVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            case MoveVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.MoveVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.MoveVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.MoveVirtualIpRequest.parseFrom(request);

                    mResp = movevIps(c, mReq);

                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MoveVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            case RemoveVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.RemoveVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.RemoveVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.RemoveVirtualIpRequest.parseFrom(request);

                    mResp = removevIps(c, mReq);

                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.RemoveVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            // Modify shares its wire types with Add. The request is decoded as
            // AddVirtualIpRequest, and both the success and error replies are
            // AddVirtualIpResponse. Changing either type here must match what callers of
            // ModifyVirtualIpProc send and expect.
            case ModifyVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpRequest.parseFrom(request);

                    mResp = editVirtualIps(c, mReq);

                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AddVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            // Reaching here means a proc was routed to this method without a matching case. That
            // is treated as fatal, and the whole CLDB is shut down rather than answering the
            // caller. Adding a proc to the routing without adding a case here brings the server
            // down.
            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processNfsMgmtOp()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to processNfsMgmtOp()", null);
                break;
        } // End of switch (prog)

    }

    /**
     * Handles license, CRL and EULA procs using the same decode, handle, audit, reply pattern.
     * Errors are answered with a status-only response of the proc's own type.
     */
    private void processLicenseOpRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        int err;

        switch (prog) {
            case GetLicenseIdProc:
                try {
                    License.LicenseIdRequest req = License.LicenseIdRequest.parseFrom(request);
                    License.LicenseIdResponse resp = getClusterID(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.LicenseIdResponse.newBuilder().setStatus(err).build());
                }

                break;

            case AddLicenseProc:
                try {
                    License.AddLicenseRequest req = License.AddLicenseRequest.parseFrom(request);
                    com.galvitor.fs.proto.License.AddLicenseResponse resp = addLicense(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.AddLicenseResponse.newBuilder().setStatus(err).build());
                }

                break;

            case ShowLicenseProc:
                try {
                    License.ShowLicenseRequest req = License.ShowLicenseRequest.parseFrom(request);
                    com.galvitor.fs.proto.License.ShowLicenseResponse resp = showLicenses(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.ShowLicenseResponse.newBuilder().setStatus(err).build());
                }

                break;

            case RemoveLicenseProc:
                try {
                    License.RemoveLicenseRequest mreq = License.RemoveLicenseRequest.parseFrom(request);
                    License.RemoveLicenseResponse resp = removeLicense(c, mreq);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.RemoveLicenseResponse.newBuilder().setStatus(err).build());
                }

                break;

            case AddCRLProc:
                try {
                    License.AddCRLRequest req = License.AddCRLRequest.parseFrom(request);
                    License.AddCRLResponse resp = addCRL(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.AddCRLResponse.newBuilder().setStatus(err).build());
                }

                break;

            case ShowCRLProc:
                try {
                    License.ShowCRLRequest req = License.ShowCRLRequest.parseFrom(request);
                    com.galvitor.fs.proto.License.ShowCRLResponse resp = showCRLs(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.ShowCRLResponse.newBuilder().setStatus(err).build());
                }

                break;

            // The op and the accepted user are written to this call's audit record before
            // auditOperation reports the status, so the record names what was accepted.
            case EulaAcceptProc:
                try {
                    License.EulaAcceptRequest req = License.EulaAcceptRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.eulaAccept);
                    auditRecord.setResource(req.getAcceptedUser());
                    // updateEula returns a bare status. The response is built here from that
                    // status alone.
                    int status = updateEula(req.getAcceptedUser());
                    auditOperation(c, status);
                    License.EulaAcceptResponse resp = License.EulaAcceptResponse.newBuilder().setStatus(status).build();
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.EulaAcceptResponse.newBuilder().setStatus(err).build());
                }

                break;

            // The request bytes are never decoded for this proc, so any payload is ignored. The
            // audit resource is the fixed string "cluster" rather than a value from the request.
            case EulaShowAcceptProc:
                try {
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.eulaShowAccept);
                    auditRecord.setResource("cluster");
                    // If getEula throws, the catch block still sends a status-only
                    // EulaShowAcceptResponse.
                    License.EulaShowAcceptResponse resp = getEula();
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.EulaShowAcceptResponse.newBuilder().setStatus(err).build());
                }

                break;

            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processLicenseOpRpc()");
                }
                // Same fatal shutdown as for an unhandled virtual IP proc.
                getCLDB().shutdown("Unhandled RPC in the call to processLicenseOpRpc()", null);
                break;
        } // End of switch (prog)

    }


    /**
     * Handles alarm and alarm-group procs. Every handler also receives the caller address taken
     * from thrLocalCaller.
     */
    private void processAlarmOpRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        int err;

        // Read once, before dispatch, on the calling thread. A null here is passed as-is to
        // whichever handler runs.
        Common.IPAddress requestFrom = thrLocalCaller.get();

        switch (prog) {
            case AlarmUpdateProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateRequest.parseFrom(request);

                    alarmResp = updateAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    // Unlike the virtual IP and license error replies, alarm error replies set
                    // cldbCreds as well as the status. Every case in this method follows that
                    // rule.
                    Rpc.sendReply(c, CLDBProto.AlarmUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }

                break;

            case AlarmLookupProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest.parseFrom(request);

                    alarmResp = lookupAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }

                break;

            case AlarmAddProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddRequest.parseFrom(request);

                    alarmResp = addAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmAddResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }

                break;

            case AlarmRemoveProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteRequest.parseFrom(request);

                    alarmResp = removeAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmDeleteResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }

                break;

            case AlarmEditProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditRequest.parseFrom(request);

                    alarmResp = editAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmEditResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }

                break;

            case AlarmViewProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewRequest.parseFrom(request);

                    alarmResp = getPluggableAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmViewResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }

                break;

            case AlarmGroupListProc:
                try {
                    // Alarm groups use their own request and response types but follow the same
                    // audit-then-reply order and the same error reply with credentials.
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListRequest agListReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListResponse agListResp;

                    agListReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListRequest.parseFrom(request);

                    agListResp = getAlarmGroups(c, agListReq, requestFrom);

                    auditOperation(c, agListResp.getStatus());

                    Rpc.sendReply(c, agListResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmGroupListResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }
                break;

            case AlarmGroupUpdateProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest agUpdateReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateResponse agUpdateResp;

                    agUpdateReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest.parseFrom(request);

                    agUpdateResp = updateAlarmGroup(c, agUpdateReq, requestFrom);

                    auditOperation(c, agUpdateResp.getStatus());

                    Rpc.sendReply(c, agUpdateResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmGroupUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }
                break;

            // An unknown alarm proc shuts down the CLDB, like the other dispatchers.
            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processAlarmOpRpc()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to processAlarmOpRpc()", null);
                break;
        } // End of switch (prog)

    }

}
