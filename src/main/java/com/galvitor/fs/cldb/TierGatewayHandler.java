/*
 * Coordinates tier gateways in the CLDB: registration, heartbeats, the choice of gateway for each
 * tiered volume, and the offload, recall, abort, delete, suspend and resume flows run on them.
 * Gateways live in gatewayIdToTGMap. A volume's assignment moves through NONE, ASSIGNING,
 * ASSIGNED, REVOKING and REVOKED; startGatewayAssignment or revokeGatewayLocked starts a change
 * and the periodic checkGatewayAssignments advances it. Most commands are queued on
 * gatewayWorkAllocator and handed out in heartbeat responses. Where both locks are needed,
 * gatewayLock's write lock is taken before taskLock, sometimes after the per-volume lock and the
 * volume's revoke ownership lock; Locked-suffixed methods expect these to be held already.
 */
package com.galvitor.fs.cldb;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.tier.Compactor;
import com.galvitor.fs.cldb.tier.GatewayBalancer;
import com.galvitor.fs.cldb.tier.RetryTaskManager;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.tier.TierTaskWrapper;
import com.galvitor.fs.cldb.tier.VolumeTierStatsStore;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.cldb.proto.CLDBProto.CGManageInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionTask;
import com.galvitor.fs.cldb.proto.CLDBProto.CompactionTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierJobStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierVolumePropsRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.GetTierVolumePropsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.GetVolumeTierStatsResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.KvstoreScanErrReport;
import com.galvitor.fs.cldb.proto.CLDBProto.KvstoreScanErrVol;
import com.galvitor.fs.cldb.proto.CLDBProto.MastGatewayConfig;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTask;
import com.galvitor.fs.cldb.proto.CLDBProto.OffloadTaskState;
import com.galvitor.fs.cldb.proto.CLDBProto.ScanErrInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.TierVolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.UpdateTaskStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.UpdateTaskStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierOp;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierStats;
import com.galvitor.fs.cldb.tier.ConflictCheckStatus;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import org.apache.commons.lang.time.StopWatch;
import static com.galvitor.fs.proto.Common.AlarmId.VOLUME_ALARM_OFFLOAD_RECALL_FAILURE;
import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.StartVolumeTierOpResponse;
import java.util.Arrays;
import java.util.Iterator;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.GatewayCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.GatewayCommand.GatewayWork;
import com.galvitor.fs.cldb.proto.CLDBProto.MastGatewayBalancerStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MastGatewayBalancerStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.RevokeSmOwner;
import com.galvitor.fs.cldb.proto.CLDBProto.SuspendVolTieringReq;
import com.galvitor.fs.cldb.proto.CLDBProto.TierGatewayRevokeTaskStates;
import com.galvitor.fs.cldb.proto.CLDBProto.TierProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.TierUpdateCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierGatewayState;
import com.galvitor.fs.cldb.table.Table;

/**
 * This library handles the registration and heartbeat from gateways
 */
public class TierGatewayHandler {
    private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();

    /**
     * Singleton store of each volume's tier tasks, with separate internal and external lookups for
     * offload/recall and compaction. Most proposed task states are checked against it with
     * canAcceptNewOffloadState before they are written.
     */
    private final TierTaskStore tierStore = TierTaskStore.getInstance();

    /**
     * Credentials of this CLDB, read once in the constructor and set on most responses built here.
     */
    private final Security.CredentialsMsg cldbCreds;

    private final VolumeManager volumeManager;

    private final ActiveVolumeMap volumeMap;

    private final TierManager tierManager = TierManager.getInstance();

    private final OffloadRuleManager ruleManager = OffloadRuleManager.getInstance();

    /**
     * Per-gateway command queue. Work added with addFileServerWorkUnit or addActiveVolumeWork is
     * not sent at once: addFileServerWorks pulls it into a later heartbeat response, within the
     * response size budget.
     */
    private final ServerCommandsQueue gatewayWorkAllocator;

    private final ClusterEpochManager clusterEpochMgr = ClusterEpochManager.getInstance();

    /**
     * Read from configuration once, at construction. When false, registration skips the
     * duplicate-id device check and heartbeats ignore a gateway's duplicate mark.
     */
    private final boolean detectDupIds;

    /**
     * Assigned in init(), not in the constructor, so it is null until init() runs. The same holds
     * for compactor, tierTaskWrapper and retryTaskManager below.
     */
    private Topology topology;

    private final Cluster cluster;

    private Compactor compactor;

    private TierTaskWrapper tierTaskWrapper;

    private VolumeTierStatsStore tierStatsStore;

    private GatewayBalancer gwBalancer;

    private final CLDBMetrics cldbMetrics;

    private RetryTaskManager retryTaskManager;

    /**
     * Volumes whose gateway assignment or revoke has started and still has to be advanced by
     * checkGatewayAssignments, which removes each one once it reaches a settled state. The set
     * also serves as the monitor for atomic assignment-state changes. While a volume is in it,
     * releaseSmLockWhenVolFree keeps that volume's GatewayManager ownership lock held.
     */
    private Set<Integer> volsForAssignment;

    /**
     * Volumes with an unfinished tier task that must be restarted once their gateway assignment
     * completes. Every access synchronizes on the set itself. handleGatewayAssignment removes a
     * volume and then restarts, resets or delays its task.
     */
    private Set<Integer> pausedVolumes;

    /**
     * Volumes whose assignment finished while their volume info was not yet ready for task
     * scheduling. rescheduleDelayedTasks retries them on each call and removes only those it has
     * dealt with. The set is touched only with the gatewayLock and taskLock write locks held.
     */
    private Set<Integer> delayedTaskReschedVols;

    /**
     * Guards the gateway map and per-gateway state. Methods needing both locks take this write
     * lock first and taskLock second, and release them in reverse order; code elsewhere that takes
     * them must keep the same order.
     */
    private ReadWriteLock gatewayLock;

    /**
     * Guards tier task state changes such as the updateOffloadStatusLocked family. Wherever both
     * locks are held in this class, this one is taken after gatewayLock.
     */
    private ReadWriteLock taskLock;

    /**
     * Gateways keyed by their file server id. A ConcurrentHashMap, so single lookups such as
     * getTierGateway work without gatewayLock, while most loops over all gateways take the lock
     * for a consistent view.
     */
    private Map<Long, TierGateway> gatewayIdToTGMap;

    /**
     * Count of heartbeating gateways as of the last checkHeartbeats run; getActiveGatewayCount
     * recounts live instead of reading it.
     */
    private int numActiveGws = 0;

    private static TierGatewayHandler s_instance;

    /**
     * Construction time, the start of the GW_CHANGE_TIMER_MS grace period tested by
     * gwChangeTimerExpired.
     */
    private long startupTime;

    /**
     * False until initGatewayList has rebuilt gateways from volume state. Until then
     * registerGateway answers status 3, so gateways retry later.
     */
    private boolean gatewayListInitialized;

    /**
     * Grace period of 75 s after construction. Until it passes, an inactive gateway or a stale
     * assignment does not make a volume eligible for a new gateway.
     */
    private static final long GW_CHANGE_TIMER_MS = 75 * 1000;
    private static final long GW_WATCHDOG_RESTART_TIMER_MS = 180 * 1000; // Gateway down is considered recent if it
                                                                        // happened within the last 180 seconds.

    private final List<TierGatewaySubscriber> subscribers = new ArrayList<>();

    /**
     * Captures the singleton collaborators and creates both locks, the gateway map and the volume
     * sets. Collaborators that depend on startup order are left for init(). The balancer is given
     * a back-reference to this handler here, before anything can run it.
     */
    public TierGatewayHandler() {
        cldbCreds = cldbServer.getCldbCreds();
        volumeManager = VolumeManager.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
        gatewayWorkAllocator = GatewayWorkAllocator.getInstance();
        detectDupIds = conf.detectDupHostidEnabled();

        taskLock = new ReentrantReadWriteLock();
        gatewayLock = new ReentrantReadWriteLock();
        gatewayIdToTGMap = new ConcurrentHashMap<>();

        numActiveGws = 0;

        volsForAssignment = new HashSet<>();
        pausedVolumes = new HashSet<>();
        delayedTaskReschedVols = new HashSet<>();
        startupTime = System.currentTimeMillis();
        cluster = Cluster.getInstance();
        tierStatsStore = VolumeTierStatsStore.getInstance();
        gwBalancer = new GatewayBalancer();
        cldbMetrics = CLDBMetricsHolder.getInstance();
        gwBalancer.setTierGatewayHandler(this);
        gatewayListInitialized = false;
    }

    /**
     * Exposes the gateway lock so other classes can share the same locking; they must keep the
     * gatewayLock-then-taskLock order used in this class.
     */
    public ReadWriteLock gatewayLock() {
        return gatewayLock;
    }

    public ReadWriteLock taskLock() {
        return taskLock;
    }

    /**
     * Creates the handler lazily under the class monitor, so concurrent first calls share one
     * instance. Callers must still run init() before any gateway traffic.
     */
    public static synchronized TierGatewayHandler getInstance() {
        if (s_instance == null) {
            s_instance = new TierGatewayHandler();
            LOG.info("Init TierGatewayHandler");
        }
        return s_instance;
    }

    /**
     * Second construction step. It fetches the topology and calls its setGatewayHandler, then
     * binds the compactor, task wrapper and retry manager. Registration, heartbeats and volume
     * operations all dereference these, so this must run before them.
     */
    public void init() {
        topology = Topology.getInstance();
        topology.setGatewayHandler();
        compactor = Compactor.getInstance();
        tierTaskWrapper = TierTaskWrapper.getInstance();
        retryTaskManager = RetryTaskManager.getInstance();
    }

    /*
     * Register a new gateway or update attributes of an existing gateway.
     */
    CLDBProto.FileServerRegisterResponse registerGateway(RpcCallContext c, CLDBProto.FileServerRegisterRequest req)
            throws Exception {

        // Test hook: with TED event 1400 enabled (logged as FAIL_GATEWAY_REGISTRATION),
        // registration fails with status 125 before any state is read or changed, and the response
        // carries none of the usual fields.
        TedServer tedSrv = cldbServer.getTedServer();
        if ((tedSrv != null) && (tedSrv.eventEnabled(1400))) {
            LOG.info("FAIL_GATEWAY_REGISTRATION enabled for");
            return CLDBProto.FileServerRegisterResponse.newBuilder()
                    .setStatus(125).build();
        }

        // Common fields are filled up front, so every later early return carries the CLDB creds,
        // the current CLDB time in seconds and the heartbeat timeout multiple.
        CLDBProto.FileServerRegisterResponse.Builder resp =
                CLDBProto.FileServerRegisterResponse.newBuilder()
                        .setCreds(cldbCreds)
                        .setCurrCldbTimeSecs(System.currentTimeMillis() / 1000)
                        .setHbTimeoutMultiple(cldbServer.hbTimeoutMultiple);
        LOG.info("registerGateway for gateway {}", req.getFileServerId());
        // Only a read-write master whose gateway list has been rebuilt by initGatewayList accepts
        // registrations. Otherwise status 3 is returned, the same status used below when the
        // gateway is asked to retry.
        if (!conf.isMasterReadWrite() || !gatewayListInitialized) {
            return resp.setStatus(3).build();
        }

        if (req.getFileServerId() == TierGateway.INVALID_TIER_GATEWAY_ID) {
            // FileServer not InitializedError
            return resp.setStatus(22).build();
        }

        LOG.debug("registerGateway: {} reported features {}", req.getHostname(), req.getFeaturesEnabledList());

        // A gateway lacking any feature the cluster requires is refused with status 125 and the
        // list of missing features, before it is added to the map.
        List<String> missingFeatures = conf.getMissingEnabledGwFeatures(req.getFeaturesEnabledList());

        if (missingFeatures.size() > 0) {
            LOG.error("registerGateway: Register failed for gw {}. Missing mandatory gateway feature(s): {}", req.getHostname(), missingFeatures);
            return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
        }

        // Registration always passes 0 as the last-seen epoch, while heartbeats pass the gateway's
        // own value. If the epoch manager throws, the gateway is asked to retry with status 3.
        try {
            resp.setClusterEpoch(clusterEpochMgr.compareAndGet(0));
        } catch (Exception e) {
            LOG.info("{}, asking gateway to retry", e.getMessage());
            return resp.setStatus(3).build();
        }

        /*
         * Check for duplicate GatewayId
         */
        List<Common.IPAddress> ips = new ArrayList<Common.IPAddress>();
        // IPv4 addresses, plus IPv6 when supported, are gathered here only for the duplicate-id
        // message below.
        ips.addAll(req.getServerAddressesList());
        if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
            ips.addAll(req.getServerIPv6AddrsList());
        }

        TierGateway gateway = getTierGateway(req.getFileServerId());
        // Duplicate check for a known id. The id counts as a duplicate if it was already marked
        // so, or if none of the network devices in this request overlap the devices recorded for
        // the id, meaning another machine now reports the same id. A duplicate is marked on the
        // gateway, the duplicate-hostid alarm is raised on its server when that server is known,
        // and the sender is told to retry after one minute with status 11.
        if ((gateway != null) && detectDupIds) {
            boolean dupTGId = gateway.isDuplicateId();
            if (!dupTGId) {
                List<Common.InterfaceInfo> devList = req.getDevicesList();
                List<Common.InterfaceInfo> oldDevices = gateway.getDevices();

                if (!Util.hasDeviceOverlap(devList, oldDevices)) {
                    dupTGId = true;
                }
            }
            if (dupTGId){
                List<Common.IPAddress> oldIps = gateway.getIPAddressList();
                String msg = "Detected duplicate Tier Gateway Id " + req.getFileServerId() +
                        " from " + Util.printIPAddresses(ips) + " that conflicts with the Tier Gateway on " +
                        Util.printIPAddresses(oldIps);

                LOG.warn("FileServerRegister: {}. Asking Tier Gateway to register after a minute.", msg);
                gateway.markTGIdDup();
                Server s = topology.getServer(req.getFileServerId());
                if (s != null) {
                    NodeAlarms nAlarms = s.getAlarmHandle();
                    nAlarms.raiseAlarm(Common.AlarmId.NODE_ALARM_DUPLICATE_HOSTID, null, msg);

                }
                return resp.setStatus(11)
                        .setRetryAfterMins(1).build();
            }
        }

        // Refused while the gateway still has heartbeat requests in progress, as the log states.
        // Status 3 asks the gateway to retry registration later.
        if ((gateway != null) && (!gateway.canRegister(req.getMfsUniq()))) {
            //If HB requests from the gateway are still being processed, wait for
            //those before re-registering the gateway.
            LOG.error("MASTGateway:{} cannot register as there are {} HB requests that are currently being processed",
                    gateway.printable(), gateway.getNumRequestsInProg());
            return resp.setStatus(3).build();
        }

        //Register Gateway
        topology.fixHostname(req.getHostname(), req.getFileServerId(), Server.ServerType.TIER_GATEWAY);

        // Creates or refreshes the gateway under the write lock. A nonzero status, such as 11 for
        // a gateway under maintenance, ends registration before topology or volume state is
        // touched.
        int status = addTierGateway(req, LicenseManager.getInstance(), resp);
        if (status != 0) {
            LOG.error("Failed to add tier gateway error {}", status);
            return resp.setStatus(status).build();
        }

