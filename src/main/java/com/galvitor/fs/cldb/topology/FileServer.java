/*
 * Holds the CLDB's in-memory record of one file server instance: its addresses, topology location,
 * latest heartbeat statistics, properties, lifecycle state and a set of pending one-shot flags.
 * Requests arrive through canRegister, canProcessHB or canProcessACR and getHbResp or getAcrResp,
 * all serialized on s_hbSync with sequence numbers, so duplicate or stale requests get a cached,
 * retry or empty reply; requestProcessed and setHbResp or setAcrResp close the exchange.
 * updateServerStats folds each heartbeat into stats, disk usage and storage pool state. The
 * remaining code computes how many instances a node should run, tracks in-transit space, resync
 * slots and a per-label create blacklist for placement, derives node health, and answers CLI
 * filter lookups.
 */
package com.galvitor.fs.cldb.topology;

import static com.galvitor.fs.proto.Common.AlarmId.*;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.SocketAddr;
import com.galvitor.baseutils.tedutils.TedProcIdRetMap;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.AuxiliaryFSProps;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.CLDBThreadPools;
import com.galvitor.fs.cldb.MemoryConstants;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.alarms.AlarmGroups;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.AlarmNotFound;
import com.galvitor.fs.cldb.alarms.AlarmsUtil;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.commands.convertor.SerializedFileServerCmdConvertor;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.processors.StoragePoolOfflineTask;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.DbNodeStats;
import com.galvitor.fs.cldb.proto.CLDBProto.DbStats;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.MfsInstancesInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.MfsNodeConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.NodeState;
import com.galvitor.fs.cldb.proto.CLDBProto.StorageLabelInfo;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.AlarmMsg;
import com.galvitor.fs.proto.Common.FileFilterProperties;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Common.PluggableAlarm;
import com.galvitor.fs.proto.Common.StoragePoolInfo;
import com.galvitor.fs.proto.License.Feature;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filterable is served by getValueInData and getValueInFilter for CLI listings; Node is served by
 * the volume-properties and command hooks at the end of the class.
 */
public class FileServer implements Filterable, Node {
	private static final Logger LOG = LogManager.getLogger(FileServer.class);
    private static final String DEFAULT_KEYSTORE_TYPE = "jks";
    private static final String BCFKS_FIPS_KEYSTORE_TYPE = "bcfks";

	/**
	 * Lifecycle states; getNodeState maps them onto NodeState, and setActive, setInActive and
	 * setUnderMaintenance also update the persisted set of unreachable server ids.
	 */
	private enum FileServerState {
		ACTIVE,
		INACTIVE,
		MAINTENANCE,
		REPLICATE,
		DRAINING,
		DEAD
	}

	private static final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();


	/**
	 * Lower bound of one minute (60000 ms) before a blacklist entry may be cleared because disk
	 * usage has dropped below 98%.
	 */
	private static final int MIN_BLACKLIST_CREATE_MSEC = 60000;
	/**
	 * Upper bound of five minutes (300000 ms) after which a blacklist entry is cleared whatever
	 * the disk usage.
	 */
	private static final int MAX_BLACKLIST_CREATE_MSEC = 300000;
	/**
	 * Bit index of the read-write mirror feature in enabledFeatures, looked up once by name;
	 * isBlackListedForCreates tests it when that feature is turned on in the configuration.
	 */
	private static final Integer RW_FEATURE_NUMBER = CLDBConfigurationHolder.getInstance().getMfsFeatureNumber("mfs.feature.rwmirror.support");

	private long fileServerId;
	/**
	 * Equals fileServerId for the primary instance of a node, which is how isPrimaryInstance
	 * decides.
	 */
	private long pliId;
	/**
	 * Registration identifier last accepted by canRegister; HB and ACR requests carrying any other
	 * value are refused.
	 */
	private String uniqifier;

	/**
	 * Count of HB and ACR requests admitted but not yet finished; raised by canProcessHB and
	 * canProcessACR, lowered by requestProcessed, always under s_hbSync, and a nonzero value makes
	 * canRegister defer a new registration.
	 */
	private int numRequestsInProg;
	/**
	 * Derived in setLocation: pathToNode is the parent of location and pathToRack the parent of
	 * pathToNode.
	 */
	private String pathToRack;
	private String pathToNode;
	private String location;

	/**
	 * serverIps keeps the internal addresses as given, IPv6 included, while server holds the
	 * filtered copy used for RPC; externalServerIps pairs every external address with every
	 * external port.
	 */
	private List<Common.IPAddress> serverIps;
	private List<Common.IPAddress> externalServerIps;
	private Common.Server server;
	/**
	 * stats is the sanitized copy of the latest heartbeat stats; cumulativeHbStats is the lazily
	 * built node-wide sum used by the primary instance.
	 */
	private FileServerHeartbeatStats stats;
	private FileServerHeartbeatStats cumulativeHbStats;
	private DbStats dbStats;

	/**
	 * Wall-clock milliseconds of the last heartbeat received; 0 means none since this CLDB became
	 * master, and a negative value makes getTimeSinceLastHeartbeat return -1.
	 */
	private long lastHeartBeat;
	// timestamp from the last heartbeat report
	private long lastNodeReportedHeartBeat = 0;
	/**
	 * Counts heartbeats from 0 to 9; reaching 10 triggers checkSPHeartbeats and resets it.
	 */
	private short hbCount;
	// nonzero once the first heartbeat has been received
	private short nHB = 0;
	// last heartbeat time recorded by the CLDB
	private long lastCldbNotedHeartBeat = 0;
	// number of consecutive heartbeats with a clock skew
	private int consecutiveTimeSkews = 0;

	/**
	 * Starts true in init, so a freshly (re)initialized server is sent its feature set once.
	 */
	private boolean sendEnabledFeatures;
	/**
	 * Feature bits reported by the server; every access locks on the BitSet itself rather than on
	 * this object.
	 */
	private BitSet enabledFeatures = new BitSet();
	private boolean needsUpgrade;
	private String buildVersion;
	private String patchVersion;
	private String hostname;
	private int diskUsedPercentage; // in-transit + mfs usage

	/**
	 * The key Integer.MAX_VALUE stands for all labels at once; isBlackListedForCreates checks it
	 * before the specific label.
	 */
	private Map<Integer,Long> blacklist; // labelId -> most recent blacklisted time

	/**
	 * Volatile because state is read by listing and health code without taking any lock.
	 */
	private volatile FileServerState state;

	/**
	 * Protobuf message, so markFsIdBad and clearFsIdBad replace it with a rebuilt copy instead of
	 * mutating it.
	 */
	private FileServerProperties fsProps;
	private MfsNodeConfiguration nodeConfiguration;

  private int euid;

    private boolean isFips;
	/**
	 * Stays null until computeNumMfsInstances produces a positive count; non-positive results
	 * never overwrite an earlier cached value.
	 */
	private Integer computedNumInstances;

	/**
	 * One slot per ted event id: 0 disabled, 1 enabled until disabled, -1 enabled for exactly one
	 * isTedEventEnabled check.
	 */
	private int[] tedEvents;
	private TedProcIdRetMap procIdToTedRetVal;
	/**
	 * inTransitMB is kept equal to the sum of the sizes in inTransitContainers; both change
	 * together under this object's lock.
	 */
	private long inTransitMB;
	private Map<Integer, Long> inTransitContainers; // cid - sizeMB
	/**
	 * sourceOfResyncCount is kept equal to the sum of the per-container counts, and is compared
	 * against the server's reported resync slots.
	 */
	private Map<Integer, Integer> sourceOfResyncCountPerCid;
	private int sourceOfResyncCount;

	/**
	 * saveStats copies numContainerCreates into numPrevContainerCreates, letting callers compare
	 * two snapshots.
	 */
	private int numContainerCreates;
	/**
	 * Maps a filter id to the serialized, stripped FileFilterProperties still waiting to be sent;
	 * populateFileFilter drains it.
	 */
	private Map<Integer, Object> modifiedFileFilterMap;
	private boolean hasPrevStats;
	private int numPrevContainerCreates;

	/**
	 * Each update flag below follows one pattern: a setUpdate method raises it and the matching
	 * needs method returns true once and clears it, so one change is reported a single time.
	 */
	private boolean reRegister = false;
	private boolean registeredBeforeReadWrite = false;
	private boolean updateMaprUserInfo = false;
	private boolean updateHbTimeoutMultiple = false;
	private boolean updateHighMemoryAlarmThreshold = false;
	private boolean updateDisableMetricsCompression = false;
	private boolean updateEnableAuditAsStream = false;
	private boolean updateSkipSPOfflineOnReadCrcError = false;
	private boolean updateSupportRdmaTransport = false;
    private boolean UpdateCMHStatus = false;
    private boolean UpdateContainerDeleteThrottleFactor = false;
    private boolean updateDBMaxRowSize = false;
    private boolean updateDBVolumeARIntervalSecs = false;
    private boolean updateDBParallelCopyRegions = false;
   	private boolean updateDBParallelCopyTables = false;
   	private boolean updateDBParallelReplicaSetups = false;
   	private boolean updateDBCopyNetworkIOThrottleFactor = false;
   	private boolean updateDBEnableCopyOptimization = false;
   	
	private boolean updateSquashOrRejectRoot = false;
	private boolean updateMaxContainerInfo = false;
	private boolean updateAuditData = false;
	private boolean updateNoCompressList = false;


	private boolean updateAuditLogRetentionDays = false;
	private boolean updateCriticalResyncFactor = false;
	private boolean updateResyncDiskThrottleFactor = false;
	private boolean updateResyncNetworkThrottleFactor = false;
	private boolean updatePbsAccessControl = false;
	private boolean updatePbsAuditOnlyPolicyCheck = false;
	private boolean updatePbsAuditorAce = false;
	private boolean updateAllowVolMountOnRoot = false;

	/**
	 * Starts true in init and is only replaced when a heartbeat request carries the field.
	 */
	private boolean hasStaleContainers;
  private boolean fileServerProvidedTopology;
  private boolean serializedCmdSupport;
  private long numTabletAssigns;
  /**
   * lastFailedLogMsg is the reference time for canLogFailureMsg's rate limit; logMsg caches the
   * printable address and is reset by init.
   */
  private long lastFailedLogMsg;
  private String logMsg;
  private boolean updateBlacklistAeInfo = false;

  /**
   * Sequence state for deduplication under s_hbSync: maxAcrSeen and maxHbSeen are the highest
   * numbers accepted, and acrResp and hbResp hold the serialized reply for that number once it is
   * ready.
   */
  private int maxAcrSeen = 0;
  private byte[] acrResp = null;
  private Object s_hbSync;
  private int maxHbSeen = 0;
  private byte[] hbResp = null;
  /**
   * hasFastFailoverModeChanged is raised by every setIsFastFailoverMode call and cleared as a side
   * effect of getIsFastFailoverMode.
   */
  private boolean hasFastFailoverModeChanged = false;
  private boolean isFastFailoverMode = false;

  private boolean updateMfsInstancesInfo = false;
  /**
   * s_nextInstance exists only on a primary instance and guards nextInstance, which is -1 until
   * getNextInstance first picks a random start.
   */
  private Object s_nextInstance;
  private int nextInstance;
  private CLDBConfiguration conf;

  private boolean updateMetricsData = false;
  private boolean dareEnforceChanged = false;
  /**
   * Volume ids queued by addSnapshotedVolumeId and removed in FIFO order by getSnapshotedVolumes;
   * the concurrent queue needs no extra lock.
   */
  private final Queue<Integer> snapshotedVolumes;
  /**
   * SP ids whose label changed; guarded by locking on the set itself.
   */
  private final Set<String> updatedSpsList;


	private static final Topology topology = Topology.getInstance();

  /**
   * init runs before conf, converter, the queues and the filter map are assigned, so nothing
   * reached from init may rely on them; the assignments after it are the state init does not
   * reset.
   */
  public FileServer(long fileServerId, long pliId,
                    List<Common.IPAddress> internalIps,
                    List<Integer> internalSecondaryPorts,
                    List<Common.IPAddress> externalIps,
                    List<Integer> externalPorts,
                    FileServerHeartbeatStats stats,
                    String buildVersion,
                    String patchVersion,
                    FileServerProperties fsProps,
                    String hname, long lastHB, int euid,
                    boolean fsProvidedTopology,
                    List<Integer> rdmaPorts, boolean isFips)
  {
    init(fileServerId, pliId, internalIps, internalSecondaryPorts,
        externalIps, externalPorts, stats, buildVersion, patchVersion,
        fsProps, hname, lastHB, euid, rdmaPorts, isFips);
    // Set only here, so a later call to the public init keeps the topology-source choice.
    this.fileServerProvidedTopology = fsProvidedTopology;

    this.s_hbSync = new Object();
    this.uniqifier = null;
    this.numRequestsInProg = 0;

    // Nine ted event slots; ids of 9 or more are ignored by the enable and disable methods and
    // reported disabled.
    this.tedEvents = new int[9];
    this.procIdToTedRetVal = new TedProcIdRetMap();
    this.nodeConfiguration = null;

    this.s_nextInstance = null;
    // getNextInstance synchronizes on s_nextInstance, which is created only here for a primary
    // instance.
    if (this.isPrimaryInstance()) {
      this.s_nextInstance = new Object();
      this.nextInstance = -1;
    }
    this.conf = CLDBConfigurationHolder.getInstance();
    this.snapshotedVolumes = new ConcurrentLinkedQueue<>();
    this.updatedSpsList = new HashSet<>();
    converter = SerializedFileServerCmdConvertor.getInstance();
    this.modifiedFileFilterMap = new HashMap<>();
    this.computedNumInstances = null;
  }

  /**
   * Public so an existing object can be refreshed with new registration data; the private init()
   * then resets counters, state, in-transit and resync bookkeeping and the blacklist, while
   * uniqifier, ted events, update flags and queues keep their values.
   */
  public void init(long fileServerId, long pliId,
      List<Common.IPAddress> internalIps,
      List<Integer> internalSecondaryPorts,
      List<Common.IPAddress> externalIps,
      List<Integer> externalPorts,
      FileServerHeartbeatStats stats,
      String buildVersion,
      String patchVersion,
      FileServerProperties fsProps,
      String hname, long lastHB,
      int euid, List<Integer> rdmaPorts, boolean isFips) {

    this.fileServerId = fileServerId;
    this.pliId = pliId;
    // fileServerId must already be set because setIpInfo copies it into the server message.
    setIpInfo(internalIps, internalSecondaryPorts, externalIps, externalPorts, rdmaPorts);
    // A null stats argument becomes an all-zero message, which leaves the server at 100% disk
    // usage and without storage capacity until a real heartbeat arrives.
    setStats(stats);
    this.buildVersion = buildVersion;
    this.patchVersion = patchVersion;
    // setFsProps calls setLocation, which shuts the CLDB down when the topology does not start
    // with "/".
    setFsProps(fsProps);
    this.hostname = hname;
    this.lastHeartBeat = lastHB;

    this.euid = euid;
    this.isFips = isFips;
    init();
  }

