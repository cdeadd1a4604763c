package com.galvitor.fs.cldb;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

    CLDB cldb;

    Topology topology;
    Containers containers;
    ActiveVolumeMap volumeMap;
    ActiveContainersMap containersMap;
    Table tableStore;
    CLDBConfiguration conf;
    CldbDiagnostics cldbDiag;
    Security.CredentialsMsg cldbCreds;
    private UnixUserGroupHelper userInfo;
    Thread waitForLocalKvStore;

    boolean cldbVolumeMinReplEnabled;
    private boolean kvstoreHasMaster;
    boolean firstTimeClusterStart;
    boolean cldbVolMinReplChanged;
    private CLDBProto.VolumeProperties cldbVolProps;
    long becomeReadWriteTime;
    long cldbStartTime;
    boolean becomingReadWrite;
    BecomeMaster becomeMaster;
    private static final Logger LOG;
    private VolumeManager volumeManager;
    private Cluster cluster;
    private ContainerAllocatorInf containerAllocator;
    private List<Common.IPAddress> cldbMasterIps = null;

    /**
     * Gets the current EULA status
     */
    License.EulaShowAcceptResponse getEula() {
        License.EulaShowAcceptResponse.Builder b = License.EulaShowAcceptResponse.newBuilder();
        String user =  conf.getProperty("mapr.eula.user");
        if (user != null) {
            b.setAcceptedUser(user);
            // Long.valueOf throws if the time property is missing or not numeric.
            b.setAcceptedTime(Long.valueOf(conf.getProperty("mapr.eula.time")));
        }
        b.setStatus(0);
        return b.build();
    }

    /**
     * The first acceptance wins: later calls return 0 and change nothing. The in-memory values are
     * set before the kvstore write, so they remain set even when that write returns an error.
     */
    int updateEula(String user) {
        /*
         * check to see if eula was already accepted, if so, nothing to do
         */
        if (conf.getProperty("mapr.eula.user") != null) {
            return 0;
        }
        String time = Long.toString(System.currentTimeMillis());
        /*
         * save to in-mem hash table
         */
        conf.setProperty("mapr.eula.user", user);
        conf.setProperty("mapr.eula.time", time);
        /*
         * persist in KV Store
         */
        CLDBProto.CLDBConfigParams.CLDBConfigParam param1 = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys("mapr.eula.user").setValues(user).build();
        CLDBProto.CLDBConfigParams.CLDBConfigParam param2 = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys("mapr.eula.time").setValues(time).build();
        CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param1).addParams(param2).build();
        int status = tableStore.updateConfig(params);
        if (status != 0) {
            LOG.error("Could not update config: " + "mapr.eula.user"
                    + " in kvstore, error: " + status);
            return status;
        }

        return 0;
    }

    /**
     * Version alarms are checked only after the new target is stored, and only when requested.
     */
    int updateTargetVersion(String newTargetVersion, boolean checkVersionAlarms) {
        /*
         * save to in-mem hash table
         */
        conf.setProperty("mapr.targetversion", newTargetVersion);
        /*
         * persist in KV Store
         */
        CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys("mapr.targetversion")
                .setValues(newTargetVersion).build();
        CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
        int status = tableStore.updateConfig(params);
        if (status != 0) {
            LOG.error("Could not update config " + "mapr.targetversion" + " in kvstore, error: " + status);
            return status;
        }
        if (LOG.isInfoEnabled()) {
            LOG.info("Updated target version to " + newTargetVersion);
        }

        // check for version alarms
        if (!checkVersionAlarms) {
            return 0;
        }

        for (Server s : topology.getServers()) {
            NodeAlarms nAlarm = s.getAlarmHandle();
            boolean alarmRaised = false;

            if (s.hasFileServers()) {
                Long[] fsids = s.getFileServerIds();
                // Stops at the first primary file server instance that raises an alarm. Unknown
                // ids and non-primary instances are skipped.
                for (int i = 0; !alarmRaised && (i < fsids.length); i++) {
                    FileServer fs = topology.getFileServerFromId(fsids[i]);
                    if (fs == null || !fs.isPrimaryInstance()) {
                        continue;
                    }

                    alarmRaised = nAlarm.checkBuildVersion("FileServer", fs.getBuildVersion(),
                            fs.getPatchVersion(), getLocalPatchVersion());
                }
            }

            // NFS servers on a node are checked only if no file server alarm was raised there.
            if (!alarmRaised) {
                if (s.hasNFSServers()) {
                    for (NFSServer nfs : s.getNFSServers()) {
                        // NFS does not pass the patch version and local patch version
                        nAlarm.checkBuildVersion("NFS", nfs.getBuildVersion(),
                                null, null);
                    }
                }
            }
        }
        // Expects the local host to be present in the topology. The result is used without a null
        // check.
        Server s = topology.getServer(conf.getHostName());
        s.getAlarmHandle().checkBuildVersion("CLDB", CLDB.getBuildVersion(), null, null);
        return 0;
    }

    /**
     * Same order as the other config updates: the in-memory value first, then the kvstore. On a
     * kvstore error the in-memory value stays set.
     */
    private int updateNoCompression(String newNoCompressionList) {
        /*
         * save to in-mem hash table
         */
        conf.setProperty("mapr.fs.nocompression", newNoCompressionList);
        /*
         * persist in KV Store
         */
        CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys("mapr.fs.nocompression").
                setValues(newNoCompressionList).build();
        CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
        int status = tableStore.updateConfig(params);
        if (status != 0) {
            LOG.error("Could not update config " + "mapr.fs.nocompression" + " in kvstore, error: " + status);
            return status;
        }
        return 0;
    }

    /**
     * An empty or missing supergroup becomes "root" and is persisted. The status of that write is
     * not checked.
     */
    private void loadSuperUserGroupInfo() throws FileNotFoundException, Exception {
        String supergroup = conf.getProperty("mapr.fs.permissions.supergroup", "");
        if (supergroup == null || supergroup.isEmpty()) {
            supergroup = "root";
            /* Update the config parameter */
            conf.setProperty("mapr.fs.permissions.supergroup", supergroup);
            CLDBProto.CLDBConfigParams.CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys("mapr.fs.permissions.supergroup").setValues(supergroup).build();
            CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
            tableStore.updateConfig(params);
        }

        try {
            cluster.setAdminGid(userInfo.getGroupId(supergroup));
        } catch (SecurityException se) {
            // If the group id cannot be resolved, the admin gid falls back to 0.
            LOG.error("Unable to determine the gid for the configured superadmin " + supergroup);
            /* Fall back to the root gid */
            cluster.setAdminGid(0);
        }
    }

    private void initReadWrite(Common.IPAddress localKvStoreIP) throws Exception {
        if (LOG.isInfoEnabled()) {
            LOG.info("CLDB Mode " + conf.getMode() + " Init Table " + Util.printIPAddress(localKvStoreIP));
        }
        tableStore.initKvClient(getClusterName(), localKvStoreIP, cldbCreds);
        /*
         * Wait till we can get read-write access to the kvstore container.
         */
        boolean initReadWriteTable = false;
        int numRetries = 0;
        // Loops until the probe returns 0. Status 116 means retry after 2 seconds with no limit on
        // attempts. Any other non-zero status throws, which ends startup.
        while (!initReadWriteTable) {
            int status = tableStore.probe();
            if (status == 116) {
                if (numRetries == 0) {
                    LOG.warn("CLDB KvStore container not ready for ReadWrite. Status " + status + ". Sleeping for " + 2000
                            + " before retrying again");
                }
                try {
                    Thread.sleep(2000L);
                    // The counter wraps at 10, so the warning above is logged once every 10
                    // attempts, about every 20 seconds, instead of on every retry.
                    if (++numRetries >= 10) {
                        numRetries = 0;
                    }
                    continue;
                } catch (InterruptedException e) {
                    continue;
                }
            } else if (status != 0) {
                throw new IOException("CLDB Kvstore container probe returned error " + status + " Shutting down CLDB");
            }
            initReadWriteTable = true;
        }
    }

    /**
     * In read-write mode the properties are read from the volume map on every call. In
     * MASTER_REGISTER_READY they are fetched once from the table store and cached. Every other
     * mode gets null.
     */
    public CLDBProto.VolumeProperties getCLDBVolumeProperties() throws Exception {
        if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            return volumeMap.getVolumeProperties(conf.getKvStoreVID());
        } else if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
            return null;
        }

        if (cldbVolProps == null) {
            cldbVolProps = tableStore.getCLDBVolumeProperties();
        }

        return cldbVolProps;
    }

    /**
     * Gives 1 unless min replication is enabled and the properties carry a guaranteed min replica
     * count.
     */
    private int getMinReplForVolume(CLDBProto.VolumeProperties volProps) {
        if (!cldbVolumeMinReplEnabled) {
            return 1; // CLDB volume min replication hasn't been enabled yet
        }

        if (volProps == null) {
            return 1; // No information regarding the cldb volume.  Default it to 1
        }

        int minRepl = 1;
        if (volProps.hasReplicationPolicy() && volProps.getReplicationPolicy().hasGuaranteedMinReplicas()) {
            minRepl = volProps.getReplicationPolicy().getGuaranteedMinReplicas();
        }

        return minRepl;
    }

    /**
     * Any failure shuts the CLDB down, and 0 is returned to the caller.
     */
    public int getMinReplForCLDBVolume() {
        try {
            return getMinReplForVolume(getCLDBVolumeProperties());
        } catch (Throwable e) {
            getCLDB().shutdown("Unable to get min repl for CLDB volume", e);
            return 0; // CLDB is shutting down at this point
        }
    }

    /**
     * Returns -1 when not read-write or not ready yet, and 0 when there is nothing to do.
     * Otherwise it returns the volumeUpdate status. The default is applied only while the
     * effective min repl is still 1.
     */
    public int setDefaultMinReplicationForCLDBVolume() throws Exception {
        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            return -1;
        }

        CLDBProto.VolumeProperties l_cldbVolProps = volumeMap.getVolumeProperties(conf.getKvStoreVID());
        if (l_cldbVolProps == null) {
            // cldb volume is not created yet
            if (LOG.isInfoEnabled()) {
                LOG.info("CLDB volume does not exist");
            }
            return 0;
        }

        if (cldbVolMinReplChanged) {
            // min repl for the cldb volume was already changed
            return 0;
        }

        if (getMinReplForVolume(l_cldbVolProps) != 1) {
            // minrepl is already set, so nothing to do
            return 0;
        }

        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(conf.getKvStoreCID());
        if (cInfo == null) {
            return -1;
        }

        if (!cInfo.hasMServer()) {
            return -1;
        }

        int guaranteedMinRepl = conf.cldbVolumesMinDefaultReplication();
        int numValidCopies = Containers.getNumValidReplicas(cInfo);
        // Example: a default of 2 with only 1 valid replica returns -1, so the caller can try
        // again later.
        if (numValidCopies < guaranteedMinRepl) {
            // Not enough valid copies yet to apply the default min replication
            return -1;
        }

        CLDBProto.ReplicationPolicy policy = CLDBProto.ReplicationPolicy.newBuilder().setGuaranteedMinReplicas(guaranteedMinRepl).build();
        CLDBProto.VolumeProperties volProps = CLDBProto.VolumeProperties.newBuilder()
                .setVolumeId(conf.getKvStoreVID()).setReplicationPolicy(policy).build();

        CLDBProto.VolumeUpdateRequest req = CLDBProto.VolumeUpdateRequest.newBuilder().setVolProperties(volProps).setCreds(cldbCreds).build();
        CLDBProto.VolumeUpdateResponse resp = volumeManager.volumeUpdate(null, req);

        return resp.getStatus();
    }

    /**
     * Makes an extra kvstore copy only in MASTER_REGISTER_READY. It also needs a kvstore master,
     * cached CLDB volume properties, no replica in resync, and fewer valid active copies than min
     * repl. Returns 0 if already read-write or a copy was placed, and -1 otherwise.
     */
    public int reReplicateCLDBVolume() throws Exception {
        if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
            return 0; // Already became read write
        }

        if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY) {
            return -1;
        }

        if (!kvstoreHasMaster) {
            return -1;  // KvStore does not have a master to be able to make a copy
        }

        CLDBProto.VolumeProperties volProps = cldbVolProps;
        if (volProps == null) {
            return -1;
        }

        int nReplicas = conf.cldbVolumesDefaultReplication();
        if (volProps.hasReplicationPolicy() && volProps.getReplicationPolicy().hasNumReplicas()) {
            nReplicas = volProps.getReplicationPolicy().getNumReplicas();
        }

        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(conf.getKvStoreCID());
        if (cInfo == null) {
            return -1;
        }

        List<Long> inResync = containers.getResyncingReplicas(cInfo);
        if (!inResync.isEmpty()) {
            return -1; // Resync on some replica is in progress
        }

        int minRepl = getMinReplForVolume(volProps);
        int numCopies = ContainerState.getInstance().getValidActiveReplicasCount(cInfo);
        // Also returns -1 when there are already enough copies. Example: min repl 2 with 1 valid
        // active copy makes one extra copy, but 2 copies returns -1.
        if (numCopies >= minRepl) {
            return -1;
        }

        Common.FSVolumeProperties.Builder fsVolProps = Common.FSVolumeProperties.newBuilder()
                .setVolumeId(conf.getKvStoreVID())
                .setNamecid(conf.getKvStoreCID())
                .setReadOnly(false)
                .setQuotaFull(false)
                .setMounted(false)
                .setVolumeName(conf.getKvStoreVolumeNameNew())
                .setVolumetype(Common.VolumeType.VTRW)
                .setNumReplicas(nReplicas)
                .setInGfsck(false)
                .setMirrorThrottle(true);
        Common.VolumeAces volumeAces = volumeManager.getVolumeDataAces(volProps);
        if (volumeAces != null) {
            fsVolProps.setVolumeAces(volumeAces);
        }
        ContainerPlacementStatus pstatus = new ContainerPlacementStatus();
        Common.Server[] servers = containerAllocator.createExtraCopy(conf.getKvStoreCID(),
                0, volProps, volProps.getTopology().getTopologyRestricted(), false, false, fsVolProps.build(), pstatus, true, true);
        // Element 1 of the returned array is used as the resync source, so a non-null result must
        // have at least two entries.
        if (servers != null) {
            // clear the transit info on the resync source
            FileServer resyncSrc = topology.getFileServerFromId(servers[1].getServerId());
            if (resyncSrc != null) {
                resyncSrc.clearOutTransitContainerInfo(conf.getKvStoreCID());
            }
        }

        return servers == null ? -1 : 0;
    }

    /**
     * Throws when the kvstore container has no master. Returns false when it is unknown, and true
     * when valid replicas reach min repl.
     */
    boolean canBecomeRWCopy(CLDBProto.VolumeProperties l_cldbVolProps) throws Exception {
        int minRepl = getMinReplForVolume(l_cldbVolProps);

        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(conf.getKvStoreCID());
        if (cInfo == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("canBecomeRWCopy: cannot become read write copy since there are no copies of the kvstore cid");
            }
            return false;
        }

        if (!cInfo.hasMServer()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("canBecomeRWCopy: cannot become read write copy since there is no master for the kvstore cid");
            }
            throw new Exception("CLDB lost master for kvstore cid");
        }

        return Containers.getNumValidReplicas(cInfo) >= minRepl;
    }

    /**
     * When already read-write, the min-repl thread is started once for a first cluster start and
     * the flag is cleared. Missing volume properties count as a first start and skip the replica
     * check.
     */
    public void tryBecomeReadWrite(Common.IPAddress kvStore) {
        if (conf.isMasterReadWrite()) {
            if (firstTimeClusterStart) {
                startSetCLDBVolumeMinReplThread();
                firstTimeClusterStart = false;
            }

            return;
        }

        try {
            CLDBProto.VolumeProperties l_cldbVolProps = getCLDBVolumeProperties();
            if (l_cldbVolProps == null) {
                /*
                 * No cldb volume properties yet: treat as first cluster start
                 */
                firstTimeClusterStart = true;
                becomeRWCopy(kvStore); // Go-ahead and open the kvstore containers in readwrite mode
                return;
            }

            /*
             * Become readwrite only if the kvstore has enough valid replicas for its min repl
             */
            if (canBecomeRWCopy(l_cldbVolProps)) {
                becomeRWCopy(kvStore); // Go-ahead and open the kvstore containers in readwrite mode
                return;
            }

            if (LOG.isInfoEnabled()) {
                LOG.info("Cannot become RW copy since there are not enough copies of the kvstore");
            }
        } catch (Throwable e) {
            // Any failure here, including the lost-master exception from canBecomeRWCopy, shuts
            // the CLDB down.
            getCLDB().shutdown("CLDB tryBecomeReadWrite: Error in trying to become read write", e);
        }
    }

    /*
     * Get the IP addresses of the current CLDB master
     */
    public List<Common.IPAddress> getCldbMasterIPAddresses() {
        // Returns a new list, so callers cannot change the stored addresses. addAll throws if the
        // master addresses were never set.
        List<Common.IPAddress> ips = new ArrayList<Common.IPAddress>();
        ips.addAll(cldbMasterIps);
        return ips;
    }

    public boolean kvstoreHasMaster() {
        return kvstoreHasMaster;
    }

    public long getBecomeMasterTime() {
        return becomeReadWriteTime;
    }

    public long getCldbStartTime() {
        return cldbStartTime;
    }

    public void persistUnreachableFileServerId(Long fileServerId) {
        topology.persistUnreachableFileServerId(fileServerId);
    }

    public void removeUnreachableFileServerId(Long fileServerId) {
        topology.removeUnreachableFileServerId(fileServerId);
    }

    public boolean isUnreachableFSId(Long fileServerId) {
        return topology.isUnreachableFSId(fileServerId);
    }

    public void becomeReadWrite(Common.IPAddress kvStore) {
        /* Set up the kvstore table path */
        tableStore.initMetadataPath(getClusterName(), kvStore, cldbCreds);

        boolean canStart = cldbHACheck(kvStore);
        if (LOG.isInfoEnabled()) {
            LOG.info("CLDB HA check returned: " + canStart);
        }

        if (!canStart) {
            /* HA check failed, Cannot become readwrite */
            cldb.shutdown("HA Check failed: Shutting down CLDB", null);
        }

        try {
            if (LOG.isInfoEnabled()) {
                LOG.info("CLDB Mode " + conf.getMode() + " have master now");
            }
            // Set before initReadWrite, so reReplicateCLDBVolume can see a kvstore master while
            // the probe loop is still waiting.
            kvstoreHasMaster = true;
            initReadWrite(kvStore);

            // Without min replication the node goes read-write at once. With it,
            // tryBecomeReadWrite first checks that the kvstore has enough valid replicas.
            if (!cldbVolumeMinReplEnabled) {
                becomeRWCopy(kvStore);
            } else {
                cldbDiag.setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_CID1_MIN_REPL);
                /*
                 * Become read-write once the kvstore min replication is met
                 */
                tryBecomeReadWrite(kvStore);
            }

            // Only stopped after the read-write path has been chosen, and only if that thread is
            // still running.
            if (waitForLocalKvStore != null && waitForLocalKvStore.isAlive()) {
                waitForLocalKvStore.interrupt();
            }

        } catch (Throwable e) {
            getCLDB().shutdown("CLDB becomeReadWrite: Error becoming ReadWrite ", e);
        }
    }

    /**
     * The flag is checked and set under the becomeMaster lock, so concurrent callers start the
     * BecomeMaster thread at most once. A second Thread.start would throw
     * IllegalThreadStateException.
     */
    public void becomeRWCopy(Common.IPAddress kvStore) {
        synchronized (becomeMaster) {
            /*
             * Already started becoming readwrite, so nothing to do
             */
            if (becomingReadWrite) {
                return;
            }
            becomingReadWrite = true;
            cldbDiag.setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.LOADING_CLDB_METADATA);
            becomeMaster.initKvStore(kvStore);
            becomeMaster.start();
        }
    }

    /**
     * initKvStore must run before start, as becomeRWCopy does, so the thread sees the kvstore
     * address.
     */
    private class BecomeMaster extends Thread {

        Common.IPAddress kvStore;

        void initKvStore(Common.IPAddress kvstore) {
            kvStore = kvstore;
        }
    }
}