        // Same address set as above, now handed to the topology so the host lists this id as a
        // tier gateway server.
        List<Common.IPAddress> ipAddressList = new ArrayList<>();
        if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
            ipAddressList.addAll(req.getServerAddressesList());
            ipAddressList.addAll(req.getServerIPv6AddrsList());
        } else {
            ipAddressList.addAll(req.getServerAddressesList());
        }
        //Since a Gateway has registered add server.
        topology.addFileServerToHost(req.getHostname(), req.getFileServerId(), Server.ServerType.TIER_GATEWAY,
                ipAddressList, false, null);

        // The server key is sent only when security is enabled.
        if (cldbServer.isSecurityEnabled()) {
            resp.setServerKey(cldbServer.getCachedServerKey());
        }

        // A known gateway that registers again has restarted. Work queued for its old incarnation
        // is dropped, volume-property work is reset, and assignVolsToGateway resumes the
        // assignments and pending tasks of volumes tied to it.
        if (gateway != null) {
            logAvMsg(0, "Gateway " + gateway.getGatewayId() +
                        " reregister, reschedule existing jobs");
            gatewayWorkAllocator.clearFileServerWorkUnits(gateway.getGatewayId());

            //reset volume properties
            gatewayWorkAllocator.resetVolumePropertiesWork(gateway);

            //reassign volumes to the gateway
            assignVolsToGateway(gateway.getGatewayId());
        }

        resp.setClusterUuid(cluster.getUuid());

        //at this point, gw cannot be null
        if (gateway == null) {
            gateway = getTierGateway(req.getFileServerId());
        }
        // Every successful registration, new or repeated, gives the balancer a NewGateway reason
        // to rebalance volumes.
        gwBalancer.onNewBalanceReason(GatewayBalancer.BalanceReason.NewGateway);

        //Have the next heartbeats send the current config to the gateway
        gateway.setKvScanTimersChanged(true);
        gateway.setFcrConfigChanged(true);
        gateway.setShardVoucherConfigChanged(true);
        gateway.setFcrIntervalChanged(true);
        gateway.setSendEnabledFeatures(true);
        gateway.setMastGatewayConfig(true);
        gateway.setLargeNumInodesConfigChanged(true);

        handleNewGateway(gateway);

        // Full tier volume properties and tier properties are queued for this gateway; both arrive
        // through later heartbeats.
        sendAllTierVolPropsToGateway(gateway);
        tierManager.sendTierPropsToGateway(gateway);

        return resp.setStatus(0).build();
    }

    /*
     * unregisterGateway removes the gateway that is unregistering.
     */
    CLDBProto.FileServerUnRegisterResponse unregisterGateway(RpcCallContext c, CLDBProto.FileServerUnRegisterRequest req)
            throws Exception {

        CLDBProto.FileServerUnRegisterResponse.Builder resp = CLDBProto.FileServerUnRegisterResponse.newBuilder()
                .setCreds(cldbCreds);

        LOG.info("unregistering gateway {}", req.getFileServerId());

        // Removes the map entry and notifies subscribers, nothing more. Volumes assigned to the
        // gateway are left as they are, and removeTierGateway returns 0 whether or not the id was
        // known.
        int status = removeTierGateway(req.getFileServerId());

        return resp.setStatus(status).build();
    }

    /**
     * processHeartbeat processes a heartbeat from a tier gateway. Unknown,
     * dead or duplicate gateways are asked to register first.
     */
    CLDBProto.FileServerHeartbeatResponse processHeartbeat(RpcCallContext c, CLDBProto.FileServerHeartbeatRequest req)
            throws Exception {

        // Prefilled with creds, CLDB time and status 0. Early returns below either override the
        // status or add a register command.
        CLDBProto.FileServerHeartbeatResponse.Builder resp = CLDBProto.FileServerHeartbeatResponse.newBuilder()
                .setCreds(cldbCreds).setCurrCldbTimeSecs(System.currentTimeMillis() / 1000)
                .setStatus(0);
        // A CLDB that is not the read-write master answers status 3 so the gateway retries,
        // without checking which gateway sent the heartbeat.
        if (!conf.isMasterReadWrite()) {
            return resp.setStatus(3).build();
        }

        if (req.getFileServerId() == TierGateway.INVALID_TIER_GATEWAY_ID) {
            // FileServer not InitializedError
            return resp.setStatus(22).build();
        }
        // The gateway's last seen cluster epoch, or 0 when it sent none, is passed to the epoch
        // manager. A thrown exception becomes status 3.
        long clusterEpochFromGw = 0;

        if (req.hasLastSeenClusterEpoch()) {
            clusterEpochFromGw = req.getLastSeenClusterEpoch();
        }

        try {
            resp.setClusterEpoch(clusterEpochMgr.compareAndGet(clusterEpochFromGw));
        } catch (Exception e) {
            LOG.info("{}, asking gateway to retry", e.getMessage());
            return resp.setStatus(3).build();
        }
        //Check if the gateway is registered. If not then ask it to register.
        TierGateway gateway = getTierGateway(req.getFileServerId());
        // The gateway believes this CLDB is dead while the CLDB still counts the gateway alive.
        // Status 11 makes it retry until the CLDB's heartbeat sweep marks it dead; after that this
        // check no longer fires and the gateway is sent to re-register below.
        if (req.hasIsCldbDead() && req.getIsCldbDead()) {
            if ((gateway != null) && (!gateway.isDead())) {
                LOG.info("TierGatewayHeartbeat: gateway {}", req.getFileServerId() +
                        " detected CLDB as dead, Asking current gateway to retry till CLDB marks it as dead");
                return resp.setStatus(11).build();
            }
        }
        // Test hook: TED event 1407 marks a known gateway for re-registration, which drives it
        // into the branch below.
        TedServer tedSrv = cldbServer.getTedServer();
        if ((tedSrv != null) &&
                (tedSrv.eventEnabled(1407))) {
                LOG.info("ted event set SET_GATEWAY_REREGISTRATION");
                if (gateway != null) {
                    gateway.setReRegister();
                }
        }
        // Unknown gateways, gateways flagged for re-registration and non-active gateways get only
        // a register command. isGatewayDead tells a gateway that the CLDB has marked it dead.
        if ((gateway == null) || gateway.needsReRegistration() || !gateway.isActive()) {
            LOG.info("TierGatewayHeartbeat: gatewayId:{} {}, asking gateway to register/reregister first",
                    req.getFileServerId(), gateway == null ? "gateway not present" : "gateway is dead");
            if ((gateway != null) && (gateway.isDead())) {
                resp.setIsGatewayDead(true);
            }
            resp.addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest());
            return resp.build();
        }

        // While duplicate detection is on, a gateway marked duplicate keeps receiving register
        // commands instead of work.
        if (gateway.isDuplicateId() && detectDupIds) {
            LOG.info("TierGatewayHeartbeat: Heartbeat from duplicate gatewayId:{} Requesting registration.",
                    req.getFileServerId());

            /*
             * Send REGISTER_REQUEST and wait for the FS to register.
             */
            resp.addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest());
            return resp.build();
        }

        // A gateway flagged by markGatewaysForUpgrade lacks required features. With sharding
        // enabled and no features reported, it is asked to re-register, and registration is where
        // features are recorded; otherwise it is sent SHUTDOWN_NO_LICENSE. The flag is cleared so
        // the command goes out once.
        if (gateway.getNeedsUpgrade()) {
            CLDBProto.FileServerCommand fsWork = null;
            if (conf.containerShardingFeatureEnabled() &&
                (gateway.getReportedFeatures().size() == 0)) {
                fsWork = ContainerUtils.makeFileServerRegisterRequest();
                LOG.info("TierGatewayHeartbeat: Gateway {}, IP: {} needs an upgrade. Sending it re-register command.",
                          gateway.getHostname(),
                        Util.printIPAddresses(gateway.getIPAddressList()));
            } else {
                fsWork = CLDBProto.FileServerCommand.newBuilder().setWork(
                        CLDBProto.FileServerCommand.FileServerWork.SHUTDOWN_NO_LICENSE).build();
                LOG.error("TierGatewayHeartbeat: Gateway {} needs an upgrade. Sending it a shutdown command.",
                        Util.printIPAddresses(gateway.getIPAddressList()));
            }
            //Send the command to the gateway.
            resp.addFileServerCmds(fsWork);
            //reset the needs upgrade flag on the gateway
            gateway.setNeedsUpgrade(false);
            return resp.build();
        }

        // Container group reports go to the group manager before the server lookup, so they are
        // processed even when the host is unknown and a registration is requested below.
        if (req.hasCgReport()) {
            ContainerGroupManager.getInstance().processCgReport(req.getCgReport(), gateway);
        }

        // The server is looked up by the gateway's hostname. Without it there is no alarm handle,
        // so the gateway is asked to register again.
        Server s = topology.getServer(gateway.getHostname());

        if (s == null) {
            // Ask for a registration if the node is unknown.
            LOG.info("TierGatewayHeartbeat: Heartbeat from unknown gateway...Request registration");
            resp.addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest());
            return resp.build();
        }

        // Raises or clears the high-memory alarm on the gateway's node from this heartbeat's
        // stats.
        CheckAndHandleAlarmForHighMem(req, s);

		// Per-volume tier statistics are stored as reported, keyed by each entry's own volume id.
		// The false argument here differs from the true passed when a full task update carries
		// stats.
		if (req.getTierStatsCount() > 0) {
			for (int i = 0; i < req.getTierStatsCount(); i++) {
				tierStatsStore.updateVolumeTierStats(req.getTierStats(i).getVolId(), req.getTierStats(i), false);
			}
		}

        // Replay handling, used only when the gateway sends its uniquifier. canProcessHB admits or
        // refuses this request number. A refused request gets a bare status 0 and no work, so the
        // gateway retries later.
        boolean canProcess = false;
        try {
            if (req.hasMfsUniq()) {
                canProcess = gateway.canProcessHB(req.getMfsUniq(), req.getRequestNum());
                if (!canProcess) {
                    //let the gateway retry later on.
                    LOG.warn("Cannot process HB from gateway uniq:{}, maxHbSeen:{}, hbreq uniq:{}, hbreq num:{}",
                            gateway.getUniquifier(), gateway.getMaxHBSeen(), req.getMfsUniq(), req.getRequestNum());
                    return resp.setStatus(0).build();
                }

                //Deal with the case the response is already constructed
                int lastResponseRecd = req.getRequestNum() - 1;
                // lastResponseRecd defaults to the request before this one; for example, request 7
                // implies the gateway got the response to request 6. getHbResp uses both numbers
                // to find a response already built for this request.
                if (req.hasLastResponseRecd()) {
                    lastResponseRecd = req.getLastResponseRecd();
                }
                CLDBProto.FileServerHeartbeatResponse prevResp = gateway.getHbResp(req.getMfsUniq(),
                        req.getRequestNum(), lastResponseRecd);
                // A resent request gets the cached response unchanged, without running
                // processHeartbeat again, so queued work is not handed out a second time.
                if (prevResp != null) {
                    return prevResp;
                }
            }
            //Update heartbeat stats from the GW.
            processHeartbeat(gateway, req, resp);
        } finally {
            // Runs whenever canProcessHB admitted the request, even if processing threw, so the
            // gateway's in-progress tracking is closed; a false result is only logged.
            if (canProcess && !gateway.requestProcessed(req.getMfsUniq())) {
                String msg = "Error tracking duplicate ops from gateway:" + gateway.printable() +
                        " curr uniq:" + gateway.getUniquifier() +
                        " received uniq:" + req.getMfsUniq() + " numRequestsInProg:" +
                        gateway.getNumRequestsInProg();
                LOG.error(msg);
            }
        }

        // The final response is cached under its request number, so a resend of this request can
        // be answered by getHbResp above.
        if (req.hasMfsUniq()) {
            gateway.setHbResp(resp.build(), req.getRequestNum());
        }
        return resp.build();
    }

    /**
     * Fills the heartbeat response in a fixed order: the assigned-volumes update is queued, a
     * first batch of queued work is added, then container group assignments, feature lists,
     * gateway config, scan, FCR and voucher settings, and finally any remaining queued work up to
     * the response size limit.
     */
    private void processHeartbeat(TierGateway gateway, CLDBProto.FileServerHeartbeatRequest req,
                                  CLDBProto.FileServerHeartbeatResponse.Builder resp) throws Exception {

        // Refreshes the gateway's heartbeat bookkeeping, then passes it the assigned-volumes
        // version the gateway reports; getAssignedVolsUpdateMessage below returns null when there
        // is nothing to send.
        gateway.updateGatewayStats();
        gateway.onAssignedVolsUpdated(req.getAssignedVolsVn());

        //Track the total size of the response being filled up
        int totalRespSize = MemoryConstants.HeartBeatResponseCushionSize;

        /*
         * First check if we need to tell the gateway the set of volumes that it is
         * assigned.
         */
        CLDBProto.FileServerCommand updateVols = gateway.getAssignedVolsUpdateMessage();
        // The update is queued rather than put in the response directly, so it goes out in queue
        // order with other work, starting with the first addFileServerWorks call below.
        if (updateVols != null) {
           gatewayWorkAllocator.addFileServerWorkUnit(gateway.getGatewayId(), updateVols);
        }

        /*
         * Add at the most numVolumeWorkUnits to the response.
         */
        totalRespSize = addFileServerWorks(gateway,
                conf.cldbFSWorkAllocatorNumVolumeWorkUnits(),
                totalRespSize, resp);

        /*
         * Send the container groups this gateway should manage.
         */
        List<CLDBProto.CGManageInfo> cgList = getCgAssignList(gateway);
        // Container groups this gateway should manage are sent as one become-manager command, only
        // when the list is non-empty.
        if ((cgList != null) && (cgList.size() > 0)) {
            CLDBProto.FileServerCommand cgAssignCommand =
                    ContainerGroupManager.getInstance().buildBecomeCgManagerCommand(cgList);
            resp.addFileServerCmds(cgAssignCommand);
        }

        // After a feature change, the enabled and missing feature lists are sent and all tier
        // volume properties are queued again; the flag is then cleared, so this happens once per
        // change.
        if (gateway.getSendEnabledFeatures()) {
            populateFeatures(gateway, resp);
            // resend volume props so that new features are taken into account
            sendAllTierVolPropsToGateway(gateway);
            gateway.setSendEnabledFeatures(false);
        }

        // Order matters: populateMastGatewayConfig replaces MastGwConfig outright, and
        // updateLargeNumInodesConfig then merges its fields into the config the response already
        // holds.
        populateMastGatewayConfig(gateway, resp);
        updateLargeNumInodesConfig(gateway, resp);

        // Each config block is sent only when its flag is set, and the flag is cleared once the
        // block is added. Registration, or a later broadcast such as kvScanErrorTimersChanged,
        // therefore leads to one delivery per gateway.
        if (gateway.getKvScanTimersChanged()) {
            resp.setKvScanErrReportInterval(conf.getParamKvScanErrorReportInterval());
            resp.setKvScanRetryDelay(conf.getParamKvScanErrorRetryInterval());
            gateway.setKvScanTimersChanged(false);
        }
        if (gateway.getFcrConfigChanged()) {
        	resp.setFcrEnabled(conf.getParamMastGwFcrEnabled() != 0);
        	gateway.setFcrConfigChanged(false);
        }

        // Voucher limits are read from configuration at send time, and all three are sent together
        // whenever the flag reports a change.
        if (gateway.needShardVoucherConfigChanged()) {
        	resp.setMaxNumVouchers(conf.getParamMastGwMaxNumVouchers());
            resp.setNumOffloadVouchers(conf.getParamMastGwNumOffloadVouchers());
            resp.setNumRecallVouchers(conf.getParamMastGwNumRecallVouchers());
        }

        /*
         * Fill the rest of the response with work if there is still room.
         */
        if (totalRespSize < MemoryConstants.MaxHeartBeatResponseSize) {
            // Only when the earlier items left room, the remaining queued work is added with no
            // item limit, bounded by the response size the allocator tracks.
            totalRespSize = addFileServerWorks(gateway,
                    Integer.MAX_VALUE, totalRespSize, resp);
        }
    }

    /*
     * Check if sharding can be enabled
     * Don't permit enabling sharding within 180 seconds after CLDB became master,
     * if even one active tier gateway does not support shutdown,
     * or if a gw has moved to inactive or died within the last 3 minutes.
     */
    public int canEnableShardingFeature(StringBuilder sb) {
        // Sharding may not be enabled within 180 s of this CLDB becoming master; the reason goes
        // into sb and status 11 is returned.
        long bmTime = cldbServer.getBecomeMasterTime();
        if (System.currentTimeMillis() - bmTime <= GW_WATCHDOG_RESTART_TIMER_MS) {
            String s = "Sharding cannot be enabled for " + GW_WATCHDOG_RESTART_TIMER_MS/1000
                    + " seconds after CLDB became master.";
            sb.append(s);
            LOG.info(s);
            return 11;
        }
        // Under the read lock, the first gateway that blocks decides the result. For example, a
        // gateway that died 100 s ago gives 11, one that died 200 s ago is skipped, and an active
        // one without shutdown support gives 1. With no blocker the result is 0.
        gatewayLock.readLock().lock();
        try {
            long currTime = System.currentTimeMillis();
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (!gateway.getShutdownSupported()) {
                    LOG.debug("gw active: {}, sd: {}", gateway.isActive(), gateway.getShutdownSupported());
                }
                // Inactive gateways block no matter how long ago they went inactive; dead ones
                // block only within GW_WATCHDOG_RESTART_TIMER_MS of their dead time.
                if (!gateway.isActive()) {
                    if (gateway.isInactive() ||
                        ((gateway.isDead())
                          && ((currTime - gateway.getDeadTime()) <= GW_WATCHDOG_RESTART_TIMER_MS) )) {
                        String s = "Gateway " + gateway.getHostname() +
                                " went down recently.  Wait for " + GW_WATCHDOG_RESTART_TIMER_MS/1000 +
                                " secs after gateway shutdown before enabling sharding.";
                        sb.append(s);
                        LOG.info(s);
                        return 11;
                    }
                } else if (!gateway.getShutdownSupported()) {
                    String s = "Old gateways must be shutdown before enabling sharding: "
                                + gateway.getHostname();
                    sb.append(s);
                    LOG.info(s);
                    return 1;
                }
            }
        } finally {
            gatewayLock.readLock().unlock();
        }
        return 0;
    }

    /**
     * Sends the cluster's enabled gateway features, and as disabled features the enabled ones that
     * this gateway did not report.
     */
    private void populateFeatures(TierGateway gateway, CLDBProto.FileServerHeartbeatResponse.Builder resp) {
        List<String> enabledFeatures = conf.getEnabledGwFeatures();
        resp.addAllEnabledFeatures(enabledFeatures);
        List<String> disabledFeatures = conf.getMissingEnabledGwFeatures(gateway.getReportedFeatures());
        resp.addAllDisabledFeatures(disabledFeatures);
    }

    private void updateLargeNumInodesConfig(TierGateway gateway, FileServerHeartbeatResponse.Builder resp) {
        if (!gateway.getLargeNumInodesConfigChanged()) {
            return;
        }

        // Merges into the MastGwConfig already in the response, which populateMastGatewayConfig
        // may have set in the same heartbeat, so the sharding setting and these inode settings
        // travel together.
        MastGatewayConfig.Builder gwConfigBuilder = null;
        MastGatewayConfig mastGwConfig = resp.getMastGwConfig();

        if (mastGwConfig == null) {
            gwConfigBuilder = MastGatewayConfig.newBuilder();
        } else {
            gwConfigBuilder = MastGatewayConfig.newBuilder(mastGwConfig);
        }

        gwConfigBuilder.setLargeNumInodes(conf.getParamMastGwLargeNumInodes());
        gwConfigBuilder.setLargeNumInodesDataSizeMB(conf.getParamMastGwLargeNumInodesDataMB());
        gwConfigBuilder.setLargeNumInodesCtcOptEnabled(conf.getParamMastGwLargeNumInodesCtcOptEnabled());
        gwConfigBuilder.setLargeNumInodesRecallPurgeOptEnabled(conf.getParamMastGwLargeNumInodesRecallPurgeOptEnabled());
        gwConfigBuilder.setLargeNumInodesMinCtcThreshMB(conf.getParamMastGwLargeNumInodesMinCtcThreshMB());
        gwConfigBuilder.setLargeNumInodesMinPurgeMB(conf.getParamMastGwLargeNumInodesMinPurgeMB());
        gwConfigBuilder.setRecallPurgeOptEnabled(conf.getParamMastGwRecallPurgeOptEnabled());
        gwConfigBuilder.setRecallPurgeOptMinPurgeMB(conf.getParamMastGwRecallPurgeOptMinPurgeMB());
        gwConfigBuilder.setSkipCtcForQualifiedContainers(conf.getParamMastGwSkipCtcForQualifiedContainers() != 0);

        resp.setMastGwConfig(gwConfigBuilder.build());

        gateway.setLargeNumInodesConfigChanged(false);
    }
    /**
     * Sends the disable-sharding setting when either flag asks for it, and then clears the
     * sharding flag. setMastGatewayConfig(false) runs on every call, whether or not anything was
     * sent.
     */
    private void populateMastGatewayConfig(TierGateway gateway, FileServerHeartbeatResponse.Builder resp) {

        if (gateway.getSendMastGatewayConfig() || gateway.getSendParamDisableSharding()) {

            LOG.debug("Sending instruction to disable sharding to gateway: {}", gateway.getGatewayId());

            MastGatewayConfig mastGwConfig  = MastGatewayConfig.newBuilder()
                    .setDisableSharding(conf.isMastGatewayShardingDisabled()).build();
            resp.setMastGwConfig(mastGwConfig);
            gateway.setSendParamDisableSharding(false);
        }

        gateway.setMastGatewayConfig(false);
        return;
    }
    /**
     * Tracks one node alarm for high gateway memory. It is raised in the background once, when the
     * heartbeat reports high usage and the alarm is not already set; usage and threshold in MB are
     * added when both are present. It is cleared when the flag is false or the stats do not carry
     * it.
     */
    private void CheckAndHandleAlarmForHighMem(FileServerHeartbeatRequest req, Server s) {

        NodeAlarms alarmObj = s.getAlarmHandle();

        if (req.hasHbStats() && req.getHbStats().hasMfsMemoryUsageHigh()) {
            FileServerHeartbeatStats hbStats = req.getHbStats();

            if (hbStats.getMfsMemoryUsageHigh()) {
                if (!alarmObj.getAlarmState(AlarmId.NODE_ALARM_HIGH_MASTGATEWAY_MEMORY, null)) {
                    String alarmDesc = "High memory usage by mastgateway service";
                    if (hbStats.hasMfsMemoryUsageMB() && hbStats.hasMfsMemoryHighThresholdMB()) {
                        alarmDesc += ", current memory usage " + hbStats.getMfsMemoryUsageMB() + " MB, " +
                                "high memory threshold " + hbStats.getMfsMemoryHighThresholdMB() + " MB.";
                    }
                    alarmObj.raiseAlarmInBackGround(AlarmId.NODE_ALARM_HIGH_MASTGATEWAY_MEMORY,
                            null, alarmDesc);
                }
            } else {
                alarmObj.clearAlarmInBackGround(
                        AlarmId.NODE_ALARM_HIGH_MASTGATEWAY_MEMORY,
                        null, null);
            }
        } else {
            alarmObj.clearAlarmInBackGround(
                    AlarmId.NODE_ALARM_HIGH_MASTGATEWAY_MEMORY,
                    null, null);
        }
    }
    /**
     * Fetches the container groups this gateway should manage, passing 128 to getAssignList, and
     * records the longest fetch time seen in maxCgAssignListFetchTime.
     */
    private List<CGManageInfo> getCgAssignList(TierGateway gateway) {
        final StopWatch stopWatch = new StopWatch();

        stopWatch.start();
        final List<CGManageInfo> assignList = gateway.getAssignList(128);
        stopWatch.stop();

        if (stopWatch.getTime() > cldbMetrics.maxCgAssignListFetchTime.get()) {
            cldbMetrics.maxCgAssignListFetchTime.set(stopWatch.getTime());
        }

        return assignList;
    }
    /**
     * Status 2 when the volume or its properties are missing, and 22 when makeTierVolumeProps
     * cannot build the properties, for example an EC-tiered volume without tier relationships or a
     * mirror whose cache volume is not found.
     */
    public GetTierVolumePropsResponse getTierVolumeProps(RpcCallContext c, GetTierVolumePropsRequest req) throws Exception {
        GetTierVolumePropsResponse.Builder resp = GetTierVolumePropsResponse.newBuilder().setCreds(cldbCreds);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(req.getVolumeId(), true);

        if (volInfo == null) {
            return resp.setStatus(2).build();
        }
        VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            return resp.setStatus(2).build();
        }
        TierVolumeProperties tierVolProps = makeTierVolumeProps(volInfo);
        if (tierVolProps == null) {
            return resp.setStatus(22).build();
        }
        return resp.setVolProps(tierVolProps).setStatus(0).build();
    }
    /**
     * Applies a gateway's key-value scan error report volume by volume. Entries with no volume id,
     * id 0, or an unknown volume are logged and skipped. Missing fields default to 0 scans, error
     * 0, time 0 and text None.
     */
    private void updateScanErrState(KvstoreScanErrReport req) {

        for (int i = 0; i < req.getVolsCount(); i++) {
            KvstoreScanErrVol volReport = req.getVols(i);

           int volId = 0;
           if (volReport.hasVolumeId()) {
               volId = volReport.getVolumeId();
           }

            if (volId == 0) {
                LOG.error("Invalid scan err report volId: 0");
                continue;
            }
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
            if (volInfo == null) {
                LOG.error("Unable to find vol for scanErrReport, volId: {}", volId);
                continue;
            }
            int numScans = 0;
            if (volReport.hasNumScans()) {
                numScans = volReport.getNumScans();
            }
            int err = 0;
            if (volReport.hasErr()) {
                err = volReport.getErr();
            }
            long errTime = 0;
            if (volReport.hasErrTime()) {
                errTime = volReport.getErrTime();
            }
            String errStr = "None";
            if (volReport.hasErrStr()) {
                errStr = volReport.getErrStr();
            }
            volInfo.setScanErrInfo(numScans, err, errTime, errStr);
        }
    }
    /**
     * Flags every known gateway, under the write lock, to receive the scan timer settings on its
     * next heartbeat; the methods that follow work the same way for their settings.
     */
    public void kvScanErrorTimersChanged() {
        gatewayLock.writeLock().lock();
        try {

            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                gateway.setKvScanTimersChanged(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    public void shardVoucherConfigChanged() {
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                gateway.setShardVoucherConfigChanged(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    public void largeNumInodesConfigChanged() {
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                gateway.setLargeNumInodesConfigChanged(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    /**
     * Both FCR flags are set: the enable flag goes out in the next heartbeat, the interval in the
     * reply to the next processFcrRequest.
     */
    public void fcrConfigChanged() {
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                gateway.setFcrConfigChanged(true);
                gateway.setFcrIntervalChanged(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    /**
     * Entry point for gateway task reports. Scan error reports and stats-only updates return at
     * once. Otherwise the op selects the offload path, which is conflict-checked and stored under
     * taskLock, or the compaction path, which is delegated to the compactor.
     */
    public UpdateTaskStatusResponse updateTaskStatus(RpcCallContext c, UpdateTaskStatusRequest req) throws Exception {

        UpdateTaskStatusResponse.Builder resp = UpdateTaskStatusResponse.newBuilder().setCreds(cldbCreds);

        if (req.hasScanErrReport() && req.getScanErrReport()) {
            LOG.info("Got scanErrReport");
            updateScanErrState(req.getScanErrs());
            return resp.setStatus(0).build();
        }

        // A stats-only update changes no task state. The false argument matches heartbeats, while
        // a full task update below passes true.
        if (req.hasStatsUpdateOnly() && req.getStatsUpdateOnly()) {
            int volId = req.getVolTierStats().getVolId();
            LOG.info("recieved request to update stats only {} for volumeId:{}", req.getOp(), volId);
            tierStatsStore.updateVolumeTierStats(volId, req.getVolTierStats(), false);
            return resp.setStatus(0).build();
        }
        int status = 0;
        int volId = 0;

        switch(req.getOp()) {
            case OFFLOAD:
            case RECALL:
            case VOLUME_DELETE:
                // Offload, recall and volume delete all share the offload task; a request without
                // one is refused with 22.
                if (!req.hasOTask()) {
                    LOG.error("No Corresponding task for offload op: {}", req.getOp());
                    return resp.setStatus(22).build();
                }

                OffloadTask task = req.getOTask();
                volId = task.getVolId();

                // Checked here as an external update so the request fails fast without the lock;
                // updateOffloadStatus repeats the check under taskLock before writing, because
                // state may change in between.
                ConflictCheckStatus retStatus = new ConflictCheckStatus();
                boolean isAllowed = tierStore.canAcceptNewOffloadState(volId, task, true, retStatus);
                if (!isAllowed) {
                    LOG.error("updateTaskStatus: Invalid state transition for volume: {} errMsg: {}",
                            volId, retStatus.getErrorMsg());
                    return resp.setStatus(retStatus.getStatus()).build();
                }

                LOG.debug("recieved request to update task status for volumeId: {}, opType:{}, status:{}",
                        volId, req.getOp(), task.getState());

                status = updateOffloadStatus(task, true);
                break;
            case COMPACTION:
                if (!req.hasCTask()) {
                    LOG.error("No Corresponding task for compaction op: {}", req.getOp());
                    return resp.setStatus(22).build();
                }

                CompactionTask task1 = req.getCTask();
                volId = task1.getVolId();

                LOG.debug("recieved request to update task status for volumeId: {}, opType:{}, status:{}",
                        volId, req.getOp(), task1.getState());

                // Compaction updates go to the compactor. At COMPACTION_END, the stats sent with
                // the update also drive its CTC optimization alarm.
                status = compactor.updateTaskStatus(task1, true);
                if (task1.getState() == CompactionTaskState.COMPACTION_END) {
                    compactor.updateAlarmForCtcOpt(volId, req.getVolTierStats());
                }
                break;
            default:
                break;
        }

        // Stats are stored after the task update, under the volume id taken from the task.
        if (req.hasVolTierStats()) {
            tierStatsStore.updateVolumeTierStats(volId, req.getVolTierStats(), true);
        }

        return resp.setStatus(status).build();
    }
    /**
     * Reports a volume's tier jobs to a caller with tier-op permission. Status 2 for an unknown
     * volume or when no external task exists, 1 when the caller lacks permission; otherwise the
     * tasks, stats and scan error are returned.
     */
    public GetTierJobStatusResponse getTierJobStatus(int volId, CredentialsMsg creds) throws Exception {

        GetTierJobStatusResponse.Builder resp = GetTierJobStatusResponse.newBuilder().setCreds(cldbCreds);

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);

        if (volInfo == null) {
            return resp.setStatus(2).build();
        }

        boolean opPermitted = false;

        VolumeProperties volProps = volInfo.getVolumeProperties();

        // Null creds or missing volume properties leave the request unpermitted, giving status 1.
        if (creds != null && volProps != null) {
            opPermitted = canPerformVolTierOp(volProps, creds);
        }

        if (!opPermitted) {
            return resp.setStatus(1).build();
        }

        // The abort-in-progress flag reflects a tiering suspension in progress, not a task state.
        if (volInfo.isTieringSuspensionInProgress()) {
            resp.setAbortInternalInProgress(true);
        }

        // Audit fields are set only after the permission check, so denied requests leave them
        // unset here.
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumeTierJobStatus);
        auditRecord.setResource(volProps.getVolumeName());


        // Both internal and external tasks are looked up, but internal ones are reported only when
        // an external one exists, because the next check returns first.
        OffloadTask intOTask = tierStore.offloadRecallTaskLookup(volId);
        CompactionTask intCTask = tierStore.compactionTaskLookup(volId);
        OffloadTask oTask = tierStore.offloadRecallExtTaskLookup(volId);
        CompactionTask cTask = tierStore.compactionExtTaskLookup(volId);

       if (oTask == null && cTask == null) {
           // No tier tasks attached
           return resp.setStatus(2).build();
        }

        // Each task returned is a copy with the IP addresses of the gateway named in it added,
        // when that gateway is known and has addresses.
        if (oTask != null) {
            TierGateway tg = gatewayIdToTGMap.get(oTask.getGatewayId());
            OffloadTask.Builder newOTask = OffloadTask.newBuilder(oTask);
            if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
                newOTask.addAllIps(tg.getIPAddressList());
            }
            resp.setOTask(newOTask.build());
        }

        if (cTask != null) {
            TierGateway tg = gatewayIdToTGMap.get(cTask.getGatewayId());
            CompactionTask.Builder newCTask = CompactionTask.newBuilder(cTask);
            if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
                newCTask.addAllIps(tg.getIPAddressList());
            }
            resp.setCTask(newCTask.build());
        }
        if (intOTask != null) {
            TierGateway tg = gatewayIdToTGMap.get(intOTask.getGatewayId());
            OffloadTask.Builder newOTask = OffloadTask.newBuilder(intOTask);
            if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
                newOTask.addAllIps(tg.getIPAddressList());
            }
            resp.setIntOTask(newOTask.build());
        }

        if (intCTask != null) {
            TierGateway tg = gatewayIdToTGMap.get(intCTask.getGatewayId());
            CompactionTask.Builder newCTask = CompactionTask.newBuilder(intCTask);
            if (tg != null && tg.getIPAddressList() != null && tg.getIPAddressList().size() > 0) {
                newCTask.addAllIps(tg.getIPAddressList());
            }
            resp.setIntCTask(newCTask.build());
        }

        // Stats and scan error info are optional parts of the response.
        VolumeTierStats vtStats = tierStatsStore.lookupVolumeTierStats(volId);
        if (vtStats != null) {
            resp.setVolTierStats(vtStats);
        }

        ScanErrInfo errInfo = volInfo.getScanErrInfo();
        if (errInfo != null) {
            resp.setScanErr(errInfo);
        }

        return resp.setStatus(0).build();
    }
    /**
     * Same permission and audit steps as getTierJobStatus. Status 2 also when the volume has no
     * stored tier stats.
     */
    public GetVolumeTierStatsResponse lookupTierStats(int volId, CredentialsMsg creds) throws Exception {

        GetVolumeTierStatsResponse.Builder resp = GetVolumeTierStatsResponse.newBuilder().setCreds(cldbCreds);

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);

        if (volInfo == null) {
            return resp.setStatus(2).build();
        }

        boolean opPermitted = false;

        VolumeProperties volProps = volInfo.getVolumeProperties();

        if (creds != null && volProps != null) {
            opPermitted = canPerformVolTierOp(volProps, creds);
        }

        if (!opPermitted) {
            return resp.setStatus(1).build();
        }

        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.volumeTierStats);
        auditRecord.setResource(volProps.getVolumeName());


        VolumeTierStats vtStats = tierStatsStore.lookupVolumeTierStats(volId);
        if (vtStats == null) {
            return resp.setStatus(2).build();
        }
        return resp.setTierStats(vtStats).setStatus(0).build();
    }
    /**
     * Errors listed here are the ones after which a failed offload or recall is rescheduled.
     * raiseOffloadFailureAlarm skips the alarm for them, and isOffloadTaskPending treats an
     * OFFLOAD_FAIL with one of them as still pending.
     */
    public static boolean isRetriableOffloadError(int error) {
        if (error == 11 || error == 110 || error == 101 ||
                error == 100 || error == 104 || error == 138) {
            return true;
        }
        return false;
    }
    /**
     * Hands a task to the retry manager, passing OFFLOAD as the op whatever the task's own op. A
     * null task falls back to the stored one, with status 2 if none exists. A negative interval
     * means the configured wait; for example, 30 s becomes 30000 ms.
     */
    public int scheduleOffloadTask(int volId, OffloadTask oTask, long retryIntervalMs, boolean retriableErr) throws Exception {
        if (oTask == null) {
            oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask == null) {
                return 2;
            }
        }

        if (retryIntervalMs < 0) {
            retryIntervalMs = conf.getParamGatewayRetryWaitTimeSeconds() * 1000;
        }
        retryTaskManager.scheduleRetryTask(oTask.getVolId(), oTask, null,
                VolumeTierOp.OFFLOAD, retryIntervalMs, retriableErr);

        return 0;
    }
    /**
     * Completion clears the volume's failure alarm unless a stored failure count for offload or
     * recall has reached the alarm threshold. Counters for the completed op were already cleared
     * by updateFailedOffloadAlarmsCounters, so for example a successful offload after three recall
     * failures with threshold 3 keeps the alarm.
     */
    private int handleCompleteOffloadTask(OffloadTask task) throws Exception {

        if (task.hasNumFailedOffload() &&
                (task.getNumFailedOffload() >= conf.getParamTierOpFailureCountThresholdForAlarm()) ||
                task.hasNumFailedRecall() &&
                task.getNumFailedRecall() >= conf.getParamTierOpFailureCountThresholdForAlarm()) {
            // Do not clear alarm for this OP as we raised that due to faiures

        } else {
            // Clear the failure alarm
            clearOffloadFailureAlarm(task.getVolId());

        }

        // The volume no longer counts as having a pending task on its gateway.
        removePendingTaskVolume(task.getGatewayId(), task.getVolId());
        LOG.debug("Offload task completed for volume {}", task.getVolId());
        return 0;
    }
    /**
     * Same alarm rule as for completion. An abort does not reset the failure counters, so a
     * threshold reached before the abort keeps the alarm.
     */
    private int handleAbortedOffloadTask(OffloadTask task) throws Exception {

        if (task.hasNumFailedOffload() &&
                (task.getNumFailedOffload() >= conf.getParamTierOpFailureCountThresholdForAlarm()) ||
                task.hasNumFailedRecall() &&
                task.getNumFailedRecall() >= conf.getParamTierOpFailureCountThresholdForAlarm()) {
            // Do not clear alarm for this OP as we raised that due to faiures

        } else {
            // Clear the failure alarm
            clearOffloadFailureAlarm(task.getVolId());
        }

        removePendingTaskVolume(task.getGatewayId(), task.getVolId());
        LOG.debug("Offload task aborted for volume {}", task.getVolId());
        return 0;
    }
    /**
     * A paused volume is recorded so its task can be restarted once the volume's gateway
     * assignment completes, and it stops counting as pending on its current gateway.
     */
    private int handlePausedOffloadTask(OffloadTask task) throws Exception {
        int status = addVolIdToPausedVolumes(task.getVolId());
        removePendingTaskVolume(task.getGatewayId(), task.getVolId());
        LOG.info("Offload task paused for volume {}", task.getVolId());
        return status;
    }
    /**
     * Prefers the stored task, which updateOffloadStatusLocked has just written with the new
     * failure counters and retry count; the incoming task is used only when nothing is stored.
     */
    private int handleFailedOffloadTask(OffloadTask task) throws Exception {
        int volId = task.getVolId();
        OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
        if (oTask == null) {
            oTask = task;
        }

        removePendingTaskVolume(oTask.getGatewayId(), volId);

        // Failed volume deletes are only logged: no alarm, no retry, status 0.
        if (task.getOp() == VolumeTierOp.VOLUME_DELETE) {
            // A failed volume delete is only logged.
            LOG.error("Volume delete for volume {} failed with error {}", volId,
                    task.getStatus() + " on Gateway");
            return 0;
        }

        if (task.hasStatus()) {
            int taskStatus = task.getStatus();

            // For offload and recall, the alarm is raised once that op's failure count reaches the
            // threshold; for example, threshold 3 raises on the third failure in a row. Other ops
            // raise on any failure. raiseOffloadFailureAlarm still skips retriable errors.
            if (oTask.getOp() == VolumeTierOp.OFFLOAD) {
                if (oTask.getNumFailedOffload() >= conf.getParamTierOpFailureCountThresholdForAlarm()) {
                    raiseOffloadFailureAlarm(volId, taskStatus);
                }
            } else if (oTask.getOp() == VolumeTierOp.RECALL){
                if (oTask.getNumFailedRecall() >= conf.getParamTierOpFailureCountThresholdForAlarm()) {
                    raiseOffloadFailureAlarm(volId, taskStatus);
                }
            } else {
                raiseOffloadFailureAlarm(volId, taskStatus);
            }

            // Retry copy: the retry count goes up by one and the state returns to OFFLOAD_INIT. It
            // is scheduled only for retriable errors while the new count is within the configured
            // maximum; for example, with maximum 3, failures giving counts 1 to 3 are retried and
            // the fourth is not.
            OffloadTask newTask = OffloadTask.newBuilder(oTask).setNRetry(oTask.getNRetry() + 1)
                    .setState(OffloadTaskState.OFFLOAD_INIT).build();
            int nRetry  = newTask.getNRetry();

            LOG.error("Offload task for volume {} failed with error {}, No of retry {}", volId, taskStatus, nRetry);

            if (isRetriableOffloadError(taskStatus)) {
                if (nRetry <= conf.getParamGatewayMaxRetryCount()) {
                    scheduleOffloadTask(volId, newTask, -1, true);
                }
            }
        }
        return 0;
    }
    /**
     * Defaults for internal callers: not external, conflict checks on, external task state also
     * updated.
     */
    public int updateOffloadStatusLocked(OffloadTask task) throws Exception {
        return updateOffloadStatusLocked(task, false);
    }
    private int updateOffloadStatusLocked(OffloadTask task, boolean isExternal) throws Exception {
        return updateOffloadStatusLocked(task, isExternal, false);
    }

  private int updateOffloadStatusLocked(CLDBProto.OffloadTask task,
                                        boolean isExternal, boolean ignoreConflictChecks)
          throws Exception {
    return updateOffloadStatusLocked(task, isExternal, ignoreConflictChecks, true);
  }
  /**
   * Core offload task update; the caller must hold taskLock. It validates volume, gateway and
   * state, runs the conflict check unless told not to, merges the update into the stored task,
   * persists it, notifies subscribers on terminal states and dispatches to the per-state handler,
   * returning the first failing status.
   */
  public int updateOffloadStatusLocked(CLDBProto.OffloadTask task,
                                        boolean isExternal, boolean ignoreConflictChecks,
                                        boolean updateExternalTaskState)
      throws Exception {
    int status = 0;
    int volId = task.getVolId();

    // A missing volume gives 2. An update from a gateway other than the one the volume currently
    // records gives 22, so a gateway that lost the volume cannot change its task.
    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
    if (volInfo == null) {
      // volume doesn't exist. nothing to work on here.
      return 2;
    }

    // volume is no longer assigned to gatewayId , still it's trying to update status.
    // do nothing.
    if (task.getGatewayId() != volInfo.getGatewayId()) {
      LOG.error("updateOffloadStatus from incorrect gatewayId:{}",
          task.getGatewayId() + ", volume is assigned to gateway:" + volInfo.getGatewayId());
      return 22;
    }

    // State is required because every later step, from the conflict check to the handler switch,
    // is keyed on it.
    if (!task.hasState()) {
      LOG.error("updateOffloadStatus task state missing volid {}", volId);
      return 22;
    }

    LOG.info("updateOffloadStatus volid {} State: {} isExternal: {} , updateExternal : {}",
          volId, task.getState(), isExternal, updateExternalTaskState);

    // Do the TierConflict check, if not ignoring it
    if (!ignoreConflictChecks) {
      // Conflict check against the stored tasks. Some callers, such as an abort during a suspend
      // or a move of an abort to a new gateway, pass ignoreConflictChecks to skip it.
      ConflictCheckStatus retStatus = new ConflictCheckStatus();
      boolean isAllowed = tierStore.canAcceptNewOffloadState(volId, task, isExternal, retStatus);
      if (!isAllowed) {
        LOG.error("updateOffloadStatusLocked: Invalid state transition for volume: {}" +
                  " errMsg: {}", volId, retStatus.getVerboseErrorMsg());
        return retStatus.getStatus();
      }
    }

    // With a stored task, the update is merged into it and its counters and timestamps are kept;
    // without one, the incoming task is stored as it is.
    OffloadTask storedTask = tierStore.offloadRecallTaskLookup(volId);
    OffloadTask.Builder newTask = null;

    if (storedTask != null) {
      if (isExternal) {
        // External updates must name the same op as the stored task; for example, a RECALL report
        // against a stored OFFLOAD task is refused with 22.
        if (task.getOp() != storedTask.getOp()) {
          LOG.error("updateOffloadStatus: Op mismatch, requestedOp: {}, storedOp: {}",
                task.getOp(), storedTask.getOp());
          return 22;
        }

        // An abort end for an external task that is no longer pending
        // does not update the external task state.
        if (task.getState() == OffloadTaskState.OFFLOAD_ABORT_END &&
            !isOffloadTaskPending(volId, true /* external */)) {
          logAvMsg(volId, "Not updating external task state");
          updateExternalTaskState = false;
        }
      }

      // If abort has been initiated, do not set task state to OFFLOAD_START
      if ((task.getState() == OffloadTaskState.OFFLOAD_START) &&
           (storedTask.getState() == OffloadTaskState.OFFLOAD_ABORT_START)) {
        LOG.info("Request to update offload status as start, but abort " +
                  "already initiated on volid {}", volId);
        return 22;
      }

      // Starts from the stored task, so failure counters, failing-since times and the retry count
      // survive unless the update sets them.
      newTask = OffloadTask.newBuilder(storedTask)
          .setVolId(volId)
          .setOp(task.getOp());
      if (task.hasState()) {
        newTask.setState(task.getState());
      }

      if (task.hasGatewayId()) {
        newTask.setGatewayId(task.getGatewayId());
      }

      // As an special case if the job needs to be restarted,
      // if state is start and task exists.
      if (task.getState() == OffloadTaskState.OFFLOAD_INIT ||
              (task.getState() == OffloadTaskState.OFFLOAD_START &&
                      storedTask.getState() != OffloadTaskState.OFFLOAD_START)) {
        // A task that starts or restarts, at OFFLOAD_INIT or on first entering OFFLOAD_START, gets
        // a new start time; for offloads the previous start time moves to lastOffloadStartTime.
        newTask.setStartTime(System.currentTimeMillis());
        if (task.hasOp() && task.getOp() == VolumeTierOp.OFFLOAD) {
          LOG.info("updateOffloadStatus: volume {}, lastOffloadStartTime {}, currentOp {}",
                  task.getVolId(), storedTask.getStartTime(), task.getOp());
          newTask.setLastOffloadStartTime(storedTask.getStartTime());
        }
      }

      // ignoreRule is copied only when the update sends it, and is dropped at OFFLOAD_FAIL or
      // OFFLOAD_END, so a finished stored task no longer carries it.
      if (task.hasIgnoreRule()) {
          boolean ignoreRule = task.getIgnoreRule();
          if (task.getState() == OffloadTaskState.OFFLOAD_FAIL ||
                  task.getState() == OffloadTaskState.OFFLOAD_END) {
                  ignoreRule = false;
          }
          newTask.setIgnoreRule(ignoreRule);
      }

      // The retry count is taken from the update whenever it is present.
      if (task.hasNRetry()) {
        newTask.setNRetry(task.getNRetry());
      }

    } else {
      // A first task for the volume gets a start time only when it arrives already in
      // OFFLOAD_START.
      newTask = OffloadTask.newBuilder(task);
      if (task.getState() == OffloadTaskState.OFFLOAD_START) {
        newTask.setStartTime(System.currentTimeMillis());
      }
    }

    // terminal states record status and end time, other states clear the end time
    if ((task.getState() == OffloadTaskState.OFFLOAD_FAIL) ||
        (task.getState() == OffloadTaskState.OFFLOAD_END) ||
        (task.getState() == OffloadTaskState.OFFLOAD_ABORT_END)) {
      // Terminal states record the reported status and the end time; other states clear the end
      // time, so it only describes a finished run.
      newTask.setStatus(task.getStatus());
      newTask.setEndTime(System.currentTimeMillis());
    } else {
      newTask.clearEndTime();
    }

    // Counters are updated from the incoming task's state and op into the builder. This runs after
    // the end time is set because a first failure uses that end time as its failing-since value.
    updateFailedOffloadAlarmsCounters(storedTask, task, newTask);

    // Test hook: with TED event 1404, an OFFLOAD_ABORT_END is stored as the previous state
    // instead, while the handlers below still run as for ABORT_END.
    TedServer tedSrv = cldbServer.getTedServer();
    // TED: keep the stored state instead of saving OFFLOAD_ABORT_END in kvstore
    if ((tedSrv != null) && (tedSrv.eventEnabled(1404)) &&
         (task.getState() == OffloadTaskState.OFFLOAD_ABORT_END)) {
      newTask.setState(storedTask.getState());
      LOG.info("TED SKIP_UPDATING_TIERJOB_ABORT_END enabled, " +
              "skipping OFFLOAD_ABORT_END to be saved into kvstore, volume:{}", volId);
    }

    // Persisted before subscribers or handlers run; a store failure returns its status and skips
    // both.
    status = tierStore.addOffloadTask(volId, newTask.build(), updateExternalTaskState);
    if (status != 0) {
      LOG.error("addOffloadTask failed with error: {} volId: {}", status, volId);
      return status;
    }

    // Subscribers hear about a task only when it reaches a terminal state.
    final List<OffloadTaskState> completionStates = Arrays.asList(
         OffloadTaskState.OFFLOAD_FAIL,
         OffloadTaskState.OFFLOAD_END,
         OffloadTaskState.OFFLOAD_ABORT_END);

    if (completionStates.contains(task.getState())) {
      sendJobStatusToSubscribers(volId);
    }

    // Dispatch to the per-state handlers
    boolean clearScanErr = true;
    // Handlers get the merged task, which carries the new counters and end time, except paused
    // tasks, which get the incoming one. Scan errors are cleared only after FAIL, END or
    // ABORT_END.
    switch (task.getState()) {
      case OFFLOAD_FAIL:
        status = handleFailedOffloadTask(newTask.build());
        break;
      case OFFLOAD_END:
        status = handleCompleteOffloadTask(newTask.build());
        break;
      case OFFLOAD_ABORT_END:
        status = handleAbortedOffloadTask(newTask.build());
        break;
      case OFFLOAD_PAUSED:
        status = handlePausedOffloadTask(task);
        clearScanErr = false;
        break;
      default:
        clearScanErr = false;
        break;
    }
    if ((volInfo != null) && (clearScanErr == true)) {
      volInfo.clearScanErr();
    }
    return status;
  }
  /**
   * Locked wrapper for external updates. It rejects null or volume-less tasks with -1, then holds
   * taskLock's write lock around updateOffloadStatusLocked. A thrown exception is logged and not
   * rethrown, so the caller receives the status held at that moment.
   */
  private int updateOffloadStatus(CLDBProto.OffloadTask task, boolean isExternal) {
    int status = 0;

    if (task == null) {
      LOG.error("Can not updateOffloadStatus for null task.");
      return -1;
    }

    if (!task.hasVolId()) {
      LOG.error("Task does not have any volID associated.");
      return -1;
    }

    // The write lock covers the whole update, so conflict check, merge, store and handler run as
    // one step with respect to other task updates.
    taskLock.writeLock().lock();
    try {
      status = updateOffloadStatusLocked(task, isExternal);
    } catch (Throwable e) {
      LOG.error("Exception while updating offload task for volId:{}, status: {}",
          task.getVolId(), e);
      LOG.error("Stack Trace: " + e.getStackTrace());
    } finally {
      taskLock.writeLock().unlock();
    }

    return status;
  }
  /**
   * The parameter named newTask receives the incoming update and taskBuilder the merged task. At
   * END the counters of the finished op are cleared. At FAIL they grow from the stored task: a
   * stored count of 2 failing since T1 becomes 3, still since T1, while with no stored count it
   * becomes 1 since this end time. Other states keep the copied values.
   */
  private void updateFailedOffloadAlarmsCounters(
      OffloadTask storedTask, OffloadTask newTask, OffloadTask.Builder taskBuilder) {
    if (newTask.getState() == OffloadTaskState.OFFLOAD_END) {
      if (newTask.getOp() == VolumeTierOp.OFFLOAD) {
        // offload end, clear failure counts
        taskBuilder.clearNumFailedOffload();
        taskBuilder.clearOffloadFailingSince();
      } else if (newTask.getOp() == VolumeTierOp.RECALL) {
        taskBuilder.clearNumFailedRecall();
        taskBuilder.clearRecallFailingSince();
      }
    } else if (newTask.getState() == OffloadTaskState.OFFLOAD_FAIL) {
      if (newTask.getOp() == VolumeTierOp.OFFLOAD) {
        if (storedTask != null && storedTask.hasNumFailedOffload()) {
          taskBuilder.setNumFailedOffload(1 + (storedTask.hasNumFailedOffload() ?
              storedTask.getNumFailedOffload() : 0));
          taskBuilder.setOffloadFailingSince(
              storedTask.hasOffloadFailingSince() ?
              storedTask.getOffloadFailingSince() : taskBuilder.getEndTime()
          );
        } else {
          taskBuilder.setNumFailedOffload(1);
          taskBuilder.setOffloadFailingSince(taskBuilder.getEndTime());
        }
      } else if (newTask.getOp() == VolumeTierOp.RECALL) {
        if (storedTask != null && storedTask.hasNumFailedRecall()) {
          taskBuilder.setNumFailedRecall(
              1 + (storedTask.hasNumFailedRecall() ? storedTask.getNumFailedRecall() : 0));
          taskBuilder.setRecallFailingSince(
              storedTask.hasRecallFailingSince() ?
                  storedTask.getRecallFailingSince() : taskBuilder.getEndTime()
          );
        } else {
          taskBuilder.setNumFailedRecall(1);
          taskBuilder.setRecallFailingSince(taskBuilder.getEndTime());
        }
      }
    }
  }
  /**
   * Raises the volume's offload/recall failure alarm once, when the volume is known, the error is
   * not retriable and the alarm is not already set. Status 129 gets a message pointing to customer
   * support.
   */
  public void raiseOffloadFailureAlarm(int volId, int status) {
    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
    if (volInfo == null) {
      return;
    }
    if (isRetriableOffloadError(status)) {
      LOG.info("not raising alarm as offload/recall failed with retriable error," +
          " volId: {} status: {}", volId, status);
      return;
    }
    VolumeAlarms alarmObj = volInfo.getAlarmHandle();
    if (alarmObj != null) {
      if (!alarmObj.getAlarmState(VOLUME_ALARM_OFFLOAD_RECALL_FAILURE)) {
        String alarmDesc = "Failed offload/recall of volume. Status " + status;
        if (status == 129) {
          alarmDesc = "Failed offload/recall of volume.  Contact customer support. Status " +
              status;
        }
        alarmObj.raiseAlarm(VOLUME_ALARM_OFFLOAD_RECALL_FAILURE, alarmDesc);
      }
    }
  }
  /**
   * Clears the alarm for a known volume; unknown volumes and volumes without an alarm handle are
   * left alone.
   */
  private void clearOffloadFailureAlarm(int volId) {
    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
    if (volInfo == null) {
      return;
    }
    VolumeAlarms alarmObj = volInfo.getAlarmHandle();
    if (alarmObj != null) {
      alarmObj.clearAlarm(VOLUME_ALARM_OFFLOAD_RECALL_FAILURE);
    }
  }
  /**
   * Checks the caller's rights on the volume against the tier-op permission mask.
   */
  private boolean canPerformVolTierOp(VolumeProperties volProps, CredentialsMsg userCreds) {
    return volumeManager.canPerformAction(volProps, userCreds,
            SecurityCommandHelper.VOLUME_TIER_OP_MASK, null);
  }
  /**
   * Handles a user tier command. It checks the volume and the caller's tier-op permission, fills
   * the audit record, then either starts an abort or, when triggerNow is set, an offload, recall
   * or compaction.
   */
  public StartVolumeTierOpResponse processVolumeTierCmd(RpcCallContext c, CredentialsMsg userCreds,
                                                        boolean isManualTask,
                                                        StartVolumeTierOpRequest req)
                                                        throws Exception {

    StartVolumeTierOpResponse.Builder resp =
            StartVolumeTierOpResponse.newBuilder().setCreds(this.cldbCreds);

    // sanity checks on volume
    VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(req.getVolumeId());
    if (volInfo == null) {
      return resp.setErrMsg("Volume not available").setStatus(2)
              .build();
    }

    // check permissions:
    boolean opPermitted = false;
    VolumeProperties volProps = volInfo.getVolumeProperties();
    if (userCreds != null && volProps != null) {
      opPermitted = canPerformVolTierOp(volProps, userCreds);
    }

    VolumeTierOp op = req.getOp();
    // Audit fields are set before the permission check, so they are filled for denied requests
    // too; an abort overrides the op recorded.
    AuditRecord auditRecord = cldbServer.getAuditRecord();
    auditRecord.setCreds(userCreds);
    if (volProps != null) {
      auditRecord.setResource(volProps.getVolumeName());
    }
    switch (op) {
      case OFFLOAD:
        auditRecord.setOp(AuditRecord.Op.volumeOffload);
        break;
      case RECALL:
        auditRecord.setOp(AuditRecord.Op.volumeRecall);
        break;
      case COMPACTION:
        auditRecord.setOp(AuditRecord.Op.volumeCompaction);
        break;
      default:
        break;
    }

    if (req.hasAbort() && req.getAbort()) {
      auditRecord.setOp(AuditRecord.Op.volumeTierJobAbort);
    }

    // Denial gives status 1 with a message, after the audit fields are filled.
    if (opPermitted == false) {
      return resp.setErrMsg("Permission denied.").setStatus(1).build();
    }

    LOG.info("ProcessVolumeTierCmd for volume {}, abort: {}, isManual: {}",
              req.getVolumeId(), req.getAbort(), isManualTask);
    int status = 0;
    // An abort ignores the op and the trigger flag.
    if (req.hasAbort() && req.getAbort()) {
      status = startVolumeAbort(req.getVolumeId(), resp);
      return resp.setStatus(status).build();
    }

    // Scan optimization defaults to on when the request does not say.
    boolean scanOptEn = true;
    if (req.hasScanOptEn()) {
      scanOptEn = req.getScanOptEn();
    }

    // trigger the volume offload or compaction here
    if (op == VolumeTierOp.OFFLOAD ||
            op == VolumeTierOp.RECALL) {
      // ignoreRecallExpiry is passed as false on this path; only ignoreRule comes from the
      // request.
      boolean ignoreRule = false, ignoreRecallExpiry = false;
      if (req.hasIgnoreRule()) {
        ignoreRule = req.getIgnoreRule();
      }

      // Without triggerNow no job starts and the status stays 0.
      if (req.getTriggerNow()) {
        status = startVolumeOffload(req.getVolumeId(), op, ignoreRule, ignoreRecallExpiry, scanOptEn,
                                    null, resp);
      }

    } else if (op == VolumeTierOp.COMPACTION) {
      // For compaction, the request's ignoreRecallExpiry becomes forceRecallExpiry, and
      // isManualTask is passed through.
      boolean forceRecallExpiry = false;
      if (req.getIgnoreRecallExpiry()) {
        forceRecallExpiry = req.getIgnoreRecallExpiry();
        LOG.error("forceRecallExpiry on volume {}", req.getVolumeId());
      }

      if (req.getTriggerNow()) {
        status = compactor.startVolumeCompaction(req.getVolumeId(), null, false, forceRecallExpiry,
                                                 scanOptEn, isManualTask, resp);
      }
    }

    return resp.setStatus(status).build();
  }
  /**
   * Logs the message and, when a response builder is given, stores it as the error message;
   * internal callers pass null.
   */
  private void setVolumeOffloadStatus(StartVolumeTierOpResponse.Builder resp, String msg) {
    LOG.info(msg);
    if (resp != null) {
      resp.setErrMsg(msg);
    }
  }
  private void setVolumeTierJobStatus(StartVolumeTierOpResponse.Builder resp, String msg) {
    LOG.info(msg);
    if (resp != null) {
      resp.setErrMsg(msg);
    }
  }
  /**
   * Builds the per-volume properties sent to gateways: the tiering properties, full EC properties
   * for EC tiers, the cache volume's id and root container for tiered mirrors, the encryption key
   * when tier encryption is on, and the atime tracking start. Returns null when EC or mirror data
   * is missing.
   */
  private CLDBProto.TierVolumeProperties makeTierVolumeProps(VolumeInfoInMemory volInfo) {
    VolumeProperties volProps = volInfo.getVolumeProperties();

    TierVolumeProperties.Builder tierVolProps = null;
    CLDBProto.VolumeTieringProperties tierProps = volProps.getTierProps();
    CLDBProto.VolumeTieringProperties.Builder volTieringProps = 
      CLDBProto.VolumeTieringProperties.newBuilder(volProps.getTierProps());

    // EC volumes get their EC property set rebuilt from volume info; missing tier relationships
    // make the whole result null.
    if (volumeManager.hasECTier(volProps)) {
      // always send full data EC volume props with both new and old fields filled
      CLDBProto.ECVolumeProperties ecVolProps =
          makeFullECVolumeProperties(volInfo);
      if (ecVolProps == null) {
        return null;
      }
      LOG.debug("ECVolProps to gw for volume:{}, ecScheme-{}:{}:{}, ecDepth:{}, ecStoreId:{}",
          volProps.getVolumeId(),
          ecVolProps.getNumDataColumns(), ecVolProps.getNumParityColumns(),
          ecVolProps.getNumLocalParityColumns(), ecVolProps.getEcStripeDepthMB(),
          ecVolProps.getVolumeId());
      volTieringProps.setEcVolProps(ecVolProps);
    }

    // Convert VolumeTieringProperties to TierVolumeProperties.
    tierVolProps = TierVolumeProperties.newBuilder()
                        .setVolumeName(volProps.getVolumeName())
                        .setVolumeId(volProps.getVolumeId())
                        .setVolumeUUID(volProps.getVolumeUUID())
                        .setCreatorVolumeUuid(volProps.getCreatorVolumeUuid())
                        .setNumContainers(volProps.getNumContainers())
                        .setTierProps(volTieringProps.build());
    // Mirror volumes carry only the cache volume's id and root container, not its full properties.
    if (volumeManager.isTieredMirror(volProps)) {
      LOG.debug("makeTierVolumeProps ading mirror volume properties for volume:{}",
          volProps.getVolumeId());
      tierVolProps.setIsMirrorVolume(true);

      CLDBProto.VolumeProperties cacheVolProps =
          volumeManager.getCacheVolProps(volProps, true);
      if (cacheVolProps == null) {
        LOG.error("makeTierVolumeProps, Unable to get cache volume id for volume:{}",
            volInfo.getVolumeName());
        return null;
      }
      CLDBProto.VolumeProperties cvPropsGw =
              CLDBProto.VolumeProperties.newBuilder()
              .setVolumeId(cacheVolProps.getVolumeId())
              .setRootContainerId(cacheVolProps.getRootContainerId())
              .build();
      tierVolProps.setMirrorVolProps(cvPropsGw);
    } else {
      tierVolProps.setIsMirrorVolume(false);
    }

    // The tier encryption key is added only when the volume's tiering properties turn tier
    // encryption on.
    if (volTieringProps.hasTierEncryption() && volTieringProps.getTierEncryption() == true) {
      // send encryption key to gateway
      tierVolProps.setVolumeEncryptionKey(volInfo.getTierEncryptionKey());
    }

    if (volProps.hasAtimeTrackingStartTimeSecs()) {
      tierVolProps.setAtimeTrackingStartTimeSecs(volProps.getAtimeTrackingStartTimeSecs());
    }
    return tierVolProps.build();
  }
  /**
   * Rebuilds EC properties from the stored ones, with data and parity column counts from volume
   * info. Local parity is set only when parity is nonzero, the backend EC volume id only when
   * recorded, and the stripe depth falls back to 4 MB when unset; for example, a 4 data plus 2
   * parity volume with no depth gets 4 MB.
   */
  private CLDBProto.ECVolumeProperties makeFullECVolumeProperties(VolumeInfoInMemory volInfo) {
    VolumeProperties volProps = volInfo.getVolumeProperties();
    if (volProps.hasTierRelationships() == false) {
      LOG.debug("TierRelationship isn't available for ec volume:{}", volProps.getVolumeId());
      return null;
    }

    CLDBProto.ECVolumeProperties.Builder ecVolProps =
        CLDBProto.ECVolumeProperties.newBuilder(volProps.getTierProps().getEcVolProps())
            .setNumDataColumns(volInfo.getNumECDataColumns())
            .setNumParityColumns(volInfo.getNumECParityColumns());

    if (volInfo.getNumECParityColumns() != 0) {
      ecVolProps.setNumLocalParityColumns(volInfo.getNumECLocalParityColumns());
    }

    if (volProps.hasTierRelationships() && volProps.getTierRelationships().hasBackendEcVolumeId()) {
      ecVolProps.setVolumeId(volProps.getTierRelationships().getBackendEcVolumeId());
    }
    if (volProps.hasEcStripeDepthMB()) {
      ecVolProps.setEcStripeDepthMB(volProps.getEcStripeDepthMB());
    } else {
      // default stripe depth in MB
      ecVolProps.setEcStripeDepthMB(4);
    }
    return ecVolProps.build();
  }
  /**
   * Persists the volume's properties and returns the flush status; for an unknown volume it logs
   * an error and returns 0.
   */
  public int flushVolGatewayId(int volId) {
    int status = 0;
    VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId);
    if (volInfo != null) {
      status = volInfo.flushVolumeProperties();
    } else {
      LOG.error("Cannot persist gateway id for volId : {}", volId);
    }
    return status;
  }
  /**
   * Entry point for scheduled retries. A given task gets a fresh start time and supplies
   * ignoreRule and ignoreRecallExpiry; scan optimization is on and no response is built.
   */
  public int startVolumeOffload(int volId, VolumeTierOp op, OffloadTask task) throws Exception {
    boolean ignoreRule = false, ignoreRecallExpiry = false;
    OffloadTask newTask = task;
    if (task != null) {
      newTask = OffloadTask.newBuilder(task)
          .setStartTime(System.currentTimeMillis())
          .build();
      ignoreRule = task.getIgnoreRule();
      ignoreRecallExpiry = task.getIgnoreRecallExpiry();
    }
    return startVolumeOffload(volId, op, ignoreRule, ignoreRecallExpiry, true, newTask, null);
  }

    /**
     * Takes the volume lock, then gatewayLock and taskLock, and refuses a new job when the volume
     * is missing (2), not tiered (22), not mounted (1), or already has a job (17). A retry task
     * proceeds only if the stored task failed with a retriable error; otherwise it is dropped with
     * status 0.
     */
    private int startVolumeOffload(int volId, CLDBProto.VolumeTierOp op, boolean ignoreRule,
                                   boolean ignoreRecallExpiry, boolean scanOptEn,
                                   CLDBProto.OffloadTask task,
                                   CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {
        int status = 0;
        LOG.info("startVolumeOffload for volume {}", volId);
        // The volume lock is taken outside the try and released in its finally along with the
        // other two.
        volumeMap.volumesLock.lock(volId);
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
            if (volProps == null) {
                setVolumeOffloadStatus(resp, "Volume " + volId + " doesn't exist");
                status = 2;
                return status;
            }
            if (!volProps.getIsTierOffloadEnable()) {
                setVolumeOffloadStatus(resp, "Volume " + volId + " is not a tiered volume");
                status = 22;
                return status;
            }
            if (!volProps.getMounted()) {
                setVolumeOffloadStatus(resp, "Volume " + volId + " is not mounted");
                status = 1;
                return status;
            }
            String volumeName = volProps.getVolumeName();
            // An abort already in progress blocks new jobs with 17, before the general running
            // check.
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask != null && oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START) {
                setVolumeOffloadStatus(resp, "Volume Offload abort already running for volume " + volumeName);
                status = 17;
                return status;
            }
            // Any stored task not in FAIL, END, ABORT_END or PAUSED counts as running; for
            // example, a task in OFFLOAD_START blocks a new RECALL.
            if (oTask != null &&
				(oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_FAIL &&
					oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_END &&
					oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END &&
					oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_PAUSED)) {
                setVolumeOffloadStatus(resp, "Volume "  + oTask.getOp().name() + " task already running for volume " + volumeName);
                status = 17;
                LOG.info("Volume {} task already running for volume {} in state {}", oTask.getOp().name(), volumeName, oTask.getState().name());
                return status;
            }
	    // A retry task, with a retry count above 0 and a stored task present, goes ahead only when
	    // that stored task is OFFLOAD_FAIL with a retriable status, so a retry arriving after the
	    // user restarted or aborted the job is dropped.
	    if (task != null && task.getNRetry() > 0 && oTask != null) {
		// Its a retry task request. Check if volume state is retriable.
		if (oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_FAIL || !isRetriableOffloadError(oTask.getStatus())) {
 		    setVolumeOffloadStatus(resp, "Current volume status is not retriable, Ignoring offload request");
		    return status;
		}
            }
            status = startVolumeOffloadLocked(volId, op, ignoreRule, ignoreRecallExpiry, scanOptEn, task, resp);
        } catch (Throwable e) {
            LOG.error("Exception while scheduling offload task for volume {}", volId, e);
            throw e;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
            volumeMap.volumesLock.unlock(volId);
        }
        return status;
    }
    /**
     * Stamps a given task with a new start time and delegates to the compactor as a non-manual
     * request.
     */
    public int startVolumeCompaction(int volId, CLDBProto.CompactionTask task, boolean retryingFailedCompaction,
                                     boolean forceRecallExpiry,
                                     boolean scanOptEn,
                                     CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {
        CLDBProto.CompactionTask newTask = task;
        if (task != null) {
            newTask = CLDBProto.CompactionTask.newBuilder(task).setStartTime(System.currentTimeMillis()).build();
        }
        return compactor.startVolumeCompaction(volId, newTask, retryingFailedCompaction, forceRecallExpiry, scanOptEn, false, resp);
    }
    /**
     * Queues a VOLUME_DELETE task for an inactive tiered volume under the VolumeDelete ownership
     * of its revoke state machine, always ignoring offload rules. Status 11 when another owner
     * holds that lock, 17 when a delete is already queued or done, 22 for other states or a thrown
     * exception.
     */
    public int startVolumeDelete(int volId) {
        boolean ignoreRule = true;
        boolean ignoreRecallExpiry = false;
        int status = 0;
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("Unable to start VolumeDelete for volume: {} because , Volume info not available{}", volId);
            return 2;
        }
        LOG.info("startVolumeDelete: for volume: {}", volId);
        // Ownership is taken reentrantly for VolumeDelete before the volume lock, and this method
        // does not release it.
        if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.VolumeDelete) != 0) {
            LOG.info("Unable to start startVolumeDelete due to locked by owner: {}", volInfo.revokeSmOwner().name());
            return 11;
        }
        // Locks in the same order as startVolumeOffload: volume lock, gatewayLock, taskLock.
        volumeMap.volumesLock.lock(volId);
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            // With no stored task, or a stored task for another op, a delete is queued.
            if (oTask == null) {
                LOG.info("startVolumeDelete: for volume: {} no old task, queuing delete", volId);
                status = startVolumeOffloadLocked(CLDBProto.RevokeSmOwner.VolumeDelete, volId, CLDBProto.VolumeTierOp.VOLUME_DELETE, ignoreRule,
                        ignoreRecallExpiry, true, null, null);
                return status;
            }
            CLDBProto.VolumeTierOp oldOp = oTask.getOp();
	    if (oldOp != CLDBProto.VolumeTierOp.VOLUME_DELETE) {
                LOG.info("startVolumeDelete: for volume: {} old op: {} old state: {}", volId, oldOp.name(), oTask.getState());
                status = startVolumeOffloadLocked(CLDBProto.RevokeSmOwner.VolumeDelete, volId, CLDBProto.VolumeTierOp.VOLUME_DELETE, ignoreRule,
                        ignoreRecallExpiry, true, null, null);
                return status;
	    } else if (oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_END ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_INIT ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_START) {
                // A delete that is queued, running, aborting or already finished is not queued
                // again.
                LOG.info("startVolumeDelete: volume delete already queued/done for volId: {} old op: {} old state: {}", volId, oldOp.name(), oTask.getState());
                status = 17;
                return status;
            } else if (oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_PAUSED ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_FAIL ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END) {
                // A delete that failed, paused or was aborted is queued again.
                LOG.info("startVolumeDelete: volume delete failed/paused for volId: {} old op: {} old state: {}, requeing Volume delete", volId, oldOp.name(), oTask.getState());
                status = startVolumeOffloadLocked(CLDBProto.RevokeSmOwner.VolumeDelete, volId, CLDBProto.VolumeTierOp.VOLUME_DELETE, ignoreRule,
                        ignoreRecallExpiry, true, null, null);
                return status;
            } else {
                status = 22;
                return status;
            }
        } catch (Throwable e) {
            LOG.error("Exception while scheduling Volume delete task for volume {}", volId, e);
            status = 22;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
            volumeMap.volumesLock.unlock(volId);
        }
        return status;
    }
    /**
     * True only when a VOLUME_DELETE task is in OFFLOAD_INIT or OFFLOAD_START and none of the
     * reset conditions below hold. When the gateway is unknown, active but not ready, due for
     * reassignment, or was assigned after the task started, the task state is checked for reset
     * and false is returned.
     */
    public boolean isTierVolumeDeleteQueued(int volId) {
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.warn("isTierVolumeDeleteQueued:: {} Volume info not available", volId);
            return false;
        }
        boolean status = false;
        LOG.debug("checking if TierVolumeDelete queued for volume:{}", volId);
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask == null || oTask.getOp() != CLDBProto.VolumeTierOp.VOLUME_DELETE) {
                return false;
            } else {
                CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
                long gatewayId = gwState.getGatewayId();
                TierGateway gw = getTierGateway(gatewayId);
                if (gw == null || (gw.isActive() && volInfo.readyForTaskSchedOnGw() == false) || isVolAssignmentRequiredAndReady(volInfo, gw)) {
                    LOG.warn("isTierVolumeDeleteQueued, gw is either not assigned or dead/assigning for volId:{}", volId);
                    tierTaskWrapper.checkForResetTaskStateLocked(volId, false, true);
                    return false;
                } else {
                    // An assignment epoch later than the task's start time means the volume moved
                    // gateway after the delete was sent, for example assigned at T2 for a task
                    // started at T1 earlier than T2. An epoch of 0 is only logged.
                    if (gwState.getAssignmentEpoch() == 0) {
                        LOG.warn("isTierVolumeDeleteQueued, assignmentTime is not set");
                    } else if (gwState.getAssignmentEpoch() > oTask.getStartTime()) {
                        LOG.warn("isTierVolumeDeleteQueued, gw was assigned/reassigned after delete job started");
                        tierTaskWrapper.checkForResetTaskStateLocked(volId, false, true);
                        return false;
                    }
                }
                status = (oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_INIT ||
                        oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_START);
            }
        } catch (Throwable e) {
            LOG.error("Exception while checking for voldelete task for volume {}", volId, e);
            status = false;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
        return status;
    }
    /**
     * A volume with no tier id needs no tier cleanup, so the result is true; otherwise it is true
     * only when the stored task is a VOLUME_DELETE in OFFLOAD_END.
     */
    public boolean isTierVolumeDeleteSuccessful(int volId) {
        boolean status = false;
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("isTierVolumeDeleteSuccessful: {} Volume info not available", volId);
            return false;
        }
        CLDBProto.VolumeTieringProperties volumeTierProps = volInfo.getVolumeProperties().getTierProps();
        if (volumeTierProps == null) {
            LOG.error("isTierVolumeDeleteSuccessful: {} vol tier Props not available", volId);
            return false;
        }
        if (volumeTierProps.hasTierId() == false) {
            LOG.info("isTierVolumeDeleteSuccessful: {} has no tier associated, hence nothing to cleanup for tier", volId);
            return true;
        }
        gatewayLock.readLock().lock();
        taskLock.readLock().lock();
        try {
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask != null && oTask.getOp() == CLDBProto.VolumeTierOp.VOLUME_DELETE &&
                    oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_END) {
                status = true;
            }
        } catch (Throwable e) {
            LOG.error("Exception while checking for voldelete task for volume {}", volId, e);
            e.printStackTrace();
            status = false;
        } finally {
            taskLock.readLock().unlock();
            gatewayLock.readLock().unlock();
        }
        return status;
    }
    /**
     * Signals the balancer before any checks, then removes the stored tier task only when it is a
     * VOLUME_DELETE.
     */
    public void removeVolumeDeleteTask(int volId) {
        gwBalancer.onNewBalanceReason(GatewayBalancer.BalanceReason.VolumeDeletion);
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("removeVolumeDeleteTask: {} Volume info not available", volId);
            return;
        }
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask == null) {
                LOG.error("removeVolumeDeleteTask: no volume task to remove for volume: {}", volId);
                return;
            } else if (oTask.getOp() != CLDBProto.VolumeTierOp.VOLUME_DELETE) {
                LOG.error("removeVolumeDeleteTask: volume pending task to remove is not delete for volume: {} pending op: {}", volId, oTask.getOp());
                return;
            }
            tierStore.removeTierTask(volId);
        } catch (Throwable e) {
            LOG.error("Exception while checking for voldelete task for volume {} Exception: {}", volId, e);
            e.printStackTrace();
            return;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }
    /**
     * Drives the revoke one step. Returns false when the volume has neither a current nor a
     * proposed gateway, meaning the revoke is done, and true while a revoke is started or pending.
     * Also false for unknown volumes and thrown exceptions.
     */
    public boolean shouldVolumeDeleteWaitForRevoke(int volId) {
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("shouldVolumeDeleteWaitForRevoke: {} Volume info not available", volId);
            return false;
        }
        int revokeStatus = 0;
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            revokeStatus = revokeGatewayLocked(volId);
            if (revokeStatus == 0) {
                LOG.debug("Revoke successful for volume: {}", volId);
                return false;
            }
            LOG.debug("Revoke is not done for volume: {}", volId);
            return true;
        } catch (Throwable e) {
            LOG.error("Exception while checking for revoke of voldelete task for volume {} Exception: {}", volId, e);
            return false;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }
    /**
     * Handles a user abort. It takes the volume lock, which the early returns before the try
     * release by hand, then gatewayLock, taskLock and the GatewayManager ownership lock. It then
     * probes which abort transitions the task store would accept and acts on that combination.
     */
    public int startVolumeAbort(int volId, CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {
        int status = 0;
        LOG.info("startVolumeAbort for volume {}", volId);
        volumeMap.volumesLock.lock(volId);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
        CLDBProto.VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
        if (volProps == null || volInfo == null) {
            setVolumeTierJobStatus(resp, "Volume " + volId + " does not exist");
            volumeMap.volumesLock.unlock(volId);
            status = 2;
            return status;
        }
        // Non-tiered volumes get 22, with the volume lock released by hand as above.
        if (!volProps.getIsTierOffloadEnable()) {
            setVolumeOffloadStatus(resp, "Volume " + volId + " is not a tiered volume");
            volumeMap.volumesLock.unlock(volId);
            status = 22;
            return status;
        }
        String volumeName = volProps.getVolumeName();
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            // Status 11 when another owner holds the volume's revoke ownership.
            if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
                logAvMsg(volId, "Unable to get lock, " + volInfo.revokeSmStateStr());
                setVolumeOffloadStatus(resp, "Volume " + volId + " is busy.  Please retry after some time.");
                status = 11;
                return status;
            }
            // Probes four hypothetical transitions with throwaway tasks: offload ABORT_START and
            // ABORT_END, compaction ABORT_START and ABORT_END. Only the accepted flags and the
            // statuses are kept.
            CLDBProto.OffloadTask.Builder newORTask = CLDBProto.OffloadTask.newBuilder().setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START);
            ConflictCheckStatus retStatus = new ConflictCheckStatus();
            boolean retORAbortStart = tierStore.canAcceptNewOffloadState(volId, newORTask.build(), false, retStatus);
            int statusORAbortStart = retStatus.getStatus();
            retStatus.clear();
            newORTask.setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END);
            boolean retORAbortEnd = tierStore.canAcceptNewOffloadState(volId, newORTask.build(), false, retStatus);
            int statusORAbortEnd = retStatus.getStatus();
            retStatus.clear();
            CLDBProto.CompactionTask.Builder newCompTask = CLDBProto.CompactionTask.newBuilder().setState(CLDBProto.CompactionTaskState.COMPACTION_ABORT_START);
            boolean retCAbortStart = tierStore.canAcceptNewCompactionState(volId, newCompTask.build(), false, retStatus);
            int statusCAbortStart = retStatus.getStatus();
            retStatus.clear();
            newCompTask.setState(CLDBProto.CompactionTaskState.COMPACTION_ABORT_END);
            boolean retCAbortEnd = tierStore.canAcceptNewCompactionState(volId, newCompTask.build(), false, retStatus);
            int statusCAbortEnd = retStatus.getStatus();

            // Contradictory acceptance, such as both jobs accepting ABORT_START, or one job
            // accepting both its start and its end, is refused with 22.
            if (retORAbortStart || retORAbortEnd || retCAbortStart || retCAbortEnd) {
                if (retORAbortStart && retCAbortStart) {
                    LOG.error("Both OffloadRecall and Compaction allowing Abort Start state");
                    setVolumeTierJobStatus(resp, "Abort can't be run for volume " + volumeName);
                    status = 22;
                    return status;
                } else if (retORAbortStart && retORAbortEnd) {
                    LOG.error("OffloadRecall allowing both ABORT_START and ABORT_END state");
                    setVolumeTierJobStatus(resp, "Abort can't be run for volume " + volumeName);
                    status = 22;
                    return status;
                } else if (retCAbortStart && retCAbortEnd) {
                    LOG.error("Compaction allowing both ABORT_START and ABORT_END state");
                    setVolumeTierJobStatus(resp, "Abort can't be run for volume " + volumeName);
                    status = 22;
                    return status;
                } else if (retORAbortEnd) {
                    // Retry the failed abort with the task's start time set to now
                    CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
                    if (oTask != null) {
                        CLDBProto.OffloadTaskState taskState = oTask.getState();
                        // An accepted ABORT_END is acted on only after a failed task, which is
                        // restarted as ABORT_END with a new start time; any other stored state
                        // means an abort is already underway, giving 17.
                        if (taskState != CLDBProto.OffloadTaskState.OFFLOAD_FAIL) {
                            logAvMsg(volId, "Not resetting abort state because taskState: " + taskState.name());
                            setVolumeTierJobStatus(resp, "Abort task already running for volume");
                            status = 17;
                            return status;
                        }
                        CLDBProto.OffloadTask.Builder newTask = CLDBProto.OffloadTask.newBuilder(oTask);
                        newTask.setStartTime(System.currentTimeMillis());
                        newTask.setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END);
                        status = updateOffloadStatusLocked(newTask.build());
                    }
                }
                // Not an else branch, so an offload and a compaction abort end can both be handled
                // in one call.
                if (retCAbortEnd) {
                    // Retry the failed abort with the task's start time set to now
                    CLDBProto.CompactionTask cTask = tierStore.compactionTaskLookup(volId);
                    if (cTask != null) {
                        CLDBProto.CompactionTaskState taskState = cTask.getState();
                        if (taskState != CLDBProto.CompactionTaskState.COMPACTION_FAIL) {
                            logAvMsg(volId, "Not resetting abort state because taskState: " + taskState.name());
                            setVolumeTierJobStatus(resp, "Abort task already running for volume");
                            status = 17;
                            return status;
                        }
                        CLDBProto.CompactionTask.Builder newTask = CLDBProto.CompactionTask.newBuilder(cTask);
                        newTask.setStartTime(System.currentTimeMillis());
                        newTask.setState(CLDBProto.CompactionTaskState.COMPACTION_ABORT_END);
                        status = compactor.updateTaskStatusLocked(newTask.build(), false);
                    }
                }
                // If a start was accepted, a fresh abort is started, the offload one first. If
                // only ends were accepted, the volume leaves the paused set and the result is 0.
                if (retORAbortStart || retCAbortStart) {
                    if (retORAbortStart) {
                        status = startVolumeAbortLocked(volId, resp, null);
                    } else if (retCAbortStart) {
                        status = compactor.startVolumeAbortLocked(volId, resp);
                    }
                } else {
                    // Remove the volume from paused state
                    removeVolIdFromPausedVolumes(volId);
                    status = 0;
                    return status;
                }
            } else if (statusORAbortStart == 11 || statusCAbortStart == 11) {
                setVolumeTierJobStatus(resp, "Job for volume " + volumeName + " not scheduled yet. try again ..");
                status = 11;
                return status;
            } else if (statusORAbortStart == 17 || statusCAbortStart == 17) {
                setVolumeTierJobStatus(resp, "Abort already running for volume " + volumeName);
                status = 17;
                return status;
            } else if ((statusORAbortStart == 22 || statusORAbortStart == 2) &&
                    (statusCAbortStart == 22 || statusCAbortStart == 2) &&
                    (statusORAbortEnd == 22 || statusORAbortEnd == 2) &&
                    (statusCAbortEnd == 22 || statusCAbortEnd == 2)) {
                // All four probes returned 22 or 2: there is no job to abort.
                setVolumeTierJobStatus(resp, "No job running for volume " + volumeName);
                status = 2;
                return status;
            } else {
                setVolumeTierJobStatus(resp, "Abort can't be run for volume " + volumeName);
                status = 22;
                return status;
            }
        } catch (Throwable e) {
            LOG.error("Exception while rescheduling abort task for volume {} Exception: {}", volId, e);
        } finally {
            // Releases the ownership lock unless the volume is queued for assignment, then the
            // locks in reverse order.
            releaseSmLockWhenVolFree(volId, volInfo);
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
            volumeMap.volumesLock.unlock(volId);
        }
        return status;
    }
    // Whether the grace period for gateway changes since startup has passed
    public boolean gwChangeTimerExpired() {
        // True once 75 s have passed since construction; for example, false 60 s after startup and
        // true at 80 s.
        return System.currentTimeMillis() - startupTime > GW_CHANGE_TIMER_MS;
    }
    public int checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner owner, int volId, VolumeInfoInMemory volInfo) {
        return checkAndAllocateGatewayForOwner(owner, volId, volInfo,
                TierGateway.INVALID_TIER_GATEWAY_ID);
    }
    /**
     * Takes the volume's revoke ownership for owner, reentrantly, and runs the allocation check;
     * 37 when another owner holds it. Only GatewayManager gives the lock back here, and only while
     * the volume is not queued for assignment; other owners keep it for their own flows.
     */
    public int checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner owner, int volId, VolumeInfoInMemory volInfo, long recommendedGwId) {
        logAvMsgDebug(volId, "SML: Trying to get lock in CAG for owner: " + owner.name());
        if (volInfo.getRevokeSmLockReentrant(owner) != 0) {
            logAvMsg(volId, "SML: Unable to get lock for CAG, curr owner: " + volInfo.revokeSmOwner().name());
            return 37;
        }
        int status = checkAndAllocateGatewayLocked(volId, volInfo, recommendedGwId);
        if (owner == CLDBProto.RevokeSmOwner.GatewayManager) {
            logAvMsgDebug(volId, "SML: Trying to release lock in CAG for owner: " + owner.name());
            if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                logAvMsg(volId, "SML: Not released revoke sm lock in CAG.");
            }
        }
        return status;
    }

    /**
     * Checks whether the volume has a pending task on its assigned gateway.
     *
     * @param volId     volume id
     * @param volInfo   in-memory volume info
     * @return true if volume has a pending task on assigned gateway
     */
    private boolean volHasPendingTask(int volId, VolumeInfoInMemory volInfo) {
        // True when the gateway recorded for the volume is known and lists a pending task for it.
        int status = 0;
        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();
        TierGateway gw = getTierGateway(gatewayId);
        if (gw != null && gw.hasPendingTask(volId)) {
            logAvMsg(volId, "Vol has pending task.");
            return true;
        }
        return false;
    }
    /**
     * Returns 0 only when the volume is ASSIGNED to a gateway that is not being replaced, 11 while
     * an assignment runs or has just been started, and 2 when no gateway is available. For
     * example, assigned to an active, non-stale gateway gives 0. Assigned to a gateway inactive
     * past the 75 s timer and ready for reassignment, with no pending task, starts a new
     * assignment and gives 11.
     */
    private int checkAndAllocateGatewayLocked(int volId, VolumeInfoInMemory volInfo, long recommendedGwId) {
        int status = 0;
        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();
        CLDBProto.TierGatewayAssignState currState = gwState.getAssignState();
        TierGateway gw = getTierGateway(gatewayId);
        long propGwId = gwState.getProposedGwId();
        TierGateway propGw = getTierGateway(propGwId);
        // A pending task pins the volume to its gateway even when reassignment would otherwise be
        // due.
        if ((gatewayId != TierGateway.INVALID_TIER_GATEWAY_ID) &&
             (!isVolAssignmentRequiredAndReady(volInfo, gw) || volHasPendingTask(volId, volInfo))) {
             if (currState == CLDBProto.TierGatewayAssignState.ASSIGNED) {
                 logAvMsg(volId, "VolumeAssignment, curr state: " + currState +
                         " on " + ((gw != null) ? gw.printable() : gatewayId));
                 return 0;
            }
            return 11;
        }
        // A new assignment starts when the current gateway is inactive, or when no assignment with
        // an active proposed gateway is running; otherwise the running one is awaited.
        if ((gw != null && !gw.isActive()) || !gwAssignInProgress(propGw, currState)) {
            status = assignGatewayLocked(volId, true, recommendedGwId);
            if (status == 2) { // No gateway
                return 2;
            }
        }
        return 11;
    }
    /**
     * Maps a suspend request to abort options: putInGFSCK becomes flushVolume, the cleanup,
     * ignore-flush-error and flush-required flags are copied when present, and the reason follows
     * the owner. A null request gives null; other owners get AbortReasonNone.
     */
    public CLDBProto.TierJobAbortOptions buildAbortCommandOptions(CLDBProto.RevokeSmOwner owner, int volId, CLDBProto.SuspendVolTieringReq suspendVolReq)
    {
        CLDBProto.AbortOptionsReason abortReason = CLDBProto.AbortOptionsReason.AbortReasonNone;
        if (suspendVolReq == null) {
            return null;
        }
        CLDBProto.TierJobAbortOptions.Builder abortOptions = CLDBProto.TierJobAbortOptions.newBuilder();
        if (suspendVolReq.hasPutInGFSCK()) {
            abortOptions.setFlushVolume(suspendVolReq.getPutInGFSCK());
        }

        if (suspendVolReq.hasCleanupCpFiles()) {
            abortOptions.setCleanupCpFiles(suspendVolReq.getCleanupCpFiles());
        }

        if (suspendVolReq.hasIgnoreFlushErr()) {
            LOG.info("SuspendVolTiering volumeId: {} IgnoreFlushErr: {}", volId, suspendVolReq.getIgnoreFlushErr());
            abortOptions.setIgnoreFlushErr(suspendVolReq.getIgnoreFlushErr());
        }

        if (suspendVolReq.hasFlushRequired()) {
            abortOptions.setFlushRequired(suspendVolReq.getFlushRequired());
        }
        if (owner == CLDBProto.RevokeSmOwner.GatewayVolBalancer) {
            abortReason = CLDBProto.AbortOptionsReason.Balancer;
        } else if (owner == CLDBProto.RevokeSmOwner.VolumeConversion) {
            abortReason = CLDBProto.AbortOptionsReason.VolConversion;
        } else if (owner == CLDBProto.RevokeSmOwner.GatewayGfsck) {
            abortReason =  CLDBProto.AbortOptionsReason.Gfsck;
        } else if (owner == CLDBProto.RevokeSmOwner.SuspendResume) {
            abortReason = CLDBProto.AbortOptionsReason.Suspend;
        }
        abortOptions.setAbortReason(abortReason);
        return abortOptions.build();
    }
    public int startVolumeAbortLocked(int volId, CLDBProto.StartVolumeTierOpResponse.Builder resp, CLDBProto.SuspendVolTieringReq suspendVolReq) throws Exception {
        return startVolumeAbortLocked(CLDBProto.RevokeSmOwner.GatewayManager, volId, resp, suspendVolReq, true);
    }
    /**
     * Starts an offload abort on the volume's gateway; the caller holds the locks. It checks that
     * the volume is not suspended, has a task or a suspend request, has an assigned gateway and is
     * ready, then stores the abort state and queues ABORT_VOLUME_JOB.
     */
    public int startVolumeAbortLocked(CLDBProto.RevokeSmOwner owner, int volId, CLDBProto.StartVolumeTierOpResponse.Builder resp, CLDBProto.SuspendVolTieringReq suspendVolReq, boolean updateExternalState) throws Exception {
        int status = 0;
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            setVolumeOffloadStatus(resp, "Volume " + volId + " does not exist");
            return 2;
        }
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            setVolumeOffloadStatus(resp, "Volume " + volId + " does not exist");
            return 2;
        }
        String volumeName = volProps.getVolumeName();

        // A suspended volume gets no abort and no reassignment: status 11.
        if (volInfo.isVolumeTieringSuspended()) {
            LOG.error("Not re-assigning gw as volume {} is suspended for assignment.", volId );
            return 11;
        }
        CLDBProto.OffloadTask task = tierStore.offloadRecallTaskLookup(volId);
        // A plain abort needs a stored task; a suspend request may proceed without one.
        if (task == null && (suspendVolReq == null)) {
            setVolumeOffloadStatus(resp, "Volume " + volId + " no task exists");
            return 11;
        }

        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();
        // Status mapping from checkAndAllocateGatewayForOwner: 2 is no gateway, 37 is a busy lock
        // reported as 11, and 11 is an assignment pending. Only 0 continues, and it means the
        // gatewayId read above is still the assigned gateway.
        status = checkAndAllocateGatewayForOwner(owner, volId, volInfo);
        if (status == 2) { // No Gateway
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", No gateway registered");
            return status;
        } else if (status == 37) {
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", Gateway not available.  Please retry after some time.");
            status = 11;
            return status;
        } else if (status == 11) {
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", Gateway not assigned yet.  Please retry after some time.");
            return status;
        } else if (status != 0) {
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", status: " + status);
            return status;
        }

        if (!volInfo.readyForTaskSchedOnGw()) {
            setVolumeOffloadStatus(resp, "Unable to start abort for " + volumeName + ", Gateway not ready yet.  Please retry after some time.");
            return 11;
        }
        // No task during a suspend: a new OFFLOAD task in ABORT_START is stored on the assigned
        // gateway.
        if (task == null) {
            task = CLDBProto.OffloadTask.newBuilder()
                    .setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START)
                    .setGatewayId(gatewayId)
                    .setVolId(volId)
                    .setStatus(0)
                    .setNRetry(0)
                    .setOp(CLDBProto.VolumeTierOp.OFFLOAD)
                    .setIgnoreRule(false)
                    .setStartTime(System.currentTimeMillis())
                    .build();
            // The store write skips conflict checks when a suspend request is present, and passes
            // updateExternalState through.
            status = updateOffloadStatusLocked(task, false, suspendVolReq != null, updateExternalState);
            if (status != 0) {
                return status;
            }
        } else if (task.getState() != CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START) {
            // An existing task moves to ABORT_START on the current gateway.
            CLDBProto.OffloadTask oTask = CLDBProto.OffloadTask.newBuilder(task)
                    .setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START)
                    .setGatewayId(gatewayId)
                    .build();
            status = updateOffloadStatusLocked(oTask, false, suspendVolReq != null, updateExternalState);
            if (status != 0) {
                return status;
            }
        } else {
            // Already in ABORT_START: only a changed gateway id is stored, with conflict checks
            // skipped, and the abort command is sent again.
            long oldGatewayId = task.getGatewayId();
            if (oldGatewayId != gatewayId) {
                LOG.info("Updating the gateway id for volume {} which will be rescheduled on other gateway, task:{}, oldGwId:{}, newGwId:{}",
                        volId, task.getState().name(), oldGatewayId, gatewayId);
                CLDBProto.OffloadTask oTask = CLDBProto.OffloadTask.newBuilder(task)
                        .setGatewayId(gatewayId)
                        .build();
                status = updateOffloadStatusLocked(oTask, false, true, updateExternalState);
            }
            LOG.info("startVolumeAbort, volume:{} rescheduling/resending on gateway:{}", volId, gatewayId);
        }
        // The volume is marked pending on the gateway before the command is queued, so
        // dead-gateway handling can find it.
        addPendingTaskVolume(gatewayId, volId);
        CLDBProto.TierJobAbortCommand.Builder abortCmd = CLDBProto.TierJobAbortCommand.newBuilder();
        abortCmd.setVolumeId(volId).setOp(task.getOp());
        // Suspend options are attached only when a suspend request is present.
        if (suspendVolReq != null) {
            LOG.info("Abort request has suspend vol assign params for volume {}", volId);
            CLDBProto.TierJobAbortOptions abortOptions = buildAbortCommandOptions(owner, volId, suspendVolReq);
            abortCmd.setOptions(abortOptions);
        }
        CLDBProto.GatewayCommand.Builder gwCmd = CLDBProto.GatewayCommand.newBuilder()
                .setWork(CLDBProto.GatewayCommand.GatewayWork.ABORT_VOLUME_JOB)
                .addAbortCmds(abortCmd.build());
        CLDBProto.FileServerCommand.Builder tgCmd = CLDBProto.FileServerCommand.newBuilder()
                .setWork(CLDBProto.FileServerCommand.FileServerWork.GATEWAY_COMMAND)
                .setGwCmd(gwCmd.build());
        LOG.debug("Add abort volume offload for volume {} on gateway {}",
                volId, gatewayId);
        gatewayWorkAllocator.addFileServerWorkUnit(gatewayId, tgCmd.build());
        return 0;
    }
    /**
     * Checks that the volume is tiered with a known tier and a usable rule, then fills the start
     * command with volume id, rule, scan flag, op and root container. ignoreRule swaps in a rule
     * matching all files; otherwise a missing or deleted rule fails with 22.
     */
    private int makeVolumeTierOpCommand(int volId, CLDBProto.VolumeTierOp op, boolean ignoreRule,
                                          boolean ignoreRecallExpiry, boolean scanOptEn,
                                          CLDBProto.TierOffloadStartCommand.Builder osCmd,
                                          CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed. Volume " + volId + " does not exist");
            return 2;
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed. Volume " + volId + " doesn't exist");
            return 2;
        }

        String volumeName = volProps.getVolumeName();
        // Volumes without the offload flag, or with it false, are refused with 22.
        boolean offloadCapable = volProps.hasIsTierOffloadEnable() ? volProps.getIsTierOffloadEnable() : false;
        if (!offloadCapable) {
            setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed. Tiering not enabled for volume "
                            + volumeName);
            return 22;
        }
        CLDBProto.VolumeTieringProperties volTierProps = null;
        if (volProps.hasTierProps()) {
            volTierProps = volProps.getTierProps();
            CLDBProto.TierProperties tierProps = tierManager.tierLookup(volTierProps.getTierId());
            if (tierProps == null) {
                setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed for volume " + volumeName + ", " +
                        "No associated tier.");
                return 22;
            }
            CLDBProto.OffloadRuleProperties ruleProps = null;
            if (ignoreRule) {
                ruleProps = ruleManager.makeAllFilesRule();
            } else {
                if (volTierProps.hasRuleId() == false) {
                    setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed for volume " + volumeName
                            + ", No rule has been configured");
                    return 22;
                }
                int ruleId = volTierProps.getRuleId();
                ruleProps = ruleManager.ruleLookup(ruleId);
                if (ruleProps == null) {
                    setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed for volume " +  volumeName
                            + ", Associated offload rule got deleted");
                    return 22;
                }
            }

            osCmd.setVolumeId(volId).setRuleProps(ruleProps).setScanOptEn(scanOptEn).setOp(op)
                    .setVolumeRootCid(volProps.getRootContainerId());
            return 0;
        }
        setVolumeOffloadStatus(resp, "Volume " + op.name() + " failed. VolumeTiering properties not set for volume " + volumeName);
        return 22;
    }
    public void handleNewGateway(TierGateway gw){
    }
    /**
     * An assignment counts as in progress only in REVOKING or ASSIGNING, and only while the
     * proposed gateway exists and is active; a dead proposed gateway lets callers start over.
     */
    private boolean gwAssignInProgress(TierGateway propGw, CLDBProto.TierGatewayAssignState st) {
        if (propGw == null || !propGw.isActive()) {
            return false;
        }
        return ((st == CLDBProto.TierGatewayAssignState.REVOKING) || (st == CLDBProto.TierGatewayAssignState.ASSIGNING));
    }
    public int startVolumeOffloadLocked(int volId, CLDBProto.VolumeTierOp op, boolean ignoreRule, boolean ignoreRecallExpiry, boolean scanOptEn, CLDBProto.OffloadTask task, CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception{
        return startVolumeOffloadLocked(CLDBProto.RevokeSmOwner.GatewayManager, volId, op, ignoreRule, ignoreRecallExpiry, scanOptEn, task, resp);
    }
    /**
     * Queues an offload, recall or delete on the volume's gateway; the caller holds the locks.
     * Order: build the command, check suspension and gateway assignment, check readiness for
     * offload and delete, build the task, conflict-check and store it, mark it pending, then queue
     * START_VOLUME_OFFLOAD_OR_RECALL.
     */
    public int startVolumeOffloadLocked(CLDBProto.RevokeSmOwner owner, int volId, CLDBProto.VolumeTierOp op, boolean ignoreRule,
                                  boolean ignoreRecallExpiry, boolean scanOptEn, CLDBProto.OffloadTask task,
                                  CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {

        CLDBProto.TierOffloadStartCommand.Builder osCmd = CLDBProto.TierOffloadStartCommand.newBuilder();

        int status = makeVolumeTierOpCommand(volId, op, ignoreRule, ignoreRecallExpiry, scanOptEn, osCmd, resp);
        if (status != 0) {
            return status;
        }

        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volId + ", Volume info not available.");
            return 2;
        }

        // Suspended volumes are neither started nor reassigned: status 11.
        if(volInfo.isVolumeTieringSuspended()) {
            LOG.error("Not re-assigning gw as volume {} is suspended for assignment.", volId );
            return 11;
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        String volumeName = volProps.getVolumeName();

        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        // Read before the allocation check, which returns 0 only without changing the assignment,
        // so when 0 comes back this id is still the assigned gateway.
        long gatewayId = gwState.getGatewayId();
        // First check whether gateway is set and if this command can be sent
        status = checkAndAllocateGatewayForOwner(owner, volId, volInfo);
        if (status == 2) { // No Gateway
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", " +
                    "No gateway registered");
            return status;
        } else if (status== 37) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", " +
                    "Gateway not available.  Please retry after some time.");
            status = 11;
            return status;
        } else if (status == 11) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", " +
                    "Gateway not assigned yet.  Please retry after some time.");
            return status;
        } else if (status != 0) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", status: " + status);
            return status;
        }

        // Recall is queued without the readiness check that offload and delete require.
        if ((op == CLDBProto.VolumeTierOp.OFFLOAD) || (op == CLDBProto.VolumeTierOp.VOLUME_DELETE)) {
            if (!volInfo.readyForTaskSchedOnGw()) {
                setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName + ", " + "Gateway not ready yet.  Please retry after some time.");
                return 11;
            }
        }
        CLDBProto.OffloadTask oTask = null;
        // A fresh task starts in OFFLOAD_INIT with zero retries; a retry task keeps its state,
        // counters and retry count and is only moved to the current gateway.
        if (task == null) {
            oTask = CLDBProto.OffloadTask.newBuilder()
                    .setVolId(volId)
                    .setGatewayId(gatewayId)
                    .setState(CLDBProto.OffloadTaskState.OFFLOAD_INIT)
                    .setStatus(0)
                    .setNRetry(0)
                    .setOp(op)
                    .setIgnoreRule(ignoreRule)
                    .setStartTime(System.currentTimeMillis())
                    .build();
        } else {
            LOG.info("Offload task retry count {} for volumeId:{}", task.getNRetry(), volId);
            oTask = CLDBProto.OffloadTask.newBuilder(task)
                            .setGatewayId(gatewayId)
                            .build();
        }

        // Checked as an internal update; the short message goes to the caller and the verbose one
        // to the log.
        ConflictCheckStatus retStatus = new ConflictCheckStatus();
        boolean isAllowed = tierStore.canAcceptNewOffloadState(volId, oTask, false, retStatus);
        if (!isAllowed) {
            setVolumeOffloadStatus(resp, "Unable to start " + op.name() + " for " + volumeName +
                    ", " + retStatus.getErrorMsg());
            LOG.error("updateOffloadStatusLocked: " + "Invalid state transition for volume: {} errMsg: {}",
                     volId, retStatus.getVerboseErrorMsg());
            return retStatus.getStatus();
        }

        // Stored with the default flags, so the conflict check runs again as part of the write.
        status = updateOffloadStatusLocked(oTask);
        if (status != 0) {
            return status;
        }

        // The pending mark comes first, so dead-gateway handling finds the volume even before the
        // command is sent.
        addPendingTaskVolume(gatewayId, volId);

        CLDBProto.GatewayCommand.Builder gwCmd = CLDBProto.GatewayCommand.newBuilder()
                .setWork(CLDBProto.GatewayCommand.GatewayWork.START_VOLUME_OFFLOAD_OR_RECALL)
                .addOffloadStart(osCmd.build());
        CLDBProto.FileServerCommand.Builder tgCmd = CLDBProto.FileServerCommand.newBuilder()
                .setWork(CLDBProto.FileServerCommand.FileServerWork.GATEWAY_COMMAND)
                .setGwCmd(gwCmd.build());
        LOG.debug("Add volume offload for volume {} on gateway {}",
                volId, gatewayId);
        logAvMsg(volId, "Queuing offload task op: " + op.name());
        gatewayWorkAllocator.addFileServerWorkUnit(gatewayId, tgCmd.build());
        return 0;
    }
    /**
     * Cached count from the last checkHeartbeats run, not a fresh count.
     */
    public int getNumActiveGws() {
        gatewayLock.readLock().lock();
        try {
            return  this.numActiveGws;
        } finally {
            gatewayLock.readLock().unlock();
        }
    }
    /**
     * Heartbeat sweep. It counts gateways still heartbeating and collects those whose last
     * heartbeat is no longer valid, skipping ones already dead. The collected ones are marked dead
     * and returned, so callers can pass them to reschedDeadGwJobs.
     */
    public List<TierGateway> checkHeartbeats() {
        List<TierGateway> dyingGateways = new ArrayList<>();
        gatewayLock.writeLock().lock();
        try {
            numActiveGws = 0;
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isDead()) {
                    continue;
                }
                if (gateway.lastHeartBeatInvalid()) {
                    LOG.error("Gateway {} is not heartbeating. Mark as dead", gateway.getGatewayId());
                    dyingGateways.add(gateway);
                } else {
                    numActiveGws += 1;
                }
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
        // Marking dead happens after this lock section, in handleDeadGateways, which takes the
        // write lock again.
        if (dyingGateways.size() > 0) {
            handleDeadGateways(dyingGateways);
        }
        return dyingGateways;
    }
    public List<Common.Server> tierGatewayList() {
        List<Common.Server> tierGatewayList = new ArrayList<>();
        gatewayLock.readLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isDead() || gateway.lastHeartBeatInvalid()) {
                    continue;
                }
                // Only the gateway's registered server addresses are listed, and only for gateways
                // that are not dead and are still heartbeating.
                Common.Server gatewaySrv = Common.Server.newBuilder().setServerId(gateway.getGatewayId()).addAllIps(gateway.getGatewayInfo().getServerAddressesList()).build();

                tierGatewayList.add(gatewaySrv);
            }
        } catch (Exception e) {
            LOG.error("tierGatewayList failed with error", e);
        } finally {
            gatewayLock.readLock().unlock();
        }
        return tierGatewayList;
    }
    /**
     * Counts live gateways now, with the same test as tierGatewayList, instead of reading
     * numActiveGws.
     */
    private int getActiveGatewayCount() {
        int activeGateways = 0;

        gatewayLock.readLock().lock();
        try {
            // Compute number of gateways whose last heartbeat time is not expired
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isDead() || gateway.lastHeartBeatInvalid()) {
                    continue;
                }
                activeGateways++;
            }
        } finally {
            gatewayLock.readLock().unlock();
        }

        return activeGateways;
    }
    /**
     * Marks each gateway dead and gives the balancer one DeadGateway reason per gateway;
     * exceptions are logged and rethrown after unlocking.
     */
    private void handleDeadGateways(List<TierGateway> dyingGateways) {
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : dyingGateways) {
                gateway.setDead();
                gwBalancer.onNewBalanceReason(GatewayBalancer.BalanceReason.DeadGateway);
            }
        } catch (Exception e) {
            LOG.error("Exception in handleDeadGateways", e);
            throw e;
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    private void logAvMsg(int volId, String s) {
        LOG.info("AVM: TGH: volId: {} {}", volId, s);
    }
    private void logAvMsgDebug(int volId, String s) {
        LOG.debug("AVM: TGH: volId: {} {}", volId, s);
    }

    /**
     * Notifies of a new volume activated by the volume manager.
     * Assigns a tier gateway as necessary.
     *
     * @param volId Id of the new volume.
     * @return status of the operation
     */
    public int onNewActiveVolume(int volId) {
        // Handles a newly active volume. Non-tiered volumes need nothing and get 0; volumes
        // without a tier or backend volume get 22. Otherwise its tier properties are queued to all
        // gateways and a gateway is allocated under GatewayManager ownership, with a busy lock
        // reported as 11. The balancer is told of the new volume in every case that reaches the
        // locks.
        CLDBProto.VolumeProperties volProps =
                volumeManager.getVolumeProperties(volId);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);

        logAvMsgDebug(volId, "will check for volume assignment onNewActiveVolume");

        if ((volInfo == null) || (volProps == null)) {
            LOG.error("Gateway cannot be assigned. Volinfo not available for volId: {}", volId);
            return 22;
        }

        if (volProps.hasIsTierOffloadEnable() && volProps.getIsTierOffloadEnable()) {
        } else {
            LOG.debug("Volume is not a tiered volume, gateway not needed.  volid:{}", volId);
            return 0;
        }

        /**
         * Don't proceed if volume is not ready.
         */
        if (!volReadyForAssignment(volId)) {
            return 22;
        }

        // Properties are queued to all gateways before allocation starts.
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try {
            sendTierVolPropsToGateway(volInfo);
            int status = checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner.GatewayManager, volId, volInfo);
            if (status == 2) {
                logAvMsg(volId, "Gateway not available for assignment, volId: " + volId);
            } else if (status == 37) {
                logAvMsg(volId, "Unable to start assignment, curr owner: " + volInfo.revokeSmOwner().name());
                status = 11;
            } else if (status == 11) {
                logAvMsgDebug(volId, "Gateway in process of assignment, volId: " + volId);
            } else if (status != 0) {
                LOG.error("Gateway allocation error, volId : {} status :{}", volId, status);
            }
            gwBalancer.onNewBalanceReason(GatewayBalancer.BalanceReason.VolumeCreation);
            return status;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }
    /**
     * Only gateways still dead are handled, since one may have re-registered after the sweep;
     * delayed volumes are retried afterwards in any case.
     */
    public void reschedDeadGwJobs(List<TierGateway> gws) {
        for (TierGateway gw : gws) {
            if (gw.isDead()) {
                rescheduleDeadGatewayOffloads(gw);
            }
        }
        // Re-assign and/or re-start tasks of those volumes that are in paused state
        rescheduleDelayedTasks();
    }
    /**
     * True when the volume has moved on from deadGwId: it has a different valid gateway and no
     * assignment is running, or an assignment to a proposed gateway other than the dead one is
     * running. For example, current G2 with dead G1 and nothing in progress gives true, and
     * current G1 gives false.
     */
    private boolean gwReAssignedOrInProgress(VolumeInfoInMemory volInfo, long deadGwId) {
        CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
        long gwId = volGwState.getGatewayId();
        long propGwId = volGwState.getProposedGwId();
        boolean assignInProgress = gwAssignInProgress(
                getTierGateway(propGwId),
                volGwState.getAssignState());
        // if gateway has been re-assigned or it has been marked for re-assign
        return (gwId != TierGateway.INVALID_TIER_GATEWAY_ID
                        && gwId != deadGwId
                        && !assignInProgress)
                || (propGwId != deadGwId && assignInProgress);
    }
    /**
     * Evaluate volumes that are in paused state (e.g. has pending offload tasks and need to be re-assigned)
     */
    private void rescheduleDelayedTasks() {
        /**
         * TODO: Avoid locking here:
         * 1. Move TierGateway structures to concurrent data structures and avoid gateway locking
         * 2. Get rid of taskLock. Maybe a different mechanism to sync volumes and guard against race conditions
         *    for the same volume.
         */
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try {
            // Volumes are removed only after the loop, since removing from the set while iterating
            // it would throw. handledVols collects the ones done, including unknown volumes and
            // those whose ownership lock is held elsewhere.
            Set<Integer> handledVols = new HashSet<>();
            for (Integer volId : delayedTaskReschedVols) {
                // get volume info
                VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
                // Unknown volumes are dropped from the delayed set.
                if (volInfo == null) {
                    handledVols.add(volId);
                    LOG.trace("Not re-assigning gw. No volinfo for volId : {}", volId);
                    continue;
                }
                if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
                    LOG.trace("Unable to get owner lock for volId: {}", volId);
                    handledVols.add(volId);
                    continue;
                }

                try {
                    // A volume that lost its gateway has its task state checked for reset. If its
                    // job still runs, an assignment is started; only when that start succeeds does
                    // the volume move to the paused set and leave the delayed set.
                    if (isVolumeRevokedOrGatewayDead(volInfo)) {
                        tierTaskWrapper.checkForResetTaskStateLocked(volId);
                        if (tierTaskWrapper.isOffloadJobRunning(volId)) {
                            logAvMsg(volId, "rescheduleDelayedTasks, could not restart delayed task because of "
                                    + "gw dead or vol not assigned/assigning, triggering assignment");
                            if (assignGatewayLocked(volId, true) == 0) {
                                addVolIdToPausedVolumes(volId);
                                handledVols.add(volId);
                            }
                        }
                        continue;
                    }
                    // Assignment still running with no current gateway recorded: the volume is
                    // kept for a later pass.
                    if (isVolAssingInProgress(volInfo)) {
                        logAvMsg(volId, "rescheduleDelayedTasks, waiting for gw assignment to complete");
                        continue;
                    }
                } finally {
                    releaseSmLockWhenVolFree(volId, volInfo);
                }

                // Ready volumes get their unfinished task restarted and leave the set; the others
                // stay for the next call.
                if (volInfo.readyForTaskSchedOnGw()) {
                    logAvMsg(volId, "Handling delayed task for vol.");
                    tierTaskWrapper.restartUnfinishedTaskLocked(volId, false);
                    handledVols.add(volId);
                } else {
                    logAvMsg(volId, "vol not ready yet for sched");
                }
                if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                    logAvMsg(volId, "Unable to release sm lock in RDT.");
                }
            }
            delayedTaskReschedVols.removeAll(handledVols);
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }
    private boolean isVolumeRevokedOrGatewayDead(int volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return false;
        }
        return isVolumeRevokedOrGatewayDead(volInfo);
    }
    /**
     * True when the volume is unassigned, with an invalid gateway id in NONE or REVOKED, or when
     * its recorded gateway is dead; an unknown gateway id gives false.
     */
    private boolean isVolumeRevokedOrGatewayDead(VolumeInfoInMemory volInfo) {
        CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
        CLDBProto.TierGatewayAssignState currState = volGwState.getAssignState();
        // Condition indicating that volume is un assigned
        if (volGwState.getGatewayId() == TierGateway.INVALID_TIER_GATEWAY_ID
                && (currState == CLDBProto.TierGatewayAssignState.NONE
                || currState == CLDBProto.TierGatewayAssignState.REVOKED)) {
            LOG.debug("isVolumeRevokedOrGatewayDead, volId: {}, state: {}",
                    volInfo.getVolumeId(),
                    currState.toString());
            return true;
        }
        // Condition indicating that volume is assigned to a dead gateway
        TierGateway gateway = getTierGateway(volGwState.getGatewayId());
        if (LOG.isDebugEnabled()) {
            if (gateway == null) {
                LOG.debug("isVolumeRevokedOrGatewayDead, volId: {}, gw null", volInfo.getVolumeId());
            } else {
                LOG.debug("isVolumeRevokedOrGatewayDead, volId: {}, gw dead: {}", volInfo.getVolumeId(), gateway.isDead());
            }
        }
        return gateway == null ? false : gateway.isDead();
    }
    private boolean isVolAssingInProgress(int volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return false;
        }
        return isVolAssingInProgress(volInfo);
    }
    /**
     * Assignment counts as running when no current gateway is recorded and the state is ASSIGNING
     * or ASSIGNED.
     */
    private boolean isVolAssingInProgress(VolumeInfoInMemory volInfo) {
        CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
        CLDBProto.TierGatewayAssignState currState = volGwState.getAssignState();
        // Condition indicating that volume is being assigned to a gw
        if (volGwState.getGatewayId() == TierGateway.INVALID_TIER_GATEWAY_ID) {
            return (currState == CLDBProto.TierGatewayAssignState.ASSIGNING
                    || currState == CLDBProto.TierGatewayAssignState.ASSIGNED);
        } else {
            return false;
        }
    }
    /**
     * Reschedule all offload tasks of volumes assigned to a dead/inactive gateway
     * so that we can assign a new gateway to a volume with active or pending task.
     *
     * @param gateway A dead/inactive gateway.
     */
    private void rescheduleDeadGatewayOffloads(TierGateway gateway) {
        /**
         *
         * TODO: Avoid locking here:
         * 1. Move TierGateway structures to concurrent data structures and avoid gateway locking
         * 2. Get rid of taskLock. Maybe a different mechanism to sync volumes and guard against race conditions
         *    for the same volume.
         */
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try {
            /**
             * Remove all pending volumes of the dead gateway so that later checks
             * for pending volumes don't take its outdated entries into account.
             */
            Set<Integer> volumesWithPendingTask = new HashSet<>(gateway.clearPendingTaskVolumes());
            // Pending tasks were cleared from the dead gateway first, so later pending checks
            // ignore it. The set taken there, joined with the gateway's active volumes, decides
            // which volumes to examine.
            LOG.info("Rescheduling dead gw offloads for gw: {}, gwId: {}",
                    gwName(gateway),
                    gateway.getGatewayId());
            Set<Integer> allVolsForGw = new HashSet<>(gateway.getActiveVols());
            allVolsForGw.addAll(volumesWithPendingTask);

            for (Integer volId : allVolsForGw) {
                // get volume info
                VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
                if (volInfo == null) {
                    LOG.error("Not re-assigning gw. No volinfo for volId : {}", volId);
                    continue;
                }
                // Volumes whose ownership another owner holds are left to that owner.
                if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
                    logAvMsg(volId, "Dead gateway handling ignoring vol, " +
                            "Curr owner:" + volInfo.revokeSmOwner().name());
                    continue;
                }

                // if gateway has been re-assigned or it has been marked for re-assign, then ignore it
                if (gwReAssignedOrInProgress(volInfo, gateway.getGatewayId())) {
                    // The volume is already moving elsewhere. It is marked paused so its task
                    // restarts when the assignment completes; if it is already ASSIGNED, that
                    // restart is triggered now.
                    logAvMsg(volId, "Gateway reassigned or in progress.. ");
                    addVolIdToPausedVolumes(volId);
                    if (volInfo.getGatewayState().getAssignState()
                            == CLDBProto.TierGatewayAssignState.ASSIGNED) {
                        logAvMsg(volId, "Gateway already assigned.  Rescheduling");
                        handleGatewayAssignment(volId);
                    } else {
                        logAvMsg(volId, "Gateway assign in progress.  Will reschedule when assign completes");
                    }
                    continue;
                }

                // Only volumes with a pending task are moved; the others stay on the dead gateway.
                if (volumesWithPendingTask.contains(volId)) {
                    logAvMsg(volId, "reassign for dead gw. " +
                            gwName(gateway));
                    // Enable gw re-assign with reassign logic activated
                    int status = assignGatewayLocked(volId, true);
                    // A successful start leaves the volume paused, so handleGatewayAssignment
                    // deals with its task on the new gateway.
                    if (status == 0) {
                        long newGwId = volInfo.getProposedGwId();
                        LOG.info("Reassigning volume to a new gateway, volId : {}, new gwId : {}, new gw : {}",
                                volId, newGwId, gwName(newGwId));
                        addVolIdToPausedVolumes(volId);
                    } else if (status == 2) {
                        LOG.info("rescheduleDeadGatewayOffloads, no gw available vol {}", volId);
                    } else {
                        LOG.info("rescheduleDeadGatewayOffloads, assign vol: {}, failed for gw: {}, status: {}",
                                volId, gwName(gateway), status);
                    }
                    //
                    // Assignment failed: leave the volume assigning with the dead gw as proposed
                    // and reset its task state.
                    //
                    if (status != 0) {
                        // On failure the volume is left ASSIGNING with no current gateway and the
                        // dead gateway as proposed. Its task state is checked for reset, passing
                        // status == 2 as the third argument, which other calls label
                        // checkForReadyVol.
                        volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                        volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNING);
                        volInfo.setProposedGwId(gateway.getGatewayId());
                        tierTaskWrapper.checkForResetTaskStateLocked(volId, false, status == 2);
                        if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                            logAvMsg(volId, "Unable to release sm lock in RDG");
                        }
                    }
                } else {
                    // Volumes without a pending task give back ownership and stay recorded on the
                    // dead gateway.
                    if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                        logAvMsg(volId, "Unable to release sm lock in RDG2");
                    }
                    logAvMsg(volId, "Retaining same dead gw. " +
                            volId +
                            ", gwId : " + gateway.getGatewayId() +
                            ", gwName : " + gwName(gateway));
                }
            }
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }
    /**
     * Returns true only when the lock was released now. While the volume is queued for assignment
     * nothing is released and false comes back, which several callers log.
     */
    private boolean releaseSmLockWhenVolFree(int volId, VolumeInfoInMemory volInfo) {
        // Keep the SM lock while the volume is queued for assignment
        boolean released = false;
        if (!volsForAssignment.contains(new Integer(volId))) {
            logAvMsgDebug(volId, "Trying to release lock for owner: " +
                    CLDBProto.RevokeSmOwner.GatewayManager.name());
            released = volInfo.releaseRevokeSmLock(CLDBProto.RevokeSmOwner.GatewayManager);
            if (!released) {
                logAvMsg(volId, "Unable to release lock for curr owner: " +
                        volInfo.revokeSmOwner().name());
            }
        }
        return released;
    }
    /**
     * Examine each volume assigned to or being assigned to this gateway and resume
     * its assignment and pending tier jobs.
     *
     * @param gatewayId The gateway to examine.
     */
    private void assignVolsToGateway(long gatewayId) {
        /**
         *
         * TODO: Avoid locking here:
         * 1. Move TierGateway structures to concurrent data structures and avoid gateway locking
         * 2. Get rid of taskLock. Volume locks seem to provide guarantees here hopefully.
         */
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try{
            // Runs when a known gateway registers again. Each volume whose current or proposed
            // gateway is this one, and which is ready and not owned elsewhere, has its assignment
            // resumed according to its state.
            TierGateway gateway = getTierGateway(gatewayId);
            if (gateway == null) {
                return;
            }
            // The gateway's pending-task list is emptied first. Volumes in this copy are marked
            // paused again if their assignment restarts, or have their task state reset otherwise.
            Set<Integer> volumesWithPendingTasks = new HashSet<>(gateway.clearPendingTaskVolumes());
            for (Integer volId : volumeMap.getAllActiveInactiveVolumeIds()) {
                // get volume info
                VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
                if (volInfo == null) {
                    LOG.error("Ignoring volId : {}", volId);
                    continue;
                }
                if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
                    LOG.info("Unable to get owner lock for volId: {}", volId);
                    continue;
                }
                // Check readiness first, an assignment can't complete while the volume isn't ready.
                if (!volReadyForAssignment(volId)) {
                    logAvMsgDebug(volId, "Volume not ready for assignment.");
                    releaseSmLockWhenVolFree(volId, volInfo);
                    continue;
                }
                CLDBProto.VolumeTierGatewayState volumeGatewayInfo = volInfo.getGatewayState();
                long currentGatewayId = volumeGatewayInfo.getGatewayId();
                long propGwId = volumeGatewayInfo.getProposedGwId();
                if ((currentGatewayId == gatewayId)
                        || (propGwId == gatewayId)) {
                    // Do nothing
                } else {
                    // The volume is assigned to a different gateway, ignore
                    releaseSmLockWhenVolFree(volId, volInfo);
                    continue;
                }
                TierGateway currGw = getTierGateway(currentGatewayId);
                TierGateway propGw = getTierGateway(propGwId);
                CLDBProto.TierGatewayAssignState currState = volumeGatewayInfo.getAssignState();
                boolean gwAssignStarted = false;

                logAvMsg(volId,
                        "VolumeAssignment, checking for vol assignment on gw registration, " +
                                "curr state: " + currState.toString() +
                                " on " + gateway.printable());
                switch (currState) {
                    case NONE:
                        LOG.error("Invalid assignment state(NONE) state for volId: {} gwId: {}",
                                volId, gatewayId);
                        break;
                    // REVOKING away from this gateway resumes toward the proposed gateway if one
                    // is set, or picks one; gwAssignStarted records whether anything started.
                    case REVOKING:
                        if (currentGatewayId == gatewayId) {
                            int status = 0;
                            if (propGwId != TierGateway.INVALID_TIER_GATEWAY_ID) {
                                // A proposed gw already exists, resume assignment
                                status = startGatewayAssignment(volId, propGwId);
                            } else if (propGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
                                status = assignGatewayLocked(volId, true);
                            }
                            if (status == 0) {
                                gwAssignStarted = true;
                            }
                        }
                        break;
                    // REVOKED with this gateway still current resumes only if a proposed gateway
                    // exists; REVOKED with this gateway proposed starts assignment onto it.
                    case REVOKED:
                        if (currentGatewayId == gatewayId) {
                            // The volume has already been revoked, resume assignment
                            if (propGwId != TierGateway.INVALID_TIER_GATEWAY_ID) {
                                // A proposed gw already exists, resume assignment
                                startAssigning(volId, volInfo, propGw);
                                gwAssignStarted = true;
                            }
                        } else if (propGwId == gatewayId) {
                            startAssigning(volId, volInfo, propGw);
                            gwAssignStarted = true;
                        }
                        break;
                    // ASSIGNING toward this gateway is restarted toward it.
                    case ASSIGNING:
                        if (propGwId == gatewayId) {
                            startAssigning(volId, volInfo, propGw);
                            gwAssignStarted = true;
                        }
                        break;
                    // ASSIGNED to this gateway starts the assignment again toward the same
                    // gateway; ASSIGNED with this gateway only proposed is logged as invalid.
                    case ASSIGNED:
                        if (currentGatewayId == gatewayId) {
                            startAssigning(volId, volInfo, currGw);
                            gwAssignStarted = true;
                        } else if (propGwId == gatewayId) {
                            LOG.error("Invalid state, vol in ASSIGNED state, but prog gw is not invalid. " +
                                            "volId: {} prop gwId: {} prop gwName: {}",
                                    volId, gatewayId, gwName(propGw));
                        }
                        break;
                    default:
                        break;
                }

                if (volumesWithPendingTasks.contains(volId)) {
                    if (gwAssignStarted) {
                        logAvMsg(volId, "Marking vol for task schedule");
                        addVolIdToPausedVolumes(volId);
                    } else {
                        logAvMsg(volId,
                                "AssignVolsToGateway, Resetting task state for pending task on gw startup");
                        tierTaskWrapper.checkForResetTaskStateLocked(volId, false, true);
                    }
                }
                if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                    logAvMsg(volId, "Not released revoke sm lock in AVG.");
                }
            }
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }
    /**
     * Every insertion into the map goes through here and notifies subscribers, including repeated
     * registrations of a gateway already in the map, so subscribers may see addGateway more than
     * once for one gateway.
     */
    private void addTgIdToTGMap(Long gatewayId, TierGateway tg) {
        gatewayIdToTGMap.put(gatewayId, tg);

        for (TierGatewaySubscriber subscriber : subscribers) {
            subscriber.addGateway(tg);
        }
    }
    /**
     * Subscribers hear about a removal only when an entry existed.
     */
    private int removeTierGateway(Long gatewayId) {
        TierGateway gateway = gatewayIdToTGMap.remove(gatewayId);
        if (gateway != null) {
            for (TierGatewaySubscriber subscriber : subscribers) {
                subscriber.deleteGateway(gateway);
            }
        }
        return 0;
    }
    private void sendJobStatusToSubscribers(int volumeId) {
        for (TierGatewaySubscriber subscriber : subscribers) {
            subscriber.offloadTaskCompleted(volumeId);
        }
    }
    public TierGateway getTierGateway(long gatewayId) {
        return gatewayIdToTGMap.get(gatewayId);
    }
    /**
     * Marks the pending task on the volume's proposed gateway, not its current one; without a
     * proposed gateway nothing happens.
     */
    public void addPendingTaskVolume(int volId) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return;
        }
        long proposedGwId = volInfo.getGatewayState().getProposedGwId();
        if (proposedGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
            return;
        }
        addPendingTaskVolume(proposedGwId, volId);
    }
    /**
     * Marks the volume as having a pending task on the given gateway.
     * Does nothing if the gateway is unknown.
     *
     * @param gatewayId
     * @param volId
     */
    public void addPendingTaskVolume(long gatewayId, int volId) {
        TierGateway tg = gatewayIdToTGMap.get(gatewayId);
        if (tg == null) {
            return;
        }
        tg.addPendingTaskVolume(volId);
    }
    public void removePendingTaskVolume(long gatewayId, int volId) {
        TierGateway tg = gatewayIdToTGMap.get(gatewayId);
        if (tg == null) {
            return;
        }
        tg.removePendingTaskVolume(volId);
    }
    //
    private void updateGwVolCounts() {
        // Refreshes the volume count of each active gateway under the read lock, before
        // getNewGateway reads them.
        gatewayLock.readLock().lock();

        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isActive()) {
                    gateway.updateVolCount();
                }
            }
        } finally {
            gatewayLock.readLock().unlock();
        }
    }
    /**
     * Picks the active gateway with the fewest volumes, and on ties the first in map iteration
     * order. For example, counts A 3, B 1, C 1 give B or C, whichever the map yields first. No
     * active gateway gives INVALID_TIER_GATEWAY_ID. Counts are refreshed and read under separate
     * read locks.
     */
    private long getNewGateway() {
        updateGwVolCounts();

        gatewayLock.readLock().lock();

        long assignedGwId = TierGateway.INVALID_TIER_GATEWAY_ID;
        try {
            //
            // In case of equal volume counts on 2 or more gws, the first
            // qualifying gw is selected.
            //
            int min = Integer.MAX_VALUE;
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isActive()) {
                    // Get count of volumes assigned
                    int nc = gateway.getNumVols();
                    if (nc < min) {
                        min = nc;
                        assignedGwId = gateway.getGatewayId();
                    }
                }
            }
        } finally {
            gatewayLock.readLock().unlock();
        }

        return assignedGwId;
    }

  /**
   * Reports the gateway assignment of one named volume, or of all active and inactive tiered
   * volumes. A named volume that is unknown or not tiered sets status 2 or 22; in all-volumes mode
   * such volumes are skipped and the status is left alone.
   */
  public CLDBProto.TierVolumeGatewayLookupResponse lookupTierVolumeGatewayState(
                    RpcCallContext c, CLDBProto.TierVolumeGatewayLookupRequest tgReq) throws Exception {
    CLDBProto.TierVolumeGatewayLookupResponse.Builder resp
                    = CLDBProto.TierVolumeGatewayLookupResponse.newBuilder().setStatus(0);
    gatewayLock.readLock().lock();
    try {
      Set<Integer> volList = new HashSet<>();
      // A name is resolved to an id first; a negative id means unknown, status 2.
      if (tgReq.hasVolName()) {
        LOG.debug("Looking up gw state for vol: {}", tgReq.getVolName());
        int volId = volumeMap.getVolumeIdFromName(tgReq.getVolName());
        if (volId < 0) {
          LOG.error("No volId for vol: {}", tgReq.getVolName());
          return resp.setStatus(2).build();
        }
        volList.add(new Integer(volId));
      } else {
        LOG.debug("Looking up gw state for all vols.");
        // All-volumes mode covers active volumes and inactive tiered ones.
        volList.addAll(volumeMap.getActiveVolumeIds());
        volList.addAll(volumeMap.getInactiveTieredVolumeIds());
      }
      // Properties are read again per volume, so volumes that vanished or stopped being tiered
      // since the list was built are skipped.
      for (Integer volId : volList) {
        // Reread volume props
        CLDBProto.VolumeProperties volProps =
                volumeManager.getVolumeProperties(volId);
        if (volProps == null) {
          if (tgReq.hasVolName()) {
            LOG.error("No volId for vol: {}", tgReq.getVolName());
            resp.setStatus(2);
          }
          continue;
        }
        // Check if still a tiering vol
        if (!volProps.getIsTierOffloadEnable()) {
          if (tgReq.hasVolName()) {
            LOG.error("Vol is not tiering enabled, vol name:{}", tgReq.getVolName());
            resp.setStatus(22);
          }
          continue;
        }
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId.intValue(), true);
        if (volInfo == null) {
          if (tgReq.hasVolName()) {
            resp.setStatus(2);
          }
          continue;
        }
        CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
        CLDBProto.TierVolumeGatewayLookupAssignState.Builder volState
                = CLDBProto.TierVolumeGatewayLookupAssignState.newBuilder()
                .setVolumeId(volId).setVolName(volProps.getVolumeName())
                .setGwAssignState(gwState)
                .setAssignSuspended(volInfo.isVolumeTieringSuspended());
        // Reports which owner is driving a revoke, or None.
        if (volInfo.revokeInProgress()) {
          volState.setAssignmentOwner(volInfo.revokeSmOwner().name());
        } else {
          volState.setAssignmentOwner("None");
        }
        TierGateway currentGateway = getTierGateway(gwState.getGatewayId());
        if (currentGateway != null) {
          volState.setCurrGwActive(currentGateway.isActive());
        } else {
          volState.setCurrGwActive(false);
        }
        volState.setCurrGwName(gwName(currentGateway));
        TierGateway propGw = getTierGateway(gwState.getProposedGwId());
        if (propGw != null) {
          volState.setPropGwActive(propGw.isActive());
        } else {
          volState.setPropGwActive(false);
        }
        volState.setPropGwName(gwName(propGw));
        resp.addVolAssignStates(volState.build());
      }
    } finally {
      gatewayLock.readLock().unlock();
    }
    LOG.debug("Returning vol-gw status");
    return resp.build();
  }
  /**
   * Reports each gateway, or one requested id, with its name, active flag and the volume
   * assignment details the gateway fills in; an unknown requested id sets status 2.
   */
  public CLDBProto.TierGatewayLookupResponse lookupTierGatewayState(
                    RpcCallContext c, CLDBProto.TierGatewayLookupRequest tgReq) throws Exception {
    CLDBProto.TierGatewayLookupResponse.Builder resp
                  = CLDBProto.TierGatewayLookupResponse.newBuilder().setStatus(0);
    gatewayLock.readLock().lock();
    try {
      Set<Long> gwIds = new HashSet<>();
      if (tgReq.hasGatewayId()) {
        LOG.debug("Returning state for gwId: {}", tgReq.getGatewayId());
        gwIds.add(tgReq.getGatewayId());
      } else {
        LOG.debug("Returning state for all gws.");
        gwIds.addAll(gatewayIdToTGMap.keySet());
      }
      for (Long gwId : gwIds) {
        TierGateway gateway = getTierGateway(gwId.longValue());
        if (gateway == null) {
          if (tgReq.hasGatewayId()) {
            LOG.error("No gw with id: {}", tgReq.getGatewayId());
            resp.setStatus(2);
          }
          continue;
        }
        CLDBProto.TierGatewayLookupGwState.Builder gwState
                = CLDBProto.TierGatewayLookupGwState.newBuilder()
                           .setGatewayId(gateway.getGatewayId())
                           .setName(gwName(gateway))
                           .setActive(gateway.isActive());
        gateway.populateVolumesAssignmentState(gwState);
        resp.addGateways(gwState.build());
      }
    } finally {
      gatewayLock.readLock().unlock();
    }
    LOG.debug("Returning gw status");
    return resp.build();
  }
  // Outcome of comparing a gateway's FCR volume state with the CLDB's view
  class FcrCheckResult {
    /**
     * Output of hasFcrConflict, reset on each call: errMsg describes the mismatch, and
     * cldbVolStatus carries the CLDB's view to send back for verification.
     */
    String errMsg;
    CLDBProto.MastGwFcrVolStatus cldbVolStatus;
  }
  /**
   * Compares what a gateway says runs on a volume with the CLDB's task store. Returns true on any
   * mismatch of gateway id, running flag, op type or abort-in-progress flag, and always fills
   * result.cldbVolStatus with the CLDB view.
   */
  private boolean hasFcrConflict(
                    int volId, long fcrGwId,
                    VolumeInfoInMemory volInfo,
                    boolean fcrVolTaskRunning, CLDBProto.VolumeTierOp fcrOpType,
                    boolean fcrAbortInProgress,
                    FcrCheckResult result) {
    boolean conflict = false;
    boolean offTaskRunning = false;
    boolean offAip = false;
    boolean compTaskRunning = false;
    boolean compAip = false;

    CLDBProto.VolumeTierOp offloadOpType = CLDBProto.VolumeTierOp.TIEROP_NONE;
    CLDBProto.MastGwFcrVolStatus.Builder volStatus =
            CLDBProto.MastGwFcrVolStatus.newBuilder();

    result.errMsg = "";
    result.cldbVolStatus = null;

    CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
    long gatewayId = gwState.getGatewayId();
    long propGwId = gwState.getProposedGwId();
    CLDBProto.TierGatewayAssignState currState = gwState.getAssignState();

    // Check for offload task running
    CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
    // Offload task state to flags: terminal states are idle; PAUSED, INIT and START are running;
    // ABORT_START is running with abort in progress.
    if (oTask != null) {
      offloadOpType = oTask.getOp();
      CLDBProto.OffloadTaskState tState = oTask.getState();
      switch (tState) {
        case OFFLOAD_FAIL:
        case OFFLOAD_END:
        case OFFLOAD_ABORT_END:
          offTaskRunning = false;
          offAip = false;
          break;

        case OFFLOAD_PAUSED:
          offTaskRunning = true;
          offAip = false;
          break;

        case OFFLOAD_INIT:
        case OFFLOAD_START:
          offTaskRunning = true;
          offAip = false;
          break;

        case OFFLOAD_ABORT_START:
          offTaskRunning = true;
          offAip = true;
          break;

        default:
          break;
      }
    }

    // Check for compaction task running
    CLDBProto.CompactionTask cTask = tierStore.compactionTaskLookup(volId);
    // Compaction states map the same way, PAUSED also counting as running.
    if (cTask != null) {
      CLDBProto.CompactionTaskState tState = cTask.getState();
      switch (tState) {
        case COMPACTION_INIT:
        case COMPACTION_START:
          compTaskRunning = true;
          compAip = false;
          break;

        case COMPACTION_FAIL:
        case COMPACTION_END:
        case COMPACTION_ABORT_END:
          compTaskRunning = false;
          compAip = false;
          break;

        case COMPACTION_ABORT_START:
          compTaskRunning = true;
          compAip = true;
          break;

        case COMPACTION_PAUSED:
            compTaskRunning = true;
            compAip = false;
            break;

        default:
          break;
      }
    }

    // Update FCR vol status
    volStatus.setVolumeId(volId);
    // When both jobs run, the CLDB view reports compaction.
    if (compTaskRunning) {
      volStatus.setVolTaskRunning(true).setVolOpType(CLDBProto.VolumeTierOp.COMPACTION)
              .setVolAbortInProgress(compAip);
    } else if (offTaskRunning) {
      volStatus.setVolTaskRunning(true).setVolOpType(offloadOpType).setVolAbortInProgress(offAip);
    } else {
      volStatus.setVolTaskRunning(false);
    }
    result.cldbVolStatus = volStatus.build();

    if (LOG.isDebugEnabled()) {
      logAvMsgDebug(volId, "fcr, fcrGwId:" + fcrGwId +
              ", fcrVolRunning: " + fcrVolTaskRunning + ", fcrOpType: " + fcrOpType +
              ", fcrAip: " + fcrAbortInProgress);
      logAvMsgDebug(volId, "cldb, gwId: " + gatewayId +
              ", pGwId: " + propGwId +
              ", off running: " + offTaskRunning + ", optype: " + offloadOpType +
              ", offAip: " + offAip +
              ", comp running: " + compTaskRunning + ", compAip: " + compAip
      );
    }

    // Now check for gw id. If no currGw, then use propGwId
    long gwIdToCheck = (gatewayId != TierGateway.INVALID_TIER_GATEWAY_ID) ? gatewayId : propGwId;
    // The gateway's id is compared with the current gateway, or with the proposed one when no
    // current gateway is set; for example, a volume ASSIGNING to G2 with no current gateway
    // matches a report from G2.
    if (gwIdToCheck != fcrGwId) {
      result.errMsg = "Gateway ID mismatch, CLDB gwId: " + gatewayId + ", propGwId: " + propGwId
              + ", gw fcr gwId: " + fcrGwId + ", assign state: " + currState;
      return true;
    }

    // When the gateway reports a task, exactly one job of the reported kind must run on the CLDB
    // side, with a matching op for offloads and a matching abort flag. When it reports none, any
    // running job or abort on the CLDB side is a conflict.
    if (fcrVolTaskRunning) {
      // Check if task is running
      if (!offTaskRunning && !compTaskRunning) {
        result.errMsg = "Task state mismatch, cldb: no task running, gw fcr: task running"
                + ", fcr op type: " + fcrOpType;
        return true;
      } else if (fcrOpType == CLDBProto.VolumeTierOp.COMPACTION) {
        // Check if compaction is running only, fcr and task opType match
        if (compTaskRunning && !offTaskRunning) {
          // Check for abort in progress
          if (fcrAbortInProgress != compAip) {
            result.errMsg = "Compaction Abort state mismatch, CLDB abort state: " + compAip
                    + ", GW FCR abort state: " + fcrAbortInProgress;
            return true;
          }
        } else {
          if (offTaskRunning) {
            result.errMsg = "Task state mismatch, CLDB task: offload, opType: " + offloadOpType
                    + ", GW FCR task: compaction";
          } else {
            result.errMsg = "Task state mismatch, CLDB: compaction not running, GW FCR: compaction running";
          }
          return true;
        }
      } else {
        // Check if only offload task is running in offload mode
        if (offTaskRunning && !compTaskRunning) {
          // offload opType must match
          if (fcrOpType != offloadOpType) {
            result.errMsg = "Task state mismatch, CLDB optype: " + offloadOpType
                    + ", GW FCR optype: " + fcrOpType;
            return true;
          }
          if (fcrAbortInProgress != offAip) {
            result.errMsg = "Offload abort state mismatch, CLDB abort state: " + offAip
                    + ", GW FCR abort state: " + fcrAbortInProgress;
            return true;
          }
        } else {
          if (compTaskRunning) {
            result.errMsg = "Task state mismatch, CLDB task: compaction, GW FCR task: offload"
              + ", opType: " + fcrOpType;
          } else {
            result.errMsg = "Task state mismatch, CLDB task: no offload task running"
              + ", GW FCR task: offload, opType: " + fcrOpType;
          }
          return true;
        }
      }
    } else {
      // gw fcr task false
      // If cldb task running, or cldb task abort in progress
      // or comp abort in progress, log a conflict
      if (offTaskRunning || compTaskRunning || offAip || compAip) {
        result.errMsg = "Task state mismatch, CLDB task state: true, GW FCR task state: false";
        return true;
      }
    }
    return false;
  }
  /**
   * Checks a batch of a gateway's per-volume task reports. On an unverified report, conflicts are
   * counted on the gateway and the CLDB view is queued back as a verify command. On a verified
   * report, conflicts raise the FCR mismatch alarm, listing up to 5 volume ids. The last request
   * of a batch clears the alarm when clearFcrConflicts reports zero.
   */
  public CLDBProto.MastGwFcrResponse
  processFcrRequest(RpcCallContext c, CLDBProto.MastGwFcrRequest req) throws Exception {
    CLDBProto.MastGwFcrResponse.Builder resp
                  = CLDBProto.MastGwFcrResponse.newBuilder().setStatus(0);

    gatewayLock.writeLock().lock();
    try {
      long gatewayId = 0;
      long cldbTimeSeconds = 0;
      boolean verifiedFcr = false;
      String alarmVolsStr = "";
      int nVolsWithFcrConflict = 0;
      boolean lastReqInBatch = false;

      if (!req.hasGatewayId()) {
        return resp.setStatus(22).build(); // EINVAL
      }
      gatewayId = req.getGatewayId();
      TierGateway tg = gatewayIdToTGMap.get(gatewayId);
      if (tg == null) {
        logAvMsgDebug(0, "invalid gw id, given gwId: " + gatewayId);
        return resp.setStatus(22).build(); // EINVAL
      }
      if (req.hasCldbTimeSeconds()) {
        cldbTimeSeconds = req.getCldbTimeSeconds();
      }
      if (req.hasVerifyVolStatus()) {
        verifiedFcr = req.getVerifyVolStatus();
      }
      if (req.hasLastReqInBatch()) {
        lastReqInBatch = req.getLastReqInBatch();
      }
      CLDBProto.MastGwVerifyFcrVolStatus.Builder verifyVolStatus = null;
      // The verify builder exists only for unverified reports, which is the only path that adds to
      // it.
      if (!verifiedFcr) {
        verifyVolStatus = CLDBProto.MastGwVerifyFcrVolStatus.newBuilder();
      }
      logAvMsgDebug(0, "Got FCR from gwId: " + gatewayId + ", gw: " + tg.getHostname() +
              ", verified: " + verifiedFcr + ", last: " + lastReqInBatch +
              ", nvols: " + req.getVolStatusCount());
      //
      // do processing
      // Not doing timestamp check!
      //
      FcrCheckResult fcrResult = new FcrCheckResult();
      fcrResult.cldbVolStatus = null;
      // One result object is reused across entries; hasFcrConflict resets it at the start of each
      // call.
      for (int i = 0; i < req.getVolStatusCount(); i++) {
        CLDBProto.MastGwFcrVolStatus volStatus = req.getVolStatus(i);
        int volId = 0;
        boolean volTaskRunning = false;
        CLDBProto.VolumeTierOp opType = CLDBProto.VolumeTierOp.OFFLOAD;
        boolean abortInProgress = false;

        // Entries lacking a volume id or task flag, entries for unknown volumes, and running
        // entries without an op type are skipped and never count as conflicts.
        if (!(volStatus.hasVolumeId() && volStatus.hasVolTaskRunning())) {
          logAvMsgDebug(volId, "Invalid FcrVolStatus, no volId, or volTask state");
          continue;
        }
        volId = volStatus.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
          logAvMsgDebug(volId, "Unable to find volId state for FCR check");
          continue;
        }
        volTaskRunning = volStatus.getVolTaskRunning();
        // opType stays OFFLOAD and abortInProgress false when the gateway reports no task;
        // hasFcrConflict does not look at them in that case.
        if (volTaskRunning) {
          if (!volStatus.hasVolOpType()) {
            logAvMsgDebug(volId, "Invalid FcrVolStatus, no opType");
            continue;
          }
          opType = volStatus.getVolOpType();
          if (volStatus.hasVolAbortInProgress()) {
            abortInProgress = volStatus.getVolAbortInProgress();
          }
        }
        // Check if the tiering state matches
        boolean conflict = hasFcrConflict(volId, gatewayId, volInfo, volTaskRunning, opType,
                abortInProgress, fcrResult);
        if (conflict) {
          ++nVolsWithFcrConflict;
          // A verified conflict means the CLDB already sent its view and the gateway still
          // disagrees. The first 5 ids are joined for the alarm text; for example, 7 conflicts
          // list 5 ids. The "and possibly more vols" suffix is appended even for a single
          // conflict.
          if (verifiedFcr) {
            LOG.error("MastGateway FCR conflict, volId: {} {}", volId, fcrResult.errMsg);
            // Conflict even though CLDB requested the verification
            // raise alarm. Max 5 vol ids
            if (nVolsWithFcrConflict <= 5) {
              if (nVolsWithFcrConflict == 1) {
                alarmVolsStr = "" + volId;
              } else {
                alarmVolsStr = alarmVolsStr + ", " + volId;
              }
            }
          } else {
            // Conflict detected, request verification of volume state
            logAvMsg(volId, "MastGateway FCR to verify, " + fcrResult.errMsg);
            verifyVolStatus.addVolStatus(fcrResult.cldbVolStatus);
          }
        }
      }
      // Conflict detected, raise alarm or send verify message
      if (nVolsWithFcrConflict != 0) {
        if (verifiedFcr) {
          // Raise alarm
          alarmVolsStr = alarmVolsStr + " and possibly more vols";
          logAvMsg(0, "Raising alarm, gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                  ", nvols: " + nVolsWithFcrConflict);
          String msg = "Detected MastGateway FCR conflict: " + tg.getHostname()
                  + ", gwId: " + gatewayId + ", vols: " + alarmVolsStr;
          Server s = topology.getServer(gatewayId);
          if (s != null) {
            NodeAlarms nAlarms = s.getAlarmHandle();
            if (nAlarms != null) {
              nAlarms.raiseAlarm(Common.AlarmId.NODE_ALARM_MASTGATEWAY_FCR_MISMATCH,
                      null, msg);
            }
          }
        } else {
          // Counted on the gateway for the batch's last request; a failure to queue the verify
          // command is only logged.
          tg.addNumFcrConflicts(nVolsWithFcrConflict);
          // Send verify message
          logAvMsg(0, "Sending verify to gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                  ", nvols: " + nVolsWithFcrConflict);
          CLDBProto.FileServerCommand fsWork = null;
          fsWork = CLDBProto.FileServerCommand.newBuilder()
                  .setWork(CLDBProto.FileServerCommand.FileServerWork.VERFIY_FCR_VOL_STATUS)
                  .setVerifyFcrVols(verifyVolStatus.build())
                  .build();
          try {
            gatewayWorkAllocator.addFileServerWorkUnit(gatewayId, fsWork);
          } catch (Exception e) {
            LOG.error("sending verify fcr vol status failed for gateway:{}, e:{}",
                    tg.printable(), e);
            // Failure is only logged, not rethrown
          }
        }
      }
      // check for last request, alarm clear
      if (lastReqInBatch) {
        // Clear alarm
        int nConflictsInBatch = tg.clearFcrConflicts();
        logAvMsgDebug(0, "last Req, gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                ", nconflicts: " + nConflictsInBatch);
        // Only a batch whose counted conflicts total zero clears the alarm.
        if (nConflictsInBatch == 0) {
          Server s = topology.getServer(gatewayId);
          if (s != null) {
            NodeAlarms alarmObj = s.getAlarmHandle();
            if (alarmObj != null) {
              alarmObj.clearAlarmInBackGround(Common.AlarmId.NODE_ALARM_MASTGATEWAY_FCR_MISMATCH, null, null);
              logAvMsg(0, "clearing alarm, gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                      ", nconflicts: " + nConflictsInBatch);
            }
          }
        }
      }
      // update new fcr interval, if it has been changed
      if (tg.getFcrIntervalChanged()) {
        logAvMsgDebug(0, "sending fcr interval, gwId: " + gatewayId + ", gw: " + tg.getHostname() +
                ", interval: " + conf.getParamMastGwFcrIntervalSecs());
        resp.setFcrIntervalSecs(conf.getParamMastGwFcrIntervalSecs());
        tg.setFcrIntervalChanged(false);
      }
    } finally {
      gatewayLock.writeLock().unlock();
    }
    return resp.build();
  }
  /**
   * Parallel lists per requested gateway: id, dead flag, reassignment readiness and dead time. An
   * unknown id returns 22 with the entries added so far.
   */
  public CLDBProto.SlaveGatewayStatusResponse
  getSlaveGatewayStatus(RpcCallContext c, CLDBProto.SlaveGatewayStatusRequest req) throws Exception {
    CLDBProto.SlaveGatewayStatusResponse.Builder resp;
    resp = CLDBProto.SlaveGatewayStatusResponse.newBuilder()
                    .setStatus(0);
    for (int i = 0; i < req.getGatewayIdCount(); i++) {
      TierGateway tg = gatewayIdToTGMap.get(req.getGatewayId(i));
      if (tg == null) {
        return resp.setStatus(22).build(); // EINVAL
      }
      resp.addGatewayId(tg.getGatewayId());
      resp.addIsDead(tg.isDead());
      resp.addIsReschedulable(tg.readyForVolReassignment());
      resp.addDeadTimeStamp(tg.getDeadTime());
    }
    return resp.build();
  }

    /**
     * Tells a caller which gateway serves a volume, and may start a reassignment, returning 11 so
     * the caller asks again. Status 74 without a volume id, 2 for missing or deleting volumes, 22
     * for non-tiered ones, and 11 while ownership is held elsewhere, an assignment runs, or the
     * gateway is not active.
     */
    public CLDBProto.VolumeTierGatewayResponse getTierGateway(RpcCallContext c,
            CLDBProto.VolumeTierGatewayRequest tgReq) throws Exception {
        CLDBProto.VolumeTierGatewayResponse.Builder resp =
            CLDBProto.VolumeTierGatewayResponse.newBuilder().setStatus(0);

        if (!tgReq.hasVolumeId()) {
            return resp.setStatus(74).build();
        }

        final int volId = tgReq.getVolumeId();
        CLDBProto.VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId);
        if (volProps == null || volProps.getDeleteInProg() || volInfo == null) {
            return resp.setStatus(2).build();
        }

        if (!volInfo.isTierOffloadEnabled()) {
            return resp.setStatus(22).build();
        }

        // take revokeSm lock for entire request processing time, which may include 'on demand' sm processing in this method
        if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
            logAvMsg(volId, "Unable to get lock for" + " volId: " + volId +
                    ", curr owner: " + volInfo.revokeSmOwner().name());
            return resp.setStatus(11).build();
        }

        // take gateway lock, followed by taskLock
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
            CLDBProto.TierGatewayAssignState currState = volGwState.getAssignState();
            TierGateway propGw = getTierGateway(volGwState.getProposedGwId());
            TierGateway currentGateway = getTierGateway(volGwState.getGatewayId());
            boolean assignInProgress = gwAssignInProgress(propGw, currState);

            LOG.trace("Got vol request for volId:{}, assign in progress: {}", volId, assignInProgress);

            /* If gateway change timer is expired, check if we can change the gw.
             * Do this only if assign is not in progress for this volume */
            if (!assignInProgress) {
                // No gateway, or a gateway due for replacement with no pending task: a new
                // assignment starts and the caller gets 11 to retry, or the allocation error.
                if (currentGateway == null || (isVolAssignmentRequiredAndReady(volInfo, currentGateway) && !volHasPendingTask(volId, volInfo))) {
                    LOG.info("Refreshing gateway for volId: {}", volId);
                    int status = assignGatewayLocked(volId, true);
                    if (status == 0) {
                        // We return eagain here so that we can retry again.
                        LOG.info("Setting status to: EAGAIN");
                        resp.setStatus(11);
                    } else {
                        LOG.info("Setting status to: {}", status);
                        resp.setStatus(status);
                    }
                    return resp.build();
                }
            }

            Common.GatewayInfo.Builder gwInfoB = Common.GatewayInfo.newBuilder();

            // Without a current gateway the assignment state picks the status: NONE or ASSIGNED
            // give 2, REVOKING and ASSIGNING give 11, anything else 22.
            if (currentGateway == null) {
                switch(currState) {
                    case NONE:
                    {
                        logAvMsg(volId, "Gateway not assigned to vol: " + volId);
                        resp.setStatus(2);
                        break;
                    }

                    case REVOKING:
                    case ASSIGNING:
                        // should be a rare case, fail with eagain
                        resp.setStatus(11);
                        break;

                    case ASSIGNED:
                        // should be a rare case
                        LOG.error("Gateway state is assigned, while there is no gw." +
                                "  volId : {} gwId: {}", volId, volGwState.getGatewayId());
                        resp.setStatus(2);
                        break;

                    default:
                        resp.setStatus(22);
                        break;
                }

                return resp.build();
            }

            // A current gateway that is not active gives 11, and the caller retries.
            if (!currentGateway.isActive()) {
                return resp.setStatus(11).build();
            }

            gwInfoB.setGatewayId(volGwState.getGatewayId());
            currentGateway.populateLocations(gwInfoB, tgReq.getIpType());
            resp.setGatewayInfo(gwInfoB.build());
            resp.setVolumeId(volId);
            // EC tier details are added only when asked for; the stripe depth falls back to 4 MB
            // when volume info reports 0.
            if (tgReq.hasNeedECTierProps() && tgReq.getNeedECTierProps()) {
                resp.setIsECTier(volProps.getTierProps().hasEcVolProps());
                if (volProps.getTierProps().hasEcVolProps()) {
                    resp.setEcStripeDepthMB(volInfo.getECStripeDepthMB() != 0 ? volInfo.getECStripeDepthMB() :
                            4L);
                }
            }

            if (LOG.isDebugEnabled()) {
                Common.GatewayInfo gwInfo = resp.getGatewayInfo();
                LOG.debug("Vol to GW Info For VolId: {} gw: {} IP Type: {} Internal IP Addresses: {} GW Port: {} External IP" +
                                " Addresses: {} External Ports: {}",
                        volId, volGwState.getGatewayId(), tgReq.getIpType(),
                        Util.printIPAddressesWithHostname(gwInfo.getServerAddressesList()), gwInfo.getPort(),
                        Util.printIPAddressesWithHostname(gwInfo.getExternalIPsList()),
                        Util.printPorts(gwInfo.getExternalPortsList()));
            }
            resp.setStatus(0);
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
            // Ownership is given back after the locks, unless the volume is queued for assignment.
            if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                logAvMsgDebug(volId, "Not released revoke sm lock in GTG.");
            }
        }

        return resp.build();
    }
    private int assignGatewayLocked(int volId, boolean refresh) {
        return assignGatewayLocked(volId, refresh, TierGateway.INVALID_TIER_GATEWAY_ID);
    }
    /**
     * Starts moving the volume to recommendedGwId, or to the least-loaded active gateway when none
     * is given. Returns 22 for unknown or unready volumes, or when refresh is false and a gateway
     * is already set, and 2 when no gateway exists, after resetting task state while the caller
     * still holds the locks.
     */
    private int assignGatewayLocked(int volId, boolean refresh, long recommendedGwId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return 22;
        }

        if (!volReadyForAssignment(volId)) {
            logAvMsgDebug(volId, "Volume not ready for assignment.");
            return 22;
        }

        long currGwId = volInfo.getGatewayId();
        if (!refresh && (currGwId != TierGateway.INVALID_TIER_GATEWAY_ID)) {
            LOG.error("assignGateway must be called only when vol does not have an assigned gw.");
            return 22;
        }

        // No gateway recommended, get new gateway.
        if (recommendedGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
            recommendedGwId = getNewGateway();
        }

        if (recommendedGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
            LOG.error("volId : {} no gateway to assign.", volId);
            // Cleanup reset failure for this vol. This needs to be done with lock held.
            tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
            return 2;
        }

        // A start that fails with 2, unknown volume or proposed gateway, also resets task state.
        int status = startGatewayAssignment(volId, recommendedGwId);
        if (status == 2) {
            logAvMsg(volId, "assignGateway failed due to no gw available, checking for task reset");
            // Cleanup reset failure for this vol. This needs to be done with lock held.
            tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
        }
        return status;
    }
    /**
     * Starts or polls a revoke, returning 0 only once neither a current nor a proposed gateway
     * remains, else 11. From ASSIGNED it tells the gateway to drop the volume, moves to REVOKING
     * with no proposed gateway and queues the volume. checkGatewayAssignments later sets REVOKED
     * and clears the id, after which a new call returns 0.
     */
    private int revokeGatewayLocked(int volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return 22;
        }

        CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
        CLDBProto.TierGatewayAssignState currState = volGwState.getAssignState();
        long currGwId = volGwState.getGatewayId();
        long propGwId = volGwState.getProposedGwId();

        if (currGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
            if (propGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
                logAvMsg(volId, "VolumeRevoke completed/already in revoked state");
                return 0;
            } else {
                return 11;
            }
        }

        // Only ASSIGNED starts a revoke here; other states with a current gateway just report 11.
        if (currState == CLDBProto.TierGatewayAssignState.ASSIGNED) {
            TierGateway currGw = getTierGateway(currGwId);
            if (currGw != null) {
                currGw.delVolId(volId); // Begin revoking on current gateway.
            }

            // Move state machine to revoking
            volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.REVOKING);
            volInfo.setProposedGwId(TierGateway.INVALID_TIER_GATEWAY_ID);
            volsForAssignment.add(new Integer(volId));

            // Assign state changed, reset the stale assignment marker
            volInfo.resetIsStaleAssignment();

            logAvMsg(volId, "VolumeRevoke, scheduled new volume revoke on :"
                          + ((currGw != null) ? currGw.printable() : currGwId));
            return 11;
        }

        return 11;
    }
    /**
     * A volume is ready when it has a configured, known tier. Plain tiered volumes are then ready;
     * tiered mirrors also need their cache volume, and EC-tiered volumes their EC store volume
     * unless they are being deleted.
     */
    public boolean volReadyForAssignment(int volId) {
        // Volume is ready for assignment if it has tier assigned.
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return false;
        }

        CLDBProto.VolumeProperties tieredVolumeProps = volInfo.getVolumeProperties();
        if (tieredVolumeProps == null) {
            return false;
        }

        if (!tieredVolumeProps.hasTierProps()) {
            return false;
        }

        CLDBProto.VolumeTieringProperties tierProps = tieredVolumeProps.getTierProps();
        if (!tierProps.hasTierId()) {
            logAvMsgDebug(volId, "Volume does not have tier configured.");
            return false;
        }

        // check that the tier is configured.
        if (tierManager.tierLookup(tierProps.getTierId()) == null) {
            logAvMsgDebug(volId, "No associated tier with tierId: " + tierProps.getTierId());
            return false;
        }

        if (!volumeManager.hasECTier(tieredVolumeProps) && !volumeManager.isTieredMirror(tieredVolumeProps)) {
            return true;
        }

        // Don't assign a gateway to the volume until there is a backend volume
        CLDBProto.VolumeProperties backendVolProps = null;
        if (volumeManager.isTieredMirror(tieredVolumeProps)) {
            backendVolProps = volumeManager.getCacheVolProps(tieredVolumeProps, tieredVolumeProps.getDeleteInProg());
        } else if (volumeManager.hasECTier(tieredVolumeProps)) {
            // This check is skipped if volume is being deleted
            if (tieredVolumeProps.getDeleteInProg()) {
                return true;
            }
            backendVolProps = volumeManager.getECStoreVolProps(tieredVolumeProps);
        }

        if (backendVolProps == null) {
            logAvMsgDebug(volId, "Backend volume is not available hence tiered volume is not ready for assignment");
            return false;
        }

        logAvMsgDebug(volId, "Backend volume is available hence tiered volume is ready for assignment");
        return true;
    }
    // Assumption: Caller holds the lock
    private void recordGatewayId(int volumeId, VolumeInfoInMemory volInfo, long gwId) {
        logAvMsg(volumeId, "Recording gwId with vol-lock, gwId: " + gwId);
        volInfo.recordGatewayId(gwId);
    }
    /**
     * Puts the volume in ASSIGNING toward gw with no current gateway, adds it to gw's assign list,
     * records the id and queues it for checkGatewayAssignments. All of this runs under the
     * volsForAssignment monitor, which is reentrant for callers that already hold it.
     */
    private void startAssigning(int volId, VolumeInfoInMemory volInfo, TierGateway gw) {
        logAvMsg(volId, "startAssigning VolumeAssignment, scheduled new volume assignment on "
                      + gw.printable());
        synchronized(volsForAssignment) {
            volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
            volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNING);
            volInfo.setProposedGwId(gw.getGatewayId());
            gw.addVolumeToAssignList(volId);
            recordGatewayId(volId, volInfo, gw.getGatewayId());
            volsForAssignment.add(new Integer(volId));

            // Assign state changed, reset the stale assignment marker
            volInfo.resetIsStaleAssignment();
        }
    }
    /**
     * Reassignment is needed when there is no gateway, or when the gateway is inactive or the
     * assignment stale, but then only after the 75 s startup grace and once the gateway reports it
     * is ready for reassignment. For example, an inactive gateway 40 s after startup gives false;
     * at 90 s and ready it gives true.
     */
    private boolean isVolAssignmentRequiredAndReady(VolumeInfoInMemory volInfo, TierGateway gw) {
        // If gateway is null
        // or
        // If gateway is not active or the assignment is stale,
        // check for gw change timer and gateway readiness
        return (gw == null) ||
                (((!gw.isActive()) || volInfo.isAssignmentStaled()) &&
                        gwChangeTimerExpired() && gw.readyForVolReassignment());
    }
    /**
     * Begins moving the volume to proposedGwId under the volsForAssignment monitor. An active
     * current gateway is revoked first (REVOKING, proposed set); a dead one force-drops the volume
     * and assignment begins at once; with no current gateway assignment begins directly. Returns 0
     * when either step started, 2 for an unknown volume or proposed gateway.
     */
    private int startGatewayAssignment(int volId, long proposedGwId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            LOG.error("Not assigning gw. No volinfo for volId : {}", volId);
            return 2;
        }

        long currGwId = volInfo.getGatewayId();

        // This lock ensures that we are changing state atomically.

        synchronized (volsForAssignment) {
            TierGateway propGw = getTierGateway(proposedGwId);
            if (propGw == null) {
                LOG.error("Proposed gateway not available, curr : {} prop : {}", currGwId, proposedGwId);
                return 2;
            }
            TierGateway currentGateway = getTierGateway(currGwId);
            boolean assignToPropGw = false;

            // Step 1: Manage revoke
            if (currentGateway != null) {
                // Current gateway assign, we need to revoke it.
                if (currentGateway.isActive()) {
                    logAvMsg(volId, "startGatewayAssignment - REVOKE from gw: " + gwName(currentGateway));
                    currentGateway.delVolId(volId); // Begin revoking on current gateway.

                    // Move state machine to revoking
                    volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.REVOKING);
                    volInfo.setProposedGwId(proposedGwId);
                    volsForAssignment.add(new Integer(volId));

                    // Assign state changed, reset the stale assignment marker
                    volInfo.resetIsStaleAssignment();
                } else {
                    // Current gateway died, directly assign to the proposed gateway
                    logAvMsg(volId, "curr gw dead, force dropping vol");
                    assignToPropGw = true;
                    currentGateway.forceDropVolId(volId);
                }
            } else {
                assignToPropGw = true;
            }

            // Step 2: Manage assignment
            if (assignToPropGw) {
                startAssigning(volId, volInfo, propGw);
            }
            // Logged as scheduled even when only the revoke step has started.
            logAvMsg(volId, "VolumeAssignment, scheduled new volume assignment on "
                    + propGw.printable());
            return 0;
        }
    }
    private String gwName(long gwId) {
        TierGateway gw = getTierGateway(gwId);
        return gwName(gw);
    }
    /**
     * Printable gateway name for logs and lookups, with fixed markers for a missing gateway or a
     * missing hostname.
     */
    public String gwName(TierGateway gw) {
        if (gw == null) {
            return "**No Gw**";
        }
        String s = gw.getHostname();
        if (s != null) {
            return s;
        }
        return "**Null**";
    }
    // after gateway assignment.
    public int addVolIdToPausedVolumes(int volId) {
        synchronized (pausedVolumes) {
            pausedVolumes.add(new Integer(volId));
        }
        return 0;
    }
    private int removeVolIdFromPausedVolumes(int volId) {
        synchronized (pausedVolumes) {
            pausedVolumes.remove(new Integer(volId));
        }
        return 0;
    }
    // Assumptions: Caller holds the lock
    private void handleGatewayRevoke(int volId, boolean revokeAckedFromGw) {
        VolumeInfoInMemory volInfo =
            cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return;
        }

        logAvMsg(volId, "Handle gw revoke : setting revokeAckedFromGw to: " + revokeAckedFromGw);

        // Update the gateway state for tier tasks...
        volInfo.setRevokeExplicit(revokeAckedFromGw);

        // When the gateway did not acknowledge the revoke, the task state is checked for reset.
        if (!revokeAckedFromGw) {
            // revoke was not acknowledged by the gateway, check for task state reset
            tierTaskWrapper.checkForResetTaskStateLocked(volId);
        }
    }
    /**
     * Runs when a volume's assignment settles. It pops the volume from the paused set, releases
     * GatewayManager ownership if held and clears scan errors. For a paused volume it then resets
     * the task when the assignment ended in NONE, restarts it when ready, or hands it to
     * rescheduleDelayedTasks.
     */
    private void handleGatewayAssignment(Integer volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        boolean volPaused = false;
        // The paused check, the removal and the ownership release happen together under the
        // paused-set monitor.
        synchronized (pausedVolumes) {
            volPaused = pausedVolumes.contains(volId);
            pausedVolumes.remove(volId);
            volInfo.releaseIfHeld(CLDBProto.RevokeSmOwner.GatewayManager);
        }
        volInfo.clearScanErr();
        logAvMsg(volId, "handleGatewayAssignment, volPaused: " + volPaused);

        if (volPaused) {
            CLDBProto.TierGatewayAssignState currState = volInfo.getGatewayState().getAssignState();
            if (currState == CLDBProto.TierGatewayAssignState.NONE) {
                // Gateway went down before the volume got assigned and no other gateway is available.
                logAvMsg(volId, "Gateway went down during assignment, and no other gateway available.");
                tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
            } else {
                boolean readyForResched = volInfo.readyForTaskSchedOnGw();
                if (readyForResched) {
                    // The vol is assigned to the gateway at this point, restart its unfinished task.
                    tierTaskWrapper.restartUnfinishedTaskLocked(volId, false/*refresh*/);
                } else {
                    /**
                     * Assignment just completed, but volinfo is not in a state
                     * to make task reschedule decision. Hence, delay task
                     * scheduling.
                     */
                    logAvMsg(volId, "Delaying task reschedule");
                    delayedTaskReschedVols.add(volId);
                }
            }

        }
    }
    /**
     * Periodic step of the assignment state machine for each volume in volsForAssignment, under
     * both write locks and the set's monitor. A dead proposed gateway is replaced first. Then
     * REVOKING waits for the current gateway to flush the volume out, ASSIGNING waits for the
     * proposed one to flush it in, and settled volumes leave the set.
     */
    public void checkGatewayAssignments() {
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {

            // The whole pass holds the set's monitor, so startAssigning and startGatewayAssignment
            // cannot change entries during the iteration; removal goes through the iterator.
            synchronized (volsForAssignment) {
                for (Iterator<Integer> iter = volsForAssignment.iterator(); iter.hasNext(); ) {
                    Integer volId = iter.next();
                    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
                    if (volInfo == null) {
                        LOG.error("sm : No volInfo during assignment for vol: {}", volId);
                        iter.remove();
                        continue;
                    }

                    CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
                    CLDBProto.TierGatewayAssignState currentGwAssignState = gwState.getAssignState();
                    TierGateway currentGateway = getTierGateway(gwState.getGatewayId());
                    long proposedGwId = gwState.getProposedGwId();
                    TierGateway propGw = getTierGateway(proposedGwId);

                    // The proposed gateway is gone or inactive: a new one is picked and the revoke
                    // or assign step is redone toward it, following the same steps as
                    // startGatewayAssignment.
                    if (proposedGwId != TierGateway.INVALID_TIER_GATEWAY_ID &&
                        (propGw == null || !propGw.isActive())) {
                        proposedGwId = getNewGateway();
                        propGw = getTierGateway(proposedGwId);
                        boolean assignToPropGw = false;

                        // Step 1: Manage revoke
                        if (currentGateway != null) {
                            // Current gateway assign, we need to revoke it.
                            if (currentGateway.isActive()) {
                                currentGateway.delVolId(volId); // Begin revoking on current gateway.
                                currentGwAssignState = CLDBProto.TierGatewayAssignState.REVOKING;
                            } else {
                                // Current gateway died, directly assign to the proposed gateway
                                assignToPropGw = true;
                                currentGateway.forceDropVolId(volId);
                            }
                        } else {
                            assignToPropGw = true;
                        }

                        // Step 2: Manage assignment
                        if (assignToPropGw) {
                            volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                            if (propGw != null) {
                                propGw.addVolumeToAssignList(volId);
                                currentGwAssignState = CLDBProto.TierGatewayAssignState.ASSIGNING;
                            } else {
                                currentGwAssignState = CLDBProto.TierGatewayAssignState.NONE;
                            }
                            recordGatewayId(volId, volInfo, proposedGwId);
                        }

                        volInfo.setGwAssignState(currentGwAssignState);
                        volInfo.setProposedGwId(proposedGwId);

                        // With no gateway to propose, the volume leaves the set in NONE and
                        // handleGatewayAssignment resets any paused task.
                        if (currentGwAssignState == CLDBProto.TierGatewayAssignState.NONE) {
                            handleGatewayAssignment(volId);
                            iter.remove();
                            continue;
                        }
                    }

                    logAvMsgDebug(volId, new StringBuilder()
                                    .append("sm : ")
                                    .append(", curr state: ").append(currentGwAssignState.name())
                                    .append(", curr gw: ").append(gwState.getGatewayId())
                                    .append(", curr name: ").append(gwName(currentGateway))
                                    .append(", prop gw: ").append(proposedGwId)
                                    .append(", prop name: ").append(gwName(propGw))
                                    .append(", ").append(volInfo.revokeSmStateStr())
                                    .toString()
                    );

                    // NONE or ASSIGNED volumes should not be queued; they are dropped with a
                    // task-state reset.
                    switch (currentGwAssignState) {
                        case NONE:
                        case ASSIGNED:
                            LOG.error("sm : Unexpected state - {}", currentGwAssignState.name());
                            iter.remove();
                            // Cleanup reset failure for this vol. This needs to be done with lock held.
                            tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
                            break;

                        case REVOKING:
                            if (currentGateway != null && currentGateway.isActive()) {
                                // The current gateway reports the volume inactive and flushed: the
                                // volume continues to ASSIGNING on the proposed gateway or, with
                                // no proposal, finishes as REVOKED with the revoke acknowledged.
                                if (currentGateway.isVolIdInactiveAndFlushed(volId)) {
                                    if (propGw != null) {
                                        propGw.addVolumeToAssignList(volId);
                                        volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNING);
                                        recordGatewayId(volId, volInfo, proposedGwId);
                                        LOG.info("sm : volid: {}, assiging new gateway.", volId);
                                    } else {
                                        volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.REVOKED);
                                        volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                                        iter.remove();
                                        handleGatewayRevoke(volId, true/*revokeAckedFromGw*/);
                                    }
                                } else {
                                    LOG.debug("sm : volid: {}, waiting for revoke to finish.", volId);
                                }
                            } else {
                                // The current gateway is gone or inactive: the volume is
                                // force-dropped from it and the same two outcomes follow, except
                                // that REVOKED records the revoke as not acknowledged.
                                if (currentGateway != null) {
                                    logAvMsg(volId, "Force dropping vol from gw: " + gwName(currentGateway));
                                    currentGateway.forceDropVolId(volId);
                                }
                                if (propGw != null) {
                                    volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                                    volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNING);
                                    propGw.addVolumeToAssignList(volId);
                                    recordGatewayId(volId, volInfo, proposedGwId);
                                    LOG.info("sm : volid: {}, assiging new gateway.", volId);
                                } else {
                                    volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.REVOKED);
                                    volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                                    iter.remove();
                                    handleGatewayRevoke(volId, false/*revokeAckedFromGw*/);
                                }
                            }
                            break;

                        // A queued REVOKED volume is unexpected; it is dropped with a task-state
                        // reset.
                        case REVOKED:
                            LOG.error("Unexpected REVOKED state in state machine");
                            iter.remove();
                            // Cleanup reset failure for this vol. This needs to be done with lock held.
                            tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
                            break;

                        case ASSIGNING:
                            // The proposed gateway reports the volume active and flushed: it
                            // becomes the current gateway, the proposal is cleared, and
                            // handleGatewayAssignment handles any paused task.
                            if (propGw.isVolIdActiveAndFlushed(volId)) {
                                volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNED);
                                volInfo.setGatewayId(proposedGwId);
                                volInfo.setProposedGwId(TierGateway.INVALID_TIER_GATEWAY_ID);
                                iter.remove();
                                LOG.info("sm : VolumeAssignment, volid: {}, assigned to {}",
                                    volId, propGw.printable());
                                handleGatewayAssignment(volId);
                            } else {
                                LOG.debug("sm : volid: {}, waiting for assign to finish.", volId);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in checkGatewayAssignments", e);
            throw e;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }

    // FileServerCommand work and then returns the built up FileServerCommand.
    public FileServerCommand buildTierUpdateCommand(List<TierProperties> tierPropsList, GatewayWork gatewayWork,
                                                    String sessionUniquifier) {
        // Wraps tier properties in a GATEWAY_COMMAND carrying the tier manager's current update
        // version and the given session uniquifier, which the callers here take from the target
        // gateway.
        TierUpdateCommand tierUpdateOption =
            TierUpdateCommand.newBuilder().addAllTierProps(tierPropsList).
                setTierUpdateVn(tierManager.getTierUpdateVn()).setSessionUniquifier(sessionUniquifier).
                build();

        GatewayCommand gwCmd = GatewayCommand.newBuilder().setWork(gatewayWork).addTierUpdate(tierUpdateOption).build();
        return FileServerCommand.newBuilder().setWork(FileServerCommand.FileServerWork.GATEWAY_COMMAND).setGwCmd(
            gwCmd).build();
    }
    // sends tier volume properties for a given volume to all gateways
    private void sendTierVolPropsToGateway(VolumeInfoInMemory volInfo) {
        int volumeId = volInfo.getVolumeId();
        // Only with container sharding enabled. The work is queued for every known gateway, active
        // or not, and a failure for one gateway does not stop the others.
        if (!conf.containerShardingFeatureEnabled()) {
            LOG.debug("sendTierVolPropsToGateway skipped for volumeId:{} sharding feature not enabled", volumeId);
            return;
        }
        LOG.info("sendTierVolPropsToGateway for volumeId:{}", volumeId);
        for (TierGateway gateway : gatewayIdToTGMap.values()) {
            LOG.debug("sendTierVolPropsToGateway for volumeId:{}, to gateway:{}",
                volumeId, gateway.printable());
            try {
                gatewayWorkAllocator.addActiveVolumeWork(gateway, volInfo);
            } catch (Exception e) {
                LOG.error("sendTierVolPropsToGateway failed for volumeId:{}, to gateway:{}, e:{}",
                    volumeId, gateway.printable(), e);
            }
        }
    }
    // sends/enqueue delete tier volume properties for a given volume to all tier gateways.
    public void sendDeleteTierVolPropsToGateway(int volumeId) {
        // Uses only the inactive tiered volume map, so a volume not found there sends nothing. The
        // command carries just the volume id with deleted set.
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getInactiveTieredVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return;
        }
        LOG.info("sendDeleteTierVolPropsToGateway for volumeId:{}", volumeId);
        TierVolumeProperties tierVolProps =
            TierVolumeProperties.newBuilder().setVolumeId(volumeId).setDeleted(true).build();
        FileServerCommand tierVolPropsCommand =
            FileServerCommand.newBuilder().setWork(FileServerCommand.FileServerWork.TIER_VOLUME_PROPERTIES)
                .setTierVolProps(tierVolProps).build();
        gatewayLock.writeLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                LOG.debug("sendTierVolPropsToGateway for volumeId:{}, to gateway:{}",
                    volumeId, gateway.printable());
                try {
                    gatewayWorkAllocator.addFileServerWorkUnit(gateway.getGatewayId(), tierVolPropsCommand);
                } catch (Exception e) {
                    LOG.error("sendTierVolPropsToGateway failed for volumeId:{}, to gateway:{}, e:{}",
                        volumeId, gateway.printable(), e);
                }
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    // Send all tier volume properties work packets to the gateway.
    private void sendAllTierVolPropsToGateway(TierGateway gateway) throws Exception {
        // Queues properties for all active and inactive tiered volumes in one call, and only with
        // sharding enabled.
        if (!conf.containerShardingFeatureEnabled()) {
            LOG.info("sendAllTierVolPropsToGateway skipped for gateway:{}, sharding feature not enabled",
                gateway.printable());
            return;
        }
        FileServerCommand.newBuilder().setWork(FileServerCommand.FileServerWork.TIER_VOLUME_PROPERTIES);
        // Active and inactive tiered volumes are combined into one list.
        List<VolumeInfoInMemory> tieredVolList = volumeMap.getActiveTieredVolumeInfos();
        // sends the inactive tiered volumes as well
        tieredVolList.addAll(volumeMap.getInactiveTieredVolumeInfos());
        // send this list to gateway queue work
        if (tieredVolList.size() > 0) {
            LOG.info("sendAllTierVolPropsToGateway to gateway:{} total TierVolProps to be sent:{}",
                gateway.printable(), tieredVolList.size());
        }
        gatewayWorkAllocator.addActiveVolumeWork(gateway, tieredVolList);
    }
    // adds all the gateway streams to the MaprFileServerHeartbeatResponse response
    private int addFileServerWorks(TierGateway gateway, int numVolumeWork, int totalRespSize,
                                   FileServerHeartbeatResponse.Builder resp) {
        // first gets the volume properties work
        totalRespSize = gatewayWorkAllocator.getVolPropsCmds(gateway, numVolumeWork, totalRespSize, resp);
        // then gets the generic work items
        if (totalRespSize < MemoryConstants.MaxHeartBeatResponseSize) {
            // Volume property commands are taken first, up to numVolumeWork; generic work follows
            // only while the running size is below MaxHeartBeatResponseSize, at most
            // cldbFSWorkAllocatorNumWorkUnits items. The allocator returns the new running size
            // each time.
            totalRespSize = gatewayWorkAllocator.getFileServerWorkUnit(gateway.getGatewayId(),
                conf.cldbFSWorkAllocatorNumWorkUnits(), totalRespSize, resp);
        }

        return totalRespSize;
    }
    // returns FileServerCommand for the tierVolProps if a tier volume, else null.
    public FileServerCommand makeTierVolumePropsCmd(VolumeInfoInMemory volInfo) {
        // Null when the properties cannot be built, for example when EC data is missing.
        TierVolumeProperties tierVolProps = makeTierVolumeProps(volInfo);
        if (tierVolProps == null) {
            return null;
        }
        return FileServerCommand.newBuilder().setWork(FileServerCommand.FileServerWork.TIER_VOLUME_PROPERTIES)
            .setTierVolProps(tierVolProps).build();
    }
    /*
     * Queues an update tier work with the given tier props to the queue of every active gateway.
     */
    public int queueTierUpdateToGateway(List<TierProperties> tierPropsList, GatewayWork gatewayWork) {
        // Queues the update to each active gateway, each command built with that gateway's
        // uniquifier. A failure for one gateway sets status 5 but the loop continues. A null list
        // is refused with 22.
        if (tierPropsList == null) {
            LOG.error("Empty tier props list, can not initiate sendTierUpdateToGw");
            return 22;
        }

        FileServerCommand fsCmd = null;
        int status = 0;
        gatewayLock.readLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                try {
                    if (gateway.isActive()) {
                        fsCmd = buildTierUpdateCommand(tierPropsList, gatewayWork, gateway.getUniquifier());
                        gatewayWorkAllocator.addFileServerWorkUnit(gateway.getGatewayId(), fsCmd);
                    }
                } catch (Throwable e) {
                    LOG.error("Exception while queuing update tier fsCmd to gateway {}, Exception: ", gateway.getGatewayId(), e);
                    status = 5;
                }
            }
        } catch (Exception e){
            LOG.error("queueTierUpdateToGateway, error", e);
        } finally {
            gatewayLock.readLock().unlock();
        }
        return status;
    }
    public int queueAllTiersToGateway(long gwId) {
        // Sends every tier to one gateway in chunks of at most 32, each as its own
        // UPDATE_TIER_PROPS command. Status 22 for an unknown gateway, 0 with nothing queued when
        // there are no tiers, and 5 if queuing throws, possibly after earlier chunks were queued.
        final TierGateway gateway = getTierGateway(gwId);
        if (gateway == null) {
            logAvMsg(0,
                    "STM: unable to determine gateway for gwId: " + gwId);
            return 22;
        }

        logAvMsg(0,
                "STM: Sending tier update to gateway, gwId: " + gwId);
        List<TierProperties> allTiers = tierManager.getTierList();
        int status = 0;
        int totalTiers = allTiers.size();
        FileServerCommand fsCmd = null;
        // tiers are sent in packets of at most 32 tiers each
        int maxPayload = 32;
        // index of the first tier of the next packet
        int currHead = 0;
        // if there are no tiers available to send
        // silently return
        if (totalTiers <= 0) {
            logAvMsg(0,
                    "STM: No tiers available to send gw: " + gwId);
            return status;
        }
        try {
            do {
                int payloadTill = totalTiers < (currHead + maxPayload)
                        ? totalTiers
                        : (currHead + maxPayload);
                List<TierProperties> payload =
                        allTiers.subList(currHead, payloadTill);
                fsCmd = buildTierUpdateCommand(payload,
                        GatewayWork.UPDATE_TIER_PROPS, gateway.getUniquifier());
                gatewayWorkAllocator.addFileServerWorkUnit(gateway.getGatewayId(), fsCmd);
                // moving head pointer to next packet
                currHead += maxPayload;
            } while (currHead < totalTiers);
        }
        catch (Throwable e) {
            LOG.error("Exception while queuing update tier fsCmd to gateway {}",
                    gateway.getGatewayId() + ", Exception: ", e);
            status = 5;
        }
        return status;
    }
    // collects the gateways supporting the tier type of tierProps; the set is not used yet
    public void updateTierToGatewayMap(int tierId, TierProperties tierProps) {
        Set<TierGateway> setGateways = new HashSet<>();

        LOG.debug("updateTierToGatewayMap for tier id {}", tierId);
        for (TierGateway gateway : gatewayIdToTGMap.values()) {
            if (gateway.getSupportedTiers().contains(tierProps.getTierType())) {
                setGateways.add(gateway);
            }
        }
    }
    // initializes the gatewayList from the volumes and then assigns the pending tasks to the gateways
    public void initGatewayList() {
        gatewayLock.writeLock().lock();
        try {
            Set<Integer> volList = new HashSet<>();
            volList.addAll(volumeMap.getActiveVolumeIds());
            volList.addAll(volumeMap.getInactiveTieredVolumeIds());
            for (int volId : volList) {
                // look up the volumeInfo for each volume
                VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);

                // make gateway structure and add it to gatewayIdToTGMap
                long gatewayId = volInfo.getProposedGwId();
                // moving to next as this vol is not assigned to gateway yet
                if (gatewayId == TierGateway.INVALID_TIER_GATEWAY_ID) {
                    continue;
                }
                // fetch and add it to gatewaylistmap, now that we have the gatewayId
                TierGateway gateway = getTierGateway(gatewayId);
                if (gateway == null) {
                    gateway = new TierGateway(gatewayId);
                    addTgIdToTGMap(gatewayId, gateway);
                }
                CLDBProto.TierTask tTask = tierStore.lookupTierTask(volId);
                if (tTask == null) {
                    // no tier task has been submitted so no need to do anything
                    continue;
                }
                if (!tTask.hasOffloadRecallTask() && !tTask.hasCompactionTask()) {
                    LOG.error("TierTask entry present where offload/compaction jobs not present, volumeId:{}",
                        volId);
                    continue;
                }
                tierTaskWrapper.addPendingTaskVolumeToGW(tTask, gatewayId);
            }
            gatewayListInitialized = true;
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    // function to add a tierGateway to valid list and also set other fields
    private void addTierGateway(CLDBProto.FileServerRegisterRequest req, TierGateway gateway) {
        long gatewayId = req.getFileServerId();

        LOG.info("Got assigned vols vn: {}, for gatewayId:{}", req.getAssignedVolsVn(), gatewayId);

        gateway.Init(req);
        gateway.setActive();
        gateway.clearSupportedTiers();
        gateway.clearAssignedVols(req.getAssignedVolsVn());
        for (CLDBProto.TierType type : req.getSupportedTierTypesList()) {
            LOG.debug("Gateway id {} add tier type {}", gatewayId, type);
            gateway.addSupportedTier(type);
        }
        addTgIdToTGMap(gatewayId, gateway);
        gateway.updateGatewayStats();
        gateway.setFeatures(req.getFeaturesEnabledList());
    }
    // core function to add the fileserverregisterrequest for tiering support
    private int addTierGateway(CLDBProto.FileServerRegisterRequest req, LicenseManager lm,
                              CLDBProto.FileServerRegisterResponse.Builder resp) {
        long tgId = req.getFileServerId();
        int status = 0;

        LOG.info("addTierGateway id {} uniq {}", tgId, req.getMfsUniq());
        // all gateway related list update is in single lock
        gatewayLock.writeLock().lock();
        try {
            TierGateway gateway = getTierGateway(tgId);
            // This is a new TierGateway
            if (gateway == null) {
                gateway = new TierGateway(tgId);
                addTierGateway(req, gateway);
            } else if (gateway.isUnderMaintenance()) { // This is an old TierGateway which is under maintenance mode, so do not re-register it immediately
                LOG.debug("TierGateway {} {} is under maintenance. Ignoring FileServerRegister and returning EAGAIN", Util.printIPAddresses(req.getServerAddressesList()), Util.printIPAddresses(req.getServerIPv6AddrsList()));
                status = 11;
            } else if (gateway.isActive()) { // This is an old TierGateway which was active in the past and has re-registered
                LOG.debug("Re-registering already existing tierGateway which was active with ID {} Last heartbeat from tierGateway was {}(s)",
                        tgId, gateway.getTimeSinceLastHeartbeat());
                addTierGateway(req, gateway);
            } else { // This is an old TierGateway which was not active and has come back with a fresh registration
                LOG.debug("Re-registering already existing tierGateway which was {} + with ID {} Last heartbeat from tierGateway was {}(s)",
                        gateway.getStateString(), tgId, gateway.getTimeSinceLastHeartbeat());
                addTierGateway(req, gateway);
            }
            // set the CG assign list for this gateway
            LOG.debug("Setting the CG assign list for gateway {}", tgId);
            ContainerGroupManager.getInstance().setAssignList(tgId);
        } finally {
            gatewayLock.writeLock().unlock();
        }

        return status;
    }
    public int subscribeForGatewayUpdates(TierGatewaySubscriber subscriber, List<TierGateway> currentGateways) {
        if (subscribers.contains(subscriber)) {
            return 17;
        } else {
            subscribers.add(subscriber);
        }

        if (currentGateways != null && !gatewayIdToTGMap.isEmpty()) {
            currentGateways.addAll(gatewayIdToTGMap.values());
        }
        return 0;
    }
    public List<TierGateway> getGateways() {
        gatewayLock.readLock().lock();
        try {
            return new ArrayList<>(gatewayIdToTGMap.values());
        } finally {
            gatewayLock.readLock().unlock();
        }
    }
    public MastGatewayBalancerStatusResponse getGwBalanceInfo(RpcCallContext c,
                                                              MastGatewayBalancerStatusRequest req) {
        return gwBalancer.getGwBalanceInfo(c, req);
    }
    public void runGatewayBalancer() {
        // Holds both the gateway and the task lock while balancing.
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            gwBalancer.runBalancer();
        } catch (Exception e) {
            LOG.error("Exception in volume gateway balancer", e);
            throw e;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }
    // internal class to hold the result of individual stages of the state machine for a volume
    private class RevokeSmResult {
        // Status code from the given stage of the revokeSM
        public int status;
        // internally captured states after the revokeSM stage
        public TierGatewayRevokeTaskStates nextState;
    }
    public int resetRevokeSmState(int volId) {
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
            if (volInfo == null) {
                return 2;
            }
            volInfo.setRevokeExplicit(false);
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
        return 0;
    }
    // logs and returns the error status which is to be returned to the caller.
    public int runRevokeStateMachine(int volId, boolean triggerReassign, RevokeSmOwner owner) {
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
            if (volInfo == null) {
                return 2;
            }
            if (!volInfo.holdingRevokeSmLock(owner)) {
                LOG.error("Could not get the lock for volume:{} for owner:{}. RevokeSMLock hold by:{}", volId,
                    owner.name(), volInfo.revokeSmOwner().name());
                return 37;
            }
            TierGatewayRevokeTaskStates revokeTaskState = volInfo.getRevokeReqState();
            RevokeSmResult res = runRevokeSmInternal(owner, volId, revokeTaskState, false);
            volInfo.setRevokeReqState(res.nextState);
            if (triggerReassign && (res.status == 0)) {
                // Clear the explicit revoke flag before triggering the assignment.
                volInfo.setRevokeExplicit(false);
                int allocStatus = assignGatewayLocked(volId, true/* trigger loadbalancer */);
                logAvMsg(volId, "Trigger Reassign for loadbalancing, status: " + allocStatus);
                if (allocStatus == 0) {
                    long newGwId = volInfo.getProposedGwId();
                    logAvMsg(volId, "Reassigning volume to new gw, new gwId: " + newGwId +
                                    ", new gw: " + gwName(newGwId));
                    addVolIdToPausedVolumes(volId);
                }
            }
            return res.status;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }
    private RevokeSmResult runRevokeSmInternal(RevokeSmOwner owner, int volId,
            TierGatewayRevokeTaskStates revokeTaskState, boolean deleteCacheVol) {
        int status = 0;
        RevokeSmResult res = new RevokeSmResult();
        res.status = 0;
        res.nextState = revokeTaskState;

        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            res.status = 2;
            return res;
        }

        VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            res.status = 2;
            return res;
        }

        if (!volProps.hasTierProps()) {
            logAvMsg(volId, "not a tier volume, revoke is not needed");
            res.status = 0;
            return res;
        }

        if (!volProps.getTierProps().hasTierId()) {
            logAvMsg(volId, "no tier is assigned to the volume, revoke is not needed");
            res.status = 0;
            return res;
        }

        VolumeTierGatewayState gwState = volInfo.getGatewayState();
        long gatewayId = gwState.getGatewayId();
        TierGateway gw = getTierGateway(gatewayId);

        switch (revokeTaskState) {
            case EnsureAssigned:
                status = ensureGatewayAssignmentSuspended(volId);
                if (status == 0) {
                    // moving to next state
                    status = 11;
                    revokeTaskState = TierGatewayRevokeTaskStates.TriggerPause;
                }
                break;

            case TriggerPause:
                // Trigger a tier volume flush without flushing, to clean up any ongoing
                // tasks on the gateway side.
                SuspendVolTieringReq req = SuspendVolTieringReq.newBuilder().setCreds(cldbCreds)
                    .setVolumeId(volId).setVolumeName(volInfo.getVolumeName())
                    .setFlushRequired(false).setCleanupCpFiles(false).setIgnoreFlushErr(true).build();
                status = startTierVolumeFlush(owner, volId, req);
                if ((status == 0) || (status == 17)) {
                    // moving to next state
                    logAvMsg(volId, "SVP state : " + revokeTaskState.name() + ", result : " + status + ", TVF started, " +
                        "returning EAGAIN, and moving to: " + TierGatewayRevokeTaskStates.WaitForPauseToComplete.name());
                    revokeTaskState = TierGatewayRevokeTaskStates.WaitForPauseToComplete;
                    status = 11;
                } else {
                    logAvMsg(volId, "SVP state : " + revokeTaskState.name() + ", result : " + status);
                }
                break;

            case WaitForPauseToComplete:
                status = checkForTierVolumeFlushStatus(volId,
                    (owner == RevokeSmOwner.GatewayVolBalancer));
                if (status == 0) {
                    // moving to next state
                    logAvMsg(volId, "SVP state : " + revokeTaskState.name() + ", result : " + status + ", TVF completed, " +
                        "returning EAGAIN, and moving to: " + TierGatewayRevokeTaskStates.TriggerRevoke.name());
                    revokeTaskState = TierGatewayRevokeTaskStates.TriggerRevoke;
                    status = 11;
                } else if (status == 11) {
                    volInfo.revokeSmOwner();
                    logAvMsg(volId, "SVP state: " + revokeTaskState.name() + ", result: " + status +
                            ", waiting for TVF to complete.");

                    // volume assignment required, need to reset
                    if (isVolAssignmentRequiredAndReady(volInfo, gw)) {
                        tierTaskWrapper.checkForResetTaskStateLocked(volId);
                        status = 11;
                        volInfo.setDeleteCacheVolFromGw(false);
                        revokeTaskState = TierGatewayRevokeTaskStates.EnsureAssigned;
                        logAvMsg(volId, "SVP, volume needs reassignment. Restarting RevokeSm state machine") ;
                    }
                } else {
                    /* TVF task terminated with some error. */
                    logAvMsg(volId, "SVP state: " + revokeTaskState.name() + ", result: " + status + ", error in TVF task");
                    if (status == 2) {
                        status = 14;
                    }
                }
                break;

            case TriggerRevoke:
                if (deleteCacheVol) {
                    volInfo.setDeleteCacheVolFromGw(true);
                }
                status = revokeGatewayLocked(volId);
                // i.e. revoke for the volume was successful.
                if (status == 0) {
                    // check if revoke on gateway has completed or not
                    if (!volInfo.getRevokeExplicit()) {
                        LOG.error("Revoke for volume : {} was not complete from gateway side.", volId);
                        status = 11;
                        volInfo.setDeleteCacheVolFromGw(false);
                        revokeTaskState = TierGatewayRevokeTaskStates.EnsureAssigned;
                    }
                    else {
                        // moving to next state
                        revokeTaskState = TierGatewayRevokeTaskStates.RevokeTaskCompleted;
                    }
                }
                break;
            case RevokeTaskCompleted:
                volInfo.setDeleteCacheVolFromGw(false);
                status = 0;
                break;

            default:
                break;
        }

        // ENOENT from a stage is reported as EAGAIN
        if (status == 2) {
            status = 11;
        }
        res.status = status;
        res.nextState = revokeTaskState;
        return res;
    }

    public CLDBProto.RevokeVolumeFromGatewayResponse revokeVolumeFromGateway(CLDBProto.RevokeVolumeFromGatewayRequest req) {
        if (req == null) {
            return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(22).build();
        }

        if (!req.hasVolumeId() || !req.hasRevokeSmOwner()) {
            return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(74).build();
        }

        int volId = req.getVolumeId();
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);

        if (volInfo == null) {
            return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(2).build();
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if (volProps == null) {
            return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(2).build();
        }

        boolean deleteCacheVol = req.hasDeleteCacheVolume() && req.getDeleteCacheVolume();
        int status = 139;
        CLDBProto.RevokeSmOwner revokeSmOwner = req.getRevokeSmOwner();

        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try {
            CLDBProto.TierGatewayRevokeTaskStates revokeTaskState;

            // If this owner already holds the revoke lock, continue the revoke operation from its saved state.
            if (volInfo.holdingRevokeSmLock(revokeSmOwner)) {
                revokeTaskState = volInfo.getRevokeReqState();
            } else {
                status = volInfo.getRevokeSmLock(revokeSmOwner);
                if (status != 0) {
                    if (status == 1) {
                        String errMsg = "Volume:" + volProps.getVolumeName() +
                                " is suspended by other than request:" + revokeSmOwner + ", suspended by:" + volProps.getTieringSuspendedBy();
                        LOG.warn("SuspendVolTiering {}", errMsg);
                        status = 11;
                        return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(status).build();
                    }
                    status = 11;
                    return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(status).build();
                } else {
                    // New revoke request;
                    revokeTaskState = CLDBProto.TierGatewayRevokeTaskStates.EnsureAssigned;
                    volInfo.setRevokeReqState(CLDBProto.TierGatewayRevokeTaskStates.EnsureAssigned);
                }
            }
            RevokeSmResult smResult = runRevokeSmInternal(revokeSmOwner, volId, revokeTaskState, deleteCacheVol);
            status = smResult.status;

            volInfo.setRevokeReqState(smResult.nextState);

            if (status == 0){
                markVolumeTieringSuspended(volId, revokeSmOwner);
                if (!volInfo.releaseRevokeSmLock(revokeSmOwner)) {
                    LOG.error("revokeVolumeFromGateway failed to release revokesm lock");
                }
            }

        }
        finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }

        return CLDBProto.RevokeVolumeFromGatewayResponse.newBuilder().setStatus(status).build();
    }
    private int ensureGatewayAssignmentSuspended(int volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return 2;
        }
        int status = 11;

        CLDBProto.VolumeTierGatewayState currentGatewayInfo = volInfo.getGatewayState();
        CLDBProto.TierGatewayAssignState gwAssignmentStatus = currentGatewayInfo.getAssignState();
        long proposedGatewayId = currentGatewayInfo.getProposedGwId();
        TierGateway porposedGateway = getTierGateway(proposedGatewayId);
        long currentGatewayId = currentGatewayInfo.getGatewayId();
        TierGateway currentGateway = getTierGateway(currentGatewayId);

        //Nothing to do while an assignment is in progress
        if (!gwAssignInProgress(porposedGateway, gwAssignmentStatus)) {
            if (isVolAssignmentRequiredAndReady(volInfo, currentGateway)) {
                LOG.info("Refreshing gateway for volId: {}", volId);
                status = assignGatewayLocked(volId, true);
                if (status == 0) {
                    LOG.info("succeed to start assignment for volId: {}, status : {}", volId, status);
                } else {
                    LOG.error("Failed to start assignment for volId: {} status : {}", volId, status);
                }
            } else {
                if (!currentGateway.isActive()) {
                    logAvMsg(volId, "Waiting for reassignment timer to expire");
                    //Gateway is not active, retry later
                    return status;
                }
                LOG.info("volId:{}, assign is in progress.", volId);
                switch(gwAssignmentStatus) {
                    case NONE:
                    case REVOKED:
                        LOG.info("volId:{} is in revoked state which was done by someone else, So first reassiging and then will revoke.", volId);
                        status = assignGatewayLocked(volId, true);
                        if (status == 0) {
                            LOG.info("succeed to start assignment for volId{} status : {}", volId, status);
                        } else {
                            LOG.info("Failed to start assignment for volId{} status : {}", volId, status);
                        }
                        break;
                    case ASSIGNED:
                        status = 0;
                        break;
                    default:
                        break;
                }
            }
        }

        return status;
    }
    public CLDBProto.StatusVolumeAssignmentToGatewayResponse getVolumeAssignmentStatus(CLDBProto.StatusVolumeAssignmentToGatewayRequest req) {
        CLDBProto.TierGatewayAssignState currState = null;
        if (req == null) {
            return CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setStatus(22).build();
        }
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(req.getVolumeId());
        if (volInfo == null) {
            LOG.error("Volinfo not available for volId: {}. Gw assign status can't be fetched.", req.getVolumeId());
            return CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setStatus(2).build();
        }

        gatewayLock.readLock().lock();
        try {
            currState = volInfo.getGatewayState().getAssignState();
        } finally {
            gatewayLock.readLock().unlock();
        }
        return CLDBProto.StatusVolumeAssignmentToGatewayResponse.newBuilder().setAssignmentState(currState).setStatus(0).build();
    }
    public CLDBProto.ResumeVolumeAssignmentToGatewayResponse resumeVolumeAssignmentToGateway(CLDBProto.ResumeVolumeAssignmentToGatewayRequest req) {
        if (req == null) {
            return CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(22).build();
        }

        if (!req.hasVolumeId() || !req.hasRevokeSmOwner()) {
            return CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(74).build();
        }

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(req.getVolumeId());
        if (volInfo == null) {
            return CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(22).build();
        }
        return CLDBProto.ResumeVolumeAssignmentToGatewayResponse.newBuilder().setStatus(clearSuspendReassignment(req.getVolumeId(), req.getRevokeSmOwner())).build();

    }
    public int clearSuspendReassignment(int volId, CLDBProto.RevokeSmOwner owner) {
        int status = 0;

        volumeMap.volumesLock.lock(volId);
        try {
            CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volId);
            if (volProps == null) {
                return 22;
            }
            // Only the owner that suspended tiering, or no owner, may clear the suspension.
            if (volProps.hasTieringSuspendedBy()) {
                if (volProps.getTieringSuspendedBy() != CLDBProto.RevokeSmOwner.NoOwner && volProps.getTieringSuspendedBy() != owner) {
                    LOG.error("clearSuspendReassignment failed, requestedBy:{}, Currenlty suspended by{}", owner.name(), volProps.getTieringSuspendedBy().name());
                    return 22;
                }

                CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties
                        .newBuilder(volProps)
                        .clearTieringSuspendedBy()
                        .build();
                status = Table.getInstance().volumeUpdate(newVolProps.getVolumeId(), volumeMap.optimizeVolPropsForTable(newVolProps));
                if (status != 0) {
                    LOG.error("clearSuspendReassignment: volumeUpdate failed with status {} for volume: {}", status, newVolProps.getVolumeName());
                    return status;
                }
                volumeMap.updateVolume(newVolProps);
            }
        } finally {
            volumeMap.volumesLock.unlock(volId);
        }

        status = resetRevokeSmState(volId);
        if (status != 0) {
            LOG.error("clearSuspendReassignment: reset revoke state failed with status {} for volume: {}", status, volId);
            return status;
        }

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
        if (volInfo == null) {
            return 22;
        }

        status = checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner.GatewayManager, volId, volInfo);
        if (status != 0 && status != 2) {
            LOG.warn("clearSuspendReassignment: Assignment could not be succeed for volId: {}", volId);
        }

        return 0;
    }
    public CLDBProto.VolumeResetGatewayStateResp resetGatewayStateFromVolume(CLDBProto.VolumeResetGatewayStateReq req) {
        int volumeId = req.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            LOG.error("resetGatewayStateFromVolume: VolInfo not available for volId: {}", volumeId);
            return CLDBProto.VolumeResetGatewayStateResp.newBuilder().setStatus(2).build();
        }
        int status = volInfo.clearGatewayState();
        return CLDBProto.VolumeResetGatewayStateResp.newBuilder().setStatus(status).build();
    }
    public CLDBProto.SuspendVolTieringResp suspendVolTiering(CLDBProto.SuspendVolTieringReq req) {
        CLDBProto.SuspendVolTieringResp.Builder resp = CLDBProto.SuspendVolTieringResp.newBuilder();
        if (req == null) {
            return resp.setStatus(22)
                    .setErrMsg("empty request")
                    .build();
        }

        CLDBProto.VolumeProperties volProps = null;
        int volumeId = -1;

        if (req.hasVolumeId()) {
            volumeId = req.getVolumeId();
            volProps = volumeMap.getVolumeProperties(volumeId);
        } else if (req.hasVolumeName()) {
            String volumeName = req.getVolumeName();
            volProps = volumeMap.getVolumePropertiesFromName(volumeName);
        }

        if (volProps == null) {
            return resp.setStatus(2)
                .setErrMsg( "volume does not exist")
                .build();
        }

        volumeId = volProps.getVolumeId();
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return resp.setStatus(2)
                    .setErrMsg( "volume does not exist")
                    .build();
        }

        if (!volumeManager.hasTier(volProps)) {
            return resp.setStatus(22)
                .setErrMsg("volume is not tiered volume")
                .build();
        }

        if (!req.hasRevokeSmOwner()) {
            return resp.setStatus(74)
                    .setErrMsg("owner is not present")
                    .build();

        }

        // Every RPC of a suspend operation takes the ownership lock again, in a reentrant way.
        int status =  volInfo.getRevokeSmLockReentrant(req.getRevokeSmOwner());
        if (status != 11 && status != 37) {

            // Volume is suspended by another owner
            if (status == 1) {
                LOG.info("suspendVolTiering, volume:{}, volume is suspended other requesting owner:{}, suspendedBy:{}, status:{}",
                        volumeId, req.getRevokeSmOwner().name(), volProps.getTieringSuspendedBy(), status);
                return resp.setStatus(1).setErrMsg("suspended by other than current owner").build();
            }

            if (status != 0) {
                LOG.info("suspendVolTiering, volume:{}, requesting owner:{}, ownership lock could not taken, status:{}", volumeId, req.getRevokeSmOwner().name(), status);
                return resp.setStatus(status).setErrMsg("internal error, check cldb log").build();
            }

            CLDBProto.SuspendVolTieringTaskStates suspendTaskState = volInfo.getSuspendTieredVolumeState();
            if (suspendTaskState == CLDBProto.SuspendVolTieringTaskStates.Suspended) {
                // Volume is already suspended.
                LOG.info("suspendVolTiering, volume:{} is suspended already by owner:{}", volumeId, req.getRevokeSmOwner());
                volInfo.releaseRevokeSmLock(req.getRevokeSmOwner());
                return resp.setStatus(0).setErrMsg("volume is already suspended").build();
            }

            if (volInfo.hasSuspendTieringCookie()) {
                if (!req.hasCookie() || (req.getCookie() != volInfo.getSuspendTieringCookie())) {
                    return resp.setStatus(1).setErrMsg("another suspend operation is in progress").build();
                }
            }

            CLDBProto.VolumeTierGatewayState gwState  = volInfo.getGatewayState();
            long gatewayId = gwState.getGatewayId() ;
            TierGateway gw = getTierGateway(gatewayId);

            volumeMap.volumesLock.lock(volumeId);
            gatewayLock.writeLock().lock();
            taskLock.writeLock().lock();
            try {

                boolean ignoreFlushError = req.hasIgnoreFlushErr() ? req.getIgnoreFlushErr() : false;
                boolean putInGfsck = req.hasPutInGFSCK() ? req.getPutInGFSCK() : false;
                // Without an active gateway the volume is suspended without flush, unless it is to be
                // put in GFSCK and flush errors are not ignored.
                if (getActiveGatewayCount() == 0 && (!putInGfsck || ignoreFlushError)) {
                    LOG.info("suspendVolTiering, volumeId: {}, owner:{}, ignoreFlushError:{}, putInGfsck:{}, no gateway registered, suspending without flush", volumeId, req.getRevokeSmOwner().name(), ignoreFlushError, putInGfsck);
                    volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Suspended);
                    if (suspendTaskState == CLDBProto.SuspendVolTieringTaskStates.CheckFlushAndAbortStatus) {
                        tierTaskWrapper.checkForResetTaskStateLocked(volumeId, false, true);
                    }
                    status = markVolumeTieringSuspended(volumeId, req.getRevokeSmOwner());
                    if (status != 0) {
                        LOG.error("suspendVolTiering, volume:{}, unable to update volume properties", volumeId);
                        return resp.setStatus(10003).setErrMsg("internal error, check cldb logs").build();
                    }

                    volInfo.resetSuspendTieringCookie();
                    volInfo.releaseRevokeSmLock(req.getRevokeSmOwner());
                    return resp.setStatus(0).setErrMsg("suspended volume successfully").build();
                }

                // A request without a cookie starts a new suspend operation
                if (!req.hasCookie()) {
                    long sessionCookie = clusterEpochMgr.compareAndGet(0);
                    volInfo.setSuspendTieringCookie(sessionCookie);
                    LOG.info("suspendVolTiering, generated session coookie:{} volume:{}, requesting owner:{}",  sessionCookie, volumeId, req.getRevokeSmOwner().name());

                    volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.SendFlushAndAbortToGw);
                    suspendTaskState = CLDBProto.SuspendVolTieringTaskStates.SendFlushAndAbortToGw;

                    LOG.info("suspendVolTiering, initiating suspend operation, volume:{}, requesting owner:{}", volumeId, req.getRevokeSmOwner().name());
                }

                checkForTedEventsForVolume(volInfo);

                String errMsg = "";
                switch (suspendTaskState) {
                    case SendFlushAndAbortToGw:
                        status = startTierVolumeFlush(req.getRevokeSmOwner(), volumeId, req);
                        if (status == 0 || status == 17) {
                            resp.setErrMsg("abort with flush started, waiting for completion");
                            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.CheckFlushAndAbortStatus);
                            status = 11;
                        }
                        break;
                    case CheckFlushAndAbortStatus:
                        status = checkForTierVolumeFlushStatus(volumeId);
                        if (status == 0) {
                            resp.setErrMsg("abort with flush finished, next task:revoke");
                            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.SendRevokeToGw);
                            status = 11;
                        } else if (status == 11) {
                                resp.setErrMsg("waiting for abort with flush to be finished");
                                if (isVolAssignmentRequiredAndReady(volInfo, gw)) {
                                    tierTaskWrapper.checkForResetTaskStateLocked(volumeId);
                                    volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.SendFlushAndAbortToGw);
                                    LOG.error("suspendVolTiering, volume:{}, state: {}, volume reassignment needed, will restart suspend task", volumeId,suspendTaskState);
                                    resp.setErrMsg("volume reassignment needed, will restart suspend task");
                                }
                        }
                        break;
                    case SendRevokeToGw:
                        status = revokeGatewayLocked(volumeId);
                        if (status == 0) {
                            status = 11;
                            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.RevokeCompleted);
                            resp.setErrMsg("revoke finished");
                        } else if (status == 11) {
                            resp.setErrMsg("waiting for revoke to be finished");
                        }
                        break;
                    case RevokeCompleted:
                        status = markVolumeTieringSuspended(volumeId, req.getRevokeSmOwner());
                        if (status == 0) {
                            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Suspended);
                            resp.setErrMsg("volume is suspended for tiering ops");
                            //The cookie and the ownership lock are released below
                        }
                        break;
                    default:
                        status = 10003;
                        LOG.error("suspendVolTiering, volume:{} state:{}", volumeId, suspendTaskState);
                }

                if (status == 0) {
                    LOG.info("suspendVolTiering, volume:{} old state:{} final state:{}, status:{}", volumeId, suspendTaskState, volInfo.getSuspendTieredVolumeState(), status);
                    volInfo.resetSuspendTieringCookie();
                    volInfo.releaseRevokeSmLock(req.getRevokeSmOwner());
                } else if (status == 11) {
                    if (suspendTaskState != volInfo.getSuspendTieredVolumeState()) {
                        LOG.info("suspendVolTiering, volume:{} old state:{}, new state:{}, status:{}", volumeId, suspendTaskState, volInfo.getSuspendTieredVolumeState(), status);
                    } else {
                        LOG.info("suspendVolTiering, volume:{} state:{} status:{}", volumeId, suspendTaskState, status);
                    }
                } else {
                    LOG.error("suspendVolTiering failed, volume: {} status:{} current state:{}", volumeId, status, suspendTaskState);
                    resp.setErrMsg("failed in state:"  + suspendTaskState + ", errCode:" + status);
                    volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Failed);
                }
                return resp.setStatus(status).setCookie(volInfo.getSuspendTieringCookie()).build();
            } catch (Exception e) {
                LOG.error("suspendVolTiering, volume: {}, Exception:", volumeId, e);
                return resp.setStatus(10003).setErrMsg("internal error, check cldb logs").build();
            } finally {
                taskLock.writeLock().unlock();
                gatewayLock.writeLock().unlock();
                volumeMap.volumesLock.unlock(volumeId);
            }
        }
        LOG.info("suspendVolTiering, volume:{}, requesting owner:{}, ownership hold by:{}volume ownership could not be taken, status:{}", volumeId, req.getRevokeSmOwner().name(), volInfo.revokeSmOwner(), status);
        return resp.setStatus(11).setErrMsg("waiting for ownership lock, held by:"+volInfo.revokeSmOwner()).build();
    }

    private int markVolumeTieringSuspended(int volumeId, CLDBProto.RevokeSmOwner tieringSuspendedBy) {
        VolumeInfoInMemory volInfo;
        volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(volumeId);
        if ((volProps == null) || (volInfo == null)) {
            return 2;
        }

        CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties.newBuilder(volProps)
                .setTieringSuspendedBy(tieringSuspendedBy).clearGatewayId().build();

        // Update volume info and properties
        int status;
        status = Table.getInstance().volumeUpdate(newVolProps.getVolumeId(),
                volumeMap.optimizeVolPropsForTable(newVolProps));
        if (status == 0) {
            volumeMap.updateVolume(newVolProps);

            // Mark volume assignment info and ready for assignment.
            volInfo.setProposedGwId(TierGateway.INVALID_TIER_GATEWAY_ID);
            volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
            volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.NONE);
            LOG.info("suspendVolTiering, volume:{} owner:{}, markVolumeTieringSuspended successful",
                    volumeId, tieringSuspendedBy.name());
        }
        return status;
    }
    private int resumeVolTiering(CLDBProto.VolumeProperties volProps, boolean forceResetOwner,
                                 CLDBProto.RevokeSmOwner requestingOwner) {
        int status = 0;
        int volumeId;
        VolumeInfoInMemory volInfo;

        volumeId = volProps.getVolumeId();
        volProps.getVolumeName();

        if (volProps.hasTieringSuspendedBy()) {
            // Update table & persist.
            // Hold volume lock for table operations.
            volumeMap.volumesLock.lock(volumeId);
            try {
                if (volProps.getTieringSuspendedBy() != CLDBProto.RevokeSmOwner.NoOwner &&
                        volProps.getTieringSuspendedBy() != requestingOwner && !forceResetOwner) {
                    LOG.error("unable to resumeVolTiering, volumeId:{} requested by:{}, suspended by:{}",
                            volumeId, requestingOwner.name(), volProps.getTieringSuspendedBy().name());
                    // Suspended by a different owner and no forced reset requested.
                    return 22;
                }
                // Clear tieringSuspendedBy, if any.
                CLDBProto.VolumeProperties newVolProps = CLDBProto.VolumeProperties.newBuilder(volProps)
                        .clearTieringSuspendedBy().build();
                status = Table.getInstance().volumeUpdate(newVolProps.getVolumeId(),
                        volumeMap.optimizeVolPropsForTable(newVolProps));
                if (status != 0) {
                    LOG.error("resumeVolTiering, volumeUpdate failed, volume:{} status:{}", volumeId, status);
                    return status;
                }
                volumeMap.updateVolume(newVolProps);
            } catch (Exception ex) {
                LOG.error("resumeVolTiering, volumeUpdate failed, volume:{}", volumeId, ex);
            } finally {
                volumeMap.volumesLock.unlock(volumeId);
            }

        }

        // Get VolInfo for cached operations
        volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return 2;
        }
        gatewayLock.writeLock().lock();
        try {
            volInfo.setRevokeExplicit(false);
            volInfo.setSuspendTieredVolumeStates(CLDBProto.SuspendVolTieringTaskStates.Released);
            volInfo.resetSuspendTieringCookie();
            if (forceResetOwner) {
                volInfo.forceRemoveRevokeSmLock();
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }

        LOG.info("resumeVolTiering, volume:{} successful", volumeId);
        return status;
    }
    private int startTierVolumeFlush(CLDBProto.RevokeSmOwner owner, int volumeId, CLDBProto.SuspendVolTieringReq req) {

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, true);
        if (volInfo == null) {
            LOG.error("volume does not exists, startTierVolumeFlush could not be started for : {}",
                    volumeId);
            return 2;
        }
        LOG.info("trying to initiate startTierVolumeFlush for volume: {}", volumeId);
        try {
            CLDBProto.OffloadTask offloadTask = tierStore.offloadRecallTaskLookup(volumeId);
            if (offloadTask != null && offloadTask.getOp() == CLDBProto.VolumeTierOp.VOLUME_DELETE) {
                LOG.error("startTierVolumeFlush not permitted for volume : {} as already deleted", volumeId);
                return 1;
            }
            return startVolumeFlushLocked(owner, volumeId, req);
        } catch (Exception e) {
            LOG.error("startTierVolumeFlush task failed for volume : {} with exception : ",
                    volumeId, e);
            e.printStackTrace();
            return 10003;
        }
    }
    private int checkForTierVolumeFlushStatus(int volumeId) {
        // Default check will be for existing volumes
        return checkForTierVolumeFlushStatus(volumeId, false);
    }
    private int checkForTierVolumeFlushStatus(int volumeId, boolean checkForDeletedVolumes) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, checkForDeletedVolumes);
        if (volInfo == null) {
            LOG.error("volume does not exists, checkForTierVolumeFlushStatus could not take place for : {}",
                    volumeId);
            return 2;
        }

        gatewayLock.readLock().lock();
        taskLock.readLock().lock();
        try {
            CLDBProto.OffloadTask offloadVolumeTask = tierStore.offloadRecallTaskLookup(volumeId);
            CLDBProto.CompactionTask cTask = tierStore.compactionTaskLookup(volumeId);
            boolean compactionAborted = volInfo.compactionAbortedForFlush();
            if (offloadVolumeTask == null || compactionAborted) {
                if (!((cTask != null) && compactionAborted)) {
                    return 2;
                }
                // CompactionTask was aborted for flushVol operation.
                // Check for Compaction task status.
                CLDBProto.CompactionTaskState taskState = cTask.getState();
                int status = cTask.getStatus();
                LOG.info("checkForTierVolumeFlushStatus Compaction, volumeId:{}, state:{}, status:{}",
                        volumeId, taskState, status);
                if (taskState == CLDBProto.CompactionTaskState.COMPACTION_ABORT_END &&
                        (status == 0 ||
                        status == 4)) {
                    return 0;
                } else if (taskState == CLDBProto.CompactionTaskState.COMPACTION_ABORT_END &&
                        status != 0) {
                    return status;
                } else {
                    return 11;
                }
            }

            CLDBProto.OffloadTaskState taskState = offloadVolumeTask.getState();
            int status = offloadVolumeTask.getStatus();
            LOG.info("checkForTierVolumeFlushStatus Offload, volumeId:{}, state:{}, status:{}",
                    volumeId, taskState, status);
            if ((taskState == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END) &&
                    ((status == 0) ||
                    (status == 4))) {
                return 0;
            } else if (taskState == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END &&
                    status != 0) {
                return status;
            } else {
                return 11;
            }
        } catch (Exception e) {
            LOG.error("checkForTierVolumeFlushStatus volume : {} Exception: {}", volumeId, e);
            e.printStackTrace();
            return 10003;
        } finally {
            taskLock.readLock().unlock();
            gatewayLock.readLock().unlock();
        }
    }
    private boolean isOffloadTaskPending(int volId, boolean external) {
        CLDBProto.OffloadTask oTask = null;

        if (external) {
            oTask = tierStore.offloadRecallExtTaskLookup(volId);
        } else {
            oTask = tierStore.offloadRecallTaskLookup(volId);
        }

        if (oTask != null) {
            CLDBProto.OffloadTaskState tState = oTask.getState();
            switch (tState) {
                case OFFLOAD_FAIL:
                    if (isRetriableOffloadError(oTask.getStatus())) {
                        return true;
                    }
                    return false;
                case OFFLOAD_PAUSED:
                case OFFLOAD_END:
                case OFFLOAD_ABORT_END:
                    return false;
                case OFFLOAD_INIT:
                case OFFLOAD_START:
                case OFFLOAD_ABORT_START:
                    return true;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }
    /**
     * Return true if compaction stage is pending, false otherwise.
     * @param volId : volume id of volume being evaluated
     * @param external : true to look up the external compaction task
     *                 instead of the regular one.
     * @return : Return true if compaction stage is pending,
     *           false otherwise.
     */
    public boolean isCompactionTaskPending(int volId, boolean external) {
        CLDBProto.CompactionTask oldCompTask = null;

        if (external) {

            oldCompTask = tierStore.compactionExtTaskLookup(volId);
        } else {
            oldCompTask = tierStore.compactionTaskLookup(volId);
        }

        if (oldCompTask != null) {
            CLDBProto.CompactionTaskState tState = oldCompTask.getState();
            switch (tState) {
                case COMPACTION_INIT:
                case COMPACTION_START:
                case COMPACTION_ABORT_START:
                    return true;
                case COMPACTION_FAIL:
                    if (Compactor.isRetriableCompactionError(oldCompTask.getStatus())) {
                        return true;
                    }
                    return false;
                case COMPACTION_PAUSED:
                case COMPACTION_END:
                case COMPACTION_ABORT_END:
                    return false;
                default:
                    return false;
            }
        } else {
            return false;
        }
    }
    /*
    * Check whether the external Compaction task needs aborting for a flush.
    * RETURNS:
    * 0  -> Compaction task running, needs aborting.
    * 11 -> Compaction task pending, retry later.
    * 14 -> No pending compaction task.
     */
    private int flushCompactionRequired(int volId) {
        CLDBProto.CompactionTask oldCompTask = tierStore.compactionExtTaskLookup(volId);
        if (oldCompTask != null) {
            CLDBProto.CompactionTaskState tState = oldCompTask.getState();
            switch (tState) {
                case COMPACTION_INIT:
                    return 11;
                case COMPACTION_START:
                case COMPACTION_ABORT_START:
                    return 0;
                case COMPACTION_FAIL:
                case COMPACTION_PAUSED:
                case COMPACTION_END:
                case COMPACTION_ABORT_END:
                    return 14;
                default:
                    return 14;
            }
        }
        return 14;
    }
    /*
     * Sends a compactionAbort or offloadAbort for the volume flush, as appropriate.
     */
    private int startVolumeFlushLocked(CLDBProto.RevokeSmOwner owner, int volumeId, CLDBProto.SuspendVolTieringReq req)
            throws Exception {

        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, true);
        if (volInfo == null) {
            return 2;
        }

        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();

        long gatewayId = volInfo.getGatewayState().getGatewayId();

        int status = checkAndAllocateGatewayForOwner(owner, volumeId, volInfo);
        if (status != 0) {
            LOG.error("Failed to start flushTierVolumeTask for volume : {} Error : {}",
                    volProps.getVolumeName(), status);
            if (status == 37) {
                status = 11;
            }
            return status;
        }

        if(!volInfo.readyForTaskSchedOnGw()) {
            logAvMsg(volumeId, "startVolumeFlushLocked, vol not ready for resched");
            return 11;
        }

        volInfo.setCompactionAbortedForFlush(false);
        int flushCStatus = flushCompactionRequired(volumeId);
        if (flushCStatus == 11) {
            logAvMsg(volumeId, "Ongoing Compaction task.  Need to retry.");
            return 11;
        } else if (flushCStatus == 0) {
            boolean updateExternalState = isCompactionTaskPending(volumeId, true);
            logAvMsg(volumeId, "Compaction task running. Issuing compaction abort, update external: " +
                    updateExternalState);
            status = compactor.startVolumeAbortLocked(owner, volumeId, null, req, updateExternalState);
        } else {
            // OffloadTask is either running or not yet added to offload store.
            boolean updateExternalState = isOffloadTaskPending(volumeId, true);
            logAvMsg(volumeId, "Issuing offload abort, update external: " + updateExternalState);
            status = startVolumeAbortLocked(owner, volumeId, null, req, updateExternalState);
        }
        if (status != 0) {
            LOG.error("startVolumeFlushLocked: Failed to send abort request for volume: {} gatewayId: {}",
                    volumeId, gatewayId);
            return status;
        }
        volInfo.setCompactionAbortedForFlush(
            (flushCStatus == 0) ? true : false);

        return 0;
    }
    public CLDBProto.ResumeVolTieringResp ResumeVolTiering(CLDBProto.ResumeVolTieringReq req) {
        CLDBProto.ResumeVolTieringResp.Builder resp = CLDBProto.ResumeVolTieringResp.newBuilder();
        int volumeId = 0;
        CLDBProto.VolumeProperties volProps = null;
        VolumeInfoInMemory volInfo = null;

        if (req == null) {
            resp.setStatus(22);
            resp.setErrMsg("empty request");
            return resp.build();
        }

        // Get volume properties.
        if (req.hasVolumeId()) {
            // Get VolInfo using volume id.
            volumeId = req.getVolumeId();
            volProps = volumeMap.getVolumeProperties(volumeId);
        } else if (req.hasVolumeName()) {
            // Get VolInfo using volume name.
            String volumeName = req.getVolumeName();
            volProps = volumeMap.getVolumePropertiesFromName(volumeName);
        }

        if (volProps == null) {
            resp.setStatus(2);
            resp.setErrMsg("volume does not exist");
            return resp.build();
        }
        volumeId = volProps.getVolumeId();

        // Get volume info.
        volInfo = volumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            resp.setStatus(2);
            resp.setErrMsg("volume does not exist");
            return resp.build();
        }

        // Check if this operation is allowed on the volume.
        if (!volumeManager.hasTier(volProps)) {
            resp.setStatus(22);
            resp.setErrMsg("volume is not tiered volume");
            return resp.build();
        }

        // Remote owner is required, this is resume request from Owner.
        if (!req.hasRevokeSmOwner()) {
            resp.setStatus(74);
            return resp.build();
        }

        boolean forceResetOwner = false;
        if (req.hasForceResetOwner() && req.getForceResetOwner()) {
            forceResetOwner = true;
            // if requested to force reset owner, go ahead. but generate warning.
            LOG.warn("resumeVolTiering, forceResume true, volume:{}", volumeId);
        }

        int status;
        long gatewayId = TierGateway.INVALID_TIER_GATEWAY_ID;
        if (req.hasGatewayId()) {
            gatewayId = req.getGatewayId();
            if (gatewayId == TierGateway.INVALID_TIER_GATEWAY_ID) {
                resp.setStatus(22);
                resp.setErrMsg("invalid gateway id");
                return resp.build();
            }

            // if volume is assigned or being assigned to some other gateway, don't allow to change gateway
            CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
            CLDBProto.TierGatewayAssignState assignState = gwState.getAssignState();
            if ((gwState.getGatewayId() != gatewayId) && ((assignState == CLDBProto.TierGatewayAssignState.ASSIGNING) ||
                (assignState == CLDBProto.TierGatewayAssignState.ASSIGNED))) {
                LOG.warn("resumeVolTiering, volume:{}, recommanded gatewayId:{}, volume is assigned/assigning to different gatewayId:{}",
                        volumeId, gatewayId, gwState.getGatewayId());
                resp.setStatus(22);
                resp.setErrMsg("assigned/assigning to gateway:" + gwState.getGatewayId());
                return resp.build();
            }

            // check requested gateway is present and Active
            TierGateway gateway = getTierGateway(gatewayId);
            if ((gateway == null) || !gateway.isActive()) {
                LOG.info("resumeVolTiering, volume:{} recommanded gatewayId:{} not present/alive",
                        volumeId, gatewayId);
                resp.setStatus(22);
                resp.setErrMsg("gateway inactive or not present in cluster");
                return resp.build();
            }

            LOG.info("resumeVolTiering, volume:{} recommanded gatewayId:{}", volumeId, gatewayId);
        }

        // Resume Tiering Operations on Volume. This will reset the suspension flags on the volume.
        status = resumeVolTiering(volProps, forceResetOwner, req.getRevokeSmOwner());
        if (status != 0) {
            resp.setStatus(status);
            return resp.build();
        }

        // Start gateway assignment for the volume.
        int nActiveGateways = getActiveGatewayCount();
        if (nActiveGateways <= 0) {

            LOG.warn("resumeVolTiering, volume:{} no gateways available, skipping volume assignment",
                    volumeId);
            resp.setStatus(status);
            resp.setErrMsg("assignment skipped, no gateway is available");
            return resp.build();
        }

        int retCode = checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner.GatewayManager, volumeId, volInfo, gatewayId);
        LOG.info("resumeVolTiering, volume:{} assignment status:{}",
                volumeId, retCode);

        resp.setStatus(status);
        return resp.build();
    }
    public CLDBProto.SuspendTieringStatusResp suspendTieringStatus(CLDBProto.SuspendTieringStatusReq req) {

        CLDBProto.VolumeProperties volProps = null;
        VolumeInfoInMemory volInfo = null;

        if ((req == null) || !req.hasVolumeName()) {
            return CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(22)
                    .setErrMsg("empty request").build();
        }

        // Get VolInfo using volume name.
        String volumeName = req.getVolumeName();
        volProps = volumeMap.getVolumePropertiesFromName(volumeName);
        if (volProps == null) {
            LOG.info("SuspendTieringStatusResp, volProps does not exists");
            return CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(2)
                    .setErrMsg("volume does not exist").build();

        }

        volInfo = volumeMap.getVolumeInfoInMemory(volProps.getVolumeId());
        if (volInfo == null) {
            LOG.info("SuspendTieringStatusResp, volInfo does not exists");
            return CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(2)
                    .setErrMsg("volume does not exist").build();
        }

        if (!volumeManager.hasTier(volProps)) {
            return CLDBProto.SuspendTieringStatusResp.newBuilder().setStatus(22)
                    .setErrMsg("volume is not tiered volume").build();
        }

        CLDBProto.SuspendTieringStatusResp.Builder                resp = CLDBProto.SuspendTieringStatusResp.newBuilder();
        CLDBProto.SuspendVolTieringTaskStates suspendTaskState = volInfo.getSuspendTieredVolumeState();
        resp.setState(suspendTaskState);

        if (volProps.hasGatewayId()) {
            long gatewayId = volProps.getGatewayId();
            resp.setAssignedGatewayId(gatewayId);
            TierGateway gw = getTierGateway(gatewayId);
            if (gw != null) {
                resp.setAssignedGatewayName(gw.getHostname());
            }
        }

        // Check if remote owner has the volume.
        if (volInfo.holdingRevokeSmLock(volInfo.revokeSmOwner())) {
            resp.setOwner(volInfo.revokeSmOwner());
        } else if (volProps.hasTieringSuspendedBy()) {
            // Otherwise report the owner persisted in the volume properties.
            resp.setOwner(volProps.getTieringSuspendedBy());
        }

        return resp.build();
    }
    public void markGatewaysForUpgrade() {

        gatewayLock.writeLock().lock();
        try {
            for (Map.Entry<Long, TierGateway> entry : gatewayIdToTGMap.entrySet()) {
                TierGateway                             gateway = entry.getValue();
                List<String>                            reportedFeatures = gateway.getReportedFeatures();
                List<String>                            missingFeatures = conf.getMissingEnabledGwFeatures(reportedFeatures);

                if (missingFeatures.size() > 0){
                    LOG.debug("Marked for upgrade, TierGateway {}, reported features:{}, missing:{}",
                            gateway.getHostname(), reportedFeatures != null ? reportedFeatures : "none", missingFeatures);
                    gateway.setNeedsUpgrade(true);
                } else {
                    gateway.setNeedsUpgrade(false);
                    LOG.debug("tagging gateway for sending enabled feature list post feature enabled, " +
                                    "gateway:{}, Features : {}",
                            gateway.getGatewayId(), reportedFeatures != null ? reportedFeatures : "none");
                    gateway.setSendEnabledFeatures(true);
                }
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    /*
        Mark all gateways for sending sharding flag.
     */
    public void markGatewaysForSendShardingFlag() {

        gatewayLock.writeLock().lock();
        try {
            for (Map.Entry<Long, TierGateway> entry : gatewayIdToTGMap.entrySet()) {
                TierGateway gateway = entry.getValue();
                gateway.setSendParamDisableSharding(true);
            }
        } finally {
            gatewayLock.writeLock().unlock();
        }
    }
    private void checkForTedEventsForVolume(VolumeInfoInMemory volInfo) {
        TedServer tedSrv = cldbServer.getTedServer();
        if (tedSrv == null) {
            return;
        }

        // Test events that mark or clear the volume assignment as stale.
        if (tedSrv.eventEnabled(1409)) {
            LOG.info("ted enabled SET_VOLUME_ASSIGNMENT_STALE");
            volInfo.setIsStaleAssignment();
            try {
                Thread.sleep(5);
            } catch (Exception ex) {}
        }

        if (tedSrv.eventEnabled(1410)) {
            LOG.info("ted enabled RESET_VOLUME_ASSIGNMENT_STALE");
            volInfo.resetIsStaleAssignment();
            try {
                Thread.sleep(5);
            } catch (Exception ex) {}
        }
    }
}
