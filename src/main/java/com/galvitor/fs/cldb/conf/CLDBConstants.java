package com.galvitor.fs.cldb.conf;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class stores system level constants for CLDB. These constants are used by different parts of CLDB
 * but are not exported to external clients either as part of the CDServer constructor or as part of the apis.
 * All constants that are part of apis or used by external components will be defined in {@link
 * CLDBConfiguration}
 */
@SuppressWarnings("unchecked")
class CLDBConstants {

    // Min fileservers needed for the volume create operation
    public int CLDB_MIN_FILESERVERS = 1;

    // default RPC port
    public int CLDB_RPC_PORT = 7222;

    /**
     * This copies whatever CLDB_RPC_PORT holds while the field initializers run, which is 7222 by
     * default. A later assignment to CLDB_RPC_PORT does not move this port, so set both when they
     * must stay equal.
     */
    public int POLICY_SERVER_PORT = CLDB_RPC_PORT;

    /**
     * This is the same one-time copy of CLDB_RPC_PORT as POLICY_SERVER_PORT and is not linked to
     * it afterwards.
     */
    public int S3_SERVER_PORT = CLDB_RPC_PORT;

    // external RPC port
    public int CLDB_EXTERNAL_RPC_PORT = 7222;

    // the number of threads in the main server Rpc listener.
    public int CLDB_NUM_RPC_THREADS = 2;

    // Number of entries to be used for detecting container leaks.
    public int CLDB_NUM_IPSTAT_ENTRIES = 2048;

    // should be set to true when using a VM for runnning on a laptop
    public boolean CLDB_DEMO_VM = false;

    // the number of threads servicing the general
    // cldb rpcs from fileservers and nfs servers
    public int CLDB_RPC_NUM_WORKERS = 10;

    // number of rpc threads for policy server
    public int CLDB_RPC_NUM_POLICY_SERVER_THREADS = 2;

    // web port
    public int CLDB_WEB_PORT = 7221;

    /**
     * Kept apart from CLDB_WEB_PORT, 7221.
     */
    public int CLDB_WEB_HTTPS_PORT = 7443;
    public String CLDB_WEB_HTTPS_KEYSTORE_PATH = "";
    public String CLDB_WEB_HTTPS_KEYSTORE_PASSWORD = "";
    public String CLDB_WEB_AUTH_PAM_PROFILES = "";

    /**
     * 1,000,000 entries.
     */
    public int CLDB_CONTAINERS_CACHE_ENTRIES = 1000000; // One million containers
    /**
     * A percentage, so 0 to 100.
     */
    public int CLDB_CONTAINERS_CACHE_PERCENT = 20;

    // script that returns node topology
    public String NET_TOPOLOGY_SCRIPT_FILE_NAME = "";

    // file that contains node topology table
    public String NET_TOPOLOGY_TABLE_MAPPING_FILE_NAME = "";

    // default topology used to assign nodes which dont have topology
    protected String CLDB_DEFAULT_TOPOLOGY = "";
    // user provided zookeeper servers list.
    public String CLDB_ZOOKEEPER_SERVERS = "";

    // zk cluster running the mapr-warden service on this cluster.
    public String CLDB_EXTERNAL_ZOOKEEPER_SERVERS = "";

    // Default replication factor for CLDB volume
    public int CLDB_MAPR_CLUSTER_ROOT_REPL = 3;

    protected boolean CLDB_LIC_TRBE = true;

    public static final String RWVOLLINK = "/.rw";

    // determines if stale CLDB entries in ZK should be ignored
    // in getMaster (needed for nodes that join a live cluster)
    public boolean CLDB_IGNORE_STALE_ZK = false;

    // Handle ACR connect timeout gracefully. This is enabled by default.
    public boolean CLDB_HANDLE_ACR_TIMEOUT = true;

    // Can be used to control Priority heartbeat processing for ENOSPC containers.
    public boolean CLDB_PRIORITY_HB_ENABLED = true;

    // This controls the maximum number of threads uses to process a heartbeat.
    public int CLDB_MAX_RPC_THREADS = 200;

    // Tiered Enclosure Domains. enable=true, disable=false
    public boolean CLDB_ENABLE_TED = false;
    public boolean CLDB_ROOT_VOLUME_TIERED = false;

    // Condition we can use to manually trigger an upgrade of flow easily
    public boolean ENGG_MANUAL_OVERRIDE = false;

    // Condition to enable snapshot creation / deletion.
    public boolean SNAPSHOT_CREATION_ALLOWED = true;
    public boolean SNAPSHOT_CNTR_COUNT_HIGH = false;

    // This shall be used to allow new volume creation
    public boolean RW_CONTAINER_CREATION_ALLOWED = true;

    // Snapshot container key count thresholds enforced by CLDB
    public long SNAP_CNTR_KEY_COUNT_ALARM_THRESHOLD = 6000000;
    /**
     * The alarm level of 6,000,000 keys sits below this hard limit of 8,000,000, so the alarm can
     * fire before the limit is hit. Keep alarm < hard limit when tuning either.
     */
    public long SNAP_CNTR_KEY_COUNT_HARD_LIMIT_THRESHOLD = 8000000;

    /**
     * 60 minutes.
     */
    public long SNAP_CNTR_COUNT_MONITOR_INTERVAL_MIN = 60; // 60 minutes

    // number of threads to process ACRs.
    public int CLDB_DEFAULT_MAX_ACR_THREADS = 32;
    /**
     * This copies the value once, 32 at construction. Changing CLDB_DEFAULT_MAX_ACR_THREADS
     * afterwards does not reach this field.
     */
    public int CLDB_MAX_ACR_THREADS = CLDB_DEFAULT_MAX_ACR_THREADS;

    // To avoid ACR starvation or to handle it better
    public boolean CLDB_AVOID_ACR_STARVATION = false;

    // the number of threads servicing lookup rpcs
    public int CLDB_MAX_LOOKUP_THREADS = 20;

    // the number of threads servicing the heartbeat rpcs
    public int CLDB_MAX_HB_THREADS = 20;

    // number of threads servicing the priority (ENOSPC) heartbeats
    public int CLDB_MAX_PRIORITY_HB_THREADS = 3;

    // number of threads servicing cldb admin rpcs
    public int CLDB_MAX_C_ADMIN_THREADS = 3;

    // port provided by the launcher script (run_fs.sh for linux)
    public int DEFAULT_MFS_PORT = 5660;

    // DARE EnCryption Flag, If its true CLDB will distribute DARE key to MFS
    // else we wont give encryption key to MFS
    public boolean ENABLE_CLUSTER_DARE = false;
    public boolean DARE_MASTER_KEY_EXISTS = false;
    public boolean RESTORE_DARE_MASTER_KEY = false;

    public int CLDB_S3_FIX_NR_MIN_BUCKET_PER_VOL = 0;
    // Max Number of supported volumes per bucket
    public int CLDB_S3_MAX_NR_VOLUME_SINGLE_BUCKET = 8192;
    // Number of volume in the bucket before it can be rebalanced
    public int CLDB_S3_NR_VOLUME_BUCKET_COUNT_REBALANCE = 1024;

    protected boolean FAST_CLIENT_REGISTER_ENABLE = false;

    /**
     * This field has no initializer, so it reads 0 until something assigns it.
     */
    public long CLDB_NON_HEAP_MEMORY_THRESHOLD_MB;

    // Initialized by cldbd after parsing constructor parameters
    public static boolean CLDB_ALLOW_STADALONE = false;

    public static final String CLDB_ALLOW_STADALONE_CONFIG = "cldb.allow.sandalone.mode";

    // Toggles that keep the CLDB from converting the string tables and the storage pool tables
    // to their new layout
    public static boolean STOP_STRING_TABLE_CONVERSION = false;
    public static boolean STOP_NEW_SP_TABLE_CONVERSION = false;

    public final boolean CLDB_RESYNC_SNAPSHOT_WITH_RW = true;

    // the program id for the cldb rpcs
    public final int CLDB_RPC_PROGRAM_ID = 2345;

    /**
     * This is the neighbour of CLDB_RPC_PROGRAM_ID, 2345. The two program ids must stay different
     * so the two services are told apart.
     */
    public final int CLDB_VOL_RPC_PROGRAM_ID = 2346;

    // The epoch value  to use to start off for  new containers.
    public final int CLDB_EPOCH_START = 3;

    /**
     * One below CLDB_EPOCH_START (3). It is also the default for ParamCLDBVolumeEpoch in
     * mutableConfigs.
     */
    public final int CLDB_REPLICA_EPOCH_START = 2;

    // The chain value to use to start off for  new containers.
    public final int CLDB_CHAIN_START = 3;

    // Timeout for a FS to re-report containers with locally changed replication role  (in seconds).
    public final int FILESERVER_CHANGE_REPLICATION_RESYNC_CHAIN = Common.MapRSharedConfigInfo.getDefaultInstance()
            .getFileserverChangeReplChainResyncTimeout();

    // Number of retries to allocate a container from the FS
    public final int CLDB_CONTAINER_CREATE_RETRY = 5;

    // Maximum number of containers created per fileserver per request
    public final int CLDB_MAX_CONTAINERS_PER_CREATE = 10;

    public final int CONTAINER_ALLOCATION_FACTOR_MAX = 100;

    // number of retries to do while assigning a container to an RW volume
    public final int CLDB_CONTAINER_ASSIGN_RETRY = 5;

    // time interval (msec) for the check to see if any event needs to be run.
    public final int CLDB_EVENT_RUNNER_INTERVAL = 60000;

    // CLDB timer event cache time to check for in-core
    // container entries
    public final long CLDB_TIMER_EVENT_CACHE_INTERVAL = 120000;

    // top 10 reporters count.
    public final int CLDB_MAX_REPLICATION_REPORTED = 10;

    public final int CLDB_FORCE_MASTER_FOR_CONTAINER_SAFE_INTERVAL = 120;

    // CLDB_BECOME_SLAVE interval sleep interval between retries
    public final int CLDB_BECOME_SLAVE_SLEEP_SEC = 1000;

    // CLDB_BECOME_MASTER interval sleep interval between retries
    public final int CLDB_BECOME_MASTER_SLEEP_SEC = 2000;

    public final int CLDB_TABLE_ROOT_CID_UPDATE_EPOCH_WAIT_SEC = 1000;

    public final int CLDB_BECOME_MASTER_WAIT_FOR_KVSTORE_MINS = 420000;

    // on master failover we wait atmost this many
    // minutes for replicas to start responding
    public final int CLDB_WAIT_FOR_KVSTORE_REPLICAS_MINS = 3;

    // Epoch for zk nodes, representing version of arguments
    // passed in CLDB main
    public final int CLDB_ZK_START_EPOCH = 2;

    // The amount of time set back for clock skew checks
    public final int CLDB_TIME_SKEW_START_MINS = 15;

    // The amount of time to wait until reconnect for the zk
    public final int CLDB_ZK_RECONNECT_SECS = 10;

    // the maximum number of inodes per volume
    // the older number was 20mil
    public final int CLDB_MAX_INODES_PER_VOLUME_OLD = 20000000;

    /**
     * This is raised from the 20,000,000 in CLDB_MAX_INODES_PER_VOLUME_OLD. Both fit easily in an
     * int (max 2,147,483,647).
     */
    public final int CLDB_MAX_INODES_PER_VOLUME = 50000000;

    // the default maximum namespace size of a volume in MB - 500GB
    public final int CLDB_DEFAULT_MAX_NAMESPACE_SIZE_MB = 500 * 1024;

    // EC parameters
    public final int EC_STRIPE_DEPTH_MB_DEFAULT = 4;
    /**
     * The stripe depth range is [4, 256] MB, and the default 4 sits at the lower end.
     */
    public final int EC_STRIPE_DEPTH_MB_MIN = 4;
    public final int EC_STRIPE_DEPTH_MB_MAX = 256;
    public final int EC_CONTAINER_MIN_SIZE_MB = 256;
    /**
     * 256 * 1024 = 262,144 MB. Valid EC container sizes run from EC_CONTAINER_MIN_SIZE_MB, 256, up
     * to this value.
     */
    public final int EC_CONTAINER_MAX_SIZE_MB = 256 * 1024; // 256 * 1K = 256GB
    /**
     * 32 * 1024 = 32,768 MB, which lies inside [256, 262144].
     */
    public final int EC_CONTAINER_DEFAULT_SIZE_MB = 32 * 1024; // 32 * 1K = 32GB

    /**
     * This value is published to mutableConfigs under "cldb.max.meta.container" and is not read
     * directly from outside the class.
     */
    private final int MAX_META_CONTAINER_ALLOWED = 512;

    public static final String PASSWORD_PREFIX = "passwd";
    public final String ParamConcurrentMirrorOps = "mapr.mirror.concurrent.ops";
    public final String ParamMirrorSrcSnapExpiryDays = "mapr.mirror.src.snapshot.expiry.days";
    // Params for snapshot support on conversion
    public final String ParamTakeSnapshotOnConvert = "mapr.convert.take.snapshot.on.conversion";
    // Params used for audit support
    public final String ParamAuditDataAccess = "mapr.audit.data.access";
    public final String ParamAuditClusterMgmtOps = "mapr.audit.cluster.mgmt.ops";
    public final String ParamAuditDataRetentionPeriod = "mapr.audit.data.retention.days";
    public final String ParamAuditClusterRetentionPeriod = "mapr.audit.cluster.retention.days";
    public final String ParamAuditDataVolumeSize = "mapr.audit.data.volume.size.mb";
    public final String ParamAuditClusterVolumeSize = "mapr.audit.cluster.volume.size.mb";
    public static final int CLDB_MIN_EMAIL_INTERVAL = 15; // minimum alarm email
    // interval in minutes

    public static final String ALARM_LOG_FILE = "/var/mapr/cluster.alarms/alarms.log";

    // Allowable skew between nodes
    public static final int TIME_SKEW_MAX = 20;

    // Allowed processing time on each node.
    public static final int TIME_HB_PROCESSING_TIME_MAX = 5;

    // Initial hb "processing time" for NFS, since they don't always have a structure
    // in cldb to keep track of in order to populate the field
    public static final int EXTRA_TIME_HB_PROCESSING_FOR_NFS = 5;

    /**
     * Counted in heartbeats, not seconds.
     */
    public static final int TIME_SKEW_ALARM_THRESHOLD_HBS = 20;

    public static final int MAX_NOTE_NAME_SIZE = 24;
    public static final int MAX_NOTE_COMMENT_SIZE = 96;

