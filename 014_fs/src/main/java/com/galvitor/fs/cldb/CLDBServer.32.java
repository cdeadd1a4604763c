package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvStoreStaleException;
import com.galvitor.volumemirror.VolumeMirror;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

/** This class implements RPCs on top of CLDB Server object */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck,
        ThreadPoolFinder {
    Topology topology; /* Logical view of the cluster */
    ActiveVolumeMap volumeMap; /* Active volumes */
    AeMap aeMap;
    Table tableStore; /* For persistence */
    MetricsManager metricsManager;
    CLDBConfiguration conf; /* Configuration parameters */
    private VolumeMirror volumeMirror; /* Volume Mirror Manager */
    Security.CredentialsMsg cldbCreds; /* For Authentication */
    CLDBMetrics metrics;
    boolean hitOOM = false;
    long lastKvExceptionLogMsg = 0;

    private final static Logger LOG = LogManager.getLogger(CLDBServer.class);
    private PermissionsManager permsManager = PermissionsManager.getInstance();
    private VolumeManager volumeManager = VolumeManager.getInstance();

    private void updateUsageSmtpConfig(CLDBProto.CLDBConfigParams.Builder paramsTstore,
                                       String smtpPass, String smtpEncKey, String smtpEncAlgo) {
        conf.setProperty("mapr.usage.smtp.password", smtpPass);
        paramsTstore.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys("mapr.usage.smtp.password").setValues(smtpPass).build());

        conf.setProperty("mapr.usage.smtp.sender.maprkey", smtpEncKey);
        paramsTstore.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys("mapr.usage.smtp.sender.maprkey").setValues(smtpEncKey).build());

        conf.setProperty("mapr.usage.smtp.encrypt.algo", smtpEncAlgo);
        paramsTstore.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys("mapr.usage.smtp.encrypt.algo").setValues(smtpEncAlgo).build());
    }

    private void updateSmtpConfig(CLDBProto.CLDBConfigParams.Builder paramsTstore,
                                  String smtpPass, String smtpEncKey, String smtpEncAlgo) {
        conf.setProperty("mapr.smtp.sender.password", smtpPass);
        paramsTstore.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys("mapr.smtp.sender.password").setValues(smtpPass).build());

        conf.setProperty("mapr.smtp.sender.maprkey", smtpEncKey);
        paramsTstore.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys("mapr.smtp.sender.maprkey").setValues(smtpEncKey).build());

        conf.setProperty("mapr.smtp.encrypt.algo", smtpEncAlgo);
        paramsTstore.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys("mapr.smtp.encrypt.algo").setValues(smtpEncAlgo).build());
    }


    private void setIntegerValuedVariable(String key, String value,
                                          CLDBProto.CLDBConfigParams.CLDBConfigParam param, Set<String> subFeatures) {
        subFeatures.remove(key.toLowerCase());
        Integer prevValue = conf.mutableConfigs.get(key);
        conf.mutableConfigs.put(key, Integer.valueOf(value));

        if (key.equals("cldb.dialhome.metrics.poll.interval")) {
            if (!Integer.valueOf(value).equals(prevValue)) {
                /* If the poll interval is changed we need to make
                 * appropriate changes to metric intervals and timer tasks
                 */
                metricsManager.onMetricsPollIntervalChange();
            }
        }
        if (key.equals("cldb.dialhome.metrics.storage.interval")) {
            if (!Integer.valueOf(value).equals(prevValue)) {
                /* If the storage interval is changed we need to make
                 * appropriate changes to metric intervals and timer tasks
                 */
                metricsManager.onMetricsStorageIntervalChange();
            }
        }
        if (key.equalsIgnoreCase("mapr.convert.take.snapshot.on.conversion")) {
            Integer val = Integer.parseInt(param.getValues());
            volumeMirror.setTakeSnapshotOnConvert(getBooleanValue(val));
        }

        if (key.equalsIgnoreCase("mapr.mirror.concurrent.ops")) {
            Integer val = Integer.parseInt(param.getValues());
            volumeMirror.setNumOfConcurrentOps(val);
        }
        if (key.equalsIgnoreCase("mapr.mirror.src.snapshot.expiry.days")) {
            Integer val = Integer.parseInt(param.getValues());
            long expiryTime = val * 24 * 60 * 60 * 1000L;
            volumeMirror.setSrcSnapExpiryTime(expiryTime);
        }

        if (key.equalsIgnoreCase("mapr.audit.data.volume.size.mb")) {
            Integer val = Integer.parseInt(param.getValues());
            volumeMap.updateQuotaOnAuditVolumes(val);
        }
    }

    private boolean getBooleanValue(Integer val) {
        return val == 1;
    }

    int updateConfiguration(String key, String value) {
        conf.mutableConfigsStrings.put(key, value);
        conf.setProperty(key, value);

        CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys(key).setValues(value).build();

        CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder()
                .addParams(param).build();

        // persist the updated parameter
        return tableStore.updateConfig(params);
    }

    int updateConfiguration(String key, int value) {
        conf.mutableConfigs.put(key, value);
        conf.setProperty(key, String.valueOf(value));

        CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys(key).setValues(String.valueOf(value)).build();

        CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder()
                .addParams(param).build();

        // persist the updated parameter
        return tableStore.updateConfig(params);
    }

    private void validateDiskBalancerParameters(String key, CLDBProto.CLDBConfigParams.CLDBConfigParam param,
                                                CLDBProto.CLDBConfigResponse.Builder resp) {
        if (key.equalsIgnoreCase("dbal.avg.bin.size")
                || key.equalsIgnoreCase("dbal.below.avg.bin.size")
                || key.equalsIgnoreCase("dbal.above.avg.bin.size")
                || key.equalsIgnoreCase("dbal.overused.bin.size")) {
            Integer val = Integer.parseInt(param.getValues());
            if (val > 20 || val < 0) {
                LOG.debug("Value of " + key + " must be between 0 and 20");
                resp.setStatus(22).build();
            }
        }
    }

    public CLDBProto.AeLookupResponse aeLookup(RpcCallContext c,
                                               CLDBProto.AeLookupRequest req, Common.IPAddress requestFrom) throws Exception {
        CLDBProto.AeLookupResponse.Builder resp = CLDBProto.AeLookupResponse.newBuilder()
                .setCreds(cldbCreds);

        Security.CredentialsMsg creds = getUserCreds(c,
                req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.aeLookup);
        auditRecord.setResource("cluster");
        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAeLookup, creds) ) {
            return resp.setStatus(1).build();
        }

        if (req.getKeysCount() == 0) {
            /* No entities parameterized in request AE entity filter - lookup all entities */
            return resp.setStatus(aeMap.getAeList(req, resp)).build();
        } else {
            /* Lookup given entities provided filters */
            for (CLDBProto.AeKey k : req.getKeysList()) {
                CLDBProto.AeProperties e = aeMap.getAeProperitesWithSize(k);
                if (e != null) resp.addAeProperty(e);
            }
        }
        return resp.setStatus(0).build();
    }

    public CLDBProto.AeModifyResponse aeModify(RpcCallContext c,
                                               CLDBProto.AeModifyRequest req, Common.IPAddress requestFrom) throws Exception {
        CLDBProto.AeModifyResponse.Builder resp = CLDBProto.AeModifyResponse.newBuilder()
                .setCreds(cldbCreds);

        Security.CredentialsMsg creds = getUserCreds(c,
                req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.aeModify);

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAeModify, creds)) {
            return resp.setStatus(1).build();
        }

        boolean modified = false;
        for (CLDBProto.AeProperties aeProps : req.getAesList()) {
            CLDBProto.AeKey aekey = aeProps.getAeKey();
            auditRecord.setResource(aekey.getName());
            AeMap.AeInfoInMemory oldAeInfoInMemory = aeMap.getAeInfoInMemory(aekey);
            if (oldAeInfoInMemory == null) continue;
            AeMap.AeInfoInMemory newAeInfoInMemory = aeMap.updateAe(aeProps, auditRecord);
            auditOperation(c, auditRecord.getStatus());
            CLDBProto.AeProperties newProps = newAeInfoInMemory.aeProps;
            if (newProps != null) {
                LOG.info("AeModify, aeId:{}", aekey.hasObjectStoreAccountId() ? aekey.getObjectStoreAccountId() : aekey.getName());
                resp.addAes(newProps);

                /* Queue a VOLUME_INFO_UPDATED message for every volume of the entity */
                for (Integer qVolId : newAeInfoInMemory.getVolumeIds()){
                    VolumeInfoInMemory qVolInfo = volumeMap.getVolumeInfoInMemory(qVolId);
                    if(qVolInfo == null) {
                        LOG.debug("AeModify : VID: " + (qVolId) +
                                    " volume not found");
                        continue;
                    }
                    boolean queued = volumeManager.queueVolumePropertiesMessage(qVolInfo);
                    if (!queued) {
                        LOG.debug("AeModify : VID: " + (qVolId) +
                                    " Unable to queue VOLUME_INFO_UPDATED message");
                    }
                }
            }
            modified = true;
        }
        if (modified) {
            resp.setStatus(0);
        } else {
            resp.setStatus(2);
        }
        return resp.build();
    }

    private CLDBProto.AeCreateResponse aeCreate(RpcCallContext c,
                                      CLDBProto.AeCreateRequest req) throws Exception {
        CLDBProto.AeCreateResponse.Builder resp = CLDBProto.AeCreateResponse.newBuilder();

        Security.CredentialsMsg creds = getUserCreds(c,
                req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.aeCreate);

        return aeMap.addObjStoreAeEntry(req);
    }

    private CLDBProto.AeLookupVolumeListResponse aeVolList(RpcCallContext c,
                                                 CLDBProto.AeLookupVolumeListRequest req) throws Exception {
        CLDBProto.AeLookupVolumeListResponse.Builder resp =
                CLDBProto.AeLookupVolumeListResponse.newBuilder();

        Security.CredentialsMsg creds = getUserCreds(c,
                req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.aeVolList);

        return aeMap.getAeVolList(req);
    }

    private CLDBProto.AeRemoveResponse aeRemove(RpcCallContext c, CLDBProto.AeRemoveRequest req) throws Exception {
        CLDBProto.AeRemoveResponse.Builder resp = CLDBProto.AeRemoveResponse.newBuilder().setCreds(cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.aeRemove);

        StringBuilder allAes = new StringBuilder();
        for (CLDBProto.AeKey aekey : req.getAeKeysList()) {
            allAes.append(Util.aeKeyToString(aekey) + ", ");
        }
        allAes.setLength(allAes.length() - 2);
        auditRecord.setResource(allAes.toString());

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAeRemove, creds)) {
            return resp.setStatus(1).build();
        }

        ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
        aeMap.removeEntities(req.getAeKeysList(), ret);
        if (ret.retCode != 0) {
            LOG.error("aeRemove: failed " + ret.description);
            return resp.setStatus(ret.retCode).setErrMsg(ret.description).build();
        }
        return resp.setStatus(0).build();
    }

    public int dumpException(RpcCallContext c, Throwable e) {
        metrics.rpcFailed.inc();
        int err = 3;
        if (e instanceof OutOfMemoryError) {
            hitOOM = true;
        }
        String msg = e.getLocalizedMessage();
        if (e instanceof KvStoreStaleException) {
            if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
                long tmp = Util.elapsedTimeGreaterThan(lastKvExceptionLogMsg,
                        Util.MIN);
                if (tmp != 0) {
                    lastKvExceptionLogMsg = tmp;
                    LOG.error(displayRPCInfo(c) + ". Returning EROFS since the slave CLDB is unable to read local kvstore " + msg, e);
                }
                err = 30;
            } else {
                long tmp = Util.elapsedTimeGreaterThan(lastKvExceptionLogMsg,
                        Util.MIN);
                if (tmp != 0) {
                    lastKvExceptionLogMsg = tmp;
                    LOG.error(displayRPCInfo(c) + " Exception during processing RPC " + msg + " Returning ESRCH ", e);
                }
            }
        } else if (e instanceof KvStoreException) {
            if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY || conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
                getCLDB().shutdown("KvStoreException: " + displayRPCInfo(c) + " Exception during processing RPC " + msg, e);
            }

            if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
                err = 30;
                long tmp = Util.elapsedTimeGreaterThan(lastKvExceptionLogMsg,
                        Util.MIN);
                if (tmp != 0) {
                    lastKvExceptionLogMsg = tmp;
                    LOG.error(displayRPCInfo(c) + ". Slave CLDB got exception reading local kvstore " + msg, e);
                }
            }
        } else {
            getCLDB().shutdown("CldbError", e);
        }
        return err;
    }

    private String getClientTopology(Common.IPAddress clientIP) {
        if (clientIP == null) {
            LOG.debug("getClientTopology: Null IP");
            return null;
        }

        Long tmp = null;
        CLDBRpcCommonUtils.IpAddr clientIpAddr = new CLDBRpcCommonUtils.IpAddr();
        clientIpAddr.copyFrom(clientIP);

        if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            tmp = topology.getClusterNodeOnSlave(clientIpAddr);
        } else {
            List<Long> fsids = topology.getClusterNode(clientIpAddr);
            if (fsids != null && !fsids.isEmpty()) {
                tmp = fsids.get(0);
            }
        }

        if (tmp != null) {
            if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
                CLDBProto.FileServerProperties fsProps = tableStore.getFileServerProperties(tmp);
                if (fsProps != null) {
                    LOG.debug("getClientTopology: Resolved client (known fileserver) " + Util.printIPAddress(clientIP) + " to topology " + fsProps.getTopology());
                    return fsProps.getTopology();
                }
            } else {
                FileServer fs = topology.getFileServerFromId(tmp);
                if (fs != null) {
                    LOG.debug("getClientTopology: Resolved client (known fileserver) " + clientIpAddr.toString() + " to topology " + fs.getLocation());
                    return fs.getLocation();
                }
            }
        }
        String topo = topology.fetchClientNetworkLocation(clientIpAddr.toString());
        LOG.debug("getClientTopology: Resolved client " + clientIpAddr.toString() + " to topology " + topo);
        return topo;
    }

    /**
     * Reorders the active servers of a container for the requesting client.
     * <p>
     * Servers with an epoch lower than the container's latest epoch are dropped, as are
     * servers of read-write containers reporting a higher epoch. Servers on the requesting
     * host are placed first. Servers the CLDB considers unreachable are appended after the
     * reachable ones and are also returned in the unreachable server list.
     */
    CLDBProto.ContainerInfo reOrderAndFilterServerList(
            CLDBProto.ContainerInfo cInfo, Common.IPAddress requestFrom) {
        boolean isRWContainer = Containers.isRWContainer(cInfo.getContainerId());

        if (cInfo.getAServersCount() == 0) {
            LOG.debug("ReorderServerList: Null or Empty server list");
            return cInfo;
        }

        if (requestFrom == null) {
            LOG.debug("ReOrderServerList: Null IP in request from");
            return cInfo;
        }

        CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
        ipAddr.copyFrom(requestFrom);

        cInfo = limitMFSPorts(ipAddr, cInfo);

        List<Common.Server> servers = cInfo.getAServersList();
        int latestEpoch = cInfo.getLatestEpoch();
        LinkedList<Common.Server> activeServersOrdered = new LinkedList<Common.Server>();
        LinkedList<Common.Server> unreachableServersOrdered = new LinkedList<Common.Server>();

        for (Common.Server server : servers) {
            /*
             * Servers with an epoch lower than the latest epoch of the container
             * are not returned. For RW containers a server reporting a higher
             * epoch is logged as an error and not returned either.
             */
            if (server.getEpoch() < latestEpoch) {
                LOG.debug("Container " + cInfo.getContainerId() +
                        " has fileServer " + Util.printIPAddresses(server) +
                        " with lower epoch. Filtering for read");
                continue;
            } else if (isRWContainer && server.getEpoch() > latestEpoch) {
                /*
                 * This should never happen; skip the server.
                 */
                LOG.error("ReorderServerList: Container " + cInfo.getContainerId() +
                        " has fileSever " + Util.printIPAddresses(server) +
                        " with higher epoch.");
                continue;
            }

            boolean added = false;
            if (!isUnreachableFSId(server.getServerId())) {
                List<Common.IPAddress> ipList = Util.getIPAddressList(server, false);
                for (Common.IPAddress ip : ipList) {
                    if (ip.getHost() == requestFrom.getHost()
                            || (ip.getHostIpAddr().equals(requestFrom.getHostIpAddr()))) {
                        activeServersOrdered.addFirst(server);
                        added = true;
                        break; // found a server from same host
                    }
                }

                if (!added) {
                    /* If server was not already added to the active list
                       the add it at the back
                     */
                    activeServersOrdered.addLast(server);
                }
            } else {
                // make sure we add the unreachable server for
                // this client into the front.
                List<Common.IPAddress> ipList = Util.getIPAddressList(server, false);
                for (Common.IPAddress ip : ipList) {
                    if (ip.getHost() == requestFrom.getHost()
                            || (ip.getHostIpAddr().equals(requestFrom.getHostIpAddr()))) {
                        unreachableServersOrdered.addFirst(server);
                        added = true;
                        break; // found a server from same host
                    }
                }

                if (!added) {
                    /* If server was not already added to the unreachable list
                       the add it at the back
                     */
                    unreachableServersOrdered.addLast(server);
                }
            }
        }
        if (unreachableServersOrdered.size() > 0) {
            activeServersOrdered.addAll(unreachableServersOrdered);
        }

        CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo);
        newCInfo.clearAServers();
        newCInfo.addAllAServers(activeServersOrdered);
        newCInfo.clearUnreachableServers();
        newCInfo.addAllUnreachableServers(unreachableServersOrdered);
        CLDBProto.ContainerInfo finalCInfo = newCInfo.build();
        if (LOG.isDebugEnabled()) {
            LOG.debug("reOrderAndFilterServerList: CID:" + newCInfo.getContainerId() + " printing total " + newCInfo.getAServersCount() + " servers out of which unreachables are " + newCInfo.getUnreachableServersCount());
            int i = 0;
            for (Common.Server s : newCInfo.getAServersList()) {
                LOG.debug("Server[" + i + "]:" + Util.printIPAddresses(s));
                i += 1;
            }
            LOG.debug("ContainerInfo " + requestFrom.getHost() + " " + Util.printContainerInfoWithServerId(finalCInfo));
        }
        return finalCInfo;
    }
    private CLDBProto.ContainerInfo limitMFSPorts(CLDBRpcCommonUtils.IpAddr host, CLDBProto.ContainerInfo cInfo) {
        int numMFSPortsToReturn = conf.getNumMFSPortsToReturn();
        int numTotalPortsInServer = cInfo.getMServer().getSecondaryPortsCount() + 1;
        // Dont limit if default value of 0 is set
        if  (numMFSPortsToReturn == 0 || (numMFSPortsToReturn >= Rpc.MAX_RPC_THREADS_PER_INSTANCE)
                || (numMFSPortsToReturn >= numTotalPortsInServer)) {
            return cInfo;
        }
        CLDBProto.ContainerInfo.Builder cInfoBuilder = cInfo.toBuilder();
        limitMFSPortsInServer(host, cInfoBuilder.getMServerBuilder());
        for (Common.Server.Builder aserverBuilder : cInfoBuilder.getAServersBuilderList()) {
            limitMFSPortsInServer(host, aserverBuilder);
        }
        for (Common.Server.Builder iserverBuilder : cInfoBuilder.getIServersBuilderList()) {
            limitMFSPortsInServer(host, iserverBuilder);
        }
        for (Common.Server.Builder userverBuilder : cInfoBuilder.getUServersBuilderList()) {
            limitMFSPortsInServer(host, userverBuilder);
        }
        return cInfoBuilder.build();
    }
}
