package com.galvitor.fs.cldb;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.zookeeper.KSStateManager;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.alarms.ClearedAlarms;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.balancers.DiskBalancer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.replication.ReplicationManager;
import com.galvitor.fs.cldb.replication.RoleBalancer;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.timer.TimerEvent;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.volumemirror.VolumeMirror;
import java.io.IOException;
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
    Containers containers;
    TimerEvent cldbTimerEvent;
    ActiveVolumeMap volumeMap;
    ActiveContainersMap containersMap;
    Table tableStore;
    ReplicationManager replicationManager;
    DiskBalancer diskBalancer;
    RoleBalancer roleBalancer;
    MetricsManager metricsManager;

    ZooKeeperClient zkClient;
    Alarms alarms;
    AlarmGroups alarmGroups;
    SsoConfiguration ssoConf;
    AlarmInstanceManager alarmInstanceMgr;
    PluggableAlarms pluggableAlarms;
    CLDBConfiguration conf;
    CldbDiagnostics cldbDiag;
    private VolumeMirror volumeMirror;

    /* Global Kill switch */
    private KSStateManager ksStateMgr;

    Security.CredentialsMsg cldbCreds;
    CLDBMetrics metrics;
    Thread allowUpdatesThread;
    /**
     * Decides whether BecomeMaster writes the new-installation defaults or loads the manually
     * enabled properties.
     */
    boolean firstTimeClusterStart;
    /**
     * Set when the CLDB volume properties need reapplying. It is cleared after BecomeMaster
     * applies them.
     */
    boolean modifiedCldbVolProps;

    /**
     * CLDB volume properties
     */
    private CLDBProto.VolumeProperties cldbVolProps;

    /**
     * Volume properties of volumes to be purged.
     */
    public List<CLDBProto.VolumeProperties> volumesToBePurgedVolProps;
    CLDBWatchdog cldbWatchdog;

    long becomeReadWriteTime;
    /**
     * Last values pushed to the topology. BecomeMaster compares the current config against these
     * fields and requests a topology update only when a value differs.
     */
    int hbTimeoutMultiple;
    int highMemoryAlarmThreshold;
    boolean disableMetricsCompression;
    boolean enableAuditAsStream;
    long dbMaxRowSize;
    int dbVolumeARIntervalSecs;
    int dbParallelCopyRegions;
    int dbParallelCopyTables;
    int dbParallelReplicaSetups;
    int dbCopyNetworkIOThrottleFactor;
    int dbEnableCopyOptimization;

    private static final Logger LOG;
    private PermissionsManager permsManager;
    private VolumeManager volumeManager;
    private Cluster cluster;
    private SnapshotDB snapshotDb;
    private RWContainerDB rwContainerDb;
    private FileServerHandler fileServerHandler;
    private CldbClientHandler cldbClientHandler;
    private TierGatewayHandler tierGatewayHandler;
    private StoragePoolManager spManager;

    // for timing rpc processing
    private int numRpcProcessed;
    private long rpcProcessingTime;


    /**
     * Procedure to become read write master
     */
    private class BecomeMaster extends Thread {
        /**
         * The kvstore address passed to the table opens in run(). It must be set before the thread
         * is started.
         */
        Common.IPAddress kvStore;

        @Override
        public void run() {
            // Hold the table-open / CLDB mode lock for the whole transition
            tableStore.openTableAndSetCLDBModeLock.lock();
            try {
                // Returning here still passes through the finally block, so the lock is released.
                if (conf.isMasterReadWrite()) {
                    // Already read write master, nothing to do.
                    return;
                }
                if (LOG.isInfoEnabled()) {
                    LOG.info("CLDB can become a read write copy now");
                }

                pluggableAlarms.invalidateTables();

                // The RPC timing counters restart from zero for this read-write term.
                rpcProcessingTime = 0;
                numRpcProcessed = 0;

                // Open the config table first and reload the CLDB configs from it.
                tableStore.createAndOpenConfigTable(kvStore, true);
                loadCLDBConfigs();

                tableStore.createAndOpenTables(kvStore, true);
                checkZKState();

                Set<String> enableFeatures = null;
                CLDBProto.CLDBConfigParams.Builder params = CLDBProto.CLDBConfigParams.newBuilder();

                // On a first cluster start, the feature set combines the defaults from
                // initNewInstallation, the v2 and v3 sub-features, and the explicit list below.
                if (firstTimeClusterStart) {
                    // Cluster has just been provisioned
                    // Set the default values into the config table
                    enableFeatures = conf.initNewInstallation();
                    List<String> subFeatures = conf.getSubFeatures("cldb.v2.features.enabled");
                    enableFeatures.addAll(subFeatures);
                    enableFeatures.add("bulk.container.create.support");
                    enableFeatures.add("mfs.feature.devicefile.support");
                    enableFeatures.add("mfs.feature.fastacr.support");
                    enableFeatures.add("mfs.feature.rwmirror.support");
                    enableFeatures.add("mfs.feature.volume.upgrade");
                    subFeatures = conf.getSubFeatures("cldb.v3.features.enabled");
                    enableFeatures.addAll(subFeatures);
                    enableFeatures.add("mfs.feature.db.spillv2.support");
                    enableFeatures.add("mfs.feature.db.ace.support");
                    enableFeatures.add("mfs.feature.db.regionmerge.support");
                    enableFeatures.add("mfs.feature.filecipherbit.support");
                    enableFeatures.add("mfs.feature.sercmd.support");
                    enableFeatures.add("mfs.feature.db.bulkload.support");
                    enableFeatures.add("mfs.feature.db.repl.support");
                    enableFeatures.add("mfs.feature.db.streams.v6.support");
                    enableFeatures.add("mfs.feature.db.streams.v6dot1.support");
                    enableFeatures.add("mfs.feature.streams.connect.support");
                    enableFeatures.add("cldb.reduce.container.size");
                    enableFeatures.add("mfs.feature.audit.support");
                    enableFeatures.add("cldb.copied.tables.upgrade");
                    enableFeatures.add("mfs.feature.fileace.support");
                    enableFeatures.add("mfs.feature.db.json.support");
                    enableFeatures.add("mfs.feature.hardlinks.support");
                    enableFeatures.add("mfs.feature.fastinodescan.support");
                    enableFeatures.add("cldb.feature.cid.reuse");
                    enableFeatures.add("mfs.feature.enforce.min.replication");
                    enableFeatures.add("mfs.feature.external.ip");
                    enableFeatures.add("mfs.feature.metrics.support");
                    enableFeatures.add("mfs.feature.storage.tiering.support");
                    enableFeatures.add("mfs.feature.name.container.size.control");
                    enableFeatures.add("mfs.feature.disk.flush");
                    enableFeatures.add("mfs.feature.dare");
                    enableFeatures.add("mfs.feature.snapshot.restore.support");
                    enableFeatures.add("mfs.feature.container.sharding.support");
                    enableFeatures.add("cldb.lbs.support");
                    enableFeatures.add("mfs.feature.pbs");
                    enableFeatures.add("cldb.feature.optimize.volume.kvstores");
                    enableFeatures.add("cldb.string.table.conversion.done");
                    enableFeatures.add("cldb.spcontainersmap.table.conversion.done");
                    enableFeatures.add("mfs.feature.update.atime");
                    enableFeatures.add("cldb.objectstore.support");
                    // DARE enforcement is enabled only when a master key exists. In that case a
                    // DARE alarm is marked pending.
                    if (conf.dareMasterKeyExist()) {
                        enableFeatures.add("mfs.enforce.dare");
                        conf.setDareAlarmPending(true);
                    }

                    /*
                     * Set the default volume and node topology,
                     * so that all new volumes and nodes start out there.
                     */
                    String defaultTopology = conf.getDefaultTopology("/data");
                    CLDBProto.CLDBConfigParams.CLDBConfigParam.Builder builder = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder();
                    CLDBProto.CLDBConfigParams.CLDBConfigParam p = builder.setKeys("cldb.default.volume.topology").setValues(defaultTopology).build();
                    params.addParams(p);
                    builder = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder();
                    p = builder.setKeys("cldb.default.node.topology").setValues(defaultTopology).build();
                    params.addParams(p);
                    // Update the mutableConfigs right away, so that other code gets the value of those configs.
                    conf.mutableConfigsStrings.put("cldb.default.volume.topology", defaultTopology);
                    conf.mutableConfigsStrings.put("cldb.default.node.topology", defaultTopology);
                    conf.mutableConfigsStrings.put("mfs.feature.snapshotdb.lite.enable", "true");
                    conf.setHashedStringSupportEnabled(true);
                    conf.setSpCntrMapImprovedFanoutCompleted(true);
                } else {
                    conf.isUpgradeAllowed();
                    enableFeatures = conf.manuallyEnabledProperties();
                }

                if (conf.isSnapshotDBLiteSupportRequested()) {
                    /*
                     * cid reuse has to be enabled along with snapshot DB lite support,
                     * so always add it to the list
                     */
                    enableFeatures.add("cldb.feature.cid.reuse");
                }
                if (enableFeatures != null) {
                    // Each enabled feature is recorded in three places with value 1:
                    // mutableConfigs, the integer property, and a param written to the config
                    // table. Because enableFeatures is a Set, a feature added twice is written
                    // once.
                    for (String key : enableFeatures) {
                        conf.mutableConfigs.put(key, 1); // Set it as mutable config once the features are enabled.
                        conf.setIntegerProperty(key, 1);
                        CLDBProto.CLDBConfigParams.CLDBConfigParam p =
                                CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                                    .setKeys(key)
                                    .setValues("1")
                                    .build();
                        params.addParams(p);
                    }

                    // Record the uid and gid of the CLDB user.
                    if (cldbCreds.getUid() != 0) {
                        String key = "cldb.mapr.user.uid";
                        int value = cldbCreds.getUid();

                        conf.mutableConfigs.put(key, value);
                        conf.setIntegerProperty(key, value);
                        CLDBProto.CLDBConfigParams.CLDBConfigParam p =
                                CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                                        .setKeys(key)
                                        .setValues(Integer.toString(value))
                                        .build();
                        params.addParams(p);

                        key = "cldb.mapr.user.gid";
                        value = cldbCreds.getGids(0);

                        conf.mutableConfigs.put(key, value);
                        conf.setIntegerProperty(key, value);
                        p = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                                        .setKeys(key)
                                        .setValues(Integer.toString(value))
                                        .build();
                        params.addParams(p);
                    }
                }

                if (params.getParamsCount() > 0) {
                    int status = tableStore.updateConfig(params.build());
                    // A failed config write is only logged. The in-memory values set above stay in
                    // effect for this run.
                    if (status != 0) {
                        LOG.error("becomeRWCopy: CLDB could not write the default config values for new installation "
                                + "to the table due to error " + status);
                    }
                }

                // Unlike a failed config write, a CID reuse setup failure is fatal. The exception
                // reaches the catch below and shuts the CLDB down.
                if (conf.isCidReuseFeatureEnabled()) {
                    int status = bringCidReuseInEffect();
                    if (status != 0) {
                        LOG.error("Failed to setup CIDGenerator, error: " + status);
                        throw new IOException("Failed to setup CIDGenerator, error: " + status);
                    }
                }

                // These collections are filled by initCache. They are consumed later by
                // refreshCachedFileServerList, scheduleReplTypeChange and handleMovedSps.
                // volumesToBePurgedVolProps is replaced on every transition.
                List<StoragePool> movedSps = new ArrayList<StoragePool>();
                Map<Long, CLDBProto.FileServerProperties> knownInstances = new HashMap<>();
                List<Integer> replTypeChangeVolumes = new ArrayList<Integer>();
                volumesToBePurgedVolProps = new ArrayList<>();
                /*
                 * Load the table contents to the cache.
                 */
                initializeCldbState();

                initCache(knownInstances, volumesToBePurgedVolProps, replTypeChangeVolumes, movedSps);

                // Object.notify() requires holding the watchdog's monitor, so the call must stay
                // inside this synchronized block. It runs only after initCache, so the watchdog is
                // woken once the cache is loaded.
                synchronized (cldbWatchdog) {
                    cldbWatchdog.notify();
                }

                ClusterEpochManager.getInstance().bootstrap();
                /*
                 * Refresh the list of enabled features once the cache is loaded.
                 */
                conf.updateEnabledFeaturesList();

                // The same pattern is used for each setting below. The cached field holds the last
                // value pushed to the topology, and an update is requested only when the
                // configured value differs. On the first run the cached fields hold their Java
                // defaults of 0 or false.
                int tmp = conf.getHbTimeoutMultiple();
                if (tmp != hbTimeoutMultiple) {
                    hbTimeoutMultiple = tmp;
                    topology.requestUpdateHbTimeoutMultiple();
                }

                int highMemThreshold = conf.getHighMemoryAlarmThreshold();
                if (highMemThreshold != highMemoryAlarmThreshold) {
                    highMemoryAlarmThreshold = highMemThreshold;
                    topology.requestUpdateHighMemoryAlarmThreshold();
                }

                // These topology updates are requested unconditionally, with no cached value to
                // compare against.
                topology.requestUpdateAllowVolMountOnRoot();

                topology.requestUpdateDareEnforce();

                boolean disableMetricsCompress = conf.getDisableMetricsCompression();
                if (disableMetricsCompress != disableMetricsCompression) {
                    disableMetricsCompression = disableMetricsCompress;
                    topology.requestUpdateDisableMetricsCompression();
                }

                boolean enableAuditasStream = conf.getEnableAuditAsStream();
                if (enableAuditasStream != enableAuditAsStream) {
                    enableAuditAsStream = enableAuditasStream;
                    topology.requestUpdateEnableAuditAsStream();
                }

                long rs = conf.getDBMaxRowSize();
                if (rs != dbMaxRowSize) {
                    dbMaxRowSize = rs;
                    topology.requestUpdateDBMaxRowSize();
                }

                int arSecs = conf.getDBVolumeARIntervalSecs();
                if (arSecs != dbVolumeARIntervalSecs) {
                    dbVolumeARIntervalSecs = arSecs;
                    topology.requestUpdateDBVolumeARIntervalSecs();
                }

                int copyRegions = conf.getDBParallelCopyRegions();
                if (copyRegions != dbParallelCopyRegions) {
                    dbParallelCopyRegions = copyRegions;
                    topology.requestUpdateDBParallelCopyRegions();
                }

                int copyTables = conf.getDBParallelCopyTables();
                if (copyTables != dbParallelCopyTables) {
                    dbParallelCopyTables = copyTables;
                    topology.requestUpdateDBParallelCopyTables();
                }

                int replicaSetups = conf.getDBParallelReplicaSetups();
                if (replicaSetups != dbParallelReplicaSetups) {
                    dbParallelReplicaSetups = replicaSetups;
                    topology.requestUpdateDBParallelReplicaSetups();
                }

                int throttleFactor = conf.getDBCopyNetworkIOThrottleFactor();
                if (throttleFactor != dbCopyNetworkIOThrottleFactor) {
                    dbCopyNetworkIOThrottleFactor = throttleFactor;
                    topology.requestUpdateDBCopyNetworkIOThrottleFactor();
                }

                int enableCopyOpt = conf.getDBEnableCopyOptimization();
                if (enableCopyOpt != dbEnableCopyOptimization) {
                    dbEnableCopyOptimization = enableCopyOpt;
                    topology.requestUpdateDBEnableCopyOptimization();
                }

                topology.requestUpdatePbsAccessControl();

                topology.requestUpdatePbsAuditorAce();
                topology.requestUpdatePbsAuditOnlyPolicyCheck();

                volumeMap.setContainerSpreadLimits();

                // A new timer and replication manager are created on each transition. The disk and
                // role balancers come from their shared instances.
                cldbTimerEvent = new TimerEvent();
                replicationManager = new ReplicationManager(zkClient, firstTimeClusterStart);
                diskBalancer = DiskBalancer.getInstance();

                initVolumeMirror(conf.getClusterName());

                roleBalancer = RoleBalancer.getInstance();

                replicationManager.startReplicationManager(containers, containersMap, volumeMap, tableStore, topology,
                        roleBalancer);
                diskBalancer.start();
                roleBalancer.startRoleBalancer();

                startMonitor(firstTimeClusterStart);
                startBillingHandler();
                startKeyServiceAndHandler();

                // Uses knownInstances and movedSps as filled by initCache above.
                topology.refreshCachedFileServerList(knownInstances, movedSps);
                topology.clearClusterMapOnSlave();

                LOG.debug("InitCache: Loading Containers into cache");
                Set<String> spWithContainers = new HashSet<String>();
                rwContainerDb.populateContainerAndVolumeMap(spWithContainers);

                /*
                 * Add the kvstore container's storage pools to the spWithContainers set
                 */
                CLDBProto.ContainerInfo kvCInfo = zkClient.getKvStoreContainerInfo();
                ActiveContainersMap.addContainerSpsToSet(kvCInfo, spWithContainers);
                // The kvstore container is counted as one container of its type in its volume, and
                // the numContainers metric is incremented to match.
                volumeMap.setNumContainers(kvCInfo.getVolumeId(), kvCInfo.getContainerType(), 1);
                metrics.numContainers.inc();

                LOG.debug("InitCache: {} SPs found on the cluster", spWithContainers.size());
                // Storage pools missing from spWithContainers are marked as unreported and empty.
                // The kvstore container's pools must be added above first, or they would be marked
                // empty too.
                spManager.markUnreportedEmptyStoragePools(spWithContainers);

                handleUpgrades();

                /*
                 * Initialize the cluster and node alarms.
                 */
                initClusterNodeAlarms();

                alarmInstanceMgr.init();

                // Raise an alarm if the v3 features are not enabled.
                if (!conf.v3FeaturesEnabled()) {
                    alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_NEW_FEATURES_DISABLED, null,
                            "CLDB is running at 3.0. But, the new 3.0 features are not enabled", null);
                }

                if (conf.clusterAceSupportFeatureEnabled()) {
                    ClusterAccessController accessController = new ClusterAceProcessor(cluster);
                    cluster.setAccessController(accessController);
                    permsManager.setClusterAccessController(accessController);
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Switched Cluster Control Expressions to ACEs");
                    }
                }
                if (conf.volumeAceSupportFeatureEnabled()) {
                    VolumeAccessController accessController = new VolumeAceProcessor();
                    volumeManager.setAccessController(accessController);
                    permsManager.setVolumeAccessController(accessController);
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Switched Volume Management Control Expressions to ACEs");
                    }
                }

                if (conf.isSnapshotDBLiteSupportRequested()) {
                    snapshotDb.enableSnapshotDbLite();
                }

                schedulePeriodicTasks();
                SnapshotRestoreGlobalTask.ScheduleAllVolumeTasks();
                // The flag is cleared once the CLDB volume properties have been applied and
                // queued, so they are applied only once.
                if (modifiedCldbVolProps) {
                    volumeMap.updateVolume(cldbVolProps);
                    VolumeInfoInMemory vol = volumeMap.getVolumeInfoInMemory(cldbVolProps.getVolumeId());
                    volumeManager.queueVolumePropertiesMessage(vol);
                    modifiedCldbVolProps = false;
                }

                volumeMirror.initialize();
                volumeMirror.setNumResyncPerNode(conf.volumeMirrorNumResyncPerNode());
                // Snapshot on convert is turned on only when the setting is exactly 1.
                volumeMirror.setTakeSnapshotOnConvert(conf.takeSnapshotOnConvert() == 1);
                volumeMirror.setNumOfConcurrentOps(conf.concurrentMirrorOps());
                // Converts days to milliseconds. For example, 7 days gives 7 * 24 * 60 * 60 *
                // 1000L = 604,800,000 ms. The long literal makes the final multiplication long.
                long srcSnapExpiryTime = conf.mirrorSrcSnapExpiryDays() * 24 * 60 * 60 * 1000L;
                volumeMirror.setSrcSnapExpiryTime(srcSnapExpiryTime);
                startMirroringOfVolumes();
                startConvertingOfVolumes();
                volumeMirror.setReadWriteMode();

                /*
                 * Correct the no.of snapshots as per snapshotDB.
                 */
                volumeMap.fixIncorrectSnapshotCount();
                metricsManager = new MetricsManager(tableStore);

                cluster.initializeProperties();
                S3ServerManager.getInstance().loadS3ServerConfig();

                // Start tracking the kvstores' depth
                KvStoreDepthTracker.getInstance().addKvStoresToTrack();
                tierGatewayHandler.initGatewayList();

                /*
                 * Clear the alarm history if it is disabled, then init the alarms.
                 */
                if (CLDBConfigurationHolder.getInstance().isAlarmHistoryDisabled()) {
                    ClearedAlarms.getInstance().cleanAlarmHistoryTables();
                }
                pluggableAlarms.initAlarms();
                alarmGroups.initAlarmGroups();
                cldbClientHandler.init(fileServerHandler);
                ssoConf.initSsoConf();

                // Set the CLDB state to read write.
                cldbDiag.setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_MASTER_READ_WRITE);
                conf.setMode(CLDBConfiguration.CLDBMode.MASTER_READ_WRITE);
                scheduleReplTypeChange(replTypeChangeVolumes);

                // File servers that registered before the switch to read-write are handled only
                // now.
                List<FileServer> regdFileServers = topology.getFileServersRegdBeforeReadWrite();
                fileServerHandler.handleRegisteredFileServers(regdFileServers);
                spManager.moveDeferredSPs(); // Call it after normal registration message processing.

                spManager.handleMovedSps(movedSps);

                // The default volumes, schedules and tier rules are created only after the mode
                // switch.
                createRootVolume();
                createKvStoreVolume();
                createDefaultSchedules();
                createDefaultTierRules();

                if (zkClient != null) {
                    // The ready master znode is created after all the setup above.
                    zkClient.createReadyEphemeralMasterZNode();
                    zkClient.setCldbCleanShutdown(false);
                }

                // A new AllowUpdatesThread is created and started on each transition, replacing
                // the stored reference.
                allowUpdatesThread = new AllowUpdatesThread(conf);
                allowUpdatesThread.start();
                tableStore.clearSlaveCaches();
                // Marks the moment this CLDB became read-write master.
                becomeReadWriteTime = System.currentTimeMillis();
                handleBlacklist();
                enableCldbLogArchiver();
                conf.handleDareEnforceAlarm();
                startPolicyServerInitializerThread(false);
                startCldbS3ServerInitializerThread(false);

                // The kill switch state manager is created on the current ZooKeeper handle before
                // the startup kill switch is handled.
                ksStateMgr = new KSStateManager(zkClient.getZooKeeper());
                ksStateMgr.setDefaultKsState();
                handleKillSwitchOnStartup();

                startBillingInitializerThread();
                startClusterServicesCheckThread();
            } catch (Throwable e) {
                getCLDB().shutdown("CLDB becomeReadWrite: Error becoming ReadWrite ", e);
                return;
            } finally {
                /*
                 * Always release the lock, whatever happened.
                 */
                tableStore.openTableAndSetCLDBModeLock.unlock();
            }

        }
    }

}
