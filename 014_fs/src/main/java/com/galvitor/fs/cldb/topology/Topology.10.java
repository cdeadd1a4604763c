package com.galvitor.fs.cldb.topology;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.license.LicenseManager;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>Topology includes all the components responsible for supporting
 * servers and the selection of physical nodes that convey their
 * services and properties.</p>
 */
public class Topology implements LicenseListener {
    public static final Logger LOG = LogManager.getLogger(Topology.class);


    private Map<Long, FileServer> fsIdToFSMap;
    private final Map<Long, Services> fsIdToServicesMap;

    CLDBConfiguration conf;
    private NFSHandler nfsHandler;
    private TierGatewayHandler gatewayHandler;
    private S3ServerHandler s3Handler;
    private TopoGraph topoGraph;
    private StoragePoolManager spManager;

    enum ServiceType {
        MFS, NFS, LOOPBACK_NFS, POSIX_CLIENT_BASIC, POSIX_CLIENT_GOLD, POSIX_CLIENT_PLATINUM,
        TIER_GATEWAY
    }

    /**
     * Per-node service flags. markServices adds the node's own server id to these sets, so each
     * set holds at most that one id.
     */
    static class Services {
        private final HashSet<Long> mfs = new HashSet<>(1);
        private final HashSet<Long> nfs = new HashSet<>(1);
        private final HashSet<Long> loopBackNfs = new HashSet<>(1);

        private Services() {
        }

        private void setNfsUp(long id) {
            nfs.add(id);
        }

        private void setMfsUp(long id) {
            mfs.add(id);
        }

        void markNfsDown(long id) {
            nfs.remove(id);
        }

        private void markMfsDown(long id) {
            mfs.remove(id);
        }

        private boolean hasNfs() {
            return nfs.size() > 0;
        }

        private boolean hasMfs() {
            return mfs.size() > 0;
        }

        /**
         * All three sets must be empty; markMfsDown removes the map entry only in that case.
         */
        boolean hasNoServices() {
            return nfs.size() == 0 && mfs.size() == 0 && loopBackNfs.size() == 0;
        }
    }

    /*
    * If the license has a node limit, every node with registered services counts;
    * otherwise only nodes running the given service type are counted.
    * A re-registering node is not counted twice.
    * */
    int getNumActiveNodes(Long fsId, LicenseManager lm, ServiceType serviceType) {
        int n = 0;
        boolean accountForReReg = true;
        if (lm.hasMaxNodesLimit()) {
            n = fsIdToServicesMap.size();
        } else {
            switch (serviceType) {
                case MFS:
                    n = fsIdToServicesMap.size();
                    break;
                case NFS:
                    n = getNumLiveNFSServers(fsId);
                    accountForReReg = false;
                    break;
                default:
            }
        }
        // In the NFS branch, accountForReReg is false, so the live NFS count is returned as is.
        if (accountForReReg && fsIdToServicesMap.containsKey(fsId)) {
            n--;
        }
        return n;
    }

    void markServices(CLDBProto.FileServerRegisterRequest req, long serverId, ServiceType svcType) {
        // requests carrying node info are not tracked here
        if (req.hasNodeInfo()) {
            return;
        }

        Services svcs = fsIdToServicesMap.get(serverId);
        // Entries are created only for MFS and NFS. The other types never touch svcs in the switch
        // below, so it may stay null for them.
        if (svcs == null && (svcType == ServiceType.MFS || svcType == ServiceType.NFS)) {
            svcs = new Services();
            fsIdToServicesMap.put(serverId, svcs);
        }

        switch (svcType) {
            case MFS:
                svcs.setMfsUp(serverId);
                break;
            case NFS:
                svcs.setNfsUp(serverId);
                break;
            case LOOPBACK_NFS:
            case POSIX_CLIENT_BASIC:
            case POSIX_CLIENT_GOLD:
            case POSIX_CLIENT_PLATINUM:
                nfsHandler.addService(serverId, svcType);
                break;
            default:
                break;
        }
    }

    private void markMfsDown(FileServer s) {
        Long fsId = s.getFileServerId();
        Services svcs = fsIdToServicesMap.get(fsId);
        if (svcs == null) {
            return;
        }

        svcs.markMfsDown(fsId);

        // Dropping an empty entry shrinks fsIdToServicesMap, which getNumActiveNodes counts as
        // active nodes.
        if (svcs.hasNoServices()) {
            fsIdToServicesMap.remove(fsId);
        }
    }

