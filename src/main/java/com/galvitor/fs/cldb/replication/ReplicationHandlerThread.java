/*
 * Runs a daemon loop that, after an optional start delay, repeatedly drains six priority-ordered
 * replication queues and checks heap headroom. At a longer table-scan interval it also checks that
 * every CLDB node holds a replica of the container described by the ZooKeeper client, deletes
 * ZooKeeper CLDB info for nodes no longer listed, logs per-queue counters and refreshes the key
 * store. The constructor builds the queues, and startThread must bind them to this handler and the
 * shared singletons before the thread runs. The copy paths ask ContainerAllocator for a
 * destination and source and record each copy in the shared ContainerCreationTracker, whose
 * completed entries the loop drops every working iteration.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ContainerAllocator;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.ec.ECOffloadManager;
import com.galvitor.fs.cldb.ec.ECReplManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;
import com.galvitor.kvstore.KvStoreException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@link ReplicationHandlerThread} is responsible for checking the
 * container map for replication status and trigger replication or
 * re-replication based on the state of the container.
 *
 */
public class ReplicationHandlerThread implements Runnable {
    public final static String ParamVerboseLogging = "cldb.replication.logging.verbose";

    public static final Logger LOG = LogManager.getLogger(ReplicationHandlerThread.class);

    private Table tableStore;
    private Containers containers;
    private Topology topology;
    private ActiveVolumeMap volumeMap;
    private ActiveContainersMap containersMap;
    private CLDBConfiguration conf;
    private final ArrayList<ReplicationQueue> queues;
    private final Thread thread;

    /**
     * Time of the last long-interval scan; run resets it on entry, so the first scan happens only
     * after one full table scan interval has passed.
     */
    private long lastScanTime;
    private long startTime;
    /**
     * Counts print passes that reach the RACK_VIOLATION queue; shouldLogLessFrequently wraps it
     * back to zero on every fifth pass.
     */
    private long lessFrequentRunCnt;
    /**
     * Container ids already reported through canLogCidMsg; run clears the set every 40 working
     * iterations so repeated conditions get logged again later.
     */
    private final Set<Integer> loggedCids;
    private final Runtime rt;
    private final long freeMemoryLowWatermark;
    private final long maxHeapSize;
    /**
     * Available heap recorded the last time the low watermark was crossed, or 0 before that;
     * monitorMemoryUsage stays quiet while availability stays above it.
     */
    private long prevMaxFreeMemory;
    private ECReplManager ecReplManager = ECReplManager.getInstance();
    private ECOffloadManager ecOffloadManager = ECOffloadManager.getInstance();

    // This sets an estimate of average size each container (work item)
    // on the re-replication list.
    private final int VOLUME_PROPERTIES_WORK_SIZE = 50;
    private final int CONTAINER_WORK_SIZE = 100;

    // replication will only be initiated on container that is not already
    // in the replicationTracker list
    private final ContainerCreationTracker replicationTracker;

    private final ZooKeeperClient zkClient;
    /**
     * When true, run skips the replication manager start delay and does replication work from its
     * first iteration.
     */
    boolean freshInstall;

    ReplicationHandlerThread(boolean freshInstall, ZooKeeperClient zkClient) {
        // Daemon thread, so it does not keep the JVM alive; it is started only by startThread,
        // after the queues are initialised.
        thread = new Thread(this, "Repl");
        thread.setDaemon(true);
        lastScanTime = System.currentTimeMillis();
        loggedCids = new HashSet<>();
        rt = Runtime.getRuntime();
        maxHeapSize = rt.maxMemory();
        prevMaxFreeMemory = 0;
        // set low watermark level at 30% of max Heap Size
        freeMemoryLowWatermark = 30 * maxHeapSize / 100;
        // Following entries' order shouldn't be changed.
        // 0. PRIORITY_REPLICATION
        // 1. UNDER_REPLICATION
        // 2. MASTER_MISPLACED
        // 3. OVER_REPLICATION
        // 4. MASTER_MISSING
        // 5. RACK_VIOLATION
        queues = new ArrayList<ReplicationQueue>() {
            {
                // addContainer and getContainersForDump index this list by priority ordinal, so
                // position i must hold the queue for the ReplicationPriority constant with ordinal
                // i.
                add(new CriticallyUnderReplicatedQueue(ReplicationManager.ReplicationPriority.PRIORITY_REPLICATION));
                add(new UnderReplicatedQueue(ReplicationManager.ReplicationPriority.UNDER_REPLICATION));
                add(new MasterMisplacedQueue(ReplicationManager.ReplicationPriority.MASTER_MISPLACED));
                add(new OverReplicatedQueue(ReplicationManager.ReplicationPriority.OVER_REPLICATION));
                add(new MasterMissingQueue(ReplicationManager.ReplicationPriority.MASTER_MISSING));
                add(new RackViolationQueue(ReplicationManager.ReplicationPriority.RACK_VIOLATION));
            }
        };

        this.freshInstall = freshInstall;
        this.zkClient = zkClient;
        tableStore = Table.getInstance();
        containers = Containers.getInstance();
        topology = Topology.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
        containersMap = ActiveContainersMap.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        replicationTracker = ContainerCreationTracker.getInstance();
        // Clearing the shared tracker means a new handler starts with no container recorded as
        // having a copy in progress.
        replicationTracker.reset();
    }

