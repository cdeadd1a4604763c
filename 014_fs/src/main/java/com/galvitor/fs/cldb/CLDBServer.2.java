package com.galvitor.fs.cldb;

import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.PoliciesTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    Topology topology;
    ActiveVolumeMap volumeMap;
    Table tableStore;
    ZooKeeperClient zkClient;
    CLDBConfiguration conf;
    private List<Common.IPPort> cldbIpPorts = new ArrayList<>();

    long containerlookupdelay = 500;
    private TedServer tedServer = null;
    private static final Logger LOG;
    private PermissionsManager permsManager;
    private VolumeManager volumeManager;
    private StoragePoolHandler storagePoolHandler;
    private SnapcidAllocator snapcidAllocator;
    private RWCidAllocator rwCidAllocator;

    private CLDBProto.PolicyFetchResponse processPolicyFetch(RpcCallContext c, CLDBProto.PolicyFetchRequest req) {
        CLDBProto.PolicyFetchResponse.Builder respB = CLDBProto.PolicyFetchResponse.newBuilder()
                .setStatus(0);

        List<Integer> policyIds = req.getPolicyIdsList();

        // The audit resource is the comma-joined id list, so ids [3, 7] are recorded as "3, 7".
        StringBuilder resStr = new StringBuilder();
        for (int i = 0; i < policyIds.size(); i++) {
            if (i > 0)
                resStr.append(", ");
            resStr.append(policyIds.get(i));
        }

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds()? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setOp(AuditRecord.Op.fetchPolicies);
        auditRecord.setCreds(creds);
        auditRecord.setResource(resStr.toString());

        // Unknown ids do not fail the request. They come back in missingPolicyIds, and the status
        // stays 0.
        List<Integer> missingIds = new ArrayList<Integer>(policyIds.size());

        return respB.addAllPolicies(getPolicyListByIds(policyIds, missingIds)).
                addAllMissingPolicyIds(missingIds).build();
    }

    private CLDBProto.canRemoveSpResponse processCanRemoveSp(RpcCallContext c, CLDBProto.canRemoveSpRequest req) {
        CLDBProto.canRemoveSpResponse.Builder respB = CLDBProto.canRemoveSpResponse.newBuilder()
                .setStatus(0);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds()? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setOp(AuditRecord.Op.canRemoveSp);
        auditRecord.setCreds(creds);
        auditRecord.setResource(req.getSpid());

        // Status 1 means the caller lacks the ClusterCanRemoveSp permission. The audit record is
        // filled in before this check either way.
        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterCanRemoveSp, creds))
            return respB.setStatus(1).build();

        Set<Integer> volSet = storagePoolHandler.getCriticalVolumesOnSP(req.getSpid(), true);

        if (volSet.size() > 0) {
            List<Integer> subList = new ArrayList<>(volSet);
            // At most 100 volume ids go into the message to keep it bounded. Status 16 signals
            // that removal would lose volumes.
            if (subList.size() > 100) {
                subList = subList.subList(0, 100);
            }
            String msg = "Following volumes will be lost due to under replication of one or more containers "
                    + subList;
            return respB.setErrMsg(msg).setStatus(16).build();
        }

        return respB.build();
    }

    private List<CLDBProto.Policy> getPolicyListByIds(List<Integer> policyIds, List<Integer> missingIds) {
        List<CLDBProto.Policy> policyList = new ArrayList<CLDBProto.Policy>();
        PoliciesTable policyTable = PoliciesTable.getInstance();

        for (Integer policyId : policyIds) {
            CLDBProto.Policy policy = policyTable.getPolicyById(policyId);
            // With a null missingIds, unknown ids are just dropped. Found policies keep the order
            // of the requested ids.
            if (policy == null) {
                if (missingIds != null)
                    missingIds.add(policyId);
            } else {
                policyList.add(policy);
            }
        }
        return policyList;
    }

    public TedServer getTedServer() {
        return tedServer;
    }

    // processes only ted events
    private CLDBProto.TedActionResponse processTedAction(CLDBProto.TedActionRequest req) {
        CLDBProto.TedActionResponse.Builder respB = CLDBProto.TedActionResponse.newBuilder();
        // fail all requests
        if (tedServer == null)
            return respB.setStatus(22).setErrMsg("Ted Actions not supported").build();

        if (!req.hasCmd())
            return respB.setStatus(22).setErrMsg("Missing ted command").build();

        if (!req.hasId())
            return respB.setStatus(22).setErrMsg("Missing event id").build();

        TedServer.EventType type = tedServer.getEventType(req.getId());
        // Volume-manager and generic CLDB events may come without an object reference. Every other
        // event type is rejected here without one, before its handler runs.
        if (!req.hasObjectRef()
                && (type != TedServer.EventType.VOLUME_MANAGER_EVENT)
                && (type != TedServer.EventType.GENERIC_CLDB_EVENT)  )
            return respB.setStatus(22).setErrMsg("Missing reference to object").build();

        switch (type) {
            case NODE_EVENT:
                if (processNodeTedEvent(req.getCmd(),
                        req.getId(),
                        req.hasProc() ? Integer.valueOf(req.getProc()) : null,
                        req.hasRetVal() ? Integer.valueOf(req.getRetVal()) : null,
                        req.getObjectRef(),
                        respB) != 0)
                    return respB.build();
                break;
            case VOLUME_EVENT:
                if (processVolumeTedEvent(req.getCmd(),
                        req.getId(),
                        req.hasProc() ? Integer.valueOf(req.getProc()) : null,
                        req.hasRetVal() ? Integer.valueOf(req.getRetVal()) : null,
                        req.getObjectRef(),
                        respB) != 0)
                    return respB.build();
                break;
            case CID_GENERATOR_EVENT:
                if (processCidGeneratorTedEvent(req, req.getCmd(), req.getId(),
                        req.getObjectRef(), respB) != 0)
                    return respB.build();
                break;
            case VOLUME_MANAGER_EVENT:
                if (processVolumeManagerEvent(req, req.getCmd(), req.getId(),
                        req.getObjectRef(), respB) != 0)
                    return respB.build();
                break;
            case KVSTORE_EVENT:
                KvStoreTedManager.getInstance().processTedEvent(req, respB);
                break;
            case GENERIC_CLDB_EVENT:
                processGenericCldbEvent(req.getCmd(), req.getId(),
                        req.hasProc() ? Integer.valueOf(req.getProc()) : null,
                        req.hasRetVal() ? Integer.valueOf(req.getRetVal()) : null);
                // Event 1401 also carries a new value for containerlookupdelay. The request value
                // is parsed as an int and replaces the default of 500.
                if (req.getId() == 1401 && req.hasValue())
                    containerlookupdelay = Integer.parseInt(req.getValue());
                break;
            default:
                return respB.setStatus(22).setErrMsg("Invalid event id " + req.getId() + " specified").build();
        }
        return respB.setStatus(0).build();
    }

    private int processVolumeManagerEvent(CLDBProto.TedActionRequest req,
                                          CLDBProto.TedActionRequest.TedActionType cmd, int id, String objRef,
                                          CLDBProto.TedActionResponse.Builder resp) {
        if (objRef == null) {
            resp.setStatus(22).setErrMsg("Missing reference to object");
            return -1;
        }
        // Only the "volumeid" reference is acted on. Any other reference returns 0 and does
        // nothing, which the caller reports as success.
        if (objRef.equals("volumeid")) {
            if (!req.hasValue()) {
                resp.setStatus(22).setErrMsg("Volume ID not set in the command");
                return -1;
            }
            ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
            volumeManager.handleTedAction(cmd, id, req.getValue(), ret);
            if (ret.retCode != 0) {
                resp.setStatus(ret.retCode)
                        .setErrMsg(ret.description);
                return -1;
            }
        }
        return 0;
    }

    private void processGenericCldbEvent(CLDBProto.TedActionRequest.TedActionType cmd,
                                         int id, Integer procId, Integer retVal) {
        // At this level ENABLEONCE is handled exactly like ENABLE. Every command other than these
        // two disables the event.
        switch (cmd) {
            case ENABLE:
            case ENABLEONCE:
                tedServer.enableEvent(id, procId, retVal);
                break;
            default:
                tedServer.disableEvent(id, procId);
        }
    }

    private int processVolumeTedEvent(CLDBProto.TedActionRequest.TedActionType cmd,
                                      int id, Integer procId, Integer retVal, String objRef,
                                      CLDBProto.TedActionResponse.Builder resp) {
        if (objRef == null) {
            resp.setStatus(22).setErrMsg("Missing reference to object");
            return -1;
        }

        // objRef must be a decimal volume id of an in-memory volume. Anything that fails to parse
        // or resolve is rejected with status 22.
        int volid = 0;
        try {
            volid = Integer.parseInt(objRef);
        } catch (NumberFormatException nfe) {
            resp.setStatus(22).setErrMsg("Invalid volid " + objRef);
            return -1;
        }

        VolumeInfoInMemory vol = volumeMap.getVolumeInfoInMemory(volid);
        if (vol == null) {
            resp.setStatus(22).setErrMsg("Unknown volid " + volid);
            return -1;
        }

        // The event is armed both on the volume itself and in the TED server. ENABLEONCE differs
        // from ENABLE only in the volume-level call.
        switch (cmd) {
            case ENABLE:
                vol.enableTedEvent(id, procId, retVal);
                tedServer.enableEvent(id, procId, retVal);
                break;
            case ENABLEONCE:
                vol.enableTedEventOnce(id, procId, retVal);
                tedServer.enableEvent(id, procId, retVal);
                break;
            default:
                vol.disableTedEvent(id, procId);
                tedServer.disableEvent(id, procId);
        }

        return 0;
    }

    private int processNodeTedEvent(CLDBProto.TedActionRequest.TedActionType cmd,
                                    int id, Integer procId, Integer retVal,
                                    String objRef,
                                    CLDBProto.TedActionResponse.Builder resp) {
        if (objRef == null) {
            resp.setStatus(22).setErrMsg("Missing reference to object");
            return -1;
        }

        // objRef must be a decimal fsid known to the topology. Anything else is rejected with
        // status 22.
        long fsid = 0;
        try {
            fsid = Long.parseLong(objRef);
        } catch (NumberFormatException nfe) {
            resp.setStatus(22).setErrMsg("Invalid fsid " + objRef);
            return -1;
        }

        FileServer fs = topology.getFileServerFromId(fsid);
        if (fs == null) {
            resp.setStatus(22).setErrMsg("Unknown fsid " + fsid);
            return -1;
        }

        // The event is set on the file server first, then on the TED server. ENABLEONCE differs
        // from ENABLE only in the file-server call.
        switch (cmd) {
            case ENABLE:
                fs.enableTedEvent(id, procId, retVal);
                tedServer.enableEvent(id, procId, retVal);
                break;
            case ENABLEONCE:
                fs.enableTedEventOnce(id, procId, retVal);
                tedServer.enableEvent(id, procId, retVal);
                break;
            default:
                fs.disableTedEvent(id, procId);
                tedServer.disableEvent(id, procId);
        }
        return 0;
    }

    private int processCidGeneratorTedEvent(CLDBProto.TedActionRequest req, CLDBProto.TedActionRequest.TedActionType cmd,
                                            int id, String objRef,
                                            CLDBProto.TedActionResponse.Builder resp) {
        if (objRef == null) {
            resp.setStatus(22).setErrMsg("Missing reference to object");
            return -1;
        }

        CIDGenerator cg = null;

        // Pool names match without regard to case. Any name other than these two leaves cg null
        // and is reported as unknown.
        if (objRef.equalsIgnoreCase("rwcidpool")) {
            cg = rwCidAllocator.getGenerator();
        } else if (objRef.equalsIgnoreCase("snapcidpool")) {
            cg = snapcidAllocator.getCIDGenerator();
        }

        if (cg == null) {
            resp.setStatus(22).setErrMsg("Unknown pool name " + objRef);
            return -1;
        }

        // The bump delta is 2048 unless the request value supplies one. A value that does not
        // parse rejects the request before any state changes.
        int delta = 2048;
        if (req.hasValue()) {
            try {
                delta = Integer.parseInt(req.getValue());
            } catch (NumberFormatException nfe) {
                resp.setStatus(22).setErrMsg("Invalid cid bump delta " + req.getValue());
                return -1;
            }
        }

        // Holds the generator's monitor so the TED settings change atomically with respect to
        // other code that locks the same generator.
        synchronized (cg) {
            switch (cmd) {
                case ENABLE:
                    cg.tedMgr.enableTedEvent(id, delta);
                    tedServer.enableEvent(id, null, null);
                    break;
                case ENABLEONCE:
                    cg.tedMgr.enableTedEventOnce(id, delta);
                    tedServer.enableEvent(id, null, null);
                    break;
                // Only the disable path forwards the request's proc to the TED server. Enable
                // always passes null for both proc and retVal.
                default:
                    cg.tedMgr.disableTedEvent(id);
                    tedServer.disableEvent(id, req.hasProc() ? Integer.valueOf(req.getProc()) : null);
            }
        }
        return 0;
    }

    private void populateCldbIps() {
        CLDBRpcCommonUtils cldbRpcUtils = CLDBRpcCommonUtils.getInstance();
    	// Marks the utils as running inside the server before the default cluster addresses are
    	// asked for.
    	cldbRpcUtils.setPartOfServer(true);
        List<CLDBRpcCommonUtils.IpPort> ipPorts = cldbRpcUtils.getDefaultClusterIpPort();
        if (ipPorts == null) {
            LOG.debug("Cldb ips could not be retrieved that was being asked as part of request");
            return;
        }

        // Each port gets an entry even if all of its addresses are invalid and skipped. Later
        // readers skip entries that have no hosts. Each call appends, so calling this twice
        // duplicates entries.
        for (CLDBRpcCommonUtils.IpPort ipPort : ipPorts) {
            Common.IPPort.Builder ipPortBuilder = Common.IPPort.newBuilder().setPort(ipPort.getPort());
            for (CLDBRpcCommonUtils.IpAddr ip : ipPort.getAddr()) {
                if (ip.isValid()) {
                    LOG.debug("Adding Cldb IP : {} port {}", ip.toString(), ipPort.getPort());
                    // IPv4 addresses go into hosts as ints, and all others into hostIpAddrs.
                    // Matching code checks both lists.
                    if (ip.hasIpv4()) {
                        ipPortBuilder.addHosts(ip.toInt());
                    } else {
                        ipPortBuilder.addHostIpAddrs(ip.toIpAddrMsg());
                    }
                } else {
                    LOG.error("Skipping Cldb IP : {} port {}", ip.toString(), ipPort.getPort());
                }
            }
            cldbIpPorts.add(ipPortBuilder.build());
        }
    }

    /**
     * Merges the active nodes from ZooKeeper with the configured CLDB addresses that resolve to a
     * cluster node. The contains check keeps each fsid only once. Without a ZooKeeper client, only
     * configured addresses are used.
     */
    public List<Long> getCLDBNodes(boolean skipThis) {
        List<Long> list = (zkClient != null) ?
                zkClient.getActiveCLDBNodes(skipThis)
                : new ArrayList<Long>(5);
        for (Common.IPPort ipPort : cldbIpPorts) {
            if (ipPort.getHostsCount() == 0 && ipPort.getHostIpAddrsCount() == 0) {
                continue;
            }
            CLDBRpcCommonUtils.IpAddr cldbIpAddr = new CLDBRpcCommonUtils.IpAddr();
            cldbIpAddr.copyFrom(ipPort);
            Long fsid = topology.getClusterNode(cldbIpAddr, ipPort.getPort());
            if (fsid == null) {
                continue;
            }
            // With skipThis, this server's own id is left out of the configured addresses as well.
            if (skipThis && fsid == conf.getServerId())
                continue;

            if (!list.contains(fsid)) {
                list.add(fsid);
            }
        }
        return list;
    }

    /**
     * Returns the live internal list, not a copy, so callers must not modify it.
     */
    public List<Common.IPPort> getCLDBNodes() {
        return cldbIpPorts;
    }


    public Map<String, String> getExternalIpMap() {
        Map<String, String> hostExtIpMap = new HashMap<String, String>();
        if (zkClient == null) {
            return hostExtIpMap;
        }
        CLDBConfiguration conf = this.conf;
        String path = "/external_ip";
        List<String> hosts = zkClient.getChildren(path);

        LOG.debug("getExternalIpMap: hosts with external ips: {}", hosts);
        for (String host : hosts) {
            // ZooKeeper child names may carry quotes. They are turned into spaces and trimmed, so
            // the name is used bare.
            host = host.replace("\"", " ").trim();
            String extIp = getHostExternalIps(host);
            // getHostExternalIps never returns null, so a host whose joined IP string is empty is
            // skipped and logged.
            if (extIp != null && !extIp.isEmpty()) {
                hostExtIpMap.put(host, extIp);
                LOG.debug("getExternalIpMap: added {}:{}", host, extIp);
            } else {
                LOG.info("getExternalIpMap: skipped {}:{}", host, extIp);
            }
        }

        LOG.debug("getExternalIpMap: returning {} entries.", hostExtIpMap.size());
        return hostExtIpMap;
    }

    private String getHostExternalIps(String hostname) {
        StringBuilder sb = new StringBuilder();
        if (zkClient != null) {
            List<String> extIps = zkClient.getHostExternalIps(hostname);
            LOG.debug("getHostExternalIps: extIps.len:{}, {}", extIps.size(), extIps);
            // Quotes are stripped and comma-separated values are flattened into one list, so
            // entries "a,b" and "c" give "a, b, c". A string is returned even with no ZooKeeper
            // client.
            for (String ipStr : extIps) {
                ipStr = ipStr.replace("\"", " ").trim();
                String [] tokens = ipStr.split(",");
                for (String str : tokens) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(str);
                }
            }
        } else {
            LOG.error("getHostExternalIps: zkClient is null.");
        }
        String retVal = sb.toString().trim();
        LOG.debug("getHostExternalIps: host:{} ext IPs:{}", hostname, retVal);
        return retVal;
    }

    public String getHostToExternalIps(String hostname) {
        List<CLDBRpcCommonUtils.IpAddr> ips = tableStore.getHostToExternalIps(hostname);
        // Returns null when the table has no entry for the host, and otherwise returns its
        // addresses joined with ", ".
        if (ips == null) {
            LOG.debug("Couldnt find external ip for hostname:"+hostname);
            return null;
        }
        StringBuilder extips = new StringBuilder();
        for (CLDBRpcCommonUtils.IpAddr host : ips) {
            if (extips.length() > 0) {
                extips.append(", ");
            }
            extips.append(host.toString());
        }
        String outIps = extips.toString().trim();
        LOG.debug("getHostToExternalIp host:"+hostname+" extIps:"+ outIps);
        return outIps;
    }

    /**
     * Inactive CLDBs are those ZooKeeper knows about that are not active. Configured addresses
     * that match neither active nor inactive entries are appended to inactiveCldbs. Without
     * ZooKeeper, every configured address ends up there.
     */
    public void getAllCLDBIps(List<Common.IPPort> activeCldbs, List<Common.IPPort> inactiveCldbs,
                              List<Common.IPPort> externalCldbs, List<Common.IPPort> externalInactiveCldbs) {
        List<Long> activeCldbFsIds = zkClient != null ?
                zkClient.getActiveCLDBNodes(false) : new ArrayList<Long>(5);
        Map<Long, CLDBProto.CldbInfo> allCldbInfo = zkClient != null ?
                zkClient.getAllCLDBInfo() : new HashMap<Long, CLDBProto.CldbInfo>(5);

        Set<Long> allCldbFsIds = new HashSet<>(allCldbInfo.keySet());
        allCldbFsIds.removeAll(activeCldbFsIds);
        List<Long> inactiveCldbFsIds = new ArrayList<Long>(allCldbFsIds);

        for (Long fsId : activeCldbFsIds) {
            CLDBProto.CldbInfo cldbInfo = allCldbInfo.get(fsId);
            // A node with no CldbInfo entry is skipped and contributes no address.
            if (cldbInfo != null) {
                addInternalCLDBIps(fsId, cldbInfo.getInternalPort(), activeCldbs);
                int externalPort = cldbInfo.getExternalPort();
                addExternalCLDBIps(fsId, externalPort, externalCldbs);
            }
        }
        for (Long fsId : inactiveCldbFsIds) {
            CLDBProto.CldbInfo cldbInfo = allCldbInfo.get(fsId);
            if (cldbInfo != null) {
                addInternalCLDBIps(fsId, cldbInfo.getInternalPort(), inactiveCldbs);
                int externalPort = cldbInfo.getExternalPort();
                addExternalCLDBIps(fsId, externalPort, externalInactiveCldbs);
            }

        }
        List<Common.IPPort> missingIpPorts = getMissingIpPorts(activeCldbs, inactiveCldbs);
        if (missingIpPorts != null) {
            inactiveCldbs.addAll(missingIpPorts);
        }
    }

    /**
     * Returns null, not an empty list, when every configured address is already reported.
     */
    private List<Common.IPPort> getMissingIpPorts(List<Common.IPPort> activeCldbs, List<Common.IPPort> inactiveCldbs) {
        Set<Common.IPPort> allcldbIps = new HashSet<Common.IPPort>(activeCldbs);
        allcldbIps.addAll(inactiveCldbs);
        List<Common.IPPort> missingIpPorts = null;
        for (Common.IPPort ipPort : cldbIpPorts) {
            if (hasIp(allcldbIps, ipPort)) {
                allcldbIps.remove(ipPort);
            } else {
                if (missingIpPorts == null) {
                    missingIpPorts = new ArrayList<Common.IPPort>();
                }
                missingIpPorts.add(ipPort);
            }
        }
        return missingIpPorts;
    }

    /**
     * Two entries match if they share any IPv4 int or any IpAddrMsg, and the port is not compared.
     * An entry with no addresses never matches, so it always counts as missing.
     */
    private boolean hasIp(Set<Common.IPPort> allcldbIps, Common.IPPort ipPort) {
        if (ipPort.getHostsList().size() == 0 && ipPort.getHostIpAddrsList().size() == 0) {
            return false;
        }
        for (Common.IPPort inCldbIpPort : allcldbIps) {
            if (inCldbIpPort.getHostsList().size() == 0 && inCldbIpPort.getHostIpAddrsList().size() == 0) {
                continue;
            }
            for (int cldbHost : inCldbIpPort.getHostsList()) {
                for (int host : ipPort.getHostsList()) {
                    if (host == cldbHost) {
                        return true;
                    }
                }
            }
            for (Security.IpAddrMsg cldbHost : inCldbIpPort.getHostIpAddrsList()) {
                for (Security.IpAddrMsg host : ipPort.getHostIpAddrsList()) {
                    if (host.equals(cldbHost)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public List<Integer> getLocalKvStorePorts() {
        // Returns null, not an empty list, when there is no ZooKeeper client.
        if (zkClient == null) {
            if (LOG.isFatalEnabled())
                LOG.fatal("Not connected to ZK, can't fetch kvstore port");
            return null;
        }

        return zkClient.getLocalKvStorePorts();
    }

    void addInternalCLDBIps(Long fsId, int internalPort, List<Common.IPPort> internalCldbs) {
        CLDBProto.FileServerProperties fsProps;
        // In MASTER_READ_WRITE mode properties come from the in-memory topology, and otherwise
        // from the table store.
        if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            fsProps = topology.getFileServerProperties(fsId);
        } else {
            fsProps = tableStore.getFileServerProperties(fsId);
        }

        // Nothing is added when the node's properties are unknown, the target list is null, or the
        // node has no IPs.
        if ((fsProps == null) ||
                (internalCldbs == null) || (fsProps.getIpsCount() == 0)) {
            return;
        }

        Common.IPPort.Builder ipPort = Common.IPPort.newBuilder().setPort(internalPort);

        for (Common.IPAddress ip : fsProps.getIpsList()) {
            if (ip.hasHostIpAddr()) {
                ipPort.addHostIpAddrs(ip.getHostIpAddr());
            } else {
                ipPort.addHosts(ip.getHost());
            }
        }
        internalCldbs.add(ipPort.build());

    }

    void addExternalCLDBIps(Long fsId, int externalPort, List<Common.IPPort> externalCldbs) {
        CLDBProto.FileServerProperties fsProps;
        if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            fsProps = topology.getFileServerProperties(fsId);
        } else {
            fsProps = tableStore.getFileServerProperties(fsId);
        }

        // Nothing is added when the properties are unknown, the target list is null, or the node
        // has no external IPs.
        if ((fsProps == null) ||
                (externalCldbs == null) || (fsProps.getExternalIpsCount() == 0)) {
            return;
        }
        Common.IPPort.Builder ipPort = Common.IPPort.newBuilder().setPort(externalPort);

        for (Common.IPAddress ip : fsProps.getExternalIpsList()) {
            if (ip.hasHostIpAddr()) {
                ipPort.addHostIpAddrs(ip.getHostIpAddr());
            } else {
                ipPort.addHosts(ip.getHost());
            }
        }
        externalCldbs.add(ipPort.build());
    }


}