    public final String ParamMaxContainerAlarmThrPerServer = "pernode.numcntrs.alarm.thr";
    private static final Integer MAX_CONTAINERS_ALARM_THR = 50000;

    protected final String SnapCntAlarmThrFactor = "snapcnt.alarm.thr.factor";

    /**
     * 15 * 60 = 900. This is the default for the container assign voucher purge interval.
     */
    public static final int SECONDS_PER_FIFTEEN_MINUTES = 900;

    public final int DEFAULT_WORM_RETENTION_DAYS = 10957;

    public final int DEFAULT_WORM_COMMIT_MINUTES = 30;

    ////////////////////////////////////////////////////////////////////////////
    //                       Zookeeper parameters                             //
    ////////////////////////////////////////////////////////////////////////////
    public static final String ZK_ZNODE_PATH_SEP = "/";
    /**
     * These child paths are written out in full rather than built from the parent constants.
     * Moving a parent directory does not move its children.
     */
    public static final String ZK_ZNODE_MAPRDB_LICENSE_DIR = "/datacenter/license/m7";
    public static final String ZK_ZNODE_MAPRDB_LICENSE_DIR_ENABLED = "/datacenter/license/m7/enabled";
    /**
     * ZK_ZNODE_KVSTORE_CONTAINER_INFO repeats this prefix as a literal.
     */
    public static final String ZK_ZNODE_EPOCH_DIR = "/datacenter/controlnodes/cldb/epoch/1";

    /**
     * ZK_ZNODE_ACTIVE_MASTER, ZK_ZNODE_RUNNING_MASTER, ZK_ZNODE_ACTIVE_CLDBS and
     * ZK_ZNODE_ACTIVE_MASTER_INFO repeat this prefix as literals. A change here has to be repeated
     * in each of them.
     */
    public static final String ZK_ZNODE_ACTIVE_DIR = "/datacenter/controlnodes/cldb/active";
    public static final String ZK_ZNODE_CLDBINFO_DIR = "/datacenter/controlnodes/cldb";
    public static final String ZK_ZNODE_DARE_DIR = "/datacenter/dare";
    public static final String ZK_ZNODE_EXTERNALIP_DIR = "/external_ip";

    // ZNode read only.
    // contains the current active Master CLDB host name
    public static final String ZK_ZNODE_ACTIVE_MASTER = "/datacenter/controlnodes/cldb/active/CLDBMaster";

    // contains current master CLDB host name, will point to Master CLDB only when it's successfully completed all recovery.
    public static final String ZK_ZNODE_RUNNING_MASTER = "/datacenter/controlnodes/cldb/active/CLDBRunningMaster";

    // contains the current active set of CLDBs
    public static final String ZK_ZNODE_ACTIVE_CLDBS = "/datacenter/controlnodes/cldb/active/CLDBNodes";

    // contains information about the currently active master CLDB
    public static final String ZK_ZNODE_ACTIVE_MASTER_INFO = "/datacenter/controlnodes/cldb/active/MasterInfo";

    // Points to the KvStoreContainerInfo
    public static final String ZK_ZNODE_KVSTORE_CONTAINER_INFO = "/datacenter/controlnodes/cldb/epoch/1/KvStoreContainerInfo";

    public static final String ZK_ZNODE_ALL_CLDB_INFO = "/datacenter/controlnodes/cldb/CldbInfo";

    // DARE Key Stored in zk we wont encrypte we'll protect the ZK
    public static final String ZK_DARE_ENCRYPTION_KEY_INFO = ZK_ZNODE_DARE_DIR + "/" + "MasterKey";
    /**
     * This is a fixed name. It is not derived from ZK_DARE_ENCRYPTION_KEY_INFO, which is built
     * from ZK_ZNODE_DARE_DIR + "/" + "MasterKey".
     */
    public static final String ZkDareMasterKey = "encryptedmasterkey";

    public final int ZK_CONNECT_RETRY_SEC = 30;
    public final int ZK_CONNECT_INIT_SEC = 2;
    public final int ZK_READWRITE_NUM_RETRY = 1;

    ///////////////////////////////////////////////////////////////////
    // SMTP settings
    ///////////////////////////////////////////////////////////////////

    // Parameters used to configure SMTP
    public static final String SMTP_PARAM_PREFIX = "mapr.smtp.";
    /**
     * Every key from here to ParamSmtpEncAlgo repeats SMTP_PARAM_PREFIX as a literal, so changing
     * the prefix does not rename them.
     */
    public static final String ParamSmtpPort = "mapr.smtp.port";
    public static final String ParamSmtpServer = "mapr.smtp.server";
    public static final String ParamSmtpSslRequired = "mapr.smtp.sslrequired";
    public static final String ParamSmtpTlsRequired = "mapr.smtp.tlsrequired";
    public static final String ParamSmtpSenderUserName = "mapr.smtp.sender.username";
    public static final String ParamSmtpSenderPassword = "mapr.smtp.sender.password";
    public static final String ParamSmtpSenderFullName = "mapr.smtp.sender.fullname";
    public static final String ParamSmtpSenderEmail = "mapr.smtp.sender.email";
    public static final String ParamSmtpMaprKey = "mapr.smtp.sender.maprkey";
    public static final String ParamSmtpEncAlgo = "mapr.smtp.encrypt.algo";
    /**
     * 465, 587 and 25 are the standard SMTP ports for implicit TLS, submission with STARTTLS, and
     * plain SMTP.
     */
    public static final int ParamSmtpSSLPort = 465;     // default port for ssl
    public static final int ParamSmtpTLSPort = 587;     // default port for tls
    public static final int ParamSmtpUnSecurePort = 25; // default port for unsecured

    public static final String USAGE_SMTP_PARAM_PREFIX = "mapr.usage.smtp.";
    /**
     * These keys repeat USAGE_SMTP_PARAM_PREFIX as literals, in the same way as the SMTP keys
     * above.
     */
    public static final String UsageSMTPPort = "mapr.usage.smtp.port";
    public static final String UsageSMTPSender = "mapr.usage.smtp.sender";
    public static final String UsageSMTPServer = "mapr.usage.smtp.server";
    public static final String UsageSMTPSsl = "mapr.usage.smtp.sslrequired";
    public static final String UsageSMTPTls = "mapr.usage.smtp.tlsrequired";
    public static final String UsageSMTPUserName = "mapr.usage.smtp.username";
    public static final String UsageSMTPPassword = "mapr.usage.smtp.password";
    public static final String UsageSMTPMaprKey = "mapr.usage.smtp.sender.maprkey";
    public static final String UsageSMTPEncAlgo = "mapr.usage.smtp.encrypt.algo";
    public static final String UsageSMTPEmailRetryHours = "mapr.usage.smtp.retryintervalhours";
    public static final String UsageSMTPEmailMaxRetry = "mapr.usage.smtp.maxretry";
    /**
     * These are the same standard port numbers as ParamSmtpSSLPort, ParamSmtpTLSPort and
     * ParamSmtpUnSecurePort, kept as separate constants.
     */
    public static final int DefaultUsageSMTPSSLPort = 465;     // default port for ssl
    public static final int DefaultUsageSMTPTLSPort = 587;     // default port for tls
    public static final int DefaultUsageSMTPUnsecuredPort = 25; // default port for unsecured

    // Parameters use to configure super user and super group.
    public final String SUPER_PARAM_PREFIX = "mapr.fs.permissions.";
    /**
     * These keys repeat SUPER_PARAM_PREFIX as literals.
     */
    public final String ParamSuperUser = "mapr.fs.permissions.superuser";
    public final String ParamSuperGroup = "mapr.fs.permissions.supergroup";

    // Disable compression for file extensions.
    // The structure of the parameter is comma separated list of file extensions
    public final String ParamNoCompressionList = "mapr.fs.nocompression";
    /**
     * This is a comma-separated list with no spaces, in the format described for
     * ParamNoCompressionList.
     */
    public final String DefaultNoCompressionList = "bz2,gz,tgz,tbz2,zip,z,Z,mp3,jpg,jpeg,mpg,mpeg,avi,gif,png,lzo,jar";

    public final String ParamTargetVersion = "mapr.targetversion";

    public final String ParamEulaUser = "mapr.eula.user";
    public final String ParamEulaTime = "mapr.eula.time";
    public final String ParamEntityQuerySource = "mapr.entityquerysource";
    public final String ParamDomainName = "mapr.domainname";

    //  User and Group Quota defaults.
    public final String ParamUserQuota = "mapr.quota.user.default";
    public final String ParamUserAdvisoryQuota = "mapr.quota.user.advisorydefault";
    public final String ParamGroupQuota = "mapr.quota.group.default";
    public final String ParamGroupAdvisoryQuota = "mapr.quota.group.advisorydefault";

    public final long SCHEDULING_INTERVAL = 60000; // 60 secs
    public final long VOLUMEREMOVE_INTERVAL = 60;
    /**
     * 15 * 60 * 1000 = 900,000 ms, which is 15 minutes. The product fits in an int before it
     * widens to long.
     */
    public final long PERSIST_UNREACHABLE_FS_WAIT = 15 * 60 * 1000; // wait before persiting already reachable containers

    public final String ParamLicenseNotifier = "mapr.license.exipry.notificationdays";
    /**
     * Held as a string, not a number, and not entered in mutableConfigs.
     */
    public final String DefaultLicenseNotificationDays = "30";

    // Table Root CID/VID value
    public final int TABLE_ROOT_CID = 1;
    public final int TABLE_ROOT_VID = 1;
    // Table Root Volume Name
    public final String TABLE_ROOT_VOL_NAME = Common.MapRClusterDefaults.getDefaultInstance().getCldbStoreOldName();
    public final String TABLE_ROOT_VOL_NAME_NEW =
            Common.MapRClusterDefaults.getDefaultInstance().getCldbStoreName();
    // Maximum Replication Factor
    public final int MAX_VOLUME_REPLICATION_FACTOR =
            Common.MapRClusterDefaults.getDefaultInstance().getMaxVolumeReplication();
    // Tables: MapR tables use '/' as seperator. This differ from the mapfile directory structure
    public final static String TABLE_PATH_SEP = "/";
    public final static int TABLE_NUM_MUTATION_OPS = 20;
    // KvStore Container Location Table
    public final String CONTAINER_LOCATION_TABLE = "containerLocationTable";
    /**
     * These strings name persisted stores. Changing one makes the code address a different store
     * from the one already holding data.
     */
    public final String STATIC_CONTAINER_INFO_TABLE = "staticContainerTable";
    // shortened versions of the tables
    public final String NEW_CONTAINER_LOCATION_TABLE = "cntrLocTable";
    public final String S_CONTAINER_TABLE = "sContainerTable";

    // KvStore Container Size KvStoreinformation(cid -> size-report)
    public final String CONTAINER_SIZE_TABLE = "containerSizeTable";
    public final String NEW_CONTAINER_SIZE_TABLE = "cntrSzTable";
    public final String S_CONTAINER_SIZE_TABLE = "sContainerSizeTable";

    // Table name where StoragePool Properties are persisted.
    public final String STORAGEPOOL_PROPERTIES_TABLE = "spPropertiesTable";

    // Table name where Volume Properties are persisted.
    public final String VOLUME_PROPERTIES_TABLE = "volumePropertiesTable";
    // Table name where Volume Quotas are persisted.
    public final String VOLUME_QUOTA_TABLE = "volumeQuotaTable";
    // Table name where Volume Paths are persisted.
    public final String VOLUME_PATH_TABLE = "volumePathTable";
    public final String HASHED_VOLUME_PATH_TABLE = "hashedVolumePathTable";
    // Table name where Volume UUIDs are persisted.
    public final String VOLUME_UUID_TABLE = "volumeUUIDTable";
    // Table name where Volume Names are persisted.
    public final String VOLUME_NAME_TABLE = "volumeNameTable";
    public final String HASHED_VOLUME_NAME_TABLE = "hashedVolumeNameTable";
    // Table name where Volume access time is persisted.
    public final String VOLUME_ATIME_TABLE = "volumeAtimeTable";

    // Table name where Offload rule Properties are persisted.
    public final String OFFLOADRULE_PROPERTIES_TABLE = "offloadRulePropsTable";
    // Table name for persisting Current volume offload task status
    public final String VOLUME_TIER_TASK_TABLE = "volumeTierTaskTable";
    // Name for the volume tiering stats kv store
    public final String VOLUME_TIER_STATS_TABLE = "volumeTierStats";
    // Table for Tier properties
    public final String TIER_PROPERTIES_TABLE = "tierPropertiesTable";
    // Table name where Offload Rule names are persisted.
    public final String OFFLOADRULE_NAME_TABLE = "offloadRuleNameTable";
    // Table name where Tier names and their assoc rules are persisted.
    public final String TIER_NAME_TABLE = "tierNameTable";
    public final String HASHED_TIER_NAME_TABLE = "hashedTierNameTable";
    // Table name for persisting info about the tier encryption key
    public final String TIER_ENCRYPTION_TABLE = "tierEncryptionTable";

    // Table name where Snapshot MetaData of all the Volumes is persisted.
    public final String SNAPSHOT_INFO_TABLE = "snapshotInfoTable";
    public final String SNAPSHOT_METADATA_TABLE = "snapshotMetadataTable";

    // Table name where DBReplGateway Config information is stored
    public final String DB_REPL_GATEWAY_CONFIG_TABLE = "dbReplGatewayConfigTable";

    // Table name where Snapshots to names are maintained for all the Volumes.
    public final String SNAPSHOT_VOLNAME_TABLE = "snapshotVolNameTable";
    // Table name where Mirrors info for all the Volumes is stored.
    public final String MIRROR_INFO_TABLE = "mirrorInfoTable";
    // Table name where AE Properties are persisted.
    public final String AE_PROPERTIES_TABLE = "aeProperties";
    // Table name where Cluster Properties are persisted.
    public final String CLUSTER_PROPERTIES_TABLE = "clusterProperties";
    // Table name where Quota Info for AEs are persisted.
    public final String AE_QUOTA_INFO_TABLE = "aeQuotaInfoTable";
    // Table name for Volume<->Container Map
    public final String VOLUME_CONTAINER_MAP_TABLE = "volumeContainerMapTable";
    public final String VOLUME_META_CONTAINER_MAP_TABLE = "volumeMetaContainerMapTable";
    public final String SNAPSHOT_S_CONTAINER_MAP_TABLE = "snapshotSContainerMapTable";

    // Table name for FileServer<->Container Map
    public final String FILESERVER_CONTAINER_MAP_TABLE = "fileServerContainersMapTable";
    public final String SNAPSHOT_CONTAINERS_LIST = "snapshotLiteContainersList";

