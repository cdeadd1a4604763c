package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZKServiceDataWrapper;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/**
 * Serves CLDB RPC procedures. Most handlers parse the request, audit the resulting status and
 * reply. On an exception they reply with the status from dumpException, keeping a response on
 * every path.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    Topology topology;
    CLDBConfiguration conf;

    private KeyService keyService;
    private static final Logger LOG;
    private PermissionsManager permsManager;

    private TierGatewayHandler tierGatewayHandler;



    private void processKeysCredsProc(
        CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            CLDBProto.KeysCredsRequest req = CLDBProto.KeysCredsRequest.parseFrom(request);
            Security.CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
            CLDBProto.KeysCredsResponse resp = null;
            // Only an FC caller may list key credentials. Any other caller, including one that
            // sent no creds, gets a reply with status 1 instead of a rejected call.
            if (!isCallerFC(creds)) {
                CLDBProto.KeysCredsResponse.Builder respB = CLDBProto.KeysCredsResponse.newBuilder();
                respB.setStatus(1);
                respB.setErrMsg("Does not have required permission to list creds");
                resp = respB.build();
            } else {
                resp = keyService.getKeysCreds(creds);
            }
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            LOG.error("getting keys status failed " + e);
            Rpc.rejectCall(c);
        }
    }

    private void processKeysConfigUpdateProc(
        CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            CLDBProto.KeysConfigUpdate req = CLDBProto.KeysConfigUpdate.parseFrom(request);
            CLDBProto.KeysConfigUpdateResponse resp = keyService.handleConfigUpdate(req);
            // The result is audited with its own status before the reply goes out. Errors from
            // dumpException are replied but not audited here.
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, CLDBProto.KeysConfigUpdateResponse.newBuilder().setStatus(err).build());
        }
    }

    private void processBillingServicesProc(
        CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try{

            CLDBProto.BillingServicesRequest req = CLDBProto.BillingServicesRequest.parseFrom(request);
            CLDBProto.BillingServicesResponse resp = null;
            // Enabling uses no field but the flag, while disabling passes the whole request on.
            if(req.getEnable())
                resp = clusterEnableServices();
            else
                resp = clusterDisableServices(req);
    
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        }catch(Throwable e){
            int err = dumpException(c, e);
            Rpc.sendReply(c, CLDBProto.BillingServicesResponse.newBuilder().setStatus(err).build());
        }
    }

    private void processApiServerInfoProc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            CLDBProto.GetApiServerInfoRequest req = CLDBProto.GetApiServerInfoRequest.parseFrom(request);
            AuditRecord auditRecord = getAuditRecord();

            // The op and creds are set on the audit record before auditOperation runs below.
            auditRecord.setOp(AuditRecord.Op.apiServerInfo);
            auditRecord.setCreds(req.getCreds());
      
            // An empty list is still a success with status 0.
            List<String> apiServerIps = getApiServerIps();
            CLDBProto.GetApiServerInfoResponse resp =
                    CLDBProto.GetApiServerInfoResponse.newBuilder()
                    .addAllApiServers(apiServerIps).setStatus(0).build();
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, CLDBProto.GetApiServerInfoResponse.newBuilder().setStatus(err).build());
        }
    }

    /**
     * Reads the service hierarchy from ZooKeeper on every call. Each map key whose service list
     * names apiserver, in any case, is returned. A key is added once per matching entry, so a
     * repeated name yields a repeated key.
     */
    public List<String> getApiServerIps() {
        List<String> retList = new ArrayList<>();
        Map<String, List<String>> serviceMap =
                ZKServiceDataWrapper.findServicesRunningHierarchy(conf.CLDB_ZOOKEEPER_SERVERS);
        for (Map.Entry<String, List<String>> entry : serviceMap.entrySet()) {
            for (String service : entry.getValue()) {
                if (service.compareToIgnoreCase("apiserver") == 0) {
                    retList.add(entry.getKey());
                }
            }
        }
        return retList;
    }

    /**
     * Same lookup as getApiServerIps, matching s3server.
     */
    public List<String> getmossServerIps() {
        List<String> retList = new ArrayList<>();
        Map<String, List<String>> serviceMap =
              ZKServiceDataWrapper.findServicesRunningHierarchy(conf.CLDB_ZOOKEEPER_SERVERS);
        for (Map.Entry<String, List<String>> entry : serviceMap.entrySet()) {
            for (String service : entry.getValue()) {
                if (service.compareToIgnoreCase("s3server") == 0) {
                    retList.add(entry.getKey());
                }
            }
        }
        return retList;
    }

    /**
     * Same lookup as getApiServerIps, matching gateway.
     */
    public List<String> getDbgatewayIps() {
        List<String> retList = new ArrayList<>();
        Map<String, List<String>> serviceMap =
                ZKServiceDataWrapper.findServicesRunningHierarchy(conf.CLDB_ZOOKEEPER_SERVERS);
        for (Map.Entry<String, List<String>> entry : serviceMap.entrySet()) {
            for (String service : entry.getValue()) {
                if (service.compareToIgnoreCase("gateway") == 0) {
                    retList.add(entry.getKey());
                }
            }
        }
        return retList;
    }

    /**
     * Same lookup as getApiServerIps, matching cldb.
     */
    public List<String> getActiveCldbIps() {
        List<String> retList = new ArrayList<>();
        Map<String, List<String>> serviceMap =
                ZKServiceDataWrapper.findServicesRunningHierarchy(conf.CLDB_ZOOKEEPER_SERVERS);
        for (Map.Entry<String, List<String>> entry : serviceMap.entrySet()) {
            for (String service : entry.getValue()) {
                if (service.compareToIgnoreCase("cldb") == 0) {
                    retList.add(entry.getKey());
                }
            }
        }
        return retList;
    }

    private CLDBProto.S3ServerValidateStorageClassResponse isValidStorageClass
            (CLDBProto.S3ServerValidateStorageClassRequest req) {
        CLDBProto.S3ServerValidateStorageClassResponse.Builder resp =
                CLDBProto.S3ServerValidateStorageClassResponse.newBuilder().setStatus(0);
        // check if licensed for data placement
        if (!getLicenseManager().isLicensed(License.Feature.DATA_PLACEMENT)) {
            // Checks run in order and the first failure returns. The license check comes first, so
            // an unlicensed cluster gets 10010 whatever the request holds.
            return resp.setErrMsg("Not licensed for data placement feature required for object store")
                    .setIsValid(false).setStatus(10010).build();
        }
        int minRepl = req.getMinRepl();
        int desiredRepl = req.getDesiredRepl();
        // Replication must satisfy 1 <= minRepl <= desiredRepl <= MAX_VOLUME_REPLICATION_FACTOR.
        // For example, min 2 and desired 3 pass when the maximum is at least 3, while min 3 and
        // desired 2 fail.
        if (minRepl < 1 || minRepl > desiredRepl || desiredRepl > conf.MAX_VOLUME_REPLICATION_FACTOR) {
            return resp.setIsValid(false)
                    .setErrMsg("Invalid combination of minrepl and desired repl")
                    .setStatus(22).build();
        }

        int ecData = req.getNumECDataColumns();
        int ecParity = req.getNumECParityColumns();
        int ecLocalParity = req.getNumECLocalParityColumns();
        // Data columns must be at least the parity columns, and local parity may not exceed parity
        // when parity is nonzero. 4+2+1 passes, while 2+4+0 and 4+2+3 fail. With zero parity,
        // local parity is not checked.
        if (ecData < ecParity || (ecParity > 0 && ecParity < ecLocalParity)) {
            return resp.setIsValid(false)
                    .setErrMsg("Invalid EcScheme" + ecData + "+" + ecParity + "+" + ecLocalParity)
                    .setStatus(22).build();
        }

        // an EC label or EC topology needs an EC scheme with data columns
        if((req.hasEcLabel() || req.hasEcTopology()) && ecData <= 0) {
            return resp.setIsValid(false).setErrMsg("Invalid EcParams, ecLabel/ecTopology should be given "
                    + "with ecScheme").setStatus(22).build();
        }
        
        if (req.hasTopology() && !topology.isValidTopology(req.getTopology())) {
            return resp.setIsValid(false).setErrMsg("not a valid topology").setStatus(22).build();
        }

        if (req.hasEcTopology() && !topology.isValidTopology(req.getEcTopology())) {
            return resp.setIsValid(false).setErrMsg("not a valid EC topology").setStatus(22).build();
        }
        
        if(req.hasLabel()) {
            // A null lookup means the label is not known to the StorageLabelManager, and the
            // storage class is rejected.
            CLDBProto.StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(req.getLabel());
            if (lblInfo == null) {
                return resp.setIsValid(false).setErrMsg("invalid label provided").setStatus(22).build();
            }
        }
        if(req.hasEcLabel()) {
            CLDBProto.StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(req.getEcLabel());
            if (lblInfo == null) {
                return resp.setIsValid(false).setErrMsg("invalid EC label provided").setStatus(22).build();
            }
        }
        if(req.hasMetaLabel()) {
            CLDBProto.StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(req.getMetaLabel());
            if (lblInfo == null) {
                return resp.setIsValid(false).setErrMsg("invalid meta label provided").setStatus(22).build();
            }
        }
        if (req.getDareEnabled() && !conf.isDareEnabled()) {
            return resp.setIsValid(false).setErrMsg("DARE not enabled on cluster").setStatus(22).build();
        }
        // Every failure above sets isValid false and status 22, except the license failure. Only a
        // request that passes all checks gets isValid true.
        return resp.setIsValid(true).setStatus(0).build();
    }

    private void processS3ServerConfigOpProc(
        CLDBProto.CLDBProg prog, RpcCallContext rpcCtx, byte[] request) throws Exception {
        switch (prog) {
            // Handle set config request
            case S3ServerConfigSetProc:
                // Parse request
                try {
                    CLDBProto.S3ServerConfigSetRequest req = CLDBProto.S3ServerConfigSetRequest.parseFrom(request);
                    Security.CredentialsMsg creds = req.getCreds();
                    // Set, add and remove need ClusterAclUpdate, while show below needs only
                    // ClusterRead. A denied request gets status 1 and is not audited.
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAclUpdate, creds)) {
                        CLDBProto.S3ServerConfigSetResponse resp =
                                S3ServerManager.getInstance().setS3Config(req);
                        auditOperation(rpcCtx, resp.getStatus());
                        Rpc.sendReply(rpcCtx, resp);
                    } else {
                        Rpc.sendReply(rpcCtx, CLDBProto.S3ServerConfigSetResponse.newBuilder().setStatus(1).build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx,
                            CLDBProto.S3ServerConfigSetResponse.newBuilder().setStatus(err).build());
                }
                break;
            case S3ServerConfigAddProc:
                // Parse request
                try {
                    CLDBProto.S3ServerConfigAddRequest req = CLDBProto.S3ServerConfigAddRequest.parseFrom(request);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAclUpdate, creds)) {
                        CLDBProto.S3ServerConfigAddResponse resp =
                                S3ServerManager.getInstance().addS3Config(req);
                        auditOperation(rpcCtx, resp.getStatus());
                        Rpc.sendReply(rpcCtx, resp);
                    } else {
                        Rpc.sendReply(rpcCtx, CLDBProto.S3ServerConfigAddResponse.newBuilder().setStatus(1).build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx,
                            CLDBProto.S3ServerConfigAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            case S3ServerConfigRemoveProc:
                // Parse request
                try {
                    CLDBProto.S3ServerConfigRemoveRequest req = CLDBProto.S3ServerConfigRemoveRequest.parseFrom(request);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAclUpdate, creds)) {
                        CLDBProto.S3ServerConfigRemoveResponse resp =
                                S3ServerManager.getInstance().removeS3Config(req);
                        auditOperation(rpcCtx, resp.getStatus());
                        Rpc.sendReply(rpcCtx, resp);
                    } else {
                        Rpc.sendReply(rpcCtx, CLDBProto.S3ServerConfigRemoveResponse.newBuilder().setStatus(1).build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx,
                            CLDBProto.S3ServerConfigRemoveResponse.newBuilder().setStatus(err).build());
                }
                break;
            case S3ServerConfigShowProc:
                // Parse request
                try {
                    CLDBProto.ClusterInfoRequest req = CLDBProto.ClusterInfoRequest.parseFrom(request);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterRead, creds)) {
                        CLDBProto.ClusterInfoResponse resp =
                                S3ServerManager.getInstance().showS3Config(req);
                        auditOperation(rpcCtx, resp.getStatus());
                        Rpc.sendReply(rpcCtx, resp);
                    } else {
                        Rpc.sendReply(rpcCtx, CLDBProto.ClusterInfoResponse.newBuilder().setStatus(1).build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx,
                            CLDBProto.ClusterInfoResponse.newBuilder().setStatus(err).build());
                }
                break;
            // Any other procedure is ignored here without a reply.
            default:
                break;
        }
    }


    private CLDBProto.GetBucketCreateLocationResponse getBucketCreateLocation(RpcCallContext c, byte[] request)
            throws Exception {
         // This check runs before the request is parsed, so an uninitialized S3 server answers 11
         // even to a malformed request. A parse failure propagates to the caller.
         if (!isS3ServerInitialized()) {
            return CLDBProto.GetBucketCreateLocationResponse.newBuilder()
                    .setStatus(11).build();
        }
        CLDBProto.GetBucketCreateLocationRequest req = CLDBProto.GetBucketCreateLocationRequest.parseFrom(request);
        return S3VolumeCache.getInstance().getS3BucketLocation(c, req);
    }

    private void processStorageLabelMgmtRpc(
            CLDBProto.CLDBProg prog, RpcCallContext rpcCtx, byte[] request) throws Exception {
        switch (prog) {
            case StorageLabelRegistrationProc:
                try {
                    CLDBProto.StorageLabelRegistrationRequest req =
                            CLDBProto.StorageLabelRegistrationRequest.parseFrom(request);
                    CLDBProto.StorageLabelRegistrationResponse resp =
                            StorageLabelManager.getInstance().processRegRequest(rpcCtx, req);
                    auditOperation(rpcCtx, resp.getStatus());
                    // Success replies go through checkModeAndSendReply, but the error path below
                    // replies directly with Rpc.sendReply.
                    checkModeAndSendReply(rpcCtx, resp);
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx, CLDBProto.StorageLabelRegistrationResponse.newBuilder().setStatus(err).build());
                }
                break;
            case StorageLabelAssignProc:
                try {
                    CLDBProto.StorageLabelAssignRequest req = CLDBProto.StorageLabelAssignRequest.parseFrom(request);
                    CLDBProto.StorageLabelAssignResponse resp =
                            StorageLabelManager.getInstance().processAssignRequest(rpcCtx, req);
                    auditOperation(rpcCtx, resp.getStatus());
                    checkModeAndSendReply(rpcCtx, resp);
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx, CLDBProto.StorageLabelAssignResponse.newBuilder().setStatus(err).build());
                }
                break;
            case StorageLabelModifyProc:
                try {
                    CLDBProto.StorageLabelModifyRequest req = CLDBProto.StorageLabelModifyRequest.parseFrom(request);
                    CLDBProto.StorageLabelModifyResponse resp =
                            StorageLabelManager.getInstance().processModifyRequest(rpcCtx, req);
                    auditOperation(rpcCtx, resp.getStatus());
                    checkModeAndSendReply(rpcCtx, resp);
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx, CLDBProto.StorageLabelModifyResponse.newBuilder().setStatus(err).build());
                }
                break;
            default:
                // Any procedure not handled here shuts the CLDB down rather than being ignored.
                getCLDB().shutdown("Unhandled RPC in the call to processSecurityOpRpc()", null);
                break;
        }
    }

    /**
     * Lists the tier gateways, at most 128 per call, starting at the request's index
     * @param req is a protobuf request message
     * @return a protobuf response message
     */
    private CLDBProto.TierGatewayListResponse tierGatewayList(CLDBProto.TierGatewayListRequest req) {
        CLDBProto.TierGatewayListResponse.Builder resp
                = CLDBProto.TierGatewayListResponse.newBuilder();

        // The whole list is fetched on each call, and the page is cut from it by index.
        List<Common.Server> tierGatewayList = tierGatewayHandler.tierGatewayList();

        int start = req.hasIndex() ? req.getIndex() : 0;
        // An index equal to the list size is accepted and returns an empty page with hasMore
        // clear. Only an index past the end gets status 2.
        if (start > tierGatewayList.size()) {
            return CLDBProto.TierGatewayListResponse.newBuilder()
                    .setStatus(2)
                    .build();
        }

        // Pages hold at most 128 entries. With 300 gateways, index 0 returns entries 0 to 127 with
        // hasMore set, and index 256 returns the last 44 with hasMore clear.
        boolean hasMore = tierGatewayList.size() > start + 128;
        int end = hasMore ? start + 128 : tierGatewayList.size();

        resp.addAllGatewayInfos(tierGatewayList.subList(start, end));
        resp.setHasMore(hasMore);

        return resp.build();
    }

}
