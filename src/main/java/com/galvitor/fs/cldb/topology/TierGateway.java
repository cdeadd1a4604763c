/*
 * Holds the controller's in-memory record of one tier gateway: its registered addresses and ports,
 * its heartbeat bookkeeping, its lifecycle state, and the volumes assigned to it. Volume
 * assignments pass through three stages guarded by volIdsSync_. Callers queue adds and removes as
 * pending. getAssignedVolsUpdateMessage moves up to MAX_VOLS_PER_HB of them into inflight under a
 * new version number and builds the heartbeat command. onAssignedVolsUpdated promotes inflight to
 * active once the gateway echoes that version. Heartbeat deduplication is guarded by s_hbSync,
 * where canRegister, canProcessHB, getHbResp, setHbResp and requestProcessed share the session
 * uniquifier, the highest heartbeat number and the cached response.
 */
package com.galvitor.fs.cldb.topology;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.MemoryConstants;
import com.galvitor.fs.cldb.TierManager;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import com.galvitor.fs.cldb.commands.convertor.FileServerCmdConvertor;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.ec.VolumeToCgMap;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierGateway implements Filterable, Node {

    /**
     * Sentinel id for no gateway; nothing in this class assigns or compares against it.
     */
    public static long INVALID_TIER_GATEWAY_ID = -1L;
    private static final Logger LOG = LogManager.getLogger(com.galvitor.fs.cldb.topology.TierGateway.class);

    private long    gatewayId;
    /**
     * Session token taken from the register request; canRegister replaces it, and canProcessHB and
     * requestProcessed compare incoming requests against it. Before registration it holds a
     * placeholder string rather than null.
     */
    private String  uniqifier;
    /**
     * Heartbeats admitted by canProcessHB and not yet released by requestProcessed; while nonzero,
     * canRegister refuses a new session. Updated only under s_hbSync.
     */
    private int numRequestsInProg;
    private String  hostname;
    private List<Common.IPAddress> serverIps = new ArrayList<Common.IPAddress>();
    private int port;
    private List<Integer> secondaryPorts;
    private List<Integer> rdmaPorts;
    private List<Common.IPAddress> externalIps = new ArrayList<
            Common.IPAddress>();
    private List<Integer> externalPorts;
    private List<Common.InterfaceInfo> devices;
    private List<CLDBProto.TierType> supportedTiers;
    private String location;
    private boolean dupGateway;
    private boolean needsUpgrade;
    private boolean reRegister;
    /**
     * Wall-clock millis of the last heartbeat or registration; 0 means neither has happened since
     * construction, which the liveness checks treat specially.
     */
    private long lastHeartBeat;
    /**
     * Highest heartbeat number admitted in the current session; 0 means none yet, which getHbResp
     * treats as a fresh start.
     */
    private long maxHbSeen;
    private long hbIntervalMillis;
    /**
     * Serialized response for heartbeat maxHbSeen, kept so a network retry of that heartbeat gets
     * the identical answer.
     */
    private byte[] hbResp = null;
    private Object s_hbSync;

    /**
     * Volume ids with outstanding tasks on this gateway. Single calls are synchronized by the
     * wrapper, but multi-step work such as copy-then-clear must lock the set itself.
     */
    private Set<Integer> volumeWithActiveTasks;
    private String printableStr;
    private final AtomicInteger numEcGroups;

    /**
     * Monitor for all seven assignment maps, both version numbers and nVols_.
     */
    private Object volIdsSync_;
    /**
     * Volumes the gateway has acknowledged, each mapped to the cookie it was assigned with.
     */
    private Map<Integer, Long> activeVolIds_;
    /**
     * Version of the last batch the gateway acknowledged.
     */
    private int activeVn_;
    /**
     * Volumes in the batch sent but not yet acknowledged; the Utt map beside it holds each
     * volume's update-task schedule time under the same key.
     */
    private Map<Integer, Long> inflightAdds_;
    private Map<Integer, Long> inflightAddsUtt_;
    private Map<Integer, Long> inflightRemoves_;
    /**
     * Version of the batch in flight; equal to activeVn_ whenever no batch awaits acknowledgement,
     * and then all inflight maps are empty.
     */
    private int inflightVn_;
    /**
     * Queued changes not yet sent; an id is never in both pendingAdds_ and pendingRemoves_,
     * because each queue call removes it from the other.
     */
    private Map<Integer, Long> pendingAdds_;
    private Map<Integer, Long> pendingAddsUtt_;
    private Map<Integer, Long> pendingRemoves_;
    /**
     * Net volume count computed by updateVolCount; other methods do not keep it current.
     */
    private int nVols_;
    /**
     * Cap on how many pending changes one heartbeat batch moves into inflight.
     */
    private static int MAX_VOLS_PER_HB = 100;
    /**
     * Singletons captured once when the class loads and shared by every instance.
     */
    private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private static final ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
    private static final VolumeManager volumeManager = VolumeManager.getInstance();
    /**
     * Container-group list handed out in chunks by getAssignList; null once exhausted.
     */
    private VolumeToCgMap cgAssignList;
    private List<String>  reportedFeatures;
    private boolean sendEnabledFeatures;
    private boolean sendDisableSharding;
    private boolean sendMastGatewayConfig;
    private int numFcrConflicts;
    /**
     * These change flags start true, so the first heartbeats after construction see every setting
     * as changed and the caller can send all of them once.
     */
    private boolean kvScanTimersChanged;
    private boolean fcrConfigChanged;
    private boolean fcrIntervalChanged;
    private boolean shardVoucherConfigChanged;
    private boolean largeNumInodesConfigChanged;
    private boolean isFips;
    private boolean shutdownSupported;

    /**
     * Static and reassigned to the same singleton by every constructor call; addCommand uses it.
     */
    private static FileServerCmdConvertor converter;
    TierGatwayState state;
    /**
     * Millis when setDead ran; 0 until then.
     */
    long deadTime;

    private enum TierGatwayState {
        ACTIVE,      // The gateway is online
        INACTIVE,    // The gateway is not online
        MAINTENANCE, // The gateway is under maintenance
        DEAD         // The gateway is none-heartbeating threshold number of times
    };

    /**
     * Builds an unregistered placeholder in INACTIVE state with empty assignment stages and both
     * versions at 0; Init fills in the addresses later.
     */
    public TierGateway(long gatewayId) {
        this.gatewayId = gatewayId;
        this.hostname = "gateway not registed";
        this.uniqifier = "gateway not registed";
        this.numRequestsInProg = 0;
        this.lastHeartBeat = 0;
        this.maxHbSeen = 0;
        // Read once here, so later configuration changes do not alter this gateway's interval; for
        // example, a setting of 3 seconds gives 3000 ms.
        this.hbIntervalMillis = conf.getParamGatewayHeartbeatSeconds() * 1000;
        this.dupGateway = false;
        this.needsUpgrade = false;
        this.reRegister = false;
        this.state = TierGatwayState.INACTIVE;
        this.supportedTiers = new ArrayList<CLDBProto.TierType>();
        this.s_hbSync = new Object();

        this.volumeWithActiveTasks = Collections.synchronizedSet(new HashSet<Integer>());

        this.numEcGroups = new AtomicInteger();

        this.volIdsSync_ = new Object();
        this.activeVolIds_ = new HashMap<Integer, Long>();
        this.activeVn_ = 0;
        this.inflightAdds_ = new HashMap<Integer, Long>();
        this.inflightAddsUtt_ = new HashMap<Integer, Long>();
        this.inflightRemoves_ = new HashMap<Integer, Long>();
        this.inflightVn_ = 0;
        this.pendingAdds_ = new HashMap<Integer, Long>();
        this.pendingAddsUtt_ = new HashMap<Integer, Long>();
        this.pendingRemoves_ = new HashMap<Integer, Long>();
        this.nVols_ = 0;
        this.deadTime = 0;
        this.sendEnabledFeatures = false;
        this.sendDisableSharding = false;
        this.sendMastGatewayConfig = false;
        this.port = 0;
        this.kvScanTimersChanged = true;
        this.fcrConfigChanged = true;
        this.fcrIntervalChanged = true;
        this.shardVoucherConfigChanged = true;
        this.largeNumInodesConfigChanged = true;
        this.printableStr = null;
        // Assigns the static shared by all instances.
        converter = FileServerCmdConvertor.getInstance();
        this.numFcrConflicts = 0;
        this.shutdownSupported = false;
        this.isFips = false;
    }

    /**
     * Loads addresses, ports, devices and hostname from a register request and marks the gateway
     * ACTIVE. It resets the duplicate, upgrade and re-register flags and the heartbeat counter,
     * but leaves the assignment maps, numRequestsInProg and the cached printable string untouched.
     */
    public void Init(CLDBProto.FileServerRegisterRequest req) {

        gatewayId = req.getFileServerId();

        // With IPv6 support, copies the IPv4 list into a fresh list and appends the IPv6
        // addresses, so IPv4 entries come first; otherwise the request's own list is kept as is.
        if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
            this.serverIps = new ArrayList<Common.IPAddress>(req.getServerAddressesList());
            this.serverIps.addAll(req.getServerIPv6AddrsList());
        } else {
            this.serverIps = req.getServerAddressesList();
        }
        this.secondaryPorts = req.getSecondaryPortsList();
        // External addresses always gather both families, independent of the IPv6 check above.
        this.externalIps = new ArrayList<Common.IPAddress>();
        this.externalIps.addAll(req.getExternalIPsList());
        this.externalIps.addAll(req.getExternalIPv6AddrsList());
        this.externalPorts = req.getExternalPortsList();
        this.devices = req.getDevicesList();
        this.hostname = req.getHostname();
        // Counting registration as a heartbeat stops a newly registered gateway from looking
        // overdue before its first real heartbeat.
        lastHeartBeat = System.currentTimeMillis();

        this.uniqifier = req.getMfsUniq();
        // Reset to 0 so getHbResp treats the first heartbeat of this registration as a fresh
        // start.
        this.maxHbSeen = 0;
        this.dupGateway = false;
        this.needsUpgrade = false;
        this.reRegister = false;
        this.state = TierGatwayState.ACTIVE;
        this.rdmaPorts = req.getRdmaPortsList();
        this.isFips = req.getIsFips();

        // The primary port comes from the first server address, which is an IPv4 one when both
        // families are present; it is 0 if the request listed no addresses.
        if (this.serverIps.isEmpty()) {
            this.port = 0;
        } else {
            Common.IPAddress ip = this.serverIps.get(0);
            this.port = ip.getPort();
        }

        // Defaults to false unless the request carries the field.
        this.shutdownSupported = false;
        if (req.hasShutdownSupported())
            this.shutdownSupported = req.getShutdownSupported();

        // Used only for the log line below; null when the request lacks the field.
        String buildVersion =
                req.hasBuildVersion() ? req.getBuildVersion() : null;
        String patchVersion =
                req.hasPatchVersion() ? req.getPatchVersion() : null;

        LOG.info("MastGateway Register Request: gatewayId: " + this.gatewayId +
                " GWHost:Port: " +  Util.printIPAddressesWithHostname(this.serverIps) +
                " Build: " + buildVersion + " PatchVersion: " + patchVersion +
                " GWHost: Secondary Ports " + Util.printPorts(this.secondaryPorts) +
                " Rdma Ports " + Util.printPorts(this.rdmaPorts) + " ExternalIPs: " +
                Util.printIPAddressesWithHostname(this.externalIps) + " External Ports " +
                Util.printPorts(this.externalPorts) + " FSHostName: " + this.hostname +
                " lastHB: " + lastHeartBeat + " uniqifier:" + uniqifier +
                " isFips: " + isFips);
    }

    /**
     * Stamps the heartbeat time under s_hbSync, then clears the no-heartbeat alarm, keyed by this
     * gateway's port, on the topology server with the same hostname, if one exists.
     */
    public void updateGatewayStats() {
        synchronized (this.s_hbSync) {
            this.lastHeartBeat = System.currentTimeMillis();
        }

        // A heartbeat arrived, so any no-heartbeat alarm on this node is cleared.
        Server s = Topology.getInstance().getServer(this.hostname);
        if (s != null) {
            s.getAlarmHandle().clearAlarm(
                    Common.AlarmId.NODE_ALARM_NO_HEARTBEAT, port, null);
        }
    }

    /**
     * Logging helpers that prefix assignment messages with the gateway id and hostname.
     */
    private void logAvMsgDebug(String msg) {
        LOG.debug("AVM: TGW: {}, {}, {}", gatewayId, hostname, msg);
    }

    private void logAvMsg(String msg) {
        LOG.info("AVM: TGW: {}, {}, {}", gatewayId, hostname, msg);

    }

    /**
     * Drops all assignment state and sets both versions to initVn. Because inflightVn_ then equals
     * activeVn_, the next update message starts a fresh batch numbered initVn + 1. Pending-task
     * volumes and the EC counter are not touched.
     */
    public void clearAssignedVols(int initVn) {
        synchronized (volIdsSync_) {
            logAvMsg("Clearing assigned vols, old active: " + activeVn_ +
                    ", old inflight: " + inflightVn_ + ", new active/inflight: " + initVn);
            activeVolIds_.clear();
            activeVn_ = initVn;
            inflightAdds_.clear();
            inflightRemoves_.clear();
            inflightVn_ = initVn;
            pendingAdds_.clear();
            inflightAddsUtt_.clear();
            pendingAddsUtt_.clear();
            pendingRemoves_.clear();
            nVols_ = 0;
        }
    }

    /**
     * Copies every stage's ids and both versions under one lock, so the lookup reply is a
     * consistent snapshot; cookies and Utt values are not exported.
     */
    public void populateVolumesAssignmentState(CLDBProto.TierGatewayLookupGwState.Builder gwState) {
        synchronized (volIdsSync_) {
            gwState.addAllActiveVols(activeVolIds_.keySet());
            gwState.addAllInflightAdds(inflightAdds_.keySet());
            gwState.addAllInflightRemoves(inflightRemoves_.keySet());
            gwState.addAllPendingAdds(pendingAdds_.keySet());
            gwState.addAllPendingRemoves(pendingRemoves_.keySet());
            gwState.setActiveVn(activeVn_);
            gwState.setInflightVn(inflightVn_);
        }
    }

    /**
     * Returns current millis as the cookie, or null if the sleep throws; callers hold volIdsSync_,
     * so calls are serialized, and on null they return 38 without changing any queue.
     */
    private Long getNextAssignVolCookie() {
        try {
            // First make sure that a cookie is not generated in the same millisecond as the last cookie.
            Thread.sleep(1);
            return new Long(System.currentTimeMillis());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Queues an add carrying a fresh cookie and the volume's update-task schedule time, or -1 when
     * the volume is not in the active volume map. It does not look at the inflight or active
     * stages, so an already active volume is queued again. Returns 0 on success.
     */
    public int addVolumeToAssignList(int volId) {
        synchronized (volIdsSync_) {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
            long updateTaskStartTime = -1;

            if (volInfo != null) {
                updateTaskStartTime = volInfo.getUpdateTaskSchedTime();
            }
            logAvMsg("newVolId volId: " + volId + ", utt: " + updateTaskStartTime);

            // Taken before any map change, so a failed cookie leaves the queues as they were.
            Long cookie = getNextAssignVolCookie();
            if (cookie == null) {
                return 38;
            }

            // ADD replaces previous REMOVE
            pendingRemoves_.remove(volId);
            pendingAdds_.put(volId, cookie);
            pendingAddsUtt_.put(volId, updateTaskStartTime);
            return 0;
        }
    }

    /**
     * Queues a remove with a fresh cookie, cancelling any pending add and its Utt entry; inflight
     * and active entries stay until the batch cycle carries the remove through.
     */
    public int delVolId(int volId) {
        synchronized (volIdsSync_) {
            logAvMsg("delVolId volId: " + volId);

            Long cookie = getNextAssignVolCookie();
            if (cookie == null) {
                return 38;
            }

            Integer vId = new Integer(volId);

            // REMOVE replaces previous ADD
            pendingAdds_.remove(vId);
            pendingAddsUtt_.remove(vId);
            pendingRemoves_.put(vId, cookie);
            return 0;
        }
    }

    /**
     * Erases a volume from every stage with no message to the gateway, leaving the versions as
     * they are. It is allowed only when the state is not ACTIVE; on an active gateway it fails the
     * assertion when assertions are enabled, and otherwise returns 22 with nothing changed.
     */
    public int forceDropVolId(int volId) {
        synchronized (volIdsSync_) {
            if (state == TierGatwayState.ACTIVE) {
                assert(false):
                        "Force dropping a vol from active gw.  gwId: " + gatewayId + ", volId: " + volId;
                return 22;
            }

            logAvMsg("Force dropping volId: " + volId);

            Integer vId = new Integer(volId);
            // Make it cleanly inactive

            activeVolIds_.remove(vId);
            inflightAdds_.remove(vId);
            inflightAddsUtt_.remove(vId);
            inflightRemoves_.remove(vId);
            pendingAdds_.remove(vId);
            pendingAddsUtt_.remove(vId);
            pendingRemoves_.remove(vId);
            return 0;
        }
    }

    /**
     * Empties only the active stage and returns the removed ids; inflight and pending entries and
     * the versions are left as they are.
     */
    public Set<Integer> clearActiveVolumes() {
        Set<Integer> retVols = new HashSet<Integer>();
        synchronized (volIdsSync_) {
            logAvMsg("clearActiveVolumes: clearing active volumes");
            retVols.addAll(activeVolIds_.keySet());
            activeVolIds_.clear();
        }
        return retVols;
    }

    /**
     * True only when the volume is not active and no add for it is inflight or pending; queued
     * removes do not matter. For example, an active volume with a pending remove gives false until
     * an acknowledged batch takes it out of active.
     */
    public boolean isVolIdInactiveAndFlushed(int volId) {
        Long cookie = null;
        Long volInInflightAdd = null;
        Long volInPendingAdd = null;
        synchronized (volIdsSync_) {
            Integer vid = new Integer(volId);
            cookie = activeVolIds_.get(vid);
            if (cookie != null) {
                return false;
            }
            volInInflightAdd = inflightAdds_.get(vid);
            volInPendingAdd = pendingAdds_.get(vid);

            if (volInInflightAdd != null || volInPendingAdd != null) {
                return false;
            }
            return true;
        }
    }

    /**
     * True only when the volume is active and no remove for it is inflight or pending; a queued
     * re-add of an active volume does not matter.
     */
    public boolean isVolIdActiveAndFlushed(int volId) {
        Long cookie = null;
        Long volInInflightRemove = null;
        Long volInPendingRemove = null;
        synchronized (volIdsSync_) {
            Integer vid = new Integer(volId);
            cookie = activeVolIds_.get(vid);
            if (cookie == null) {
                return false;
            }
            volInInflightRemove = inflightRemoves_.get(vid);
            volInPendingRemove = pendingRemoves_.get(vid);
            if (volInInflightRemove != null || volInPendingRemove != null) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * Sums the tier weight of each id in the map; ids missing from the active volume map add 0.
     * Callers hold volIdsSync_.
     */
    private int volsLoad(Map<Integer, Long> volIdsMap) {
        int load = 0;
        Set<Integer> volIds = volIdsMap.keySet();
        Iterator<Integer> iter = volIds.iterator();
        while(iter.hasNext()) {
            Integer volId = iter.next();
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
            if (volInfo != null) {
                load += volInfo.getTierWeight();
            }
        }
        return load;
    }

    public Set<Integer> getActiveVols() {
        Set<Integer> retVolIds = new HashSet<Integer>();
        synchronized (volIdsSync_) {
            Set<Integer> activeVolIds = activeVolIds_.keySet();
            retVolIds.addAll(activeVolIds);
        }
        return retVolIds;
    }
    /**
     * Adds the weights of all five stages, so a volume in two stages counts twice: an active
     * volume of weight 2 with a pending remove contributes 4.
     */
    public int getTierLoad() {
        int load = 0;
        synchronized (volIdsSync_) {
            int activeVolsLoad = volsLoad(activeVolIds_);
            int inflightAddsLoad = volsLoad(inflightAdds_);
            int inflightRemovesLoad = volsLoad(inflightRemoves_);
            int pendingAddsLoad = volsLoad(pendingAdds_);
            int pendingRemovesLoad = volsLoad(pendingRemoves_);
            load = activeVolsLoad + inflightAddsLoad + inflightRemovesLoad + pendingAddsLoad+pendingRemovesLoad;
        }
        logAvMsgDebug("TierLoad : "+load);
        return load;
    }

    /**
     * Applies the gateway's acknowledgement of version gwVn. Only a match with inflightVn_ moves
     * inflight adds into active and takes inflight removes out of it, then sets activeVn_ and
     * empties the inflight maps. A repeated acknowledgement of an idle version finds empty
     * inflight maps and changes nothing. Always returns 0.
     */
    public int onAssignedVolsUpdated(int gwVn) {
        synchronized (volIdsSync_) {
            if (gwVn == inflightVn_) {
                // Promote inflight to active
                logAvMsgDebug("Gateway acked our request");
                Set<Integer> inflightAddVols = inflightAdds_.keySet();
                Iterator<Integer> iter = inflightAddVols.iterator();
                while (iter.hasNext()) {
                    Integer volId = iter.next();
                    Long cookie = inflightAdds_.get(volId);
                    activeVolIds_.put(volId, cookie);
                    logAvMsg(" vol active : " + volId + ", cookie : " + cookie.longValue());
                }

                Set<Integer> inflightRemoveVols = inflightRemoves_.keySet();
                iter = inflightRemoveVols.iterator();
                while (iter.hasNext()) {
                    Integer volId = iter.next();
                    Long cookie = inflightRemoves_.get(volId);
                    activeVolIds_.remove(volId);
                    logAvMsg(" vol inactive : " + volId + ", cookie : " + cookie.longValue());
                }
                activeVn_ = inflightVn_;
                inflightAdds_.clear();
                inflightAddsUtt_.clear();
                inflightRemoves_.clear();
            } else {
                // An older or unexpected version changes nothing; the same inflight batch is
                // rebuilt by the next getAssignedVolsUpdateMessage call.
                if (LOG.isDebugEnabled()) {
                    logAvMsgDebug("VolIds Vn mismatch (req in progress): inflight : " +
                            inflightVn_ + " gateway Vn : " + gwVn + " active Vn : " + activeVn_);
                }
            }
        }
        return 0;
    }

    /**
     * The conflict counter uses this object's monitor, which getAssignList also uses.
     */
    public int getNumFcrConflicts() {
        int n = 0;
        synchronized (this) {
            n = numFcrConflicts;
        }
        return n;
    }

    public void addNumFcrConflicts(int n) {
        synchronized (this) {
            numFcrConflicts += n;
        }
    }
    /**
     * Reads and zeroes the count in one locked step, so increments made in between are not lost.
     */
    public int clearFcrConflicts() {
        int n = 0;
        synchronized (this) {
            n = numFcrConflicts;
            numFcrConflicts = 0;
        }
        return n;
    }

    /**
     * Net count is (active + pending adds + inflight adds) minus (inflight removes + pending
     * removes): 5 active, 1 pending add and 2 pending removes give 4. If removes exceed adds, the
     * method logs an error and stores 0. Always returns 0.
     */
    public int updateVolCount() {
        synchronized (volIdsSync_) {
            nVols_ = 0;
            int addCount = activeVolIds_.keySet().size();
            addCount += pendingAdds_.keySet().size();
            addCount += inflightAdds_.keySet().size();
            int remCount = inflightRemoves_.keySet().size();
            remCount += pendingRemoves_.keySet().size();
            if (remCount > addCount) {
                LOG.error("Unexpected Gateway container count, addVol count : " + addCount + ", remVol count : " + remCount);
                nVols_ = 0;
            } else {
                nVols_ = addCount - remCount;
            }
            logAvMsg("Vol count: " + nVols_);
        }
        return 0;
    }

    /**
     * For a tiered mirror volume, derives its cache-volume properties. Otherwise it returns null
     * unless TED event 8 is enabled, in which case it looks up a volume named after the source
     * volume plus "_CacheVol". It also returns null when the volume or its properties are absent.
     */
    private CLDBProto.VolumeProperties getCacheVolumeProperties(int volId) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return null;
        }
        CLDBProto.VolumeProperties tieredVolumeProps = volInfo.getVolumeProperties();
        if (tieredVolumeProps == null) {
            return null;
        }
        if (volumeManager.isTieredMirror(tieredVolumeProps)) {
            return volumeManager.getCacheVolProps(tieredVolumeProps, true);
        } else {
            // Debugging aid, enabled through a TED event
            CLDBServer cs = CLDBServerHolder.getInstance();
            TedServer ts = cs.getTedServer();
            if (ts != null && ts.eventEnabled(8) == true) {
                String sourceVolName = tieredVolumeProps.getVolumeName();
                CLDBProto.VolumeProperties debugCacheVolProps = volumeMap.getVolumePropertiesFromName(sourceVolName + "_CacheVol");
                return debugCacheVolProps;
            } else {
                return null;
            }
        }
    }

    /**
     * Builds the UPDATE_ASSIGNED_VOLS gateway command for the next heartbeat, or returns null when
     * nothing is inflight or building fails. Until the gateway acknowledges it, each call resends
     * the whole inflight batch, so a lost heartbeat response is recovered by retransmission.
     */
    public CLDBProto.FileServerCommand getAssignedVolsUpdateMessage() {
        CLDBProto.GatewayCommand.Builder cmd =
                CLDBProto.GatewayCommand.newBuilder().setWork(CLDBProto.GatewayCommand.GatewayWork.UPDATE_ASSIGNED_VOLS);
        CLDBProto.AssignedVolsCommand.Builder avCmd =
                CLDBProto.AssignedVolsCommand.newBuilder();
        HashSet<CLDBProto.TierProperties> tierPropsMap = new HashSet<CLDBProto.TierProperties>();;

        synchronized (volIdsSync_) {
            // Only start a new batch once the previous one has been acked
            if (inflightVn_ == activeVn_) {
                // Pull from pending to inflight
                int nVols = 0;
                Iterator<Integer> rIter = pendingRemoves_.keySet().iterator();
                Iterator<Integer> aIter = pendingAdds_.keySet().iterator();
                // Removes drain before adds. For example, 30 pending removes and 90 pending adds
                // with a cap of 100 move 30 removes and 70 adds, leave 20 adds pending, and raise
                // the version by one.
                while (nVols < MAX_VOLS_PER_HB) {
                    if (rIter.hasNext()) {
                        Integer volId = rIter.next();
                        Long cookie = pendingRemoves_.get(volId);
                        inflightRemoves_.put(volId, cookie);
                        // The iterator's own remove deletes the entry from the pending map without
                        // breaking the iteration.
                        rIter.remove();
                        logAvMsgDebug("updating inflight, removing vol : " + volId);
                    } else if (aIter.hasNext()) {
                        Integer volId = aIter.next();
                        Long cookie = pendingAdds_.get(volId);
                        Long utt = pendingAddsUtt_.get(volId);
                        inflightAdds_.put(volId, cookie);
                        inflightAddsUtt_.put(volId, utt);
                        logAvMsgDebug("updating inflight, adding vol : " + volId);
                        pendingAddsUtt_.remove(volId);
                        aIter.remove();
                    } else {
                        break;
                    }
                    ++nVols;
                }
                // The version moves only when something was moved, which keeps inflightVn_ equal
                // to activeVn_ when idle.
                if (nVols != 0) {
                    inflightVn_++;
                }
            }

            try {
                int addedVolCount = 0;

                Iterator<Integer> iter = inflightAdds_.keySet().iterator();
                while (iter.hasNext()) {
                    Integer volId = iter.next();

                    // Collects the properties of each added volume's tier into a set, so volumes
                    // on the same tier contribute one entry.
                    addTierToSendGateway(volId, tierPropsMap);

                    Long cookie = inflightAdds_.get(volId);
                    Long utt = inflightAddsUtt_.get(volId);
                    // volAdds, volAddsCookies, volAddsUtt and volAddsCacheVols are parallel lists
                    // indexed by volume, so each iteration must append to all four.
                    avCmd.addVolAdds(volId);
                    avCmd.addVolAddsCookies(cookie);
                    avCmd.addVolAddsUtt(utt);
                    ++addedVolCount;
                    CLDBProto.AssignedCacheVolsCommand.Builder acvCmd =
                            CLDBProto.AssignedCacheVolsCommand.newBuilder();

                    CLDBProto.VolumeProperties cacheVolProps = getCacheVolumeProperties(volId);
                    // Without a cache volume the entry is zeroed, so the parallel lists stay
                    // aligned.
                    if (cacheVolProps == null) {
                        acvCmd.setVolId(0);
                        acvCmd.setVolRootCid(0);
                        acvCmd.setVolDbPath("");
                        acvCmd.setVolNew(false);
                        LOG.info("adding volume entry, reason:VolumeAssignment"+
                                ", volumeId:" + volId +
                                ", cookie : " + cookie + ", " +
                                printable());
                    } else {
                        acvCmd.setVolId(cacheVolProps.getVolumeId());
                        // A cache volume being deleted is sent with root container 0.
                        acvCmd.setVolRootCid(cacheVolProps.getDeleteInProg() ? 0 : cacheVolProps.getRootContainerId());
                        acvCmd.setVolDbPath("/" + cacheVolProps.getVolumeName());
                        acvCmd.setVolNew(true);
                        LOG.info("adding volume entry, reason:VolumeAssignment"+
                                ", volumeId:" + volId +
                                ", cacheVolumeId: " + cacheVolProps.getVolumeId() +
                                " rootCid: " + cacheVolProps.getRootContainerId() +
                                ", cookie : " + cookie + ", " +
                                printable());
                    }
                    avCmd.addVolAddsCacheVols(acvCmd.build());
                }

                // Always set, even with no adds: it then carries an empty tier list, the current
                // tier version and the session uniquifier.
                avCmd.setTierUpdate(getTierUpdateCommand(tierPropsMap));

                iter = inflightRemoves_.keySet().iterator();
                while (iter.hasNext()) {
                    Integer volId = iter.next();
                    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
                    Long cookie = inflightRemoves_.get(volId);
                    avCmd.addVolRemoves(volId);
                    avCmd.addVolRemovesCookies(cookie);
                    ++addedVolCount;
                    CLDBProto.AssignedCacheVolsCommand.Builder acvCmd =
                            CLDBProto.AssignedCacheVolsCommand.newBuilder();

                    CLDBProto.VolumeProperties cacheVolProps = getCacheVolumeProperties(volId);
                    if (cacheVolProps == null) {
                        acvCmd.setVolId(0);
                        acvCmd.setVolRootCid(0);
                        acvCmd.setVolDbPath("");
                        acvCmd.setVolDel(false);
                        // volRemovesPauseOnly runs parallel to volRemoves: true when there is no
                        // cache volume, false when its details are sent.
                        avCmd.addVolRemovesPauseOnly(true);
                        LOG.info("adding volume entry, reason:VolumeRevoke"+
                                ", volumeId:" + volId +
                                ", cookie : " + cookie + ", " +
                                printable());
                    } else {
                        acvCmd.setVolId(cacheVolProps.getVolumeId());
                        acvCmd.setVolRootCid(cacheVolProps.getRootContainerId());
                        acvCmd.setVolDbPath("/" + cacheVolProps.getVolumeName());
                        acvCmd.setVolDel(volInfo.getDeleteCacheVolFromGw());
                        avCmd.addVolRemovesPauseOnly(false);
                        LOG.info("adding volume entry, reason:VolumeRevoke"+
                                ", volumeId:" + volId +
                                ", cacheVolumeId: " + cacheVolProps.getVolumeId() +
                                " rootCid: " + cacheVolProps.getRootContainerId() +
                                ", cookie : " + cookie + ", " +
                                printable());
                    }
                    avCmd.addVolRemovesCacheVols(acvCmd.build());
                }

                // The count covers both adds and removes; at 0, avCmd becomes null so the
                // heartbeat carries no assignment command.
                if (addedVolCount != 0) {
                    avCmd.setAssignedVolsVn(inflightVn_);
                } else {
                    logAvMsgDebug("No volume updates for gateway");
                    avCmd = null;
                }
            } catch (Throwable e) {
                LOG.error("Exception while adding vol list to heartbeat: " + e);
                e.printStackTrace();
                avCmd = null;
            }
        }
        if (avCmd == null) {
            return null;
        }
        CLDBProto.FileServerCommand.Builder fsCmd =
                CLDBProto.FileServerCommand.newBuilder().setWork(CLDBProto.FileServerCommand.FileServerWork.GATEWAY_COMMAND);

        cmd.addAssignedVols(avCmd.build());

        return fsCmd.setGwCmd(cmd.build()).build();
    }

    /**
     * Adds the volume's tier, looked up by tier id, to the set; a missing volume, properties or
     * tier adds nothing.
     */
    private void addTierToSendGateway(int volId, HashSet<CLDBProto.TierProperties> tierPropsMap) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return;
        }
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            return;
        }
        if (volProps.hasTierProps() && volProps.getTierProps().hasTierId()) {
            CLDBProto.TierProperties tierProps = TierManager.getInstance().tierLookup(volProps.getTierProps().getTierId());
            if (tierProps != null) {
                tierPropsMap.add(tierProps);
            } else {
                if (volProps.getDeleteInProg()) {
                    // Tier is missing; nothing is added for this volume
                }
            }
        }

    }

    /**
     * Bundles the collected tiers with the tier manager's current version and this session's
     * uniquifier.
     */
    private CLDBProto.TierUpdateCommand getTierUpdateCommand(HashSet<CLDBProto.TierProperties> tierPropsMap) {
        return CLDBProto.TierUpdateCommand.newBuilder()
            .setTierUpdateVn(TierManager.getInstance().getTierUpdateVn())
            .addAllTierProps(new ArrayList<CLDBProto.TierProperties>(tierPropsMap))
            .setSessionUniquifier(uniqifier)
            .build();
    }

    /**
     * Decides how to answer heartbeat hbNum; null tells the caller to process it normally. When
     * the gateway has seen the last response, or nothing has been seen yet, or hbNum is newer, the
     * method advances to hbNum and drops the cache. A repeat of maxHbSeen gets the cached
     * response, or a retry reply while it is still being built. Older numbers get an empty reply.
     * With maxHbSeen 7: hb 8 with lastRespRecd 7 returns null; hb 7 with lastRespRecd 6 replays;
     * hb 5 gets empty.
     */
    public com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse
        getHbResp(String uniq, int hbNum, int lastRespRecd)
                throws InvalidProtocolBufferException {
        synchronized (s_hbSync) {
            if (this.maxHbSeen == lastRespRecd) {
                this.maxHbSeen = hbNum;
                this.hbResp = null;
                return null;
            } else if (this.maxHbSeen == 0) {
                this.maxHbSeen = hbNum;
                this.hbResp = null;
                return null;
            } else if (this.maxHbSeen == hbNum) {
                if (this.hbResp == null) {
                    // No cached response, send a retry response
                    return MemoryConstants.s_retryHbReq;
                } else {
                    // This is a network-retried request
                    return com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse.parseFrom(this.hbResp);
                }
            } else if (this.maxHbSeen > hbNum) {
                // Send an empty response
                return MemoryConstants.s_emptyHbResp;
            } else {
                // Newer request, nothing cached for it yet
                this.maxHbSeen = hbNum;
                this.hbResp = null;
                return null;
            }
        }
    }

    /**
     * Caches the serialized response only when hbNum is still the latest admitted heartbeat; a
     * response for an older heartbeat that finishes late is discarded.
     */
    public void setHbResp(
            com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse resp,
            int hbNum) {
        synchronized (s_hbSync) {
            if (this.maxHbSeen == hbNum) {
                this.hbResp = resp.toByteArray();
            } else {
                // Response is not for the latest heartbeat; do not cache it
                return;
            }
        }
    }

    public long getGatewayId() {
        return this.gatewayId;
    }

    public String getUniquifier() {
        return this.uniqifier;
    }

    public boolean getShutdownSupported() {
        return this.shutdownSupported;
    }

    public boolean getNeedsUpgrade() {
        return this.needsUpgrade;
    }

    public void setNeedsUpgrade(boolean val) {
        this.needsUpgrade = val;
    }

    /**
     * A one-shot flag: the first call after setReRegister returns true and clears it.
     */
    public boolean needsReRegistration() {
        if (this.reRegister == true) {
            this.reRegister = false;
            return true;
        }
        return false;
    }

    public void setReRegister() {
        this.reRegister = true;
    }

    /**
     * Admits a heartbeat only for the current session and when hbNum is not below maxHbSeen; an
     * equal number is admitted so retries reach getHbResp. Each true result raises the in-progress
     * count and needs a matching requestProcessed call.
     */
    public boolean canProcessHB(String uniq, int hbNum) {
        synchronized (s_hbSync) {
            if (this.uniqifier != null) {
                if (!this.uniqifier.equals(uniq)) {
                    return false;
                }
            } // else this is the first handshake
            if (hbNum < this.maxHbSeen) {
                return false;
            }
            ++this.numRequestsInProg;
            return true;
        }
    }

    /**
     * A null uniquifier is refused, and a repeat of the current one succeeds without a reset. A
     * new one is adopted only when no admitted requests are outstanding; the heartbeat counter and
     * cached response are then reset, so the next heartbeat is treated as the first.
     */
    public boolean canRegister(String uniq) {
        if (uniq == null) {
            return false;
        }

        synchronized (s_hbSync) {
            if (this.uniqifier != null) {
                if (this.uniqifier.equals(uniq)) {
                    return true; // duplicate request
                }
            }

            if (this.numRequestsInProg != 0) {
                return false;
            }
            this.uniqifier = uniq;
            this.maxHbSeen = 0;
            this.hbResp = null;
            return true;
        }
    }

    public int getNumRequestsInProg() {
        return this.numRequestsInProg;
    }

    public long getMaxHBSeen() {
        return this.maxHbSeen;
    }

    /**
     * Releases one admitted request for the current session only; a request from a replaced
     * session returns false and the count is left alone. The count never goes below zero.
     */
    public boolean requestProcessed(String uniq) {
        synchronized (s_hbSync) {

            if (!this.uniqifier.equals(uniq)) {
                return false;
            }

            if (this.numRequestsInProg == 0) {
                LOG.warn("Number of requests in progress is already 0 for " + printable() + " uniqifier is " + this.uniqifier);
                return false;
            }
            --this.numRequestsInProg;
            return true;
        }
    }

    /**
     * Clears the address and port fields, then fills them for the requested view.
     */
    public void populateLocations(Common.GatewayInfo.Builder gwInfoB, Common.IPType ipType) {
        gwInfoB.clearServerAddresses();
        gwInfoB.clearPort();
        gwInfoB.clearSecondaryPorts();
        gwInfoB.clearRdmaPorts();
        // External view: every external IP is stamped with the first external port, and the other
        // ports become secondaries. For ports [5660, 5692, 5693], the primary is 5660 and the
        // secondaries are 5692 and 5693. Nothing is filled if either external list is empty.
        if (ipType == Common.IPType.EXTERNAL_ONLY) {
            if (getExternalIPAddressList().size() == 0 || getExternalPortList().size() == 0) {
                return;
            }
            int firstPort = getExternalPortList().get(0);
            for(Common.IPAddress ipAddr : getExternalIPAddressList()) {
                Common.IPAddress.Builder ipB = Common.IPAddress.newBuilder(ipAddr).clearPort().setPort(firstPort);
                gwInfoB.addServerAddresses(ipB.build());
            }
            gwInfoB.setPort(firstPort);
            if (getExternalPortList().size() == 1) {
                return;
            }
            for(int i = 1; i < getExternalPortList().size(); i++) {
                gwInfoB.addSecondaryPorts(getExternalPortList().get(i));
            }
        } else {
            // Internal and combined views take the server addresses and primary port; secondary
            // ports stay empty here, and RDMA ports are added once Init has set them.
            gwInfoB.addAllServerAddresses(getIPAddressList()).
                    setPort(getPort());
            if (ipType == Common.IPType.INTERNAL_EXTERNAL_BOTH) {
                gwInfoB.addAllExternalIPs(getExternalIPAddressList()).
                        addAllExternalPorts(getExternalPortList());
            }
            if (this.rdmaPorts != null) {
                gwInfoB.addAllRdmaPorts(this.rdmaPorts);
            }
        }
    }

    /**
     * These getters return the stored lists themselves.
     */
    public List<Common.IPAddress> getIPAddressList() {
        return this.serverIps;
    }

    public List<Common.IPAddress> getExternalIPAddressList() {
        return this.externalIps;
    }

    public List<Integer> getExternalPortList() {
        return this.externalPorts;
    }

    public List<Integer> getRdmaPortsList() {
        return rdmaPorts;
    }

    @Override
    public List<Common.InterfaceInfo> getDevices() {
        return this.devices;
    }

    @Override
    public String getHostname() {
        return this.hostname;
    }

    /**
     * Whole seconds since lastHeartBeat, truncated; before any heartbeat the base is 0, so
     * lastHeartBeatSinceCLDBFailover handles that case.
     */
    public int getTimeSinceLastHeartbeat() {
        return (int) ((System.currentTimeMillis() - this.lastHeartBeat) / 1000);
    }

    /**
     * Before any heartbeat, the time this controller became master is the base, which gives each
     * gateway a full grace period after failover. The limit is the interval times the threshold
     * count: 3000 ms times 5 is 15000 ms, so 15001 ms of silence is invalid. A clock that has
     * moved backwards counts as valid.
     */
    public boolean lastHeartBeatInvalid() {
        long lastHeartbeatEpoch =
                lastHeartBeat != 0 ?
                        lastHeartBeat : CLDBServerHolder.getInstance().getBecomeMasterTime();
        long now = System.currentTimeMillis();
        if (now < lastHeartbeatEpoch) {
            return false;  // clock moved back in time; assume valid to be on safe side
        }
        long elapsedTime = now - lastHeartbeatEpoch;
        return (elapsedTime > (hbIntervalMillis * conf.getParamGatewayThresholdHeartbeats()));
    }

    public boolean isHeartbeating() {
        return !lastHeartBeatInvalid();
    }

    /**
     * Seconds since this controller became master if the gateway never heartbeated, otherwise
     * seconds since its last heartbeat.
     */
    public int lastHeartBeatSinceCLDBFailover() {
        if (this.lastHeartBeat == 0) {
            long masterSince = CLDBServerHolder.getInstance().getBecomeMasterTime();
            return (int) ((System.currentTimeMillis() - masterSince) / 1000);
        }
        // Gateway has heartbeated at least once.
        return getTimeSinceLastHeartbeat();
    }

    public TierGatwayState getState() {
        return this.state;
    }

    public String getStateString() {
        return this.state.toString();
    }

    public void setState(TierGatwayState newState) {
        this.state = newState;
    }

    @Override
    public boolean isActive() {
        return (state == TierGatwayState.ACTIVE);
    }

    public void setActive() {
        state = TierGatwayState.ACTIVE;
    }

    public boolean isInactive() {
        return (state == TierGatwayState.INACTIVE);
    }

    @Override
    public boolean isDead() {
        return (state == TierGatwayState.DEAD);
    }

    public long getDeadTime() {
        return deadTime;
    }

    /**
     * Under the assignment lock, stamps deadTime and marks each active volume with the dead time,
     * this gateway's id and a stale-assignment flag; the stages themselves are left as they are.
     */
    public void setDead() {
        synchronized (volIdsSync_) {
            state = TierGatwayState.DEAD;
            deadTime = System.currentTimeMillis();
            // Update last dead gateway Id in volume info, for each active volume
            Set<Integer> volIds = activeVolIds_.keySet();
            Iterator<Integer> iter = volIds.iterator();
            while(iter.hasNext()) {
                Integer volId = iter.next();
                VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
                if (volInfo != null) {
                    volInfo.setLastGwDeadTime();
                    volInfo.setLastGwId(gatewayId);
                    volInfo.setIsStaleAssignment();
                }
            }
        }
    }

    /**
     * For a dead gateway, waits for the reschedule count of heartbeat intervals plus one more
     * interval after deadTime. With 3-second heartbeats and a count of 10, that is 30000 + 3000 =
     * 33000 ms. The branch for a gateway that is not dead returns true.
     */
    public boolean readyForVolReassignment() {
        long currentTime = System.currentTimeMillis();
        if (isDead() == true) {
            // Have the configured number of heartbeats elapsed since we declared gw dead ?
            long bufferTime = conf.getParamGatewayHeartbeatSeconds() * 1000;
            if ((currentTime - deadTime) >
                    ((conf.getParamDeadGatewayJobReschedHeartbeats() * conf.getParamGatewayHeartbeatSeconds() * 1000) + bufferTime)){
                logAvMsg("vol reassignment ready : true (gw dead)");
                return true;
            }
            logAvMsg("vol reassignment ready : false (gw dead)");
            return false;
        } else { // nothing to be done if not dead
            logAvMsg("vol reassignment ready : false (gw not dead)");
            return true;
        }
    }

    public boolean isUnderMaintenance() {
        return (state == TierGatwayState.MAINTENANCE);
    }

    public void setUnderMaintenance() {
        state = TierGatwayState.MAINTENANCE;
    }

    public void markTGIdDup() {
        this.dupGateway = true;
    }

    public boolean isDuplicateId() {
        return this.dupGateway;
    }

    public boolean getIsFips() {
        return this.isFips;
    }

    public int getPort() {
        return this.port;
    }

    public List<Integer> getSecondaryPorts() {
        return this.secondaryPorts;
    }


    public List<CLDBProto.TierType> getSupportedTiers() {
        return this.supportedTiers;
    }

    /**
     * Appends even if the type is already listed; always returns 0.
     */
    public int addSupportedTier(CLDBProto.TierType type) {
        supportedTiers.add(type);
        return 0;
    }

    public void clearSupportedTiers() {
        supportedTiers.clear();
    }

    /**
     * Removes every occurrence of the type, not just the first.
     */
    public void removeSupportedTier(CLDBProto.TierType type) {
        Iterator<CLDBProto.TierType> iter = supportedTiers.listIterator();
        while(iter.hasNext()) {
            if (type == iter.next())
                iter.remove();
        }
    }

    public int getNumVols() {
        return nVols_;
    }

    public int getPendingTaskVolsCount() {
        return volumeWithActiveTasks.size();
    }

    /**
     * Locks the synchronized set itself, so the copy and the clear happen as one step relative to
     * other set operations.
     */
    public List<Integer> clearPendingTaskVolumes() {
        List<Integer> taskList;
        synchronized (volumeWithActiveTasks) {
            taskList = new ArrayList<Integer>(volumeWithActiveTasks);
            volumeWithActiveTasks.clear();
        }
        return taskList;
    }

    public boolean hasPendingTask(int volId) {
        return this.volumeWithActiveTasks.contains(volId);
    }

    public void addPendingTaskVolume(int volId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("adding volume:{} into active task list for gateway:{}", volId, printable());
        }
        this.volumeWithActiveTasks.add(volId);
    }

    public void removePendingTaskVolume(int volId) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("removing volume:{} from active task list for gateway:{}", volId, printable());
        }
        this.volumeWithActiveTasks.remove(new Integer(volId));
    }

    /**
     * Atomic counter, independent of both monitors.
     */
    public int incrementEcContainerGroups() {
        return this.numEcGroups.incrementAndGet();
    }

    public int decrementEcContainerGroups() {
        return this.numEcGroups.decrementAndGet();
    }

    public int getNumEcContainerGroups() {
        return this.numEcGroups.get();
    }

    /**
     * Linear scan of the enum for the filter's field number; null when no constant matches.
     */
    private static CLDBProto.NodeInfo getNodeInfo(int nodeInfoId) {
        CLDBProto.NodeInfo ret = null;
        for (CLDBProto.NodeInfo info : CLDBProto.NodeInfo.values()) {
            if (info.getNumber() == nodeInfoId) {
                ret = info;
                break;
            }
        }
        return ret;
    }

    @Override
    public void setLocation(String topology) {
        this.location = topology;
    }

    @Override
    public String getLocation() {
        return location;
    }

    /**
     * Returns this gateway's value for the filter's field. The switch path is built from the
     * gateway id, and JTHB is the fixed value 2. IP and MAC arrays follow the order of the devices
     * list. Fields this class does not model, and unknown ids, give null.
     */
    @Override
    public Object getValueInData(CLIProto.Filter filter) {
        CLDBProto.NodeInfo info = getNodeInfo(filter.getFieldId());
        if (info != null) {
            switch(info) {
                case Id:
                    return gatewayId;
                case Hostname:
                    return hostname;
                case RackPath:
                    return getLocation();
                case SwitchPath:
                    return "/default-switch/"+Long.toString(gatewayId);
                case Status:
                    return Server.formatNodeState(getNodeState());
                case FSHB:
                    return (long) getTimeSinceLastHeartbeat();
                case JTHB:
                    return 2;
                case Ip:
                {
                    String[] ips = new String[devices.size()];
                    int i = 0;
                    for (Common.InterfaceInfo ifInfo : devices) {
                        ips[i++] = Util.longToIp(
                                ifInfo.getIp());
                    }
                    return ips;
                }
                case MacAddress:
                {
                    String[] macs = new String[devices.size()];
                    int i = 0;
                    for (Common.InterfaceInfo ifInfo : devices) {
                        macs[i++] = ifInfo.getMacaddress();
                    }
                    return macs;
                }
                case isFips:
                    return getIsFips() ? 1 : 0; // DBRow expected to convert it as int

                default:
                    return null;
            }
        }
        return null;
    }

    /**
     * Returns the filter's comparison value read in the type the field uses: signed 64-bit,
     * string, or signed 32-bit. Ids that are not NodeInfo fields are accepted as 32-bit only when
     * they name a pluggable alarm key for this host's server alarms. Any other NodeInfo field
     * gives null.
     */
    @Override
    public Object getValueInFilter(CLIProto.Filter filter) {
        CLDBProto.NodeInfo info = getNodeInfo(filter.getFieldId());
        if (info != null) {
            switch(info) {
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
                case BytesReceived:
                case BytesSent:
                case CpuUtil:
                case CpuUptime:
                    return filter.getFieldVal().getValSignedInteger64();

                case Hostname:
                case RackPath:
                case SwitchPath:
                case Ip:
                case MacAddress:
                    return filter.getFieldVal().getValString();

                case Status:
                case FSHB:
                case JTHB:
                case isFips:
                case CpuCount:
                case DiskCount:
                case MapRDiskCount:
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
                case NodeMetricsWriteProblemAlarm:
                case ServiceHueDownAlarm:
                case ServiceHttpfsDownAlarm:
                case ServiceBeeswaxDownAlarm:
                case ServiceHs2DownAlarm:
                case ServiceOozieDownAlarm:
                case ServiceHiveMetaDownAlarm:
                case IncorrectTopologyAlarm:
                    return filter.getFieldVal().getValSignedInteger32();

                default:
                    break;
            }
        } else {
            // See if the tag is a alarm key
            PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
            Server server = CLDBServerHolder.getInstance().getTopologyHandle().getServer(hostname);
            NodeAlarms serverAlarm = server != null ? server.getAlarmHandle() : null;
            if (serverAlarm != null &&
                    pluggableAlarms.getAlarmKeyById(filter.getFieldId(), serverAlarm.getUniquifier()) != null) {
                return filter.getFieldVal().getValSignedInteger32();
            }
        }
        return null;
    }

    /**
     * Checks run in order, and the first match wins: the raised no-heartbeat alarm, then silence
     * longer than the inactive timeout, then DEAD state, then more than 60 seconds of silence.
     * With a 300-second timeout and 90 seconds of silence, an ACTIVE gateway reports
     * DRAINING_MISSING_HEARTBEAT.
     */
    public CLDBProto.NodeState getNodeState() {
        Server s = Topology.getInstance().getServer(hostname);
        NodeAlarms alarm = s != null ? s.getAlarmHandle() : null;
        if (alarm != null &&
                alarm.getAlarmState(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT, null)) {
            return CLDBProto.NodeState.CRITICAL_NO_HEARTBEAT;
        }

        int timeout = CLDBConfigurationHolder.
                getInstance().cldbFSMarkInactiveSec();
        if (getTimeSinceLastHeartbeat() > timeout) {
            return CLDBProto.NodeState.CRITICAL_NO_HEARTBEAT;
        }
        if (this.state == TierGatwayState.DEAD) {
            return CLDBProto.NodeState.CRITICAL_FILESERVER_DEAD;
        }
        if (getTimeSinceLastHeartbeat() > 60) {
            return CLDBProto.NodeState.DRAINING_MISSING_HEARTBEAT;
        }
        return CLDBProto.NodeState.HEALTHY;
    }

    /**
     * Synchronized on this object, the same monitor as the conflict counter. Asks the stored list
     * for its next batch of up to maxValue; a missing or empty batch drops the list, so later
     * calls return null at once.
     */
    public synchronized List<CLDBProto.CGManageInfo> getAssignList(int maxValue) {
        if (cgAssignList == null) {
            LOG.trace("No more CG entries to assign to the manager");
            return null;
        }

        VolumeToCgMap nextBatch = cgAssignList.get(maxValue);
        if ((nextBatch == null) || (nextBatch.isEmpty())) {
            LOG.trace("No entries in the next batch of CGs to be sent to the manager");
            this.setAssignList(null);
            return null;
        } else {
            return nextBatch.getCgManageInfo(cgAssignList);
        }
    }

    public void setAssignList(VolumeToCgMap cgMap) {
        cgAssignList = cgMap;
    }

    /**
     * Internal addresses only, plus the gateway id.
     */
    public Common.GatewayInfo getGatewayInfo() {
        Common.GatewayInfo.Builder gatewayInfo = Common.GatewayInfo.newBuilder();
        populateLocations(gatewayInfo, Common.IPType.INTERNAL_ONLY);
        return gatewayInfo.setGatewayId(gatewayId).build();
    }
    /**
     * Sets features reported by tiergateway in heartbeat message.
     *
     * @param features list of features.
     */
    public void setFeatures(List<String> features) {

        // Null or empty input stores the shared constant list. Otherwise duplicates are dropped
        // through a HashSet, so the stored unmodifiable list does not keep the reported order.
        if (features == null || features.size() == 0) {
            this.reportedFeatures = MemoryConstants.s_StringList;
        } else {
            Set<String> featureSet = new HashSet<String>(features);
            this.reportedFeatures = Collections.unmodifiableList(new ArrayList<String>(featureSet));
        }
        return;
    }

    public void setKvScanTimersChanged(boolean b) {
        this.kvScanTimersChanged = b;
    }

    public boolean getKvScanTimersChanged() {
        return this.kvScanTimersChanged;
    }

    public void setFcrConfigChanged(boolean b) {
        this.fcrConfigChanged = b;
    }

    public boolean getFcrConfigChanged() {
        return this.fcrConfigChanged;
    }

    public void setFcrIntervalChanged(boolean b) {
        this.fcrIntervalChanged = b;
    }

    public boolean getFcrIntervalChanged() {
        return this.fcrIntervalChanged;
    }

    public void setShardVoucherConfigChanged(boolean b) {
        this.shardVoucherConfigChanged = b;
    }

    /**
     * Unlike the other change-flag getters, this one reads and clears the flag.
     */
    public boolean needShardVoucherConfigChanged() {
        boolean ret = shardVoucherConfigChanged;
        shardVoucherConfigChanged = false;
        return ret;
    }

    public void setLargeNumInodesConfigChanged(boolean b) {
        this.largeNumInodesConfigChanged = b;
    }

    public boolean getLargeNumInodesConfigChanged() {
        return this.largeNumInodesConfigChanged;
    }

    /**
     * Returns a list of features reported by this tiergateway in its last heartbeat.
     */
    public List<String> getReportedFeatures() {
        return reportedFeatures;
    }

    public boolean getSendEnabledFeatures() {
        return this.sendEnabledFeatures;
    }
    public void setSendEnabledFeatures(boolean doSend) {
        this.sendEnabledFeatures = doSend;
    }
    public boolean getSendParamDisableSharding() {
        return this.sendDisableSharding;
    }
    public void setSendParamDisableSharding(boolean doSend) {
        this.sendDisableSharding = doSend;
    }
    public boolean getSendMastGatewayConfig() {
        return this.sendMastGatewayConfig;
    }
    public void setMastGatewayConfig(boolean doSend) {
        this.sendMastGatewayConfig = doSend;
    }

    /**
     * Only ACTIVE and MAINTENANCE gateways take queued volume-property commands.
     */
    @Override
    public boolean canQueueVolPropsCommand() {
        return (isActive() || isUnderMaintenance());
    }
    @Override
    public Object getVolProps(Object obj) {
        // The argument must be a VolumeInfoInMemory, or the cast throws.
        return (((VolumeInfoInMemory)obj).getTierVolumePropertiesCmd());
    }

    @Override
    public long getServerId() {
        return getGatewayId();
    }

    /**
     * Built on first use and cached, so a later Init that changes the id or addresses is not
     * reflected.
     */
    @Override
    public String printable() {
        if (this.printableStr == null) {
            this.printableStr = "gatewayId:" + gatewayId + ", IP:" + Util.printOneIpAddress(this.serverIps);
        }
        return this.printableStr;
    }

    @Override
    public void addCommand(Object hbRespObj, Object cmd) {
        // The argument must be a heartbeat response builder; the command is added through the
        // shared converter.
        CLDBProto.FileServerHeartbeatResponse.Builder hbResp = (CLDBProto.FileServerHeartbeatResponse.Builder)hbRespObj;
        converter.addCommand(hbResp, cmd);
    }

    @Override
    public int getComandSize(Object cmd) {
        return ((CLDBProto.FileServerCommand)cmd).getSerializedSize();
    }

    /**
     * Reads one Java-serialized object from the bytes; the caller casts the result.
     */
    public static Object deserialize(byte[] data) throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        ObjectInputStream is = new ObjectInputStream(in);
        return is.readObject();
    }

}