    // Table name for Mapping beteween Snapcid and Snapshot Id
    public final String SNAPCID_TO_SNAPID_MAP = "snapcidToSnapidMap";

    // Table name for Storage Pool<->Container Map
    public final String STORAGEPOOL_CONTAINER_MAP_TABLE = "storagePoolContainersMapTable";
    public final String SP_CONTAINER_MAP_TABLE = "spContainersMapTable";
    // Table name for FileServer<->SContainer Map
    public final String FILESERVER_SNAP_CONTAINER_MAP_TABLE = "fileServerSContainersMapTable";

    // Table name for Volume<->Snapshot Map
    public final String VOLUME_SNAPSHOT_MAP_TABLE = "volumeSnapshotMapTable";

    // Table name for Map of Mirrors of Volumes
    public final String MIRROR_VOLUMES_MAP_TABLE = "mirrorVolumesMapTable";
    // Table name for Map of Mirrors of Volumes
    public final String MIRROR_VOLUMES_NEWCONTAINERS_MAP_TABLE = "mirrorVolumesNewContainersMapTable";
    public final String RWMIRROR_VOLUMES_NEWCONTAINERS_MAP_TABLE = "rwmirrorVolumesNewContainersMapTable";

    // FileSystem properties table
    public final String FILESERVER_PROPERTIES_TABLE = "fileServerPropertiesTable";

    // Fileservers that are unreachable but have containers pointing to them
    public final String UNREACHABLE_FSID_TABLE = "unreachableFSIdTable";

    // Persistence for timerEventTable
    public final String TIMER_EVENT_TABLE = "timerEventTable";

    // Schedule Table: This table saves metadata about the policies.
    public final String SCHEDULE_POLICIES_TABLE = "policiesTable";
    public final String SCHEDULE_POLICIES_MAPPING_TABLE = "policiesMappingTable";

    // Table Names for persisting alarms
    public final String ALARMS_CONFIG_TABLE = "alarmConfigTable";
    public final String PLUGGABLE_ALARMS_CONFIG_TABLE = "pluggableAlarmConfigTable";
    public final String CLUSTER_ALARMS_TABLE = "clusterAlarmsTable";
    public final String VOLUME_ALARMS_TABLE = "volumeAlarmsTable";
    public final String AE_ALARMS_TABLE = "aeAlarmsTable";
    public final String NODE_ALARMS_TABLE = "nodeAlarmsTable";
    public final String PLUGGABLE_ALARMS_TABLE = "pluggableAlarmsTable";
    public final String ALARM_GROUPS_TABLE = "alarmGroupsTable";
    public final String ALARM_INSTANCE_TABLE = "alarmInstanceTable";
    public final String NODE_ALARM_INSTANCE_TABLE = "nodeAlarmInstanceTable";
    public static final String UI_CONFIG_TABLE = "uiConfigTable";
    public final String RLIMIT_CONFIG_TABLE = "rlimitConfigTable";
    public final String MUTABLE_CONFIG_TABLE = "mutableConfigTable";
    // Table for storing data about cleared alarms
    public final String CLEARED_ALARMS_TABLE = "clearedAlarmTable";

    // NFS heartbeat time key/vals
    public static final int NFS_HEARBEAT_INTERVAL_SECS = 5;
    /**
     * 1000 * 5 = 5000 ms. This is the same interval as NFS_HEARBEAT_INTERVAL_SECS expressed in
     * milliseconds.
     */
    public static final int NFS_HEARBEAT_INTERVAL = (1000 * NFS_HEARBEAT_INTERVAL_SECS); // 5 sec heartbeat interval
    /**
     * 40 seconds is 8 heartbeats at the 5-second interval above.
     */
    public static final int NFS_HEARTBEAT_LOST_INTERVAL = 40; // 40 sec

    // ZK tables for storing ECMP related information, mapped by IP
    public final String NFS_VIRTUAL_IPS = "NFSvirtualIPs";
    public final String NFS_VIRTUAL_IP_ASSIGNMENTS = "NFSvirtualIPAssignments";
    public final String NFS_VIRTUAL_IPS_PREFERRED_MAC = "NFSvirtualIPPreferredMac";

    // Table for remote snapshot deletion
    public final String REMOTE_SNAPSHOT_DELETE_TABLE = "remoteSnapshotDeleteTable";
    // Table for storing all the volume notes that are added
    public final String VOLUME_NOTES_TABLE = "volumeNotesTable";

    public final String TIME_KEEPER_TABLE = "timeKeeperTable";
    public final String CLDB_TICK_COUNTER_KEY = "cldbTickCount";
    public final String CLDB_TIME_TRACKER_KEY = "secondsSinceEpoch";

    public final String LIC_CLUSTER_KEY_TABLE = "ClusterKeyTable";
    public final String LIC_LICENSE_TABLE = "LicenseTable";
    public final String LIC_CRL_TABLE = "CRLTable";

    // Table name for dial home metrics
    public final String DIAL_HOME_TABLE = "DialHomeTable";
    public final String VOLUME_ACE_KVSTORE = "VolumeAceKvStore";

    // Table name for volume based EC
    public static final String EC_CG_IMMUTABLE_INFO_TABLE = "EcCgImmutableInfo";
    public static final String EC_CG_MUTABLE_INFO_TABLE = "EcCgMutableInfo";

    // Table for storing cluster group information
    public static final String CLUSTER_GROUP_TABLE = "ClusterGroupKvStore";
    // Table for storing extenral server information
    public static final String EXTERNAL_SERVER_TABLE = "ExternalServerKvStore";
    // Table for storing volume usage metrics
    public static final String VOLUME_USAGE_METRICS_TABLE = "VolumeUsageMetrics";

    // SSO settings
    public String ParamSsoClientId = "";
    public String ParamSsoClientSecret = "";
    public String ParamSsoIssuersList = "";
    public String ParamSsoProvider = "";

    // Controls the number of volumes we can attempt to resync
    public final String ParamMaxParallelResyncsStar = "cldb.max.parallel.resyncs.star";

    public final String ParamMinContainerId = "cldb.min.containerid";
    public final String ParamMinSnapContainerId = "cldb.min.snap.containerid";
    // Min containerId for cidGenerator
    public final String ParamCIDGeneratorMinCid = "cldb.cidgenerator.min.containerid";
    public final String CLDB_CIDGENERATOR_MIN_CONTAINERID = ParamCIDGeneratorMinCid;
    // Min snap containerId for cidGenerator
    public static final String ParamCIDGeneratorMinSnapCid = "cldb.cidgenerator.min.snap.containerid";
    public final String ParamMinSnapId = "cldb.min.snapid";
    public final String ParamCLDBVolumeEpoch = "cldb.volume.epoch";
    public final String ParamDisableResyncRole = "cldb.role.assignment.disable.resync";
    public final String ParamDisableSecondaryResyncRole = "cldb.role.assignment.disable.secondary.resync";
    public final String ParamCLDBDefaultNodeTopology = "cldb.default.node.topology";
    public final String ParamCLDBDefaultVolumeTopology = "cldb.default.volume.topology";
    public final String ParamCLDBLocalVolumeTopologyTrimIndex = "cldb.local.volume.topology.trim.index";
    public final String ParamCLDBMaxInodesPerVolumeAlarmThreshold = "cldb.max.inodes.volume.alarm.thresh";
    public final String ParamCLDBDefaultMaxNamespaceSizeMbAlarmThreshold =
            "cldb.default.max.namespace.size.mb.alarm.thresh";

    public final String ParamCLDBRestartWaitTimeSec = "cldb.restart.wait.time.sec";
    public final String ParamCLDBFSSummaryLogIntervalSec = "cldb.fs.summary.log.interval.sec";
    public final String ParamCLDBForceMasterMinutes = "cldb.force.master.for.container.minutes";
    public final String ParamCLDBForceMasterStrongReplMinutes = "cldb.force.master.for.strongrepl.minutes";
    public final String ParamMaxMFSRpcPortInLookup = "cldb.max.mfs.rpcport.in.lookup";

    // parameters and defaults for the dialhome parameter files
    // how many days the metrics file contents will be retained
    public final String ParamDialHomeFileRotationPeriod = "cldb.dialhome.metrics.file.rotation.period";
    // frequency of poll
    public final String ParamDialHomePollInterval = "cldb.dialhome.metrics.poll.interval";
    // how often metrics data is written to file.
    public final String ParamDialHomeStorageInterval = "cldb.dialhome.metrics.storage.interval";
    public final String ParamDialHomeMetricsPostUrl = "dialhome_post_url";
    public final String ParamDialHomeMetricsJsonpUrl = "dialhome_lookup_url";

    public final String ParamContainerSizeMB = "cldb.container.sizemb";
    public final String ParamContainerAssignBufferSizeMB = "cldb.container.assign.buffer.sizemb";
    public final String ParamContainerCreateDiskFullThreshold = "cldb.container.create.diskfull.threshold";
    public final String ParamContainerAllocSelectorAlgo = "cldb.container.alloc.selector.algo";
    public final String ParamContainerBlockUpdatesMaxSec = "cldb.container.block.updates.max.sec";
    public final String ParamDataContainerBlockUpdatesMaxSec = "cldb.datacontainer.block.updates.max.sec";
    public final String ParamContainerEnospcNumSkipAcr = "cldb.container.enospc.numskipacr";
    public final String ParamFullContainersUsagePercentage = "cldb.fullcontainers.usage.percentage";
    public final String ParamDefaultContainersCreateCount = "cldb.containers.create.count";
    public final String ParamContainerAssignVoucherPurgeIntervalSec = "cldb.container.assign.voucher.purge.interval.sec";
    public final String ParamActiveWriterPurgeIntervalSec = "cldb.active.writer.purge.interval.sec";
    public static final String UseVolIdInMapCache = "cldb.use.volid.in.mapcache";
    public static final String ParamEnableContainerRecordCtime = "cldb.enable.container.record.ctime";
    public static final String ParamMirrorMemoryFactor = "cldb.mirror.memory.factor";
    public static final String ParamSsoTempTicketExpiryTime = "cldb.sso.temp.ticket.expiry.time";
    public static final String ParamLicenseGracePeriod = "cldb.license.grace.period";
    public static final String ParamKeyCloakCacheExpiry = "cldb.keycloak.cache.expiry";

    // Containers used for namespaces are replicated default-container-replication-factor times
    public final String ParamDefaultNamespaceContainerReplication = "cldb.volumes.namespace.default.replication";

    // Containers used for namespaces are guaranteed to be written to this may containers
    public final String ParamDefaultNamespaceContainerGuranteedReplication = "cldb.volumes.namespace.default.min.replication";

    // Invariant for checking replication of container StoragePools to volume
    protected final String ParamReplicasInvariantCheck = "enable.replicas.invariant.check";

    // when cldb jvm pauses by more than this time
    // it generates an alert
    public final String ParamJvmAcceptableDelay = "cldb.jvm.monitor.acceptabledelay.millis";
    public final String ParamAcrBacklog = "cldb.acr.threadpool.backlog";

    // for how long would the replication manager hold off starting
    // on cluster restart so that fileservers can keep reporting
    // the state of their containers and also allow rw master election during restart.
    public final String ParamReplicationManagerStartMins =
            "cldb.replication.manager.start.mins";

    public final String ParamRMWaitBeforeCopyOnSameRackMins =
            "cldb.rm.wait.fork.on.same.rack.mins";

    public final String ParamRMWaitRackViolatedForkCopyMins =
            "cldb.rm.wait.rack.violated.fork.copy.mins";

    // pause over re-replication and replica chain correction
    // pause under re-replication
    public final String ParamOverBalancerPaused =
            "cldb.replication.manager.over.paused";
    public final String ParamCriticalBalancerPaused =
            "cldb.replication.manager.critical.paused";
    // controls the number of resyncs that can be in progress in the entire
    // cluster percentage of nodes * volume replication
    public final String ParamMaxResyncsInNodesPercentage =
            "cldb.replication.manager.max.resyncs.in.nodes.percentage";

    public final String ParamEnableReplicaChainCorrection =
            "cldb.replica.chain.correction.enabled";

    // When a resync operation fails due to nospace condition on a container
    // as the new replica, we hold off the retry
    public final String ParamContainerResyncNoSpaceFailWait =
            "cldb.container.resyncnospacefail.wait.mins";

    public final String ParamSnapshotRestoreOnUnmountOnly =
            "cldb.snapshot.restore.on.volume.unmount.only";

    // percentage. Can be used as an additional throttle on max resyncs in nodes
    public final String ParamResyncDiskThrottleFactor =
            "mfs.resync.disk.throttle.factor";
    public final String ParamResyncNetworkThrottleFactor =
            "mfs.resync.network.throttle.factor";
    public final String ParamCriticalResyncFactor =
            "mfs.critical.resync.factor";

    //
    // Beginning of Disk balancer parameters
    //

    // Threshold: avgSpDiskUsage >  DeltaToRepopulateStoragePoolsBins + dBalSpOverusedThreshold, tags SP as overused
    // DeltaToRepopulateStoragePoolsBins and dBalSpOverusedThreshold can be configured by admin
    public final String ParamDBalSpOverusedThreshold = "cldb.balancer.disk.overused.threshold";
    /**
     * With the map defaults, this delta is 5 and ParamDBalSpOverusedThreshold is 90. Under the
     * rule stated above, a storage pool is tagged overused only when its average usage exceeds 5 +
     * 90 = 95.
     */
    public final String DeltaToRepopulateStoragePoolsBins = "cldb.balancer.disk.deltaToRepopulateStoragePoolsBins";

    // Different dbalancer bins low and high thresholds.
    public final String ParamDBalAvgBinSize = "dbal.avg.bin.size";
    public final String ParamDBalBelowAvgBinSize = "dbal.below.avg.bin.size";
    public final String ParamDBalAboveAvgBinSize = "dbal.above.avg.bin.size";
    public final String ParamDBalOverusedBinSize = "dbal.overused.bin.size";

    // Average bins balancing (add/remove) of below average FileServers is backed by this frequency.
    protected static final String ParamDBalBelowAvgBinsBalancingFrequency = "dbal.below.avg.bins.balancing.frequency";

    // Average bins balancing (add/remove) of below average FileServers is managed by this loaded-storage percentage.
    // E.g. ((float) lowerBins.size() / (float) avgBins.size() * 100 < this.DBalLowerBinsBalancingThreshold
    protected static final String ParamDBalLowerBinsBalancingThreshold = "dbal.below.avg.bins.balancing.threshold";

