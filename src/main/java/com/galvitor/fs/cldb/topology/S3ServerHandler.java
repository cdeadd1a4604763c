/*
 * Registers S3 servers with the CLDB master and answers their heartbeats. It keeps each server's
 * record in an id-keyed map and serializes changes with a shared lock. Registration passes a chain
 * of gates: master state, cluster epoch, request sanity, duplicate ids, in-flight requests and
 * mandatory features. Only then does it create or refresh the S3Server record, place it in the
 * topology and hand virtual IP work to a VipHandler. Heartbeats go through similar gates, replay a
 * stored response for a resent request, and otherwise turn per-server flags set by the broadcast
 * methods into response fields and commands. checkHeartbeats marks silent servers dead, returns
 * their virtual IPs to the unassigned pool and drops their S3 config entry.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.Cluster;
import com.galvitor.fs.cldb.ClusterEpochManager;
import com.galvitor.fs.cldb.ClusterGroup;
import com.galvitor.fs.cldb.ContainerUtils;
import com.galvitor.fs.cldb.S3ServerManager;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.AuditAccountProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerUnRegisterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerUnRegisterResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigAddRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigAddResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.S3ServerConfigRemoveRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VirtualIPInfo;
import com.galvitor.fs.cldbs3server.account.S3AccountManager;
import com.galvitor.fs.proto.Common.AlarmId;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.fs.proto.Common.IPPort;
import com.galvitor.fs.proto.Common.InterfaceInfo;
import com.galvitor.fs.proto.Security.CredentialsMsg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3ServerHandler {
    /**
     * Id zero is treated as invalid: registration sanity checks, heartbeats and unregistration all
     * compare against the literal 0 and answer status 22.
     */
    public static long INVALID_SERVER_ID = 0;
    private static final Logger LOG = LogManager.getLogger(S3ServerHandler.class);
    /**
     * Lazily created by getInstance; every caller shares this one handler and therefore one server
     * map and one VipHandler.
     */
    private static S3ServerHandler s_instance;
    private final CLDBConfiguration conf;
    private final CLDBServer cldbServer;
    private final CredentialsMsg cldbCreds;
    private Topology topology;
    /**
     * A ConcurrentHashMap, so getS3Server and getS3Servers can read it without taking s3Lock while
     * registration and the broadcast loops change records under the write lock.
     */
    private final Map<Long, S3Server> IdToS3ServerMap;
    /**
     * Read once in the constructor, so changing the duplicate-detection setting later does not
     * affect an instance that already exists.
     */
    private final boolean detectDupIds;
    /**
     * Every method here takes only the write lock, so in practice it acts as a plain mutex. It
     * serializes registration, VIP moves, dead-server sweeps and flag broadcasts.
     */
    private ReadWriteLock s3Lock;
    private final Cluster cluster;

    private final ClusterEpochManager clusterEpochMgr;

    private final VipHandler vipHandler;

    /**
     * Pulls the configuration, server, topology, cluster and epoch singletons, so those must be
     * ready before the first getInstance call. vipHandler.init needs topology to be assigned
     * first.
     */
    public S3ServerHandler() {
        this.conf = CLDBConfigurationHolder.getInstance();
        this.cldbServer = CLDBServerHolder.getInstance();
        this.cldbCreds = this.cldbServer.getCldbCreds();
        this.topology = Topology.getInstance();
        this.IdToS3ServerMap = new ConcurrentHashMap<Long, S3Server>();
        this.detectDupIds = conf.detectDupHostidEnabled();
        this.s3Lock = new ReentrantReadWriteLock();
        this.cluster = Cluster.getInstance();
        this.clusterEpochMgr = ClusterEpochManager.getInstance();
        this.vipHandler = new VipHandler();
        vipHandler.init(topology);
    }

    /**
     * Synchronized on the class, so concurrent first calls still create only one handler.
     */
    public synchronized static S3ServerHandler getInstance() {
        if (s_instance == null) {
            s_instance = new S3ServerHandler();
            LOG.info("Creating new instance of S3ServerHandler");
        }
        return s_instance;
    }

    /**
     * Handles the register RPC and returns the status in the response, not by throwing. 3 means
     * not ready or try again, 11 means duplicate or under maintenance, 22 means a malformed
     * request, 125 means missing features, 4 means an internal failure and 0 means success. On
     * success the response also carries cluster identity, owner credentials, audit settings and
     * cluster-group data.
     */
    public FileServerRegisterResponse
        registerS3Server(RpcCallContext c, FileServerRegisterRequest req) throws Exception {
        // Every early return reuses this builder, so even a rejection carries the CLDB
        // credentials, the current time in seconds and the heartbeat timeout multiple.
        FileServerRegisterResponse.Builder resp = FileServerRegisterResponse.newBuilder()
            .setCreds(this.cldbCreds)
            .setCurrCldbTimeSecs(System.currentTimeMillis() / 1000)
            .setHbTimeoutMultiple(cldbServer.getHbTimeoutMultiple());

        LOG.info("[s3 server registration] request received server id:{} uniq: {}", req.getFileServerId(), req.getMfsUniq());
        // A non-read-write master, an uninitialized S3 service or a disabled object-store feature
        // all get status 3, so the server can come back later.
        if (! conf.isMasterReadWrite() ||
            ! cldbServer.isS3ServerInitialized() ||
            ! conf.isObjectStoreFeatureEnabled())
        {
            return resp.setStatus(3).build();
        }

        try {
            // A registering server has no epoch to offer, so 0 is passed. If compareAndGet throws,
            // the server is told to retry with status 3.
            resp.setClusterEpoch(clusterEpochMgr.compareAndGet(0));
        } catch (Exception e) {
            LOG.info(e.getMessage() + ", asking s3 server:{} to retry", req.getFileServerId());
            return resp.setStatus(3).build();
        }

        int status = checkRegisterRequestSanity(req);
        if (status != 0) {
            return resp.setStatus(status).build();
        }

        // A duplicate id is told to retry after one minute. This check only runs when duplicate
        // detection was enabled at construction.
        if (detectDupIds && isDuplicatePresent(req)) {
            return resp.setStatus(11).setRetryAfterMins(1).build();
        }

        S3Server s3Server = getS3Server(req.getFileServerId());
        // Only an already-known server is checked. If requests from its previous incarnation are
        // still in flight, canRegister refuses the new uniquifier and the response is status 3.
        if (s3Server != null && (!s3Server.canRegister(req.getMfsUniq()))) {
            LOG.error("[s3 server registration] {} can't register because total {} hb requests " +
                "are in progress from previous incarnation", s3Server.printable(), s3Server.getNumRequestsInProg());
            return resp.setStatus(3).build();
        }

        // The hostname is reconciled in the topology before the host entry gets the server further
        // down.
        topology.fixHostname(req.getHostname(), req.getFileServerId(), Server.ServerType.S3SERVER);

        // find the mandatory features the s3 server doesn't have
        List<String> missingFeatures = conf.getS3ServerMissingFeatures(req.getFeaturesEnabledList());

        // if any, return error
        if (missingFeatures.size() > 0) {
            LOG.error("[s3 server registration] {} can't register because its missing mandatory feature(s): " + missingFeatures);
            return resp.setStatus(125).addAllFeaturesRequired(missingFeatures).build();
        }

        // update S3Server in memory
        status = registerS3Server(req);
        if (status != 0) {
            return resp.setStatus(status).build();
        }

        // add the s3 server to its host in the topology
        List<IPAddress> ipAddressList = new ArrayList<>();
        // IPv6 addresses are published to the topology only when the RPC layer supports IPv6.
        // Otherwise only the IPv4 list is used.
        if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
            ipAddressList.addAll(req.getServerAddressesList());
            ipAddressList.addAll(req.getServerIPv6AddrsList());
        } else {
            ipAddressList.addAll(req.getServerAddressesList());
        }
        topology.addFileServerToHost(req.getHostname(), req.getFileServerId(), Server.ServerType.S3SERVER, ipAddressList,
                                     false, null);

        // Passes the record looked up before registration. The config step below re-reads the map
        // so it gets the record that registerS3Server stored.
        handleConflictingVip(resp, s3Server);
        // Only has an effect when the server shares a host with a CLDB node. Failures there are
        // logged and do not change the response.
        addS3ServerToS3Config(getS3Server(req.getFileServerId()));
        // The owner's gids come as an int array and are boxed into a List for the protobuf
        // builder.
        List<Integer> clusterOwnerGids = IntStream.of(cluster.getOwnerGids()).boxed().collect(Collectors.toList());
        CredentialsMsg creds = CredentialsMsg.newBuilder()
                .setUserName(cluster.getOwnerName())
                .setUid(cluster.getOwnerUid())
                .addAllGids(clusterOwnerGids)
                .build();

        // If the account manager cannot be reached, the failure is only logged and registration
        // still succeeds with an empty account list.
        List<AuditAccountProperties> validAccountProps = new ArrayList<>();
        try {
            S3AccountManager accountManager = S3AccountManager.getInstance();
            validAccountProps = accountManager.getAccountProps();
        } catch (Exception e) {
            LOG.info("Facing Issues in fatching the Account info :- " + e.getMessage());
        }

        // The configured value must equal the string "true" exactly. For example, "TRUE" or "yes"
        // both give false.
        boolean s3ForceAuditEnable = conf.getS3ForceAuditEnable().equals("true");

        return resp.setStatus(0).addAllClusterFcUids(getS3Server(req.getFileServerId()).getFcUids())
                   .setClusterUuid(cluster.getUuid()).setClusterOwner(creds).addAllS3AccountProperties(validAccountProps).setS3ForceAuditEnable(s3ForceAuditEnable).setS3AuditRetentionPeriod(conf.getS3AuditRetentionPeriod()).setS3AuditVolumeAlarmingSize(conf.getS3AuditVolumeAlarmingSize())
                   .setCgPrimaryName(ClusterGroup.getInstance().getCGPrimaryName())
                   .setS3GNSMode(ClusterGroup.getInstance().getS3GNSMode())
                   .addAllClusterToMossList(ClusterGroup.getInstance().getCGMossList())
                   .addAllExtS3Servers(ClusterGroup.getInstance().getExternalS3Servers())
                   .build();
    }

    /**
     * Creates or refreshes the S3Server record while holding the write lock. Returns 0 on success,
     * 11 while the server is under maintenance, and 4 if any step throws. The lock is released in
     * finally on every path.
     */
    private int registerS3Server(FileServerRegisterRequest req) {
        long serverId = req.getFileServerId();
        s3Lock.writeLock().lock();
        try {
            S3Server s3Server = getS3Server(req.getFileServerId());
            // Protobuf repeated-field getters return unmodifiable lists, so a mutable copy is made
            // before removeUnmanagedVips receives it. The same filtered list is then handed to
            // initS3Server.
            List<InterfaceInfo> currentVipsOnHost = new ArrayList<>(req.getVIpInfoList());
            vipHandler.removeUnmanagedVips(currentVipsOnHost);
            Set<Long> vipsFromPrevRun = null;
            // For a first-time server, a new record is announced to the VipHandler.
            // vipsFromPrevRun stays null because there is no earlier run to reclaim from.
            if (s3Server == null) {
                s3Server = new S3Server(req.getFileServerId());
                vipHandler.addNewServer(serverId, s3Server);
            } else {
                // Check if server is still in under maintenance
                if (s3Server.isUnderMaintenance()) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(
                                "[s3 server registration] skipping reregister as s3 server:" + serverId + " is under maintainance, last heartbeat:" + s3Server.lastHeartbeat());
                    }
                    return 11;
                }
                // For a known server, the VIPs held by its previous run are collected here.
                // handleVip passes them to the balancer.
                vipsFromPrevRun = vipHandler.reclaimVipsFromPrevRun(s3Server);

                // collect the addresses reported by the server
                List<IPAddress> ipAddressList = new ArrayList<>();
                if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
                    ipAddressList.addAll(req.getServerAddressesList());
                    ipAddressList.addAll(req.getServerIPv6AddrsList());
                } else {
                    ipAddressList.addAll(req.getServerAddressesList());
                }
                // Only an existing record refreshes its interfaces here and clears its list of
                // failed VIPs. A new record gets its state from initS3Server alone.
                s3Server.setInterfaceInfo(req.getDevicesList(), currentVipsOnHost, ipAddressList, req);
                s3Server.clearFailedvIps();
            }
            s3Server.initS3Server(req, currentVipsOnHost);

            // The record is stored before handleVip runs, so VIP code that looks the server up
            // finds it. If handleVip throws, the record stays in the map even though 4 is
            // returned.
            IdToS3ServerMap.put(serverId, s3Server);

            handleVip(req, s3Server, vipsFromPrevRun);

            LOG.info("[s3 server registration] {}, successful", s3Server.printable());
        } catch (Exception e) {
            LOG.error("[s3 server registration], failed", e);
            return 4;
        } finally {
            s3Lock.writeLock().unlock();
        }
        return 0;
    }

    /**
     * Returns true when the Server entry for this S3 server's hostname contains any id from the
     * CLDB node list.
     */
    private boolean isS3ServerCldbColocated(S3Server s3Server)
    {
        List<Long> cldbServers = CLDBServerHolder.getInstance().getCLDBNodes(false);
        Server server = topology.getServer(s3Server.getHostname());
        for (long cldbServerId : cldbServers) {
            if (server.containsS3ServerId(cldbServerId))
                return true;
        }
        return false;
    }

    /**
     * Sends an add-config request naming the server's hostname, every host value from its address
     * list and its port. Any exception is logged and swallowed, so registration is never failed by
     * this step.
     */
    private void addS3ServerToS3Config(S3Server s3Server)
    {
        try {
            if (!isS3ServerCldbColocated(s3Server))
                return;

            List<Integer> ips = new ArrayList<>();
            // Only the integer host field of each address goes into the IPPort, and the port is
            // taken from the record.
            for (IPAddress ip: s3Server.getIPAddressList()) {
                ips.add(ip.getHost());
            }
            IPPort ipPort = IPPort.newBuilder()
                    .addAllHosts(ips)
                    .setPort(s3Server.getPort())
                    .build();
            S3ServerConfigAddRequest req = S3ServerConfigAddRequest.newBuilder()
                    .setCreds(cldbCreds)
                    .setS3Server(S3ServerConfigProperties.newBuilder()
                            .setHostname(s3Server.getHostName())
                            .setIpPort(ipPort)
                            .build())
                    .build();
            S3ServerConfigAddResponse resp = S3ServerManager.getInstance().addS3Config(req);
            // Statuses 0 and 17 are both treated as success and logged at debug. Any other status
            // is logged as an error.
            if (resp.getStatus() == 0 || resp.getStatus() == 17)
            LOG.debug("Added s3server to the config, status {}", resp.getStatus());
            else
                LOG.error("Cannot add s3server to the config, status {}", resp.getStatus());
        } catch (Exception e) {
            LOG.error("Exception occurred {}", e);
        }
    }

    /**
     * Binds each reported device's MAC to the server and resets its current VIPs in the
     * VipHandler. When NFS VIP configuration exists, it runs the balancer. The list starts with
     * this server and goes to movePreferredVIPsForNFS. Every node in the list after that call is
     * balanced using the previous run's VIPs.
     */
    private void handleVip(FileServerRegisterRequest req, S3Server s3Server, Set<Long> vipsFromPrevRun) {
        for (InterfaceInfo ifInfo: req.getDevicesList()) {
            LOG.debug("Adding interface {} for host {}", ifInfo.getMacaddress(), s3Server.getHostName());
            vipHandler.addMacToServer(ifInfo.getMacaddress(), ifInfo, s3Server);
        }
        vipHandler.resetCurrentVips(s3Server.getServerID(), s3Server.resetCurrentVips());
        if (vipHandler.nfsvIPConfSize() > 0) {
            List<Node> balancerServerList = new ArrayList<>();
            balancerServerList.add(s3Server);
            vipHandler.movePreferredVIPsForNFS(s3Server, balancerServerList);
            for (Node s : balancerServerList) {
                vipHandler.RunVipBalancerForServer(s, vipsFromPrevRun);
            }
        }
    }

    /**
     * The conflicting VIPs are read under the write lock. The RELINQUISH commands are then built
     * outside it, one command per conflicting VIP.
     */
    private void handleConflictingVip(final FileServerRegisterResponse.Builder resp, final S3Server s3Server) {
        List<InterfaceInfo> conflictVips = null;
        s3Lock.writeLock().lock();
        try {
            conflictVips = vipHandler.getCurrentConflictingVips(s3Server);
        } finally {
            s3Lock.writeLock().unlock();
        }
        for (InterfaceInfo cInfo : conflictVips) {
            FileServerCommand.Builder fsWork = FileServerCommand.newBuilder().setWork(FileServerCommand.FileServerWork.RELINQUISH_VIRTUAL_IP);
            VirtualIPInfo.Builder vInfo = VirtualIPInfo.newBuilder().setVIpInfo(cInfo);
            // The device name is cut at the first colon to get the base device. For example,
            // "eth0:1" gives "eth0". A name without a colon is used whole.
            String[] dev = cInfo.getDevicename().split(":");
            InterfaceInfo.Builder devInfo = InterfaceInfo.newBuilder().setDevicename(dev[0]);
            vInfo.setAssignedDev(devInfo);
            fsWork.addVIpInfo(vInfo);
            resp.addFileServerCmds(fsWork);
        }
    }

    /**
     * Returns true when the id is already flagged as a duplicate, or when the newly reported
     * devices share nothing with the stored ones. An id that has never been seen is never a
     * duplicate.
     */
    private boolean isDuplicatePresent(FileServerRegisterRequest req) {
        boolean dupS3ServerId = false;

        // if we have not seen this server before then it can not be duplicate
        S3Server s3Server = getS3Server(req.getFileServerId());
        if (s3Server == null) {
            return dupS3ServerId;
        }
        // if it was already noticed to be duplicate then mark it.
        dupS3ServerId = s3Server.isDuplicateId();

        if (!dupS3ServerId) {
            List<InterfaceInfo> devList =  req.getDevicesList();
            List<InterfaceInfo> oldDevices = s3Server.getDevices();

            // For example, if the stored record lists eth0 and eth1 and Util.hasDeviceOverlap
            // finds no overlap with the new list, the id is treated as claimed by a different
            // machine.
            if (!Util.hasDeviceOverlap(devList, oldDevices)) {
                dupS3ServerId = true;
            }
        }
        if (dupS3ServerId) {
            List<IPAddress> newIps = new ArrayList<IPAddress>();
            newIps.addAll(req.getServerAddressesList());
            // Both address families are gathered here whatever the IPv6 support, because the list
            // is used only for the message.
            newIps.addAll(req.getServerIPv6AddrsList());
            List<IPAddress> oldIps = s3Server.getIPAddressList();
            String msg = "detected duplicate s3 server:" + req.getFileServerId() +
                        " from ip address:" + Util.printIPAddresses(newIps) +
                        " that conflicts with existing s3server with ip address:" + Util.printIPAddresses(oldIps);
            if (LOG.isWarnEnabled()) {
                LOG.warn("[s3 server registration]" + msg + ". asking to register after a minute.");
            }
            // The flag sticks on the record, so later heartbeats from this id are told to
            // re-register. Later registrations keep getting status 11 without repeating the device
            // comparison.
            s3Server.markIdDuplicate();

            // The duplicate-hostid alarm is raised only when the topology already has a Server for
            // this id.
            Server s = topology.getServer(req.getFileServerId());
            if (s != null) {
                NodeAlarms nAlarms = s.getAlarmHandle();
                nAlarms.raiseAlarm(AlarmId.NODE_ALARM_DUPLICATE_HOSTID,
                        null, msg);
            }
        }
        return dupS3ServerId;
    }

    // checks that a register request carries addresses and a valid server id
    private int checkRegisterRequestSanity(FileServerRegisterRequest req) {
        List<IPAddress> ips = new ArrayList<IPAddress>();
        ips.addAll(req.getServerAddressesList());
        ips.addAll(req.getServerIPv6AddrsList());

        // A request with neither IPv4 nor IPv6 addresses is rejected with 22.
        if (ips.size() == 0) {
            LOG.error("S3Server register request for server:{} received without ips", req.getFileServerId());
            return 22;
        }

        // A missing hostname is only logged, and the request is not rejected. The message prints
        // the whole address list rather than just the offending entry.
        for (IPAddress ip: ips) {
            if (!ip.hasHostname() || ip.getHostname().isEmpty()) {
                LOG.error("S3Server register request for server:{}, ip:{} received without hostname",
                          req.getFileServerId(), Util.printIPAddresses(ips));
            }
        }

        // Id zero is checked after the address checks, so a request with no addresses gets the
        // address error first.
        if (req.getFileServerId() == 0) {
            LOG.error("S3Server register request for server:{}, ip:{} received with invalid id",
                    req.getFileServerId(), Util.printIPAddresses(ips));
            return 22;
        }

        return 0;
    }

    /**
     * Handles a heartbeat RPC. The order of checks matters: readiness, id, epoch, unknown or
     * duplicate server, upgrade, uniquifier, sequence, and finally replay of a resent request.
     * Only a request that passes all of them reaches the private processHeartbeat.
     */
    public FileServerHeartbeatResponse processHeartbeat(FileServerHeartbeatRequest req) throws Exception {
        FileServerHeartbeatResponse.Builder resp = FileServerHeartbeatResponse.newBuilder()
                .setCreds(this.cldbCreds)
                .setCurrCldbTimeSecs(System.currentTimeMillis() / 1000)
                .setStatus(0);

        if (! conf.isMasterReadWrite() ||
            ! cldbServer.isS3ServerInitialized() ||
            ! conf.isObjectStoreFeatureEnabled())
        {
            return resp.setStatus(3).build();
        }

        if (req.getFileServerId() == 0) {
            return resp.setStatus(22).build();
        }

        // A heartbeat without a last-seen epoch is compared as 0, the same value registration
        // uses.
        long clusterEpoch = req.hasLastSeenClusterEpoch() ? req.getLastSeenClusterEpoch() :  0;
        try {
            resp.setClusterEpoch(clusterEpochMgr.compareAndGet(clusterEpoch));
        } catch (Exception e) {
            LOG.error("[s3 server heartbeat] asking s3 server:{} to retry, error:{}", req.getFileServerId(), e.getMessage());
            return resp.setStatus(3).build();
        }

        // Make sure that we have this server registered before.
        // If we don't have, then send a re-register command and
        // return response now.
        S3Server s3Server = getS3Server(req.getFileServerId());

        // An unknown id is not an error: status stays 0 and the response carries a register
        // command.
        if (s3Server == null) {
            LOG.error("[s3 server heartbeat] unknown server id:{}, asking first to register", req.getFileServerId());

            return resp.addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest())
                .build();
        }

        // if this is a duplicate node then ask it to reregister
        if (detectDupIds && s3Server.isDuplicateId()) {
            LOG.error("[s3 server heartbeat] from server id:{}, which is tagged as duplicate by cldb asking to reregister",
                req.getFileServerId());

            return resp.addFileServerCmds(ContainerUtils.makeFileServerRegisterRequest())
                .build();
        }

        // A server marked for upgrade gets a shutdown command with a fixed message instead of
        // normal processing.
        if (s3Server.isMarkedForUpgrade()) {
            String errMsg = "s3 server needs to be upgraded";
            LOG.error("[s3 server heartbeat] from server id:{}, which is marked for upgrade asking to shutdown",
                    req.getFileServerId());
            return resp.addFileServerCmds(ContainerUtils.makeFileServerShutdownRequest(errMsg))
                    .build();
        }

        if (!req.hasMfsUniq()) {
            LOG.error("[s3 server heartbeat] without uniquifier from server id:{}", req.getFileServerId());
            return resp.setStatus(22).build();
        }

        // canProcessHB uses the uniquifier and the request number to refuse heartbeats from a
        // stale incarnation or out of sequence. Those get status 22.
        if (!s3Server.canProcessHB(req.getMfsUniq(), req.getRequestNum())) {
            LOG.error("[s3 server heartbeat] can not process heartbeat, server id:{}, uniq:{}, reqUniq:{}, " +
                    "maxHbSeen:{}, hbReqNum:{}",
                    req.getFileServerId(), s3Server.getUniq(), req.getMfsUniq(), s3Server.getMaxHBSeen(),
                    req.getRequestNum());
            return resp.setStatus(22).build();
        }

        // last response the server received, by default the one for the previous request
        int lastResponseRecd = req.getRequestNum() - 1;
        // For example, request 10 without the field is taken to have received the response to
        // request 9.
        if (req.hasLastResponseRecd()) {
            lastResponseRecd = req.getLastResponseRecd();
        }

        // If this uniquifier and request number were already answered, the stored response is
        // returned unchanged. The server then gets the same commands again rather than new ones.
        FileServerHeartbeatResponse prevResp = s3Server.getHbResp(req.getMfsUniq(), req.getRequestNum(), lastResponseRecd);
        if (prevResp != null) {
            // duplicate req<uniq, hbNum>. this is a resend older response
            return prevResp;
        }

        // requestProcessed runs in finally, so the in-progress count is released even if
        // processing throws. A false return is logged as fatal.
        try {
            processHeartbeat(s3Server, req, resp);
        } finally {
            if (!s3Server.requestProcessed(req.getMfsUniq())) {
                LOG.fatal("Error tracking duplicate ops from {} uniq: {} numRequestsInProg: {} my uniq: {}",
                        s3Server.printable(), s3Server.getUniq(), s3Server.getNumRequestsInProg(), req.getMfsUniq());
            }
        }
        return resp.build();
    }

    /**
     * Turns each pending flag on the record into response fields, adds VIP and key-state commands,
     * then stores the finished response with setHbResp. That stored copy is what a resend of this
     * request number gets back.
     */
    private void processHeartbeat(S3Server s3Server,
                                  final FileServerHeartbeatRequest req,
                                  final FileServerHeartbeatResponse.Builder resp) throws Exception {
        s3Server.updateHbStats();
        // check if we need to send enabled features to the s3 server
        if (s3Server.getSendEnabledFeatures()) {
            // Features are sent only while the record's flag is set.
            // populateEnabledAndDisabledFeatures clears it, so they go out once per request for
            // them.
            populateEnabledAndDisabledFeatures(s3Server, resp);
        }

        if (s3Server.needSendHBInterval()) {
            resp.setHeartBeatIntervalMilliSec((int) s3Server.getHbIntervalMillis());
        }
        if (s3Server.needSendFcUids()) {
            resp.addAllClusterFcUids(s3Server.getFcUids());
        }

        if (s3Server.needsUpdateSupportRdmaTransport()) {
            resp.setSupportRdmaTransport(this.conf.getParamSupportRdmaTransport());
        }

        if (s3Server.needsS3ForceAuditEnable()) {
            resp.setS3ForceAuditEnable(this.conf.getS3ForceAuditEnable().equals("true"));
        }

        if (s3Server.needsS3AuditRetentionPeriod()) {
            resp.setS3AuditRetentionPeriod(this.conf.getS3AuditRetentionPeriod());
        }

        if (s3Server.needsS3AuditVolumeAlarmingSize()) {
            resp.setS3AuditVolumeAlarmingSize(this.conf.getS3AuditVolumeAlarmingSize());
        }

        if(s3Server.needsS3AccountAudit()) {
            populateS3Accounts(s3Server, resp);
        }

        if(s3Server.needsS3DeletedAccountAudit()) {
            pupulateS3DeletedAccounts(s3Server, resp);
        }

        // Failed VIPs reported by the server are reclaimed and reassigned. Each ReAssignInfo
        // becomes one command: action 1 releases a single VIP, action 2 releases all VIPs and asks
        // for re-registration, and any other value takes over a VIP.
        List<ReAssignInfo> rList = vipHandler.reclaimFailedVipsAndReAssign(s3Server, req.getFailedvIpsList());
        if (rList.size() != 0) {
            LOG.info("[Sending Assign/Relinquish msg to S3] hostname: {} fsId: {} {}", s3Server.getHostName(), s3Server.getServerID(), rList);
        }
        for (ReAssignInfo r : rList) {
            FileServerCommand.Builder fsb = FileServerCommand.newBuilder();
            VirtualIPInfo.Builder vb = VirtualIPInfo.newBuilder();
            switch (r.getAction()) {
                case 1:
                    fsb.setWork(FileServerCommand.FileServerWork.RELINQUISH_VIRTUAL_IP);
                    vb.setAssignedDev(r.getDevInfo());
                    vb.setVIpInfo(r.getvIpInfo());
                    break;
                case 2:
                    fsb.setWork(FileServerCommand.FileServerWork.RELINQUISH_ALL_VIPS_REREG);
                    break;
                default:
                    fsb.setWork(FileServerCommand.FileServerWork.TAKEOVER_VIRTUAL_IP);
                    vb.setAssignedDev(r.getDevInfo());
                    vb.setVIpInfo(r.getvIpInfo());
                    break;
            }
            // The VirtualIPInfo is added for every action, so for action 2 it goes out empty.
            fsb.addVIpInfo(vb);
            FileServerCommand cmd = fsb.build();
            resp.addFileServerCmds(cmd);
        }

        if (s3Server.needsS3KeyStatusUpdate()) {
            populateS3KeyStatusUpdateCmd(s3Server, resp);
        }

        int curSeqNo = req.getRequestNum();
        // Reading the flag also clears it. The recorded request number lets a retransmit still get
        // the data. For example, if an update is pending at request 42, 42 is recorded. A resend
        // of 42 after the flag was cleared matches and gets the moss list again.
        boolean updatePending = s3Server.testAndClearCGUpdatePending();
        // Add the mosslist update only if it was locally requested or this HB is a retransmit
        if (updatePending || (curSeqNo == s3Server.getRecordedCGUpdateSeqNum())) {
            LOG.info("updatePending:" + updatePending + " curSeqNo:" + curSeqNo +
                     " RecordedCGUpdateSeqNun:"+ s3Server.getRecordedCGUpdateSeqNum());
            if (updatePending) {
                s3Server.recordCGUpdateSeqNum(curSeqNo);
            }
            resp.addAllClusterToMossList(ClusterGroup.getInstance().getCGMossList());
            resp.addAllExtS3Servers(ClusterGroup.getInstance().getExternalS3Servers());
            resp.setCgPrimaryName(ClusterGroup.getInstance().getCGPrimaryName());
            resp.setS3GNSMode(ClusterGroup.getInstance().getS3GNSMode());
        }

        // The response is stored only after every field and command has been added, keyed by the
        // request number the server sent.
        s3Server.setHbResp(resp.build(), req.getRequestNum());
    }

    /**
     * The list is read and reset under the write lock. processS3KeyStateChange adds to it under
     * the same lock, so no change arriving between the two steps is lost.
     */
    private void populateS3KeyStatusUpdateCmd(S3Server s3server,
                                          final FileServerHeartbeatResponse.Builder resp) throws Exception {
        FileServerCommand mossWork;
        s3Lock.writeLock().lock();
        try {
            mossWork = FileServerCommand.newBuilder().setWork(FileServerCommand.FileServerWork.S3KEY_STATE_UPDATE)
                    .addAllS3KeyStateChanged((s3server.getS3KeyStateChangedList())).build();
            s3server.resetS3KeyStateChangedList();
        } finally {
            s3Lock.writeLock().unlock();
        }
        resp.addFileServerCmds(mossWork);
    }

    /**
     * Builds one audit-properties entry per pending account name, then clears the pending set.
     */
    private void populateS3Accounts(S3Server s3server,
                                          final FileServerHeartbeatResponse.Builder resp) throws Exception {
        List<AuditAccountProperties> accountProps = new ArrayList<>();
        Set<String> s3AuditAccounts = s3server.getS3AccountAudit();
        for (String accountName : s3AuditAccounts) {
            accountProps.add(s3server.getAccountAuditProps(accountName));
        }

        resp.addAllAuditAccountProperties(accountProps);
        s3server.resetS3AccountAudit();

    }

    /**
     * Deleted accounts are sent with audit and forced audit both off, so the server can stop
     * auditing them. The pending set is cleared afterwards.
     */
    private void pupulateS3DeletedAccounts(S3Server s3server,
                                        final FileServerHeartbeatResponse.Builder resp) throws Exception {
        List<AuditAccountProperties> accountProps = new ArrayList<>();
        Set<String> s3DeletedAccounts = s3server.getS3DeletedAccounts();
        for (String accountName : s3DeletedAccounts) {
            AuditAccountProperties.Builder auditProps = AuditAccountProperties.newBuilder();
            auditProps.setName(accountName).setAuditEnable(false).setForceAuditEnable(false);
            accountProps.add(auditProps.build());
        }
        resp.addAllAuditAccountProperties(accountProps);
        s3server.resetS3DeletedAccounts();

    }

    /**
     * Sends both feature lists from the configuration and clears the record's flag, so the next
     * heartbeat omits them until the flag is set again.
     */
    private void populateEnabledAndDisabledFeatures(S3Server s3Server,
                                                   FileServerHeartbeatResponse.Builder resp) {
        resp.addAllEnabledFeatures(conf.getS3ServerEnabledFeatures());
        resp.addAllDisabledFeatures(conf.getS3ServerDisabledFeatures());
        s3Server.setSendEnabledFeatures(false);
    }

    // remove the node from our internal data structures. that's it.
    FileServerUnRegisterResponse unregisterS3Server(RpcCallContext c, FileServerUnRegisterRequest req) throws Exception {
        // Status 1 is returned when no caller credentials can be resolved, 22 for id zero and 2
        // for an unknown server. On success, the record is removed from the map and from the
        // VipHandler without taking s3Lock.
        FileServerUnRegisterResponse.Builder resp = FileServerUnRegisterResponse.newBuilder().setCreds(this.cldbCreds);

        CredentialsMsg creds = this.cldbServer.getUserCreds(c, (req.hasCreds() ? req.getCreds() : null));
        if (creds == null) {
            return resp.setStatus(1).build();
        }

        if (req.getFileServerId() == 0) {
            LOG.error("[s3 server unregistration] request received with invalid id:{}", req.getFileServerId());
            return resp.setStatus(22).build();
        }

        LOG.info("[s3 server unregistration] server:{}", req.getFileServerId());
        S3Server s3Server = getS3Server(req.getFileServerId());

        if (s3Server == null) {
            LOG.error("[s3 server unregistration] s3 server:{} does not exist in cluster", req.getFileServerId());
            return resp.setStatus(2).build();
        }

        // remove this server from our servermap
        IdToS3ServerMap.remove(req.getFileServerId());
        vipHandler.removeServer(req.getFileServerId());
        return resp.setStatus(0).build();
    }

    /**
     * Under the write lock, each live server whose last heartbeat is no longer valid has its VIPs
     * queued for reassignment, its pending VIP sends dropped, and is marked dead. Its config entry
     * is removed using only the hostname and port. Dead servers stay in the map and are skipped on
     * later sweeps.
     */
    public void checkHeartbeats() {
        s3Lock.writeLock().lock();
        try {
            for (S3Server s3Server : IdToS3ServerMap.values()) {
                if (!(s3Server.isDead()) && s3Server.lastHeartBeatInvalid()) {
                    // Remove the currentIPs from s3Server and put it back into un-assigned list
                    Set<Long> vIPs = s3Server.getVirtualIps();
                    for (Long vIP : vIPs) {
                        vipHandler.addToUnAssignedList(vIP, vipHandler.getVipReAssignTime(s3Server));
                    }
                    vipHandler.removeToSendWithNextHB(s3Server.getServerID());
                    LOG.error("S3 server:{} is not heartbeating, marking it as dead.", s3Server.printable());
                    s3Server.setDead();
                    IPPort ipPort = IPPort.newBuilder().setPort(s3Server.getPort()).build();
                    S3ServerConfigProperties s3ConfigProp = S3ServerConfigProperties.newBuilder()
                            .setHostname(s3Server.getHostname())
                            .setIpPort(ipPort)
                            .build();
                    S3ServerConfigRemoveRequest req = S3ServerConfigRemoveRequest.newBuilder()
                            .setS3Server(s3ConfigProp)
                            .setCreds(cldbCreds)
                            .build();
                    S3ServerManager.getInstance().removeS3Config(req);
                }
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

    /* Accessors */
    public S3Server getS3Server(long id) {
        return IdToS3ServerMap.get(id);
    }

    /**
     * Returns a copy of the current records, so callers can iterate while registrations change the
     * map.
     */
    public List<S3Server> getS3Servers() {
        return new ArrayList<S3Server>(IdToS3ServerMap.values());
    }




    /**
     * This and the following broadcast methods only set a flag on every known record under the
     * write lock. The flag is turned into a response field on that server's next processed
     * heartbeat.
     */
    public void sendHeartbeatInterval() {
        s3Lock.writeLock().lock();
        try {
            for (S3Server srv: IdToS3ServerMap.values()) {
                srv.setSendHBInterval(true);
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

    public void sendFcUids() {
        s3Lock.writeLock().lock();
        try {
            for (S3Server srv: IdToS3ServerMap.values()) {
                srv.setSendFcUids(true);
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

    public void sendSupportRdmaTransport() {
        s3Lock.writeLock().lock();
        try {
            for (S3Server srv: IdToS3ServerMap.values()) {
                srv.setUpdateSupportRdmaTransport(true);
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

    public void sendS3ForceAuditEnable() {
        s3Lock.writeLock().lock();
        try {
            for (S3Server srv: IdToS3ServerMap.values()) {
                srv.setS3ForceAuditEnable(true);
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

    public void sendS3AuditRetentionPeriod() {
        s3Lock.writeLock().lock();
        try {
            for (S3Server srv: IdToS3ServerMap.values()) {
                srv.setS3AuditRetentionPeriod(true);
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }
    public void sendS3AuditVolumeAlarmingSize() {
        s3Lock.writeLock().lock();
        try {
            for (S3Server srv: IdToS3ServerMap.values()) {
                srv.setS3AuditVolumeAlarmingSize(true);
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

    /**
     * Queues the account on every server. isDelReq is passed through, and processHeartbeat reports
     * the account either in the deleted list with audit off or with its audit properties.
     */
    public void sendS3AccountAuditProperties(String accountName, boolean isDelReq) {
        s3Lock.writeLock().lock();
        try {
            for (S3Server srv: IdToS3ServerMap.values()) {
                srv.setS3AccountAudit(accountName, isDelReq);
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

    /**
     * VIPs are moved off the server before it is marked as failed over. Both steps happen under
     * one lock hold, so a registration cannot slip in between.
     */
    public void failoverVips(S3Server s3) {
        s3Lock.writeLock().lock();
        try {
            vipHandler.failoverVips(s3);
            s3.markFailOver();
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

    public VipHandler getVipHandler() {
        return vipHandler;
    }

    /**
     * Records the changed key list on every server. Each server receives it as a key-state command
     * on its next processed heartbeat.
     */
    public void processS3KeyStateChange(List<String> list) {
        s3Lock.writeLock().lock();
        try {
            for (S3Server srv: IdToS3ServerMap.values()) {
                LOG.info("processS3KeyStateChange, moss:" + srv.getS3ServerId());
                srv.updateS3KeyStatusChanged(list);
            }
        } finally {
            s3Lock.writeLock().unlock();
        }
    }

}
