package com.galvitor.fs.cldb;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.threadpool.GrowingThreadPool;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.alarms.AlarmsSummary;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsManager;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.replication.ReplicationManager;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.PolicyVolumeMappingTable;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.topology.VipManager;
import com.galvitor.fs.cldb.util.EmailManager;
import com.galvitor.fs.cldb.util.UsageEmailManager;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreWriter;
import com.galvitor.security.UnixUserGroupHelper;
import com.galvitor.volumemirror.VolumeMirror;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck,
    ThreadPoolFinder {

  CLDB cldb;
  Topology topology;
  Containers containers;
  ActiveVolumeMap volumeMap;
  ActiveContainersMap containersMap;
  AeMap aeMap;
  Table tableStore;
  ReplicationManager replicationManager;
  MetricsManager metricsManager;
  ZooKeeperClient zkClient;
  Alarms alarms;
  AlarmsSummary alarmsSummary;
  AlarmGroups alarmGroups;
  PluggableAlarms pluggableAlarms;
  CLDBConfiguration conf;
  private VolumeMirror volumeMirror;
  Security.CredentialsMsg cldbCreds;
  private UnixUserGroupHelper userInfo;

  Map<Integer, Long> blacklistedAes;
  Map<String, String> dbReplGatewayCache;
  int cldbPort;

  EmailManager emailManager;
  UsageEmailManager usageEmailManager;

  private KvStoreWriter kvstoreWriter;
  private MonitorThread monitorThread;
  private BillingHandler billingHandler;
  private KeyServiceHandler keyServiceHandler;
  private KeyService keyService;
  private LicenseManager licenseManager;

  boolean firstTimeClusterStart;
  Map<Integer, CLDBProto.ResourceUsageLimit> rlimitCache;
  FileFilterManager fileFilterManager;

  private static final Logger LOG;
  private PermissionsManager permsManager;
  private TierManager tierManager;
  private Cluster cluster;
  private SnapshotDB snapshotDb;
  private RWContainerDB rwContainerDb;
  private VipManager vipManager;
  private StoragePoolManager spManager;
  private SnapcidAllocator snapcidAllocator;
  private RWCidAllocator rwCidAllocator;
  private SnapcidAllocatorFactory snapcidAllocatorFactory;
  private CLDBThreadPools cldbThreadPools;

  /**
   * Start mirroring of volumes that were being mirrored before CLDB restarted.
   */
  private void startMirroringOfVolumes() {
    for (Integer integer : volumeMap.getVolumeIds()) {
      int volumeId = integer;
      VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(volumeId);
      if (vInfo.getVolumeProperties().getIsMirrorVol()) {
        String volumeName = vInfo.getVolumeProperties().getVolumeName();
        CLDBProto.MirrorInfo mInfo = vInfo.getVolumeProperties().
            getMirrorInfo();
        int status;
        // The CLDB's own credentials are used for the mirror operation.
        int numContainers = 0;
        if (mInfo.getStopMirrorInProgress()) {
          if (LOG.isInfoEnabled()) {
            LOG.info(
                "Starting stop mirror of volume " + volumeName + " current "
                    + "status " + mInfo.getMirrorStatus() + " mirror type " +
                    mInfo.getMirrorType());
          }
          numContainers = getDestNumOfContainers(volumeId);
          CLDBProto.MirrorStopRequest.Builder mReq =
              CLDBProto.MirrorStopRequest.newBuilder();
          mReq.setClusterName(getClusterName()).
              setVolumeId(volumeId).
              setVolumeName(volumeName).
              setDestCreds(cldbCreds).
              setSrcCreds(cldbCreds).
              setNumofContainers(numContainers);

          status = volumeMirror.stopMirror(mReq.build(), cldbCreds, true,
              cldbPort,
              conf.getDiskFormatAffectingFeatures(true));

          if (status != 0) {
            LOG.error("Failed to start stopmirroring of volume " + volumeName +
                " current status " +
                mInfo.getMirrorStatus() +
                " mirror type " +
                mInfo.getMirrorType().toString() + " status " + status);
          }
        } else if (mInfo.getMirrorStatus() != CLDBProto.MirrorInfo.
            MirrorStatus.STATE_MIRROR_COMPLETE
            &&
            mInfo.getMirrorStatus() !=
                CLDBProto.MirrorInfo.MirrorStatus.
                STATE_CONVERT_COMPLETE &&
            mInfo.getMirrorStatus() !=
                CLDBProto.MirrorInfo.MirrorStatus.
                STATE_CONVERT_STARTED
            && mInfo.getMirrorStatus() != CLDBProto.MirrorInfo.MirrorStatus.
            STATE_MIRROR_FAILED) {

          if (vInfo.isSnapshotRestoreInProgress()) {
            resetStartMirrorState(volumeId, 10019);
            LOG.
                error("Failed to start mirroring of volume " +
                    volumeName +
                    " as snapshot restore operation is in progress" +
                    " current status " +
                    mInfo.getMirrorStatus() + " mirror type " +
                    mInfo.getMirrorType().toString() + " status " +
                    10019);
            continue;
          }
          if (LOG.isInfoEnabled()) {
            LOG.info(
                "Starting mirroring of volume " + volumeName + " current "
                    + "status " + mInfo.getMirrorStatus() + " mirror type " +
                    mInfo.getMirrorType());
          }
          numContainers = getDestNumOfContainers(volumeId);
          CLDBProto.MirrorStartRequest.Builder mReq =
              CLDBProto.MirrorStartRequest.newBuilder();
          mReq.setClusterName(getClusterName()).
              setVolumeId(volumeId).
              setVolumeName(volumeName).
              setMirrorType(mInfo.getMirrorType()).
              setDestCreds(cldbCreds).
              setSrcCreds(cldbCreds).
              setNumofContainers(numContainers);

          if (mInfo.hasUserDefinedSrcSnapshotInfo()) {
            mReq.setUserDefinedSrcSnapshotInfo(mInfo.
                getUserDefinedSrcSnapshotInfo());
          }

          status = volumeMirror.startMirror(mReq.build(),
              cldbCreds, true,
              cldbPort, 0L,
              conf.getDiskFormatAffectingFeatures(true),
              conf.useVolIdInCidMapCache());

          if (status != 0) {
            // reset the start mirror state if
            // mirror did not start successfully
            resetStartMirrorState(volumeId, status);
            LOG.error("Failed to start mirroring of volume " + volumeName +
                " current status " +
                mInfo.getMirrorStatus() +
                " mirror type " +
                mInfo.getMirrorType().toString() + " status " + status);
          }
        }
      }
    }
  }

  public void startBillingHandler() {
    billingHandler = new BillingHandler();
    billingHandler.setName("Billing Handler");
    billingHandler.setDaemon(true);
    billingHandler.start();
  }

  public void startKeyServiceAndHandler() {
    keyServiceHandler = new KeyServiceHandler();
    keyServiceHandler.setName("Key Service Handler");
    keyServiceHandler.setDaemon(true);
    keyService = new KeyService();
    keyService.setName("Key Service");
    keyService.setDaemon(true);
    keyService.setLicenseMgr(licenseManager);

    keyService.setBillingHandler(billingHandler);
    if (conf.getKeyServiceEnabled()) {
      // key service enabled
      LOG.info("key service enabled");
      keyServiceHandler.setEnabled(true);
      keyServiceHandler.start();
      keyService.setEnabled(true);
      keyService.start();
    } else {
      LOG.info("key service disabled");
    }
  }

  /*
   * Starts the key service and handler when the setting becomes enabled
   */
  public void onKeyServiceEnableChanged(int val) {
    if (val != 0) {
      LOG.info("enabling key service");
      if (!keyServiceHandler.getEnabled()) {
        keyServiceHandler.setEnabled(true);
        keyServiceHandler.start();
      }
      if (!keyService.getEnabled()) {
        keyService.setEnabled(true);
        keyService.start();
      }
    }
  }

  public void startMonitor(boolean freshInstall) {
    monitorThread = new MonitorThread(topology, licenseManager, freshInstall);
    monitorThread.setDaemon(true);
    monitorThread.start();
  }

  public Alarms getAlarmHandle() {
    return alarms;
  }

  public AlarmGroups getAlarmGroupsHandle() {
    return alarmGroups;
  }

  public AlarmsSummary getAlarmsSummaryHandle() {
    return alarmsSummary;
  }

  public PluggableAlarms getPluggableAlarmsHandle() {
    pluggableAlarms.initAlarms();
    return pluggableAlarms;
  }

  public ActiveVolumeMap getVolumeMap() {
    return volumeMap;
  }

  public VolumeMirror getVolumeMirror() {
    return volumeMirror;
  }

  public Security.CredentialsMsg getCldbCreds() {
    return cldbCreds;
  }

  public int getCldbPort() {
    return cldbPort;
  }

  public AeMap getAeMap() {
    return aeMap;
  }

  public Containers getContainersHandle() {
    return containers;
  }

  public ActiveContainersMap getActiveContainersMap() {
    return containersMap;
  }

  public MetricsManager getDialHomeMetricsManager() {
    return metricsManager;
  }

  public Topology getTopologyHandle() {
    return topology;
  }

  public CLDB getCLDB() {
    return cldb;
  }

  public UsageEmailManager getUsageEmailManager() {
    return usageEmailManager;
  }

  public EmailManager getEmailManager() {
    return emailManager;
  }

  public KvStoreWriter getKvStoreWriter() {
    return kvstoreWriter;
  }

  public ReplicationManager getReplicationManager() {
    return replicationManager;
  }

  /**
   * Generates a random, non-zero UUID for the CLDB
   *
   * @return Common.GuidMsg
   */
  private Common.GuidMsg generateCldbUuid() {
    Common.GuidMsg.Builder uuid = Common.GuidMsg.newBuilder();

    //Generate a UUID and retry if hi, lo is 0
    long lo = 0;
    long hi = 0;
    UUID u = UUID.randomUUID();
    for (; u.getLeastSignificantBits() == lo && u.getMostSignificantBits() == hi;
         ) {
      u = UUID.randomUUID();
    }
    lo = u.getLeastSignificantBits();
    hi = u.getMostSignificantBits();
    uuid.setId640(lo);
    uuid.setId641(hi);

    return uuid.build();
  }

  public boolean canPerformActionOnCluster(Security.CredentialsMsg creds,
                                           int actionMask) {
    return cluster.canPerformAction(creds, actionMask);
  }

  public int getClusterOwnerUid() {
    return cluster.getOwnerUid();
  }

  /**
   * Checks whether an rpc request with the given credentials comes from a
   * FileServer. Currently always returns true.
   */
  boolean requestFromFileServer(Security.CredentialsMsg creds) {
    return true;
  }

  /**
   * Checks whether an rpc request with the given credentials comes from a
   * valid client. Currently always returns true.
   */
  boolean isValidClient(Security.CredentialsMsg creds) {
    return true;
  }

  boolean hasAdminCredentials(Security.CredentialsMsg creds) {
    return cluster.hasAdminCredentials(creds);
  }

  /**
   * Returns true if the user possessing the given credentials has full
   * control on the cluster.
   */
  public boolean isCallerFC(Security.CredentialsMsg creds) {
    return cluster.canPerformAction(creds,
        SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK);
  }

  public void loadCLDBConfigs() {
    CLDBProto.CLDBConfigParams configParams = tableStore.lookupConfigAll();
    if (configParams != null) {
      //load them in to config table
      for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : configParams
          .getParamsList()) {
        conf.setProperty(param.getKeys(), param.getValues());
        if (conf.mutableConfigs.containsKey(param.getKeys())) {
          conf.mutableConfigs.
              put(param.getKeys(), Integer.valueOf(param.getValues()));
        }
        if (conf.mutableConfigsStrings.containsKey(param.getKeys())) {
          conf.mutableConfigsStrings.put(param.getKeys(), param.getValues());
        }
      }
    }
    populateRequiredConfigForTableStore();
    conf.setIsInited(true);
  }

  private void populateRequiredConfigForTableStore() {
    if (!conf.isOptimizeVolumeKvStoresFeatureEnabled()) {
      if (firstTimeClusterStart) {
        conf.setHashedStringSupportEnabled(true);
        conf.setSpCntrMapImprovedFanoutCompleted(true);
      } else {
        conf.setHashedStringSupportEnabled(false);
        conf.setSpCntrMapImprovedFanoutCompleted(false);
      }
    } else {
      // OptimizeVolumeKvstore is enabled, so the in-memory state
      // follows whether the corresponding on-disk conversion is done.
      conf.setHashedStringSupportEnabled(conf.isStringTableConversionDone());
      conf.setSpCntrMapImprovedFanoutCompleted(conf.isSpCntrMapTableConversionDone());
    }
    LOG.info("ConfigsForTableStore: " +
            "Optimize Volume KvStores featureEnabled: " +
            conf.isOptimizeVolumeKvStoresFeatureEnabled() +
            " hashedStringSupport: OndiskDone " +
            conf.isStringTableConversionDone() +
            " inMemoryDone " +
            conf.isHashedStringSupportEnabled() +
            " SP Table Improved Fanout OnDiskDone: " +
            conf.isSpCntrMapTableConversionDone() +
            " In Memory Done: {} " +
            conf.isSpCntrMapImprovedFanoutCompleted());
  }

  /*
    In case of CLDB initialization from tablestore, check
    if ZK has any record of CLDB being initialized before
    and shut down if the ZK epoch is smaller than the tablestore epoch
     */

  public void checkZKState() {

    // zookeeper client may not be initialized yet
    if (zkClient == null) {
      return;
    }

    CLDBProto.ContainerInfo cInfo;
    int zkEpoch, tableEpoch;

    cInfo = zkClient.getKvStoreContainerInfo();
    zkEpoch = cInfo.getLatestEpoch();
    tableEpoch = conf.cldbVolumeEpoch();
    if (conf.CLDB_IGNORE_STALE_ZK) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("The CLDB is configured with cldb.ignore.stale.zk=true so " +
            "any pre-existing data stored in the ZooKeeper ensemble is " +
            "being ignored");
      }
      return;
    }
    if (zkEpoch == 0 &&
        tableEpoch == 2) {
      if (LOG.isInfoEnabled()) {
        LOG.info("First install of cluster started");
      }
      return;
    }

    if ((zkEpoch == 0
        && tableEpoch > 2) || zkEpoch <
        tableEpoch) {
      if (LOG.isFatalEnabled()) {
        LOG.fatal(
            "The CLDB table epoch is greater than the epoch stored by " +
                "the ZooKeeper ensemble. The CLDB table epoch is "
                + tableEpoch + " while the epoch from ZooKeeper is " +
                zkEpoch);

      }
      CLDBServerHolder.getInstance().getCLDB().shutdown(
          "This CLDB is shutting down because the CLDB table epoch number " +
              "is greater than the epoch stored in the ZooKeeper ensemble." +
              " This can occur when the ZooKeeper data has been lost",
          null
      );
    }
    if (LOG.isInfoEnabled()) {
      LOG.info("The CLDB table epoch " +
          conf.cldbVolumeEpoch() + " is smaller than the epoch "
          + zkEpoch + " stored by the ZooKeeper ensemble. So," +
          " this CLDB will continue with initialization");
    }
  }

  public void initCache(Map<Long, CLDBProto.FileServerProperties> knownInstances, List<CLDBProto.VolumeProperties> purgeList,
                        List<Integer> replTypeChangeList, List<StoragePool> movedSps) throws IOException {

    initLicensing(true);

    if (licenseManager.isLicensed(License.Feature.MAPR_TABLES)) {
      enableMapRDBLicense();
    } else {
      disableMapRDBLicense();
    }

    if (this.conf.cldbReduceContainerSize()) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Using the feature to reduce on-disk container size");
      }
      spManager.loadStoragePoolProperties(movedSps);
    }

    aeMap.setAeId(tableStore.getMaxAeId());
    List<CLDBProto.AeProperties> aes = tableStore.aeProperties();
    if (aes.size() != 0) {
      for (CLDBProto.AeProperties ae : aes) {
        aeMap.addAeToCache(ae, -1);
        if (ae.getBlacklistTime() != 0) {
          int userId = -1;
          try {
            userId = userInfo.getUserId(ae.getAeKey().getName());
          } catch (SecurityException namenotfound) {
            // user could not be resolved, skip this entry
            continue;
          }
          long blacklistTime = ae.getBlacklistTime();
          if (LOG.isInfoEnabled()) {
            LOG.info(userId + " was blacklisted on " + blacklistTime);
          }
          blacklistedAes.put(userId, ae.getBlacklistTime());
        }
      }
    }

    volumeMap.OnBecomeMaster();
    long startTime = System.currentTimeMillis();
    List<CLDBProto.VolumeProperties> scannedVolumes =
        Collections.unmodifiableList(tableStore.scanVolumeProperties());
    long endTime = System.currentTimeMillis();
    LOG.info("initCache: Scanning Volume Properties from TableStore took: " +
        (endTime - startTime) + " ms");

    Map<Integer, Long> volAtimeMap = tableStore.scanVolumeAtime();
    PolicyVolumeMappingTable.getInstance().refreshPolicyMapping(scannedVolumes);
    fileFilterManager.init();
    if (scannedVolumes.size() > 0) {
      processScannedVolumes(scannedVolumes, purgeList, volAtimeMap, replTypeChangeList);
      ConfigVolumeMappingTable.refreshConfigMappings(scannedVolumes);
    }

    volumeMap.scanVolumenoteFromTablestore();

    dbReplGatewayCache.clear();
    // load in memory cache of db repl config parameters
    loadDBReplGatewayConfigs(dbReplGatewayCache);

    vipManager.initServerVipsMap();

    topology.initKnownFileServers(knownInstances);

    // Store defaults for CLDB configuration that is not loaded in
    CLDBProto.CLDBConfigParams.Builder paramsTstore = CLDBProto.CLDBConfigParams
        .newBuilder();
    for (String key : this.conf.mutableConfigs.keySet()) {
      String val = this.conf.getProperty(key);
      if (val == null || val.isEmpty()) {
        val = this.conf.mutableConfigs.get(key).toString();
        this.conf.setProperty(key, val);
        CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys(key)
                .setValues(val).build();
        paramsTstore.addParams(param);
      }
    }
    // Update the acr threadpool backlog from configuration
    ((GrowingThreadPool) cldbThreadPools.getAcrThreadPool())
      .setBacklog(this.conf.getAcrBacklog());

    for (String key : this.conf.mutableConfigsStrings.keySet()) {
      String val = this.conf.getProperty(key);
      if (val == null || val.isEmpty()) {
        val = this.conf.mutableConfigsStrings.get(key);
        this.conf.setProperty(key, val);
        CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                .setKeys(key)
                .setValues(val).build();
        paramsTstore.addParams(param);
      }
    }
    tableStore.updateConfig(paramsTstore.build());

    // load resource quota info into memory
    tableStore.loadRLimits(rlimitCache);

    if (tableStore.isCIDReuseInEffect()) {
      initializeCidGenerators();
    } else {
      int seedContainer = rwContainerDb.getMaxContainerId();
      if (seedContainer > Containers.CONTAINER_ID_MIN) {
        rwCidAllocator.initializeSeed(seedContainer);
        LOG.debug("InitCache: Seed CID: {} Setting seed conainer id", seedContainer);
      }
      snapcidAllocator.initializeSeed(null);
    }

    snapshotDb.initSnapshotIdSeed(null);
    if (LOG.isInfoEnabled()) {
      LOG.info("InitCache: Seed values " +
          " CID: " + rwCidAllocator.getCurrentId() +
          " SNAPCID: : " + snapcidAllocator.getCurrentId() +
          " SnapshotId : " + snapshotDb.getCurrentSnapshotId());
    }

    String newTargetVersion = this.conf.getProperty("mapr.targetversion");
    updateTargetVersion(newTargetVersion, false /* no need to redo alarms now */);

    String compressedFiles = this.conf.getProperty("mapr.fs.nocompression");
    updateNoCompression(compressedFiles);

    try {
      loadSuperUserGroupInfo();
    } catch (Throwable t) {
      throw new IOException("Unable to determine superadmin of the cluster");
    }

    permsManager.initializeInstance(cluster, getClusterOwnerUid(), conf.cldbRejectRoot() == 1, conf.cldbSquashRoot() == 1, null);
  }

  void scanAndPopulateTierProps() {
    for (CLDBProto.TierProperties tierProps : tableStore.getTierList()) {
      tierManager.populateAndAddToCache(tierProps);
    }
  }

  void initializeCldbState() throws Exception {

    if (conf.isLabelBasedStorageEnabled())
      StorageLabelManager.getInstance().bootstrap();
  }

  private synchronized void initializeCidGenerators() {
    rwCidAllocator.initReuseAllocator();
    snapcidAllocator.initReuseAllocator(snapcidAllocatorFactory.makeReuseAllocator());
    conf.setCidReuseInEffect(true);
    if (LOG.isInfoEnabled()) {
      LOG.info("CID generator initialized");
    }
  }

}