    // Controls how often the Load can be logged.
    protected static final String ParamDBalLoadTrackerInfoLogFrequency = "dbal.loadtracker.info.log.frequency";

    // Controls whether we need to honor the rack for disk balancing.
    protected static final String ParamDBalHonorRackViolation = "dbal.honor.rack.violation";

    // Allows to cleanup SP to perform refill operation again.
    protected static final String ParamDBalSpRefillUtilityEnabled = "cldb.sp.refill.utility.enable";

    // Indicates whether volume should be moved from file servers exceeding volume limit.
    public static final String ParamDBalVolumeBalancingEnabled = "cldb.volume.balancing.enable";

    protected static final String ParamDBalDiskBalancerEnabled = "cldb.disk.balancer.enable";

    // How often the volume purge task runs.
    protected static final String ParamVolumePurgeTaskFrequency = "cldb.volumes.purge.frequency";

    //
    // End of disk balancer parameters
    //

    // Indicated if trace logging should be enabled in role balancer
    protected final String ParamRoleBalancerLoggginOn =
            "cldb.role.balancer.logging.on";

    // controls the total number of splits that can be assigned to the cluster in one
    // heartbeat, will be used as percentage of current cluster size.
    public final String ParamMaxSplitsInNodesPercentage =
            "cldb.table.max.splits.in.nodes.percentage";

    // the maximum row size in a table for the db store
    // defaults to 32 MB
    public final String ParamDBMaxRowSizeKb =
            "mfs.db.max.rowsize.kb";

    // allows us to change the interval at this the fileservers report
    // the rates to the CLDB for individual volumes
    public final String ParamDBVolumeARIntervalSecs =
            "mfs.db.activityreport.interval.secs";

    // allows us to change the fileserver parameters for rows per copy thread
    // for parallel region operations
    public final String ParamDBParallelCopyRegions =
            "mfs.db.parallel.copyregions";

    // allows us to change the fileserver parameters for tables per copy thread
    // for parallel table copy operations
    public final String ParamDBParallelCopyTables =
            "mfs.db.parallel.copytables";

    // allows us to change the fileserver parameters for threads handling
    // replica setups
    public final String ParamDBParallelReplicaSetups =
            "mfs.db.parallel.replicasetups";

    // allows us to change the fileserver parameters for bytes to fetch at each RPC call
    // during region and table copy
    public final String ParamDBCopyNetworkIOThrottleFactor =
            "mfs.db.copy.networkio.throttlefactor";

    // Allows one to activate region copy optimization
    public final String ParamDBEnableCopyOptimization =
            "mfs.db.enable.copy.optimization";

    public final String ParamUpgradeFixForEmptyAclsDone =
            "cldb.upgrade.fix.empty.acls";

    public final String ParamUpgradeFixForAeKeyComparatorDone =
            "cldb.upgrade.fix.aekey.comparator.aetype";

    public final String ParamUpgradeFixForAssignAtimeForOlderVolumesDone =
            "cldb.upgrade.fix.atime.oldervolumes";

    public final String ParamUpgradeFixForMinReplDone =
            "cldb.upgrade.fix.min.repl";

    public final String ParamUpgradeFixForDelegatedAdminAclsDone =
            "cldb.upgrade.fix.delegated.admin.acls";

    public final String ParamUpgradeFixForMaxInodesPerVolumeDone =
            "cldb.upgrade.fix.max.inodes.per.volume";

    // a control flag for reducing the container size
    public static final String ParamReduceContainerSize =
            "cldb.reduce.container.size";

    public static final String CopiedTableUpgrade =
            "cldb.copied.tables.upgrade";

    public static final String StringTableConversionDone =
            "cldb.string.table.conversion.done";

    public static final String SpCntrMapTableConversionDone =
            "cldb.spcontainersmap.table.conversion.done";

    public final String ParamDelayContainerDeletionHours =
            "cldb.delete.unknown.container.copies.delay.hours";

    public final String ParamDelayAcceptUnknownReplicaMins =
            "cldb.accept.unknown.replica.delay.mins";

    // Names of custom uid/gid parameters
    public final String ParamMaprUserUid =
            "cldb.mapr.user.uid";

    public final String ParamMaprUserGid =
            "cldb.mapr.user.gid";

    public final String ParamSquashRoot =
            "cldb.squash.root";

    // if NFS should reject requests from root user
    public final String ParamRejectRoot =
            "cldb.reject.root";

    public final String ParamNfsRefreshCidCacheSecs =
            "cldb.nfs.refresh.cidcache.secs";

    public final String ParamNfsRefreshVolCacheSecs =
            "cldb.nfs.refresh.volcache.secs";

    public final String ParamDelayDeadNfsDeletionMins =
            "dead.nfsnodes.removal.delay.mins";

    public final String ParamCLDBHeartbeatIncrementMillis =
            "cldb.heartbeat.increment.millis";

    public final String ParamCLDBHeartbeatScaleThreshold =
            "cldb.heartbeat.scale.threshold";

    // the number of heartbeats to use for timing out the fileserver
    // before deleting it

    public final String ParamMfsHeartbeatTimeoutMultiple =
            "cldb.mfs.heartbeat.timeout.multiple";

    public final String ParamPurgeDelayHours =
            "cldb.purge.delay.hours";

    public final String ParamDetectClusterRestart =
            "cldb.detect.cluster.restart";

    public final String ParamLimitVolumeSpread =
            "cldb.limit.volume.spread";

    // windows used to tell which containers are active to the caller (NFS) when asked to
    // prioritize active containers or not
    public final String ParamActiveWriterThreshold =
            "cldb.active.writer.threshold";

    // the number of nodes that we consider a large cluster
    public final String ParamLargeCluster =
            "cldb.nodes.volumes.large.cluster";

    public final String ParamTopologyNodesLimit =
            "cldb.nodes.topology.limit";

    // controls whether we'd like to keep track of the mfs container modification calls
    public final String ParamMfsUseContainerModificationHistory =
            "mfs.use.container.modification.history";

    // controls the throttling of container deletions from within MFS
    public final String ParamMfsContainerDeleteThrottleFactor =
            "mfs.container.delete.throttle.factor";

    // The maximum number of threads to service force master RPCs
    public final String CldbMaxForceMasterThreads =
            "cldb.max.force.master.threads";

    public final String ParamVolumeSpreadFormula =
            "cldb.volume.spread.formula";

    public final String ParamMetaContainerMaxAllowed = "cldb.max.meta.container";

    // trace-related parameters
    protected final String ParamTraceRpcProcessingTime =
            "cldb.trace.rpc.processing.time";
    protected final String ParamRpcDelayAlarmThreshold =
            "cldb.rpc.delay.alarm.threshold";
    protected final String ParamRpcIdToTrace =
            "cldb.rpc.id.to.trace";
    protected final String ParamRpcTraceDuration =
            "cldb.rpc.trace.duration";
    public final String ParamCLDBContainerAssignTimeoutSec = "cldb.containerassign.timeout.sec";
    // Security Related Configuration
    public final String ParamSecurityUserTicketDurationSeconds = "cldb.security.user.ticket.duration.seconds";
    public final String ParamSecurityUserTicketMaxDurationSeconds = "cldb.security.user.ticket.max.duration.seconds";
    public final String ParamSecurityUserTicketRenewDurationSeconds = "cldb.security.user.ticket.renew.duration.seconds";
    public final String ParamSecurityUserTicketRenewMaxDurationSeconds = "cldb.security.user.ticket.renew.max.duration.seconds";
    public final String ParamSecurityBlacklistCleanupDurationSeconds = "cldb.security.blacklist.cleanup.duration.seconds";
    public final String ParamSecurityResolveUser = "cldb.security.resolve.user";

    public final String ParamContainerFailureThresholdHeartbeats =
            "cldb.container.failure.threshold.heartbeats";

    public final String ParamVipFailureThresholdHeartbeats =
            "cldb.vip.failure.threshold.heartbeats";

    public final String ParamPosixClientFailureHeartbeatCount =
            "cldb.posix.client.failure.heartbeat.count";

    // Parameters related to gateway High Availability
    public final String ParamGatewayThresholdHeartbeats =
            "cldb.gateway.threshold.heartbeats";
    public final String ParamDeadGatewayJobReschedHeartbeats =
            "cldb.gateway.dead.resched.heartbeats";

    public final String ParamGatewayHeartbeatSeconds =
            "cldb.gateway.heartbeat.seconds";
    public final String ParamPosixClientHeartbeatSeconds =
            "cldb.posix.client.heartbeat.seconds";
    public final String ParamDeadGatewayJobReschedNewGwHeartbeats =
            "cldb.gateway.dead.resched.new.gw.heartbeats";
    public final String ParamS3ServerHeartbeatSeconds =
            "cldb.s3server.heartbeat.seconds";
    public final String ParamKvScanErrorReportInterval =
            "cldb.mastgateway.kvscan.error.report.seconds";
    public final String ParamKvScanErrorRetryInterval =
            "cldb.mastgateway.kvscan.error.retry.seconds";

    public static final String ParamMastGwLargeNumInodes =
            "mastgateway.offload.opt.largenuminodes";
    public static final String ParamMastGwLargeNumInodesDataMB =
            "mastgateway.offload.opt.largenuminodes.mindatamb";
    public static final String ParamTierTaskScheduleRetryEnabled =
            "cldb.tierop.scheduled.retry.enabled";

    public static final String ParamMastGwLargeNumInodesCtcOptEnabled =
            "mastgateway.ctc.opt.largenuminodes.enabled";

    public static final String ParamMastGwLargeNumInodesMinCtcThreshMB =
            "mastgateway.ctc.opt.largenuminodes.threshmb";

    public static final String ParamMastGwLargeNumInodesRecallPurgeOptEnabled =
            "mastgateway.recallexp.opt.largenuminodes.enabled";

    public static final String ParamMastGwLargeNumInodesMinPurgeMB =
            "mastgateway.recallexp.opt.largenuminodes.minpurgemb";

    public static final String ParamMastGwRecallPurgeOptEnabled =
            "mastgateway.recallexp.opt.enabled";
    public static final String ParamMastGwRecallPurgeOptMinPurgeMB =
            "mastgateway.recallexp.opt.minpurgemb";

    public static final String ParamMastGwSkipCtcForQualifiedContainers =
            "mastgateway.ctc.opt.largenuminodes.skipqualifiedctrs.enabled";

    public final String ParamMastGwFcrEnabled =
            "cldb.mastgateway.fcr.enabled";
    public final String ParamMastGwFcrIntervalSecs =
            "cldb.mastgateway.fcr.interval.secs";
    public final String ParamMastGwNumVouchersMax =
            "cldb.mastgateway.num.vouchers.max";
    public final String ParamMastGwNumOffloadVouchers =
            "cldb.mastgateway.num.offload.vouchers";
    public final String ParamMastGwNumRecallVouchers =
            "cldb.mastgateway.num.recall.vouchers";

    public final String ParamGatewayMaxRetryCount =
            "cldb.gateway.retry.count";
    public final String ParamGatewayRetryWaitTimeSeconds =
            "cldb.gateway.retry.waittime.seconds";
    public final String ParamTierJobRetryForVolAssign =
            "cldb.offload.gateway.assign.retrycount";
    public final String ParamTierJobWaitForVolAssign =
            "cldb.offload.gateway.assign.wait.seconds";

    public final String ParamTierGwBalanceDelayRecheck =
            "cldb.tier.gw.balance.delay.recheck";
    public final String ParamTierGwBalanceDelayForVolCreate =
            "cldb.tier.gw.balance.delay.vol.create";
    public final String ParamTierGwBalanceDelayForVolDelete =
            "cldb.tier.gw.balance.delay.vol.delete";
    public final String ParamTierGwBalanceDelayForNewGateway =
            "cldb.tier.gw.balance.delay.new.gw";
    public final String ParamTierGwBalanceDelayForDeadGateway =
            "cldb.tier.gw.balance.delay.dead.gw";
    public final String ParamTierGwBalanceNumVolsPerBatch =
            "cldb.tier.gw.balance.num.vols.per.batch";

    public final String ParamAutoOffloadFrequencyMinutes =
            "cldb.auto.offload.frequency.minutes";
    public final String ParamAutoCompactionFrequencyMinutes =
            "cldb.auto.compaction.frequency.minutes";
    public final String ParamECAutoOffloadEnabled =
            "cldb.ec.auto.offload.enabled";
    public final String ParamAutoOffloadThresholdGB =
            "cldb.auto.offload.threshold.gb";
    public final String ParamAutoOffloadMaxVolumesAllowed =
            "cldb.auto.offload.max.volumes.allowed";

    public static final String ParamLogFlushKey = "aaaa";

    public final String ParamCLDBSnapshotUsageUpdateTimeoutSec = "cldb.snapshotusageupdate.timeout.sec";
    public final String ParamCLDBVolumeAtimeUpdateIntervalMin = "cldb.volumeatimeupdate.interval.min";
    public final String ParamCLDBAtimeThrForRecentlyAccessedMin = "cldb.atime.threshold.for.recently.accessed.min";

    public final String ParamCLDBKeyDeletesPerSec = "cldb.key.delete.per.sec";

    public final String ParamUnknownContainersRecountDelayMin =
            "cldb.unknowncontainers.recount.delay.min";

    public final String ParamReportedStaleContainersSentinel =
            "cldb.watermark.high.num.stalecontainers";
    public final String ParamStaleReportingServersSentinel =
            "cldb.watermark.high.stalereporting.servers";
    // Allow bigger bitset size for CID generation purpose
    public static final String ParamMaxAllowedBitsetSize = "cldb.cidgenerator.max.allowed.bitset.size";

    // CID0 is used for RW volumes
    public final static String RwCidPoolName = "rwcidpool";

    // CID1 is used for SnapLite containers.
    public final static String SnapCidPoolName = "snapcidpool";

    // Separator used for generation
    public static final char CID_GENERATION_SEP = '.';

    // Min periodic refresh
    public static final String ParamMinMaxRefreshIntervalKey = "cldb.minmax.refresh.interval.seconds";

    // Sorted List Refresh Interval
    public static final String ParamSortedListRefreshIntervalKey = "cldb.sortedlist.refresh.interval";

    // Heartbeat stats aggregation refresh interval
    public static final String ParamHbStatsAggregationRefreshIntervalKey = "cldb.hbstats.aggregation.refresh.interval";
    // character seperator for cleared Alarm keys
    public static final char CLEAREDALARMS_KEY_SEPERATOR = '.';

    /* CID GENERATOR BOUNDARIES */

