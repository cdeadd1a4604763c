package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.threadpool.HealthCheckMonitor;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.baseutils.zookeeper.KSStateManager;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.billing.BillingServer;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.alarms.AlarmsSummary;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.balancers.DiskBalancer;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsManager;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.ec.ECOffloadManager;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.http.HttpServer;
import com.galvitor.fs.cldb.jni.CldbNative;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.replication.ReplicationManager;
import com.galvitor.fs.cldb.replication.RoleBalancer;
import com.galvitor.fs.cldb.security.DareKeyManager;
import com.galvitor.fs.cldb.security.ZkDareKeyStore;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.timer.TimerEvent;
import com.galvitor.fs.cldb.topology.ClusterStats;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.topology.VipManager;
import com.galvitor.fs.cldb.util.EmailManager;
import com.galvitor.fs.cldb.util.UsageEmailManager;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.cldbs3server.S3Server;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.policyserver.PolicyServer;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreWriter;
import com.galvitor.security.UnixUserGroupHelper;
import com.galvitor.volumemirror.VolumeMirror;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;

public class CLDBServer implements RpcProgram, Watcher, HealthCheck,
    ThreadPoolFinder {

  /**
   * Task values run 0 to 13 without gaps and Max holds the count of real tasks, so a new task
   * needs the next free value and Max must be raised with it.
   */
  public enum ThreadLocalTask {
      SnapshotRemove(0),
      SnapshotCreate(1),
      SnapshotChecknCreate(2),
      PurgeTask(3),
      MonitorThread(4),
      ContainerCreate(5),
      MissingContainer(6),
      RepairContainer(7),
      InvalidSnapshot(8),
      PurgeExecutor(9),
      LostResponse(10),
      ReplicationTypeConverter(11),
      StoragePoolOffline(12),
      SnapshotRestore(13),

      Max(14);

      private final int task;

      private ThreadLocalTask(int task) {
          this.task = task;
      }

      int getTaskValue() {
          return task;
      }
  }

  public CLDBConfiguration getConf() {
    return this.conf;
  }

  public CldbDiagnostics getDiag() {
    return this.cldbDiag;
  }

  CLDB cldb;
  Topology topology;
  HttpServer httpServer;
  Containers containers;
  TimerEvent cldbTimerEvent;
  ActiveVolumeMap volumeMap;
  ActiveContainersMap containersMap;
  AeMap aeMap;
  Table tableStore;
  ContainerCommandsQueue cntrCmdsQueue;
  ServerCommandsQueue fsCmdsQueue;
  ReplicationManager replicationManager;
  DiskBalancer diskBalancer;
  RoleBalancer roleBalancer;
  MetricsManager metricsManager;
  ZooKeeperClient zkClient;
  ZkDareKeyStore zkDareKeyStore;
  Alarms alarms;
  AlarmsSummary alarmsSummary;
  AlarmGroups alarmGroups;
  ClusterGroup clusterGroup;
  SsoConfiguration ssoConf;
  DareKeyManager dareKeys;
  AlarmInstanceManager alarmInstanceMgr;
  PluggableAlarms pluggableAlarms;

  CLDBConfiguration conf;
  CldbDiagnostics cldbDiag;
  private VolumeMirror volumeMirror;

  // Policy related housekeeping stuff
  private PolicyServer policyServer;
  private String zkConnectString;

  private S3Server cldbS3Server;
  private BillingServer billingServer;
  private KSStateManager ksStateMgr;

  Common.GuidMsg cldbUuid;
  Security.CredentialsMsg cldbCreds;
  private License.LicenseCredentialsMsg licCreds;
  Security.CredentialsMsg nobodyCreds;

  private UnixUserGroupHelper userInfo;
  Map<Integer, Long> blacklistedAes;
  Map<String, String> dbReplGatewayCache;

  long clusterCapacity;
  long clusterAvailable;
  long clusterUsed;

  int cldbPort;
  EmailManager emailManager;
  UsageEmailManager usageEmailManager;

  CLDBMetrics metrics; // Singleton holding the cldb counters

  private KvStoreWriter kvstoreWriter;
  private MonitorThread monitorThread;
  private Installer installer;
  private BillingHandler billingHandler;
  private KeyServiceHandler keyServiceHandler;
  private KeyService keyService;
  private LicenseManager licenseManager;
  Thread becomeSlave;
  PolicyServerInitializer policyServerInitializer;
  CldbS3ServerInitializer cldbS3ServerInitializer;

  Thread waitForLocalKvStore;
  Thread allowUpdatesThread;
  boolean cldbVolumeMinReplEnabled;

  private boolean kvstoreHasMaster;

  boolean firstTimeClusterStart;

  boolean acrTimeoutEnabled;

  boolean cldbVolMinReplChanged;
  boolean modifiedCldbVolProps;
  private CLDBProto.VolumeProperties cldbVolProps;
  private Thread minReplSetterTask;
  boolean inClusterRestart;
  boolean shutdownInProg;
  boolean hitOOM;

  public List<CLDBProto.VolumeProperties> volumesToBePurgedVolProps;

  CLDBWatchdog cldbWatchdog;
  WaitForZKReconnect waitForZKReconnectThread;
  int zkTimeout;
  Map<Integer, CLDBProto.ResourceUsageLimit> rlimitCache;

  long becomeReadWriteTime;
  long cldbStartTime;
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

  AtomicInteger cntrRootLookupSeq;
  private List<Common.IPPort> cldbIpPorts = new ArrayList<Common.IPPort>();
  boolean becomingReadWrite;
  volatile boolean cldbInternalInitDone;
  BecomeMaster becomeMaster;
  FileFilterManager fileFilterManager;
  long lastDisconnectLogMsg = 0L;
  long lastInitializedLogMsg = 0L;
  long lastNoMasterLogMsg = 0L;
  long lastMoreCopiesLogMsg = 0L;
  long lastKvExceptionLogMsg = 0L;
  long lastInsecureLogMsg = 0L;
  Security.Key cachedServerKey_ = null;
  Security.Key cachedClusterKey_ = null;
  int rootId = 0;
  long containerlookupdelay = 500L;
  private boolean isSecurityEnabled_ = false;
  private TedServer tedServer = null;
  private VerificationCache verificationCache = VerificationCache.getInstance();
  private static final Logger LOG;
  private PermissionsManager permsManager;
  private ActivePolicyMap securityPolicyMap;
  private String clusterServices;
  private static final ThreadLocal<Common.IPAddress> thrLocalCaller;
  private static final ThreadLocal<CLDBConfiguration.CLDBMode> thrLocalMode;
  private static final ThreadLocal<AuditRecord> thrAuditRecord;
  private long lastCheckedTime = 0L;
  private static final int dummyLocalHost;
  private static final long MILLIS_IN_A_MINUTE = 60000L;
  private static final int EXTERNAL_REQUEST_PRIORITY = 1;
  private static final int INTERNAL_REQUEST_PRIORITY = 0;
  private VolumeManager volumeManager;
  private TierManager tierManager;
  private OffloadRuleManager offloadRuleManager;
  private Cluster cluster;
  private SecurityManager securityManager;
  private ContainerAllocatorInf containerAllocator;
  private ACRProcessor acrProcessor;
  private FCRProcessor fcrProcessor;
  private ErrorNotificationHandler errorNotificationHandler;
  private SnapshotDB snapshotDb;
  private RWContainerDB rwContainerDb;
  private SnapshotProcessor snapshotProcessor;
  private FileServerHandler fileServerHandler;
  private CldbClientHandler cldbClientHandler;
  private TierGatewayHandler tierGatewayHandler;
  private NFSHandler nfsHandler;
  private S3ServerHandler s3ServerHandler;
  private VipManager vipManager;
  private StoragePoolHandler storagePoolHandler;
  private ContainerReader containerReader;
  private ContainerReplicasManager replicaMgr;
  private ReplicaChainManager replicaChainMgr;
  private StoragePoolManager spManager;
  private SnapcidAllocator snapcidAllocator;
  private RWCidAllocator rwCidAllocator;
  private SnapcidAllocatorFactory snapcidAllocatorFactory;
  private ContainerGroupManager cgManager;
  private ECTierManager ecTierManager;
  private ECOffloadManager ecOffloadManager;
  private HealthCheckMonitor healthMonitor;
  private CLDBThreadPools cldbThreadPools;
  private String localPatchVersion = null;
  private List<Common.IPAddress> cldbMasterIps = null;
  private ClusterStats clusterStats;
  private S3VolumeCache s3VolumeCache;
  private OtelEndPointManager otelEPMgr;
  private Object rpcTraceLock;
  private int numRpcProcessed;
  private long rpcProcessingTime;
  private long lastRecordedTime;
  static final String[] mallocFileds;

  static {
    // The native cldb library must be loaded before anything else runs
    try {
      String cldbNativeLibPath = null;
      String maprHome = System.getenv("MAPR_HOME");
      if (maprHome == null) {
        maprHome = "/opt/mapr";
      }
      cldbNativeLibPath = maprHome + "/lib/libCldbNative.so";
      System.load(cldbNativeLibPath);
    } catch (Exception e) {
      // LOG is only assigned further down this block, so a load failure has to be reported on
      // stderr before the process exits with status 1.
      System.err.println("Unable to load libCldbNative.so: " + e);
      System.exit(1);
    }
    LOG = LogManager.getLogger(CLDBServer.class);
    thrLocalCaller = new ThreadLocal<Common.IPAddress>();
    thrLocalMode = new ThreadLocal<CLDBConfiguration.CLDBMode>();
    thrAuditRecord = new ThreadLocal<AuditRecord>();
    dummyLocalHost = Util.ipToInt("127.0.0.1");
    // These names follow the fields of glibc's struct mallinfo, in the same order.
    mallocFileds = new String[]{"arena", "ordblks", "smblks", "hblks", "hblkhd", "usmblks", "fsmblks", "uordblks",
        "fordblks", "keepcost"};
  }

  public String getLocalPatchVersion() {
    return localPatchVersion;
  }

  public void setLocalPatchVersion(String patchVersion) {
    localPatchVersion = patchVersion;
  }

  public void setCldbMasterIps(List<Common.IPAddress> ips) {
    // Appends rather than replaces, so repeated calls pile up entries, including duplicates. The
    // list is only created in the constructor, so this must not be called before construction
    // finishes.
    cldbMasterIps.addAll(ips);
  }

  CLDBServer(CLDB cldb, int numWorkerThreads) throws Exception {

    // The singletons are fetched first because the rest of the constructor reads its settings from
    // conf.
    this.conf = CLDBConfigurationHolder.getInstance();
    this.cldbDiag = CldbDiagnostics.getInstance();
    this.metrics = CLDBMetricsHolder.getInstance();

    loadConfProperties();

    initSecurity();

    this.cldb = cldb;

    this.cldb.setCLDBState(CLDB.CLDBState.INITIAZING);

    this.cldbUuid = this.generateCldbUuid();

    this.shutdownInProg = false;
    // A freshly started CLDB assumes it is part of a cluster restart until told otherwise.
    this.inClusterRestart = true;
    this.hitOOM = false;

    this.kvstoreHasMaster = false;
    this.firstTimeClusterStart = false;
    this.cldbVolMinReplChanged = false;
    this.modifiedCldbVolProps = false;
    this.cldbVolProps = null;
    this.minReplSetterTask = null;
    this.cldbVolumeMinReplEnabled = true;
    this.acrTimeoutEnabled = conf.CLDB_HANDLE_ACR_TIMEOUT;
    this.becomeReadWriteTime = 0;
    this.becomingReadWrite = false;
    this.becomeMaster = new BecomeMaster();
    this.cldbStartTime = System.currentTimeMillis();
    this.cntrRootLookupSeq = new AtomicInteger(0);
    this.cldbMasterIps = new ArrayList<Common.IPAddress>();
    this.blacklistedAes = new ConcurrentHashMap<Integer, Long>();
    this.dbReplGatewayCache = new ConcurrentHashMap<String, String>();
    this.clusterServices = "clusterServicesInfo.";
    this.hbTimeoutMultiple = conf.getHbTimeoutMultiple();
    this.dbMaxRowSize = conf.getDBMaxRowSize();
    this.dbVolumeARIntervalSecs = conf.getDBVolumeARIntervalSecs();
    this.dbParallelCopyRegions = conf.getDBParallelCopyRegions();
    this.dbParallelCopyTables = conf.getDBParallelCopyTables();
    this.dbParallelReplicaSetups = conf.getDBParallelReplicaSetups();
    this.dbCopyNetworkIOThrottleFactor = conf.getDBCopyNetworkIOThrottleFactor();
    this.dbEnableCopyOptimization = conf.getDBEnableCopyOptimization();
    this.highMemoryAlarmThreshold = conf.getHighMemoryAlarmThreshold();
    this.disableMetricsCompression = conf.getDisableMetricsCompression();
    this.enableAuditAsStream = conf.getEnableAuditAsStream();
    tedServer = null;
    if (conf.CLDB_ENABLE_TED) {
        tedServer = new TedServer();
        if (LOG.isWarnEnabled())
            LOG.warn("Ted actions are enabled");
    }
    // The health monitor only exists when growing thread pools are enabled; otherwise
    // initThreadPools receives a null monitor.
    if (conf.growingThreadPoolEnabled()) {
        this.healthMonitor = new HealthCheckMonitor("Health-Monitor");
        healthMonitor.monitorHealth(this);
    }
    this.cldbThreadPools = CLDBThreadPools.getInstance();
    cldbThreadPools.initThreadPools(numWorkerThreads, this.healthMonitor);

    if (!acrTimeoutEnabled && LOG.isInfoEnabled()) {
      LOG.info("Duplicate ACR handling logic has been disabled. This can lead to "
                    + "poor performance during a cluster restart");
    }

    populateCldbIps();

    initCldbJNI();

    this.rlimitCache = new HashMap<Integer, CLDBProto.ResourceUsageLimit>();

    this.cldbInternalInitDone = false;

    // The reconnect watcher is started near the end, after the fields it may touch through this
    // server have been set up.
    waitForZKReconnectThread =
        new WaitForZKReconnect(this, 10 * 1000);
    waitForZKReconnectThread.start();

    this.rpcTraceLock = new Object();
  }

  private void initCldbJNI() {
    long heapSize = Runtime.getRuntime().maxMemory();
    int cachePercent = conf.CLDB_CONTAINERS_CACHE_PERCENT;

    // The multiplication is done in long before the division so the percentage is not truncated.
    // For example, an 8589934592 byte heap at 20 percent gives 8589934592 * 20 / 100 = 1717986918
    // bytes.
    long cldbJNIMemory = heapSize * cachePercent / 100;

    CldbNative.initCLDBJNI(cldbJNIMemory);

    if(LOG.isInfoEnabled()) {
      LOG.info("Initializing Cldb JNI with memory "
                        + cldbJNIMemory + " bytes");
    }
  }

  public long createCldbGutsSharedMemory(int port, int extraShmSize,
      int numRpcModules) {
    return CldbNative.createCldbGutsSharedMemory(port, extraShmSize,
        numRpcModules);
  }

  public long getCLDBIPstats() {
    return CldbNative.getCldbIPStats();
  }

  /**
   * True only when the TED server exists (CLDB_ENABLE_TED at startup), the event is enabled
   * globally, and it is also enabled on this file server. f must not be null.
   */
  boolean nodeTedActionEnabled(int id, FileServer f) {
      if (tedServer == null) {
          return false;
      }

      if (!tedServer.eventEnabled(id)) {
          return false;
      }
      return f.isTedEventEnabled(id);
  }

  boolean volTedActionEnabled(int id, int volid) {
      if (tedServer == null) {
          return false;
      }
      if (!tedServer.eventEnabled(id)) {
          return false;
      }

      // An unknown volume id counts as not enabled instead of raising an error.
      VolumeInfoInMemory vol = volumeMap.getVolumeInfoInMemory(volid);
      if (vol == null)
          return false;
      return vol.isTedEventEnabled(id);
  }

  private CLDBProto.FeatureEnableResponse processFeatureEnableRequest(RpcCallContext c, CLDBProto.FeatureEnableRequest req) throws Exception {
      CLDBProto.FeatureEnableResponse.Builder respB = CLDBProto.FeatureEnableResponse
              .newBuilder().setStatus(0);
      Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
      List<String> features = req.getFeaturesList();
      StringBuilder resStr = new StringBuilder();
      // An empty feature list is rejected with status 22 before anything is audited or checked.
      if (features.size() < 1) {
          return respB
                  .setErrMsg("Invalid request. No features provided.")
                  .setStatus(22).build();
      }
      // Joins the requested names for the audit resource. For example, ["a", "b"] becomes "a, b".
      resStr.append(features.get(0));
      for (int i = 1; i < features.size(); i++)
          resStr.append(", " + features.get(i));
      // The audit record is filled in before the permission check, so a denied request is still
      // recorded with its op, caller and features.
      AuditRecord auditRecord = getAuditRecord();
      auditRecord.setOp(AuditRecord.Op.enableFeatures);
      auditRecord.setCreds(creds);
      auditRecord.setResource(resStr.toString());
      // A caller without ClusterFeatureEnable gets status 1 with no error message.
      if(!this.permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterFeatureEnable, creds)){
          return respB
                  .setStatus(1)
                  .build();
      }
      ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
      Set<String> normalizedFeatureSet = conf.getNormalizedFeatureSet(req.getFeaturesList(), req.getForce(), ret);
      // A null set means normalization failed; ret then holds the code and the reason.
      if (normalizedFeatureSet == null) {
          return respB
                  .setErrMsg("Feature enable failed: " + ret.description)
                  .setStatus(ret.retCode).build();
      }
      // The sharding precondition is checked before any feature is turned on, so a refusal here
      // leaves the cluster unchanged.
      if (normalizedFeatureSet.contains("mfs.feature.container.sharding.support")) {
          StringBuilder sb = new StringBuilder();
          int err = tierGatewayHandler.canEnableShardingFeature(sb);
          if (err != 0) {
              return respB
                      .setErrMsg(sb.toString())
                      .setStatus(err).build();
          }
      }
      boolean enableSnapshotDBLite = false;
      // SnapshotDB lite is taken out of the set before enableFeatureList because it is switched on
      // through a configuration value instead. It is added back to the response list afterwards.
      if (normalizedFeatureSet.contains("mfs.feature.snapshotdb.lite")) {
          /* Remove snapshotdb lite from list of features to enable; this "feature" is enabled
           * using a config setting instead. */
          normalizedFeatureSet.remove("mfs.feature.snapshotdb.lite");
          enableSnapshotDBLite = true;
      }
      List<CLDBProto.MaprFeatureInfo> fList = conf.enableFeatureList(normalizedFeatureSet, ret);
      if (ret.retCode != 0) {
          return respB
                  .setErrMsg("Feature enable failed: " + ret.description)
                  .setStatus(ret.retCode).build();
      }
      // The remaining features were already enabled by enableFeatureList. A failure here returns
      // an error without turning them back off.
      if (enableSnapshotDBLite) {
          int retval = updateConfiguration("mfs.feature.snapshotdb.lite.enable", "true");
          if (retval != 0) {
              return respB
                      .setErrMsg("Could not enable SnapshotDBLite feature")
                      .setStatus(retval).build();
          }
          fList.add(conf.buildMaprFeatureInfo("mfs.feature.snapshotdb.lite"));
      }
      // Gateways are marked for upgrade only after every feature in the request has been enabled.
      if (normalizedFeatureSet.contains("mfs.feature.container.sharding.support")) {
          tierGatewayHandler.markGatewaysForUpgrade();
      }
      // The enabled list is refreshed before topology is asked to send it, so servers receive the
      // new set.
      conf.updateEnabledFeaturesList();
      topology.requestSendEnabledFeatures();
      // The new-features-disabled alarm is cleared only once the v3 feature set is fully on.
      if (conf.v3FeaturesEnabled()) {
          alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_NEW_FEATURES_DISABLED, null, null);
      }
      bootstrapNewFeatures();
      // Enabling the object store starts the S3 server initializer right away, passing whether
      // this CLDB is currently a slave.
      if (normalizedFeatureSet.contains("cldb.objectstore.support")) {
          startCldbS3ServerInitializerThread(this.conf.isSlave());
      }
      LOG.debug("Enabled {} features.", fList.size());
      return respB.addAllFeatures(fList).build();
  }

  /**
   * Runs the extra setup needed by newly enabled features, such as
   * bootstrapping label based storage.
   * @throws Exception
   */
  private void bootstrapNewFeatures() throws Exception {
      if (conf.isLabelBasedStorageEnabled()) {
          StorageLabelManager.getInstance().bootstrap();
      }
  }

  private CLDBProto.FeatureListResponse processFeatureList(RpcCallContext c, CLDBProto.FeatureListRequest req) {
      CLDBProto.FeatureListResponse.Builder respB = CLDBProto.FeatureListResponse.newBuilder().setStatus(0);
      Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
      List<String> features = req.getFeaturesList();
      StringBuilder resStr = new StringBuilder();
      // Unlike enable, an empty list is accepted here; the audit resource is then left empty.
      if (features.size() > 0) {
          resStr.append(features.get(0));
          for (int i = 1; i < features.size(); i++)
              resStr.append(", " + features.get(i));
      }
      AuditRecord auditRecord = getAuditRecord();
      auditRecord.setOp(AuditRecord.Op.listFeatures);
      auditRecord.setCreds(creds);
      auditRecord.setResource(resStr.toString());
      // Listing requires ClusterFeatureList; a denied caller gets status 1 after the request has
      // been audited.
      if(!this.permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterFeatureList, creds)){
          return respB
                  .setStatus(1).build();
      }
      ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
      List<CLDBProto.MaprFeatureInfo> fList = conf.getAllFeatureInfo(req.getFeaturesList(), ret);
      if (ret.retCode != 0) {
          return respB
                  .setErrMsg(ret.description)
                  .setStatus(ret.retCode).build();
      }
      return respB.addAllFeatures(fList).build();
  }

}