	/**
	 * Builds both address views: externalServerIps is the cross product of external addresses and
	 * ports (2 addresses and 2 ports give 4 entries), while the server message stores the two
	 * lists separately. When either external list is null, externalServerIps keeps its previous
	 * value.
	 */
	private void setIpInfo(List<Common.IPAddress> internalIps, List<Integer> internalSecondaryPorts, List<Common.IPAddress> externalIps, List<Integer> externalPorts, List<Integer> rdmaPorts) {
		serverIps = internalIps;
		if (externalIps != null && externalPorts != null) {
			externalServerIps = new ArrayList<>();
			for (Common.IPAddress ip : externalIps) {
				for (int port : externalPorts) {
					Common.IPAddress ipAddress = Common.IPAddress.newBuilder(ip).setPort(port).build();
					externalServerIps.add(ipAddress);
				}
			}
		}
		Common.Server.Builder serverBuilder = Common.Server.newBuilder();
		serverBuilder.setServerId(fileServerId);
		serverBuilder.addAllSecondaryPorts(internalSecondaryPorts);
		serverBuilder.addAllRdmaPorts(rdmaPorts);
		for (Common.IPAddress ip : internalIps) {
			CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr(ip);
			// IPv6 addresses are left out of the server message when the RPC layer lacks IPv6
			// support, but serverIps above still lists them.
			if (!CLDBRpcCommonUtils.getInstance().isIpv6Supported() && sockAddr.getIpAddr().hasIpv6()) {
				continue;
			}
			serverBuilder.addIps(sockAddr.toIPAddress());
		}
		if (externalIps != null && externalPorts != null) {
			serverBuilder.addAllExternalIPs(externalIps);
			serverBuilder.addAllExternalPorts(externalPorts);
		}
		this.server = serverBuilder.build();
	}

	/**
	 * Resets the per-registration bookkeeping to its starting values; called from the public init,
	 * so it also runs on every re-initialization.
	 */
	private void init() {
		lastNodeReportedHeartBeat = 0;
		nHB = 0;
		lastCldbNotedHeartBeat = 0;
		consecutiveTimeSkews = 0;

		// A newly initialized server counts as ACTIVE until health checks move it.
		state = FileServerState.ACTIVE;
		diskUsedPercentage = 0;
		inTransitContainers = new HashMap<>();
		inTransitMB = 0;
		sourceOfResyncCountPerCid = new HashMap<>();
		sourceOfResyncCount = 0;
		blacklist = new HashMap<>();
		numContainerCreates = 0;
	    hasPrevStats = false;
	    sendEnabledFeatures = true;
		needsUpgrade = false;
		hbCount = 0;
	    hasStaleContainers = true;
	  // Cleared so printable recomputes its text from the newly built server message.
	  logMsg = null;
	  lastFailedLogMsg = 0;
	  numTabletAssigns = 0;
	  serializedCmdSupport = false;
	}

	private void setFsProps(FileServerProperties fsProps) {
		this.fsProps = fsProps;
		setLocation(fsProps.getTopology());
	}

	/**
	 * Routes every stats value through Topology.sanitizeHbStats, including the zero-size default
	 * used when no stats were supplied.
	 */
	private void setStats(FileServerHeartbeatStats value) {
		if (value == null) {
			value = FileServerHeartbeatStats.newBuilder()
					.setServerAvailableSizeMB(0)
					.setServerCapacitySizeMB(0)
					.setServerUsedSizeMB(0).build();
		}
		stats = Topology.sanitizeHbStats(value, this, null);
	}

	/**
	 * Keeps only the filter id and file extensions, serialized, so the pending entry stays small;
	 * a second call for the same filter id replaces the earlier pending entry.
	 */
	public void addToModifiedFilterMap(Common.FileFilterProperties fpProp) {

		Common.FileFilterProperties strippedProps = Common.FileFilterProperties.newBuilder().clear().
				setFilterId(fpProp.getFilterId()).
				setFileExtensions(fpProp.getFileExtensions()).
				build();

		modifiedFileFilterMap.put(fpProp.getFilterId(), strippedProps.toByteArray());
	}