    public static final int RwCidGeneratorPoolThresholdDefaultLow = 30 * 1024;
    /**
     * The low threshold must stay below the high one: 30 * 1024 = 30,720 against 100 * 1024 =
     * 102,400.
     */
    public static final int RwCidGeneratorPoolThresholdDefaultHigh = 100 * 1024;

    /**
     * The snap pool thresholds are 600 * 1024 = 614,400 and 2 * 1024 * 1024 = 2,097,152. They are
     * larger than the RW pair, in the same order as the amortize factors, 1024 against 64.
     */
    public static final int SnapCidGeneratorPoolThresholdDefaultLow = 600 * 1024;
    public static final int SnapCidGeneratorPoolThresholdDefaultHigh = 2 * 1024 * 1024;

    // Allowed bitmap size while generating ids
    private static final int MaxAllowedBitsetSizeDefault = 2048;

    // Default amortized CID for incrementing cid pool
    public static final int CidGeneratorBumpDeltaDefault = 2048;

    // Amortization factor for the RW Cid
    public static final int RwCidAmortizeFactor = 64;

    // Amortization factor for the SNAP Cid
    public static final int SnapCidAmortizeFactor = 1024;

    // The minmax refresh interval in seconds.
    public static final int MinMaxRefreshSeconds = 60;

    // Min Sorted List Refresh Interval
    public static final int SortedListRefreshSecondsDefault = 2;

    // Heartbeat stats aggregation refresh interval
    public static final int HbStatsAggregationRefreshSeconds = 10;
    //
    // Role balancing interval and threshold parameters
    //
    public static final String ParamRBalMastersSizeTolerance =
            "cldb.role.balancer.replicassize.tolerance";

    public static final String ParamRBalTailsSizeTolerance =
            "cldb.role.balancer.tails.size.tolerance";

    public static final String ParamRBalReplicasCountTolerance =
            "cldb.role.balancer.replicascount.tolerance";

    // Strategy to use for role balancing
    public static final String ParamRoleBalancingStrategy =
            "cldb.role.balancer.strategy";

    // Time in seconds to inhibit alarm re-raise after a clear
    public static final String ParamRBalAlarmsInhibitionTime =
            "rbal.alarms.inhibition.time.secs";

    // Time in seconds to keep history data for the balancer
    public static final String ParamBalEntryRetentionTime =
            "bal.entry.retention.time.secs";

    // a unique host and fqdn strings for the node
    public String hostname = null;

    // a unique id for differentiating nodes running
    // the same cldb software
    public long serverId = 0;

    public final String PATH_SEP = "/";

    /**
     * Each flag is a distinct power of two, so several conditions can be OR-ed into one long mask
     * and tested with AND. For example, root partition full plus core present gives 1 | 4 = 5. A
     * new flag must take the next free bit, 32, and must never reuse one of these.
     */
    public static final long ROOT_PARTITION_FULL = 1; // 2^0
    public static final long OPT_MAPR_FULL = 2; // 2^1
    public static final long CORE_PRESENT = 4; // 2^2
    public static final long KEYSTORE_CERTIFICATE_NEAR_EXPIRATION = 8; // 2^3
    public static final long TRUSTSTORE_CERTIFICATE_NEAR_EXPIRATION = 16; // 2^4
    /**
     * Counted in MB: 10 * 1024 = 10240. It is the default for ParamMultiMfsMemoryPerInstance.
     */
    private static final Integer TEN_GIGABYTES = 10240;

    // multimfs heuristics/defaults
    private static final Integer NUMDISKS_PERINSTANCE_DEFAULT = 20;
    /**
     * Zero here is a sentinel rather than a count, as the trailing comment states.
     */
    private static final Integer NUMSPS_PERINSTANCE_DEFAULT = 0; //let the calculation decide
    private static final Integer NUMINSTANCES_PERNODE_DEFAULT=0; //let the calculation decide
    public final String ParamHighMemoryAlarmThreshold = "mfs.high.memory.alarm.threshold";
    
    public final String ParamDisableMetricsCompression = "mfs.disable.metrics.compression";
    public final String ParamEnableAuditAsStream = "mfs.enable.audit.as.stream";

    public final String ParamMultiMfsNumDisksPerInstance = "multimfs.numdisks.perinstance";
    public final String ParamMultiMfsNumSpsPerInstance = "multimfs.numsps.perinstance";
    public final String ParamMultiMfsNumInstancesPerNode = "multimfs.numinstances.pernode";
    public final String ParamMultiMfsMemoryPerInstance = "multimfs.memory.perinstance";

    // To support Fast MFS Failover
    public static final String ParamIsFastFailoverMode = "mfs.feature.fastfailover";

    // Assign Container Cache Entry Inactivity Threshold in Minutes
    public final String ParamAssignCacheInactivityThreshold = "cldb.assigncache.inactivity.threshold";
    private static final int ASSIGNCACHE_INACTIVITY_THRESHOLD_DEFAULT = 30;

    public final String ParamFsReRegistrationWaitTime = "cldb.fs.reregistration.wait.time";

    private static final int FS_REREGISTRATION_WAITTIME_DEFAULT = 15;

    private static final int LOCAL_VOLUME_TOPOLOGY_TRIM_INDEX_DEFAULT = 0;

    // SnapshotDB Lite feature support
    public static final String ParamSnapshotDBLiteSupport = "mfs.feature.snapshotdb.lite";
    public static final String ParamSnapshotDBLiteEnableRequest = "mfs.feature.snapshotdb.lite.enable";
    protected static final String ParamThrottleSnapshotKeysDeletion = "cldb.throttle.snapshot.keys.deletion";

    protected static final String ParamNumSnapRemovalThreads = "cldb.snapshot.removal.thread.count";
    protected static final String ParamNumSchedulingTaskThreads = "cldb.scheduling.task.thread.count";

    // Switch for CLDB to enable verbose logging
    public static final String ParamCldbVerboseLogging = "cldb.verbose.logging.enabled";

    public static final String ParamSkipSPOfflineOnReadCrcError = "skip.sp.offline.on.read.crc.error";

    // Operator can opt-in to support MapR RDMA transport
    public static final String ParamSupportRdmaTransport = "support.rdma.transport";

    /**
     * 4 * 1024 = 4096.
     */
    public static final int NUM_SNAPSHOTS_PER_VOLUME_DEFAULT = 4 * 1024;
    public static final String ParamMaxSnapshotsPerVolume = "cldb.max.snapshots.per.volume";

    public static final String ParamPreventVolumeSkewByDBal = "prevent.volume.skew.by.diskbalancer";

    // MastGw specific flags
    public static final String ParamMastGwDisableSharding = "mastgateway.disable.sharding";

    public static final String ParamHonorTopologyForCriticalReplication = "honor.topology.for.critical.replication";

    public static final String ParamHonorLabelForCriticalReplication = "honor.label.for.critical.replication";

    public static final String ParamEcBlacklistEnospaceNodes = "ec.blacklist.enospace.nodes";

    public final String ParamLogArchiverEnabled = "cldb.logarchiver.enabled";
    /**
     * 50 nodes.
     */
    public final int CLDB_LOG_ARCHIVER_ENABLE_NUM_NODES = 50;
    /**
     * 1024L * 1024L * 1024L = 1,073,741,824 MB. The long literals keep the product in long
     * arithmetic, so scaling it once more by 1024 would not wrap past 2^31 as an int product
     * would.
     */
    public final long CLDB_LOG_ARCHIVER_CLUSTER_CAPACITY_THRESHOLD_MB = 1024L * 1024L * 1024L; // 1 PB
    /**
     * The archiver has three distinct states, 0, 1 and 2. ParamLogArchiverEnabled defaults to 2 in
     * mutableConfigs.
     */
    public final int CLDB_LOG_ARCHIVER_DISABLED = 0;
    public final int CLDB_LOG_ARCHIVER_ENABLED = 1;
    public final int CLDB_LOG_ARCHIVER_UNINITIALIZED = 2;

    public final String ParamTierOpFailureCountThresholdForAlarm = "cldb.tierop.failure.count.foralarm";

    public static final String ParamLabelBasedStorageSupport = "cldb.lbs.support";

    public final String ParamS3TableVolumesPath = "s3.tables.volume.path";
    public final String ParamS3DomainsPath = "s3.domains.path";
    public final String ParamS3EnterpriseTablesVolumeName = "s3.enterprise.tables.volume.name";
    public final String ParamS3ClusterTablesVolumeName = "s3.cluster.tables.volume.name";
    public final String ParamSmtpUpgradeLogThreshold = "cldb.smtp.upgrade.log.threshold.minutes";
    public static final String ParamS3MaxPermanentKeys = "cldb.s3.max.permanent.keys";

    /**
     * These keys are read from the proto default instance during class initialization. They are
     * then used as map keys, so they cannot be null there.
     */
    public static final String AuditParamForceAuditEnable =
            CLDBProto.S3AuditParamKeys.getDefaultInstance().getS3ForceAuditEnable();
    public static final String AuditParamRetentionPeriod =
            CLDBProto.S3AuditParamKeys.getDefaultInstance().getS3AuditRetentionPeriod();
    public static final String AuditParamAlarmingAuditVolumeSize =
            CLDBProto.S3AuditParamKeys.getDefaultInstance().getS3AlarmingAuditVolumeSize();

    public static final String ClusterGroupTableRefreshTimerSecs = "cldb.cluster.group.table.refresh.timer";

    public static final String ParamUsageExportHpeEmailAddr = "cldb.usage.export.email.hpeaddr";
    public static final String UsageExportHpeEmailAddrDefault = "usage-reports@reports.example";

    public static final String ClusterUsageFileIntervalDays = "cldb.volume.storage.collection.timer";
    /**
     * The default for ClusterUsageFileIntervalDays. It is an instance field, while its key is
     * static.
     */
    public final int CLDB_USAGE_FILE_INTERVAL = 90;
    
    public static final String ClusterDisableTokenFile = "cldb.cluster.services.disable.file";
    public static final String ClusterDisableTokenFileDefault = "services-enable.token";

    public static final String ClusterServicesCheckTimer = "cldb.cluster.services.check.timer";
    /**
     * Stored in mutableConfigs under ClusterServicesCheckTimer.
     */
    public static final int ClusterServicesCheckTimerDefault = 600000;
    
    public static final String UsageReportSocketTimeoutSecs = "cldb.usage.report.socket.timeout.secs";
    public static final String UsageReportConnectTimeoutSecs = "cldb.usage.report.connect.timeout.secs";
    public static final String UsageReportConnectRequestTimeoutSecs = "cldb.usage.connect.request.timeout.secs";
    /**
     * 5 * 60 * 1000 = 300,000. The three defaults below all take this one value and become
     * compile-time constants, so other classes keep the value they were compiled with.
     */
    public static final int UsageReportTimeoutDefault = (5 * 60 * 1000);
    public static final int UsageReportSocketTimeoutDefault = UsageReportTimeoutDefault;
    public static final int UsageReportConnectTimeoutDefault = UsageReportTimeoutDefault;
    public static final int UsageReportConnectRequestTimeoutDefault = UsageReportTimeoutDefault;
    
    public static final String UsageReportRetryIntervalSecs = "cldb.usage.report.retry.interval.secs";
    public static final String UsageReportRetryCount = "cldb.usage.report.retry.count";
    public static final String UsageReportReAttemptIntervalSecs = "cldb.usage.report.reattempt.interval.secs";
    public static final String UsageReportUploadIntervalSecs = "cldb.usage.report.upload.interval.secs";
    public static final String UsageReportUploadAfterRenewIntervalSecs = "cldb.usage.report.uploadafterrenew.secs";
    
    public static final int UsageReportRetryIntervalSecsDefault = 5;
    public static final int UsageReportRetryCountDefault = 3;
    /**
     * 60 * 60 = 3600 seconds; 1208 gives 30 * 60 = 1800.
     */
    public static final int UsageReportReAttemptIntervalSecsDefault = (60 * 60);
    public static final int UsageReportUploadIntervalSecsDefault = (30 * 60);
    public static final int UsageReportUploadAfterRenewIntervalSecsDefault = 30;
    
    public static final String UsageReportProxyPort = "cldb.usage.report.proxy.port"; 
    /**
     * 80 is the standard HTTP port.
     */
    public static final int UsageReportProxyPortDefault = 80; 

    public static final String UsageReportRenewCredsSecs = "cldb.usage.report.renewcreds.secs";
    /**
     * 30 * 24 * 60 * 60 = 2,592,000 seconds, which is 30 days.
     */
    public static final int UsageReportRenewCredsDefaultSecs = (30 * 24 * 60 * 60);

    public static final String KeyServiceEnabled = "cldb.key.svc.enabled";
    /**
     * 1 turns the key service on by default.
     */
    public static final int KeyServiceEnabledDefault = 1;
    
    public static final String KeyServiceSocketTimeoutSecs = "cldb.key.svc.socket.timeout.secs";
    public static final String KeyServiceConnectTimeoutSecs = "cldb.key.svc.connect.timeout.secs";
    public static final String KeyServiceConnectRequestTimeoutSecs = "cldb.usage.svc.connect.request.timeout.secs";
    /**
     * 300,000, the same base value as UsageReportTimeoutDefault, shared by the three key service
     * defaults below.
     */
    public static final int KeyServiceTimeoutDefault = (5 * 60 * 1000);
    public static final int KeyServiceSocketTimeoutDefault = KeyServiceTimeoutDefault;
    public static final int KeyServiceConnectTimeoutDefault = KeyServiceTimeoutDefault;
    public static final int KeyServiceConnectRequestTimeoutDefault = KeyServiceTimeoutDefault;

    public static final String KeyServiceRetryIntervalSecs = "cldb.key.svc.retry.interval.secs";
    public static final String KeyServiceRetryCount = "cldb.key.svc.retry.count";
    public static final String KeyServiceReAttemptIntervalSecs = "cldb.key.svc.reattempt.interval.secs";

    public static final int KeyServiceRetryIntervalSecsDefault = 5;
    public static final int KeyServiceRetryCountDefault = 3;
    public static final int KeyServiceReAttemptIntervalSecsDefault = (60 * 60);

    public static final String KeyServiceProxyPort = "cldb.key.svc.proxy.port";
    public static final int KeyServiceProxyPortDefault = 80;

    public static final String KeyServiceRenewCredsSecs = "cldb.key.svc.renewcreds.secs";
    /**
     * 15 * 24 * 60 * 60 = 1,296,000 seconds, which is 15 days, half the usage report interval.
     */
    public static final int KeyServiceRenewCredsDefaultSecs = (15 * 24 * 60 * 60);

