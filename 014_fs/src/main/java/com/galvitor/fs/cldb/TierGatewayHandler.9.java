package com.galvitor.fs.cldb;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.GatewayCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.GatewayCommand.GatewayWork;
import com.galvitor.fs.cldb.proto.CLDBProto.MastGatewayBalancerStatusRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.MastGatewayBalancerStatusResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.RevokeSmOwner;
import com.galvitor.fs.cldb.proto.CLDBProto.SuspendVolTieringReq;
import com.galvitor.fs.cldb.proto.CLDBProto.TierGatewayRevokeTaskStates;
import com.galvitor.fs.cldb.proto.CLDBProto.TierProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.TierUpdateCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.TierVolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeTierGatewayState;
import com.galvitor.fs.cldb.tier.GatewayBalancer;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.tier.TierTaskWrapper;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Security;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks tier gateways by id, queues tier and volume work for them, and drives the per-volume
 * revoke state machine. Status codes are plain ints, with 0 meaning success.
 */
public class TierGatewayHandler {
    private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private final TierTaskStore tierStore = TierTaskStore.getInstance();
    private final Security.CredentialsMsg cldbCreds;

    private final ActiveVolumeMap volumeMap;

    private final TierManager tierManager = TierManager.getInstance();

    private final ServerCommandsQueue gatewayWorkAllocator;
    private TierTaskWrapper tierTaskWrapper;
    private GatewayBalancer gwBalancer;

    private ReadWriteLock gatewayLock;
    private ReadWriteLock taskLock;

    private Map<Long, TierGateway> gatewayIdToTGMap;

    private boolean gatewayListInitialized;
    private final List<TierGatewaySubscriber> subscribers;

    // builds up the tierUpdateCommand which has tierPropsList appended to existing list, gatewayWork as the
    // FileServerCommand work and then returns the built up FileServerCommand.
    public FileServerCommand buildTierUpdateCommand(List<TierProperties> tierPropsList, GatewayWork gatewayWork,
                                                    String sessionUniquifier) {
        // Each command carries the tierUpdateVn current at build time.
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
        // Volume property work is sent only when container sharding is enabled.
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
        // Only volumes in the inactive tiered map are handled. Any other id returns without
        // queueing anything.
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
        if (!conf.containerShardingFeatureEnabled()) {
            LOG.info("sendAllTierVolPropsToGateway skipped for gateway:{}, sharding feature not enabled",
                gateway.printable());
            return;
        }
        FileServerCommand.newBuilder().setWork(FileServerCommand.FileServerWork.TIER_VOLUME_PROPERTIES);
        List<VolumeInfoInMemory> tieredVolList = volumeMap.getActiveTieredVolumeInfos();
        // sends the inactive tiered volumes as well
        tieredVolList.addAll(volumeMap.getInactiveTieredVolumeInfos());
        // send this list to gateway queue work
        if (tieredVolList.size() > 0) {
            LOG.info("sendAllTierVolPropsToGateway to gateway:{} total TierVolProps to be sent:{}",
                gateway.printable(), tieredVolList.size());
        }
        // Called even when the list is empty; only the log line above depends on the size.
        gatewayWorkAllocator.addActiveVolumeWork(gateway, tieredVolList);
    }

    // adds all the gateway streams to the MaprFileServerHeartbeatResponse response
    private int addFileServerWorks(TierGateway gateway, int numVolumeWork, int totalRespSize,
                                   FileServerHeartbeatResponse.Builder resp) {
        // first gets the volume properties work
        totalRespSize = gatewayWorkAllocator.getVolPropsCmds(gateway, numVolumeWork, totalRespSize, resp);
        // then gets the generic work items
        if (totalRespSize < MemoryConstants.MaxHeartBeatResponseSize) {
            totalRespSize = gatewayWorkAllocator.getFileServerWorkUnit(gateway.getGatewayId(),
                conf.cldbFSWorkAllocatorNumWorkUnits(), totalRespSize, resp);
        }

        return totalRespSize;
    }