    public enum CopyCallerContext {
        PRIORITY_REPLICATION_COPY,
        UNDER_REPLICATION_COPY,
        RACK_VIOLATION_COPY,
        NEW_CLDB_COPY,
        CONTAINER_GROUP_MASTER_COPY,
        MOVING_MASTER_COPY,
    }

    /**
     * Indexed by CopyCallerContext ordinal when logging copies, so the entries must stay in the
     * same order and count as the enum constants.
     */
    String[] CopyCallerContextStr = {
            "Critically UnderReplicated container",
            "Under-replicated container",
            "Rack Violation",
            "New CLDB",
            "Container Group master",
            "Moving master",
    };

    void startThread() {
        for (ReplicationQueue queue : queues) {
            // Each queue gets this handler and the shared singletons before the thread starts, so
            // processContainers never runs on an uninitialised queue.
            queue.init(this, containers, topology, volumeMap, containersMap);
        }

        thread.start();
    }

    /**
     * Returns true only the first time a cid is seen since the last clear, letting callers log a
     * per-container message once per 40-iteration window.
     */
    boolean canLogCidMsg(Integer cid) {
        if (loggedCids.contains(cid)) return false;
        loggedCids.add(cid);
        return true;
    }

    @Override
    public void run() {
        // Both timestamps are taken when the loop starts, so the start delay and the scan interval
        // are measured from here rather than from construction.
        lastScanTime = System.currentTimeMillis();
        startTime = lastScanTime;
        int numIter = 0;
        
        while (true) {
            try {
                // Every iteration, including the first, begins with the sleep; an interval of 3
                // seconds becomes 3000 ms.
                Thread.sleep(conf.cldbReplicationSleepIntervalSec()*1000);

                // Runs before the start-delay check, so the volume epoch is persisted even while
                // replication work is still held back.
                saveZKState();

                // Unless this is a fresh install, wait for the configured
                // start delay before doing any replication work.
                long currentTime = System.currentTimeMillis();
                // Example: 30 minutes becomes 1,800,000 ms, and work starts once that much time
                // has elapsed since run began.
                long replicationMgrStartTime = (conf.getReplicationManagerStartMins() * 60L * 1000L);
                if (freshInstall || ((currentTime - startTime) >= replicationMgrStartTime)) {

                    // Drop tracking info of copy creates that are done.
                    replicationTracker.removeCompletedReplicationsInfo();
                    
                    // Queues are processed in list order, so priority replication is handled
                    // before under-replication, mastership, over-replication and rack work in each
                    // pass.
                    checkReplicationQueues();

                    monitorMemoryUsage();

                    long tblScanInt = conf.cldbReplicationTableScanIntervalSec()*1000;
                    // Example: an interval of 300 seconds becomes 300000 ms, and the block runs
                    // only when strictly more than that has elapsed since the last scan.
                    if ((currentTime - lastScanTime) > tblScanInt) {
                        lastScanTime = currentTime;
                        checkForNewCLDBs();
                        fetchAndUpdateCLDBInfo();
                        printReReplicationStats();
                        //Check and update key on zk time to time
                        CLDBServerHolder.getInstance().updateDareKeyStore();
                    }
                    // numIter advances only on iterations past the start delay, so the cid log set
                    // is cleared after 40 working iterations.
                    if (++numIter >= 40) {
                        /*
                         * This is done to control the number of messages
                         * for one-time errors.
                         */
                        loggedCids.clear();
                        numIter = 0;
                    }
                    // Erasure-coding maintenance runs every working iteration; only the container
                    // group rebuild depends on configuration.
                    if (conf.isEcRebuildEnabled()) {
                        ecReplManager.rebuildContainerGroups();
                    }
                    ecReplManager.assignNewCgManagers();
                    ecReplManager.adjustRacksForContainers();
                    ecOffloadManager.processForAutoOffload();
                }
            } catch (KvStoreException e) {
                // A key-value store failure shuts the CLDB down. Out-of-memory goes to the
                // holder's handler, and any other error is logged while the loop continues after
                // the next sleep.
                CLDBServerHolder.getInstance().getCLDB().shutdown(
                            "KvStoreException: in ReplicationHandlerThread. " + e.getLocalizedMessage(), e);
            } catch (OutOfMemoryError oom) {
                CLDBServerHolder.getInstance().handleOOM(oom);
            } catch (Throwable t) {
                LOG.error("ReplicationHandlerThread error", t);
            }
        }
    }