    public static final String ParamAllowVolMountOnRoot="cldb.mfs.allow.volmount.onroot";

    // New parameters for proxy.
    public static final String ParamClusterHttpsProxy = "cldb.https.proxy";
    public static final String ParamClusterHttpProxy = "cldb.http.proxy";

    // Emergency configuration to bypass activation key check
    // Never use this unless you know what you are doing.
    public static final String ParamBypassActivationKeyCheck = "cldb.killswitch.bypass.act.key.check";
    /**
     * 0 leaves the activation key check in force.
     */
    public static final int ParamBypassActivationKeyCheckDefault = 0;

    /**
     * Each instance gets its own map with these defaults. Field initializers and instance
     * initializer blocks run top to bottom on every construction, so this field must stay above
     * the block that fills it. ConcurrentHashMap throws NullPointerException on a null key or
     * value, so every constant used as a key or value below must already hold a value when the
     * block runs. A repeated key replaces the earlier default without warning: the last put wins.
     */
    public Map<String, Integer> mutableConfigs = new ConcurrentHashMap<String, Integer>();
    {
        // Set all configuration values here. For now most of them are integers.
        mutableConfigs.put("cldb.fileserver.heartbeat.interval.sec", 1);
        // If read as a multiple of the 1-second heartbeat on the previous line, this is one
        // activity report every 3 seconds.
        mutableConfigs.put("cldb.fileserver.activityreport.interval.hb.multiplier", 3);
        mutableConfigs.put(ParamMirrorMemoryFactor, 70);
        mutableConfigs.put(ParamSsoTempTicketExpiryTime, 20);
        // The following parameter controls the duration for which an expired license will be accepted
        mutableConfigs.put(ParamLicenseGracePeriod, 15);
        mutableConfigs.put(ParamKeyCloakCacheExpiry, 15);
        
        // number of heartbeats between container reports
        mutableConfigs.put("cldb.fileserver.containerreport.interval.hb.multiplier", 30 * 60);
        mutableConfigs.put("cldb.default.chunk.sizemb", 256);
        // This literal key and the other literal keys from here to
        // "cldb.datacontainer.block.updates.max.sec" must match their Param... constants character
        // for character. A mismatch stores the default under a key that lookups through the
        // constant never see. 32 * 1024 = 32768 MB, the same size as EC_CONTAINER_DEFAULT_SIZE_MB.
        mutableConfigs.put("cldb.container.sizemb", 32 * 1024);
        mutableConfigs.put("cldb.fullcontainers.usage.percentage", 60);
        mutableConfigs.put("cldb.containers.create.count", 5);

        mutableConfigs.put("cldb.container.assign.buffer.sizemb", 1024);

        // A voucher is a container assignment ticket obtained against each assign request
        mutableConfigs.put("cldb.container.assign.voucher.purge.interval.sec",
                CLDBConstants.SECONDS_PER_FIFTEEN_MINUTES);

        mutableConfigs.put("cldb.active.writer.purge.interval.sec", 30);

        mutableConfigs.put("cldb.container.create.diskfull.threshold", 85);

        mutableConfigs.put("cldb.container.alloc.selector.algo", 0);

        mutableConfigs.put("cldb.container.block.updates.max.sec", 5 * 60);

        mutableConfigs.put("cldb.datacontainer.block.updates.max.sec", 1);

        // sleep interval for periodic threads checking for fileserver heartbeats
        mutableConfigs.put("cldb.heartbeat.monitor.sleep.interval.sec", 60);

        // # of hours an fs needs to be offline before it can be purged
        mutableConfigs.put("cldb.purge.delay.hours", 1);

        // value of 1 enables restart detection
        mutableConfigs.put("cldb.detect.cluster.restart", 1);

        // value of 1 enables volume spread
        mutableConfigs.put("cldb.limit.volume.spread", 1);
        // The value comes from the private MAX_META_CONTAINER_ALLOWED, 512. The literal key is the
        // same text as ParamMetaContainerMaxAllowed.
        mutableConfigs.put("cldb.max.meta.container", MAX_META_CONTAINER_ALLOWED);
        //If we have more than ParamActiveWriterThreshold containers writing to a fileserver
        //then for getting the file locations we give containers which is not written to in the last ParamActiveWriterPurgeIntervalSec
        mutableConfigs.put("cldb.active.writer.threshold", 8);
        mutableConfigs.put("cldb.nodes.volumes.large.cluster", 10000);
        mutableConfigs.put("cldb.nodes.topology.limit", 20);
        // if the cldb jvm pauses for more than 1 sec, it generates an alert
        mutableConfigs.put(ParamJvmAcceptableDelay, 1000);
        mutableConfigs.put(ParamAcrBacklog, 5);

        // 5 * 60 = 300 s to mark a fileserver inactive, well before the 60 * 60 = 3600 s in the
        // next line.
        mutableConfigs.put("cldb.fs.mark.inactive.sec", 5 * 60);
        mutableConfigs.put("cldb.fs.mark.rereplicate.sec", 60 * 60);

        // how often we will try to fix over or under replicated containers
        mutableConfigs.put("cldb.replication.sleep.interval.sec", 15);
        // how many containers we copy in each iteration
        mutableConfigs.put("cldb.replication.process.num.containers", 60);
        // 120 s between table scans, eight times the 15 s replication sleep above.
        mutableConfigs.put("cldb.replication.tablescan.interval.sec", 120);
        mutableConfigs.put("cldb.replication.max.in.transit.containers.per.sp", 4);
        mutableConfigs.put("cldb.fs.workallocator.num.workunits", 80);
        mutableConfigs.put("cldb.fs.workallocator.num.volume.workunits", 50);

        // Min fileservers needed for the volume create operation
        mutableConfigs.put("cldb.min.fileservers", 1);
        // Replication factor for new files & directories created on volume
        mutableConfigs.put("cldb.volumes.default.replication", 3);
        // Number of Replicas where write is guaranteed to succeed
        mutableConfigs.put("cldb.volumes.default.min.replication", 2);
        // Replication factor for namespace containers
        mutableConfigs.put(ParamDefaultNamespaceContainerReplication, 3);
        // Number of Replicas where write is guaranteed to succeed
        mutableConfigs.put(ParamDefaultNamespaceContainerGuranteedReplication, 2);
        // Number of minutes to wait for a snapshot being created to be reported before deleting it.
        mutableConfigs.put("cldb.snapshots.inprogress.cleanup.minutes", 30);
        // time the cldb will hold off newly acquired mastership
        mutableConfigs.put(ParamCLDBForceMasterMinutes, 1);
        // 15 minutes for strong replication, against the 1 minute set for plain force master.
        mutableConfigs.put(ParamCLDBForceMasterStrongReplMinutes, 15);
        // this is the number of minutes cldb remains in startup
        // and waits on a rw master to be elected
        mutableConfigs.put("cldb.startup.waitfor.null.master.return.minutes", 5);

        // Ganglia metrics
        mutableConfigs.put("cldb.ganglia.cldb.metrics", 0);
        // All four metrics outputs are off by default.
        mutableConfigs.put("cldb.ganglia.fileserver.metrics", 0);
        mutableConfigs.put("cldb.cldb.metrics", 0);
        mutableConfigs.put("cldb.fileserver.metrics", 0);

        // alarm raising thresholds
        mutableConfigs.put("cldb.cluster.almost.full.percentage", 90);
        // Topology and label use the same 90 percent threshold as the cluster.
        mutableConfigs.put("cldb.topology.almost.full.percentage", 90);
        mutableConfigs.put("cldb.label.almost.full.percentage", 90);

        // The Disk Balancer parameters
        // Start after 30 minutes
        mutableConfigs.put("cldb.balancer.startup.interval.sec", 30 * 60);

        // DiskBalancer will start for FS where FS metrics > DiskThreshold
        mutableConfigs.put("cldb.balancer.disk.threshold.percentage", 70);

        // 2 * 60 = 120 s.
        mutableConfigs.put("cldb.balancer.disk.sleep.interval.sec", 2 * 60);

        // % of nodes on which disk balancer can move volumes
        mutableConfigs.put("cldb.balancer.disk.max.switches.in.nodes.percentage", 10);

        mutableConfigs.put(ParamMaxMFSRpcPortInLookup, 0);

        // DataBalancer (DBAL) average bin size
        mutableConfigs.put("dbal.avg.bin.size", 20);

        // Below-average and above-average bins default to the same size as the average bin, 20.
        // Overused bins default to 3.
        mutableConfigs.put("dbal.below.avg.bin.size", 20);
        mutableConfigs.put("dbal.above.avg.bin.size", 20);

        mutableConfigs.put("dbal.overused.bin.size", 3);

        mutableConfigs.put("cldb.balancer.disk.overused.threshold", 90);

        // Balancing of below average bins runs every 360 ticks
        mutableConfigs.put("dbal.below.avg.bins.balancing.frequency", 6 * 60);
        // If the balancing check is the ratio test quoted at ParamDBalLowerBinsBalancingThreshold,
        // then (lower / avg) * 100 < 0 is never true for non-negative bin sizes. The default 0
        // therefore never triggers it.
        mutableConfigs.put("dbal.below.avg.bins.balancing.threshold", 0);

        // Interval controls how often the disk loads can be logged.
        mutableConfigs.put("dbal.loadtracker.info.log.frequency", 10);

        // This is the delta value before repopulating SP bins.
        mutableConfigs.put ("cldb.balancer.disk.deltaToRepopulateStoragePoolsBins", 5);

        // the interval between two balancing action performed on the same container
        // in seconds
        mutableConfigs.put("cldb.balancer.role.sleep.interval.sec", 15 * 60);
        // 1 keeps the role balancer paused until this is changed.
        mutableConfigs.put("cldb.balancer.role.paused", 1);

        // % of nodes on which role balancer can switch roles
        mutableConfigs.put("cldb.balancer.role.max.switches.in.nodes.percentage", 10);

        // containers whose active read or write has last took place in the last
        // `cldb.balancer.role.skip.container.active.sec` seconds are not considered
        mutableConfigs.put("cldb.balancer.role.skip.container.active.sec", 10 * 60);

        //Disable the logging from role balancer
        mutableConfigs.put(ParamRoleBalancerLoggginOn, 0);

        // The size tolerances start at 0 and the replica count tolerance at 1.
        mutableConfigs.put(CLDBConstants.ParamRBalMastersSizeTolerance, 0);
        mutableConfigs.put(CLDBConstants.ParamRBalTailsSizeTolerance, 0);
        mutableConfigs.put(CLDBConstants.ParamRBalReplicasCountTolerance, 1);

        // 5 * 60 = 300 s each.
        mutableConfigs.put(CLDBConstants.ParamRBalAlarmsInhibitionTime, 5 * 60);
        mutableConfigs.put(CLDBConstants.ParamBalEntryRetentionTime, 5 * 60);

        mutableConfigs.put ("cldb.dialhome.metrics.file.rotation.period", 365);
        // 120 * 1000 = 120,000; the next line gives 30 * 60 * 1000 = 1,800,000.
        mutableConfigs.put ("cldb.dialhome.metrics.poll.interval", (120 * 1000));
        mutableConfigs.put("cldb.dialhome.metrics.storage.interval", (30 * 60 * 1000));

        mutableConfigs.put("cldb.max.parallel.resyncs.star", 3);
        // Container, snap container and snapshot ids all start at 1.
        mutableConfigs.put(ParamMinContainerId, 1);
        mutableConfigs.put(ParamMinSnapContainerId, 1);
        // Feature switches start at 0, meaning off.
        mutableConfigs.put("cldb.feature.cid.reuse", 0);
        mutableConfigs.put("cldb.feature.optimize.volume.kvstores", 0);
        mutableConfigs.put("mfs.feature.enforce.min.replication", 0);
        mutableConfigs.put("mfs.feature.name.container.size.control", 0);
        mutableConfigs.put("mfs.feature.external.ip", 0);
        mutableConfigs.put("mfs.feature.disk.flush", 0);
        mutableConfigs.put(ParamDisableResyncRole, 0);
        mutableConfigs.put(ParamDisableSecondaryResyncRole, 0);
        mutableConfigs.put(ParamMinSnapId, 1);
        // This seeds the volume epoch from CLDB_REPLICA_EPOCH_START, which is 2, one below
        // CLDB_EPOCH_START.
        mutableConfigs.put(ParamCLDBVolumeEpoch, CLDB_REPLICA_EPOCH_START);
        // 3 * 60 = 180 seconds.
        mutableConfigs.put(ParamCLDBRestartWaitTimeSec, 3 * 60);
        mutableConfigs.put("cldb.log.fileserver.timeskew.interval.mins", 60);
        // 3600 seconds, which is one hour.
        mutableConfigs.put(ParamCLDBFSSummaryLogIntervalSec, 3600);

        mutableConfigs.put("cldb.volumemirror.numresyncpernode", 16);

        mutableConfigs.put(ParamCriticalBalancerPaused, 0);
        // Over replication pauser
        mutableConfigs.put(ParamOverBalancerPaused, 0);
        // 12 * 100 = 1200. The value is read as a percentage per the comment on
        // ParamMaxResyncsInNodesPercentage, so it means twelve times its base.
        mutableConfigs.put(ParamMaxResyncsInNodesPercentage, 12 * 100);
        mutableConfigs.put(ParamReplicationManagerStartMins, 15);
        // 3 * 60 = 180 minutes, shorter than the 12 * 60 = 720 minutes on the next line.
        mutableConfigs.put(ParamRMWaitBeforeCopyOnSameRackMins, 3 * 60);
        mutableConfigs.put(ParamRMWaitRackViolatedForkCopyMins, 12 * 60);
        mutableConfigs.put(ParamContainerResyncNoSpaceFailWait, 30);
        mutableConfigs.put(ParamUnknownContainersRecountDelayMin, 5);
        //flag to identify stale containers
        mutableConfigs.put(ParamReportedStaleContainersSentinel, 300000);
        //fs reporting count to ignore stalecontainers
        mutableConfigs.put(ParamStaleReportingServersSentinel, 10);
        mutableConfigs.put(ParamEnableReplicaChainCorrection, 1);

        // 4 * 30 = 120.
        mutableConfigs.put(ParamContainerEnospcNumSkipAcr, 4 * 30);

        //This is keyword for upgrade for Correcting the replication factor
        mutableConfigs.put(ParamUpgradeFixForMinReplDone, 0);

        // Upgrade markers start at 0, meaning the step has not been recorded as done.
        mutableConfigs.put(ParamUpgradeFixForEmptyAclsDone, 0);

        mutableConfigs.put(ParamUpgradeFixForAeKeyComparatorDone, 0);

        mutableConfigs.put(ParamUpgradeFixForAssignAtimeForOlderVolumesDone, 0);

        mutableConfigs.put(ParamUpgradeFixForDelegatedAdminAclsDone, 0);

        //This is keyword for setting Max Inodes per Volume from 20 Million to 50 Million
        mutableConfigs.put(ParamUpgradeFixForMaxInodesPerVolumeDone, 0);

        // control flag for enabling the reduction of the container size
        mutableConfigs.put(ParamReduceContainerSize, 0);

        // These markers also start at 0, meaning not done.
        mutableConfigs.put(CopiedTableUpgrade, 0);

        mutableConfigs.put(UseVolIdInMapCache, 0);
        mutableConfigs.put(ParamEnableContainerRecordCtime, 1);

        mutableConfigs.put(StringTableConversionDone, 0);
        mutableConfigs.put(SpCntrMapTableConversionDone, 0);

        // 24 hours.
        mutableConfigs.put(ParamDelayContainerDeletionHours, 24);

        mutableConfigs.put(ParamDelayAcceptUnknownReplicaMins, 5);

        // Set UID/GID
        mutableConfigs.put(ParamMaprUserUid, 0);
        mutableConfigs.put(ParamMaprUserGid, 0);

        // Squash/reject root user in the NFS gateway
        mutableConfigs.put(ParamSquashRoot, 0);
        mutableConfigs.put(ParamRejectRoot, 0);

        // How often to refresh container location for NFS
        mutableConfigs.put(ParamNfsRefreshCidCacheSecs, 60 * 60);
        mutableConfigs.put(ParamNfsRefreshVolCacheSecs, 60 * 60);

        // 24 * 60 = 1440 minutes, which is one day.
        mutableConfigs.put(ParamDelayDeadNfsDeletionMins, 24 * 60);

        // The alarm threshold starts equal to the per-volume maximum of 50,000,000 inodes.
        mutableConfigs.put(ParamCLDBMaxInodesPerVolumeAlarmThreshold, CLDB_MAX_INODES_PER_VOLUME);
        // 500 * 1024 = 512,000 MB.
        mutableConfigs.put(ParamCLDBDefaultMaxNamespaceSizeMbAlarmThreshold, CLDB_DEFAULT_MAX_NAMESPACE_SIZE_MB);

        // feature flags, negotiated with the fileservers
        mutableConfigs.put("bulk.container.create.support", 0);
        // Every fileserver feature flag starts at 0 until it is negotiated.
        mutableConfigs.put("mfs.feature.sealfile.support", 0);
        mutableConfigs.put("mfs.feature.devicefile.support", 0);
        mutableConfigs.put("mfs.feature.fastacr.support", 0);
        mutableConfigs.put("mfs.feature.rwmirror.support", 0);
        mutableConfigs.put("mfs.feature.volume.upgrade", 0);
        mutableConfigs.put("mfs.feature.tables", 0);
        mutableConfigs.put("mfs.feature.bulkwrite", 0);
        mutableConfigs.put("mfs.feature.db.spillv2.support", 0);
        mutableConfigs.put("mfs.feature.db.ace.support", 0);
        mutableConfigs.put("mfs.feature.db.regionmerge.support", 0);
        mutableConfigs.put("mfs.feature.filecipherbit.support", 0);
        mutableConfigs.put("mfs.feature.sercmd.support", 0);
        mutableConfigs.put("mfs.feature.db.bulkload.support", 0);
        mutableConfigs.put("mfs.feature.audit.support", 0);
        mutableConfigs.put("mfs.feature.db.repl.support", 0);
        mutableConfigs.put("mfs.feature.db.streams.v6.support", 0);
        mutableConfigs.put("mfs.feature.db.streams.v6dot1.support", 0);
        mutableConfigs.put("mfs.feature.streams.connect.support", 0);
        mutableConfigs.put("mfs.feature.fileace.support", 0);
        mutableConfigs.put("mfs.feature.hardlinks.support", 0);
        mutableConfigs.put("mfs.feature.db.json.support", 0);
        mutableConfigs.put("mfs.feature.fastinodescan.support", 0);
        mutableConfigs.put("mfs.feature.mast.support", 0);
        mutableConfigs.put("mfs.feature.storage.tiering.support", 0);
        mutableConfigs.put("mfs.feature.snapshot.restore.support", 0);
        mutableConfigs.put("mfs.feature.container.sharding.support", 0);

        // 100 ms per increment.
        mutableConfigs.put(ParamCLDBHeartbeatIncrementMillis, 100);
        // once we know how many unique containers are being reported
        // we will use this parameter to see if we will scale
        mutableConfigs.put(ParamCLDBHeartbeatScaleThreshold, 500);

        // this is the number of heartbeats that ensures we record a heartbeat
        // to the last contacted time before declaring that the mfs has
        // not reported for lifetime and deleting it
        mutableConfigs.put(ParamMfsHeartbeatTimeoutMultiple, 10);

        mutableConfigs.put(
                ParamMfsUseContainerModificationHistory,
                1);

        mutableConfigs.put(ParamMfsContainerDeleteThrottleFactor, 2);
        mutableConfigs.put(CldbMaxForceMasterThreads, 2);
        mutableConfigs.put(ParamCLDBKeyDeletesPerSec, 300);
        mutableConfigs.put(ParamMaxSplitsInNodesPercentage, 20);

        // 32 * 1024 = 32,768 KB, which is the 32 MB stated at ParamDBMaxRowSizeKb.
        mutableConfigs.put(ParamDBMaxRowSizeKb, 32 * 1024);
        mutableConfigs.put(ParamDBVolumeARIntervalSecs, 5 * 60);
        mutableConfigs.put(ParamHighMemoryAlarmThreshold, 110);
        mutableConfigs.put(ParamDisableMetricsCompression, 1);
        mutableConfigs.put(ParamEnableAuditAsStream, 0);
        mutableConfigs.put(ParamDBParallelCopyRegions, 2);
        mutableConfigs.put(ParamDBParallelCopyTables, 8);
        mutableConfigs.put(ParamDBParallelReplicaSetups, 8);
        mutableConfigs.put(ParamDBCopyNetworkIOThrottleFactor, 6);
        mutableConfigs.put(ParamDBEnableCopyOptimization, 0);
        // 14 days is 1,209,600 s. The maximum on the next line, 30 days or 2,592,000 s, stays
        // above it.
        mutableConfigs.put(ParamSecurityUserTicketDurationSeconds, 14 * 24 * 60 * 60);
        mutableConfigs.put(ParamSecurityUserTicketMaxDurationSeconds, 30 * 24 * 60 * 60);
        mutableConfigs.put(ParamSecurityUserTicketRenewDurationSeconds, 30 * 24 * 60 * 60);
        // 90 days is 7,776,000 s, above the 30-day renew default. All four values fit in an int.
        mutableConfigs.put(ParamSecurityUserTicketRenewMaxDurationSeconds, 90 * 24 * 60 * 60);
        // 10 hours
        mutableConfigs.put(ParamSecurityBlacklistCleanupDurationSeconds, 10 * 60 * 60);
        mutableConfigs.put(ParamSecurityResolveUser, 0);
        mutableConfigs.put(ParamCLDBContainerAssignTimeoutSec, 45);
        mutableConfigs.put(ParamCLDBSnapshotUsageUpdateTimeoutSec, 30);
        // 360 minutes, which is six hours, for both atime settings.
        mutableConfigs.put(ParamCLDBVolumeAtimeUpdateIntervalMin, 360);
        mutableConfigs.put(ParamCLDBAtimeThrForRecentlyAccessedMin, 360);
        mutableConfigs.put(ParamTakeSnapshotOnConvert, 0);
        mutableConfigs.put(ParamConcurrentMirrorOps, 50);
        mutableConfigs.put(ParamMirrorSrcSnapExpiryDays, 30);
        mutableConfigs.put(ParamAuditDataAccess, 0);
        mutableConfigs.put(ParamAuditClusterMgmtOps, 0);
        mutableConfigs.put(ParamAuditDataRetentionPeriod, 30);
        mutableConfigs.put(ParamAuditClusterRetentionPeriod, 30);
        // 32 * 1024 = 32,768 MB for both audit volumes.
        mutableConfigs.put(ParamAuditDataVolumeSize, 32 * 1024);
        mutableConfigs.put(ParamAuditClusterVolumeSize, 32 * 1024);
        mutableConfigs.put(ParamContainerFailureThresholdHeartbeats, 15);
        mutableConfigs.put(ParamVipFailureThresholdHeartbeats, 8);
        mutableConfigs.put(ParamPosixClientFailureHeartbeatCount, 4);
        // 5 heartbeats at the 5-second gateway heartbeat on the next line span 25 seconds.
        mutableConfigs.put(ParamGatewayThresholdHeartbeats, 5);
        mutableConfigs.put(ParamGatewayHeartbeatSeconds, 5);
        mutableConfigs.put(ParamS3ServerHeartbeatSeconds, 5);
        mutableConfigs.put(ParamPosixClientHeartbeatSeconds, 10);
        mutableConfigs.put(ParamDeadGatewayJobReschedHeartbeats, 10);
        // set higher for first scan of new gateway
        mutableConfigs.put(ParamDeadGatewayJobReschedNewGwHeartbeats, 60);
        // 600 s between error reports, against 120 s between retries.
        mutableConfigs.put(ParamKvScanErrorReportInterval, 10 * 60);
        mutableConfigs.put(ParamKvScanErrorRetryInterval, 2 * 60);
        mutableConfigs.put(ParamMastGwFcrEnabled, 1);
        // 30 * 60 = 1800 s.
        mutableConfigs.put(ParamMastGwFcrIntervalSecs, 30 * 60);
        mutableConfigs.put(ParamMastGwNumVouchersMax, 0);
        mutableConfigs.put(ParamMastGwNumOffloadVouchers, 4);
        mutableConfigs.put(ParamMastGwNumRecallVouchers, 1);
        // 8 * 1024 * 1024 = 8,388,608.
        mutableConfigs.put(ParamMastGwLargeNumInodes, 8 * 1024 * 1024);
        // 2 * 1024 = 2048 MB. The same value is used for the CTC and purge thresholds below.
        mutableConfigs.put(ParamMastGwLargeNumInodesDataMB, 2 * 1024);
        mutableConfigs.put(ParamTierTaskScheduleRetryEnabled, 0);
        mutableConfigs.put(ParamMastGwLargeNumInodesCtcOptEnabled, 1);
        mutableConfigs.put(ParamMastGwLargeNumInodesRecallPurgeOptEnabled, 1);
        mutableConfigs.put(ParamMastGwRecallPurgeOptEnabled, 1);
        mutableConfigs.put(ParamMastGwLargeNumInodesMinCtcThreshMB, 2 * 1024);
        mutableConfigs.put(ParamMastGwLargeNumInodesMinPurgeMB, 2 * 1024);
        // 8 MB, far below the 2048 MB large-inode purge minimum.
        mutableConfigs.put(ParamMastGwRecallPurgeOptMinPurgeMB, 8);
        mutableConfigs.put(ParamMastGwSkipCtcForQualifiedContainers, 0);
        mutableConfigs.put(ParamGatewayMaxRetryCount, 5);
        // 30 * 60 = 1800 s.
        mutableConfigs.put(ParamGatewayRetryWaitTimeSeconds, 30 * 60);
        mutableConfigs.put(ParamTierJobRetryForVolAssign, 5);
        mutableConfigs.put(ParamTierJobWaitForVolAssign, 30);
        // 10 * 60 = 600 s for the recheck delay.
        mutableConfigs.put(ParamTierGwBalanceDelayRecheck, 10 * 60);
        // 2 * 60 * 60 = 7200 s for the create, delete and new-gateway delays. A dead gateway waits
        // 6 * 60 * 60 = 21,600 s.
        mutableConfigs.put(ParamTierGwBalanceDelayForVolCreate, 2 * 60 * 60);
        mutableConfigs.put(ParamTierGwBalanceDelayForVolDelete, 2 * 60 * 60);
        mutableConfigs.put(ParamTierGwBalanceDelayForNewGateway, 2 * 60 * 60);
        mutableConfigs.put(ParamTierGwBalanceDelayForDeadGateway, 6 * 60 * 60);
        mutableConfigs.put(ParamTierGwBalanceNumVolsPerBatch, 5);
        // auto-offload and auto-compaction frequency. Default to once a day
        mutableConfigs.put(ParamAutoOffloadFrequencyMinutes, 24 * 60);
        mutableConfigs.put(ParamAutoCompactionFrequencyMinutes, 24 * 60);
        // Enabled by default
        mutableConfigs.put(ParamECAutoOffloadEnabled, 1);
        // default to 1TB, auto-offload if volume to be offloaded has active data
        // more than this threshold
        mutableConfigs.put(ParamAutoOffloadThresholdGB, 1024);
        // default to unlimited
        mutableConfigs.put(ParamAutoOffloadMaxVolumesAllowed, 0);
        mutableConfigs.put(ParamIsFastFailoverMode, 0);

        // BEGIN PARAMS for multiMFS code
        mutableConfigs.put(ParamMultiMfsNumDisksPerInstance, NUMDISKS_PERINSTANCE_DEFAULT);
        mutableConfigs.put(ParamMultiMfsNumSpsPerInstance, NUMSPS_PERINSTANCE_DEFAULT);
        mutableConfigs.put(ParamMultiMfsNumInstancesPerNode, NUMINSTANCES_PERNODE_DEFAULT);
        // 10240 MB per instance.
        mutableConfigs.put(ParamMultiMfsMemoryPerInstance, TEN_GIGABYTES);

        // The value comes from the private MAX_CONTAINERS_ALARM_THR, 50,000.
        mutableConfigs.put(ParamMaxContainerAlarmThrPerServer, MAX_CONTAINERS_ALARM_THR);

        // 30, counted in minutes per the comment on ParamAssignCacheInactivityThreshold.
        mutableConfigs.put(ParamAssignCacheInactivityThreshold, ASSIGNCACHE_INACTIVITY_THRESHOLD_DEFAULT);

        mutableConfigs.put(ParamFsReRegistrationWaitTime , FS_REREGISTRATION_WAITTIME_DEFAULT);

        mutableConfigs.put(ParamCLDBLocalVolumeTopologyTrimIndex, LOCAL_VOLUME_TOPOLOGY_TRIM_INDEX_DEFAULT);

        // Zero means false
        mutableConfigs.put(CLDBConstants.ParamSnapshotDBLiteSupport, 0);
        mutableConfigs.put(CLDBConstants.ParamLabelBasedStorageSupport, 0);

        // CID generator and refresh intervals
        mutableConfigs.put(CLDBConstants.ParamMaxAllowedBitsetSize, MaxAllowedBitsetSizeDefault);
        // These are 60, 2 and 10 seconds, taken from the refresh constants above.
        mutableConfigs.put(CLDBConstants.ParamMinMaxRefreshIntervalKey, MinMaxRefreshSeconds);
        mutableConfigs.put(CLDBConstants.ParamSortedListRefreshIntervalKey, SortedListRefreshSecondsDefault);
        mutableConfigs.put(CLDBConstants.ParamHbStatsAggregationRefreshIntervalKey, HbStatsAggregationRefreshSeconds);

        mutableConfigs.put(CLDBConstants.ParamDBalSpRefillUtilityEnabled, 0);
        mutableConfigs.put(CLDBConstants.ParamDBalVolumeBalancingEnabled, 0);
        mutableConfigs.put(CLDBConstants.ParamDBalDiskBalancerEnabled, 0);
        mutableConfigs.put(ParamVolumePurgeTaskFrequency, 60);
        // The value 2 is the same as CLDB_LOG_ARCHIVER_UNINITIALIZED but is written as a literal.
        // If the three archiver states are ever renumbered, this default must change with them.
        mutableConfigs.put(ParamLogArchiverEnabled, 2);

        mutableConfigs.put(ParamRpcDelayAlarmThreshold, 30);
        mutableConfigs.put(ParamRpcIdToTrace, 0);
        mutableConfigs.put(ParamRpcTraceDuration, 10);
        // These delays ascend: 60, 360, 1440. Each step is six times, then four times, the one
        // before.
        mutableConfigs.put("cldb.snapshot.size.update.delay.first", 60);
        mutableConfigs.put("cldb.snapshot.size.update.delay.second", 360);
        mutableConfigs.put("cldb.snapshot.size.update.delay.third", 1440);
        mutableConfigs.put("cldb.snapshot.size.update.completion.delay", 5);
        mutableConfigs.put("cldb.snapshot.size.processor.initial.delay", 5);
        mutableConfigs.put("cldb.snapshot.size.processor.fixed.delay", 5);
        mutableConfigs.put("cldb.snapshot.size.update.delay.threshold", 1000);

        mutableConfigs.put("mfs.feature.metrics.support", 0);
        mutableConfigs.put("mfs.feature.dare", 0);
        mutableConfigs.put("mfs.enforce.dare", 0);

        mutableConfigs.put("cldb.pbs.global.master", 1);
        mutableConfigs.put("cldb.pbs.access.control.enabled", 1);
        mutableConfigs.put("cldb.pbs.max.security.policy", 10000);
        mutableConfigs.put("cldb.pbs.max.unthrottled.compositeid", 1000000);
        mutableConfigs.put("cldb.pbs.compositeid.throttle.sec", 5);
        mutableConfigs.put("cldb.pbs.audit.only.policy.check", 0);

        mutableConfigs.put("cldb.enforce.old.volumes.dare", 1);
        mutableConfigs.put("mapr.volume.dare.default", 1);
        mutableConfigs.put("mapr.dare.alarm.pending", 0);

        // Flag which indicates if we want to provide wire security by default
        mutableConfigs.put("cldb.volume.wire.security.default", 1);
        mutableConfigs.put("cldb.ignore.posix.only.hb.alarm", 1);

        mutableConfigs.put("mfs.feature.pbs", 0);
        mutableConfigs.put("mfs.feature.update.atime", 0);

        mutableConfigs.put("cldb.objectstore.support", 0);
        mutableConfigs.put("cldb.ssl.cert.expiring.alarm.days", 60);
        mutableConfigs.put("ecvolume.num.replicas", 1);
        mutableConfigs.put("ecvolume.min.replicas", 1);
        // Namespace containers on EC volumes default to 3 replicas, against 1 for data.
        mutableConfigs.put("ecvolume.namespace.num.replicas", 3);
        mutableConfigs.put("ecvolume.namespace.min.replicas", 1);
        mutableConfigs.put("ec.verbose.logging", 1);

        // EC Feature Upgrade Related
        mutableConfigs.put("cldb.enable.ec.rebuild.feature", 1);
        mutableConfigs.put("cldb.record.acr.processing.time", 1);

        mutableConfigs.put("cldb.replication.logging.verbose", 0);
        // MapR File System - Resync params on fileserver
        mutableConfigs.put(ParamResyncDiskThrottleFactor, 20);
        mutableConfigs.put(ParamResyncNetworkThrottleFactor, 20);
        mutableConfigs.put(ParamCriticalResyncFactor, 100);

        mutableConfigs.put(CLDBConstants.ParamCldbVerboseLogging, 0);

        // Number of active cluster group containers
        mutableConfigs.put("cldb.num.active.cg.containers", 20);

        mutableConfigs.put(ParamSnapshotRestoreOnUnmountOnly, 1);
        mutableConfigs.put(CLDBConstants.ParamSkipSPOfflineOnReadCrcError, 0);
        mutableConfigs.put(CLDBConstants.ParamSupportRdmaTransport, 1);
        // 4 * 1024 = 4096 snapshots.
        mutableConfigs.put(CLDBConstants.ParamMaxSnapshotsPerVolume, NUM_SNAPSHOTS_PER_VOLUME_DEFAULT);
        mutableConfigs.put("cldb.disable.alarm.history", 1);
        mutableConfigs.put(CLDBConstants.ParamNumSnapRemovalThreads, 8);
        mutableConfigs.put(CLDBConstants.ParamNumSchedulingTaskThreads, 20);
        mutableConfigs.put(ParamTierOpFailureCountThresholdForAlarm, 3);
        mutableConfigs.put(ParamSmtpUpgradeLogThreshold, 5);
        mutableConfigs.put(CLDBConstants.ParamS3MaxPermanentKeys, 2);
        mutableConfigs.put(AuditParamRetentionPeriod, 30);
        mutableConfigs.put(AuditParamAlarmingAuditVolumeSize, 30);
        mutableConfigs.put(ClusterGroupTableRefreshTimerSecs, 120);

        mutableConfigs.put(ClusterUsageFileIntervalDays, CLDB_USAGE_FILE_INTERVAL);
        mutableConfigs.put(UsageSMTPEmailRetryHours, 6);
        mutableConfigs.put(UsageSMTPEmailMaxRetry, 2);
        mutableConfigs.put(ClusterServicesCheckTimer, ClusterServicesCheckTimerDefault);
        // All three start at 300,000 through the shared UsageReportTimeoutDefault.
        mutableConfigs.put(UsageReportSocketTimeoutSecs , UsageReportSocketTimeoutDefault);
        mutableConfigs.put(UsageReportConnectTimeoutSecs , UsageReportConnectTimeoutDefault);
        mutableConfigs.put(UsageReportConnectRequestTimeoutSecs, UsageReportConnectRequestTimeoutDefault);
        mutableConfigs.put(UsageReportRetryIntervalSecs , UsageReportRetryIntervalSecsDefault);
        mutableConfigs.put(UsageReportRetryCount , UsageReportRetryCountDefault);
        mutableConfigs.put(UsageReportReAttemptIntervalSecs , UsageReportReAttemptIntervalSecsDefault);
        mutableConfigs.put(UsageReportProxyPort , UsageReportProxyPortDefault);
        // 2,592,000 s, which is 30 days.
        mutableConfigs.put(UsageReportRenewCredsSecs , UsageReportRenewCredsDefaultSecs);
        mutableConfigs.put(UsageReportUploadIntervalSecs , UsageReportUploadIntervalSecsDefault);
        mutableConfigs.put(UsageReportUploadAfterRenewIntervalSecs , UsageReportUploadAfterRenewIntervalSecsDefault);
        mutableConfigs.put(KeyServiceEnabled , KeyServiceEnabledDefault);
        mutableConfigs.put(KeyServiceSocketTimeoutSecs , KeyServiceSocketTimeoutDefault);
        mutableConfigs.put(KeyServiceConnectTimeoutSecs , KeyServiceConnectTimeoutDefault);
        mutableConfigs.put(KeyServiceConnectRequestTimeoutSecs, KeyServiceConnectRequestTimeoutDefault);
        mutableConfigs.put(KeyServiceRetryIntervalSecs , KeyServiceRetryIntervalSecsDefault);
        mutableConfigs.put(KeyServiceRetryCount , KeyServiceRetryCountDefault);
        mutableConfigs.put(KeyServiceReAttemptIntervalSecs , KeyServiceReAttemptIntervalSecsDefault);
        mutableConfigs.put(KeyServiceProxyPort , KeyServiceProxyPortDefault);
        // 1,296,000 s, which is 15 days.
        mutableConfigs.put(KeyServiceRenewCredsSecs , KeyServiceRenewCredsDefaultSecs);
        mutableConfigs.put(ParamAllowVolMountOnRoot, 1);
    }
    /**
     * Follows the same rules as mutableConfigs. It is declared above its own block, refilled on
     * every construction, and accepts no null key or value, and a later put for the same key wins.
     * An empty string is stored as a real value, so a lookup for that key finds an entry rather
     * than nothing.
     */
    public Map<String, String> mutableConfigsStrings = new ConcurrentHashMap<String, String>();

