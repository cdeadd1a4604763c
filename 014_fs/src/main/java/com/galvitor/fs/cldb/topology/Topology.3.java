package com.galvitor.fs.cldb.topology;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.proto.Common;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Topology implements LicenseListener {
    private Map<Long, FileServer> fsIdToFSMap;
    /**
     * Holds properties of ids that have no live FileServer yet, and those built before CLDB is
     * master.
     */
    private Map<Long, CLDBProto.FileServerProperties> fsIdToFSProperties;
    
    /**
     * Keyed by the id of any service type, not only fileservers.
     */
    Map<Long, Server> fsIdToServerMap;

    ReadWriteLock topoLock;
    
    private Map<String, Server> fsHostNameToServerMap;

    CLDBConfiguration conf;

    public static final Logger LOG = LogManager.getLogger(Topology.class);
    
    private final Table tableStore;

    private TopoGraph topoGraph;
    private StoragePoolManager spManager;
    public void fixHostname(String newHostname, long newId, Server.ServerType stype) {
        Server oldServer = null;
        String oldHostname = null;

        LOG.debug("fixHostname for {} new id {} serverType {}",
                newHostname, newId, stype);

        topoLock.readLock().lock();
        /* Check under the read lock whether there is any work to do;
         * the write lock is only taken afterwards if there is.
         */
        try {
            switch (stype) {
                case MFS: {
                    FileServer fs = fsIdToFSMap.get(newId);
                    if (fs == null) {
                        return;
                    }
                    oldHostname = fs.getHostName();
                    if (oldHostname.equals(newHostname)) {
                        return;
                    }
                    oldServer = getServer(oldHostname);
                    break;
                }
                case NFS: {
                    NFSServer nfs = getNFSServerFromId(newId);
                    if (nfs == null) {
                        return;
                    }
                    oldHostname = nfs.getHostname();
                    if (oldHostname.equals(newHostname)) {
                        return;
                    }
                    oldServer = getServer(oldHostname);
                    break;
                }
                case TIER_GATEWAY:
                    TierGateway tg = getTierGateway(newId);
                    if (tg == null) {
                        return;
                    }
                    oldHostname = tg.getHostname();
                    if (oldHostname == null || oldHostname.equals(newHostname)) {
                        return;
                    }
                    oldServer = getServer(oldHostname);
                    break;
                case S3SERVER:
                    S3Server s3 = getS3Server(newId);
                    if (s3 == null) {
                        return;
                    }
                    oldHostname = s3.getHostName();
                    if (oldHostname == null || oldHostname.equals(newHostname)) {
                        return;
                    }
                    oldServer = getServer(oldHostname);
                    break;
                // For any other type oldServer stays null and the method returns below without
                // taking the write lock.
                default:
                    break;
            }
            if (oldServer == null) {
                return;
            }
        } finally {
            topoLock.readLock().unlock();
        }

        // The read lock was released in the finally above before this, so the two locks are never
        // held together.
        topoLock.writeLock().lock();
        try {
            // A Server already known under the new hostname is reused; otherwise one is created
            // for newId and registered by hostname.
            Server newServer = getServer(newHostname);
            if (newServer == null) {
                newServer = new Server(newHostname, newId, stype, tableStore, null);
                fsHostNameToServerMap.put(newHostname, newServer);
            }

            switch (stype) {
                case MFS:
                    // Every fileserver id on the old host moves, not only newId, so all instances
                    // of one node stay on one Server.
                    Long[] fsids = oldServer.getFileServerIds();
                    for (int i = 0; i < fsids.length; i++) {
                        oldServer.removeFileServerId(fsids[i]);
                        fsIdToServerMap.remove(fsids[i]);

                        newServer.addFileServerId(fsids[i]);
                        fsIdToServerMap.put(fsids[i], newServer);

                        FileServer tmp = getFileServerFromId(fsids[i]);
                        /* If this server id was not heard about so far, just ignore this */
                        if (tmp != null) {
                            tmp.setHostName(newHostname);
                            /* Drop the old location from the topology graph */
                            topoGraph.remove(tmp.getLocation());
                            LOG.info("FixHostName: Setting newHostname for fileserver as {} for ID: {}", newHostname, newId);
                        }
                    }
                    break;
                case NFS:
                    oldServer.removeNFSServerId(newId);
                    fsIdToServerMap.remove(newId);

                    NFSServer nfs = getNFSServerFromId(newId);
                    if (nfs != null) {
                        nfs.setHostName(newHostname);
                        LOG.info("FixHostName: Setting newHostname for nfsserver as {} for ID: {}", newHostname, newId);
                    }
                    break;
                case TIER_GATEWAY:
                    // For a tier gateway only the id-to-server mapping is dropped here.
                    fsIdToServerMap.remove(newId);
                    break;
                case S3SERVER:
                    oldServer.removeS3ServerId(newId);
                    fsIdToServerMap.remove(newId);
                    S3Server s3 = getS3Server(newId);
                    if (s3 != null) {
                        s3.setHostName(newHostname);
                        LOG.info("FixHostName: Setting newHostname for s3server as " + newHostname + " for ID: " + newId);
                    }
                    break;
                default:
                    break;
            }
            // S3 ids are not checked, so a host left with only S3 servers is removed from the
            // hostname map.
            if (!oldServer.hasFileServers() && !oldServer.hasNFSServers() &&
                    !oldServer.hasTierGateways()) {
                LOG.info("FixHostName: Server: {} doesn't have any service running on it, " +
                                " removing it", oldHostname);
                fsHostNameToServerMap.remove(oldHostname);
            } else {
                if (LOG.isInfoEnabled()) {
                    LOG.info("FixHostName:: There are still some services running on " +
                            "host " + " oldServer.hasFileServers(): " + oldServer.hasFileServers()
                            + " oldServer.hasNFSServers(): " + oldServer.hasNFSServers() +
                            " fsIds: " + Arrays.toString(oldServer.getFileServerIds()) +
                            " nfsIds: " + Arrays.toString(oldServer.getNFSServerIds()));
                }

            }

            /* if we fixed the hostname for NFS or Fileserver, refresh the
             * cached node selectors.
             */
            if (stype == Server.ServerType.NFS ||
                    stype == Server.ServerType.MFS) {
                topoGraph.refreshNodeSelectors();
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    /**
     * Caller must hold the topology write lock. A new hostname gets a new Server built from
     * serverId; a known one has its IPs replaced and the id added for its type, where NFS is set
     * rather than added, one per host.
     */
    public Server addFileServerToHostLocked(String hostname, long serverId,
            Server.ServerType stype, List<Common.IPAddress> ips, boolean isDCA,
            List<Long> staleIds) {
        Server s = fsHostNameToServerMap.get(hostname);
        if (s == null) {
            s = new Server(hostname, serverId, stype, tableStore, ips);
            fsHostNameToServerMap.put(hostname, s);
        } else {
            s.setIPAddress(ips);
            switch (stype) {
            case MFS:
                s.addFileServerId(serverId);
                break;
            case NFS:
                s.setNFSServerId(serverId);
                break;
            case TIER_GATEWAY:
                s.addTierGatewayId(serverId);
                break;
            case S3SERVER:
                s.addS3ServerId(serverId);
                break;
            default:
                break;
            }
        }

        /* once a node is DCA it should not be able to become non-DCA. */
        if (!s.isDCA()) {
            s.setDCA(isDCA);
        }
        // Every service type maps its id to the host's Server in the same map.
        fsIdToServerMap.put(serverId, s);

        /* check for stale ids for this pli id */
        if (staleIds != null) {
            // Only runs when the caller passes a list, which is then appended to. Ids without a
            // FileServer entry are kept; ids whose pli differs from serverId are dropped from this
            // host and reported as stale.
            Long[] allIds = s.getFileServerIds();
            for (int i = 0; i < allIds.length; i++) {
                FileServer fs = getFileServerFromId(allIds[i]);
                if (fs == null) {
                    continue;
                } else if (fs.getPliId() != serverId) {
                    staleIds.add(allIds[i]);
                    s.removeFileServerId(allIds[i]);
                }
            }
        }
        return s;
    }

    public Server addFileServerToHost(String hostname, long fsId, Server.ServerType stype, List<Common.IPAddress> ips,
            boolean isDCA, List<Long> staleIds) {
        topoLock.writeLock().lock();
        try {
            return addFileServerToHostLocked(hostname, fsId, stype, ips, isDCA, staleIds);
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    /**
     * This method returns the Server from hostname
     * 
     * @param hostname - This host name that we want to look up
     * @return - the Server whose host name is {@code hostname}
     */
    public Server getServer(String hostname) {
        if (hostname == null || hostname.isEmpty()) {
            return null;
        }

        return fsHostNameToServerMap.get(hostname);        
    }

    /**
     * This method returns the Server object associated to the fsId mentioned above
     * Use this API with caution. No locking is done here and it is upto the
     * caller to make sure topology is not in flux
     * 
     * @param fsId - the fileserver id
     * @return  - the server associated with the fsId
     */
    public Server getServer(long fsId) {
        return fsIdToServerMap.get(fsId);
    }

    /**
     * Returns all fileserver ids on the same host as fsId, or null when fsId has no Server.
     */
    Long[] getInstances(long fsId) {
        Server s = getServer(fsId);
        if (s == null) {
            return null;
        }
        return s.getFileServerIds();
    }

    /* Warning provides no atomicity */
    public List<Server> getServers() {
        return getServers(false);
    }

    /* Warning provides no atomicity */
    public List<Server> getServers(boolean skipPosixOnlyNodes) {
        List<Server> servers = new ArrayList<Server>();
        topoLock.readLock().lock();
        try {
            for (String host : fsHostNameToServerMap.keySet()) {
                Server s = fsHostNameToServerMap.get(host);
                if (skipPosixOnlyNodes && s.isPosixOnlyServer()) {
                    continue;
                }
                servers.add(s);
            }
        } finally {
            topoLock.readLock().unlock();
        }

        return servers;
    }

    /**
     * May return null when the id has neither a live FileServer nor cached properties.
     */
    public CLDBProto.FileServerProperties getFileServerProperties(long fsId) {
        FileServer fs = fsIdToFSMap.get(Long.valueOf(fsId));
        if (fs == null) {
            // Fall back to the cached fileServer properties
            return fsIdToFSProperties.get(fsId);
        }
        return fs.getFileServerProperties();
    }
    
    /**
     * sps is only used for logging; only a live FileServer is updated.
     */
    private void updateForMovedStoragePools(long fsId, List<String> sps, CLDBProto.FileServerProperties props) {
        FileServer fs = fsIdToFSMap.get(Long.valueOf(fsId));
        if (fs != null) {
            if (LOG.isDebugEnabled()) {
                for (String sp : sps) {
                    LOG.debug("Associating StoragePool " + sp + " with FileServer id " + fsId);
                }
            }
            fs.setFileServerProperties(props);
        }
    }
    
    /* This returns the fs properties from fileserver register message received from
     * an existing FileServer with "pliId".
     */
    CLDBProto.FileServerProperties getFileServerPropertiesFromPli(long fsId, long pliId,
            List<Common.IPAddress> internalIps,
            List<Integer> internalSecondaryPorts, 
            List<Common.IPAddress> externalIps, 
            List<Integer> externalPorts, 
            List<String> spids, 
            List<Integer> rdmaPorts,
            boolean isFips) {

        CLDBProto.FileServerProperties.Builder fsProps = CLDBProto.FileServerProperties.newBuilder();

        FileServer fs = getFileServerFromId(pliId);
        // The port comes from the first internal address, else the default MFS port.
        int hostPort = conf.DEFAULT_MFS_PORT;
        if (internalIps.get(0).hasPort())
            hostPort = internalIps.get(0).getPort();
        fsProps.setPliId(pliId);
        fsProps.setServerId(fsId);
        fsProps.addAllIps(internalIps);
        fsProps.addAllSecondaryPorts(internalSecondaryPorts);
        fsProps.addAllExternalIps(externalIps);
        fsProps.addAllExternalPorts(externalPorts);
        fsProps.addAllSpIds(spids);
        fsProps.addAllRdmaPorts(rdmaPorts);
        // hostname and build version are taken from the pli's fileserver
        fsProps.setHostname(fs.getHostName());
        
        fsProps.setBuildVersion(fs.getBuildVersion());
        
        if (isFips) {
            fsProps.setIsFips(isFips);
        }

        /* 
         * Patch version is optional; only set it when the pli's fileserver has one.
         */
        if (fs.getPatchVersion() != null) {
            fsProps.setPatchVersion(fs.getPatchVersion());
        }
        /*
         * The topology is derived from the pli's location
         */
        String topo = fs.getLocation();

        // The instance topology is the pli's parent path with this instance's port appended, so
        // split instances of one node share its rack path.
        String nodeTopo = Topology.getParentInTopology(topo);
        topo = Topology.getInstanceTopologyFromNodePath(nodeTopo, hostPort);
        fsProps.setTopology(topo);
        fsProps.setTopologyIncludesInstance(true);

        return fsProps.build();
    }

    private CLDBProto.FileServerProperties getFileServerProperties(String hostname,
            String rackPath, String buildVersion, String oldTopo, long fsId,
            long pliId, CLDBProto.FileServerRegisterRequest req, List<String> spids) {
        List<Common.IPAddress> internalIPs = new ArrayList<Common.IPAddress>();
        List<Integer> internalSecondaryPorts = req.getSecondaryPortsList(); // no change
        List<Integer> rdmaPorts = req.getRdmaPortsList(); // no change  
        List<Common.IPAddress> externalIPs = new ArrayList<Common.IPAddress>();
        List<Integer> externalPorts = new ArrayList<Integer>();
        // IPv4 addresses come before IPv6 ones, so index 0 below is the first IPv4 address when
        // one was sent.
        internalIPs.addAll(req.getServerAddressesList());
        internalIPs.addAll(req.getServerIPv6AddrsList());
        
        // External addresses and ports are only taken when the master is not read-write or the
        // external IP feature is on; otherwise they stay empty.
        if (!conf.isMasterReadWrite() || conf.isExternalIPFeatureEnabled()) {
            externalIPs.addAll(req.getExternalIPsList());
            externalIPs.addAll(req.getExternalIPv6AddrsList());
            externalPorts = req.getExternalPortsList();
        }

        CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr();
        Common.IPAddress iPAddress = null;
        // Picks the first IPv4 address, or an IPv6 one if IPv6 is supported; if none qualifies,
        // sockAddr holds the last address copied.
        for (Common.IPAddress ipAddress : internalIPs) {
            sockAddr.copyFrom(ipAddress);
            if (sockAddr.getIpAddr().hasIpv4() || (sockAddr.getIpAddr().hasIpv6() && CLDBRpcCommonUtils.getInstance().isIpv6Supported())) {
                break;
            }
        }
        // An address without a valid port falls back to the default MFS port.
        if (!sockAddr.isPortValid()) {
            sockAddr.setPort(conf.DEFAULT_MFS_PORT);
        }

        CLDBProto.FileServerProperties fsProps = null;
        
        // Only for split instances
        if (fsId != pliId) {
            fsProps = getFileServerPropertiesFromPli(fsId, pliId, internalIPs, 
                        internalSecondaryPorts, externalIPs, 
                        externalPorts, spids, rdmaPorts, req.getIsFips());
        }
        
        /*
         * Check if we already have properties for this fs id. If we already are in Master/RW mode this must be available in
         * KvStore
         */        
        if(!conf.updateFSProperties.get()) {
            // CLDB is not the master yet; build the properties without persisting them
            LOG.debug("Updates to KvStore is not permitted yet...CLDB is yet to become the master");
            if (fsProps != null) {
                return fsProps;
            }
            
            String networkLoc = null;
        
            // we have an old instance of fs, use it
            if(oldTopo != null) {
                networkLoc = oldTopo;
                LOG.debug("fileserver's topology has been set to old (known) value: {}", networkLoc);
            } else {                
                networkLoc = fetchNetworkLocation(hostname, sockAddr.getIpAddr().toString(), sockAddr.getPort(), rackPath);
                networkLoc = normalizeLocation(networkLoc);
                LOG.debug("fileserver's topology has been set to default value: {}", networkLoc);
            }
        
            CLDBProto.FileServerProperties.Builder fsPropsBuilder = CLDBProto.FileServerProperties.newBuilder()
                    .setServerId(fsId).addAllIps(internalIPs)
                    .addAllSecondaryPorts(internalSecondaryPorts)
                    .addAllExternalIps(externalIPs)
                    .addAllExternalPorts(externalPorts)
                    .addAllSpIds(spids)
                    .setTopology(networkLoc)
                    .setHostname(hostname).setBuildVersion(buildVersion)
                    .setTopologyIncludesInstance(true)
                    .addAllRdmaPorts(rdmaPorts);
            if (req.getIsFips()) {
                fsPropsBuilder.setIsFips(true);
            }
            return fsPropsBuilder.build();
        }
        
        /*
         * It is possible that we might have persisted version of FileServer Properties in KvStore
         * against batchfs id which so far has not reported to CLDB.
         */
        CLDBProto.FileServerProperties oldFsProps = getFileServerProperties(fsId);
        
        // A primary instance always gets a freshly fetched and normalized location; split
        // instances keep the pli-based one from above.
        if (fsId == pliId) {
            String networkLoc = fetchNetworkLocation(hostname, sockAddr.getIpAddr().toString(), sockAddr.getPort(), 
                    rackPath);
            networkLoc = normalizeLocation(networkLoc);
            
            CLDBProto.FileServerProperties.Builder fsPropsBuilder = CLDBProto.FileServerProperties.newBuilder()
                    .setServerId(fsId).addAllIps(internalIPs)
                    .addAllSecondaryPorts(internalSecondaryPorts)
                    .addAllExternalIps(externalIPs)
                    .addAllExternalPorts(externalPorts)
                    .addAllSpIds(spids)
                    .setTopology(networkLoc)
                    .setHostname(hostname).setBuildVersion(buildVersion)
                    .setTopologyIncludesInstance(true)
                    .addAllRdmaPorts(rdmaPorts)
                    ;
            if (req.getIsFips()) {
                fsPropsBuilder.setIsFips(true);
            }
            fsProps = fsPropsBuilder.build();
        }

        // Only a first registration uses the freshly built properties; on later registrations the
        // topology comes from the old properties, so a location fetched above is not applied to a
        // known fileserver.
        if (oldFsProps == null) {
            // We are seeing the Fs/SP for the first time
            return updateStoragePoolLocations(fsId, spids, fsProps, true);
        }
        
        // Topology and the FIPS flag are not compared, so a change in only those fields returns
        // the old properties unchanged.
        if (isSameFileServerProperties(oldFsProps, hostname, buildVersion, fsId, pliId, internalIPs, internalSecondaryPorts, 
                externalIPs, externalPorts, spids, rdmaPorts)) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Properties for FileServer " + oldFsProps.getServerId() + 
                        " hostname: " + hostname + " internalIPs " + Util.printIPAddresses(oldFsProps.getIpsList()) + " remain same.");
            }
            return oldFsProps;
        }
        
        if (LOG.isInfoEnabled()) {
            LOG.info("Properties for FileServer " + oldFsProps.getServerId() + 
                    " hostname: " + hostname + " internalIPs " + Util.printIPAddresses(oldFsProps.getIpsList()) + " have changed.");
        }
        
        /*
         * if hostname is being changed, rebuild the instance topology for the new
         * hostname under the old rack path
         */
        String topology = oldFsProps.getTopology();
        // On a hostname change the rack path of the old topology is kept and the instance part is
        // rebuilt for the new hostname and port.
        if (!oldFsProps.getHostname().equals(hostname)) {
            
            topology = getRackPathFromLocation(topology);
            int port = conf.DEFAULT_MFS_PORT;
            if (internalIPs.get(0).hasPort())
                port = internalIPs.get(0).getPort();
            topology = getInstanceTopologyFromRackPath(topology, hostname, port);
            
            if (LOG.isInfoEnabled()) {
                LOG.info("Properties for FileServer " + Util.printIPAddresses(internalIPs) + " old hostname: " +
                    oldFsProps.getHostname() + " new hostname: " + hostname +
                    " old topology: " + oldFsProps.getTopology() + " new topology: " + topology + " has changes as hostname was changed.");
            }
        }
        
        /*
         * For the rest of fields keep the values from the older properties
         */
        CLDBProto.FileServerProperties.Builder fsPropsBuilder = CLDBProto.FileServerProperties.newBuilder(oldFsProps)
                .clearIps()
                .addAllIps(internalIPs)
                .clearSecondaryPorts()
                .addAllSecondaryPorts(internalSecondaryPorts)
                .clearExternalIps()
                .addAllExternalIps(externalIPs)
                .clearExternalPorts()
                .addAllExternalPorts(externalPorts)
                .clearRdmaPorts()
                .addAllRdmaPorts(rdmaPorts)
                .setHostname(hostname)
                .setTopology(topology)
                .setBuildVersion(buildVersion)
                ;
        // The FIPS flag is only ever set, never cleared, so a value already true in the old
        // properties stays true.
        if (req.getIsFips()) {
            fsPropsBuilder.setIsFips(true);
        }
        
        fsProps = fsPropsBuilder.build();
        return updateStoragePoolLocations(fsId, spids, fsProps, false);
    }
    
    private boolean isSameFileServerProperties(CLDBProto.FileServerProperties fsProps, 
            String hostname, String buildVersion, long fsId, long pliId,
            List<Common.IPAddress> internalIps, 
            List<Integer> internalSecondaryPorts, 
            List<Common.IPAddress> externalIps, 
            List<Integer> externalPorts, 
            List<String> spids,
            List<Integer> rdmaPorts) {
        boolean result = false;
        // A missing pli id means the fileserver is its own pli.
        long myPliId = fsProps.getServerId();
        if (fsProps.hasPliId()) {
            myPliId = fsProps.getPliId();
        }
        
        if (fsProps.getHostname().equals(hostname) &&
            fsProps.getBuildVersion().equals(buildVersion) &&
            fsProps.getServerId() == fsId &&
            myPliId == pliId &&
            compareIPAddressList(fsProps.getIpsList(), internalIps) &&
            comparePortsList(fsProps.getSecondaryPortsList(), internalSecondaryPorts) &&
            compareIPAddressList(fsProps.getExternalIpsList(), externalIps) &&
            comparePortsList( fsProps.getExternalPortsList(), externalPorts) &&
            compareSPIds( fsProps.getSpIdsList(), spids) &&
            comparePortsList(fsProps.getRdmaPortsList(), rdmaPorts)
           ) {
            result = true;
        }

        return result;
    }
    
    /**
     * Order-insensitive check that needs equal sizes and every element of a somewhere in b;
     * duplicates are not counted, so [x, x] matches [x, y]. Null on either side is never equal.
     */
    private boolean compareIPAddressList(List<Common.IPAddress> a, List<Common.IPAddress> b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (Common.IPAddress aElement : a) {
            boolean found = false;
            for (Common.IPAddress bElement : b) {
                if (Util.compareIPAddress(aElement, bElement)) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Same rules as the address comparison: [1, 1] and [1, 2] compare equal, and a null list never
     * matches.
     */
    private boolean comparePortsList(List<Integer> a, List<Integer> b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (Integer aElement : a) {
            boolean found = false;
            for (Integer bElement : b) {
                if (aElement.intValue() == bElement.intValue()) {
                    found = true;
                }
            }
            if (!found) {
                return false;
            }
        }
        
        return true;

    }
    
    /**
     * Order-insensitive membership check with equal sizes; duplicates are not counted, so [p, p]
     * matches [p, q].
     */
    private boolean compareSPIds(List<String> a, List<String> b) {
        if (a == null || b == null) {
            return false;
        }
        if (a.size() != b.size()) {
            return false;
        }
        for (String aElement : a) {
            if (!b.contains(aElement))
                return false;
        }
        
        return true;
    }
    
    private CLDBProto.FileServerProperties updateStoragePoolLocations(long fsId, 
            List<String> spids, CLDBProto.FileServerProperties fsProps,
            boolean containsAllSps) {
        /* add any storage pools that the properties do not list yet */
        CLDBProto.FileServerProperties newProps = fsProps;
        // When merging, pools already listed are never removed; new ones are appended in arrival
        // order.
        if (!containsAllSps) {
            boolean spsAdded = false;
            List<String> newSpIds = new ArrayList<String>(fsProps.getSpIdsList());
            for (String spid : spids) {
                if (!newSpIds.contains(spid)) {
                    newSpIds.add(spid);
                    if (LOG.isInfoEnabled()) {
                        LOG.info("New storage pool " + spid + " has been added to FileServer " +
                            fsId + " with IPaddress " + Util.printOneIpAddress(fsProps.getIpsList()));
                    }
                    spsAdded = true;
                }
            }
            if (spsAdded) {
                newProps = CLDBProto.FileServerProperties.newBuilder(fsProps).clearSpIds().addAllSpIds(newSpIds).build();
            }
        }

        /*
         * Until CLDB is master, only update the in-memory map; it is persisted
         * once CLDB becomes master.
         */
        if(! conf.updateFSProperties.get()) {
            fsIdToFSProperties.put(fsId, newProps);
            return newProps;
        }
    
        /* Just write all the properties to the FS table */
        Map<Long, List<String>> movedSpsMap = new HashMap<Long, List<String>>(); 
        // Fills movedSpsMap with the servers whose pool lists change because one of these pools
        // moved to fsId.
        boolean spsMoved = spManager.determineStoragePoolLocationChanges(fsId, spids, movedSpsMap);
        Map<Long, CLDBProto.FileServerProperties> propsMap = new HashMap<Long, CLDBProto.FileServerProperties>();
        propsMap.put(fsId, newProps);
        if (spsMoved) {
            for (Long id : movedSpsMap.keySet()) {
                //Build fileServerProps for each server whose sps are changed.

                List<String> changedSps = movedSpsMap.get(id);
                // The moved server's pool list is replaced by the list from the storage pool
                // manager, not merged.
                CLDBProto.FileServerProperties changedProps = CLDBProto.FileServerProperties.newBuilder(getFileServerProperties(id)).clearSpIds()
                        .addAllSpIds(changedSps).build();

                // The live FileServer of a moved id gets the new pool list before the batch write,
                // so it keeps that list even when the write fails.
                FileServer fs = fsIdToFSMap.get(Long.valueOf(id));
                if (fs != null) {
                    fs.setFileServerProperties(changedProps);
                }
                propsMap.put(id, changedProps);
            }
        }
        // Persist all fileserver properties in 1  batch
        int status = tableStore.addFileServerProperties(propsMap);
        // On a failed write neither the cache nor the moved ids are updated, but newProps is still
        // returned.
        if (status != 0) {
            LOG.error("Unable to update fileServerProperties for fsId {}", fsId);
        } else {
            fsIdToFSProperties.put(fsId, newProps);
            for (Long id : movedSpsMap.keySet()) {
                CLDBProto.FileServerProperties props = propsMap.get(id);
                List<String> changedSps = movedSpsMap.get(id);
                if (LOG.isInfoEnabled()) {
                    LOG.info("Updating maps of FileServer " + Util.printOneIpAddress(props.getIpsList()) + " for storage pool(s) " +
                             "that have moved");
                }
                fsIdToFSProperties.put(Long.valueOf(id), props);
                updateForMovedStoragePools(id, changedSps, props);
            }
        }
        
        return newProps;
    }

}