    /**
     * Wrapper method to return the LoadTracker object.
     *
     * @return LoadTracker Singleton instance.
     */
    public LoadTracker getLoadTracker() {
        return LoadTracker.getInstance();
    }

    public static String getParentInTopology(String topo) {
        return Util.getParentInTopology(topo);
    }

    /**
     * Gets the Parent network path from the network path.
     *
     * @return the Parent network path.
     */
    public static String getParent(String topo) {
        return Util.getParentInTopology(topo);
    }

    /**
     * Determine the rack topology given the input network path.
     * Network path of the following format:
     * /default-topology/datacenter/rack/nodename/volumeguid
     */
    public static String getRackPathFromLocation(String networkLocation) {
        // Two parent steps drop the volume guid and then the node name, leaving the rack path.
        String nodeName = getParentInTopology(networkLocation);
        return getParentInTopology(nodeName);
    }

    public static String getNodePathFromRackPath(String rack, String hostname) {
        return rack + "/" + hostname;
    }

    /**
     * For example, rack "/data/rack1", hostname "h1" and port 5660 give "/data/rack1/h1/5660".
     */
    public static String getInstanceTopologyFromRackPath(String rack, String hostname, int port) {
        String nodePath = getNodePathFromRackPath(rack, hostname);
        return getInstanceTopologyFromNodePath(nodePath, port);
    }

    public static String getInstanceTopologyFromNodePath(String nodePath, int port) {
        return nodePath + "/" + String.valueOf(port);
    }

    /**
     * Returns the topology that can be used to search for enough free nodes
     * to fulfill service policy(replication factor etc.) for local volume
     * This topology is derived from the local volume topology by trimming it
     * according to the configured trim index: a positive index keeps that many
     * leading levels, a negative index removes that many trailing levels.
     * Without a trim index the rack path for the local volume is used.
     *
     * @param volProps: Local Volume properties
     * @param localVolumeTopology: current topology of the Local Volume
     * @param volumeTopology: Original topology of the volume
     * @return : returns the trimmed topology, or null if it can not be derived
     */
    public String getTopologyForLocalVolume(CLDBProto.VolumeProperties volProps, String localVolumeTopology,
                                            String volumeTopology) {
        // When a trim index is set, localVolumeTopology is dereferenced directly and must be
        // non-null.
        Integer topoIndex = conf.getCldbLocalVolumeTopologyTrimIndex();

        if (topoIndex != null && topoIndex != 0) {
            int index = 0;

            if (topoIndex > 0) {
                for (int i = 0; i < topoIndex; i++) {
                    // Each pass finds the next "/" after the previous one, so index ends at the
                    // end of the first topoIndex levels. With "/data/rack1/node1/vol" and index 2
                    // the slashes are found at 5 and 11, giving "/data/rack1". Too few levels
                    // yields -1, and null is returned.
                    index = localVolumeTopology.indexOf("/", index + 1);

                    if (index < 0) {
                        break;
                    }
                }
            } else {
                // Negated here, so the debug message below reports the number of levels to skip as
                // a positive value.
                topoIndex = -topoIndex;

                index = localVolumeTopology.length();

                for (int i = 0; i < topoIndex; i++) {
                    // Each pass steps back one trailing level. With "/data/rack1/node1/vol" and
                    // index -1 the search starts at 20, finds 17, and gives "/data/rack1/node1".
                    // Reaching the leading slash (0) trims away everything, and null is returned.
                    index = localVolumeTopology.lastIndexOf("/", index - 1);

                    if (index <= 0) {
                        break;
                    }

                }
            }

            if (index <= 0) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("VolumeCreate : Can not derive topology for replica placement from volume topology "
                            + localVolumeTopology + ", skip level " + topoIndex + ", index " + index);
                }
                return null;
            }

