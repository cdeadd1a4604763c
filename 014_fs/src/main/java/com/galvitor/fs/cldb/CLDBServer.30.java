package com.galvitor.fs.cldb;

import com.google.protobuf.ByteString;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.security.DareKeyManager;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ClusterStats;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.Scanner;
import com.galvitor.security.UnixUserGroupHelper;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {
    Topology topology;
    ActiveVolumeMap volumeMap;
    ActiveContainersMap containersMap;
    AeMap aeMap;
    Table tableStore;
    DareKeyManager dareKeys;
    CLDBConfiguration conf;
    Security.CredentialsMsg cldbCreds;
    private UnixUserGroupHelper userInfo;
    Map<Integer, Long> blacklistedAes;
    Map<String, String> dbReplGatewayCache;
    boolean cldbVolumeMinReplEnabled;
    private static final Logger LOG;
    private PermissionsManager permsManager;
    private static final ThreadLocal<Common.IPAddress> thrLocalCaller;

    /*
     * CLDB pretends that a dummy localhost performed a particular action.
     * Packing the enum task value  into IP Address port so that it does not require
     * additional field in IP address message.
     */
    public static enum ThreadLocalTask {
        SnapshotRemove(0), SnapshotCreate(1),
        SnapshotChecknCreate(2), PurgeTask(3),
        MonitorThread(4), ContainerCreate(5),
        MissingContainer(6), RepairContainer(7),
        InvalidSnapshot(8), PurgeExecutor(9),
        LostResponse(10), ReplicationTypeConverter(11),
        StoragePoolOffline(12), SnapshotRestore(13), Max(14);

        private final int task;

        private ThreadLocalTask(int myTask) {
            task = myTask;
        }

        int getTaskValue() {
            return task;
        }
    }

    private static final int dummyLocalHost;
    private VolumeManager volumeManager;
    private Cluster cluster;
    private ClusterStats clusterStats;

    private CLDBProto.GetDareKeyResponse processDareKeyGetRequest(RpcCallContext c, CLDBProto.GetDareKeyRequest req) {
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            String errorString = "processDareKeyGetRequest: Request does not contain credentials of the caller";
            LOG.debug(errorString);
            return CLDBProto.GetDareKeyResponse.newBuilder().setStatus(22).setErrMsg(errorString).build();
        }

        Common.GuidMsg guidMsg = req.getGuidMsg();
        if (guidMsg == null) {
            return CLDBProto.GetDareKeyResponse.newBuilder().setStatus(22).setErrMsg("Invalid request, SP guid is missing.").build();
        }

        if (!requestFromFileServer(creds)) {
            if (LOG.isInfoEnabled()) {
                LOG.info("processDareKeyGetRequest: Insuffecient privileges to query dare key. SP guid " + guidMsg.getId640() + ":" + guidMsg.getId641());
            }
            return CLDBProto.GetDareKeyResponse.newBuilder().setStatus(1).setErrMsg("Caller does not have sufficient privileges").build();
        }

        ByteString spKeyAndIv = dareKeys.getDareKeyForSp(guidMsg);
        if (spKeyAndIv == null) {
            return CLDBProto.GetDareKeyResponse.newBuilder().setStatus(22).setErrMsg("Failed to get dare key for SP").build();
        }

        return CLDBProto.GetDareKeyResponse.newBuilder().setStatus(0).setSpKeyAndIv(spKeyAndIv).build();
    }

    public void setBlacklistUpdatedFlag() {
        List<FileServer> fileServers = topology.getFileServers();
        for (FileServer fileServer : fileServers) {
            fileServer.setUpdateBlacklistAeInfo();
        }
    }

    private Integer getBlacklistedUser(CLDBProto.BlacklistAddRequest req) {
        int idToBeAdded = -1;
        if (req.getType().equals(CLDBProto.BlacklistAddRequest.EntityType.USER)) {
            String username = req.getName();
            try {
                idToBeAdded = userInfo.getUserId(username);
            } catch (SecurityException se) {
                LOG.debug("Not a valid blacklist add request. User {} not found", username);
            }
        }
        return idToBeAdded;
    }

    /**
     * Get the list of the blacklisted aes from the map
     */
    private CLDBProto.BlacklistListResponse processBlacklistListRequest(RpcCallContext c,
                                                                        CLDBProto.BlacklistListRequest req) {
        CLDBProto.BlacklistListResponse.Builder resp = CLDBProto.BlacklistListResponse.newBuilder().setCreds(cldbCreds);

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setOp(AuditRecord.Op.listBlacklist);
        auditRecord.setCreds(creds);
        auditRecord.setResource("cluster");

        if (creds == null) {
            String errorString = "Request does not contain credentials of the caller";
            LOG.debug(errorString);
            return resp.setStatus(22).setErrMsg(errorString).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterProcessBlacklist, creds)) {
            return resp.setStatus(1).setErrMsg("Caller does not have sufficient privileges").build();
        }

        LOG.debug("Populating the blacklisted ae entries in blacklist list response");
        Set<Map.Entry<Integer, Long>> aes = blacklistedAes.entrySet();
        CLDBProto.BlacklistedAeMsg.Builder aeMsgBuilder = null;
        for (Map.Entry<Integer, Long> entry : aes) {
            aeMsgBuilder = CLDBProto.BlacklistedAeMsg.newBuilder();
            aeMsgBuilder.setId(entry.getKey());
            aeMsgBuilder.setBlacklistTime(entry.getValue());
            resp.addBlacklistedAes(aeMsgBuilder.build());
        }
        return resp.setStatus(0).build();
    }

    /**
     * Add the entry to the remoteSnapDelete list
     */
    private CLDBProto.AddRemoteSnapDeleteResponse addRemoteSnapshotToDelete(RpcCallContext c,
                                                                            CLDBProto.AddRemoteSnapDeleteRequest req) {
        CLDBProto.AddRemoteSnapDeleteResponse.Builder resp = CLDBProto.AddRemoteSnapDeleteResponse.newBuilder()
                .setCreds(cldbCreds);

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        if (creds == null) {
            String errorString = "Request does not contain credentials of the caller";
            LOG.debug(errorString);
            return resp.setStatus(22).setErrMsg(errorString).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterRemSsDeleteAdd, creds)) {
            return resp.setStatus(1).setErrMsg("Caller does not have sufficient privileges").build();
        }

        if (req.hasSnapshotId() && req.hasClusterName()) {
            int snapshotId = req.getSnapshotId();
            String clusterName = req.getClusterName();
            LOG.debug("Adding remote snapshot delete entry for snapshot id {}  of cluster {}", snapshotId,
                    clusterName);
            int status = tableStore.addRemoteSnapshotToDelete(snapshotId, clusterName);
            if (status != 0) {
                return resp.setStatus(10003).setErrMsg("Failed to add entry to the table").build();
            }
            LOG.info("Adding remote snapshot delete entry for snapshot id " + snapshotId + " of cluster "
                    + clusterName);
            return resp.setStatus(0).build();
        }
        return resp.setStatus(22).setErrMsg("Request does not have snapshot id or cluster name").build();
    }

    public int removeRemoteSnapshotDeleteEntry(int snapshotId, String clusterName) {
        return tableStore.removeRemoteSnapshotToDelete(snapshotId, clusterName);
    }

    public List<String> getRemoteSnapshotsToDelete() {
        return tableStore.getRemoteSnapshotsToDelete();
    }

    private CLDBProto.DBReplGatewayConfigSetResponse processDBReplGatewayConfigSetRequest(RpcCallContext c,
                                                                                          CLDBProto.DBReplGatewayConfigSetRequest req) {

        CLDBProto.DBReplGatewayConfigSetResponse.Builder resp = CLDBProto.DBReplGatewayConfigSetResponse
                .newBuilder();

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.dbreplGatewayConfigSet);
        auditRecord.setResource("cluster");
        auditRecord.setValues(req.getClusterName(), "", req.getGatewayConfig());

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterDbReplGatewayConfigSet, creds)) {
            return resp.setStatus(1).build();
        }

        int status = updateDBReplGatewayConfig(req.getClusterName(), req.getGatewayConfig());

        return resp.setStatus(status).build();
    }

    public int updateDBReplGatewayConfig(String clustername, String gwConfig) {
        int status;
        if (gwConfig == null || gwConfig.length() == 0) {
            dbReplGatewayCache.remove(clustername);
            LOG.debug("updateDBReplGatewayConfig: removed cluster {} from dbReplGatewayCache", clustername);
            status = 0;
        } else {
            LOG.info("updateDBReplGatewayConfig: adding to gateway cache {} : {}", clustername, gwConfig);
            status = tableStore.dbReplGatewayConfigSet(clustername, gwConfig);
            if (status != 0) {
                LOG.error("updateDBReplGatewayConfig failed: {}:{}, status: {}", clustername, gwConfig, status);
            } else {
                dbReplGatewayCache.put(clustername, gwConfig);
            }
        }
        return status;
    }

    private CLDBProto.DBReplGatewayConfigGetResponse processDBReplGatewayConfigGetRequest(RpcCallContext c,
                                                                                          CLDBProto.DBReplGatewayConfigGetRequest req) {
        CLDBProto.DBReplGatewayConfigGetResponse.Builder resp = CLDBProto.DBReplGatewayConfigGetResponse
                .newBuilder();
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setOp(AuditRecord.Op.dbreplGatewayConfigGet);
        auditRecord.setCreds(creds);
        auditRecord.setResource(req.getClusterName());

        int status = 0;

        String gatewayConfig = dbReplGatewayCache.get(req.getClusterName());
        if (gatewayConfig == null) {
            status = 2;
            LOG.debug("dbReplGatewayConfigGet: Cluster: {} entry does not exist", req.getClusterName());
            return resp.setStatus(status).build();
        }
        return resp.setStatus(status).setGatewayConfig(gatewayConfig).build();
    }

    private CLDBProto.DBReplGatewayConfigListResponse processDBReplGatewayConfigListRequest(RpcCallContext c,
                                                                                            CLDBProto.DBReplGatewayConfigListRequest req) {
        CLDBProto.DBReplGatewayConfigListResponse.Builder resp = CLDBProto.DBReplGatewayConfigListResponse
                .newBuilder();

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setOp(AuditRecord.Op.dbreplGatewayConfigList);
        auditRecord.setCreds(creds);
        auditRecord.setResource("cluster");

        if (dbReplGatewayCache.isEmpty()) {
            return resp.setStatus(0).build();
        }

        int num = 0;
        int numConfigs = 64;

        for (Map.Entry<String, String> entry : dbReplGatewayCache.entrySet()) {
            if (num == 0 && req.hasStartClusterName()
                    && !req.getStartClusterName().equals(entry.getKey())
                ) {
                continue;
            }
            if (++num > numConfigs) {
                resp.setCookie(entry.getKey());
                break;
            }

            CLDBProto.DBReplGatewayConfigListResponse.GatewayConfig gwConfig = CLDBProto.DBReplGatewayConfigListResponse.GatewayConfig
                    .newBuilder()
                    .setClusterName(entry.getKey())
                    .setGatewayConfig(entry.getValue()).build();

            resp.addGatewayConfigs(gwConfig);
        }

        return resp.setStatus(0).build();
    }

    private void loadDBReplGatewayConfigs(Map<String, String> gwMap) {
        Scanner dbReplGatewayConfigScanner = tableStore.dbReplGatewayConfigScanner();
        if (dbReplGatewayConfigScanner == null) {
            return;
        }
        Fileserver.KvMsg msg = null;

        while ((msg = dbReplGatewayConfigScanner.next()) != null) {
            gwMap.put(msg.getKey().getVarKey().toStringUtf8(), msg.getValue().toStringUtf8());
        }
        dbReplGatewayConfigScanner.close();

    }

    private CLDBProto.DBReplGatewayConfigDeleteResponse processDBReplGatewayConfigDeleteRequest(RpcCallContext c,
                                                                                                CLDBProto.DBReplGatewayConfigDeleteRequest req) {

        CLDBProto.DBReplGatewayConfigDeleteResponse.Builder resp = CLDBProto.DBReplGatewayConfigDeleteResponse
                .newBuilder();

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.dbreplGatewayConfigDelete);
        auditRecord.setResource(req.getClusterName());

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterDbReplGatewayConfigDelete, creds)) {
            return resp.setStatus(1).build();
        }

        int status = tableStore.dbReplGatewayConfigDelete(req.getClusterName());
        if (status != 0) {
            LOG.error("DBReplGatewayConfigDelete: Cluster: " + req.getClusterName() + " failed status: " + status);
        } else {
            dbReplGatewayCache.remove(req.getClusterName());
        }
        return resp.setStatus(status).build();
    }

    public long getClusterCapacityMB() {
        return clusterStats.getClusterCapacityMB();
    }

    public long getClusterAvailableMB() {
        return clusterStats.getClusterAvailableMB();
    }

    public long getClusterUsedMB() {
        return clusterStats.getClusterUsedMB();
    }

    public long getClusterUsedPercentage() {
        return clusterStats.getClusterUsedPercentage();
    }

    public long getClusterMemCapacityMB() {
        return clusterStats.getClusterMemCapacityMB();
    }

    public long getClusterMemUsedMB() {
        return clusterStats.getClusterMemUsedMB();
    }

    public long getClusterMemAvailableMB() {
        return clusterStats.getClusterMemCapacityMB() - clusterStats.getClusterMemUsedMB();
    }

    public long getClusterCpuIdle() {
        return clusterStats.getClusterCpuIdle();
    }

    public long getClusterCpuUtilization() {
        return 100 * clusterStats.getClusterNumNodes() - clusterStats.getClusterCpuIdle();
    }

    public long getClusterCpuTotal() {
        return clusterStats.getClusterCpuTotal();
    }

    public double getClusterCpuUsed() {
        return clusterStats.getClusterCpuUsed();
    }

    public long getClusterDbReplBytesReceived() {
        return clusterStats.getClusterDbReplBytesReceived();
    }

    public long getClusterDbReplBytesSent() {
        return clusterStats.getClusterDbReplBytesSent();
    }

    public long getClusterStreamBytesProduced() {
        return clusterStats.getClusterStreamBytesProduced();
    }

    public long getClusterStreamBytesConsumed() {
        return clusterStats.getClusterStreamBytesConsumed();
    }

    public boolean fileServerExists(long fileServerId) {
        if (topology.getFileServerFromId(fileServerId) == null) {
            return false;
        }
        return true;
    }

    private int getDefaultOwnerId() {
        return cluster.getOwnerUid();
    }

    private CLDBProto.AeKey getDefaultAE() {
        return CLDBProto.AeKey.newBuilder()
                .setName(cluster.getOwnerName())
                .setType(false) // user.
                .build();
    }

    public String fetchSuperUserEmail() {
        return aeMap.fetchAeEmail(getDefaultAE());
    }

    private synchronized void createKvStoreVolume() throws Exception {
        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(conf.getKvStoreCID());
        if ((cInfo == null) || (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)) {
            // Only a read-write master with the KvStore container acts here
            return;
        }
        /*
         * Create the KvStore volume if it is not present; otherwise
         * register its root container.
         */
        if (volumeMap.getVolumeProperties(conf.getKvStoreVID()) == null) {
            if (LOG.isInfoEnabled()) {
                    LOG.info("Init: Creating KvStore Volume Name:" + conf.getKvStoreVolumeNameNew() + " Owner:" + cluster
                        .getOwnerName() + " AE:" + cluster.getOwnerName() + " Replication factor:" +
                        conf.CLDB_MAPR_CLUSTER_ROOT_REPL);
            }

            // set minimum replication.
            int minRepl = conf.cldbVolumesMinDefaultReplication();
            if (cldbVolumeMinReplEnabled) {
                minRepl = 1;
            }

            CLDBProto.ReplicationPolicy repl = CLDBProto.ReplicationPolicy.newBuilder().setNumReplicas(conf.cldbVolumesDefaultReplication()).setGuaranteedMinReplicas(minRepl).build();
            CLDBProto.VolumeProperties volProperties = CLDBProto.VolumeProperties.newBuilder()
                    .setVolumeName(conf.getKvStoreVolumeNameNew())
                    .setReplicationPolicy(repl)
                    .setMounted(false)
                    .setOwnerId(getDefaultOwnerId())
                    .setVolumeAe(getDefaultAE())
                    .setVolumetype(Common.VolumeType.VTRW)
                    .setCoalesceInterval(60)
                    .build();

            Security.CredentialsMsg.Builder credsBuilder = Security.CredentialsMsg.newBuilder()
                    .setUid(cluster.getOwnerUid())
                    .addGids(cluster.getOwnerGids()[0]);

            CLDBProto.VolumeCreateRequest req = CLDBProto.VolumeCreateRequest.newBuilder()
                    .setVolProperties(volProperties)
                    .setCreds(credsBuilder)
                    .setRootContainer(cInfo)
                    .setVolumeId(conf.getKvStoreVID())
                    .build();

            CLDBProto.VolumeCreateResponse resp = volumeManager.volumeCreate(null, req);
            if (resp.getStatus() != 0) {
                LOG.error("Init: KvStore volume " + conf.getKvStoreVolumeNameNew() +
                        " create failed with status." + resp.getStatus());
            }
        } else {
            //
            // For existing volume, make sure that container id is properly inserted.
            //
            int retval = volumeManager.insertRootContainerEntry(conf.getKvStoreVID(),
                    cInfo.getContainerId());
            if (retval != 0) {
                throw new Exception("Unable to insert CLDB volume root container info into volumeContainerMap");
            }
        }
    }

    static public void setLocalhostCaller(ThreadLocalTask port) {
        Common.IPAddress requestFrom = Common.IPAddress.newBuilder()
            .setHost(dummyLocalHost)
            .setPort(port.getTaskValue()).build();
        thrLocalCaller.set(requestFrom);
    }

    public String getLocalThreadCallerPrintable() {
        if (thrLocalCaller.get() == null) {
            return "Unknown";
        }
        int whichTask = thrLocalCaller.get().getPort();
        if (whichTask >= ThreadLocalTask.Max.getTaskValue()) {
            return "Unknown";
        }
        return ThreadLocalTask.values()[whichTask].name();
    }

    public void removeLocalhostCaller() {
        thrLocalCaller.remove();
    }

    void addConfigParam(CLDBProto.CLDBConfigParams.Builder cBuilder, String key, AuditRecord auditRecord) {
        if (key == null || key.isEmpty())
            return;
        if (key.equalsIgnoreCase("mapr.fs.permissions.superuser")) {
            CLDBProto.CLDBConfigParams.CLDBConfigParam.Builder b =
                    CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder();
            b.setKeys(key);
            b.setValues(cluster.getOwnerName());
            cBuilder.addParams(b);
            return;
        }
        // These keys are never returned
        if (conf.getProperty(key) == null ||
                key.equalsIgnoreCase("mapr.smtp.sender.maprkey") ||
                key.equalsIgnoreCase("aaaa") ||
                key.equalsIgnoreCase("mapr.eula.user") ||
                key.equalsIgnoreCase("mapr.eula.time") ||
                key.equalsIgnoreCase("mapr.mirror.src.snapshot.expiry.days")) {
            return;
        }

        if (auditRecord != null) {
            String val = conf.getProperty(key);

            if (key.indexOf("passwd") >= 0) {
                val = "";
            }
            KeyValue keyValue = new KeyValue(key, val, "");
            auditRecord.addKeyValue(keyValue);
        }

        CLDBProto.CLDBConfigParams.CLDBConfigParam.Builder b =
                CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder();
        String v;
        b.setKeys(key);
        v = conf.getProperty(key);
        b.setValues(v);
        cBuilder.addParams(b);
        return;
    }

}
