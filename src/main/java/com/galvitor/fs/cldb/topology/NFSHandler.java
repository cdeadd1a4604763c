/*
 * Tracks every NFS server, loopback NFS instance and POSIX client registered with the CLDB, keyed
 * by file-server id, and answers their registration and heartbeat RPCs. Registration runs
 * hasValidLicense first, which counts live peers of the same kind, then addNFSServer, which
 * creates, revives or refreshes the NFSServer entry, places virtual IPs through VipHandler and
 * fills the response with commands and cluster-group settings. processHeartBeat returns one-shot
 * flags, VIP reassignment commands and work units, while checkNfsHeartBeats periodically marks
 * silent servers dead and later removes dead POSIX entries through Topology. The id map and the
 * four registration sets are shared state; multi-step changes to them run under the topology's
 * write lock. topology and topoLock stay null until init runs, so init must precede every method
 * that locks.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ClusterGroup;
import com.galvitor.fs.cldb.ContainerUtils;
import com.galvitor.fs.cldb.MemoryConstants;
import com.galvitor.fs.cldb.NFSWorkAllocator;
import com.galvitor.fs.cldb.ServerCommandsQueue;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSHandler {
    static private final Logger     LOG = LogManager.getLogger(NFSHandler.class);
    private static final long FIVE_SECONDS = 5000; // in milli seconds

    /**
     * Orders servers by host name when getNFSServers is asked to sort.
     */
    private static final HostNameComparator<NFSServer> s_hostNameComp = new HostNameComparator<>();
    /**
     * Set by init rather than the constructor; null until then.
     */
    private Topology topology;
    private ClusterStats        clusterStats;
    /**
     * The same lock object Topology uses, so NFS bookkeeping and topology changes exclude each
     * other.
     */
    private ReadWriteLock topoLock;


    /*
    * Key responsibility of this class is to keep track of all NFSServer objects.
    *
    * Read  : Only add/delete/get is done on this structure and ConcurrentHashMap
    *         guarantees consistency of the structure.
    *
    * Write : Requires consistency across the structure, so use topoLock
    */

    private final Map<Long, NFSServer> nfsIdToNFSMap;

    private final Set<Long> regLoopBackNfs;  /* loopback nfs on POSIX clients. */

    /**
     * Membership in these sets is added by addService and dropped by markNfsDown; the license
     * counts in getNumLivePosixClients and getNumLiveLoopBackNfs are their sizes.
     */
    private final Set<Long> regPCBasic;     /* Currently registered Basic PosixClients       */
    private final Set<Long> regPCGold;      /* Currently registered Gold PosixClients        */
    private final Set<Long> regPCPlatinum;  /* Currently registered Platinum PosixClients    */

    /**
     * Supplies the queued work units appended to each non-client heartbeat response.
     */
    private final ServerCommandsQueue nfsWorkAllocator;

    /**
     * Read once at construction; when false, heartbeats from servers flagged with a bad fsId are
     * served as usual.
     */
    private final boolean detectBadFsIds;

    private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final CLDBServer  cldbServer = CLDBServerHolder.getInstance();
    private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();
    /**
     * Built during class initialisation; the instance field initialisers above run before the
     * constructor body, so conf is already set when detectBadFsIds reads it.
     */
    private static final NFSHandler  s_instance = new NFSHandler();
    private final VipHandler vipHandler;

    public static final int OP_INSERT = 1;
    public static final int OP_DELETE = 2;


    public static NFSHandler getInstance() {
        return s_instance;
    }

    /**
     * Builds the concurrent map and sets, so lookups and set updates need no lock, but leaves
     * topology wiring to init.
     */
    private NFSHandler(){

        nfsIdToNFSMap = new ConcurrentHashMap<>();
        nfsWorkAllocator =  NFSWorkAllocator.getInstance();
        detectBadFsIds = conf.detectDupHostidEnabled();
        regLoopBackNfs = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        regPCBasic     = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        regPCGold      = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        regPCPlatinum  = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
        clusterStats = ClusterStats.getInstance();
        vipHandler = new VipHandler();
    }

    // Called after creation.
    void init() {
        // Topology is fetched here, after construction, and its lock is shared for every later
        // write section.
        topology = Topology.getInstance();
        topoLock = topology.getTopoLock();
        clusterStats = ClusterStats.getInstance();
        vipHandler.init(topology);
    }

    public ReadWriteLock getTopoLock() {
        return topoLock;
    }

    /**
     * Carries the outcome of hasValidLicense to addNFSServer; serviceType is the kind chosen from
     * the request and is later handed to topology.markServices. As an inner class, instances
     * belong to this handler.
     */
    public class LicenseCheckResult {
        boolean isValid;
        Topology.ServiceType serviceType;
    }


    /**
     * Registers the host in the topology and then the NFS entry, both under one write lock so no
     * heartbeat check sees a host without its NFS server. The build-version alarm check applies
     * only to real NFS servers, not to registrations made as a client.
     */
    public void addNFSServer(CLDBProto.FileServerRegisterRequest registerReq,
                             String networkLocation,
                             LicenseCheckResult licenseCheckResult,
                             CLDBProto.FileServerRegisterResponse.Builder resp) {
        topoLock.writeLock().lock();
        try{
            List<Common.IPAddress> ipAddressList = new ArrayList<>();
            // IPv6 addresses join the list only when the RPC layer supports IPv6; IPv4 addresses
            // are always included.
            if(CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
                ipAddressList.addAll(registerReq.getServerAddressesList());
                ipAddressList.addAll(registerReq.getServerIPv6AddrsList());
            }
            else{
                ipAddressList.addAll(registerReq.getServerAddressesList());
            }

            // The returned Server is reused below for its alarm handle.
            Server s = topology.addFileServerToHostLocked(registerReq.getHostname(), registerReq
                            .getFileServerId(),Server.ServerType.NFS, ipAddressList,
                            registerReq.hasNodeInfo(), null);
            addNFSServerLocked(registerReq, networkLocation, licenseCheckResult, resp);
            if (!registerReq.getRegisterAsClient()) {
                s.getAlarmHandle().checkBuildVersion("NFS",
                        registerReq.hasBuildVersion()? registerReq.getBuildVersion() : null, null, null);
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    /**
     * Caller must hold the topology write lock. Three cases: an unknown id gets a new NFSServer, a
     * known dead one is marked responding again, and a known live one is treated as a restart that
     * reclaims its previous VIPs and refreshes its interfaces. All three then receive heartbeat
     * interval, build version, VIP balancing, conflict relinquish commands and cluster-group
     * settings in the response.
     */
    private void addNFSServerLocked(CLDBProto.FileServerRegisterRequest registerReq, String networkLocation,
                                    LicenseCheckResult licenseCheckResult,
                                    CLDBProto.FileServerRegisterResponse.Builder resp) {
        long serverId = registerReq.getFileServerId();
        NFSServer nfs;
        String hostName = registerReq.getHostname();
        List<Common.InterfaceInfo> currentDevsOnHost =  registerReq.getDevicesList();
        // Copied into a mutable list because removeUnmanagedVips drops entries from it before it
        // is stored on the server.
        List<Common.InterfaceInfo> currentVipsOnHost = new ArrayList<>(registerReq.getVIpInfoList());
        vipHandler.removeUnmanagedVips(currentVipsOnHost);
        Set<Long> vipsFromPrevRun = null;
        topology.markServices(registerReq,serverId, licenseCheckResult.serviceType);

        nfs = nfsIdToNFSMap.get(serverId);
        // check if the nfs server is present in cldb
        if (nfs == null) {
            nfs = new NFSServer(registerReq, currentVipsOnHost, networkLocation);
            nfsIdToNFSMap.put(serverId, nfs);
            vipHandler.addNewServer(serverId, nfs);
            CLDBProto.FileServerHeartbeatStats hs = Topology.sanitizeHbStats(registerReq.getHbStats(), null,nfs);
            Server s = topology.getServer(nfs.getHostname());
            // Cluster-wide stats take this host's figures only when it has no file servers and is
            // not POSIX-only; the heartbeat and dead-server paths use the same test.
            if (!s.hasFileServers() && !s.isPosixOnlyServer()) {
                clusterStats.updateClusterStats(hs, true);
            }
            nfs.updateServerStats(hs);
        } else {
            if (nfs.isDead()) {
                nfs.markResponding(hostName, currentDevsOnHost, currentVipsOnHost, registerReq);
                CLDBProto.FileServerHeartbeatStats hs = Topology.sanitizeHbStats(registerReq.getHbStats(), null, nfs);
                Server s = topology.getServer(nfs.getHostname());
                if (!s.hasFileServers() && !s.isPosixOnlyServer()) {
                    clusterStats.updateClusterStats(hs, true);
                }
                nfs.updateServerStats(hs);
            } else {

                // Take back the vips held from the previous run of this server
                vipsFromPrevRun = vipHandler.reclaimVipsFromPrevRun(nfs);

                List<Common.IPAddress> ipAddressList = new ArrayList<>();
                if(CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
                    ipAddressList.addAll(registerReq.getServerAddressesList());
                    ipAddressList.addAll(registerReq.getServerIPv6AddrsList());
                }
                else{
                    ipAddressList.addAll(registerReq.getServerAddressesList());
                }
                // update any changes to the interfaces for this NFS
                nfs.setInterfaceInfo(currentDevsOnHost, currentVipsOnHost,ipAddressList, registerReq);
                // A fresh run starts with no failed VIPs recorded.
                nfs.clearFailedvIps();
            }
        }
        // Without the field, the interval already stored on the server is kept.
        if (registerReq.hasHeartBeatIntervalMilliSec()) {
            nfs.setHbIntervalMillis(registerReq.getHeartBeatIntervalMilliSec());
        }
        nfs.updateBuildVersion(registerReq.getBuildVersion());
        // MAC addresses are registered for VIP placement only for real NFS servers; POSIX clients
        // and loopback instances never host VIPs.
        for (Common.InterfaceInfo ifInfo : currentDevsOnHost) {
            LOG.debug("Adding the interface {} for NFS server host{}", ifInfo.getMacaddress(), nfs.getHostname());
            if(!nfs.isPosixClient() && !nfs.isLoopBackNfs()){
                vipHandler.addMacToServer(ifInfo.getMacaddress(),ifInfo,nfs);
            }
        }

        // Set posix clientId and send attributes to PosixClients
        if (nfs.isPosixClient()) {
            nfs.initPosixClientSendAttributes();
        } 

        // The server's current VIP set is cleared and whatever it held is passed to VipHandler so
        // both sides agree before balancing.
        vipHandler.resetCurrentVips(nfs.getServerID(), nfs.resetCurrentVips());


        // Computed before balancing so the relinquish commands below reflect what the server
        // reported, not what the balancer then assigns.
        List<Common.InterfaceInfo> conflictVips = vipHandler.getCurrentConflictingVips(nfs);

        // Balancing runs only for real NFS servers and only when at least one VIP configuration
        // exists. The list starts with this server, and the loop balances every server left in it
        // after movePreferredVIPsForNFS has processed it, passing the reclaimed previous-run VIPs.
        if(!nfs.isLoopBackNfs() && !nfs.isPosixClient() && vipHandler.nfsvIPConfSize() > 0){
            List<NFSServer> balancerServerList = new ArrayList<>();
            balancerServerList.add(nfs);
            vipHandler.movePreferredVIPsForNFS(nfs,(List)balancerServerList);
            for (NFSServer s : balancerServerList) {
                vipHandler.RunVipBalancerForServer(s,vipsFromPrevRun);
            }

        }

        // Ask the server to relinquish the conflicting vips
        for(Common.InterfaceInfo cInfo: conflictVips) {
            CLDBProto.FileServerCommand.Builder fsWork =
                    CLDBProto.FileServerCommand.newBuilder().setWork(
                            CLDBProto.FileServerCommand.FileServerWork.RELINQUISH_VIRTUAL_IP);
            CLDBProto.VirtualIPInfo.Builder vInfo = CLDBProto.VirtualIPInfo.newBuilder().setVIpInfo(cInfo);

            // Only the part before the first colon names the assigned device, so a device name
            // such as eth0:1 yields eth0.
            String dev[] = cInfo.getDevicename().split(":");
            Common.InterfaceInfo.Builder devInfo = Common.InterfaceInfo.newBuilder().setDevicename(dev[0]);
            vInfo.setAssignedDev(devInfo);
            fsWork.addVIpInfo(vInfo);
            resp.addFileServerCmds(fsWork);
        }

        // Set the ClusterGroup configuration in the register response.
        resp.addAllCcConfs(ClusterGroup.getInstance().getClusterGroupConfsForNfs(
                registerReq.getRegisterAsClient()));

        // External NFS server exports are sent only to servers not registering as clients.
        if (!registerReq.getRegisterAsClient()) {
            resp.addAllExtNfsServers(ClusterGroup.getInstance().getExternalNfsServersForNfs());
        }

        // Confs are logged through DumpClusterGroupConf so the ticket never reaches the log.
        if (LOG.isInfoEnabled() && (resp.getCcConfsCount() > 0)) {
            StringBuilder sb = new StringBuilder();
            for (CLDBProto.ClusterGroupConf cgc : resp.getCcConfsList()) {
                sb.append("[" + DumpClusterGroupConf(cgc) + "] ");
            }
            LOG.info("addNFSServerLocked: register response for NFS-Server {} updated with ClusterGroupInfos: {}",
                    hostName, sb.toString());
        }
    }

    /**
     * Returns true for a null type or NFS and false for every other type; hasValidLicense consults
     * the LicenseManager only when this returns true.
     */
    private boolean isServiceLicensed(Topology.ServiceType serviceType) {
        if (serviceType == null) {
            return true;
        }
        boolean licensed = false;
        switch (serviceType) {
            case NFS:
                licensed = true;
                break;
            default:
                break;
        }
        return  licensed;
    }

    /**
     * Picks the service type from the request and counts live peers of that kind, excluding this
     * server's own id so a re-registration does not count itself, then asks the LicenseManager. A
     * denial sets status 0 on the response, which the LicenseManager is expected to have filled
     * with at least one command carrying the error message.
     */
    public LicenseCheckResult hasValidLicense(CLDBProto.FileServerRegisterRequest fs, LicenseManager lm,
            CLDBProto.FileServerRegisterResponse.Builder resp) {
        boolean isLoopBackNfs = fs.getRegisterAsClient();
        // A request counts as a POSIX client only when it carries POSIX client info; otherwise
        // registerAsClient marks a loopback NFS.
        boolean isPosixClient = fs.hasPosixClientInfo() && (fs.getPosixClientInfo() != null);
        long serverId = fs.getFileServerId();
        Topology.ServiceType serviceType =  Topology.ServiceType.NFS;

        boolean licensed = true;
        topoLock.writeLock().lock();
        try {
            // Example: a Basic client with 2 other loopback NFS and 3 other Basic clients live
            // would be checked with n = 5.
            if (isPosixClient) {
                // License is checked against the number of live clients of the same type
                // (Basic clients also count the live loopback NFS servers).

                int n = 0;
                CLDBProto.PosixClientType clientType = fs.getPosixClientInfo().getClientType();
                switch (clientType) {
                    case BASIC:
                        serviceType = Topology.ServiceType.POSIX_CLIENT_BASIC;
                        n = getNumLiveLoopBackNfs(serverId);
                        break;
                    case GOLD:
                        serviceType = Topology.ServiceType.POSIX_CLIENT_GOLD;
                        break;
                    case PLATINUM:
                        serviceType = Topology.ServiceType.POSIX_CLIENT_PLATINUM;
                        break;
                    // An unrecognised client type keeps the NFS service type, so the
                    // LicenseManager is consulted with a count of 0 from getNumLivePosixClients.
                    default:
                        break;
                }

                if (isServiceLicensed(serviceType)) {
                    n += getNumLivePosixClients(serverId, clientType);
                    licensed = lm.isPosixClientLicensed(n, clientType, fs, resp);
                }
            } else if (isLoopBackNfs) {
                serviceType = Topology.ServiceType.LOOPBACK_NFS;
                if (isServiceLicensed(serviceType)) {
                    int n = getNumLiveLoopBackNfs(serverId)
                            + getNumLivePosixClients(serverId, CLDBProto.PosixClientType.BASIC);
                    licensed = lm.isPosixClientLicensed(n, fs, resp);
                }
            } else {
                // A real NFS server is checked against both the active node count and the live NFS
                // server count.
                int n = topology.getNumActiveNodes(serverId, lm, serviceType);
                int nNfs = topology.getNumLiveNFSServers(serverId);
                licensed = lm.isNFSLicensed(n, nNfs, fs, resp);
            }
            if (!licensed) {
                // Denial warnings are rate-limited to one per five minutes: a nonzero return is
                // the new timestamp, stored on the topology so the next warning waits again.
                long tmp = Util.elapsedTimeGreaterThan(topology.lastLicenseLogMsg, Util.FIVE_MIN);
                if (tmp != 0) {
                    topology.lastLicenseLogMsg = tmp;
                    LOG.warn("NFS server registration denied (requesting it to shutdown): {} FSID: {}: {}",
                            fs.getHostname(), fs.getFileServerId(), resp.getFileServerCmds(0).getErrMsg());
                }
                resp.setStatus(0);
            }
        } finally {
            topoLock.writeLock().unlock();
        }
        LicenseCheckResult licenseCheckResult = new LicenseCheckResult();
        licenseCheckResult.isValid = licensed;
        licenseCheckResult.serviceType = serviceType;
        return licenseCheckResult;
    }
    /**
     * Moves the server's VIPs elsewhere and records the failover under the write lock so no
     * registration interleaves.
     */
    public void failoverVips(NFSServer nfs) {
        topoLock.writeLock().lock();
        try {
            vipHandler.failoverVips(nfs);
            nfs.markFailOver();
        } finally {
            topoLock.writeLock().unlock();
        }
    }
    /**
     * Scans under the read lock only, then releases it before the handlers, which take the write
     * lock themselves. A server that goes silent is marked dead in one pass and only considered
     * for removal in a later pass, once it appears in deadNfsServers.
     */
    public void checkNfsHeartBeats() {
        List<NFSServer> deadNfsServers = new ArrayList<>();
        List<NFSServer> dyingNfsServers = new ArrayList<>();

        topoLock.readLock().lock();
        try {
            for (NFSServer s : nfsIdToNFSMap.values()) {
                // Dead servers skip the heartbeat test so they are not marked dead again.
                if (s.isDead()) {
                    deadNfsServers.add(s);
                    continue;
                }

                if (s.lastHeartBeatInvalid()) {
                    LOG.error("HeartbeatMonitor: Last heartbeat from " + s.getHostname() +
                            " was "  + s.lastHeartBeatSinceCLDBFailover()
                            + " secs ago."
                            + " Unregistering NFS Server: " + s);

                    dyingNfsServers.add(s);
                }
            }
        } finally {
            topoLock.readLock().unlock();
        }

        handleNonResponsiveNFSServers(dyingNfsServers);

        handleDeadNFSServers(deadNfsServers);
    }

    public List<NFSServer> getNFSServers() {
        return getNFSServers(false);
    }

    /**
     * Returns a snapshot copy, so callers may sort or iterate it while the map changes.
     */
    public List<NFSServer> getNFSServers(boolean sortByName) {
        List<NFSServer> servers = new ArrayList<>(nfsIdToNFSMap.values());
        if (sortByName) {
            Collections.sort(servers, s_hostNameComp);
        }
        return servers;
    }

    /**
     * Called to record a registered POSIX client or loopback NFS; real NFS servers are ignored
     * here, so the sets only hold counted kinds.
     */
    public void addService(long serverId, Topology.ServiceType svcType) {
        switch(svcType) {
            case LOOPBACK_NFS:
                regLoopBackNfs.add(serverId);
                break;
            case POSIX_CLIENT_BASIC:
                regPCBasic.add(serverId);
                break;
            case POSIX_CLIENT_GOLD:
                regPCGold.add(serverId);
                break;
            case POSIX_CLIENT_PLATINUM:
                regPCPlatinum.add(serverId);
                break;
            default:
                break;
        }
    }

    /**
     * Sets a one-shot flag on every server; the value travels in each server's next heartbeat
     * response.
     */
    public void requestSendNfsCidCacheRefreshSecs() {
        LOG.info("Update nfsCidCacheRefreshSecs state on all the nfsservers.");
        requestSendNfsCacheRefreshSecs(true);
    }

    public void requestSendNfsVolCacheRefreshSecs() {
        LOG.info("Update nfsVolCacheRefreshSecs state on all the nfsservers.");
        requestSendNfsCacheRefreshSecs(false);
    }

    /**
     * Every server is removed from the license sets and flagged, so its next heartbeat is answered
     * with a registration request and it must pass the license check again.
     */
    public void requestReRegistration() {
        topoLock.writeLock().lock();
        try {
            for (NFSServer nfs : nfsIdToNFSMap.values()) {
                markNfsDown(nfs);
                nfs.setReRegister();
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    /**
     * Snapshot copy of the ids at the time of the call.
     */
    public List<Long> getAllNFSServers() {
        return new ArrayList<>(nfsIdToNFSMap.keySet());
    }

    public NFSServer getNFSServerFromId(Long id) {
        return nfsIdToNFSMap.get(id);
    }

    /**
     * Builds a one-line log form of a cluster-group conf.
     */
    private String DumpClusterGroupConf(CLDBProto.ClusterGroupConf cgc) {
        StringBuilder sb = new StringBuilder();
        sb.append("clusterName:" + cgc.getClusterName());
        sb.append(", clusterId:" + cgc.getClusterId());
        sb.append(", cldbIps:" + cgc.getCldbIps());
        sb.append(", apiIps:" + cgc.getApiIps());
        // the ticket is a credential and is never written out
        sb.append(", ccTicket:****");
        return sb.toString();
    }

    /**
     * Unknown, dead or re-registering servers and servers with a duplicate fsId are told to
     * register and nothing else. Otherwise the response collects one-shot flags, cluster-group
     * settings, stats updates and, for non-client heartbeats only, VIP commands and queued work.
     * Processing time is recorded in nanoseconds in the metrics.
     */
    public CLDBProto.FileServerHeartbeatResponse processHeartBeat(CLDBProto.FileServerHeartbeatRequest req,
                                                            CLDBProto.FileServerHeartbeatResponse.Builder hbResp) {
        long startTime = System.nanoTime();
        // Running size of the response, starting from a fixed cushion and grown by each VIP
        // command, so the work allocator can size the work it adds.
        int totalRespSize = MemoryConstants.HeartBeatResponseCushionSize;
        NFSServer f = getNFSServerFromId(req.getFileServerId());
        if ((f == null) || f.needsReRegistration() || f.isDead()) {
            LOG.info("NFSHeartBeat: Unknown Server: {} fsId: {} (isFSNull?): {}; Telling it to register",
                    Util.printIPAddress(cldbServer.getThreadLocalIPAddress()), req.getFileServerId(),
                    (f == null));
            // Unknown server for CLDB, request registration by sending a registration request
            CLDBProto.FileServerCommand fsWork = ContainerUtils.makeFileServerRegisterRequest();
            hbResp.addFileServerCmds(fsWork);
            return hbResp.build();
        }

        // Such a server is told both to register and to give up all VIPs; the VIP entry is an
        // empty builder because the command needs no specific address.
        if (f.isBadFsId() && detectBadFsIds) {
            LOG.info("NFSHeartBeat: Heartbeat from duplicate FSID:{} Requesting registration.",req.getFileServerId());

            // Duplicate FSID: ask the server to register again and to
            // relinquish all its vips
            CLDBProto.FileServerCommand fsWork = ContainerUtils.makeFileServerRegisterRequest();
            hbResp.addFileServerCmds(fsWork);
            CLDBProto.FileServerCommand.Builder fsb = CLDBProto.FileServerCommand.newBuilder().setWork(
                    CLDBProto.FileServerCommand.FileServerWork.RELINQUISH_ALL_VIPS_REREG)
                    .addVIpInfo(CLDBProto.VirtualIPInfo.newBuilder());
            hbResp.addFileServerCmds(fsb);
            return hbResp.build();
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("NFS: processHeartBeat: from: " + f.printable());
        }

        // Notify the NFS Server only once (when the flags are set).
        if (f.getSendCidCacheRefreshSecs()) {
            hbResp.setNfsCidCacheRefreshSecs(conf.cldbNfsRefreshCidCacheSecs());
            f.setSendCidCacheRefreshSecs(false);
        }

        if (f.getSendVolCacheRefreshSecs()) {
            hbResp.setNfsVolCacheRefreshSecs(conf.cldbNfsRefreshVolCacheSecs());
            f.setSendVolCacheRefreshSecs(false);
        }

        // Unlike the cache flags, this is not cleared here, so the interval is resent until the
        // server's own state changes.
        if (f.needUpdateHeartBeatInterval()) {
            // Send the heartbeat interval in the heartbeat response.
            hbResp.setHeartBeatIntervalMilliSec((int)f.getHbIntervalMillis());
        }

        if (f.needUpdateRdmaTransport()) {
            hbResp.setSupportRdmaTransport(conf.getParamSupportRdmaTransport());
        }
        //
        // The cluster group info is sent when an update is pending for this server,
        // and again for a heartbeat with the sequence number recorded at that update.
        // The NFS server must be OK with duplicate updates.

        int curSeqNo = req.getRequestNum();
        // Example: a pending update met by request 7 records 7 and sends the confs; a later
        // heartbeat that again carries request number 7 gets them too, while request 8 does not
        // unless another update is pending.
        boolean updatePending = f.isCGUpdatePending();
        LOG.debug("processHeartBeat: f.isCGUpdatePending:{}, curSeqNo:{}, " +
                        "RecordedCGUpdateSeqNum:{}",
                updatePending, curSeqNo, f.getRecordedCGUpdateSeqNum());
        if (updatePending || (curSeqNo == f.getRecordedCGUpdateSeqNum())) {
            // Record the sequence number of the request the pending update is delivered with.
            if (updatePending) {
                f.recordCGUpdateSeqNum(curSeqNo);
            }
            hbResp.addAllCcConfs(ClusterGroup.getInstance().getClusterGroupConfsForNfs(req
                    .getNfsClientHeartbeat()));
            if (!req.getNfsClientHeartbeat()) {
                hbResp.addAllExtNfsServers(ClusterGroup.getInstance().getExternalNfsServersForNfs());
            }
            if (LOG.isInfoEnabled() && (hbResp.getCcConfsCount() > 0)) {
                StringBuilder sb = new StringBuilder();
                for (CLDBProto.ClusterGroupConf cgc : hbResp.getCcConfsList()) {
                    sb.append("[" + DumpClusterGroupConf(cgc) + "] ");
                }
                LOG.info("processHeartBeat: nfs server {} updated with ClusterGroupInfos: {}",
                        f.getHostname(), sb.toString());
            }
        }

        // The NFS entry can exist while its host is gone from the topology; that server is also
        // sent back to register.
        Server s = topology.getServer(f.getHostname());

        if (s == null) {
            LOG.info("NFSHeartBeat: Heartbeat from unknown/inactive NFS Server: "
                            + f.getHostname() + " IP: "
                            + Util.printIPAddress(cldbServer.getThreadLocalIPAddress()) + ", Requesting registration");

            CLDBProto.FileServerCommand fsWork = ContainerUtils.makeFileServerRegisterRequest();
            hbResp.addFileServerCmds(fsWork);
            return hbResp.build();
        }

        // We got HB so delete any alarms
        s.getAlarmHandle().clearAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT, f.getPort());

        CLDBProto.FileServerHeartbeatStats hs = Topology.sanitizeHbStats(req.getHbStats(), null, f);

        // The previous stats are passed alongside the new ones so the cluster totals can be
        // adjusted for this server.
        if (!s.hasFileServers() && !s.isPosixOnlyServer()) {
            clusterStats.updateClusterStats(f.getHbStats(), hs);
        }

        f.updateServerStats(hs);

        // Client heartbeats end here: they take no VIP commands or work units, and their external
        // export info is not applied.
        if (req.getNfsClientHeartbeat()) {
            return hbResp.build();
        }

        // Failed VIPs reported by the server are reclaimed and reassigned, and each resulting
        // action becomes one command.
        List<ReAssignInfo> rList = vipHandler.reclaimFailedVipsAndReAssign(f, req.getFailedvIpsList());
        if (rList.size() != 0) {
            LOG.info("[Sending Assign/Relinquish msg to NFS] hostname: {} fsId: {} {}", f.getHostname(), f.getServerID(), rList);
        }
        // Ask NFS to relinquish all or assign some
        for (ReAssignInfo r : rList) {
            CLDBProto.FileServerCommand.Builder fsb = CLDBProto.FileServerCommand.newBuilder();
            CLDBProto.VirtualIPInfo.Builder vb = CLDBProto.VirtualIPInfo.newBuilder();
            // Action 1 relinquishes one VIP on a device, 2 relinquishes all VIPs and asks for
            // re-registration, and any other value takes over a VIP.
            switch (r.getAction()) {
                case 1: // relinquish one vip
                    fsb.setWork(
                            CLDBProto.FileServerCommand.FileServerWork.RELINQUISH_VIRTUAL_IP);
                    vb.setAssignedDev(r.getDevInfo());
                    vb.setVIpInfo(r.getvIpInfo());
                    break;
                case 2: // relinquish all vips and re-register
                    fsb.setWork(
                            CLDBProto.FileServerCommand.FileServerWork.RELINQUISH_ALL_VIPS_REREG);
                    break;
                default:
                    fsb.setWork(
                            CLDBProto.FileServerCommand.FileServerWork.TAKEOVER_VIRTUAL_IP);
                    vb.setAssignedDev(r.getDevInfo());
                    vb.setVIpInfo(r.getvIpInfo());
                    break;
            }

            fsb.addVIpInfo(vb);
            CLDBProto.FileServerCommand  cmd = fsb.build();
            totalRespSize += cmd.getSerializedSize();
            hbResp.addFileServerCmds(cmd);
        }

        // The allocator appends work units to the response and returns the updated size.
        totalRespSize =
                nfsWorkAllocator.getFileServerWorkUnit(f.getServerID(),
                        conf.cldbFSWorkAllocatorNumWorkUnits(), totalRespSize, hbResp);

        long diffTime = System.nanoTime() - startTime;
        metrics.nfsHbProcessTime.inc(diffTime);
        metrics.nfsHbProcessed.inc();
        diffTime = diffTime / (1000*1000);
        // External NFS export info is applied after the response is built up but before it is
        // returned.
        if (req.hasExtNfsServersInfo()) {
            // Update the External NFS Servers Info.
            ClusterGroup.getInstance().UpdateExternalNfsExports(req.getExtNfsServersInfo());
        }
        return hbResp.build();
    }

    /**
     * Runs under the write lock so every server in the map gets the flag set in one step.
     */
    private void requestSendNfsCacheRefreshSecs(boolean cidCache) {
        topoLock.writeLock().lock();
        try {
            Collection<NFSServer> nfsList = nfsIdToNFSMap.values();
            for (final NFSServer s : nfsList) {
                if (cidCache) {
                    s.setSendCidCacheRefreshSecs(true);
                } else {
                    s.setSendVolCacheRefreshSecs(true);
                }
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }
    /**
     * Flags every server so its next heartbeat response carries the RDMA setting.
     */
    public void requestSendSupportRdmaTransport() {
        topoLock.writeLock().lock();
        try {
            Collection<NFSServer> nfsList = nfsIdToNFSMap.values();
            for (final NFSServer s : nfsList) {
                s.setUpdateRdmaTransport();
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }
    /**
     * Only POSIX clients are flagged for an updated heartbeat interval.
     */
    public void requestSendPosixClientHeartbeatInterval() {
        topoLock.writeLock().lock();
        try {
            Collection<NFSServer> nfsList = nfsIdToNFSMap.values();
            for (final NFSServer s : nfsList) {
                if (s.isPosixClient()) {
                    s.setUpdateHeartBeatInterval();
                }
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    /**
     * Counts registered clients of one type, leaving out regFsId. Example: a Gold set {10, 11, 12}
     * gives 2 for id 11 and 3 for id 13. An unknown type gives 0.
     */
    private int getNumLivePosixClients(Long regFsId, CLDBProto.PosixClientType clientType) {
        int nServers = 0;

        switch (clientType) {
            case BASIC:
                nServers = regPCBasic.contains(regFsId)? regPCBasic.size() - 1 : regPCBasic.size();
                break;
            case GOLD:
                nServers = regPCGold.contains(regFsId)? regPCGold.size() - 1 : regPCGold.size();
                break;
            case PLATINUM:
                nServers = regPCPlatinum.contains(regFsId)? regPCPlatinum.size() - 1 : regPCPlatinum.size();
                break;
            default:
                break;
        }
        return nServers;
    }

    /**
     * Same exclusion as getNumLivePosixClients: the registering id never counts itself.
     */
    private int getNumLiveLoopBackNfs(Long regFsId) {
        if (regLoopBackNfs.contains(regFsId)) {
            return regLoopBackNfs.size() - 1;
        } else {
            return regLoopBackNfs.size();
        }
    }

    /**
     * For each silent server, its VIPs become unassigned with a reassignment time from VipHandler,
     * pending next-heartbeat messages are dropped, it is marked dead and taken out of the license
     * bookkeeping. Cluster stats are reduced under the same host test used on registration.
     */
    private void handleNonResponsiveNFSServers(List<NFSServer> servers) {
        topoLock.writeLock().lock();
        try {
            for (NFSServer nfs :servers) {
                // set the vips to unassigned state
                Set<Long> vIPs  = nfs.getVirtualIps();
                for (Long vIP : vIPs) {
                    vipHandler.addToUnAssignedList(vIP, vipHandler.getVipReAssignTime(nfs));
                }
                vipHandler.removeToSendWithNextHB(nfs.getServerID());
                nfs.markDead();
                markNfsDown(nfs);

                Server s = topology.getServer(nfs.getHostname());
                if (!s.hasFileServers() && !s.isPosixOnlyServer()) {
                    clusterStats.updateClusterStats(nfs.getHbStats(), false);
                }
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    /**
     * Only POSIX clients and servers on POSIX-only hosts are removed; other dead NFS servers stay
     * in the map so they can return by registering.
     */
    private void handleDeadNFSServers(List<NFSServer> deadNfsServers) {
        if ((deadNfsServers == null) || deadNfsServers.isEmpty()) {
            return;
        }

        List<Long> toRemove = new ArrayList<>();
        for (NFSServer nfs : deadNfsServers) {
            boolean isPosixOnlyNode = topology.getServer(nfs.getHostname()).isPosixOnlyServer();
            if((!isPosixOnlyNode) && (!nfs.isPosixClient())) {
                continue;
            }

            // The delay is 0 for POSIX-only hosts whose heartbeat alarm is ignored, so they go on
            // the first pass after being marked dead; otherwise the configured delay in seconds
            // applies.
            long removalThreshold = (isPosixOnlyNode && conf.isPosixOnlyClientHbAlarmIgnored()) ? 0 :
                    conf.cldbNfsDelayDeadNfsRemovalSeconds();

            if ((nfs.lastHeartBeatSinceCLDBFailover() < removalThreshold)) {
	            // wait until we pass the threshold to remove the server
	            continue;
            }

            toRemove.add(nfs.getServerID());
        }

        if (toRemove.isEmpty()) {
            return;
        }

        // One response builder is shared across removals, so an error message logged for one id
        // may come from the builder's earlier state.
        CLDBProto.FileServerRemoveResponse.Builder resp = CLDBProto.FileServerRemoveResponse.newBuilder();
        for (Long l : toRemove) {
            long nfsId = l;
            // A nonzero status is only logged; the remaining ids are still tried.
            int status = topology.removeServer(nfsId, false, true, false, resp);
            if (status != 0) {
                LOG.error("Error in removal of dead nfs server:  " + nfsId + " errMsg: " + resp.getErrMsg());
            } else {
                LOG.info("Removed dead nfs server: " + nfsId);
            }
        }
    }

    /**
     * POSIX clients and loopback instances leave their license sets; for a real NFS server the NFS
     * service is marked down in the topology, and the service entry is dropped once no service is
     * left. A server with no service entry is left as is.
     */
    void markNfsDown(NFSServer s) {
        Long fsId = s.getServerID();

        if (s.isPosixClient()) {
            switch(s.getPosixClientType()) {
                case BASIC:
                    regPCBasic.remove(fsId);
                    break;
                case GOLD:
                    regPCGold.remove(fsId);
                    break;
                case PLATINUM:
                    regPCPlatinum.remove(fsId);
                    break;
                default:
                    break;
            }
        } else if (s.isLoopBackNfs()) {
            regLoopBackNfs.remove(fsId);
        } else {
            Topology.Services svcs = topology.getListOfServices(fsId);
            if (svcs == null) {
                return;
            }

            svcs.markNfsDown(s.getServerID());
            if (svcs.hasNoServices()) {
                topology.removeServicesForFileServer(fsId);
            }
        }
    }

    /**
     * Order matters: license bookkeeping is released while the NFSServer is still reachable
     * through the host, then the host forgets the id, the map entry goes and VipHandler drops its
     * VIP state.
     */
    public void removeServer(long serverId, Server s) {
        for (NFSServer nfs : s.getNFSServers()) {
            if (nfs.getServerID() == serverId) {
                markNfsDown(nfs);
            }
        }
        s.removeNFSServerId(serverId);
        s.cleanup();
        nfsIdToNFSMap.remove(serverId);
        vipHandler.removeServer(serverId);
    }
    /**
     * Exposes the VIP handler built in the constructor and bound to the topology in init.
     */
    public VipHandler getVipHandler(){
        return vipHandler;
    }
}