            return localVolumeTopology.substring(0, index);
        }
        // Use default value of the topology
        return getRackPathForLocalVolume(volProps, localVolumeTopology);
    }

    public static String getRackPathForLocalVolume(CLDBProto.VolumeProperties volProps, String newTopology) {
        String currentTopology = getParent(newTopology);
        // A path directly under the root is returned unchanged, without any node-count check.
        if (currentTopology.equals("/")) {
            return newTopology;
        }

        ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();

        /* Iterate over the parent of the volume's topology path
         * Find the enclosing topology level where enough nodes are available
         * to host the volume
         */
        int numReplicas = Math.max(volumeMap.getReplFactorForDataspace(volProps),
                volumeMap.getReplFactorForNameSpace(volProps));

        String currentTopoWithMaxNodes = currentTopology;
        TopoGraph topoGraph = TopoGraph.getInstance();

        while (!currentTopology.equals("/")) {

            TopoGraph.NodeSelector node = topoGraph.getNodeSelector(currentTopology);

            /* Verify that there are enough number of servers
             * in this topology level
             */
            int nodeInCurrentTopo = node.numNodes();
            if (nodeInCurrentTopo >= numReplicas) {
                LOG.debug("Node List : " + node.getNodeList().toString());
                return currentTopology;
            }
            // The comparison is strict, so on a tie the deeper level seen first is kept as the
            // fallback.
            if (nodeInCurrentTopo > topoGraph.getNodeSelector(currentTopoWithMaxNodes).numNodes()) {
                currentTopoWithMaxNodes = currentTopology;
            }
            currentTopology = getParent(currentTopology);

            if (currentTopology == null) {
                /* No parent left, fall back to the root */
                return "/";
            }
        }
        // Reached only when no level below the root had enough nodes; the level with the most
        // nodes is returned instead.
        return currentTopoWithMaxNodes;
    }

    ReadWriteLock topoLock;

    public void updateMfsInstancesInfo() {
        // The write lock keeps the flag update from interleaving with holders of topoLock's read
        // lock while the map is walked.
        topoLock.writeLock().lock();

        try {
            this.fsIdToFSMap.forEach((fsid, fs) -> fs.setUpdateMfsInstancesInfo(true));
        } finally {
            topoLock.writeLock().unlock();
        }
    }

    public ReadWriteLock getTopoLock() {
        return topoLock;
    }

    public Services getListOfServices(Long fsId) {
        return fsIdToServicesMap.get(fsId);
    }

    public void removeServicesForFileServer(Long fsId) {
        fsIdToServicesMap.remove(fsId);
    }

    public List<TierGateway> checkGatewayHeartbeats() {
        return gatewayHandler.checkHeartbeats();
    }

    public void runTierGatewayBalancer() {
        gatewayHandler.runGatewayBalancer();
    }

    public void checkGatewayAssignments() {
        gatewayHandler.checkGatewayAssignments();
    }

    public void reschedDeadGwJobs(List<TierGateway> gws) {
        gatewayHandler.reschedDeadGwJobs(gws);
    }

    public void checkS3ServerHeartbeats() {
        s3Handler.checkHeartbeats();
    }

    /*
     * Method to check the validity of heartbeat stats.
     * Invalid or missing memory stats are corrected before they are used;
     * the original stats are returned when nothing had to be changed.
     */
    public static com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats sanitizeHbStats(
            com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats hbstats, FileServer fs, NFSServer nfs) {

        String hostinfo = "";
        com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats oldStats = null;
        if (nfs != null) {
            hostinfo = "nfs server " + nfs.getHostname() + "(" + nfs.getServerID() + ") ";
            oldStats = nfs.getHbStats();
        }

        // Checked after the NFS branch, so when both are given the file server's name and previous
        // stats win.
        if (fs != null) {
            hostinfo = "fileserver " + fs.getHostName() + "(" + fs.getFileServerId() + ") ";
            oldStats = fs.getStats();
        }

        boolean isHbStatsUpdated = false;
        com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats.Builder hbstatsBldr = hbstats.toBuilder();
        /* Used memory larger than total memory is invalid; clamp used memory to the total.
         */
        if (hbstats.getMemoryTotalMB() < hbstats.getMemoryUsedMB()) {
            if (LOG.isDebugEnabled()) LOG.debug(hostinfo + "Invalid mem-used. " +
                    "used-mb: " + hbstats.getMemoryUsedMB() + ", total-mb: " + hbstats.getMemoryTotalMB() + ".");
            hbstatsBldr.setMemoryUsedMB(hbstats.getMemoryTotalMB());
            isHbStatsUpdated = true;
        }

        /* If the memory fields are missing, reuse the most recent previous memory stats
         * when they are available; otherwise the stats are left as they are.
         */
        if (!hbstats.hasMemoryUsedMB()) {
            String logMsg = hostinfo + "missing HbStats fields";

            if (oldStats != null && oldStats.hasMemoryTotalMB()) {
                logMsg += ", previous values effective.";

                hbstatsBldr.setMemoryTotalMB(oldStats.getMemoryTotalMB());
                hbstatsBldr.setMemoryUsedMB(oldStats.getMemoryUsedMB());
                hbstatsBldr.setMemoryCached(oldStats.getMemoryCached());
                hbstatsBldr.setMemoryShared(oldStats.getMemoryShared());
                hbstatsBldr.setMemoryBuffers(oldStats.getMemoryBuffers());
                hbstatsBldr.setSwapTotal(oldStats.getSwapTotal());
                hbstatsBldr.setSwapFree(oldStats.getSwapFree());
                isHbStatsUpdated = true;
            }
            if (LOG.isDebugEnabled()) LOG.debug(logMsg);
        }
        // A new message is built only when something changed; otherwise the caller's instance is
        // returned.
        if (isHbStatsUpdated) {
            return hbstatsBldr.build();
        }
        return hbstats;
    }


    /*
     * Returns true if the volume topology has no nodes. For a local
     * volume with more than one replica the global topology is checked
     * as well when the local topology has no nodes.
     */
    public boolean isVolumeTopologyEmpty(VolumeInfoInMemory volInfo, boolean checkLocalTopology, StringBuilder topoBldr) {
        CLDBProto.VolumeProperties volProp = volInfo.getVolumeProperties();
        String path = volProp.getTopology().getTopologyRestricted();
        // The local topology replaces the volume topology only for local volumes that define one,
        // and only when checkLocalTopology is set.
        if (checkLocalTopology && volProp.getLocalVolume() && volProp.hasLocalTopology()) {
            path = volProp.getLocalTopology().getTopologyRestricted();
        }
        // topoBldr receives the path that was checked last, so after the global fallback it holds
        // the global path.
        if (topoBldr != null) {
            topoBldr.append(path);
        }
        TopoGraph.NodeSelector cluster = topoGraph.getNodeSelector(path);
        if (cluster != null && cluster.numNodes() > 0) {
            //At least one server in the topology, allow volume creation.
            return false;
        }
        //Local volume needs to consider both local and global topology
        if (volProp.getLocalVolume() && checkLocalTopology) {
            if (volProp.getReplicationPolicy().getNumReplicas() == 1) {
                //Replication factor of 1, no need to consider global topology
                return true;
            }
            path = volProp.getTopology().getTopologyRestricted();
            if (topoBldr != null) {
                // The local path appended earlier is cleared, so that only the global path is
                // reported.
                topoBldr.setLength(0);
                topoBldr.append(path);
            }
            cluster = topoGraph.getNodeSelector(path);
            return cluster == null || cluster.numNodes() == 0;

        }
        return true;
    }

    public int getActiveStoragePoolCount(String topology) {
        int count = 0;
        TopoGraph.NodeSelector nodeSelector = topoGraph.getNodeSelector(topology);
        Set<Long> clusterFsids = nodeSelector.getClusterFsids();
        // The total is the sum of the active storage pools on every file server under the
        // topology.
        for (long fsid: clusterFsids) {
            count += getNumActiveStoragePoolsOnFileServer(fsid);
        }
        return count;
    }

    public int getNumNodes() {
        return topoGraph.getNumNodes();
    }

    public int getNumRacksInAllTopology(CLDBProto.ContainerInfo cInfo) {
        return topoGraph.getNumRacksInAllTopology(cInfo);
    }

    public int getNumRacksInRackTopology(CLDBProto.VolumeProperties volProps) {
        return topoGraph.getNumRacksInRackTopology(volProps);
    }

    public Set<String> getRacksInRackTopology(CLDBProto.VolumeProperties volProps) {
        return topoGraph.getRacksInRackTopology(volProps);
    }

    public int getNumRacksInLocalTopology(CLDBProto.VolumeProperties volProps) {
        return topoGraph.getNumRacksInLocalTopology(volProps);
    }

    public Set<String> getRacksInLocalTopology(CLDBProto.VolumeProperties volProps) {
        return topoGraph.getRacksInLocalTopology(volProps);
    }

    public int getNumNodesInTopology(String topology) {
        return topoGraph.getNumNodesInTopology(topology);
    }

    public Node addFileServer(String topology, FileServer fs) {
        return topoGraph.addFileServer(topology, fs);
    }

    public StoragePool getStoragePool(String spId) {
        return spManager.getStoragePool(spId);
    }

    public Long getStoragePoolIndex(String spid) {
        return spManager.getStoragePoolIndex(spid);
    }

    public StoragePool getStoragePoolFromIdx(long spIdx) {
        return spManager.getStoragePoolFromIdx(spIdx);
    }

}
