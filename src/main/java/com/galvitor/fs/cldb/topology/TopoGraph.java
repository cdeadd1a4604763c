/*
 * Keeps a sorted map from topology path strings to nodes: file servers under their locations and
 * inner nodes for rack path prefixes. It also keeps a cache of NodeSelectors, one per topology
 * path, each a snapshot of the file servers under that path with their racks and fsids. Mutators
 * change the map but not the cache, so selectors only see those changes after refreshNodeSelectors
 * regenerates them. Public queries go through getNodeSelector, which takes the outer Topology's
 * write lock and builds a missing selector lazily. Package-private mutators take no lock
 * themselves. Disk usage percentages are cached per selector for 15 seconds.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TopoGraph {

    private static final Logger LOG =
            LogManager.getLogger(TopoGraph.class);

    private TopoGraph() {
        // Seeds the root selector with empty rack and fsid sets and the current, still empty
        // clusterNodes list. Field initializers have already run at this point, so the cache and
        // the list exist.
        nodeSelectorCache.put("/", new NodeSelector("/", new HashSet<String>(),
                clusterNodes, new HashSet<Long>()));
    }

    private static TopoGraph INSTANCE = new TopoGraph();

    public static TopoGraph getInstance() {
        return INSTANCE;
    }

    /**
     * TreeMap iteration is sorted by path, so generateNodeSelector and clusterTopology walk
     * entries in path order.
     */
    private final Map<String, Node> topoNodeMap = new TreeMap<String, Node>();
    private final Map<String, NodeSelector> nodeSelectorCache =
            new HashMap<String, NodeSelector>();

    /**
     * Supplies topoLock, so setOuterClass must be called before clusterTopology or
     * getNodeSelector, or they dereference null.
     */
    private Topology outer;
    /**
     * Holds the node locations of the most recently generated root selector. getNumNodes and
     * contains read it without locking.
     */
    private List<String> clusterNodes = new ArrayList<String>();

    void setOuterClass(Topology outer) {
        this.outer = outer;
    }

    Node get(String topology) {
        return topoNodeMap.get(topology);
    }

    Node remove(String topology) {
        return topoNodeMap.remove(topology);
    }

    /**
     * Returns the node previously stored at that path, or null if there was none.
     */
    Node addFileServer(String topology, FileServer fs) {
        return topoNodeMap.put(topology, fs);
    }

    FileServer getFileServerFromLoc(String topology) {
        if (topology == null) {
            return null;
        }
        Node node = topoNodeMap.get(topology);
        if (node == null) {
            return null;
        }
        // Returns null for a null or unknown path, and also for a path that maps to an inner node.
        return (node instanceof FileServer) ? (FileServer)node : null;
    }

    /**
     * Scans every map entry and keeps only file servers whose location is in the subtree of
     * topology, collecting each one's fsid, location and rack path. For example, three matching
     * servers spread over two racks give numNodes 3 and numRacks 2.
     */
    NodeSelector generateNodeSelector(String topology) {
        LOG.trace("generating node selector for topology {}", topology);
        Set<String> racks = new HashSet<String>();
        List<String> nodes = new ArrayList<String>();
        Set<Long> fsids = new HashSet<Long>();

        // curRack is the rack of the previous matching server. A rack is recorded when a different
        // rack follows it, and the last one is recorded after the loop. Because racks is a set, a
        // rack that reappears later is still stored once.
        String curRack = null;
        for (Node node : topoNodeMap.values()) {
            if (node instanceof FileServer) {
                if (Topology.isSubTreeOf(node.getLocation(), topology)) {
                    fsids.add(((FileServer)node).getFileServerId());
                    nodes.add(node.getLocation());
                    String rackStr = Topology.getRackPathFromLocation(node.getLocation());
                    if (curRack == null) {
                        curRack = rackStr;
                    } else {
                        if (curRack.equals(rackStr)) {
                            continue;
                        } else {
                            racks.add(curRack);
                            curRack = rackStr;
                        }
                    }

                }
            }
        }
        if (curRack != null) {
            racks.add(curRack);
        }
        // Generating the root selector also replaces clusterNodes, so getNumNodes and contains
        // follow the latest root snapshot.
        if (topology.equalsIgnoreCase("/")) {
            clusterNodes = nodes;
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("generated NodeSelector for topology " + topology +
                    " fsIds: " + Arrays.toString(fsids.toArray()));
        }
        return new NodeSelector(topology, racks, nodes, fsids);
    }

    /**
     * Creates an InnerNode for the root and for each prefix of the location's rack path, leaving
     * existing nodes untouched. For example, rack path "/a/b" splits into "", "a" and "b", giving
     * "/", then "/a", then "/a/b".
     */
    void updateInnerNode(String topology) {
        String rackPath = Topology.getRackPathFromLocation(topology);
        String[] parts = rackPath.split("/");
        String path = "/";
        for (String rpP: parts) {
            if (!rpP.equals("")) {
                path = (path.equals("/")) ? path + rpP : path + "/" + rpP;
            }
            if (topoNodeMap.get(path) == null) {
                topoNodeMap.put(path, new InnerNode(path));
            }
        }
    }

    /**
     * Only moves the map entry. The cached selectors keep the old location until they are
     * regenerated.
     */
    void updateFileServerTopology(String oldTopology, String newTopology, FileServer fs) {
        topoNodeMap.remove(oldTopology);
        topoNodeMap.put(newTopology, fs); 
    }

    /**
     * A null parent returns every inner node path in sorted order. An empty string returns just
     * the root. Any other parent returns its children one level down, truncated at the next
     * separator, so for parent "/a" both "/a/r1" and "/a/r1/h1" yield "/a/r1". The result order is
     * unspecified because it comes from a HashSet.
     */
    public List<String> clusterTopology(String parentPath) {
        outer.topoLock.readLock().lock();
        try {
            if (parentPath == null) {
                List<String> clusterTopo = new ArrayList<String>();
                for (String path : topoNodeMap.keySet()) {
                    Node node = topoNodeMap.get(path);
                    if(node != null) {
                        if(!(node instanceof FileServer))
                            clusterTopo.add(path);
                    }
                }
                return clusterTopo;
            }

            if (parentPath.equals(""))
                return Arrays.asList("/");

            Set<String> clusterTopo = new HashSet<String>();
            for (String path : topoNodeMap.keySet()) {
                if (Topology.isSubTreeOf(path, parentPath) && !path.equals(parentPath)) {
                    int endIndex = path
                            .indexOf("/", parentPath.length() + 1);
                    if (endIndex == -1) {
                        clusterTopo.add(path);
                    } else {
                        clusterTopo.add(path.substring(0, endIndex));
                    }
                }
            }
            return new ArrayList<String>(clusterTopo);
        } finally {
            outer.topoLock.readLock().unlock();
        }

    }

    /**
     * Takes the write lock, not the read lock, because a miss inserts into the cache. The returned
     * selector is a snapshot and does not reflect later map changes. An unknown path gets an empty
     * selector, which is also cached.
     */
    public NodeSelector getNodeSelector(String topology) {

        if (topology == null) {
            return null;
        }

        outer.topoLock.writeLock().lock();
        try {
            if (!nodeSelectorCache.containsKey(topology)) {
                NodeSelector ns = generateNodeSelector(topology);
                nodeSelectorCache.put(topology, ns);
            }
            return nodeSelectorCache.get(topology);
        } finally {
            outer.topoLock.writeLock().unlock();
        }
    }

    public int getNumNodes() {
        return clusterNodes.size();
    }

    public int getNumNodesInTopology(String topo) {
        NodeSelector ns = getNodeSelector(topo);
        if (ns == null) {
            return 0;
        }
        return ns.numNodes();
    }

    /**
     * Adds the volume's local topology count only when that topology lies outside the main one, so
     * nodes are not counted twice. For example, /data with 10 nodes plus /local with 2 gives 12,
     * but a local topology of /data/r1 adds nothing. Returns 0 when the volume has no properties.
     */
    public int getNumNodesInAllTopology(CLDBProto.ContainerInfo cInfo) {
        ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
        CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(cInfo.getVolumeId());
        if (volProps == null) {
            return 0;
        }
        int numLocalTopoNodes = 0;
        int numNodes = 0;
        String topo = volProps.getTopology().getTopologyRestricted();
        int numTopoNodes = getNumNodesInTopology(topo);
        if (volProps.getLocalVolume()) {
            String localTopo = volProps.getLocalTopology().getTopologyRestricted();
            if (!Topology.isSubTreeOf(localTopo, topo)) {
                numLocalTopoNodes = getNumNodesInTopology(localTopo);
            }
        }
        numNodes = numLocalTopoNodes + numTopoNodes;
        LOG.debug("Container: {} total nodes: {} local_topo nodes: {} topo nodes: {}", 
                cInfo.getContainerId(), numNodes, numLocalTopoNodes, numTopoNodes);
        return numNodes;
    }

    public int getNumRacksInTopology(String topo) {
        return getRacksInTopology(topo).size();
    }

    public Set<String> getRacksInTopology(String topo) {
        // Returns a copy, so callers can change it without altering the selector's rack set.
        Set<String> rackList = new HashSet<String>();
        NodeSelector ns = getNodeSelector(topo);
        if (ns == null) {
            return rackList;
        }
        rackList.addAll(ns.getRacks());
        return rackList;
    }

    public int getNumRacksInAllTopology(CLDBProto.ContainerInfo cInfo) {
        ActiveVolumeMap volumeMap = ActiveVolumeMap.getInstance();
        CLDBProto.VolumeProperties volProps = volumeMap.getVolumeProperties(cInfo.getVolumeId());
        return getRacksInAllTopology(volProps).size();
    }

    /**
     * The set union means racks shared by the main and local topologies are counted once.
     */
    public Set<String> getRacksInAllTopology(CLDBProto.VolumeProperties volProps) {
        if (volProps == null) {
            return Collections.emptySet();
        }
        Set<String> rackList = new HashSet<String>();
        String topo = volProps.getTopology().getTopologyRestricted();
        rackList.addAll(getRacksInRackTopology(volProps));
        if (volProps.getLocalVolume()) {
            String localTopo = volProps.getLocalTopology().getTopologyRestricted();
            if (!Topology.isSubTreeOf(localTopo, topo)) {
                rackList.addAll(getRacksInLocalTopology(volProps));
            }
        }
        return rackList;
    }

    public int getNumRacksInRackTopology(CLDBProto.VolumeProperties volProps) {
        return getRacksInRackTopology(volProps).size();
    }

    public Set<String> getRacksInRackTopology(CLDBProto.VolumeProperties volProps) {
        if (volProps == null) {
            return Collections.emptySet();
        }
        return getRacksInTopology(volProps.getTopology().getTopologyRestricted());

    }

    public int getNumRacksInLocalTopology(CLDBProto.VolumeProperties volProps) {
        return getRacksInLocalTopology(volProps).size();
    }

    public Set<String> getRacksInLocalTopology(CLDBProto.VolumeProperties volProps) {
        if (volProps == null || !volProps.getLocalVolume()) {
            return Collections.emptySet();
        }
        String localTopo = volProps.getLocalTopology().getTopologyRestricted();
        return getRacksInTopology(localTopo);
    }

    public boolean isEmptyTopology(String topology) {
        NodeSelector ns = getNodeSelector(topology);
        // True for a null topology and for any path with no file servers beneath it.
        return (ns == null || ns.numNodes() == 0) ? true : false;
    }

    /**
     * Regenerates every cached selector, including the root, which also resets clusterNodes.
     * Replacing values for existing keys is not a structural change, so iterating the key set
     * stays valid. The new selectors start with empty usage caches.
     */
    void refreshNodeSelectors() {
        for (String path : nodeSelectorCache.keySet()) {
            nodeSelectorCache.put(path, generateNodeSelector(path));
        }
    }

    void printFsIdsInEachTopology() {
        LOG.debug("Nodes under each topology ...");
        for (String topoString : nodeSelectorCache.keySet()) {
            NodeSelector nodeSelector = nodeSelectorCache.get(topoString);
            if (nodeSelector != null) {
                Set<Long> fsIds = nodeSelector.getClusterFsids();
                LOG.debug(topoString + ": "
                        + Arrays.toString(fsIds.toArray()));
            }
        }
    }

    /**
     * Logs only cached paths that map to inner nodes. Calling getDiskUsedPercentage here may
     * trigger a recompute.
     */
    void printTopologyInfo() {
        for (String path : nodeSelectorCache.keySet()) {
            Node node = topoNodeMap.get(path);
            if (node instanceof InnerNode) {
                NodeSelector ns = nodeSelectorCache.get(path);
                LOG.info("Topology: {} numServers: {} numRacks: {} diskUsedPercentage: {}", 
                        path, ns.numNodes(), ns.numRacks(), ns.getDiskUsedPercentage());
            }
        }
    }

    /**
     * Checks the root snapshot's location list, not the live map.
     */
    boolean contains(String topology) {
        return clusterNodes.contains(topology);
    }

    public int getDiskUsedPercentage(String topology) {
        NodeSelector ns = getNodeSelector(topology);
        if (ns == null) {
            return 0;
        }
        return ns.getDiskUsedPercentage();
    }

    public int getLabelUsedPercentage(String topology, int labelId) {
        NodeSelector ns = getNodeSelector(topology);
        if (ns == null) {
            return 0;
        }
        // The anywhere label means any storage counts, so the overall disk usage is used instead
        // of per-label pool usage.
        if(labelId == Common.MapRClusterDefaults.getDefaultInstance().getAnywhereLabelId())
            return ns.getDiskUsedPercentage();
        return ns.getSPUsagePercentageForLabel(labelId);
    }

    /**
     * Stores the collections it is given without copying them, and the getters hand them out
     * directly.
     */
    public static class NodeSelector {

        private String topo;
        private Set<String> racks;
        private List<String> nodes;
        private Set<Long> fsIds;

        private int diskUsedPercentage;
        /**
         * Starts at 0, so the first getDiskUsedPercentage call always computes a value.
         */
        private long diskUsedLastComputed;// in mSecs
        private class DiskUsageInfo {
            int usagePercent;
            long lastTime;
            DiskUsageInfo(int usagePercent, long lastTime) {
                this.usagePercent = usagePercent;
                this.lastTime = lastTime;
            }
        }
        /**
         * Per-label usage cache, keyed by label id, each entry with its own 15-second freshness
         * window.
         */
        private final HashMap<Integer, DiskUsageInfo> labelDiskUsage;

        private long lastEmptyTopoMsg;

        NodeSelector(String topo, Set<String> clusterRacks,
                List<String> clusterNodes, Set<Long> clusterFsids) {
            this.topo = topo;
            nodes = clusterNodes;
            racks = clusterRacks;
            fsIds = clusterFsids;
            diskUsedPercentage = 0;
            diskUsedLastComputed = 0;
            lastEmptyTopoMsg = 0;
            labelDiskUsage = new HashMap<Integer, DiskUsageInfo>();
        }

        public int numNodes() {
            return nodes.size();
        }

        public int numRacks() {
            return racks.size();
        }

        public Set<Long> getClusterFsids() {
            return fsIds;
        }

        public String getTopology() {
            return topo;
        }

        public boolean canLogEmptyMsg() {
            // A nonzero result is stored as the new last-message time and allows logging; zero
            // suppresses the message.
            long tmp = Util.elapsedTimeGreaterThan(lastEmptyTopoMsg, Util.FIVE_MIN);
            if (tmp != 0) {
                lastEmptyTopoMsg = tmp;
                return true;
            }
            return false;
        }

        /**
         * Sums free and capacity MB over storage pools carrying the label, on active servers whose
         * last heartbeat is valid. No capacity or no free space reads as 100, meaning full. For
         * example, capacity 1000 and free 250 give (750*100)/1000 = 75. The clamp keeps the result
         * within 0 to 100 if free exceeds capacity.
         */
        private int getUsedLabelPercentage(int labelId) {
            long totalFree = 0;
            long totalCapacity = 0;
            for (String nodeLocation : nodes) {
                FileServer fs = TopoGraph.getInstance().getFileServerFromLoc(nodeLocation);
                if (fs != null  && fs.isActive() && !fs.lastHeartBeatInvalid()) {
                    for (String spName : fs.getStoragePools()) {
                        StoragePool sp = StoragePoolManager.getInstance().getStoragePool(spName);
                        if(sp.hasLabel(labelId)) {
                            totalFree += sp.freeMB();
                            totalCapacity += sp.getCapacitySizeMB();
                            LOG.trace("Label ID {} - SP {} has capacity {} and free space {}", 
                                    labelId, spName, sp.getCapacitySizeMB(), sp.freeMB());
                        }
                    }
                }
            }
            if (totalCapacity == 0 || totalFree == 0)
                return 100;
            int usedPercent = (int)((totalCapacity - totalFree)*100 / totalCapacity);
            usedPercent = Math.max(0, Math.min(100, usedPercent));
            return usedPercent;
        }

        int getSPUsagePercentageForLabel(int labelId) {
            // 50 serves only as the comparison value in the change log when a label has no earlier
            // entry.
            int keepPriorUsage = 50;
            long curTime = System.currentTimeMillis();
            if (labelDiskUsage.containsKey(labelId)) {
                DiskUsageInfo dui = labelDiskUsage.get(labelId);
                // A value computed within the last 15 seconds is reused. For example, a value
                // computed at t is returned at t+10s and recomputed at t+20s.
                if (curTime - dui.lastTime <= 15 * 1000) {
                    return labelDiskUsage.get(labelId).usagePercent;
                }
                keepPriorUsage = dui.usagePercent;
            }
            int resultPercentage = getUsedLabelPercentage(labelId);
            if (keepPriorUsage != resultPercentage) {
                LOG.debug("LABEL ID {} - Disk Usage CHANGED from {} to {}", 
                        labelId, keepPriorUsage, resultPercentage);
            }
            labelDiskUsage.put(labelId, new DiskUsageInfo(resultPercentage, curTime));
            return resultPercentage;
        }

        int getDiskUsedPercentage() {
            long curTime = System.currentTimeMillis();
            // Within 15 seconds of the last computation, the cached value is returned without
            // scanning servers.
            if (curTime - diskUsedLastComputed <= 15 * 1000) {
                return diskUsedPercentage;
            }

            long totalUsed = 0;
            long totalCapacity = 0;

            for (String nodeLocation : nodes) {
                FileServer fs = TopoGraph.getInstance().getFileServerFromLoc(nodeLocation);
                if (fs != null  && fs.isActive() && !fs.lastHeartBeatInvalid()) {
                    totalCapacity += fs.diskCapacityMB();
                    // Used space is capped at each server's capacity. For example, server A with
                    // cap 1000 and used 1200 contributes 1000; with server B at cap 1000 and used
                    // 200, the total is 1200/2000 = 60.
                    totalUsed += Math.min(fs.diskUsedMB(), fs.diskCapacityMB());
                }
            }
            diskUsedLastComputed = curTime;
            // Zero total capacity reads as 0 here, unlike the per-label case, which reads as 100.
            diskUsedPercentage = (totalCapacity == 0 ?  0 : (int) (totalUsed * 100/ totalCapacity));

            return diskUsedPercentage;
        }

        public String getNode(int index) {
            return nodes.get(index);
        }
        
        /**
         * Integer.MAX_VALUE returns this selector unfiltered. Otherwise it builds a new selector
         * from only the fsids whose server has the label, taking locations and racks from the
         * current Topology rather than from this selector's lists. The new selector has fresh
         * usage caches, and its node order follows the fsid set's iteration order.
         */
        NodeSelector selectNodesWithLabel(int labelId) {
            if(labelId == Integer.MAX_VALUE)
                return this;
            LOG.debug("num nodes in topology {} before selection on label {}: {}",
                    this.topo, labelId, this.numNodes());
            Set<String> newRacks = new HashSet<String>();
            List<String> newNodes = new ArrayList<String>();
            Set<Long> newFsIds = new HashSet<Long>();
            Topology topology = Topology.getInstance();
            for(Long fsId : fsIds) {
                FileServer fs = topology.getFileServerFromId(fsId);
                if(fs != null && fs.hasLabel(labelId)) {
                    newFsIds.add(fsId);
                    newNodes.add(fs.getLocation());
                    newRacks.add(Topology.getRackPathFromLocation(fs.getLocation()));
                }
            }
            LOG.debug("num nodes in topology {} after selection on label {}: {}",
                    this.topo, labelId, newNodes.size());
            return new NodeSelector(this.topo, newRacks, newNodes, newFsIds);
        }

        public List<String> getNodeList() {
            return nodes;
        }

        public Set<String> getRacks() {
            return racks;
        }

    }
}
