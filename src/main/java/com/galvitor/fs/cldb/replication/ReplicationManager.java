/*
 * Drives container re-replication. The constructor builds a scanner thread and a handler thread.
 * startReplicationManager must then supply the shared container and volume maps, table store,
 * topology, role balancer and configuration before either thread starts. Containers are queued by
 * priority through the handler thread, which also answers dump listings. When a file server or
 * some of its storage pools stop heartbeating, the reReplicate methods collect the affected
 * containers and either remove the lost replica or, when only a volume's critical timeout has
 * passed, move that replica to the inactive list under a container lock. Pools that are
 * heartbeating again are skipped and logged once per call.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.ContainerReplicasManager;
import com.galvitor.fs.cldb.ContainerUpdater;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.MutableContainerInfo;
import com.galvitor.fs.cldb.SpVolCidScanner;
import com.galvitor.fs.cldb.StoragePoolHandler;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicationManager {
    /**
     * The trailing comments give each constant's ordinal, so inserting or reordering constants
     * shifts the number of every constant after it.
     */
    public static enum ReplicationPriority {
        PRIORITY_REPLICATION, // 0
        UNDER_REPLICATION, // 1
        MASTER_MISPLACED, // 2
        OVER_REPLICATION, // 3
        MASTER_MISSING, // 4
        RACK_VIOLATION // 5
    };

    public static final Logger LOG = LogManager.getLogger(ReplicationManager.class);

    ReplicationScannerThread replicationScannerThread;
    ReplicationHandlerThread replicationHandlerThread;

    ActiveContainersMap containersMap;
    ActiveVolumeMap volumeMap;
    Containers containers;
    Table tableStore;
    Topology topology;
    CLDBConfiguration conf;
    RoleBalancer roleBalancer;
    boolean freshInstall;

    /**
     * The maps, topology and table store stay null until startReplicationManager runs, so the
     * re-replication methods depend on that call having happened first.
     */
    public ReplicationManager(ZooKeeperClient zkClient, boolean freshInstall) {
        this.freshInstall = freshInstall;
        // Create all the threads required for Replication Handling
        this.replicationScannerThread = new ReplicationScannerThread(freshInstall, this);
        this.replicationHandlerThread = new ReplicationHandlerThread(freshInstall, zkClient);
    }
    public void addContainer(ReplicationPriority priority, int containerId) {
        replicationHandlerThread.addContainer(priority, containerId);
    }

    public List<Integer> getContainersForDump(int lastContainerId) {
        return replicationHandlerThread.getContainersForDump(lastContainerId);
    }

    public List<Integer> getContainersForDump(int lastContainerId, int priority) {
        return replicationHandlerThread.getContainersForDump(lastContainerId, priority);
    }

    /**
     * Every field is assigned before the scanner is initialised and before either thread starts,
     * so the shared state is in place before background work begins.
     */
    public void startReplicationManager(Containers containers, ActiveContainersMap containersMap,
            ActiveVolumeMap volumeMap, Table tableStore, Topology topology,
            RoleBalancer roleBalancer) {
        this.containersMap = containersMap;
        this.tableStore = tableStore;
        this.topology = topology;
        this.containers = containers;
        this.conf = CLDBConfigurationHolder.getInstance();
        this.volumeMap = volumeMap;
        this.roleBalancer = roleBalancer;
        replicationScannerThread.init();
        replicationScannerThread.startThread();
        replicationHandlerThread.startThread();
    }

    /**
     * Passes every storage pool of the server, so the whole server is handled as missing.
     */
    public void reReplicateContainersFromFileServer(FileServer fs) {
        reReplicateContainersOnStoragePoolsFromFileServer(fs, fs.getStoragePools());
    }

    /**
     * Gathers every container on the missing pools, adds the root container when one of those
     * pools holds it, then removes the lost replica for each container whose pool is still not
     * heartbeating.
     */
    public void reReplicateContainersOnStoragePoolsFromFileServer(FileServer fs, List<String> missingSps) {
        if (LOG.isDebugEnabled()) {
            for (String sp : missingSps) {
                LOG.debug("Re-replicating containers on StoragePool {} from the FileServer with id {}", sp,
                                fs.getFileServerId());
            }
        }
        List<Common.ContainerIdentity> containerIds = SpVolCidScanner.getInstance().allContainersOnFileServer(missingSps);
        List<String> rootCidSps = StoragePoolHandler.getInstance().getAllStoragePoolsOfRootCid(fs.getServer());
        // Container 1 is added by hand when any missing pool appears in the server's
        // root-container pool list. For example, with root pools [sp2, sp5] and missing [sp5], an
        // identity for cid 1 is appended and tagged with the first listed pool, sp2.
        if (rootCidSps != null && rootCidSps.size() > 0) {
            boolean missingCidOne = false;
            for (String sp : missingSps) {
                if (rootCidSps.contains(sp)) {
                    missingCidOne = true;
                    break;
                }
            }
            if (missingCidOne) {
                Common.ContainerIdentity rootCid = Common.ContainerIdentity.newBuilder().setCid(1).setSpId(rootCidSps.get(0)).build();
                containerIds.add(rootCid);
            }
        }

        // Used only so that a pool found online is logged once, however many of its containers are
        // skipped.
        List<String> onlinedSps = new ArrayList<String>(missingSps.size());
        for (Common.ContainerIdentity c : containerIds) {
            int containerId = c.getCid();
            String spid = c.getSpId();
            StoragePool sp = topology.getStoragePool(spid);
            // A known pool with a valid heartbeat has come back, so none of its containers are
            // touched.
            if (sp != null && !sp.lastHeartBeatInvalid()) {
                if (!onlinedSps.contains(spid)) {
                    onlinedSps.add(spid);
                    LOG.info("Not re-replicating container {} since the StoragePool {} is now online", containerId, spid);
                }
                continue;
            }
            // Prefers the addresses of the server object and falls back to the file server's own
            // address list when there is no server object.
            List<Common.IPAddress> srcIPs = (fs.getServer() != null) ? fs.getServer().getIpsList() : fs.getIPAddressList();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Re-replicating container {} on StoragePool {} from fileserver {}", containerId, c.getSpId(),
                                Util.printIPAddresses(srcIPs));
            }
            ContainerReplicasManager.getInstance().containerRemoveLostReplica(
                    c.getCid(), spid, fs.getFileServerId(), null, srcIPs);
        }
    }

    /**
     * Uses the heartbeat age counted since the last CLDB failover and marks the call as covering
     * all pools, which only changes the log text.
     */
    public void reReplicateTimedOutVolumesFromFileServer(FileServer fs) {
        reReplicateTimedOutVolumesFromStoragePools(
            fs,
            fs.getStoragePools(),
            fs.lastHeartBeatSinceCLDBFailover(), /* lastHB */
            true /* allStoragePools */
        );
    }

    /**
     * For each volume with data on the given pools, picks the volume's effective timeout and
     * compares it with lastHeartBeat. Once that timeout is exceeded, it acts on every container of
     * the volume on those pools whose pool is still not heartbeating.
     */
    public void reReplicateTimedOutVolumesFromStoragePools(
        FileServer  fs,
        List<String>spList,
        int         lastHeartBeat,
        boolean     allStoragePools)
    {
        String logMsg;
        if (allStoragePools) {
            logMsg = "FileServer " + Util.printIPAddresses(fs.getServer());
        } else {
            // With allStoragePools false, only the first pool is named, so spList is expected to
            // hold at least one entry.
            logMsg = "StoragePool " + spList.get(0) + " on FileServer " + Util.printIPAddresses(fs.getServer());
        }
        // Get all volume associations of storage pools in spList.
        // Get all containers of volume for each given storage pool.
        // Re-replicate each container.
        Set<Integer> volumeIds = this.tableStore.volumesOnFileServer(spList);
        // Declared outside the volume loop, so a pool that is back online is logged once across
        // all volumes.
        List<String>onlinedSps = new ArrayList<String>(spList.size());
        for (Integer volumeId : volumeIds) {
            CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                LOG.debug("reReplicateTimedOutVolumesOnFileServer : VolumeId : {} Volume not found",volumeId);
               continue;
            }
            // Chooses between the normal and critical timeouts. With timeout 3600, critical 300
            // and lastHeartBeat 600: 3600 > 300 and 600 < 3600, so critical-only mode applies with
            // timeout 300, and since 600 > 300 the replicas are marked inactive. With
            // lastHeartBeat 4000, the normal 3600 stays and the replicas are removed. A timeout of
            // 0 with a nonzero critical timeout always selects critical mode. A critical timeout
            // of 0 leaves the normal timeout in force.
            boolean criticallyUnderReplicatedOnly = false;
            int timeOut = volProps.getReReplicationTimeOutSec();
            int criticalURTimeOut = volProps.getCriticalReReplicationTimeOutSec();
            if (criticalURTimeOut != 0 && ((timeOut == 0) ||
                    (timeOut > criticalURTimeOut && lastHeartBeat < timeOut))) {
                criticallyUnderReplicatedOnly = true;
                timeOut = criticalURTimeOut;
            }

            // A resulting timeout of 0 means the volume is never re-replicated on timeout here.
            if (timeOut != 0 && lastHeartBeat > timeOut) {
                LOG.info("reReplicateTimedOutVolume: {} last heartbeat {} (s) is more than "
                         + "Volume {} timeout {} CriticallyUnderReplicatedOnly: {}s). ReReplicating Volume",
                         logMsg, lastHeartBeat, volProps.getVolumeName(), timeOut,criticallyUnderReplicatedOnly);
                List<Common.ContainersOnStoragePool> containersOfVolume =
                    SpVolCidScanner.getInstance().allContainersOfVolumeOnFileServer(spList, volumeId);
                for (Common.ContainersOnStoragePool csp : containersOfVolume) {
                    String spid = csp.getSpId();
                    StoragePool sp = topology.getStoragePool(spid);
                    if (sp != null && !sp.lastHeartBeatInvalid()) {
                        if (!onlinedSps.contains(spid)) {
                            onlinedSps.add(spid);
                            LOG.info("Not re-replicating containers from StoragePool {} since the StoragePool is now online", spid);
                        }
                        continue;
                    }
                    for (Common.ContainerIdentity c : csp.getContainersList()) {
                        // Only the critical timeout expired: mark the replica inactive instead of removing it
                        if (criticallyUnderReplicatedOnly) {
                            String ctx = fs.printable() + " down, rereplicating critical timed out volume: "
                                         + volProps.getVolumeName();
                            containerMarkReplicaInactiveUseTryLock(
                                c.getCid(), spid, fs.getFileServerId(), ctx, fs.getIPAddressList());
                        } else {
                            String ctx = fs.printable() + " down, rereplicating timed out volume: "
                                         + volProps.getVolumeName();
                            ContainerReplicasManager.getInstance().containerRemoveLostReplica(
                                c.getCid(), spid, fs.getFileServerId(), ctx, fs.getIPAddressList());
                        }
                    }
                }
            }
        }
    }

    protected boolean isKvStoreContainer(int containerId) {
        return ActiveContainersMap.isKvStoreContainer(containerId);
    }

    /**
     * Returns false at once, without waiting, if another holder has the container lock or the
     * container can no longer be looked up. The unlock in finally runs only on the path where the
     * lock was taken.
     */
    private boolean containerMarkReplicaInactiveUseTryLock(
        int containerId, String spid, long fsid, String logMsg, List<Common.IPAddress> srcIPs) {
        boolean gotLock = containersMap.tryLockContainer(containerId);

        if (!gotLock) {
            return false;
        }

        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(containerId);
            if (cInfo == null) {
                return false;
            }
            return containerMarkReplicaInactiveLocked(containerId, spid, fsid, cInfo, logMsg, srcIPs);
        } finally {
            containersMap.unlockContainer(containerId);
        }
    }

    /**
     * The caller must hold the container lock. An index of -1 means the replica is not in the
     * active list, and then nothing changes and false is returned. Otherwise the replica moves to
     * the inactive list and the updated info is queued for persistence and follow-up work.
     */
    private boolean containerMarkReplicaInactiveLocked(
        int containerId, String spid, long fsid, CLDBProto.ContainerInfo cInfo, String logMsg, List<Common.IPAddress> srcIPs) {
        MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
        mCInfo.setLogMsg(logMsg);

        int activeServerIndex = mCInfo.getIndexInServers(spid, fsid);
        if (activeServerIndex != -1) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("containerMarkReplicaInactiveLocked Replica {} was in active list for container {} , Moving to inactive",
                                Util.printIPAddresses(srcIPs), containerId);
            }
            mCInfo.moveReplicaFromActiveToInactive(activeServerIndex);
            // Add update workUnit
            ContainerUpdater.getInstance().updateContainerInfoAndQueueWorkUnits(mCInfo);
            return true;
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("containerMarkReplicaInactiveLocked Replica {} not in active list for container {}",
                                Util.printIPAddresses(srcIPs), containerId);
            }
        }
        return false;
    }
}