    // returns FileServerCommand for the tierVolProps if a tier volume, else null.
    public FileServerCommand makeTierVolumePropsCmd(VolumeInfoInMemory volInfo) {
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
        // Null gives 22. An empty list still queues a command with no tier props to each active
        // gateway.
        if (tierPropsList == null) {
            LOG.error("Empty tier props list, can not initiate sendTierUpdateToGw");
            return 22;
        }

        FileServerCommand fsCmd = null;
        int status = 0;
        // A read lock is enough because the gateway map is only read here, never changed.
        gatewayLock.readLock().lock();
        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                try {
                    if (gateway.isActive()) {
                        // The command is built once per gateway because each one carries that
                        // gateway's uniquifier.
                        fsCmd = buildTierUpdateCommand(tierPropsList, gatewayWork, gateway.getUniquifier());
                        gatewayWorkAllocator.addFileServerWorkUnit(gateway.getGatewayId(), fsCmd);
                    }
                } catch (Throwable e) {
                    LOG.error("Exception while queuing update tier fsCmd to gateway {}, Exception: ", gateway.getGatewayId(), e);
                    // A failure on one gateway gives status 5, but the loop still queues to the
                    // others.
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
                // Packet end is min(totalTiers, currHead + 32). With 70 tiers this queues [0,32),
                // [32,64) and [64,70), which is three work units.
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
            // Packets queued before the failure stay queued, so the gateway may receive only the
            // first part of the tier list. Status is then 5.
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
            // Ids come from a set, so a volume that is both active and inactive-tiered is
            // processed once.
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
                    // A gateway known only from a volume's proposed id gets an entry before it
                    // registers. A later addTierGateway call finds and reuses this entry.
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
                // Only tasks that carry offload/recall or compaction work are queued as pending on
                // the gateway.
                tierTaskWrapper.addPendingTaskVolumeToGW(tTask, gatewayId);
            }
            // Set under the write lock even when no volume had a gateway assigned.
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
        // Supported tiers are cleared before being re-added, so a re-registration replaces the
        // list instead of merging with it.
        gateway.clearSupportedTiers();
        gateway.clearAssignedVols(req.getAssignedVolsVn());
        for (CLDBProto.TierType type : req.getSupportedTierTypesList()) {
            LOG.debug("Gateway id {} add tier type {}", gatewayId, type);
            gateway.addSupportedTier(type);
        }
        // The gateway goes into the map only after Init, setActive and the tier list are set.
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
            // Runs on every branch, including the maintenance one that returns 11.
            ContainerGroupManager.getInstance().setAssignList(tgId);
        } finally {
            gatewayLock.writeLock().unlock();
        }

        return status;
    }

    public int subscribeForGatewayUpdates(TierGatewaySubscriber subscriber, List<TierGateway> currentGateways) {
        // A subscriber that is already registered gets 17, and currentGateways is left unchanged.
        if (subscribers.contains(subscriber)) {
            return 17;
        } else {
            subscribers.add(subscriber);
        }

        // currentGateways gets the gateways known at subscription time. Nothing is added when it
        // is null or no gateway is known.
        if (currentGateways != null && !gatewayIdToTGMap.isEmpty()) {
            currentGateways.addAll(gatewayIdToTGMap.values());
        }
        return 0;
    }

    public List<TierGateway> getGateways() {
        gatewayLock.readLock().lock();
        try {
            // Returns a copy, so callers can iterate without holding gatewayLock.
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
            // The exception is rethrown after logging. The finally block still releases both locks
            // in reverse order.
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

    /**
     * Only clears the explicit-revoke flag; the stored revoke state is left as it is. Returns 2
     * for an unknown volume.
     */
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
        // Lock order is gatewayLock, then taskLock, released in reverse. It matches
        // runGatewayBalancer and resetRevokeSmState, and keeping one order across all three is
        // what prevents them deadlocking.
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
            if (volInfo == null) {
                return 2;
            }
            // Only the owner that holds the volume's revoke lock may drive the state machine. Any
            // other owner gets 37 and the stored state is left untouched.
            if (!volInfo.holdingRevokeSmLock(owner)) {
                LOG.error("Could not get the lock for volume:{} for owner:{}. RevokeSMLock hold by:{}", volId,
                    owner.name(), volInfo.revokeSmOwner().name());
                return 37;
            }
            TierGatewayRevokeTaskStates revokeTaskState = volInfo.getRevokeReqState();
            RevokeSmResult res = runRevokeSmInternal(owner, volId, revokeTaskState, false);
            // The state is stored even when the stage failed, so the next call resumes from there
            // rather than from the start.
            volInfo.setRevokeReqState(res.nextState);
            // Only a 0 status gets here. Advancing stages return 11, so reassignment happens on
            // the call that reaches RevokeTaskCompleted, or when the volume needed no revoke at
            // all.
            if (triggerReassign && (res.status == 0)) {
                // Clear the explicit revoke flag before triggering the assignment.
                volInfo.setRevokeExplicit(false);
                // Called while both write locks are held.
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
    /**
     * Runs exactly one stage of the revoke state machine per call and returns the status and the
     * state to resume from. A stage that advances reports 11 so the caller calls again. Order:
     * EnsureAssigned, TriggerPause, WaitForPauseToComplete, TriggerRevoke, RevokeTaskCompleted.
     * The early returns keep the state passed in.
     */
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
        // gw is null when the gateway id is not in the map. It is used only when deciding whether
        // to reassign.
        long gatewayId = gwState.getGatewayId();
        TierGateway gw = getTierGateway(gatewayId);

        switch (revokeTaskState) {
            case EnsureAssigned:
                // A 0 here is turned into 11, so the caller comes back for the TriggerPause stage.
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
                // A result of 17 counts as a started flush, the same as 0, so the state still
                // moves on to waiting.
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
                    // Status 2 is changed to 14 here so that the conversion of 2 into 11 at the
                    // end of this method does not turn a failed flush into a retry.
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
            // This is the terminal state. Repeated calls keep returning 0 and only clear the
            // delete-cache flag.
            case RevokeTaskCompleted:
                volInfo.setDeleteCacheVolFromGw(false);
                status = 0;
                break;

            // Unlisted states leave the status at 0 and the state unchanged.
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

}
