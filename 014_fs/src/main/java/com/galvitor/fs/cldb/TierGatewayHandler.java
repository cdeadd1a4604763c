package com.galvitor.fs.cldb;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.tedutils.TedServer;
import com.galvitor.baseutils.utils.Util;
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

/**
 * This library handles the registration and heartbeat from gateways
 */
public class TierGatewayHandler {
    private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();

    private final TierTaskStore tierStore = TierTaskStore.getInstance();

    private final Security.CredentialsMsg cldbCreds;

    private final VolumeManager volumeManager;

    private final ActiveVolumeMap volumeMap;

    private final TierManager tierManager = TierManager.getInstance();

    private final OffloadRuleManager ruleManager = OffloadRuleManager.getInstance();

    private final ServerCommandsQueue gatewayWorkAllocator;

    private final ClusterEpochManager clusterEpochMgr = ClusterEpochManager.getInstance();

    private final boolean detectDupIds;

    private Topology topology;

    private final Cluster cluster;

    private Compactor compactor;

    private TierTaskWrapper tierTaskWrapper;

    private VolumeTierStatsStore tierStatsStore;

    private GatewayBalancer gwBalancer;

    private final CLDBMetrics cldbMetrics;

    private RetryTaskManager retryTaskManager;

    private Set<Integer> volsForAssignment;

    private Set<Integer> pausedVolumes;

    private Set<Integer> delayedTaskReschedVols;

    private ReadWriteLock gatewayLock;

    private ReadWriteLock taskLock;

    /**
     * Iteration over this map in canEnableShardingFeature is done under gatewayLock's read lock.
     */
    private Map<Long, TierGateway> gatewayIdToTGMap;

    private int numActiveGws = 0;

    private static TierGatewayHandler s_instance;

    private long startupTime;

    private boolean gatewayListInitialized;

    private static final long GW_CHANGE_TIMER_MS = 75 * 1000;
    private static final long GW_WATCHDOG_RESTART_TIMER_MS = 180 * 1000; // Gateway down is considered recent if it
                                                                        // happened within the last 180 seconds.

    private final List<TierGatewaySubscriber> subscribers = new ArrayList<>();

    /**
     * The balancer is handed back this instance. gatewayListInitialized starts false, so
     * registrations return status 3 until it is set.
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

    public ReadWriteLock gatewayLock() {
        return gatewayLock;
    }

    public ReadWriteLock taskLock() {
        return taskLock;
    }

    /**
     * Lazily created singleton. init() must run before registration or heartbeats, because
     * topology is set only there.
     */
    public static synchronized TierGatewayHandler getInstance() {
        if (s_instance == null) {
            s_instance = new TierGatewayHandler();
            LOG.info("Init TierGatewayHandler");
        }
        return s_instance;
    }

