package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.baseutils.threadpool.HealthCheckMonitor;
import com.galvitor.fs.cldb.util.Util;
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
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.table.PoliciesTable;
import java.util.HashSet;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;
import com.galvitor.volumemirror.VolumeMirrorInitParams;
import java.io.IOException;
import java.net.URISyntaxException;
import javax.xml.parsers.ParserConfigurationException;
import org.xml.sax.SAXException;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.NFSServer;
import com.galvitor.fs.cldb.topology.Server;
import java.io.FileNotFoundException;
import com.galvitor.fs.cldb.alarms.ClearedAlarms;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.processors.ReplicationTypeConverterTask;
import java.nio.file.Files;
import java.nio.file.Paths;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.threadpool.GrowingThreadPool;
import com.galvitor.fs.cldb.table.ConfigVolumeMappingTable;
import com.galvitor.fs.cldb.table.PolicyVolumeMappingTable;
import java.util.Collections;
import java.util.UUID;
import com.galvitor.baseutils.utils.AclUtil;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.tier.VolumeTierStatsStore;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.SocketAddr;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.cldb.alarms.AlarmsUtil;
import com.galvitor.fs.cldb.conf.CLDBConfiguration.CLDBMode;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBConfigParams.CLDBConfigParam;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.PasswordConfiguration.AlgorithmType;
import com.galvitor.fs.cldb.proto.CLDBProto.ReplicationPolicy;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.AlarmType;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.cldb.proto.Accesscontrol;
import com.galvitor.fs.cldb.proto.CLDBProto.AddExternalServerRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AddExternalServerResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingConfigRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingConfigResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingUploadStateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.BillingUploadStateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupCommandRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupCommandResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupConf;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRemoveResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupResetTableRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupResetTableResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRestoreTableRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupRestoreTableResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupSyncRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupSyncResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupWork;
import com.galvitor.fs.cldb.proto.CLDBProto.GetNfsExportsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetNfsExportsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysUrlInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysUrlModifyRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.KeysUrlModifyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3GNSHttpsMode;
import com.galvitor.fs.cldb.proto.CLDBProto.S3GNSRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3GNSResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3PrepareVolumeForDeleteRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3PrepareVolumeForDeleteResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerValidateStorageClassRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerValidateStorageClassResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.UserActions;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMetricsListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMetricsListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeUpdateResponse;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.cldb.zookeeper.ZKServiceDataWrapper;
import com.galvitor.baseutils.audit.AuditRecordLogger;
import com.galvitor.baseutils.audit.MirrorAuditRecordLogger;
import com.google.protobuf.CodedInputStream;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.topology.DiskFullness;
import com.galvitor.fs.cldb.topology.LoadTracker;
import com.galvitor.fs.cldb.util.CldbUtils;
import java.util.Comparator;
import com.galvitor.baseutils.audit.AuditRecord.Op;
import com.galvitor.fs.cldb.balancers.ContainerMoveTracker;
import com.galvitor.fs.cldb.processors.StoragePoolOfflineTask;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerCorruptRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerCorruptResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerAllowIntoClusterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerAllowIntoClusterResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerFailoverRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerFailoverResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerMarkMaintenanceRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerMarkMaintenanceResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerUpdateEpochRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerUpdateEpochResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeCreateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeCreateResponse;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.cldb.topology.LabelStats;
import java.util.Objects;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.kvstore.KvStoreClient;
import java.util.Date;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.config.Configurator;
import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.Scanner;
import com.galvitor.baseutils.utils.AceHelper;
import com.galvitor.fs.cldb.util.EmailUtil;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.SecretKey;
import org.apache.commons.codec.binary.Base64;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvStoreStaleException;
import java.util.LinkedList;
import com.galvitor.fs.cldb.listsorter.SnapshotScheduleSorter;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterTopologyRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterTopologyResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.proto.CLDBProto.Policy;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyFrequencyEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyRule;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyRule.RetainPeriod;
import com.galvitor.fs.cldb.proto.CLDBProto.PolicyTypeEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.RetainTimeUnitsEnum;
import com.galvitor.fs.cldb.proto.CLDBProto.SchedulePolicyProcRequest.SchedulePolicyOP;
import com.galvitor.fs.cldb.table.bo.PolicyVolumeBOF;
import com.galvitor.fs.cldb.topology.TopoGraph;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Timer;
import org.apache.zookeeper.WatchedEvent;
import static com.galvitor.baseutils.acls.SecurityCommandHelper.VOLUME_RESTORE_MASK;
import com.galvitor.fs.cldb.alarms.S3AlarmHandler;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorAddNewContainerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorGetNewContainerListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorGetNewContainerListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorStartRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorType;
import com.galvitor.fs.cldb.proto.CLDBProto.MirrorValidateStartRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMirrorStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeMirrorStatusResponse;
import com.galvitor.fs.proto.Common.AlarmGroupConfigMsg;
import com.galvitor.volumemirror.CreatorContainerIdentifier;
import com.galvitor.fs.cldb.replication.ContainerCreationTracker;
import com.galvitor.fs.cldb.timer.SnapshotCheckAndCreate;
import com.galvitor.security.KeyCloakUserGroupHelper;
import java.util.concurrent.ThreadFactory;
import com.galvitor.fs.proto.PolicyServerProto;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;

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

	public void setShutdownInProg() {
		shutdownInProg = true;
	}
	public boolean getInClusterRestart() {
		return inClusterRestart;
	}
	/**
	 * The check and the write happen under the lock, so only the thread that actually changes the
	 * value logs. Repeated calls with the same value stay silent.
	 */
	public void setInClusterRestart(boolean val) {
		synchronized (this) {
			if (inClusterRestart == val)
				return;

			inClusterRestart = val;
		}
		// This reads the field outside the lock, so a concurrent call can make the logged state
		// differ from the value this call set.
		if (inClusterRestart) {
			LOG.info("Large number of replica containers are stale. "
					+ "Cluster appears to be restarted");
		} else {
			LOG.info("Fewer than 10% of replica containers are stale. "
					+ "Cluster is considered stable now");
		}
	}
	public void handleOOM(Throwable oom) {
		// Set before shutdown begins, so code running during shutdown can tell the cause was
		// memory exhaustion.
		hitOOM = true;

		// Print the stack trace straight to stdout instead of through the logger.
		oom.printStackTrace(System.out);

		getCLDB().shutdown("CLDB is running out of memory", oom);
	}
	// Initialize the lowest layer, and after that all layers
	void initCLDBServer(String clusterName) throws Exception {
		// ZooKeeper must come first. The internal init passes zkClient to the containers map and
		// the containers, and treats a null zkClient as standalone mode.
		initZooKeeper();
		initCLDBServerInternal(clusterName);
		initHttpServer();

        this.zkDareKeyStore = ZkDareKeyStore.getInstance(this.zkClient);
        if (conf.RESTORE_DARE_MASTER_KEY) {
            LOG.warn("Flag to restore dare key is true in cldb.conf");
            this.restoreDareMasterKey();
        }

		// The server only waits for fileservers after ZooKeeper, the subsystems, the HTTP server
		// and any dare key restore are in place.
		cldb.setCLDBState(CLDB.CLDBState.WAIT_FOR_FILESERVERS);

		initCLDBMonitorThread();

        // Keep this the final step so the flag never reports a partly built server.
        this.cldbInternalInitDone = true;
	}
	private void initCLDBServerInternal(String clusterName) throws Exception {
		tableStore = Table.getInstance();
		// The kvstore tables underpin alarms, topology and cluster init, so startup stops here
		// instead of continuing without them.
		if (tableStore == null) {
			throw new Exception("CLDB is unable to initialize kvstore tables");
		}
		topology = Topology.getInstance();
		// The topology is handed to the table store before containers exist. The containers are
		// attached to it at a later step.
		tableStore.setTopology(topology);

		rwContainerDb = RWContainerDB.getInstance();
		cntrCmdsQueue = ContainerCmdsQueue.getInstance();
		fsCmdsQueue = FsCommandsQueue.getInstance();
		aeMap = AeMap.getInstance();
		containersMap = ActiveContainersMap.getInstance();
		containersMap.init(zkClient);
		volumeMap = ActiveVolumeMap.getInstance();
		// aeMap must be assigned before this call.
		volumeMap.init(aeMap);
		emailManager = new EmailManager();
        usageEmailManager = new UsageEmailManager();
		kvstoreWriter = new KvStoreWriter();
		containers = Containers.getInstance();
		// cldbCreds must already be built by initSecurity, or a null is passed here.
		containers.init(zkClient, cldbCreds);
		pluggableAlarms = PluggableAlarms.getInstance();
		alarms = new Alarms(tableStore);
		alarmsSummary = new AlarmsSummary(tableStore);
		alarmGroups = AlarmGroups.getInstance();
		alarmGroups.setPluggableAlarmsHandle(pluggableAlarms);

		dareKeys = DareKeyManager.getInstance();
		alarmInstanceMgr = AlarmInstanceManager.getInstance();
		ssoConf = SsoConfiguration.getInstance();

		// Cluster totals start at zero and are only filled in by later reporting.
		clusterCapacity = 0;
		clusterAvailable = 0;
		clusterUsed = 0;

		topology.setContainers(containers);

		// For standalone mode, create kvstore container
		if (zkClient == null) {
			// With no ZooKeeper client there is no other source for the kvstore container, so it
			// is created locally.
			containersMap.createKvStoreContainer();
		}

		metrics = CLDBMetricsHolder.getInstance("cldbServer", conf.getHostName());

		// Initialize the cluster
		cluster.init(conf, tableStore, containersMap);

        volumeManager = VolumeManager.getInstance();

		fileFilterManager = FileFilterManager.getInstance();

		// Managers and handlers for various RPCs
		securityManager = SecurityManager.getInstance();
		securityManager.init(cluster, volumeManager, volumeMap);

		containerAllocator = ContainerAllocator.getInstance();
		containerAllocator.init(cldb);

		acrProcessor = ACRProcessor.getInstance();
		acrProcessor.init();

		fcrProcessor = FCRProcessor.getInstance();
		errorNotificationHandler = new ErrorNotificationHandler();

		snapshotDb = SnapshotDB.getInstance();
		snapshotProcessor = SnapshotProcessor.getInstance();

		fileServerHandler = new FileServerHandler();

		cldbClientHandler = CldbClientHandler.getInstance();

		nfsHandler = NFSHandler.getInstance();

		vipManager = VipManager.getInstance();
		storagePoolHandler = StoragePoolHandler.getInstance();

        containerReader = ContainerReader.getInstance();
		replicaMgr = ContainerReplicasManager.getInstance();
		replicaMgr.init();

		replicaChainMgr = ReplicaChainManager.getInstance();

		spManager = StoragePoolManager.getInstance();

		snapcidAllocator = SnapcidAllocator.getInstance();
		rwCidAllocator = RWCidAllocator.getInstance();

		permsManager = PermissionsManager.getInstance();
		securityPolicyMap = ActivePolicyMap.getInstance();

		snapcidAllocatorFactory = DefaultSnapcidAllocatorFactory.getInstance();

		tierManager = TierManager.getInstance();
		offloadRuleManager = OffloadRuleManager.getInstance();
        tierGatewayHandler = TierGatewayHandler.getInstance();
        tierGatewayHandler.init();
        s3ServerHandler = S3ServerHandler.getInstance();
		cgManager = ContainerGroupManager.getInstance();
        ecTierManager = ECTierManager.getInstance();
        ecTierManager.init();
		ecOffloadManager = ECOffloadManager.getInstance();
		ecOffloadManager.init();
		volumeMap.setTierGatewayHandler(tierGatewayHandler);
		this.zkDareKeyStore = ZkDareKeyStore.getInstance(this.zkClient);

		clusterStats = ClusterStats.getInstance();
        s3VolumeCache = S3VolumeCache.getInstance();
        s3VolumeCache.init();

		clusterGroup = ClusterGroup.getInstance();
        installer = Installer.getInstance();

		otelEPMgr = OtelEndPointManager.getInstance();
	}
	void initCLDBMonitorThread() throws Exception {
		cldbWatchdog = new CLDBWatchdog();
		cldbWatchdog.start();
	}
	private void initHttpServer() throws IOException,
			ParserConfigurationException, SAXException, URISyntaxException {
		httpServer = new HttpServer();
	}
	private void initVolumeMirror(final String clusterName) throws IOException {
		volumeMirror = VolumeMirror.getInstance();
		final VolumeMirrorInitParams initParams = new VolumeMirrorInitParams(clusterName, conf.getHostName());
		volumeMirror.init(initParams);

		volumeMirror.setCldbMirrorMemoryParam(conf.cldbMirrorMemoryFactor());
	}
	void loadConfProperties() {
		cldbPort = this.conf.getCLDBPort();

		this.conf.setProperty("mapr.targetversion", CLDB.getBuildVersion());
		// compression extns
		this.conf
				.setProperty("mapr.fs.nocompression", "bz2,gz,tgz,tbz2,zip,z,Z,mp3,jpg,jpeg,mpg,mpeg,avi,gif,png,lzo,jar");
		if (LOG.isInfoEnabled()) {
			LOG.info("CLDBInit: HostName: " + this.conf.getHostName()
					+ " ServerId: " + this.conf.getServerId());
		}
	}
	public String getClusterName() {
		return cluster.getClusterName();
	}
	Security.CredentialsMsg buildCLDBCredentials() {
		Security.CredentialsMsg.Builder credsBuilder = Security.CredentialsMsg.newBuilder()
				.setUserName(cluster.getOwnerName())
				.setUid(cluster.getOwnerUid());

		// Every owner gid goes into the credentials. The long widening and int narrowing leave
		// each value unchanged.
		int[] ownerGids = cluster.getOwnerGids();
		for (int i : ownerGids) {
			long gid = i;
			credsBuilder.addGids((int)gid);
		}

		return credsBuilder.build();
	}
	private void setClusterIdentity() throws Exception {
		// The owner is whatever user runs this process. Every CLDB credential and the ticket
		// checks in initSecurity compare against it.
		cluster = Cluster.getInstance();
		cluster.setClusterName(CLDBConfigurationHolder.getInstance().getClusterName());

		try {
			userInfo = new UnixUserGroupHelper();

			String clusterOwnerName = userInfo.getLoggedinUsername();
			cluster.setOwnerName(clusterOwnerName);

			int uid = userInfo.getUserId(clusterOwnerName);
			cluster.setOwnerUid(uid);

			int[] gids = userInfo.getGroups(clusterOwnerName);

			// A credential always carries at least one gid. For example, uid 5000 with no groups
			// yields gids [5000].
			if (gids == null || gids.length == 0) {
				/*
				 * If unable to get any groups at all, then set GID to UID
				 */
				gids = new int[1];
				gids[0] = uid;
			}
			cluster.setOwnerGids(gids);

		} catch (Exception e) {
			// The error is logged and rethrown, so startup fails rather than running without an
			// owner identity.
			LOG.error("Error Setting Cluster Identities: " + e.toString() + " "
					+ e.getMessage());
			throw e;
		}

	}
    void initSecurity() throws Exception {
		setClusterIdentity();
		cldbCreds = buildCLDBCredentials();
        licCreds = credentialsToLicenseCredentials(cldbCreds);
		nobodyCreds = NobodyCredentials.getInstance();

		// Everything below runs only on a secure cluster. Otherwise no keys or tickets are
		// installed.
		isSecurityEnabled_ = JNISecurity.IsSecurityEnabled(getClusterName());

		if (isSecurityEnabled_) {
			// set the cldb key file
			String cldbKeyFile = conf.getCldbKeyFileLocation();
			// Any nonzero code from the security calls below aborts startup with an exception. No
			// step is retried or skipped.
			int err = com.galvitor.security.Security.SetKeyFile(
					Security.ServerKeyType.CldbKey, cldbKeyFile);

			if (err != 0) {
				LOG.error("Failed to set cldb key file " + cldbKeyFile
						+ " err " + err);
				throw new Exception("Failed to set cldb key file " + cldbKeyFile);
			}

			if (LOG.isInfoEnabled() && !com.galvitor.security.Security.isHSMFeatureEnabled()) {
				LOG.info("Set the cldb key file to " + cldbKeyFile);
			}

			// set the server ticket and key file
			String serverTicketFile = conf.getServerTicketFileLocation();
			err = com.galvitor.security.Security.SetTicketAndKeyFile(serverTicketFile);
			if (err != 0) {
				LOG.error("Failed to set server ticket and key file "
						+ serverTicketFile + " err " + err);
				throw new Exception("Failed to set server ticket and key file "
						+ serverTicketFile);
			}

			MutableInt mutableerr = new MutableInt();
			Security.TicketAndKey mfsUtilsTicket = com.galvitor.security.Security
					.GetTicketAndKeyForCluster(
							Security.ServerKeyType.CldbKey,
							getClusterName(), mutableerr);
			if (mfsUtilsTicket == null) {
				LOG.error("Failed to generate mfs utils ticket and key, err "
						+ mutableerr.GetValue());
				throw new Exception(
						"Failed to generate mfs utils ticket and key, err "
								+ mutableerr.GetValue());
			}

			String maprUserName = mfsUtilsTicket.getUserCreds().getUserName();
			// The ticket must belong to the process owner. A mismatch in name here, or in uid
			// below, stops startup instead of running under another identity.
			if (!maprUserName.equals(cluster.getOwnerName()) ) {
				LOG.error("Username in ticket file " + serverTicketFile
						+ " doesn't match with cluster owner's username. ticket's user: "
						+ maprUserName
						+ " cluster owner: "
						+ cluster.getOwnerName());
				throw new Exception(
						"Username in ticket file doesn't match with cluster owner");
			}

			if (mfsUtilsTicket.getUserCreds().getUid() != cluster.getOwnerUid()) {
				LOG.error("The mapruid in ticket file " + serverTicketFile 
						+ " doesn't match with cldb process uid. mapruid is " 
						+ mfsUtilsTicket.getUserCreds().getUid() + " cldb process uid is " + cluster.getOwnerUid());
				throw new Exception(
						"The mapruid in ticket file doesn't match with cldb process uid");
			}

			err = com.galvitor.security.Security.SetKey(Security.ServerKeyType.MfsUtilKey,
					mfsUtilsTicket.getUserKey() );

			if (err != 0) {
				LOG.error("Failed to set mfs utils key, err " + err);
				throw new Exception("Failed to set mfs utils key, err " + err);
			}

			// Get the server key
			Security.Key serverKey = GetServerKey(mutableerr);
			if (serverKey == null) {
				LOG.error("Failed to get the server key err " + mutableerr.GetValue());
				throw new Exception("Failed to get the server key");
			}

			err = com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey,
					serverKey);
			if (err != 0) {
				LOG.error("Failed to set serverkey err " + err);
				throw new Exception("Failed to set the server key");
			}

            int uid = cldbCreds.getUid();
			// This copies the gids into an array of exactly getGidsCount() entries, as the ticket
			// generator takes int[].
			int[] gids = new int[cldbCreds.getGidsCount()];
			int index = 0;
			for (int gid : cldbCreds.getGidsList()) {
                gids[index] = gid;
				index++;
			}

			// The ticket is built from the verified owner name, uid and gids, with the maximum
			// expiry.
			Security.TicketAndKey serverTicketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(
					Security.ServerKeyType.ServerKey, maprUserName, uid,
					gids, com.galvitor.security.Security.MAX_EXPIRY_TIME, 0L, null,
					mutableerr);
			if (serverTicketAndKey == null) {
				LOG.error("Failed to generate server ticket and key err "
						+ mutableerr.GetValue());
				throw new Exception(
						"Failed to generate server ticket and key");
			}

			err = com.galvitor.security.Security.SetTicketAndKey(
					Security.ServerKeyType.ServerKey, getClusterName(),
					serverTicketAndKey);
			if (err != 0) {
				LOG.error("Failed to set server ticket and key err " + err);
				throw new Exception("Failed to set server ticket and key");
			}

			if (LOG.isInfoEnabled()) {
				LOG.info("Successfully  set the server key");
			}

			// The cluster key is only fetched after the server ticket and key are set.
			Security.Key clusterKey = GetClusterKey(mutableerr);
			if (clusterKey == null) {
				LOG.error("Failed to get the cluster key err " + mutableerr.GetValue());
				throw new Exception("Failed to get the cluster key");
			}

			err = com.galvitor.security.Security.SetKey(
					Security.ServerKeyType.ClusterKey, clusterKey);
			if (err != 0) {
				LOG.error("Failed to set clusterkey err " + err);
				throw new Exception("Failed to set the cluster key");
			}
			if (LOG.isInfoEnabled()) {
				LOG.info("Successfully  set the cluster key");
			}

		}

	}
	public AuditRecord getAuditRecord() {
		// Each thread lazily gets one record and reuses it. Whatever a caller stores in it stays
		// visible to later calls on the same thread.
		AuditRecord auditRecord = thrAuditRecord.get();

		if (auditRecord == null) {
			auditRecord = new AuditRecord();
			thrAuditRecord.set(auditRecord);
		}

		return auditRecord;

	}
	public boolean isSecurityEnabled() {
		return this.isSecurityEnabled_;
	}
	public boolean isRunningAsRoot() {
		// uid 0 is root.
		return (cluster.getOwnerUid() == 0);
	}
	public Security.CredentialsMsg getUserCreds(RpcCallContext c,
			Security.CredentialsMsg creds) {
		// When a call context exists and impersonation is not allowed, or no credentials were
		// passed, the connection's own credentials win. If these fail to parse, the result is
		// null. With no context, the passed creds are returned as given, even null.
		if ((c != null) && ((c.allowsImpersonation == false) || (creds == null))) {
			try {
				return Security.CredentialsMsg.parseFrom(c.credsArray);
			} catch (Exception e) {
				return null;
			}
		}
		return creds;
	}
	synchronized void startBecomeSlaveThread() {
		// Each starter is synchronized and creates its thread at most once. The field stays set
		// after the thread ends, so a finished thread is never started again.
		if (this.becomeSlave != null) {
			return;
		}

		if (LOG.isInfoEnabled()) {
			LOG.info("Starting thread to become slave CLDB");
		}

		this.becomeSlave = new BecomeSlaveThread(this.cldb, this.getClusterName(), cldbCreds, this.conf,
				this.zkClient, this.tableStore, this);
		this.becomeSlave.start();
	}
	synchronized void startWaitForLocalKvstoreThread() {
		if (this.waitForLocalKvStore != null) {
			return;
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Starting thread to monitor waiting for local kvstore to become master");
		}

		this.waitForLocalKvStore = new WaitForLocalKvstoreThread(this.cldb, this.conf);
		this.waitForLocalKvStore.start();
	}
	synchronized void startSetCLDBVolumeMinReplThread() {
		if (this.minReplSetterTask != null) {
			return;
		}
		if (LOG.isInfoEnabled()) {
			LOG.info("Starting thread to set CLDB volume's min replication factor");
		}

		// The target is the volume with the kvstore VID from configuration.
		this.minReplSetterTask = new SetMinReplForVolume(this.cldb, this.conf.getKvStoreVID());
		this.minReplSetterTask.start();

	}
	// mode when that is allowed and shuts down when it is not
	void initZooKeeper() {
		zkConnectString = conf.CLDB_ZOOKEEPER_SERVERS;
		// Cleared before connecting, so nothing treats ZooKeeper as connected until later
		// confirmation.
		conf.zkConnected = false;

		// An empty connect string means no ZooKeeper is configured.
		if (!zkConnectString.equals("")) {
			cldbDiag
					.setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_ZK_CONNECT);

			zkClient = new ZooKeeperClient(zkConnectString, getClusterName(), this,
					conf.CLDB_IGNORE_STALE_ZK);

			if (LOG.isInfoEnabled()) {
				LOG.info("CLDB configured with ZooKeeper ensemble with connection string "
						+ zkConnectString);
			}

		} else {// zk client not configured
			if(CLDBConfiguration.CLDB_ALLOW_STADALONE) {// standalone allowed
				if (LOG.isInfoEnabled()) {
					LOG.info("CLDB Init: ZooKeeper Server not configured. Running in standalone mode");
				}
				// In standalone mode this node takes the master role directly and then waits for
				// its local kvstore. zkClient stays null, which the internal init checks.
				conf.setMode(CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY);
				startWaitForLocalKvstoreThread();
			} else { // standalone not allowed
				final String msg = "CLDB Init: ZooKeeper Server not configured. ";
				LOG.debug(msg + "Configure {} in cldb.conf to enable standalone mode.", "cldb.allow.sandalone.mode");
				// Without ZooKeeper and without standalone permission, the CLDB cannot run, so it
				// shuts down.
				getCLDB().shutdown(msg + "CLDB not configured to run in standalone mode. Shutting down.",null);
			}
		}
	}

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

  void enableCldbLogArchiver() {
    // only act when the configured log archiver value is 2
    if (conf.getLogArchiverEnabled() != 2) {
      return;
    }

    // requires at least 50 MFS instances or 1073741824 MB of cluster capacity
    if (topology.getNumMfsInstances() < 50
        && clusterStats.getClusterCapacityMB() < 1073741824L) {
      return;
    }

    // Reached when either limit is met. For example, 30 MFS instances with capacity at or above
    // the limit still qualify; only falling short on both returns early.
    CLDBProto.CLDBConfigParams.CLDBConfigParam configParam =
        CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(
            "cldb.logarchiver.enabled").setValues(
            Integer.toString(1)).build();

    CLDBProto.CLDBConfigParams params =
        CLDBProto.CLDBConfigParams.newBuilder().addParams(configParam).build();

    // The table store is written first, and the in-memory config is changed only when that write
    // returns 0. After a failed write the running value stays unchanged, so a later call passes
    // the first check and tries again.
    int status = tableStore.updateConfig(params);

    if (status != 0) {
      LOG.error("Table store update failed for CLDB Archiver.");
      return;
    }

    // update the CLDB configuration object
    conf.mutableConfigs.put("cldb.logarchiver.enabled", 1);
    conf.setIntegerProperty("cldb.logarchiver.enabled", 1);
  }
  // Initialize PolicyServer
  private class PolicyServerInitializer extends Thread {
    boolean slave = false;
    boolean slaveToMaster = false;
    boolean shouldStop = false;
    private volatile boolean isThreadRunning = false;

    PolicyServerInitializer(boolean isSlave) {
      super("PolicyServerInitializer");
      shouldStop = false;
      slave = isSlave;
    }

    public boolean isSlave() {
      return slave;
    }

    public void setSlaveToMaster(boolean val) {
      slaveToMaster = val;
    }

    public void setShouldStopThread() {
      shouldStop = true;
    }

    public boolean getThreadRunning() {
      return isThreadRunning;
    }

    public void run() {
      int logSkipCount = 0;
      final int retryIntervalMillis = 1000;

      // Loop until policy server is initialized or thread is asked to stop or
      // slave role transition to master is triggered
      while ((policyServer == null || !policyServer.isInitialized())
             || slaveToMaster) {
        // Set only inside the loop, so if the server is already initialized and no transition is
        // pending, the flag never becomes true.
        isThreadRunning = true;
        // Cleared on the first pass, so a slave-to-master transition forces exactly one init
        // attempt even if the server is already initialized. Later passes continue only while it
        // is uninitialized.
        slaveToMaster = false;

        initPolicyServer(slave);
        // A stop request takes effect only after the current initPolicyServer call returns.
        if (shouldStop) {
          break;
        }

        // One log line per 20 passes, about every 20 seconds at the 1000 ms retry interval.
        if (++logSkipCount >= 20) {
          LOG.info("PolicyServerInitializer: failed to initialize PolicyServer.");
          logSkipCount = 0;
        }

        try {
          // An interrupt is logged and the loop goes on; it does not end the thread.
          Thread.sleep(retryIntervalMillis);
        } catch (InterruptedException ie) {
          LOG.error("Exception Occured while Initalizing PolicyServer");
        }
      }

      // Cleared on every exit path, including the break. startPolicyServerInitializerThread waits
      // on this flag before replacing the thread.
      isThreadRunning = false;
    }
  }
  /**
   * Start a thread to initialize PolicyServer. If not done already, CLDB has
   * slave role and Policyserver is not initialzed yet, then CLDB is trying to
   * transition to master, in this case if another instance of PolicyServerInitializer
   * is running then it is stopped and a new one is started with ARGs indicating
   * that the slave role to master role transition is in progress.
   */
  synchronized void startPolicyServerInitializerThread(boolean isSlave) {
    boolean slaveToMaster = false;
    if (policyServerInitializer != null) {
      // Only a slave thread followed by a master request gets past this point. A running master
      // thread is never replaced, and a second slave request is ignored.
      if (!policyServerInitializer.isSlave() || isSlave) {
        // Don't start another instance of the slave thread in any case
        // Don't start another instance of master thread
        return;
      }

      // Existing thread is slave thread and isSlave() is false, that means
      // a slave to master role transition is in progress. This has to be done
      // if PolicyServer isn't initialized yet.
      if ((policyServer == null) || !(policyServer.isInitialized())) {
        // PolicyServerInitializer thread is stuck trying to initialize policy
        // server as slave. Stop the thread.
        policyServerInitializer.setShouldStopThread();

        // Wait for the thread to complete.
        while (policyServerInitializer.getThreadRunning());
      }

      // Start a new thread to initialize policy server as master.
      policyServerInitializer = null;
      // Passed to the new thread so that master initialization runs once even when the policy
      // server is already initialized as slave.
      slaveToMaster = true;
    }

    LOG.info("Starting thread to initialize PolicyServer");

    policyServerInitializer = new PolicyServerInitializer(isSlave);
    // The thread will use setSlaveToMaster flag to determine if it is
    // the case where this CLDB is transitioning from slave to master role.
    policyServerInitializer.setSlaveToMaster(slaveToMaster);
    policyServerInitializer.start();
  }
  /**
   * Create a thread to initialize the S3Server.
   */
  private class CldbS3ServerInitializer extends Thread {
    boolean slave = false;
    boolean slaveToMaster = false;
    boolean shouldStop = false;
    private volatile boolean isThreadRunning = false;
    private long threadStartTime;
    private int totalInitAttempt;

    CldbS3ServerInitializer(boolean isSlave) {
      super("CldbS3ServerInitializer");
      shouldStop = false;
      slave = isSlave;
      // Elapsed time in getFailedAttemptInfoStr counts from construction, not from start().
      threadStartTime = System.currentTimeMillis();
      totalInitAttempt = 0;
    }

    public boolean isSlave() {
      return slave;
    }

    public void setSlaveToMaster(boolean val) {
      slaveToMaster = val;
      //reset the attempt counter as this is a new attempt.
      totalInitAttempt=0;
    }

    public void setShouldStopThread() {
      shouldStop = true;
    }

    public boolean getThreadRunning() {
      return isThreadRunning;
    }

    public String getFailedAttemptInfoStr() {
      StringBuilder sb = new StringBuilder("total time spent: ");
      // Integer division truncates, so 125900 ms reports as 125 seconds.
      long durSec = ((System.currentTimeMillis() - threadStartTime) / 1000);
      sb.append(durSec);
      sb.append(" seconds, nrAttempt: ");
      sb.append(totalInitAttempt);
      return sb.toString();
    }

    public void run() {
      int logSkipCount = 0;
      final int retryIntervalMillis = 1000;

      // Loop until s3 server is initialized or thread is asked to stop or
      // slave role transition to master is triggered
      while ((cldbS3Server == null || !cldbS3Server.isInitialized())
             || slaveToMaster) {
        // Counts every pass, including the one that succeeds.
        totalInitAttempt++;
        isThreadRunning = true;
        slaveToMaster = false;

        //Set s3 state to INITIALIZING
        CLDBProto.CldbStateInfo.S3StateEnum s3State = slave
            ? CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZING_SLAVE
            : CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZING_MASTER;
        // The diag state shows INITIALIZING_* for the whole of each attempt.
        getDiag().setS3State(s3State);

        initCldbS3Server(slave);
        // On a stop, the state is left at INITIALIZING_*. startCldbS3ServerInitializerThread then
        // sets AWAITING_INITIALIZATION_REATTEMPT itself.
        if (shouldStop) {
          //CLDB is asked to stop.
          break;
        }

        // mark the s3 state as either OK or RETRY
        if (cldbS3Server != null && cldbS3Server.isInitialized()) {
          s3State = slave ? CLDBProto.CldbStateInfo.S3StateEnum.S3_SERVER_SLAVE
                          : CLDBProto.CldbStateInfo.S3StateEnum.S3_SERVER_MASTER;
          getDiag().setS3State(s3State);
        } else {
          //keep retrying...
          getDiag().setS3State(CLDBProto.CldbStateInfo.S3StateEnum.AWAITING_INITIALIZATION_REATTEMPT);
        }

        if (++logSkipCount >= 20) {
          LOG.info("CldbS3ServerInitializer: failed to initialize CldbS3Server.");
          logSkipCount = 0;
        }

        try {
          Thread.sleep(retryIntervalMillis);
        } catch (InterruptedException ie) {
          LOG.error("Exception Occured while Initalizing CldbS3Server");
        }
      }

      isThreadRunning = false;
    }
  }
  /**
   * Raise alarm when billing server is unable to upload billing records or
   * unable to perform registration with billing server.
   *
   * @param msgType CLDBProto.BillingMessage; can be only one of:
   *                CLDBProto.BillingMessage.Registration,
   *                CLDBProto.BillingMessage.Upload.
   */
  private int raiseBillingAlarm(CLDBProto.BillingMessage msgType, int nFailures) {
    LOG.debug("try raising billing alarm");

    // Both valid branches overwrite these initial values; other message types return 22 and leave
    // alarms untouched.
    String alarmMsg = "NONE";
    Common.AlarmId alarmId = Common.AlarmId.CLUSTER_ALARM_REGISTRATION_FAILURE;

    if (msgType == CLDBProto.BillingMessage.Registration) {
      alarmMsg = "Unable to register with billing service.";
      alarmId = Common.AlarmId.CLUSTER_ALARM_REGISTRATION_FAILURE;
    } else if (msgType == CLDBProto.BillingMessage.Upload) {
      alarmMsg = "Unable to upload usage records to billing service.";
      alarmId = Common.AlarmId.CLUSTER_ALARM_USAGE_UPLOAD_FAILURE;
    } else {
      // invalid message type
      return 22;
    }

    boolean alarmRaised = alarms.getAlarmState(alarmId, null);
    // Raised only if not already active, so repeated failures produce one alarm. The method
    // returns 0 either way.
    if (!alarmRaised) {
      LOG.info("Raising billing alarm, msg:" + alarmMsg);
      alarms.raiseAlarm(alarmId, null, alarmMsg, null);
    }

    return 0;
  }
  /**
   * Clear the previously raised billing alarm when billing server
   * successfully communicates with billing service.
   *
   * @param msgType one of the following:
   *                CLDBProto.BillingMessage.Registration,
   *                CLDBProto.BillingMessage.Upload.
   */
  private int clearBillingAlarm(CLDBProto.BillingMessage msgType) {
    LOG.debug("try clearing billing alarm");
    String alarmType = "Upload";
    Common.AlarmId alarmId = Common.AlarmId.CLUSTER_ALARM_REGISTRATION_FAILURE;

    if (msgType == CLDBProto.BillingMessage.Registration) {
      alarmType = "Registration";
      alarmId = Common.AlarmId.CLUSTER_ALARM_REGISTRATION_FAILURE;
    } else if (msgType == CLDBProto.BillingMessage.Upload) {
      alarmType = "Upload";
      alarmId = Common.AlarmId.CLUSTER_ALARM_USAGE_UPLOAD_FAILURE;
    } else {
      // invalid message type
      return 22;
    }

    boolean alarmRaised = alarms.getAlarmState(alarmId, null);
    // Cleared only if active; returns 0 whether or not anything was cleared.
    if (alarmRaised) {
      LOG.info("clearing biling alarm, type: " + alarmType);
      alarms.clearAlarm(alarmId, null, null);
    }

    return 0;
  }
  private void raiseKillSwitchAlarm() {
    LOG.debug("Req for raising kill switch alarm");

    Common.AlarmId alarmId = Common.AlarmId.CLUSTER_ALARM_KILLSWITCH_ENABLED;

    boolean isAlarmRaised = alarms.getAlarmState(alarmId, null);

    if (!isAlarmRaised) {
      LOG.info("Raising kill switch alarm");
      String msg = "Disabling cluster services.  Please renew cluster services to re-activate cluster.";
      alarms.raiseAlarm(alarmId, null, msg, null);
    }
  }
  private void clearKillSwitchAlarm() {
    LOG.debug("Req for clearing kill switch alarm");

    Common.AlarmId alarmId = Common.AlarmId.CLUSTER_ALARM_KILLSWITCH_ENABLED;

    boolean isAlarmRaised = alarms.getAlarmState(alarmId, null);

    if (isAlarmRaised) {
      LOG.info("Clearing kill switch alarm");
      alarms.clearAlarm(alarmId, null, null);
    }
  }
  private class ClusterServicesCheck extends Thread {
    long startTime;
    String file;

    ClusterServicesCheck(long startTime, String file) {
      super("ClusterServicesCheck");
      this.startTime = startTime;
      this.file = file;
    }

    public void run() {
      final int retryIntervalMillis = 30*1000;
      int timeToRun = conf.getClusterServicesCheckTimer();
      long now = System.currentTimeMillis();
      boolean servicesEnabled = false;
      // The timer is compared against elapsed milliseconds. Each failed pass raises the alarm and
      // waits 30 s. If the window ends with no success, onKillSwitchEnabled runs.
      while (now - startTime <= timeToRun) {
        if (!clusterServicesEnabled()) {

          //expiry of license is present
          long expiryTimeMillis = billingServer.getUsageReporter().getEndDateForAirGappedSignKey() * 1000L;
          if (expiryTimeMillis > System.currentTimeMillis()) {
            //new activation key
            LOG.info("ClusterServicesCheck:- expiry date is more than current date");
            CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();
            CLDBProto.ClusterProperties.Builder clusterPropertiesBuilder = CLDBProto.ClusterProperties.newBuilder();
            csi.setServicesEnabled(true);
            clusterPropertiesBuilder.setClusterServicesInfo(csi.build());
            int status = tableStore
                    .insertClusterProperties(clusterPropertiesBuilder.build(), clusterServices);
            // If the insert fails, the pass falls through to the ZooKeeper and file checks.
            if (status == 0) {
              LOG.info("ClusterServicesCheck: cluster services enabled due to new activation key.");
              onKillSwitchDisabled();
              servicesEnabled = true;
              break;
            }
          }

          // Checked in this order: ZooKeeper key first, then the token file. A read or lookup
          // exception is logged and counted as a failed pass.
          try {
            // Check if cluster enable activation key in present in zookepeer
            int zkStatus = enableServicesUsingZkKey();

            if (zkStatus == 0) {
              servicesEnabled = true;
              LOG.info("KS: cluster services enabled due to new activation key on zookeeper.");
              break;
            }

            // check if cluster enable activation key in present in conf folder
            String jsonString = "";
            jsonString = new String(Files.readAllBytes(Paths.get(file)));
            CLDBProto.ClusterServicesResponse serviceResponse =  clusterEnableServices(jsonString, false);
            if (serviceResponse.getStatus() == 0) {
                  onKillSwitchDisabled();
                  servicesEnabled = true;
                  LOG.info("ClusterServicesCheck: cluster services enabled due to new "
                            + "activation key in conf folder.");
                  break;
            }
          } catch (Exception e) {
            //unable to check zookeeper or read file
            LOG.info("ClusterServicesCheck: checking the file " + file + " " + e.getMessage());
          }
          raiseKillSwitchAlarm();
          // Taken before the sleep, so one more pass can start up to 30 s after the window's end.
          now = System.currentTimeMillis();
          try {
            Thread.sleep(retryIntervalMillis);
          } catch (InterruptedException e) {}

        } else {
          // Reached when the table shows services enabled or has no such property.
          LOG.info("ClusterServicesCheck: cluster services enabled due to license removal.");
          onKillSwitchDisabled();
          servicesEnabled = true;
          break;
        }
      } // end while

      if (!servicesEnabled) {
        LOG.info("ClusterServicesCheck: disabling the cluster services.");
        onKillSwitchEnabled();
      } else {
        clearKillSwitchAlarm();
        LOG.info("ClusterServicesCheck: CLDB not shutdown");
      }
    }
  }
  private boolean clusterServicesEnabled() {
    CLDBProto.ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterServices);
    // A missing property counts as enabled, which makes ClusterServicesCheck stop and re-enable
    // services.
    if (clusterProperties != null && clusterProperties.getClusterServicesInfo() != null) {
      boolean clusterServicesEnabled = clusterProperties.getClusterServicesInfo().getServicesEnabled();
      LOG.info("clusterServicesEnabled: " + clusterServicesEnabled);
      return clusterServicesEnabled;
    } else {
      LOG.debug("services already enabled.");
      return true;
    }
  }
  private void startClusterServicesCheckThread() {
    CLDBProto.ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterServices);
    if (clusterProperties != null && clusterProperties.getClusterServicesInfo() != null) {
      boolean clusterServicesEnabled = clusterProperties.getClusterServicesInfo().getServicesEnabled();

      if (clusterServicesEnabled) {
        LOG.info("ServicesCheckThread : services already enabled.");
        onKillSwitchDisabled();
      } else {
        LOG.info("Starting thread to check cluster services.");
        long now = System.currentTimeMillis();
        // The token file is the fixed directory plus the configured name with no separator added,
        // so the name must not start with a slash.
        String disableTokenFilePath = "/opt/mapr/conf/";
        String disableTokenFileName = conf.getClusterDisableTokenFile();
        String disableTokenFile = disableTokenFilePath + disableTokenFileName;
        // The timer window starts from the moment the thread is created here.
        ClusterServicesCheck clusterServicesCheck = new ClusterServicesCheck(now, disableTokenFile);
        clusterServicesCheck.start();

      }
    } else {
      LOG.info("services already enabled.");
    }
  }
  private void startBillingInitializerThread() {
    // spin until the billing server instance is initialized
    while (billingServer == null || !billingServer.isInitialized()) {
      billingServer = BillingServer.getInstance();
    }
  }
  /**
   * Start a thread to initialize CldbS3Server. Nothing is done if the existing
   * initializer and the requested one both have the slave role; otherwise an
   * existing initializer is stopped and a new one is started with ARGs indicating
   * that a role transition is in progress.
   */
  synchronized void startCldbS3ServerInitializerThread(boolean isSlave) {
    // With the feature off, no initializer exists and any existing one is left as is; only the
    // diag state changes.
    if (!conf.isObjectStoreFeatureEnabled()) {
     //Object store feature not enabled, dont create threads for it yet.
      LOG.info("startCldbS3ServerInitializer: Cannot initialize cldbs3server since feature not enabled");
      getDiag().setS3State(CLDBProto.CldbStateInfo.S3StateEnum.AWAITING_FEATURE_ENABLE);
      return;
    }
    boolean slaveToMasterRoleTransition = false;
    // Only slave-after-slave is skipped. Any master request replaces the existing initializer,
    // even a master one.
    if (cldbS3ServerInitializer != null && cldbS3ServerInitializer.isSlave() && isSlave) {
      // Don't start another instance of the slave thread
      return;
    }

    // Blocks, while holding this object's lock, until the old thread has left its loop.
    if (cldbS3ServerInitializer != null) {
      //kill the existing init object.
      killS3ServerInitObject();

      // Start a new thread to initialize CldbS3Server.
      cldbS3ServerInitializer = null;
      // Set for any replacement, so the new thread attempts initialization once even if
      // cldbS3Server is already initialized.
      slaveToMasterRoleTransition = true;

      //Since kill takes time set the S3 state here.
      getDiag().setS3State(CLDBProto.CldbStateInfo.S3StateEnum.AWAITING_INITIALIZATION_REATTEMPT);
    }

    LOG.info("Starting thread to initialize CldbS3Server");

    cldbS3ServerInitializer = new CldbS3ServerInitializer(isSlave);
    // The thread will use setSlaveToMaster flag to determine if it is
    // the case where this CLDB is transitioning from slave to master role.
    cldbS3ServerInitializer.setSlaveToMaster(slaveToMasterRoleTransition);
    cldbS3ServerInitializer.start();
  }
  /**
   * Returns the s3server init status, or an empty string if there is no
   * initializer.
   */
  String getS3ServerFailedAttemptInfo() {
    //take a local copy of the reference
    CldbS3ServerInitializer initObj = cldbS3ServerInitializer;

    // Checks the local copy, so the field being set to null in between cannot cause a null
    // dereference here.
    if (initObj == null) {
      return "";
    } else {
      return initObj.getFailedAttemptInfoStr();
    }
  }
  /**
   * Stop the s3 server init object thread and wait for it to finish.
   */
  private void killS3ServerInitObject() {
    // Precondition: cldbS3ServerInitializer is non-null.
    cldbS3ServerInitializer.setShouldStopThread();

    // Wait for the thread to complete.
    while (cldbS3ServerInitializer.getThreadRunning()) {
      // Polls once a second. An interrupt does not end the wait.
      try {
        //to avoid busy waiting, sleep here
        Thread.sleep(1000);
      } catch (InterruptedException ie) {
        LOG.error("Exception Occured while Initalizing CldbS3Server");
      }
    }
    LOG.info("Killed cldbS3ServerInitializer with isSlave:[{}]", cldbS3ServerInitializer.isSlave());
  }
  private void scheduleReplTypeChange(List<Integer> replTypeChangeVolumes) {
    for (int volumeId : replTypeChangeVolumes) {
      if (LOG.isInfoEnabled()) {
        LOG.info("Scheduling ReplicationTypeConverterTask for volumeId: " + volumeId);
      }
      // Tasks are queued in list order and not awaited. A null list element fails on unboxing.
      cldbThreadPools.getDataMgmtPool().execute(new ReplicationTypeConverterTask(volumeId));
    }
  }
  private boolean cldbHACheck(Common.IPAddress kvStore) {
    if (LOG.isInfoEnabled()) {
      LOG.info("CLDB Mode: " + conf.getMode() + " CLDB HA Check");
    }

    // Just perform the check and return the result
    boolean allow = LicenseManager.canStartCLDB(
        getClusterName(), tableStore, conf, kvStore, cldbCreds);
    return allow;
  }
  private int getDestNumOfContainers(int volumeId) {
    VolumeInfoInMemory vol = volumeMap.getVolumeInfoInMemory(volumeId);
    if (vol != null) {
      return vol.getNumAllContainers();
    } else {
      LOG.error("Could not find the Volume Id " + volumeId  +" in cache");
    }
    // Returns 0 for a volume not in the cache, after logging.
    return 0;
  }
  private void startConvertingOfVolumes() {
    for (int volumeId : volumeMap.getVolumeIds()) {
      VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(volumeId);
      String volumeName = vInfo.getVolumeProperties().getVolumeName();
      CLDBProto.MirrorInfo mInfo = vInfo.getVolumeProperties().getMirrorInfo();

      // Only volumes marked STATE_CONVERT_STARTED are resubmitted; all others are skipped.
      if (mInfo.getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Starting conversion of volume " + volumeName + "current volume type " +
              vInfo.getVolumeProperties().getVolumetype() + "current mirror type " + mInfo.getMirrorType().toString());
        }

        int numContainers = getDestNumOfContainers(volumeId);
        CLDBProto.VolumeChangeMirrorModeRequest.Builder req = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder();
        req.setVolumeName(volumeName)
                .setVolumeId(volumeId)
                .setCreds(cldbCreds)
                .setNumofContainers(numContainers);

        // Read-write volumes are promoted. Other volumes get the opposite of their current mirror
        // flag, so a mirror volume gets mirror mode false.
        if (vInfo.getVolumeProperties().getVolumetype() == Common.VolumeType.VTRW) {
          req.setMirrorMode(false).setToPromote(true);
        } else {
          req.setMirrorMode(!vInfo.getVolumeProperties().getIsMirrorVol());
        }

        if (vInfo.getVolumeProperties().hasTierProps()) {
          req.setTierVolume(true);
        }

        // Send the request to convert the volume
        int status = volumeMirror.convertVolume(req.build(), cldbCreds, true, cldbPort, 0L);
        // A failed conversion is logged and the loop continues with the next volume.
        if (status != 0) {
          LOG.error("Failed to start converting of volume " + volumeName + " status " + status);
        }
      }
    }
  }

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
   * FileServer, which runs as root or as the cluster owner.
   */
  boolean requestFromFileServer(Security.CredentialsMsg creds) {
    return creds != null && isRootOrMaprUser(creds);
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

  private CLDBProto.CLDBConfigParams.CLDBConfigParam getConfigParam(final String key, final int value) {
    return getConfigParam(key, Integer.toString(value));
  }
  /**
   * Runs at most once per cluster: it returns 0 without changes once the table reports CID reuse
   * in effect. It is synchronized so two callers cannot build and store the params at the same
   * time.
   */
  private synchronized int bringCidReuseInEffect() {
    if (tableStore.isCIDReuseInEffect()) {
      return 0;
    }
    // The generator floors are never below CONTAINER_ID_MIN + 1 or SNAPSHOT_CONTAINER_ID_MIN + 1,
    // even when the DBs report a lower or empty maximum.
    int max_cid = Containers.CONTAINER_ID_MIN + 1;
    int rw_max_cid = Math.max(RWContainerDB.getInstance().getMaxContainerId(), max_cid);
    String rwCid_str = Integer.toString(rw_max_cid) + ".0";
    int max_dead_cid = SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN + 1;
    int rw_max_dead_cid = Math.max(SnapshotDB.getInstance().getMaxSnapcid(), max_dead_cid);
    String deadCid_str = Integer.toString(rw_max_dead_cid) + ".0";

    CLDBProto.CLDBConfigParams.Builder configParamsBuilder = CLDBProto.CLDBConfigParams.newBuilder();
    CLDBProto.CLDBConfigParams params =
        configParamsBuilder.addParams(getConfigParam("cldb.min.containerid", Containers.CONTAINER_ID_MAX))
        .addParams(getConfigParam("cldb.min.snap.containerid", SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX))
        .addParams(getConfigParam("cldb.cidgenerator.min.containerid", rwCid_str))
        .addParams(getConfigParam("cldb.cidgenerator.min.snap.containerid", deadCid_str))
        .build();
    // The in-memory config is changed only after the kvstore update returns 0. On failure nothing
    // is applied, the status is returned, and the next call tries the whole set again.
    int status = tableStore.updateConfig(params);
    String msg = "";
    if (status == 0) {
      // Now update the in-memory configs as well
      for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : params.getParamsList()) {
        // Keys are lowercased before they go into conf and the mutable maps.
        String key = param.getKeys().toLowerCase();
        String value = param.getValues();
        // A dot in the value sends it to mutableConfigsStrings and skips parseInt. The ".0" suffix
        // on the generator values is what routes them there, e.g. a max container id of 5000 is
        // stored as "5000.0". The two dotless min values are parsed as ints.
        int idx = value.indexOf('.');
        msg += key + ":" + value + ", ";
        conf.setProperty(key, value);
        if (idx != -1) {
          conf.mutableConfigsStrings.put(key, value);
        } else {
          int intVal = Integer.parseInt(value);
          conf.mutableConfigs.put(key, Integer.valueOf(intVal));
        }
      }
    }

    if (LOG.isWarnEnabled()) {
      LOG.warn("CID reuse is in effect now, initialized values- " + msg);
    }
    return status;
  }
  private CLDBProto.CLDBConfigParams.CLDBConfigParam getConfigParam(final String key, final String value) {
    return CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key).setValues(value).build();
  }
  /**
   * Add the given volProps to the cache. Volumes that are being deleted or whose backend volume
   * is being created are put in purgeList; those among them that have a tier are added after
   * all the others.
   */
  private void processScannedVolumes(List<CLDBProto.VolumeProperties> volProps,
                                     List<CLDBProto.VolumeProperties> purgeList,
                                     Map<Integer, Long> volAtimeMap,
                                     List<Integer> replTypeChangeList) throws IOException {
    List<CLDBProto.VolumeProperties> volPropsToBeAddedInLast = new ArrayList<>();

    // The flag is read once, so every volume in this scan gets its volume AE upgraded. The done
    // marker is written only after the whole scan.
    final boolean cldbUpgradeDoneForAeTypeComparator =
            (conf.cldbUpgradeFixForAeKeyComparatorDone() == 1);

    long startTime = System.currentTimeMillis();

    // Add the valid volumes in the cache. Also, populate purgeList with the volumes to be deleted.
    for (CLDBProto.VolumeProperties origVolProp : volProps) {
      CLDBProto.VolumeProperties volProp = origVolProp;
      if (volProp == null) {
        continue;
      }

      // Volumes being deleted or having their backend created go into the cache with false flags
      // and atime 0, and into purgeList. They skip the replication, balance, ACL and AE steps
      // below.
      if (volProp.getDeleteInProg() || volProp.getBackendVolumeCreateInProg()) {
        if (volumeManager.hasTier(volProp)) {
          // Tier volumes are added after all the others.
          volPropsToBeAddedInLast.add(volProp);
        } else {
          purgeList.add(volProp);
          volumeMap.addVolume(volProp, false, false, 0L);
          tierGatewayHandler.onNewActiveVolume(volProp.getVolumeId());
          LOG.debug("[initCache]: Volume {} marked for deletion", volProp.getVolumeId());
        }
        continue;
      }

      // Replication type conversion takes precedence: a volume flagged for both conversion and
      // balancing goes only to replTypeChangeList.
      if (volProp.getReplTypeConversionInProgress()) {
        replTypeChangeList.add(volProp.getVolumeId());
      } else if (volProp.getIsBalancingInProgress()) {
        volumeManager.addToBalanceList(volProp.getVolumeId());
      }

      // Upgrade volume acls
      if (volProp.hasAcl() && (!volProp.hasNewAclFormat() || !volProp.getNewAclFormat())) {
        volProp = CLDBProto.VolumeProperties.newBuilder(volProp)
                .setAcl(tableStore.updateVolAdminAcls(volProp.getAcl().toBuilder()))
                .setNewAclFormat(true)
                .build();
      }

      // Initialize the atime for this volume.
      Long aTime = volAtimeMap.get(volProp.getVolumeId());
      // A volume without a stored atime is cached with 0, the value assignAtimeForOlderVolumes
      // treats as unassigned.
      if (aTime == null) {
        aTime = 0L;
      }

      if (!cldbUpgradeDoneForAeTypeComparator && volProp.hasVolumeAe()) {
        aeMap.upgradeVolumeAe(volProp.getVolumeAe(), volProp.getVolumeId());
      }

      volumeMap.addVolume(volProp, true, false, aTime);

      if (volumeManager.isECStore(volProp)) {
        ContainerGroupManager.getInstance().scheduleInValidCgDeletion(volProp.getVolumeId());
      }
    }

    // Tier volumes marked for deletion are appended to purgeList only after all non-tier ones, so
    // they come last in that list.
    for (CLDBProto.VolumeProperties volProp : volPropsToBeAddedInLast) {
      purgeList.add(volProp);
      volumeMap.addVolume(volProp, false, false, 0L);
      LOG.debug("[initCache]: Volume marked for deletion", volProp.getVolumeId());
      tierGatewayHandler.onNewActiveVolume(volProp.getVolumeId());
    }

    scanAndPopulateTierProps();

    volumeMap.propagateVolPropsToDependentVolumes();

    // This call is made after every volume is added, as the s3 cache needs aekeys to be intialized,
    // for the active volumes.
    addVolumeToS3Cache(volProps);

    TierTaskStore.getInstance().scanAndBuildCacheForTierTasks();

    VolumeTierStatsStore.getInstance().scanAndBuildCacheForVolumeTierStats();

    long elapsedTime = System.currentTimeMillis() - startTime;
    // Load time is logged only when it exceeds 5000 ms.
    if (elapsedTime > 5000 && LOG.isInfoEnabled()) {
      LOG.info("Time taken to load " + volProps.size() + " volumes in memory is " +
              elapsedTime + "ms");
    }

    // markAeTypeComparatorUpgradeDone clears the defunct AE map first. If persisting the marker
    // fails, the flag stays unset and the next scan upgrades all volume AEs again.
    if(!cldbUpgradeDoneForAeTypeComparator) {
      markAeTypeComparatorUpgradeDone();
    }
  }
  /*
   * Add volume to S3VolumeCache if its ae is an object store ae
   */
  void addVolumeToS3Cache(CLDBProto.VolumeProperties volProp) {
    if (volProp == null) {
      return;
    }

    List<CLDBProto.VolumeProperties> volProps = new ArrayList<>();
    volProps.add(volProp);
    addVolumeToS3Cache(volProps);
  }
  private void addVolumeToS3Cache(List<CLDBProto.VolumeProperties> volProps) {
    for (CLDBProto.VolumeProperties volProp : volProps) {
      if (volProp == null) {
        continue;
      }

      int volId = volProp.getVolumeId();
      if (volProp.getDeleteInProg() || volProp.getBackendVolumeCreateInProg()) {
        LOG.debug("addVolumeToS3Cache: skipping invalid, or deleted volume:{} ",
                volId);
        continue;
      }

      // Volumes not yet in volumeMap are logged and skipped, so this must run after they have been
      // added.
      VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
      if (volInfo == null) {
        LOG.error("addVolumeToS3Cache: skipping invalid volume:{}", volId);
        continue;
      }

      CLDBProto.AeKey aeKey = volInfo.getAeKey();

      if ((aeKey != null) && (aeMap.isObjectStoreAe(aeKey))) {
        S3VolumeCache.getInstance().addVolume(aeKey, volInfo.getVolumeId());
      }
    }
  }
  /*
   * Returns the blacklist expiry time for an Ae. Expiry time is 0 if AE is not in blacklist
   */
  public long getBlacklistTime(int userId) {
    // Returns 0 when the id has no entry, the same value as "not blacklisted".
    Long blacklistTime = blacklistedAes.get(userId);
    return blacklistTime == null ? 0 : blacklistTime.longValue();
  }
  /**
   * Get the blacklisted aes with their expiry times.
   */
  public Map<Integer, Long> getBlacklistInfo() {
    // Returns the field itself, so callers see later changes and any change they make affects this
    // server's map.
    return blacklistedAes;
  }
  /**
   * Each step checks its own done flag or feature flag, so rerunning this at every start redoes
   * only unfinished work. Steps run in the order written, and an exception stops the rest.
   */
  private synchronized void handleUpgrades() throws Exception {
    updateMinReplication();
    removeEmptyAclEntries();
    cluster.updateDelegatedAdminAcls();
    updateMaxInodesPerVolume();
    assignAtimeForOlderVolumes();

    copyCldbTables();

    upgradeMetadataVersion();

    convertStringTables();
    convertSpTables();
  }
  private void copyCldbTables() throws Exception {
    if (!conf.getTablesNeedRewriteOnUpgrade()) {
      return;
    }

    // If on disk container size reduction feature is not enabled, then do not copy the
    // table and don't delete the old table
    if (!conf.getOnDiskContainerSizeReductionEnabled()) {
      return;
    }

    tableStore.reWriteSPContainersMapTable();

    // Update params in kvstore
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
        CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
            .setKeys("cldb.copied.tables.upgrade")
            .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
        CLDBProto.CLDBConfigParams.newBuilder()
            .addParams(param).build();

    int status = tableStore.updateConfig(params);
    // If the marker cannot be persisted, the old tables are kept, so they are never deleted
    // without a persisted record of the copy.
    if (status != 0) {
      LOG.error("Could not update config to indicate that the old tables are copied. " +
          "Got error " + status + " on the update operation");
      return;
    }

    conf.tablesCopiedOnUpgrade();
    if (LOG.isInfoEnabled()) {
      LOG.info("On disk space reduction feature enabled, and tables copied. " +
          "Deleting the old tables");
    }

    tableStore.deleteOldTablesOnUpgrade();
  }
  private void upgradeMetadataVersion() {
    if (!conf.isOptimizeVolumeKvStoresFeatureEnabled()) {
      LOG.info("Optimize Volume KvStore Feature is disabled, skipping metadata upgrade");
      return;
    }

    tableStore.upgradeMetadataVersion();
  }
  private void convertStringTables() throws Exception {
    if (conf.isHashedStringSupportEnabled()) {
      LOG.info("convertStringTables: Hashed String Support already enabled, Tables already converted.");
      return;
    }

    if (conf.isOptimizeVolumeKvStoresFeatureEnabled() && !CLDBConfiguration.STOP_STRING_TABLE_CONVERSION) {
      LOG.info("Conversion of String Tables needed, Starting it");
      tableStore.convertStringTables();
      LOG.info("Conversion of String Tables Finished");
    } else {
      LOG.info("Optimize volume kvstores feature is not enabled or CLDB intends not to use it" +
              ", feature: " + conf.isOptimizeVolumeKvStoresFeatureEnabled() + " conf Disable: {}" +
              CLDBConfiguration.STOP_STRING_TABLE_CONVERSION);
    }
  }
  private void convertSpTables() throws Exception {
    if (conf.isSpCntrMapImprovedFanoutCompleted()) {
      LOG.info("Conversion of SP tables is already completed");
      return;
    }

    if (conf.isOptimizeVolumeKvStoresFeatureEnabled() && !CLDBConfiguration.STOP_NEW_SP_TABLE_CONVERSION) {
      LOG.info("Conversion of SP Tables needed, Attempting it");
      tableStore.convertSpTables();
      LOG.info("Attempt of Conversion of SP Tables Done");
    } else {
      LOG.info("Optimize volume kvstores feature is not enabled or CLDB intends not to use it" +
                      ", feature: " + conf.isOptimizeVolumeKvStoresFeatureEnabled() + " conf Disable: {}" +
              CLDBConfiguration.STOP_NEW_SP_TABLE_CONVERSION);
    }
  }
  // alarm thresholds.
  private void updateMaxInodesPerVolume() throws IOException {
    // Do the set operation only once.
    if (conf.cldbUpgradeFixForMaxInodesPerVolumeDone() == 1) {
      return;
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("updateMaxInodesPerVolume : updating max inodes per volume");
    }

    // Only the exact value 20000000 is raised to 50000000. Any other threshold is left as is but
    // still marked done. If the kvstore update fails, nothing is marked and the next start tries
    // again.
    if (conf.cldbMaxInodePerVolumeAlarmThreshold() == 20000000L) {
      CLDBProto.CLDBConfigParams.CLDBConfigParam param =
              CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                      .setKeys("cldb.max.inodes.volume.alarm.thresh")
                      .setValues(String.valueOf(50000000))
                      .build();
      CLDBProto.CLDBConfigParams params =
              CLDBProto.CLDBConfigParams.newBuilder()
                      .addParams(param).build();
      int status = tableStore.updateConfig(params);
      if (status != 0) {
        LOG.error("Could not update config {} in kvstore, error: {}",
                "cldb.max.inodes.volume.alarm.thresh", status);
      } else {
        conf.mutableConfigs.put("cldb.max.inodes.volume.alarm.thresh",
                50000000);
        updateMaxInodesPerVolumeDone();
      }
    } else {
      updateMaxInodesPerVolumeDone();
    }
  }
  private void updateMaxInodesPerVolumeDone() throws IOException {
    // Update to disk table to indicate this is done.
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                    .setKeys("cldb.upgrade.fix.max.inodes.per.volume")
                    .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
            CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status != 0) {
      LOG.error("Could not update config {} in kvstore, error: {}",
              "cldb.upgrade.fix.max.inodes.per.volume", status);
    } else {
      // The in-memory flag is set only after the disk write succeeds.
      conf.setIntegerProperty("cldb.upgrade.fix.max.inodes.per.volume",
              1);
    }
  }
  private void markAeTypeComparatorUpgradeDone() throws IOException {
    aeMap.clearDefunctAeMap();
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                    .setKeys("cldb.upgrade.fix.aekey.comparator.aetype")
                    .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
            CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status == 0) {
      conf.setIntegerProperty(
              "cldb.upgrade.fix.aekey.comparator.aetype", 1);
    } else {
      LOG.error("Could not update config " +
              "cldb.upgrade.fix.aekey.comparator.aetype" +
              " in kvstore, error: " + status);
    }
  }
  //created in earlier releases.
  private void removeEmptyAclEntries() throws IOException {
    final int removeEmptyAclsDone = conf.cldbUpgradeFixForEmptyAclsDone();

    // Do the set operation only once.
    if (removeEmptyAclsDone == 1) {
      return;
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("removeEmptyAclEntries : deleting empty acl entries created in earlier releases");
    }

    int status = 0;
    // Iterate over all the volumes and delete the empty acls
    for (int volumeId : volumeMap.getVolumeIds()) {
      VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
      if (vm == null) {
        LOG.error("removeEmptyAclEntries : Failed to fetch VolumeInfoInMemory for volume Id: " +
                volumeId);
        continue;
      }

      // Ignore the kvstore volume.
      if (volumeId == conf.getKvStoreVID()) {
        continue;
      }

      CLDBProto.VolumeProperties volProp = vm.getVolumeProperties();
      if (volProp == null) {
        continue;
      }

      if (!volProp.hasAcl() || ! AclUtil.hasEmptyAcls(volProp.getAcl())) {
        continue;
      }

      CLDBProto.VolumeProperties newVolProp = CLDBProto.VolumeProperties.newBuilder(volProp)
              .setAcl(AclUtil.purgeEmptyAclEntries(volProp.getAcl().toBuilder()))
              .build();

      if(LOG.isInfoEnabled()) {
        LOG.info("removeEmptyAclEntries : VolumeName: " + volProp.getVolumeName()  +
                ". Purged empty acls.");
      }

      // The table is written before the cache, so the cache never holds props that failed to
      // persist.
      status = tableStore.volumeUpdate(volumeId, volumeMap.optimizeVolPropsForTable(newVolProp));
      if (status != 0) {
        LOG.error("removeEmptyAclEntries: VolumeName: " + volProp.getVolumeName() +
                " Unable to update volume properties in table. status: " + status);
        // The first failure stops the volume loop. The cluster ACLs are still purged, but the done
        // flag is not set, so the next start rescans. Volumes already purged no longer have empty
        // ACLs and are skipped.
        break;
      }

      volumeMap.updateVolume(newVolProp);
    }

    // Purge the empty acl entries from the cluster acls as well.
    cluster.removeEmptyAclEntries();

    if (status == 0) {
      fixEmptyAclsDone();
    }
  }
  private void fixEmptyAclsDone() throws IOException{
    // Set this in our configuration cache
    conf.setIntegerProperty("cldb.upgrade.fix.empty.acls", 1);

    // Update to disk table to indicate this is done.
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                    .setKeys("cldb.upgrade.fix.empty.acls")
                    .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
            CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status != 0) {
      LOG.error("Could not update config {} in kvstore, error: {}",
              "cldb.upgrade.fix.empty.acls", status);
    }
  }
  private void assignAtimeForOlderVolumes() throws IOException {
    final int assignAtimeForOlderVolumesDone =
            conf.cldbUpgradeFixForAssignAtimeForOlderVolumesDone();

    // Do the set operation only once.
    if (assignAtimeForOlderVolumesDone == 1) {
      return;
    }

    if (LOG.isInfoEnabled()) {
      LOG.info("assignAtimeForOlderVolumes : assigning default atime for older volumes");
    }

    // All older volumes get the same timestamp, and only those whose atime is 0 are changed.
    long aTime = System.currentTimeMillis();
    // Iterate over all the volumes and assign default atime
    for (int volumeId : volumeMap.getVolumeIds()) {
      VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
      if (vm == null) {
        LOG.error("assignAtimeForOlderVolumes : Failed to fetch VolumeInfoInMemory for volume Id: " +
                volumeId);
        continue;
      }

      if (vm.getAtime() == 0L) {
        vm.updateAtime(aTime);
        tableStore.updateVolumeAtime(volumeId, aTime);
      }
    }

    // Marked done unconditionally once the loop finishes.
    fixAssignAtimeForOlderVolumesDone();
  }
  private void fixAssignAtimeForOlderVolumesDone() throws IOException {
    // Set this in our configuration cache
    conf.setIntegerProperty("cldb.upgrade.fix.atime.oldervolumes", 1);

    // Update to disk table to indicate this is done.
    CLDBProto.CLDBConfigParams.CLDBConfigParam param =
            CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder()
                    .setKeys("cldb.upgrade.fix.atime.oldervolumes")
                    .setValues("1").build();
    CLDBProto.CLDBConfigParams params =
            CLDBProto.CLDBConfigParams.newBuilder().addParams(param).build();
    int status = tableStore.updateConfig(params);
    if (status != 0) {
      LOG.error("Could not update config {} in kvstore, error: {}",
              "cldb.upgrade.fix.atime.oldervolumes", status);
    }
  }

    /**
     * One-time upgrade pass, guarded by a persisted flag. Volumes with 3 replicas and a guaranteed
     * minimum of 1 are raised to a minimum of 2. A volume already changed no longer matches the
     * filter, so rerunning the pass after a partial failure is harmless.
     */
    private void updateMinReplication() throws IOException {
        int fixedMinRepl = conf.cldbUpgradeFixForMinReplDone();
        if (fixedMinRepl == 1) {
            return;
        }
        if (LOG.isInfoEnabled())
            LOG.info("updateMinReplication : fixing min-repl for volumes with repl=3 created " +
                     "in earlier releases");
        // Starts at 0 so that an empty volume list, or one where every volume is skipped, still
        // marks the fix as done.
        int status = 0;
        for (int volumeId : volumeMap.getVolumeIds()) {

            VolumeInfoInMemory vm = volumeMap.getVolumeInfoInMemory(volumeId);
            if (vm == null) {
                LOG.error("updateMinReplication : " +
                          "Failed to fetch VolumeInfoInMemory for volume Id: " + volumeId);
                // A volume missing from memory is skipped without touching status, so it does not
                // stop the fix from being marked done.
                continue;
            }
            // skip the kvstore vol.
            if (volumeId == conf.getKvStoreVID())
                continue;
            VolumeProperties volProp = vm.getVolumeProperties();
            if (volProp == null || !volProp.hasReplicationPolicy()) {
                continue;
            }

            if (volProp.getReplicationPolicy().getNumReplicas() != 3 ||
                volProp.getReplicationPolicy().getGuaranteedMinReplicas() != 1) {
                // skip, doesn't match the volumes we want to tweak
                continue;
            }

            ReplicationPolicy.Builder newRepl = ReplicationPolicy.newBuilder(volProp.getReplicationPolicy());
            newRepl.setGuaranteedMinReplicas(2);

            VolumeProperties newVolProp = VolumeProperties.newBuilder(volProp).setReplicationPolicy(newRepl.build()).build();

            if (LOG.isInfoEnabled())
                LOG.info("updateMinReplication : VolumeName: " + volProp.getVolumeName() + " Changing min replication to 2");

            // The table is written before the in-memory map, so memory never holds a policy the
            // table rejected.
            status = tableStore.volumeUpdate(volumeId, volumeMap.optimizeVolPropsForTable(newVolProp));

            if (status != 0) {
                LOG.error("updateMinReplication: VolumeName: " + volProp.getVolumeName() +
                          " Unable to update volume properties in table. status: " + status);
                // The first failed write stops the pass and leaves the flag unset. The next start
                // retries only the volumes still at min 1.
                break;
            }
            volumeMap.updateVolume(newVolProp);
        } // end for volId

        if (status == 0) {
            updateUpgradeFixForMinReplDone();
        }
    }
    private void updateUpgradeFixForMinReplDone() throws IOException {
        // The local conf is set even if the kvstore write below fails. That failure is only
        // logged, so a later start may rerun the pass, which is harmless.
        conf.setIntegerProperty("cldb.upgrade.fix.min.repl", 1);
        CLDBConfigParam param = CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().
                                setKeys("cldb.upgrade.fix.min.repl").setValues("1").build();

        CLDBConfigParams params = CLDBConfigParams.newBuilder().addParams(param).build();
        int status = tableStore.updateConfig(params);
        if (status != 0) {
            LOG.error("Could not update config " + "cldb.upgrade.fix.min.repl" + " in kvstore, error: " + status);
        }
        return;
    }
    private void initLicensing(boolean create) throws IOException {
        // A non-zero status is fatal. The IOException stops startup before licenseManager is
        // assigned.
        int status = LicenseManager.init(tableStore, conf, create);
        if (status != 0) {
            String m = "LicenseManager init failed, exiting: " + status;
            LOG.error(m);
            throw new IOException(m);
        }
        licenseManager = LicenseManager.getInstance();
    }
    void handleSmtpPassowrdUpdateAlarm() {

        String algo = conf.getProperty("mapr.smtp.encrypt.algo");
        boolean isAlarmRaised = alarms.getAlarmState(AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD, null);

        // An AES256 algorithm, in any letter case, means the password was reset, so the alarm is
        // cleared. Any other value, or no value, keeps it raised.
        if (algo != null && algo.equalsIgnoreCase(AlgorithmType.AES256.name())) {
            if (isAlarmRaised) {
                alarms.clearAlarm(AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD, null, null);
            }
            return;
        }

        // Raise only once, so repeated calls do not re-raise an existing alarm.
        if (isAlarmRaised) {
            return;
        }
        String msg = "SMTP services are disabled till SMTP password is reset from upgraded node.";
        alarms.raiseAlarm(AlarmId.CLUSTER_ALARM_SMTP_UPDATE_PASSWORD, null, msg, null);
    }
    void initClusterNodeAlarms() {
        alarmsSummary.initConfig();

        // when the cldb starts, load the cache of persisted cluster alarms
        for (AlarmId alarmId : AlarmId.values()) {
            // Only alarms that are persisted for the cluster type and whose names start with
            // CLUSTER_ALARM are reloaded from the table.
            if (!AlarmsUtil.persistAlarm(AlarmType.CLUSTER_ALARM, alarmId) ||
                    !alarmId.toString().startsWith("CLUSTER_ALARM"))
                continue;

            Common.AlarmMsg msg = tableStore.lookupAlarm(Integer.valueOf(-1), null, alarmId, AlarmType.CLUSTER_ALARM);
            if (msg != null){
                alarms.initAlarm(alarmId, msg);
            }
        }

        // any more initialization of state and caches of cluster alarms be done here.
        handleSmtpPassowrdUpdateAlarm();

        for (Server s : topology.getServers()) {
            NodeAlarms nAlarm = s.getAlarmHandle();
            boolean alarmRaised = false;
            nAlarm.fetchAlarmsFromTableStore();
            // Node alarms are read from the table and then written straight back.
            nAlarm.writeAlarmsToTableStore();

            // This check for not running the latest patch uses the version info
            // from the primary FileServer instance.
            if (s.hasFileServers()) {
                Long[] fsids = s.getFileServerIds();
                // Stops at the first primary FileServer whose check raises an alarm. If one was
                // raised, the NFS checks below are skipped for this node.
                for (int i = 0; !alarmRaised && i < fsids.length; i++) {
                    FileServer fs = topology.getFileServerFromId(fsids[i]);
                    if (fs != null && fs.isPrimaryInstance()) {
                        alarmRaised = nAlarm.checkBuildVersion("FileServer",
                                                               fs.getBuildVersion(),
                                                               fs.getPatchVersion(),
                                                               getLocalPatchVersion());
                    }
                }
            }

            if (!alarmRaised) {
                for (NFSServer nfs : s.getNFSServers()) {
                    nAlarm.checkBuildVersion("NFS", nfs.getBuildVersion(), null, null);
                }
            }
        }
        // The CLDB's own build is checked against the node found under the local host name.
        Server s = topology.getServer(conf.getHostName());
        s.getAlarmHandle().checkBuildVersion("CLDB", CLDB.getBuildVersion(), null, null);
    }
    public void requestArrived(RpcCallContext c, byte[] request) {
        SocketAddr sockAddr = new SocketAddr(c.peerIp, c.peerPort);
        long dispatchTime = System.currentTimeMillis();

        logProcessingTime(c.procedureId, c.seqNum, dispatchTime - c.arrTime);
        metrics.rpcReceived.inc();
        // These thread locals are set before the try and cleared in the finally. Pooled threads
        // must not carry one call's caller or mode into the next call.
        thrLocalMode.set(conf.getMode());
        thrLocalCaller.set(sockAddr.toIPAddress());

        try {
            boolean good = checkCLDBMode(c);
            // Calls that fail the mode check are dropped here. No reply or reject is sent from
            // this method.
            if (!good) {
                // ignore rpcs that arrive when mode is not correct.
                return;
            }

            CLDBProg prog = CLDBProg.valueOf(c.procedureId);
            if (prog == null) {
                LOG.warn("[rejecting rpc...procId not found] procId: " + c.procedureId + 
                         " seqNo: " + c.seqNum + " caller: " + sockAddr.toString());
                Rpc.rejectCall(c);
                return;
            }

            processRpc(c, request);
            long curTime = System.currentTimeMillis();
            // This is processing time only. Queue time, dispatchTime minus arrTime, is left out.
            long timeTaken = curTime - dispatchTime;

            printProcessingTimes(c.procedureId, c.seqNum, timeTaken, curTime);

            // 300000 ms is 5 minutes. These timeout counters are added on top of the normal
            // per-procedure counters below.
            if (timeTaken >= 300000L) {
                switch (prog) {
                case FileServerRegisterProc:
                    metrics.fileServerRegisterTimedout.inc();
                    break;
                case FileServerActiveContainerReportProc:
                    metrics.acrTimedout.inc();
                    break;
                case FileServerReadwriteCidMapsProc:
                case FileServerVolumeListProc:
                case FileServerSnapshotCidMapsProc:
                case FileServerSnapshotListProc:
                    metrics.fcrTimedout.inc();
                    break;
                case ClusterInfoProc:
                case ContainerLookupProc:
                case ContainerRootLookupProc:
                    metrics.clRpcTimedout.inc();
                    break;
                default:
                    break;
                }
            }

            switch (prog) {
                case FileServerRegisterProc:
                    // The request is parsed a second time here only to tell client registrations
                    // apart from FileServer registrations.
                    CLDBProto.FileServerRegisterRequest freq = CLDBProto.FileServerRegisterRequest.parseFrom(request);
                    if (freq.hasPosixClientInfo() || 
                        freq.getRegisterAsClient()) {
                        metrics.numClientRegister.inc();
                        metrics.clientRegisterProcessTime.inc(timeTaken);
                    } else {
                        metrics.numFileServerRegister.inc();
                        metrics.fileServerRegisterProcessTime.inc(timeTaken);
                    }
                break;
                case FileServerActiveContainerReportProc:
                metrics.numActiveContainerReports.inc();
                metrics.acrProcessTime.inc(timeTaken);
                break;
                case FileServerReadwriteCidMapsProc:
                case FileServerVolumeListProc:
                case FileServerSnapshotCidMapsProc:
                case FileServerSnapshotListProc:
                metrics.fcrReceived.inc();
                metrics.fcrProcessTime.inc(timeTaken);
                break;
                case ClusterInfoProc:
                case ContainerLookupProc:
                case ContainerRootLookupProc:
                metrics.nrClRpc.inc();
                metrics.clRpcProcessTime.inc(timeTaken);
                break;
                case ContainerAssignProc:
                metrics.containerAssignProcessTime.inc(timeTaken);
                break;
                case ContainerAssignForTabletProc:
                metrics.tabletContainerAssignProcessTime.inc(timeTaken);
                break;
                case FileServerHeartbeatProc:
                case FileServerPriorityHBProc:
                    // The timeout multiple is in seconds. For example, a multiple of 10 flags any
                    // heartbeat whose processing takes more than 10000 ms.
                    if (timeTaken > conf.getHbTimeoutMultiple() * 1000) {
                        metrics.mfsHbDelayedProcessing.inc();
                    }

                    // Unlike timeTaken, this total includes the time spent in the queue.
                    long hbTimeTaken = curTime - c.arrTime;
                    if (hbTimeTaken > 7000 && LOG.isInfoEnabled()) {
                        IPAddress requestFrom = thrLocalCaller.get();
                        long hbQueuingDelay = dispatchTime - c.arrTime;
                        LOG.info("Heartbeat from {} took {} ms to process. This request spent {} ms in the queue", 
                                Util.printIPAddress(requestFrom), hbTimeTaken, hbQueuingDelay);
                    }

                    break;
                default:
                    // Whole seconds by integer division. For example, 30999 ms becomes 30 and is
                    // not logged, while 31000 ms becomes 31 and is.
                    long queueTimeTaken = (dispatchTime - c.arrTime)/1000;
                    if (queueTimeTaken > 30) {
                        IPAddress requestFrom = thrLocalCaller.get();
                        LOG.info("RPC took too long in queue - PROGRAMID: {} PROCEDUREID: {} from {} took {} seconds to complete", 
                                c.programId, c.procedureId, Util.printIPAddress(requestFrom), queueTimeTaken);
                    }
                    break;
            }

        } catch (Exception e) {
            // Exceptions are logged and not rethrown, so the RPC thread survives a failing call.
            LOG.error("Exception in processing rpc request", e);
        } finally {
            thrLocalCaller.remove();
            thrLocalMode.remove();
        }
    }
    private void logProcessingTime(int procedureId, long seqNum, long queuedTime) {
        // In master read-write mode the timing is logged at info only when tracing is enabled. In
        // every other mode it is always logged at debug.
        if (conf.getMode() == CLDBMode.MASTER_READ_WRITE) {
            if (conf.traceRpcProcessingTime()) {
                LOG.info("[started in jvm theadpool] procId: {} seqNo: {} queued_time: {} msec", 
                    procedureId, seqNum, queuedTime);
            }
        } else {
            LOG.debug("[started in jvm theadpool] procId: {} seqNo: {} queued_time: {} msec", 
                procedureId, seqNum, queuedTime);
        }
    }
    private void logRejectedRpcInfo(int procedureId, long seqNum, SocketAddr sockAddr) {
        if (conf.getMode() == CLDBMode.MASTER_READ_WRITE) {
            if (conf.traceRpcProcessingTime()) {
                LOG.info("[rejecting rpc...insufficients threads in thread pool] procId: {} seqNo: {} caller: {}", 
                    procedureId, seqNum, sockAddr.toString());
            }
        } else if (LOG.isDebugEnabled()) {
            LOG.debug("[rejecting rpc...insufficients threads in thread pool] procId: {} seqNo: {} caller: {}", 
                procedureId, seqNum, sockAddr.toString());
        }
    }
    private void printProcessingTimes(int procedureId, long seqNo, long timeTaken, long curTime) {
        if (conf.getMode() == CLDBMode.MASTER_READ_WRITE) {
            if (conf.traceRpcProcessingTime()) {
                LOG.info("procId: {} seqNo: {} processing_time: {} msec", procedureId, seqNo, timeTaken);
            }
        } else {
            LOG.debug("procId: {} seqNo: {} processing_time: {} msec", procedureId, seqNo, timeTaken);
        }

        // The delay alarm is logged whatever the mode or trace setting.
        if (timeTaken > conf.getRpcDelayAlarmThreshold()) {
            LOG.info("[rpc delay alarm] procId: {} seqNo: {} processing_time: {} msec caller: {}", 
                procedureId, seqNo, timeTaken, Util.printIPAddress(thrLocalCaller.get()));
        }

        if (procedureId == conf.getRpcIdToTrace()) {
            synchronized(rpcTraceLock) {
                // accumulate every traced rpc, report once per trace duration
                numRpcProcessed++;
                rpcProcessingTime += timeTaken;
                // lastRecordedTime starts at 0, so the first traced call reports at once. Later
                // reports come once the trace duration has passed.
                if (curTime > lastRecordedTime + conf.getRpcTraceDuration()) {
                    LOG.info("[rpc trace info] traced_rpc: " + CLDBProg.valueOf(procedureId) + 
                        " trace_duration: " + conf.getRpcTraceDuration() + " num_processed: " + numRpcProcessed +
                        " avg_time: " + rpcProcessingTime/numRpcProcessed + " msec");
                    numRpcProcessed = 0;
                    rpcProcessingTime = 0;
                    // A fresh clock reading starts the next window, not the curTime passed in.
                    lastRecordedTime = System.currentTimeMillis();
                }
            }
        }
    }
    /**
     * A null reply means the handler could not answer, so the call is rejected instead.
     */
    private void sendReplyOrReject(RpcCallContext c, MessageLite reply) throws Exception {
        if (reply != null) {
            Rpc.sendReplyAsync(c, reply, true);
        } else {
            Rpc.rejectCall(c);
        }
    }
    public void updateAcrThreadpoolStats(GrowingThreadPool gtp) {
       metrics.acrActiveThreads.set(gtp.getActiveCount());
       metrics.acrBacklogLength.set(gtp.getQueue().size());
    }
    @Override
    public void healthCheck() {
        long current = System.currentTimeMillis();
        // The first run only records the time, because with no earlier run there is no delay to
        // measure.
        if (lastCheckedTime > 0) {
            long delay = (current - lastCheckedTime);
            // A gap larger than the acceptable delay means this periodic check was not run on
            // time.
            if (delay > conf.cldbJvmMonitorAcceptableDelayMillis()) {
                if (LOG.isWarnEnabled()) {
                    LOG.warn("JVM Monitor thread not scheduled for " + delay + 
                         " milliseconds. This could be due to one of the following: GC pause, all CPUs being busy, " +
                         "or a JVM freeze.");
                }
            }
        }
        this.lastCheckedTime = current;

        // Thread-pool stats for ACR are refreshed in every mode, before the master-only work
        // below.
        updateAcrThreadpoolStats((GrowingThreadPool) cldbThreadPools.getAcrThreadPool());
        // from here onwards only do things when master read-write
        if (!conf.isMasterReadWrite()) {
            return;
        }

        FileServer kvStore = topology.getFileServerFromId(conf.getServerId());
        // The heartbeat age is in seconds. If the local kvstore FileServer has not heartbeated
        // within the mark-inactive limit, this CLDB shuts itself down.
        if (kvStore.lastHeartBeatSinceCLDBFailover() > conf.cldbFSMarkInactiveSec()) {
            String msg = "healthCheck: Local kvstore's last heartbeat was " + 
                kvStore.lastHeartBeatSinceCLDBFailover() + " seconds ago. Shutting down CLDB";
            if (LOG.isFatalEnabled()) {
                LOG.fatal(msg);
            }
            getCLDB().shutdown(msg, null);
            return;
        }
        if (conf.v2FeaturesEnabled()) {
            cldbThreadPools.modifyRpcHandlersThreadPoolGrowthRate();
        }
    }
    /**
     * Produces "RPC <programId>.<procedureId> from <addr>, sequence_num: <n>, rpcServerIdx: <i>".
     */
    public static String displayRPCInfo(RpcCallContext c) {
        SocketAddr sockAddr = new SocketAddr(c.peerIp, c.peerPort);
        StringBuilder sb = new StringBuilder("RPC ");

        sb.append(c.programId + "." + c.procedureId);
        sb.append(" from ");
        sb.append(sockAddr.toString());
        sb.append(", sequence_num: ");
        sb.append(c.seqNum);
        sb.append(", rpcServerIdx: ");
        sb.append(c.serverIdx);

        return sb.toString();
    }
    private String getRejectRPCMsg(RpcCallContext c,
            int err, String msg) {

        StringBuilder sb = new StringBuilder("Rejecting ");
        sb.append(displayRPCInfo(c));
        sb.append(" with status ");
        sb.append(err);
        // msg follows the status with no separator, so callers must begin it with a space or
        // punctuation.
        sb.append(msg);

        return sb.toString();
    }

    /**
     * Returns true only when the RPC may be processed. On every false path that has a reply, the
     * reply is sent here, so the caller must not answer the call again. A mode with no case
     * returns false without sending any reply.
     */
    private boolean checkCLDBMode(RpcCallContext context) {
        CLDBRpcCommonUtils.SocketAddr sockAddr =
                new CLDBRpcCommonUtils.SocketAddr(context.peerIp, context.peerPort);

        CLDBConfiguration.CLDBMode mode = thrLocalMode.get();
        // For a procedure id with no enum value this is null. Each later check treats null as "not
        // in any allowed list".
        CLDBProto.CLDBProg prog = CLDBProto.CLDBProg.valueOf(context.procedureId);
        MessageLite reply = null;

        try {
            // A call running on a RejectCallThread is always refused, whatever the mode or
            // shutdown state. It is the only path that also counts the call in rpcRejected.
            if (Thread.currentThread() instanceof RejectCallThread) {
                int rejErr = 3;
                // The master modes answer with 3, the same code they use for their other refusals.
                // Every other mode answers with 30.
                if ((mode != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) &&
                        (mode != CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY)) {

                    rejErr = 30;
                }

                reply = generateReply(context, rejErr);
                sendReplyOrReject(context, reply);
                logRejectedRpcInfo(context.procedureId, context.seqNum, sockAddr);
                metrics.rpcRejected.inc();
                return false;
            }

            // This is checked before the mode, so a CLDB that is shutting down refuses every call
            // with 30, even in master mode.
            if (shutdownInProg) {
                if (LOG.isInfoEnabled()) {
                    LOG.info(getRejectRPCMsg(context,
                            30," as this CLDB is shutting down."));
                }

                reply = generateReply(context, 30);
                sendReplyOrReject(context, reply);
                return false;
            }
            switch (mode) {
                case MASTER_READ_WRITE:
                    // With no ZooKeeper client the connection check is skipped, and the mode alone
                    // decides.
                    if (zkClient != null) {
                        if (!conf.zkConnected) {
                            if (LOG.isInfoEnabled()) {
                                // elapsedTimeGreaterThan returns 0 until a minute has passed since
                                // the last stamp. lastDisconnectLogMsg is shared by all three
                                // modes, so together they log at most one disconnect message a
                                // minute.
                                long tmp = Util.elapsedTimeGreaterThan(lastDisconnectLogMsg, Util.MIN);
                                if (tmp != 0) {  //Log message once a minute
                                    lastDisconnectLogMsg = tmp;
                                    LOG.info(getRejectRPCMsg(context,
                                            3,
                                            " because this CLDB is not currently connected to the ZooKeeper ensemble."));
                                }
                            }
                            reply = generateReply(context, 3);
                            sendReplyOrReject(context, reply);
                            return false;
                        }
                    }
                    return true;
                case SLAVE_READ_ONLY:
                    if (zkClient != null) {
                        if (!conf.zkConnected) {
                            if (LOG.isInfoEnabled()) {
                                long tmp = Util.elapsedTimeGreaterThan(lastDisconnectLogMsg, Util.MIN);
                                if (tmp != 0) {  //Log message once a minute
                                    lastDisconnectLogMsg = tmp;
                                    LOG.info(getRejectRPCMsg(
                                            context,
                                            30,
                                            " because this CLDB is not currently connected to the ZooKeeper ensemble."));
                                }
                            }
                            reply = generateReply(context, 30);
                            sendReplyOrReject(context, reply);
                            return false;
                        }
                    }
                    if (rpcReadOnly(context)) {
                        return true;
                    }

                    // FileServerRegisterProc is refused like any other non-read-only call, but
                    // without the debug line.
                    if ((prog == null) || (prog != CLDBProto.CLDBProg.FileServerRegisterProc)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(
                                    getRejectRPCMsg(context,
                                            30,
                                            " as CLDB is a slave, and the request needs to be processed by master."));
                        }
                    }

                    reply = generateReply(context, 30);
                    sendReplyOrReject(context, reply);
                    return false;
                case INITIALIZE:
                case BECOMING_SLAVE:
                    // Every call is refused in these modes. Only the log line is skipped for
                    // FileServerRegisterProc.
                    if ((prog == null) || (prog != CLDBProto.CLDBProg.FileServerRegisterProc)) {

                        if (LOG.isInfoEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInitializedLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInitializedLogMsg = tmp;
                                LOG.info(getRejectRPCMsg(context,
                                        30," as CLDB is not yet initialized, current mode " + mode));
                            }
                        }
                    }

                    reply = generateReply(context, 30);
                    sendReplyOrReject(context, reply);
                    return false;
                case MASTER_REGISTER_READY:
                    if (zkClient != null) {
                        if (!conf.zkConnected) {
                            if (LOG.isInfoEnabled()) {
                                long tmp = Util.elapsedTimeGreaterThan(lastDisconnectLogMsg, Util.MIN);
                                if (tmp != 0) {  //Log message once a minute
                                    lastDisconnectLogMsg = tmp;
                                    LOG.info(getRejectRPCMsg(context,
                                            3,
                                            " because this CLDB is not currently connected to the ZooKeeper ensemble."));
                                }
                            }
                            reply = generateReply(context, 3);
                            sendReplyOrReject(context, reply);
                            return false;
                        }
                    }

                    // RPCs a master may serve while it is still waiting to become fully ready
                    if (prog != null) {
                        // Any procedure not listed here, including an unknown id, is refused with
                        // 3 below.
                        switch (prog) {
                            case FileServerRegisterProc:
                            case FileServerActiveContainerReportProc:
                            case FileServerReadwriteCidMapsProc:
                            case FileServerVolumeListProc:
                            case FileServerSnapshotCidMapsProc:
                            case FileServerHeartbeatProc:
                            case FileServerPriorityHBProc:
                            case FileServerUpdateEpochProc:
                            case FileServerContainerOnFileServerFailProc:
                            case ContainerChooseCopyProc:
                            case VolumeLookupProc:
                            case VolumeUpdateProc:
                            case GetSPDareKeyProc:
                            case GetDataSizeToMirrorProc:
                                return true;
                        }
                    }

                    if (LOG.isInfoEnabled()) {
                        // The reason logged depends on kvstoreHasMaster. Each reason has its own
                        // timestamp, so each is rate-limited on its own.
                        if (!kvstoreHasMaster) {
                            long tmp = Util.elapsedTimeGreaterThan(lastNoMasterLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastNoMasterLogMsg = tmp;
                                LOG.info(getRejectRPCMsg(context,
                                        3, " as CLDB is waiting for local kvstore to become master."));
                            }
                        } else {
                            long tmp = Util.elapsedTimeGreaterThan(lastMoreCopiesLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastMoreCopiesLogMsg = tmp;
                                LOG.info(getRejectRPCMsg(context,
                                        3,
                                        " as the minimum replication count of CLDB volume is not met. Waiting for additional nodes to come online"));
                            }
                        }
                    }

                    reply = generateReply(context, 3);
                    sendReplyOrReject(context, reply);
                    return false;
                default:
                    break;
            }
        } catch (Throwable e) {
            String msg = "Exception hit while checking CLDB mode " + e;
            getCLDB().shutdown(msg, null);
        }
        return false;
    }
    /**
     * Lists the procedures a slave may serve itself. An unknown procedure id yields false.
     */
    private boolean rpcReadOnly(RpcCallContext context) {
        CLDBProto.CLDBProg prog = CLDBProto.CLDBProg.valueOf(context.procedureId);
        if (prog == null) {
            return false;
        }
        switch (prog) {
            case ContainerLookupProc:
            case ContainerRootLookupProc:
            case GetSPDareKeyProc:
            case VolumePropertiesLookupProc:
            case SnapshotLookupProc:
            case ChangeLogLevelProc:
            case SecurityGetAclProc:
            case IsCLDBMasterProc:
            case GetClusterAcesProc:
            case GetZkConnectStringProc:
            case ResolveUserProc:
            case ResolveCredsProc:
            case QueryCldbStateProc:
                return true;
            default:
                break;
        }
        return false;
    }
    /**
     * Threads of this type exist only so that checkCLDBMode can recognise them and refuse every
     * call they run.
     */
    static class RejectCallThread extends Thread {
        RejectCallThread(Runnable r) {
            super(r);
        }
    }

  /**
   * Builds the response message of the given program carrying only the given status.
   * Returns null for a null or unknown program.
   */
  public static MessageLite getReply( CLDBProto.CLDBProg prog, int status ) {
    // Switching on a null enum throws NullPointerException, so null is turned into a null reply
    // first.
    if (prog == null)
      return null;
    // reply stays null unless a case below assigns it. The default branch relies on that.
    MessageLite reply = null;
    // Each case maps one procedure to the response type its callers parse. A wrong type here still
    // builds without error but fails on the receiving side, so the pairing matters more than the
    // status value.
    switch ( prog ) {
      case FileServerRegisterProc:
        reply = CLDBProto.FileServerRegisterResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerActiveContainerReportProc:
        reply = CLDBProto.FileServerActiveContainerReportResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerReadwriteCidMapsProc:
        reply = CLDBProto.FileServerReadwriteCidMapsResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerVolumeListProc:
        reply = CLDBProto.FileServerVolumeListResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerSnapshotCidMapsProc:
        reply = CLDBProto.FileServerSnapshotCidMapsResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerSnapshotListProc:
        reply = CLDBProto.FileServerSnapshotListResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterInfoProc:
        reply = CLDBProto.ClusterInfoResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerLookupProc:
        reply = CLDBProto.ContainerLookupResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerRootLookupProc:
        reply = CLDBProto.ContainerRootLookupResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerAssignProc:
        reply = CLDBProto.ContainerAssignResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerAssignForTabletProc:
        reply = CLDBProto.ContainerAssignForTabletResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerHeartbeatProc:
        reply = CLDBProto.FileServerHeartbeatResponse.newBuilder().setStatus(status).build();
        break;
      // The priority heartbeat has no response type of its own and answers with the ordinary
      // heartbeat response. A caller parsing it must expect FileServerHeartbeatResponse.
      case FileServerPriorityHBProc:
        reply = CLDBProto.FileServerHeartbeatResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerUpdateEpochProc:
        reply = CLDBProto.FileServerUpdateEpochResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerContainerOnFileServerFailProc:
        reply = CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerChooseCopyProc:
        reply = CLDBProto.ContainerChooseCopyResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeLookupProc:
        reply = CLDBProto.VolumeLookupResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeUpdateProc:
        reply = CLDBProto.VolumeUpdateResponse.newBuilder().setStatus(status).build();
        break;
      // The procedure is named GetSPDareKey but its response type is GetDareKeyResponse.
      case GetSPDareKeyProc:
        reply = CLDBProto.GetDareKeyResponse.newBuilder().setStatus(status).build();
        break;
      case GetDataSizeToMirrorProc:
        reply = CLDBProto.GetDataSizeToMirrorResponse.newBuilder().setStatus(status).build();
        break;
      case VolumePropertiesLookupProc:
        reply = CLDBProto.VolumePropertiesLookupResponse.newBuilder().setStatus(status).build();
        break;
      case SnapshotLookupProc:
        reply = CLDBProto.SnapshotLookupResponse.newBuilder().setStatus(status).build();
        break;
      case ChangeLogLevelProc:
        reply = CLDBProto.ChangeLogLevelResponse.newBuilder().setStatus(status).build();
        break;
      case SecurityGetAclProc:
        reply = CLDBProto.SecurityGetAclResponse.newBuilder().setStatus(status).build();
        break;
      // This generated response class name starts with a lower-case letter. It must be written
      // exactly as declared in CLDBProto.
      case IsCLDBMasterProc:
        reply = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(status).build();
        break;
      case GetClusterAcesProc:
        reply = Accesscontrol.GetClusterAcesResponse.newBuilder().setStatus(status).build();
        break;
      case GetZkConnectStringProc:
        reply = CLDBProto.GetZkConnectStringResponse.newBuilder().setStatus(status).build();
        break;
      case ResolveUserProc:
        reply = CLDBProto.ResolveUserResponse.newBuilder().setStatus(status).build();
        break;
      case ResolveCredsProc:
        reply = CLDBProto.ResolveCredsResponse.newBuilder().setStatus(status).build();
        break;
      // Unlike every other case, this reply comes from getQueryCldbStateResponse(), which takes no
      // arguments, so the status passed in does not reach it. The reply carries whatever status
      // that method sets.
      case QueryCldbStateProc:
        reply = getQueryCldbStateResponse();
        break;
      case ContainerCreateProc:
        reply = CLDBProto.ContainerCreateResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerRemoveProc:
        reply = CLDBProto.ContainerRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerLookupForVerificationProc:
        reply = CLDBProto.ContainerLookupForVerificationResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerCorruptProc:
        reply = CLDBProto.ContainerCorruptResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerOnFileServerFailProc:
        reply = CLDBProto.ContainerOnFileServerFailResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerRemoveInvalidReplicaProc:
        reply = CLDBProto.ContainerRemoveInvalidReplicaResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerForceMasterProc:
        reply = CLDBProto.ContainerForceMasterResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerSwitchMasterProc:
        reply = CLDBProto.ContainerSwitchMasterResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerMoveReplicaProc:
        reply = CLDBProto.ContainerMoveReplicaResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerMirrorUpdateProc:
        reply = CLDBProto.ContainerMirrorUpdateResponse.newBuilder().setStatus(status).build();
        break;
      // This procedure answers with ContainerSwitchMasterResponse, the same type as
      // ContainerSwitchMasterProc.
      case ContainerSwitchTailWithUpstream:
        reply = CLDBProto.ContainerSwitchMasterResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeCreateProc:
        reply = CLDBProto.VolumeCreateResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeRemoveProc:
        reply = CLDBProto.VolumeRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeRenameProc:
        reply = CLDBProto.VolumeRenameResponse.newBuilder().setStatus(status).build();
        break;
      case VolumePromoteProc:
        reply = CLDBProto.VolumePromoteResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeMountProc:
        reply = CLDBProto.VolumeMountResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeChangeMirrorModeProc:
        reply = CLDBProto.VolumeChangeMirrorModeResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeUnMountProc:
        reply = CLDBProto.VolumeUnMountResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeShowMountsProc:
        reply = CLDBProto.VolumeShowMountsResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeListProc:
        reply = CLDBProto.VolumeListResponse.newBuilder().setStatus(status).build();
        break;
      case VolumePutInGfsckProc:
        reply = CLDBProto.VolumePutInGfsckResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeRemoveFromGfsckProc:
        reply = CLDBProto.VolumeRemoveFromGfsckResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeContainersMapProc:
        reply = CLDBProto.VolumeContainersMapResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeMoveProc:
        reply = CLDBProto.VolumeMoveResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeBalanceProc:
        reply = CLDBProto.VolumeBalanceResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeDareClearProc:
        reply = CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeFixPromotedProc:
        reply = CLDBProto.VolumeFixPromotedResponse.newBuilder().setStatus(status).build();
        break;
      case StartVolumeTierOpProc:
        reply = CLDBProto.StartVolumeTierOpResponse.newBuilder().setStatus(status).build();
        break;
      case UpdateTaskStatusProc:
        reply = CLDBProto.UpdateTaskStatusResponse.newBuilder().setStatus(status).build();
        break;
      case GetTierVolumePropertiesProc:
        reply = CLDBProto.GetTierVolumePropsResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeTierGatewayProc:
        reply = CLDBProto.VolumeTierGatewayResponse.newBuilder().setStatus(status).build();
        break;
      case GetTierEncryptionKeyProc:
        reply = CLDBProto.GetTierEncryptionKeyResponse.newBuilder().setStatus(status).build();
        break;
      // From here the snapshot cases use the same builder chain as the others. Each call builds a
      // new immutable message, and no reply instance is shared between calls.
      case SnapshotCreateProc:
        reply = CLDBProto.SnapshotCreateResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotSizeUpdateProc:
        reply = CLDBProto.SnapshotSizeUpdateResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotRemoveProc:
        reply = CLDBProto.SnapshotRemoveResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotRestoreProc:
        reply = CLDBProto.SnapshotRestoreResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotRestoreStatusProc:
        reply = CLDBProto.SnapshotRestoreStatusResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotCreateInitProc:
        reply = CLDBProto.SnapshotCreateInitResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotCreateAllocCidsProc:
        reply = CLDBProto.SnapshotCreateAllocCidsResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotCreateDoneProc:
        reply = CLDBProto.SnapshotCreateDoneResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotListProc:
        reply = CLDBProto.SnapshotListResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotContainersMapProc:
        reply = CLDBProto.SnapshotContainersMapResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotUpdateProc:
        reply = CLDBProto.SnapshotUpdateResponse.newBuilder().setStatus(status).build ();
        break;
      case SnapshotsPreserveProc:
        reply = CLDBProto.SnapshotsPreserveResponse.newBuilder().setStatus(status).build ();
        break;
      case FileServerUnRegisterProc:
        reply = CLDBProto.FileServerUnRegisterResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerRemoveProc:
        reply = CLDBProto.FileServerRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerListProc:
        reply = CLDBProto.FileServerListResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerLookupProc:
        reply = CLDBProto.FileServerLookupResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerMoveProc:
        reply = CLDBProto.FileServerMoveResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerRefillProc:
        reply = CLDBProto.FileServerRefillResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerModifyProc:
        reply = CLDBProto.FileServerModifyResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerAllowIntoClusterProc:
        reply = CLDBProto.FileServerAllowIntoClusterResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerMarkMaintenanceProc:
        reply = CLDBProto.FileServerMarkMaintenanceResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterTopologyProc:
        reply = CLDBProto.ClusterTopologyResponse.newBuilder().setStatus(status).build();
        break;
      case DumpInfoProc:
        reply = CLDBProto.DumpInfoResponse.newBuilder().setStatus(status).build();
        break;
      case CLDBConfigProc:
        reply = CLDBProto.CLDBConfigResponse.newBuilder().setStatus(status).build();
        break;
      case SchedulePolicyProc:
        reply = CLDBProto.SchedulePolicyProcResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmUpdateProc:
        reply = CLDBProto.AlarmUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmLookupProc:
        reply = CLDBProto.AlarmLookupResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmAddProc:
        reply = CLDBProto.AlarmAddResponse.newBuilder().setStatus(status).build();
        break;
      // The procedure is named Remove but its response type is AlarmDeleteResponse.
      case AlarmRemoveProc:
        reply = CLDBProto.AlarmDeleteResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmEditProc:
        reply = CLDBProto.AlarmEditResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmViewProc:
        reply = CLDBProto.AlarmViewResponse.newBuilder().setStatus(status).build();
        break;
      case AeLookupProc:
        reply = CLDBProto.AeLookupResponse.newBuilder().setStatus(status).build();
        break;
      case AeModifyProc:
        reply = CLDBProto.AeModifyResponse.newBuilder().setStatus(status).build();
      break;
      case AeCreateProc:
        reply = CLDBProto.AeCreateResponse.newBuilder().setStatus(status).build();
        break;
      case AeRemoveProc:
        reply = CLDBProto.AeRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case AeLookupVolumeListProc:
        reply = CLDBProto.AeLookupVolumeListResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorStartProc:
        reply = CLDBProto.MirrorStartResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorValidateStartProc:
        reply = CLDBProto.MirrorValidateStartResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorStopProc:
        reply = CLDBProto.MirrorStopResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorDumpInitResyncProc:
        reply = CLDBProto.MirrorDumpInitResyncResponse.newBuilder().setStatus(status).build();
        break;
      // This procedure and the two container-list procedures below have no Proc suffix. Their
      // response types still end in Response.
      case MirrorDumpGetMirrorId:
        reply = CLDBProto.MirrorDumpGetMirrorIdResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorDumpRestoreUpdateProc:
        reply = CLDBProto.MirrorDumpRestoreUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorDumpPermCheckProc:
        reply = CLDBProto.MirrorDumpPermCheckResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorAddNewContainerList:
        reply = CLDBProto.MirrorAddNewContainerListResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorGetNewContainerList:
        reply = CLDBProto.MirrorGetNewContainerListResponse.newBuilder().setStatus(status).build();
        break;
      case MirrorStatusProc:
        reply = CLDBProto.VolumeMirrorStatusResponse.newBuilder().setStatus(status).build();
        break;
      // Some response types end in Resp rather than Response, as here, GetClusterTicketResp,
      // SuspendVolTieringResp and others. Check the generated name when adding a case.
      case GetMapRUserTicket:
        reply = CLDBProto.GetMapRUserTicketResp.newBuilder().setStatus(status).build();
        break;
      case AddVirtualIpProc:
        reply = CLDBProto.AddVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case ListVirtualIpProc:
        reply = CLDBProto.ListVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case MoveVirtualIpProc:
        reply = CLDBProto.MoveVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case RemoveVirtualIpProc:
        reply = CLDBProto.RemoveVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case SecurityModifyAclProc:
        reply = CLDBProto.SecurityModifyAclResponse.newBuilder().setStatus(status).build();
        break;
      // The response type drops the User prefix of the procedure name.
      case UserPermissionsQueryProc:
        reply = CLDBProto.PermissionsQueryResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterUpgradeProc:
        reply = CLDBProto.ClusterUpgradeResponse.newBuilder().setStatus(status).build();
        break;
      case VerifyMaprUserUidProc:
        reply = CLDBProto.VerifyMaprUserUidResponse.newBuilder().setStatus(status).build();
        break;
      // The license, CRL and EULA procedures take their response types from the License proto, not
      // CLDBProto. The import of License is needed only for this group.
      case GetLicenseIdProc:
        reply = License.LicenseIdResponse.newBuilder().setStatus(status).build();
        break;
      case AddLicenseProc:
        reply = License.AddLicenseResponse.newBuilder().setStatus(status).build();
        break;
      case ShowLicenseProc:
        reply = License.ShowLicenseResponse.newBuilder().setStatus(status).build();
        break;
      case RemoveLicenseProc:
        reply = License.RemoveLicenseResponse.newBuilder().setStatus(status).build();
        break;
      case AddCRLProc:
        reply = License.AddCRLResponse.newBuilder().setStatus(status).build();
        break;
      case ShowCRLProc:
        reply = License.ShowCRLResponse.newBuilder().setStatus(status).build();
        break;
      case EulaAcceptProc:
        reply = License.EulaAcceptResponse.newBuilder().setStatus(status).build();
        break;
      case EulaShowAcceptProc:
        reply = License.EulaShowAcceptResponse.newBuilder().setStatus(status).build();
        break;
      case DialHomeEnableRequestProc:
        reply = CLDBProto.DialHomeEnableResponse.newBuilder().setStatus(status).build();
        break;
      case DialHomeStatusRequestProc:
        reply = CLDBProto.DialHomeStatusResponse.newBuilder().setStatus(status).build();
        break;
      case DialHomeSuccessfulAckRequestProc:
        reply = CLDBProto.DialHomeSuccessfulAckResponse.newBuilder().setStatus(status).build();
        break;
      case DialHomeLastDialedRequestProc:
        reply = CLDBProto.DialHomeLastDialedResponse.newBuilder().setStatus(status).build();
        break;
      // Both the get and the set procedure answer with the same RLimitResponse type. The
      // fall-through is deliberate.
      case RLimitGetRequestProc:
      case RLimitSetRequestProc:
        reply = CLDBProto.RLimitResponse.newBuilder().setStatus(status).build();
        break;
      case TabletInfoProc:
        reply = CLDBProto.TabletInfoResponse.newBuilder().setStatus(status).build();
        break;
      case BlacklistAddProc:
        reply = CLDBProto.BlacklistAddResponse.newBuilder().setStatus(status).build();
        break;
      case BlacklistListProc:
        reply = CLDBProto.BlacklistListResponse.newBuilder().setStatus(status).build();
        break;
      case GetServerKeyProc:
        reply = CLDBProto.GetServerKeyResponse.newBuilder().setStatus(status).build();
        break;
      case GetServerTicketProc:
        reply = CLDBProto.GetServerTicketResponse.newBuilder().setStatus(status).build();
        break;
      case GetClusterTicketProc:
        reply = CLDBProto.GetClusterTicketResp.newBuilder().setStatus(status).build();
        break;
      // Modify answers with AddVirtualIpResponse, the same type as AddVirtualIpProc.
      case ModifyVirtualIpProc:
        reply = CLDBProto.AddVirtualIpResponse.newBuilder().setStatus(status).build();
        break;
      case DBReplGatewayConfigSetProc:
        reply = CLDBProto.DBReplGatewayConfigSetResponse.newBuilder().setStatus(status).build();
        break;
      case DBReplGatewayConfigGetProc:
        reply = CLDBProto.DBReplGatewayConfigGetResponse.newBuilder().setStatus(status).build();
        break;
      case DBReplGatewayConfigListProc:
        reply = CLDBProto.DBReplGatewayConfigListResponse.newBuilder().setStatus(status).build();
        break;
      case DBReplGatewayConfigDeleteProc:
        reply = CLDBProto.DBReplGatewayConfigDeleteResponse.newBuilder().setStatus(status).build();
        break;
      case AddRemoteSnapDeleteProc:
        reply = CLDBProto.AddRemoteSnapDeleteResponse.newBuilder().setStatus(status).build();
        break;
      case TedActionProc:
        reply = CLDBProto.TedActionResponse.newBuilder().setStatus(status).build();
        break;
      case FileServerFailoverProc:
        reply = CLDBProto.FileServerFailoverResponse.newBuilder().setStatus(status).build();
        break;
      case PolicyFetchProc:
        reply = CLDBProto.PolicyFetchResponse.newBuilder().setStatus(status).build();
        break;
      case FeatureEnableProc:
        reply = CLDBProto.FeatureEnableResponse.newBuilder().setStatus(status).build();
        break;
      case FeatureListProc:
        reply = CLDBProto.FeatureListResponse.newBuilder().setStatus(status).build();
        break;
      // This generated response class name also starts with a lower-case letter, as declared in
      // CLDBProto.
      case CanRemoveSPProc:
        reply = CLDBProto.canRemoveSpResponse.newBuilder().setStatus(status).build();
        break;
      // This response type lives in the Accesscontrol proto, not CLDBProto.
      case ClientAuthorizationProc:
        reply = Accesscontrol.ClientAuthorizationResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmGroupListProc:
        reply = CLDBProto.AlarmGroupListResponse.newBuilder().setStatus(status).build();
        break;
      case AlarmGroupUpdateProc:
        reply = CLDBProto.AlarmGroupUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case ResolveKeyCloakUserProc:
        reply = CLDBProto.ResolveKeyCloakUserResponse.newBuilder().setStatus(status).build();
        break;
      case ResolveGroupProc:
        reply = CLDBProto.ResolveGroupResponse.newBuilder().setStatus(status).build();
        break;
      case TierCreateProc:
        reply = CLDBProto.TierCreateResponse.newBuilder().setStatus(status).build();
        break;
      case TierModifyProc:
        reply = CLDBProto.TierModifyResponse.newBuilder().setStatus(status).build();
        break;
      case TierLookupProc:
        reply = CLDBProto.TierLookupResponse.newBuilder().setStatus(status).build();
        break;
      case TierListProc:
        reply = CLDBProto.TierListResponse.newBuilder().setStatus(status).build();
        break;
      // The response type name does not follow the procedure name: TierGatewayBalancerInfoProc
      // answers with MastGatewayBalancerStatusResponse.
      case TierGatewayBalancerInfoProc:
        reply = CLDBProto.MastGatewayBalancerStatusResponse.newBuilder().setStatus(status).build();
        break;
      case TierRemoveProc:
        reply = CLDBProto.TierRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleCreateProc:
        reply = CLDBProto.OffloadRuleCreateResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleModifyProc:
        reply = CLDBProto.OffloadRuleModifyResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleLookupProc:
        reply = CLDBProto.OffloadRuleLookupResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleListProc:
        reply = CLDBProto.OffloadRuleListResponse.newBuilder().setStatus(status).build();
        break;
      case OffloadRuleRemoveProc:
        reply = CLDBProto.OffloadRuleRemoveResponse.newBuilder().setStatus(status).build();
        break;
      // The container-group procedures answer with types using the CG abbreviation, such as
      // CGAssignResponse here and CGLookupResponse below.
      case ContainerGroupAssignProc:
        reply = CLDBProto.CGAssignResponse.newBuilder().setStatus(status).build();
        break;
      case ContainerGroupLookupProc:
        reply = CLDBProto.CGLookupResponse.newBuilder().setStatus(status).build();
        break;
      // The procedure spells ECTierGateway, but its response type is EcGatewayReportResponse.
      case ECTierGatewayReportProc:
        reply = CLDBProto.EcGatewayReportResponse.newBuilder().setStatus(status).build();
        break;
      case EcClientReportProc:
        reply = CLDBProto.EcClientReportResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeCGListProc:
        reply = CLDBProto.VolumeCGListResponse.newBuilder().setStatus(status).build();
        break;
      case GetTierJobStatusProc:
        reply = CLDBProto.GetTierJobStatusResponse.newBuilder().setStatus(status).build();
        break;
      case GetVolumeTierStatsProc:
        reply = CLDBProto.GetVolumeTierStatsResponse.newBuilder().setStatus(status).build();
        break;
      case StatusVolumeAssignmentToGatewayProc:
        reply = CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setStatus(status).build();
        break;
      case RevokeVolumeFromGatewayProc:
        reply = CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(status).build();
        break;
      case ResumeVolumeAssignmentToGatewayProc:
        reply = CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(status).build();
        break;
      case VolumeResetGatewayStateProc:
        reply = CLDBProto.VolumeResetGatewayStateResp.newBuilder().setStatus(status).build();
        break;
      case TierVolumeGatewayLookupProc:
        reply = CLDBProto.TierVolumeGatewayLookupResponse.newBuilder().setStatus(status).build();
        break;
      case TierGatewayLookupProc:
        reply = CLDBProto.TierGatewayLookupResponse.newBuilder().setStatus(status).build();
        break;
      case CGCreateProc:
        reply = CLDBProto.CGCreateResponse.newBuilder().setStatus(status).build();
        break;
      case SuspendVolTieringProc:
        reply = CLDBProto.SuspendVolTieringResp.newBuilder().setStatus(status).build();
        break;
      // RackInfoRequestProc answers with CGRackResponse, whose name does not follow the procedure
      // name.
      case RackInfoRequestProc:
        reply = CLDBProto.CGRackResponse.newBuilder().setStatus(status).build();
        break;
      case ResumeVolTieringProc:
        reply = CLDBProto.ResumeVolTieringResp.newBuilder().setStatus(status).build();
        break;
      case SuspendTieringStatusProc:
        reply = CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(status).build();
        break;
      case TierGatewayListProc:
        reply = CLDBProto.TierGatewayListResponse.newBuilder().setStatus(status).build();
        break;
      case StorageLabelRegistrationProc:
        reply = CLDBProto.StorageLabelRegistrationResponse.newBuilder().setStatus(status).build();
        break;
      case StorageLabelAssignProc:
        reply = CLDBProto.StorageLabelAssignResponse.newBuilder().setStatus(status).build();
        break;
      case StorageLabelModifyProc:
        reply = CLDBProto.StorageLabelModifyResponse.newBuilder().setStatus(status).build();
        break;
      case SlaveGatewayStatusProc:
        reply = CLDBProto.SlaveGatewayStatusResponse.newBuilder().setStatus(status).build();
        break;
      case MastGwFcrProc:
        reply = CLDBProto.MastGwFcrResponse.newBuilder().setStatus(status).build();
        break;
      case CGReportProc:
        reply = CLDBProto.CGReportResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterCreateProc:
        reply = CLDBProto.FileFilterCreateResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterUpdateProc:
        reply = CLDBProto.FileFilterUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterListProc:
        reply = CLDBProto.FileFilterListResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterLookupProc:
        reply = CLDBProto.FileFilterLookupResponse.newBuilder().setStatus(status).build();
        break;
      case FileFilterRemoveProc:
        reply = CLDBProto.FileFilterRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case GetBucketCreateLocationProc:
        reply = CLDBProto.GetBucketCreateLocationResponse.newBuilder().setStatus(status).build();
        break;
      case S3ServerValidateStorageClassProc:
        reply = CLDBProto.S3ServerValidateStorageClassResponse.newBuilder().setStatus(status).build();
        break;
      case S3PrepareVolumeForDeleteProc:
        reply = CLDBProto.S3PrepareVolumeForDeleteResponse.newBuilder().setStatus(status).build();
        break;
      case S3AuditAccountProc:
        reply = CLDBProto.S3AuditAccountResponse.newBuilder().setStatus(status).build();
        break;
      case GetApiServerInfoProc:
        reply = CLDBProto.GetApiServerInfoResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterServicesProc:
        reply = CLDBProto.ClusterServicesResponse.newBuilder().setStatus(status).build();
        break;
      case UsageEmailProc:
        reply = CLDBProto.UsageEmailResponse.newBuilder().setStatus(status).build();
        break;
      case BillingConfigProc:
        reply = CLDBProto.BillingConfigResponse.newBuilder().setStatus(status).build();
        break;
      case BillingServicesProc:
        reply = CLDBProto.BillingServicesResponse.newBuilder().setStatus(status).build();
        break;
      case BillingUploadStateProc:
        reply = CLDBProto.BillingUploadStateResponse.newBuilder().setStatus(status).build();
        break;
      case KeysConfigProc:
        reply = CLDBProto.KeysConfigResponse.newBuilder().setStatus(status).build();
        break;
      case KeysConfigUpdateProc:
        reply = CLDBProto.KeysConfigUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case KeysStatusProc:
        reply = CLDBProto.KeysStatusResponse.newBuilder().setStatus(status).build();
        break;
      case KeysCredsProc:
        reply = CLDBProto.KeysCredsResponse.newBuilder().setStatus(status).build();
        break;
      case KeysUrlModifyProc:
        reply = CLDBProto.KeysUrlModifyResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupAddProc:
        reply = CLDBProto.ClusterGroupAddResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupUpdateProc:
        reply = CLDBProto.ClusterGroupUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupRemoveProc:
        reply = CLDBProto.ClusterGroupRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case S3GNSProc:
        reply = CLDBProto.S3GNSResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupListProc:
        reply = CLDBProto.ClusterGroupListResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupSyncProc:
        reply = CLDBProto.ClusterGroupSyncResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupCommandProc:
        reply = CLDBProto.ClusterGroupCommandResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupRestoreTableProc:
        reply = CLDBProto.ClusterGroupRestoreTableResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterGroupResetTableProc:
        reply = CLDBProto.ClusterGroupResetTableResponse.newBuilder().setStatus(status).build();
        break;
      case AddExternalServerProc:
        reply = CLDBProto.AddExternalServerResponse.newBuilder().setStatus(status).build();
        break;
      case GetNfsExportsProc:
        reply = CLDBProto.GetNfsExportsResponse.newBuilder().setStatus(status).build();
        break;
      case SsoSetConfigProc:
        reply = CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(status).build();
        break;
      case SsoGetConfigProc:
        reply = CLDBProto.SsoGetConfigResponse.newBuilder().setStatus(status).build();
        break;
      case SsoResetConfigProc:
        reply = CLDBProto.SsoResetConfigResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerStateAddProc:
        reply = CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerStateUpdateProc:
        reply = CLDBProto.InstallerStateUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerStateRemoveProc:
        reply = CLDBProto.InstallerStateRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerStateGetProc:
        reply = CLDBProto.InstallerStateGetResponse.newBuilder().setStatus(status).build();
        break;
      case InfraStateAddProc:
        reply = CLDBProto.InfraStateAddResponse.newBuilder().setStatus(status).build();
        break;
      case InfraStateUpdateProc:
        reply = CLDBProto.InfraStateUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case InfraStateRemoveProc:
        reply = CLDBProto.InfraStateRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case InfraStateGetProc:
        reply = CLDBProto.InfraStateGetResponse.newBuilder().setStatus(status).build();
        break;
      case UsageBillingProc:
        reply = CLDBProto.UsageBillingResponse.newBuilder().setStatus(status).build();
        break;
      case UsageExportUrlModifyProc:
        reply = CLDBProto.UsageExportUrlModifyResponse.newBuilder().setStatus(status).build();
        break;
      case ClusterUsageExportModeProc:
        reply = CLDBProto.ClusterUsageExportModeResponse.newBuilder().setStatus(status).build();
        break;
      case RegisterKeyProc:
        reply = CLDBProto.RegisterKeyResponse.newBuilder().setStatus(status).build();
        break;
      case UsageStatusProc:
        reply = CLDBProto.UsageStatusResponse.newBuilder().setStatus(status).build();
        break;
      // UsageConfigUpdateProc answers with UsageEmailConfigResponse, not a type named after the
      // procedure.
      case UsageConfigUpdateProc:
        reply = CLDBProto.UsageEmailConfigResponse.newBuilder().setStatus(status).build();
        break;
      case HbMossKeyStatusChangeProc:
        reply = CLDBProto.HbMossKeyStatusChangeResp.newBuilder().setStatus(status).build();
        break;
      case InstallerTableUpdateProc:
        reply = CLDBProto.InstallerTableUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerTableGetProc:
        reply = CLDBProto.InstallerTableGetResponse.newBuilder().setStatus(status).build();
        break;
      case InstallerTableRemoveProc:
        reply = CLDBProto.InstallerTableRemoveResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointAddProc:
        reply = CLDBProto.OtelEndPointAddResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointUpdateProc:
        reply = CLDBProto.OtelEndPointUpdateResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointListProc:
        reply = CLDBProto.OtelEndPointListResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointInfoProc:
        reply = CLDBProto.OtelEndPointInfoResponse.newBuilder().setStatus(status).build();
        break;
      case OtelEndPointRemoveProc:
        reply = CLDBProto.OtelEndPointRemoveResponse.newBuilder().setStatus(status).build();
        break;
      // Any procedure without a case of its own falls here and leaves reply null, just as a null
      // prog does. A new CLDBProg constant therefore needs a case, or callers get null instead of
      // a status reply.
      default:
        break;
    }
    return reply;
  }

    /**
     * Wraps the current diagnostic state of the CLDB into a DumpInfoResponse.
     */
    private static CLDBProto.DumpInfoResponse getQueryCldbStateResponse() {
        CLDBProto.CldbStateInfo stateInfo = CldbDiagnostics.getInstance().getCldbStateInfo();
        return CLDBProto.DumpInfoResponse.newBuilder().setStateInfo(stateInfo).build();
    }
    /**
     * Builds an error reply carrying the given status for the call's procedure. If no reply type
     * exists, the stack is dumped, the call is logged, and null is returned.
     */
    private MessageLite generateReply(RpcCallContext c, int status) {
        MessageLite result = getReply(CLDBProto.CLDBProg.valueOf(c.procedureId), status);
        if (result == null) {
            LOG.error("Procedure ID " + CLDBProto.CLDBProg.valueOf(c.procedureId) + " c.procedureID "
                    + c.procedureId + " status " + status);
            Thread.dumpStack();
            if (LOG.isWarnEnabled())
                LOG.warn(displayRPCInfo(c) + " Procedure ID not found");
        }
        return result;
    }
    /**
     * This function checks whether we are in the middle of promoting ourself to master.
     * If so, the caller gets an error reply asking it to retry the call instead of
     * the given reply.
     * @param c Contains information about the call.
     * @param reply if we are not in the middle of promoting ourself to master, we'll send this reply.
     * @throws Exception in case of errors.
     */
    void checkModeAndSendReply(RpcCallContext c, MessageLite reply) throws Exception {
        // The thread-local mode is the mode this call started under. If it was SLAVE_READ_ONLY and
        // the configured mode has since changed, this node is being promoted to master. The reply
        // computed in read-only mode is then swapped for status 3, telling the caller to retry.
        if(thrLocalMode.get() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY && conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
            if(LOG.isInfoEnabled()) {
                LOG.info("Slave CLDB is in the process of becoming master. Asking caller to retry");
            }
            // generateReply builds this procedure's own response type. It can return null when
            // getReply knows no reply for the procedure.
            reply = generateReply(c, 3);
        }
        Rpc.sendReply(c, reply);
    }
    // this function processes the container group (EC tier) related RPCs
    private int processECTierOperation(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        Common.IPAddress requestFrom = thrLocalCaller.get();
        switch(prog) {
            case ContainerGroupAssignProc:
                try {
                    // Only calls whose context allows impersonation are served. Other calls are
                    // rejected and -1 is returned, while every answered path returns 0.
                    if (c.allowsImpersonation) {
                        // The counter is bumped before parsing, so requests that fail to parse are
                        // counted too.
                        metrics.containerAssigns.inc();

                        CLDBProto.CGAssignResponse resp = null;
                        CLDBProto.CGAssignRequest req = CLDBProto.CGAssignRequest.parseFrom(request);

                        // Client credentials in the request are optional, and null is passed when
                        // they are absent. If no credentials can be resolved, the caller gets
                        // status 1 with a message instead of an exception.
                        Security.CredentialsMsg creds = getUserCreds(c, (req.hasClientCreds() ? req.getClientCreds() : null));
                        if (creds == null) {
                            LOG.error("Missing credentials in the ContainerGroupAssign request from client " + Util.printIPAddress(requestFrom));
                            resp = CLDBProto.CGAssignResponse.newBuilder()
                                    .setStatus(1)
                                    .setErrorMsg("Missing appropriate credentials in the ContainerGroupAssign request")
                                    .build();
                        } else {
                            resp = ContainerGroupManager.getInstance().assignContainerGroup(req, creds, requestFrom);
                        }
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.rejectCall(c);
                        return -1;
                    }

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerAssignResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(err).build());
                }
            break;

            case ContainerGroupLookupProc:
                try {
                    CLDBProto.CGLookupRequest req = CLDBProto.CGLookupRequest.parseFrom(request);
                    CLDBProto.CGLookupResponse resp = cgManager.lookupContainerGroup(req, requestFrom);
                    // Lookups go through checkModeAndSendReply. A lookup answered while this node
                    // leaves read-only mode is therefore turned into a retry status, not returned
                    // as is.
                    checkModeAndSendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.CGLookupResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            case ECTierGatewayReportProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.EcGatewayReport  gwRreport= CLDBProto.EcGatewayReport.parseFrom(request);
                        CLDBProto.EcGatewayReportResponse  resp =
                                cgManager.processGatewayReport(gwRreport);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.EcGatewayReportResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            case EcClientReportProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.EcClientReport  clientRreport = CLDBProto.EcClientReport.parseFrom(request);
                        CLDBProto.EcClientReportResponse  resp =
                                cgManager.processClientReport(clientRreport);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.EcClientReportResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            case VolumeCGListProc:
                try {
                    CLDBProto.VolumeCGListRequest vcgReq = CLDBProto.VolumeCGListRequest.parseFrom(request);
                    CLDBProto.VolumeCGListResponse vcgResp = cgManager.getVolumeCGList(vcgReq);
                    // VolumeCGList is the only EC-tier procedure audited here. It is audited with
                    // the status the manager returned, before the reply is sent.
                    auditOperation(c, vcgResp.getStatus());
                    Rpc.sendReply(c, vcgResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeCGListResponse.newBuilder().setStatus(err).build());
                }
                break;

            case CGCreateProc:
                try {
                    // CGCreate is gated by a configuration flag rather than by impersonation. When
                    // the flag is off, the caller gets status 1 and a permission message, and the
                    // request is not parsed.
                    if (conf.isCldbToolPermissionEnabled()) {
                        CLDBProto.CGCreateRequest req = CLDBProto.CGCreateRequest.parseFrom(request);
                        // Passing null means the credentials come from the call context alone,
                        // never from the request body.
                        Security.CredentialsMsg creds = getUserCreds(c, null);

                        CLDBProto.CGCreateResponse resp = ContainerGroupManager.getInstance().createContainerGroups(req, creds);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.CGCreateResponse.newBuilder().setStatus(1)
                                .setErrorMsg("Does not have required permission to perform this operation.")
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.CGCreateResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                break;


            // Only the procedures above should be routed here. Anything else logs a fatal message
            // and shuts the CLDB down, sends no reply for this call, and still returns 0.
            default:
                if(LOG.isFatalEnabled()) LOG.fatal("Unhandled RPC in the call to processECTierOperation()");
                getCLDB().shutdown("Unhandled RPC in the call to processECTierOperation()", null);
                break;
        }
        return 0;
    }
    // this function processes the various RPCs required for containers
    private int processContainerOpRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        // The caller's address is read from the thread-local set for the current RPC. It is passed
        // to handlers that need to know who asked.
        Common.IPAddress requestFrom = thrLocalCaller.get();
        switch(prog) {
            case ContainerLookupProc:
                try {
                    CLDBProto.ContainerLookupRequest clReq = CLDBProto.ContainerLookupRequest.parseFrom(request);
                    CLDBProto.ContainerLookupResponse clResp = containerLookup(clReq, requestFrom);
                    // Like the container-group lookup, this reply is replaced by a retry status if
                    // the node is mid-promotion.
                    checkModeAndSendReply(c, clResp);
                } catch (Throwable e) {
                    // Any Throwable, including a parse failure, is turned into an error status by
                    // dumpException. That status is sent back in this procedure's own response
                    // type, so the caller still gets a reply.
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerLookupResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;
            case ContainerRootLookupProc:
                try {
                    CLDBProto.ContainerRootLookupRequest crlReq = CLDBProto.ContainerRootLookupRequest.parseFrom(request);
                    CLDBProto.ContainerRootLookupResponse crlResp = containerRootLookup(crlReq, requestFrom);
                    // Root lookups are checked against the mode switch the same way as plain
                    // lookups.
                    checkModeAndSendReply(c, crlResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerRootLookupResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;
            case ContainerAssignProc:
                try {
                    if (c.allowsImpersonation) {
                        // Counted before parsing, so failed requests are included in
                        // containerAssigns.
                        metrics.containerAssigns.inc();
                        CLDBProto.ContainerAssignRequest caReq = CLDBProto.ContainerAssignRequest.parseFrom(request);
                        CLDBProto.ContainerAssignResponse caResp = containerAllocator.containerAssign(caReq);
                        Rpc.sendReply(c, caResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            // A non-zero result is stored as the new last-logged time, so this
                            // warning prints at most once per Util.MIN. The limit is shared with
                            // the other procedures that use lastInsecureLogMsg.
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerAssignResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(err).build());
                }
                break;

            case ContainerAssignForTabletProc:
                try {
                    if (c.allowsImpersonation) {
                        // Tablet assignments have their own counter, separate from
                        // containerAssigns.
                        metrics.tabletContainerAssigns.inc();
                        CLDBProto.ContainerAssignForTabletRequest cReq = CLDBProto.ContainerAssignForTabletRequest.parseFrom(request);
                        CLDBProto.ContainerAssignForTabletResponse cResp = containerAllocator.assignContainerForTablet(cReq);
                        Rpc.sendReply(c, cResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerAssignForTabletResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            case ContainerChooseCopyProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.ContainerChooseCopyRequest ccReq = CLDBProto.ContainerChooseCopyRequest.parseFrom(request);
                        CLDBProto.ContainerChooseCopyResponse ccResp = containerChooseCopy(ccReq);
                        Rpc.sendReply(c, ccResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerChooseCopyResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;

            case ContainerCreateProc:
                try {
                    CLDBProto.ContainerCreateRequest req = CLDBProto.ContainerCreateRequest.parseFrom(request);
                    // A request without a container type is rebuilt with DataContainer, so the
                    // allocator always receives a type.
                    if (!req.hasContainerType()) {
                        req = CLDBProto.ContainerCreateRequest.newBuilder(req)
                                .setContainerType(CLDBProto.ContainerType.DataContainer).build();
                    }
                    CLDBProto.ContainerCreateResponse resp = containerAllocator.createNewContainers(req,
                            requestFrom);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerCreateResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(err).build());
                }
                break;

            case ContainerRemoveProc:
                try {
                    CLDBProto.ContainerRemoveRequest cRReq = CLDBProto.ContainerRemoveRequest.parseFrom(request);
                    // The call context is passed along so removeContainer can act on the caller's
                    // identity.
                    CLDBProto.ContainerRemoveResponse cRResp = removeContainer(c, cRReq, requestFrom);
                    Rpc.sendReply(c, cRResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerRemoveResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(err).build());
                }
                break;

            case ContainerLookupForVerificationProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.ContainerLookupForVerificationRequest clvReq = CLDBProto.ContainerLookupForVerificationRequest.parseFrom(request);
                        CLDBProto.ContainerLookupForVerificationResponse clvResp = containerLookupForVerification(clvReq);
                        Rpc.sendReply(c, clvResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerLookupForVerificationResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;

            case ContainerCorruptProc:
                try {
                    if (c.allowsImpersonation) {
                        CLDBProto.ContainerCorruptRequest ccReq = CLDBProto.ContainerCorruptRequest.parseFrom(request);
                        CLDBProto.ContainerCorruptResponse ccResp = markContainerAsCorrupt(ccReq);
                        Rpc.sendReply(c, ccResp);
                    } else {
                        if (LOG.isWarnEnabled()) {
                            long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerCorruptResponse.newBuilder().setCreds(cldbCreds).
                            setStatus(err).build());
                }
                break;

            case ContainerOnFileServerFailProc:
                try {
                    CLDBProto.ContainerOnFileServerFailRequest cFsReq =
                            CLDBProto.ContainerOnFileServerFailRequest.parseFrom(request);
                    CLDBProto.ContainerOnFileServerFailResponse cFsResp =
                            processContainerErrorNotification(c, cFsReq, requestFrom);
                    Rpc.sendReply(c, cFsResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c,
                            CLDBProto.ContainerOnFileServerFailResponse.newBuilder().setCreds(cldbCreds).
                                    setStatus(err).build());
                }
                break;

            case ContainerRemoveInvalidReplicaProc:
                try {
                    CLDBProto.ContainerRemoveInvalidReplicaRequest crReq =
                            CLDBProto.ContainerRemoveInvalidReplicaRequest.parseFrom(request);
                    CLDBProto.ContainerRemoveInvalidReplicaResponse crResp =
                            containerRemoveInvalidReplica(c, crReq);
                    Rpc.sendReply(c, crResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c,
                            CLDBProto.ContainerRemoveInvalidReplicaResponse.newBuilder().
                                    setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case ContainerForceMasterProc:
                try {
                    CLDBProto.ContainerForceMasterRequest cfReq =
                            CLDBProto.ContainerForceMasterRequest.parseFrom(request);
                    CLDBProto.ContainerForceMasterResponse cfResp = containerForceMaster(c, cfReq);
                    Rpc.sendReply(c, cfResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerForceMasterResponse.newBuilder().
                                    setStatus(err).build());
                }
                break;
            
            case ContainerSwitchMasterProc:
                try {
                    CLDBProto.ContainerSwitchMasterRequest csReq =
                            CLDBProto.ContainerSwitchMasterRequest.parseFrom(request);
                    CLDBProto.ContainerSwitchMasterResponse csResp = containerSwitchMaster(c, csReq);
                    Rpc.sendReply(c, csResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerSwitchMasterResponse.newBuilder().
                               setStatus(err).build());
                }
                break;

            case ContainerMoveReplicaProc:
                try {
                    CLDBProto.ContainerMoveReplicaRequest cmrReq =
                            CLDBProto.ContainerMoveReplicaRequest.parseFrom(request);
                    CLDBProto.ContainerMoveReplicaResponse cmrResp = containerMoveReplica(c, cmrReq);
                    Rpc.sendReply(c, cmrResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerMoveReplicaResponse.newBuilder().
                             setStatus(err).build());
                }
                break;

            case ContainerMirrorUpdateProc:
                try {
                    CLDBProto.ContainerMirrorUpdateRequest cmrReq =
                            CLDBProto.ContainerMirrorUpdateRequest.parseFrom(request);
                    CLDBProto.ContainerMirrorUpdateResponse cmrResp = containerMirrorUpdate(c, cmrReq);
                    Rpc.sendReply(c, cmrResp);

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ContainerMirrorUpdateResponse.newBuilder().
                            setStatus(err).build());
                }
                break;

            // This procedure reuses the ContainerSwitchMaster request and response messages.
            case ContainerSwitchTailWithUpstream:
            {
                try {
                    CLDBProto.ContainerSwitchMasterRequest csReq = CLDBProto.ContainerSwitchMasterRequest.parseFrom(request);
                    CLDBProto.ContainerSwitchMasterResponse csResp = containerSwitchTailWithUpstream(c, csReq);
                    Rpc.sendReply(c, csResp);
                } catch (Throwable e) {
                    // The error status comes straight from dumpException inside the builder, the
                    // same as the other cases.
                    Rpc.sendReply(c, CLDBProto.ContainerSwitchMasterResponse.newBuilder().setStatus(dumpException(c, e)).build());
                }
            }
            break;


            // Reaching here means a procedure was routed to the wrong dispatcher. The CLDB is shut
            // down, no reply is sent, and 0 is still returned.
            default:
                if(LOG.isFatalEnabled()) LOG.fatal("Unhandled RPC in the call to processContainerOpRpc()");
                getCLDB().shutdown("Unhandled RPC in the call to processContainerOpRpc()", null);
                break;
        }
        return 0;
    }

    // RPC dispatcher
	public void processRpc(RpcCallContext call, byte[] request) 
    {
        try 
        {
            // requestFrom is the caller address stored for the current thread. It is read once and
            // passed unchanged to the handlers that take it. It is kept separate from the socket
            // peer address used for auditing.
            Common.IPAddress requestFrom = thrLocalCaller.get();
            // The peer IP and port from the call context are combined and converted to an address
            // for the audit record.
            CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(call.peerIp, call.peerPort);
            // The audit record is initialised with the peer's address before any dispatch. This
            // way every later auditOperation call, and every handler that fills the record
            // directly, reports the actual socket peer.
            getAuditRecord().init(sockAddr.toIPAddress());

            // This maps the numeric procedure id from the call onto the CLDBProg enum. Both
            // switches below work on the enum value.
            CLDBProto.CLDBProg prog = CLDBProto.CLDBProg.valueOf(call.procedureId);
            // Calls from another cluster may reach only the procedures listed here. Any other
            // procedure is logged and rejected before the main switch runs. A new procedure that
            // must be callable across clusters has to be added to this list as well as to the
            // dispatch switch below.
            if (call.isCrossClusterCall) {
                switch (prog) {
                case ContainerLookupProc:
                case ContainerRootLookupProc:
                case VolumeLookupProc:
				case GetDataSizeToMirrorProc:
                case VolumePropertiesLookupProc:
                case ContainerOnFileServerFailProc:
                case SnapshotRemoveProc:
                case SnapshotContainersMapProc:
			    case MirrorDumpPermCheckProc:
				case GetApiServerInfoProc:
                case ClusterGroupAddProc:
                case ClusterGroupListProc:
                case ClusterGroupSyncProc:
                case ClusterGroupCommandProc:
                case ClusterGroupResetTableProc:
                case GetNfsExportsProc:
    			case SsoGetConfigProc:
                case InstallerStateAddProc:
                case InstallerStateUpdateProc:
                case InstallerStateRemoveProc:
                case InstallerStateGetProc:
                case InfraStateAddProc:
                case InfraStateUpdateProc:
                case InfraStateRemoveProc:
                case InfraStateGetProc:
                case InstallerTableUpdateProc:
                case InstallerTableGetProc:
                case InstallerTableRemoveProc:
                    // An allowed cross-cluster procedure drops through to the same dispatch as a
                    // local call, with no extra checks here.
                    break;
                default:
					if (LOG.isWarnEnabled()){
						LOG.warn(displayRPCInfo(call) + " not allowed on cross cluster call.");
					}
                    Rpc.rejectCall(call);
                    return;
                }
            }

            // Nothing follows this switch inside the try. So "return" after a nonzero handler
            // result and "break" have the same effect today. The difference only matters if code
            // is added after the switch.
            switch (prog) 
            {

            // File server related procs
            case FileServerRegisterProc:
            case FileServerHeartbeatProc:
            case FileServerPriorityHBProc:
			case FileServerUpdateEpochProc:
            case FileServerContainerOnFileServerFailProc:
            case FileServerUnRegisterProc:
            case FileServerRemoveProc:
            case FileServerListProc:
            case FileServerLookupProc:
            case FileServerMoveProc:
            case FileServerRefillProc:
            case FileServerModifyProc:
            case FileServerAllowIntoClusterProc:
            case FileServerMarkMaintenanceProc:
            case FileServerFailoverProc:
                // A nonzero result from processFileServerRequest ends the call at once. Any reply
                // for that call is the handler's job, not this method's.
                if(processFileServerRequest(prog, call, request) != 0)
                    return;
                break;

            // container(volume + snapshot) related procs
            case FileServerActiveContainerReportProc:
            case FileServerReadwriteCidMapsProc:
            case FileServerVolumeListProc:
            case FileServerSnapshotCidMapsProc:
                // A nonzero result from the container-report handler ends the call here.
                if(processContainerReportRpc(prog, call, request) != 0)
                    return;
                break;
                
            // Generic procs
            
			case ClusterInfoProc:
			    // This check runs only when tedServer is set and event 1403 is enabled. A
			    // configured return value for this procedure is then sent back as a bare status,
			    // and the real handler is skipped.
			    if (tedServer != null && tedServer.eventEnabled(1403)) {
			        // The override is looked up by this procedure's enum number. A null result
			        // means no override is configured, so normal processing continues in the block
			        // below.
			        Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.ClusterInfoProc.getNumber());
			        if (ret != null) {
			            CLDBProto.ClusterInfoResponse reply = CLDBProto.ClusterInfoResponse.newBuilder().setStatus(ret).build();
			            Rpc.sendReply(call, reply);
			            return;
			        }
			    }
                {
                    try {
                        CLDBProto.ClusterInfoRequest cireq = CLDBProto.ClusterInfoRequest.parseFrom(request);
                        CLDBProto.ClusterInfoResponse ciresp = clusterInfo(call, cireq, requestFrom);
                        Rpc.sendReply(call, ciresp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        // The error reply carries the CLDB's own credentials together with the
                        // failure status.
                        CLDBProto.ClusterInfoResponse resp = CLDBProto.ClusterInfoResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
				break;
                
			// Volume and Container related procs
            case ContainerLookupProc:
            case ContainerRootLookupProc:
            case ContainerAssignProc:
			case ContainerAssignForTabletProc:
            case ContainerChooseCopyProc:
            case ContainerCreateProc:
            case ContainerRemoveProc:
            case ContainerLookupForVerificationProc:
            case ContainerCorruptProc:
            case ContainerOnFileServerFailProc:
            case ContainerRemoveInvalidReplicaProc:
            case ContainerForceMasterProc:
            case ContainerSwitchMasterProc:
            case ContainerMoveReplicaProc:
            case ContainerMirrorUpdateProc:
            case ContainerSwitchTailWithUpstream:
                // As with the other delegated groups, a nonzero result means the handler has
                // finished with the call.
                if (processContainerOpRpc(prog, call, request) != 0)
                    return;
                break;
                
            case VolumeLookupProc:
            case VolumeUpdateProc:
            case GetDataSizeToMirrorProc:
            case VolumePropertiesLookupProc:
            case VolumeCreateProc:
            case VolumeRemoveProc:
            case VolumeRenameProc:
            case VolumePromoteProc:
            case VolumeMountProc:
			case VolumeChangeMirrorModeProc:
			case VolumeUnMountProc:
			case VolumeShowMountsProc:
			case VolumeListProc:
            case VolumePutInGfsckProc:
            case VolumeRemoveFromGfsckProc:
            case VolumeContainersMapProc:
            case VolumeMoveProc:
            case VolumeBalanceProc:
            case VolumeDareClearProc:
            case VolumeFixPromotedProc:
            case StartVolumeTierOpProc:
            case UpdateTaskStatusProc:
            case GetTierVolumePropertiesProc:
            case VolumeTierGatewayProc:
            case GetTierEncryptionKeyProc:
            case GetTierJobStatusProc:
            case GetVolumeTierStatsProc:
            case TierVolumeGatewayLookupProc:
            case TierGatewayLookupProc:
            case SlaveGatewayStatusProc:
            case MastGwFcrProc:
            case CGReportProc:
            case SecurityPolicyBulkAttachProc:
                // Helpers called without a local try, like this one, must send their own replies
                // and catch their own errors. Anything they throw reaches the outer catch and
                // shuts down the CLDB.
                processVolumeOpRpc(prog, call, request);
                break;

            case ChangeLogLevelProc:
                {
                    try 
                    {
                        CLDBProto.ChangeLogLevelRequest changeLogReq = CLDBProto.ChangeLogLevelRequest.parseFrom(request);
                        CLDBProto.ChangeLogLevelResponse changeLogResp = changeLogLevel(call, changeLogReq, requestFrom);
						// The audit entry is written from the handler's response status before the
						// reply is sent. If the handler throws, the catch path sends an error
						// reply without calling auditOperation.
						auditOperation(call, changeLogResp.getStatus());
                        Rpc.sendReply(call, changeLogResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.ChangeLogLevelResponse resp = CLDBProto.ChangeLogLevelResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;

            case IsCLDBMasterProc:
                {
                    try{			
						// The CLDB mode decides isMaster. MASTER_READ_WRITE reports true and
						// SLAVE_READ_ONLY reports false, and both replies include zkConnectString.
						CLDBConfiguration.CLDBMode mode = conf.getMode();

						CLDBProto.isCLDBMasterResponse.Builder reply = null;
						if(mode == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE){
							reply = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(0).setIsMaster(true).setZkconnect(zkConnectString);
						}else if (mode == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY){
							reply = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(0).setIsMaster(false).setZkconnect(zkConnectString);
						}
						// Without a ZooKeeper client, this CLDB reports its own identifier as the
						// current master. Otherwise the current master is fetched from ZooKeeper.
						if(zkClient == null){
							reply.setCurrentMaster(conf.getCLDBIdentifierString());
						}else{
							reply.setCurrentMaster(zkClient.fetchCurrentMaster());
						}
                        Rpc.sendReply(call, reply.build());
                    } 
					catch (Throwable t) 
                    {
                        int err = dumpException(call, t);
                        // On failure the reply says this node is not master. It carries the error
                        // status but no ZooKeeper connect string.
                        CLDBProto.isCLDBMasterResponse resp = CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(err).setIsMaster(false).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case GetZkConnectStringProc:
			    // This is the same event-1403 override as for ClusterInfoProc, keyed by
			    // GetZkConnectStringProc's number. A null value falls through to the normal
			    // handler.
			    if (tedServer != null && tedServer.eventEnabled(1403)) {
			        Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.GetZkConnectStringProc.getNumber());
			        if (ret != null) {
			            CLDBProto.GetZkConnectStringResponse reply = CLDBProto.GetZkConnectStringResponse.newBuilder().setStatus(ret).build();
			            Rpc.sendReply(call, reply);
			            return;
			        }
			    }
                {
                    try {
                        CLDBProto.GetZkConnectStringRequest zkreq = CLDBProto.GetZkConnectStringRequest.parseFrom(request);
                        CLDBProto.GetZkConnectStringResponse zkresp = getZkConnectString(call, zkreq, requestFrom);
                        Rpc.sendReply(call, zkresp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.GetZkConnectStringResponse resp = CLDBProto.GetZkConnectStringResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
				break;
                
            case QueryCldbStateProc:
                // This case has no local catch. An exception from building or sending the state
                // response goes to the outer handler.
                Rpc.sendReply(call, getQueryCldbStateResponse());
                break;

            case ClusterTopologyProc:
                try 
                {
                    CLDBProto.ClusterTopologyRequest clusterTopoReq = CLDBProto.ClusterTopologyRequest.parseFrom(request);
                    CLDBProto.ClusterTopologyResponse clusterTopoResp = getClusterTopology(call, clusterTopoReq, requestFrom);
                    auditOperation(call, clusterTopoResp.getStatus());
                    Rpc.sendReply(call, clusterTopoResp);
                } 
                catch (Throwable t) 
                {
                    int err = dumpException(call, t);
                    CLDBProto.ClusterTopologyResponse resp = CLDBProto.ClusterTopologyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
                    
            case DumpInfoProc:
                {
                    try 
                    {
                        CLDBProto.DumpInfoRequest dumpReq = CLDBProto.DumpInfoRequest.parseFrom(request);
                        CLDBProto.DumpInfoResponse dumpResp = dumpInfo(dumpReq);
                        auditOperation(call, dumpResp.getStatus());
                        Rpc.sendReply(call, dumpResp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DumpInfoResponse resp = CLDBProto.DumpInfoResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
                    
            case CLDBConfigProc:
                {
                    try {
                        CLDBProto.CLDBConfigRequest configReq = CLDBProto.CLDBConfigRequest.parseFrom(request);
                        CLDBProto.CLDBConfigResponse configResp = updateConfiguration(call, configReq, requestFrom);
                        auditOperation(call, configResp.getStatus());
                        Rpc.sendReply(call, configResp);
                    } catch (Throwable t) 
                    {
                        int err = dumpException(call, t);
                        CLDBProto.CLDBConfigResponse resp = CLDBProto.CLDBConfigResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case SchedulePolicyProc:
                {
                    try 
                    {
                        CLDBProto.SchedulePolicyProcRequest policyReq = CLDBProto.SchedulePolicyProcRequest.parseFrom(request);
                        CLDBProto.SchedulePolicyProcResponse policyResp = processSchedulePolicyrequest(call, policyReq, requestFrom);
                        auditOperation(call, policyResp.getStatus());
                        Rpc.sendReply(call, policyResp);
                    } catch (Throwable t) 
                    {
                        int err = dumpException(call, t);
                        CLDBProto.SchedulePolicyProcResponse resp = CLDBProto.SchedulePolicyProcResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
                
            // Alarm RPCs
            case AlarmUpdateProc:
            case AlarmLookupProc:
            case AlarmAddProc:
            case AlarmRemoveProc:
            case AlarmEditProc:
            case AlarmViewProc:
            case AlarmGroupListProc:
            case AlarmGroupUpdateProc:
                processAlarmOpRpc(prog, call, request);
                break;
                
            case AeLookupProc:
                {
                    try 
                    {
                        CLDBProto.AeLookupRequest lReq = CLDBProto.AeLookupRequest.parseFrom(request);
                        CLDBProto.AeLookupResponse lResp = aeLookup(call, lReq, requestFrom);
						auditOperation(call, lResp.getStatus());
                        Rpc.sendReply(call, lResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.AeLookupResponse resp = CLDBProto.AeLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AeModifyProc:
                {
                    try
                    {
                        CLDBProto.AeModifyRequest mReq = CLDBProto.AeModifyRequest.parseFrom(request);
                        CLDBProto.AeModifyResponse mResp = aeModify(call, mReq, requestFrom);
						auditOperation(call, mResp.getStatus());
                        Rpc.sendReply(call, mResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.AeModifyResponse resp = CLDBProto.AeModifyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AeCreateProc:
                {
                    try
                    {
                        CLDBProto.AeCreateRequest mReq = CLDBProto.AeCreateRequest.parseFrom(request);
                        CLDBProto.AeCreateResponse mResp = aeCreate(call, mReq);
						auditOperation(call, mResp.getStatus());
                        Rpc.sendReply(call, mResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        // Unlike most error replies in this method, this one carries only the
                        // status, without cldbCreds.
                        CLDBProto.AeCreateResponse resp = CLDBProto.AeCreateResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AeRemoveProc:
                {
                    try
                    {
                        CLDBProto.AeRemoveRequest mReq = CLDBProto.AeRemoveRequest.parseFrom(request);
                        CLDBProto.AeRemoveResponse mResp = aeRemove(call, mReq);
						auditOperation(call, mResp.getStatus());
                        Rpc.sendReply(call, mResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.AeRemoveResponse resp = CLDBProto.AeRemoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AeLookupVolumeListProc:
                {
                    try
                    {
                        CLDBProto.AeLookupVolumeListRequest mReq = CLDBProto.AeLookupVolumeListRequest.parseFrom(request);
                        CLDBProto.AeLookupVolumeListResponse mResp = aeVolList(call, mReq);
                        auditOperation(call, mResp.getStatus());
                        Rpc.sendReply(call, mResp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.AeLookupVolumeListResponse resp = CLDBProto.AeLookupVolumeListResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
			case MirrorStartProc:
			case MirrorValidateStartProc:
			case MirrorStopProc:
            case MirrorDumpInitResyncProc:
            case MirrorDumpGetMirrorId:
            case MirrorDumpRestoreUpdateProc:
			case MirrorDumpPermCheckProc:
            case MirrorAddNewContainerList:
			case MirrorGetNewContainerList:
			case MirrorStatusProc:
                // A nonzero result from processMirrorOpRpc ends the call. Any reply for that call
                // is up to that handler.
                if(processMirrorOpRpc(prog, call, request) != 0)
                    return;
				break;
            case AddVirtualIpProc:
            case ListVirtualIpProc:
            case MoveVirtualIpProc:
            case RemoveVirtualIpProc:
            case ModifyVirtualIpProc:
                processNfsMgmtOp(prog, call, request);
				break;
            case ClusterUpgradeProc:
                {
                    try {
						CLDBProto.ClusterUpgradeRequest creq = CLDBProto.ClusterUpgradeRequest.parseFrom(request);
                        CLDBProto.ClusterUpgradeResponse cresp = clusterUpgrade(call, creq, requestFrom);
						auditOperation(call, cresp.getStatus());
                        Rpc.sendReply(call, cresp);
                    }
                    catch (Throwable t)
                    {
                        int err = dumpException(call, t);
                        CLDBProto.ClusterUpgradeResponse resp = CLDBProto.ClusterUpgradeResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
                
            case VerifyMaprUserUidProc:
                try {
                    CLDBProto.VerifyMaprUserUidRequest vreq = CLDBProto.VerifyMaprUserUidRequest.parseFrom(request);
                    CLDBProto.VerifyMaprUserUidResponse vresp = verifyMaprUserUid(vreq, requestFrom);
                    Rpc.sendReply(call,vresp);
                } catch (Throwable t){
                    int err = dumpException(call, t);
                    CLDBProto.VerifyMaprUserUidResponse resp = CLDBProto.VerifyMaprUserUidResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case GetSPDareKeyProc:
            case SecurityGetAclProc:
            case GetClusterAcesProc:
            case ResolveUserProc:
            case ResolveCredsProc:
            case GetMapRUserTicket:
            case SecurityModifyAclProc:
            case UserPermissionsQueryProc:
            case BlacklistAddProc:
            case GetServerKeyProc:
            case GetServerTicketProc:
            case GetClusterTicketProc:
            case ResolveKeyCloakUserProc:
            case ResolveGroupProc:
                processSecurityOpRpc(prog, call, request);
                break;

            case GetLicenseIdProc:
            case AddLicenseProc:
            case ShowLicenseProc:
            case RemoveLicenseProc:
            case AddCRLProc:
            case ShowCRLProc:
            case EulaAcceptProc:
            case EulaShowAcceptProc:
                processLicenseOpRpc(prog, call, request);
                break;

            // snapshot procs
            case SnapshotLookupProc:
            case SnapshotSizeUpdateProc:
			case SnapshotRemoveProc:
			case SnapshotRestoreProc:
			case SnapshotRestoreStatusProc:
			case SnapshotCreateInitProc:
			case SnapshotCreateAllocCidsProc:
			case SnapshotCreateDoneProc:
			case SnapshotListProc:
			case SnapshotContainersMapProc:
            case SnapshotUpdateProc:
            case SnapshotsPreserveProc:
                // A nonzero result from processSnapshotRpc ends the call here.
                if(processSnapshotRpc(prog, call, request) != 0)
                    return;
                break;
                
            case DialHomeEnableRequestProc:
                // The builder is created before the try, with the CLDB's credentials already set.
                // This lets the catch block reuse it and still return those credentials along with
                // the error status.
                CLDBProto.DialHomeEnableResponse.Builder responseBuilder = CLDBProto.DialHomeEnableResponse.newBuilder().setCreds(cldbCreds);
                try {
                    CLDBProto.DialHomeEnableRequest req = CLDBProto.DialHomeEnableRequest.parseFrom(request);
                    // The credentials come from the request when it carries them; otherwise null
                    // is passed. The result decides whether the request is refused below.
                    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
                    // The audit record's op, credentials and resource are filled in before the
                    // checks below. They are therefore set even when the request is refused.
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.dialhomeEnable);
                    auditRecord.setCreds(creds);
                    auditRecord.setResource("cluster");
                    // With no user credentials the request is refused with status 135 and a reason
                    // string. The dial-home state is left unchanged.
                    if (creds == null) {
                        String failureReason = "No user credentials supplied in the request.";
                        Rpc.sendReply(call, responseBuilder.setStatus(135).setFailureReason(failureReason).build());
                        return;
                    }
                    // Callers for whom isCallerFC is false are refused with status 1. The reply
                    // names the user so the failure reason is readable.
                    if (!isCallerFC(creds)) {
                        int uid = creds.getUid();
                        String uname = null;
                        // If the uid cannot be resolved to a name, a SecurityException falls back
                        // to a synthetic name. For example, uid 1001 becomes "uid_1001".
                        try {
                            uname = userInfo.getUsername(uid);
                        } catch (SecurityException se) {
                            uname = "uid_" + String.valueOf(uid);
                        }
                        String failureReason = "User: '" + uname + "' does not have privileges to enable/disable dialhome";
                        Rpc.sendReply(call, responseBuilder.setStatus(1).setFailureReason(failureReason).build());
                        return;
                    }
                    // A true "enable" flag maps to ENABLED and false to DISABLED. The int that
                    // setStatus returns is sent back unchanged as the reply status.
                    int result = metricsManager.setStatus((req.getEnable() ? CLDBProto.DialHomeStatus.ENABLED : CLDBProto.DialHomeStatus.DISABLED));
                    Rpc.sendReply(call, responseBuilder.setStatus(result).build());
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    Rpc.sendReply(call, responseBuilder.setStatus(err).build());
                }

                break;
            case DialHomeStatusRequestProc: {
                try {
                    CLDBProto.DialHomeStatusRequest req = CLDBProto.DialHomeStatusRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.dialhomeStatus);
                    auditRecord.setCreds(creds);
                    auditRecord.setResource("cluster");
                    // A status query always replies with status 0 plus the current dial-home
                    // state. It performs no privilege check, unlike the enable request.
                    Rpc.sendReply(
                            call,
                            CLDBProto.DialHomeStatusResponse.newBuilder()
                                    .setStatus(0)
                                    .setDialHomeStatus(metricsManager.getStatus())
                                    .build()
                    );
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    Rpc.sendReply(
                            call,
                            CLDBProto.DialHomeStatusResponse.newBuilder()
                                    .setStatus(err)
                                    .build()
                    );
                }
                break;
            }
            case DialHomeSuccessfulAckRequestProc: {
                try {
                    CLDBProto.DialHomeSuccessfulAckRequest req = CLDBProto.DialHomeSuccessfulAckRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.dialhomeSuccessfulAck);
                    auditRecord.setCreds(creds);
                    auditRecord.setResource("cluster");
                    CLDBProto.DialHomeSuccessfulAckResponse.Builder resp = CLDBProto.DialHomeSuccessfulAckResponse.newBuilder();
                    // Status 10013 is returned when dial-home is not ENABLED. In that case the
                    // acknowledged day is not recorded.
                    int status = 10013;
                    // The ack is stored only while dial-home is enabled. The status returned by
                    // setLastSuccesfulDialHome then replaces the default.
                    if (metricsManager.getStatus() == CLDBProto.DialHomeStatus.ENABLED) {
                        status = metricsManager.setLastSuccesfulDialHome(req.getForDay());
                    }
                    resp.setStatus(status);
                    Rpc.sendReply(call, resp.build());
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    Rpc.sendReply(call, CLDBProto.DialHomeSuccessfulAckResponse.newBuilder()
                            .setStatus(err).build());
                }
                break;
            }
            case DialHomeLastDialedRequestProc: {
                try {
                    CLDBProto.DialHomeLastDialedRequest req = CLDBProto.DialHomeLastDialedRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.dialhomeLastDialedResp);
                    auditRecord.setCreds(creds);
                    auditRecord.setResource("cluster");
                    CLDBProto.DialHomeLastDialedResponse.Builder resp = CLDBProto.DialHomeLastDialedResponse.newBuilder();
                    // Status 10013 is returned and no date is set unless dial-home is ENABLED.
                    // Only the enabled path returns 0 along with the last dialed date.
                    int status = 10013;
                    if (metricsManager.getStatus() == CLDBProto.DialHomeStatus.ENABLED) {
                        resp.setLastDialedDate(metricsManager.getLastSuccessfulDialHome());
                        status = 0;
                    }
                    resp.setStatus(status);
                    Rpc.sendReply(call, resp.build());
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    Rpc.sendReply(call, CLDBProto.DialHomeLastDialedResponse.newBuilder()
                            .setStatus(err)
                            .build());
                }
                break;
            }
            case RLimitGetRequestProc:
            case RLimitSetRequestProc: 
                {
                    try {
                        CLDBProto.RLimitRequest req = CLDBProto.RLimitRequest.parseFrom(request);
                        CLDBProto.RLimitResponse resp = processRlimit(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.RLimitResponse resp = CLDBProto.RLimitResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case TabletInfoProc: 
                {
                    try {
                        CLDBProto.TabletInfoRequest req = CLDBProto.TabletInfoRequest.parseFrom(request);
                        CLDBProto.TabletInfoResponse resp = processTabletInfoRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.TabletInfoResponse resp = CLDBProto.TabletInfoResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case BlacklistListProc:
                try {
                    CLDBProto.BlacklistListRequest req = CLDBProto.BlacklistListRequest.parseFrom(request);
                    CLDBProto.BlacklistListResponse resp = processBlacklistListRequest(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    // The status from dumpException is not used here. This reply always carries
                    // status 22 plus the exception message.
                    dumpException(call, t);
                    CLDBProto.BlacklistListResponse resp = CLDBProto.BlacklistListResponse.newBuilder().setStatus(22).setErrMsg(t.getMessage()).build();
                    Rpc.sendReply(call, resp);

                }
                break;
            case DBReplGatewayConfigSetProc:
                {
                    try {
                        CLDBProto.DBReplGatewayConfigSetRequest req = CLDBProto.DBReplGatewayConfigSetRequest.parseFrom(request);
                        CLDBProto.DBReplGatewayConfigSetResponse resp = processDBReplGatewayConfigSetRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DBReplGatewayConfigSetResponse resp = CLDBProto.DBReplGatewayConfigSetResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case DBReplGatewayConfigGetProc:
                {
                    try {
                        CLDBProto.DBReplGatewayConfigGetRequest req = CLDBProto.DBReplGatewayConfigGetRequest.parseFrom(request);
                        CLDBProto.DBReplGatewayConfigGetResponse resp = processDBReplGatewayConfigGetRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DBReplGatewayConfigGetResponse resp = CLDBProto.DBReplGatewayConfigGetResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case DBReplGatewayConfigListProc:
                {
                    try {
                        CLDBProto.DBReplGatewayConfigListRequest req = CLDBProto.DBReplGatewayConfigListRequest.parseFrom(request);
                        CLDBProto.DBReplGatewayConfigListResponse resp = processDBReplGatewayConfigListRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DBReplGatewayConfigListResponse resp = CLDBProto.DBReplGatewayConfigListResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case DBReplGatewayConfigDeleteProc:
                {
                    try {
                        CLDBProto.DBReplGatewayConfigDeleteRequest req = CLDBProto.DBReplGatewayConfigDeleteRequest.parseFrom(request);
                        CLDBProto.DBReplGatewayConfigDeleteResponse resp = processDBReplGatewayConfigDeleteRequest(call, req);
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.DBReplGatewayConfigDeleteResponse resp = CLDBProto.DBReplGatewayConfigDeleteResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                    }
                }
                break;
            case AddRemoteSnapDeleteProc:
                try {
                    CLDBProto.AddRemoteSnapDeleteRequest req = CLDBProto.AddRemoteSnapDeleteRequest.parseFrom(request);
                    CLDBProto.AddRemoteSnapDeleteResponse resp = addRemoteSnapshotToDelete(call, req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    dumpException(call, t);
                    // This error path sends back the fixed status 22 and the exception message. It
                    // ignores the value from dumpException.
                    CLDBProto.AddRemoteSnapDeleteResponse resp = CLDBProto.AddRemoteSnapDeleteResponse.newBuilder().setStatus(22).setErrMsg(t.getMessage()).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case TedActionProc:
                {
                    try {
                        CLDBProto.TedActionRequest req = CLDBProto.TedActionRequest.parseFrom(request);
                        CLDBProto.TedActionResponse resp = processTedAction(req);
                        Rpc.sendReply(call, resp);
                    } catch (Throwable t) {
                        dumpException(call, t);
                        // TedActionProc failures likewise send back status 22 with the exception
                        // message. No audit entry is written on either path.
                        CLDBProto.TedActionResponse resp = CLDBProto.TedActionResponse.newBuilder().setStatus(22).setErrMsg(t.getMessage()).build();
                        Rpc.sendReply(call, resp);
                    }
                    
                }
                break;
            case PolicyFetchProc:
                try {
                    CLDBProto.PolicyFetchRequest req = CLDBProto.PolicyFetchRequest.parseFrom(request);
                    CLDBProto.PolicyFetchResponse resp = processPolicyFetch(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.PolicyFetchResponse resp = CLDBProto.PolicyFetchResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case FeatureEnableProc:
                try {
                    CLDBProto.FeatureEnableRequest req = CLDBProto.FeatureEnableRequest.parseFrom(request);
                    CLDBProto.FeatureEnableResponse resp = processFeatureEnableRequest(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.FeatureEnableResponse resp = CLDBProto.FeatureEnableResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case FeatureListProc:
                try {
                    CLDBProto.FeatureListRequest req = CLDBProto.FeatureListRequest.parseFrom(request);
                    CLDBProto.FeatureListResponse resp = processFeatureList(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.FeatureListResponse resp = CLDBProto.FeatureListResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case CanRemoveSPProc:
                try {
                    CLDBProto.canRemoveSpRequest req = CLDBProto.canRemoveSpRequest.parseFrom(request);
                    CLDBProto.canRemoveSpResponse resp = processCanRemoveSp(call, req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.canRemoveSpResponse resp = CLDBProto.canRemoveSpResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case ClientAuthorizationProc:
                try {
                    Accesscontrol.ClientAuthorizationRequest req = Accesscontrol.ClientAuthorizationRequest.parseFrom(request);
                    // Only Exception is caught here, not Throwable. An Error thrown by
                    // canPerformActions or sendReply reaches the outer catch and shuts down the
                    // CLDB. The error reply carries the exception message along with the status.
                    Accesscontrol.ClientAuthorizationResponse resp = securityManager.canPerformActions(req);
                    auditOperation(call, resp.getStatus());
                    Rpc.sendReply(call, resp);
                } catch (Exception e) {
                    int err = dumpException(call, e);
                    Accesscontrol.ClientAuthorizationResponse resp = Accesscontrol.ClientAuthorizationResponse.newBuilder()
                            .setStatus(err)
                            .setErrMsg(e.getMessage())
                            .build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case TierCreateProc:
            case TierModifyProc:
            case TierLookupProc:
            case TierListProc:
            case TierGatewayBalancerInfoProc:
            case TierRemoveProc:
                processTierOpRpc(prog, call, request);
                break;
            case OffloadRuleCreateProc:
            case OffloadRuleModifyProc:
            case OffloadRuleLookupProc:
            case OffloadRuleListProc:
            case OffloadRuleRemoveProc:
                processOffloadRuleOpRpc(prog, call, request);
                break;
            case ContainerGroupAssignProc:
            case ContainerGroupLookupProc:
            case ECTierGatewayReportProc:
            case EcClientReportProc:
            case VolumeCGListProc:
            case CGCreateProc:
            	// A nonzero result from processECTierOperation ends the call. Zero falls through
            	// to the break.
            	if (processECTierOperation(prog, call, request) != 0)
            		return;
            break;
            case StatusVolumeAssignmentToGatewayProc:
                try {
                    CLDBProto.StatusVolumeAssignmentToGatewayRequest req = CLDBProto.StatusVolumeAssignmentToGatewayRequest.parseFrom(request);
                    // This handler is called without a CallContext, so this case writes no audit
                    // entry. Errors are still answered with the dumpException status.
                    CLDBProto.StatusVolumeAssignmentToGatewayResponse resp = tierGatewayHandler.getVolumeAssignmentStatus(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.StatusVolumeAssignmentToGatewayResponse resp = CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case RevokeVolumeFromGatewayProc:
                try {
                    CLDBProto.RevokeVolumeFromGatewayRequest req = CLDBProto.RevokeVolumeFromGatewayRequest.parseFrom(request);
                    CLDBProto.RevokeVolumeFromGatewayResponse resp = tierGatewayHandler.revokeVolumeFromGateway(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.RevokeVolumeFromGatewayResponse resp = CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case ResumeVolumeAssignmentToGatewayProc:
                try {
                    CLDBProto.ResumeVolumeAssignmentToGatewayRequest req = CLDBProto.ResumeVolumeAssignmentToGatewayRequest.parseFrom(request);
                    CLDBProto.ResumeVolumeAssignmentToGatewayResponse resp = tierGatewayHandler.resumeVolumeAssignmentToGateway(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.ResumeVolumeAssignmentToGatewayResponse resp = CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case VolumeResetGatewayStateProc:
                try {
                    CLDBProto.VolumeResetGatewayStateReq req = CLDBProto.VolumeResetGatewayStateReq.parseFrom(request);
                    CLDBProto.VolumeResetGatewayStateResp resp = tierGatewayHandler.resetGatewayStateFromVolume(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.VolumeResetGatewayStateResp resp = CLDBProto.VolumeResetGatewayStateResp.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case SuspendVolTieringProc:
                try {
                    CLDBProto.SuspendVolTieringReq req = CLDBProto.SuspendVolTieringReq.parseFrom(request);
                    CLDBProto.SuspendVolTieringResp resp = tierGatewayHandler.suspendVolTiering(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.SuspendVolTieringResp resp = CLDBProto.SuspendVolTieringResp.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
                case RackInfoRequestProc:
                	try {
                		CLDBProto.CGRackRequest req = CLDBProto.CGRackRequest.parseFrom(request);
                		// Rack lookups go straight to the container-group manager. Failures come
                		// back in a CGRackResponse holding only the status.
                		CLDBProto.CGRackResponse resp = cgManager.getRackPerContainer(req);
                		Rpc.sendReply(call, resp);
                	} catch (Throwable t) {
                		int err = dumpException(call, t);
                		CLDBProto.CGRackResponse resp = CLDBProto.CGRackResponse.newBuilder().setStatus(err).build();
                		Rpc.sendReply(call, resp);
                	}
                	break;
            case ResumeVolTieringProc:
                try {
                    CLDBProto.ResumeVolTieringReq req = CLDBProto.ResumeVolTieringReq.parseFrom(request);
                    CLDBProto.ResumeVolTieringResp resp = tierGatewayHandler.ResumeVolTiering(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.ResumeVolTieringResp resp = CLDBProto.ResumeVolTieringResp.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case SuspendTieringStatusProc:
                try {
                    CLDBProto.SuspendTieringStatusReq req = CLDBProto.SuspendTieringStatusReq.parseFrom(request);
                    CLDBProto.SuspendTieringStatusResp resp = tierGatewayHandler.suspendTieringStatus(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.SuspendTieringStatusResp resp = CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
                
            case TierGatewayListProc:
                try {
                    CLDBProto.TierGatewayListRequest req = CLDBProto.TierGatewayListRequest.parseFrom(request);
                    // tierGatewayList works only on the parsed request. No audit entry is written
                    // for this procedure.
                    CLDBProto.TierGatewayListResponse resp = tierGatewayList(req);
                    Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.TierGatewayListResponse resp = CLDBProto.TierGatewayListResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case StorageLabelRegistrationProc:
            case StorageLabelAssignProc:
            case StorageLabelModifyProc:
                processStorageLabelMgmtRpc(prog, call, request);
                break;
            case FileFilterCreateProc:
            case FileFilterUpdateProc:
            case FileFilterListProc:
            case FileFilterLookupProc:
            case FileFilterRemoveProc:
                processFilterOpRpc(prog, call, request);
                break;
            case GetBucketCreateLocationProc:
				try {
					// This handler receives the raw request bytes and does its own parsing. A
					// malformed request therefore fails inside getBucketCreateLocation and is
					// answered by the catch below.
					CLDBProto.GetBucketCreateLocationResponse resp = getBucketCreateLocation(call, request);
					auditOperation(call, resp.getStatus());
					Rpc.sendReply(call, resp);
				} catch (Throwable t) {
					int err = dumpException(call, t);
					CLDBProto.GetBucketCreateLocationResponse resp =
							CLDBProto.GetBucketCreateLocationResponse.newBuilder().setStatus(err).build();
					Rpc.sendReply(call, resp);
				}
				break;
	        case S3ServerValidateStorageClassProc:
	        	// This helper gets the raw bytes and has no local try here. It must parse the
	        	// request, reply and handle its own failures.
	        	processS3ServerValidateStorageClassProc(call, request);
	        	break;
            case S3PrepareVolumeForDeleteProc:
                processS3PrepareVolumeForDeleteProc(call, request);
                break;
            case S3AuditAccountProc:
                 try {
                    CLDBProto.S3AuditAccountRequest aReq = CLDBProto.S3AuditAccountRequest.parseFrom(request);
                    CLDBProto.S3AuditAccountResponse aResp = auditPropsHeartBeat(call, aReq);
                    auditOperation(call, aResp.getStatus());
                    Rpc.sendReply(call, aResp);
                } catch (Throwable t) {
                    int err = dumpException(call, t);
                    CLDBProto.S3AuditAccountResponse resp = CLDBProto.S3AuditAccountResponse.newBuilder().setStatus(err).build();
                    Rpc.sendReply(call, resp);
                }
                break;
            case GetApiServerInfoProc:
                processApiServerInfoProc(prog, call, request);
                break;
            case ClusterServicesProc:
                processClusterServicesProc(prog, call, request);
                break;
            case UsageEmailProc:
                processUsageEmailProc(prog, call, request);
                break;
            case BillingConfigProc:
                processBillingConfigProc(prog, call, request);
                break;
            case BillingServicesProc:
                processBillingServicesProc(prog, call, request);
                break;
            case BillingUploadStateProc:
                processBillingUploadStateProc(prog, call, request);
                break;
            case KeysConfigProc:
                break;
            case KeysConfigUpdateProc:
                processKeysConfigUpdateProc(prog, call, request);
                break;
            case KeysStatusProc:
                processKeysStatusProc(prog, call, request);
                break;
            case KeysCredsProc:
                processKeysCredsProc(prog, call, request);
                break;
            case KeysUrlModifyProc:
                updateKeysUrls(prog, call, request);
                break;
            case ClusterGroupAddProc:
            case ClusterGroupUpdateProc:
            case ClusterGroupRemoveProc:
            case S3GNSProc:
            case ClusterGroupListProc:
            case ClusterGroupSyncProc:
            case ClusterGroupCommandProc:
            case ClusterGroupRestoreTableProc:
            case ClusterGroupResetTableProc:
            case AddExternalServerProc:
            case GetNfsExportsProc:
                // This helper serves several procedures that are also on the cross-cluster allow
                // list, so it runs for both local and remote callers.
                processClusterGroupProc(prog, call, request);
                break;
            case SsoSetConfigProc:
            case SsoGetConfigProc:
            case SsoResetConfigProc:
                processSsoConf(prog, call, request);
                break;
            case InstallerStateAddProc:
            case InstallerStateUpdateProc:
            case InstallerStateRemoveProc:
            case InstallerStateGetProc:
            case InfraStateAddProc:
            case InfraStateUpdateProc:
            case InfraStateRemoveProc:
            case InfraStateGetProc:
            case InstallerTableUpdateProc:
            case InstallerTableGetProc:
            case InstallerTableRemoveProc:
                // All installer and infra state procedures go to one handler. Every one of them is
                // also allowed on cross-cluster calls.
                processInstallerCommands(prog, call, request);
                break;
            case UsageBillingProc:
            case UsageExportUrlModifyProc:
            case ClusterUsageExportModeProc:
            case RegisterKeyProc:
            case UsageStatusProc:
            case UsageConfigUpdateProc:
                handleBillingProcs(prog, call, request);
                break;
            case HbMossKeyStatusChangeProc:
                processS3KeyStateChange(prog, call, request);
                break;
            case OtelEndPointAddProc:
            case OtelEndPointUpdateProc:
            case OtelEndPointListProc:
            case OtelEndPointInfoProc:
            case OtelEndPointRemoveProc:
                handleOtelEndPointProcs(prog, call, request);
                break;
            case GetMinMaxProc:
                try {
                        CLDBProto.GetMinMaxRequest req = CLDBProto.GetMinMaxRequest.parseFrom(request);
                        // The shared MinMaxEvaluater instance is handed this call's audit record,
                        // so it can fill in audit details itself. The status is then audited here
                        // as well.
                        CLDBProto.GetMinMaxResponse resp = MinMaxEvaluater.getInstance().processGetMinMax(call, req, getAuditRecord());
                        auditOperation(call, resp.getStatus());
                        Rpc.sendReply(call, resp);
                } catch (Throwable t) {
                        int err = dumpException(call, t);
                        CLDBProto.GetMinMaxResponse resp = CLDBProto.GetMinMaxResponse.newBuilder().setStatus(err).build();
                        Rpc.sendReply(call, resp);
                }
                break;
            case S3ServerConfigSetProc:
            case S3ServerConfigAddProc:
            case S3ServerConfigRemoveProc:
            case S3ServerConfigShowProc:
                processS3ServerConfigOpProc(prog, call, request);
                break;
            case VolumeMetricsFetchProc:
                processVolumeMetricsFetchProc(prog, call, request);
                break;
            // Procedures that no case handles are logged as unsupported and rejected instead of
            // answered.
            default:
                if(LOG.isWarnEnabled()){
                        LOG.warn(displayRPCInfo(call) + " Procedure ID not supported");
                }
                Rpc.rejectCall(call);
            }
        } catch (Throwable ex) {
			String msg = "Exception hit while processing " + displayRPCInfo(call) + " " + ex;
			if(LOG.isFatalEnabled()){
				LOG.fatal(msg);
				// The stack trace goes to standard output, and only when fatal logging is enabled.
				// With fatal logging off, the CLDB shuts down without printing it.
				ex.printStackTrace(System.out);
			}
			// Shutdown gets the same message that was logged, so the shutdown reason names the
			// failing procedure and the exception.
			getCLDB().shutdown(msg, null);
		}
    }

    private void processSsoConf(CLDBProto.CLDBProg prog,
                                RpcCallContext c, byte[] request) throws Exception {
        switch(prog) {
            case SsoSetConfigProc: {
                try {
                    CLDBProto.SsoSetConfigRequest req =
                            CLDBProto.SsoSetConfigRequest.parseFrom(request);
                    CLDBProto.ClusterGroupConf selfCgConf = CLDBRpcCommonUtils.getInstance()
                            .getClusterGroupConf(conf.getClusterName());
                    if (selfCgConf == null) {
                        Rpc.sendReply(c, CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(11)
                                .setErrMsg("Cluster Group not yet initialized, Try again").build());
                        return;
                    }
                    // SSO configuration may only be changed on the primary cluster of the group
                    if (!selfCgConf.getIsClusterGroupPrimary()) {
                        Rpc.sendReply(c, CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(1)
                                .setErrMsg("Allowed only on the primary cluster of the cluster group").build());
                        return;
                    }
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterChangeSsoConf, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.SsoSetConfigResponse resp =
                                ssoConf.addSsoConfEntry(req.hasSsoParams() ? req.getSsoParams() : null);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(1)
                                .setErrMsg("User doesn't have enough priviliges to run this command").build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SsoSetConfigResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case SsoGetConfigProc: {
                try {
                    CLDBProto.SsoGetConfigRequest req =
                            CLDBProto.SsoGetConfigRequest.parseFrom(request);
                    CLDBProto.SsoGetConfigResponse resp =
                            ssoConf.getSsoConfEntry(req.hasCreds() ? req.getCreds() : null);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SsoGetConfigResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case SsoResetConfigProc: {
                try {
                    CLDBProto.SsoResetConfigRequest req =
                            CLDBProto.SsoResetConfigRequest.parseFrom(request);
                    CLDBProto.ClusterGroupConf selfCgConf = CLDBRpcCommonUtils.getInstance()
                            .getClusterGroupConf(conf.getClusterName());
                    if (selfCgConf == null) {
                        Rpc.sendReply(c, CLDBProto.SsoResetConfigResponse.newBuilder().setStatus(11)
                                .setErrMsg("Cluster Group not yet initialized, Try again").build());
                        return;
                    }
                    if (!selfCgConf.getIsClusterGroupPrimary()) {
                        Rpc.sendReply(c, CLDBProto.SsoResetConfigResponse.newBuilder().setStatus(1)
                                .setErrMsg("Allowed only on the primary cluster of the cluster group").build());
                        return;
                    }
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterChangeSsoConf, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.SsoResetConfigResponse resp = ssoConf.resetSsoConfEntry();
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.SsoResetConfigResponse.newBuilder().setStatus(1)
                                .setErrMsg("User doesn't have enough priviliges to run this command").build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SsoGetConfigResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            default:
                break;
        }
    }
    private void processInstallerCommands(CLDBProto.CLDBProg prog,
                                          RpcCallContext c, byte[] request) throws Exception {
        switch(prog) {
            case InstallerStateAddProc: {
                try {
                    CLDBProto.InstallerStateAddRequest req =
                            CLDBProto.InstallerStateAddRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerStateAdd);
                    auditRecord.setResource(req.getRecord().getClusterName());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerStateAdd, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InstallerStateAddResponse resp = installer.addInstallerState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerStateUpdateProc: {
                try {
                    CLDBProto.InstallerStateUpdateRequest req =
                            CLDBProto.InstallerStateUpdateRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerStateUpdate);
                    auditRecord.setResource(req.getRecord().getClusterName());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerStateUpdate, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InstallerStateUpdateResponse resp = installer.updateInstallerState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateUpdateResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateUpdateResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerStateRemoveProc: {
                try {
                    CLDBProto.InstallerStateRemoveRequest req =
                            CLDBProto.InstallerStateRemoveRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerStateRemove);
                    auditRecord.setResource(req.getClustername());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerStateRemove, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InstallerStateRemoveResponse resp = installer.removeInstallerState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateRemoveResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateRemoveResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerStateGetProc: {
                try {
                    CLDBProto.InstallerStateGetRequest req =
                            CLDBProto.InstallerStateGetRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerStateGet);
                    auditRecord.setResource(req.getClustername());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerStateGet, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InstallerStateGetResponse resp = installer.getInstallerState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateGetResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateGetResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InfraStateAddProc: {
                try {
                    CLDBProto.InfraStateAddRequest req =
                            CLDBProto.InfraStateAddRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.infraStateAdd);
                    auditRecord.setResource(req.getRecord().getClusterName());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInfraStateAdd, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InfraStateAddResponse resp = installer.addInfraState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InfraStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InfraStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InfraStateUpdateProc: {
                try {
                    CLDBProto.InfraStateUpdateRequest req =
                            CLDBProto.InfraStateUpdateRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.infraStateUpdate);
                    auditRecord.setResource(req.getRecord().getClusterName());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInfraStateUpdate, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InfraStateUpdateResponse resp = installer.updateInfraState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InfraStateUpdateResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InfraStateUpdateResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InfraStateRemoveProc: {
                try {
                    CLDBProto.InfraStateRemoveRequest req =
                            CLDBProto.InfraStateRemoveRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.infraStateRemove);
                    auditRecord.setResource(req.getClustername());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInfraStateRemove, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InfraStateRemoveResponse resp = installer.removeInfraState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InfraStateRemoveResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InfraStateRemoveResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InfraStateGetProc: {
                try {
                    CLDBProto.InfraStateGetRequest req =
                            CLDBProto.InfraStateGetRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.infraStateGet);
                    auditRecord.setResource(req.getClustername());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInfraStateGet, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InfraStateGetResponse resp = installer.getInfraState(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InfraStateGetResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InfraStateGetResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerTableUpdateProc:
                try {
                    CLDBProto.InstallerTableUpdateRequest req =
                            CLDBProto.InstallerTableUpdateRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerTableUpdate);
                    auditRecord.setResource
                            (req.getRecord().getClusterName() + "-" + req.getColumn().toString());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerTableUpdate, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InstallerTableUpdateResponse resp = installer.updateInstallerTableRecord(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            case InstallerTableGetProc: {
                try {
                    CLDBProto.InstallerTableGetRequest req =
                            CLDBProto.InstallerTableGetRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerTableGet);
                    auditRecord.setResource
                            (req.getClustername() + "-" + req.getColumn().toString());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerTableGet, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InstallerTableGetResponse resp = installer.getInstallerTableRecord(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case InstallerTableRemoveProc: {
                try {
                    CLDBProto.InstallerTableRemoveRequest req =
                            CLDBProto.InstallerTableRemoveRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setOp(AuditRecord.Op.installerTableRemove);
                    auditRecord.setResource
                            (req.getClustername() + "-" + req.getColumn().toString());
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterInstallerTableRemove, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        CLDBProto.InstallerTableRemoveResponse resp = installer.removeInstallerTableRecord(req);
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(1)
                                .build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.InstallerStateAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
        }
    }
    private void processClusterUsageExportMode(CLDBProto.CLDBProg prog,
                                               RpcCallContext c, byte[] request) throws Exception {

        try {
            LOG.debug("cldb received mode change from UR");
            CLDBProto.ClusterUsageExportModeRequest req =
                CLDBProto.ClusterUsageExportModeRequest.parseFrom(request);
            CLDBProto.ClusterUsageExportModeResponse resp =  keyService.setConfigClusterMode(req.getMode());
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            LOG.error("update cluster usage mode failed. " + e);
            Rpc.rejectCall(c);
        }
    }
    private void handleBillingProcs(CLDBProto.CLDBProg prog,
                                    RpcCallContext c, byte[] request) throws Exception {
        int status = 38;
        String msg = "please update maprcli to the compatible version.";
        switch(prog) {
            case UsageBillingProc: {
                CLDBProto.UsageBillingResponse resp = CLDBProto.UsageBillingResponse.newBuilder()
                        .setStatus(status)
                        .setErrMsg(msg).build();
                Rpc.sendReply(c, resp);
                break;
            }
            case UsageExportUrlModifyProc:
                CLDBProto.UsageExportUrlModifyResponse resp = CLDBProto.UsageExportUrlModifyResponse.newBuilder().setStatus(
                        status).setErrMsg(
                        msg).build();
                Rpc.sendReply(c, resp);
                break;
            case ClusterUsageExportModeProc:
                processClusterUsageExportMode(prog, c, request);
                break;
            case RegisterKeyProc:
                CLDBProto.RegisterKeyResponse resp_RegisterKey = CLDBProto.RegisterKeyResponse.newBuilder()
                        .setStatus(status).setError(msg).build();
                Rpc.sendReply(c, resp_RegisterKey);
                break;
            case UsageStatusProc:
                CLDBProto.UsageStatusResponse usageResp = CLDBProto.UsageStatusResponse.newBuilder()
                        .setStatus(status).build();
                Rpc.sendReply(c, usageResp);
                break;
            case UsageConfigUpdateProc:
                CLDBProto.UsageEmailConfigResponse respEmailConfig = CLDBProto.UsageEmailConfigResponse.newBuilder()
                        .setStatus(status)
                        .build();
                Rpc.sendReply(c, respEmailConfig);
                break;
        }
    }
    private void processS3KeyStateChange(CLDBProto.CLDBProg prog, RpcCallContext c,
                byte[] request) throws Exception {
        CLDBProto.HbMossKeyStatusChangeResp.Builder resp = CLDBProto.HbMossKeyStatusChangeResp.newBuilder();
        try {
            CLDBProto.HbMossKeyStatusChangeReq req = CLDBProto.HbMossKeyStatusChangeReq.parseFrom(request);
            List<String> keyList = req.getKeyList();
            LOG.info("s3 key status changed, keys:" + keyList + " notifing moss servers");
            s3ServerHandler.processS3KeyStateChange(keyList);
            Rpc.sendReply(c, resp.setStatus(0).build());
        } catch (Throwable e) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, CLDBProto.HbMossKeyStatusChangeResp.newBuilder().setStatus(err).build());
        }
    }
    private void handleOtelEndPointProcs(CLDBProto.CLDBProg prog,
                                RpcCallContext c, byte[] request) throws Exception {
        int status = 38;
        String msg = "version mismatch between cldb and maprcli";
        CLDBProto.OtelEndPointAddResponse resp;
        CLDBProto.OtelEndPointUpdateResponse rspUpdate;
        CLDBProto.OtelEndPointInfoResponse rspInfo;
        CLDBProto.OtelEndPointListResponse rspList;
        CLDBProto.OtelEndPointRemoveResponse rspRemove;

        switch(prog) {
            case  OtelEndPointAddProc :
                CLDBProto.OtelEndPointAddRequest req_add = CLDBProto.OtelEndPointAddRequest.parseFrom(request);
                resp = otelEPMgr.addEndPoint(c, req_add);
                Rpc.sendReply(c, resp);
                break;
            case OtelEndPointUpdateProc:
                CLDBProto.OtelEndPointUpdateRequest req_update = CLDBProto.OtelEndPointUpdateRequest.parseFrom(request);
                rspUpdate = otelEPMgr.updateEndPoint(c, req_update);
                Rpc.sendReply(c, rspUpdate);
                break;
            case  OtelEndPointListProc:
                CLDBProto.OtelEndPointListRequest req_list = CLDBProto.OtelEndPointListRequest.parseFrom(request);
                rspList = otelEPMgr.listEndPoints(c, req_list);
                Rpc.sendReply(c, rspList);
                break;
            case  OtelEndPointInfoProc:
                CLDBProto.OtelEndPointInfoRequest req_info = CLDBProto.OtelEndPointInfoRequest.parseFrom(request);
                rspInfo = otelEPMgr.infoEndPoint(c, req_info);
                Rpc.sendReply(c, rspInfo);
                break;
            case  OtelEndPointRemoveProc:
                CLDBProto.OtelEndPointRemoveRequest req_remove = CLDBProto.OtelEndPointRemoveRequest.parseFrom(request);
                rspRemove = otelEPMgr.removeEndPoint(c, req_remove);
                Rpc.sendReply(c, rspRemove);
                break;
        }
    }

  private void processClusterServicesProc(CLDBProto.CLDBProg prog, RpcCallContext c, byte [] request) throws Exception {
    try {
      CLDBProto.ClusterServicesRequest req = CLDBProto.ClusterServicesRequest.parseFrom(request);

      CLDBProto.ClusterServicesResponse resp = null;
      // without an enable/disable flag the request only asks for the current status
      if (!req.hasEnableServices()) {
        resp = clusterServicesStatus();
      }
      else {
        if (req.getEnableServices()) {
          String enableToken = null;
          if (!req.hasToken()) {
            throw new Exception("Invalid Parameter, enable token not found.");
          }
          enableToken = req.getToken();

          boolean bypassTokenCheck = false;
          if ((conf.getParamBypassActivationKeyCheck() > 0) &&
              (enableToken.length() >= 20)) {
            // If bypass check is set and length of key is not lesser than sign key length
            // then we mark bypass flag
            bypassTokenCheck = true;
          }

          if (bypassTokenCheck) {
            LOG.info("KS: bypassing act key validity check");
          } else {
            LOG.info("KS: NOT bypassing act key validity check");
          }

          resp = clusterEnableServices(enableToken, bypassTokenCheck);
        } else if (!req.getEnableServices()) {
          resp = clusterDisableServices(req);
        }
      }
      auditOperation(c, resp.getStatus());
      Rpc.sendReply(c, resp);
    } catch (Throwable e) {
      int err = dumpException(c, e);
      Rpc.sendReply(c, CLDBProto.ClusterServicesResponse.newBuilder().setStatus(err).build());
    }
  }
  private void processUsageEmailProc(CLDBProto.CLDBProg prog, RpcCallContext c, byte [] request) throws Exception {
    try {
      CLDBProto.UsageEmailRequest req = CLDBProto.UsageEmailRequest.parseFrom(request);

      AuditRecord auditRecord = getAuditRecord();
      auditRecord.setOp(AuditRecord.Op.billingEmailAccess);
      auditRecord.setCreds(req.getCreds());

      CLDBProto.UsageEmailResponse resp = null;
      if (req.getLoad()) {
        resp = usageEmailManager.getUsageEmailInfo(req);
      }
      else {
        resp = usageEmailManager.setConfig(req);
      }
      auditOperation(c, resp.getStatus());
      Rpc.sendReply(c, resp);
    } catch (Throwable e) {
      int err = dumpException(c, e);
      Rpc.sendReply(c,
          CLDBProto.UsageEmailResponse.newBuilder().setStatus(err).build());
    }
  }
  private int enableServicesUsingZkKey() {
    String zkJsonString = null;
    CLDBProto.KSStateResponse resp = ksStateMgr.getKSState();
    if (resp.getStatus() == 0) {
      CLDBProto.KSStateInfo ksInfo = resp.getStateInfo();
      if (ksInfo.hasActivationKey()) {
        zkJsonString = ksInfo.getActivationKey();
      }
    } else {
      LOG.error("KS: unable to fetch killswitch state from zookeeper, err: " + resp.getStatus());
    }

    if (zkJsonString != null) {
      LOG.info("KS: got activation key from zookeeper, len: " + zkJsonString.length());
      boolean bypassTokenCheck = false;
      if ((conf.getParamBypassActivationKeyCheck() > 0) &&
          (zkJsonString.length() >= 20)) {
        // If bypass check is set and length of key is not lesser than sign key length
        // then we mark bypass flag
        bypassTokenCheck = true;
      }
      if (bypassTokenCheck) {
        LOG.info("KS: bypassing zookeeper act key validity check");
      } else {
        LOG.info("KS: NOT bypassing zookeeper act key validity check");
      }
      CLDBProto.ClusterServicesResponse serviceResponse = clusterEnableServices(zkJsonString, bypassTokenCheck);
      if (serviceResponse.getStatus() == 0) {
        // KS disabled, all services started
        return 0;
      }
      LOG.info("KS: unable to enable services uzing zookeeper act key, err: " + serviceResponse.getStatus());
    } else {
      LOG.info("KS: zookeeper does not have activation key");
    }

    return 14;
  }
  private int handleServicesForKsDisable(CLDBProto.KSStateInfo.Builder ksInfo) {
    LOG.info("KS: restarting apiserver");
    ksStateMgr.restartService("apiserver");
    LOG.info("KS: apiserver restarted");

    LOG.info("KS: starting kvstore and cldb");
    ksStateMgr.startService("kvstore");
    ksStateMgr.startService("cldb");

    LOG.info("KS: starting fileserver");
    ksStateMgr.startService("fileserver");

    LOG.info("KS: starting mastgw and s3server");
    ksStateMgr.startService("mastgateway");
    ksStateMgr.startService("s3server");
    LOG.info("KS: mastgw and s3server started");

    ksStateMgr.resetKSState();

    ksInfo.setDisableInProgress(false);
    CLDBProto.KSStateResponse zkResp = ksStateMgr.setKSState(ksInfo.build());
    int success = zkResp.getStatus();
    if (success != 0) {
      LOG.error("KS: Unable to clear disableInProgress in zookeeper for killswitch, error: "
          + success);
      return success;
    }

    LOG.info("KS: successfully brought up services due to disable of killswitch");
    return success;
  }
  private int onKillSwitchDisabled() {
    LOG.info("KS: kill switch disabled, setting state in zookeeper");
    CLDBProto.KSStateInfo.Builder ksInfo = CLDBProto.KSStateInfo.newBuilder();
    ksInfo.setEnabled(false);
    ksInfo.setDisableInProgress(true);
    ksInfo.setEnableInProgress(false);
    ksInfo.clearSsoParams();

    CLDBProto.KSStateResponse zkResp = ksStateMgr.setKSState(ksInfo.build());
    int success = zkResp.getStatus();
    if (success != 0) {
      LOG.error("KS: Unable to setup state for killswitch disable in zookeeper, error: "
          + success);
      return success;
    }

    LOG.info("KS: successfully setup KS state in zookeeper for killswitch disable");

    success = handleServicesForKsDisable(ksInfo);
    return success;
  }
  private String getMasterNodename() {
    String currMaster = null;
    String myname = conf.getHostName().trim();
    if (zkClient != null) {
      String zkStr = zkClient.fetchCurrentMaster().trim();
      int i = zkStr.indexOf("HostName:");
      if (i < 0) {
        return null;
      }
      i += ("HostName:").length();
      currMaster = zkStr.substring(i).trim();
      LOG.info("KS: Got zk hostname of cldb master: " + currMaster);

      if (!currMaster.equals(myname)) {
        LOG.error("KS: inconsistent master node names, zk master: " +
            currMaster + ", my node name: " + myname);
        currMaster = null;
      }
    }

    if ((currMaster != null) && currMaster.isEmpty()) {
      currMaster = null;
    }
    return currMaster;
  }
  private int handleServicesForKsEnable(CLDBProto.KSStateInfo.Builder ksInfo) {
    String cldbMaster = getMasterNodename();
    LOG.info("KS: restarting apiserver");
    ksStateMgr.restartService("apiserver");
    LOG.info("KS: apiserver restarted");

    ksStateMgr.stopService("mastgateway");
    ksStateMgr.stopService("s3server");
    ksStateMgr.stopService("fileserver");

    if (cldbMaster != null) {
      ksStateMgr.noteService("cldb");
      ksStateMgr.stopService("kvstore", cldbMaster);
    } else {
      LOG.info("KS: unable to figure out cldb master, not shutting down cldb services");
    }

    ksInfo.setEnableInProgress(false);
    CLDBProto.KSStateResponse zkResp = ksStateMgr.setKSState(ksInfo.build());
    int success = zkResp.getStatus();
    if (success != 0) {
      LOG.error("KS: Unable to reset state for killswitch enable in zookeeper, error: "
          + success);
      return success;
    }

    LOG.info("KS: successfully shutdown services due to killswitch getting enabled");
    return 0;
  }
  private int onKillSwitchEnabled() {
    LOG.info("KS: kill switch enabled, setting state in zookeeper");
    
    CLDBProto.KSStateInfo.Builder ksInfo = CLDBProto.KSStateInfo.newBuilder();
    ksInfo.setEnabled(true);
    ksInfo.setDisableInProgress(false);
    ksInfo.setEnableInProgress(true);

    String usageString = getUsageMetericsFile();
    ksInfo.setUsageFile(usageString);
    
    CLDBProto.SsoGetConfigResponse resp = ssoConf.getSsoConfEntry(buildCLDBCredentials());
    if (resp.getStatus() != 0) {
      LOG.error("KS: unable to handle kill switch since sso params are not setup");
    }

    if (resp.hasSsoParams()) {
      ksInfo.setSsoParams(resp.getSsoParams());
    } else {
      LOG.info("KS: sso params not available for setting up on zookeeper");
    }

    ksInfo.setClusterId(licenseManager.getClusterID());

    CLDBProto.KSStateResponse zkResp = ksStateMgr.setKSState(ksInfo.build());
    int success = zkResp.getStatus();
    if (success != 0) {
      LOG.error("KS: Unable to setup state for killswitch enable in zookeeper, error: "
          + success);
      return success;
    }

    LOG.info("KS: successfully setup KS state in zookeeper for killswitch enable");

    success = handleServicesForKsEnable(ksInfo);
    return success;
  }
  // which was initiated earlier by some node.
  private int handleKillSwitchOnStartup() {
    CLDBProto.KSStateResponse resp = ksStateMgr.getKSState();
    if (resp.getStatus() != 0) {
      LOG.error("KS: unable to fetch killswitch state from zookeeper, err: " + resp.getStatus());
      return resp.getStatus();
    }
    CLDBProto.KSStateInfo ksInfo = resp.getStateInfo();
    int success = 0;
    // start the services in proper manner as per enable/disable state
    CLDBProto.KSStateInfo.Builder ksInfoBuilder = CLDBProto.KSStateInfo.newBuilder();
    ksInfoBuilder.mergeFrom(ksInfo);
    if (ksInfo.getDisableInProgress()) {
      success = handleServicesForKsDisable(ksInfoBuilder);
    } else if (ksInfo.getEnableInProgress()) {
      success = handleServicesForKsEnable(ksInfoBuilder);
    }
    return success;    
  }
  private CLDBProto.ClusterServicesResponse clusterDisableServices(CLDBProto.ClusterServicesRequest req) {
    return clusterDisableServices(req, false);
  }
  public CLDBProto.ClusterServicesResponse clusterDisableServices() {
    CLDBProto.ClusterServicesRequest req = CLDBProto.ClusterServicesRequest.newBuilder().build();
    return clusterDisableServices(req, true);
  }
  private CLDBProto.BillingServicesResponse clusterDisableServices(CLDBProto.BillingServicesRequest req) {
    CLDBProto.BillingServicesResponse.Builder resp = CLDBProto.BillingServicesResponse.newBuilder();
    CLDBProto.ClusterServicesResponse servicesResp = clusterDisableServices();
    if (servicesResp.getStatus() != 0) {
      LOG.error("failed to disable cluster services, err:" + servicesResp.getStatus());
      String msg = "failed to disable cluster services";
      return resp.setErrMsg(msg).setStatus(servicesResp.getStatus()).build();
    }

    return resp.setErrMsg("cluster services disabled successfully.").setStatus(0).build();
  }
  /** This method triggers the request to disable the cluster services.
   *  The disabled state is written to the CLDB table; the request returns
   *  a failure status when that update fails.
   *  Unless the services get enabled again within the grace period,
   *  the kill switch is enabled afterwards.
   */
  public CLDBProto.ClusterServicesResponse clusterDisableServices(
      CLDBProto.ClusterServicesRequest req, boolean skipPerms) {

    if (!skipPerms && !permsManager.canPerformClusterAction(
      CLDBProto.UserActions.ClusterServicesDisablePolicy, req.getCreds())) {
      return CLDBProto.ClusterServicesResponse.newBuilder().setStatus(1).build();
    }

    CLDBProto.ClusterServicesResponse.Builder resp = CLDBProto.ClusterServicesResponse.newBuilder();
    CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();
    CLDBProto.ClusterProperties.Builder clusterProperties = CLDBProto.ClusterProperties.newBuilder();

    // checking the services disabled state
    CLDBProto.ClusterServicesResponse csr = clusterServicesStatus();
    boolean clusterServicesEnabled = csr.getClusterServicesInfo().getServicesEnabled();
    if (!clusterServicesEnabled) {
      LOG.debug("clusterDisableServices: cluster services already disabled.");
      String msg = "cluster services already disabled.";
      return resp.setErrMsg(msg).setStatus(0).build();
    }

    csi.setServicesEnabled(false);
    clusterProperties.setClusterServicesInfo(csi.build());

    // updating the cluster services disable to table
    int status = tableStore.insertClusterProperties(clusterProperties.build(), clusterServices);
    if (status != 0) {
      LOG.error("clusterDisableServices: failed to disable the cluster services.");
      String msg = "Failed to disable the cluster services.";
      return resp.setErrMsg(msg).setStatus(5).build();
    }

    LOG.info("Disabling the cluster services");

    raiseKillSwitchAlarm();

    final long threadStartTime = System.currentTimeMillis();
    new Thread() {
      @Override
      public void run() {

        // an activation key placed in this file in the conf folder re-enables the services
        String disableTokenFilePath = "/opt/mapr/conf/";
        String disableTokenFileName = conf.getClusterDisableTokenFile();
        String disableTokenFile = disableTokenFilePath + disableTokenFileName;

        // run for 5 minutes, checking once a minute
        long timeToRun = 5 * 60 * 1000;
        long timeToSleep = 1 * 60 * 1000;

        boolean servicesEnabled = false;
        long now = System.currentTimeMillis();
        long timer = timeToRun;
        while (now - threadStartTime <= timeToRun) {

          LOG.info("Disabling the cluster services in " + (timer / (60 * 1000)) + " mins.");

          // either by dropping the volume or restarting or MFS
          if (clusterServicesEnabled()) {
            LOG.info("ClusterDisableServices: cluster services enabled due to license removal.");
            servicesEnabled = true;
            break;
          }

          long expiryTimeMillis = billingServer.getUsageReporter().getEndDateForAirGappedSignKey()  * 1000L;
          if (expiryTimeMillis > System.currentTimeMillis() ) {
            LOG.info("clusterDisableServices: expiry date is more than current date.");
            // build the cluster services info
            CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();
            CLDBProto.ClusterProperties.Builder clusterPropertiesBuilder = CLDBProto.ClusterProperties.newBuilder();
            // time has not expired, user can enable cluster services
            csi.setServicesEnabled(true);
            clusterPropertiesBuilder.setClusterServicesInfo(csi.build());
            int status = tableStore.insertClusterProperties(clusterPropertiesBuilder.build(), clusterServices);
            if (status == 0) {
              LOG.info("ClusterDisableServices: cluster services enabled due to new activation key.");
              // time has not expired, user has given valid activation key
              servicesEnabled = true;
              break;
            }
          }

          try {
            // try to fetch the activation key from zookeeper
            if (enableServicesUsingZkKey() == 0) {
              servicesEnabled = true;
              LOG.info("KS: cluster services enabled due to new activation key on zookeeper.");
              break;
            }

            // check if activation key is available
            String jsonString = "";
            jsonString = new String(Files.readAllBytes(Paths.get(disableTokenFile)));

            // enable the cluster services as per subscription
            CLDBProto.ClusterServicesResponse serviceResponse = clusterEnableServices(jsonString, false);
            if (serviceResponse.getStatus() == 0) {
              servicesEnabled = true;
              LOG.info("ClusterDisableServices: cluster services enabled due to new activation key in conf folder.");
              break;
            }
          } catch (Exception e) {
            LOG.info("ClusterDisableServices: checking the file " + disableTokenFile + " " + e.getMessage());
          }

          try {
            Thread.sleep(timeToSleep);
          } catch (Exception e1) {
            LOG.debug("ClusterDisableServices: " + e1.getMessage());
          }
          timer = timer - timeToSleep;
          now = System.currentTimeMillis();
        }

        if (!servicesEnabled) {
          LOG.info("ClusterDisableServices: disabling the cluster services.");
          onKillSwitchEnabled();
        } else {
          clearKillSwitchAlarm();
          LOG.info("ClusterDisableServices: CLDB not shutdown");
        }
      }
    }.start();
    return resp.setStatus(0).build();
  }
  private CLDBProto.BillingServicesResponse clusterEnableServices() {

    CLDBProto.BillingServicesResponse.Builder resp = CLDBProto.BillingServicesResponse.newBuilder();
    CLDBProto.ClusterServicesResponse servicesResp = clusterEnableServices(null, true);
    if (servicesResp.getStatus() != 0) {
      LOG.error("Unable to restore cluster services due to license removal, err:" + servicesResp.getStatus());
      String msg = "failed to restore cluster services";
      return resp.setErrMsg(msg).setStatus(servicesResp.getStatus()).build();
    }

    clearKillSwitchAlarm();
    return resp.setErrMsg("cluster services restored successfully.").setStatus(0).build();
  }
  /**
   * This will enable the cluster services after checking the validity
   * of the activation key, unless the check is bypassed.
   */
  public CLDBProto.ClusterServicesResponse clusterEnableServices(String enableToken, boolean bypassTokenCheck) {

    CLDBProto.ClusterServicesResponse.Builder resp = CLDBProto.ClusterServicesResponse.newBuilder();
    CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();
    CLDBProto.ClusterProperties.Builder clusterPropertiesBuilder = CLDBProto.ClusterProperties.newBuilder();
    // checking the services enabled state
    CLDBProto.ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterServices);

    // if cluster services info is enabled already, we return status is success
    if (clusterProperties != null && clusterProperties.getClusterServicesInfo() != null) {
      boolean clusterServicesEnabled = clusterProperties.getClusterServicesInfo().getServicesEnabled();
      if (clusterServicesEnabled) {
        LOG.info("clusterEnableServices: cluster services already enabled.");
        String msg = "cluster services already enabled.";
        onKillSwitchDisabled();
        return resp.setErrMsg(msg).setStatus(0).build();
      }

      // reject the request if the activation key is not valid
      if (!bypassTokenCheck) {
        CLDBProto.RegisterKeyResponse validationResp = isValidActivationKeyFile(enableToken);
        if (validationResp.getStatus() != 0) {
          LOG.error("clusterEnableServices: Incorrect activation key provided.");
          String msg = "Incorrect activation key to enable the services.";
          return resp.setErrMsg(msg).setStatus(22).build();
        }
      }

      csi.setServicesEnabled(true);
      clusterPropertiesBuilder.setClusterServicesInfo(csi.build());

      int status = tableStore.insertClusterProperties(clusterPropertiesBuilder.build(), clusterServices);
      if (status != 0) {
        LOG.error("clusterEnableServices: failed to enable the cluster services.");
        String msg = "Failed to enable the cluster services.";
        return resp.setErrMsg(msg).setStatus(5).build();
      }
      onKillSwitchDisabled();
      return resp.setStatus(0).setErrMsg("Cluster services enabled").build();
    }

    LOG.info("clusterEnableServices: services already enabled.");
    String msg = "Cluster Services already enabled.";
    resp.setErrMsg(msg).setStatus(0).build();

    return resp.build();
  }
  private CLDBProto.ClusterServicesResponse clusterServicesStatus() {

    CLDBProto.ClusterServicesResponse.Builder resp = CLDBProto.ClusterServicesResponse.newBuilder();
    CLDBProto.ClusterServicesInfo.Builder csi = CLDBProto.ClusterServicesInfo.newBuilder();

    CLDBProto.ClusterProperties clusterProperties = tableStore.getClusterProperty(clusterServices);

    // if cluster services is enabled already, we return status is success
    if (clusterProperties != null && clusterProperties.getClusterServicesInfo() != null) {
      boolean clusterServicesEnabled = clusterProperties.getClusterServicesInfo().getServicesEnabled();
      csi.setServicesEnabled(clusterServicesEnabled);
      return resp.setStatus(0).setClusterServicesInfo(csi.build()).build();
    }

    // Note: Initially cluster services table is empty, we assume all services are enabled.
    LOG.debug("clusterServicesStatus: services already enabled.");
    String msg = "Cluster Services already enabled.";
    csi.setServicesEnabled(true);
    resp.setErrMsg(msg).setClusterServicesInfo(csi.build()).setStatus(0).build();
    return resp.build();
  }
  private CLDBProto.RegisterKeyResponse isValidActivationKeyFile(String inputKey) {
    return billingServer.getUsageReporter().registerKey(inputKey, true, null);
  }
  private CLDBProto.S3AuditAccountResponse auditPropsHeartBeat(RpcCallContext rpcCtx, CLDBProto.S3AuditAccountRequest aReq) {
    CLDBProto.S3AuditAccountResponse.Builder aResp = CLDBProto.S3AuditAccountResponse.newBuilder();
    s3ServerHandler.sendS3AccountAuditProperties(aReq.getAccountName(), aReq.getIsDelReq());
    return aResp.setStatus(0).build();
  }
  private void processS3PrepareVolumeForDeleteProc(RpcCallContext rpcCtx, byte [] request) throws Exception {
    try {
      CLDBProto.S3PrepareVolumeForDeleteRequest req = CLDBProto.S3PrepareVolumeForDeleteRequest.parseFrom(request);
      CLDBProto.S3PrepareVolumeForDeleteResponse resp = addPrepareForDelete(rpcCtx, req);
      auditOperation(rpcCtx, resp.getStatus());
      Rpc.sendReply(rpcCtx, resp);
    } catch (Throwable e) {
      int err = dumpException(rpcCtx, e);
      Rpc.sendReply(rpcCtx, CLDBProto.S3PrepareVolumeForDeleteResponse.newBuilder().setStatus(err).build());
    }

  }

    private S3PrepareVolumeForDeleteResponse addPrepareForDelete(RpcCallContext rpcCtx, S3PrepareVolumeForDeleteRequest req) {
        S3PrepareVolumeForDeleteResponse.Builder resp = S3PrepareVolumeForDeleteResponse.newBuilder();

        int volId = req.getVolId();
        VolumeProperties vol = this.volumeMap.getVolumeProperties(volId);
        if (vol == null) {
            LOG.error("Volume {} is not present", volId);
            return resp.setStatus(2).build();
        }

        VolumeUpdateRequest.newBuilder();
        VolumeProperties volProps =
            VolumeProperties.newBuilder().setVolumeId(req.getVolId()).setPrepareForDelete(true).build();
        VolumeUpdateRequest updateReq = VolumeUpdateRequest.newBuilder().setVolProperties(volProps).setCreds(cldbCreds)
                .build();
        try {
            VolumeUpdateResponse updateResp = this.volumeManager.volumeUpdate(null, updateReq);
            return resp.setStatus(updateResp.getStatus()).build();
        } catch (Exception e) {
            LOG.error("Exception when updating volProps setPrepareForDelete " + e.toString());
            return resp.setStatus(22).build();
        }
    }
    private void processS3ServerValidateStorageClassProc(RpcCallContext rpcCtx, byte[] request) throws Exception {
        try {
            S3ServerValidateStorageClassRequest req = S3ServerValidateStorageClassRequest.parseFrom(request);
            S3ServerValidateStorageClassResponse resp = isValidStorageClass(req);
            auditOperation(rpcCtx, resp.getStatus());
            Rpc.sendReply(rpcCtx, resp);
        } catch ( Throwable e ) {
            int err = dumpException(rpcCtx, e);
            Rpc.sendReply(rpcCtx, S3ServerValidateStorageClassResponse.newBuilder().setStatus(err).build());
        }
    }
    private void processClusterGroupProc (CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {

        switch (prog.getNumber()) {
            case CLDBProg.ClusterGroupAddProc_VALUE:
                try {
                    ClusterGroupAddRequest req = ClusterGroupAddRequest.parseFrom(request);

                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setResource(req.getCcConf().getClusterName());

                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupAdd, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        ClusterGroupAddResponse resp = null;
                        if (req.hasSetClusterGroupPrimary() && req.getSetClusterGroupPrimary()) {
                            auditRecord.setOp(AuditRecord.Op.clusterGroupSetPrimary);
                            resp = this.clusterGroup.setClusterGroupPrimary(req);
                        }
                        else if (req.hasUpdateClusterGroupPrimary() && req.getUpdateClusterGroupPrimary()) {
                            auditRecord.setOp(AuditRecord.Op.clusterGroupUpdatePrimary);
                            resp = this.clusterGroup.updatePrimary(req);
                        }
                        else {
                            auditRecord.setOp(AuditRecord.Op.clusterGroupAdd);
                            resp = this.clusterGroup.addToClusterGroup(req);
                        }
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupAddResponse.newBuilder().setStatus(1).setErrMsg("Cluster update Failed: No privileges to update cluster").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupUpdateProc_VALUE:
                try {
                    ClusterGroupUpdateRequest req = ClusterGroupUpdateRequest.parseFrom(request);
                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupUpdate, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupUpdate);
                        auditRecord.setResource(req.getCcConf().getClusterName() + ":" + req.getCcConf().getUpgradeState());
                        auditRecord.setCreds(req.getCreds());
                        ClusterGroupUpdateResponse resp = this.clusterGroup.updateUpgradeState(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupUpdateResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to cluster group update").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupUpdateResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupRemoveProc_VALUE:
                try {
                    ClusterGroupRemoveRequest req = ClusterGroupRemoveRequest.parseFrom(request);
                    ClusterGroupConf ccConf = req.getCcConf();

                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.clusterGroupRemove);
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setResource(ccConf.getClusterName() + ":" + ccConf.getClusterId());

                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupRemove, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        ClusterGroupRemoveResponse resp = this.clusterGroup.removeCluster(ccConf);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupRemoveResponse.newBuilder().setStatus(1).setErrMsg("Cluster remove Failed: No privileges to remove cluster").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupRemoveResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.S3GNSProc_VALUE:
                try {
                    S3GNSRequest req = S3GNSRequest.parseFrom(request);
                    if (!req.hasS3GNSMode()) {
                        LOG.error("S3GNS https mode missing");
                        Rpc.sendReply(c, S3GNSResponse.newBuilder().setStatus(22).setErrMsg("S3GNS https mode missing").build());
                        return;
                    }
                    S3GNSHttpsMode s3gnsmode = req.getS3GNSMode();
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.s3GNSProc);
                    auditRecord.setCreds(req.getCreds());
                    auditRecord.setResource("s3gnsmode:" + s3gnsmode.name());

                    if (permsManager.canPerformClusterAction(UserActions.ClusterS3GNSProc, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        S3GNSResponse resp = this.clusterGroup.S3GNSExec(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, S3GNSResponse.newBuilder().setStatus(1).setErrMsg("S3GNS failed with EPERM").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, S3GNSResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupListProc_VALUE:
                try {
                    ClusterGroupListRequest req = ClusterGroupListRequest.parseFrom(request);

                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupList, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupList);
                        auditRecord.setCreds(req.getCreds());
                        ClusterGroupListResponse resp = this.clusterGroup.listCluster(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupRemoveResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to list cluster group").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupListResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupSyncProc_VALUE:
                try {
                    ClusterGroupSyncRequest req = ClusterGroupSyncRequest.parseFrom(request);
                    if (permsManager.canPerformClusterAction(UserActions.ClusterGroupSyncGet, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupSync);
                        auditRecord.setCreds(req.getCreds());
                        ClusterGroupSyncResponse resp = this.clusterGroup.handleClusterGroupSyncReq(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupSyncResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to cluster group sync").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupSyncResponse.newBuilder().setStatus(err).build());
                }
                break;

            case CLDBProg.ClusterGroupCommandProc_VALUE:
                try {
                    ClusterGroupCommandRequest req = ClusterGroupCommandRequest.parseFrom(request);

                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());
                    if (req.getWork() == ClusterGroupWork.DELETE_TABLE &&
                        !permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupDeleteTable, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        String table = req.getTable();
                        String cname = req.getSrcCluster();
                        LOG.error("processClusterGroupProc: User {} on cluster {} do not have permissions to delete cluster group table {}",
                                req.getCreds().toString().replaceAll("[\n]{1,}", " "), cname, table);

                        auditRecord.setOp(AuditRecord.Op.clusterGroupDeleteTables);
                        auditRecord.setResource(req.getTable());
                        auditRecord.setValues("srcCluster", null, req.getSrcCluster());
                        Rpc.sendReply(c, ClusterGroupCommandResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to delete cluster group table").build());
                        return;
                    }

                    ClusterGroupCommandResponse resp = this.clusterGroup.handleClusterGroupCommand(req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupCommandResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupRestoreTableProc_VALUE:
                try {
                    ClusterGroupRestoreTableRequest req = ClusterGroupRestoreTableRequest.parseFrom(request);

                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(req.getCreds());

                    if (!permsManager.canPerformClusterAction(UserActions.ClusterClusterRestoreTableProc, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        String table = req.getTable();
                        LOG.error("processClusterGroupProc: User {} do not have permissions to delete cluster group table {}",
                                req.getCreds().toString().replaceAll("[\n]{1,}", " "), table);
                        auditRecord.setOp(AuditRecord.Op.clusterGroupDeleteTables);
                        auditRecord.setResource(req.getTable());
                        Rpc.sendReply(c, ClusterGroupRestoreTableResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to delete table").build());
                        return;
                    }

                    ClusterGroupRestoreTableResponse resp = this.clusterGroup.handleCgTableRestore(req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupRestoreTableResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.ClusterGroupResetTableProc_VALUE:
                try {
                    ClusterGroupResetTableRequest req = ClusterGroupResetTableRequest.parseFrom(request);

                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupReset, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.resetClusterGroupTable);
                        auditRecord.setCreds(req.getCreds());
                        ClusterGroupResetTableResponse resp = this.clusterGroup.resetCgTable(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, ClusterGroupResetTableResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to cluster group reset table").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupResetTableResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.AddExternalServerProc_VALUE:
                try {
                    AddExternalServerRequest req = AddExternalServerRequest.parseFrom(request);
                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupAddExternalServer, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupAddExternalServer);
                        auditRecord.setCreds(req.getCreds());
                        AddExternalServerResponse resp = this.clusterGroup.addExternalServer(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, AddExternalServerResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to add external server").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, ClusterGroupListResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CLDBProg.GetNfsExportsProc_VALUE:
                try {
                    GetNfsExportsRequest req = GetNfsExportsRequest.parseFrom(request);
                    if (permsManager.canPerformClusterAction(UserActions.ClusterClusterGroupList, getUserCreds(c, req.hasCreds() ? req.getCreds() : null))) {
                        AuditRecord auditRecord = getAuditRecord();
                        auditRecord.setOp(AuditRecord.Op.clusterGroupNfsExports);
                        auditRecord.setCreds(req.getCreds());
                        GetNfsExportsResponse resp = this.clusterGroup.getExports(req);
                        auditOperation(c, resp.getStatus());
                        Rpc.sendReply(c, resp);
                    } else {
                        Rpc.sendReply(c, GetNfsExportsResponse.newBuilder().setStatus(1).setErrMsg("Don't have enough privileges to list cluster group").build());
                        return;
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, GetNfsExportsResponse.newBuilder().setStatus(err).build());
                }
                break;
            default:
                break;
        }
    }
    private void processVolumeMetricsFetchProc (CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            VolumeMetricsListRequest req = VolumeMetricsListRequest.parseFrom(request);
            VolumeMetricsCollector vmc = VolumeMetricsCollector.getInstance();
            AuditRecord auditRecord = getAuditRecord();
            auditRecord.setOp(AuditRecord.Op.volumeUsageMetricsFetch);
            auditRecord.setCreds(req.getCreds());
            VolumeMetricsListResponse resp = vmc.fetchUsgaeMetricDays(req);
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        } catch ( Throwable e ) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, VolumeMetricsListResponse.newBuilder().setStatus(err).build());
        }
    }
    private void processBillingUploadStateProc(CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            LOG.debug("rx'd billing upload state msg");
            BillingUploadStateRequest req = BillingUploadStateRequest.parseFrom(request);
            int status = 0;
            if (req.getNumFailures() != 0) {
                status = raiseBillingAlarm(req.getMsg(), req.getNumFailures());
            } else {
                status = clearBillingAlarm(req.getMsg());
            }
            BillingUploadStateResponse resp = BillingUploadStateResponse.newBuilder().setStatus(status).build();
            Rpc.sendReply(c, resp);
        } catch ( Throwable e ) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, BillingUploadStateResponse.newBuilder().setStatus(err).build());
        }
    }
    private void processBillingConfigProc(CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            BillingConfigRequest req = BillingConfigRequest.parseFrom(request);
            AuditRecord auditRecord = getAuditRecord();
            auditRecord.setOp(AuditRecord.Op.billingPropsAccess);
            auditRecord.setCreds(req.getCreds());
            BillingConfigResponse resp = null;
            if (req.getLoad()) {
                resp = billingHandler.getBillingConfig(req);
            } else {
                 resp = billingHandler.setBillingConfig(req);
            }
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        } catch ( Throwable e ) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, BillingConfigResponse.newBuilder().setStatus(err).build());
        }
    }
    private void updateKeysUrls(CLDBProg prog, RpcCallContext c, byte[] request)
            throws Exception {
        try {
            KeysUrlModifyRequest req =  KeysUrlModifyRequest.parseFrom(request);
            KeysUrlModifyResponse.Builder respB = KeysUrlModifyResponse.newBuilder();
            KeysUrlModifyResponse resp = null;
            CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
            if (!isCallerFC(creds)) {
                respB.setStatus(1);
                respB.setErrMsg("Does not have required permission to change urls");
            } else {
                KeysUrlInfo urlInfo = req.getKeysUrlInfo();
                if (urlInfo == null) {
                    throw new Exception("updateExportUrls null value for the Urls.");
                }
                keyService.onNewUrlsConfig(urlInfo, req.getCreds());

                respB.setStatus(0);
                respB.setErrMsg("Success");
            }
            resp = respB.build();
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            LOG.error("update export url failed. " + e);
            Rpc.rejectCall(c);
        }
    }
    private void processKeysStatusProc(CLDBProg prog, RpcCallContext c, byte[] request)
            throws Exception {
        try {
            KeysStatusRequest req = KeysStatusRequest.parseFrom(request);
            CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
            KeysStatusResponse resp = keyService.getKeysStatus(creds);
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            LOG.error("getting keys status failed " + e);
            Rpc.rejectCall(c);
        }
    }

    private void processKeysCredsProc(
        CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            CLDBProto.KeysCredsRequest req = CLDBProto.KeysCredsRequest.parseFrom(request);
            Security.CredentialsMsg creds = req.hasCreds() ? req.getCreds() : null;
            CLDBProto.KeysCredsResponse resp = null;
            // Only an FC caller may list key credentials. Any other caller, including one that
            // sent no creds, gets a reply with status 1 instead of a rejected call.
            if (!isCallerFC(creds)) {
                CLDBProto.KeysCredsResponse.Builder respB = CLDBProto.KeysCredsResponse.newBuilder();
                respB.setStatus(1);
                respB.setErrMsg("Does not have required permission to list creds");
                resp = respB.build();
            } else {
                resp = keyService.getKeysCreds(creds);
            }
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            LOG.error("getting keys status failed " + e);
            Rpc.rejectCall(c);
        }
    }
    private void processKeysConfigUpdateProc(
        CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            CLDBProto.KeysConfigUpdate req = CLDBProto.KeysConfigUpdate.parseFrom(request);
            CLDBProto.KeysConfigUpdateResponse resp = keyService.handleConfigUpdate(req);
            // The result is audited with its own status before the reply goes out. Errors from
            // dumpException are replied but not audited here.
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, CLDBProto.KeysConfigUpdateResponse.newBuilder().setStatus(err).build());
        }
    }
    private void processBillingServicesProc(
        CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try{

            CLDBProto.BillingServicesRequest req = CLDBProto.BillingServicesRequest.parseFrom(request);
            CLDBProto.BillingServicesResponse resp = null;
            // Enabling uses no field but the flag, while disabling passes the whole request on.
            if(req.getEnable())
                resp = clusterEnableServices();
            else
                resp = clusterDisableServices(req);
    
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        }catch(Throwable e){
            int err = dumpException(c, e);
            Rpc.sendReply(c, CLDBProto.BillingServicesResponse.newBuilder().setStatus(err).build());
        }
    }
    private void processApiServerInfoProc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        try {
            CLDBProto.GetApiServerInfoRequest req = CLDBProto.GetApiServerInfoRequest.parseFrom(request);
            AuditRecord auditRecord = getAuditRecord();

            // The op and creds are set on the audit record before auditOperation runs below.
            auditRecord.setOp(AuditRecord.Op.apiServerInfo);
            auditRecord.setCreds(req.getCreds());
      
            // An empty list is still a success with status 0.
            List<String> apiServerIps = getApiServerIps();
            CLDBProto.GetApiServerInfoResponse resp =
                    CLDBProto.GetApiServerInfoResponse.newBuilder()
                    .addAllApiServers(apiServerIps).setStatus(0).build();
            auditOperation(c, resp.getStatus());
            Rpc.sendReply(c, resp);
        } catch (Throwable e) {
            int err = dumpException(c, e);
            Rpc.sendReply(c, CLDBProto.GetApiServerInfoResponse.newBuilder().setStatus(err).build());
        }
    }
    /**
     * Reads the service hierarchy from ZooKeeper on every call. Each map key whose service list
     * names apiserver, in any case, is returned. A key is added once per matching entry, so a
     * repeated name yields a repeated key.
     */
    public List<String> getApiServerIps() {
        List<String> retList = new ArrayList<>();
        Map<String, List<String>> serviceMap =
                ZKServiceDataWrapper.findServicesRunningHierarchy(conf.CLDB_ZOOKEEPER_SERVERS);
        for (Map.Entry<String, List<String>> entry : serviceMap.entrySet()) {
            for (String service : entry.getValue()) {
                if (service.compareToIgnoreCase("apiserver") == 0) {
                    retList.add(entry.getKey());
                }
            }
        }
        return retList;
    }
    /**
     * Same lookup as getApiServerIps, matching s3server.
     */
    public List<String> getmossServerIps() {
        List<String> retList = new ArrayList<>();
        Map<String, List<String>> serviceMap =
              ZKServiceDataWrapper.findServicesRunningHierarchy(conf.CLDB_ZOOKEEPER_SERVERS);
        for (Map.Entry<String, List<String>> entry : serviceMap.entrySet()) {
            for (String service : entry.getValue()) {
                if (service.compareToIgnoreCase("s3server") == 0) {
                    retList.add(entry.getKey());
                }
            }
        }
        return retList;
    }
    /**
     * Same lookup as getApiServerIps, matching gateway.
     */
    public List<String> getDbgatewayIps() {
        List<String> retList = new ArrayList<>();
        Map<String, List<String>> serviceMap =
                ZKServiceDataWrapper.findServicesRunningHierarchy(conf.CLDB_ZOOKEEPER_SERVERS);
        for (Map.Entry<String, List<String>> entry : serviceMap.entrySet()) {
            for (String service : entry.getValue()) {
                if (service.compareToIgnoreCase("gateway") == 0) {
                    retList.add(entry.getKey());
                }
            }
        }
        return retList;
    }
    /**
     * Same lookup as getApiServerIps, matching cldb.
     */
    public List<String> getActiveCldbIps() {
        List<String> retList = new ArrayList<>();
        Map<String, List<String>> serviceMap =
                ZKServiceDataWrapper.findServicesRunningHierarchy(conf.CLDB_ZOOKEEPER_SERVERS);
        for (Map.Entry<String, List<String>> entry : serviceMap.entrySet()) {
            for (String service : entry.getValue()) {
                if (service.compareToIgnoreCase("cldb") == 0) {
                    retList.add(entry.getKey());
                }
            }
        }
        return retList;
    }
    private CLDBProto.S3ServerValidateStorageClassResponse isValidStorageClass
            (CLDBProto.S3ServerValidateStorageClassRequest req) {
        CLDBProto.S3ServerValidateStorageClassResponse.Builder resp =
                CLDBProto.S3ServerValidateStorageClassResponse.newBuilder().setStatus(0);
        // check if licensed for data placement
        if (!getLicenseManager().isLicensed(License.Feature.DATA_PLACEMENT)) {
            // Checks run in order and the first failure returns. The license check comes first, so
            // an unlicensed cluster gets 10010 whatever the request holds.
            return resp.setErrMsg("Not licensed for data placement feature required for object store")
                    .setIsValid(false).setStatus(10010).build();
        }
        int minRepl = req.getMinRepl();
        int desiredRepl = req.getDesiredRepl();
        // Replication must satisfy 1 <= minRepl <= desiredRepl <= MAX_VOLUME_REPLICATION_FACTOR.
        // For example, min 2 and desired 3 pass when the maximum is at least 3, while min 3 and
        // desired 2 fail.
        if (minRepl < 1 || minRepl > desiredRepl || desiredRepl > conf.MAX_VOLUME_REPLICATION_FACTOR) {
            return resp.setIsValid(false)
                    .setErrMsg("Invalid combination of minrepl and desired repl")
                    .setStatus(22).build();
        }

        int ecData = req.getNumECDataColumns();
        int ecParity = req.getNumECParityColumns();
        int ecLocalParity = req.getNumECLocalParityColumns();
        // Data columns must be at least the parity columns, and local parity may not exceed parity
        // when parity is nonzero. 4+2+1 passes, while 2+4+0 and 4+2+3 fail. With zero parity,
        // local parity is not checked.
        if (ecData < ecParity || (ecParity > 0 && ecParity < ecLocalParity)) {
            return resp.setIsValid(false)
                    .setErrMsg("Invalid EcScheme" + ecData + "+" + ecParity + "+" + ecLocalParity)
                    .setStatus(22).build();
        }

        // an EC label or EC topology needs an EC scheme with data columns
        if((req.hasEcLabel() || req.hasEcTopology()) && ecData <= 0) {
            return resp.setIsValid(false).setErrMsg("Invalid EcParams, ecLabel/ecTopology should be given "
                    + "with ecScheme").setStatus(22).build();
        }
        
        if (req.hasTopology() && !topology.isValidTopology(req.getTopology())) {
            return resp.setIsValid(false).setErrMsg("not a valid topology").setStatus(22).build();
        }

        if (req.hasEcTopology() && !topology.isValidTopology(req.getEcTopology())) {
            return resp.setIsValid(false).setErrMsg("not a valid EC topology").setStatus(22).build();
        }
        
        if(req.hasLabel()) {
            // A null lookup means the label is not known to the StorageLabelManager, and the
            // storage class is rejected.
            CLDBProto.StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(req.getLabel());
            if (lblInfo == null) {
                return resp.setIsValid(false).setErrMsg("invalid label provided").setStatus(22).build();
            }
        }
        if(req.hasEcLabel()) {
            CLDBProto.StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(req.getEcLabel());
            if (lblInfo == null) {
                return resp.setIsValid(false).setErrMsg("invalid EC label provided").setStatus(22).build();
            }
        }
        if(req.hasMetaLabel()) {
            CLDBProto.StorageLabelInfo lblInfo = StorageLabelManager.getInstance().getLabelInfo(req.getMetaLabel());
            if (lblInfo == null) {
                return resp.setIsValid(false).setErrMsg("invalid meta label provided").setStatus(22).build();
            }
        }
        if (req.getDareEnabled() && !conf.isDareEnabled()) {
            return resp.setIsValid(false).setErrMsg("DARE not enabled on cluster").setStatus(22).build();
        }
        // Every failure above sets isValid false and status 22, except the license failure. Only a
        // request that passes all checks gets isValid true.
        return resp.setIsValid(true).setStatus(0).build();
    }
    private void processS3ServerConfigOpProc(
        CLDBProto.CLDBProg prog, RpcCallContext rpcCtx, byte[] request) throws Exception {
        switch (prog) {
            // Handle set config request
            case S3ServerConfigSetProc:
                // Parse request
                try {
                    CLDBProto.S3ServerConfigSetRequest req = CLDBProto.S3ServerConfigSetRequest.parseFrom(request);
                    Security.CredentialsMsg creds = req.getCreds();
                    // Set, add and remove need ClusterAclUpdate, while show below needs only
                    // ClusterRead. A denied request gets status 1 and is not audited.
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAclUpdate, creds)) {
                        CLDBProto.S3ServerConfigSetResponse resp =
                                S3ServerManager.getInstance().setS3Config(req);
                        auditOperation(rpcCtx, resp.getStatus());
                        Rpc.sendReply(rpcCtx, resp);
                    } else {
                        Rpc.sendReply(rpcCtx, CLDBProto.S3ServerConfigSetResponse.newBuilder().setStatus(1).build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx,
                            CLDBProto.S3ServerConfigSetResponse.newBuilder().setStatus(err).build());
                }
                break;
            case S3ServerConfigAddProc:
                // Parse request
                try {
                    CLDBProto.S3ServerConfigAddRequest req = CLDBProto.S3ServerConfigAddRequest.parseFrom(request);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAclUpdate, creds)) {
                        CLDBProto.S3ServerConfigAddResponse resp =
                                S3ServerManager.getInstance().addS3Config(req);
                        auditOperation(rpcCtx, resp.getStatus());
                        Rpc.sendReply(rpcCtx, resp);
                    } else {
                        Rpc.sendReply(rpcCtx, CLDBProto.S3ServerConfigAddResponse.newBuilder().setStatus(1).build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx,
                            CLDBProto.S3ServerConfigAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            case S3ServerConfigRemoveProc:
                // Parse request
                try {
                    CLDBProto.S3ServerConfigRemoveRequest req = CLDBProto.S3ServerConfigRemoveRequest.parseFrom(request);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAclUpdate, creds)) {
                        CLDBProto.S3ServerConfigRemoveResponse resp =
                                S3ServerManager.getInstance().removeS3Config(req);
                        auditOperation(rpcCtx, resp.getStatus());
                        Rpc.sendReply(rpcCtx, resp);
                    } else {
                        Rpc.sendReply(rpcCtx, CLDBProto.S3ServerConfigRemoveResponse.newBuilder().setStatus(1).build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx,
                            CLDBProto.S3ServerConfigRemoveResponse.newBuilder().setStatus(err).build());
                }
                break;
            case S3ServerConfigShowProc:
                // Parse request
                try {
                    CLDBProto.ClusterInfoRequest req = CLDBProto.ClusterInfoRequest.parseFrom(request);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterRead, creds)) {
                        CLDBProto.ClusterInfoResponse resp =
                                S3ServerManager.getInstance().showS3Config(req);
                        auditOperation(rpcCtx, resp.getStatus());
                        Rpc.sendReply(rpcCtx, resp);
                    } else {
                        Rpc.sendReply(rpcCtx, CLDBProto.ClusterInfoResponse.newBuilder().setStatus(1).build());
                    }
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx,
                            CLDBProto.ClusterInfoResponse.newBuilder().setStatus(err).build());
                }
                break;
            // Any other procedure is ignored here without a reply.
            default:
                break;
        }
    }
    private CLDBProto.GetBucketCreateLocationResponse getBucketCreateLocation(RpcCallContext c, byte[] request)
            throws Exception {
         // This check runs before the request is parsed, so an uninitialized S3 server answers 11
         // even to a malformed request. A parse failure propagates to the caller.
         if (!isS3ServerInitialized()) {
            return CLDBProto.GetBucketCreateLocationResponse.newBuilder()
                    .setStatus(11).build();
        }
        CLDBProto.GetBucketCreateLocationRequest req = CLDBProto.GetBucketCreateLocationRequest.parseFrom(request);
        return S3VolumeCache.getInstance().getS3BucketLocation(c, req);
    }
    private void processStorageLabelMgmtRpc(
            CLDBProto.CLDBProg prog, RpcCallContext rpcCtx, byte[] request) throws Exception {
        switch (prog) {
            case StorageLabelRegistrationProc:
                try {
                    CLDBProto.StorageLabelRegistrationRequest req =
                            CLDBProto.StorageLabelRegistrationRequest.parseFrom(request);
                    CLDBProto.StorageLabelRegistrationResponse resp =
                            StorageLabelManager.getInstance().processRegRequest(rpcCtx, req);
                    auditOperation(rpcCtx, resp.getStatus());
                    // Success replies go through checkModeAndSendReply, but the error path below
                    // replies directly with Rpc.sendReply.
                    checkModeAndSendReply(rpcCtx, resp);
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx, CLDBProto.StorageLabelRegistrationResponse.newBuilder().setStatus(err).build());
                }
                break;
            case StorageLabelAssignProc:
                try {
                    CLDBProto.StorageLabelAssignRequest req = CLDBProto.StorageLabelAssignRequest.parseFrom(request);
                    CLDBProto.StorageLabelAssignResponse resp =
                            StorageLabelManager.getInstance().processAssignRequest(rpcCtx, req);
                    auditOperation(rpcCtx, resp.getStatus());
                    checkModeAndSendReply(rpcCtx, resp);
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx, CLDBProto.StorageLabelAssignResponse.newBuilder().setStatus(err).build());
                }
                break;
            case StorageLabelModifyProc:
                try {
                    CLDBProto.StorageLabelModifyRequest req = CLDBProto.StorageLabelModifyRequest.parseFrom(request);
                    CLDBProto.StorageLabelModifyResponse resp =
                            StorageLabelManager.getInstance().processModifyRequest(rpcCtx, req);
                    auditOperation(rpcCtx, resp.getStatus());
                    checkModeAndSendReply(rpcCtx, resp);
                } catch (Throwable e) {
                    int err = dumpException(rpcCtx, e);
                    Rpc.sendReply(rpcCtx, CLDBProto.StorageLabelModifyResponse.newBuilder().setStatus(err).build());
                }
                break;
            default:
                // Any procedure not handled here shuts the CLDB down rather than being ignored.
                getCLDB().shutdown("Unhandled RPC in the call to processSecurityOpRpc()", null);
                break;
        }
    }
    /**
     * Lists the tier gateways, at most 128 per call, starting at the request's index
     * @param req is a protobuf request message
     * @return a protobuf response message
     */
    private CLDBProto.TierGatewayListResponse tierGatewayList(CLDBProto.TierGatewayListRequest req) {
        CLDBProto.TierGatewayListResponse.Builder resp
                = CLDBProto.TierGatewayListResponse.newBuilder();

        // The whole list is fetched on each call, and the page is cut from it by index.
        List<Common.Server> tierGatewayList = tierGatewayHandler.tierGatewayList();

        int start = req.hasIndex() ? req.getIndex() : 0;
        // An index equal to the list size is accepted and returns an empty page with hasMore
        // clear. Only an index past the end gets status 2.
        if (start > tierGatewayList.size()) {
            return CLDBProto.TierGatewayListResponse.newBuilder()
                    .setStatus(2)
                    .build();
        }

        // Pages hold at most 128 entries. With 300 gateways, index 0 returns entries 0 to 127 with
        // hasMore set, and index 256 returns the last 44 with hasMore clear.
        boolean hasMore = tierGatewayList.size() > start + 128;
        int end = hasMore ? start + 128 : tierGatewayList.size();

        resp.addAllGatewayInfos(tierGatewayList.subList(start, end));
        resp.setHasMore(hasMore);

        return resp.build();
    }

    /**
     * Handles only the security procedures listed here. Any other procedure reaching this method
     * shuts the CLDB down. Every failure, including a request that does not parse, becomes a
     * status in a normal reply rather than an exception to the caller.
     */
    private void processSecurityOpRpc(CLDBProto.CLDBProg prog,
                                      RpcCallContext c, byte[] request)
            throws Exception {
        switch (prog) {
            case GetSPDareKeyProc: {
                try{
                    CLDBProto.GetDareKeyRequest req = CLDBProto.GetDareKeyRequest.parseFrom(request);
                    CLDBProto.GetDareKeyResponse resp = processDareKeyGetRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    // dumpException turns the throwable into a status code. The reply keeps the
                    // same response type as the success path, so the client can always parse it.
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.GetDareKeyResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case SecurityGetAclProc: {
                try {
                    CLDBProto.SecurityGetAclRequest getAclReq =
                            CLDBProto.SecurityGetAclRequest.parseFrom(request);
                    CLDBProto.SecurityGetAclResponse getAclResp =
                            securityManager.securityGetAcl(c, getAclReq);

                    // The audit uses the status the handler returned, so refused or failed
                    // requests are audited too. Exceptions caught below skip the audit.
                    auditOperation(c, getAclResp.getStatus());
                    checkModeAndSendReply(c, getAclResp);
                } catch (Throwable e) {
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.SecurityGetAclResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err)
                            .build());
                }
                break;
            }
            case GetClusterAcesProc: {
                try {
                    Accesscontrol.GetClusterAcesRequest req = Accesscontrol.GetClusterAcesRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
                    if (creds != null) {
                        req = req.toBuilder().setCreds(creds).build();
                    }
                    checkModeAndSendReply(c, cluster.getClusterAces(req));
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, Accesscontrol.GetClusterAcesResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case ResolveUserProc: {
                // Test hook: when the error injection event is enabled, reply with the injected status
                if (tedServer != null) {
                    // The event number and the procedure number together pick the injected status.
                    // If no value is set, the call falls through to the real handler.
                    if (tedServer.eventEnabled(1403)) {
                        Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.ResolveUserProc.getNumber());
                        if (ret != null) {
                            Rpc.sendReply(c, CLDBProto.ResolveUserResponse.newBuilder().setStatus(ret).build());
                            // This break leaves the switch, so the request body is never parsed
                            // for an injected reply.
                            break;
                        }
                    }
                }

                try {
                    CLDBProto.ResolveUserRequest req =
                            CLDBProto.ResolveUserRequest.parseFrom(request);
                    CLDBProto.ResolveUserResponse resp = processResolveUserRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.ResolveUserResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case ResolveCredsProc: {
                try {
                    CLDBProto.ResolveCredsRequest req = CLDBProto.ResolveCredsRequest.parseFrom(request);
                    CLDBProto.ResolveCredsResponse resp = processResolveCredsRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.ResolveCredsResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case GetMapRUserTicket: {
                try {
                    CLDBProto.GetMapRUserTicketReq req = CLDBProto.GetMapRUserTicketReq.parseFrom(request);
                    CLDBProto.GetMapRUserTicketResp resp = securityManager.getMapRUserTicket(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c,e);
                    Rpc.sendReply(c, CLDBProto.GetMapRUserTicketResp.newBuilder().setStatus(err)
                            .setCreds(cldbCreds)
                            .build());
                }
                break;
            }
            case SecurityModifyAclProc: {
                try {
                    CLDBProto.SecurityModifyAclRequest modifyAclReq =
                            CLDBProto.SecurityModifyAclRequest.parseFrom(request);
                    CLDBProto.SecurityModifyAclResponse modifyAclResp =
                            securityManager.securityModifyAcl(c, modifyAclReq);

                    auditOperation(c, modifyAclResp.getStatus());
                    Rpc.sendReply(c, modifyAclResp);

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SecurityModifyAclResponse.newBuilder()
                            .setCreds(cldbCreds)
                            .setStatus(err)
                            .build());
                }
                break;
            }
            case UserPermissionsQueryProc: {
                try {
                    CLDBProto.PermissionsQueryRequest permQryReq =
                            CLDBProto.PermissionsQueryRequest.parseFrom(request);
                    CLDBProto.PermissionsQueryResponse permQryResp =
                            permsManager.processPermissionsQueryRequest(c, permQryReq);

                    auditOperation(c, permQryResp.getStatus());
                    checkModeAndSendReply(c, permQryResp);

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.PermissionsQueryResponse.newBuilder()
                            .setCreds(cldbCreds)
                            .setStatus(err)
                            .build());
                }
                break;
            }
            case BlacklistAddProc: {
                try {
                    CLDBProto.BlacklistAddRequest req = CLDBProto.BlacklistAddRequest.parseFrom(request);
                    CLDBProto.BlacklistAddResponse resp = processBlacklistAddRequest(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);

                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.BlacklistAddResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case GetServerKeyProc: {
                try {
                    CLDBProto.GetServerKeyRequest req = CLDBProto.GetServerKeyRequest.parseFrom(request);
                    CLDBProto.GetServerKeyResponse resp = GetServerKey(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetServerKeyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            }
            case GetServerTicketProc: {
                try {
                    CLDBProto.GetServerTicketRequest req = CLDBProto.GetServerTicketRequest.parseFrom(request);
                    CLDBProto.GetServerTicketResponse resp = GetServerTicket(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetServerTicketResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case GetClusterTicketProc: {
                try {
                    CLDBProto.GetClusterTicketReq req = CLDBProto.GetClusterTicketReq.parseFrom(request);
                    CLDBProto.GetClusterTicketResp resp = securityManager.getClusterTicket(c, req);

                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetClusterTicketResp.newBuilder().setStatus(err).build());
                }
                break;
            }
            case ResolveKeyCloakUserProc: {
                try {
                    CLDBProto.ResolveKeyCloakUserRequest req = CLDBProto.ResolveKeyCloakUserRequest.parseFrom(request);
                    CLDBProto.ResolveKeyCloakUserResponse resp = processResolveKeyCloakUserRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ResolveKeyCloakUserResponse.newBuilder().setStatus(err)
                            .build());
                }
                break;
            }
            case ResolveGroupProc: {
                try {
                    CLDBProto.ResolveGroupRequest req = CLDBProto.ResolveGroupRequest.parseFrom(request);
                    CLDBProto.ResolveGroupResponse resp = processResolveGroupRequest(c, req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ResolveGroupResponse.newBuilder().setStatus(err)
                            .build());
                }
                break;
            }
            // Routing a procedure here that has no case is treated as a fatal internal error, not
            // a client error.
            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processSecurityOpRpc()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to processSecurityOpRpc()", null);
                break;
        }
    }
    /**
     * Returns -1 only when a mirror-dump call is rejected from a non-secured client. Every other
     * path returns 0, with errors carried in the reply status instead.
     */
    private int processMirrorOpRpc(CLDBProto.CLDBProg prog,
                                  RpcCallContext c, byte[] request) throws Exception {
        switch (prog) {
            case MirrorStartProc: {
                CLDBProto.MirrorStartRequest startReq = null;
                try {
                    startReq = CLDBProto.MirrorStartRequest.parseFrom(request);
                    // The volume id must be filled in before startMirror and getVolumeId use it.
                    startReq = setVolumeIdIfNotSet(startReq);
                    int status = startMirror(c, startReq, c.binding);
                    int volumeId = startReq.getVolumeId();

                    int numContainers = getDestNumOfContainers(volumeId);
                    // The rebuilt request, carrying the container count and priority 1, is what
                    // goes to volumeMirror. The client's original request does not.
                    startReq = CLDBProto.MirrorStartRequest.newBuilder(startReq).setNumofContainers(numContainers)
                            .setPriority(EXTERNAL_REQUEST_PRIORITY).build();

                    // The mirror work is started only if the CLDB-side checks in startMirror
                    // passed. A nonzero status is sent back unchanged.
                    if (status == 0) {
                        startReq = CLDBProto.MirrorStartRequest.newBuilder(startReq)
                                .setVolumeName(volumeMap.getVolumeProperties(volumeId).getVolumeName()).build();
                        // The per-node resync limit is reread from the configuration on every
                        // start, so a change applies to the next mirror start.
                        volumeMirror.setNumResyncPerNode(conf.volumeMirrorNumResyncPerNode());
                        status = volumeMirror.startMirror(
                                startReq, cldbCreds, false, cldbPort, c.binding, conf.getDiskFormatAffectingFeatures(true),
                                conf.useVolIdInCidMapCache());
                        // If volumeMirror fails to start, the state set by startMirror is rolled
                        // back. The client then gets volumeMirror's status.
                        if (status != 0) {
                            resetStartMirrorState(startReq.getVolumeId(), status);
                        }
                    }

                    CLDBProto.MirrorStartResponse resp =
                            CLDBProto.MirrorStartResponse.newBuilder().setCreds(cldbCreds).setStatus(status)
                                    .build();
                    auditMirrorOperation(c, status);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorStartResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }
                break;
            }
            case MirrorValidateStartProc: {
                CLDBProto.MirrorValidateStartRequest validateStartReq = null;
                try {
                    validateStartReq = CLDBProto.MirrorValidateStartRequest.parseFrom(request);
                    validateStartReq = setVolumeIdIfNotSet(validateStartReq);
                    int status = validateStartMirror(c, validateStartReq);
                    CLDBProto.MirrorValidateStartResponse resp =
                            CLDBProto.MirrorValidateStartResponse.newBuilder().setCreds(cldbCreds)
                                    .setStatus(status).build();
                    auditMirrorOperation(c, status);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorValidateStartResponse.newBuilder()
                            .setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                break;
            }
            case MirrorStopProc: {
                boolean isValidStopRequest = false;
                CLDBProto.MirrorStopRequest stopReq = null;
                try {
                    stopReq = CLDBProto.MirrorStopRequest.parseFrom(request);
                    stopReq = setVolumeIdIfNotSet(stopReq);

                    CLDBProto.MirrorStopResponse resp = stopMirror(c, stopReq);
                    int volumeId = stopReq.getVolumeId();
                    // Only a zero status from stopMirror counts as valid. Otherwise the container
                    // count stays 0 and volumeMirror is not told to stop.
                    isValidStopRequest = (resp.getStatus() == 0);
                    int numContainers = 0;

                    if (isValidStopRequest == true) {
                        numContainers = getDestNumOfContainers(volumeId);
                        stopReq = CLDBProto.MirrorStopRequest.newBuilder(stopReq)
                                .setVolumeName(volumeMap.getVolumeProperties(volumeId).getVolumeName()).build();
                    }

                    stopReq = CLDBProto.MirrorStopRequest.newBuilder(stopReq).setNumofContainers(numContainers).setPriority(EXTERNAL_REQUEST_PRIORITY).build();

                    // The client is answered before volumeMirror.stopMirror runs, so the reply
                    // does not wait for the mirror to stop.
                    auditMirrorOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);

                    if (isValidStopRequest == true) {
                        volumeMirror.stopMirror(stopReq, cldbCreds, false, cldbPort, conf.getDiskFormatAffectingFeatures(true));
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorStopResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            }
            case MirrorDumpInitResyncProc: {
                try {
                    // Mirror-dump calls need a connection that allows impersonation. Other
                    // connections are rejected without a reply body and without parsing the
                    // request.
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            // A nonzero result means enough time has passed since the last
                            // warning; it becomes the new timestamp. For example, three rejections
                            // within one Util.MIN interval give a single warning.
                            final long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        // The method returns here, not through break, so the caller sees -1 for a
                        // rejected call.
                        return -1;
                    }

                    CLDBProto.MirrorDumpInitResyncRequest mReq = CLDBProto.MirrorDumpInitResyncRequest.parseFrom(request);
                    mReq = setVolumeIdIfNotSet(mReq);

                    // The audit record names the destination credentials when the request carries
                    // them. It is filled in before the resync starts, so auditMirrorOperation can
                    // record it with the resulting status.
                    Security.CredentialsMsg creds = getUserCreds(c, mReq.hasDestCreds() ? mReq.getDestCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(creds);
                    auditRecord.setOp(AuditRecord.Op.volumeMirrorRestoreInit);
                    auditRecord.setResource(mReq.getVolumeName());

                    // A nonzero status from InitResyncReq is sent back as is. It is audited but
                    // not thrown.
                    int status = volumeMirror.InitResyncReq(mReq);
                    auditMirrorOperation(c, status);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpInitResyncResponse.newBuilder().setStatus(status).build());
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpInitResyncResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case MirrorDumpGetMirrorId: {
                try {
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            final long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }

                    CLDBProto.MirrorDumpGetMirrorIdRequest mReq = CLDBProto.MirrorDumpGetMirrorIdRequest.parseFrom(request);
                    // This procedure sends no audit entry, unlike the other mirror-dump calls.
                    mReq = setVolumeIdIfNotSet(mReq);
                    CLDBProto.MirrorDumpGetMirrorIdResponse resp = volumeMirror.GetMirrorId(mReq);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpGetMirrorIdResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case MirrorDumpRestoreUpdateProc: {
                try {
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            final long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return -1;
                    }
                    CLDBProto.MirrorDumpRestoreUpdateRequest mReq = CLDBProto.MirrorDumpRestoreUpdateRequest.parseFrom(request);
                    mReq = setVolumeIdIfNotSet(mReq);

                    // As with init-resync, the audit record is prepared first so the update is
                    // logged under the destination credentials when they are given.
                    Security.CredentialsMsg creds = getUserCreds(c, mReq.hasDestCreds() ? mReq.getDestCreds() : null);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setCreds(creds);
                    auditRecord.setOp(AuditRecord.Op.volumeMirrorRestoreUpdate);
                    auditRecord.setResource(mReq.getVolumeName());

                    int status = volumeMirror.RestoreUpdateProc(mReq, c.binding);
                    auditMirrorOperation(c, status);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpRestoreUpdateResponse.newBuilder().setStatus(status)
                            .build());
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpRestoreUpdateResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            case MirrorDumpPermCheckProc: {
                try {
                    // Unlike the other mirror-dump procedures, this one has no impersonation check
                    // here.
                    CLDBProto.MirrorDumpPermCheckRequest mReq = CLDBProto.MirrorDumpPermCheckRequest.parseFrom(request);
                    CLDBProto.MirrorDumpPermCheckResponse resp = mirrorDumpPermCheck(c, mReq);
                    auditMirrorOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorDumpPermCheckResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            }
            case MirrorAddNewContainerList: {
                try {
                    CLDBProto.MirrorAddNewContainerListRequest mReq = CLDBProto.MirrorAddNewContainerListRequest.parseFrom(request);
                    // The container list calls are neither audited nor given a volume id here; the
                    // request is passed on as parsed.
                    int status = mirrorAddNewContainerList(c, mReq);
                    Rpc.sendReply(c, CLDBProto.MirrorAddNewContainerListResponse.newBuilder().setStatus(status).setCreds(cldbCreds).build());
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorAddNewContainerListResponse.newBuilder().setStatus(err).setCreds(cldbCreds).build());
                }
                break;
            }
            case MirrorGetNewContainerList: {
                try {
                    CLDBProto.MirrorGetNewContainerListRequest mReq = CLDBProto.MirrorGetNewContainerListRequest.parseFrom(request);
                    CLDBProto.MirrorGetNewContainerListResponse resp = mirrorGetNewContainerList(c, mReq);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MirrorGetNewContainerListResponse.newBuilder().setStatus(err).setCreds(cldbCreds).build());
                }
                break;
            }
            case MirrorStatusProc: {
                try {
                    CLDBProto.VolumeMirrorStatusRequest req = CLDBProto.VolumeMirrorStatusRequest.parseFrom(request);
                    CLDBProto.VolumeMirrorStatusResponse resp = volumeMirrorStatus(c, req);
                    auditMirrorOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeMirrorStatusResponse.newBuilder().setStatus(err).build());
                }
                break;
            }
            // As in processSecurityOpRpc, a procedure with no case shuts the CLDB down.
            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processMirrorOpRpc()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to processMirrorOpRpc()", null);
                break;
        }
        // Handled calls, whether they succeed or fail, end here with 0. The outcome travels in the
        // reply status.
        return 0;
    }

    /**
     * Handles virtual IP management procs. Each case decodes its own request type, runs the
     * handler, audits the returned status and then replies. Any Throwable, including a protobuf
     * parse failure of the request bytes, becomes an error reply of the same response type.
     */
    private void processNfsMgmtOp(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        int err;

        switch (prog) {
            case AddVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpRequest.parseFrom(request);

                    mResp = addVirtualIps(c, mReq);

                    // Auditing comes before the reply. If auditOperation throws, the success
                    // response is not sent and the catch block sends a status-only error reply
                    // instead.
                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    // dumpException turns the Throwable into the int status that is sent back. The
                    // error reply carries only that status and no other fields.
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AddVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            case ListVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.ListVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.ListVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.ListVirtualIpRequest.parseFrom(request);

                    mResp = listVirtualIps(c, mReq);

                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.ListVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            case MoveVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.MoveVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.MoveVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.MoveVirtualIpRequest.parseFrom(request);

                    mResp = movevIps(c, mReq);

                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MoveVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            case RemoveVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.RemoveVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.RemoveVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.RemoveVirtualIpRequest.parseFrom(request);

                    mResp = removevIps(c, mReq);

                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.RemoveVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            // Modify shares its wire types with Add. The request is decoded as
            // AddVirtualIpRequest, and both the success and error replies are
            // AddVirtualIpResponse. Changing either type here must match what callers of
            // ModifyVirtualIpProc send and expect.
            case ModifyVirtualIpProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpRequest mReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpResponse mResp;

                    mReq = com.galvitor.fs.cldb.proto.CLDBProto.AddVirtualIpRequest.parseFrom(request);

                    mResp = editVirtualIps(c, mReq);

                    auditOperation(c, mResp.getStatus());

                    Rpc.sendReply(c, mResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AddVirtualIpResponse.newBuilder().setStatus(err).build());
                }

                break;

            // Reaching here means a proc was routed to this method without a matching case. That
            // is treated as fatal, and the whole CLDB is shut down rather than answering the
            // caller. Adding a proc to the routing without adding a case here brings the server
            // down.
            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processNfsMgmtOp()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to processNfsMgmtOp()", null);
                break;
        } // End of switch (prog)

    }
    /**
     * Handles license, CRL and EULA procs using the same decode, handle, audit, reply pattern.
     * Errors are answered with a status-only response of the proc's own type.
     */
    private void processLicenseOpRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        int err;

        switch (prog) {
            case GetLicenseIdProc:
                try {
                    License.LicenseIdRequest req = License.LicenseIdRequest.parseFrom(request);
                    License.LicenseIdResponse resp = getClusterID(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.LicenseIdResponse.newBuilder().setStatus(err).build());
                }

                break;

            case AddLicenseProc:
                try {
                    License.AddLicenseRequest req = License.AddLicenseRequest.parseFrom(request);
                    com.galvitor.fs.proto.License.AddLicenseResponse resp = addLicense(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.AddLicenseResponse.newBuilder().setStatus(err).build());
                }

                break;

            case ShowLicenseProc:
                try {
                    License.ShowLicenseRequest req = License.ShowLicenseRequest.parseFrom(request);
                    com.galvitor.fs.proto.License.ShowLicenseResponse resp = showLicenses(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.ShowLicenseResponse.newBuilder().setStatus(err).build());
                }

                break;

            case RemoveLicenseProc:
                try {
                    License.RemoveLicenseRequest mreq = License.RemoveLicenseRequest.parseFrom(request);
                    License.RemoveLicenseResponse resp = removeLicense(c, mreq);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.RemoveLicenseResponse.newBuilder().setStatus(err).build());
                }

                break;

            case AddCRLProc:
                try {
                    License.AddCRLRequest req = License.AddCRLRequest.parseFrom(request);
                    License.AddCRLResponse resp = addCRL(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.AddCRLResponse.newBuilder().setStatus(err).build());
                }

                break;

            case ShowCRLProc:
                try {
                    License.ShowCRLRequest req = License.ShowCRLRequest.parseFrom(request);
                    com.galvitor.fs.proto.License.ShowCRLResponse resp = showCRLs(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.ShowCRLResponse.newBuilder().setStatus(err).build());
                }

                break;

            // The op and the accepted user are written to this call's audit record before
            // auditOperation reports the status, so the record names what was accepted.
            case EulaAcceptProc:
                try {
                    License.EulaAcceptRequest req = License.EulaAcceptRequest.parseFrom(request);
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.eulaAccept);
                    auditRecord.setResource(req.getAcceptedUser());
                    // updateEula returns a bare status. The response is built here from that
                    // status alone.
                    int status = updateEula(req.getAcceptedUser());
                    auditOperation(c, status);
                    License.EulaAcceptResponse resp = License.EulaAcceptResponse.newBuilder().setStatus(status).build();
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.EulaAcceptResponse.newBuilder().setStatus(err).build());
                }

                break;

            // The request bytes are never decoded for this proc, so any payload is ignored. The
            // audit resource is the fixed string "cluster" rather than a value from the request.
            case EulaShowAcceptProc:
                try {
                    AuditRecord auditRecord = getAuditRecord();
                    auditRecord.setOp(AuditRecord.Op.eulaShowAccept);
                    auditRecord.setResource("cluster");
                    // If getEula throws, the catch block still sends a status-only
                    // EulaShowAcceptResponse.
                    License.EulaShowAcceptResponse resp = getEula();
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, License.EulaShowAcceptResponse.newBuilder().setStatus(err).build());
                }

                break;

            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processLicenseOpRpc()");
                }
                // Same fatal shutdown as for an unhandled virtual IP proc.
                getCLDB().shutdown("Unhandled RPC in the call to processLicenseOpRpc()", null);
                break;
        } // End of switch (prog)

    }
    /**
     * Handles alarm and alarm-group procs. Every handler also receives the caller address taken
     * from thrLocalCaller.
     */
    private void processAlarmOpRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        int err;

        // Read once, before dispatch, on the calling thread. A null here is passed as-is to
        // whichever handler runs.
        Common.IPAddress requestFrom = thrLocalCaller.get();

        switch (prog) {
            case AlarmUpdateProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmUpdateRequest.parseFrom(request);

                    alarmResp = updateAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    // Unlike the virtual IP and license error replies, alarm error replies set
                    // cldbCreds as well as the status. Every case in this method follows that
                    // rule.
                    Rpc.sendReply(c, CLDBProto.AlarmUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }

                break;

            case AlarmLookupProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmLookupRequest.parseFrom(request);

                    alarmResp = lookupAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }

                break;

            case AlarmAddProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmAddRequest.parseFrom(request);

                    alarmResp = addAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmAddResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }

                break;

            case AlarmRemoveProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmDeleteRequest.parseFrom(request);

                    alarmResp = removeAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmDeleteResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }

                break;

            case AlarmEditProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmEditRequest.parseFrom(request);

                    alarmResp = editAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmEditResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }

                break;

            case AlarmViewProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewRequest alarmReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewResponse alarmResp;

                    alarmReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmViewRequest.parseFrom(request);

                    alarmResp = getPluggableAlarms(c, alarmReq, requestFrom);

                    auditOperation(c, alarmResp.getStatus());

                    Rpc.sendReply(c, alarmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmViewResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }

                break;

            case AlarmGroupListProc:
                try {
                    // Alarm groups use their own request and response types but follow the same
                    // audit-then-reply order and the same error reply with credentials.
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListRequest agListReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListResponse agListResp;

                    agListReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupListRequest.parseFrom(request);

                    agListResp = getAlarmGroups(c, agListReq, requestFrom);

                    auditOperation(c, agListResp.getStatus());

                    Rpc.sendReply(c, agListResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmGroupListResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }
                break;

            case AlarmGroupUpdateProc:
                try {
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest agUpdateReq;
                    com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateResponse agUpdateResp;

                    agUpdateReq = com.galvitor.fs.cldb.proto.CLDBProto.AlarmGroupUpdateRequest.parseFrom(request);

                    agUpdateResp = updateAlarmGroup(c, agUpdateReq, requestFrom);

                    auditOperation(c, agUpdateResp.getStatus());

                    Rpc.sendReply(c, agUpdateResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.AlarmGroupUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(err)
                            .build());
                }
                break;

            // An unknown alarm proc shuts down the CLDB, like the other dispatchers.
            default:
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processAlarmOpRpc()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to processAlarmOpRpc()", null);
                break;
        } // End of switch (prog)

    }

    /**
     * Handles every file server procedure routed here. Each case parses the request, calls one
     * handler and sends exactly one reply, or rejects the call with no reply. The returned int
     * tells only a rejected call (-1) from a handled one (0).
     */
    private int processFileServerRequest(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        CLDBProto.FileServerRegisterRequest freq;
        CLDBProto.FileServerRegisterResponse fresp;

        CLDBProto.FileServerHeartbeatRequest hbreq;
        CLDBProto.FileServerHeartbeatResponse cmd;

        CLDBProto.FileServerUpdateEpochRequest fuereq;
        CLDBProto.FileServerUpdateEpochResponse fueresp;

        CLDBProto.FileServerContainerOnFileServerFailRequest fscfreq;
        CLDBProto.FileServerContainerOnFileServerFailResponse fscfresp;

        CLDBProto.FileServerUnRegisterRequest fureq;
        CLDBProto.FileServerUnRegisterResponse furesp;

        CLDBProto.FileServerLookupRequest fsLookReq;
        CLDBProto.FileServerLookupResponse fsLookResp;

        int err;

        // Any procedure not listed falls to the default case and shuts the CLDB down.
        switch (prog) {
            case FileServerRegisterProc:
                try {
                    freq = CLDBProto.FileServerRegisterRequest.parseFrom(request);
                    // Callers without impersonation may register only as NFS clients. That needs
                    // the NFS server flag, posix client info or registerAsClient, and a derived
                    // type of NFS. Since && binds tighter than ||, the reject test is: not NFS
                    // server, or (no posix info and not registerAsClient), or type not NFS. The
                    // request is parsed first because the test reads its fields.
                    if (!c.allowsImpersonation && (!freq.getNfsServer() || (!freq.hasPosixClientInfo()) && !freq.getRegisterAsClient()
                            || getServerType(freq) != CLDBProto.ServerType.NFS)) {
                        if (LOG.isWarnEnabled()) {
                            // Rejections are rate limited in the log. A non-zero result becomes
                            // the new reference time, so a burst of rejected calls logs about one
                            // warning per Util.MIN interval.
                            long tmp = com.galvitor.fs.cldb.util.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.fs.cldb.util.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        // A rejected call gets no protobuf reply. The -1 return is the only result
                        // that differs from a handled call, which returns 0.
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    fresp = registerFileServer(c, freq);
                    Rpc.sendReply(c, fresp);
                } catch (Throwable e) {
                    // Every Throwable, including a parse failure, becomes a status reply carrying
                    // cldbCreds. The caller always gets an answer of the expected response type.
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerRegisterResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerHeartbeatProc:
            case FileServerPriorityHBProc:
                try {
                    hbreq = CLDBProto.FileServerHeartbeatRequest.parseFrom(request);
                    // Without impersonation, only NFS client heartbeats get through: the NFS
                    // server flag and the client heartbeat flag must both be set and the derived
                    // type must be NFS. Any other heartbeat is rejected before any handler state
                    // is touched.
                    if (!c.allowsImpersonation && (!hbreq.getNfsServer() || !hbreq.getNfsClientHeartbeat()
                            || getServerType(hbreq) != CLDBProto.ServerType.NFS)) {
                        if (LOG.isWarnEnabled()) {
                            long tmp = com.galvitor.fs.cldb.util.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.fs.cldb.util.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    cmd = processHeartbeat(c, hbreq);
                    Rpc.sendReply(c, cmd);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerHeartbeatResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerUpdateEpochProc:
                try {
                    // No field of this request affects the check, so it is rejected before
                    // parsing. A malformed body from such a caller is therefore never parsed.
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            long tmp = com.galvitor.fs.cldb.util.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.fs.cldb.util.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    fuereq = CLDBProto.FileServerUpdateEpochRequest.parseFrom(request);
                    fueresp = fileServerUpdateEpoch(fuereq);
                    Rpc.sendReply(c, fueresp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerContainerOnFileServerFailProc:
                try {
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            long tmp = com.galvitor.fs.cldb.util.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.fs.cldb.util.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    fscfreq = CLDBProto.FileServerContainerOnFileServerFailRequest.parseFrom(request);
                    fscfresp = errorNotificationHandler.processWriteFailureReportFromFs(fscfreq);
                    Rpc.sendReply(c, fscfresp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerContainerOnFileServerFailResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerUnRegisterProc:
                try {
                    if (!c.allowsImpersonation) {
                        if (LOG.isWarnEnabled()) {
                            long tmp = com.galvitor.fs.cldb.util.Util.elapsedTimeGreaterThan(lastInsecureLogMsg, com.galvitor.fs.cldb.util.Util.MIN);
                            if (tmp != 0) {
                                lastInsecureLogMsg = tmp;
                                LOG.warn(CLDBServer.displayRPCInfo(c) + " not allowed from non-secured client");
                            }
                        }
                        Rpc.rejectCall(c);
                        return (-1);
                    }
                    fureq = CLDBProto.FileServerUnRegisterRequest.parseFrom(request);
                    furesp = null;
                    // Only an explicit true tierGateway flag routes to the gateway handler. A
                    // missing or false flag goes to the file server handler whatever the server
                    // type is.
                    if (fureq.hasTierGateway() && fureq.getTierGateway()) {
                        furesp = tierGatewayHandler.unregisterGateway(c, fureq);
                    } else {
                        furesp = fileServerHandler.unRegisterFileServer(c, fureq);
                    }
                    Rpc.sendReply(c, furesp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerUnRegisterResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerRemoveProc:
                try {
                    CLDBProto.FileServerRemoveRequest fsrReq = CLDBProto.FileServerRemoveRequest.parseFrom(request);
                    CLDBProto.FileServerRemoveResponse fsrResp = fileServerHandler.removeFileServer(c, fsrReq);
                    // Only a handler that returns is audited, and the entry records the handler's
                    // own status. A call that throws gets an error reply but no audit entry.
                    auditOperation(c, fsrResp.getStatus());
                    Rpc.sendReply(c, fsrResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerRemoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerListProc:
                try {
                    CLDBProto.FileServerListRequest fsListReq = CLDBProto.FileServerListRequest.parseFrom(request);
                    CLDBProto.FileServerListResponse fsListResp = getFileServersInfo(c, fsListReq);
                    auditOperation(c, fsListResp.getStatus());
                    Rpc.sendReply(c, fsListResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerListResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerLookupProc:
                try {
                    fsLookReq = CLDBProto.FileServerLookupRequest.parseFrom(request);
                    fsLookResp = fileServerLookup(c, fsLookReq);
                    auditOperation(c, fsLookResp.getStatus());
                    Rpc.sendReply(c, fsLookResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerMoveProc:
                try {
                    CLDBProto.FileServerMoveRequest fsrmReq = CLDBProto.FileServerMoveRequest.parseFrom(request);
                    CLDBProto.FileServerMoveResponse fsrmResp = fileServerHandler.moveFileServer(c, fsrmReq);
                    auditOperation(c, fsrmResp.getStatus());
                    Rpc.sendReply(c, fsrmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerMoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerRefillProc:
                try {
                    CLDBProto.FileServerRefillRequest req = CLDBProto.FileServerRefillRequest.parseFrom(request);
                    // The storage pool manager's response goes back unchanged and is not audited.
                    Rpc.sendReply(c, spManager.refillFileServerSps(req.getFsId()));
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerRefillResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerModifyProc:
                try {
                    CLDBProto.FileServerModifyRequest fsModifyReq = CLDBProto.FileServerModifyRequest.parseFrom(request);
                    CLDBProto.FileServerModifyResponse fsModifyResp = fileServerHandler.fileServerModify(c, fsModifyReq);
                    auditOperation(c, fsModifyResp.getStatus());
                    Rpc.sendReply(c, fsModifyResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerModifyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerAllowIntoClusterProc:
                try {
                    CLDBProto.FileServerAllowIntoClusterRequest req = CLDBProto.FileServerAllowIntoClusterRequest.parseFrom(request);
                    CLDBProto.FileServerAllowIntoClusterResponse resp = fileServerAllowIntoCluster(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerMoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerMarkMaintenanceProc:
                try {
                    CLDBProto.FileServerMarkMaintenanceRequest fsmmReq = CLDBProto.FileServerMarkMaintenanceRequest.parseFrom(request);
                    CLDBProto.FileServerMarkMaintenanceResponse fsmmResp = fileServerMarkMaintenance(c, fsmmReq);
                    auditOperation(c, fsmmResp.getStatus());
                    Rpc.sendReply(c, fsmmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerMarkMaintenanceResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case FileServerFailoverProc:
                try {
                    CLDBProto.FileServerFailoverRequest fsfReq = CLDBProto.FileServerFailoverRequest.parseFrom(request);
                    CLDBProto.FileServerFailoverResponse fsfResp = fileServerFailover(c, fsfReq);
                    auditOperation(c, fsfResp.getStatus());
                    Rpc.sendReply(c, fsfResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.FileServerFailoverResponse.newBuilder().setStatus(err).build());
                }
                break;
            default:
                /* Should Never Come here */
                if (LOG.isFatalEnabled())
                    LOG.fatal("Unhandled RPC in the call to processFileServerRequest()");

                // Shut down the CLDB
                getCLDB().shutdown("Unhandled RPC in the call to processFileServerRequest()", null);
                break;
        }

        // A call whose handler failed also returns 0, because an error reply has already been
        // sent.
        return (0);
    }
    /**
     * The reported server type picks the handler. A type with no case here gets status 22 and no
     * creds, not an exception.
     */
    CLDBProto.FileServerHeartbeatResponse processHeartbeat(RpcCallContext c, CLDBProto.FileServerHeartbeatRequest hbreq) throws Exception {
        CLDBProto.ServerType serverType = getServerType(hbreq);
        switch (serverType) {
            case MFS:
                return fileServerHandler.processHeartbeat(hbreq);
            case NFS:
                return cldbClientHandler.processClientHeartbeat(hbreq);
            case MAST_GATEWAY:
                return tierGatewayHandler.processHeartbeat(c, hbreq);
            case S3_SERVER:
                return s3ServerHandler.processHeartbeat(hbreq);
        }
        // Reached only when the server type matches none of the cases above.
        return CLDBProto.FileServerHeartbeatResponse.newBuilder().setStatus(22).build();
    }
    /**
     * Registration uses the same server type dispatch as heartbeats. The type that registered a
     * node should match the type its heartbeats report, or they reach different handlers.
     */
    CLDBProto.FileServerRegisterResponse registerFileServer(RpcCallContext c, CLDBProto.FileServerRegisterRequest freq) throws Exception {
        CLDBProto.ServerType serverType = getServerType(freq);
        switch (serverType) {
            case MFS:
                return fileServerHandler.registerFileServer(c, freq);
            case NFS:
                return cldbClientHandler.registerClient(c, freq);
            case MAST_GATEWAY:
                return tierGatewayHandler.registerGateway(c, freq);
            case S3_SERVER:
                return s3ServerHandler.registerS3Server(c, freq);
        }
        // Reached only when the server type matches none of the cases above.
        return CLDBProto.FileServerRegisterResponse.newBuilder().setStatus(22).build();
    }
    /**
     * The order of checks matters. An explicit serverType always wins. Without it, a tier gateway
     * flag takes priority over the NFS client heartbeat flag. A request with neither defaults to
     * MFS.
     */
    private CLDBProto.ServerType getServerType(CLDBProto.FileServerHeartbeatRequest req) {

        if (req.hasServerType())
            return req.getServerType();

        //Support for legacy FS
        if (req.hasTierGateway() && req.getTierGateway())
            return CLDBProto.ServerType.MAST_GATEWAY;

        if (req.hasNfsClientHeartbeat() && req.getNfsClientHeartbeat()){
             return CLDBProto.ServerType.NFS;
        }

        return CLDBProto.ServerType.MFS;
    }
    /**
     * Mirrors the heartbeat variant, but posix client info or registerAsClient marks an NFS
     * client. Without serverType, a tierGateway request is a gateway even if it also carries posix
     * client info.
     */
    private CLDBProto.ServerType getServerType(CLDBProto.FileServerRegisterRequest req) {

        if (req.hasServerType())
            return req.getServerType();

        //Support for legacy FS
        if (req.hasTierGateway() && req.getTierGateway())
            return CLDBProto.ServerType.MAST_GATEWAY;

        // getRegisterAsClient is read without a has check, so an unset field takes its default
        // value here.
        if (req.hasPosixClientInfo() || req.getRegisterAsClient())
            return CLDBProto.ServerType.NFS;

        return CLDBProto.ServerType.MFS;
    }
    /**
     * Dispatches tier RPCs and the gateway balancer status query. Unlike the file server path, no
     * impersonation check is made and nothing is returned. Each case audits the handler's status
     * and sends exactly one reply.
     */
    private void processTierOpRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
        CLDBProto.TierCreateRequest tcReq;
        CLDBProto.TierCreateResponse tcResp;

        CLDBProto.TierModifyRequest tmReq;
        CLDBProto.TierModifyResponse tmResp;

        CLDBProto.TierLookupRequest tlReq;
        CLDBProto.TierLookupResponse tlResp;

        CLDBProto.TierListRequest tlqReq;
        CLDBProto.TierListResponse tlqResp;

        CLDBProto.TierRemoveRequest trReq;
        CLDBProto.TierRemoveResponse trResp;

        int err;

        switch (prog) {
            case TierCreateProc:
                try {
                    tcReq = CLDBProto.TierCreateRequest.parseFrom(request);
                    tcResp = tierManager.tierCreate(c, tcReq);
                    // The audit runs only after tierCreate returns, so a create that throws is not
                    // audited.
                    auditOperation(c, tcResp.getStatus());
                    Rpc.sendReply(c, tcResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierCreateResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierModifyProc:
                try {
                    tmReq = CLDBProto.TierModifyRequest.parseFrom(request);
                    tmResp = tierManager.tierModify(c, tmReq);
                    auditOperation(c, tmResp.getStatus());
                    Rpc.sendReply(c, tmResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierModifyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierLookupProc:
                try {
                    tlReq = CLDBProto.TierLookupRequest.parseFrom(request);
                    tlResp = tierManager.tierLookup(c, tlReq);
                    auditOperation(c, tlResp.getStatus());
                    Rpc.sendReply(c, tlResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierListProc:
                try {
                    tlqReq = CLDBProto.TierListRequest.parseFrom(request);
                    tlqResp = tierManager.getTierList(c, tlqReq);
                    auditOperation(c, tlqResp.getStatus());
                    Rpc.sendReply(c, tlqResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierListResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierGatewayBalancerInfoProc:
                try {
                    CLDBProto.MastGatewayBalancerStatusRequest req = CLDBProto.MastGatewayBalancerStatusRequest.parseFrom(request);
                    CLDBProto.MastGatewayBalancerStatusResponse resp = tierGatewayHandler.getGwBalanceInfo(c, req);
                    auditOperation(c, resp.getStatus());
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    // This error reply carries only the status, without cldbCreds.
                    Rpc.sendReply(c, CLDBProto.MastGatewayBalancerStatusResponse.newBuilder().setStatus(err).build());
                }
                break;

            case TierRemoveProc:
                try {
                    trReq = CLDBProto.TierRemoveRequest.parseFrom(request);
                    trResp = tierManager.tierRemove(c, trReq);
                    auditOperation(c, trResp.getStatus());
                    Rpc.sendReply(c, trResp);
                } catch (Throwable e) {
                    err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierRemoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            // Reaching this branch means a procedure was routed here that this switch has no case
            // for, and the CLDB is shut down rather than left without a reply path.
            default:
                /* Should Never Come here */
                if (LOG.isFatalEnabled())
                    LOG.fatal("Unhandled RPC in the call to processTierOpRpc()");

                // Shut down the CLDB
                getCLDB().shutdown("Unhandled RPC in the call to processTierOpRpc()", null);
                break;
        }

    }

    private void processOffloadRuleOpRpc(CLDBProto.CLDBProg proc, RpcCallContext c, byte[] msg) throws Exception {
        CLDBProto.OffloadRuleCreateResponse res;
        int err;
        switch (proc) {
            case OffloadRuleCreateProc:
                try {
                    CLDBProto.OffloadRuleCreateRequest req = CLDBProto.OffloadRuleCreateRequest.parseFrom(msg);
                    res = offloadRuleManager.ruleCreate(c, req);
                    auditOperation(c, res.getStatus());
                    Rpc.sendReply(c, res);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleCreateResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
            case OffloadRuleModifyProc:
                try {
                    CLDBProto.OffloadRuleModifyRequest req = CLDBProto.OffloadRuleModifyRequest.parseFrom(msg);
                    CLDBProto.OffloadRuleModifyResponse res1 = offloadRuleManager.ruleModify(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleModifyResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
            case OffloadRuleLookupProc:
                try {
                    CLDBProto.OffloadRuleLookupRequest req = CLDBProto.OffloadRuleLookupRequest.parseFrom(msg);
                    CLDBProto.OffloadRuleLookupResponse res1 = offloadRuleManager.ruleLookup(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleLookupResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
            case OffloadRuleListProc:
                try {
                    CLDBProto.OffloadRuleListRequest req = CLDBProto.OffloadRuleListRequest.parseFrom(msg);
                    CLDBProto.OffloadRuleListResponse res1 = offloadRuleManager.ruleList(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleListResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
            case OffloadRuleRemoveProc:
                try {
                    CLDBProto.OffloadRuleRemoveRequest req = CLDBProto.OffloadRuleRemoveRequest.parseFrom(msg);
                    CLDBProto.OffloadRuleRemoveResponse res1 = offloadRuleManager.ruleRemove(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.OffloadRuleRemoveResponse.newBuilder().setCreds(cldbCreds)
                            .setStatus(err).build());
                }
                return;
        }
        if (LOG.isFatalEnabled()) {
            LOG.fatal("Unhandled RPC in the call to processOffloadRuleOpRpc()");
        }
        getCLDB().shutdown("Unhandled RPC in the call to processOffloadRuleOpRpc()", null);
    }
    private void processFilterOpRpc(CLDBProto.CLDBProg proc, RpcCallContext c, byte[] msg) throws Exception {
        LOG.info("processing filter rpc");
        CLDBProto.FileFilterCreateResponse res;
        int err;
        // List and lookup only need read access; everything else needs full control
        int checkAction = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
        if (proc == CLDBProto.CLDBProg.FileFilterListProc || proc == CLDBProto.CLDBProg.FileFilterLookupProc)
            checkAction = SecurityCommandHelper.CLUSTER_READ_MASK;
        switch (proc) {
            case FileFilterCreateProc:
                try {
                    CLDBProto.FileFilterCreateRequest req = CLDBProto.FileFilterCreateRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterCreateResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    res = fileFilterManager.filterCreate(c, req);
                    Rpc.sendReply(c, res);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterCreateResponse.newBuilder().setStatus(err).build());
                }
                return;
            case FileFilterUpdateProc:
                try {
                    CLDBProto.FileFilterUpdateRequest req = CLDBProto.FileFilterUpdateRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterUpdateResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    CLDBProto.FileFilterUpdateResponse res1 = fileFilterManager.filterUpdate(c, req);
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterUpdateResponse.newBuilder().setStatus(err).build());
                }
                return;
            case FileFilterListProc:
                try {
                    CLDBProto.FileFilterListRequest req = CLDBProto.FileFilterListRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterListResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    CLDBProto.FileFilterListResponse res1 = fileFilterManager.filterList(c, req);
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterListResponse.newBuilder().setStatus(err).build());
                }
                return;
            case FileFilterLookupProc:
                try {
                    CLDBProto.FileFilterLookupRequest req = CLDBProto.FileFilterLookupRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterLookupResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    CLDBProto.FileFilterLookupResponse res1 = fileFilterManager.filterLookup(c, req);
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterLookupResponse.newBuilder().setStatus(err).build());
                }
                return;
            case FileFilterRemoveProc:
                try {
                    CLDBProto.FileFilterRemoveRequest req = CLDBProto.FileFilterRemoveRequest.parseFrom(msg);
                    Security.CredentialsMsg creds = req.getCreds();
                    if (creds == null || !canPerformActionOnCluster(creds, checkAction)) {
                        Rpc.sendReply(c, CLDBProto.FileFilterRemoveResponse.newBuilder().setStatus(1).build());
                        return;
                    }
                    CLDBProto.FileFilterRemoveResponse res1 = fileFilterManager.filterRemove(c, req);
                    auditOperation(c, res1.getStatus());
                    Rpc.sendReply(c, res1);
                } catch (Throwable t) {
                    err = dumpException(c, t);
                    Rpc.sendReply(c, CLDBProto.FileFilterRemoveResponse.newBuilder().setStatus(err).build());
                }
                return;
        }
    }

    /**
     * Handles one volume-related RPC. Each case parses the request bytes, calls the handler,
     * audits the returned status and replies. In most cases any Throwable, including parse
     * failures and Errors, goes through dumpException, and the client gets a response of the
     * matching type carrying the error code that dumpException returns, usually with cldbCreds
     * attached.
     */
    private void processVolumeOpRpc(CLDBProto.CLDBProg prog,
                                     final RpcCallContext c, final byte[] request) throws Exception {
        // Read once from this thread's value. Only the volume lookup passes it on to the handler.
        Common.IPAddress requestFrom = thrLocalCaller.get();
        switch(prog) {
            case VolumeLookupProc:
                // Test event hook. When event 1403 is enabled and a return value is registered for
                // this procedure number, that status is sent back directly. The real lookup, its
                // audit and the CLDB credentials are all skipped. A null value means no override,
                // and the normal lookup runs.
                if (tedServer != null && tedServer.eventEnabled(1403)) {
                    Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.VolumeLookupProc.getNumber());
                    if (ret != null) {
                        Rpc.sendReply(c, CLDBProto.VolumeLookupResponse.newBuilder().setStatus(ret).build());
                        // This break leaves the switch, not just the if, so no lookup runs after
                        // an injected reply.
                        break;
                    }
                }
                try {
                    CLDBProto.VolumeLookupRequest vlReq = CLDBProto.VolumeLookupRequest.parseFrom(request);
                    CLDBProto.VolumeLookupResponse vlResp = volumeManager.volumeLookup(c, vlReq, requestFrom);
                    auditOperation(c, vlResp.getStatus());
                    // Lookup replies go through checkModeAndSendReply rather than a plain send.
                    // The error reply below still uses Rpc.sendReply.
                    checkModeAndSendReply(c, vlResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeUpdateProc:
                try {
                    CLDBProto.VolumeUpdateRequest vuReq = CLDBProto.VolumeUpdateRequest.parseFrom(request);
                    CLDBProto.VolumeUpdateResponse vuResp = volumeManager.volumeUpdate(c, vuReq);
                    auditOperation(c, vuResp.getStatus());
                    Rpc.sendReply(c, vuResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case GetDataSizeToMirrorProc:
                try {
                    CLDBProto.GetDataSizeToMirrorRequest getSizeReq = CLDBProto.GetDataSizeToMirrorRequest.parseFrom(request);
                    // This response is not audited; the handler's result is sent back as is.
                    CLDBProto.GetDataSizeToMirrorResponse response = volumeManager.getDataSizeToMirror(c, getSizeReq);
                    Rpc.sendReply(c, response);
                } catch (Throwable e) {
                    int error = dumpException(c, e);
                    // The error reply carries no CLDB credentials, unlike most other cases. The
                    // balance, DARE clear, tier gateway, slave gateway, FCR and container group
                    // error replies behave the same way.
                    Rpc.sendReply(c, CLDBProto.GetDataSizeToMirrorResponse.newBuilder().setStatus(error).build());
                }
                break;
            case VolumePropertiesLookupProc:
                // Same event hook as the volume lookup, keyed by this procedure's own number.
                if (tedServer != null && tedServer.eventEnabled(1403)) {
                    Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.VolumePropertiesLookupProc.getNumber());
                    if (ret != null) {
                        Rpc.sendReply(c, CLDBProto.VolumePropertiesLookupResponse.newBuilder().setStatus(ret).build());
                        break;
                    }
                }
                try {
                    CLDBProto.VolumePropertiesLookupRequest vpReq = CLDBProto.VolumePropertiesLookupRequest.parseFrom(request);
                    CLDBProto.VolumePropertiesLookupResponse vpResp = volumeManager.volumePropertiesLookup(c, vpReq);
                    auditOperation(c, vpResp.getStatus());
                    checkModeAndSendReply(c, vpResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumePropertiesLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeCreateProc:
                try {
                    CLDBProto.VolumeCreateRequest vcReq = CLDBProto.VolumeCreateRequest.parseFrom(request);
                    CLDBProto.VolumeCreateResponse vcResp = volumeManager.volumeCreate(c, vcReq);
                    auditOperation(c, vcResp.getStatus());
                    Rpc.sendReply(c, vcResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeCreateResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeRemoveProc:
                try {
                    CLDBProto.VolumeRemoveRequest vrReq = CLDBProto.VolumeRemoveRequest.parseFrom(request);
                    CLDBProto.VolumeRemoveResponse vrResp = volumeManager.removeVolume(c, vrReq);
                    auditOperation(c, vrResp.getStatus());
                    Rpc.sendReply(c, vrResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeRemoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeRenameProc:
                try {
                    CLDBProto.VolumeRenameRequest vrenReq = CLDBProto.VolumeRenameRequest.parseFrom(request);
                    CLDBProto.VolumeRenameResponse vrenResp = volumeManager.renameVolume(c, vrenReq);
                    auditOperation(c, vrenResp.getStatus());
                    Rpc.sendReply(c, vrenResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeRenameResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumePromoteProc: {
                boolean isValidPromoteRequest = false;
                CLDBProto.VolumePromoteRequest vpromReq = null;
                // Stays 0 unless the promote returns status 0 and the volume id is resolved.
                int numContainers = 0;
                try {
                    vpromReq = CLDBProto.VolumePromoteRequest.parseFrom(request);
                    // Promote, change-mirror-mode and list go through this class's own methods
                    // rather than volumeManager.
                    CLDBProto.VolumePromoteResponse vpromResp = volumePromote(c, vpromReq);
                    isValidPromoteRequest = (vpromResp.getStatus() == 0);
                    if (isValidPromoteRequest) {
                        // get the number of containers for the promoted volume
                        int volumeId = volumeMap.getVolumeIdFromName(vpromReq.getVolumeName());
                        // Computed inside the try so that a failure here becomes an error reply
                        // and, through the flag, skips conversion.
                        numContainers = getDestNumOfContainers(volumeId);
                    }
                    auditOperation(c, vpromResp.getStatus());
                    Rpc.sendReply(c, vpromResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    // Reset because the flag can already be true when a later step in the try
                    // block throws, such as resolving the volume id or counting containers.
                    // Conversion must not start after an error reply.
                    isValidPromoteRequest = false;
                    Rpc.sendReply(c,
                            CLDBProto.VolumePromoteResponse.newBuilder().setErrMsg("unexpected error occured - check CLDB logs").setStatus(err).build());
                }
                // Conversion starts only after the success reply has been sent, and it runs
                // outside the try block. An exception while building the request or inside
                // convertVolume therefore leaves this method instead of becoming an error reply.
                if (isValidPromoteRequest) { // validate the response, only then initiate volume promote.
                    CLDBProto.VolumeChangeMirrorModeRequest vcmmReq = null;
                    // The conversion request turns mirror mode off, marks itself as a promote and
                    // carries the container count found above. Priority is fixed at 1.
                    vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder()
                            .setVolumeName(vpromReq.getVolumeName())
                            .setVolumeId(volumeMap.getVolumeIdFromName(vpromReq.getVolumeName()))
                            .setMirrorMode(false)
                            .setToPromote(true)
                            .setNumofContainers(numContainers)
                            .setPriority(EXTERNAL_REQUEST_PRIORITY).build();
                    VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(volumeMap.getVolumeIdFromName(vpromReq.getVolumeName()));
                    // Same tier handling as the change-mirror-mode path: the request is copied and
                    // tierVolume is set when the volume has tier properties.
                    if(vInfo.getVolumeProperties().hasTierProps()) {
                        vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder(vcmmReq).setTierVolume(true).build();
                    }

                    // This is the same call the change-mirror-mode path makes, with CLDB
                    // credentials, the CLDB port and the caller's binding.
                    volumeMirror.convertVolume(vcmmReq, cldbCreds, false, cldbPort, c.binding);
                }
                break;
            }
            case VolumeMountProc:
                try {
                    CLDBProto.VolumeMountRequest vmReq = CLDBProto.VolumeMountRequest.parseFrom(request);
                    CLDBProto.VolumeMountResponse vmResp = volumeManager.mountVolume(c, vmReq);
                    auditOperation(c, vmResp.getStatus());
                    Rpc.sendReply(c, vmResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeMountResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeChangeMirrorModeProc: {
                boolean isValidConvertRequest = false;
                CLDBProto.VolumeChangeMirrorModeRequest vcmmReq = null;
                try {
                    vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.parseFrom(request);
                    // Status 0 is the only outcome that leads to forwarding below.
                    CLDBProto.VolumeChangeMirrorModeResponse vcmmResp = volumeChangeMirrorMode(c, vcmmReq);
                    isValidConvertRequest = (vcmmResp.getStatus() == 0);
                    auditOperation(c, vcmmResp.getStatus());
                    Rpc.sendReply(c, vcmmResp);

                    // The client has its reply before the request is forwarded. A zero status is
                    // the only thing that triggers conversion.
                    if (isValidConvertRequest) {// validate the response, only then forward request to volumeMirror
                        // convertVolume always gets a request with a volume id. When the client
                        // sent only a name, the id is resolved from the volume map.
                        if (!vcmmReq.hasVolumeId()) {
                            vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder(vcmmReq).
                                    setVolumeId(volumeMap.getVolumeIdFromName(vcmmReq.getVolumeName())).build();
                        }
                        VolumeInfoInMemory vInfo = volumeMap.getVolumeInfoInMemory(volumeMap.getVolumeIdFromName(vcmmReq.getVolumeName()));
                        // Protobuf messages are immutable, so the tier flag is added by copying
                        // the request into a new builder. Volumes with tier properties are
                        // forwarded with tierVolume set.
                        if(vInfo.getVolumeProperties().hasTierProps()) {
                            vcmmReq = CLDBProto.VolumeChangeMirrorModeRequest.newBuilder(vcmmReq).setTierVolume(true).build();
                        }
                        volumeMirror.convertVolume(vcmmReq, cldbCreds, false, cldbPort, c.binding);
                    }
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeChangeMirrorModeResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            }
            case VolumeUnMountProc:
                try {
                    CLDBProto.VolumeUnMountRequest vumReq = CLDBProto.VolumeUnMountRequest.parseFrom(request);
                    CLDBProto.VolumeUnMountResponse vumResp = volumeManager.unmountVolume(c, vumReq);
                    auditOperation(c, vumResp.getStatus());
                    Rpc.sendReply(c, vumResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeUnMountResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeShowMountsProc:
                try {
                    CLDBProto.VolumeShowMountsRequest vsmReq = CLDBProto.VolumeShowMountsRequest.parseFrom(request);
                    CLDBProto.VolumeShowMountsResponse vsmResp = volumeManager.showVolumeMountInfo(c, vsmReq);
                    auditOperation(c, vsmResp.getStatus());
                    Rpc.sendReply(c, vsmResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeShowMountsResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeListProc:
                try {
                    CLDBProto.VolumeListRequest vReq = CLDBProto.VolumeListRequest.parseFrom(request);
                    CLDBProto.VolumeListResponse vResp = volumeList(c, vReq);
                    auditOperation(c, vResp.getStatus());
                    Rpc.sendReply(c, vResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeListResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumePutInGfsckProc:
                try {
                    CLDBProto.VolumePutInGfsckRequest vumReq = CLDBProto.VolumePutInGfsckRequest.parseFrom(request);
                    CLDBProto.VolumePutInGfsckResponse vumResp = volumeManager.putVolumeInGfsckMode(c, vumReq);
                    auditOperation(c, vumResp.getStatus());
                    Rpc.sendReply(c, vumResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumePutInGfsckResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;
            case VolumeRemoveFromGfsckProc:
                try {
                    CLDBProto.VolumeRemoveFromGfsckRequest vumReq = CLDBProto.VolumeRemoveFromGfsckRequest.parseFrom(request);
                    CLDBProto.VolumeRemoveFromGfsckResponse vumResp = volumeManager.removeVolumeFromGfsckMode(c, vumReq);
                    auditOperation(c, vumResp.getStatus());
                    Rpc.sendReply(c, vumResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeRemoveFromGfsckResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumeContainersMapProc:
                try {
                    CLDBProto.VolumeContainersMapRequest vcmReq = CLDBProto.VolumeContainersMapRequest.parseFrom(request);
                    // The handler receives only the request, without the call context.
                    CLDBProto.VolumeContainersMapResponse vcmResp = volumeManager.volumeContainersMap(vcmReq);
                    auditOperation(c, vcmResp.getStatus());
                    Rpc.sendReply(c, vcmResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeContainersMapResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumeMoveProc:
                try {
                    CLDBProto.VolumeMoveRequest vmvReq = CLDBProto.VolumeMoveRequest.parseFrom(request);
                    CLDBProto.VolumeMoveResponse vmvResp = volumeManager.moveVolume(c, vmvReq);
                    auditOperation(c, vmvResp.getStatus());
                    Rpc.sendReply(c, vmvResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeMoveResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumeBalanceProc:
                try {
                    CLDBProto.VolumeBalanceRequest volBalRequest = CLDBProto.VolumeBalanceRequest.parseFrom(request);
                    CLDBProto.VolumeBalanceResponse response = volumeManager.balanceVolume(c, volBalRequest);
                    auditOperation(c, response.getStatus());
                    Rpc.sendReply(c, response);
                } catch (Throwable e) {
                    int error = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeBalanceResponse.newBuilder().setStatus(error).build());
                }
                break;
            case VolumeDareClearProc:
                try {
                    CLDBProto.VolumeDareClearRequest dareRequest = CLDBProto.VolumeDareClearRequest.parseFrom(request);
                    CLDBProto.VolumeDareClearResponse response = volumeManager.updateDare(c, dareRequest);
                    auditOperation(c, response.getStatus());
                    Rpc.sendReply(c, response);
                } catch (Throwable e) {
                    int error = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeDareClearResponse.newBuilder().setStatus(error).build());
                }
                break;
            case VolumeFixPromotedProc: {

                // This case has no try block. A parse error or a failure in the handler leaves
                // this method as an exception, and no error reply or audit is sent from here.
                CLDBProto.VolumeFixPromotedRequest promotedVolumeFixReq = CLDBProto.VolumeFixPromotedRequest.parseFrom(request);
                CLDBProto.VolumeFixPromotedResponse response =
                        volumeManager.fixPromotedVolumeMirrorInfo(promotedVolumeFixReq.getVolumeName());
                auditOperation(c, response.getStatus());
                Rpc.sendReply(c, response);
                break;
            }

            case StartVolumeTierOpProc:
                try {
                    CLDBProto.StartVolumeTierOpRequest voReq =  CLDBProto.StartVolumeTierOpRequest.parseFrom(request);
                    // Credentials from the request are used when present. Otherwise null is passed
                    // along with the call context.
                    Security.CredentialsMsg creds = getUserCreds(c, voReq.hasCreds() ? voReq.getCreds() : null);
                    CLDBProto.StartVolumeTierOpResponse voResp = tierGatewayHandler.processVolumeTierCmd(c,
                            creds, true, voReq);
                    auditOperation(c, voResp.getStatus());
                    Rpc.sendReply(c, voResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.StartVolumeTierOpResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case UpdateTaskStatusProc:
                try {
                    CLDBProto.UpdateTaskStatusRequest utReq = CLDBProto.UpdateTaskStatusRequest.parseFrom(request);
                    CLDBProto.UpdateTaskStatusResponse utResp = tierGatewayHandler.updateTaskStatus(c, utReq);
                    auditOperation(c, utResp.getStatus());
                    Rpc.sendReply(c, utResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.UpdateTaskStatusResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case GetTierVolumePropertiesProc:
                try {
                    CLDBProto.GetTierVolumePropsRequest gtReq = CLDBProto.GetTierVolumePropsRequest.parseFrom(request);
                    CLDBProto.GetTierVolumePropsResponse gtResp = tierGatewayHandler.getTierVolumeProps(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetTierVolumePropsResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case VolumeTierGatewayProc:
                try {
                    CLDBProto.VolumeTierGatewayRequest gtReq = CLDBProto.VolumeTierGatewayRequest.parseFrom(request);
                    CLDBProto.VolumeTierGatewayResponse gtResp = tierGatewayHandler.getTierGateway(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.VolumeTierGatewayResponse.newBuilder().setStatus(err).build());
                }
                break;

            case GetTierEncryptionKeyProc:
                try {
                    CLDBProto.GetTierEncryptionKeyRequest teReq = CLDBProto.GetTierEncryptionKeyRequest.parseFrom(request);
                    CLDBProto.GetTierEncryptionKeyResponse teResp = volumeManager.tierEncryptionKeyLookup(c, teReq);
                    auditOperation(c, teResp.getStatus());
                    Rpc.sendReply(c, teResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetTierEncryptionKeyResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case GetTierJobStatusProc:
                try {
                    CLDBProto.GetTierJobStatusRequest gtReq = CLDBProto.GetTierJobStatusRequest.parseFrom(request);
                    // Same credential rule as starting a tier operation: the request's credentials
                    // are used if present, otherwise null.
                    Security.CredentialsMsg creds = getUserCreds(c, gtReq.hasCreds() ? gtReq.getCreds() : null);
                    // Only the volume id and the resolved credentials are passed on; the call
                    // context is not.
                    CLDBProto.GetTierJobStatusResponse gtResp = tierGatewayHandler.getTierJobStatus(gtReq.getVolId(), creds);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetTierJobStatusResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case GetVolumeTierStatsProc:
                try {
                    CLDBProto.GetVolumeTierStatsRequest tsReq = CLDBProto.GetVolumeTierStatsRequest.parseFrom(request);
                    Security.CredentialsMsg creds = getUserCreds(c, tsReq.hasCreds() ? tsReq.getCreds() : null);
                    CLDBProto.GetVolumeTierStatsResponse tsResp = tierGatewayHandler.lookupTierStats(
                            tsReq.getVolId(), creds);
                    auditOperation(c, tsResp.getStatus());
                    Rpc.sendReply(c, tsResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.GetVolumeTierStatsResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
                }
                break;

            case TierVolumeGatewayLookupProc:
                try {
                    CLDBProto.TierVolumeGatewayLookupRequest gtReq = CLDBProto.TierVolumeGatewayLookupRequest.parseFrom(request);
                    CLDBProto.TierVolumeGatewayLookupResponse gtResp = tierGatewayHandler.lookupTierVolumeGatewayState(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierVolumeGatewayLookupResponse.newBuilder().setStatus(err).build());
                }
                break;
            case TierGatewayLookupProc:
                try {
                    CLDBProto.TierGatewayLookupRequest gtReq = CLDBProto.TierGatewayLookupRequest.parseFrom(request);
                    CLDBProto.TierGatewayLookupResponse gtResp = tierGatewayHandler.lookupTierGatewayState(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.TierGatewayLookupResponse.newBuilder().setStatus(err).build());
                }
                break;

            case SlaveGatewayStatusProc:
                try {
                    CLDBProto.SlaveGatewayStatusRequest gtReq = CLDBProto.SlaveGatewayStatusRequest.parseFrom(request);
                    CLDBProto.SlaveGatewayStatusResponse gtResp = tierGatewayHandler.getSlaveGatewayStatus(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.SlaveGatewayStatusResponse.newBuilder().setStatus(err).build());
                }
                break;
            case MastGwFcrProc:
                try {
                    CLDBProto.MastGwFcrRequest gtReq = CLDBProto.MastGwFcrRequest.parseFrom(request);
                    CLDBProto.MastGwFcrResponse gtResp = tierGatewayHandler.processFcrRequest(c, gtReq);
                    auditOperation(c, gtResp.getStatus());
                    Rpc.sendReply(c, gtResp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.MastGwFcrResponse.newBuilder().setStatus(err).build());
                }
                break;
            case CGReportProc:
                try {
                    CLDBProto.CGReportRequest req = CLDBProto.CGReportRequest.parseFrom(request);
                    // Container group reports are verified and answered, but not audited.
                    CLDBProto.CGReportResponse resp = cgManager.verifyCGReport(req);
                    Rpc.sendReply(c, resp);
                } catch (Throwable e) {
                    int err = dumpException(c, e);
                    Rpc.sendReply(c, CLDBProto.CGReportResponse.newBuilder().setStatus(err).build());
                }
                break;

            case SecurityPolicyBulkAttachProc: {
                // Like the fix-promoted case, there is no try block here. Failures propagate out
                // of this method without an error reply or audit from this code.
                CLDBProto.SecurityPolicyBulkAttachRequest req = CLDBProto.SecurityPolicyBulkAttachRequest.parseFrom(request);
                CLDBProto.SecurityPolicyBulkAttachResponse response = volumeManager.attachSecurityPolicy(req);
                auditOperation(c, response.getStatus());
                Rpc.sendReply(c, response);
                break;
            }

            // Only volume-operation programs are expected here. Any other value is treated as
            // fatal and shuts down the CLDB, so a new procedure needs its own case before it is
            // routed to this method.
            default:
                // The guard only avoids building the log call when fatal logging is off; the
                // shutdown below happens either way.
                if (LOG.isFatalEnabled()) {
                    LOG.fatal("Unhandled RPC in the call to processVolumeOpRpc()");
                }
                getCLDB().shutdown("Unhandled RPC in the call to " + "processVolumeOpRpc()", null);
        }
    }

  /**
   * Container reports are accepted only from callers allowed to impersonate. Others are rejected
   * before the request bytes are parsed. Returns -1 on rejection and 0 otherwise, even when the
   * reply carries an error status.
   */
  private int processContainerReportRpc(CLDBProto.CLDBProg prog, RpcCallContext c, byte[] request) throws Exception {
    if (!c.allowsImpersonation) {
      if (LOG.isWarnEnabled()) {
        // A nonzero result means more than Util.MIN has passed since the last warning. It becomes
        // the new reference, which limits logging to one warning per interval. Rejection happens
        // either way.
        long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
        if (tmp != 0) {
          lastInsecureLogMsg = tmp;
          LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
        }
      }
      // Return right after rejecting so that no reply is also sent for this call.
      Rpc.rejectCall(c);
      return -1;
    }

    switch(prog) {
      case FileServerActiveContainerReportProc: {
        try {
          CLDBProto.FileServerActiveContainerReportRequest fsacreq = CLDBProto.FileServerActiveContainerReportRequest.parseFrom(request);
          CLDBProto.FileServerActiveContainerReportResponse fsacresp = fileServerActiveContainerReport(c, fsacreq);
          Rpc.sendReply(c, fsacresp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.FileServerActiveContainerReportResponse.newBuilder().setCreds(cldbCreds).setStatus(err).build());
        }
        break;
      }
      case FileServerReadwriteCidMapsProc:
      case FileServerVolumeListProc:
      case FileServerSnapshotCidMapsProc: {
        // These three procedures are parsed and answered by fcrProcessor itself, so no reply is
        // sent here.
        fcrProcessor.processFcr(prog, c, request);
        break;
      }
      default: {
        if (LOG.isFatalEnabled()) {
          LOG.fatal("Unhandled RPC in the call to processContainerReportRpc()");
        }
        // An unrouted program number shuts the CLDB down rather than leaving the caller without a
        // reply. The method still returns 0 afterward.
        getCLDB().shutdown("Unhandled RPC in the call to processContainerReportRpc()", null);
      }
    }
    return 0;
  }
  /**
   * Only some cases are audited (size update, remove, restore, restore status, list, preserve),
   * and only on the success path. Error replies built in a catch block are never audited.
   */
  private int processSnapshotRpc(CLDBProto.CLDBProg prog,
                                 RpcCallContext c,
                                 byte[] request) throws Exception {
    switch(prog) {
      case SnapshotLookupProc: {
        try {
          CLDBProto.SnapshotLookupRequest sslReq =
                  CLDBProto.SnapshotLookupRequest.parseFrom(request);
          CLDBProto.SnapshotLookupResponse sslResp = snapshotProcessor.snapshotLookup(sslReq);
          checkModeAndSendReply(c, sslResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotLookupResponse.newBuilder()
                  .setCreds(cldbCreds)
                  .setStatus(err)
                  .build());
        }
        break;
      }
      case SnapshotSizeUpdateProc: {
        try {
          CLDBProto.SnapshotSizeUpdateRequest req =
              CLDBProto.SnapshotSizeUpdateRequest.parseFrom(request);

          CLDBProto.SnapshotSizeUpdateResponse resp =
              SnapshotSizeProcessor.getInstance().processSnapshotSizeUpdateRequest(req);
          auditOperation(c, resp.getStatus());
          Rpc.sendReply(c, resp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotsPreserveResponse.newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotRemoveProc: {
        // When tedServer exists and event 1403 is enabled, a stored return value for
        // SnapshotRemoveProc replaces the real removal. The reply then carries only that status. A
        // null value falls through to normal processing.
        if (tedServer != null && tedServer.eventEnabled(1403)) {
          Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.SnapshotRemoveProc.getNumber());
          if (ret != null) {
            Rpc.sendReply(c, CLDBProto.SnapshotRemoveResponse.newBuilder().setStatus(ret).build());
            break;
          }
        }
        try {
          CLDBProto.SnapshotRemoveRequest srReq =
                  CLDBProto.SnapshotRemoveRequest.parseFrom(request);
          CLDBProto.SnapshotRemoveResponse srResp = snapshotProcessor.snapshotRemove(c, srReq);
          auditOperation(c, srResp.getStatus());
          Rpc.sendReply(c, srResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotRemoveResponse.newBuilder()
                  .setCreds(cldbCreds)
                  .setStatus(err)
                  .build());
        }
        break;
      }
      case SnapshotRestoreProc: {
        try {
          CLDBProto.SnapshotRestoreRequest srReq =
              CLDBProto.SnapshotRestoreRequest.parseFrom(request);
          CLDBProto.SnapshotRestoreResponse srResp = snapshotProcessor.snapshotRestore(c, srReq);
          auditOperation(c, srResp.getStatus());
          Rpc.sendReply(c, srResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotRestoreResponse.newBuilder()
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotRestoreStatusProc: {
        try {
          CLDBProto.SnapshotRestoreStatusRequest srReq =
              CLDBProto.SnapshotRestoreStatusRequest.parseFrom(request);
          CLDBProto.SnapshotRestoreStatusResponse srResp = snapshotProcessor.snapshotRestoreStatus(c, srReq);
          auditOperation(c, srResp.getStatus());
          Rpc.sendReply(c, srResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotRestoreStatusResponse.newBuilder()
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotCreateInitProc: {
        try {
          // The three snapshot-create steps require impersonation. The check is inside the try
          // block, but rejection returns directly and never reaches the catch.
          if(c.allowsImpersonation) {
            CLDBProto.SnapshotCreateInitRequest sciReq =
                CLDBProto.SnapshotCreateInitRequest.parseFrom(request);
            CLDBProto.SnapshotCreateInitResponse sciResp = snapshotProcessor.snapshotCreateInit(sciReq);
            Rpc.sendReply(c, sciResp);
          } else {
            if(LOG.isWarnEnabled()) {
              long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
              if (tmp != 0) {
                lastInsecureLogMsg = tmp;
                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
              }
            }
            Rpc.rejectCall(c);
            return -1;
          }
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotCreateInitResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotCreateAllocCidsProc: {
        try {
          if (c.allowsImpersonation) {
            CLDBProto.SnapshotCreateAllocCidsRequest scacReq =
                CLDBProto.SnapshotCreateAllocCidsRequest.parseFrom(request);
            CLDBProto.SnapshotCreateAllocCidsResponse scacResp = snapshotProcessor.allocateSnapshotCids(scacReq);
            Rpc.sendReply(c, scacResp);
          } else {
            if(LOG.isWarnEnabled()) {
              long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
              if (tmp != 0) {
                lastInsecureLogMsg = tmp;
                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
              }
            }
            Rpc.rejectCall(c);
            return -1;
          }
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotCreateAllocCidsResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotCreateDoneProc: {
        try {
          if(c.allowsImpersonation) {
            CLDBProto.SnapshotCreateDoneRequest scdReq =
                CLDBProto.SnapshotCreateDoneRequest.parseFrom(request);
            CLDBProto.SnapshotCreateDoneResponse scdResp = snapshotProcessor.snapshotCreateDone(scdReq);
            Rpc.sendReply(c, scdResp);
          } else {
            if(LOG.isWarnEnabled()) {
              long tmp = Util.elapsedTimeGreaterThan(lastInsecureLogMsg, Util.MIN);
              if (tmp != 0) {
                lastInsecureLogMsg = tmp;
                LOG.warn(displayRPCInfo(c) + " not allowed from non-secured client");
              }
            }
            Rpc.rejectCall(c);
            return -1;
          }
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotCreateDoneResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotListProc: {
        try {
          CLDBProto.SnapshotListRequest slReq =
                  CLDBProto.SnapshotListRequest.parseFrom(request);
          CLDBProto.SnapshotListResponse slResp = snapshotProcessor.snapshotList(c, slReq);
          auditOperation(c, slResp.getStatus());
          Rpc.sendReply(c, slResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotListResponse.
                  newBuilder()
                  .setCreds(cldbCreds)
                  .setStatus(err)
                  .build());
        }
        break;
      }
      case SnapshotContainersMapProc: {
        try {
          CLDBProto.SnapshotContainersMapRequest scmReq =
                  CLDBProto.SnapshotContainersMapRequest.parseFrom(request);
          CLDBProto.SnapshotContainersMapResponse scmResp = snapshotProcessor.snapshotContainersMap(scmReq);
          Rpc.sendReply(c, scmResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotContainersMapResponse.
                  newBuilder()
                  .setCreds(cldbCreds)
                  .setStatus(err)
                  .build());
        }
        break;
      }
      case SnapshotUpdateProc: {
        try {
          CLDBProto.SnapshotUpdateRequest suReq = CLDBProto.SnapshotUpdateRequest.parseFrom(request);
          CLDBProto.SnapshotUpdateResponse suResp = snapshotProcessor.snapshotUpdate(c, suReq);
          Rpc.sendReply(c, suResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotUpdateResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      case SnapshotsPreserveProc: {
        try {
          CLDBProto.SnapshotsPreserveRequest spReq = CLDBProto.SnapshotsPreserveRequest.parseFrom(request);
          CLDBProto.SnapshotsPreserveResponse spResp = snapshotProcessor.snapshotPreserve(c, spReq);
          auditOperation(c, spResp.getStatus());
          Rpc.sendReply(c, spResp);
        } catch (Throwable e) {
          int err = dumpException(c, e);
          Rpc.sendReply(c, CLDBProto.SnapshotsPreserveResponse.
              newBuilder()
              .setCreds(cldbCreds)
              .setStatus(err)
              .build());
        }
        break;
      }
      default: {
        if (LOG.isFatalEnabled()){
          LOG.fatal("Unhandled RPC in the call to processSnapshotRpc()");
        }
        getCLDB().shutdown("Unhandled RPC in the call to processSnapshotRpc()", null);
      }
    }
    return 0;
  }
  /**
   * Audits into the general audit log, subject to the rules in logAuditOperation.
   */
  public void auditOperation(RpcCallContext c, int status) {
    logAuditOperation(c, status, AuditRecordLogger.getInstance());
  }
  private void auditMirrorOperation(RpcCallContext c, int status) {
    logAuditOperation(c, status, MirrorAuditRecordLogger.getInstance());
  }
  /**
   * A record is written when "mapr.audit.cluster.mgmt.ops" is exactly "1" and the call is not
   * local, or whenever the record is flagged force-audit. Because && binds tighter than ||,
   * force-audit applies even to local calls and when the setting is absent.
   */
  private void logAuditOperation(RpcCallContext c, int status, AuditRecordLogger recordLogger) {

    AuditRecord auditRecord = getAuditRecord();
    /* Check if cluster mgmt ops are enabled for auditing */
    String value = tableStore.getConfigValue("mapr.audit.cluster.mgmt.ops");
    if (value != null && value.equals("1") && !c.isLocal || auditRecord.getForceAudit()) {
      auditRecord.setStatus(status);
      recordLogger.logAuditRecord(auditRecord);
    }

    // The record is cleared whether or not it was logged, so nothing carries over into the next
    // audit.
    auditRecord.clear();
  }
  /**
   * An explicit volume id always wins, and the request is returned unchanged. Only when the id is
   * absent is it looked up from the volume name and copied into a rebuilt request. The same rule
   * applies to every overload below.
   */
  private CLDBProto.MirrorStartRequest setVolumeIdIfNotSet(CLDBProto.MirrorStartRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorStartRequest.Builder nReq = CLDBProto.MirrorStartRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }
  private CLDBProto.MirrorDumpRestoreUpdateRequest setVolumeIdIfNotSet(CLDBProto.MirrorDumpRestoreUpdateRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorDumpRestoreUpdateRequest.Builder nReq = CLDBProto.MirrorDumpRestoreUpdateRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }
  private CLDBProto.MirrorDumpGetMirrorIdRequest setVolumeIdIfNotSet(CLDBProto.MirrorDumpGetMirrorIdRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorDumpGetMirrorIdRequest.Builder nReq = CLDBProto.MirrorDumpGetMirrorIdRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }
  private CLDBProto.MirrorDumpInitResyncRequest setVolumeIdIfNotSet(CLDBProto.MirrorDumpInitResyncRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorDumpInitResyncRequest.Builder nReq = CLDBProto.MirrorDumpInitResyncRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }
  private CLDBProto.MirrorStopRequest setVolumeIdIfNotSet(CLDBProto.MirrorStopRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorStopRequest.Builder nReq = CLDBProto.MirrorStopRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }
  private CLDBProto.MirrorValidateStartRequest setVolumeIdIfNotSet(CLDBProto.MirrorValidateStartRequest mReq) {
    if (mReq.hasVolumeId()) {
      return mReq;
    }
    int volumeId = volumeMap.getVolumeIdFromName(mReq.getVolumeName());
    CLDBProto.MirrorValidateStartRequest.Builder nReq = CLDBProto.MirrorValidateStartRequest.newBuilder(mReq);
    nReq.setVolumeId(volumeId);
    return nReq.build();
  }

  /**
   * Serves admin dump requests. Status 0 means success, and 2 is returned when a named volume,
   * file server or container is not found. knownOp stays true except for the default case, which
   * returns 38.
   */
  public CLDBProto.DumpInfoResponse dumpInfo(CLDBProto.DumpInfoRequest req) {
    CLDBProto.DumpInfoResponse.Builder resp =
      CLDBProto.DumpInfoResponse.newBuilder().setKnownOp(true);
    switch (req.getDumpOp()) {
      case REPLICATION_MANAGER_OP:
      {
        String volumeName = req.getReplicationVolumeName();
        int volId = volumeManager.getVolumeIdFromName(volumeName);
        if (volId == -1) {
          return resp.setStatus(2).build();
        }
        // The cursor list spans all volumes, so the volume filter below is applied here, and a
        // page may hold fewer containers than the max.
        List<Integer> cids = replicationManager.getContainersForDump(req.getReplicationLastContainer());
        int num = 0;
        resp.setReplicationHasMore(false);
        for (int i = 0; i < cids.size(); i++) {
          CLDBProto.ContainerInfo cInfo = containers.containerLookup(cids.get(i));
          if (cInfo != null) {
            cInfo = containersMap.populateContainerSize(cInfo);
            if (cInfo.getVolumeId() == volId) {
              resp.addReplicationContainers(cInfo);
              num++;
              // num is incremented before this test, so a max of 0 or less never matches and every
              // matching container is returned. Missing lookups and containers of other volumes do
              // not count toward the limit.
              if (num == req.getReplicationMaxContainers()) {
                if (i < cids.size()) {
                  resp.setReplicationHasMore(true);
                } else {
                  resp.setReplicationHasMore(false);
                }
                break;
              }
            }
          }
        }
        return resp.setStatus(0).build();
      }
      case REPLICATION_MANAGER_QUEUE_OP:
      {
        int queue = req.getReplicationQueue();
        // Unlike the volume dump, this returns every container found in the queue, without
        // filtering by volume.
        List<Integer> cIdsOfQueue = replicationManager.getContainersForDump(req.getReplicationLastContainer(), queue);
        resp.setReplicationHasMore(false);
        int num = 0;

        for (int i = 0; i<cIdsOfQueue.size();i++) {
          CLDBProto.ContainerInfo cInfo = containers.containerLookup(cIdsOfQueue.get(i));
          if (cInfo != null) {
            cInfo = containersMap.populateContainerSize(cInfo);
            resp.addReplicationContainers(cInfo);
            num++;
            if (num == req.getReplicationMaxContainers()) {
              if(i < cIdsOfQueue.size()) {
                resp.setReplicationHasMore(true);
              } else {
                resp.setReplicationHasMore(false);
              }
              break;
            }
          }
        }
        return resp.setStatus(0).build();
      }
      case FILESERVER_WORK_QUEUE_OP:
      {
        Common.IPAddress fileServer = req.getFileServer();
        FileServer fs = topology.getFileServerFromIp(fileServer);
        if (fs == null) {
          return resp.setStatus(2).build();
        }
        // Paging uses both the last container and the last storage pool id. A null or empty result
        // leaves the command list empty with status 0.
        List<CLDBProto.FileServerPendingWork> cmds = cntrCmdsQueue.getFileServerWorkUnitForDump(fs
            .getFileServerId(), fs.getStoragePools(), req.getFileServerLastContainer(),
            req.getFileServerLastSpId(), req.getFileServerMaxContainers());

        if (cmds != null && cmds.size() > 0) {
          resp.addAllFileServerCommands(cmds);
        }
        return resp.setStatus(0).build();
      }
      case BALANCER_SP_OP:
      {
        LoadTracker loadTracker = topology.getLoadTracker();
        resp.setMoreActiveSps(false);
        List<StoragePool> spList = spManager.getActiveStoragePools();
        // Sorting by storage pool id keeps the lastSpId cursor stable across calls, because ids at
        // or below the cursor are skipped.
        Collections.sort(spList, new Comparator<StoragePool>() {
          @Override
          public int compare(StoragePool sp1, StoragePool sp2) {
            return sp1.getSpId().compareTo(sp2.getSpId());
          }
        });
        StorageLabelManager scManager = StorageLabelManager.getInstance();
        for (StoragePool sp : spList) {
          // Entries at or below the cursor were returned on an earlier page.
          if (req.hasLastSpId() && sp.getSpId().compareTo(req.getLastSpId()) <= 0) {
            continue;
          }
          // The limit is checked before adding, so moreActiveSps is set only when at least one
          // further entry exists past the page. With max 2, sorted ids A, B, C and last id A, B
          // and C are added and the flag stays false. A max of 0 yields an empty page with the
          // flag set.
          if (resp.getActiveSpsCount() == req.getMaxSps()) {
            resp.setMoreActiveSps(true);
            break;
          }
          CLDBProto.ActiveStoragePool.Builder spb = CLDBProto.ActiveStoragePool.newBuilder()
              .setSpid(sp.getSpId()).setFsid(sp.getFileServerId()).setCapacityMB(sp
              .getCapacitySizeMB()).setUsedMB(sp.getUsedSizeMB()).setPercentUsed(sp
              .getDiskUsedPercentage())
              .setInTransitMB(sp.inTransitMB())
              .setOutTransitMB(sp.outTransitMB())
              .setLastHeartBeat(sp.lastHeartBeatSinceCLDBFailover())
              .setInTransitContainersCount(sp.getInTransitContainersCount())
              .setOutTransitContainersCount(sp.getOutTransitContainersCount());

          // Fullness is looked up from the used percentage. When no bin matches, a fixed text
          // takes its place.
          DiskFullness df = loadTracker.getFullness(sp.getDiskUsedPercentage());
          if (df != null) {
            spb.setFullness(df.toString());
          } else {
            spb.setFullness("Unknown level of storagepool utilization");
          }

          // A label is sent only when label-based storage is on and the label id resolves to a
          // name.
          if (conf.isLabelBasedStorageEnabled()) {
            String name = scManager.getLabelName(sp.getLabel());
            if (name != null) {
              spb.setLabel(name);
            }
          }
          // Topology and server are filled only when the owning file server is still known.
          FileServer fileserver = topology.getFileServerFromId(sp.getFileServerId());
          if (fileserver != null) {
            spb.setTopology(fileserver.getLocation());
            Common.Server server = fileserver.getServer();
            if (server != null) {
              spb.setServer(server);
            }
          }
          resp.addActiveSps(spb.build());
        }
        // The average bin is reported only when its index resolves to a bin.
        int avgBinIndex = loadTracker.getAvgBinIndex();
        DiskFullness df = loadTracker.getDiskFullnessBin(avgBinIndex);
        if (df != null) {
          resp.setAvgBinIndex(avgBinIndex);
          resp.setAvgBinBounds(df.toString());
        }
        return resp.setStatus(0).build();
      }
      case SP_REFILL_INFO_OP:
        return resp.setStatus(22).build();
      case CONTAINER_DUMP_OP:
      {
        CLDBProto.ContainerInfo cInfo = containers.containerLookupForAdminCommands(req.getContainerId());
        if (cInfo == null) {
          return resp.setStatus(2).build();
        }
        cInfo = containersMap.populateContainerSize(cInfo);
        return resp.setContainerInfo(cInfo).setStatus(0).build();
      }
      case ACTIVE_REREPL_OP:
      {
        resp.setMoreActiveCopyCreates(false);
        List<CLDBProto.ActiveContainerCopyCreate> apList = getActiveContainerCopyCreates();
        // Sorting by container id lets the lastCopyingCid cursor skip entries already returned.
        // The limit check before adding follows the same rule as the storage pool page.
        Collections.sort(apList, new Comparator<CLDBProto.ActiveContainerCopyCreate>() {
          @Override
          public int compare(CLDBProto.ActiveContainerCopyCreate ap1, CLDBProto.ActiveContainerCopyCreate ap2) {
            Integer cid1 = ap1.getContainerId();
            return cid1.compareTo(ap2.getContainerId());
          }
        });
        for (CLDBProto.ActiveContainerCopyCreate ap : apList) {
          if (req.hasLastCopyingCid() && ap.getContainerId() <= req.getLastCopyingCid()) {
            continue;
          }
          if (resp.getActiveCopyCreatesCount() == req.getMaxCopyingCids()) {
            resp.setMoreActiveCopyCreates(true);
            break;
          }
          resp.addActiveCopyCreates(ap);
        }
        return resp.setStatus(0).build();
      }
      case BALANCER_MOVE_OP:
      {
        resp.setMoreActiveMoves(false);
        List<CLDBProto.ActiveContainerMove> acList = getActiveContainerMoves();
        // Same ordering and cursor scheme, keyed by lastMovingCid.
        Collections.sort(acList, new Comparator<CLDBProto.ActiveContainerMove>() {
          @Override
          public int compare(CLDBProto.ActiveContainerMove ac1, CLDBProto.ActiveContainerMove ac2) {
            Integer cid1 = ac1.getContainerId();
            return cid1.compareTo(ac2.getContainerId());
          }
        });
        for (CLDBProto.ActiveContainerMove ac : acList) {
          if (req.hasLastMovingCid() && ac.getContainerId() <= req.getLastMovingCid()) {
            continue;
          }
          if (resp.getActiveMovesCount() == req.getMaxMovingCids()) {
            resp.setMoreActiveMoves(true);
            break;
          }
          resp.addActiveMoves(ac);
        }
        return resp.setStatus(0).build();
      }
      case BALANCER_ROLESWITCH_OP:
      {
        resp.setMoreActiveRoleSwitches(false);
        List<CLDBProto.ActiveContainerRoleSwitch> arList = getActiveContainerRoleSwitches();
        // Same ordering and cursor scheme, keyed by lastRoleSwitchCid.
        Collections.sort(arList, new Comparator<CLDBProto.ActiveContainerRoleSwitch>() {
          @Override
          public int compare(CLDBProto.ActiveContainerRoleSwitch ac1,
                             CLDBProto.ActiveContainerRoleSwitch ac2) {
            Integer cid1 = ac1.getContainerId();
            return cid1.compareTo(ac2.getContainerId());
          }
        });
        for (CLDBProto.ActiveContainerRoleSwitch ac : arList) {
          if (req.hasLastRoleSwitchCid() && ac.getContainerId() <= req.getLastRoleSwitchCid()) {
            continue;
          }
          if (resp.getActiveRoleSwitchesCount() == req.getMaxRoleSwitchCids()) {
            resp.setMoreActiveRoleSwitches(true);
            break;
          }
          resp.addActiveRoleSwitches(ac);
        }
        return resp.setStatus(0).build();
      }
      case METRICS_DISKBALANCER_OP:
      {
        MetricsProto.DiskBalancerMetrics db = getDiskBalancerMetrics();
        if (db != null) {
          resp.setDiskBalancerMetrics(db);
        }
        return resp.setStatus(0).build();
      }
      case METRICS_ROLEBALANCER_OP:
      {
        MetricsProto.RoleBalancerMetrics rb = getRoleBalancerMetrics();
        if (rb != null) {
          resp.setRoleBalancerMetrics(rb);
        }
        return resp.setStatus(0).build();
      }

      case METRICS_REREPLICATION_OP:
      {
        MetricsProto.RereplicationMetrics rr = getRereplicationMetrics();
        if (rr != null) {
          resp.setRereplicationMetrics(rr);
        }
        return resp.setStatus(0).build();
      }
      case LIST_OFFLINE_CONTAINERS_OP:
      case LIST_RESYNCING_CONTAINERS_OP:
      case LIST_BECOME_MASTER_CONTAINERS_OP:
      case LIST_WAITING_FOR_ROLE_CONTAINERS_OP:
      case LIST_UNUSED_CONTAINERS_OP:
      {
        // The reader fills the response for all five list ops, and its return code becomes the
        // status.
        int ret = containerReader.handleDumpContainers(req, resp, req.getDumpOp());
        return resp.setStatus(ret).build();
      }
      case ASSIGN_VOUCHER_DUMP_OP:
      {
        // Status 2 is returned when the volume name is not in the active map.
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemoryFromName(req.getVolumeName());
        if (volInfo == null) {
          return resp.setStatus(2).build();
        }
        List<CLDBProto.ActiveAssignVoucher> vouchers = volInfo.getAssignVouchers();
        resp.addAllVouchers(vouchers);
        return resp.setStatus(0).build();
      }
      case ACTIVE_WRITERS_DUMP_OP:
      {
        List<CLDBProto.ActiveWriter> writers = volumeMap.getActiveWriters();
        if(writers != null) {
          resp.addAllWriters(writers);
        }
        return resp.setStatus(0).build();
      }
    case RBAL_BALANCING_INFO_OP:
      return roleBalancer.getBalancingInfo(req, resp);
    case SNAPSHOT_SIZE_UPDATE_INFO_OP:
      return SnapshotSizeProcessor.getInstance().getSizeUpdateInfo(resp);
    case NATIVE_MEMORY_TRIM_OP:
    case NATIVE_MEMORY_INFO_OP:
      // Trim and info share one path. Slabs are shrunk only after the native snapshot is taken, so
      // the figures reported are from before the trim.
      boolean doMemoryTrim = (req.getDumpOp() == CLDBProto.DumpInfoRequest.DumpOp.NATIVE_MEMORY_TRIM_OP);
      Rpc.copyRpcSlabInfo();
      byte[] memInfo = CldbNative.getMemoryInfo(doMemoryTrim);
      if (doMemoryTrim) {
        Rpc.shrinkSlabs();
      }
      CLDBProto.NativeMemoryInfo nmi = null;
      // Any Throwable from parsing leaves nmi null, and the call then returns status 61. The same
      // happens when the native call returns no bytes.
      try {
        if (memInfo != null) {
          CodedInputStream cis = CodedInputStream.newInstance(memInfo, 0, memInfo.length);
          nmi = CLDBProto.NativeMemoryInfo.parseFrom(cis);
        }
      } catch (Throwable e) {
        LOG.error("Failed to parse NativeMemoryInfo");
      }

      if (nmi == null) {
        LOG.error("Failed to get NativeMemoryInfo");
        return resp.setStatus(61).build();
      }
      LOG.info("DumpNativeMemoryInfo isTrim: " + doMemoryTrim +
        " Xmx: " + CldbUtils.getXmxMemory() + " MB" +
        " non-heap memory threshold: " + conf.getCLDBNonHeapMemoryThreshold() + " MB" +
        " Current RSS: " + CldbUtils.getLatestVmRSS() + " MB " + CldbUtils.getMemoryUsageString());

      logNativeMemoryInfo(nmi);
      resp.setMemoryInfo(nmi);
      return resp.setStatus(0).build();
    case NATIVE_MEMORY_LEAK_OP:
      boolean success = false;
      int leakByMB = 50;
      try {
        success = CldbNative.introduceMemoryLeak(leakByMB);
      } catch (Throwable e) {
        LOG.error("Failed to introduce memory leak in CLDB memory space.");
      }

      if (success) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Memory leaked in CLDB native space by " + leakByMB + " MB.");
        }
        return resp.setStatus(0).build();
      } else {
        return resp.setStatus(1).build();
      }
    case VOLUME_DUMP_OP:
      return volumeManager.volumeContainersMapForDump(req);
    case CLDB_ENTITY_MAPS:
      return getEntityMaps(req);
    default:
      return resp.setStatus(38).setKnownOp(false).build();
    }

  }
  /**
   * All building of the log text is skipped when info logging is off.
   */
  void logNativeMemoryInfo(CLDBProto.NativeMemoryInfo nmi) {
    if (!LOG.isInfoEnabled())
      return;

    LOG.info("NumContainersInCache " + nmi.getNumContainers() +
      "  CachedContainer_Bytes" + nmi.getCachedConBytes() + "\n" +
      "NumFSCommands " + nmi.getNumFSCommands() +
      "  FSCmdHolder_Bytes " + nmi.getNumFSCmdHolderBytes() +
      "  NumFSCmdBytes " + nmi.getNumFSCmdBytes() + "\n" +
      "NumContainerWorks " + nmi.getNumContainerWorks() +
      "  ContainerWork_Bytes " + nmi.getConWorkBytes() + "\n" +
      "ConLocDataBytes " + nmi.getConLocDataBytes() +
      "  ConSizeDataBytes " + nmi.getConSizeDataBytes() + "\n" +
      "ConAllocLocDataBytes " + nmi.getConAllocLocDataBytes() +
      "  ConAllocSizeDataBytes " + nmi.getConAllocSizeDataBytes() + "\n" +
      "TotalAllocBytes " + nmi.getTotalAllocBytes());

    if (nmi.getMallocInfoCount() != 0) {
      int i = 0;
      StringBuilder statB = new StringBuilder();

      statB.append("MallocInfo \n");
      // Each value gets the label at its position if one exists, then its index. With 2 labels and
      // 3 values, the third prints only as "2: value".
      for (Long val : nmi.getMallocInfoList()) {
        if (i < mallocFileds.length) {
          statB.append(mallocFileds[i]);
        }
        statB.append(i + ": " + val + " ");
        i++;
      }
      LOG.info(statB.toString());
    }
  }
  /**
   * The first derived key is kept for the life of this object. Later calls skip derivation, so the
   * timestamp passed here matters only on the first success. err carries the lookup error, or 2
   * when derivation returns null.
   */
  Security.Key GetServerKey(MutableInt err) {
    if (cachedServerKey_ != null) {
      LOG.debug("Returning cached serverkey ");
      return cachedServerKey_;
    }
    Security.Key cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, err);
    if (cldbKey == null) {
      LOG.error("Error in getting server key - could not get the cldbkey " + err.GetValue());
      return null;
    }
    Security.Key serverKey = com.galvitor.security.Security.GetServerKey(cldbKey,
        System.currentTimeMillis());
    if (serverKey == null) {
      LOG.error("GetServerKey failed with error 2");
      err.SetValue(2);
      return null;
    }
    LOG.debug("Generated the server key from cldb key");
    cachedServerKey_ = serverKey;
    return serverKey;
  }
  /**
   * Cached like the server key. Only a successful derivation is stored, so a failure is retried on
   * the next call.
   */
  Security.Key GetClusterKey(MutableInt err) {
    if (cachedClusterKey_ != null) {
      LOG.debug("Returning cached serverkey ");
      return cachedClusterKey_;
    }
    Security.Key cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, err);
    if (cldbKey == null) {
      LOG.error("Error in getting cluster key - could not get the cldbkey " + err.GetValue());
      return null;
    }
    Security.Key clusterKey = com.galvitor.security.Security.GetClusterKey(cldbKey,
        System.currentTimeMillis());
    if (clusterKey == null) {
      LOG.error("GetClusterKey failed with error 2");
      err.SetValue(2);
      return null;
    }
    LOG.debug("Generated the cluster key from cldb key");
    cachedClusterKey_ = clusterKey;
    return clusterKey;
  }
  /**
   * The audit record gets its creds, op and resource before the checks, so rejected calls carry
   * the same fields.
   */
  CLDBProto.GetServerTicketResponse GetServerTicket(RpcCallContext c,
      CLDBProto.GetServerTicketRequest req) {
    CLDBProto.GetServerTicketResponse.Builder resp =
        CLDBProto.GetServerTicketResponse.newBuilder();
    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.getServerTicket);
    auditRecord.setResource("cluster");
    // Status 1 is returned when no credentials resolve or they lack admin rights. Status 22 is
    // returned when cluster name or key type is absent.
    if (creds == null || !hasAdminCredentials(creds)) {
      resp.setStatus(1);
      return resp.build();
    }
    if (!req.hasClusterName() || !req.hasKeyType()) {
      resp.setStatus(22);
      return resp.build();
    }
    MutableInt err = new MutableInt();
    Security.TicketAndKey ticketAndKey = com.galvitor.security.Security
        .GetTicketAndKeyForCluster(req.getKeyType(), req
            .getClusterName(), err);
    if (ticketAndKey == null || err.GetValue() != 0) {
      resp.setStatus(err.GetValue());
      LOG.error("Error in getting server ticket " + err.GetValue());
      return resp.build();
    }
    resp.setStatus(0);
    resp.setServerTicket(ticketAndKey);
    return resp.build();
  }
  CLDBProto.GetServerKeyResponse GetServerKey(RpcCallContext c,
      CLDBProto.GetServerKeyRequest req) {
    CLDBProto.GetServerKeyResponse.Builder resp = CLDBProto.GetServerKeyResponse.newBuilder();
    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.getServerKey);
    auditRecord.setResource("cluster");
    // cldbCreds is returned even on denial, so the caller always receives the server's
    // credentials.
    if (creds == null || !hasAdminCredentials(creds)) {
      resp.setStatus(1);
      resp.setCreds(cldbCreds);
      return resp.build();
    }
    // Blacklist entries are added before the keys are fetched. They are cleared again if either
    // key is missing, so an error response carries none.
    if (req.getSendBlacklistInfo()) {
      LOG.debug("Populating blacklist information in server key response");
      Set<Map.Entry<Integer, Long>> aes = blacklistedAes.entrySet();
      CLDBProto.BlacklistedAeMsg.Builder aeMsgBuilder = null;
      for (Map.Entry<Integer, Long> entry : aes) {
        aeMsgBuilder = CLDBProto.BlacklistedAeMsg.newBuilder();
        aeMsgBuilder.setId(entry.getKey());
        aeMsgBuilder.setBlacklistTime(entry.getValue());
        resp.addBlacklistedaes(aeMsgBuilder.build());
      }
    }
    MutableInt err = new MutableInt();
    Security.Key serverKey = GetServerKey(err);
    Security.Key clusterKey = null;
    // The cluster key is fetched only when the server key call left err at 0. Otherwise the first
    // error code becomes the status.
    if (err.GetValue() == 0) {
      clusterKey = GetClusterKey(err);
    }
    if (serverKey == null || clusterKey == null) {
      resp.setStatus(err.GetValue());
      resp.setCreds(cldbCreds);
      resp.clearBlacklistedaes();
      LOG.error("Error in getting server key: " + err.GetValue());
      return resp.build();
    }
    resp.setStatus(0);
    resp.setCreds(cldbCreds);
    resp.setServerKey(serverKey);
    resp.setClusterKey(clusterKey);
    return resp.build();

  }

  synchronized void createRootVolume() throws Exception {
    // Nothing happens until enough fileservers are active and this CLDB is master read-write. A
    // caller must call again once those conditions hold.
    if ((topology.getNumActiveServers() >= conf.cldbMinFileServers())
        && (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)) {
      // The state moves to RUNNING before the existence check, so it is set even when the root
      // volume already exists.
      if (!cldb.isRunning()) {
        cldb.setCLDBState(CLDB.CLDBState.RUNNING);
      }

      String volumeName = Common.MapRClusterDefaults.getDefaultInstance().getClusterRootName();
      // An existing root volume makes this call a no-op, so repeated calls are idempotent.
      if (volumeMap.getVolumePropertiesFromName(volumeName) != null) {
        return;
      }

      Common.MapRClusterDefaults clusterDefaults = Common.MapRClusterDefaults.newBuilder().build();
      if (LOG.isInfoEnabled()) {
        LOG.info("Init: Creating RootVolume Name:"
            + clusterDefaults.getClusterRootName() + " Mounted on: "
            + clusterDefaults.getClusterRootPath() + " Owner:"
            + cluster.getOwnerName() + " AE:" + cluster.getOwnerName()
            + " Replication factor:" + conf.CLDB_MAPR_CLUSTER_ROOT_REPL);
      }
      LOG.error("Tiering enable " + conf.CLDB_ROOT_VOLUME_TIERED
          + " for RootVolume " + clusterDefaults.getClusterRootName());
      ReplicationPolicy repl = ReplicationPolicy
          .newBuilder()
          .setNumReplicas(conf.cldbVolumesDefaultReplication())
          .setGuaranteedMinReplicas(conf.cldbVolumesMinDefaultReplication())
          .build();
      VolumeProperties volProperties = VolumeProperties
          .newBuilder()
          .setVolumeName(clusterDefaults.getClusterRootName())
          .setMountDir(clusterDefaults.getClusterRootPath())
          .setReplicationPolicy(repl)
          .setMounted(true)
          .setOwnerId(getDefaultOwnerId())
          .setVolumeAe(getDefaultAE())
          .setVolumetype(com.galvitor.fs.proto.Common.VolumeType.VTRwConvertible)
          .setCoalesceInterval(60)
          .setIsTierOffloadEnable(conf.CLDB_ROOT_VOLUME_TIERED).build();

      CredentialsMsg.Builder credsBuilder = CredentialsMsg.newBuilder().setUid(
          cluster.getOwnerUid()).addGids(cluster.getOwnerGids()[0]);

      VolumeCreateRequest req = VolumeCreateRequest.newBuilder()
          .setVolProperties(volProperties)
          .setCreds(credsBuilder)
          .build();

      VolumeCreateResponse resp = volumeManager.volumeCreate(null, req);
      // A failure is only logged. The volume stays absent, so the next call that meets the
      // conditions tries again.
      if (resp.getStatus() != 0) {
        LOG.error("Init: Root volume " + clusterDefaults.getClusterRootName()
            + " create failed with status." + resp.getStatus());
      }
    }
  }
  public FileServerMarkMaintenanceResponse fileServerMarkMaintenance(RpcCallContext c,
      FileServerMarkMaintenanceRequest req) {
    FileServerMarkMaintenanceResponse.Builder resp = FileServerMarkMaintenanceResponse.newBuilder().setCreds(
        this.cldbCreds);

    CredentialsMsg creds = this.getUserCreds(c, req.hasCreds() ? req.getCreds()
        : null);

    // Op and creds are set on the audit record before any early return, so rejected calls carry
    // them too.
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.fileServerMaintenance);
    if (creds == null) {
      String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    // ordinary cluster action permission can be used to test cluster permission
    if (!permsManager.canPerformClusterAction(
        UserActions.ClusterFsMarkMaint, creds)) {
      String msg = "Caller does not have sufficient privileges";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    FileServer fs = null;
    Server s = null;

    if (req.hasServerId()) {
      fs = topology.getFileServerFromId(req.getServerId());
      if (fs != null && !fs.isPrimaryInstance()) {
        String msg = "Serverid is not primary instance";
        return resp.setStatus(2).setErrMsg(msg)
            .build();
      }
    } else if (req.hasHostIP() || req.hasHostIpAddr()) {
      CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
      // hostIpAddr takes precedence over the integer hostIP when both are present.
      if (req.hasHostIpAddr()) {
        ipAddr.copyFrom(req.getHostIpAddr());
      } else {
        ipAddr.copyFrom(Integer.valueOf(req.getHostIP()));
      }
      List<Long> fsIds = topology.getClusterNode(ipAddr);
      if (fsIds == null || fsIds.isEmpty()) {
        return resp.setStatus(2).build();
      }
      // When several fileservers share the IP, only the first listed id is used.
      fs = topology.getFileServerFromId(fsIds.get(0));
    }

    // An unknown server id or an unmatched IP ends here with status 2 and no message.
    if (fs == null) {
      return resp.setStatus(2).build();
    }

    auditRecord.setResource(Long.toString(fs.getFileServerId()));
    // the node that runs this CLDB cannot be put into maintenance
    s = topology.getServer(fs.getHostName());
    // The node hosting this CLDB cannot be put into maintenance, and the attempt is refused with
    // status 1.
    if (s != null && s.containsFileServerId(conf.getServerId())) {
      return resp.setStatus(1).build();
    }

    int status = 0;
    // When the host's Server is known, it is marked through the Server. Otherwise the fileserver
    // is marked by id alone.
    if (s != null) {
      status = topology.markFileServer(s, req.getMaintenanceTimeOutMinutes());
    } else {
      status = topology.markFileServer(fs.getFileServerId(),
          req.getMaintenanceTimeOutMinutes());
    }

    if (status == 0) {
      return resp.setStatus(0).build();
    } else {
      if (LOG.isInfoEnabled()) {
        LOG.info("FileServerMarkMaintenance: FileServer: "
            + Util.printIPAddresses(fs.getServer()) + " failed with "
            + " status: " + status);
      }
      return resp.setStatus(status).build();
    }
  }
  private FileServerFailoverResponse fileServerFailover(RpcCallContext c,
      FileServerFailoverRequest req) {
    FileServerFailoverResponse.Builder resp = FileServerFailoverResponse
        .newBuilder();

    // FETCH CREDENTIALS
    CredentialsMsg creds = this.getUserCreds(c,
        req.hasCreds() ? req.getCreds() : null);

    if (creds == null) {
      String msg = "Credentials missing in the request: "
          + "Upgrade software and try again";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    // ordinary cluster action permission can be used to test cluster permission
    if (!permsManager
        .canPerformClusterAction(UserActions.ClusterFsFailover, creds)) {
      String msg = "Caller does not have sufficient privileges";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    if (!req.hasHostname()) {
      String msg = "Request does not have hostname";
      return resp.setStatus(22).setErrMsg(msg)
          .build();
    }

    Server s = topology.getServer(req.getHostname());
    if (s == null) {
      String msg = "Specified node " + req.getHostname()
          + " is not known to CLDB";
      return resp.setStatus(2).setErrMsg(msg)
          .build();
    } else if (!s.hasFileServers() && !s.hasNFSServers()) {
      String msg = "Specified node " + req.getHostname()
          + " is not known to CLDB";
      return resp.setStatus(2).setErrMsg(msg)
          .build();
    }

    // failover VIPs that are assigned to this node before failing over master
    // containers on this node
    for (NFSServer nfs : s.getNFSServers()) {
      if (nfs != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Failing over vips assigned to " + req.getHostname());
        }
        nfsHandler.failoverVips(nfs);
      }
    }

    for (com.galvitor.fs.cldb.topology.S3Server s3 : s.getS3Servers()) {
      if (s3 != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Failing over vips assigned to " + req.getHostname());
        }
        s3ServerHandler.failoverVips(s3);
      }
    }

    // Local containers are left in place unless the request explicitly asks for them.
    boolean failoverLocalContainers = false;
    if (req.hasFailoverLocalContainers()) {
      failoverLocalContainers = req.getFailoverLocalContainers();
    }

    Long[] fsids = s.getFileServerIds();
    for (int i = 0; i < fsids.length; i++) {
      FileServer fs = topology.getFileServerFromId(fsids[i]);
      if (fs != null) {
        if (LOG.isInfoEnabled()) {
          LOG.info("Failing over master containers on " + fs.printable() + ","
              + " failover local containers " + failoverLocalContainers);
        }
        failoverContainersImmediately(fs, failoverLocalContainers);
      }

    }
    return resp.setStatus(0).build();
  }
  private void failoverContainersImmediately(FileServer fs,
      boolean failoverLocalContainers) {
    Topology topology = CLDBServerHolder.getInstance().getTopologyHandle();

    for (String spid : fs.getStoragePools()) {
      StoragePool sp = topology.getStoragePool(spid);
      if (sp == null) {
        continue;
      }
      // One offline task is queued per storage pool the topology knows, and pools it does not know
      // are skipped. The tasks run on the data management pool, so the caller's status 0 is sent
      // before they finish.
      StoragePoolOfflineTask spOfflineTask = new StoragePoolOfflineTask(spid,
          fs, false, failoverLocalContainers, true);
      cldbThreadPools.getDataMgmtPool().execute(spOfflineTask);
    }
  }
  public FileServerAllowIntoClusterResponse fileServerAllowIntoCluster(
      RpcCallContext c, FileServerAllowIntoClusterRequest req) {
    FileServerAllowIntoClusterResponse.Builder resp = FileServerAllowIntoClusterResponse
        .newBuilder().setCreds(this.cldbCreds);

    CredentialsMsg creds = this.getUserCreds(c, req.hasCreds() ? req.getCreds()
        : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.fileServerAllowInCluster);
    if (creds == null) {
      String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    // ordinary cluster action permission can be used to test cluster permission
    if (!permsManager
        .canPerformClusterAction(UserActions.ClusterFsAllow, creds)) {
      String msg = "Caller does not have sufficient privileges";
      return resp.setStatus(1)
          .setErrMsg(msg).build();
    }

    if (!req.hasServerId()) {
      String msg = "ServerId missing in the request";
      return resp.setStatus(22).setErrMsg(msg)
          .build();
    }
    long serverId = req.getServerId();
    auditRecord.setResource(Long.toString(serverId));
    Server s = topology.getServer(serverId);
    if (s == null) {
      String msg = "Server for serverid " + req.getServerId() + " is not found";
      return resp.setStatus(2).setErrMsg(msg)
          .build();
    } else {
      FileServer fs = topology.getFileServerFromId(serverId);
      if (fs != null && !fs.isPrimaryInstance()) {
        String msg = "Serverid is not the primary instance";
        return resp.setStatus(2).setErrMsg(msg)
            .build();
      }
    }

    // Clears the bad-id mark on both the topology entry and any NFS server with the same id. It
    // then clears the duplicate-hostid alarm on the node; s is non-null here because the null case
    // returned above.
    topology.clearFsIdBad(req.getServerId());
    NFSServer nfs = topology.getNFSServerFromId(req.getServerId());
    if (nfs != null) {
      nfs.clearFsIdBad();
    }

    NodeAlarms nAlarms = s.getAlarmHandle();
    nAlarms.clearAlarm(AlarmId.NODE_ALARM_DUPLICATE_HOSTID, null, null);
    return resp.setStatus(0).build();
  }
  public int getMissedHeartbeatThresholdSeconds() {
    int heartbeatIntervalMs = fileServerHandler.getHeartbeatInterval();

    // Multiply before dividing so sub-second intervals still count. For example, a 500 ms interval
    // with a threshold of 3 gives 1500 / 1000 = 1 s, and integer division truncates any remainder.
    return (heartbeatIntervalMs * conf.getContainerFailureHeartbeatThreshold() / 1000);
  }
  /**
   * The caller address comes from the thread-local set for the current RPC thread.
   */
  String unknownFileServerLogMessage(String prefix) {
    return new StringBuilder(prefix).
        append(": Could not find FileServer information for ").
        append(Util.printIPAddress(thrLocalCaller.get())).
        toString();
  }
  private FileServerActiveContainerReportResponse fileServerActiveContainerReport(
      RpcCallContext c, FileServerActiveContainerReportRequest req) throws Exception {
    if (!requestFromFileServer(req.getCreds())) {
      return FileServerActiveContainerReportResponse.newBuilder()
          .setCreds(cldbCreds).setStatus(1)
          .build();
    }

    // An unknown or inactive fileserver gets status 119 plus a register command, so it
    // re-registers before reporting again.
    FileServer fs = topology.getFileServerFromId(req.getServerId());
    if ((fs == null) || !fs.isActive()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(unknownFileServerLogMessage("fileServerActiveContainerReport"));
      }
      // Inform fileserver to do the registration.
      return FileServerActiveContainerReportResponse.newBuilder()
          .addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest())
          .setStatus(119).build();
    }

    // When this node test action is enabled, reports are refused with status 3 before any
    // processing.
    if (nodeTedActionEnabled(5, fs)) {
      return FileServerActiveContainerReportResponse.newBuilder()
          .setCreds(cldbCreds).setStatus(3).build();
    }

    boolean callRequestProcessed = false;
    // Duplicate tracking applies only when the report carries an mfs uniquifier and ACR timeouts
    // are enabled. Otherwise every report goes straight to processAcr.
    if (req.hasMfsUniq() && acrTimeoutEnabled) {
      int acrNum = req.getRequestNum();

      // The delays under node test actions 3 and 2 are 10 minutes and 320 seconds. An interrupt
      // cuts the first delay short without being reported.
      if (nodeTedActionEnabled(3, fs)) {
        try {
          Thread.sleep(10 * 60 * 1000);
        } catch (InterruptedException e) {
        }
      }

      // Duplicate and stale ACRs are filtered by the fileserver uniquifier and request number. A
      // refused report gets status 3 and is not processed.
      boolean canProcess = fs.canProcessACR(req.getMfsUniq(), acrNum);
      if (!canProcess) {
        if (LOG.isWarnEnabled()) {
          LOG.warn("Cannot process ACR from " + fs.printable()
              + " fileserver uniq: " + fs.getUniquifier() + ", maxAcrSeen: "
              + fs.getMaxAcrSeen() + " my uniq: " + req.getMfsUniq()
              + ", ACR num: " + req.getRequestNum());
        }

        return FileServerActiveContainerReportResponse.newBuilder()
            .setCreds(cldbCreds).setStatus(3)
            .build();
      }
      callRequestProcessed = true;
    }

    FileServerActiveContainerReportResponse resp = null;
    try {
      resp = acrProcessor.processAcr(fs, req);
      if (nodeTedActionEnabled(2, fs)) {
        Thread.sleep(80 * 4 * 1000);
      }
    } finally {
      // Runs even when processAcr throws, so every ACR admitted by canProcessACR is released here.
      // It runs only when the ACR passed that check (callRequestProcessed), never for reports that
      // skipped it.
      if (callRequestProcessed && !fs.requestProcessed(req.getMfsUniq())) {
        // this is bad because we will not be able to track duplicate requests
        String msg = "Error tracking duplicate ops from " + fs.printable()
            + " uniq: " + fs.getUniquifier() + " numRequestsInProg: "
            + fs.getNumRequestsInProg() + " my uniq: " + req.getMfsUniq();
        if (LOG.isFatalEnabled()) {
          LOG.fatal(msg);
        }
      }
    }
    return resp;
  }
  public FileServerUpdateEpochResponse fileServerUpdateEpoch(
      FileServerUpdateEpochRequest req) {
    if (!requestFromFileServer(req.getCreds())) {
      return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
          .setStatus(1).build();
    }

    FileServer fs = topology.getFileServerFromId(req.getServerId());
    // Status 119 for an unknown or inactive fileserver, matching the ACR path.
    if ((fs == null) || !fs.isActive()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(unknownFileServerLogMessage("FileServerUpdateEpoch"));
      }
      return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
          .setStatus(119).build();
    }

    int cid = req.getContainer().getCid();

    // only the kv store container's epoch can be updated unless this CLDB is
    // master read-write
    if (!ActiveContainersMap.isKvStoreContainer(cid)
        && !conf.isMasterReadWrite()) {
      return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
          .setStatus(3).build();
    } else {
      // Only the first write to a non-kvstore container can be held back. Later writes and kvstore
      // updates pass through to containers.fileServerUpdateEpoch.
      if (!ActiveContainersMap.isKvStoreContainer(cid) && req.hasFirstWrite()
          && req.getFirstWrite()) {
        // The move tracker is consulted only when a disk balancer exists. Status 119 tells the
        // fileserver to retry later rather than fail.
        if (diskBalancer != null
            && ContainerMoveTracker.getInstance().updatesBlocked(cid)) {
          // disk balancer may be rebalancing the roles,
          // so retry after sometime
          LOG.warn("Updates blocked on container " + cid + " since "
              + "disk balancer is re-arranging replica chain..."
              + "Requesting retry");
          return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
              .setStatus(119).build();
        }
        if (roleBalancer != null && roleBalancer.updatesBlocked(cid)) {
          // role balancer may be re-arranging replica roles,
          // so retry after sometime
          LOG.warn("Updates blocked on container " + cid + " since "
              + "role balancer is re-arranging replica chain... "
              + "Requesting retry");
          return FileServerUpdateEpochResponse.newBuilder().setCreds(cldbCreds)
              .setStatus(119).build();
        }
      }
    }
    return containers.fileServerUpdateEpoch(fs, req);
  }
  private FileServerListResponse getFileServersInfo(RpcCallContext c,
      FileServerListRequest listReq) {
    FileServerListResponse.Builder resp = FileServerListResponse.newBuilder()
        .setCreds(cldbCreds);
    CredentialsMsg creds = this.getUserCreds(c,
        listReq.hasCreds() ? listReq.getCreds() : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.fileServerLookup);
    auditRecord.setResource("cluster");
    // Listing is gated on the same ClusterFsList permission as single lookups, and a refusal
    // returns status 1.
    if (!permsManager.canPerformClusterAction(UserActions.ClusterFsList, creds)) {
      return resp.setStatus(1).build();
    }

    int status = topology.fileServerList(listReq, resp);
    return resp.setStatus(status).build();
  }
  public FileServerLookupResponse fileServerLookup(RpcCallContext c,
      FileServerLookupRequest req) {
    FileServerLookupResponse.Builder resp = FileServerLookupResponse
        .newBuilder().setCreds(cldbCreds);

    CredentialsMsg creds = this.getUserCreds(c, req.hasCreds() ? req.getCreds()
        : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.fileServerLookup);
    if (!permsManager.canPerformClusterAction(UserActions.ClusterFsList, creds)) {
      return resp.setStatus(1).build();
    }

    FileServer fs;
    // A lookup without a hostname gets status 22 and is logged at debug level with the caller's
    // thread-local address.
    if (!req.getFileServerIP().hasHostname()) {
      LOG.debug("FileServerLookup: caller from node {} "
          + "does not have hostname.", Util.printIPAddress(thrLocalCaller.get()));
      return resp.setStatus(22).build();
    } else if (req.getFileServerIP().hasPort()) {
      fs = topology.getFileServerFromHostName(req.getFileServerIP()
          .getHostname(), req.getFileServerIP().getPort());
    } else {
      // A missing port is looked up as port 0.
      fs = topology.getFileServerFromHostName(req.getFileServerIP()
          .getHostname(), 0);
    }

    if (fs == null) {
      return resp.setStatus(2).build();
    }

    auditRecord.setResource(Long.toString(fs.getFileServerId()));

    FileServerInfo fsInfo = FileServerInfo.newBuilder()
        .setFileServerId(fs.getFileServerId())
        .setHbStats(fs.getStats())
        .addAllAddress(fs.getIPAddressList())
        .setLastHeartbeatSec(fs.getTimeSinceLastHeartbeat()).build();

    return resp.setFileServerInfo(fsInfo)
        .setStatus(0).build();
  }
  private ContainerCorruptResponse markContainerAsCorrupt(ContainerCorruptRequest req)
      throws Exception {
    FileServer fs = topology.getFileServerFromId(req.getServerId());
    // An unknown or inactive fileserver gets status 22 before the credential check. The
    // corrupt-container counter is bumped only for known active fileservers.
    if ((fs == null) || !fs.isActive()) {
      return ContainerCorruptResponse.newBuilder()
          .setStatus(22).build();
    }

    metrics.containerCorrupt.inc();
    if (!requestFromFileServer(req.getCreds())) {
      return ContainerCorruptResponse.newBuilder().setCreds(cldbCreds)
          .setStatus(1).build();
    }
    List<Integer> containersList = req.getContainerIdList();
    if (LOG.isInfoEnabled()) {
      StringBuilder sb = new StringBuilder("FileServer ");
      sb.append(Util.printIPAddresses(fs.getServer()));
      sb.append(" reported a corrupt StoragePool ");
      sb.append(req.getSpInfo().getSpId());
      LOG.info(sb.toString());
    }
    // Stop the CLDB if its own container on the local fileserver is corrupt
    if (containersList.contains(conf.getKvStoreCID())
        && (fs.getFileServerId() == conf.getServerId())) {
      StringBuilder sb = new StringBuilder(
          "The CLDB's local fileserver ");
      sb.append(Util.printIPAddresses(fs.getServer()));
      sb.append(" reported a corrupt CLDB container. Stopping CLDB");
      String msg = sb.toString();
      CLDBServerHolder.getInstance().getCLDB().shutdown(msg, null);
    }
    // Re-replicate the reported containers
    return replicaMgr.replicateCorruptedContainers(fs.getServer(),
        containersList, req.getSpInfo().getSpId());
  }

  public CLDBProto.ContainerRemoveInvalidReplicaResponse containerRemoveInvalidReplica(RpcCallContext c, CLDBProto.ContainerRemoveInvalidReplicaRequest req) {
    CLDBProto.ContainerRemoveInvalidReplicaResponse.Builder resp = CLDBProto.ContainerRemoveInvalidReplicaResponse.newBuilder();

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      return resp.setStatus(1).build();
    }

    if (!conf.isMasterReadWrite()) {
      LOG.debug("ContainerRemoveInvalidReplica CID: {} CLDB not yet initialize. Requesting to retry", req.getCid());
      return resp.setStatus(11).build();
    }

    return containers.containerRemoveInvalidReplica(req.getCid(), req.getDeleteAllReplicas(), req.getDeleteAllCopies(),
      req.getForceDeleteLocal(), req.getSpIdList(), thrLocalCaller.get());
  }
  public CLDBProto.ContainerForceMasterResponse containerForceMaster(RpcCallContext c, CLDBProto.ContainerForceMasterRequest req) {
    CLDBProto.ContainerForceMasterResponse.Builder resp = CLDBProto.ContainerForceMasterResponse.newBuilder();

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      return resp.setStatus(1).build();
    }

    if (!conf.isMasterReadWrite()) {
      LOG.debug("ContainerForceMaster CID: {} CLDB not yet initialize. Requesting to retry", req.getCid());
      return resp.setStatus(11).build();
    }

    return replicaMgr.containerForceMaster(req.getCid(), req.getSpid(), thrLocalCaller.get());
  }
  public CLDBProto.ContainerSwitchMasterResponse containerSwitchMaster(RpcCallContext c, CLDBProto.ContainerSwitchMasterRequest req) {
    CLDBProto.ContainerSwitchMasterResponse.Builder resp = CLDBProto.ContainerSwitchMasterResponse.newBuilder();
    int ret = 0;

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      return resp.setStatus(1).build();
    }

    if (!conf.isMasterReadWrite()) {
      LOG.debug("ContainerSwitchMaster CID: {} CLDB not yet initialize. Requesting to retry", req.getCid());
      return resp.setStatus(11).build();
    }

    if (!req.hasMasterSpid() || (req.getMasterSpid() == null)) {
      LOG.debug("ContainerSwitchMaster CID: {} masterSpid missing in request", req.getCid());
    }

    ret = replicaChainMgr.switchMasterWithTail(req.getCid(), req.getMasterSpid(), thrLocalCaller.get());
    return resp.setStatus(ret).build();
  }
  public CLDBProto.ContainerSwitchMasterResponse containerSwitchTailWithUpstream(RpcCallContext c, CLDBProto.ContainerSwitchMasterRequest req) {
    CLDBProto.ContainerSwitchMasterResponse.Builder resp = CLDBProto.ContainerSwitchMasterResponse.newBuilder();
    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      return resp.setStatus(1).build();
    }

    int cid = req.getCid();

    if (!conf.isMasterReadWrite()) {
      LOG.debug("containerSwitchTailWithUpstreamCID: {} CLDB not yet initialized. Requesting to retry", cid);
      return resp.setStatus(11).build();
    }

    CLDBProto.ContainerInfo cInfo = containers.containerLookup(cid);
    if (cInfo == null) {
      LOG.debug("ContainerSwitchMaster CID: {} container does not exist", cid);
      return resp.setStatus(2).build();
    }

    // Container has degenerated to have only one server.
    if (cInfo.getAServersCount() < 2)  {
      LOG.debug("ContainerSwitchMaster CID: {} has only one active server", cid);
      return resp.setStatus(22).build();
    }

    LOG.info("Container chain before containerSwitchTailWithUpstream(I<->T): " + containers.printContainerInfo(cInfo));

    // The tail is the last active server; intermediateFsId is the server just upstream of it.
    long intermediateFsId = cInfo.getAServersList().get(cInfo.getAServersList().size() - 2).getServerId();
    if (replicaChainMgr.makeTailReplica(cid, intermediateFsId, true, "")) {
      cInfo = containers.containerLookup(cid);
      LOG.info("Container chain after containerSwitchTailWithUpstream(I<->T): " + containers.printContainerInfo(cInfo));
      return resp.setStatus(0).build();
    }
    return resp.setStatus(11).build();
  }
  private class ContainerMoveInfo {
    private long fromServerId;

    // It can be null if destname is not specified.
    private Long toServerId;

    public long getFromServerId() {
      return fromServerId;
    }

    public void setFromServerId(long fromServerId) {
      this.fromServerId = fromServerId;
    }

    public Long getToServerId() {
      return toServerId;
    }

    public void setToServerId(Long toServerId) {
      this.toServerId = toServerId;
    }
  }
  private CLDBProto.ContainerMoveReplicaResponse containerMoveReplica(RpcCallContext c, CLDBProto.ContainerMoveReplicaRequest req) {
    CLDBProto.ContainerMoveReplicaResponse.Builder resp = CLDBProto.ContainerMoveReplicaResponse.newBuilder();

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds == null || !isCallerFC(creds)) {
      String errStr = "Caller " + Util.printIPAddress(thrLocalCaller.get()) +
        " does not have admin credentials";
      return resp.setStatus(1).setErrorMessage(errStr).build();
    }

    if (!req.hasFromServer() && (!req.hasFromHostName())) {
      String errStr = " Source server info missing in container move request";
      return resp.setStatus(22)
        .setErrorMessage(errStr).build();
    }

    if (ActiveContainersMap.isKvStoreContainer(req.getCid())) {
      String errStr = "CID: " + req.getCid() + " move not allowed for kvstore container";
      return resp.setStatus(22)
        .setErrorMessage(errStr).build();
    }

    long fromServerId = 0;
    Long toServerId = null;

    if (req.hasFromHostName()) {
      ContainerMoveInfo containerMoveInfo = determineSrcDstServers(req, resp);
      if (containerMoveInfo == null) {
        LOG.info(resp.getErrorMessage());
        return resp.build();
      }
      fromServerId = containerMoveInfo.getFromServerId();
      toServerId = containerMoveInfo.getToServerId();
    } else {
      fromServerId = Long.valueOf(req.getFromServer());
      if (req.hasToServer()) {
        toServerId = req.getToServer();
      }
    }

    StringBuilder errMsg = new StringBuilder();
    int ret = replicaMgr.moveContainer(req.getCid(), fromServerId, toServerId, errMsg);
    if (ret != 0) {
      LOG.info(errMsg.toString());
      resp.setErrorMessage(errMsg.toString());
    }
    return resp.setStatus(ret).build();
  }
  private ContainerMoveInfo determineSrcDstServers(CLDBProto.ContainerMoveReplicaRequest req, CLDBProto.ContainerMoveReplicaResponse.Builder resp) {
    long fromServerId = 0;
    Long toServerId = null;

    Server s = topology.getServer(req.getFromHostName());
    if (s == null) {
      String errStr = "CID: " + req.getCid() +
        " Server with host name " + req.getFromHostName() + " does not exist";
      resp.setStatus(2).setErrorMessage(errStr);
      return null;
    }

    FileServer fs = topology.getInstanceWithSmallestPort(s);
    if (fs == null) {
      String errStr = "CID: " + req.getCid() +
        " Server with host name " + req.getFromHostName() + " does not have any fileservers";
      resp.setStatus(2).setErrorMessage(errStr);
      return null;
    }

    fromServerId = fs.getFileServerId();

    if (req.hasToHostName()) {
      s = topology.getServer(req.getToHostName());
      if (s == null) {
        String errStr = "CID: " + req.getCid() +
          " destination Server with host name " + req.getToHostName() + " does not exist";
        resp.setStatus(22).setErrorMessage(errStr);
        return null;
      }

      fs = topology.getInstanceWithSmallestPort(s);
      if (fs == null) {
        String errStr = "CID: " + req.getCid() +
          " destination Server with host name " + req.getToHostName() + " does not have any fileservers";
        resp.setStatus(22).setErrorMessage(errStr);
        return null;
      }

      toServerId = fs.getFileServerId();
    }

    ContainerMoveInfo containerMoveInfo = new ContainerMoveInfo();
    containerMoveInfo.setFromServerId(fromServerId);
    containerMoveInfo.setToServerId(toServerId);
    return containerMoveInfo;
  }
  public CLDBProto.ContainerMirrorUpdateResponse containerMirrorUpdate(RpcCallContext c, CLDBProto.ContainerMirrorUpdateRequest req) {
    CLDBProto.ContainerMirrorUpdateResponse.Builder resp = CLDBProto.ContainerMirrorUpdateResponse.newBuilder();
    int ret = 0;

    Security.CredentialsMsg creds = this.getUserCreds(c, req.hasCreds()?req.getCreds():null);
    if (creds== null) {
      LOG.error("containerMirrorUpdate: from " + Util.printIPAddress(thrLocalCaller.get()) +
        " caller has not sent credentials");
      return resp.setStatus(1).build();
    }

    if (!hasAdminCredentials(creds)) {
      LOG.error("containerMirrorUpdate: from " + Util.printIPAddress(thrLocalCaller.get()) +
        " caller does not have admin credentials");
      return resp.setStatus(1).build();
    }
    ret = containers.containerMirrorUpdate(req);
    return resp.setStatus(ret).build();
  }
  /**
   * Asks the caller to retry while the container is held in the verification cache;
   * otherwise returns the container's current info.
   */
  private CLDBProto.ContainerLookupForVerificationResponse containerLookupForVerification(CLDBProto.ContainerLookupForVerificationRequest req) {
    CLDBProto.ContainerLookupForVerificationResponse.Builder resp = CLDBProto.ContainerLookupForVerificationResponse.newBuilder();

    Integer cid = verificationCache.get(req.getContainerId());
    if (cid != null) {
      return resp.setStatus(11).build();
    }

    CLDBProto.ContainerInfo cInfo = containers.containerLookup(req.getContainerId());
    if (cInfo == null) {
      return resp.setStatus(2).build();
    }

    return resp.setCInfo(cInfo).setStatus(0).build();
  }
  private Common.Server.Builder getNewServerWithMastGwInfo(Common.Server s) {
    Common.Server.Builder sb = Common.Server.newBuilder(s);
    String hostname = null;
    List<Common.IPAddress> ipList;
    if (s.getIpv6AddrsList().size() > 0) {
      ipList = s.getIpv6AddrsList();
    } else {
      ipList = s.getIpsList();
    }
    for (Common.IPAddress ip: ipList) {
      if (ip.hasHostname()) {
        hostname = ip.getHostname();
        break;
      }
    }
    if (hostname == null) {
      return null;
    }
    Server tS = topology.getServer(hostname);
    if (tS == null) {
      return sb; /* return server with no gwInfo */
    }
    List<TierGateway> gwsOnNode = tS.getAllTierGateways();
    if (gwsOnNode.size() > 0) {
      /* If there are multiple gateways for the same hostname,
       * only the first one is included in the container lookup.
       */
      TierGateway tg = gwsOnNode.get(0);
      Common.GatewayInfo gwInfo = tg.getGatewayInfo();
      sb.setMastGwInfo(gwInfo);
      sb.setMastGwActive(tg.isActive());
    }
    return sb;
  }
  public CLDBProto.ContainerInfo addMastGwInfo(CLDBProto.ContainerInfo cInfo) {
    Common.Server mServer = null;

    CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo);
    newCInfo.clearMServer();
    newCInfo.clearAServers();

    if (cInfo.hasMServer()){
      mServer = cInfo.getMServer();
      Common.Server.Builder sb = getNewServerWithMastGwInfo(mServer);
      if (sb != null) {
        newCInfo.setMServer(sb);
      }
    }

    for (Common.Server s: cInfo.getAServersList()) {
      Common.Server.Builder sb = getNewServerWithMastGwInfo(s);
      if (sb != null) {
        newCInfo.addAServers(sb);
      }
    }

    return newCInfo.build();
  }
  private CLDBProto.ContainerInfo addTierGatewayMap(CLDBProto.ContainerInfo cInfo) {
    CLDBProto.VolumeProperties volProps = null;

    int volId = cInfo.getVolumeId();
    if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
      volProps = tableStore.volumePropertiesLookup(volId);
    } else {
      volProps = volumeMap.getVolumeProperties(volId);
    }

    if ((volProps == null) || volProps.getDeleteInProg() || !volProps.hasTierProps()){
      return null;
    }
    int tierId = volProps.getTierProps().getTierId();
    CLDBProto.TierToGateway tierToGateway = TierToGatewayMap.getInstance().getTierToGatewayMap(tierId);
    if (tierToGateway == null) {
      return null;
    }

    CLDBProto.ContainerInfo.Builder newCInfo = CLDBProto.ContainerInfo.newBuilder(cInfo).setTierGatewayMap(tierToGateway);
    return newCInfo.build();
  }
  private CLDBProto.ContainerLookupResponse containerLookup(CLDBProto.ContainerLookupRequest req, Common.IPAddress requestFrom) {
    if ((tedServer != null) && (tedServer.eventEnabled(1401))) {
      try {
        Thread.sleep(containerlookupdelay);
      } catch (Exception e) {

      }
    }
    if ((tedServer != null) && (tedServer.eventEnabled(1403))) {
      Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.ContainerLookupProc.getNumber());
      if (ret != null) {
        return CLDBProto.ContainerLookupResponse.newBuilder()
          .setStatus(ret).build();
      }
    }

    CLDBProto.ContainerLookupResponse.Builder resp = CLDBProto.ContainerLookupResponse.newBuilder();
    boolean needSrcClstNames = req.getNeedsrcClusterNames();
    boolean needTierGatewayMap = req.hasNeedTierGatewayMap() && req.getNeedTierGatewayMap();
    boolean needMastGwInfo= req.hasNeedMastGwInfo() && req.getNeedMastGwInfo();
    metrics.containerLookup.inc();
    if (req.getContainerIdCount() > req.getMaxContainers()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("ContainerLookup failing request for " + req.getContainerIdCount() + " containers from " +
          Util.printIPAddress(requestFrom) +
          "because the maximum allowed per request is " + req.getMaxContainers());
      }
      return CLDBProto.ContainerLookupResponse.newBuilder().setStatus(22).build();
    }

    if (req.getForVerification() &&
        (thrLocalMode.get() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)) {
      LOG.debug("containerLookup: Request from " + Util.printIPAddress(requestFrom) +
                " failed as CLDB is a slave, and the request needs to be processed by master.");
      return CLDBProto.ContainerLookupResponse.newBuilder().setStatus(30).build();
    }

    for (Integer cid : req.getContainerIdList()) {
      Common.IPType ipType = req.hasIpType() ? req.getIpType() : Common.IPType.INTERNAL_ONLY;
      CLDBProto.ContainerInfo cinfo = containers.containerLookupWithIPClassLocation(cid, ipType);

      if (cinfo == null) {
        continue;
      }

      if (LOG.isDebugEnabled()) {
        String cInfoString = containers.printContainerInfo(cinfo);
        LOG.debug("containerLookup: Request from " + Util.printIPAddress(requestFrom) +
                  " for " + cInfoString + " IPType: " + req.getIpType());
      }

      if (needTierGatewayMap) {
        CLDBProto.ContainerInfo newCInfo = addTierGatewayMap(cinfo);
        if (newCInfo != null) {
          cinfo = newCInfo;
        }
      }

      if (needMastGwInfo) {
        LOG.debug("STM: requested mastgw info for cid: " + cid);
        CLDBProto.ContainerInfo newCInfo = addMastGwInfo(cinfo);
        if (newCInfo != null) {
          cinfo = newCInfo;
        }
      }

      if (!req.getForVerification()) {
        CLDBProto.ContainerInfo newCInfo = reOrderAndFilterServerList(cinfo, thrLocalCaller.get());
        // Only the reply gets the re-ordered and filtered copy of the server list.
        resp.addContainers(newCInfo);
      } else {
        // Verification requests get the server list unchanged.
        resp.addContainers(cinfo);
      }

      if (needSrcClstNames) {
        int volID = cinfo.getVolumeId();
        CLDBProto.VolumeProperties vProps = volumeManager.getVolumeProperties(volID);
        if ((vProps != null) && vProps.getIsMirrorVol()) {
          CLDBProto.MirrorInfo mInfo = vProps.getMirrorInfo();
          resp.addSrcClusterNames(mInfo.getSrcClusterName());
        }
      }
    }

    if (req.getNeedCldbIPs()) {
      List<Common.IPPort> activecldbs = new ArrayList<Common.IPPort>();
      List<Common.IPPort> inactivecldbs = new ArrayList<Common.IPPort>();
      List<Common.IPPort> externalCldbs = new ArrayList<Common.IPPort>();
      List<Common.IPPort> externalInactiveCldbs = new ArrayList<Common.IPPort>();

      getAllCLDBIps(activecldbs, inactivecldbs, externalCldbs, externalInactiveCldbs);
      for (Common.IPPort ipPort : activecldbs) {
        resp.addCldbIpPorts(ipPort);
      }
      for (Common.IPPort ipPort : inactivecldbs) {
        resp.addCldbIpPorts(ipPort);
      }
      for (Common.IPPort ipPort : externalCldbs) {
        resp.addCldbExternalIPPorts(ipPort);
      }
      for (Common.IPPort ipPort : externalInactiveCldbs) {
        resp.addCldbExternalIPPorts(ipPort);
      }

      if (LOG.isDebugEnabled()) {
        logCLDBIps(activecldbs, inactivecldbs, externalCldbs, externalInactiveCldbs);
      }
    }
    if (resp.getContainersCount() == 0) {
      return resp.setStatus(2).build();
    }
    if (LOG.isDebugEnabled()) {
      checkContainerLookupSanity(resp);
    }
    return resp.setStatus(0).build();
  }
  private void checkContainerLookupSanity(CLDBProto.ContainerLookupResponse.Builder resp) {
    for (int i = 0; i< resp.getContainersCount(); i++) {
      CLDBProto.ContainerInfo cInfo = resp.getContainersList().get(i);
      if (!cInfo.hasMServer()) {
        LOG.warn("IncorrectContainerLookup: Container ID:" + cInfo.getContainerId() + " doesn't have a master");
        return;
      }
      Common.Server mServer = cInfo.getMServer();
      if (mServer.getIpsCount() == 0) {
        LOG.warn("IncorrectContainerLookup: Container ID:" + cInfo.getContainerId() + " doesn't have any ip");
        return;
      }
      for (Common.IPAddress ip: mServer.getIpsList()) {
        if (!ip.hasHostname()) {
          LOG.warn("IncorrectContainerLookup: Container ID:" + cInfo.getContainerId() +
            " hostname is not present " + " for ip: " + Util.printIPAddress(ip));
          return;
        }
        if (ip.getHostname().isEmpty()) {
          LOG.warn("IncorrectContainerLookup: Container ID:" + cInfo.getContainerId() +
            " hostname is empty " + " for ip: " + Util.printIPAddress(ip));
          return;
        }
      }
      if (LOG.isDebugEnabled()) {
        LOG.debug("ContainerLookupSanity:Printing containerinfo being returned: " + Util.printContainerInfoWithServerId(cInfo));
      }
    }
  }

    private CLDBProto.ContainerRootLookupResponse doContainerRootLookup(CLDBProto.VolumeProperties volProps,
                                                                        String volName,
                                                                        Common.IPAddress requestFrom,
                                                                        String reqCluster,
                                                                        CLDBProto.ContainerRootLookupResponse.Builder resp) {
        // When the test event 1403 is enabled and has a configured return value for this
        // procedure, the lookup stops here with that status.
        if (tedServer != null) {
            if (tedServer.eventEnabled(1403)) {
                Integer ret = tedServer.getTedRetVal(CLDBProto.CLDBProg.ContainerRootLookupProc.getNumber());
                if (ret != null) {
                    return resp.setStatus(ret).build();
                }
            }
        }

        if (volProps == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Unable to lookup root container for volume " + volName + "...Missing volProps");
            }
            return resp.setStatus(2).build();
        }


        if (volProps.getDeleteInProg()) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Unable to lookup root container for volume " + volName + "...Volume deletion in progress");
            }
            return resp.setStatus(2).build();
        }

        CLDBProto.ContainerInfo cinfo = containers.containerLookup(volProps.getRootContainerId());
        if (cinfo == null) {
            if (LOG.isInfoEnabled()) {
                LOG.info("Unable to lookup root container for volume " + volName + "...Missing ContainerInfo");
            }
            return resp.setStatus(2).build();
        }

        // The server list is reordered for the address stored for the current thread, not for
        // requestFrom.
        CLDBProto.ContainerInfo newCInfo = reOrderAndFilterServerList(cinfo, thrLocalCaller.get());
        // The container is set before the master check, so a status 61 response still carries the
        // filtered container info.
        resp.setContainer(newCInfo);
        resp.setIsMirror(false);

        if ( !newCInfo.hasMServer()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to return root container lookup for volume: " + volName +
                    " to caller: " + Util.printIPAddress(requestFrom) +
                    "...Missing master in ContainerInfo");
            }
            return resp.setStatus(61).build();
        }

        // A volume that only has mirror info gets the source cluster name from it, but isMirror
        // stays false.
        if (volProps.getIsMirrorVol() || volProps.hasMirrorInfo()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[root container lookup] Returning info for mirror volume " + volName +
                " for cluster: " + reqCluster + " to caller: " + Util.printIPAddress(requestFrom));
            }
            resp.setSrcClusterName(volProps.getMirrorInfo().getSrcClusterName());
            if (volProps.getIsMirrorVol()) {
                resp.setIsMirror(true);
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("[root container lookup] Returing info for volume " + volName +
                        " to caller: " + Util.printIPAddress(requestFrom));
            }
            // A plain volume reports the local cluster as its source.
            resp.setSrcClusterName(cluster.getClusterName());
        }

        return resp.setStatus(0).build();

    }
    private CLDBProto.ContainerRootLookupResponse doContainerRootLookupForMirror(List<CLDBProto.VolumeProperties> mirrorVolProps,
                                                                                 String volName,
                                                                                 Common.IPAddress requestFrom,
                                                                                 String reqCluster,
                                                                                 CLDBProto.ContainerRootLookupResponse.Builder resp) {
        // Holds the reason the most recent mirror was skipped. It becomes the status when no
        // mirror is usable.
        int savedError = 0;

        for( CLDBProto.VolumeProperties volProps : mirrorVolProps) {
            int rootContainerId = volProps.getRootContainerId();

            CLDBProto.ContainerInfo cinfo = containers.containerLookup(rootContainerId);
            if (cinfo == null) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("ContainerRootLookup: VOLNAME: " + volName +
                            " REQFROM: " + Util.printIPAddress(requestFrom) +
                            " RootContainer " + rootContainerId + " not found, skipping mirror");
                }
                savedError = 2;
                continue;
            }
            CLDBProto.ContainerInfo newCInfo = reOrderAndFilterServerList(cinfo, thrLocalCaller.get());
            if ( !newCInfo.hasMServer()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("ContainerRootLookup: VOLNAME: " + volName +
                            " REQFROM: " + Util.printIPAddress(requestFrom) +
                            " RootContainer does not have Master, skipping mirror");
                }
                savedError = 61;
                continue;
            }

            resp.addMirrorContainers(newCInfo);
            resp.addMirrorVolProps(volProps);

            // Send only a subset of the mirror containers in the response, at most 20
            if (resp.getMirrorContainersList().size() >= 20) {
                break;
            }
        }

        if (resp.getMirrorContainersList().size() == 0) {
            return resp.setStatus(savedError).build();
        }
        // The first usable mirror becomes the primary container of the response.
        resp.setContainer(resp.getMirrorContainers(0));
        if (LOG.isDebugEnabled()) {
            LOG.debug("ContainerRootLookup: VOLNAME: " + volName +
                    " SrcClusterName: " + reqCluster +
                    " REQFROM: " + Util.printIPAddress(requestFrom) +
                    " Return status 0");
        }
        resp.setIsMirror(true);

        // The source cluster name comes from the first mirror in the input list, even when that
        // mirror was skipped.
        resp.setSrcClusterName(mirrorVolProps.get(0).getMirrorInfo().getSrcClusterName());
        return resp.setStatus(0).build();

    }
    public CLDBProto.ContainerRootLookupResponse containerRootLookup(CLDBProto.ContainerRootLookupRequest req,
                                                                     Common.IPAddress requestFrom) {
        CLDBProto.ContainerRootLookupResponse.Builder resp = CLDBProto.ContainerRootLookupResponse.newBuilder().
                setCreds(cldbCreds);
        CLDBProto.VolumeProperties volProps;

        // Counted for every request, before any lookup can fail.
        updateRootLookupStats(req, requestFrom);

        if (req.getWantClientTopo()) {
            String topo = getClientTopology(thrLocalCaller.get());
            if (topo != null) {
                resp.setClientTopo(topo);
            }
        }
        // The ZooKeeper connect string is sent only when it is requested and known.
        if (req.hasNeedZkInfo() && zkConnectString != null) {
            resp.setZkConnectString(zkConnectString);
        }
        if (req.getWantCldbIps()) {
            List<Common.IPPort> activecldbs = new ArrayList<Common.IPPort>();
            List<Common.IPPort> inactivecldbs = new ArrayList<Common.IPPort>();
            List<Common.IPPort> externalCldbs = new ArrayList<Common.IPPort>();
            List<Common.IPPort> externalInactiveCldbs = new ArrayList<Common.IPPort>();
            getAllCLDBIps(activecldbs, inactivecldbs, externalCldbs, externalInactiveCldbs);
            // Rotation must happen before the entries are copied into the response. External CLDB
            // lists are never rotated.
            randomizePortsOfCLDB(activecldbs, inactivecldbs);
            for (Common.IPPort ipPort : activecldbs) {
                resp.addIpPorts(ipPort);
            }
            // Inactive CLDBs go into both lists, so ipPorts covers every CLDB and
            // unreachableIpPorts marks the subset that is down.
            for (Common.IPPort ipPort : inactivecldbs) {
                resp.addIpPorts(ipPort);
                resp.addUnreachableIpPorts(ipPort);
            }
            for (Common.IPPort ipPort : externalCldbs) {
                resp.addExternalIPPorts(ipPort);
            }
            for (Common.IPPort ipPort : externalInactiveCldbs) {
                resp.addExternalIPPorts(ipPort);
                resp.addUnreachableExtIPPorts(ipPort);
            }

            if (LOG.isDebugEnabled()) {
                logCLDBIps(activecldbs, inactivecldbs, externalCldbs, externalInactiveCldbs);
            }

        }
        LOG.debug("containerRootLookup wantCldbIps {} ipPortCount: {} unReachableIPPortCount: {} ExternalIpPortCount: {} ExternalUnreachableIPPortCount: {}",
                req.getWantCldbIps(), resp.getIpPortsCount(),
                resp.getUnreachableIpPortsCount(),
                resp.getExternalIPPortsCount(),
                resp.getUnreachableExtIPPortsCount());
        String volName = req.getRootPath();

        // Without a source cluster in the request, the local cluster name is assumed.
        String reqCluster = req.hasSrcClusterName() ? req.getSrcClusterName() : cluster.getClusterName();
        List<CLDBProto.VolumeProperties> mirrorVolumes = new ArrayList<>();
        List<CLDBProto.VolumeProperties> promotedVolumes = new ArrayList<>();

        // In the mirror path, mirrors win over promoted volumes. In the plain path below, promoted
        // volumes win over mirrors.
        if (req.getWantMirror()) {
            volProps = null;
            volumeManager.getVolumeMirrorPropertiesFromName(volName, reqCluster, mirrorVolumes, promotedVolumes);
            if (mirrorVolumes.size() == 0 && promotedVolumes.size() == 0) {
                // The local read-write volume is used only when the requested source cluster is
                // this cluster. Otherwise volProps stays null and the lookup answers with status
                // 2.
                if (reqCluster.equals(cluster.getClusterName())) {
                    LOG.debug("ContainerRootLookup : Could not find mirror volume for srcVolume: {} srcCluster: {} trying to retrieve rw volume on local cluster", volName, reqCluster);
                    volProps = volumeManager.getVolumePropertiesFromName(volName);
                }
                return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
            } else if (mirrorVolumes != null && mirrorVolumes.size() > 0) {
                return doContainerRootLookupForMirror(mirrorVolumes, volName, requestFrom, reqCluster, resp);
            } else if (promotedVolumes != null && promotedVolumes.size() > 0) {
                //Need to pick up the volume with minimum id while looking up root cntnr. for original volume
                volProps = getVolumeWithMinId(promotedVolumes);
                return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
            } else{
                return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
            }
        } else {
            // A plain lookup tries the volume name directly first. Mirror and promoted volumes are
            // searched only when no such volume exists.
            volProps = volumeManager.getVolumePropertiesFromName(volName);
            if (volProps != null) {
                return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
            }

            //check again if its an original volume that has changed to mirror volume
            volumeManager.getVolumeMirrorPropertiesFromName(volName, reqCluster, mirrorVolumes, promotedVolumes);
            if (promotedVolumes != null && promotedVolumes.size() > 0) {
                //Need to pick up the volume with minimum id while looking up root cntnr. for promoted volume
                LOG.debug("looking up root container for the promoted volume with minimum id...original volume: {}", volName);
                return doContainerRootLookup(getVolumeWithMinId(promotedVolumes), volName, requestFrom, reqCluster, resp);
            } else if (mirrorVolumes != null && mirrorVolumes.size() > 0) {
                LOG.debug("looking up root container for the mirror volume with minimum id...original volume: {}", volName);
                return doContainerRootLookupForMirror(mirrorVolumes, volName, requestFrom, reqCluster, resp);
            }

            // volProps is null here, so this always answers with status 2.
            return doContainerRootLookup(volProps, volName, requestFrom, reqCluster, resp);
        }
    }
    private void updateRootLookupStats(CLDBProto.ContainerRootLookupRequest req, Common.IPAddress requestFrom) {

        metrics.containerLookup.inc();
        boolean isAtimeSupported = false;

        if (LOG.isDebugEnabled()) {
            LOG.debug("updateRootLookupStats, from: " + Util.printIPAddress(requestFrom) +
                    " size: " + req.getSupportedFeaturesList().size() + " elements: " + req.getSupportedFeaturesList().toString());
        }

        // A repeated feature string increments containerRLFrom62 once per occurrence. The 6.2
        // feature set also implies atime support.
        for (String sFeature : req.getSupportedFeaturesList()) {
            if (sFeature.equals(Common.MapRClusterDefaults.getDefaultInstance().getFeatureSet62())) {
                metrics.containerRLFrom62.inc();
                isAtimeSupported = true;
            } else if ( sFeature.equals(Common.MapRClusterDefaults.getDefaultInstance().getNamedFeatureAtime())) {
                isAtimeSupported = true;
            }
        }
        // Incremented at most once per request, and only when neither feature is present.
        if (!   isAtimeSupported) {
            metrics.containerRLFromAtimeUnsupported.inc();
        }
    }
    /**
     * Rewrites each entry in the caller's list, in place. The entry's port is taken as the first
     * of numRpcThreads consecutive ports. For example, with base port P, 3 threads and index 1,
     * the entry gets port P+1 and additional ports P and P+2, in that order.
     */
    private void randomizeIPPortList(List<Common.IPPort> ipPortList, int defaultPortIdx) {

        int numRpcThreads = conf.getNumRpcThreads();
        List<Common.IPPort> newIPPortList = new ArrayList<Common.IPPort>(ipPortList.size());
        Common.IPPort.Builder newIpPort;
        List<Integer> additionalPorts = new ArrayList<Integer>(numRpcThreads - 1);

        for (Common.IPPort ipPort : ipPortList) {

            newIpPort = Common.IPPort.newBuilder(ipPort);
            newIpPort.setPort(ipPort.getPort() + defaultPortIdx);
            additionalPorts.clear();
            for (int i = 0 ; i < numRpcThreads; i++) {
                if (i != defaultPortIdx) {
                    additionalPorts.add(ipPort.getPort() + i);
                }
            }
            newIpPort.addAllAdditionalPorts(additionalPorts);
            newIPPortList.add(newIpPort.build());
        }
        // The list is refilled, not replaced, because the caller holds the same list objects and
        // adds them to the response afterwards.
        ipPortList.clear();
        ipPortList.addAll(newIPPortList);
        return;
    }
    private void randomizePortsOfCLDB(List<Common.IPPort> activecldbs,
                                      List<Common.IPPort> inactivecldbs) {
        int numRpcThreads = conf.getNumRpcThreads();
        // With a single RPC thread the lists are left as they are and no additional ports are
        // added.
        if (numRpcThreads == 1) {
            return ;
        }

        // Each root lookup advances the shared counter, so successive callers get a different
        // primary port. For example, with 4 RPC threads and the counter reaching 6, the index is 6
        // % 4 = 2.
        int defaultPortIdx = cntrRootLookupSeq.incrementAndGet() % numRpcThreads;

        randomizeIPPortList(activecldbs, defaultPortIdx);
        randomizeIPPortList(inactivecldbs, defaultPortIdx);
        return ;
    }
    void logCLDBIps(List<Common.IPPort> activecldbs,
                    List<Common.IPPort> inactivecldbs,
                    List<Common.IPPort> externalCldbs,
                    List<Common.IPPort> externalInactiveCldbs) {
        if (LOG.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            List<Integer> portsList = new ArrayList<>();
            sb.append("Active CLDBs: ");
            for (Common.IPPort ipPort : activecldbs) {
                portsList.addAll(ipPort.getAdditionalPortsList());
                // The primary port is put at the front, so each printed port list starts with it.
                // The list is cleared and reused for each entry.
                portsList.add(0, ipPort.getPort());
                sb.append(Util.printIpAddrListAndPortListInfo(Util.getIpAddrListFromIp(ipPort.getHostsList(),ipPort.getHostIpAddrsList()),portsList));
                portsList.clear();
            }
            sb.append("InActive CLDBs: ");
            for (Common.IPPort ipPort : inactivecldbs) {
                portsList.addAll(ipPort.getAdditionalPortsList());
                portsList.add(0, ipPort.getPort());
                sb.append(Util.printIpAddrListAndPortListInfo(Util.getIpAddrListFromIp(ipPort.getHostsList(),ipPort.getHostIpAddrsList()),portsList));
                portsList.clear();
            }
            sb.append("external CLDBs: ");
            for (Common.IPPort ipPort : externalCldbs) {
                portsList.addAll(ipPort.getAdditionalPortsList());
                portsList.add(0, ipPort.getPort());
                sb.append(Util.printIpAddrListAndPortListInfo(Util.getIpAddrListFromIp(ipPort.getHostsList(),ipPort.getHostIpAddrsList()),portsList));
                portsList.clear();
            }
            sb.append("external InActive CLDBs: ");
            for (Common.IPPort ipPort : externalInactiveCldbs) {
                portsList.addAll(ipPort.getAdditionalPortsList());
                portsList.add(0, ipPort.getPort());
                sb.append(Util.printIpAddrListAndPortListInfo(Util.getIpAddrListFromIp(ipPort.getHostsList(),ipPort.getHostIpAddrsList()),portsList));
                portsList.clear();
            }
            LOG.debug("ContainerRootLookup: CLDB Info being sent is " + sb.toString());
        }
    }
    /**
     * Returns null for a null or empty list. When several volumes share the smallest id, the first
     * one in the list is kept.
     */
    private CLDBProto.VolumeProperties getVolumeWithMinId(List<CLDBProto.VolumeProperties> volumeProperties ){
        if (volumeProperties==null || volumeProperties.isEmpty())
            return null;
        CLDBProto.VolumeProperties volProps=null;
        int minVolId=Integer.MAX_VALUE;
        for( CLDBProto.VolumeProperties volumeProps : volumeProperties){
            if( volumeProps.getVolumeId()< minVolId){
                volProps=volumeProps;
                minVolId=volumeProps.getVolumeId();
            }
        }
        return volProps;
    }
    private CLDBProto.ContainerRemoveResponse removeContainer(RpcCallContext c, CLDBProto.ContainerRemoveRequest req,
                                                              Common.IPAddress requestFrom) {
        int volumeId = req.getVolumeId();
        CLDBProto.ContainerRemoveResponse.Builder resp = CLDBProto.ContainerRemoveResponse.newBuilder().
                setCreds(cldbCreds);
        CLDBProto.VolumeProperties volProps;

        // Without forceRemove set to true, nothing is removed and status 0 is returned.
        if (req.hasForceRemove() && req.getForceRemove()) {
            VolumeInfoInMemory volInfo = null;
            // The volume lock covers only the reads and the permission checks. It is released
            // before the container is looked up and deleted.
            volumeMap.volumesLock.lock(volumeId);
            try{
                volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
                if (volInfo == null) {
                    return resp.setStatus(1).build();
                }
                volProps = volumeMap.getVolumeProperties(volumeId);

                // Construct client credentials
                Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds()? req.getCreds() : null);

                /* Reject if no credentials or no permission on the volume */
                if (creds == null || !volumeManager.canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_CONTAINER_CREATE_DELETE_MASK, null)) {
                    return resp.setStatus(1).build();
                }

                // Read-only volumes reject removal, except mirror volumes, which are read-only and
                // still allow it.
                if (volProps.getReadOnly() && !volProps.getIsMirrorVol()) {
                    LOG.debug("ContainerRemove volume {} Readonly Volume, unable to remove container", volProps.getVolumeName());
                    return resp.setStatus(13).build();
                }
            }finally {
                volumeMap.volumesLock.unlock(volumeId);
            }
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(req.getContainerId());
            if (cInfo == null) {
                return resp.setStatus(2).build();
            }

            /* Only containers of the volume checked above may be removed */
            if (cInfo.getVolumeId() != volumeId) {
                LOG.debug("ContainerRemove container {} does not belong to volume {}", req.getContainerId(), volumeId);
                return resp.setStatus(1).build();
            }

            /*
             * Remove the container from the assign cache of its master.
             */
            if (cInfo.hasMServer()) {
                volumeMap.removeContainerFromAssignCache(req.getVolumeId(),
                        req.getContainerId(),
                        cInfo.getMServer().getServerId(),
                        cInfo.getMServer().getSpInfo().getSpId());

            }

            // cInfo is the message read before deletion, so its server lists are still available
            // for the delete commands below.
            containers.deleteContainer(cInfo, true, false);
            List<Common.Server> servers = new ArrayList<Common.Server>();
            servers.addAll(cInfo.getAServersList());
            servers.addAll(cInfo.getIServersList());
            servers.addAll(cInfo.getUServersList());

            for (Common.Server server : servers) {
                FileServer fs = topology.getFileServerFromId(server.getServerId());
                // Servers no longer in the topology get no delete command.
                if (fs != null) {
                    CLDBProto.FileServerCommand delCmd =
                            ContainerUtils.makeFileServerCommandContainerDelete(cInfo.getContainerId(),
                                                                                server.getSpInfo().getSpId(),
                                                                                true);
                    cntrCmdsQueue.addFileServerWorkUnit(
                            server.getSpInfo().getSpId(),
                            delCmd);
                }
            }
            if (volInfo != null) {
                volInfo.decrNumContainers(cInfo.getContainerType());
            }
        }

        return resp.setStatus(0).build();
    }
    private CLDBProto.ContainerOnFileServerFailResponse processContainerErrorNotification(RpcCallContext c, CLDBProto.ContainerOnFileServerFailRequest req, Common.IPAddress requestFrom) {
        metrics.numClientContainerFailureReports.inc();
        // Construct client credentials
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        // Credentials are checked only when security is enabled. The failure-report counter is
        // incremented before this check, so rejected reports are counted too.
        if (isSecurityEnabled() && (creds == null || !isValidClient(creds))) {
            return CLDBProto.ContainerOnFileServerFailResponse.newBuilder()
                    .setCreds(cldbCreds)
                    .setStatus(1).build();
        }
        CLDBProto.ContainerInfo cInfo = containers.containerLookup(req.getContainerId());
        if (cInfo == null) {
            return CLDBProto.ContainerOnFileServerFailResponse.newBuilder()
                    .setStatus(2).build();
        } else {
           // Known containers are handed to the error notification handler, which builds the whole
           // response.
           return errorNotificationHandler.processWriteFailureReportFromClients(req, requestFrom);
        }
    }

    /**
     * Switches a convertible volume between read-write and mirror mode. The volume name is
     * resolved before credentials are checked, so an unknown name returns 2 even to a caller
     * without credentials.
     */
    public CLDBProto.VolumeChangeMirrorModeResponse volumeChangeMirrorMode(RpcCallContext c, CLDBProto.VolumeChangeMirrorModeRequest req) throws Exception {
        CLDBProto.VolumeChangeMirrorModeResponse.Builder resp = CLDBProto.VolumeChangeMirrorModeResponse.newBuilder().setCreds(this.cldbCreds);
        String volumeName = req.getVolumeName();
        boolean ismirror = req.getMirrorMode();
        int volumeId = this.volumeMap.getVolumeIdFromName(volumeName);
        if (volumeId == -1) {
            return resp.setStatus(2).build();
        }
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }
        // Holds the per-volume lock for the rest of the call. Every return path, early ones
        // included, releases it in the finally block.
        this.volumeMap.volumesLock.lock(volumeId);
        try {
            // The id was looked up without the lock. If either record is gone by now, the volume
            // was removed in between, and the call returns 2.
            CLDBProto.VolumeProperties volProps = this.volumeMap.getVolumeProperties(volumeId);
            VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
            if (volProps == null || volInfo == null) {
                return resp.setStatus(2).build();
            }
            // The audit record is filled in before the permission check, so a denied call still
            // carries the op, the volume and both modes.
            AuditRecord auditRecord = getAuditRecord();
            auditRecord.setCreds(creds);
            auditRecord.setOp(AuditRecord.Op.volumeConvert);
            auditRecord.setResource(volumeName);
            // Records the current mode first and the requested one second, for example "rw" then
            // "mirror".
            auditRecord.setValues("type", volProps.getIsMirrorVol() ? "mirror" : "rw", ismirror ? "mirror" : "rw");
            if (!this.permsManager.canPerformVolumeAction(CLDBProto.UserActions.VolumeChangeMirror, creds, volProps)) {
                return resp.setStatus(1).build();
            }
            // Only the two convertible volume types can change mode. Any other type gets 22 and
            // the current properties.
            if (volProps.getVolumetype() != Common.VolumeType.VTRwConvertibleMirror && volProps.getVolumetype() != Common.VolumeType.VTRwConvertible) {
                LOG.debug("VolumeChangeMirrorMode: VolName: {} Volume mode change operation is not supported for this volume", volumeName);
                resp.setVolProps(volProps);
                return resp.setStatus(22).build();
            }
            // A request for the mode the volume already has is rejected with 22 rather than
            // treated as a no-op success.
            if (volProps.getIsMirrorVol() == ismirror) {
                LOG.debug("VolumeChangeMirrorMode: VolName: {} Volume mode is same as requested mode. Current mirror status is {}", volumeName, Boolean.valueOf(ismirror));
                resp.setVolProps(volProps);
                return resp.setStatus(22).build();
            }
            CLDBProto.MirrorInfo.MirrorStatus mirrorStatus = volProps.getMirrorInfo().getMirrorStatus();
            // STATE_CONVERT_STARTED is the state this method itself writes. A second request made
            // before the first conversion finishes therefore gets 115.
            if (mirrorStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED || mirrorStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS) {
                LOG.debug("VolumeChangeMirrorMode: VolName: {} Request failed is currently mirror state is {}", volumeName, mirrorStatus);
                return resp.setStatus(115).build();
            } else if (this.volumeManager.hasTier(volProps) && volInfo.isVolumeTieringSuspended()) {
                String errMsg = "Volume is suspended for tiering, need to resume first, current owner: " + volProps.getTieringSuspendedBy().name();
                LOG.debug("VolumeChangeMirrorMode: failed for {}, {}", volumeName, errMsg);
                return resp.setStatus(1).setErrorMsg(errMsg).build();
            } else {
                CLDBProto.VolumeProperties.Builder newVolPropsBuilder = CLDBProto.VolumeProperties.newBuilder(volProps);
                // Starts the conversion with cleared mirror progress: snapshot ids and names,
                // sizes, percent and error code are reset and the stop flag is cleared. Other
                // mirror fields are carried over from the current properties.
                CLDBProto.MirrorInfo mirrorInfo = CLDBProto.MirrorInfo.newBuilder(volProps.getMirrorInfo()).setMirrorStatus(CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED).setLastSuccessfulMirrorTime(0).setSrcVolSnapshotId(0).setSrcVolSnapshotName("").setErrorCode(0).setDataSizeToMirror(0).setDataSizeMirrored(0).setPercentComplete(0).setDestVolSnapshotId(0).setDestVolSnapshotName("").setStopMirrorInProgress(false).setSrcPrevVolSnapshotId(0).build();
                CLDBProto.VolumeProperties newVolProps = newVolPropsBuilder.setMirrorInfo(mirrorInfo).build();
                // The table is written before the in-memory map. If the write fails, memory keeps
                // the old properties and the table's nonzero status is returned unchanged.
                int status = this.tableStore.mirrorVolumeModeChange(volumeId, this.volumeMap.optimizeVolPropsForTable(newVolProps));
                if (status != 0) {
                    LOG.error("VolumeChangeMirrorMode: VolName: " + volumeName + "Could not update volume properties in table. status: " + status);
                    return resp.setStatus(status).build();
                }
                this.volumeMap.updateVolume(newVolProps);
                // The properties message is queued only if the in-memory entry still exists after
                // the update.
                VolumeInfoInMemory vInfo = this.volumeMap.getVolumeInfoInMemory(newVolProps.getVolumeId());
                if (vInfo != null) {
                    if (LOG.isInfoEnabled()) {
                        LOG.info("Volume : " + newVolProps.getVolumeName() + " Changed volume mode. Multicasting VOLUME_PROPERTIES message");
                    }
                    this.volumeManager.queueVolumePropertiesMessage(vInfo);
                }
                return resp.setStatus(0).build();
            }
        } finally {
            this.volumeMap.volumesLock.unlock(volumeId);
        }
    }
    public CLDBProto.VolumeListResponse volumeList(RpcCallContext c, CLDBProto.VolumeListRequest req) {
        CLDBProto.VolumeListResponse.Builder resp = CLDBProto.VolumeListResponse.newBuilder().setCreds(this.cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumeList);
        auditRecord.setResource("cluster");
        if (!this.permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVolList, creds)) {
            return resp.setStatus(1).build();
        }
        this.volumeMap.populateVolumesList(req, resp);
        return resp.build();
    }
    /**
     * Promotes a plain read-write volume by starting a conversion. Unlike the mode change, the
     * response carries no server credentials, and it adds an error message to each failure.
     */
    public CLDBProto.VolumePromoteResponse volumePromote(RpcCallContext c, CLDBProto.VolumePromoteRequest req) throws Exception {
        CLDBProto.VolumePromoteResponse.Builder resp = CLDBProto.VolumePromoteResponse.newBuilder();
        String volumeName = req.getVolumeName();
        int volumeId = this.volumeMap.getVolumeIdFromName(volumeName);
        if (volumeId == -1) {
            return resp.setStatus(2).build();
        }
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        if (creds == null) {
            return resp.setStatus(1).build();
        }
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumePromote);
        auditRecord.setResource(volumeName);
        // The feature flag and the key-value store volume are checked before the lock is taken.
        // They give 95 and 22, without any per-volume state.
        if (!this.conf.holeMapUpgradeFeatureEnabled()) {
            LOG.error("VolumePromote: volume upgrade feature is not enabled");
            return resp.setErrMsg("volume upgrade feature is not enabled").setStatus(95).build();
        } else if (volumeId == this.conf.getKvStoreVID()) {
            String errMsg = "VolumePromote: Cannot perform upgrade on " + volumeName;
            LOG.error(errMsg);
            return resp.setErrMsg(errMsg).setStatus(22).build();
        } else {
            this.volumeMap.volumesLock.lock(volumeId);
            try {
                CLDBProto.VolumeProperties volProps = this.volumeMap.getVolumeProperties(volumeId);
                VolumeInfoInMemory volInfo = this.volumeMap.getVolumeInfoInMemory(volumeId);
                if (volProps == null || volInfo == null) {
                    return resp.setErrMsg("volume does not exist").setStatus(2).build();
                }
                if (!this.permsManager.canPerformVolumeAction(CLDBProto.UserActions.VolumePromote, creds, volProps)) {
                    LOG.debug("VolumePromote: user does not have enough privileges");
                    return resp.setErrMsg("user does not have enough privilege").setStatus(1).build();
                } else if (volProps.getVolumetype() != Common.VolumeType.VTRW) {
                    LOG.debug("VolumePromote: VolName: {} Volume promote operation is not supported for this volume", volumeName);
                    return resp.setErrMsg("volume promote operation is not supported for this volume").setStatus(22).build();
                } else {
                    CLDBProto.MirrorInfo.MirrorStatus mirrorStatus = volProps.getMirrorInfo().getMirrorStatus();
                    // Only a pending conversion blocks a promote. A roll-forward in progress does
                    // not, unlike the mode change call.
                    if (mirrorStatus == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED) {
                        LOG.debug("VolumePromote: VolName: " + volumeName + " Request failed is currently mirror state is  " + mirrorStatus);
                        return resp.setErrMsg("wait for mirroring to complete before running this command again").setStatus(115).build();
                    } else if (this.volumeManager.hasTier(volProps) && volInfo.isVolumeTieringSuspended()) {
                        String errMsg = "Volume is suspended for tiering, need to resume first, current owner: " + volProps.getTieringSuspendedBy().name();
                        LOG.debug("VolumeChangeMirrorMode: failed for " + volumeName + ", " + errMsg);
                        return resp.setStatus(1).setErrMsg(errMsg).build();
                    } else {
                        CLDBProto.VolumeProperties.Builder newVolPropsBuilder = CLDBProto.VolumeProperties.newBuilder(volProps);
                        CLDBProto.MirrorInfo tempInfo = volProps.getMirrorInfo();
                        CLDBProto.MirrorInfo.Builder mirrorInfo = CLDBProto.MirrorInfo.newBuilder(volProps.getMirrorInfo()).setMirrorStatus(CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED).setLastSuccessfulMirrorTime(0).setSrcVolSnapshotId(0).setSrcVolSnapshotName("").setErrorCode(0).setDataSizeToMirror(0).setDataSizeMirrored(0).setPercentComplete(0).setDestVolSnapshotId(0).setDestVolSnapshotName("").setStopMirrorInProgress(false).setSrcPrevVolSnapshotId(0);
                        if (tempInfo.hasDataGeneratorSrcVolumeId()) {
                            mirrorInfo.setDataGeneratorSrcVolumeId(tempInfo.getDataGeneratorSrcVolumeId());
                        }
                        if (tempInfo.hasDataGeneratorSrcVolumeName()) {
                            mirrorInfo.setDataGeneratorSrcVolumeName(tempInfo.getDataGeneratorSrcVolumeName());
                        }
                        if (tempInfo.hasDataGeneratorSrcClusterName()) {
                            mirrorInfo.setDataGeneratorSrcClusterName(tempInfo.getDataGeneratorSrcClusterName());
                        }
                        CLDBProto.VolumeProperties newVolProps = newVolPropsBuilder.setMirrorInfo(mirrorInfo.build()).build();
                        int status = this.tableStore.mirrorVolumeModeChange(volumeId, this.volumeMap.optimizeVolPropsForTable(newVolProps));
                        if (status != 0) {
                            LOG.error("VolumeChangeMirrorMode: VolName: " + volumeName + "Could not update volume properties in table. status: " + status);
                            return resp.setErrMsg("unexpected error occured - check CLDB logs").setStatus(status).build();
                        }
                        this.volumeMap.updateVolume(newVolProps);
                        VolumeInfoInMemory vInfo = this.volumeMap.getVolumeInfoInMemory(newVolProps.getVolumeId());
                        if (vInfo != null) {
                            if (LOG.isInfoEnabled()) {
                                LOG.info("Volume : " + newVolProps.getVolumeName() + " Changed volume mode. Multicasting VOLUME_PROPERTIES message");
                            }
                            this.volumeManager.queueVolumePropertiesMessage(vInfo);
                        }
                        return resp.setStatus(0).build();
                    }
                }
            } finally {
                this.volumeMap.volumesLock.unlock(volumeId);
            }
        }
    }
    /**
     * Handles upgrade progress. The caller must be FC or hold the cluster start/stop services
     * permission. The audit record is filled in even when credentials are missing.
     */
    public CLDBProto.ClusterUpgradeResponse clusterUpgrade(RpcCallContext c, CLDBProto.ClusterUpgradeRequest req, Common.IPAddress requestFrom) {
        CLDBProto.ClusterUpgradeResponse.Builder cInfo = CLDBProto.ClusterUpgradeResponse.newBuilder().setCreds(this.cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.clusterUpgrade);
        auditRecord.setResource("cluster");
        if (creds == null) {
            return cInfo.setStatus(1).build();
        }
        if (isCallerFC(creds) || canPerformActionOnCluster(creds, SecurityCommandHelper.CLUSTER_START_STOP_SERVICES_MASK)) {
            // A progress check only reports whether the upgrade alarm is raised and changes
            // nothing.
            if (req.getCheckProgress()) {
                cInfo.setInProgress(this.alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null));
            } else if (req.getUpgradeInProgress()) {
                // With server1 set, only that file server is marked, with 20 while the upgrade is
                // in progress and 0 otherwise. An unknown server is ignored and the call still
                // returns 0.
                if (req.hasServer1()) {
                    Server s = this.topology.getServer(req.getServer1());
                    if (s != null) {
                        this.topology.markFileServer(s, 20);
                    }
                } else if (!this.alarms.getAlarmState(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null)) {
                    if (!req.hasTargetVersion() || req.getTargetVersion().isEmpty()) {
                        this.alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null, "Cluster upgrading", null);
                    } else {
                        String newTargetVersion = req.getTargetVersion();
                        CLDBConfiguration conf = this.conf;
                        Objects.requireNonNull(this.conf);
                        // A target version equal to the configured one neither updates the version
                        // nor raises the alarm.
                        if (!newTargetVersion.equals(conf.getProperty("mapr.targetversion"))) {
                            updateTargetVersion(newTargetVersion, true);
                            this.alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null, "Upgrading to Version: " + newTargetVersion, null);
                        }
                    }
                }
            } else if (req.hasServer1()) {
                Server s = this.topology.getServer(req.getServer1());
                if (s != null) {
                    this.topology.markFileServer(s, 0);
                }
            } else {
                // Ending the upgrade clears the alarm and writes the configured target version
                // back through updateTargetVersion.
                this.alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_UPGRADE_IN_PROGRESS, null, null);
                CLDBConfiguration conf = this.conf;
                Objects.requireNonNull(this.conf);
                updateTargetVersion(conf.getProperty("mapr.targetversion"), true);
            }
            cInfo.setStatus(0);
            return cInfo.build();
        }
        return cInfo.setStatus(1).build();
    }
    /**
     * Needs no credentials. A missing ipType counts as INTERNAL_ONLY, and every type except
     * EXTERNAL_ONLY gets the internal connect string.
     */
    public CLDBProto.GetZkConnectStringResponse getZkConnectString(RpcCallContext c, CLDBProto.GetZkConnectStringRequest req, Common.IPAddress requestFrom) {
        CLDBProto.GetZkConnectStringResponse.Builder zkInfo = CLDBProto.GetZkConnectStringResponse.newBuilder();
        Common.IPType iptype = req.hasIpType() ? req.getIpType() : Common.IPType.INTERNAL_ONLY;
        if (iptype == Common.IPType.EXTERNAL_ONLY) {
            zkInfo.setZkConnectString(this.conf.CLDB_EXTERNAL_ZOOKEEPER_SERVERS).setStatus(0);
        } else {
            zkInfo.setZkConnectString(this.zkConnectString).setStatus(0);
        }
        ActivePolicyMap.PolicyServerIps polServerIps = this.securityPolicyMap.getPolicyServerIps();
        zkInfo.addAllPolicyServers(polServerIps.ips);
        zkInfo.setPolicyServerUnreachableIdx(polServerIps.unReachableIndex);
        // The S3 server list is the policy server list, with the same unreachable index.
        zkInfo.addAllS3Servers(polServerIps.ips);
        zkInfo.setS3ServerUnreachableIdx(polServerIps.unReachableIndex);
        return zkInfo.build();
    }
    /**
     * Returns cluster figures with no permission check, only an audit record. Disk capacity, free
     * and used sizes are always sent.
     */
    public CLDBProto.ClusterInfoResponse clusterInfo(RpcCallContext c, CLDBProto.ClusterInfoRequest req, Common.IPAddress requestFrom) {
        CLDBProto.ClusterInfoResponse.Builder clInfo = CLDBProto.ClusterInfoResponse.newBuilder().setCreds(this.cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.clusterInfo);
        auditRecord.setResource("cluster");
        clInfo.setClusterCapacitySizeMB(getClusterCapacityMB()).setClusterFreeSizeMB(getClusterAvailableMB()).setClusterOccupiedSizeMB(getClusterUsedMB());
        Common.IPType iptype = req.hasIpType() ? req.getIpType() : Common.IPType.INTERNAL_ONLY;
        if (iptype == Common.IPType.EXTERNAL_ONLY) {
            clInfo.setZkConnectString(this.conf.CLDB_EXTERNAL_ZOOKEEPER_SERVERS);
        } else {
            clInfo.setZkConnectString(this.zkConnectString);
        }
        // Label statistics are included only when label-based storage is enabled.
        if (this.conf.isLabelBasedStorageEnabled()) {
            clInfo.addAllLabelStats(LabelStats.getInstance().getLabelStats());
        }
        // Memory, CPU, replication, stream, volume and mirror summaries, the build version and the
        // security flags are skipped when only disk usage is asked for.
        if (!req.getDiskUsageOnly()) {
            CLDBProto.ClusterInfoResponse.Builder builder1 = clInfo.setClusterMemCapacitySizeMB(getClusterMemCapacityMB()).setClusterMemFreeSizeMB(getClusterMemAvailableMB()).setClusterMemOccupiedSizeMB(getClusterMemUsedMB()).setClusterCpuUtilization(getClusterCpuUtilization()).setClusterCpuCount(getClusterCpuTotal()).setClusterCpuUsed(getClusterCpuUsed()).setClusterReplicationBytesReceived(getClusterDbReplBytesReceived()).setClusterReplicationBytesSent(getClusterDbReplBytesSent()).setStreamBytesProduced(getClusterStreamBytesProduced()).setStreamBytesConsumed(getClusterStreamBytesConsumed()).setClusterNumLiveFileServers(this.clusterStats.getClusterNumNodes()).setVolSummary(this.volumeMap.volumeSummary());
            CLDBConfiguration conf = this.conf;
            Objects.requireNonNull(this.conf);
            builder1.setBuildVersion(conf.getProperty("mapr.targetversion")).setDareEnforced(this.conf.isDareEnabled()).setIsGlobalPolicyMaster(this.conf.isGlobalPolicyMaster()).setMirrorSummary(this.volumeMirror.getMirrorSummary());
            if (req.getNeedCldbList()) {
                String cldbList = this.zkClient.getActiveCLDBNodes();
                // The CLDB list is set only when the lookup returns a non-empty string, so the
                // field stays unset otherwise.
                if (cldbList != null && !cldbList.isEmpty()) {
                    clInfo.setCldbList(cldbList);
                }
            }
        }
        return clInfo.build();
    }

  public CLDBProto.ChangeLogLevelResponse changeLogLevel(RpcCallContext c, CLDBProto.ChangeLogLevelRequest req, Common.IPAddress requestFrom) {

    CLDBProto.ChangeLogLevelResponse.Builder resp = CLDBProto.ChangeLogLevelResponse.newBuilder().setCreds(cldbCreds);

    Security.CredentialsMsg creds = getUserCreds(c,
                                        req.hasCreds() ? req.getCreds() : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.changeLogLevel);
    auditRecord.setResource("cluster");

    if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterChangeLog, creds)) {
      return resp.setStatus(1).build();
    }

    Level level = null;
    if (req.getLogLevel().equalsIgnoreCase("DEBUG")) {
      level = Level.DEBUG;
    } else if (req.getLogLevel().equalsIgnoreCase("INFO")) {
      level = Level.INFO;
    } else if (req.getLogLevel().equalsIgnoreCase("ERROR")) {
      level = Level.ERROR;
    } else if (req.getLogLevel().equalsIgnoreCase("WARN")) {
      level = Level.WARN;
    } else if (req.getLogLevel().equalsIgnoreCase("TRACE")) {
      level = Level.TRACE;
    } else if (req.getLogLevel().equalsIgnoreCase("FATAL")) {
      level = Level.FATAL;
    } else {
      LOG.debug("ChangeLogLevel: LogLevel: {} Invalid log level", req.getLogLevel());
      return resp.setStatus(22).build();
    }

    LOG.debug("ChangeLogLevel: Changing log level to {} for {}", req.getLogLevel(), req.getClassName());
    Level oldLevel = null;
    String className = req.getClassName();
    if (className.equalsIgnoreCase("root")) {
      oldLevel = LogManager.getRootLogger().getLevel();
      Configurator.setRootLevel(level);
    } else if (className.equalsIgnoreCase("fileclient")) {
      KvStoreClient.setLogLevel(req.getLogLevel());
    } else {
      oldLevel = LogManager.getLogger(className).getLevel();
      Configurator.setLevel(LogManager.getLogger(className).getName(), level);
    }
    auditRecord.setValues(className,
                          oldLevel == null ? "" : oldLevel.toString(),
                          level.toString());

    if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
      Server s = topology.getServer(conf.getHostName());
      if (s != null) {
        NodeAlarms nAlarms = s.getAlarmHandle();
        if (level == Level.DEBUG) {
          String nodeAlarmDesc = "Node has log level set to Debug";
          nAlarms.raiseAlarm(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING, conf.getCLDBPort(), nodeAlarmDesc);
        } else {
          nAlarms.clearAlarm(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING, conf.getCLDBPort(), null);
        }
      }
    }
    return resp.setStatus(0).build();
  }
  CLDBProto.RLimitResponse processRlimit(RpcCallContext c, CLDBProto.RLimitRequest req) throws Exception {
    CLDBProto.RLimitResponse.Builder resp =
        CLDBProto.RLimitResponse.newBuilder().setCreds(cldbCreds);
    boolean getRequest = true;
    int bitMask = SecurityCommandHelper.CLUSTER_READ_MASK;
    if (req.getRequestType() == CLDBProto.RLimitRequestType.SET_REQUEST) {
      bitMask = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
      getRequest = false;
    }

    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setOp(AuditRecord.Op.rlimitGet);
    auditRecord.setCreds(creds);
    auditRecord.setResource(CLDBProto.RLimitResourceType.DISK_RESOURCE.toString());
    if (creds == null || !canPerformActionOnCluster(creds, bitMask)) {
      return resp.setStatus(1)
          .setErrMsg("Caller does not have sufficient privileges").build();
    }

    /*
     * For get request, return the rlimit resource being requested
     * For set request, set the rlimit for the resource
     */
    if (!req.hasResource()) {
      String errMsg = "Missing resource type";
      LOG.debug("processRLimit: invalid request - {}", errMsg);
      return resp.setStatus(22).setErrMsg(errMsg).build();
    }
    if (getRequest) {
      if (req.getResource() == CLDBProto.RLimitResourceType.DISK_RESOURCE) {
        CLDBProto.RLimitDiskUsage.Builder diskUsage = CLDBProto.RLimitDiskUsage.newBuilder();
        long clusterCapacityMB = getClusterCapacityMB();
        diskUsage.setClusterSpaceAvailableMB(clusterCapacityMB);
        diskUsage.setClusterSpaceProvisionedMB(volumeMap.getCommittedSizeMB());
        int resId = req.getResource().getNumber();
        CLDBProto.ResourceUsageLimit usage = rlimitCache.get(resId);
        if (usage == null) {
          long diskLimitMB = (long)(0.9 * clusterCapacityMB);
          CLDBProto.ResourceUsageLimit.Builder usageB = CLDBProto.ResourceUsageLimit.newBuilder().setValue(diskLimitMB).setUnit(CLDBProto.ResourceUsageUnit.MB);
          usage = usageB.build();
        }
        diskUsage.setLimit(usage);
        resp.setDiskUsage(diskUsage);
      } else {
        String errMsg = "Invalid resource type "+req.getResource();
        LOG.debug("processRLimit get: " + errMsg);
        return resp.setStatus(22).setErrMsg(errMsg).build();
      }
    } else {
      auditRecord.setOp(AuditRecord.Op.rlimitSet);
      if (req.getResource() == CLDBProto.RLimitResourceType.DISK_RESOURCE) {
        if (!req.hasLimit()) {
          String errMsg = "Missing limit for resource type " + req.getResource();
          LOG.debug("processRLimit set: {}", errMsg);
          return resp.setStatus(22).setErrMsg(errMsg).build();
        }
        synchronized (rlimitCache) {
          int status = tableStore.setRLimitUsage(req.getResource().getNumber(), req.getLimit());
          if (status != 0) {
            LOG.error("processRLimit set: unable to write to the table");
          } else {
            rlimitCache.put(req.getResource().getNumber(), req.getLimit());
          }
        }
      } else {
        String errMsg = "Invalid resource type "+req.getResource();
        LOG.debug("processRLimit set: {}", errMsg);
        return resp.setStatus(22).setErrMsg(errMsg).build();
      }
    }
    return resp.setStatus(0).build();
  }
  private CLDBProto.TabletInfoResponse processTabletInfoRequest(RpcCallContext c, CLDBProto.TabletInfoRequest req) {
    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setOp(AuditRecord.Op.getTabletInfo);
    auditRecord.setCreds(creds);

    CLDBProto.TabletInfoResponse.Builder resp = CLDBProto.TabletInfoResponse.newBuilder();
    for (Integer cid : req.getContainerIdList()) {
      CLDBProto.ContainerInfo cinfo = containers.containerLookup(cid);
      if (cinfo == null) {
        LOG.error("TabletInfoRequest: CID: " + cid + " Container not found");
        continue;
      }
      CLDBProto.TabletInfo.Builder tabletInfo = CLDBProto.TabletInfo.newBuilder()
          .setContainerId(cid)
          .setMaster(cinfo.getMServer())
          .addAllReplicas(cinfo.getAServersList());
      long serverId = cinfo.getMServer().getServerId();
      FileServer master = topology.getFileServerFromId(serverId);
      if (master != null) {
        tabletInfo.setMastersLastHBSec(master.getTimeSinceLastHeartbeat());
      }
      auditRecord.setResource(Integer.toString(cid));
      resp.addTablets(tabletInfo.build());
    }

    if (resp.getTabletsCount() <= 0) {
      return resp.setStatus(2).build();
    }

    return resp.setStatus(0).build();
  }
  private CLDBProto.BlacklistAddResponse processBlacklistAddRequest(RpcCallContext c,
      CLDBProto.BlacklistAddRequest req) {
    CLDBProto.BlacklistAddResponse.Builder resp = CLDBProto.BlacklistAddResponse.newBuilder().setCreds(cldbCreds);

    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(AuditRecord.Op.blacklist);

    if (creds == null) {
      String errorString = "Request does not contain credentials of the caller";
      LOG.debug(errorString);
      return resp.setStatus(22).setErrMsg(errorString).build();
    }

    if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterAddtoBlacklist, creds)) {
      return resp.setStatus(1)
              .setErrMsg("Caller does not have sufficient privileges").build();
    }

    String entityNameToBlacklist = req.getName();
    auditRecord.setResource(entityNameToBlacklist);

    int blacklistedUid = getBlacklistedUser(req);
    if (blacklistedUid == -1) {
      return resp.setStatus(22).
              setErrMsg("Invalid blacklist request. No user with name " +
                      entityNameToBlacklist  + " can be found").build();
    }

    long curTime = System.currentTimeMillis();

    long blacklistTime = req.hasBlacklistTime() ? req.getBlacklistTime() : curTime;

    long prevBlacklistTime = blacklistedAes.containsKey(blacklistedUid) ?
            blacklistedAes.get(blacklistedUid).longValue() : 0;

    KeyValue keyValue = new KeyValue("blacklistTime", prevBlacklistTime, blacklistTime);
    auditRecord.addKeyValue(keyValue);
    if (blacklistTime > curTime || blacklistTime < prevBlacklistTime) {
      return resp.setStatus(22).setErrMsg(
              "Invalid blacklist time specified").build();
    }
    CLDBProto.AeKey entityAeKey = CLDBProto.AeKey.newBuilder().setName(entityNameToBlacklist).build();
    boolean success = false;
    if (req.getType().equals(CLDBProto.BlacklistAddRequest.EntityType.USER)) {
      success = aeMap.addBlacklistToAe(entityAeKey, blacklistTime);
      if (!success) {
        return resp.setStatus(22).
                setErrMsg("Could not blacklist Ae " + entityNameToBlacklist).build();
      }
    }
    else {
      return resp.setStatus(22).
              setErrMsg(req.getType() + " entity blacklisting not supported currently").build();
    }
    if (LOG.isInfoEnabled()) {
      Long lastBlacklistedTime = blacklistedAes.get(blacklistedUid);
      StringBuilder sb = new StringBuilder();
      if (lastBlacklistedTime != null) {
        sb.append("Last blacklisted time for ")
                .append(entityNameToBlacklist)
                .append(" is ")
                .append(new Date(lastBlacklistedTime));
      } else {
        sb.append(entityNameToBlacklist)
                .append(" is getting blacklisted for first time");
      }
      LOG.info(sb.toString());
    }
    blacklistedAes.put(blacklistedUid, blacklistTime);
    setBlacklistUpdatedFlag();
    com.galvitor.security.Security.BlacklistAndCloseConnections(new int[]{blacklistedUid},
            new long[]{blacklistTime}, false);

    return resp.setStatus(0).build();
  }
  public Security.CredentialsMsg getUserCredentials(String username) {
    Security.CredentialsMsg creds = null;
    try {
      creds = securityManager.getUserCredentials(username);
    } catch (Exception e) {
      LOG.error("getUserCredentials: Failed to resolve user:" + username +
              ", error: " + e.getMessage());
      return null;
    }
    if (creds.getUid() < 0 || creds.getGidsCount() <= 0) {
      LOG.error("getUserCredentials: Invalid uid/gids returned");
      return null;
    }
    return creds;
  }
  public boolean isRootOrMaprUser(Security.CredentialsMsg creds) {
      return (creds.getUid() == cldbCreds.getUid() || creds.getUid() == rootId);
  }
  private CLDBProto.ResolveCredsResponse processResolveCredsRequest(RpcCallContext rpcCtx,
      CLDBProto.ResolveCredsRequest req) {
    CLDBProto.ResolveCredsResponse.Builder resp = CLDBProto.ResolveCredsResponse.newBuilder();
    String username = req.hasUserName() ? req.getUserName() : null;
    String groupname = req.hasGroupName() ? req.getGroupName() : null;
    if (Util.isNullOrEmpty(username) && Util.isNullOrEmpty(groupname)) {
      LOG.error("processResolveCredsRequest: username and groupname are null");
      return resp.setStatus(22).build();
    }

    if (!(isSecurityEnabled() || conf.securityResolveUserAtCldb() != 0)) {
      LOG.error("processResolveCredsRequest: client asked to resolve user: " +
          username + " at CLDB, but \"cldb.security.resolve.user\" is " +
          "not enabled");
      return resp.setStatus(95).build();
    }

    Security.CredentialsMsg creds = isSecurityEnabled() ? getUserCreds(rpcCtx, null) : req.getCreds();
    if (creds == null) {
      LOG.error("processResolveCredsRequest: credentials are null");
      return resp.setStatus(22).build();
    }

    if (!isRootOrMaprUser(creds)) {
      LOG.error("Only root or mapr user have permissions");
      return resp.setStatus(1).build();
    }
    CLDBProto.ResolveCredsResponse respRet = null;

    try {
      respRet = securityManager.resolveCredentials(username, groupname);
    } catch (Exception e) {
      LOG.error("processResolveUserRequest: Failed to resolve user:" +
          username + ", error: " + e.getMessage());
      return resp.setStatus(2).build();
    }
    return respRet;
  }
  boolean isNonResolvableUser(Integer resolvedUid, Integer ticketUid) {
    if (ticketUid != cldbCreds.getUid() && ticketUid != resolvedUid) {
      if (resolvedUid == 0 || resolvedUid == cldbCreds.getUid()) {
        return true;
      }
    }
    return false;
  }
  private CLDBProto.ResolveUserResponse processResolveUserRequest(RpcCallContext rpcCtx,
      CLDBProto.ResolveUserRequest req) {
    CLDBProto.ResolveUserResponse.Builder resp = CLDBProto.ResolveUserResponse.newBuilder();
    Security.CredentialsMsg creds = null;
    String username = req.hasUserName() ? req.getUserName() : null;

    if (username == null) {
      try {
        username = req.hasUid() ? getUserInfo().getUsername(req.getUid()) : null;
      } catch (SecurityException se) {
        LOG.warn("Exception while fetching username for id {}, check Uid", req.getUid());
        if (LOG.isDebugEnabled()) {
          se.printStackTrace();
        }
        return resp.setStatus(22).build();
      }
    }

    if (username == null) {
      LOG.error("processResolveUserRequest: Empty username and uid was not present");
      return resp.setStatus(22).build();
    }

    if (!(isSecurityEnabled() || conf.securityResolveUserAtCldb() != 0)) {
      LOG.error("processResolveUserRequest: client asked to resolve user: " +
          username + " at CLDB, but \"cldb.security.resolve.user\" is " +
          "not enabled");
      return resp.setStatus(95).build();
    }

    if (isSecurityEnabled() && !rpcCtx.allowsImpersonation) {
      LOG.error("Cannot resolve user " + username + " for non impersonated connection");
      return resp.setStatus(22).build();
    }

    LOG.debug("processResolveUserRequest: Trying to resolve user: {}", username);

    try {
      creds = securityManager.getUserCredentials(username);
    } catch (Exception e) {
      LOG.error("processResolveUserRequest: Failed to resolve user:" +
          username + ", error: " + e.getMessage());
      return resp.setStatus(2).build();
    }
    if (isSecurityEnabled()) {
      Security.Ticket ticket = Rpc.getAuthenticatedTicket(rpcCtx);
      if (ticket == null) {
        LOG.error("processResolveUserRequest: No ticket to verify impersonated creds");
        return resp.setStatus(2).build();
      }

      if (isNonResolvableUser(creds.getUid(), ticket.getUserCreds().getUid())) {
        LOG.error("Cannot resolve user: " + username + " uid: " + creds.getUid()
            + "Ticket uid: " + ticket.getUserCreds().getUid() + "cldbUId: " + cldbCreds.getUid());
        return resp.setStatus(1).build();
      }
      MutableInt err = new MutableInt();
      Security.Key serverKey = GetServerKey(err);
      if (err.GetValue() != 0) {
        LOG.error("processResolveUserRequest: No server key to encrypt impersonated creds");
        return resp.setStatus(2).build();
      }
      creds = securityManager.getImpersonatedCreds(creds, ticket, serverKey);
      if (creds == null) {
        LOG.error("processResolveUserRequest: No impersonated creds gotten");
        return resp.setStatus(2).build();
      }
    }
    LOG.debug("processResolveUserRequest: user: {} successfully resolved, uid:{} Gids size: {}",
        username, creds.getUid(), creds.getGidsCount());

    resp.setCreds(creds);
    resp.setStatus(0);
    return resp.build();
  }
  private CLDBProto.ResolveKeyCloakUserResponse processResolveKeyCloakUserRequest(RpcCallContext rpcCtx,
                                                          CLDBProto.ResolveKeyCloakUserRequest req) {
    CLDBProto.ResolveKeyCloakUserResponse.Builder resp = CLDBProto.ResolveKeyCloakUserResponse.newBuilder();
    Security.CredentialsMsg creds = null;
    String username = req.hasUserName()? req.getUserName() : null;
    if (username == null) {
      try {
        username = req.hasUid() ? getKeyCloakUserInfo().getUsername(req.getUid()) : null;
      } catch (SecurityException se) {
        LOG.warn("Exception while fetching username for id {}, check Uid", req.getUid());
        if (LOG.isDebugEnabled()) {
          se.printStackTrace();
        }
        return resp.setStatus(22).build();
      }
    }
    if (username == null) {
      LOG.error("processResolveKeyCloakUserRequest: Empty username and uid was not present");
      return resp.setStatus(22).build();
    }

    LOG.debug("processKeyCloakResolveUserRequest: Trying to resolve user: {}", username);

    try {
      creds = securityManager.getKeyCloakUserCredentials(username);
    } catch (Exception e) {
      LOG.error("processResolveKeyCloakUserRequest: Failed to resolve user:" +
          username + ", error: " + e.getMessage());
      return resp.setStatus(2).build();
    }

    LOG.debug("processResolveKeyCloakUserRequest: user: {} successfully resolved, uid:{} Gids size: {}",
        username, creds.getUid(), creds.getGidsCount());

    resp.setCreds(creds);
    resp.setStatus(0);
    return resp.build();
  }
  private CLDBProto.ResolveGroupResponse processResolveGroupRequest(RpcCallContext rpcCtx,
                                                          CLDBProto.ResolveGroupRequest req) {
    CLDBProto.ResolveGroupResponse.Builder resp = CLDBProto.ResolveGroupResponse.newBuilder();
    Security.CredentialsMsg creds = null;
    String grpname = req.hasGroupName()? req.getGroupName() : null;
    if (grpname == null) {
      try {
        grpname = req.hasGid() ? getKeyCloakUserInfo().getGroupname(req.getGid()) : null;
      } catch (SecurityException se) {
        LOG.warn("Exception while fetching groupname for gid {}, check gid", req.getGid());
        if (LOG.isDebugEnabled()) {
          se.printStackTrace();
        }
        return resp.setStatus(22).build();
      }
    }
    if (grpname == null) {
      LOG.error("processResolveGroupRequest: Empty groupname and gid was not present");
      return resp.setStatus(22).build();
    }

    LOG.debug("processResolveGroupRequest: Trying to resolve group: {}", grpname);

    int gid = getKeyCloakUserInfo().getGroupId(grpname);
    if (gid == -1) {
      LOG.error("processResolveGroupRequest: Empty groupname not found");
      return resp.setStatus(22).build();
    }

    resp.setGroupName(grpname);
    resp.setGid(gid);
    resp.setStatus(0);
    return resp.build();
  }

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

    // the affected components notified.
    private synchronized CLDBProto.CLDBConfigResponse updateConfiguration(RpcCallContext c, CLDBProto.CLDBConfigRequest req, Common.IPAddress requestFrom) throws Exception {
        // Every reply, including a refused one, carries the CLDB credentials.
        CLDBProto.CLDBConfigResponse.Builder resp = CLDBProto.CLDBConfigResponse.newBuilder()
            .setCreds(cldbCreds);

        // Load and test need only cluster read access. A modify needs full cluster control.
        int bitMask = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
        if(req.getLoad() || req.getTest())
            bitMask = SecurityCommandHelper.CLUSTER_READ_MASK;


        Security.CredentialsMsg creds = getUserCreds(c, (req.hasCreds())? req.getCreds(): null);
        // The audit record gets its credentials, resource and operation before the permission
        // check. A refused request therefore still has them set.
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setResource("cluster");

        if(req.getLoad())
            auditRecord.setOp(AuditRecord.Op.configRead);
        else if(req.getTest())
            auditRecord.setOp(AuditRecord.Op.configTest);
        else
            auditRecord.setOp(AuditRecord.Op.configModify);

        // A request with no resolvable credentials is refused with status 1, the same as one
        // lacking the required rights.
        if (creds == null || !canPerformActionOnCluster(creds, bitMask))
            return resp.setStatus(1).build();

        LOG.debug("Audit S3 request received...... with parameters :- {}", req.getParams().getParamsList());
        if(req.getLoad()) {
            LOG.debug("Audit S3 request received...... with parameters :- {}", req.getParams().getParamsList());
            CLDBProto.CLDBConfigParams.Builder configBuilder = CLDBProto.CLDBConfigParams.newBuilder();
            // With no keys requested, every stored property name is returned, plus the superuser
            // key. Only explicitly requested keys get the audit record.
            if(!req.hasParams()) {
                Set<String> propKeys = conf.getProperties().stringPropertyNames();
                for(String strKey : propKeys)
                    addConfigParam(configBuilder, strKey, null);
                addConfigParam(configBuilder, "mapr.fs.permissions.superuser", null);
            } else {
                for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : req.getParams().getParamsList()) {
                    addConfigParam(configBuilder, param.getKeys(), auditRecord);
                }
            }
            resp.setParams(configBuilder);
        } else if(req.getTest()) {
                Properties testprop = new Properties();
                for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : req.getParams().getParamsList()) {
                  // Only SMTP password parameters take part in a test, and the break stops after
                  // the first one. Other parameters in a test request are ignored.
                  if( param.getKeys().equalsIgnoreCase("mapr.smtp.sender.password") || param.getKeys().equalsIgnoreCase("mapr.usage.smtp.password")) {
                    if ( !param.hasPconfig() ) {
                        String errorString = "SMTP configuration can not be saved/tested with older version of CLI/UI, try the same from upgraded node.";
                        LOG.error(errorString);
                        return resp.setStatus(22).setErrorString(errorString).build();
                    }
                    CLDBProto.PasswordConfiguration smtpcreds = param.getPconfig();
                    // A new 256-bit key is generated for each test. The password is decrypted with
                    // the client's key and re-encrypted with this key, and the key goes into
                    // testprop Base64-encoded.
                    SecretKey desKey = EmailUtil.getEncryptionKey(256);
                    String encryptedPassword= null;
                    String desKeyEncoded=null;
                    if(smtpcreds.getAlgoType() == CLDBProto.PasswordConfiguration.AlgorithmType.AES256 ) {
                      try {
                        String pass = EmailUtil.aesDecrypt(smtpcreds.getEncPass(), smtpcreds.getEncKey());
                        encryptedPassword = EmailUtil.aesEncrypt(pass, desKey);
                        desKeyEncoded = new Base64().encodeToString(desKey.getEncoded());
                      } catch (Exception e) {
                        String errorString = "config test: Failed to decode/encode smtp password.";
                        LOG.error(errorString, e);
                        LOG.error("Stack Trace: " + e.getStackTrace());
                        return resp.setStatus(10003).setErrorString(errorString).build();
                      }
                    } else {
                       String errorString = "Invalid algorithm " + smtpcreds.getAlgoType().name() +" used for encryption";
                       LOG.error(errorString);
                       return resp.setStatus(22).setErrorString(errorString).build();
                    }
                   if (param.getKeys().equalsIgnoreCase("mapr.usage.smtp.password")) {
                     testprop.setProperty("mapr.usage.smtp.encrypt.algo", smtpcreds.getAlgoType().name());
                     testprop.setProperty("mapr.usage.smtp.sender.maprkey",desKeyEncoded );
                     testprop.setProperty("mapr.usage.smtp.password",encryptedPassword);
                   } else if (param.getKeys().equalsIgnoreCase("mapr.smtp.sender.password") ) {
                     testprop.setProperty("mapr.smtp.encrypt.algo", smtpcreds.getAlgoType().name());
                     testprop.setProperty("mapr.smtp.sender.maprkey",desKeyEncoded );
                     testprop.setProperty("mapr.smtp.sender.password",encryptedPassword);
                   }
                 break;
                 }
                }
                // An empty testprop means the request held no SMTP password parameter.
                if (testprop.isEmpty() ) {
                  String errorString = "Invalid request, found no credentials in request.";
                  LOG.error(errorString);
                  return resp.setStatus(22).setErrorString(errorString).build();
                }
                try {
                emailManager.sendTestEmail(testprop,"This is a test mail to verify SMTP configuration in cluster: " + getClusterName());
                } catch (Exception e) {
                     LOG.error(e.getLocalizedMessage());
                     return resp.setStatus(10003).build();
                }
        } else {
            auditRecord.setOp(AuditRecord.Op.configModify);
            CLDBProto.CLDBConfigParams.Builder paramsTstore = CLDBProto.CLDBConfigParams.newBuilder();
            // The pattern used for mapr.targetversion below: three dot-separated numbers, then
            // anything.
            Pattern p = Pattern.compile("^[0-9]+\\.[0-9]+\\.[0-9]+.*");
            int status = 0;
            boolean enabledFeaturesChanged = false;
            boolean maprUserInfoChanged = false;
            boolean hbTimeoutIntervalChanged = false;
            boolean highMemoryAlarmThresholdChanged = false;
            boolean s3MaxPermKeysChanged = false;
            boolean dareEnforceChanged = false;
            boolean spOfflineOnCrcChanged = false;
            boolean paramSupportRdmaTransportChanged = false;
            boolean pbsAccessControlChanged = false;
            boolean pbsAuditOnlyPolicyCheckChanged = false;
            boolean pbsMaxSecurityPolicyChanged = false;
            boolean pbsMaxCompositeIdLimitChanged = false;
            boolean pbsCppIdThrottleTimeSecChanged = false;
            boolean policyServerRoleChanged = false;
            boolean pbsAuditorAceChanged = false;
            boolean disableMetricsCompressionChanged = false;
            boolean enableAuditAsStreamChanged = false;
            boolean containerModificationHistoryStatusChanged = false;
            boolean containerDeleteThrottleFactorChanged = false;
            boolean dBMaxRowSizeChanged = false;
            boolean dbVolumeARIntervalSecsChanged = false;
            boolean dbParallelCopyRegionsChanged = false;
            boolean dbParallelCopyTablesChanged = false;
            boolean dbParallelReplicaSetupsChanged = false;
            boolean dbCopyNetworkIOThrottleFactorChanged = false;
            boolean dbEnableCopyOptimizationChanged = false;
            boolean rootStateChanged = false;
            boolean nfsCidCacheRefreshSecsChanged = false;
            boolean nfsVolCacheRefreshSecsChanged = false;
            boolean posixClientHeartBeatIntervalChanged = false;
            boolean s3ServerHeartBeatIntervalChanged = false;
            boolean acrBacklogChanged = false;
            boolean minContainerIdChanged = false;
            boolean minSnapContainerIdChanged = false;
            boolean minSnapChanged = false;
            boolean auditDataChanged = false;
            boolean auditLogRetentionDaysChanged = false;
            boolean criticalResyncFactorChanged = false;
            boolean resyncDiskThrottleFactorChanged = false;
            boolean resyncNetworkThrottleFactorChanged = false;
            int newMinContainerId = 0;
            int newRwCid = 0;
            int newRwGenerationId = 0;
            int newMinSnapCid = 0;
            int newSnapGenerationId = 0;
            int newMinSnapId = 0;
            boolean rwCidTupleChanged = false;
            boolean snapCidTupleChanged = false;
            int newSquashRootValue = 0;
            int newRejectRootValue = 0;
            Set<String> subFeatures = new HashSet<String>();
            Boolean isFastFailoverMode = null;
            ContainerSpread[] newSpread = null;
            String volumeSpreadFormula = null;
            boolean mfsInstanceInfoUpdated = false;
            String smtpPass = "";
            String smtpEncKey = "";
            String smtpEncAlgo = "";
            CLDBProto.PasswordConfiguration smtpcreds = null;
            boolean isUsageSMTPConfigSaveRequest = false;
            boolean sslRequired = false;
            boolean tlsRequired = false;
            boolean sendParamDisableSharding = false;
            boolean s3ForceAuditEnableChanged = false;
            boolean s3AuditRetentionPeriodChanged = false;
            boolean s3AuditVolumeAlarmingSizeChanged = false;
            boolean allowVolMountOnRootChanged = false;
            // Validation pass. Nothing is written to conf or the kvstore here. Each accepted key
            // only sets a flag or a pending value, which is acted on after the store succeeds. The
            // first invalid parameter rejects the whole request.
            for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : req.getParams().getParamsList()) {
                // With the engineering override, every parameter skips validation and goes
                // straight to the store pass. As a result, no flag or pending seed is set, the
                // SMTP password is not re-encrypted, and the store pass takes the cidgenerator
                // keys as plain properties.
                if (conf.ENGG_MANUAL_OVERRIDE) {
                    continue;
                }
                String optErrorMsg;
                String key = param.getKeys();
                Integer val;
                if(key.equals("mapr.usage.smtp.password"))
                  isUsageSMTPConfigSaveRequest=true;
                // Password keys must carry a PasswordConfiguration. Their plain value is not
                // range-checked, and the continue skips every other check for them.
                if( key.equals("mapr.smtp.sender.password") || key.equals("mapr.usage.smtp.password") ) {
                  if ( !param.hasPconfig() ) {
                        String errorString = "SMTP configuration can not be saved/tested with older version of CLI/UI, try the same from upgraded node.";
                        LOG.error(errorString);
                        return resp.setStatus(22).setErrorString(errorString).build();
                   }
                 smtpcreds = param.getPconfig();
                  continue;
                }
                // The algorithm and key entries are never accepted from a client. They are
                // produced on the server by the re-encryption of the password before being stored.
                if( key.equals("mapr.smtp.encrypt.algo") || key.equals("mapr.smtp.sender.maprkey")) {
                 String errorMsg = "Invalid to use key " + key + ". Upgrade node to set SMTP password.";
                 return resp.setStatus(22).setErrorString(errorMsg).build();
                }
                if (conf.isReservedKey(key)) {
                    String errorMsg = "Cannot modify value of reserved key " +
                        key;
                    return resp.setStatus(22).setErrorString(errorMsg).build();
                }
                // Unknown keys are refused only when they start with "cldb.". Any other unknown
                // key falls through to the remaining checks and is stored as a plain property.
                if (!conf.mutableConfigs.containsKey(key) && !conf.mutableConfigsStrings.containsKey(key)) {
                    if (key.startsWith("cldb.")) {
                      LOG.debug("Config set: unknown config param " + key);
                      return resp.setStatus(22).build();
                    }
                } else if(conf.mutableConfigs.containsKey(key)){

                    String value = param.getValues();
                    // Every integer-valued key must be a non-negative integer, except the topology
                    // trim index. That makes the later "val < 0" tests unreachable for these keys,
                    // so "val > 1" alone limits them to 0 or 1.
                    if (!Util.isNonNegativeInteger(value) && !key.equals("cldb.local.volume.topology.trim.index")) {
                        String errorMsg = "Invalid value " +
                            value + " specified for " + key +
                            ", expecting a non-negative integer.";
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    if (conf.isFeatureKey(key)) {
                        String errorMsg = "Command not supported for feature " +
                            key + ", use `maprcli cluster feature' command to enable" +
                            " features.";
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    // Only 0 or 1.
                    if(key.equalsIgnoreCase("cldb.snapshot.restore.on.volume.unmount.only") && (Integer.parseInt(value) != 0 && Integer.parseInt(value) != 1)) {
                        String errorMsg = "Invalid value " +
                            value + " specified for " + key +
                            ", expecting 0 or 1";
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    // At most 10 containers.
                    if(key.equalsIgnoreCase("cldb.containers.create.count") && Integer.parseInt(value) > 10) {
                        String errorMsg;
                        errorMsg = "Invalid value " +
                            value + " specified for " + key +
                            ", expecting a non-negative integer less than " +
                            10;
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    // The snapshot id seed may only move forward. With a current id of 500, 501 is
                    // accepted and 500 is refused. The seed is applied only after the store
                    // succeeds.
                    if ((key.equalsIgnoreCase("cldb.min.snapid"))) {
                        newMinSnapId = Integer.parseInt(value);
                        int curVal = snapshotDb.getCurrentSnapshotId();
                        if (newMinSnapId <= curVal) {
                            String errorMsg;
                            errorMsg = "The value of " + "cldb.min.snapid"
                                + " has to be greater than " + curVal;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        minSnapChanged = true;
                    }

                    // Each of these heartbeat thresholds must be at least 5.
                    if (key.equalsIgnoreCase("cldb.container.failure.threshold.heartbeats") ||
                        key.equalsIgnoreCase("cldb.vip.failure.threshold.heartbeats") ||
                        key.equalsIgnoreCase("cldb.gateway.threshold.heartbeats")) {
                        int intVal = 0;
                        try {
                            intVal = Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " not an integer").build();
                        }
                        if (intVal < 5) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " too small, minimum value is " +
                                              5).build();
                        }
                    }

                    if(key.equalsIgnoreCase("cldb.atime.threshold.for.recently.accessed.min")) {
                        long newVal = 0;
                        try {
                            newVal = Long.parseLong(value);
                        } catch (NumberFormatException nfe) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " not a long").build();
                        }
                        // 24 * 60 * 30 = 43200 minutes, the 30-day upper bound.
                        long thirtyDaysInMin = 24 * 60 * 30;
                        if(newVal < 0 || newVal > thirtyDaysInMin) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " should be in range 0 <= val <= 30 days(" +
                                                          thirtyDaysInMin + ")").build();
                        }
                    }

                    // Accepted range is 0 through 5.
                    if (key.equalsIgnoreCase("cldb.unknowncontainers.recount.delay.min")) {
                        int newSkipVal = 0;
                        try {
                            newSkipVal = Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " not an integer, expecting a non-negative integer, " +
                                              "maximum value is " + 5).
                                              build();
                        }
                        String errorMsg = null;
                        if (newSkipVal > 5) {
                            errorMsg = "Invalid value " + value + " specified for " + key +
                                ", expecting a non-negative integer, maximum value is " +
                                5;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                    }
                    if ((key.equalsIgnoreCase("cldb.watermark.high.num.stalecontainers")) ||
                       (key.equalsIgnoreCase("cldb.watermark.high.stalereporting.servers"))) {
                        try {
                            Integer.parseInt(value);
                        } catch (NumberFormatException nfe) {
                            return resp.setStatus(22).setErrorString("Config value " +
                                              value + " not an integer, expecting a non-negative integer.").build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.security.resolve.user")) {
                        val = Integer.parseInt(value);
                        if (val != 0 && val != 1) {
                            String errorMsg = "The value of " + "cldb.security.resolve.user"
                                + " has to be either 0 or 1, value passed: " + val;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.logarchiver.enabled")) {
                        val = Integer.parseInt(param.getValues());
                        if (val > 1) {
                            optErrorMsg = "cldb.logarchiver.enabled" + " can only be set to 0 or 1";
                            LOG.debug(optErrorMsg);
                            return resp.setStatus(22).setErrorString(optErrorMsg).build();
                        }
                    }

                    // At most 60 minutes.
                    if (key.equalsIgnoreCase("cldb.force.master.for.container.minutes") ||
                        key.equalsIgnoreCase("cldb.force.master.for.strongrepl.minutes")) {
                        val = Integer.parseInt(param.getValues());
                        if (val > 60) {
                            optErrorMsg = key +
                                          " can only be set max to 60";
                            LOG.debug(optErrorMsg);
                            return resp.setStatus(22).setErrorString(optErrorMsg).build();
                        }
                    }

                    // DARE enforcement can only be switched on, with value 1. The checks run in
                    // this order: the DARE feature is enabled, the master key exists, no cluster
                    // restart is in progress, enforcement is not already on, and every SP is
                    // encrypted. Once it is enforced, this key and cldb.enforce.old.volumes.dare
                    // are both refused.
                    if (key.equalsIgnoreCase("mfs.enforce.dare")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 1) {
                            String errMsg = key + " can only be set to 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (!conf.isFeatureEnabled("mfs.feature.dare")) {
                            String errMsg = key + " can not be set to 1 without enabling feature mfs.feature.dare";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (!conf.dareMasterKeyExist()) {
                            String errMsg = "Missing valid " + conf.getDareMasterKeyPath() + ". " +
                                            key + " can not be set to 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (getInClusterRestart()) {
                            String errMsg = "Cluster is restarting, can not set " + key + " to 1. Try after some time.";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (conf.isDareEnforced()) {
                            String errMsg = "Dare is already enforced on cluster.";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        if (!topology.isClusterDareReady()) {
                            String errMsg = "Cluster contains unencrypted SP(s). " + key + " can not be set to 1";
                            LOG.info(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        dareEnforceChanged = true;
                    }

                    // At least one permanent key must be allowed. The S3 servers are told after
                    // the store.
                    if (key.equalsIgnoreCase("cldb.s3.max.permanent.keys")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 1) {
                            String errMsg = key + " can not be set less than 1";
                            if (LOG.isDebugEnabled()) {
                                LOG.debug(errMsg);
                            }
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        s3MaxPermKeysChanged = true;
                    }

                    // Once DARE is enforced this key can no longer change.
                    if (key.equalsIgnoreCase("cldb.enforce.old.volumes.dare") &&
                                                                conf.isDareEnforced()) {
                        String errMsg = "Invalid to modify " + key + " when mfs.enforce.dare is set.";
                        LOG.info(errMsg);
                        return resp.setStatus(22).setErrorString(errMsg).build();
                    }

                    if (key.equalsIgnoreCase("mapr.volume.dare.default")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    // Only 0 passes validation. A value of 1 can be stored only under the
                    // engineering override, which bypasses this loop.
                    if (key.equalsIgnoreCase("skip.sp.offline.on.read.crc.error")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0) {
                            String errMsg = key + " can not be set to 1 in non engineering mode";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("support.rdma.transport")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    // The mirror memory factor is handed to volumeMirror here, during validation,
                    // before later parameters are checked and before anything is stored.
                    if (key.equalsIgnoreCase("cldb.mirror.memory.factor")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0 || val > 100) {
                            String errMsg = key + " can only be set in range of 0 to 100";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        volumeMirror.setCldbMirrorMemoryParam(val);
                    }

                    // Zero is allowed; only negative values are refused.
                    if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamRetentionPeriod)) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0) {
                            String errMsg = key + " should be greater than 0";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamAlarmingAuditVolumeSize)) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0) {
                            String errMsg = key + " should be greater than 0";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    // Accepted range is 1 through 360.
                    if (key.equalsIgnoreCase("cldb.volume.storage.collection.timer")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 1 || val > 360) {
                            String errMsg = key + "can only be set in range of 1 to 360";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    if (key.equalsIgnoreCase("cldb.ignore.posix.only.hb.alarm")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    if (key.equalsIgnoreCase("cldb.max.snapshots.per.volume")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 1) {
                            String errMsg = key + " can not be set less than 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    // The bounds are 60000 and 3600000, one minute to one hour, with the value
                    // read as milliseconds as the one-hour message implies.
                    if (key.equalsIgnoreCase("cldb.cluster.services.check.timer")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 60000 || val > 3600000) {
                            String errMsg = key + " can not be set more than 1 Hr";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.global.master")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        policyServerRoleChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.access.control.enabled")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        pbsAccessControlChanged = true;
                    }

                    // No bound beyond non-negative. The flag only makes the policy server get the
                    // new value.
                    if (key.equalsIgnoreCase("cldb.pbs.max.security.policy")) {
                        pbsMaxSecurityPolicyChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.max.unthrottled.compositeid")) {
                        pbsMaxCompositeIdLimitChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.compositeid.throttle.sec")) {
                        pbsCppIdThrottleTimeSecChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.pbs.audit.only.policy.check")) {
                        val = Integer.parseInt(param.getValues());
                        if (val != 0 && val != 1) {
                            String errMsg = key + " can only be set to 0 or 1";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                        pbsAuditOnlyPolicyCheckChanged = true;
                    }

                    if (key.equalsIgnoreCase("cldb.ssl.cert.expiring.alarm.days")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 1) {
                            String errMsg = key + " must be a positive integer";
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.enable.container.record.ctime")) {
                        val = Integer.parseInt(param.getValues());
                        if(val<0 || val>1) {
                            String errMsg = key + " must be a 0 or 1";
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    // Accepted range is 5 through 1000 volumes per batch.
                    if (key.equalsIgnoreCase("cldb.tier.gw.balance.num.vols.per.batch")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 5 ||
                            val >  1000) {
                            String errMsg = key + " must be in range " +
                                            5 + " <= val <= " +
                                            1000;
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    if (key.equalsIgnoreCase("cldb.role.assignment.disable.resync")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0 ||
                            val >  1) {
                            String errMsg = key + " must be in range " +
                                            0 + " <= val <= " +
                                            1;
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                    if (key.equalsIgnoreCase("cldb.role.assignment.disable.secondary.resync")) {
                        val = Integer.parseInt(param.getValues());
                        if (val < 0 ||
                            val >  1) {
                            String errMsg = key + " must be in range " +
                                            0 + " <= val <= " +
                                            1;
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }
                } else if(conf.mutableConfigsStrings.containsKey(key)){
                    LOG.info("S3 request arrived here... with key :- {}", key);
                    String value = param.getValues();
                    // values of password keys are not written to the log
                    LOG.info("S3 request arrived..... with value :- {}", key.indexOf("passwd") >= 0 ? "****" : value);
                    if (key.equalsIgnoreCase("cldb.default.volume.topology")) {
                        if (!topology.isValidTopology(value)) {
                            LOG.debug("Config set: Invalid topology " +
                                      value + " specified for config " + key);
                            return resp.setStatus(22).build();
                        }
                    }
                    // A proxy must be compatible with its key and be either a valid URL or blank.
                    // A blank value is allowed to pass.
                    if (key.equalsIgnoreCase("cldb.https.proxy") ||
                        key.equalsIgnoreCase("cldb.http.proxy")) {
                        if (isCompatibleProxy(key, value) == false) {
                            String errMsg = "Config set: Incompatible proxy " + value +
                                      " specified for config " + key;
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }

                        if (isValidURL(value) == false && value.trim().equals("") == false) {
                            String errMsg = "Config set: Invalid/Unreachable proxy " + value +
                                      " specified for config " + key;
                            LOG.debug(errMsg);
                            return resp.setStatus(22).setErrorString(errMsg).build();
                        }
                    }

                    // Only "true" or "false", in any case.
                    if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamForceAuditEnable)) {
                       LOG.info("S3 parameter snity check starting....");
                       if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
                          String errMsg = key + " can only be set to 0 or 1";
                          LOG.debug(errMsg);
                          return resp.setStatus(22).setErrorString(errMsg).build();
                       }
                       LOG.info("AuditParamForceAuditEnable Sanity Checks Passed successfully");
                    }

                    // The formula is parsed now, and the parsed limits are kept. They are applied
                    // to ActiveVolumeMap only after the store succeeds, and null means the formula
                    // was invalid.
                    if (key.equalsIgnoreCase("cldb.volume.spread.formula")) {
                        newSpread = ActiveVolumeMap.validateContainerSpreadLimits(value);
                        if (newSpread == null) {
                            LOG.debug("Config set: Invalid volume spread formula " +
                                      value + " specified for config " + key);
                            return resp.setStatus(22).build();
                        }
                        volumeSpreadFormula = value;
                    }
                    // The minimum RW container id is fixed while CID reuse is in effect. Otherwise
                    // it must be above the allocator's current id. The allocator is reseeded only
                    // after the store succeeds.
                    if ((key.equalsIgnoreCase("cldb.min.containerid"))) {
                        if (conf.isCidReuseInEffect()) {
                            String errorMsg = "Cannot change MinContainerID since CID Reuse is in effect";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        newMinContainerId = Integer.parseInt(value);
                        int curVal = rwCidAllocator.getCurrentId();
                        if (newMinContainerId <= curVal) {
                            String errorMsg;
                            errorMsg = "The value of " + "cldb.min.containerid"
                                + " has to be greater than " + curVal;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        minContainerIdChanged = true;
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Old RW Cid Cursor change to:" +
                                     newMinContainerId + " from old value:" + curVal);
                        }

                    }
                    // This follows the same rule for snapshot container ids, checked against the
                    // snapshot allocator.
                    if ((key.equalsIgnoreCase("cldb.min.snap.containerid"))) {
                        if (conf.isCidReuseInEffect()) {
                            String errorMsg = "Cannot change SnapMinContainerID since CID Reuse is in effect";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        newMinSnapCid = Integer.parseInt(value);
                        int curVal = snapcidAllocator.getCurrentId();
                        if (newMinSnapCid <= curVal) {
                            String errorMsg;
                            errorMsg = "The value of " + "cldb.min.snap.containerid"
                                + " has to be greater than " + curVal;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        minSnapContainerIdChanged = true;
                        if (LOG.isWarnEnabled()) {
                            LOG.warn("Old Snap Cid Cursor change to:" +
                                     newMinSnapCid + " from old value:" + curVal);
                        }
                    }

                    // Accepted forms are "cid", which keeps the current generation, or
                    // "cid.generation". The rules: the generation may not go backwards; the cid
                    // must lie in (CONTAINER_ID_MIN, CONTAINER_ID_MAX]; and within the same
                    // generation the cid must be above the current id. A higher generation allows
                    // a lower cid. Example with current id 5000 in generation 2: "6000" and
                    // "4000.3" pass, while "4000" and "6000.1" are rejected.
                    if (key.equalsIgnoreCase("cldb.cidgenerator.min.containerid")) {
                        if (!conf.isCidReuseFeatureEnabled() || !conf.isCidReuseInEffect()) {
                            String errorMsg = "Cannot change CIDGenerationMin without CID Reuse feature in effect";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        int curCidGenNum = rwCidAllocator.getCurrentGenerationId();

                        // value is either "cid" or "cid.generationNumber"
                        int idx = value.indexOf('.');
                        if (idx == -1) {
                            try {
                                newRwCid = Integer.parseInt(value);
                                newRwGenerationId = curCidGenNum;
                            } catch (NumberFormatException nfe) {
                                String errorMsg = "key " + key + " has invalid value " + value +
                                                   ". Valid value shall be a tuple of form cid.generationNumber";
                                return resp.setStatus(22).setErrorString(errorMsg).build();
                            }
                        } else {
                            try {
                                newRwCid = Integer.parseInt(value.substring(0, idx));
                                newRwGenerationId = Integer.parseInt(value.substring(idx + 1));
                            } catch (NumberFormatException nfe) {
                                String errorMsg = "key " + key + " has invalid value " + value +
                                                   ". Valid value shall be a numeric tuple of form cid.generationNumber";
                                return resp.setStatus(22).setErrorString(errorMsg).build();
                            }
                        }

                        if (newRwGenerationId < curCidGenNum) {
                            String errorMsg = "Invalid generation id " + newRwGenerationId +
                                              " specified for " + "cldb.cidgenerator.min.containerid" +
                                              ". Valid value has to be greater than " + curCidGenNum;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        if (newRwCid < Containers.CONTAINER_ID_MIN +1 || newRwCid > Containers.CONTAINER_ID_MAX) {
                            String errorMsg = "Invalid cid " + newRwCid +
                                                 " specified for " + "cldb.cidgenerator.min.containerid" +
                                                 ". Valid range from " + (Containers.CONTAINER_ID_MIN +1) + " to " +
                                                   Containers.CONTAINER_ID_MAX;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        if ((newRwCid <= rwCidAllocator.getCurrentId()) && (newRwGenerationId == curCidGenNum)) {
                            String errorMsg = "Invalid cid " + newRwCid +
                                                 " specified for " + "cldb.cidgenerator.min.containerid" +
                                                 ". Valid value has to be greater than " + rwCidAllocator.getCurrentId();
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        if (LOG.isWarnEnabled()) {
                            LOG.warn("New RW Cid Cursor changed to:" +
                                     newRwCid + "." + newRwGenerationId + " from old value:" +
                                     rwCidAllocator.getCurrentId() + "." + curCidGenNum);
                        }
                        rwCidTupleChanged = true;
                    }

                    // Same rules as the RW tuple, but checked against the snapshot allocator and
                    // its range. newMinSnapCid is shared with cldb.min.snap.containerid. That key
                    // needs CID reuse not in effect and this one needs it in effect, so both can
                    // never pass in one request.
                    if (key.equalsIgnoreCase("cldb.cidgenerator.min.snap.containerid")) {
                        if (!conf.isCidReuseFeatureEnabled() || !conf.isCidReuseInEffect()) {
                            String errorMsg = "Cannot change CIDGenerationMinSnap without CID Reuse feature in effect";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        int curCidGenNum = snapcidAllocator.getCurrentGenerationId();

                        int idx = value.indexOf('.');
                        if (idx == -1) {
                            try {
                                newMinSnapCid = Integer.parseInt(value);
                                newSnapGenerationId = curCidGenNum;
                            } catch (NumberFormatException nfe) {
                                String errorMsg = "key " + key + " has invalid value " + value +
                                                   ". Valid value shall be a tuple of form cid.generationNumber";
                                return resp.setStatus(22).setErrorString(errorMsg).build();
                            }
                        } else {
                            try {
                                newMinSnapCid = Integer.parseInt(value.substring(0, idx));
                                newSnapGenerationId = Integer.parseInt(value.substring(idx + 1));
                            } catch (NumberFormatException nfe) {
                                String errorMsg = "key " + key + " has invalid value " + value +
                                                   ". Valid value shall be a numeric tuple of form cid.generationNumber";
                                return resp.setStatus(22).setErrorString(errorMsg).build();
                            }
                        }

                        if (newSnapGenerationId < curCidGenNum) {
                            String errorMsg = "Invalid generation id " + newSnapGenerationId +
                                              " specified for cldb.cidgenerator.min.snap.containerid" +
                                              ". Valid value has to be greater than " + curCidGenNum;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        if (newMinSnapCid < SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN +1 ||
                            newMinSnapCid > SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX) {
                            String errorMsg = "Invalid cid " + newMinSnapCid +
                                                 " specified for cldb.cidgenerator.min.snap.containerid" +
                                                 ". Valid range from " + (SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN +1) + " to " +
                                                   SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX;
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        if ((newMinSnapCid <= snapcidAllocator.getCurrentId()) && (newSnapGenerationId == curCidGenNum)) {
                            String errorMsg = "Invalid cid " + newMinSnapCid +
                                                 " specified for cldb.cidgenerator.min.snap.containerid" +
                                                 ". Valid value has to be greater than " + snapcidAllocator.getCurrentId();
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }

                        snapCidTupleChanged = true;
                    }

                    // The auditor ACE only has to convert to postfix; the result is discarded. The
                    // flag makes the policy servers get the new auditors after the store.
                    if (key.equalsIgnoreCase("cldb.pbs.auditors")) {
                        try {
                            AceHelper.toPostfix(value);
                            pbsAuditorAceChanged = true;
                        } catch (IOException ex) {
                            return resp.setStatus(22).build();
                        }
                    }

                }

                // Feature flags below are one-way: once enabled they cannot be set back to 0.
                // Prerequisites are checked against the features already enabled in conf, not
                // against other keys in the same request. Enabling DBAceSupport and
                // DBBulkLoadSupport together in one request therefore fails for the bulk load key.
                if (key.equalsIgnoreCase("mfs.feature.sealfile.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.sealFileFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable SealFile once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.devicefile.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.deviceFileFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable DeviceFile once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.fastacr.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.fastACRFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable FastACRSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.rwmirror.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.rwMirrorFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable RwMirrorSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.volume.upgrade")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.holeMapUpgradeFeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable HoleMapUpgrade once enabled");
                        return resp.setStatus(22).build();
                    }
                    // The volume upgrade feature also needs RW mirror support already enabled.
                    if (!conf.rwMirrorFeatureEnabled() && (val == 1)) {
                        String errorMsg = "Invalid value " + val + ". " +
                                          "mfs.feature.rwmirror.support" +
                                          " should be enabled for this feature";
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.spillv2.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbSpillV2FeatureEnabled() && val == 0) {
                        LOG.debug("Config set: cannot disable DBSpillV2 once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.ace.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbAceSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBAceSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.filecipherbit.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.fileCipherBitSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable FileCipherBitSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }

                if (key.equalsIgnoreCase("mfs.feature.sercmd.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.serializedCmdEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable serialized command support once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.regionmerge.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbRegionMergeSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBRegionMergeSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.bulkload.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbBulkLoadSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBBulkLoadSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.dbAceSupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBBulkLoadSupport without enabling DBAceSupport";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }

                if (key.equalsIgnoreCase("mfs.feature.fileace.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.fileAceSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable FileAceSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.audit.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.auditSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable auditSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.repl.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbReplSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBReplSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.dbAceSupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBReplSupport without enabling DBAceSupport";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.streams.v6.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbStreamsV6SupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBStreamsV6Support once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.dbReplSupportFeatureEnabled() ||
                                !conf.dbJsonSupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBStreamsV6Support without enabling DBReplSupport and DBJsonSupport";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.streams.v6dot1.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.dbStreamsV6dot1SupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable DBStreamsV6dot1Support once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.dbStreamsV6SupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBStreamsV6dot1Support without enabling DBStreamsV6Support";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.streams.connect.support")) {
                    val = Integer.parseInt(param.getValues());
                    if (conf.streamsConnectSupportFeatureEnabled() & val == 0) {
                        LOG.debug("Config set: cannot disable StreamsConnectSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if(!conf.dbJsonSupportFeatureEnabled()){
                            String errorMsg = "Cannot enable StreamsConnectSupport without enabling DBJsonSupport";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }
                if (key.equalsIgnoreCase("mfs.feature.db.json.support")) {
                    val = Integer.parseInt(param.getValues());
                    // Unlike the other feature keys, any value but 1 is refused once JSON support
                    // is on. Enabling it needs the v3 features and the ACE, bulk load and
                    // replication features to be on already.
                    if (conf.dbJsonSupportFeatureEnabled() && val != 1) {
                        LOG.debug("Config set: cannot disable DBJsonSupport once enabled");
                        return resp.setStatus(22).build();
                    }
                    if (val == 1) {
                        if (!conf.v3FeaturesEnabled() ||
                                !conf.dbAceSupportFeatureEnabled() ||
                                !conf.dbBulkLoadSupportFeatureEnabled() ||
                                !conf.dbReplSupportFeatureEnabled()) {
                            String errorMsg = "Cannot enable DBJsonSupport without enabling the v3 features and DBAceSupport, " +
                                    "DBBulkLoadSupport and DBReplSupport.";
                            LOG.error("Config set: " + errorMsg);
                            return resp.setStatus(22).setErrorString(errorMsg).build();
                        }
                        enabledFeaturesChanged = true;
                    }
                }

                // Any value for a new-feature key marks the enabled list as changed. The key is
                // lowercased for the rest of this iteration. Collected sub-features are stored
                // with value 1 after the main parameters.
                if (conf.isNewFeature(key)) {
                    enabledFeaturesChanged = true;
                    key = key.toLowerCase();
                    val = Integer.parseInt(param.getValues());
                    if (conf.isV2FeatureString(key)) {
                        if (conf.v2FeaturesEnabled() && val == 0) {
                            LOG.debug("Config set: cannot disable v2 features once enabled");
                            return resp.setStatus(22).build();
                        }
                        if (val == 1) {
                            List<String> tmp = conf.getSubFeatures(key);
                            if(tmp != null) {
                                subFeatures.addAll(tmp);
                            }
                        }
                    }
                    if (conf.isV3FeatureString(key)) {
                        if (conf.v3FeaturesEnabled() && val == 0) {
                            LOG.debug("Config set: cannot disable v3 features once enabled");
                            return resp.setStatus(22).build();
                        }
                        if (!conf.v3FeaturesEnabled() && val == 1) {
                            // enabling v3 also enables all v2 features and the features listed below
                            List<String> tmp = conf.getSubFeatures(key);
                            if (tmp != null) {
                                subFeatures.addAll(tmp);
                            }
                            tmp = conf.getSubFeatures("cldb.v2.features.enabled");
                            subFeatures.addAll(tmp);
                            subFeatures.add("bulk.container.create.support");
                            subFeatures.add("mfs.feature.devicefile.support");
                            subFeatures.add("mfs.feature.fastacr.support");
                            subFeatures.add("mfs.feature.db.spillv2.support");
                            subFeatures.add("mfs.feature.db.ace.support");
                            subFeatures.add("mfs.feature.db.regionmerge.support");
                            subFeatures.add("mfs.feature.filecipherbit.support");
                            subFeatures.add("mfs.feature.sercmd.support");
                            subFeatures.add("mfs.feature.db.bulkload.support");
                            subFeatures.add("mfs.feature.db.repl.support");
                            subFeatures.add("mfs.feature.db.streams.v6.support");
                            subFeatures.add("mfs.feature.db.streams.v6dot1.support");
                            subFeatures.add("mfs.feature.fileace.support");
                            subFeatures.add("mfs.feature.db.json.support");
                        }
                    }
                }
                // validateDiskBalancerParameters reports a problem by setting a non-zero status on
                // resp, which is checked immediately.
                validateDiskBalancerParameters(key, param, resp);
                if(resp.getStatus() != 0) {
                    return resp.build();
                }

                if (conf.isMaprUserFeature(key)) {
                    maprUserInfoChanged = true;
                }

                // Audit keys are accepted only while the audit feature is enabled. Retention and
                // volume size must be positive.
                String auditErrorMsg = "Audit configuration can be set only if audit "
                    + " feature is enabled";
                // Audit parameters are accepted only when the audit feature is enabled
                if (key.equalsIgnoreCase("mapr.audit.data.access")) {
                    if (!conf.auditSupportFeatureEnabled()) {
                        LOG.debug(auditErrorMsg);
                        return resp.setStatus(22).setErrorString(auditErrorMsg).build();
                    }
                    auditDataChanged = true;
                }
                if (key.equalsIgnoreCase("mapr.audit.cluster.mgmt.ops")) {
                    if (!conf.auditSupportFeatureEnabled()) {
                        LOG.debug(auditErrorMsg);
                        return resp.setStatus(22).setErrorString(auditErrorMsg).build();
                    }
                    // Using this above param to decide whether to force audit although Audit for that operation is disabled
                    auditRecord.setForceAudit(true);
                }
                if (key.equalsIgnoreCase("mapr.audit.data.retention.days") ||
                    key.equalsIgnoreCase("mapr.audit.cluster.retention.days") ||
                    key.equalsIgnoreCase("mapr.audit.data.volume.size.mb") ||
                    key.equalsIgnoreCase("mapr.audit.cluster.volume.size.mb")) {
                    if (!conf.auditSupportFeatureEnabled()) {
                        LOG.debug(auditErrorMsg);
                        return resp.setStatus(22).setErrorString(auditErrorMsg).build();
                    }
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        LOG.debug("Invalid Audit configuration value " +  val );
                        return resp.setStatus(22).build();
                    }
                }
                if (key.equalsIgnoreCase("mapr.audit.data.retention.days")) {
                    auditLogRetentionDaysChanged = true;
                }

                if (key.equalsIgnoreCase("cldb.mfs.heartbeat.timeout.multiple")) {
                    hbTimeoutIntervalChanged = true;
                }
                // Accepted range is 108 through 130.
                if (key.equalsIgnoreCase("mfs.high.memory.alarm.threshold")) {
                    val = Integer.parseInt(param.getValues());
                    if (val > 130 || val < 108) {
                        optErrorMsg = "mfs.high.memory.alarm.threshold" +
                                " can only be set in the range of 108 to 130 ";
                        LOG.debug(optErrorMsg);
                        return resp.setStatus(22).setErrorString(optErrorMsg).build();
                    }
                    highMemoryAlarmThresholdChanged = true;
                }
                if (key.equalsIgnoreCase("cldb.mfs.allow.volmount.onroot")) {
                    val = Integer.parseInt(param.getValues());
                    if(val !=0 && val != 1) {
                        String errorMsg = "Invalid value " + val + ".  can only be set either 1 or 0";
                        LOG.debug(errorMsg);
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    allowVolMountOnRootChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.disable.metrics.compression")) {
                    val = Integer.parseInt(param.getValues());
                    if (val != 0 && val != 1) {
                        String errorMsg = "Invalid value " + val + ".  can only be set either 1 or 0";
                        LOG.debug(errorMsg);
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    disableMetricsCompressionChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.enable.audit.as.stream")) {
                    val = Integer.parseInt(param.getValues());
                    if (val != 0 && val != 1) {
                        String errorMsg = "Invalid value " + val + ".  can only be set either 1 or 0";
                        LOG.debug(errorMsg);
                        return resp.setStatus(22).setErrorString(errorMsg).build();
                    }
                    enableAuditAsStreamChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.use.container.modification.history")) {
                    val = Integer.parseInt(param.getValues());
                    if (val != 0 && val != 1) {
                        LOG.debug("Invalid Container Modification History value " + val);
                        return resp.setStatus(22).build();
                    }
                    // The flag is raised only when the requested history setting differs from the
                    // current one, so re-sending the same value sends nothing to the nodes.
                    int curVal = conf.getCMHStatus() ? 1 : 0;
                    if (val != curVal) {
                        containerModificationHistoryStatusChanged = true;
                    }
                }

                // Accepted range is 0 through 9.
                if (key.equalsIgnoreCase("mfs.container.delete.throttle.factor")) {
                    val = Integer.parseInt(param.getValues());
                    if (val > 9 || val < 0) {
                        optErrorMsg = "mfs.container.delete.throttle.factor" +
                                " can only be set in the range of 0 to 9 ";
                        LOG.debug(optErrorMsg);
                        return resp.setStatus(22).setErrorString(optErrorMsg).build();
                    }
                    containerDeleteThrottleFactorChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.critical.resync.factor")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        String errMsg = "mfs.critical.resync.factor" +
                                " should be set to either 0 or 1";
                        LOG.debug(errMsg);
                        return resp.setStatus(22).setErrorString(errMsg).build();
                    }
                    criticalResyncFactorChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.resync.disk.throttle.factor")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        String errMsg = "mfs.resync.disk.throttle.factor" +
                                " should be greater than 0";
                        LOG.debug(errMsg);
                        return resp.setStatus(22).setErrorString(errMsg).build();
                    }
                    resyncDiskThrottleFactorChanged = true;
                }
                if (key.equalsIgnoreCase("mfs.resync.network.throttle.factor")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        String errMsg = "mfs.resync.network.throttle.factor" +
                                " should be greater than 0";
                        LOG.debug(errMsg);
                        return resp.setStatus(22).setErrorString(errMsg).build();
                    }
                    resyncNetworkThrottleFactorChanged = true;
                }

                if (key.equalsIgnoreCase("mfs.db.max.rowsize.kb")) {
                    dBMaxRowSizeChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.activityreport.interval.secs")) {
                    dbVolumeARIntervalSecsChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.parallel.copyregions")) {
                    dbParallelCopyRegionsChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.parallel.copytables")) {
                    dbParallelCopyTablesChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.parallel.replicasetups")) {
                    dbParallelReplicaSetupsChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.copy.networkio.throttlefactor")) {
                    dbCopyNetworkIOThrottleFactorChanged=true;
                }
                if (key.equalsIgnoreCase("mfs.db.enable.copy.optimization")) {
                    val = Integer.parseInt(param.getValues());
                    if (val > 1) {
                        optErrorMsg = "mfs.db.enable.copy.optimization" +
                                " can only be set to 0 or 1";
                        LOG.debug(optErrorMsg);
                        return resp.setStatus(22).setErrorString(optErrorMsg).build();
                    }
                    dbEnableCopyOptimizationChanged=true;
                }
                // The first squash or reject key seen starts from both current values. A request
                // setting only one of them is therefore still checked against the other's stored
                // value after the loop. Example: with reject already 1, setting squash to 1 is
                // refused.
                if (conf.isSquashRootFeature(key) || conf.isRejectRootFeature(key)) {
                    if (conf.isFeatureEnabled("cldb.feature.mapr.user.enabled") == false) {
                        LOG.debug("Config set: value for SquashRoot/RejectRoot " +
                                  "can be set only after MaprUser is enabled.");
                        return resp.setStatus(22).build();
                    }
                    if (!rootStateChanged) {
                        newSquashRootValue = conf.cldbSquashRoot();
                        newRejectRootValue = conf.cldbRejectRoot();
                        rootStateChanged = true;
                    }
                    if (conf.isSquashRootFeature(key)) {
                        newSquashRootValue = Integer.valueOf(param.getValues());
                    }
                    if (conf.isRejectRootFeature(key)) {
                        newRejectRootValue = Integer.valueOf(param.getValues());
                    }
                }
                // The cache refresh intervals must be positive and are sent to the NFS servers
                // after the store.
                if (key.equalsIgnoreCase("cldb.nfs.refresh.cidcache.secs")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        LOG.debug("Config set: value for " + "cldb.nfs.refresh.cidcache.secs" + " should be > 0");
                        return resp.setStatus(22).build();
                    }
                    nfsCidCacheRefreshSecsChanged = true;
                } else if (key.equalsIgnoreCase("cldb.nfs.refresh.volcache.secs")) {
                    val = Integer.parseInt(param.getValues());
                    if (val <= 0) {
                        LOG.debug("Config set: value for " + "cldb.nfs.refresh.volcache.secs" + " should be > 0");
                        return resp.setStatus(22).build();
                    }
                    nfsVolCacheRefreshSecsChanged = true;
                } else if (key.equalsIgnoreCase("cldb.acr.threadpool.backlog")) {
                    acrBacklogChanged = true;
                }

                // One key drives two flags. The new interval is compared with both the POSIX
                // client and the S3 server heartbeat settings, and each peer is told only if its
                // own value differs. The minimum is 5 seconds.
                if (key.equalsIgnoreCase("cldb.posix.client.heartbeat.seconds")) {
                    try {
                        Integer newHbInterval = Integer.parseInt(param.getValues());
                        if (newHbInterval < 5) {
                            resp.setErrorString("Posix client Heartbeat can't be set to less than 5 seconds");
                            resp.setStatus(22);
                            return resp.build();
                        }
                        if (newHbInterval != conf.getParamPosixClientHeartbeatSeconds()) {
                            LOG.info("Posix client heartbeat interval changed to {} seconds", newHbInterval);
                            posixClientHeartBeatIntervalChanged = true;
                        }
                        if (newHbInterval != conf.getParamS3ServerHeartbeatSeconds()) {
                            LOG.info("s3 server heartbeat interval changed to {} seconds", newHbInterval);
                            s3ServerHeartBeatIntervalChanged = true;
                        }

                    }catch (NumberFormatException e){
                        LOG.error("Error parsking key: {}", key);
                        return resp.setStatus(22).build();
                    }
                }

                // Any value other than "1" turns fast failover off. The mode is applied to
                // topology only after the store.
                if (key.equalsIgnoreCase("mfs.feature.fastfailover")) {
                    isFastFailoverMode = new Boolean(param.getValues().equalsIgnoreCase("1"));
                }
                // These multi-MFS values have lower bounds only. Any accepted change refreshes the
                // MFS instance info after the store.
                if (key.equalsIgnoreCase("multimfs.numdisks.perinstance")) {
                    int numDisksPerInstance = Integer.parseInt(param.getValues());
                    if (numDisksPerInstance < 1) {
                        LOG.error("Invalid value specified for " +
                                  "multimfs.numdisks.perinstance" +
                                  ". Must be greater than or equal to 1");
                        return resp.setStatus(22).build();
                    }
                    mfsInstanceInfoUpdated = true;
                }
                if (key.equalsIgnoreCase("multimfs.numsps.perinstance")) {
                    int numSpsPerInstance = Integer.parseInt(param.getValues());
                    if (numSpsPerInstance < 0) {
                        LOG.error("Invalid value specified for " +
                                  "multimfs.numsps.perinstance" +
                                  ". Must be greater than or equal to 0");
                        return resp.setStatus(22).build();
                    }
                    mfsInstanceInfoUpdated = true;
                }
                if (key.equalsIgnoreCase("multimfs.numinstances.pernode")) {
                    int numInstancesPerNode = Integer.parseInt(param.getValues());
                    if (numInstancesPerNode < 0) {
                        LOG.error("Invalid value specified for " +
                                  "multimfs.numinstances.pernode" +
                                  " should not be less than 0");
                        return resp.setStatus(22).build();
                    }
                    mfsInstanceInfoUpdated = true;
                }
                if (key.equalsIgnoreCase("multimfs.memory.perinstance")) {
                    int memoryPerInstance = Integer.parseInt(param.getValues());
                    if (memoryPerInstance <= 0) {
                        LOG.error("Invalid value specified for " +
                                  "multimfs.memory.perinstance" +
                                  ". Must be greater than 0");
                        return resp.setStatus(22).build();
                    }
                    mfsInstanceInfoUpdated = true;
                }
                // Accepted range is 0 through Rpc.MAX_RPC_THREADS_PER_INSTANCE.
                if (key.equalsIgnoreCase("cldb.max.mfs.rpcport.in.lookup")) {
                    try {
                        int numMFSPorts = Integer.parseInt(param.getValues());
                        if ((numMFSPorts < 0) || (numMFSPorts > Rpc.MAX_RPC_THREADS_PER_INSTANCE)) {
                            LOG.error("Invalid value specified for " +
                                      "cldb.max.mfs.rpcport.in.lookup" +
                                      ". Must be a number from 0 through " +
                                      Rpc.MAX_RPC_THREADS_PER_INSTANCE);
                            return resp.setStatus(22).build();
                        }
                    } catch (NumberFormatException e) {
                        LOG.error("Invalid value specified for " + "cldb.max.mfs.rpcport.in.lookup" +
                                ". Must be a number from 0 through 4" +
                                 Rpc.MAX_RPC_THREADS_PER_INSTANCE);
                        return resp.setStatus(22).build();
                    }
                }
                if (key.equalsIgnoreCase("pernode.numcntrs.alarm.thr")) {
                    int numCntrsAlarmThreshold = Integer.parseInt(param.getValues());
                    if (numCntrsAlarmThreshold < 0) {
                        LOG.error("Invalid value specified for " +
                                  "pernode.numcntrs.alarm.thr" +
                                  ". Must be greater than or equal to 0");
                        return resp.setStatus(22).build();
                    }
                }

                // The ticket duration keys keep duration >= 60, duration <= max, duration <=
                // renew, max <= renew max and renew <= renew max. Each key is checked against the
                // values already in conf, not against other keys in the same request. Example:
                // with duration 3600, setting renew to 1800 fails.
                if (key.equalsIgnoreCase("cldb.security.user.ticket.duration.seconds")) {
                        int duration = Integer.parseInt(param.getValues());
                        int maxDuration = conf.securityUserTicketMaxDurationSeconds();
                        int renewDuration = conf.securityUserTicketRenewDurationSeconds();
                        if (duration < 60) {
                                String errMsg = "Default ticket duration cannot be less than 60 " +
                                                "seconds";
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        if (duration > maxDuration) {
                                String errMsg = "Default ticket duration " + duration +
                                                " is greater than max ticket duration " + maxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        if (duration > renewDuration) {
                                String errMsg = "Default ticket duration " + duration +
                                                " is greater than default renew duration " + renewDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                }
                if (key.equalsIgnoreCase("cldb.security.user.ticket.max.duration.seconds")) {
                        int maxDuration = Integer.parseInt(param.getValues());
                        int duration = conf.securityUserTicketDurationSeconds();
                        if (duration > maxDuration) {
                                String errMsg = "Default ticket duration " + duration +
                                                " is greater than max ticket duration " + maxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        int renewMaxDuration = conf.securityUserTicketRenewMaxDurationSeconds();
                        if (maxDuration > renewMaxDuration) {
                                String errMsg = "Max ticket duration " + maxDuration +
                                                " is greater than max renew duration " + renewMaxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                }
                if (key.equalsIgnoreCase("cldb.security.user.ticket.renew.duration.seconds")) {
                        int renewDuration = Integer.parseInt(param.getValues());
                        int renewMaxDuration = conf.securityUserTicketRenewMaxDurationSeconds();
                        int duration = conf.securityUserTicketDurationSeconds();
                        if (renewDuration > renewMaxDuration) {
                                String errMsg = "Default ticket renew duration " + renewDuration +
                                                " is greater than max ticket renew duration " + renewMaxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        if (duration > renewDuration) {
                                String errMsg = "Default ticket duration " + duration +
                                                " is greater than renew ticket duration " + renewDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                }
                if (key.equalsIgnoreCase("cldb.security.user.ticket.renew.max.duration.seconds")) {
                        int renewMaxDuration = Integer.parseInt(param.getValues());
                        int renewDuration = conf.securityUserTicketRenewDurationSeconds();
                        if (renewDuration > renewMaxDuration) {
                                String errMsg = "Default ticket renew duration " + renewDuration +
                                                " is greater than max ticket renew duration " + renewMaxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                        int maxDuration = conf.securityUserTicketMaxDurationSeconds();
                        if (maxDuration > renewMaxDuration) {
                                String errMsg = "Max ticket duration " + maxDuration +
                                                " is greater than max renew duration " + renewMaxDuration;
                                LOG.error(errMsg);
                                return resp.setStatus(22)
                                        .setErrorString(errMsg).build();
                        }
                }
                if (key.equalsIgnoreCase("cldb.assigncache.inactivity.threshold")) {
                        int value = Integer.parseInt(param.getValues());
                        if(value < 0){
                                return resp.setStatus(22).setErrorString("Invalid value for assign cache inactvitiy threshold. Specify a non-negative value in minutes").build();
                        }
                        LOG.debug("Updating cldb assignCache inactivity threhold to "+value+" minutes");
                }
                if (key.equalsIgnoreCase("cldb.fs.reregistration.wait.time")) {
                        int value = Integer.parseInt(param.getValues());
                        if(value < 0){
                                return resp.setStatus(22).setErrorString("Invalid value for wait time for fileservers re-registration. Specify a non-negative value in minutes").build();
                        }
                        LOG.debug("Updating wait time for fileservers re-registration to "+value+" minutes");
                }
                if (key.equalsIgnoreCase("mapr.smtp.sender.email")){
                        String email = param.getValues();
                        Pattern emailPattern = Pattern.compile(".+@.+\\.[a-zA-Z]+");
                        Matcher m = emailPattern.matcher(email);
                        if(!m.matches())
                                return resp.setStatus(22).setErrorString("Invalid email specified for mapr.smtp.sender.email").build();

                }
                if (key.equalsIgnoreCase("mapr.smtp.sslrequired")) {
                        sslRequired = param.getValues().equalsIgnoreCase("true");
                }
                if (key.equalsIgnoreCase("mapr.smtp.tlsrequired")) {
                        tlsRequired = param.getValues().equalsIgnoreCase("true");
                }
                // Only "true" or "false", in any case. The gateways are marked to receive the flag
                // after the store.
                if (key.equalsIgnoreCase("mastgateway.disable.sharding")) {
                        String disableShardingValue = param.getValues();
                        if(!disableShardingValue.equalsIgnoreCase("true") && !disableShardingValue.equalsIgnoreCase("false"))
                                return resp.setStatus(22).setErrorString("Invalid value specified for mastgateway.disable.sharding").build();
                        sendParamDisableSharding = true;
                }
                // The billing handler is notified during validation, before the new value reaches
                // conf or the kvstore. The proxy port key appears in both lists, so it triggers
                // both callbacks.
                if (key.equalsIgnoreCase("cldb.usage.report.socket.timeout.secs") ||
                        key.equalsIgnoreCase("cldb.usage.report.connect.timeout.secs")||
                        key.equalsIgnoreCase("cldb.usage.connect.request.timeout.secs") ||
                        key.equalsIgnoreCase("cldb.usage.report.proxy.port") ||
                        key.equalsIgnoreCase("cldb.usage.report.renewcreds.secs")) {
                        billingHandler.onHttpRequestTimersChanged();
                }
                if (key.equalsIgnoreCase("cldb.usage.report.retry.interval.secs") ||
                        key.equalsIgnoreCase("cldb.usage.report.retry.count")||
                        key.equalsIgnoreCase("cldb.usage.report.reattempt.interval.secs") ||
                        key.equalsIgnoreCase("cldb.usage.report.proxy.port")) {
                        billingHandler.onRetryConfigChanged();
                }
                // Accepted range is 0 through 45 inclusive, and a value that cannot be parsed gets
                // its own message. Both the billing and key service handlers are notified before
                // the value is stored.
                if (key.equalsIgnoreCase("cldb.license.grace.period")) {
                        try {
                                int value = Integer.parseInt(param.getValues());
                                if(value < 0 || value > 45)
                                        return resp.setStatus(22).setErrorString("Invalid value specified for cldb.license.grace.period" + "value should be in range (0,45]").build();
                        }
                        catch(Exception e) {
                                return resp.setStatus(22).setErrorString("Could not parse value for key cldb.license.grace.period").build();
                        }
                        billingHandler.onLicenseGracePeriodChanged();
                        keyServiceHandler.onLicenseGracePeriodChanged();
                }
                if (key.equalsIgnoreCase("cldb.keycloak.cache.expiry")) {
                        try {
                                int value = Integer.parseInt(param.getValues());
                                if(value < 0)
                                        return resp.setStatus(22).setErrorString("Invalid value specified for cldb.license.grace.period").build();
                        }
                        catch(Exception e) {
                                return resp.setStatus(22).setErrorString("Could not parse value for key cldb.license.grace.period").build();
                        }
                }

                if (key.equalsIgnoreCase("cldb.usage.export.email.hpeaddr")) {
                    billingHandler.onUsageExportHpeEmailAddrChanged();
                }

                if (key.equalsIgnoreCase("cldb.usage.report.uploadafterrenew.secs")||
                        key.equalsIgnoreCase("cldb.usage.report.upload.interval.secs")) {
                        billingHandler.onWaitTimesForConnModeChanged();
                }

                // The key service is told the new enable value during validation. No range check
                // is made on it here.
                if (key.equalsIgnoreCase("cldb.key.svc.enabled")) {
                    val = Integer.parseInt(param.getValues());
                    onKeyServiceEnableChanged(val);
                }

                if (key.equalsIgnoreCase("cldb.key.svc.socket.timeout.secs") ||
                        key.equalsIgnoreCase("cldb.key.svc.connect.timeout.secs")||
                        key.equalsIgnoreCase("cldb.usage.svc.connect.request.timeout.secs") ||
                        key.equalsIgnoreCase("cldb.key.svc.proxy.port") ||
                        key.equalsIgnoreCase("cldb.key.svc.renewcreds.secs")) {
                        keyServiceHandler.onHttpRequestTimersChanged();
                }
                if (key.equalsIgnoreCase("cldb.key.svc.retry.interval.secs") ||
                        key.equalsIgnoreCase("cldb.key.svc.retry.count")||
                        key.equalsIgnoreCase("cldb.key.svc.reattempt.interval.secs") ||
                        key.equalsIgnoreCase("cldb.key.svc.proxy.port")) {
                        keyServiceHandler.onRetryConfigChanged();
                }
                if (key.equalsIgnoreCase("cldb.mastgateway.kvscan.error.report.seconds") ||
                    key.equalsIgnoreCase("cldb.mastgateway.kvscan.error.retry.seconds"))     {
                    tierGatewayHandler.kvScanErrorTimersChanged();
                }
                if (key.equalsIgnoreCase("cldb.mastgateway.fcr.enabled") ||
                    key.equalsIgnoreCase("cldb.mastgateway.fcr.interval.secs")) {
                    tierGatewayHandler.fcrConfigChanged();
                }
                if (key.equalsIgnoreCase("cldb.mastgateway.num.vouchers.max") ||
                    key.equalsIgnoreCase("cldb.mastgateway.num.offload.vouchers") ||
                    key.equalsIgnoreCase("cldb.mastgateway.num.recall.vouchers")) {
                    tierGatewayHandler.shardVoucherConfigChanged();
                }
                if (key.equalsIgnoreCase("mastgateway.offload.opt.largenuminodes") ||
                    key.equalsIgnoreCase("mastgateway.offload.opt.largenuminodes.mindatamb") ||
                    key.equalsIgnoreCase("mastgateway.ctc.opt.largenuminodes.enabled") ||
                    key.equalsIgnoreCase("mastgateway.recallexp.opt.largenuminodes.enabled") ||
                    key.equalsIgnoreCase("mastgateway.ctc.opt.largenuminodes.threshmb") ||
                    key.equalsIgnoreCase("mastgateway.recallexp.opt.largenuminodes.minpurgemb") ||
                    key.equalsIgnoreCase("mastgateway.recallexp.opt.enabled") ||
                    key.equalsIgnoreCase("mastgateway.recallexp.opt.minpurgemb") ||
                    key.equalsIgnoreCase("mastgateway.ctc.opt.largenuminodes.skipqualifiedctrs.enabled")) {
                    tierGatewayHandler.largeNumInodesConfigChanged();
                }
                if (key.equalsIgnoreCase("cldb.tierop.failure.count.foralarm") &&
                    Integer.parseInt(param.getValues()) <= 0) {
                    return resp.setStatus(22).setErrorString("Invalid value specified for " + "cldb.tierop.failure.count.foralarm").build();
                }
            }
            // The SSL and TLS flags are compared after the loop because the two keys may arrive in
            // either order. Only values present in this request are seen here.
            if ((sslRequired && tlsRequired) ) {
                return resp.setStatus(22).setErrorString("mapr.smtp.sslrequired and mapr.smtp.tlsrequired can not be true together.").build();
            }

            // Squash root and reject root are mutually exclusive. This check uses the merged
            // request and stored values.
            if (rootStateChanged) {
                if (newSquashRootValue > 0 && newRejectRootValue > 0) {
                    LOG.debug("Config set: both SquashRoot and RejectRoot cannot be enabled.");
                    return resp.setStatus(22).build();
                }
            }
            // smtpEncAlgo becomes non-empty only after the password has been decrypted with the
            // client key and re-encrypted. The store pass uses that as the signal to write the
            // SMTP settings. A failure here returns status 11, not the 10003 of the test path.
            if (smtpcreds != null) {
              // re-encrypt the SMTP password with a freshly generated key before storing it
              if(smtpcreds.getAlgoType() == CLDBProto.PasswordConfiguration.AlgorithmType.AES256 ) {
                smtpEncAlgo = smtpcreds.getAlgoType().name();
                try {
                  String pass = EmailUtil.aesDecrypt(smtpcreds.getEncPass(), smtpcreds.getEncKey());
                  SecretKey secretKey = EmailUtil.getEncryptionKey(256);
                  smtpPass = EmailUtil.aesEncrypt(pass, secretKey);
                  smtpEncKey = new Base64().encodeToString(secretKey.getEncoded());
                 } catch (Exception e) {
                   LOG.error("config save: Failed to decode/encode smtp password.", e);
                   LOG.error("Stack Trace: " + e.getStackTrace());
                   return resp.setStatus(11).build();
                }
              } else {
                         String errorString = "Invalid algorithm " + smtpcreds.getAlgoType().name() +" used for encryption";
                         LOG.error(errorString);
                         return resp.setStatus(22).setErrorString(errorString).build();
              }
             }
            // Store pass. It runs only once every parameter has been validated. Values go into
            // conf in memory and are collected into paramsTstore, which is persisted as one batch
            // below.
            for (CLDBProto.CLDBConfigParams.CLDBConfigParam param : req.getParams().getParamsList()) {
                String key = param.getKeys();
                // These keys are never written through this path, even under the override.
                if (key.equalsIgnoreCase("mapr.fs.permissions.superuser") ||
                    key.equalsIgnoreCase("mapr.eula.user") ||
                    key.equalsIgnoreCase("mapr.eula.time")) {
                    continue;
                }
                // Without the override, the cidgenerator tuples are not stored as properties. They
                // take effect only through the allocator seeding after the store. Under the
                // override they are stored, and that seeding is skipped instead.
                if(!conf.ENGG_MANUAL_OVERRIDE &&
                   (key.equalsIgnoreCase("cldb.cidgenerator.min.containerid")||
                        key.equalsIgnoreCase("cldb.cidgenerator.min.snap.containerid"))) {
                    continue;
                }
                String value = param.getValues();
                // Under the override each change is logged with old and new values. Both are
                // masked for keys containing "passwd".
                if (conf.ENGG_MANUAL_OVERRIDE && LOG.isWarnEnabled()) {
                    String oldVal = null;
                    Integer iVal = conf.mutableConfigs.get(key);
                    if(iVal != null)
                        oldVal = Integer.toString(iVal);
                    else
                        oldVal = conf.mutableConfigsStrings.get(key);
                    boolean masked = key.indexOf("passwd") >= 0;
                    LOG.warn("Engineering override - " +
                             "key:" + key + ", " +
                             "old-value:" + (masked ? "****" : oldVal) + ", " +
                             "new-value:" + (masked ? "****" : value)
                             );
                }

                if (key.equalsIgnoreCase("skip.sp.offline.on.read.crc.error")) {
                    spOfflineOnCrcChanged=true;
                }

                // Integer-valued keys go through setIntegerValuedVariable, which also receives the
                // collected sub-features. String-valued keys are put in their map. Both are then
                // written as properties below.
                if(conf.mutableConfigs.containsKey(key)) {
                    setIntegerValuedVariable(key, value, param, subFeatures);
                }else if(conf.mutableConfigsStrings.containsKey(key)) {
                    conf.mutableConfigsStrings.put(key, value);
                }

                if (key.equalsIgnoreCase("support.rdma.transport")) {
                    paramSupportRdmaTransportChanged=true;
                }
                if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamForceAuditEnable)) {
                  s3ForceAuditEnableChanged = true;
                }
                if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamRetentionPeriod)) {
                  s3AuditRetentionPeriodChanged = true;
                }
                if (key.equalsIgnoreCase(CLDBConfiguration.AuditParamAlarmingAuditVolumeSize)) {
                   s3AuditVolumeAlarmingSizeChanged = true;
                }
                // This key is handled specially only when its value differs from the stored one.
                // updateNoCompression is called and the node list refresh is requested. The
                // continue keeps it out of conf.setProperty and paramsTstore. An unchanged value
                // falls through to the generic path.
                if (key.equalsIgnoreCase("mapr.fs.nocompression")) {
                    if (!value.equals(conf.getProperty("mapr.fs.nocompression"))) {
                        String oldVal = conf.getProperty("mapr.fs.nocompression");
                        status = updateNoCompression(value);

                        if (status != 0) {
                            return resp.setStatus(status).build();
                        }
                        topology.requestUpdateNoCompressList();
                        KeyValue keyValue = new KeyValue("mapr.fs.nocompression", oldVal,
                            value);
                        auditRecord.addKeyValue(keyValue);
                        continue;
                    }
                }
                if (key.equalsIgnoreCase("mapr.targetversion")) {

                    Matcher m = p.matcher(value);
                    if (!m.matches()) {
                        LOG.debug("Invalid targetVersion " + value);
                        return resp.setStatus(22).build();
                    }

                    String oldTargetVersion = conf.getProperty("mapr.targetversion");
                    status = updateTargetVersion(value, true);

                    if (status != 0) {
                        return resp.setStatus(status).build();
                    }
                    KeyValue keyValue = new KeyValue("mapr.targetversion", oldTargetVersion,
                        value);
                    auditRecord.addKeyValue(keyValue);
                    continue;
                }
                /*
                 * for passwd params, we mask the values
                 * in the audit to hide these passwords.
                 */
                KeyValue keyValue;
                // Audit entries hold the old and new values for other keys. Passwd keys are
                // recorded with empty values.
                if (key.indexOf("passwd") >= 0) {
                    keyValue = new KeyValue(key, "", "");
                } else {
                    keyValue = new KeyValue(key, conf.getProperty(key), value);
                }
                auditRecord.addKeyValue(keyValue);

                // The property is set in memory and the parameter is queued for the single kvstore
                // update after the loop.
                conf.setProperty(key, value);
                paramsTstore.addParams(param);
            }
            // Only one SMTP password is handled per request. If the usage password key was seen
            // anywhere in the request, the usage settings are written; otherwise the sender
            // settings are written and the password alarm is handled.
            if(!smtpEncAlgo.isEmpty()) {
              if(isUsageSMTPConfigSaveRequest)
                updateUsageSmtpConfig(paramsTstore, smtpPass , smtpEncKey, smtpEncAlgo);
              else {
                updateSmtpConfig(paramsTstore, smtpPass , smtpEncKey, smtpEncAlgo);
                handleSmtpPassowrdUpdateAlarm();
              }
            }
            // Sub-features collected while enabling v2 or v3 are set to 1 in the map, in the
            // properties and in the stored batch.
            for (String key : subFeatures) {
                conf.mutableConfigs.put(key, 1);
                conf.setIntegerProperty(key, 1);
                paramsTstore.addParams(CLDBProto.CLDBConfigParams.CLDBConfigParam.newBuilder().setKeys(key).setValues("1").build());
            }
            // The whole batch is persisted in one call. On failure conf has already been changed
            // in memory, and none of the notifications below are sent.
            status = tableStore.updateConfig(paramsTstore.build());
            if (status != 0) {
                LOG.error("Failed to update config in kvstore, error: " + status);
                return resp.setStatus(status).build();
            }
            // Nodes are told of feature changes only after the store. The new-features alarm is
            // cleared once v3 is on.
            if (enabledFeaturesChanged) {
                conf.updateEnabledFeaturesList();
                topology.requestSendEnabledFeatures();
                if (conf.v3FeaturesEnabled()) {
                    alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_NEW_FEATURES_DISABLED, null, null);
                }
            }
            if (maprUserInfoChanged) {
                topology.requestUpdateMaprUserInfo();
            }
            // Each cached field on this server is refreshed from conf before topology is asked to
            // push the new value to the nodes.
            if (hbTimeoutIntervalChanged) {
                hbTimeoutMultiple = conf.getHbTimeoutMultiple();
                topology.requestUpdateHbTimeoutMultiple();
            }
            if (highMemoryAlarmThresholdChanged) {
                highMemoryAlarmThreshold = conf.getHighMemoryAlarmThreshold();
                topology.requestUpdateHighMemoryAlarmThreshold();
            }
            if (allowVolMountOnRootChanged) {
                topology.requestUpdateAllowVolMountOnRoot();
            }
            // The DARE alarm is marked pending before it is handled.
            if (dareEnforceChanged) {
                topology.requestUpdateDareEnforce();
                conf.setDareAlarmPending(true);
                conf.handleDareEnforceAlarm();
            }
            if (spOfflineOnCrcChanged) {
                topology.requestUpdateSkipSPOfflineOnReadCrcError();
            }
            if (paramSupportRdmaTransportChanged) {
                topology.requestUpdateParamSupportRdmaTransport();
            }
            if (pbsAccessControlChanged) {
                topology.requestUpdatePbsAccessControl();
            }
            if (pbsAuditorAceChanged) {
                topology.requestUpdatePbsAuditorAce();
            }
            if (pbsAuditOnlyPolicyCheckChanged) {
                topology.requestUpdatePbsAuditOnlyPolicyCheck();
            }
            // Any of the four PBS settings causes the cluster info to be resent to the policy
            // server once.
            if (policyServerRoleChanged || pbsMaxSecurityPolicyChanged ||
                pbsMaxCompositeIdLimitChanged || pbsCppIdThrottleTimeSecChanged) {
                ActivePolicyMap.getInstance().sendClusterInfoToPolicyServer();
            }
            // The S3 servers get the cluster info when audit data settings or the permanent key
            // limit changed.
            if (auditDataChanged || s3MaxPermKeysChanged)
            {
                S3ServerManager.getInstance().sendClusterInfoToS3Server();
            }
            if (disableMetricsCompressionChanged) {
                disableMetricsCompression = conf.getDisableMetricsCompression();
                topology.requestUpdateDisableMetricsCompression();
            }
            if (enableAuditAsStreamChanged) {
                enableAuditAsStream = conf.getEnableAuditAsStream();
                topology.requestUpdateEnableAuditAsStream();
            }
            if (containerModificationHistoryStatusChanged) {
                topology.requestCMHStatusChange();
            }
            if (containerDeleteThrottleFactorChanged) {
                topology.requestContainerDeleteThrottleFactor();
            }
            if (dBMaxRowSizeChanged) {
                dbMaxRowSize = conf.getDBMaxRowSize();
                topology.requestUpdateDBMaxRowSize();
            }
            if (dbVolumeARIntervalSecsChanged) {
                dbVolumeARIntervalSecs = conf.getDBVolumeARIntervalSecs();
                topology.requestUpdateDBVolumeARIntervalSecs();
            }
            if (dbParallelCopyRegionsChanged) {
                dbParallelCopyRegions = conf.getDBParallelCopyRegions();
                topology.requestUpdateDBParallelCopyRegions();
            }
            if (dbParallelCopyTablesChanged) {
                dbParallelCopyTables = conf.getDBParallelCopyTables();
                topology.requestUpdateDBParallelCopyTables();
            }
            if (dbParallelReplicaSetupsChanged) {
                dbParallelReplicaSetups = conf.getDBParallelReplicaSetups();
                topology.requestUpdateDBParallelReplicaSetups();
            }
            if (dbCopyNetworkIOThrottleFactorChanged) {
                dbCopyNetworkIOThrottleFactor = conf.getDBCopyNetworkIOThrottleFactor();
                topology.requestUpdateDBCopyNetworkIOThrottleFactor();
            }
            if (dbEnableCopyOptimizationChanged) {
                dbEnableCopyOptimization = conf.getDBEnableCopyOptimization();
                topology.requestUpdateDBEnableCopyOptimization();
            }
            // A squash or reject root change goes both to the nodes and to the policy server.
            if (rootStateChanged) {
                topology.requestUpdateSquashOrRejectRoot();
                ActivePolicyMap.getInstance().sendClusterInfoToPolicyServer();
            }
            if (nfsCidCacheRefreshSecsChanged) {
                nfsHandler.requestSendNfsCidCacheRefreshSecs();
            }
            if (nfsVolCacheRefreshSecsChanged) {
                nfsHandler.requestSendNfsVolCacheRefreshSecs();
            }
            if (posixClientHeartBeatIntervalChanged) {
                nfsHandler.requestSendPosixClientHeartbeatInterval();
            }

            if (s3ServerHeartBeatIntervalChanged) {
                s3ServerHandler.sendHeartbeatInterval();
            }
            if(paramSupportRdmaTransportChanged) {
                s3ServerHandler.sendSupportRdmaTransport();
                nfsHandler.requestSendSupportRdmaTransport();
            }
            if (s3ForceAuditEnableChanged) {
              s3ServerHandler.sendS3ForceAuditEnable();
            }
            if (s3AuditRetentionPeriodChanged) {
               s3ServerHandler.sendS3AuditRetentionPeriod();
            }
            if (s3AuditVolumeAlarmingSizeChanged) {
               s3ServerHandler.sendS3AuditVolumeAlarmingSize();
            }
            // This cast assumes the ACR pool is a GrowingThreadPool.
            if (acrBacklogChanged) {
                ((GrowingThreadPool)cldbThreadPools.getAcrThreadPool()).setBacklog(conf.getAcrBacklog());
            }

            // The allocators and the snapshot id seed are reseeded only after the kvstore update
            // succeeded. The plain minimum keys seed by id only. The tuple keys also carry the
            // generation and are skipped under the override.
            if(minContainerIdChanged) {
                rwCidAllocator.initializeSeed(newMinContainerId);
            }
            if(minSnapContainerIdChanged) {
                snapcidAllocator.initializeSeed(Integer.valueOf(newMinSnapCid));
            }
            if (!conf.ENGG_MANUAL_OVERRIDE && rwCidTupleChanged) {
                rwCidAllocator.initializeSeed(newRwCid, newRwGenerationId);
            }
            if (!conf.ENGG_MANUAL_OVERRIDE && snapCidTupleChanged) {
                snapcidAllocator.initializeSeed(newMinSnapCid, newSnapGenerationId);
            }
            if (minSnapChanged) {
                snapshotDb.initSnapshotIdSeed(newMinSnapId);
            }
            if (auditDataChanged) {
                topology.requestUpdateAuditData();
            }
            // The spread limits and their formula string are applied together.
            if (newSpread != null) {
                ActiveVolumeMap.setContainerSpreadLimits(newSpread, volumeSpreadFormula);
            }
            if (auditLogRetentionDaysChanged) {
                topology.requestUpdateAuditLogRetentionDays();
            }
            if (criticalResyncFactorChanged) {
                topology.requestUpdateCriticalResyncFactor();
            }
            if (resyncDiskThrottleFactorChanged) {
                topology.requestUpdateResyncDiskThrottleFactor();
            }
            if (resyncNetworkThrottleFactorChanged) {
                topology.requestUpdateResyncNetworkThrottleFactor();
            }
            if (isFastFailoverMode != null) {
                LOG.debug("Setting the FastFailoverMode to " + isFastFailoverMode.toString());
                topology.setIsFastFailoverMode(isFastFailoverMode);
            }
            if (mfsInstanceInfoUpdated) {
                topology.updateMfsInstancesInfo();
            }
            if (sendParamDisableSharding) {
                tierGatewayHandler.markGatewaysForSendShardingFlag();
            }
        }
        // Load, test and a successful modify all end with status 0.
        resp.setStatus(0);
        return resp.build();
    }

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
            if (newAeInfoInMemory == null) {
                return resp.setStatus(22).build();
            }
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
        allAes.setLength(Math.max(0, allAes.length() - 2));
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
        } else if (e instanceof Error) {
            getCLDB().shutdown("CldbError", e);
        } else {
            LOG.error(displayRPCInfo(c) + " Exception during processing RPC " + msg, e);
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

    private void limitMFSPortsInServer(CLDBRpcCommonUtils.IpAddr host, Common.Server.Builder serverBuilder) {
        int numMFSPortsToReturn = conf.getNumMFSPortsToReturn();
        // The primary port plus every secondary port. Ports are then handed out by position in
        // allPortsList, so this count must match that list's size.
        int numTotalPortsInServer = serverBuilder.getSecondaryPortsCount() + 1;

        List<Integer> allPortsList = new ArrayList<Integer>();
        // The primary port is read from the first IPv6 address if there is one, else from the
        // first IPv4 address. So a server with no IPv6 address needs at least one IPv4 address.
        if (serverBuilder.getIpv6AddrsList().size() > 0) {
            allPortsList.add(serverBuilder.getIpv6AddrsList().get(0).getPort());
        } else {
            allPortsList.add(serverBuilder.getIpsList().get(0).getPort());
        }
        allPortsList.addAll(serverBuilder.getSecondaryPortsList());
        // Each host gets its own rotation of the server's ports, so different hosts start on
        // different ports. For example, with 4 ports in all, a host whose hash gives 2 and 3 ports
        // to return gets ports[2] as primary, then ports[3] and ports[0] as secondaries.
        int startIdx = host.hashCode() % numTotalPortsInServer;
        int fsPrimaryPort = allPortsList.get(startIdx);
        List<Common.IPAddress.Builder> ipAddrBuilderList = serverBuilder.getIpsBuilderList();

        /*
         * The port picked for this host becomes the primary port of every IP.
         */
        for (Common.IPAddress.Builder ipAddrBuilder : ipAddrBuilderList) {
            ipAddrBuilder.setPort(fsPrimaryPort);
        }

        int idx = startIdx + 1;
        // The port values were already copied into allPortsList, so the secondary list can be
        // cleared and rebuilt in rotated order.
        serverBuilder.clearSecondaryPorts();
        // One port is already used as the primary. A configured count of 1 or less therefore adds
        // no secondary ports.
        numMFSPortsToReturn--;

        /*
         * Populate the remaining ports for this server.
         */
        while (numMFSPortsToReturn > 0) {
            // idx starts one past startIdx and can equal the total on the first pass, so the wrap
            // is checked before reading. If more ports are asked for than the server has, ports
            // repeat in the same cyclic order.
            if (idx == numTotalPortsInServer) {
                idx = 0;
            }
            serverBuilder.addSecondaryPorts(allPortsList.get(idx));
            numMFSPortsToReturn--;
            idx++;
        }
    }
    List<FileServer> getFileServers() {
        return topology.getFileServers();
    }
    List<NFSServer> getNFSServers() {
        return nfsHandler.getNFSServers(true);
    }
    // Handles a cluster topology request.
    private ClusterTopologyResponse getClusterTopology(RpcCallContext c,
            ClusterTopologyRequest req, IPAddress requestFrom) {
        ClusterTopologyResponse.Builder resp = ClusterTopologyResponse.newBuilder().setCreds(
                cldbCreds);

        // get the user credentials, if any
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        // The audit record gets creds, op and resource before the permission check, so a refused
        // request carries them too.
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.getClusterTopology);
        auditRecord.setResource("cluster");
        if (!permsManager.canPerformClusterAction(
                CLDBProto.UserActions.ClusterGetTopology, creds)) {
            // Status 1 means the caller may not read the topology, and no nodes are added.
            return resp.setStatus(1).build();
        }

        String path = null;
        // path stays null when the request gives none.
        if (req.hasPath()) {
            path = req.getPath();
        }

        return resp.addAllNode(TopoGraph.getInstance().clusterTopology(path)).setStatus(0).build();
    }
    void start() throws Exception {
        LOG.debug("Init: Start HTTP Server");
        httpServer.setAttribute("mapr.fs.cldb", cldb);
        httpServer.start();
    }
    void stop() {
        if (LOG.isInfoEnabled()) {
            LOG.info("Shutdown: Stopping CLDB");
        }
        // This ends the JVM, so nothing after a call to stop() runs.
        System.exit(0);
    }
    /**
     * Reinitialize keyStore/trustStore with changes
     */
    public void reloadSSLCertificate() {
        LOG.debug("Reloading HttpsConf");
        httpServer.reloadSSLCertificate();
    }
    public long getHttpKeyStoreModifiedTime() {
        return httpServer.getKeyStoreModifiedTime();
    }
    public long getHttpTrustStoreModifiedTime() {
        return httpServer.getTrustStoreModifiedTime();
    }
    void cleanup() {
        // The zookeeper client is left open after an out-of-memory error.
        if (zkClient != null && !hitOOM) {
            if (conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY
                    || conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
                zkClient.setCldbCleanShutdown(true);
            }
            zkClient.close();
        }
    }
    void join() {
    }
    /**
     * The five default snapshot policies are created only if no snapshot policy with the same name
     * exists.
     */
    private void createDefaultSchedules() throws Exception {
        // Creates the default snapshot schedules that do not exist yet.
        // Before creating the new policies we have to check if there
        // are existing policies present.
        String CRITICAL_DATA = "Critical data";
        String IMPORTANT_DATA = "Important data";
        String NORMAL_DATA = "Normal data";
        String TIERING_INTERNAL = "Automatic Tiering Scheduler";
        String CG_MIRRORING = "Cluster Group Mirroring Policy";
        // The set grows past its initial capacity to hold all five names.
        Set<String> defaultPolicies = new HashSet<String>(3);
        defaultPolicies.add(CRITICAL_DATA);
        defaultPolicies.add(IMPORTANT_DATA);
        defaultPolicies.add(NORMAL_DATA);
        defaultPolicies.add(TIERING_INTERNAL);
        defaultPolicies.add(CG_MIRRORING);

        // Names of snapshot policies that already exist are removed from the set, so only the
        // missing defaults are created. Running this again at each start never duplicates them.
        List<Policy> existingPolicies =
                PoliciesTable.getInstance().getAllPolicies(PolicyTypeEnum.snapshot);
        if (existingPolicies != null && !existingPolicies.isEmpty()) {
            for (Policy policy : existingPolicies) {
                defaultPolicies.remove(policy.getPolicyName());
            }
        }

        if (defaultPolicies.contains(CRITICAL_DATA)) {
            // For holding the Schedule policy before inserting it into the table
            Policy.Builder pBHourly = Policy.newBuilder();
            pBHourly.setPolicyName(CRITICAL_DATA);
            pBHourly.setPolicyType(PolicyTypeEnum.snapshot);

            // define Hourly rule
            PolicyRule.Builder pRbHourly = PolicyRule.newBuilder();
            pRbHourly.setFrequency(PolicyFrequencyEnum.hourly);
            // Hourly snapshots are kept 24 hours, daily ones 7 days and weekly ones (Sunday) 12
            // weeks.
            pRbHourly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBHourly.addPolicyRules(pRbHourly.build());

            // define Daily rule
            pRbHourly = PolicyRule.newBuilder();
            pRbHourly.setFrequency(PolicyFrequencyEnum.daily).setTime(0);
            pRbHourly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(7)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.d).build());
            pBHourly.addPolicyRules(pRbHourly.build());

            // define Weekly rule
            pRbHourly = PolicyRule.newBuilder();
            pRbHourly.setFrequency(PolicyFrequencyEnum.weekly).setTime(0).setDate("sun");
            pRbHourly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(12)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.w).build());
            pBHourly.addPolicyRules(pRbHourly.build());

            // A failed create is only logged; the remaining defaults are still attempted.
            Policy createdPolicyHourly =
                    PolicyVolumeBOF.getInstance().createPolicy(pBHourly.build());

            if (createdPolicyHourly == null) {
                LOG.error("Unable to create \"Critical Data\" default schedule");
            }
        }

        if (defaultPolicies.contains(IMPORTANT_DATA)) {
            // For holding the Schedule policy before inserting it into the table
            Policy.Builder pBDaily = Policy.newBuilder();
            pBDaily.setPolicyName(IMPORTANT_DATA);
            pBDaily.setPolicyType(PolicyTypeEnum.snapshot);

            // define Daily rules
            PolicyRule.Builder pRbDaily = PolicyRule.newBuilder();
            // Daily snapshots at times 6, 12 and 18 are kept 24 hours. The one at time 0 is kept 7
            // days.
            pRbDaily.setFrequency(PolicyFrequencyEnum.daily);
            pRbDaily.setTime(6);
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                        .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBDaily.addPolicyRules(pRbDaily.build());

            pRbDaily = PolicyRule.newBuilder();
            pRbDaily.setFrequency(PolicyFrequencyEnum.daily);
            pRbDaily.setTime(12);
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBDaily.addPolicyRules(pRbDaily.build());

            pRbDaily = PolicyRule.newBuilder();
            pRbDaily.setFrequency(PolicyFrequencyEnum.daily);
            pRbDaily.setTime(18);
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBDaily.addPolicyRules(pRbDaily.build());

            pRbDaily = PolicyRule.newBuilder();
            pRbDaily.setFrequency(PolicyFrequencyEnum.daily);
            pRbDaily.setTime(0);
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(7)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.d).build());
            pBDaily.addPolicyRules(pRbDaily.build());
            // define weekly rule
            pRbDaily = PolicyRule.newBuilder();
            pRbDaily.setFrequency(PolicyFrequencyEnum.weekly);
            pRbDaily.setTime(0);
            pRbDaily.setDate("sun");
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(4)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.w).build());
            pBDaily.addPolicyRules(pRbDaily.build());

            // define monthly rule
            pRbDaily = PolicyRule.newBuilder();
            // Snapshots on date "1" of each month are kept 2 units of m.
            pRbDaily.setFrequency(PolicyFrequencyEnum.monthly);
            pRbDaily.setTime(0);
            pRbDaily.setDate("1");
            pRbDaily.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(2)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.m).build());
            pBDaily.addPolicyRules(pRbDaily.build());

           Policy createdPolicyDaily =
                    PolicyVolumeBOF.getInstance().createPolicy(pBDaily.build());

            if (createdPolicyDaily == null) {
                LOG.error("Unable to create \"Important data\" default schedule");
            }
        }

        if (defaultPolicies.contains(NORMAL_DATA)) {
            // For holding the Schedule policy before inserting it into the table
            Policy.Builder pBYearly = Policy.newBuilder();
            pBYearly.setPolicyName(NORMAL_DATA);
            pBYearly.setPolicyType(PolicyTypeEnum.snapshot);

            // define Daily rule
            PolicyRule.Builder pRbYearly = PolicyRule.newBuilder();
            pRbYearly.setFrequency(PolicyFrequencyEnum.daily);
            pRbYearly.setTime(0);
            pRbYearly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(7)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.d).build());
            pBYearly.addPolicyRules(pRbYearly.build());
            // define weekly rule
            pRbYearly = PolicyRule.newBuilder();
            pRbYearly.setFrequency(PolicyFrequencyEnum.weekly);
            pRbYearly.setTime(0);
            pRbYearly.setDate("sun");
            pRbYearly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(4)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.w).build());
            pBYearly.addPolicyRules(pRbYearly.build());

            // define monthly rule
            pRbYearly = PolicyRule.newBuilder();
            pRbYearly.setFrequency(PolicyFrequencyEnum.monthly);
            pRbYearly.setTime(0);
            pRbYearly.setDate("1");
            pRbYearly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(2)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.m).build());
            pBYearly.addPolicyRules(pRbYearly.build());

            Policy createdPolicyYearly =
                    PolicyVolumeBOF.getInstance().createPolicy(pBYearly.build());

            if (createdPolicyYearly == null) {
                LOG.error("Unable to create \"Normal data\" default schedule");
            }
        }

        if (defaultPolicies.contains(TIERING_INTERNAL)) {
            // This policy is stored with a name and type only, and no rules.
            Policy.Builder pBTierInternal = Policy.newBuilder();
            pBTierInternal.setPolicyName(TIERING_INTERNAL);
            pBTierInternal.setPolicyType(PolicyTypeEnum.snapshot);

            PolicyVolumeBOF.getInstance().createPolicy(pBTierInternal.build());

            if (pBTierInternal == null) {
                LOG.error("Unable to create \"Tier Internal \" default schedule");
            }
        }


        /*
         * This will create Mirroring Schedule required for Cluster group.
         */
        if (defaultPolicies.contains(CG_MIRRORING)) {
            // For holding the Schedule policy before inserting it into the table
            Policy.Builder pBCgMirroring = Policy.newBuilder();
            pBCgMirroring.setPolicyName(CG_MIRRORING);
            pBCgMirroring.setPolicyType(PolicyTypeEnum.snapshot);

            // define quarter-hourly rule
            PolicyRule.Builder pRbHourly = PolicyRule.newBuilder();
            // There is a single quarter-hourly rule, with snapshots kept 24 hours.
            pRbHourly.setFrequency(PolicyFrequencyEnum.quarterhourly);
            pRbHourly.setRetainTime(RetainPeriod.newBuilder().setNumberOfUnits(24)
                    .setTimeUnitsEnum(RetainTimeUnitsEnum.h).build());
            pBCgMirroring.addPolicyRules(pRbHourly.build());

            PolicyVolumeBOF.getInstance().createPolicy(pBCgMirroring.build());

            if (pBCgMirroring == null) {
                LOG.error("Unable to create \"CG Mirror \" default schedule");
            }

        }
        defaultPolicies = null;
    }
    private void createDefaultTierRules() {
        // check if the default tier rule exists
        int ruleId = tableStore.offloadRuleIdFromName(OffloadRuleManager.EC_DEFAULT_RULE);
       // A rule id of -1 means no rule has that name, so the default is created only when it is
       // absent. A failure is logged and does not stop startup.
       if (ruleId == -1) {
            int status = offloadRuleManager.defaultECRuleCreate();
            if (status != 0) {
                LOG.error("Unable to create default tier rule for auto ec, error: " + status);
            } else if (LOG.isInfoEnabled()) {
                LOG.info("Create default tier rule for volume offload, tier rule name : " + OffloadRuleManager.EC_DEFAULT_RULE);
            }
        }
    }
    /**
     * Returns status of processing of a schedule policy request.
     *
     * @param c
     *            - Handle for the request
     * @param policyReq
     *            - Contains schedule Policy information for which the operation has to be
     *            performed
     */
    private CLDBProto.SchedulePolicyProcResponse processSchedulePolicyrequest(RpcCallContext c,
            CLDBProto.SchedulePolicyProcRequest policyReq, IPAddress requestFrom) {
        // For holding the Schedule policy response of a RPC request after processing
        CLDBProto.SchedulePolicyProcResponse.Builder respBuilder =
                CLDBProto.SchedulePolicyProcResponse.newBuilder().setCreds(cldbCreds);
        // setting the requested OP in reply
        respBuilder.setPolicyOp(policyReq.getPolicyOp());

        // getting the request scheduler policy for processing
        Policy policy = policyReq.getPolicy();
        // Listing needs only cluster read permission; create, modify and remove need full control.
        int bitmask = SecurityCommandHelper.CLUSTER_FULL_CONTROL_MASK;
        if (policyReq.getPolicyOp() == SchedulePolicyOP.LIST) {
            bitmask = SecurityCommandHelper.CLUSTER_READ_MASK;
        }
        // get the user credentials, if any
        Security.CredentialsMsg creds =
                getUserCreds(c, policyReq.hasCreds() ? policyReq.getCreds() : null);

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setResource("cluster");

        // A request with no credentials is refused with status 1, just like a permission failure.
        if ((creds == null) || !canPerformActionOnCluster(creds, bitmask)) {
            return respBuilder.setStatus(1).build();
        }

        switch (policyReq.getPolicyOp()) {
            case CREATE:
                auditRecord.setOp(AuditRecord.Op.policyCreate);
                auditRecord.setResource(policy.getPolicyName());
                // calling function for processing this request
                CLDBProto.Policy createdPolicy =
                        PolicyVolumeBOF.getInstance().createPolicy(policy);
                if (createdPolicy != null) {
                    respBuilder.setStatus(0);
                    respBuilder.addPolicies(createdPolicy);
                } else {
                   // Any null result from createPolicy is reported as status 17.
                   respBuilder.setStatus(17);
                }
                break;
            case MODIFY:
                auditRecord.setOp(AuditRecord.Op.policyCreate);
                auditRecord.setResource(policy.getPolicyName());
                CLDBProto.Policy modifiedPolicy =
                        PolicyVolumeBOF.getInstance().modifyPolicy(policy);
                if (modifiedPolicy == null) {
                    // Any null result from modifyPolicy is reported as status 22.
                    respBuilder.setStatus(22);
                } else {
                    respBuilder.setStatus(0);
                    respBuilder.addPolicies(modifiedPolicy);
                }
                break;
            case LIST:
                auditRecord.setOp(AuditRecord.Op.policyGet);
                auditRecord.setResource("cluster");
                // Lists are sorted by schedule name unless the request gives a sort key.
                ListSortKey sortByKey = ListSortKey.ScheduleName;
                if (policyReq.hasSortKey()) {
                    sortByKey = policyReq.getSortKey();
                }
                List<Policy> policiesList =
                        SnapshotScheduleSorter.getInstance().getSortedList(sortByKey);
                respBuilder.setStatus(0);
                respBuilder.addAllPolicies(policiesList);
                break;
            case REMOVE:
                auditRecord.setOp(AuditRecord.Op.policyRemove);
                auditRecord.setResource(Integer.toString(policy.getPolicyId()));
                // removePolicy sets the status on respBuilder itself. The policy from the request
                // is then echoed back whatever the outcome.
                PolicyVolumeBOF.getInstance().removePolicy(policy.getPolicyId(), respBuilder);
                // add the policyinfo of the removed policy
                respBuilder.addPolicies(Policy.newBuilder(policy).build());
                break;
        }

        return respBuilder.build();
    }
    /**
     * Schedules the periodic CLDB tasks, among them the snapshot scheduling task.
     */
    private void schedulePeriodicTasks() {
        // Timer interval is minute granular, so we need to schedule the timer to trigger
        // at the start of a minute, to help make the scheduler jobs
        // trigger at the right time
        final Calendar cl = (new GregorianCalendar() {
            {
                add(MINUTE, 1);
                set(SECOND, 0);
                set(MILLISECOND, 0);
            }
        });

        // create the periodic scheduling task
        LOG.info("SchedulingTask max threads: " + conf.getNumSchedulingTaskThreads());
        // Each Timer runs its tasks on a thread of its own, so a slow task delays only the later
        // runs of that same timer. scheduleAtFixedRate keeps runs on the minute grid rather than
        // drifting after a late run.
        new Timer().scheduleAtFixedRate(new SchedulingTask(volumeMap, cldbCreds),
                new Date(cl.getTimeInMillis()), getSchedulingTaskFrequency());

        if (LOG.isInfoEnabled()) {
            LOG.info("Scheduling persisting inactive FSIDs from "
                        + 900000L / 1000L / 60L + " minutes from Now");
        }
        // Schedule to persist information about fsids that have not heartbeat in a while
        new Timer().schedule(new PersistInactiveNodes(), 900000L);

        new Timer().scheduleAtFixedRate(KvStoreDepthTracker.getInstance(),
                new Date(cl.getTimeInMillis()), (conf.getSnapCntrMonitorIntervalMinutes() * 60L * 1000L));

        LOG.info("Scheduled periodic task for KvStore depth tracker, monitor"
                + " interval is: " + conf.getSnapCntrMonitorIntervalMinutes() + " minutes");

        if (conf.isDBLiteSupportEnabled()) {
            SnapshotSizeProcessor.getInstance().spawnScheduler();
        }

        // The first run is delayed by the configured value times 60000 ms. After that it repeats
        // every 120000 ms (2 minutes).
        new Timer().schedule(ResyncHandler.getInstance(),
                conf.cldbReplicationSleepIntervalSec() * 1000L * 60L, 1000 * 2 * 60L); // interval to check is 2 mins
        LOG.info("Scheduled periodic task to purge invalid entries"
                +" of containers that failed to resync due to ENOSPC");

        // Expired Snapshot Thread to be always running.
        ExpiredSnapshotHandler.getInstance().startProducer();
        LOG.info("Started ExpiredSnapshot Thread to check for Expired Snapshot");
  }

    /** Returns the interval, in milliseconds, at which the scheduling
     * background activity will be performed
     * @return Returns the frequency of snapshots, mirrors schedule, in milliseconds
     */
    private long getSchedulingTaskFrequency() {
        // Default is 60 * 1000 = 60000 ms, one minute. The property is read as a plain millisecond
        // count, and a non-numeric value keeps the default with a warning. There is no range
        // check, so zero or a negative value is returned as given.
        long schedule = MILLIS_IN_A_MINUTE;
        String scheduleProperty = conf.getProperty("cldb.snap.schedule.interval");
        if (scheduleProperty != null) {
            try {
                schedule = Long.valueOf(scheduleProperty);
            } catch (NumberFormatException nfe) {
                if (LOG.isWarnEnabled())
                    LOG.warn("cldb.snap.schedule.interval property is NOT Long: "+
                             scheduleProperty + ". Using default");
            }
        }
        return schedule;
    }
    private void onAcquiringZKLock() throws Exception {
        // Only a CLDB that is neither read-write master nor register-ready master does the
        // transition. A read-write master only refreshes its diagnostic state, and a
        // register-ready one does nothing, so repeated calls are harmless.
        if (!conf.isMasterReadWrite() && !conf.isMasterRegisterReady()) {
            zkClient.becomeMasterForKvStoreContainer ();
            //hold the table-open lock while switching the mode to master register ready
            tableStore.openTableAndSetCLDBModeLock.lock();
            try {
                // The feature flags, the mode, the diagnostics and isInited all change inside the
                // same lock hold, so a table open never sees the new mode with stale flags. The
                // finally releases the lock even if a setter throws.
                conf.setOnDiskContainerSizeReductionEnabled(false);
                conf.setHashedStringSupportEnabled(false);
                conf.setSpCntrMapImprovedFanoutCompleted(false);
                conf.setMode(CLDBConfiguration.CLDBMode.MASTER_REGISTER_READY);
                cldbDiag.setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.AWAITING_FS_REGISTER);
                cldbDiag.setS3State(CLDBProto.CldbStateInfo.S3StateEnum.INITIALIZATION_NOT_ATTEMPTED);
                conf.setIsInited(false);
            } finally {
                tableStore.openTableAndSetCLDBModeLock.unlock();
            }

            // Started after the lock is released, so the thread never runs while the lock is still
            // held.
            startWaitForLocalKvstoreThread();
        } else if(conf.isMasterReadWrite()) {
            cldbDiag.setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_MASTER_READ_WRITE);
        }
    }
    /**
     * Performs operations so that we can determine our role in the CLDB cluster.
     * Before that, we make sure that the CLDB initialization internally
     * is complete.
     */
    private void tryBecomeMaster() {
        //wait for internal init to complete.
        while (!cldbInternalInitDone) {
            // Polls every 3 seconds with no upper bound. Interrupts are swallowed, so only
            // cldbInternalInitDone ends the wait.
            LOG.info("tryBecomeMaster: Waiting for cldb init to complete.");
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) { }
        }

        try {
            boolean becameMaster = false;
            /* Do not let the wait for reconnect thread interrupt us while we
             * are becoming a master/slave.
             */ 
            synchronized (waitForZKReconnectThread) {
                // The master check and the reconnect thread's state change happen inside one lock
                // hold. The master state is set up first, then the thread is marked connected and
                // master, and only then woken, so it never wakes into a half-built state.
                becameMaster = zkClient.isMaster();
                if (becameMaster) {
                    onAcquiringZKLock();
                    zkClient.setCacheContainerInfo(true);
                    waitForZKReconnectThread.setConnected(true);
                    waitForZKReconnectThread.setIsMasterCLDB(true);
                    //wake up the reconnect thread so that it sees the new state
                    waitForZKReconnectThread.interrupt();
                }
            }

            // A CLDB that is already a slave, or becoming one, only refreshes diagnostics.
            // Otherwise BECOMING_SLAVE is set before the slave thread starts, so a later call
            // takes the first branch and does not start a second thread.
            if (!becameMaster) {
                if (conf.isSlave() || conf.isBecomingSlave()) {
                    if (conf.isSlave()) {
                        CldbDiagnostics.getInstance().setCldbState(CLDBProto.CldbStateInfo.CldbStateEnum.CLDB_IS_SLAVE_READ_ONLY);
                    }
                } else {
                    conf.setMode(CLDBConfiguration.CLDBMode.BECOMING_SLAVE);

                    // Reject-root and squash-root are on only when the configured value is exactly
                    // 1. Any other value turns them off.
                    permsManager.initializeInstance(this.cluster, getClusterOwnerUid(),
                        ((conf.cldbRejectRoot() == 1) ? true : false),
                        ((conf.cldbSquashRoot() == 1) ? true : false), null);

                    startBecomeSlaveThread();
                }
            }


        } catch (Exception e) {
            // Any failure while setting up either role shuts the CLDB down rather than leaving it
            // with no role.
            getCLDB().shutdown("tryBecomeMaster: Could not determine CLDB role", e);
        }
    }
    //is called while holding the waitForZKReconnectThread lock
    private void waitAndAcquireZnodeLock() {
        // setConnected comes before interrupt so the woken thread reads the new state.
        waitForZKReconnectThread.setConnected(true);
        //wake up the thread if it was waiting
        waitForZKReconnectThread.interrupt();
    }
    /**
     * Called when the connection to ZooKeeper is established:
     * <li> creates the ephemeral CLDB node and stores the CLDB info
     * <li> waits for the master lock or tries to become the master
     */
    private void onZKConnect() {
        if (LOG.isInfoEnabled()) {
            LOG.info("onZKConnect: The CLDB has successfully connected to the ZooKeeper server "
                    + zkClient.getZKInfo() + " in the ZooKeeper ensemble with connection string "
                    + zkConnectString);
        }

        try {
             // Order matters: the connection is initialized, the ephemeral node is created and its
             // info stored, and only then is the role decided.
             zkClient.initOnConnect ();

             zkClient.createEphemeralCLDBNode();
             zkClient.storeCLDBInfo();

            //if we are already the master or are becoming master, try to become master, else wait for the lock
            if (!conf.isMasterRegisterReady() && !conf.isMasterReadWrite()) {
                // A CLDB that is not yet master hands lock acquisition to the reconnect thread
                // instead of competing here.
                waitAndAcquireZnodeLock();
            } else {
                tryBecomeMaster();
            }
            // Set only after every step succeeds. On an exception the flag keeps its old value and
            // the error is only logged.
            conf.zkConnected = true;
        } catch (Exception e) {
            LOG.error("onZKConnect: Could not determine CLDB role");
        }
    }
    /**
     * Suspends master activities till the zookeeper connection is reestablished.
     */
    private void suspendMaster() {
        // The flag is cleared before the interrupt, so the woken thread suspends master work.
        waitForZKReconnectThread.setConnected(false);
        waitForZKReconnectThread.interrupt();
    }
    public void onZKReconnectTimeout() {
        // Shutdown runs under the reconnect lock so no connect event can be handled while it is in
        // progress.
        synchronized(waitForZKReconnectThread) {
            String msg;
            msg = "The CLDB is going to shut down now because it could not connect to the ZooKeeper ensemble with connection string "
                + zkConnectString
                + " within "
                + 10
                + " seconds";
            cldb.shutdown(msg, null);
        }
    }
    /**
     * event for zookeeper disconnect from the server.
     *<li> The master CLDB is suspended till the zookeeper connection is established back.
     */
    private void onZKDisconnect() {
        if (LOG.isInfoEnabled()) {
            LOG.info ("onZKDisconnect: The CLDB has lost its connection to the ZooKeeper ensemble with the connection string " + zkConnectString);
        }

        // Cleared for every mode before the mode-specific handling.
        conf.zkConnected = false;

        CLDBConfiguration.CLDBMode mode = conf.getMode();
        // Only the two master modes stop caching container info and suspend. Initializing and
        // slave modes keep running while disconnected.
        switch(mode) {

            case INITIALIZE:
                //do nothing
                break;

            case MASTER_REGISTER_READY:
                zkClient.setCacheContainerInfo(false);
                suspendMaster();
                break;

            case BECOMING_SLAVE:
                break;
            case SLAVE_READ_ONLY:
            	//Nothing specific to do
            	break;

            case MASTER_READ_WRITE:
                zkClient.setCacheContainerInfo(false);
                suspendMaster();
                break;

            default:
                if (LOG.isWarnEnabled()) {
                    LOG.warn("onZKDisconnect: The mode " + mode + " of this CLDB could not be determined at the time when it lost its connection to the ZooKeeper ensemble");
                }
                break;
        }
    }
    /**
     * event for zookeeper session expiry.
     *<li> a CLDB that does not hold the master lock reinitializes ZooKeeper
     *<li> a CLDB that holds the master lock shuts down
     */
    private void onZKSessionExpired() {
        conf.zkConnected = false;

        // A CLDB that is not master resets and reconnects. A master shuts down, because it must
        // not keep acting as master after the session that held the lock has expired.
        if (!conf.isMasterReadWrite() && !conf.isMasterRegisterReady()) {
            //session has expired no matter what.
            waitForZKReconnectThread.setConnected(false);
            initZooKeeper();
            return;
        }

        //if we hold the CLDB lock, we want to shutdown straight here.
        getCLDB().shutdown("The ZooKeeper session created by this CLDB has expired. This CLDB will shutdown now because it was holding the master CLDB lock at the time the session expired", null);

    }
    /**
     * Event from zookeeper. This will be for state changed, node created, deleted changed.
     *<li> On delete of the master lock, a master shuts down and a non-master waits for the lock.
     */
    @Override
    public void process(WatchedEvent event) {
        String path = event.getPath();
        if (LOG.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder ("The CLDB received notification that a ZooKeeper event of type ");
            sb.append(event.getType());
            sb.append(" occurred on path ");
            sb.append(event.getPath());

            LOG.info(sb.toString());
        }

        //connection state change
        if (event.getType() == Watcher.Event.EventType.None) {
            // Connection-state events carry no path and are fully handled here under the reconnect
            // lock.
            synchronized (waitForZKReconnectThread) {
                switch(event.getState()) {
                    case SyncConnected:
                        onZKConnect();
                        break;

                    case Disconnected:
                        onZKDisconnect();
                        break;

                    case Expired:
                        onZKSessionExpired();
                        break;
                    default:
                        break;
                }
            }
            return;
        }

        // Every other node event is ignored; only the master lock path matters.
        if (path == null || !path.equals("/datacenter/controlnodes/cldb/active/CLDBMaster")) {
            return;
        }

        // Exceptions from shutdown or from re-arming the watch are dropped, so a failed re-arm
        // leaves no watch on the lock.
        boolean setWatch = false;
        try {
            switch (event.getType()) {
                case NodeDeleted:
                    synchronized (waitForZKReconnectThread) {
                        // A master that sees its lock deleted shuts down. A non-master starts
                        // waiting to acquire the lock.
                        if (conf.isMasterReadWrite() || conf.isMasterRegisterReady()) {
                            cldb.shutdown("This CLDB will shutdown now because it was holding the master CLDB lock and received notification from the ZooKeeper ensemble that the lock was deleted", null);
                        //we are not it yet, so wait for the lock to be acquired.
                        } else {
                            waitAndAcquireZnodeLock();
                        }
                    }
                    break;
                case NodeCreated:
                    if (LOG.isInfoEnabled()) {
                        LOG.info("This CLDB received notification from the ZooKeeper ensemble that the master CLDB lock was created");
                    }
                    setWatch = true;
                    break;
                case NodeDataChanged:
                    if (LOG.isInfoEnabled()) {
                        LOG.info("This CLDB received notification from the ZooKeeper ensemble that the value of the master CLDB lock changed");
                    }
                    setWatch = true;
                    break;
                default:
                    if (LOG.isInfoEnabled()) {
                        LOG.info("This CLDB received notification from ZooKeeper about an unknown event type "
                            + event.getType() + " associated with the master CLDB lock");
                    }
                    setWatch = true;
            }
            // ZooKeeper watches fire once, so the watch is re-armed after every event except
            // deletion.
            if (setWatch) {
            	zkClient.setWatchOnActiveEphemeralMasterZNode();
            }

        } catch (Exception e) {
            // ignored
        }
    }
    private CLDBProto.AddVirtualIpResponse addVirtualIps(RpcCallContext c, CLDBProto.AddVirtualIpRequest req) {
        // The CLDB's own credentials are attached to every reply, including rejections.
        CLDBProto.AddVirtualIpResponse.Builder avBuilder = CLDBProto.AddVirtualIpResponse.newBuilder().setCreds(cldbCreds);

        // The audit record is filled in before the checks, so it describes the request even when
        // the request is rejected.
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.addVirtualIps);
        auditRecord.setResource("cluster");
        CLDBProto.VirtualIPInfo vIpInfo = req.getVIpConfig();
        AddAuditVIpStartEnd(auditRecord, vIpInfo.getVIpStart(), vIpInfo.getVIpEnd());
        AddAuditVIpMacs(auditRecord, vIpInfo);
        auditRecord.setKeyValuesSR(true);

        // Checks run in this order: credentials, then permission, then licence. The first two both
        // fail with status 1.
        if (creds == null) {
            String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
            return avBuilder.setStatus(1).setErrMsg(msg).build();
        }


        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVipAdd, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return avBuilder.setStatus(1).setErrMsg(msg).build();
        }

        // When the licence is missing, status 10010 is returned with no error message.
        if(!licenseManager.isLicensed(License.Feature.NFS_HA)){
            return avBuilder.setStatus(10010).build();
        }

        // The VIP manager takes the start, then the full config, then the end.
        int status = vipManager.addVirtualIPs(vIpInfo.getVIpStart(), vIpInfo,  vIpInfo.getVIpEnd());
        return avBuilder.setPreferredDevSupported(true).setStatus(status).build();
    }
    private CLDBProto.AddVirtualIpResponse editVirtualIps(RpcCallContext c, CLDBProto.AddVirtualIpRequest req) {
        CLDBProto.AddVirtualIpResponse.Builder avBuilder = CLDBProto.AddVirtualIpResponse.newBuilder().setCreds(cldbCreds);

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.modifyVirtualIps);
        auditRecord.setResource("cluster");
        CLDBProto.VirtualIPInfo vIpInfo = req.getVIpConfig();
        AddAuditVIpStartEnd(auditRecord, vIpInfo.getVIpStart(), vIpInfo.getVIpEnd());
        AddAuditVIpMacs(auditRecord, vIpInfo);
        auditRecord.setKeyValuesSR(true);

        if (creds == null) {
            String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
            return avBuilder.setStatus(1).setErrMsg(msg).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVipEdit, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return avBuilder.setStatus(1).setErrMsg(msg).build();
        }

        Long vIpInt = vIpInfo.getVIpStart();
        long rangeEnd = vIpInfo.getVIpEnd();
        StringBuilder msg = new StringBuilder();
        // The VIP manager fills msg, and it is returned even on success, where it may be empty.
        int status = vipManager.editVirtualIpConfig(vIpInt, vIpInfo, rangeEnd, msg);
        
        avBuilder.setPreferredDevSupported(true);

        return avBuilder.setStatus(status).setErrMsg(msg.toString()).build();
    }
    private CLDBProto.ListVirtualIpResponse listVirtualIps(RpcCallContext c, CLDBProto.ListVirtualIpRequest req) {
        CLDBProto.ListVirtualIpResponse.Builder bldr = CLDBProto.ListVirtualIpResponse.newBuilder();
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.listVirtualIps);
        auditRecord.setResource("cluster");

        int st = req.hasLimiter() ? req.getLimiter().getStart() : 0;
        int limit = req.hasLimiter() ? req.getLimiter().getLimit() : 50;

        try {
            // An invalid filter maps to status 22, which the log names EINVAL.
            vipManager.listVirtualIps(req,bldr);
        }catch (InvalidFilterException e) {
            LOG.debug("listVirtualIps: Invalid filter received. Returning EINVAL");
            return bldr.setStatus(22).build();
        }

        return bldr.setStatus(0).build();
    }
    private CLDBProto.MoveVirtualIpResponse movevIps(RpcCallContext c, CLDBProto.MoveVirtualIpRequest req) {
        CLDBProto.MoveVirtualIpResponse.Builder bldr = CLDBProto.MoveVirtualIpResponse.newBuilder().setCreds(cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.moveVirtualIps);
        auditRecord.setResource("cluster");
        AddAuditVIpStartEnd(auditRecord, req.getVIpStart(), req.getVIpEnd());
        // The device info is read for the audit before its presence is checked. When it is absent,
        // protobuf returns the default message, so the audit records its empty MAC and the request
        // is then rejected with status 22.
        Common.InterfaceInfo dev = req.getPreferredDevInfo();
        KeyValue keyValue = new KeyValue("tomac", "", dev.getMacaddress());
        auditRecord.addKeyValue(keyValue);
        auditRecord.setKeyValuesSR(true);

        if (creds == null) {
            String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
            return bldr.setStatus(1).setErrMsg(msg).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVipMove, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return bldr.setStatus(1).setErrMsg(msg).build();
        }

        if (!req.hasPreferredDevInfo()) {
            String msg = "Request protobuf does not have preferred device info";
            if (LOG.isDebugEnabled())
                LOG.debug("MoveVirtualIp from " + Util.printIPAddress(thrLocalCaller.get()) + ": " + msg);
            return bldr.setStatus(22).setErrMsg(msg).build();
        }

        // With no end given, the range is the single address at vIpStart.
        Long vIpStart = req.getVIpStart();
        Long vIPEnd = vIpStart;

        if (req.hasVIpEnd()) {
            vIPEnd = req.getVIpEnd();
        }

        StringBuilder str = new StringBuilder();
        int status = vipManager.movevIps(vIpStart, vIPEnd, dev, str, req.getServiceType());
        bldr.setErrMsg(str.toString());

        return bldr.setStatus(status).build();
    }
    private void AddAuditVIpStartEnd(AuditRecord auditRecord, long start, long end) {
        // Addresses travel as longs and are recorded in the audit in dotted form through
        // Util.longToIp.
        KeyValue keyValue = new KeyValue("virtuaIpBegin", "", Util.longToIp(start));
        auditRecord.addKeyValue(keyValue);
        keyValue = new KeyValue("virtuaIpEnd", "", Util.longToIp(end));
        auditRecord.addKeyValue(keyValue);
    }
    private void AddAuditVIpMacs(AuditRecord auditRecord, CLDBProto.VirtualIPInfo vIpInfo) {
        // MACs are joined with commas and no trailing comma, e.g. two devices give "m1,m2". With
        // no devices, no "macs" entry is added.
        int devInfoCount = vIpInfo.getDevInfoCount();
        if(devInfoCount > 0) {
            StringBuilder macs = new StringBuilder();

            for (int i=0; i< devInfoCount; i++) {
                macs.append(vIpInfo.getDevInfo(i).getMacaddress());
                if(i != devInfoCount -1){
                    macs.append(",");
                }
            }
            KeyValue keyValue = new KeyValue("macs", "", macs.toString());
            auditRecord.addKeyValue(keyValue);
        }
    }
    private CLDBProto.RemoveVirtualIpResponse removevIps(RpcCallContext c, CLDBProto.RemoveVirtualIpRequest req) {
        CLDBProto.RemoveVirtualIpResponse.Builder bldr = CLDBProto.RemoveVirtualIpResponse.newBuilder().setCreds(cldbCreds);
        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.removeVirtualIps);
        auditRecord.setResource("cluster");
        AddAuditVIpStartEnd(auditRecord, req.getVIpStart(), req.getVIpEnd());
        auditRecord.setKeyValuesSR(true);
        if (creds == null) {
            String msg = "Caller did not include credentials in the request. Upgrade to the latest software and try again";
            return bldr.setStatus(1).setErrMsg(msg).build();
        }

        if (!permsManager.canPerformClusterAction(CLDBProto.UserActions.ClusterVipRemove, creds)) {
            String msg = "Caller does not have sufficient privileges";
            return bldr.setStatus(1).setErrMsg(msg).build();
        }

        Long vIpStart = req.getVIpStart();
        Long vIPEnd = req.getVIpEnd();
        ErrorCodeAndDesc ret = new ErrorCodeAndDesc();
        vipManager.removevIps(vIpStart, vIPEnd, ret);
        // A return code of 0 means success. The description is copied only on failure.
        if(ret.retCode != 0){
        	bldr.setErrMsg(ret.description);
        }
        return bldr.setStatus(ret.retCode).build();
    }
    private CLDBProto.MirrorDumpPermCheckResponse mirrorDumpPermCheck(RpcCallContext c,
                                                                      CLDBProto.MirrorDumpPermCheckRequest req) {
        CLDBProto.MirrorDumpPermCheckResponse.Builder resp = CLDBProto.MirrorDumpPermCheckResponse.newBuilder().setCreds(cldbCreds);

        String volumeName = null;
        int volumeId = 0;

        // The volume is resolved by name when one is given, else by id. An unknown name (-1) or id
        // yields status 2 before any credential check.
        if (req.hasVolumeName()) {
            volumeName = req.getVolumeName();
            volumeId = volumeMap.getVolumeIdFromName(volumeName);
            if(volumeId == -1){
                return resp.setStatus(2).build();
            }
        }else{
            volumeId = req.getVolumeId();
            CLDBProto.VolumeProperties p = volumeMap.getVolumeProperties(volumeId);
            if(p ==null){
                return resp.setStatus(2).build();
            }else{
                volumeName = p.getVolumeName();
            }
        }

        Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);

        // Missing credentials give status 1 with no message, and the audit record is never filled.
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        AuditRecord auditRecord = getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumeMirrorPermCheck);
        auditRecord.setResource(volumeName);

        if(!licenseManager.isLicensed(License.Feature.MIRRORING)){
            return resp.setStatus(10010).build();
        }

        Common.VolumeType destVolType;
        if(req.hasVolumetype()){
            destVolType = req.getVolumetype();
        }else{
            // When the request gives no type, the destination is treated as a mirror volume.
            destVolType = Common.VolumeType.VTMirror;
        }

        // Per-volume lock. The properties are read again under it because the volume may have
        // changed or been removed since the first lookup. The finally unlocks on every return
        // path.
        volumeMap.volumesLock.lock(volumeId);
        try {
            CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
            if (volProps == null) {
                return resp.setStatus(2).build();
            }

            boolean isDump = false;
            if (req.hasCanDump()) {
                isDump = req.getCanDump();
            }

            //unless this is a dump, source and destination must agree on RW mirror capability
            if (!isDump) {
                if (VolumeUtils.isRwMirrorCapable(volProps.getVolumetype()) != VolumeUtils.isRwMirrorCapable(destVolType)) {
                    LOG.error("Mismatch in volume type srcvt: " + volProps.getVolumetype() + " destVT: " + destVolType);
                    return resp.setStatus(1).build();
                }
            }

            // The name is taken from the properties read under the lock.
            volumeName = volProps.getVolumeName();

            // For this caller every permission check is skipped and the feature list is returned
            // at once.
            if (isCallerFC(creds)) {
                List<String> featureList = conf.getDiskFormatAffectingFeatures(req.getOnlyEnabledFeatures());
                Common.FeatureList.Builder flist = Common.FeatureList.newBuilder();
                flist.addAllFeature(featureList);
                resp.setFeatureList(flist.build());
                return resp.setStatus(0).build();
            }

            // Each requested capability is checked on its own, and any failure returns status 1.
            // Mirror and dump both need the dump mask, and restore needs the restore mask.
            if (req.hasCanMirror() && req.getCanMirror()) {

                //mirroring needs dump permission at this check
                if (!volumeManager.canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_DUMP_MASK, null)) {
                    return resp.setStatus(1).build();
                }
            }

            if (req.hasCanDump() && req.getCanDump()) {
                if (!volumeManager.canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_DUMP_MASK, null)) {
                    return resp.setStatus(1).build();
                }
            }

            if (req.hasCanRestore() && req.getCanRestore()) {
                if (!volumeManager.canPerformAction(volProps, creds, SecurityCommandHelper.VOLUME_RESTORE_MASK, null)) {
                    return resp.setStatus(1).build();
                }
            }

            // On success the reply carries the disk-format-affecting features, filtered to enabled
            // ones when the request asks for that.
            List<String> featureList = conf.getDiskFormatAffectingFeatures(req.getOnlyEnabledFeatures());
            Common.FeatureList.Builder flist = Common.FeatureList.newBuilder();
            flist.addAllFeature(featureList);
            resp.setFeatureList(flist.build());

            return resp.setStatus(0).build();
        }finally {
            volumeMap.volumesLock.unlock(volumeId);
        }
    }

  private int mirrorAddNewContainerList(RpcCallContext c, MirrorAddNewContainerListRequest request) {
    int volId = request.getVolId();
    volumeMap.volumesLock.lock(volId);
    try {
      VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
      if (volProps == null) {
        LOG.debug("MirrorAddNewContainerList: volumeid: {} Volume properties not found", volId);
        return 22;
      }
      Security.CredentialsMsg creds = getUserCreds(c, request.hasCreds() ? request.getCreds() : null);
      if (creds == null) {
        return 1;
      }
      if (!volumeManager.canPerformAction(volProps, creds, VOLUME_RESTORE_MASK, null)) {
        return 1;
      }

      List<CreatorContainerIdentifier> newContainers = new ArrayList<>();
      for (int i = 0; i < request.getContainersCount(); i++) {
        int cid = request.getContainers(i);
        newContainers.add(new CreatorContainerIdentifier(cid, request.getCreatorVolumeUuid(i)));
      }

      return tableStore.addRwNewMirrorContainersToMap(request.getVolId(), request.getPurgeOldEntries(),
          newContainers, request.getUseOldAndNewLists());
    } finally {
      volumeMap.volumesLock.unlock(volId);
    }
  }
  private VolumeMirrorStatusResponse volumeMirrorStatus(RpcCallContext c, VolumeMirrorStatusRequest req) {
    final String volumeName = req.getVolName();
    Security.CredentialsMsg creds = getUserCreds(c, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.volumeMirrorStatus);
    auditRecord.setResource(volumeName);

    int start = req.hasStart() ? req.getStart() : 1;
    int limit = req.hasLimit() ? req.getLimit() : Integer.MAX_VALUE;
    String clusterName = req.getClusterName();
    if (creds == null) {
      return VolumeMirrorStatusResponse.newBuilder().setStatus(1).build();
    }
    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemoryFromName(volumeName);
    if (volInfo == null) {
      return VolumeMirrorStatusResponse.newBuilder().setStatus(2).build();
    }
    int volId = volInfo.getVolumeProperties().getVolumeId();
    return volumeMirror.statusMirror(volId, clusterName, start, limit);
  }
  private MirrorGetNewContainerListResponse mirrorGetNewContainerList(
          RpcCallContext rpcCallContext, MirrorGetNewContainerListRequest request) {

    MirrorGetNewContainerListResponse.Builder b = MirrorGetNewContainerListResponse.newBuilder();
    b.setCreds(cldbCreds);

    int volId = request.getVolId();
    volumeMap.volumesLock.lock(volId);
    try {
      VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
      if (volProps == null) {
        LOG.debug("MirrorGetNewContainerList: volumeid: {} Volume properties not found", volId);
        return b.setStatus(22).build();
      }
      Security.CredentialsMsg creds = getUserCreds(rpcCallContext, request.hasCreds() ? request.getCreds() : null);
      if (creds == null) {
        return b.setStatus(1).build();
      }
      if (!volumeManager.canPerformAction(volProps, creds, VOLUME_RESTORE_MASK, null)) {
        return b.setStatus(1).build();
      }
      int startCid = request.getStartCid();
      int maxCount = request.getMaxContainers();
      List<CreatorContainerIdentifier> containers = tableStore.getRwNewMirrorContainers(request.getVolId(),
          startCid, maxCount, request.getUseOldAndNewLists());

      for (int i = 0; i < containers.size(); i++) {
        int cid = containers.get(i).getCid();
        b.addContainers(cid);
        b.addCreatorVolumeUuid(containers.get(i).getUuid());
      }

      if (containers.size() == maxCount) {
        b.setHasMoreContainers(true);
      } else {
        b.setHasMoreContainers(false);
      }

      b.setStatus(0);
      return b.build();
    } finally {
      volumeMap.volumesLock.unlock(volId);
    }
  }
  public AlarmUpdateResponse updateAlarms(RpcCallContext call,
                                          AlarmUpdateRequest req,
                                          Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmUpdate);
    auditRecord.setResource("cluster");
    if (!permsManager.canPerformClusterAction(UserActions.ClusterUpdateAlarm, creds)){
      return AlarmUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }

    return AlarmsUtil.updateAlarms(req).setCreds(cldbCreds).build();
  }
  public AlarmLookupResponse lookupAlarms(RpcCallContext call, AlarmLookupRequest r, Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, r.hasCreds() ? r.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmLookup);
    auditRecord.setResource("cluster");

    if (!permsManager.canPerformClusterAction(UserActions.ClusterAlarmList, creds)) {
      return AlarmLookupResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }

    if (r.hasS3AlarmParam()) {
      return S3AlarmHandler.getInstance()
                           .lookupAlarms(r)
                           .setCreds(cldbCreds)
                           .build();
    }

    return AlarmsUtil.lookupAlarms(r).setCreds(cldbCreds).build();
  }
  public AlarmAddResponse addAlarms(RpcCallContext call, AlarmAddRequest req, Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    if (creds == null) {
      return AlarmAddResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmAdd);
    auditRecord.setResource(req.getPluggableAlarm().getName());
    if (!permsManager.canPerformClusterAction(UserActions.ClusterAddAlarm, creds)) {
      return AlarmAddResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return AlarmsUtil.addAlarms(req).setCreds(cldbCreds).build();
  }
  public AlarmDeleteResponse removeAlarms(RpcCallContext call,
                                          AlarmDeleteRequest req,
                                          Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmRemove);
    auditRecord.setResource(req.getAlarmname());
    if (!permsManager.canPerformClusterAction(UserActions.ClusterRemoveAlarm, creds)) {
      return AlarmDeleteResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return AlarmsUtil.deleteAlarm(req).setCreds(cldbCreds).build();
  }
  public AlarmEditResponse editAlarms(RpcCallContext call,
                                      AlarmEditRequest req,
                                      Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmEdit);
    auditRecord.setResource(req.getAlarmname());
    if (!permsManager.canPerformClusterAction(UserActions.ClusterEditAlarm, creds)) {
      return AlarmEditResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return AlarmsUtil.editAlarm(req).setCreds(cldbCreds).build();

  }
  public AlarmViewResponse getPluggableAlarms(RpcCallContext call,
                                              AlarmViewRequest req,
                                              Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmView);
    String alarmname = req.getAlarmname();
    if (alarmname != null && !alarmname.isEmpty()) {
      auditRecord.setResource(req.getAlarmname());
    }
    else {
      auditRecord.setResource("cluster");
    }
    if (!permsManager.canPerformClusterAction(UserActions.ClusterAlarmList, creds)) {
      return AlarmViewResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return AlarmsUtil.getPluggableAlarms(req).setCreds(cldbCreds).build();
  }
  public AlarmGroupListResponse getAlarmGroups(RpcCallContext call, AlarmGroupListRequest req,
                                    Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmGroupList);
    if (!permsManager.canPerformClusterAction(UserActions.ClusterAlarmList, creds)) {
      return AlarmGroupListResponse.newBuilder().setCreds(cldbCreds).setStatus(1).build();
    }
    return alarmGroups.getAlarmGroups(req).setCreds(cldbCreds).build();
  }
  public AlarmGroupUpdateResponse updateAlarmGroup(RpcCallContext call, AlarmGroupUpdateRequest req,
                                                   Common.IPAddress requestFrom) throws Exception {
    Security.CredentialsMsg creds = getUserCreds(call, req.hasCreds() ? req.getCreds() : null);
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.alarmGroupUpdate);
    if (!req.hasGroupName() || req.getGroupName().length() == 0) {
      return AlarmGroupUpdateResponse.newBuilder().setCreds(cldbCreds).setStatus(22).setErrMsg("Request missing name of AlarmGroup.").build();
    }
    String groupName = req.getGroupName();
    auditRecord.setResource(groupName);
    AlarmGroupConfigMsg oldConfig = alarmGroups.getAlarmGroupConfig(groupName);
    if (oldConfig == null) {
      LOG.error("updateAlarmGroup: AlarmGroup {} not found.", groupName);
      return AlarmGroupUpdateResponse.newBuilder().setStatus(22).setErrMsg("Invalid AlarmGroup " + groupName).build();
    }
    AlarmGroupUpdateResponse.Builder respBuilder = alarmGroups.updateAlarmGroup(req);
    AlarmGroupConfigMsg newConfig = alarmGroups.getAlarmGroupConfig(groupName);
    auditRecord.addAllKeyValues(Util.getChangedAlarmGroupEntries(oldConfig, newConfig));
    return respBuilder.setCreds(cldbCreds).build();
  }
  /*
  Get container info for all containers of this volume
   */
  public List<ContainerInfo> containerInfos(String volName) {
    return volumeMap.getContainerInfos(volName);
  }
  public int validateStartMirror(RpcCallContext call, MirrorValidateStartRequest mReq) {
    String volName = mReq.getVolumeName();
    Security.CredentialsMsg creds = getUserCreds(call, mReq.hasDestCreds() ? mReq.getDestCreds() : null);
    if (creds == null) {
      return 1;
    }
    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.mirrorValidateStart);
    auditRecord.setResource(volName);

    if (!cldb.isRunning()) {
      LOG.debug("MirrorValidateStart Request Volume name : {} No FileServers or CLDB not " +
              "initialized. CLDB State {}", volName, cldb.getCLDBState());
      return 11;
    }
    return volumeMirror.validateStartMirror(mReq);
  }
  public int resetStartMirrorState(int volId, int startMirrorError) {
    if (volId == -1) {
      return 2;
    }
    LOG.info("Update state of volume id " + volId + " to STATE_MIRROR_FAILED. error " + startMirrorError);
    MirrorInfo mInfo = MirrorInfo.newBuilder().setMirrorStatus(MirrorInfo.MirrorStatus.STATE_MIRROR_FAILED)
            .setErrorCode(startMirrorError).setDataSizeToMirror(0).setDataSizeMirrored(0).setPercentComplete(100).build();
    return updateMirrorState(volId, mInfo);
  }
  public int updateMirrorState(int volId, MirrorInfo mInfo) {
    VolumeProperties newProps = VolumeProperties.newBuilder().setVolumeId(volId).setMirrorInfo(mInfo).build();
    VolumeUpdateRequest req = VolumeUpdateRequest.newBuilder().setVolProperties(newProps).
            setMirrorOp(VolumeUpdateRequest.MirrorOp.STATE_UPDATE).setCreds(cldbCreds).build();
    try {
      VolumeUpdateResponse updateResp = volumeManager.volumeUpdate(null, req);
      if (updateResp.getStatus() == 0) {
        return 0;
      } else {
        return updateResp.getStatus();
      }
    } catch (Exception e) {
      LOG.error("Error while updating the mirror state of volume " + volId + " with exception " + e.getLocalizedMessage());
      return 10003;
    }
  }
  public int startMirror(RpcCallContext call, MirrorStartRequest mReq, long requestReceivedTime) {
    String volName = mReq.getVolumeName();
    Security.CredentialsMsg creds = getUserCreds(call, mReq.hasDestCreds() ? mReq.getDestCreds() : null);
    if (creds == null) {
      return 1;
    }

    AuditRecord auditRecord = getAuditRecord();
    auditRecord.setCreds(creds);
    auditRecord.setOp(Op.volumeMirrorStart);
    auditRecord.setResource(volName);
    if (!cldb.isRunning()) {
      LOG.debug("MirrorStart Request Volume name : {} No FileServers or CLDB not " +
              "initialized. CLDB State {}", volName, cldb.getCLDBState());
      return 11;
    }
    int volId = mReq.getVolumeId();
    if (volId == -1) {
      return 2;
    }
    volumeMap.volumesLock.lock(volId);
    try {
      VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
      if (volInfo == null) {
        return 2;
      }
      VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
      if (!isCallerFC(creds) && (!mReq.hasSrcCreds() ||
          !volumeManager.canPerformAction(volProps, creds, VOLUME_RESTORE_MASK, null))) {
        return 1;
      }
      if (!volProps.getIsMirrorVol()) {
        LOG.error("Cannot start mirror op for volume " + volProps.getVolumeName() +
                " as volume is not of type mirror");
        return 22;
      }
      MirrorInfo mInfo = volProps.getMirrorInfo();
      if (mInfo.getMirrorStatus() != MirrorInfo.MirrorStatus.STATE_MIRROR_COMPLETE &&
              mInfo.getMirrorStatus() != MirrorInfo.MirrorStatus.STATE_CONVERT_COMPLETE &&
              mInfo.getMirrorStatus() != MirrorInfo.MirrorStatus.STATE_MIRROR_FAILED) {
        LOG.error("Cannot start the mirror op for volume " + volProps.getVolumeName() +
                " as the current mirror state of the volume is " + mInfo.getMirrorStatus());
        return 115;
      }
      if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE) {
        LOG.error("Mirror start op rejected for volume " + volProps.getVolumeName() +
                " as cldb is not in read write mode");
        return 30;
      }

      if (volInfo.isSnapshotRestoreInProgress()) {
        LOG.error("Cannot start mirror op for volume " + volProps.getVolumeName() +
                " as snapshot restore operation is in progress");
        return 10019;
      }
    } catch (Exception e) {
      LOG.error("Exception in processing start mirror op for volume " + volId + ". Message is " + e.getLocalizedMessage());
      return 10003;
    } finally {
      volumeMap.volumesLock.unlock(volId);
    }

    MirrorInfo mInfo = MirrorInfo.newBuilder().setMirrorStatus(MirrorInfo.MirrorStatus.STATE_MIRROR_STARTED).
            setMirrorType(mReq.getMirrorType()).setIsFullMirror(mReq.getIsFullMirror()).setErrorCode(0).setPercentComplete(0).
            setDataSizeToMirror(0).setDataSizeMirrored(0).setRestoreSessionId(mReq.getRestoreSessionId()).build();

    if (mReq.hasUserDefinedSrcSnapshotInfo()) {
      // Carry the user-defined source snapshot info into the mirror state
      mInfo = MirrorInfo.newBuilder(mInfo).setUserDefinedSrcSnapshotInfo(mReq.getUserDefinedSrcSnapshotInfo()).build();
    }
    if (mReq.getMirrorType() == MirrorType.MIRROR_TYPE_DUMP_FILE && mReq.hasDumpFileServer()) {
      mInfo = MirrorInfo.newBuilder(mInfo).setDumpFileServer(Common.Server.newBuilder(mReq.getDumpFileServer())).build();
    }

    // Clear the old list of new containers to be mirrored
    tableStore.removeNewMirrorContainersFromMap(volId);
    VolumeProperties newProps = VolumeProperties.newBuilder().setVolumeId(volId).setMirrorInfo(mInfo).build();
    VolumeUpdateRequest req = VolumeUpdateRequest.newBuilder().setVolProperties(newProps).
            setMirrorOp(VolumeUpdateRequest.MirrorOp.STATE_UPDATE).setCreds(cldbCreds).build();
    auditMirrorOperation(call, 0);

    try {
      VolumeUpdateResponse updateResp = volumeManager.volumeUpdate(null, req);
      if (updateResp.getStatus() == 0) {
        return 0;
      } else {
        return updateResp.getStatus();
      }
    } catch (Exception e) {
      LOG.error("Error while updating the mirror state of volume " + volId + " with exception " + e.getLocalizedMessage());
      return 10003;
    }
  }

	/**
	 * Handles a request to stop mirroring on a mirror volume by marking the
	 * volume's mirror info as stop-mirror-in-progress.
	 */
	public CLDBProto.MirrorStopResponse stopMirror(RpcCallContext context,
			CLDBProto.MirrorStopRequest mReq) {
		CLDBProto.MirrorStopResponse.Builder response = CLDBProto.MirrorStopResponse
				.newBuilder();
		response.setCreds(this.cldbCreds);
		String volumeName = mReq.getVolumeName();
		Security.CredentialsMsg creds = getUserCreds(context, (mReq
				.hasDestCreds() ? mReq.getDestCreds() : null));
		// Unresolved credentials return before the audit record is filled, so that record gets no
		// creds, op or resource.
		if (creds == null) {
			return response.setStatus(1).build();
		}
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setCreds(creds);
		auditRecord.setOp(AuditRecord.Op.volumeMirrorStop);
		auditRecord.setResource(volumeName);

		if (!this.cldb.isRunning()) {
			LOG.debug(
					"MirrorStop Request " + "Volume name : {} "
							+ "No FileServers or CLDB not initialized. CLDB State {}",
					volumeName, this.cldb.getCLDBState());
			response.setStatus(11);
			return response.build();
		}

		// The lookup goes by volume id. The name is used only for the audit record and log text,
		// and an id of -1 gives status 2 without taking the lock.
		int volumeId = mReq.getVolumeId();
		if (volumeId == -1) {
			return response.setStatus(2).build();
		}

		// The per-volume lock covers only the validation below. The finally releases it on every
		// return path, and volumeUpdate runs after it has been released.
		this.volumeMap.volumesLock.lock(volumeId);
		try {
			VolumeInfoInMemory volInfo = this.volumeMap
					.getVolumeInfoInMemory(volumeId);
			if (volInfo == null) {
				return response.setStatus(2).build();
			}

			CLDBProto.VolumeProperties volProps = this.volumeMap
					.getVolumeProperties(volumeId);
			// A caller other than FC needs both srcCreds in the request and VOLUME_RESTORE_MASK on
			// the volume. Missing either one gives status 1.
			if (!isCallerFC(creds)
					&& (!mReq.hasSrcCreds() || !this.volumeManager
							.canPerformAction(volProps, creds,
									SecurityCommandHelper.VOLUME_RESTORE_MASK, null))) {
				return response.setStatus(1).build();
			}

			if (!volProps.getIsMirrorVol()) {
				LOG.error("Cannot process stop mirror op for volume "
						+ volProps.getVolumeName()
						+ " as volume is not of type mirror");
				return response.setStatus(22).build();
			}

			CLDBProto.MirrorInfo mInfo = volProps.getMirrorInfo();
			// A rollforward, a conversion or an earlier stop already in progress refuses the
			// request with 115. A repeated stop therefore fails until the first one clears the
			// flag.
			if ((mInfo
					.getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_MIRROR_ROLLFORWARD_INPROGRESS)
					|| (mInfo
							.getMirrorStatus() == CLDBProto.MirrorInfo.MirrorStatus.STATE_CONVERT_STARTED)
					|| (mInfo.getStopMirrorInProgress())) {
				LOG.error("Cannot process stop mirror op for volume "
						+ volProps.getVolumeName()
						+ " as the current mirror state of the volume is "
						+ mInfo.getMirrorStatus());
				return response
						.setStatus(115)
						.build();
			}
		} catch (Exception e) {
			LOG.error("Exception in processing stop mirror op for volume "
					+ volumeId + ". Message is " + e.getLocalizedMessage());
			return response
					.setStatus(10003)
					.build();
		} finally {
			this.volumeMap.volumesLock.unlock(volumeId);
		}

		// The update carries only the volume id and a MirrorInfo with stopMirrorInProgress set.
		// The request is built with STATE_UPDATE as its mirror op.
		CLDBProto.MirrorInfo mInfo = CLDBProto.MirrorInfo.newBuilder()
				.setStopMirrorInProgress(true).build();

		CLDBProto.VolumeProperties newProps = CLDBProto.VolumeProperties
				.newBuilder().setVolumeId(volumeId).setMirrorInfo(mInfo)
				.build();

		CLDBProto.VolumeUpdateRequest req = CLDBProto.VolumeUpdateRequest
				.newBuilder()
				.setVolProperties(newProps)
				.setMirrorOp(
						CLDBProto.VolumeUpdateRequest.MirrorOp.STATE_UPDATE)
				.setCreds(this.cldbCreds).build();

		auditMirrorOperation(context, 0);

		try {
			CLDBProto.VolumeUpdateResponse updateResp = this.volumeManager
					.volumeUpdate(null, req);
			// A non-zero update status is reported as 115, the same status as a state conflict. An
			// exception is reported as 10003.
			if (updateResp.getStatus() != 0)
				return response.setStatus(115)
						.build();
		} catch (Exception e) {
			LOG.error("Error in processing stop mirror operation for volume "
					+ volumeId + ". Exception is " + e.getLocalizedMessage());
			return response
					.setStatus(10003)
					.build();
		}

		return response.setStatus(0).build();
	}
	public List<CLDBProto.ActiveContainerCopyCreate> getActiveContainerCopyCreates() {
		// Only a read-write master tracks copy creates. Every other mode gets an empty list, never
		// null.
		if (this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
			return ContainerCreationTracker.getInstance()
					.getActiveContainerCopyCreates();
		else
			return new ArrayList<CLDBProto.ActiveContainerCopyCreate>();
	}
	public MetricsProto.RereplicationMetrics getRereplicationMetrics() {
		// Returns null outside read-write master mode, so callers must check for null.
		if (this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
			return ContainerCreationTracker.getInstance().getMetrics();
		else
			return null;
	}
	/**
	 * Not gated on mode, unlike the other tracker getters.
	 */
	public List<CLDBProto.ActiveContainerMove> getActiveContainerMoves() {
		return ContainerMoveTracker.getInstance().getActiveContainerMoves();
	}
	public MetricsProto.DiskBalancerMetrics getDiskBalancerMetrics() {
		// Null unless this is a read-write master with a disk balancer. The metrics themselves
		// come from ContainerMoveTracker.
		if ((this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
				&& (this.diskBalancer != null))
			return ContainerMoveTracker.getInstance().getMetrics();
		else
			return null;
	}
	public List<CLDBProto.ActiveContainerRoleSwitch> getActiveContainerRoleSwitches() {
		// Outside read-write master mode, or without a role balancer, this returns an empty list
		// rather than null.
		if ((this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
				&& (this.roleBalancer != null))
			return this.roleBalancer.getActiveContainerRoleSwitches();
		else {
			return new ArrayList<>();
		}
	}
	public MetricsProto.RoleBalancerMetrics getRoleBalancerMetrics() {
		// Null unless this is a read-write master with a role balancer.
		if ((this.conf.getMode() == CLDBConfiguration.CLDBMode.MASTER_READ_WRITE)
				&& (this.roleBalancer != null))
			return this.roleBalancer.getMetrics();
		else
			return null;
	}
	public boolean isActiveFileserversWithEnoughValidRoles() {
		// Returns false whenever updates are disallowed, whatever the container counts are.
		if (this.conf.allowUpdates.get() == false) {
			return false;
		}

		long reportedContainerCount = this.clusterStats
				.getTotalReportedContainers();
		long staleContainerCount = this.clusterStats.getTotalStaleContainers();

		// More than 10% stale containers means not enough valid roles yet.
		if (staleContainerCount > (0.1 * reportedContainerCount)) {
			{
				LOG.debug(
						"isActiveFileserversWithEnoughValidRoles, "
								+ "reportedContainerCount: {}, staleContainerCount: {}",
						reportedContainerCount, staleContainerCount);
			}
			return false;
		}

		return true;
	}
	public void enableMapRDBLicense() {
		if (LOG.isInfoEnabled()) {
			LOG.info("MapR Tables are enabled, creating z-node");
		}
		// A failure to create the z-node is not rethrown. It shuts the whole CLDB down instead.
		try {
			this.zkClient.enableMapRDBLicense();
		} catch (Exception e) {
			String errMsg = "Unable to create z-node to enable MapR-DB license. Shutting down";
			if (LOG.isFatalEnabled()) {
				LOG.fatal(errMsg);
			}
			getCLDB().shutdown(errMsg, null);
		}
	}
	public void disableMapRDBLicense() {
		if (LOG.isInfoEnabled()) {
			LOG.info("MapR Tables are disabled, deleting z-node");
		}
		// A failure to remove the z-node is not rethrown. It shuts the whole CLDB down instead.
		try {
			this.zkClient.disableMapRDBLicense();
		} catch (Exception e) {
			String errMsg = "Unable to remove z-node to disable MapR-DB license. Shutting down";
			if (LOG.isFatalEnabled()) {
				LOG.fatal(errMsg);
			}
			getCLDB().shutdown(errMsg, null);
		}
	}
	private class WaitForZKReconnect extends Thread {
		CLDBServer cldbServer;
		boolean connected;
		boolean isMasterCLDB;
		long waitTime;

		WaitForZKReconnect(CLDBServer server, long timeInMillis) {
			super("ZK-Connect");
			this.cldbServer = server;
			this.connected = false;
			this.isMasterCLDB = false;
			this.waitTime = timeInMillis;
		}

		public void setConnected(boolean val) {
			this.connected = val;
		}

		public void setIsMasterCLDB(boolean val) {
			this.isMasterCLDB = val;
		}

		/**
		 * Each notify triggers one round of master or slave handling, chosen from isMasterCLDB at
		 * wakeup time. Interrupts are swallowed, so the thread never exits this loop.
		 */
		public void run() {
			while (true) {
				// Woken up on ZK connect/disconnect.
				synchronized (this) {
					try {
						this.wait();
					} catch (InterruptedException ie) {
						// Ignore exception
					}
				}

				if (this.isMasterCLDB) {
					onMasterWakeup();
				} else {
					onSlaveWakeup();
				}
			}
		}

		/**
		 * Never returns, so after the first wakeup as master the run loop is not re-entered. While
		 * connected it waits for a notify. While disconnected it waits waitTime and calls
		 * onZKReconnectTimeout only if the connection is still down. If that call returns, the
		 * cycle repeats.
		 */
		public void onMasterWakeup() {
			while (true) {
				// Wait.
				if (!this.connected) {
					if (LOG.isInfoEnabled()) {
						LOG.info("This CLDB is not currently connected to ZooKeeper. It will try to reestablish a"
								+ " connection to the ZooKeeper ensemble for up to "
								+ this.waitTime
								+ " milliseconds before giving up and shutting down");
					}
				} else {
					synchronized (this) {
						try {
							this.wait();
						} catch (InterruptedException ie) {
							// Ignore this.
						}
					}
					continue;
				}

				// Wait for a while and then check if we have reconnected.
				// But sleep in a loop, so that we do not wake up early.
				sleepForMillis(this.waitTime);

				if (this.connected) {
					continue;
				}
				this.cldbServer.onZKReconnectTimeout();
			}
		}

		/**
		 * Sleeps the full interval even if interrupted: each interrupt subtracts the time already
		 * slept and sleeps the rest. For example, with 30000 ms requested and an interrupt after
		 * 10000 ms, it sleeps 20000 ms more. The loop breaks after a normal wakeup, or when
		 * elapsed time has reached the remainder.
		 */
		private void sleepForMillis(long sleepTime) {
			long startTime = System.currentTimeMillis();
			long remainingTime = sleepTime;
			while (remainingTime > 0) {
				try {
					Thread.sleep(remainingTime);
				} catch (InterruptedException ie) {
					long currentTime = System.currentTimeMillis();
					long timeSlept = currentTime - startTime;
					if (timeSlept < remainingTime) {
						remainingTime -= timeSlept;
						startTime = currentTime;
						continue;
					}
				}
				break;
			}
		}

		/**
		 * Returns to the run loop without acting if ZooKeeper is disconnected. After an unclean
		 * shutdown of the previous CLDB it waits twice waitTime (30000 ms gives 60000 ms), except
		 * on a demo VM. It then checks the connection again before calling tryBecomeMaster.
		 */
		public void onSlaveWakeup() {
			if (!this.connected) {
				return;
			}

			// Previous CLDB did not shut down cleanly, so wait for some time
			// before trying to become the master CLDB.
			if (!zkClient.isCldbCleanShutdown()) {
				// No wait on a demo VM.
				if (this.cldbServer.getConf().CLDB_DEMO_VM) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Skipping wait as this is demo VM");
					}
				} else {

					if (LOG.isInfoEnabled()) {
						LOG.info("Previous CLDB was not a clean shutdown waiting for "
								+ (2 * this.waitTime)
								+ "ms before attempting to become master");
					}
					sleepForMillis(2 * this.waitTime);
				}
				// Check again if the connection was re-established.
				if (!this.connected) {
					return;
				}
			}

			this.cldbServer.tryBecomeMaster();
		}
	}
	/**
	 * Copies only the uid and the gids. Capabilities are not carried over.
	 */
	private License.LicenseCredentialsMsg credentialsToLicenseCredentials(
			Security.CredentialsMsg creds) {
		License.LicenseCredentialsMsg.Builder b = License.LicenseCredentialsMsg.newBuilder();
		b.setUid(creds.getUid());
		b.addAllGids(creds.getGidsList());
		return b.build();
	}
	/**
	 * Copies only the uid, the gids and the cluster ops mask. Other capability fields in the
	 * license credentials are dropped.
	 */
	private Security.CredentialsMsg licenseCredentialsToCredentials(License.LicenseCredentialsMsg licCreds) {
		Security.CredentialsMsg.Builder cb = Security.CredentialsMsg.newBuilder();
		cb.setUid(licCreds.getUid());
		cb.addAllGids(licCreds.getGidsList());
		/*
		 * Capabilities are included only if cluster ops mask is present.
		 */
		if (licCreds.hasCapabilities() &&
				licCreds.getCapabilities().hasClusterOpsMask()) {
			Security.Capabilities cap =
					Security.Capabilities.newBuilder().setClusterOpsMask
							(licCreds.getCapabilities().getClusterOpsMask()).build();
			cb.setCapabilities(cap);
		}

		return cb.build();
	}
	private License.AddLicenseResponse addLicense(RpcCallContext c,
												  License.AddLicenseRequest req) {
		License.AddLicenseResponse.Builder resp =
				License.AddLicenseResponse.newBuilder().setCreds(this.licCreds);

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		// The request credentials are converted before getUserCreds. The audit record is filled
		// before the permission check, so denied calls are still audited, possibly with null
		// creds.
		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());
		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setCreds(userCreds);
		auditRecord.setOp(AuditRecord.Op.licenseAdd);
		auditRecord.setResource("cluster");

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterAddLicense, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to add a license").build();
		}

		StringBuilder errMsg = new StringBuilder();
		int status = this.licenseManager.addLicense(req.getLicense(), errMsg);
		resp.setStatus(status);

		// The MapR-DB z-node is created only when the add succeeds and MAPR_TABLES is licensed. A
		// z-node failure there shuts the CLDB down. The error message is set only for a non-zero
		// status.
		if (status == 0) {
			if (this.licenseManager.isLicensed(License.Feature.MAPR_TABLES)) {
				enableMapRDBLicense();
			}
		} else {
			resp.setMessage(errMsg.toString());
		}
		return resp.build();
	}
	private License.RemoveLicenseResponse removeLicense(RpcCallContext c,
														License.RemoveLicenseRequest req) {
		License.RemoveLicenseResponse.Builder resp =
				License.RemoveLicenseResponse.newBuilder().setCreds(this.licCreds);

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());

		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setCreds(userCreds);
		auditRecord.setOp(AuditRecord.Op.licenseRemove);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterRemoveLicense, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to remove a license").build();
		}

		this.licenseManager.removeLicense(req, resp);
		// The resource is set only after removeLicense runs, so rejected requests are audited
		// without one.
		auditRecord.setResource(req.getHash());

		return resp.build();
	}
	private License.AddCRLResponse addCRL(RpcCallContext c,
										  License.AddCRLRequest req) {
		License.AddCRLResponse.Builder resp =
				License.AddCRLResponse.newBuilder().setCreds(this.licCreds);
		// The op and resource are set before the creds check, so a request without creds still
		// leaves a partly filled audit record.
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.addCRL);
		auditRecord.setResource("cluster");

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());

		Security.CredentialsMsg userCreds = getUserCreds(c, creds);

		auditRecord.setCreds(userCreds);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterAddCertRevokeList, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to add" +
							" a certificate to the revocation list").build();
		}

		this.licenseManager.addCRL(req, resp);

		return resp.build();
	}
	private License.LicenseIdResponse getClusterID(RpcCallContext c,
												   License.LicenseIdRequest req) {
		License.LicenseIdResponse.Builder resp =
				License.LicenseIdResponse.newBuilder().setCreds(this.licCreds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.getLicenseId);
		auditRecord.setResource("cluster");

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());
		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		auditRecord.setCreds(userCreds);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterGetId, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to get the cluster ID").build();
		}

		// The total node count comes from the license manager, while the used count comes from the
		// live topology.
		return resp.setStatus(0).setClusterid(this.licenseManager.getClusterID())
				.setNodesTotal(this.licenseManager.getNodesTotal())
				.setNodesUsed(this.topology.getNumNodesForLicenseCheck()).build();
	}
	private License.ShowLicenseResponse showLicenses(RpcCallContext c,
													 License.ShowLicenseRequest req) {
		License.ShowLicenseResponse.Builder resp =
				License.ShowLicenseResponse.newBuilder().setCreds(this.licCreds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.licenseShow);
		auditRecord.setResource("cluster");

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());
		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		auditRecord.setCreds(userCreds);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterShowLicense, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to view licenses").build();
		}

		this.licenseManager.showLicenses(req, resp);
		return resp.build();
	}
	private License.ShowCRLResponse showCRLs(RpcCallContext c,
											 License.ShowCRLRequest req) {
		License.ShowCRLResponse.Builder resp =
				License.ShowCRLResponse.newBuilder().setCreds(this.licCreds);
		AuditRecord auditRecord = getAuditRecord();
		auditRecord.setOp(AuditRecord.Op.showCRL);
		auditRecord.setResource("cluster");

		if (!req.hasCreds()) {
			return resp.setStatus(1)
					.setMessage("Credentials not included in the request. " +
							"Upgrade your software and try again").build();
		}

		Security.CredentialsMsg creds = licenseCredentialsToCredentials(req.getCreds());
		Security.CredentialsMsg userCreds = getUserCreds(c, creds);
		auditRecord.setCreds(userCreds);

		if (userCreds == null || !this.permsManager.canPerformClusterAction
				(CLDBProto.UserActions.ClusterShowCertRevokeList, userCreds)) {
			return resp.setStatus(1)
					.setMessage("Caller does not have sufficient permissions to view the" +
							" certificate revocation list").build();
		}

		this.licenseManager.showCRLs(req, resp);
		return resp.build();
	}
	public CLDBProto.VerifyMaprUserUidResponse verifyMaprUserUid(
			CLDBProto.VerifyMaprUserUidRequest req,
			com.galvitor.fs.proto.Common.IPAddress requestFrom) {
		CLDBProto.VerifyMaprUserUidResponse.Builder resp =
				CLDBProto.VerifyMaprUserUidResponse.newBuilder().setCreds(this.cldbCreds);
		List<Common.Server> failedFsList = new ArrayList<Common.Server>();
		List<Integer> failedFsLastHeartBeatList = new ArrayList<Integer>();
		// Mismatches are reported through allFsUidsMatched and the failed-server lists. The status
		// is always 0.
		if (this.topology.verifyMaprUserUidOnAllFs(failedFsList, failedFsLastHeartBeatList)) {
			resp.setAllFsUidsMatched(true);
		} else {
			resp.setAllFsUidsMatched(false);
			resp.addAllFailedFs(failedFsList);
			resp.addAllFailedFsLastHeartBeat(failedFsLastHeartBeatList);
		}

		return resp.setStatus(0).build();
	}
	// Submits a mirror snapshot task for the volume to the scheduled snapshot pool.
	public void addMirrorTask(CLDBProto.VolumeProperties volProps, long expirationTime) {
		SnapshotCheckAndCreate snapCreatetask = new SnapshotCheckAndCreate(
				volProps, expirationTime, CLDBProto.PolicyTypeEnum.mirror);
		this.cldbThreadPools.getScheduledSnapshotPool().submit(snapCreatetask);
	}
	/**
	 * Submits the blacklisted AEs to the security layer.
	 */
	private void handleBlacklist() {

		// Index i of uids and of blacklistTimes comes from the same map entry. An empty map makes
		// no call into the security layer.
		Set<Map.Entry<Integer, Long>> aes = blacklistedAes.entrySet();
		int numUids = aes.size();
		if (numUids > 0)
		{
			int[] uids = new int[numUids];
			long[] blacklistTimes = new long[numUids];

			int index = 0;
			for (Map.Entry<Integer, Long> entry : aes) {
				uids[index] = entry.getKey();
				blacklistTimes[index] = entry.getValue();
				index++;
			}

			LOG.debug("Submitted the blacklist information to security layer");
			com.galvitor.security.Security.BlacklistAndCloseConnections(uids, blacklistTimes, true);
		}
	}
	public boolean isEnforceMinReplicationInEffect(CLDBProto.VolumeProperties volProps) {
		// Mirror volumes never enforce minimum replication, even when the flag is set.
		return volProps.getEnforceMinReplication() && !volProps.getIsMirrorVol();
	}
	/**
	 * Every thread is created as a RejectCallThread, so these threads can be told apart by type.
	 */
	static class RejectCallThreadFactory implements ThreadFactory {

		@Override
		public Thread newThread(Runnable r) {
			return new RejectCallThread(r);
		}

	}
	public CLDBProto.ClusterProperties getClusterProperties() {
		return this.cluster.getClusterProperties();
	}
	public Common.IPAddress getThreadLocalIPAddress() {
		return thrLocalCaller.get();
	}
	public UnixUserGroupHelper getUserInfo() {
		return this.userInfo;
	}
	public KeyCloakUserGroupHelper getKeyCloakUserInfo() {
		return this.ssoConf.getKeyCloakUserGroupHelper();
	}

  public LicenseManager getLicenseManager() {
    return licenseManager;
  }
  public CLDBProto.VolumeProperties getCldbVolProps() {
    return cldbVolProps;
  }
  public void setCldbVolProps(CLDBProto.VolumeProperties volProps) {
    cldbVolProps = volProps;
  }
  public boolean isCldbVolPropsModified() {
    return modifiedCldbVolProps;
  }
  public void setCldbVolPropsModified(boolean value) {
    modifiedCldbVolProps = value;
  }
  ExecutorService getDataMgmtPool() {
    return cldbThreadPools.getDataMgmtPool();
  }
  void setCldbVolMinReplChanged(boolean value) {
    cldbVolMinReplChanged = value;
  }
  public ExecutorService getCleanupPool() {
    return cldbThreadPools.getCleanupPool();
  }
  /**
   * Returns the thread pool used for snapshot restore operations.
   *
   * @return snapshot restore thread pool.
   */
  public ScheduledExecutorService getSnapshotRestorePool() {
    return cldbThreadPools.getSnapshotRestorePool();
  }
  public TimerEvent getCldbTimerEvent() {
    return cldbTimerEvent;
  }
  public Common.GuidMsg getCldbUuid() {
    return cldbUuid;
  }
  public Security.Key getCachedServerKey() {
    return cachedServerKey_;
  }
  public boolean isCldbVolumeMinReplEnabled() {
    return cldbVolumeMinReplEnabled;
  }
  public void setAllowAllNodesToRegister() {
    fileServerHandler.setAllowAllNodesToRegister();
  }
  public Security.Key getCachedClusterKey() {
    return cachedClusterKey_;
  }
  /**
   * Both 64-bit halves must match. Neither cldbUuid nor guid may be null.
   */
  boolean doesCldbUuidMatch ( Common.GuidMsg guid) {
    return (cldbUuid.getId640() == guid.getId640() &&
        cldbUuid.getId641() == guid.getId641());
  }
  /**
   * PolicyServer and S3 calls use their own pools only while those servers exist. While a server
   * is null, for example during reInitPolicyServer, its calls fall through to the general CLDB
   * pools.
   */
  @Override
  public ExecutorService getThreadPool(RpcCallContext c) {
    // Security specific thread pool
    if (c.programId == Common.MapRProgramId.PolicyServerProgramId.getNumber() &&
            policyServer != null) {
      return policyServer.getThreadPool(c);
    }
    if (c.programId == Common.MapRProgramId.CldbS3ServerProgramId.getNumber() &&
            cldbS3Server != null) {
      return cldbS3Server.getThreadPool(c);
    }
    return cldbThreadPools.getThreadPool(c);
  }
  /**
   * Collects the sp ids of container 1 in the order active, inactive, then U servers. A server
   * listed in more than one list appears more than once.
   */
  public List<String> getTableRootCidSps () {
    ActiveContainersMap containersMap = this.containersMap;
    Objects.requireNonNull(conf);
    CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(1);
    if (cInfo == null) {
      LOG.fatal("Could not fetch KvStoreContainerInfo. Stopping CLDB");
      getCLDB().shutdown("Could not fetch KvStoreContainerInfo. Stopping CLDB", null);
    }

    List <String> spList = new ArrayList<> ();
    for (Common.Server s : cInfo.getAServersList()) {
      spList.add(s.getSpInfo().getSpId());
    }

    for (Common.Server s: cInfo.getIServersList()) {
      spList.add(s.getSpInfo().getSpId());
    }

    for (Common.Server s: cInfo.getUServersList()) {
      spList.add(s.getSpInfo().getSpId());
    }

    return spList;
  }
  /**
   * Does nothing unless a DARE master key exists.
   */
  public void updateDareKeyStore() {
    if (conf.DARE_MASTER_KEY_EXISTS) {
      DareKeyManager.getInstance().updateKeyStore(zkDareKeyStore);
    }
  }
  /**
   * The steps run in order. The encrypted key is fetched from ZooKeeper, then a KV client is
   * created if missing because its binding is needed to decrypt, then the key is written through
   * conf. Any failure is logged as fatal and thrown.
   */
  private void restoreDareMasterKey() throws Exception {
    CLDBProto.EncryptedKey encKeys = zkDareKeyStore.fetchDareMasterKey();
    if (encKeys == null) {
      String msg = "Failed to retrieve encrypted keys from zoo keeper.";
      LOG.fatal("restoreDareMasterKey: " + msg);
      throw new Exception(msg);
    }
    if (tableStore.getKVClient()==null) {
      try {
        Common.IPAddress localKvStoreIP = zkClient.getLocalKvStoreIPAddress();
        String clusterName = CLDBConfigurationHolder.getInstance().getClusterName();
        tableStore.initKvClient(clusterName, localKvStoreIP, cldbCreds);
      } catch (Exception e) {
        LOG.fatal("restoreDareMasterKey: Exception caught " + e.getMessage());
        throw e;
      }
    }
    long binding = tableStore.getKVClient().binding;
    String decKey = DareKeyManager.recoverDareMasterKey(zkDareKeyStore, cldbCreds, binding);
    if (decKey == null) {
      String msg = "Failed to recover DareMasterKey.";
      LOG.fatal("restoreDareMasterKey: " + msg);
      throw new Exception(msg);
    }
    // restoreDareKey returns 0 on success. Any other value is treated as failure.
    if (conf.restoreDareKey(decKey) == 0) {
      LOG.warn("Dare master key is stored in " + conf.getRecoveredDareMasterKeyPath());
    } else {
      String msg = "Failed to restore DareMasterKey.";
      LOG.fatal("restoreDareMasterKey: " + msg);
      throw new Exception(msg);
    }
  }
  void shutdown(String msg,
                Throwable e) {
    getCLDB().shutdown(msg, e);
  }
  /**
   * Decides which of two copies of a container a server should keep. Status 0 carries a choice and
   * status 11 asks the caller to retry. The checks run in a fixed order, and the first one that
   * matches returns.
   */
  private CLDBProto.ContainerChooseCopyResponse containerChooseCopy(CLDBProto.ContainerChooseCopyRequest req) {
    CLDBProto.ContainerChooseCopyResponse.Builder resp = CLDBProto.ContainerChooseCopyResponse.newBuilder();

    // Until the master is read-write, only KvStore containers get an answer. Every other container
    // gets status 11, so the caller asks again later.
    if ((!ActiveContainersMap.isKvStoreContainer(req.getContainerId())) && (!conf.isMasterReadWrite())) {
      LOG.debug("ContainerChooseCopy cid:{} CLDB not yet initialized. Requesting to retry", req.getContainerId());
      return resp.setStatus(11).build();
    }

    CLDBProto.ContainerInfo cInfo = null;
    // A read-write master reads from the full container store. Otherwise only the active
    // containers map is available.
    if (conf.isMasterReadWrite()) {
      cInfo = containers.containerLookup(req.getContainerId());
    } else {
      cInfo = containersMap.containerLookup(req.getContainerId());
    }

    // If the container is unknown, the incumbent is kept and the call still succeeds.
    if (cInfo == null) {
      LOG.info("[containerChooseCopy] Missing cinfo, selecting incumbent. cid: "
          + req.getContainerId() + " incumbent spId: " + req.getIncumbentSpInfo().getSpId());
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }

    // The delete flag is set before any choice is made, so it is part of every later response,
    // including retries.
    resp.setDeleteSelected(ContainerState.getInstance().hasEnoughActiveCopiesInTopology(cInfo));

    String ispid = req.getIncumbentSpInfo().getSpId();
    String cspid = req.getChallengerSpInfo().getSpId();

    // check master
    if (cInfo.hasMServer() && cInfo.getMServer().getSpInfo().getSpId().equals(ispid)) {
      LOG.info("[containerChooseCopy] selecting incumbent as "
          + "it is the master. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " ip: " + Util.printServer(cInfo.getMServer()));
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }
    if (cInfo.hasMServer() && cInfo.getMServer().getSpInfo().getSpId().equals(cspid)) {
      LOG.info("[containerChooseCopy] selecting challenger as "
          + "it is the master. cid: " + req.getContainerId() + " incumbent spId: " + cspid + " ip: " + Util.printServer(cInfo.getMServer()));
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_CHALLENGER);
      return resp.setStatus(0).build();
    }

    // An sp id equal to both ispid and cspid is counted as the incumbent only, because that branch
    // comes first. A later list overwrites `is` or `cs` from an earlier one.
    Common.Server is = null, cs = null;
    boolean incumbentIsActive = false, incumbentIsInactive = false;
    boolean hasOtherServersAtLatestEpoch = false;
    for (Common.Server s : cInfo.getAServersList()) {
      if (s.getSpInfo().getSpId().equals(ispid)) {
        incumbentIsActive = true;
        is = s;
      } else if (s.getSpInfo().getSpId().equals(cspid)) {
        cs = s;
      } else if (s.getEpoch() == cInfo.getLatestEpoch()) {
        hasOtherServersAtLatestEpoch = true;
      }
    }

    for (Common.Server s : cInfo.getIServersList()) {
      if (s.getSpInfo().getSpId().equals(ispid)) {
        incumbentIsInactive = true;
        is = s;
      } else if (s.getSpInfo().getSpId().equals(cspid)) {
        cs = s;
      } else if (s.getEpoch() == cInfo.getLatestEpoch()) {
        hasOtherServersAtLatestEpoch = true;
      }
    }
    // Copies in the U list can be matched as incumbent or challenger. They never set the active or
    // inactive flags and never count toward hasOtherServersAtLatestEpoch.
    for (Common.Server s : cInfo.getUServersList()) {
      if (s.getSpInfo().getSpId().equals(ispid)) {
        is = s;
      } else if (s.getSpInfo().getSpId().equals(cspid)) {
        cs = s;
      }
    }

    // Unknown provided challenger. Continue with incumbent
    if (cs == null) {
      LOG.info("[containerChooseCopy] selecting incumbent, challenger "
          + "unknown. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }

    // Unknown incumbent. Select challenger
    if (is == null) {
      LOG.info("[containerChooseCopy] selecting challenger, incumbent "
          + "unknown. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_CHALLENGER);
      return resp.setStatus(0).build();
    }

    // If incumbent has latest epoch, continue with that
    if (is.getEpoch() == cInfo.getLatestEpoch()) {
      LOG.info("[containerChooseCopy] selecting incumbent...is at "
          + "highest epoch. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }

    // If challenger has latest epoch, continue with that
    if (cs.getEpoch() == cInfo.getLatestEpoch()) {
      LOG.info("[containerChooseCopy] selecting challenger...is at highest"
          + " epoch. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      return resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_CHALLENGER).setStatus(0).build();
    }

    // If incumbent is an active or inactive copy and any other server is at latest epoch, retry
    if ((incumbentIsActive || incumbentIsInactive) && hasOtherServersAtLatestEpoch) {
      return resp.setStatus(11).build();
    }

    // Else, select either challenger or incumbent based on epoch versions
    if ((cs.getFixedByFsck() == false) && cs.getEpoch() > is.getEpoch()) {
      LOG.info("[containerChooseCopy] selecting challenger...is at higher"
          + " epoch. cid: " + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid + " incumbent epoch: " + is.getEpoch() + " challenger epoch: " + cs.getEpoch());
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_CHALLENGER);
      return resp.setStatus(0).build();
    } else {
      LOG.info("[containerChooseCopy] no clear choice selecting incumbent. cid: "
          + req.getContainerId() + " incumbent spId: " + ispid + " challenger spId: " + cspid);
      resp.setChoice(CLDBProto.ContainerChooseCopyResponse.ContainerSelect.SELECT_INCUMBENT);
      return resp.setStatus(0).build();
    }
  }
  /**
   * Any build failure shuts down the CLDB. Only a master reloads security policies once the server
   * is initialized; a slave skips the reload.
   */
  private void initPolicyServer(boolean isSlave) {
    LOG.debug("initPolicyServer: Initializing PolicyServer.");

    try {
      PolicyServerProto.ClusterInfoForPolicyServer clusInfo = null;
      clusInfo = securityPolicyMap.getLatestClusterInfo(isSlave);

      PolicyServer.Builder policyServerB =
          new PolicyServer.Builder().setClusterName(getClusterName())
              .setCreds(cldbCreds)
              .setNumWorkerThreads(conf.getNumWorkerThreads())
              .setNumRpcThreads(conf.getNumRpcThreads())
              .setSortedListRefreshSeconds(conf.getSortedListRefreshSeconds())
              .setOwnerId(getClusterOwnerUid())
              .setIsTedEnabled(conf.CLDB_ENABLE_TED)
              .setClusterInfo(clusInfo)
              .setIsSlave(isSlave);
      policyServer = PolicyServer.getInstance(policyServerB);
    } catch (Exception e) {
      getCLDB().shutdown("Failed to initialize PolicyServer. Shutingdown ...", e);
    }
    if (policyServer.isInitialized()) {
      if (LOG.isInfoEnabled()) {
        LOG.info("initPolicyServer: PolicyServer successfully initialized.");
      }

      if (!isSlave) {
        securityPolicyMap.reloadSecurityPolicies();
      }
    }
  }
  /**
   * Keeps the slave/master role of the current initializer. The field is cleared and the singleton
   * reset before a new initializer starts, so getInstance builds a fresh server. Does nothing if
   * no initializer was ever created.
   */
  synchronized void reInitPolicyServer() {
    if(policyServerInitializer != null) {
      boolean isSlave = policyServerInitializer.slave;
      policyServer = null;
      PolicyServer.resetPolicyServer();

      LOG.info("Starting a new PolicyServer");
      policyServerInitializer = new PolicyServerInitializer(isSlave);
      policyServerInitializer.setSlaveToMaster(false);
      policyServerInitializer.start();
    }
  }
  private boolean isValidURL(String url) {
    // valid if the string parses as both a URL and a URI
    try {
      new URL(url).toURI();
      return true;
    } catch (Exception e) {
      return false;
    }
  }
  private boolean isCompatibleProxy(String key, String value) {
    return key.equals("cldb.https.proxy") && value.startsWith("https:") ||
        key.equals("cldb.http.proxy") && value.startsWith("http:") ||
        value.trim().equals("");
  }
  private void initCldbS3Server(boolean isSlave) {
    LOG.debug("CldbS3Server Initializing, cldb is " + (isSlave ? "slave" : "master"));

    try {
      S3Server.Builder cldbS3ServerB =
          new S3Server.Builder().setClusterName(getClusterName())
              .setIsSecureCluster(isSecurityEnabled())
              .setCreds(cldbCreds)
              .setNumWorkerThreads(conf.getNumWorkerThreads())
              .setNumRpcThreads(conf.getNumRpcThreads())
              .setOwnerId(getClusterOwnerUid())
              .setIsTedEnabled(conf.CLDB_ENABLE_TED)
              .setIsSlave(isSlave)
              .setIsS3FeatureEnabled(conf.isObjectStoreFeatureEnabled())
              .setIsAuditEnabled(conf.auditDataAccess() == 1)
              .setMaxPermanentKeys(conf.getS3MaxPermanentKeys())
              .setS3TableVolumesPath(conf.s3TableVolumesPath())
              .setS3DomainsPath(conf.s3DomainsPath())
              .setS3EnterpriseTablesVolumeName(conf.s3EnterpriseTablesVolumeName())
              .setS3ClusterTablesVolumeName(conf.s3ClusterTablesVolumeName())
              .setClusterFcUids(getFcAdmins());
      cldbS3Server = S3Server.createInstance(cldbS3ServerB);
    } catch (Exception e) {
      getCLDB().shutdown("Failed to initialize S3Server. Shutting down ...", e);
    }
  }
  PolicyServer getPolicyServer() {
    return policyServer;
  }
  S3Server getCldbS3Server() {
    return cldbS3Server;
  }
  public boolean isS3ServerInitialized() {
    return cldbS3Server != null && cldbS3Server.isInitialized();
  }
  public int getHbTimeoutMultiple() {
    return hbTimeoutMultiple;
  }
  /**
   * Returns the principals whose allow mask has the CLUSTER_FULL_CONTROL bit set. For example, if
   * that action number were 3, a mask of 0b1000 would match. The list is empty when there are no
   * cluster properties, and duplicates are not removed.
   */
  List<Integer> getFcAdmins() {
    List<Integer> retList = new ArrayList<Integer>();
    CLDBProto.ClusterProperties clusterProps =  cluster.getProperties();
    if (clusterProps == null) {
      return retList;
    }
    Security.AccessControlList acls = clusterProps.getAcl();
    for (Security.AclEntry acl : acls.getAclList()) {
      if ((acl.getAllow() & (1 << CLDBProto.ClusterActions.CLUSTER_FULL_CONTROL.getNumber())) != 0) {
        retList.add(acl.getPrincipal().getPrincId());
      }
    }
    return retList;
  }
  private CLDBProto.DumpInfoResponse getEntityMaps(CLDBProto.DumpInfoRequest req) {
    CLDBProto.DumpInfoResponse.Builder resp = CLDBProto.DumpInfoResponse.newBuilder();

    // ALL and AE_MAPS do the same dump. Any other entity type dumps nothing, and the status is 0
    // in every case.
    switch (req.getEntityType()) {
      case ALL:
        aeMap.dumpEntityMaps();
        break;
      case AE_MAPS:
        aeMap.dumpEntityMaps();
        break;
    }
    return resp.setStatus(0).build();
  }
  /**
   * The usage file is requested with the logged-in user's credentials and not in clear text. If
   * the status is non-zero, the error is logged and "N/A" is returned.
   */
  private String getUsageMetericsFile() {
    String usageData = "N/A";
    CLDBProto.UsageFileRequest req = CLDBProto.UsageFileRequest.newBuilder()
        .setCreds(getUserCredentials(userInfo.getLoggedinUsername()))
        .setClearText(false).build();
    CLDBProto.UsageFileResponse resp = billingServer.getUsageReporter().generateMetricUsageFile(req);
    if (resp.getStatus() == 0) {
      usageData = resp.getUsageFile();
    } else {
      LOG.error("UsageFile Response status {} Failed. {}", resp.getStatus(), resp.getErrMsg());
    }
    return usageData;
  }
}