    {
        // "/" is the root of the topology tree, written with the same separator as the ZooKeeper
        // and table paths.
        mutableConfigsStrings.put(ParamCLDBDefaultVolumeTopology, "/");
        mutableConfigsStrings.put(ParamCLDBDefaultNodeTopology, "/");

        mutableConfigsStrings.put(ParamDialHomeMetricsPostUrl,
                "https://dialhome.example/metrics");

        mutableConfigsStrings.put(ParamDialHomeMetricsJsonpUrl,
                "https://dialhome.example/lookup?callback={callback}&checksum={checksum}");

        // The format is colon-separated groups, each holding three comma-separated integers. The
        // first numbers ascend: 200, 600, 2000, 6000. The value is kept as a plain string, so an
        // edit must keep that shape for whatever parses it.
        mutableConfigsStrings.put(ParamVolumeSpreadFormula,
                "200,8,2:600,48,3:2000,330,3:6000,2000,3");
        mutableConfigsStrings.put(ParamRoleBalancingStrategy, "BySize");
        // Boolean options here are stored as the strings "true" or "false", not as 0 or 1.
        mutableConfigsStrings.put(CLDBConstants.ParamSnapshotDBLiteEnableRequest, "false");
        mutableConfigsStrings.put(CLDBConstants.ParamThrottleSnapshotKeysDeletion, "false");
        // The value is two numbers joined by CID_GENERATION_SEP. Its leading 0 lines up with the
        // CID0 pool described at RwCidPoolName.
        mutableConfigsStrings.put(ParamCIDGeneratorMinCid, "0.0");
        // The leading 1 lines up with the CID1 pool described at SnapCidPoolName.
        mutableConfigsStrings.put(CLDBConstants.ParamCIDGeneratorMinSnapCid, "1.0");
        mutableConfigsStrings.put(ParamTraceRpcProcessingTime, "false");
        mutableConfigsStrings.put(CLDBConstants.ParamPreventVolumeSkewByDBal, "false");
        mutableConfigsStrings.put("cldb.pbs.auditors", "");
        mutableConfigsStrings.put(CLDBConstants.ParamMastGwDisableSharding, "false");
        mutableConfigsStrings.put(CLDBConstants.ParamHonorLabelForCriticalReplication, "true");
        mutableConfigsStrings.put(CLDBConstants.ParamHonorTopologyForCriticalReplication, "true");
        // how ec scheduler is expected to pick candidate nodes.
        mutableConfigsStrings.put(CLDBConstants.ParamEcBlacklistEnospaceNodes, "false");
        // The default comes from the proto default instance, not a literal, so it follows that
        // message's field default.
        mutableConfigsStrings.put(ParamS3TableVolumesPath,
                Common.MapRClusterS3Defaults.getDefaultInstance().getMountPathPrefix());
        // The domains path is the S3 mount prefix + "/" + the domains name. Both parts come from
        // the proto default instance, so this is built again on each construction.
        mutableConfigsStrings.put(ParamS3DomainsPath,
                Common.MapRClusterS3Defaults.getDefaultInstance().getMountPathPrefix() + "/" +
                        Common.MapRClusterS3Defaults.getDefaultInstance().getDomains());
        mutableConfigsStrings.put(ParamS3EnterpriseTablesVolumeName,
                Common.MapRClusterS3Defaults.getDefaultInstance().getEnterpriseVolumeName());
        mutableConfigsStrings.put(ParamS3ClusterTablesVolumeName,
                Common.MapRClusterS3Defaults.getDefaultInstance().getClusterVolumeName());
        mutableConfigsStrings.put(CLDBConstants.AuditParamForceAuditEnable, "false");
        mutableConfigsStrings.put(CLDBConstants.ParamDBalHonorRackViolation, "true");
        mutableConfigsStrings.put(CLDBConstants.ParamUsageExportHpeEmailAddr, UsageExportHpeEmailAddrDefault);
        // "25" repeats DefaultUsageSMTPUnsecuredPort as a string. The two are independent, so
        // changing one leaves the other as it was.
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPPort , "25");
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPSender , "");
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPServer , "smtp.mail.example");
        // Both SSL and TLS default to "false", which pairs with port 25 above. The secured ports
        // would be 465 or 587.
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPSsl , "false");
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPTls , "false");
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPUserName , "");
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPPassword , "");
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPMaprKey , "");
        mutableConfigsStrings.put(CLDBConstants.UsageSMTPEncAlgo , "");
        mutableConfigsStrings.put(CLDBConstants.ClusterDisableTokenFile, CLDBConstants.ClusterDisableTokenFileDefault);
        mutableConfigsStrings.put(CLDBConstants.ParamClusterHttpsProxy, "");
        mutableConfigsStrings.put(CLDBConstants.ParamClusterHttpProxy, "");
    }

    // Standard Volume names.
    public final String CRITICAL_DATA = "Critical data";
    /**
     * These display names are plain strings, and the spaces are part of the value.
     */
    public final String IMPORTANT_DATA = "Important data";
    public final String NORMAL_DATA = "Normal data";
    public final String TIERING_INTERNAL = "Automatic Tiering Scheduler";
    public final String CLUSTER_GROUP_MIRRORING_POLICY = "Cluster Group Mirroring Policy";
}
