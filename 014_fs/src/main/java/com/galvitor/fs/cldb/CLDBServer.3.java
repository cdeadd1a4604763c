package com.galvitor.fs.cldb;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.threadpool.HealthCheck;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.RpcProgram;
import com.galvitor.fs.ThreadPoolFinder;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.alarms.AlarmsSummary;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.ec.ECOffloadManager;
import com.galvitor.fs.cldb.filefilter.FileFilterManager;
import com.galvitor.fs.cldb.http.HttpServer;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.security.DareKeyManager;
import com.galvitor.fs.cldb.security.ZkDareKeyStore;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.ClusterStats;
import com.galvitor.fs.cldb.topology.NFSHandler;
import com.galvitor.fs.cldb.topology.S3ServerHandler;
import com.galvitor.fs.cldb.topology.StoragePoolManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.topology.VipManager;
import com.galvitor.fs.cldb.util.EmailManager;
import com.galvitor.fs.cldb.util.UsageEmailManager;
import com.galvitor.fs.cldb.zookeeper.ZooKeeperClient;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.proto.Security;
import com.galvitor.kvstore.KvStoreWriter;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MutableInt;
import com.galvitor.security.UnixUserGroupHelper;
import com.galvitor.volumemirror.VolumeMirror;
import com.galvitor.volumemirror.VolumeMirrorInitParams;
import java.io.IOException;
import java.net.URISyntaxException;
import javax.xml.parsers.ParserConfigurationException;
import org.apache.logging.log4j.Logger;
import org.apache.zookeeper.Watcher;
import org.xml.sax.SAXException;

/**
 * Holds the CLDB's subsystems, most of them process-wide singletons, and wires them together at
 * startup. It is passed as the watcher to its own ZooKeeperClient. Startup order matters:
 * initSecurity must run before initCLDBServer, because initCLDBServer uses cluster and cldbCreds.
 */
public class CLDBServer implements RpcProgram, Watcher, HealthCheck, ThreadPoolFinder {

	CLDB cldb;
	Topology topology;
	HttpServer httpServer;
	Containers containers;
	ActiveVolumeMap volumeMap;
	ActiveContainersMap containersMap;
	AeMap aeMap;
	Table tableStore;

	ContainerCommandsQueue cntrCmdsQueue;
	ServerCommandsQueue fsCmdsQueue;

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

	private String zkConnectString;

	Security.CredentialsMsg cldbCreds;
    private License.LicenseCredentialsMsg licCreds;
	Security.CredentialsMsg nobodyCreds;

	private UnixUserGroupHelper userInfo;

	long clusterCapacity;
	long clusterAvailable;
	long clusterUsed;

	int cldbPort;
	EmailManager emailManager;
    UsageEmailManager usageEmailManager;

	CLDBMetrics metrics;
	private KvStoreWriter kvstoreWriter;

    private Installer installer;

	Thread becomeSlave;
	Thread waitForLocalKvStore;
	private Thread minReplSetterTask;

	boolean inClusterRestart;
	boolean shutdownInProg;
	boolean hitOOM;

	CLDBWatchdog cldbWatchdog;

	/**
	 * Volatile and set as the last step of initCLDBServer. A thread that reads true also sees
	 * every field assigned before it.
	 */
	volatile boolean cldbInternalInitDone;

	FileFilterManager fileFilterManager;

	private boolean isSecurityEnabled_ = false;
	private static final Logger LOG;
	private PermissionsManager permsManager;
	private ActivePolicyMap securityPolicyMap;
	private static final ThreadLocal<AuditRecord> thrAuditRecord;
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
	private ClusterStats clusterStats;
	private S3VolumeCache s3VolumeCache;
	private OtelEndPointManager otelEPMgr;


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

	// Starts the ZooKeeper client if configured, otherwise runs in standalone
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
}