    /**
     * Only the RACK_VIOLATION queue is throttled: it returns false on every fifth call and true
     * otherwise, so that queue is printed on every fifth scan. For example, the counter runs 1, 2,
     * 3, 4 (skip each), then 5 (print, reset to 0).
     */
    private boolean shouldLogLessFrequently(ReplicationQueue queue) {
        final long logPeriod = 5;
        if (queue.priority == ReplicationManager.ReplicationPriority.RACK_VIOLATION) {
            lessFrequentRunCnt++;
            if (lessFrequentRunCnt == logPeriod) {
                lessFrequentRunCnt = 0;
                return false;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds one line per queue containing only its nonzero counters followed by the queue size. A
     * queue with all-zero counters produces no line at all.
     */
    private void printReReplicationStats() {
        final int EXPECTED_STATS_LENGTH = 128;
        if (!LOG.isInfoEnabled()) return;

        for (ReplicationQueue queue : queues) {
            // A skipped queue is not reset below, so rack-violation counters accumulate across the
            // four skipped scans and the fifth line covers all five.
            if (shouldLogLessFrequently(queue)) continue;
            boolean nonZeroStatsPresent = false;
            StringBuilder statsStr = new StringBuilder(EXPECTED_STATS_LENGTH);
            statsStr.append("<" + queue.priority.name() + "> ");
            Map<String, Long> stats = queue.getCounters();
            for (String key : stats.keySet()) {
                if (stats.get(key) != 0) {
                    nonZeroStatsPresent = true;
                    statsStr.append(key + "=" + stats.get(key) + "; ");
                }
            }
            // Counters are reset after every read, whether or not anything was logged, so each
            // printed value covers the time since the previous print.
            queue.resetCounters();
            if (nonZeroStatsPresent) {
                statsStr.append("QS=" + queue.size() + "; ");
                LOG.info(statsStr.toString());
            }
        }
    }

    /**
     * Copies the latest epoch of the ZooKeeper-tracked container into the persisted config when it
     * differs from the configured cldb.volume.epoch.
     */
    private void saveZKState() {
        if (zkClient == null) return;
        if (!conf.zkConnected) return;

        CLDBProto.ContainerInfo cInfo = zkClient.getKvStoreContainerInfo();

        // An epoch of zero or less is treated as not yet known, and nothing is written.
        if (cInfo.getLatestEpoch() > 0) {
            // Save the volume epoch in the config table
            if (cInfo.getLatestEpoch() != conf.cldbVolumeEpoch()) {
                String key = "cldb.volume.epoch";
                int value = cInfo.getLatestEpoch();
                String str = Integer.toString(value);
                CLDBProto.CLDBConfigParams.CLDBConfigParam param1 = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                        .setKeys(key)
                        .setValues(str)
                        .build();
                CLDBProto.CLDBConfigParams params = CLDBProto.CLDBConfigParams.newBuilder().addParams(param1).build();

                // Property and in-memory map are updated only when the table write returns 0;
                // otherwise the configured epoch still differs and the next iteration tries again.
                int status = tableStore.updateConfig(params);
                if (status == 0) { 
                    conf.setProperty(key, str);
                    //Update in memory copy
                    conf.mutableConfigs.put(key, value);
                }
            }
        }
    }

    /**
     * Checks the topology of this node and of each listed CLDB node against the container's volume
     * topology, and requests a replica for any CLDB node missing from the container's server
     * lists.
     */
    private void checkForNewCLDBs() {
        if (zkClient == null) return;
        if (!conf.zkConnected) return;

        List<Long> cldbServers = CLDBServerHolder.getInstance().getCLDBNodes(true);
        CLDBProto.ContainerInfo cInfo = zkClient.getKvStoreContainerInfo();

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(cInfo.getVolumeId());
        CLDBProto.VolumeProperties volProp = volInfo.getVolumeProperties();
        String topo = volProp.getTopology().getTopologyRestricted();
        FileServer myFs = topology.getFileServerFromId(conf.getServerId());
        // myFs should always be valid
        if (myFs != null) {
            // Checks the local file server against the volume topology before the node list is
            // examined, so this runs even when no CLDB nodes are returned.
            myFs.checkCLDBTopology(topo);
        }

        // now check for any new cldb nodes.
        if (cldbServers == null ||
                cldbServers.size() == 0) {
            return;
        }

        List<Common.Server> chosenServers = new ArrayList<Common.Server>();

        // Add active and inactive servers
        chosenServers.addAll(cInfo.getAServersList());
        chosenServers.addAll(cInfo.getIServersList());

        for (Long cldbserver : cldbServers) {
            // A missing node triggers an extra copy with topology and label not honoured and same
            // rack and same node allowed. Because no preferred topology is passed, the volume's
            // restricted topology is filled in but not enforced.
            if (!hasCidOneReplica(chosenServers, cldbserver)) {
                LOG.debug("Found a CLDB node without CID: 1, try creating replica for: {}", cldbserver);
                createExtraCopy(cInfo.getContainerId(),
                        cInfo.getType(),
                        volInfo,
                        null,
                        false, // honor topology
                        false, // honor label
                        null, // status
                        true,  // allow same rack
                        true,  // allow same node
                        CopyCallerContext.NEW_CLDB_COPY);
            }

            // Nodes unknown to the topology skip the topology check but may still have had a copy
            // requested above.
            FileServer fs = topology.getFileServerFromId(cldbserver);
            if (fs == null) {
                continue;
            }
            fs.checkCLDBTopology(topo);
        }
    }
    
    /**
     * Matches the node id against each server's PliId when one is set, otherwise against its
     * server id. For example, a server with server id 7 and PliId 12 matches id 12 but not 7.
     */
    private boolean hasCidOneReplica(List<Common.Server> chosenServers, Long id) {
        for (Common.Server s : chosenServers) {
            long fsid = s.getServerId();
            if (s.hasPliId()) {
                fsid = s.getPliId();
            }
            if (fsid == id) {
                return true;
            }
        }
        return false;
    }    
    

    /**
     * Refreshes the CLDB info cached from ZooKeeper and deletes entries whose ids are not among
     * the current CLDB nodes. For example, ZooKeeper ids {1, 2, 3} against nodes {2, 3} deletes
     * [1]. Nothing is deleted when either set is empty.
     */
    private void fetchAndUpdateCLDBInfo() {
        if (zkClient == null) return;
        if (!conf.zkConnected) return;

        // Refresh CLDB Info map
        zkClient.refreshCLDBInfo();

        Map<Long, CLDBProto.CldbInfo> cldbInfoMap = zkClient.getAllCLDBInfo();
        if (cldbInfoMap == null || cldbInfoMap.size() == 0) {
            return;
        }

        List<Long> cldbServers = CLDBServerHolder.getInstance().getCLDBNodes(false);
        if (cldbServers == null || cldbServers.size() == 0) {
            return;
        }

        // delete redundant CldbInfos of old CLDBs
        Set <Long> fsIdWithZK = new HashSet<>(cldbInfoMap.keySet());
        fsIdWithZK.removeAll(cldbServers);
        List<Long> staleCldbInfos = new ArrayList<>(fsIdWithZK);
        zkClient.deleteCldbInfos(staleCldbInfos);
    }

    /**
     * Estimates extra heap in MB for replication work: 50 bytes per volume plus 100 bytes per
     * counted container copy, times 2 with serialized commands or 8 otherwise. Volumes missing
     * from the map are skipped.
     */
    private int getRecommendedMemorySize() {
        int numVolumes = 0;
        long totalContainers = 0;
        for (int volumeId : volumeMap.getVolumeIds()) {
            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
            if (vm == null) continue;
            ++numVolumes;
            CLDBProto.VolumeProperties volProp = vm.getVolumeProperties();
            int repl = volProp.getReplicationPolicy().getNumReplicas();
            // Each volume contributes (containers − 1) × replicas plus its namespace replica
            // count; for example, 11 containers, 3 replicas and 3 namespace replicas give 33.
            totalContainers += ((volProp.getNumContainers() - 1) * repl);
            totalContainers += volProp.getNumNamespaceReplicas();
        }

        // Example: 100 volumes and 100000 copies give 10,005,000 bytes. That is 76 MB with
        // multiplier 8, or 19 MB with multiplier 2; small clusters round down to 0.
        long memoryForCommands = (long) numVolumes * VOLUME_PROPERTIES_WORK_SIZE
                + totalContainers * CONTAINER_WORK_SIZE;

        // the multiplier compensates for other allocations that happen.
        // serialized commands require less values stored.
        int multiplier = conf.serializedCmdEnabled() ? 2 : 8;

        // finally convert to MB.
        return (int)(memoryForCommands * multiplier / (1024 * 1024));
    }

    // this method monitors memory usage and raises an alarm
    // for memory availability.
    private void monitorMemoryUsage() {
        // if free memory is more than the watermark, don't bother checking more details.
        long freeMemory = rt.freeMemory();
        // Fast path: when free memory within the current heap already exceeds the watermark, no
        // further work is done.
        if (freeMemory > freeMemoryLowWatermark)  return;

        // compute available memory.
        long totalMemory = rt.totalMemory();
        // Heap not yet grown to its maximum counts as available. For example, a 1000 MB max heap
        // with 900 MB committed and 200 MB free gives 300 MB available.
        if (totalMemory < maxHeapSize) {
            freeMemory += (maxHeapSize - totalMemory);
        }

        if (freeMemory > freeMemoryLowWatermark) return;

        // Continues only when availability is at or below the last low point, so alarms and
        // warnings fire as memory keeps shrinking rather than on every call.
        if (prevMaxFreeMemory > 0 && freeMemory > prevMaxFreeMemory) return;

        // we are low on free memory.
        prevMaxFreeMemory = freeMemory;

        final Alarms alarmHandle = CLDBServerHolder.getInstance().getAlarmHandle();
        // If the heap alarm is already raised, only a warning with used and max heap in MB is
        // logged, and no new alarm is raised.
        if (alarmHandle.getAlarmState(Common.AlarmId.CLUSTER_ALARM_CLDB_HEAPSIZE, null)) {
            long usedMemory = maxHeapSize - freeMemory;
            LOG.warn("Used memory is {}MB, max heap is {}MB",
                    usedMemory * 1L/(1024*1024), maxHeapSize * 1L/(1024*1024));
        } else {
            // Recommends 1.5 times the current max heap plus the workload estimate; for example, a
            // 4096 MB heap with an estimate of 76 MB suggests -Xmx6220m.
            long requiredHeapSizeMB = ((3 * maxHeapSize) / (2 * 1024 * 1024));
            requiredHeapSizeMB += getRecommendedMemorySize();
            String alarmMessage = "CLDB is running short of " +
                    "memory. Consider starting the CLDB with -Xmx" +
                    requiredHeapSizeMB + "m";
            alarmHandle.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_CLDB_HEAPSIZE, null, alarmMessage, null);
        }
    }

    private void checkReplicationQueues() {
        for (int i = 0; i < queues.size(); ++i) {
            queues.get(i).processContainers();
        }
    }

    private boolean addCopyWorkItem(int cid,
                                    int containerSize,
                                    Common.Server [] servers,
                                    CopyCallerContext copyContext) {
        // The allocator result must hold a destination at index 0 and a source at index 1; if the
        // array or either entry is missing, nothing is tracked.
        if (servers == null || servers[0] == null || servers[1] == null) {
            /*
             * Here it can be 1.) Either the array is null or
             * 2.) One of the elements of the array is null
             */
            return false;
        }

        logContainerCopyMessage(cid, containerSize, servers[0], CopyCallerContextStr[copyContext.ordinal()]);
        // The tracker records the destination storage pool and server, plus the source server,
        // under the container id. This is what later makes isCopyCreateInProgress true for that
        // cid.
        replicationTracker.add(
                cid,
                containerSize,
                servers[0].getSpInfo().getSpId(),
                servers[0].getServerId(),
                servers[1].getServerId(),
                copyContext);

        return true;
    }

    private void logContainerCopyMessage(int cid, int containerSize, Common.Server destServer, String logMsg) {
        // The storage pool lookup happens before the log-level check. When the pool is unknown,
        // the raw storage pool id is printed instead.
        StoragePool toSp = topology.getStoragePool(destServer.getSpInfo().getSpId());

        if (LOG.isInfoEnabled()) {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
            // Containers no longer in the active map are copied without a log line.
            if (cInfo != null) {
                StringBuilder sb = new StringBuilder(logMsg);
                sb.append(", Copying container of size ");
                sb.append(containerSize);
                sb.append("MB to ");
                if (toSp != null)  {
                    sb.append(toSp.printable(topology));
                } else {
                    sb.append(destServer.getSpInfo().getSpId());
                }
                LOG.info(containers.printContainerInfoWithContext(cInfo, sb));
            }
        }
    }

    private boolean isCopyCreateInProgress(int cid) {
        return replicationTracker.isCopyCreateInProgress(cid);
    }

    /**
     * Package-level entry point that always honours topology and delegates to the private
     * overload.
     */
    boolean createExtraCopy(int cid,
                            Common.ContainerReplType replType,
                            VolumeInfoInMemory volInfo,
                            String preferredTopology,
                            boolean honorLabel,
                            ContainerPlacementStatus status,
                            boolean allowSameRack,
                            boolean allowSameNode,
                            CopyCallerContext callerContext) {
        return createExtraCopy(
                cid,
                replType,
                volInfo,
                preferredTopology,
                true,
                honorLabel,
                status,
                allowSameRack,
                allowSameNode,
                callerContext);
    }

    /**
     * A copy already in progress blocks a new one only for CASCADE containers; other replication
     * types may get a further copy requested. False is returned when size info is missing, the
     * allocator finds no servers or the servers are incomplete.
     */
    private boolean createExtraCopy(int cid,
                                    Common.ContainerReplType replType,
                                    VolumeInfoInMemory volInfo,
                                    String preferredTopology,
                                    boolean honorTopology,
                                    boolean honorLabel,
                                    ContainerPlacementStatus status,
                                    boolean allowSameRack,
                                    boolean allowSameNode,
                                    CopyCallerContext callerContext) {
        //
        // check if we already have a re-replication in progress.
        // we don't do concurrent replications on container
        //
        if (isCopyCreateInProgress(cid) &&
                (replType == Common.ContainerReplType.CASCADE)) {
            LOG.debug("Ignoring replication request for cid {}..." +
                    "replication already in progress", cid);
            return false;
        }

        // Without size info there is nothing to size the copy by, so the request is dropped.
        CLDBProto.ContainerSizeInfo csinfo = containersMap.containerSizeInfoLookup(cid);
        if (csinfo == null) {
            return false;
        }
        int containerSize = Util.getContainerActualSize(csinfo);

        Common.Server[] servers = createExtraCopy(cid, containerSize, volInfo,
                preferredTopology, honorTopology, honorLabel, status,
                allowSameRack, allowSameNode);
        //
        // Here servers[0] would be the candidate to make copy on and
        // servers[1] would be source.
        //
        if (servers == null) {
            // The debug line names the caller through the context string array, so an allocation
            // failure can be traced to its trigger.
            LOG.debug("copy create request for container {} failed...caller context: {}", cid, CopyCallerContextStr[callerContext.ordinal()]);
            return false;
        }
        return addCopyWorkItem(cid, containerSize, servers, callerContext);
    }

    /**
     * Fills in the volume's restricted topology when the caller passes none, then hands every
     * placement option, including the file-system volume properties, to ContainerAllocator.
     */
    private Common.Server[] createExtraCopy(int containerId, int containerSize, VolumeInfoInMemory volInfo,
            String preferredTopology, boolean honorTopology, boolean honorLabel, ContainerPlacementStatus status,
            boolean allowSameRack, boolean allowSameNode) {
        if (preferredTopology == null) {
            preferredTopology =
                volInfo.getVolumeProperties().getTopology().getTopologyRestricted();
        }
        return ContainerAllocator.getInstance().createExtraCopy(containerId, containerSize, volInfo.getVolumeProperties(),
            preferredTopology, honorTopology, honorLabel,volInfo.getFSVolumeProperties(), status, allowSameRack, allowSameNode);
    }

    /**
     * Creates a copy of the given container on the given FileServer, such as
     * during moving master.
     *
     * Only STAR name containers are copied; other containers are rejected.
     *
     * @param cInfo Info about the original container
     * @param fsid FileServer to create a copy on
     * @param volInfo Info about the volume of the original container
     * @return true if the copy work item was added
     */
    boolean createCopyOnServer(CLDBProto.ContainerInfo cInfo, long fsid,
            VolumeInfoInMemory volInfo) {

        // Rejects a copy unless the container is a name container of STAR type and the target
        // server is known to the topology.
        if (!cInfo.getNameContainer()) {
            return false;
        }

        if (cInfo.getType() != Common.ContainerReplType.STAR) {
            return false;
        }

        FileServer fs = topology.getFileServerFromId(fsid);
        if (fs == null) {
            return false;
        }

        // A container with no size info is copied with size 0 rather than rejected.
        int containerSize = 0;
        CLDBProto.ContainerSizeInfo csinfo = containersMap.containerSizeInfoLookup(cInfo.getContainerId());
        if (csinfo != null) {
            containerSize = Util.getContainerActualSize(csinfo);
        }

        // A fresh status object is passed to the allocator. Using the file server's location as
        // preferred topology is what steers the copy toward that server.
        ContainerPlacementStatus status = new ContainerPlacementStatus();
        // use the fileserver's location as preferred topology, with
        // honorTopology false and honorLabel true.
        Common.Server[] servers = ContainerAllocator.getInstance().createExtraCopy(cInfo.getContainerId(),
                containerSize, volInfo.getVolumeProperties(), fs.getLocation(),
                false, true, volInfo.getFSVolumeProperties(), status, true, true);
        // Allocation failure is only logged at debug level; no retry is scheduled here.
        if (servers == null) {
            LOG.debug("create request for container {} on FileServerID {} failed", cInfo.getContainerId(), fsid);
            return false;
        }

        return addCopyWorkItem(cInfo.getContainerId(), containerSize, servers, CopyCallerContext.MOVING_MASTER_COPY);
    }

    void addContainer(ReplicationManager.ReplicationPriority priority, int containerId) {
        // Delegates to the queue at the priority's ordinal and logs only when that queue's add
        // returns true.
        if (queues.get(priority.ordinal()).add(containerId)) {
            LOG.debug("Added container {} to replication bin with priority {}", containerId, priority);
        }
    }

    /*
    * Get all the containers for dump table.
    */
    List<Integer> getContainersForDump(Integer lastContainerId) {
        // Holds the queues list's monitor while collecting. A zero lastContainerId returns every
        // queue's ids in priority order; otherwise collection resumes from the queue containing
        // that id.
        List<Integer> cids = new ArrayList<>();
        synchronized (queues) {
            int i = 0;
            // Scans queues until one's getContainers reports it held lastContainerId and appended
            // what follows it. If none does, i reaches the end and the list stays empty.
            if (lastContainerId != 0) {
                for (; i < queues.size(); ++i) {
                    if (queues.get(i).getContainers(lastContainerId, cids)) {
                        // Moving past the matched queue keeps the second loop from adding that
                        // queue's ids twice.
                        i++;
                        break;
                    }
                }
            }
            for (; i < queues.size(); ++i) {
                queues.get(i).addAllCids(cids);
            }
        }
        return cids;
    }
    /*
    * Get all the containers that need replication from a queue for
    * a given priority.
    */
    List<Integer> getContainersForDump(int lastContainerId, int priority) {
        List<Integer> cids = new ArrayList<>();
        // A priority beyond the last queue index yields an empty list instead of an index error.
        if (priority > (queues.size()-1)) {
            return cids;
        }

        return queues.get(priority).getContainers(lastContainerId);
    }
}
