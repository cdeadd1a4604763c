/*
 * Keeps a process-wide cache of security policies by id, with an index from policy name to id, and
 * pushes policies to file servers as SECURITY_POLICY_PROPERTIES commands on the file-server
 * command queue. reloadSecurityPolicies sends the cached id and version list to the policy server,
 * parses the reply and passes the returned policies to updateAndQueuePolicies. That method queues
 * each policy to every primary file server and then updates or removes the cache entries.
 * queueAllSecurityPolicyMessage replays the whole cache to a single file server. The same object
 * builds the cluster info pushed to the policy server and lists CLDB addresses for policy-server
 * use. Both maps are static and shared by every caller.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.policyserverutils.PolicyServerRpcCommonUtils;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common.FSPolicyInfo;
import com.galvitor.fs.proto.Common.IPPort;
import com.galvitor.fs.proto.Common.MapRProgramId;
import com.galvitor.fs.proto.Common.PolicyVersionInfo;
import com.galvitor.fs.proto.Common.SecurityPolicyProperties;
import com.galvitor.fs.proto.PolicyServerProto.ClusterInfoForPolicyServer;
import com.galvitor.fs.proto.PolicyServerProto.GetModifiedSecurityPoliciesRequest;
import com.galvitor.fs.proto.PolicyServerProto.GetModifiedSecurityPoliciesResponse;
import com.galvitor.fs.proto.PolicyServerProto.SecurityPolicyProc;
import com.galvitor.fs.proto.PolicyServerProto.UpdateClusterInfoRequest;
import com.galvitor.fs.proto.PolicyServerProto.UpdateClusterInfoResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ActivePolicyMap {
    private Cluster cluster;
    private CLDBServer cldbServer;
    private CLDBConfiguration conf;

    /**
     * ConcurrentHashMap lets getPoliciesVersion and the replay loops iterate while
     * updateAndQueuePolicies changes entries, without a ConcurrentModificationException.
     */
    private static Map<Integer, FSPolicyInfo> activePolicies =
            new ConcurrentHashMap<>(); // <policyId, policy Object>
    /**
     * Kept in step with activePolicies by updateAndQueuePolicies, which removes a policy's
     * previously indexed name before adding its current one.
     */
    private static Map<String, Integer> policyNameToIdMap =
            new ConcurrentHashMap<>();
    private static final Logger LOG
            = LogManager.getLogger(ActivePolicyMap.class);
    /**
     * Created during class initialization, so the constructor reads the configuration, server and
     * cluster holders at that point.
     */
    private static ActivePolicyMap s_instance = new ActivePolicyMap();

    /**
     * ips lists addresses in order, and unReachableIndex marks where the active entries end. For
     * example, 2 active and 1 inactive CLDB give three ips and an index of 2. The index stays
     * Integer.MAX_VALUE when nothing set it.
     */
    public class PolicyServerIps {
        public List<IPPort> ips;
        public int unReachableIndex;

        public PolicyServerIps() {
            ips = new ArrayList<>();
            unReachableIndex = Integer.MAX_VALUE;
        }
    }

    private ActivePolicyMap() {
        conf = CLDBConfigurationHolder.getInstance();
        cldbServer = CLDBServerHolder.getInstance();
        cluster = Cluster.getInstance();
    }

    /**
     * Builds one command and queues it to each primary file server, skipping null and non-primary
     * entries. Any exception while queueing shuts the CLDB down, with the host and fsid in the
     * message.
     */
    private void queueSecurityPolicyMessage(FSPolicyInfo pinfo) {
        final ServerCommandsQueue fsCmdsQueue = FsCommandsQueue.getInstance();
        CLDBProto.FileServerCommand fsCmd =
                CLDBProto.FileServerCommand.newBuilder()
                .setWork(CLDBProto.FileServerCommand.FileServerWork.
                         SECURITY_POLICY_PROPERTIES)
                .setFsSecPolicyInfo(pinfo)
                .build();
        for (FileServer fs : Topology.getInstance().getFileServers()) {
            if (fs == null || !fs.isPrimaryInstance()) {
                continue;
            }
            long fsId = fs.getFileServerId();
            try {
                fsCmdsQueue.addFileServerWorkUnit(fsId, fsCmd);
            } catch (Exception e) {
                CLDBServerHolder.getInstance()
                        .getCLDB()
                        .shutdown("Exception while sending Security Policy "
                                  + "to " + fs.getHostName() + ", fsid "
                                  + fsId, e);
            }
        }
    }

    public static ActivePolicyMap getInstance() {
        return s_instance;
    }

    /**
     * Takes a snapshot of the id and version of each cached policy, which reloadSecurityPolicies
     * sends as the request's version list. An empty cache gives an empty list.
     */
    public List<PolicyVersionInfo> getPoliciesVersion() {
        List<PolicyVersionInfo> versionList =
                new ArrayList<>(activePolicies.size());

        for(FSPolicyInfo pinfo : activePolicies.values()){
            PolicyVersionInfo ver = PolicyVersionInfo.newBuilder()
                    .setPolicyId(pinfo.getPolicyId())
                    .setPolicyVersion(pinfo.getPolicyVersion())
                    .build();
           versionList.add(ver);
        }

        return versionList;
    }

    public SecurityPolicyProperties getSecPolProps(String policyName) {
        // The lookup goes from name to id and then from id to policy. It returns null if either
        // step misses.
        Integer pId = policyNameToIdMap.get(policyName);


        // Don't know about this policy
        if (pId == null) {
            return null;
        }

        FSPolicyInfo fsPolInfo = activePolicies.get(pId);

        if (fsPolInfo == null) {
            return null;
        }

        return fsPolInfo.getSecPolProps();
    }

    /**
     * Each policy is queued before the cache changes, deleted ones included, so file servers also
     * receive deletions. For a live policy, the old name is unindexed, the new name is indexed and
     * the entry is replaced. For example, if policy 5 is renamed from a to b, the index drops a
     * and maps b to 5.
     */
    public void updateAndQueuePolicies(List<FSPolicyInfo> pInfos) {
        for (FSPolicyInfo pinfo : pInfos) {
            queueSecurityPolicyMessage(pinfo);

            FSPolicyInfo inMapPolicyInfo =
                    activePolicies.get(pinfo.getPolicyId());

            if (pinfo.getIsDeleted()) {
                // Policy is deleted, so remove it from the active policy map.
                if (inMapPolicyInfo == null) {
                    // A deletion for a policy that is not cached changes nothing beyond this log
                    // line. It has already been queued to the file servers.
                    LOG.error("Received non-existing deleted policy {}", pinfo.getPolicyId());
                    continue;
                }
                // The name comes from the cached entry, because that is the name that was indexed.
                policyNameToIdMap.
                        remove(inMapPolicyInfo.getSecPolProps().getPolicyName());
                activePolicies.remove(pinfo.getPolicyId());
                continue;
            }

            // Without this removal, a renamed policy would leave its old name pointing at this id.
            if (inMapPolicyInfo != null) {
                policyNameToIdMap.
                        remove(inMapPolicyInfo.getSecPolProps().getPolicyName());
            }

            policyNameToIdMap.put(pinfo.getSecPolProps().getPolicyName(),
                                  pinfo.getPolicyId());

            activePolicies.put(pinfo.getPolicyId(), pinfo);
        }
    }

    /**
     * Sends one command for each cached policy to this server alone, and does not check whether it
     * is the primary instance. A null server is ignored.
     */
    public void queueAllSecurityPolicyMessage(FileServer fs) {
        if (fs == null) {
            return ;
        }
        long fsid = fs.getFileServerId();

        final ServerCommandsQueue fsCmdsQueue = FsCommandsQueue.getInstance();
        FileServerCommand fsCmd;

        for (FSPolicyInfo pinfo : activePolicies.values()) {

            fsCmd = CLDBProto.FileServerCommand.newBuilder()
                    .setWork(CLDBProto.FileServerCommand.FileServerWork.
                             SECURITY_POLICY_PROPERTIES)
                    .setFsSecPolicyInfo(pinfo)
                    .build();
            try {
                fsCmdsQueue.addFileServerWorkUnit(fsid, fsCmd);
            } catch (Exception e) {
                CLDBServerHolder.getInstance()
                        .getCLDB()
                        .shutdown("Exception while sending Security Policy "
                                  + "to " + fs.getHostName() + ", fsid " + fsid
                                  + ", policyId: " + pinfo.getPolicyId(), e);
            }
        }
    }

    /*
     * Check if policy is marked as taggable.
     */
    boolean isPolicyTaggable(int pId) {
        // An id that is not in the cache counts as not taggable.
        FSPolicyInfo fsPolInfo = activePolicies.get(pId);

        // Don't know about this policy
        if (fsPolInfo == null) {
            return false;
        }
        return fsPolInfo.getSecPolProps().getTaggingAllowed();
    }

    /**
     * Returns one entry per distinct id, so duplicate ids collapse into one key. Ids missing from
     * the cache map to the text Unknown.
     */
    Map<Integer, String> getSecurityPolicyNames(List<Integer> pIds) {
        Map<Integer, String> pMap = new HashMap<Integer, String>();
        for (Integer pId : pIds) {
            FSPolicyInfo pInfo = activePolicies.get(pId);
            if (pInfo == null) {
                // Unknown policies are reported as "Unknown".
                pMap.put(pId, "Unknown");
                continue;
            }

            pMap.put(pId, pInfo.getSecPolProps().getPolicyName());
        }
        return pMap;
    }

    public ClusterInfoForPolicyServer getLatestClusterInfo(boolean isSlave) {
        ClusterInfoForPolicyServer.Builder clusInfoB =
                ClusterInfoForPolicyServer.newBuilder();

        // The cluster ACL is sent only when the caller is not a slave and the cluster has
        // properties loaded.
        if (!isSlave && cluster.getProperties() != null) {
            clusInfoB.setClusterAcl(cluster.getProperties().getAcl());
        }

        // These configuration values are ints, and only the value 1 turns a flag on; for example,
        // cldbRejectRoot() returning 2 gives rejectRoot false.
        clusInfoB.setRejectRoot(conf.cldbRejectRoot() == 1);
        clusInfoB.setSquashRoot(conf.cldbSquashRoot() == 1);
        clusInfoB.setIsGlobalPolicyMaster(conf.isGlobalPolicyMaster());
        clusInfoB.setIsPBSFeatureEnabled(conf.isPolicyBasedSecurityFeatureEnabled());
        clusInfoB.setIsAuditEnabled(conf.auditClusterMgmtOps() == 1);
        clusInfoB.setMaxSecurityPolicy(conf.getMaxAllowedSecurityPolicy());
        clusInfoB.setMaxUnthrottledCompositeId(conf.getMaxUnthrottledCompositeId());
        clusInfoB.setCompositeIdThrottleTimeInSec(conf.getCompositeIdThrottleTimeInSecs());
        return clusInfoB.build();
    }

    /**
     * Does nothing when there is no policy server. A failure at any stage logs and returns before
     * updateAndQueuePolicies runs, so the cache stays as it was.
     */
    public void reloadSecurityPolicies() {
        if (cldbServer.getPolicyServer() == null) {
            return;
        }

        // policyId, latest version
        GetModifiedSecurityPoliciesRequest getPoliciesReq =
                GetModifiedSecurityPoliciesRequest
                .newBuilder()
                .setCreds(cldbServer.getCldbCreds())
                .setClusterInfo(getLatestClusterInfo(false))
                .addAllPvInfo(getPoliciesVersion())
                .build();

        byte[] data;

        try {
            data = PolicyServerRpcCommonUtils.getInstance(30).
                    sendRequestToPolicyServer
                    (SecurityPolicyProc.GetModifiedSecurityPoliciesProc.getNumber(),
                            getPoliciesReq,
                            GetModifiedSecurityPoliciesResponse.class);

            // A null reply counts as a fetch failure and is logged with the port, program id and
            // procedure.
            if (data == null) {
                LOG.error("Error fetching security policies. port:{}, "
                          + "programId: {}, procId: {}",
                          conf.getPolicyServerPort(),
                          MapRProgramId.PolicyServerProgramId,
                          SecurityPolicyProc.GetModifiedSecurityPoliciesProc);
                return;
            }
        } catch (Exception e) {
            LOG.error("Exception while fetching security policies.", e);
            return;
        }

        GetModifiedSecurityPoliciesResponse resp;

        try {
            resp =
                    GetModifiedSecurityPoliciesResponse.parseFrom(data);
            // A non-zero status is the policy server's error code. Nothing is parsed further or
            // applied.
            if (resp.getStatus() != 0) {
                LOG.error("Policy server returned error while fetching "
                          + "Security Policies. err {}", resp.getStatus());
                return;
            }
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Exception while parsing security policies.", e);
            return;
        }

        List<FSPolicyInfo> fsPolicyInfos = resp.getFsPolicyInfoList();

        LOG.debug("reloadSecurityPolicies: received {} policies.", fsPolicyInfos.size());

        //queue latest policies only for FileServers.
        updateAndQueuePolicies(resp.getFsPolicyInfoList());
    }

    public void sendClusterInfoToPolicyServer() {
        // Without a policy server there is nothing to push.
        if (cldbServer.getPolicyServer() == null) {
            return;
        }

        // push all cluster info changes to policy server
        UpdateClusterInfoRequest.Builder reqB =
                UpdateClusterInfoRequest.newBuilder()
                .setCreds(cldbServer.getCldbCreds())
                .setClusterInfo(getLatestClusterInfo(false));

        // Sends the request once. A null reply or an exception is only logged, and nothing is
        // retried.
        try {
            byte[] data =
                    CLDBRpcCommonUtils.getInstance()
                    .sendRequest(
                            MapRProgramId.PolicyServerProgramId.getNumber(),
                            SecurityPolicyProc.
                            UpdateClusterInfoProc.getNumber(),
                            reqB.build(),
                            UpdateClusterInfoResponse.class,
                            conf.getPolicyServerPort());
            if (data == null) {
                LOG.error("Error pushing Cluster Info to policy server.");
            }
        } catch (Exception e) {
            LOG.error("Exception while pushing cluster info to policy sever.",
                                e);
        }
    }

    /*
     * @return: if mode == MASTER_READ_WRITE or
     *          mode == SLAVE_READ_ONLY
     *              returns Active cldb ip:port + inActive cldb ip:port.
     *           else
     *              returns the CLDB node ip:port list.
     */
    public PolicyServerIps getPolicyServerIps() {
        List<IPPort> activeCldbs = new ArrayList<>();
        List<IPPort> inactiveCldbs = new ArrayList<>();
        List<IPPort> externalCldbs = new ArrayList<>();
        List<IPPort> externalInactiveCldbs = new ArrayList<>();
        List<IPPort> ipPort = new ArrayList<>();
        PolicyServerIps retVal = new PolicyServerIps();
        // Only in these two modes are the active CLDBs listed first and the inactive ones after
        // them. Other modes use the plain CLDB node list.
        if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE ||
                conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            CLDBServerHolder.getInstance().
                    getAllCLDBIps(activeCldbs,
                            inactiveCldbs,
                            externalCldbs,
                            externalInactiveCldbs);

            retVal.ips.addAll(activeCldbs);
            retVal.ips.addAll(inactiveCldbs);
            // Positions from this index onward hold the inactive CLDBs.
            retVal.unReachableIndex = activeCldbs.size();
        } else {
            ipPort = CLDBServerHolder.getInstance().
                    getCLDBNodes();
            // If the node list is null or empty, ips stays empty and unReachableIndex keeps
            // Integer.MAX_VALUE.
            if (ipPort != null && ipPort.size() > 0) {
                retVal.ips.addAll(ipPort);
                retVal.unReachableIndex = ipPort.size();
            }
        }
        return retVal;
    }
}