    /**
     * Kept out of the constructor. These singletons are only fetched once init() is called.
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

        TedServer tedSrv = cldbServer.getTedServer();
        // While this test event is enabled every registration is refused with 125 before any state
        // is touched.
        if ((tedSrv != null) && (tedSrv.eventEnabled(1400))) {
            LOG.info("FAIL_GATEWAY_REGISTRATION enabled for");
            return CLDBProto.FileServerRegisterResponse.newBuilder()
                    .setStatus(125).build();
        }

        CLDBProto.FileServerRegisterResponse.Builder resp =
                CLDBProto.FileServerRegisterResponse.newBuilder()
                        .setCreds(cldbCreds)
                        .setCurrCldbTimeSecs(System.currentTimeMillis() / 1000)
                        .setHbTimeoutMultiple(cldbServer.hbTimeoutMultiple);
        LOG.info("registerGateway for gateway {}", req.getFileServerId());
        // Registrations are refused with status 3 until this CLDB is master read-write and the
        // gateway list is initialized.
        if (!conf.isMasterReadWrite() || !gatewayListInitialized) {
            return resp.setStatus(3).build();
        }

        if (req.getFileServerId() == TierGateway.INVALID_TIER_GATEWAY_ID) {
            // FileServer not InitializedError
            return resp.setStatus(22).build();
        }

        LOG.debug("registerGateway: {} reported features {}", req.getHostname(), req.getFeaturesEnabledList());

        // Registration fails when the gateway does not report every feature the configuration
        // requires. The missing names are returned to it.
        List<String> missingFeatures = conf.getMissingEnabledGwFeatures(req.getFeaturesEnabledList());

        if (missingFeatures.size() > 0) {
            LOG.error("registerGateway: Register failed for gw {}. Missing mandatory gateway feature(s): {}", req.getHostname(), missingFeatures);
            return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
        }

        try {
            // Registration always compares against epoch 0, unlike heartbeats. Any failure asks
            // the gateway to retry.
            resp.setClusterEpoch(clusterEpochMgr.compareAndGet(0));
        } catch (Exception e) {
            LOG.info("{}, asking gateway to retry", e.getMessage());
            return resp.setStatus(3).build();
        }

        /*
         * Check for duplicate GatewayId
         */
        List<Common.IPAddress> ips = new ArrayList<Common.IPAddress>();
        ips.addAll(req.getServerAddressesList());
        // IPv6 addresses are included only when the cluster supports IPv6.
        if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
            ips.addAll(req.getServerIPv6AddrsList());
        }

        TierGateway gateway = getTierGateway(req.getFileServerId());
        // Once marked duplicate, an id stays duplicate here. Otherwise the id counts as duplicate
        // when the reported devices share none with the stored ones. The caller is told to retry
        // after one minute.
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
                // The alarm is raised only when a server entry exists for the id.
                if (s != null) {
                    NodeAlarms nAlarms = s.getAlarmHandle();
                    nAlarms.raiseAlarm(Common.AlarmId.NODE_ALARM_DUPLICATE_HOSTID, null, msg);

                }
                return resp.setStatus(11)
                        .setRetryAfterMins(1).build();
            }
        }

        // Re-registering waits until heartbeats still in progress for the old uniquifier finish.
        if ((gateway != null) && (!gateway.canRegister(req.getMfsUniq()))) {
            //If HB requests from the gateway are still being processed, wait for
            //those before re-registering the gateway.
            LOG.error("MASTGateway:{} cannot register as there are {} HB requests that are currently being processed",
                    gateway.printable(), gateway.getNumRequestsInProg());
            return resp.setStatus(3).build();
        }

        //Register Gateway
        topology.fixHostname(req.getHostname(), req.getFileServerId(), Server.ServerType.TIER_GATEWAY);

        // A non-zero status from addTierGateway is returned as is, and topology is not updated.
        int status = addTierGateway(req, LicenseManager.getInstance(), resp);
        if (status != 0) {
            LOG.error("Failed to add tier gateway error {}", status);
            return resp.setStatus(status).build();
        }

        List<Common.IPAddress> ipAddressList = new ArrayList<>();
        // The same address set as ips above, passed to topology for the host entry.
        if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
            ipAddressList.addAll(req.getServerAddressesList());
            ipAddressList.addAll(req.getServerIPv6AddrsList());
        } else {
            ipAddressList.addAll(req.getServerAddressesList());
        }
        //Since a Gateway has registered add server.
        topology.addFileServerToHost(req.getHostname(), req.getFileServerId(), Server.ServerType.TIER_GATEWAY,
                ipAddressList, false, null);

        if (cldbServer.isSecurityEnabled()) {
            resp.setServerKey(cldbServer.getCachedServerKey());
        }

        // Only for re-registration: queued work is dropped, volume properties are reset and
        // volumes are reassigned to the same id.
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

        // The status from removeTierGateway is returned as is.
        int status = removeTierGateway(req.getFileServerId());

        return resp.setStatus(status).build();
    }

    /**
     * processHeartbeat processes a heartbeat from a tier gateway. Unknown,
     * dead or duplicate gateways are asked to register first.
     */
    CLDBProto.FileServerHeartbeatResponse processHeartbeat(RpcCallContext c, CLDBProto.FileServerHeartbeatRequest req)
            throws Exception {

        CLDBProto.FileServerHeartbeatResponse.Builder resp = CLDBProto.FileServerHeartbeatResponse.newBuilder()
                .setCreds(cldbCreds).setCurrCldbTimeSecs(System.currentTimeMillis() / 1000)
                .setStatus(0);
        if (!conf.isMasterReadWrite()) {
            // Heartbeats are refused with status 3 unless this CLDB is master read-write.
            return resp.setStatus(3).build();
        }

        if (req.getFileServerId() == TierGateway.INVALID_TIER_GATEWAY_ID) {
            // FileServer not InitializedError
            return resp.setStatus(22).build();
        }
        long clusterEpochFromGw = 0;

        if (req.hasLastSeenClusterEpoch()) {
            clusterEpochFromGw = req.getLastSeenClusterEpoch();
        }

        try {
            // A gateway that never reported an epoch compares against 0. A failure asks it to
            // retry.
            resp.setClusterEpoch(clusterEpochMgr.compareAndGet(clusterEpochFromGw));
        } catch (Exception e) {
            LOG.info("{}, asking gateway to retry", e.getMessage());
            return resp.setStatus(3).build();
        }
        //Check if the gateway is registered. If not then ask it to register.
        TierGateway gateway = getTierGateway(req.getFileServerId());
        // A gateway that thinks the CLDB is dead gets status 11 while the CLDB still sees it
        // alive. Once it is marked dead, or if it is unknown, it falls through to the register
        // request below.
        if (req.hasIsCldbDead() && req.getIsCldbDead()) {
            if ((gateway != null) && (!gateway.isDead())) {
                LOG.info("TierGatewayHeartbeat: gateway {}", req.getFileServerId() +
                        " detected CLDB as dead, Asking current gateway to retry till CLDB marks it as dead");
                return resp.setStatus(11).build();
            }
        }
        TedServer tedSrv = cldbServer.getTedServer();
        // While this test event is enabled every heartbeat from a known gateway forces
        // re-registration.
        if ((tedSrv != null) &&
                (tedSrv.eventEnabled(1407))) {
                LOG.info("ted event set SET_GATEWAY_REREGISTRATION");
                if (gateway != null) {
                    gateway.setReRegister();
                }
        }
        // Unknown, flagged or non-active gateways only receive a register command. isGatewayDead
        // is set only when the gateway is actually dead.
        if ((gateway == null) || gateway.needsReRegistration() || !gateway.isActive()) {
            LOG.info("TierGatewayHeartbeat: gatewayId:{} {}, asking gateway to register/reregister first",
                    req.getFileServerId(), gateway == null ? "gateway not present" : "gateway is dead");
            if ((gateway != null) && (gateway.isDead())) {
                resp.setIsGatewayDead(true);
            }
            resp.addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest());
            return resp.build();
        }

        if (gateway.isDuplicateId() && detectDupIds) {
            LOG.info("TierGatewayHeartbeat: Heartbeat from duplicate gatewayId:{} Requesting registration.",
                    req.getFileServerId());

            /*
             * Send REGISTER_REQUEST and wait for the FS to register.
             */
            resp.addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest());
            return resp.build();
        }

        // Gateways that reported no features are asked to re-register when sharding is enabled.
        // Otherwise they are shut down. The flag is cleared so the command goes out only once.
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

        // The container group report is processed before the server lookup, so it is applied even
        // when the node is then asked to register.
        if (req.hasCgReport()) {
            ContainerGroupManager.getInstance().processCgReport(req.getCgReport(), gateway);
        }

        // The server is looked up by hostname, not by id as in registration.
        Server s = topology.getServer(gateway.getHostname());

        if (s == null) {
            // Ask for a registration if the node is unknown.
            LOG.info("TierGatewayHeartbeat: Heartbeat from unknown gateway...Request registration");
            resp.addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest());
            return resp.build();
        }

        CheckAndHandleAlarmForHighMem(req, s);

		// Tier stats are applied before the duplicate-request check, so a resent heartbeat applies
		// them again.
		if (req.getTierStatsCount() > 0) {
			for (int i = 0; i < req.getTierStatsCount(); i++) {
				tierStatsStore.updateVolumeTierStats(req.getTierStats(i).getVolId(), req.getTierStats(i), false);
			}
		}

        // Duplicate-request tracking runs only when the heartbeat carries an mfsUniq; heartbeats
        // without one are always processed fresh and their response is not cached.
        boolean canProcess = false;
        try {
            if (req.hasMfsUniq()) {
                canProcess = gateway.canProcessHB(req.getMfsUniq(), req.getRequestNum());
                if (!canProcess) {
                    //let the gateway retry later on.
                    LOG.warn("Cannot process HB from gateway uniq:{}, maxHbSeen:{}, hbreq uniq:{}, hbreq num:{}",
                            gateway.getUniquifier(), gateway.getMaxHBSeen(), req.getMfsUniq(), req.getRequestNum());
                    // Status 0 with no commands lets the gateway retry later without being asked
                    // to re-register.
                    return resp.setStatus(0).build();
                }

                //Deal with the case the response is already constructed
                int lastResponseRecd = req.getRequestNum() - 1;
                if (req.hasLastResponseRecd()) {
                    lastResponseRecd = req.getLastResponseRecd();
                }
                CLDBProto.FileServerHeartbeatResponse prevResp = gateway.getHbResp(req.getMfsUniq(),
                        req.getRequestNum(), lastResponseRecd);
                // A resent heartbeat gets the response built the first time, so the same work is
                // not handed out twice.
                if (prevResp != null) {
                    return prevResp;
                }
            }
            //Update heartbeat stats from the GW.
            processHeartbeat(gateway, req, resp);
        } finally {
            // requestProcessed is called only when canProcessHB accepted the request, including
            // when a cached response was returned, so every accepted request is released exactly
            // once and rejected ones never are.
            if (canProcess && !gateway.requestProcessed(req.getMfsUniq())) {
                String msg = "Error tracking duplicate ops from gateway:" + gateway.printable() +
                        " curr uniq:" + gateway.getUniquifier() +
                        " received uniq:" + req.getMfsUniq() + " numRequestsInProg:" +
                        gateway.getNumRequestsInProg();
                LOG.error(msg);
            }
        }

        // Cached under the request number so a resend of this same request can be answered from
        // the cache above.
        if (req.hasMfsUniq()) {
            gateway.setHbResp(resp.build(), req.getRequestNum());
        }
        return resp.build();
    }

    private void processHeartbeat(TierGateway gateway, CLDBProto.FileServerHeartbeatRequest req,
                                  CLDBProto.FileServerHeartbeatResponse.Builder resp) throws Exception {

        gateway.updateGatewayStats();
        gateway.onAssignedVolsUpdated(req.getAssignedVolsVn());

        //Track the total size of the response being filled up
        int totalRespSize = MemoryConstants.HeartBeatResponseCushionSize;

        /*
         * First check if we need to tell the gateway the set of volumes that it is
         * assigned.
         */
        CLDBProto.FileServerCommand updateVols = gateway.getAssignedVolsUpdateMessage();
        // Queued as a work unit so it goes out through addFileServerWorks in this same heartbeat.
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
        // No command is added when there are no container groups to assign.
        if ((cgList != null) && (cgList.size() > 0)) {
            CLDBProto.FileServerCommand cgAssignCommand =
                    ContainerGroupManager.getInstance().buildBecomeCgManagerCommand(cgList);
            resp.addFileServerCmds(cgAssignCommand);
        }

        // Volume props are resent after the feature list so the gateway applies them with the new
        // features. The flag is cleared only after both are queued.
        if (gateway.getSendEnabledFeatures()) {
            populateFeatures(gateway, resp);
            // resend volume props so that new features are taken into account
            sendAllTierVolPropsToGateway(gateway);
            gateway.setSendEnabledFeatures(false);
        }

        populateMastGatewayConfig(gateway, resp);
        updateLargeNumInodesConfig(gateway, resp);

        // The config flags below are one-shot: the values are sent once and the flag is cleared.
        if (gateway.getKvScanTimersChanged()) {
            resp.setKvScanErrReportInterval(conf.getParamKvScanErrorReportInterval());
            resp.setKvScanRetryDelay(conf.getParamKvScanErrorRetryInterval());
            gateway.setKvScanTimersChanged(false);
        }
        if (gateway.getFcrConfigChanged()) {
        	resp.setFcrEnabled(conf.getParamMastGwFcrEnabled() != 0);
        	gateway.setFcrConfigChanged(false);
        }

        // These voucher settings are sent on every heartbeat while the flag is set.
        if (gateway.needShardVoucherConfigChanged()) {
        	resp.setMaxNumVouchers(conf.getParamMastGwMaxNumVouchers());
            resp.setNumOffloadVouchers(conf.getParamMastGwNumOffloadVouchers());
            resp.setNumRecallVouchers(conf.getParamMastGwNumRecallVouchers());
        }

        /*
         * Fill the rest of the response with work if there is still room.
         */
        if (totalRespSize < MemoryConstants.MaxHeartBeatResponseSize) {
            // The second pass has no count cap and runs only while the response is still under the
            // maximum size.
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
        long bmTime = cldbServer.getBecomeMasterTime();
        // The check is inclusive. A CLDB that became master exactly 180000 ms ago is still
        // refused.
        if (System.currentTimeMillis() - bmTime <= GW_WATCHDOG_RESTART_TIMER_MS) {
            String s = "Sharding cannot be enabled for " + GW_WATCHDOG_RESTART_TIMER_MS/1000
                    + " seconds after CLDB became master.";
            sb.append(s);
            LOG.info(s);
            return 11;
        }
        // The read lock keeps the gateway map stable while the checks run. The first blocking
        // gateway decides the result.
        gatewayLock.readLock().lock();
        try {
            long currTime = System.currentTimeMillis();
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (!gateway.getShutdownSupported()) {
                    LOG.debug("gw active: {}, sd: {}", gateway.isActive(), gateway.getShutdownSupported());
                }
                // Inactive gateways always block. Dead ones block only within 180 s of death, e.g.
                // dead 179 s ago blocks and 181 s ago does not.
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
        // Returning 0 allows sharding, and sb is left untouched.
        return 0;
    }

    private void populateFeatures(TierGateway gateway, CLDBProto.FileServerHeartbeatResponse.Builder resp) {
        List<String> enabledFeatures = conf.getEnabledGwFeatures();
        resp.addAllEnabledFeatures(enabledFeatures);
        // Disabled features are the configured ones the gateway did not report.
        List<String> disabledFeatures = conf.getMissingEnabledGwFeatures(gateway.getReportedFeatures());
        resp.addAllDisabledFeatures(disabledFeatures);
    }
}