	/**
	 * Moves pending filters into the heartbeat response while the running size stays below
	 * MaxHeartBeatResponseSize; filters that do not fit stay queued for a later response. With a
	 * limit of 1000, a size of 900 and filters of 80 and 30 bytes, the first is added (980) and
	 * the loop stops at the second (1010). Each sent id is recorded in auxFsProp, which
	 * hasAuxilliaryInfoToAdd consults to avoid sending it twice. A parse failure returns the
	 * current size and leaves that entry queued.
	 */
	public int populateFileFilter(AuxiliaryFSProps auxFsProp, FileServerHeartbeatResponse.Builder fsHBResp, int totalRespSize) {

		Iterator<Entry<Integer, Object>> it = modifiedFileFilterMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Integer, Object> entry = it.next();
			Common.FileFilterProperties fpProp;
			try {
				fpProp = Common.FileFilterProperties.parseFrom((byte[]) entry.getValue());
			} catch (InvalidProtocolBufferException e) {
				LOG.error("InvalidProtocolBufferException while populating file filters");
				return totalRespSize;
			}
			if ((totalRespSize + fpProp.toByteArray().length) >= MemoryConstants.MaxHeartBeatResponseSize) {
				break;
			}
			fsHBResp.addFilterProps(fpProp);
			// Removal goes through the iterator so the map can shrink during the loop, and it
			// happens only after the filter is in the response.
			it.remove();
			totalRespSize += fpProp.toByteArray().length;
			auxFsProp.addFilterId(entry.getKey().intValue());
		}
		return totalRespSize;
	}

	/**
	 * Checks if a ted event with the given id is enabled or
	 * not.
	 * 
	 * @param id
	 *          the id of the ted event
	 * @return true if the event is enabled; an event that was
	 *         enabled once is disabled by this call
	 */
	public boolean isTedEventEnabled(int id) {
		// Out-of-range ids report disabled instead of reading past the array.
		if (id >= tedEvents.length) {
			return false;
		}
		int val = tedEvents[id];
		if (val == 0) {
			return false;
		} else if (val == 1) {
			return true;
		}
		// Event has been enabled once for sending the 'enable' command in 
		//one HB response. Now we need to disable it for the next HB
		tedEvents[id] = 0;
		return true;
	}
	
	/**
	 * Enable the ted event with the given Id This 
	 * event will not be disabled automatically.
	 * 
	 * @param id
	 *          ted event id
	 */
	public void enableTedEvent(int id, Integer proc, Integer ret) {
		if (id >= tedEvents.length) {
			return;
		}
		tedEvents[id] = 1;
		LOG.info("Enabling ted event {} for {}", id, printable());
		// The process id and return value are recorded only when both are given.
		if (proc != null && ret != null) {
			this.procIdToTedRetVal.addToTedRetValMap(proc, ret);
		}
	}

	/**
	 * Enable the ted event with the given id Once enabled the 
	 * event will be disabled at the next heartbeat response to
	 * the fileserver.
	 * 
	 * @param id
	 *          ted event id
	 */
	public void enableTedEventOnce(int id, Integer proc, Integer ret) {
		if (id >= tedEvents.length) {
			return;
		}
		tedEvents[id] = -1;
		LOG.info("Enabling ted event {} once for {}", id, printable());
		if (proc != null && ret != null) {
			this.procIdToTedRetVal.addToTedRetValMap(proc, ret);
		}
	}
	
	/**
	 * Disable the ted event with the given Id
	 * 
	 * @param id
	 *          ted event id
	 */
	public void disableTedEvent(int id, Integer procid) {
		if (id >= tedEvents.length) {
			return;
		}
		tedEvents[id] = 0;
		LOG.info("Disabling ted event {} for {}", id, printable());
		// Removing the process id mapping is independent of the event slot and is skipped when no
		// id is passed.
		if (procid != null) {
			this.procIdToTedRetVal.removeProcId(procid);
		}
	}

	/**
	 * Computes the first address of the server message once and reuses it until init clears the
	 * cache.
	 */
	@Override
	public String printable() {
		if (logMsg == null) {
			logMsg = Util.printOneIpAddress(getServer());
		}
		return logMsg;
	}

	/**
	 * Rate-limits failure logging: when the helper returns 0 the message is suppressed, and any
	 * other value is stored as the new reference time, so at most one message passes per Util.MIN
	 * interval.
	 */
	public boolean canLogFailureMsg() {
	  long tmp = Util.elapsedTimeGreaterThan(lastFailedLogMsg, Util.MIN);
    if (tmp == 0) {
      return false;
    }
    lastFailedLogMsg = tmp;
    return true;
	}

  public String getUniquifier() {
    return uniqifier;
  }

  public int getMaxHBSeen() {
    return maxHbSeen;
  }

  public int getMaxAcrSeen() {
    return maxAcrSeen;
  }

  public int getNumRequestsInProg() {
    return numRequestsInProg;
  }

  /**
   * Returns 0 when registration may proceed and otherwise the number of requests still in flight,
   * which the caller must wait out. A null or already current uniq returns 0 without touching
   * state. Adopting a new uniq also drops the cached HB and ACR replies and resets both sequence
   * maxima, so the new registration's numbering starts afresh.
   */
  public int canRegister(String uniq) {
    if (uniq == null) {
      return 0;
    }
    synchronized(s_hbSync) {
      if (uniqifier != null && uniqifier.equals(uniq)) {
        return 0;
      }

      if (numRequestsInProg != 0) {
        return numRequestsInProg;
      }

      // It is now safe to assume the new uniqifier
      uniqifier = uniq;
      maxAcrSeen = 0;
      acrResp = null;
      maxHbSeen = 0;
      hbResp = null;
    }
    return 0;
  }

  /**
   * Admits a heartbeat only for the current uniqifier and a number not below maxHbSeen; an equal
   * number passes so getHbResp can answer a retransmission. Each true result raises
   * numRequestsInProg, so the caller must later call requestProcessed.
   */
  public boolean canProcessHB(String uniq, int hbNum) {
    if (uniqifier == null) {
      return false;
    }

    synchronized(s_hbSync) {
      if (!uniqifier.equals(uniq)) {
        return false;
      }

      if (hbNum < maxHbSeen) {
        return false;
      }

      numRequestsInProg++;
    }
    return true;
  }

  /**
   * Same admission rule as canProcessHB, applied to ACR sequence numbers.
   */
  public boolean canProcessACR(String uniq, int acrNum) {
    if (uniqifier == null) {
      return false;
    }

    synchronized (s_hbSync) {
      if (!uniqifier.equals(uniq)) {
        return false;
      }

      if (acrNum < maxAcrSeen) {
        return false;
      }

      numRequestsInProg++;
    }
    return true;
  }

  /**
   * Lowers the in-flight count that canProcessHB or canProcessACR raised; returns false without
   * changing it when the uniqifier has changed meanwhile or the count is already zero.
   */
  public boolean requestProcessed(String uniq) {
    synchronized(s_hbSync) {
      if(!uniqifier.equals(uniq)) {
        return false;
      }

      if (numRequestsInProg == 0) {
        LOG.warn("Number of requests in progress is already 0 for {} uniqifier is {}", printable(), uniqifier);
        return false;
      }

      numRequestsInProg--;
    }
    return true;
  }

  /**
   * Returns null when acrNum is new, telling the caller to process it; a lower number gets the
   * empty response; an equal number gets the cached reply, or the retry response while the first
   * copy is still being processed. With maxAcrSeen 5: ACR 6 returns null and becomes the max, ACR
   * 4 gets the empty reply, ACR 5 gets the cache. Replies are stored serialized, so each duplicate
   * receives its own parsed copy.
   */
  public FileServerActiveContainerReportResponse getAcrResp(
      int acrNum, String uniq) throws InvalidProtocolBufferException {
    synchronized(s_hbSync) {
      if (acrNum > maxAcrSeen) {
        maxAcrSeen = acrNum;
        acrResp = null;
        return null;
      }

      if (acrNum < maxAcrSeen) {
        LOG.warn("Received a stale ACR with sequence number {} from {}",
                acrNum, printable());
        return MemoryConstants.s_emptyAcrResp;
      }

      if (acrResp != null) {
        metrics.acrNumDups.inc();
        return FileServerActiveContainerReportResponse.parseFrom(acrResp);
      }
      return MemoryConstants.s_retryAcrResp;
    }
  }

  /**
   * The reply is cached only if acrNum is still the highest seen; if a newer ACR arrived during
   * processing, this reply is dropped.
   */
  public void setAcrResp(FileServerActiveContainerReportResponse resp,
      int acrNum, String uniq) {
    synchronized(s_hbSync) {
      if (acrNum == maxAcrSeen) {
        acrResp = resp.toByteArray();
      }
    }
  }

  /**
   * lastRespRecd is the number of the last reply the server got. If it matches maxHbSeen, or
   * nothing was seen yet, hbNum is new and null means process it. An equal hbNum is a
   * retransmission answered from cache or with a retry request; a lower one gets the empty reply.
   * A higher hbNum whose lastRespRecd does not match is still processed, after a warning. With
   * maxHbSeen 7: (8, last 7) processes, (7, last 6) replays, (9, last 6) warns then processes.
   */
  public FileServerHeartbeatResponse getHbResp(String uniq, int hbNum,
      int lastRespRecd) throws InvalidProtocolBufferException {
    int maxSeen = 0;

    synchronized(s_hbSync) {
      if (maxHbSeen == lastRespRecd) {
        maxHbSeen = hbNum;
        hbResp = null;
        return null;
      }

      if (maxHbSeen == 0) {
        maxHbSeen = hbNum;
        hbResp = null;
        return null;
      }

      if (maxHbSeen == hbNum) {
        if (hbResp == null) {
          return MemoryConstants.s_retryHbReq;
        }
        return FileServerHeartbeatResponse.parseFrom(hbResp);
      }

      if (maxHbSeen > hbNum) {
        return MemoryConstants.s_emptyHbResp;
      }
      maxSeen = maxHbSeen;
      maxHbSeen = hbNum;
      hbResp = null;
    }
    // The warning is logged outside the lock, using the maximum copied while it was held.
    LOG.warn("FileServer {} uniq: {} sent a HB with sequence number {}"
             + " and uniq {} while the max seen by CLDB is {}", printable(),
             uniqifier, hbNum, uniq, maxSeen);
    return null;
  }

  /**
   * Caches the reply only while hbNum is still the maximum; otherwise a newer heartbeat overtook
   * this one and the reply is logged and discarded.
   */
  public void setHbResp(FileServerHeartbeatResponse resp,
      int hbNum, String uniq) {
		int maxSeen = 0;
    synchronized(s_hbSync) {
      if (maxHbSeen == hbNum) {
        hbResp = resp.toByteArray();
        return;
      }
			maxSeen = maxHbSeen;
    }
    LOG.warn("Some other HB snuck in while processing HB from {}" +
             " max seen by CLDB is {} Current HB uniq: {} sequence number is {}",
	     printable(), maxSeen, uniq, hbNum);
  }
	public boolean fileServerProvidedNetworkTopology() {
		return fileServerProvidedTopology;
	}
	/**
	 * An unset field means the id is not marked bad.
	 */
	public boolean isBadFsId() {
		if (!fsProps.hasBadServerId()) {
			return false;
		}
		return fsProps.getBadServerId();
	}

	public void markFsIdBad() {
		FileServerProperties newProps =
				FileServerProperties.newBuilder(fsProps).
				setBadServerId(true).build();
		fsProps = newProps;
	}

	public void clearFsIdBad() {
		FileServerProperties newProps =
				FileServerProperties.newBuilder(fsProps).
				clearBadServerId().build();
		fsProps = newProps;
	}

	public boolean getSendEnabledFeatures() {
		return sendEnabledFeatures;
	}

	public void setSendEnabledFeatures(boolean val) {
		this.sendEnabledFeatures = val;
	}
	public boolean getRegisteredBeforeReadWrite() {
	    return this.registeredBeforeReadWrite;
	  }

	  public void setRegisteredBeforeReadWrite(boolean val) {
	    this.registeredBeforeReadWrite = val;
	  }
	  public boolean hasSerializedCmdSupport() {
	    return this.serializedCmdSupport;
	  }

	  public void setSerializedCmdSupport(boolean val) {
	    this.serializedCmdSupport = val;
	  }

	public boolean getNeedsUpgrade() {
		return this.needsUpgrade;
	}

	public void setNeedsUpgrade(boolean val) {
		this.needsUpgrade = val;
	}

	public boolean getHasStaleContainers() {
		return hasStaleContainers;
	}

	public String getBuildVersion() {
		return buildVersion;
	}

	public String getPatchVersion() {
		return patchVersion;
	}

	public void updateBuildVersion(String buildVersion, String patchVersion) {
		if (buildVersion != null && !buildVersion.isEmpty()) {
			this.buildVersion = buildVersion;
		}
		if (patchVersion != null && !patchVersion.isEmpty()) {
			this.patchVersion = patchVersion;
		}
	}

	/**
	 * Read-and-clear: reports a pending re-registration once.
	 */
	public boolean needsReRegistration() {
		if (reRegister) {
			reRegister = false;
			return true;
		}
		return false;
	}

	private boolean isLocalFs() {
		return this.fileServerId == conf.getServerId();
	}

	/**
	 * Refuses to flag the server whose id equals the CLDB's own configured server id; the result
	 * tells the caller whether the flag was set.
	 */
	public boolean setReRegister() {
		if (!isLocalFs()) {
			this.reRegister = true;
			return true;
		}
		return false;
	}

	public boolean needsUpdateMaprUserInfo() {
		if (updateMaprUserInfo) {
			updateMaprUserInfo = false;
			return true;
		}
		return false;
	}

	public void setUpdateMaprUserInfo() {
		updateMaprUserInfo = true;
	}

	/**
	 * Same one-shot read-and-clear as needsReRegistration; the flags from here to the end of this
	 * group differ only in which setting they announce.
	 */
	public boolean needsUpdateHbTimeoutMultiple() {
		if (updateHbTimeoutMultiple) {
			updateHbTimeoutMultiple = false;
			return true;
		}
		return false;
	}

	public boolean needsUpdateHighMemoryAlarmThreshold() {
		if (updateHighMemoryAlarmThreshold) {
			updateHighMemoryAlarmThreshold = false;
			return true;
		}
		return false;
	}

	public boolean needsUpdateDisableMetricsCompression() {
		if (updateDisableMetricsCompression) {
			updateDisableMetricsCompression = false;
			return true;
		}
		return false;
	}

	public boolean needsUpdateEnableAuditAsStream() {
		if (updateEnableAuditAsStream) {
			updateEnableAuditAsStream = false;
			return true;
		}
		return false;
	}
    /**
     * One-shot flags for the table-related settings; each is raised by its setUpdateDB method
     * further down.
     */
    public boolean needsUpdateDBMaxRowSize() {
        if(updateDBMaxRowSize) {
            updateDBMaxRowSize = false;
            return true;
        }
        return false;
    }
    
    public boolean needsUpdateDBVolumeARIntervalSecs() {
        if(updateDBVolumeARIntervalSecs) {
            updateDBVolumeARIntervalSecs = false;
            return true;
        }
        return false;
    }
    
    public boolean needsUpdateDBParallelCopyRegions() {
        if(updateDBParallelCopyRegions) {
            updateDBParallelCopyRegions = false;
            return true;
        }
        return false;
    }
    
    public boolean needsUpdateDBParallelCopyTables() {
        if(updateDBParallelCopyTables) {
            updateDBParallelCopyTables = false;
            return true;
        }
        return false;
    }
    
    public boolean needsUpdateDBParallelReplicaSetups() {
        if(updateDBParallelReplicaSetups) {
            updateDBParallelReplicaSetups = false;
            return true;
        }
        return false;
    }
    
    public boolean needsUpdateDBCopyNetworkIOThrottleFactor() {
        if(updateDBCopyNetworkIOThrottleFactor) {
            updateDBCopyNetworkIOThrottleFactor = false;
            return true;
        }
        return false;
    }
    
    public boolean needsUpdateDBEnableCopyOptimization() {
        if(updateDBEnableCopyOptimization) {
            updateDBEnableCopyOptimization = false;
            return true;
        }
        return false;
    }
    
	public boolean needsUpdateAllowVolMountOnRoot() {
		if (updateAllowVolMountOnRoot) {
			updateAllowVolMountOnRoot = false;
			return true;
		}
		return false;
	}


	/**
	 * Setters for the one-shot flags; they only raise the flag and never clear it.
	 */
	public void setUpdateHbTimeoutMultiple() {
	    updateHbTimeoutMultiple = true;
	  }
	public void setUpdateHighMemoryAlarmThreshold() {
		updateHighMemoryAlarmThreshold = true;
	  }
	public void setUpdateDisableMetricsCompression() {
		updateDisableMetricsCompression = true;
	  }
	public void setUpdateEnableAuditAsStream() {
		updateEnableAuditAsStream = true;
	  }

	public void setUpdateSkipSPOfflineOnReadCrcError() {
			updateSkipSPOfflineOnReadCrcError = true;
	}

	public void setUpdateAllowVolMountOnRoot() {
		updateAllowVolMountOnRoot = true;
	}
	
	public boolean needsUpdateSkipSPOfflineOnReadCrcError() {
			if (updateSkipSPOfflineOnReadCrcError) {
					updateSkipSPOfflineOnReadCrcError = false;
					return true;
			}
			return false;
	}

	public void setUpdateSupportRdmaTransport() {
		updateSupportRdmaTransport = true;
	}

	public boolean needsUpdateSupportRdmaTransport() {
		if (updateSupportRdmaTransport) {
			updateSupportRdmaTransport = false;
			return true;
		}
		return false;
	}

	public void setUpdateCMHStatus() {
		UpdateCMHStatus = true;
	}


	public boolean needsUpdateCMHStatus() {
		if (UpdateCMHStatus) {
			UpdateCMHStatus = false;
			return true;
		}
		return false;
	}

	public void setUpdateContainerDeleteThrottleFactor() {
		UpdateContainerDeleteThrottleFactor = true;
	}

	public boolean needsUpdateContainerDeleteThrottleFactor() {
		if (UpdateContainerDeleteThrottleFactor) {
			UpdateContainerDeleteThrottleFactor = false;
			return true;
		}
		return false;
	}

	public void setUpdateDBMaxRowSize() {
        updateDBMaxRowSize = true;
    }
	
	public boolean needsUpdateAuditData() {
		if (updateAuditData) {
			updateAuditData = false;
			return true;
		}
		return false;
	}
	
	public boolean needsUpdateNoCompressList() {
		if (updateNoCompressList) {
			updateNoCompressList = false;
			return true;
		}
		return false;
	}
	
	public void setUpdateDBVolumeARIntervalSecs() {
        updateDBVolumeARIntervalSecs = true;
    }
	
	public void setUpdateDBParallelCopyRegions() {
        updateDBParallelCopyRegions = true;
    }
        
    public void setUpdateDBParallelCopyTables() {
        updateDBParallelCopyTables = true;
    }
    
    public void setUpdateDBParallelReplicaSetups() {
        updateDBParallelReplicaSetups = true;
    }   
    
    public void setUpdateDBCopyNetworkIOThrottleFactor() {
        updateDBCopyNetworkIOThrottleFactor = true;
    }
    
    
    public void setUpdateDBEnableCopyOptimization() {
        updateDBEnableCopyOptimization = true;
    }
    public void setUpdateAuditData() {
		updateAuditData = true;
	}
    public void setUpdateNoCompressList() {
		updateNoCompressList = true;
	}
	
    public void setUpdateMetricsData() {
		updateMetricsData = true;
	}

	public boolean needsUpdateMetricsData() {
		if (updateMetricsData) {
			updateMetricsData = false;
			return true;
		}
		return false;
	}
	
	
	public boolean needsUpdateCriticalResyncFactor() {
		    if (updateCriticalResyncFactor) {
		      updateCriticalResyncFactor = false;
		      return true;
		    }
		    return false;
	  }
	public void setUpdateCriticalResyncFactor() {
			updateCriticalResyncFactor = true;
	 }
	public boolean needsUpdateResyncDiskThrottleFactor() {
	    if (updateResyncDiskThrottleFactor) {
	      updateResyncDiskThrottleFactor = false;
	      return true;
	    }
	    return false;
  	}
	public void setUpdateResyncDiskThrottleFactor() {
			updateResyncDiskThrottleFactor = true;
	 }
	public boolean needsUpdateResyncNetworkThrottleFactor() {
	    if (updateResyncNetworkThrottleFactor) {
	      updateResyncNetworkThrottleFactor = false;
	      return true;
	    }
	    return false;
  	}
	public void setUpdateResyncNetworkThrottleFactor() {
			updateResyncNetworkThrottleFactor = true;
	 }
	 
	public boolean needsUpdateAuditLogRetentionDays() {
		if(updateAuditLogRetentionDays) {
			updateAuditLogRetentionDays = false;
			return true;
		}
		return false;
	}

	public void setUpdateAuditLogRetentionDays() {
		updateAuditLogRetentionDays = true;
	}

	public boolean needsUpdateSquashOrRejectRoot() {
		if (updateSquashOrRejectRoot) {
			updateSquashOrRejectRoot = false;
			return true;
		}
		return false;
	}

	/**
	 * Unlike setReRegister it has no excluded server, so it returns true on every call.
	 */
	public boolean setUpdateSquashOrRejectRoot() {
			updateSquashOrRejectRoot = true;
			return true;
	}

	public boolean needsUpdateBlacklistAeInfo() {
		if (updateBlacklistAeInfo) {
			updateBlacklistAeInfo = false;
			return true;
		}
		return false;
	}

	public void setUpdateBlacklistAeInfo() {
		updateBlacklistAeInfo = true;
	}

	/**
	 * Marks a change even when val equals the current mode, so the next heartbeat reports the mode
	 * again.
	 */
	public void setIsFastFailoverMode (boolean val) {
		hasFastFailoverModeChanged = true;
		if (isFastFailoverMode != val)
			isFastFailoverMode = val;
	}

	public boolean needsUpdatedPbsAuditorAce() {
		if (updatePbsAuditorAce) {
			updatePbsAuditorAce = false;
			return true;
		}
		return false;
	}

	public void setUpdatePbsAuditorAce() {
		updatePbsAuditorAce = true;
	}

	public boolean needsUpdatedPbsAccessControl() {
		if (updatePbsAccessControl) {
			updatePbsAccessControl = false;
			return true;
		}
		return false;
	}

	public void setUpdatePbsAccessControl() {
		updatePbsAccessControl = true;
	}

	public boolean needsUpdatedPbsAuditOnlyPolicyCheck() {
		if (updatePbsAuditOnlyPolicyCheck) {
			updatePbsAuditOnlyPolicyCheck = false;
			return true;
		}
		return false;
	}

	public void setUpdatePbsAuditOnlyPolicyCheck() {
		updatePbsAuditOnlyPolicyCheck = true;
	}

	/**
	 * Reading the mode clears the change flag, so hasFastFailoverModeChanged must be checked
	 * before this call.
	 */
	public boolean getIsFastFailoverMode () {
		hasFastFailoverModeChanged = false;
		return isFastFailoverMode;
	}

	public boolean hasFastFailoverModeChanged() {
		return hasFastFailoverModeChanged;
	}

	public List<String> getStoragePools() {
		return fsProps.getSpIdsList();
	}

	/**
	 * Subtracts whole elapsed minutes since the mark from the timeout and never returns less than
	 * 1. A 60-minute timeout marked 25.5 minutes ago gives 60 - 25 = 35; marked 70 minutes ago
	 * gives -10, reported as 1. A current time at or before the mark time returns the full
	 * timeout.
	 */
	public int getMaintenanceMinsRemaining() {
		int timeRemaining = fsProps.getMarkMaintenanceTimeOutMin();
		long curTime = System.currentTimeMillis();
		if (curTime > fsProps.getMarkMaintenanceTime()) {
			int elapsedMin =
					(int)((curTime - fsProps.getMarkMaintenanceTime())/(60*1000));
			timeRemaining -= elapsedMin;
		}
		return timeRemaining > 0 ? timeRemaining : 1;
	}

	public FileServerProperties getFileServerProperties() {
		return fsProps;
	}

	public MfsNodeConfiguration getNodeConfiguration() {
		return nodeConfiguration;
	}

	public void setNodeConfiguration(MfsNodeConfiguration nodeConfiguration) {
		this.nodeConfiguration = nodeConfiguration;
	}

	public boolean blocksMovesOut() {
		if (fsProps.hasBlockMovesOut()) {
			return fsProps.getBlockMovesOut();
		}
		return false;
	}

	public boolean blocksMovesIn() {
		if (fsProps.hasBlockMovesIn()) {
			return fsProps.getBlockMovesIn();
		}
		return false;
	}

	public int getNumContainers() {
		if (stats.hasNumContainers()) {
			return stats.getNumContainers();
		}
		return 0;
	}

	public int getNumSnapContainers() {
		if (stats.hasNumSnapContainers()) {
			return stats.getNumSnapContainers();
		}
		return 0;
	}

	/**
	 * Returns -1 rather than 0 when the heartbeat omitted the field, so callers can tell an
	 * unknown count from an empty one.
	 */
	public int getNumStaleContainers() {
		if (stats.hasNumStaleContainers()) {
			return stats.getNumStaleContainers();
		}
		return -1;
	}

	/**
	 * 0 means no node-level limit was set; checkNumContainers then uses the cluster threshold
	 * alone.
	 */
	public int getMaxContainers() {
		if (fsProps.hasMaxContainers()) {
			return fsProps.getMaxContainers();
		}
		return 0;
	}

	public void setUpdateMaxContainerInfo() {
		updateMaxContainerInfo = true;
	}
	
	public boolean needsUpdateMaxContainerInfo() {
		if (updateMaxContainerInfo) {
			updateMaxContainerInfo = false;
			return true;
		}
		return false;
	}

	public void setUpdateMfsInstancesInfo(boolean val) {
		updateMfsInstancesInfo = true;
	}

	/**
	 * Read-and-clear of the flag set by setUpdateMfsInstancesInfo.
	 */
	public boolean getUpdateNumMfsInstances() {
		if (updateMfsInstancesInfo) {
			updateMfsInstancesInfo = false;
			return true;
		}
		return false;
	}

	/**
	 * Starts from the configured instance info. An explicit positive instance count wins and the
	 * SPs-per-instance field is cleared so only the count is sent; otherwise the count is cleared,
	 * SPs-per-instance falls back to the cluster default, and a freshly computed positive count is
	 * filled in. The count reported by the node is added last.
	 */
	public MfsInstancesInfo buildMfsInstancesInfo() {
		MfsInstancesInfo.Builder b;
		if (fsProps.hasMfsInstancesInfo()) {
			b = MfsInstancesInfo.newBuilder(fsProps.getMfsInstancesInfo());
		} else {
			b = MfsInstancesInfo.newBuilder();
		}

		if (b.hasNumInstances() && (b.getNumInstances() > 0)) {
			b.clearNumSpsPerInstance();
		} else {
			b.clearNumInstances();
			if (!b.hasNumSpsPerInstance()) {
				b.setNumSpsPerInstance(conf.getNumSpsPerInstance());
			}
			Map<Integer, List<StoragePool>> instanceInfoList = new HashMap<Integer, List<StoragePool>>();
			// Besides returning the count, this call caches it in computedNumInstances when it is
			// positive.
			int numInst = computeNumMfsInstances(instanceInfoList, null);
			if (numInst > 0) {
				b.setNumInstances(numInst);
			}
		}
		b.setNumReportedInstances(getNumReportedInstances());
		return b.build();
	}

	/**
	 * Returns null when an explicit positive instance count is configured, since SPs per instance
	 * does not apply then; otherwise the configured value or the cluster default.
	 */
	public Integer getNumSpsPerInstance() {
		int numInst = 0;
		if (fsProps.hasMfsInstancesInfo() && fsProps.getMfsInstancesInfo().hasNumInstances()) {
			numInst = fsProps.getMfsInstancesInfo().getNumInstances();
		}
		if (numInst > 0) {
			return null;
		}

		if (fsProps.hasMfsInstancesInfo() && fsProps.getMfsInstancesInfo().hasNumSpsPerInstance()) {
			return fsProps.getMfsInstancesInfo().getNumSpsPerInstance();
		}
		return conf.getNumSpsPerInstance();
	}

	/**
	 * 0 until the node has sent its configuration.
	 */
	public int getNumReportedInstances() {
		if (nodeConfiguration == null) {
			return 0;
		}
		return nodeConfiguration.getNumInstances();
	}

	/**
	 * An explicit positive count wins; otherwise the count is computed on first use and cached.
	 * The result can still be null when the computation yields no positive count.
	 */
	public Integer getNumMfsInstances() {
		int numInst = 0;
		if (fsProps.hasMfsInstancesInfo() && fsProps.getMfsInstancesInfo().hasNumInstances()) {
			numInst = fsProps.getMfsInstancesInfo().getNumInstances();
		}
		if (numInst > 0) {
			return numInst;
		}

		if (computedNumInstances == null) {
			computeNumMfsInstances();
		}

		return computedNumInstances;
	}

	/**
	 * Collects the labels of this server's storage pools keyed by label name, so a label shared by
	 * several pools is added once; pools unknown to the manager are skipped.
	 */
	public void addSPLabels(MfsInstancesInfo.Builder builder) {
		if (!conf.isLabelBasedStorageEnabled()) {
			return;
		}
		Map<String, StorageLabelInfo> labels = new HashMap<String, StorageLabelInfo>();
		for (String spId: getStoragePools()) {
			StoragePool sp = StoragePoolManager.getInstance().getStoragePool(spId);
			if (sp == null) {
				continue;
			}
			labels.put(StorageLabelManager.getInstance().getLabelName(sp.getLabel()), StorageLabelManager.getInstance().getLabelInfo(sp.getLabel()));
		}
		for (Map.Entry<String, StorageLabelInfo> entry : labels.entrySet()) {
			builder.addLabels(StorageLabelManager.getInstance().getLabelInfo(entry.getKey(), entry.getValue()));
		}
	}

	/**
	 * Orders labels by ascending disks per instance; the subtraction assumes non-negative counts
	 * small enough not to overflow.
	 */
	class SortByNumDisksPerInstance implements Comparator<StorageLabelInfo> {

		@Override
		public int compare(StorageLabelInfo a, StorageLabelInfo b) {
			return a.getNumDisksPerInstance() - b.getNumDisksPerInstance();
		}
	}

	/**
	 * Packs storage pools into instances first-fit, one label at a time, filling instanceInfoList
	 * with instance id to pools and returning the instance count. Instance ids keep counting
	 * across labels, but instances never mix labels because the slot map is cleared per label.
	 * With 6 disks per instance and pools of 3, 3 and 4 disks: the first opens instance 0 (3
	 * left), the second fills it (0 left), the 4-disk pool opens instance 1 (2 left), giving 2.
	 */
	public int computeNumInstancesByLabel(Map<Integer, List<StoragePool>> instanceInfoList,
										  List<StoragePoolInfo> spList) {
		if (!conf.isLabelBasedStorageEnabled()) {
			return 0;
		}

		int instId;
		int tmpInstId;
		int tmpDisksRem;
		int spinfoDiskCount;
		List<String> spidList;
		Map<String, Integer> spDiskCount = new HashMap<String, Integer>();
		// Without a pool list, the server's known pools and their stored disk counts are used;
		// with one, disk counts come from the list.
		if (spList == null) {
			spidList = getStoragePools();
		} else {
			spidList = new ArrayList<String>();
			for (StoragePoolInfo spi : spList) {
				spidList.add(spi.getSpId());
				spDiskCount.put(spi.getSpId(), spi.getNumDisks());
			}
		}

		Map<Integer, Set<StoragePool>> spsByLabelMap = new HashMap<Integer, Set<StoragePool>>();
		// collect list of storage pools with their label id
		for (String spId: spidList) {
			StoragePool sp = StoragePoolManager.getInstance().getStoragePool(spId);
			if (sp == null) {
				continue;
			}
			int labelId = sp.getLabel();
			Set<StoragePool> spSet = spsByLabelMap.get(labelId);
			if (spSet == null) {
				spSet = new HashSet<StoragePool>();
				spsByLabelMap.put(labelId, spSet);
			}
			spSet.add(sp);
		}

		// Handle specified labels
		Map<Integer, Integer> remainingDisksByInstanceMap = new HashMap<Integer, Integer>();

		instId = -1;
		tmpInstId = -1;
		tmpDisksRem = 0;
		List<StoragePool> currentInstance = null;
		for (Map.Entry<Integer, Set<StoragePool>> entry : spsByLabelMap.entrySet()) {
			StorageLabelInfo sli = StorageLabelManager.getInstance().getLabelInfo(entry.getKey());
			Set<StoragePool> spSet = entry.getValue();
			int labelId = sli.getId();
			int numDisksPerInstance =
					sli.hasNumDisksPerInstance() ? sli.getNumDisksPerInstance() : conf.getNumDisksPerInstance();

			// Slots from the previous label are forgotten here, which keeps labels in separate
			// instances.
			remainingDisksByInstanceMap.clear();
			for (StoragePool sp : spSet) {
				boolean useExistingInst = false;
				// Disk counts from the supplied list take precedence; the stored count is used
				// only when no list was supplied.
				spinfoDiskCount = spDiskCount.isEmpty() ? sp.getNumDisks() : spDiskCount.get(sp.getSpId());
				for (Map.Entry<Integer, Integer> dentry : remainingDisksByInstanceMap.entrySet()) {
					tmpInstId = dentry.getKey();
					tmpDisksRem = dentry.getValue();
					if (LOG.isDebugEnabled()) {
						LOG.debug("computeNumInstancesByLabel: for labelid {} spid {}, " +
										"check if {} disks are available in slot instid {} left {} ",
								labelId, sp.getSpId(), spinfoDiskCount, tmpInstId, tmpDisksRem);
					}
					// First fit in map iteration order: the pool joins the first slot of this
					// label with enough disks left.
					if (spinfoDiskCount <= tmpDisksRem) {
						tmpDisksRem -= spinfoDiskCount;
						useExistingInst = true;
						break;
					}
				}
				if (!useExistingInst) {
					currentInstance = new ArrayList<StoragePool>();
					instId++;
					tmpInstId = instId;
					instanceInfoList.put(instId, currentInstance);
					// A pool larger than the per-instance limit gets an instance to itself with no
					// room left; for example 8 disks against a limit of 6 leaves 0.
					tmpDisksRem = (spinfoDiskCount <= numDisksPerInstance) ?
							(numDisksPerInstance - spinfoDiskCount) : 0;
					if (LOG.isDebugEnabled()) {
						LOG.debug("computeNumInstancesByLabel: created new instance instid {} " +
										"with numdisks {} slot remaining diskcnt {} ",
								tmpInstId, spinfoDiskCount, tmpDisksRem);
					}
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("computeNumInstancesByLabel: use existing slot instid {} " +
										"now remaining diskcnt {}",
								tmpInstId, tmpDisksRem);
					}
					currentInstance = instanceInfoList.get(tmpInstId);
				}
				currentInstance.add(sp);
				// remember the remaining disks of the slot that was used
				remainingDisksByInstanceMap.put(tmpInstId, tmpDisksRem);
			}
		}
		if (LOG.isDebugEnabled()) {
			LOG.debug("computeNumInstancesByLabel: num instances {} ",
					instanceInfoList.size());
		}
		return instanceInfoList.size();
	}

	/**
	 * Runs the computation only for its side effect of caching computedNumInstances; the instance
	 * map is discarded.
	 */
	private void computeNumMfsInstances() {
		Map<Integer, List<StoragePool>> instanceInfoList = new HashMap<Integer, List<StoragePool>>();
		computeNumMfsInstances(instanceInfoList, null);
	}

	/**
	 * A non-positive result, such as the -1 error value, leaves an earlier cached count untouched.
	 */
	public int computeNumMfsInstances(Map<Integer, List<StoragePool>> instanceInfoList,
									  List<StoragePoolInfo> spList) {
		int numInst = computeNumInstancesInternal(instanceInfoList, spList);
		if (numInst > 0) {
			computedNumInstances = numInst;
		}
		return numInst;
	}

	/**
	 * Chooses in order: an instance count from properties, or else the cluster per-node count,
	 * when positive; otherwise one derived from SPs per instance. A configured count of 0 in the
	 * properties overrides a positive cluster value and forces the derived path. Returns -1 on
	 * invalid or missing data.
	 */
	public int computeNumInstancesInternal(Map<Integer, List<StoragePool>> instanceInfoList,
										   List<StoragePoolInfo> spList) {

		int numInstances = conf.getNumMfsInstancesPerNode();

		if (fsProps.hasMfsInstancesInfo() && fsProps.getMfsInstancesInfo().hasNumInstances()) {
			numInstances = fsProps.getMfsInstancesInfo().getNumInstances();
		}

		if (numInstances > 0) {
			LOG.info("computeNumMfsInstances: fsId {} numInstances {} gNumInstancesPerNode {}",
					fileServerId, numInstances, conf.getNumMfsInstancesPerNode());
			return numInstances;
		}

		int numSpsPerInstance = conf.getNumSpsPerInstance();
		if (fsProps.hasMfsInstancesInfo() && fsProps.getMfsInstancesInfo().hasNumSpsPerInstance()) {
			numSpsPerInstance = fsProps.getMfsInstancesInfo().getNumSpsPerInstance();
		}

		// A negative SPs-per-instance setting is an error and yields -1.
		if (numSpsPerInstance < 0) {
			LOG.error("NumSpsPerInstance is negative for FileServer Id {}", fileServerId);
			return -1;
		}

		if (numSpsPerInstance == 0) {
			// Check M7
			LicenseManager lm = LicenseManager.getInstance();
			// Without the table license a node runs a single instance, whatever its disks.
			if (!lm.isLicensed(Feature.MAPR_TABLES_FULL)) {
				LOG.debug("No M7 license, use numInstances = 1");
				return 1;
			}
			if (conf.isLabelBasedStorageEnabled()) {
				int numInstancesByLabels = computeNumInstancesByLabel(instanceInfoList, spList);
				// A label-based result is used only if it asks for more than one instance;
				// otherwise the disk heuristic below decides.
				if (numInstancesByLabels > 1) {
					LOG.info("computeNumMfsInstances: fsId {} numInstances {} using LBS",
							fileServerId, numInstancesByLabels);
					return numInstancesByLabels;
				}
			}
			if (nodeConfiguration == null) {
				LOG.info("Missing Node Configuration in FileServer");
				return -1;
			}

			int numSSDSps = nodeConfiguration.getNumSSDSps();
			int numDisks = nodeConfiguration.getNumDisks();
			if (numSSDSps < 0) {
				LOG.error("Invalid Number of SPs with SSDs: {} on FileServer {}",
						numSSDSps, hostname);
				return -1;
			}

			// Two instances when the node has at least two SSD pools or enough disks for one full
			// instance, otherwise one.
			if (numSSDSps >= 2 || numDisks >= conf.getNumDisksPerInstance())
				return 2;
			else
				return 1;
		} else {
			if (nodeConfiguration == null) {
				LOG.info("Missing Node Configuration in FileServer");
				return -1;
			}

			// Only logged; the numSps check below decides whether the computation fails.
			if (!nodeConfiguration.hasNumSps()) {
				LOG.error("Missing NumSps Info in Node Configuration in FileServer");
			}

			int numSps = nodeConfiguration.getNumSps();
			if (numSps <= 0) {
				LOG.error("Invalid Number of SPs {} on FileServer {}", numSps, hostname);
				return -1;
			}

			// Ceiling division: 7 pools at 3 per instance give (7 + 3 - 1) / 3 = 3 instances.
			numInstances = (numSps + numSpsPerInstance - 1) / numSpsPerInstance;

			// Caps instances at two fewer than the CPU count when the CPU count is reported; with
			// 4 CPUs the 3 above becomes 2.
			if (nodeConfiguration.hasNumCpus() && (numInstances > (nodeConfiguration.getNumCpus() - 2))) {
				numInstances = nodeConfiguration.getNumCpus() - 2;
			}

			LOG.info("computeNumMfsInstances: fsId {} numSps {} numSpsPerInstance {} numInstances {}",
					fileServerId, numSps, numSpsPerInstance, numInstances);
			return numInstances;
		}
	}

	/**
	 * Replaces the properties, refreshes serverIps from their address list and recomputes the
	 * location paths, with the same shutdown rule as setLocation for an invalid topology.
	 */
	public void setFileServerProperties(FileServerProperties fsProps) {
		this.fsProps = fsProps;
		this.serverIps = fsProps.getIpsList();
		setLocation(fsProps.getTopology());
	}

	public long getFileServerId() {
		return fileServerId;
	}

	public boolean getIsFips() {
		return isFips;
	}

	public void setFileServerId(long fileServerId) {
		this.fileServerId = fileServerId;
	}

	/**
	 * Round-robin over instances from a random start: with 4 instances the first call returns a
	 * random 0 to 3, say 2, then 3, 0, 1. Locks s_nextInstance, which exists only on a primary
	 * instance.
	 */
	public int getNextInstance(int numInstances) {
		synchronized(s_nextInstance) {
			if (nextInstance == -1) {
				nextInstance = (int)(Math.random()*numInstances);
				return nextInstance;
			}
			nextInstance = (nextInstance+1)%numInstances;
			return nextInstance;
		}
	}
	public long getPliId() {
		return pliId;
	}

	public boolean isPrimaryInstance() {
		return this.pliId == this.fileServerId;
	}

	public int getEuid() {
	  return this.euid;
	}

	/**
	 * getPort, getHost and getIPAddress read the first internal address, so they require serverIps
	 * to be non-empty.
	 */
	public int getPort() {
		return serverIps.get(0).getPort();
	}

	/**
	 * Wraps every internal address, including IPv6 ones that the server message may have left out.
	 */
	public SocketAddr[] getSocketAddrs() {
		SocketAddr[] socketAddrs = new SocketAddr[serverIps.size()];
		int i = 0;
		for (Common.IPAddress ipaddr: serverIps) {
			socketAddrs[i++] = new SocketAddr(ipaddr);
		}
		return socketAddrs;
	}

	public IpAddr getHost() {
		SocketAddr sockAddr = new SocketAddr(serverIps.get(0));
		return sockAddr.getIpAddr();
	}

	@Deprecated
	public IPAddress getIPAddress() {
		return serverIps.get(0);
	}

	public Common.Server getServer() {
		return this.server;
	}

	public List<Common.IPAddress> getIPAddressList() {
		return serverIps;
	}

	public List<Common.IPAddress> getExternalIPAddressList() {
		return externalServerIps;
	}

	/**
	 * Rebuilds the address-port cross product and replaces both external lists in the server
	 * message; with either argument null nothing changes.
	 */
	public void addExternalIps(List<Common.IPAddress> externalIps, List<Integer> externalPorts) {
		if (externalIps != null && externalPorts != null) {
			externalServerIps = new ArrayList<>();
			for (Common.IPAddress ip : externalIps) {
				for (int port : externalPorts) {
					Common.IPAddress.Builder ipBuilder = Common.IPAddress.newBuilder(ip);
					ipBuilder.setPort(port);
					externalServerIps.add(ipBuilder.build());
				}
			}
			server = Common.Server.newBuilder(server).clearExternalIPs().addAllExternalIPs(externalIps).clearExternalPorts().addAllExternalPorts(externalPorts).build();
		}
	}

	public String getHostName() {
		return hostname;
	}

	protected void setHostName(String hname) {
		this.hostname = hname;
	}

	public FileServerState getState() {
		return this.state;
	}

	public String getStateString() {
		return state.toString();
	}

	public void setState(FileServerState newState) {
		this.state = newState;
	}

	@Override
	public boolean isActive() {
		return (this.state == FileServerState.ACTIVE);
	}

	/**
	 * Becoming active also removes the id from the persisted unreachable set, which setInActive
	 * and setUnderMaintenance add it to.
	 */
	public void setActive() {
		this.state = FileServerState.ACTIVE;
		CLDBServerHolder.getInstance().removeUnreachableFileServerId(getFileServerId());
	}

	public boolean isInActive() {
		return (this.state == FileServerState.INACTIVE);
	}

	public void setInActive() {
		this.state = FileServerState.INACTIVE;
		CLDBServerHolder.getInstance().persistUnreachableFileServerId(getFileServerId());
	}

	public void setReplicate() {
		this.state = FileServerState.REPLICATE;
	}

	public boolean isReplicate() {
		return this.state == FileServerState.REPLICATE;
	}

	/**
	 * Unlike setInActive, marking dead leaves the persisted unreachable set as it is.
	 */
	public void setDead() {
		this.state = FileServerState.DEAD;
	}

	@Override
	public boolean isDead() {
		return (this.state == FileServerState.DEAD);
	}

	public boolean isUnderMaintenance() {
		return (this.state == FileServerState.MAINTENANCE);
	}

	public void setUnderMaintenance() {
		this.state = FileServerState.MAINTENANCE;
		CLDBServerHolder.getInstance().persistUnreachableFileServerId(getFileServerId());
	}

	public String getHostPort() {
		return getHost().toString() + ":" + String.valueOf(getPort());
	}

	public String getPathToRack() {
		return pathToRack;
	}

	public String getPathToNode() {
		return pathToNode;
	}

	@Override
	public String getLocation() {
		return this.location;
	}

	/**
	 * A location not starting with "/" shuts down the CLDB; otherwise pathToNode and pathToRack
	 * come from two successive parent lookups.
	 */
	@Override
	public void setLocation(String location) {
		this.location = location;
		if (location.startsWith("/")) {
			this.pathToNode = Topology.getParentInTopology(location);
			this.pathToRack = Topology.getParentInTopology(this.pathToNode);
		} else {
			CLDBServerHolder.getInstance().getCLDB().shutdown("Setting invalid topology", null);
		}
	}

	/**
	 * Get the time since the last heartbeat from this FileServer
	 */
	public int getTimeSinceLastHeartbeat() {
		if (lastHeartBeat < 0) {
			return -1;
		}
		// Whole seconds, truncated: 2500 ms since the heartbeat reports 2.
		return (int) ((System.currentTimeMillis() - lastHeartBeat)/1000);
	}

	/**
	 * Get the seconds since the last heartbeat, or since this CLDB
	 * became master if no heartbeat has been received
	 */
	public int lastHeartBeatSinceCLDBFailover() {
		// With no heartbeat since this CLDB became master, time is measured from becoming master,
		// so the missed-heartbeat grace period starts at failover.
		if (lastHeartBeat == 0) {
			long masterSince = CLDBServerHolder.getInstance().getBecomeMasterTime();
			return (int) ((System.currentTimeMillis() - masterSince)/1000);
		}
		return getTimeSinceLastHeartbeat();
	}

	/**
	 * Get the last heartbeat time.
	 */
	public long getLastHeartBeat() {
		return lastHeartBeat;
	}

	/**
	 * Update the last heartbeat time of the FileServer.
	 */
	public void setLastHeartBeat(long hbTime) {
		// The time is copied to each known storage pool of this server, which is what
		// lastHeartBeatInvalid on a pool later checks.
		lastHeartBeat = hbTime;
		for (String spid : getStoragePools()) {
			StoragePool sp = topology.getStoragePool(spid);
			if (sp != null) {
				sp.setLastHeartBeat(hbTime);
			}
		}

	}

	public boolean isServerHeartbeating() {
		return !lastHeartBeatInvalid();
	}

	/**
	 * Strictly greater: a delay equal to the threshold still counts as heartbeating.
	 */
	public boolean lastHeartBeatInvalid() {
		return lastHeartBeatSinceCLDBFailover() >
				CLDBServerHolder.getInstance().getMissedHeartbeatThresholdSeconds();
	}

	public boolean shouldFailContainerAssign() {
		return lastHeartBeatSinceCLDBFailover() >
				conf.cldbContainerAssignTimeoutSec();
	}

	/**
	 * True only when the server is above the container-create disk-full threshold and its fullness
	 * level, as bucketed by the LoadTracker, is higher than the level of the topology average.
	 */
	public boolean almostDiskFull(int topoAvg) {
		if (!isFileServerFull()) {
			return false;
		}
		LoadTracker loadTracker = Topology.getInstance().getLoadTracker();
		int topoAvgLevel = loadTracker.getFullness(topoAvg).id();
		int fsUtilizationLevel = loadTracker.getFullness(diskUsedPercentage).id();
		return fsUtilizationLevel > topoAvgLevel;
	}

	/**
	 * Same test as almostDiskFull, but using the averaged usage of the pools that carry the label.
	 */
	public boolean almostDiskFullOnLabel(int topoAvg, int label) {
		if (!isFileServerFullOnLabel(label)) {
			return false;
		}
		LoadTracker loadTracker = Topology.getInstance().getLoadTracker();
		int topoAvgLevel = loadTracker.getFullness(topoAvg).id();
		int fsUtilizationLevel = loadTracker.getFullness(diskUsageByLabel(label)).id();
		return fsUtilizationLevel > topoAvgLevel;
	}

	private boolean isFileServerFull() {
	  return diskUsedPercentage > conf.cldbContainerCreateDiskfullThreshold();
	}

	private boolean isFileServerFullOnLabel(int label) {
		return diskUsageByLabel(label) > conf.cldbContainerCreateDiskfullThreshold();
	}

  public int diskUsedPercentage() {
  	return this.diskUsedPercentage;
  }
  public long inTransitMB() {
  	return inTransitMB;
  }
  public long diskCapacityMB() {
  	return stats.getServerCapacitySizeMB();
  }
  /**
   * Includes space promised to in-transit containers, matching how diskUsedPercentage is computed.
   */
  public long diskUsedMB() {
  	return stats.getServerUsedSizeMB() + inTransitMB;
  }

  /**
   * Adding a cid that is already in transit replaces its size rather than adding it: cid 12 at 100
   * MB then 150 MB leaves inTransitMB at 150.
   */
  public synchronized void addInTransitContainer(int cid, long sizeMB) {
  	Long oldMB = inTransitContainers.put(cid, sizeMB);
  	if (oldMB != null) {
  		// container creation triggered twice for one cid for some reason 
  		inTransitMB -= oldMB;
  	}
  	inTransitMB += sizeMB;
  	updateDiskUsedPercentage();
  }

  /**
   * An unknown cid changes nothing, so clearing twice is harmless.
   */
  public synchronized void clearInTransitContainer(int cid) {
  	Long oldMB = inTransitContainers.remove(cid);
  	if (oldMB != null) {
  		inTransitMB -= oldMB;
  		updateDiskUsedPercentage();
  	}
  }
  
  public int getSourceOfResyncCount() {
  	return sourceOfResyncCount;
  }

  /**
   * Undoes one addAsResyncSource for the cid; an entry whose count is already 0 is only removed,
   * leaving the total alone.
   */
  public synchronized void clearOutTransitContainerInfo(int cid) {
  	Integer count = sourceOfResyncCountPerCid.get(cid);
  	if (count == null) {
  		return;
  	}
  	if (count == 0) {
  		sourceOfResyncCountPerCid.remove(cid);
  	} else {
  		sourceOfResyncCount--;
  		count--;
  		if (count == 0) {
  			sourceOfResyncCountPerCid.remove(cid);
  		} else {
  			sourceOfResyncCountPerCid.put(cid, count);
  		}
  	}
  }
  
  /**
   * Without a reported slot limit every request is granted; with one, it is refused once the count
   * reaches the limit, so 4 slots and 4 active sources return false. The same cid may hold several
   * slots.
   */
  public synchronized boolean addContainerAsResyncSource(int cid) {
	  if (!stats.hasNumResyncSlots()) {
		  addAsResyncSource(cid);
		  return true;
	  }
  	if (stats.getNumResyncSlots() <= sourceOfResyncCount) {
			return false;
		}
		addAsResyncSource(cid);
		return true;
  }

	/**
	 * Callers hold this object's lock, which keeps the per-cid counts and the total in step.
	 */
	private void addAsResyncSource(int cid) {
		Integer count = sourceOfResyncCountPerCid.get(cid);
		if (count == null) {
			count = new Integer(0);
		}
		sourceOfResyncCount++;
		count++;
		sourceOfResyncCountPerCid.put(cid, count);
	}

	public synchronized void incrContainerCreates() {
  	numContainerCreates++;
  }
  public int getContainerCreates() {
  	return numContainerCreates;
  }

  public int getPrevContainerCreates() {
  	return numPrevContainerCreates;
  }

  public boolean hasPrevStats() {
  	return hasPrevStats;
  }

  /**
   * Marks that a previous snapshot exists so callers can compare getContainerCreates with
   * getPrevContainerCreates.
   */
  public void saveStats() {
  	this.hasPrevStats = true;
  	this.numPrevContainerCreates = numContainerCreates;
  }

  public DbNodeStats getDbNodeStats() {
  	return dbStats == null ? null : dbStats.getDbNodeStats();
  }

	/**
	 * Raises the incorrect-topology alarm when this server is not part of the given topology and
	 * clears it otherwise; nothing happens when the server is not in the topology map.
	 */
	public void checkCLDBTopology(String topo) {
		LOG.debug("Checking correctness of CLDB volume topology for {}, my topology is {}, CLDB volume topology is {}", printable(), getLocation(), topo);
		Server s = topology.getServer(fileServerId);
		if (s == null) {
			return;
		}
		NodeAlarms handle = s.getAlarmHandle();

		if (!topology.isServerPartOfTopology(this, topo)) {
			String msg = "Node with CLDB is in incorrect topology " + this.getLocation() + ", while CLDB volume (mapr.cldb.internal) is in topology " + topo;
			handle.raiseAlarm(NODE_ALARM_INCORRECT_TOPOLOGY_ALARM, null, msg);
		} else {
			handle.clearAlarm(NODE_ALARM_INCORRECT_TOPOLOGY_ALARM, null);
		}
	}

	/**
	 * Sums regular and snapshot containers over all instances on this node and checks two limits.
	 * The read-write limit is the larger of the node and cluster thresholds; the combined limit is
	 * that times the snapshot factor. With thresholds 0 and 50000 and factor 2, the limits are
	 * 50000 and 100000; 40000 regular plus 70000 snapshot containers exceed 100000 and raise the
	 * alarm. The port identifies this instance in the alarm.
	 */
	public void checkNumContainers() {
		Server s = topology.getServer(serverIps.get(0).getHostname());
		if (s == null) {
			return;
		}
		NodeAlarms handle = s.getAlarmHandle();
		int snapcntfactor = conf.getSnapAlarmThrFactor();
		int clusterlevelthr = conf.getMaxContainersAlarmThr();
		int nodelevelthr = getMaxContainers();

		// get the maximum container threhold value of both the cluster level and the node level value
		int Rwthr = Math.max(nodelevelthr, clusterlevelthr);

		int RwSnapthr = snapcntfactor * Rwthr;
		int numContainers = 0, numSnapContainers = 0;

		// getting the total number of containers from all the filerservers per node, eg. 4 for 4 instance MFS
		Long[] fsids = s.getFileServerIds();
		for (int i = 0; i < fsids.length; ++i) {
			FileServer fs = topology.getFileServerFromId(fsids[i]);
			if (fs == null) continue;
			numContainers += fs.getNumContainers();
			numSnapContainers += fs.getNumSnapContainers();
		}
		String msg = null;
		if (numContainers > Rwthr) {
			msg = "RW: " + numContainers +", Snap: " + numSnapContainers +
					", RW Thr: " + Rwthr + ", Combine Thr: " + RwSnapthr;
			handle.raiseAlarm(NODE_ALARM_TOO_MANY_CONTAINERS, getPort(), msg);
		} else {
			if ( (numContainers + numSnapContainers) > RwSnapthr) {
				msg = "Read-Write: " + numContainers + ", Snap: " + numSnapContainers +
						", RW Threshold: " + Rwthr + ", Combine Threshold: " + RwSnapthr;
				handle.raiseAlarm(NODE_ALARM_TOO_MANY_CONTAINERS, getPort(), msg);
			} else {
				handle.clearAlarm(NODE_ALARM_TOO_MANY_CONTAINERS, getPort());
			}
		}
		return;
	}

	// this will be from 0 to 9 when valid. It's used to determine every
	// 10th FS heartbeat, when the CLDB will have to check to see if any
	// SPs are offline, and if so, update their containers.
	public short getHbCount() {
		return hbCount;
	}

	/**
	 * Raises the no-disk alarm when any active instance on this node reports an empty storage pool
	 * list and clears it otherwise; inactive instances are ignored. An alarm name unknown to the
	 * alarm code is caught and logged.
	 */
	public void handleNoDiskAlarm() {

		Server s = topology.getServer(getHostName());
		if (s == null) {
			LOG.error("FileServer f {} doesn't have any associated Node", this);
			return;
		}
		boolean alarm_cond = false;
		Long[] fsids = s.getFileServerIds();
		for (int i = 0; i < fsids.length; ++i)  {
			FileServer fs = topology.getFileServerFromId(fsids[i]);
			if (fs == null || !fs.isActive()) {
				continue;
			}
			FileServerHeartbeatStats stats = fs.stats;
			if (stats.getSpListList().size() == 0) {
				alarm_cond = true;
				break;
			}
		}

		try {
			NodeAlarms handle = s.getAlarmHandle();

			AlarmMsg.Builder builder = AlarmMsg.newBuilder();

			String alarmName = "NODE_ALARM_NO_DISK_ATTACHED";
			builder.setAlarmName(alarmName);
			String
					alarmGrp =
					AlarmGroups.getInstance().getGroupForAlarm(alarmName);
			if (alarmGrp != null) {
				builder.setGroupName(alarmGrp);
			}
			if (alarm_cond) {
				String msg = "At least one instance on this Node has no SP attached";
				builder.setAlarmState(true);
				builder.setAlarmDesc(msg);
				boolean status = AlarmsUtil.updateAlarms(handle, builder.build());
				if (status) {
					LOG.warn("Raised alarm NODE_ALARM_NO_DISK_ATTACHED: {}", msg);
				}
			} else {
				String msg = "Clear NODE_ALARM_NO_DISK_ATTACHED alarm";
				builder.setAlarmState(false);
				builder.setAlarmDesc(msg);
				boolean status = AlarmsUtil.updateAlarms(handle, builder.build());
				if (status) {
					LOG.info(msg);
				}
			}
			return;
		} catch (AlarmNotFound e) {
			LOG.warn("Alarm error while parsing pluggable alarm: {}", e.getMessage());
			return;
		}
	}

  /**
   * Order matters here: the heartbeat time is stamped first, the alarm check receives the previous
   * noted and reported times, and only afterwards are those times advanced.
   */
  public void updateServerStats(FileServerHeartbeatRequest req) {
  	lastHeartBeat = System.currentTimeMillis();
  	FileServerHeartbeatStats newStats = req.getHbStats();
    // Count consecutive heartbeats whose reported time is skewed from the CLDB clock
    if (newStats.hasServertime()) {
    	// Seconds of difference between the CLDB clock and the server's reported time; 20 or more
    	// counts as a skew. CLDB at 1000 s and server at 985 s gives 15 and resets the count; 975
    	// s gives 25 and extends it.
    	int diff = (int)Math.abs((lastHeartBeat/1000 - newStats.getServertime().getSec()));
    	if (diff >= 20) {
				consecutiveTimeSkews++;
			} else {
				consecutiveTimeSkews = 0;
			}
    }

    // Heartbeat alarms are raised only while this CLDB is the read-write master.
    if (conf.isMasterReadWrite()) {
			Server s = topology.getServer(serverIps.get(0).getHostname());
			if (s != null) {
				s.getAlarmHandle().raiseAlarmsHeartbeat(
						getPort(), this.isPrimaryInstance(), newStats, lastHeartBeat,
						lastNodeReportedHeartBeat, lastCldbNotedHeartBeat,
						consecutiveTimeSkews, false);
			}
		}
    lastCldbNotedHeartBeat = lastHeartBeat;
    // The first heartbeat only sets nHB, so the server-reported time is recorded from the second
    // heartbeat onward.
    if (nHB > 0) {
    	if (newStats.hasServertime()) {
    		lastNodeReportedHeartBeat = newStats.getServertime().getSec();
    	}
		} else {
    	nHB++;
		}
    // Stats, table stats and the derived percentage change together under this object's lock, the
    // same lock that guards the in-transit bookkeeping.
    synchronized(this) {
	  	stats = Topology.sanitizeHbStats(newStats, this, null);
	  	if (req.hasDbStats()) {
	  		dbStats = req.getDbStats();
	  	}
	  	updateDiskUsedPercentage();
    }

    // Update stats in each storage pool
    for (StoragePoolInfo spinfo : newStats.getSpListList()) {
    	StoragePool sp = topology.getStoragePool(spinfo.getSpId());
    	if (sp != null) {
    		sp.updateStats(spinfo);
    	}
    }
    hbCount++;
		// Every 10th heartbeat, check for storage pools that stopped heartbeating
		if (hbCount >= 10) {
    	hbCount = 0;
    	checkSPHeartbeats();
    }

    if (req.hasHasStaleContainers()) {
			hasStaleContainers = req.getHasStaleContainers();
		}
  }

  /**
   * Only the read-write master acts. Marking a pool offlined before scheduling the task keeps
   * later checks from scheduling it again.
   */
  private void checkSPHeartbeats() {
  	if (!conf.isMasterReadWrite()) {
  		return;
  	}
  	for (String spid: getStoragePools()) {
  		StoragePool sp = topology.getStoragePool(spid);
  		if (sp != null && sp.lastHeartBeatInvalid() && !sp.getOfflined()) {
  			sp.setOfflined(true);
  			CLDBThreadPools.getInstance().getDataMgmtPool().execute(
  					new StoragePoolOfflineTask(spid, this));
  		}
  	}
  }

	/**
	 * Used plus in-transit space over capacity, capped at 100: 400 MB used, 100 MB in transit and
	 * 1000 MB capacity give 50. Zero capacity counts as 100% full.
	 */
	private void updateDiskUsedPercentage() {
		int usedPercent;
		if (stats.getServerCapacitySizeMB() == 0) {
			usedPercent = 100; // if capacity is unknown then 100% full
		} else {
			usedPercent = (int) (((stats.getServerUsedSizeMB()+inTransitMB)*100)/stats.getServerCapacitySizeMB());
			usedPercent = Math.min(100, usedPercent);
		}
		diskUsedPercentage = Math.min(100, usedPercent);
	}

	/**
	 * Builds the key from the node's alarm uniquifier; both overloads look the node up by the
	 * hostname of the first address.
	 */
	private Integer getAlarmState(Common.AlarmId id)
  {
	NodeAlarms nodeAlarm = topology.getServer(serverIps.get(0).getHostname()).getAlarmHandle();
    return getAlarmState(new AlarmKey(id, nodeAlarm.getUniquifier()));
  }

  /**
   * Returns 1 for a raised alarm and 0 for a cleared or unknown one, the integer form used by
   * listings and filters.
   */
  private Integer getAlarmState(AlarmKey key)
  {
    LOG.debug("getAlarmState called for alarm id : {}", key);
    NodeAlarms nodeAlarm = topology.getServer(serverIps.get(0).getHostname()).getAlarmHandle();
    AlarmMsg.Builder builder = nodeAlarm.fetchAlarm(key);

    if ((builder != null) && builder.hasAlarmState()) {
      boolean state = (boolean) builder.getAlarmState();
      return (state ? new Integer(1) : new Integer(0));
    }
    return new Integer(0);
  }

	public boolean hasStorageCapacity() {
		return stats.getServerCapacitySizeMB() != 0;
	}

  /**
   * An entry is cleared once five minutes have passed or the clock has moved backwards, or once
   * one minute has passed and usage is below 98%. Blacklisted at t with 97% usage at t+90s it
   * clears; at 99% it stays until t+300s.
   */
  private boolean tryClearingBlacklistedLabel(Long blacklistedTime, int labelId) {
  	long now = System.currentTimeMillis();
  	if (blacklistDurationElapsed(now, blacklistedTime)) {
  		LOG.info("Removing fs {} from blacklist for container creates after expiry", printable());
  		blacklist.remove(labelId);
  		return true;
  	}
  	if (diskspaceAvailable(now, blacklistedTime)) {
  		LOG.info("Removing fs {} from blacklist for container creates as free space is now available", printable());
  		blacklist.remove(labelId);
  		return true;
  	}
  	return false;
  }

	//NOTE: This method always returns "true" if
	//the FS does not have the RW mirror feature
	//enabled on it and "rwMirrorFeatureEnabled"
	//is set to true
  public synchronized boolean isBlackListedForCreates(int labelId) {
		CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
		if (conf.rwMirrorFeatureEnabled()) {
  			if (!isFeatureEnabled(RW_FEATURE_NUMBER)) {	
  				LOG.debug("[container assign] ignoring fs {}, blacklisted for container creation" +
                                        "...mirror feature enabled, but not feature number", printable());
  				return true;
  			}
  		}
  		Long blacklistedTime = blacklist.get(Integer.MAX_VALUE);
  		// Integer.MAX_VALUE blacklists the fs for all labels
  		if (blacklistedTime != null) {
  			boolean cleared = tryClearingBlacklistedLabel(blacklistedTime, Integer.MAX_VALUE);
  			if (!cleared) {
  				LOG.debug("[container assign] ignoring fs {}, blacklisted for container creation for all labels", printable());
  				return true;
  			}
  		}

  		blacklistedTime = blacklist.get(labelId);
  		if (blacklistedTime == null) {
  			return false;
  		}

  		boolean cleared = tryClearingBlacklistedLabel(blacklistedTime, labelId);
  		if (!cleared) {
  			LOG.debug("[container assign] ignoring fs {}, blacklisted for container creation for label {}",
						printable(), StorageLabelManager.getInstance().getLabelName(labelId));
  			return true;
  		} else {
  			return false;
  		}
  }

  private boolean blacklistDurationElapsed(long now, Long blacklistedTime) {
  	return (now - blacklistedTime > MAX_BLACKLIST_CREATE_MSEC
  			|| now < blacklistedTime);
  }

  private boolean diskspaceAvailable(long now, Long blacklistedTime) {
      return (now - blacklistedTime > MIN_BLACKLIST_CREATE_MSEC) && diskUsedPercentage < 98;
  }

  /**
   * Records the current time, so blacklisting a label again restarts its timers; Integer.MAX_VALUE
   * blacklists every label.
   */
  public void blackListLabel(int labelId) {
      LOG.info("blacklisting fs {} for container creation for label {}",
				printable(), StorageLabelManager.getInstance().getLabelName(labelId));
      synchronized (this) {
          blacklist.put(labelId, System.currentTimeMillis());
      }
  }

  public long numTabletAssigns() {
  	return numTabletAssigns;
  }

  public void incrNumTabletAssigns() {
  	numTabletAssigns++;
  }

  public void setNumTabletAssigns(long assigns) {
  	numTabletAssigns = assigns;
  }

  /**
   * Gathers services recorded under each internal IP string and under the first address's
   * hostname; an empty or missing service map yields an empty array.
   */
  private String[] findRunningServices() {
		List<String> servicesStrings = new ArrayList<String>();
		if (Topology.runningServices == null || Topology.runningServices.isEmpty()) {
			return (servicesStrings.toArray(new String[0]));
		}

		for (Common.IPAddress ip : serverIps) {
			CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
			ipAddr.copyFrom(ip);
			String ipA = ipAddr.toString();
			List<String> runningServices = Topology.runningServices.get(ipA);
			if (runningServices != null) {
				servicesStrings.addAll(runningServices);
			}
		}
		String hostName = getIPAddress().getHostname();
        List<String> runningServices = Topology.runningServices.get(hostName);
        if (runningServices != null) {
            servicesStrings.addAll(runningServices);
        }
		return (servicesStrings.toArray(new String[0]));
	}

	/**
	 * Same lookup as findRunningServices, against the configured-services map.
	 */
	private String[] findConfiguredServices() {
		List<String> servicesStrings = new ArrayList<String>();
		if (Topology.configuredServices == null || Topology.configuredServices.isEmpty()) {
			return (servicesStrings.toArray(new String[0]));
		}

		for (Common.IPAddress ip : serverIps) {
			CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
			ipAddr.copyFrom(ip);
			String ipA = ipAddr.toString();
			List<String> configuredServices = Topology.configuredServices.get(ipA);
			if (configuredServices != null) {
				servicesStrings.addAll(configuredServices);
			}
		}
		String hostName = getIPAddress().getHostname();
        List<String> configuredServices = Topology.configuredServices.get(hostName);
        if (configuredServices != null) {
            servicesStrings.addAll(configuredServices);
        }
		return (servicesStrings.toArray(new String[0]));
	}

  /**
   * Maps the filter's field id to a NodeInfo column and returns this server's value for it. Ids
   * that are not NodeInfo columns are tried as pluggable alarm ids and return the alarm's 1 or 0,
   * or null when unknown.
   */
  @Override
  public Object getValueInData(CLIProto.Filter filter)
  {
    int field = filter.getFieldId();
    NodeInfo info = getNodeInfo(field);
    if (info != null) {
      switch(info)
      {
      case Id:
        return fileServerId;
      case Ip:
        String[] ips = new String[serverIps.size()];
        int i = 0;
        for (Common.IPAddress ip : serverIps) {
          CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
          ipAddr.copyFrom(ip);
          ips[i] = ipAddr.toString();
          i++;
        }
        return ips;
      case Hostname:
        return getIPAddress().getHostname();
      case RackPath:
        return this.getLocation();
      case SwitchPath:
        return "/default-switch/" + Long.toString(getFileServerId());
      case Status:
        return Server.formatNodeState(getNodeState());
      case Services:
        return findRunningServices();
      case ConfiguredServices:
        return findConfiguredServices();

      case FSHB:
        return getTimeSinceLastHeartbeat();
      case JTHB:
        // The job tracker heartbeat column has no source here and reports the constant 2.
        return 2;
      case DiskTotal:
        return (stats.getServerCapacitySizeMB());
      case DiskUsed:
        return (stats.getServerUsedSizeMB());
      case DiskAvail:
        return (stats.getServerAvailableSizeMB());
      case Rpc:
        return stats.getRpcCount();
      case RpcIn:
        return stats.getRpcInBytes();
      case RpcOut:
        return stats.getRpcOutBytes();
      case DiskCount:
        return stats.getDiskCount();
      case MapRDiskCount:
        return stats.getMaprdiskCount();
      case DiskReadOps:
        return stats.getDiskReadOps();
      case DiskReadKbytes:
        return stats.getDiskReadKBytes();
      case DiskWriteOps:
        return stats.getDiskWriteOps();
      case DiskWriteKbytes:
        return stats.getDiskWriteKBytes();
      case CpuCount:
        return stats.getCpuCount();
      case CpuUtil:
        // Utilization is derived from the reported idle percentage: 35 idle gives 65.
        return 100 - stats.getCpuIdle();
      case CpuUptime:
        return stats.getCpuUptime();
      case MemTotal:
        return (stats.getMemoryTotalMB());
      case MemUsed:
        return (stats.getMemoryUsedMB());
      case TTMapSlotsTotal:
        return stats.getTtMapSlots();
      case TTMapSlotsOccupied:
        return stats.getTtMapUsed();
      case TTReduceSlotsTotal:
        return stats.getTtReduceSlots();
      case TTReduceSlotsOccupied:
        return stats.getTtReduceUsed();
      case NIO:
        return stats.getNio();
      case FailedDisks:
        return stats.getFaileddisks();
      case BytesReceived:
        return stats.getNetworkBytesRecd();
      case BytesSent:
        return stats.getNetworkBytesXmit();
      case LogLevelAlarm:
        return getAlarmState(NODE_ALARM_DEBUG_LOGGING);
      case ServiceCLDBDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_CLDB_DOWN);
      case ServiceFileserverDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_FILESERVER_DOWN);
      case ServiceJTDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_JT_DOWN);
      case ServiceTTDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_TT_DOWN);
      case ServiceHBMasterDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_HBMASTER_DOWN);
      case ServiceHBRegionDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_HBREGION_DOWN);
      case ServiceNFSDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_NFS_DOWN);
       case ServiceNFS4DownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_NFS4_DOWN);
      case ServiceWebserverDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_WEBSERVER_DOWN);
      case ServiceHoststatsDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_HOSTSTATS_DOWN);
      case DiskFailureAlarm:
        return getAlarmState(NODE_ALARM_DISK_FAILURE);
      case VersionMismatchAlarm:
        return getAlarmState(NODE_ALARM_VERSION_MISMATCH);
      case TimeSkewAlarm:
        return getAlarmState(NODE_ALARM_TIME_SKEW);
      case HbProcessingSlow:
    	return getAlarmState(NODE_ALARM_HB_PROCESSING_SLOW);
      case NodeRootPartitionFull:
          return getAlarmState(NODE_ALARM_ROOT_PARTITION_FULL);
      case NodeOptMapRFull:
          return getAlarmState(NODE_ALARM_OPT_MAPR_FULL);
      case NodeCorePresent:
          return getAlarmState(NODE_ALARM_CORE_PRESENT);
      case NodeHighMfsMemory:
          return getAlarmState(NODE_ALARM_HIGH_MFS_MEMORY);
      case NodePamMisconfigured:
          return getAlarmState(NODE_ALARM_PAM_MISCONFIGURED);
      case NodeTTLocaldirFull:
          return getAlarmState(NODE_ALARM_TT_LOCALDIR_FULL);
      case NodeNoHeartbeat:
          return getAlarmState(NODE_ALARM_NO_HEARTBEAT);
      case NodeMaprUserMismatch:
          return getAlarmState(NODE_ALARM_MAPRUSER_MISMATCH);
      case NodeDuplicateHostId:
          return getAlarmState(NODE_ALARM_DUPLICATE_HOSTID);
      case NodeMetricsWriteProblemAlarm:
    	return getAlarmState(NODE_ALARM_METRICS_WRITE_PROBLEM);
      case NodeTooManyContainersAlarm:
        return getAlarmState(NODE_ALARM_TOO_MANY_CONTAINERS);
     case ServiceHueDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_HUE_DOWN);
      case ServiceHttpfsDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_HTTPFS_DOWN);
      case ServiceBeeswaxDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_BEESWAX_DOWN);
      case ServiceHiveMetaDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_HIVEMETA_DOWN);
      case ServiceHs2DownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_HS2_DOWN);
      case ServiceOozieDownAlarm:
        return getAlarmState(NODE_ALARM_SERVICE_OOZIE_DOWN);
      case IncorrectTopologyAlarm:
        return getAlarmState(NODE_ALARM_INCORRECT_TOPOLOGY_ALARM);
      // The table counters are indexed by window length in seconds (10, 60, 300 and 900); a window
      // the server did not report yields 0.
      case DbPuts10s:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(10);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getPutsCountList().get(index);
      }
      case DbPuts1m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(60);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getPutsCountList().get(index);
      }
      case DbPuts5m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(300);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getPutsCountList().get(index);
      }
      case DbPuts15m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(900);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getPutsCountList().get(index);
      }
      case DbGets10s:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(10);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getGetsCountList().get(index);
      }
      case DbGets1m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(60);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getGetsCountList().get(index);
      }
      case DbGets5m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(300);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getGetsCountList().get(index);
      }
      case DbGets15m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(900);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getGetsCountList().get(index);
      }
      case DbScans10s:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(10);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getScansCountList().get(index);
      }
      case DbScans1m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(60);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getScansCountList().get(index);
      }
      case DbScans5m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(300);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getScansCountList().get(index);
      }
      case DbScans15m:
      {
        int index = dbStats.getDbNodeStats().getDurationsList().indexOf(900);
        return index == -1 ? 0 : dbStats.getDbNodeStats().getScansCountList().get(index);
      }
        case isFips:
            return (getIsFips()) ? 1 : 0;
        default:
            // Other columns may belong to an NFS instance running on this node
            NFSServer nfsInstance = getNfsInstanceOnFs();
            if (nfsInstance != null) {
                return nfsInstance.getValueInData(filter);
            }
            break;
      }
    } else {
      //This might be a pluggable alarm
      PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
      NodeAlarms nodeAlarm = topology.getServer(serverIps.get(0).getHostname()).getAlarmHandle();
      AlarmKey alarmKey = pluggableAlarms.getAlarmKeyById(field, nodeAlarm.getUniquifier());
      if (alarmKey != null) {
        return getAlarmState(alarmKey);
        }
      }
      return null;
  }

  /**
   * Returns the filter's comparison value in the same type as getValueInData returns for that
   * column: 64-bit integers for counters and sizes, strings for text columns, 32-bit integers for
   * counts, states and alarms.
   */
  @Override
  public Object getValueInFilter(CLIProto.Filter filter)
  {
    NodeInfo info = getNodeInfo(filter.getFieldId());
    if (info != null) {
    switch(info)
    {
    case Id:
    case DiskTotal:
    case DiskUsed:
    case DiskAvail:
    case Rpc:
    case RpcIn:
    case RpcOut:
    case DiskReadOps:
    case DiskReadKbytes:
    case DiskWriteOps:
    case DiskWriteKbytes:
    case CpuUtil:
    case CpuUptime:
    case BytesReceived:
    case BytesSent:
    case DbPuts10s:
    case DbPuts1m:
    case DbPuts5m:
    case DbPuts15m:
    case DbGets10s:
    case DbGets1m:
    case DbGets5m:
    case DbGets15m:
    case DbScans10s:
    case DbScans1m:
    case DbScans5m:
    case DbScans15m:
      return (filter.getFieldVal().getValSignedInteger64());
    case Ip:
    case Hostname:
    case RackPath:
    case SwitchPath:
    case Services:
    case ConfiguredServices:
      return (filter.getFieldVal().getValString());
    case Status:
    case FSHB:
    case JTHB:
    case DiskCount:
    case MapRDiskCount:
    case CpuCount:
    case MemTotal:
    case MemUsed:
    case TTMapSlotsTotal:
    case TTMapSlotsOccupied:
    case TTReduceSlotsTotal:
    case TTReduceSlotsOccupied:
    case NIO:
    case FailedDisks:
    case LogLevelAlarm:
    case ServiceCLDBDownAlarm:
    case ServiceFileserverDownAlarm:
    case ServiceJTDownAlarm:
    case ServiceTTDownAlarm:
    case ServiceHBMasterDownAlarm:
    case ServiceHBRegionDownAlarm:
    case ServiceNFSDownAlarm:
    case ServiceNFS4DownAlarm:
    case ServiceWebserverDownAlarm:
    case ServiceHoststatsDownAlarm:
    case DiskFailureAlarm:
    case VersionMismatchAlarm:
    case TimeSkewAlarm:
    case HbProcessingSlow:
    case NodeRootPartitionFull:
    case NodeOptMapRFull:
    case NodeCorePresent:
    case NodeHighMfsMemory:
    case NodePamMisconfigured:
    case NodeTTLocaldirFull:
    case NodeNoHeartbeat:
    case NodeMaprUserMismatch:
    case NodeDuplicateHostId:
    case NodeMetricsWriteProblemAlarm:
    case NodeTooManyContainersAlarm:
    case ServiceHueDownAlarm:
    case ServiceHttpfsDownAlarm:
    case ServiceBeeswaxDownAlarm:
    case ServiceHiveMetaDownAlarm:
    case ServiceHs2DownAlarm:
    case ServiceOozieDownAlarm:
    case IncorrectTopologyAlarm:
    case isFips:
    case NodeM7ConfigMismatchAlarm:

      return (filter.getFieldVal().getValSignedInteger32());
    default:
    // Other columns may belong to an NFS instance running on this node
      NFSServer nfsInstance = getNfsInstanceOnFs();
      if (nfsInstance != null) {
        return nfsInstance.getValueInFilter(filter);
      }
      break;
    }
    } else {
      //This might be a pluggable alarm
      PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
      NodeAlarms nodeAlarm = topology.getServer(serverIps.get(0).getHostname()).getAlarmHandle();
      if (pluggableAlarms.getAlarmKeyById(filter.getFieldId(), nodeAlarm.getUniquifier()) != null) {
        return (filter.getFieldVal().getValSignedInteger32());
      }
    }
    return null;
  }

    //Returns the NFS instance running on this node, if any
    private NFSServer getNfsInstanceOnFs() {
        //Find the node by hostname and check whether it has NFS servers
        Server s = topology.getServer(getHostName());
        if (s != null && s.hasNFSServers()) {
            return topology.getNfsInstanceOnServer(s);
        } else {
            return null;
        }
    }

	/**
	 * Lists the states that combineNodeState keeps in place of a later non-healthy state.
	 */
	private static boolean nodeStateCritical(NodeState nodeState)	{
		switch (nodeState) {
		case CRITICAL_NO_HEARTBEAT:
		case CRITICAL_NO_DISKS:
		case CRITICAL_FILESERVER_REPLICATE:
		case CRITICAL_FILESERVER_DEAD:
		case CRITICAL_NFS_DEAD:
		case CRITICAL_OPT_MAPR_FULL:
		case CRITICAL_HIGH_MFS_MEMORY:
			return true;
		default:
			return false;
		}
	}
	/**
	 * Folds one instance's state into a node's state. A new CRITICAL_NO_DISKS is ignored, a
	 * healthy old state takes the new one, and a critical old state is kept unless it is
	 * CRITICAL_NO_DISKS. Old CRITICAL_FILESERVER_DEAD with new DRAINING_ALARMS_RAISED stays dead;
	 * old CRITICAL_NO_DISKS with new HEALTHY becomes healthy.
	 */
	public static NodeState combineNodeState(NodeState oldState, NodeState newState) {

		if (newState == NodeState.CRITICAL_NO_DISKS) {
			return oldState;
		}
		if (oldState == NodeState.HEALTHY) {
			return newState;
		}
		if (oldState == newState) {
			return newState;
		}
		if (nodeStateCritical(oldState)) {
			if (oldState == NodeState.CRITICAL_NO_DISKS) {
				return newState;
			}
			return oldState;
		}
		// the old state is draining
		return newState;
	}

  /**
   * Returns the first matching state in priority order: maintenance, missed-heartbeat alarm or
   * timeout, no usable disks, inactive or dead, replicating, full partition alarm, heartbeat older
   * than 60 seconds, service-down alarms, pluggable node alarms, NFS alarms under an NFS license,
   * and finally any other raised alarm.
   */
  public NodeState getNodeState() {

		Server s = topology.getServer(fileServerId);
		PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
		NodeAlarms alarm = (s != null) ?
				s.getAlarmHandle() : null;

		if (state == FileServerState.MAINTENANCE) {
			return NodeState.MAINTENANCE_FILESERVER;
		}

		if (alarm != null) {
  		if (alarm.getAlarmState(NODE_ALARM_NO_HEARTBEAT, null)) {
  			return NodeState.CRITICAL_NO_HEARTBEAT;
  		}
  	}

  	int timeout = conf.cldbFSMarkInactiveSec();
  	if (getTimeSinceLastHeartbeat() > timeout) {
  			return NodeState.CRITICAL_NO_HEARTBEAT;
  	}

  	// No usable disks means a zero disk count, every disk failed, no storage pools, or zero
  	// capacity.
  	if (stats.getMaprdiskCount() == 0 || stats.getFaileddisks() == stats.getMaprdiskCount() ||
        getStoragePools().isEmpty() || stats.getServerCapacitySizeMB() == 0) {
  		return NodeState.CRITICAL_NO_DISKS;
  	}

    if (state == FileServerState.INACTIVE ||
        state == FileServerState.DEAD) {
      return NodeState.CRITICAL_FILESERVER_DEAD;
    }

		if (state == FileServerState.REPLICATE) {
			return NodeState.CRITICAL_FILESERVER_REPLICATE;
		}

    if ((alarm != null)
            && alarm.getAlarmState(NODE_ALARM_OPT_MAPR_FULL, null)) {
      return NodeState.CRITICAL_OPT_MAPR_FULL;
    }

    // A heartbeat more than 60 seconds old but within the inactive timeout only drains the node.
    if (getTimeSinceLastHeartbeat() > 60) {
      return NodeState.DRAINING_MISSING_HEARTBEAT;
    }

    if (alarm != null) {
  	  if (alarm.getAlarmState(NODE_ALARM_SERVICE_CLDB_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_FILESERVER_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_JT_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_TT_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_HBMASTER_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_HBREGION_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_WEBSERVER_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_BEESWAX_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_HUE_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_HS2_DOWN, null)  ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_HTTPFS_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_OOZIE_DOWN, null) ||
          alarm.getAlarmState(NODE_ALARM_SERVICE_HIVEMETA_DOWN, null) ||
		  alarm.getAlarmState(NODE_ALARM_SERVICE_HOSTSTATS_DOWN, null)) {
  				return NodeState.DRAINING_SERVICES_DOWN;
  		}
	  for(PluggableAlarm pluggableAlarm : pluggableAlarms.getNodeAlarms()) {
		  if(alarm.getAlarmState(new AlarmKey(pluggableAlarm, alarm.getUniquifier()), null)) {
			  return NodeState.DRAINING_SERVICES_DOWN;
		  }
	  }
  		LicenseManager manager = LicenseManager.getInstance();
  		boolean nfsLicense =
  				manager.isLicensed(Feature.NFS);
  		boolean nfsAlarm = alarm.getAlarmState(NODE_ALARM_SERVICE_NFS_DOWN, null);
  		boolean nfs4Alarm = alarm.getAlarmState(NODE_ALARM_SERVICE_NFS4_DOWN, null);
  		if (nfsLicense && nfsAlarm) {
  			return NodeState.DRAINING_SERVICES_DOWN;
        }
        if (nfsLicense && nfs4Alarm) {
            return NodeState.DRAINING_SERVICES_DOWN;
	    }

		// Without an NFS license, alarms made up only of NFS down alarms keep the node healthy:
		// one NFS alarm alone gives a count of 1 and HEALTHY, while one more alarm of any kind
		// gives 2 and DRAINING_ALARMS_RAISED.
		if (alarm.getAlarmCount() != 0) {
  			if (nfsLicense) {
  				return NodeState.DRAINING_ALARMS_RAISED;
  			}
			// without an NFS license, NFS down alarms alone keep the node healthy
  				if (alarm.getAlarmCount() == (nfsAlarm ? 1 : 0) + (nfs4Alarm ? 1 : 0)) {
  					return NodeState.HEALTHY;
  				}
			return NodeState.DRAINING_ALARMS_RAISED;
  		}
  	}
  	return NodeState.HEALTHY;
	}

	/**
	 * A server in maintenance still counts as available.
	 */
	public boolean nodeAvailable() {
		return isActive() || isUnderMaintenance();
	}

	public BitSet enabledFeaturesBitMap() {
		//i have to return a copy of the bitset, rather than just bits, if i return
		//a reference to a bitset and the callee makes any changes to it, it doesnt
		//register back in the original bit map
		synchronized (enabledFeatures) {
			return (BitSet)enabledFeatures.clone();
		}
	}

	/**
	 * Replaces the whole feature set; names with no configured bit number are ignored.
	 */
	public void storeFeatures(Set<String> supportedFeatures) {
		synchronized(this.enabledFeatures){
			enabledFeatures.clear();
			for(String str: supportedFeatures) {
	    		Integer bitNo = conf.getMfsFeatureNumber(str);
	    		if(bitNo != null) {
			   		enabledFeatures.set(bitNo.intValue(), true);
			   	}
	    	}
		}
	}

	public boolean isFeatureEnabled(Integer bitNo) {
		synchronized (enabledFeatures) {
			return enabledFeatures.get(bitNo.intValue());
   		}
	}

	/**
	 * Linear search over the enum; null means the id is not a built-in column, which sends callers
	 * to the pluggable alarm path.
	 */
	private static NodeInfo getNodeInfo(int nodeInfoId){
		NodeInfo ret = null;
		for (NodeInfo info : NodeInfo.values()) {
			if (info.getNumber() == nodeInfoId) {
				ret = info;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Builds the node-wide stats once under this object's lock; for a non-primary instance
	 * aggregateHbStats sets nothing, so the result stays null and the check repeats on each call.
	 */
	public FileServerHeartbeatStats getCumulativeHbStats() {
		if (cumulativeHbStats == null) {
			synchronized(this) {
				if (cumulativeHbStats == null) {
					aggregateHbStats();
				}
			}
		}
		return cumulativeHbStats;
	}

	/**
	 * Sums stats over every instance on this host, starting from a copy of the first instance's
	 * stats, then averages CPU idle over the instance count: idle values of 80 and 60 give 140 / 2
	 * = 70.
	 */
	public void aggregateHbStats() {
		if (!this.isPrimaryInstance()) {
	    	return;
	  }
		FileServerHeartbeatStats.Builder newHbStatsBuilder = null;
		Server server = topology.getServer(getHostName());
		Long[] fsids = server.getFileServerIds();
		for (int i = 0; i < fsids.length; ++i) {
			FileServer fs = topology.getFileServerFromId(fsids[i]);
			if (fs != null) {
				newHbStatsBuilder = addNodeHbStat(newHbStatsBuilder, fs);
			}
		}
		long avg = newHbStatsBuilder.getCpuIdle()/(fsids.length);
		newHbStatsBuilder.setCpuIdle(avg);
		cumulativeHbStats = newHbStatsBuilder.build();
	}

	/**
	 * The first call copies the instance's stats whole, so fields not summed below keep that
	 * instance's values.
	 */
	private FileServerHeartbeatStats.Builder addNodeHbStat(FileServerHeartbeatStats.Builder statsBuilder, FileServer fs) {

		if (statsBuilder == null) {
			return FileServerHeartbeatStats.newBuilder(fs.stats);
		}
		FileServerHeartbeatStats fsStats = fs.stats;
		statsBuilder.setServerCapacitySizeMB(statsBuilder.getServerCapacitySizeMB() + fsStats.getServerCapacitySizeMB());
		statsBuilder.setServerUsedSizeMB(statsBuilder.getServerUsedSizeMB() + fsStats.getServerUsedSizeMB());
		statsBuilder.setServerAvailableSizeMB(statsBuilder.getServerAvailableSizeMB() + fsStats.getServerAvailableSizeMB());
		statsBuilder.setRpcCount(statsBuilder.getRpcCount() + fsStats.getRpcCount());
		statsBuilder.setRpcInBytes(statsBuilder.getRpcInBytes() + fsStats.getRpcInBytes());
		statsBuilder.setRpcOutBytes(statsBuilder.getRpcOutBytes() + fsStats.getRpcOutBytes());
		statsBuilder.setMaprdiskCount(statsBuilder.getMaprdiskCount() + fsStats.getMaprdiskCount());
		statsBuilder.setFaileddisks(statsBuilder.getFaileddisks() + fsStats.getFaileddisks());
		statsBuilder.setDiskCount(statsBuilder.getDiskCount() + fsStats.getDiskCount());
		statsBuilder.setDiskReadOps(statsBuilder.getDiskReadOps() + fsStats.getDiskReadOps());
		statsBuilder.setDiskReadKBytes(statsBuilder.getDiskReadKBytes() + fsStats.getDiskReadKBytes());
		statsBuilder.setDiskWriteOps(statsBuilder.getDiskWriteOps() + fsStats.getDiskWriteOps());
		statsBuilder.setDiskWriteKBytes(statsBuilder.getDiskWriteKBytes() + fsStats.getDiskWriteKBytes()); 
		statsBuilder.setCpuCount(statsBuilder.getCpuCount() + fsStats.getCpuCount());
		statsBuilder.setCpuIdle(statsBuilder.getCpuIdle() + fsStats.getCpuIdle());
		statsBuilder.setCpuUptime(statsBuilder.getCpuUptime() + fsStats.getCpuUptime());
		statsBuilder.setMemoryTotalMB(statsBuilder.getMemoryTotalMB() + fsStats.getMemoryTotalMB());
		statsBuilder.setMemoryUsedMB(statsBuilder.getMemoryUsedMB() + fsStats.getMemoryUsedMB());
		statsBuilder.setTtMapSlots(statsBuilder.getTtMapSlots() + fsStats.getTtMapSlots());
		statsBuilder.setTtMapUsed(statsBuilder.getTtMapUsed() + fsStats.getTtMapUsed());
		statsBuilder.setTtReduceSlots(statsBuilder.getTtReduceSlots() + fsStats.getTtReduceSlots());
		statsBuilder.setTtReduceUsed(statsBuilder.getTtReduceUsed() + fsStats.getTtReduceUsed());
		statsBuilder.setNio(statsBuilder.getNio() + fsStats.getNio());
		statsBuilder.setNetworkBytesRecd(statsBuilder.getNetworkBytesRecd() + fsStats.getNetworkBytesRecd());
		statsBuilder.setNetworkBytesXmit(statsBuilder.getNetworkBytesXmit() + fsStats.getNetworkBytesXmit());
		return statsBuilder;
	}
	
	/**
	 * True when any of this server's known storage pools has encryption at rest enabled.
	 */
	public boolean isDareSpPresent() {
	    List <String> spList = this.fsProps.getSpIdsList();
	    for(String spid: spList) {
            StoragePool sp = topology.getStoragePool(spid);
            if(sp != null && sp.isDareEnabled()) {
                return true;
            }
	    }
	    return false;
	}
	
	public boolean hasDareEnforceChanged() {
	    return dareEnforceChanged;
	}
	
	public void setUpdateDareEnforce() {
	    dareEnforceChanged = true;
    }
	
    /**
     * Writes the current cluster setting into the response and clears the flag, so the setting is
     * sent once per change.
     */
    public void updateDareEnforce(FileServerHeartbeatResponse.Builder fsHBResp) {
        if(!dareEnforceChanged){
            return;
        }
        fsHBResp.setIsDareEnforced(conf.isDareEnabled());
        dareEnforceChanged = false;
    }
    public void addSnapshotedVolumeId(Integer snapshotId) {
        snapshotedVolumes.offer(snapshotId);
    }
    
    /**
     * Removes and returns up to maxCount volume ids in arrival order; a maxCount of 0 or less
     * returns an empty list.
     */
    public List<Integer> getSnapshotedVolumes(int maxCount) {
        List<Integer> snapshotIds = new ArrayList<>();
        for(int i = 0; i < maxCount; i++) {
            if(snapshotedVolumes.peek() == null) {
                break;
            }
            snapshotIds.add(snapshotedVolumes.poll());
        }
        return snapshotIds;
    }

    public FileServerHeartbeatStats getStats() {
        return this.stats;
    }
    
    public void addToUpdatedSpsList(String spId) {
        if (LOG.isDebugEnabled()) {
    			LOG.debug("Adding spId {} for FS {} to the list of SPs whose label has been updated", spId, Util.printOneIpAddress(this.server));
      }
        synchronized (this.updatedSpsList) {
            this.updatedSpsList.add(spId);
        }
    }
    
    /**
     * Returns a copy and clears the set in one locked step, so no id is returned twice; an empty
     * set yields null, not an empty set.
     */
    public Set<String> getUpdatedSpsList() {
        Set<String> spList = null;
        synchronized (this.updatedSpsList) {
            if (!this.updatedSpsList.isEmpty()) {
                spList = new HashSet<>(this.updatedSpsList);
                this.updatedSpsList.clear();
            }
        }
        return spList;
    }
    
    public boolean isUpdatesSpsListEmpty() {
        return this.updatedSpsList.isEmpty();
    }

    /**
     * Integer.MAX_VALUE matches any label, the same convention the blacklist uses.
     */
    public boolean hasLabel(int labelId) {
        if (labelId == Integer.MAX_VALUE) {
            return true;
        }
        for (String spId: this.getStoragePools()) {
            StoragePool sp = StoragePoolManager.getInstance().getStoragePool(spId);
            if (sp != null && sp.hasLabel(labelId)) {
                return true;
            }
        }
        return false;
    }

    // returns 100 if no assigned labels match labelId
    public int diskUsageByLabel(int labelId) {
        int diskUsage = 0;
        int totalMatchingSps = 0;
        for (String spId: this.getStoragePools()) {
            StoragePool sp = StoragePoolManager.getInstance().getStoragePool(spId);
            if (sp != null && sp.hasLabel(labelId)) {
                diskUsage += sp.getDiskUsedPercentage();
                totalMatchingSps++;
            }
        }
        if (totalMatchingSps == 0) {
            return 100;
        }
        return (diskUsage / totalMatchingSps);
    }
    
    /**
     * Only the primary instance of a node queues volume properties commands.
     */
    @Override
    public boolean canQueueVolPropsCommand() {
        return this.isPrimaryInstance();
    }
    
    @Override
    public Object getVolProps(Object volPropsObj) {
        return ((VolumeInfoInMemory)volPropsObj).getVolumePropertiesCmd();
    }

    @Override
    public long getServerId() {
        return this.getFileServerId();
    }
    
    /**
     * Assigned in the constructor from the shared converter instance; addCommand hands it each
     * serialized command.
     */
    SerializedFileServerCmdConvertor converter;
    @Override
    public void addCommand(Object hbRespObj, Object cmd) {
        FileServerHeartbeatResponse.Builder hbResp = (FileServerHeartbeatResponse.Builder)hbRespObj;
        converter.addCommand(hbResp, ((FileServerCommand)cmd).toByteArray());
    }
    
    /**
     * Size of the serialized command, which the caller weighs against the response size limit.
     */
    @Override
    public int getComandSize(Object cmd) {
        return ((FileServerCommand)cmd).toByteArray().length;
    }
    
    @Override
    public int getAuxiliaryCmdSz(Object auxCmd) {
        // A missing auxiliary command adds no bytes.
        if(auxCmd == null) {
            return 0;
        }
        
        return ((byte[])auxCmd).length;
    }

    /**
     * Filter id 0 means the volume has no file filter; a filter already recorded in auxObj for
     * this response is not sent again.
     */
    @Override
    public boolean hasAuxilliaryInfoToAdd(Object volObj, Object auxObj) {

    	int filterId = ((VolumeInfoInMemory)volObj).getFileFilterId();

		if (filterId == 0) {
			return false;
		} else if (((AuxiliaryFSProps)auxObj).contains(filterId)) {
			return false;
		} else {
			return true;
		}
	}
	
	@Override
	public Object getAuxilliaryVolPropsInfo(Object volPropsObj) {
		return ((VolumeInfoInMemory)volPropsObj).getSerializedFileFilterProp();
	}

	/**
	 * A parse failure is logged and nothing is added, so the filter id is not recorded either.
	 */
	@Override
	public void addAuxliaryCommand(Object hbRespObj, Object auxCmd, Object auxObjSent) {
		try {
			FileFilterProperties filterProp = FileFilterProperties.parseFrom((byte[])auxCmd);
			((FileServerHeartbeatResponse.Builder)hbRespObj).addFilterProps(filterProp);
			((AuxiliaryFSProps)auxObjSent).addFilterId(filterProp.getFilterId());
		}catch (InvalidProtocolBufferException e) {
			LOG.error("InvalidProtocolBufferException while adding Auxilary Command");
		}
	}
}
