package com.galvitor.fs.cldb;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    Security.CredentialsMsg cldbCreds;
    FileFilterManager fileFilterManager;
    private static final Logger LOG;
    private OffloadRuleManager offloadRuleManager;

    private void processOffloadRuleOpRpc(CLDBProto.CLDBProg proc, RpcCallContext c, byte[] msg) throws Exception {
        CLDBProto.OffloadRuleCreateResponse res;
        int err;
        switch (proc) {
            case OffloadRuleCreateProc:
                try {
                    CLDBProto.OffloadRuleCreateRequest req = CLDBProto.OffloadRuleCreateRequest.parseFrom(msg);
                    res = offloadRuleManager.ruleCreate(c, req);
                    auditOperation(c, res.getStatus());
                    Rpc.sendReply(c, res);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleCreateResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
            case OffloadRuleModifyProc:
                try {
                    CLDBProto.OffloadRuleModifyRequest req = CLDBProto.OffloadRuleModifyRequest.parseFrom(msg);
                    CLDBProto.OffloadRuleModifyResponse res1 = offloadRuleManager.ruleModify(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleModifyResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
            case OffloadRuleLookupProc:
                try {
                    CLDBProto.OffloadRuleLookupRequest req = CLDBProto.OffloadRuleLookupRequest.parseFrom(msg);
                    CLDBProto.OffloadRuleLookupResponse res1 = offloadRuleManager.ruleLookup(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleLookupResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
            case OffloadRuleListProc:
                try {
                    CLDBProto.OffloadRuleListRequest req = CLDBProto.OffloadRuleListRequest.parseFrom(msg);
                    CLDBProto.OffloadRuleListResponse res1 = offloadRuleManager.ruleList(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleListResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
            case OffloadRuleRemoveProc:
                try {
                    CLDBProto.OffloadRuleRemoveRequest req = CLDBProto.OffloadRuleRemoveRequest.parseFrom(msg);
                    CLDBProto.OffloadRuleRemoveResponse res1 = offloadRuleManager.ruleRemove(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleRemoveResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
        }
        if (LOG.isFatalEnabled()) {
            LOG.fatal("Unhandled RPC in the call to processOffloadRuleOpRpc()");
        }
        getCLDB().shutdown("Unhandled RPC in the call to processOffloadRuleOpRpc()", null);
    }

    private void processFilterOpRpc(CLDBProto.CLDBProg proc, RpcCallContext c, byte[] msg) throws Exception {
        LOG.info("processing filter rpc");
        CLDBProto.FileFilterCreateResponse res;
        int err;
        // List and lookup only need read access; everything else needs full control
        int checkAction = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
        if (proc == CLDBProto.CLDBProg.FileFilterListProc || proc == CLDBProto.CLDBProg.FileFilterLookupProc)
            checkAction = SecurityCommandHelper.CLUSTER_READ_MASK;
        switch (proc) {
            case FileFilterCreateProc:
                try {
                    CLDBProto.FileFilterCreateRequest req = CLDBProto.FileFilterCreateRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterCreateResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    res = fileFilterManager.filterCreate(c, req);
                    Rpc.sendReply(c, res);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterCreateResponse.newBuilder().setStatus(err).build());
                }
                return;
            case FileFilterUpdateProc:
                try {
                    CLDBProto.FileFilterUpdateRequest req = CLDBProto.FileFilterUpdateRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterUpdateResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    CLDBProto.FileFilterUpdateResponse res1 = fileFilterManager.filterUpdate(c, req);
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterUpdateResponse.newBuilder().setStatus(err).build());
                }
                return;
            case FileFilterListProc:
                try {
                    CLDBProto.FileFilterListRequest req = CLDBProto.FileFilterListRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterListResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    CLDBProto.FileFilterListResponse res1 = fileFilterManager.filterList(c, req);
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterListResponse.newBuilder().setStatus(err).build());
                }
                return;
            case FileFilterLookupProc:
                try {
                    CLDBProto.FileFilterLookupRequest req = CLDBProto.FileFilterLookupRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterLookupResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    CLDBProto.FileFilterLookupResponse res1 = fileFilterManager.filterLookup(c, req);
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterLookupResponse.newBuilder().setStatus(err).build());
                }
                return;
            case FileFilterRemoveProc:
                try {
                    CLDBProto.FileFilterRemoveRequest req = CLDBProto.FileFilterRemoveRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterRemoveResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    CLDBProto.FileFilterRemoveResponse res1 = fileFilterManager.filterRemove(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterRemoveResponse.newBuilder().setStatus(err).build());
                }
                return;
        }
    }
}
