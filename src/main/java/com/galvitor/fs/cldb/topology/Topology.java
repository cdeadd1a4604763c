/*
 * Keeps the in-memory registry of file server instances, the hosts they run on, their persisted
 * properties and their place in a slash-separated topology tree, and keeps these in step with the
 * table store, the topology graph and the storage pool manager. Registration runs through
 * addFileServer, which reconciles properties, creates or reinitialises a FileServer, indexes its
 * ip:port in clusterHosts, places it in the graph and attaches its storage pools. The periodic
 * checkHeartBeats pass moves instances through maintenance, inactive, replicate and dead states,
 * collecting work under the read lock and handing it to the replication manager after unlocking.
 * Structural changes hold the topoLock write lock, and methods named *Locked assume the caller
 * already holds it. The single instance comes from getInstance, which constructs it and then runs
 * init, and setContainers and setGatewayHandler must be called before the paths that use those
 * handles.
 */
package com.galvitor.fs.cldb.topology;

import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ContainerAllocatorLists;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.listsorter.AlarmedNodesListCreatorImpl;
import com.galvitor.fs.cldb.listsorter.NfsNodesListCreatorImpl;
import com.galvitor.fs.cldb.listsorter.NodeSorter;
import com.galvitor.fs.cldb.listsorter.NodesListCreatorImpl;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.util.CldbUtils;
import com.galvitor.fs.cldb.util.ScriptBasedMapping;
import com.galvitor.fs.cldb.util.TableBasedMapping;
import com.galvitor.fs.cldb.util.TopologyResolver;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.Scanner;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.CLDBThreadPools;
import com.galvitor.fs.cldb.SpVolCidScanner;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import java.util.Arrays;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerProperties;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRegisterResponse;
import com.galvitor.fs.license.LicenseManager;
import com.galvitor.fs.proto.Common.IPAddress;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;
import com.galvitor.fs.cldb.alarms.AlarmInstanceManager;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerRemoveResponse;
import com.galvitor.fs.proto.Common.AlarmType;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import com.galvitor.fs.cldb.alarms.AlarmKey;
import com.galvitor.fs.cldb.alarms.PluggableAlarms;
import java.util.BitSet;
import java.util.ListIterator;
import com.galvitor.baseutils.BitSetBytesHelperUtils;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.alarms.AlarmsSummary;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerInfo.Builder;
import com.galvitor.fs.cldb.proto.CLDBProto.ListSortKey;
import com.galvitor.fs.cldb.zookeeper.ZKServiceDataWrapper;
import com.galvitor.fs.cli.proto.CLIProto.Limiter;
import com.galvitor.fs.proto.Common.LabelInfo;
import com.galvitor.fs.proto.Common.StoragePoolAttrs;
import static com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo.Hostname;
import static com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo.Ip;
import static com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo.Labels;
import static com.galvitor.fs.cldb.proto.CLDBProto.NodeInfo.RackPath;
import com.galvitor.fs.cli.proto.CLIProto;
import java.util.regex.Matcher;
import com.galvitor.fs.proto.License;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.VolumeInfoInMemory;

/*
  Cluster topology of file servers, racks and storage pools.
  A single instance is obtained through getInstance().
*/

public class Topology implements LicenseListener {
    /*
      Tracks the MFS and NFS service instances (by fsId) running on one
      physical file server.
    */
    static class Services {
        /**
         * Service sets for one fsId; markServices only ever adds the key's own id, so each set
         * holds at most that one id, which is why the initial capacity is 1.
         */
        private final HashSet<Long> mfs = new HashSet<Long>(1);
        private final HashSet<Long> nfs = new HashSet<Long>(1);
        /**
         * Counted by hasNoServices, so a non-empty loopback set keeps the fsId's entry, and
         * therefore its license count, alive.
         */
        private final HashSet<Long> loopBackNfs = new HashSet<Long>(1);

        private Services() {}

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
         * All three sets must be empty; markMfsDown uses this to decide whether the fsId entry
         * leaves fsIdToServicesMap and stops counting toward licensed nodes.
         */
        boolean hasNoServices() {
            return nfs.size() == 0 && mfs.size() == 0 && loopBackNfs.size() == 0;
        }
    }

    private final int MAX_NON_DARE_FS_IN_ALARM = 10;

    /**
     * Every registered or placeholder instance by fsId. Changes must go through addToFsIdToFSMap
     * and removeFromFsIdToFSMap so the container allocator round-robin lists never keep a replaced
     * or removed FileServer object.
     */
    private Map<Long, FileServer> fsIdToFSMap;
    /**
     * Latest properties per fsId. Entries can exist without a FileServer (known from the table but
     * not yet registered); getFileServerProperties falls back to this map in that case, and
     * addPreviouslyKnownServers builds placeholders from it.
     */
    private Map<Long, CLDBProto.FileServerProperties> fsIdToFSProperties;

    /**
     * fsIds with an MFS or NFS service marked up; its size is the node count used by the license
     * checks in getNumActiveNodes and getNumNodesForLicenseCheck.
     */
    private final Map<Long, Services> fsIdToServicesMap;
    /**
     * Maps every service id on a host, whether MFS instance, NFS, tier gateway or S3 server, to
     * the shared Server object for that host.
     */
    Map<Long, Server> fsIdToServerMap;

    /**
     * Guarded by its own monitor rather than topoLock; it mirrors the persisted unreachable-fsId
     * table and is changed only after the table write succeeds.
     */
    private Set<Long> unreachableFsIds;
    /**
     * Reentrant read/write lock: readers take it for lookups and the heartbeat scan, writers for
     * registration, removal, renames and moves; reentrancy lets Locked helpers be called from
     * methods that already hold it.
     */
    ReadWriteLock topoLock;
    /**
     * A TreeMap is not thread-safe, so every access happens under topoLock; the natural ordering
     * makes getServers return hosts sorted by hostname.
     */
    private Map<String, Server> fsHostNameToServerMap;
    /**
     * Index from IP address to the fsIds listening on it, one per instance port; lookups by
     * ip:port resolve through the port of each FileServer.
     */
    private ClusterHosts clusterHosts;

    CLDBConfiguration conf;
    /**
     * Resolver from host to rack path, chosen once by loadTopologyScript and checked for file
     * changes by TopoScriptWatcher every minute.
     */
    private TopologyResolver hostNameToRackMapping;

    /**
     * The whole topology string must match: letters, digits, slash, dot, underscore and hyphen
     * only; the validators also require a leading slash and a length limit.
     */
    private static Pattern validTopologyName = Pattern.compile("[A-Za-z0-9\\/\\._\\-]+");
    private final int topologyLengthMax = 128;
    public static String validTopologyCharacters = "/A-Za-z0-9._-";


    /* Maps a file server's IP address to its fsId. */
    Map<CLDBRpcCommonUtils.IpAddr, Long> slaveIpToIdMap;
    /**
     * Time in milliseconds of the last slave-side rebuild of slaveIpToIdMap; 0 means never, so the
     * first lookup on a slave always rebuilds.
     */
    long slaveIpMapLastRefreshed;
    /**
     * Incremented on new registration and on re-registration of an inactive instance; decremented
     * when the heartbeat monitor marks an active instance inactive or when re-replication starts
     * on an active one.
     */
    AtomicInteger numActiveServers;
    public static final String PATH_SEPERATOR_STR = "/";
    public static final String ROOT = PATH_SEPERATOR_STR;

    public static final String DEFAULT_TOPOLOGY = "/data";
    public static final String DEFAULT_RACK = "/default-rack";
    public static final char PATH_SEPERATOR_CHAR = '/';

    private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();

    public static final Logger LOG = LogManager.getLogger(Topology.class);
    public static final Logger TSLOG = LogManager.getLogger("CLDBTimeSkewLogger");

    Containers containers;

    /**
     * Static and overwritten from ZooKeeper on every fileServerList call, so all callers see
     * whatever the most recent list request fetched.
     */
    public static Map<String, List<String>> runningServices;
    public static Map<String, List<String>> configuredServices;

    // Handle to the CLDB tables.
    private final Table tableStore;
    /**
     * Zero means the time-skew logger has not run yet; the first call backdates it so the first
     * log appears startMins later rather than a full interval later.
     */
    private long lastFSTimeSkewLogTime = 0;
    /**
     * Throttle timestamp for license-denial warnings; it only advances when
     * Util.elapsedTimeGreaterThan returns a non-zero time.
     */
    long lastLicenseLogMsg;
    /**
     * Throttle timestamp for invalid-topology warnings in getFileServerTopology, advanced the same
     * way as lastLicenseLogMsg.
     */
    private long lastInvalidTopoMsg = 0;

    /**
     * Work lists filled by checkHeartBeats while holding the read lock and drained after it is
     * released, so replication manager calls never run under topoLock; they are cleared at the end
     * of every pass.
     */
    private List<FileServer> toReReplicate;
    private List<FileServer> toReReplicateTimedOutVolumes;
    private Map<FileServer, List<String>> spsToReReplicate;
    private Map<FileServer, List<String>> spsToReReplicateTimedOutVolumes;

    private NFSHandler nfsHandler;
    private TierGatewayHandler gatewayHandler;
    private S3ServerHandler s3Handler;

    /**
     * Static cache of the unknown-container count and when it was computed, maintained by
     * updateNumUnknownContainers to avoid recounting on every heartbeat pass.
     */
    private static long unknownContainersFetchedMillis;
    private static int numUnknownContainers = 0;

    /**
     * Built once in init and written as the stored value for each fsId entry of the unreachable
     * table.
     */
    private CLDBProto.DummyProtobuf dummyProtoBuf;

    /**
     * Shared sorters: alarmedNodeSorter for alarmed-node lists, nfsNodeSorter for NFS lists,
     * nodeSorter for full node lists when the request carries a sort key.
     */
    private static NodeSorter alarmedNodeSorter = new NodeSorter("alarmedNodeSorter", new AlarmedNodesListCreatorImpl()),
            nfsNodeSorter = new NodeSorter("nfsNodeSorter", new NfsNodesListCreatorImpl()),
            nodeSorter = new NodeSorter("nodeSorter", new NodesListCreatorImpl());

    private final ContainerAllocatorLists containerAllocLists;

    /*
       Graph of the topology nodes and the file server nodes.
    */
    private TopoGraph topoGraph;

    private StoragePoolManager spManager;
    private StorageLabelManager labelMgr;

    private static Topology s_instance;
    /**
     * Private so getInstance controls creation. conf is assigned before loadTopologyScript reads
     * it; containers stays null until setContainers is called, and updateNumUnknownContainers and
     * removeServerLocked dereference it.
     */
    private Topology() {
        tableStore = Table.getInstance();
        containers = null;
        conf = CLDBConfigurationHolder.getInstance();
        fsIdToFSMap = new ConcurrentHashMap<Long, FileServer>();
        fsIdToFSProperties = new ConcurrentHashMap<Long, CLDBProto.FileServerProperties>();

        fsIdToServicesMap = new ConcurrentHashMap<Long, Services>();

        unreachableFsIds = new HashSet<Long>();

        slaveIpToIdMap = new ConcurrentHashMap<CLDBRpcCommonUtils.IpAddr, Long>();
        slaveIpMapLastRefreshed = 0;

        clusterHosts = new ClusterHosts();
        topoLock = new ReentrantReadWriteLock();

        fsHostNameToServerMap = new TreeMap<String, Server>();
        fsIdToServerMap = new ConcurrentHashMap<Long, Server>();
        numActiveServers = new AtomicInteger(0);
        loadTopologyScript();

        toReReplicate = new ArrayList<FileServer>();
        toReReplicateTimedOutVolumes = new ArrayList<FileServer>();
        spsToReReplicate = new HashMap<FileServer, List<String>>();
        spsToReReplicateTimedOutVolumes = new HashMap<FileServer, List<String>>();
        containerAllocLists = ContainerAllocatorLists.getInstance();
    }

    /**
     * Runs after construction because TopoGraph.setOuterClass and spManager.init receive this
     * instance; getInstance assigns s_instance before calling init, so a getInstance call made by
     * the same thread during init returns this partly initialised object.
     */
    private void init() {
        s3Handler = S3ServerHandler.getInstance();
        nfsHandler = NFSHandler.getInstance();
        nfsHandler.init();

        dummyProtoBuf = CLDBProto.DummyProtobuf.newBuilder().setDummyField(0).build();

        // The anonymous Timer subclass schedules TopoScriptWatcher from its instance initializer,
        // first after 60 s and then every 60 s; Timer(String) creates a non-daemon thread that is
        // never cancelled here.
        new Timer("TopoScriptWatcher"){{schedule(new TopoScriptWatcher(), 60*1000, 60*1000);}};

        topoGraph = TopoGraph.getInstance();
        topoGraph.setOuterClass(this);
        spManager = StoragePoolManager.getInstance();
        spManager.init(conf, tableStore, this);
        labelMgr = StorageLabelManager.getInstance();
    }

    /**
     * Synchronized so concurrent first callers construct only one instance; later calls just
     * return the published reference.
     */
    public static synchronized Topology getInstance() {
        if (s_instance == null) {
            s_instance = new Topology();
            s_instance.init();
        }
        return s_instance;
    }

    /**
     * Until this is called gatewayHandler is null, so getTierGateway, fixHostname for
     * TIER_GATEWAY, checkForInactiveNodes via Server.getTierGateway excluded, and the gateway
     * delegates near the end depend on it being called first.
     */
    public void setGatewayHandler() {
        gatewayHandler = TierGatewayHandler.getInstance();
    }
    
    
    public void setContainers(Containers c) {
    	containers = c;
    }

    /**
     * Sets up the hostname to rack mapping from the configured topology
     * script or table mapping file, if any.
     */
    void loadTopologyScript() {
        // A configured script wins over a table mapping file; empty strings count as unset. With
        // neither configured a ScriptBasedMapping with a null script is still installed, so
        // hostNameToRackMapping is never null.
        String topologyScript = conf.NET_TOPOLOGY_SCRIPT_FILE_NAME;
        if (null != topologyScript && !topologyScript.equals("")) {
            hostNameToRackMapping = new ScriptBasedMapping(topologyScript);
            return;
        }
        String tableMappingFile = conf.NET_TOPOLOGY_TABLE_MAPPING_FILE_NAME;
        if (null != tableMappingFile && !tableMappingFile.equals("")) {
            hostNameToRackMapping = new TableBasedMapping(tableMappingFile);
            return;
        }
        hostNameToRackMapping = new ScriptBasedMapping(null);
    }

    // Watches topology script/table for any modifications and periodically logs a node summary
    class TopoScriptWatcher extends TimerTask {
    	/**
    	 * A separate logger name lets the periodic summary be routed or enabled independently of
    	 * LOG.
    	 */
    	private final Logger SMLOG = LogManager.getLogger("CLDBFsSummaryLogger");

        /**
         * Starts at 0 so the first eligible run logs immediately.
         */
        private long lastSummaryTime = 0;

        @Override
        public void run() {
            // Throwable is caught because an exception escaping a TimerTask terminates the Timer
            // thread and would stop all later topology checks and summaries.
            try {
                hostNameToRackMapping.checkIfModified();
                LogNodeSummary();
            } catch(Throwable e) {
                LOG.error("TopoScriptWatcher: topology mapping check or node summary failed", e);
            }
        }

        /**
         * Logs nothing unless the summary logger is at info, this CLDB is the read-write master
         * and the interval is non-zero. With a 300 s interval and the 60 s timer, about every
         * fifth run logs.
         */
        private void LogNodeSummary() {
            if (!SMLOG.isInfoEnabled())
                return;
            if (!conf.isMasterReadWrite())
                return;

            long nsec = conf.cldbFSSummaryLogIntervalSec();
            if (nsec == 0)
                return;

            long now = System.currentTimeMillis();
            if (now - lastSummaryTime < nsec*1000)
                return;

            lastSummaryTime = now;
            // getFileServers returns a copy of the map values, so the loop runs without topoLock
            // and tolerates concurrent registration.
            for (FileServer fs : getFileServers()) {
                boolean inClusterNodes = topoGraph.contains(fs.getLocation());
                SMLOG.info("FS " + getFileServerString(fs.getFileServerId()) + " fsid " + fs.getFileServerId()
                           + " topology " + fs.getLocation() + " lastHeartbeat " + fs.getTimeSinceLastHeartbeat()
                           + " inClusterNodes " + inClusterNodes + " percentage " + fs.diskUsedPercentage()
                           + " used " + fs.diskUsedMB() + " capacity " + fs.diskCapacityMB());
                // The delta is measured from the counts saved by saveStats at the previous
                // summary, so it covers one summary interval.
                if (fs.hasPrevStats()) {
                    SMLOG.info("FSDelta " + getFileServerString(fs.getFileServerId()) + " containerCreates " 
                               + (fs.getContainerCreates() - fs.getPrevContainerCreates()));
                }
                fs.saveStats();
            }

            LoadTracker loadTracker = LoadTracker.getInstance();
            // Holds the LoadTracker monitor for the whole pool loop while mapping each pool's
            // fullness level to its bin.
            synchronized(loadTracker) {
                for (StoragePool sp : spManager.getActiveStoragePools()) {
                    int level = sp.diskFullnessLevel();
                    SMLOG.info("Sp " + sp.getSpId() + " on fs " + getFileServerString(sp.getFileServerId()) + " percentage " + sp.getDiskUsedPercentage()
                               + " used " + sp.getUsedSizeMB()  + " capacity " + sp.getCapacitySizeMB()  + " level " + loadTracker.getDiskFullnessBin(level).toString());
                    if (sp.hasPrevStats()) {
                        SMLOG.info("SpDelta " + sp.getSpId() + " moveIn " + (sp.getMoveIn() - sp.getPrevMoveIn())
                                   + " moveInMB " + (sp.getMoveInMB() - sp.getPrevMoveInMB())
                                   + " moveOut " + (sp.getMoveOut() - sp.getPrevMoveOut())
                                   + " moveOutMB " + (sp.getMoveOutMB() - sp.getPrevMoveOutMB())
                                   + " rerepl " + (sp.getRerepl() - sp.getPrevRerepl())
                                   + " rereplMB " + + (sp.getRereplMB() - sp.getPrevRereplMB()));
                    }
                    sp.saveStats();
                }
            }

            // Graph printing walks shared structures, so it takes the read lock to keep writers
            // out while it prints.
            topoLock.readLock().lock();
            try {
                topoGraph.printTopologyInfo();
            } finally {
                topoLock.readLock().unlock();
            }
        }
    }

    /**
     * Reads every row of the file server properties table into knownInstances keyed by fsId and
     * records each entry's external IPs in the table store; a row that fails to parse is logged
     * and skipped.
     */
    public void initKnownFileServers(Map<Long, CLDBProto.FileServerProperties> knownInstances) {
        Scanner fsPropertiesScanner = tableStore.getFileServerPropertiesScanner(false);
        for (Fileserver.KvMsg msg = fsPropertiesScanner.next(); msg != null; msg = fsPropertiesScanner.next()) {
            Long key = msg.getKey().getLongKey();
            try {
                CLDBProto.FileServerProperties fsProps = CLDBProto.FileServerProperties.parseFrom(msg.getValue());
                knownInstances.put(key, fsProps);
                tableStore.addToexternalIpMap(fsProps);
                LOG.debug("Ctx: initKnownFileServers, fsProps: {}",
                        CldbUtils.printFSProperties(fsProps));

            } catch (InvalidProtocolBufferException e) {
                LOG.error("Error parsing FileServerProperties protobuf for fsId " + key, e);
            }
        }
        fsPropertiesScanner.close();
    }


    /**
     * Empty input returns false, as does any fsId without a registered FileServer; otherwise every
     * server's rack path must equal the first one's. For fsIds 1 and 2 both on rack /data/r1 the
     * result is true.
     */
    public boolean areOnSameRack(Set<Long> serverList) {
        if (serverList.isEmpty()) {
            return false;
        }
        String currentRack;
        Iterator<Long> iter;
        FileServer fs;
        iter = serverList.iterator();
        fs = getFileServerFromId(iter.next());
        if (fs == null) {
            return false;
        }
        currentRack = fs.getPathToRack();
        while (iter.hasNext()) {
            fs = getFileServerFromId(iter.next());
            if (fs == null) {
                return false;
            }
            if (!currentRack.equals(fs.getPathToRack())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects the server ids of the container's active copies and applies areOnSameRack; a
     * container with no active copies therefore reports false.
     */
    public boolean isAllActiveCopiesOnSameRack(CLDBProto.ContainerInfo cInfo) {
        Set<Long> aServerIdList = new HashSet<Long>();
        for (Common.Server s : cInfo.getAServersList()) {
            aServerIdList.add(s.getServerId());
        }
        return areOnSameRack(aServerIdList);
    }

    public int getDiskUsedPercentage(String topology) {
        return topoGraph.getDiskUsedPercentage(topology);
    }

    public int getLabelUsedPercentage(String topology, int labelId) {
        return topoGraph.getLabelUsedPercentage(topology, labelId);
    }

    /*
      Tests whether topology s1 is s2 itself or lies below s2.
    **/
    public static boolean isSubTreeOf(String s1, String s2) {
        if (s1 == null || s2 == null)
            return false;
        if (s2.equals(Topology.ROOT) || s1.equals(s2))
            return true;
        return s1.startsWith(s2) && (s1.charAt(s2.length()) == Topology.PATH_SEPERATOR_CHAR);
    }

    /*
      Just a helper class to keep common information about cluster nodes.
    */
    private class ClusterHosts {
        /**
         * Per IP, the fsIds of instances on that address in insertion order; a Hashtable so single
         * get/put calls are synchronized.
         */
        private Map<CLDBRpcCommonUtils.IpAddr, ArrayList<Long>> clusterNodes;
        ClusterHosts() {
            clusterNodes = new Hashtable<CLDBRpcCommonUtils.IpAddr, ArrayList<Long>>();
        }

        /**
         * An fsId already present is not added twice; the list is re-put so a newly created list
         * becomes visible in the map.
         */
        public void addClusterNode(CLDBRpcCommonUtils.IpAddr host, Long fsId) {
            ArrayList<Long> nodes = clusterNodes.get(host);
            if (nodes == null) {
                nodes = new ArrayList<Long>();
            }
            if (!nodes.contains(fsId)) {
                nodes.add(fsId);
            }
            clusterNodes.put(host, nodes);
        }

        /**
         * Returns the live list, not a copy, so callers such as Topology.addClusterNode edit it in
         * place through a ListIterator.
         */
        public List<Long> getClusterNodes(CLDBRpcCommonUtils.IpAddr host) {
            return clusterNodes.get(host);
        }

        /**
         * When the last fsId goes the key is removed, so getClusterNodes returns null rather than
         * an empty list for that address.
         */
        public void removeClusterNode(CLDBRpcCommonUtils.IpAddr host, Long fsId) {
            ArrayList<Long> nodes = clusterNodes.get(host);
            if (nodes == null)
                return;
            nodes.remove(fsId);
            if (nodes.size() == 0) {
                clusterNodes.remove(host);
            }
        }
    }

    /**
     * At exactly 100 percent the cluster-full alarm is raised and the method returns, leaving the
     * almost-full alarm unchanged; below 100 the full alarm is cleared and almost-full follows the
     * configured threshold, inclusive.
     */
    public void checkClusterUsage() {
        int clusterUsedPercentage = ClusterStats.getInstance().getClusterUsedPercentage2();
        Alarms alarms = CLDBServerHolder.getInstance().getAlarmHandle();

        if (clusterUsedPercentage == 100) {
            alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTER_FULL, null, "Cluster disk usage full", null);
            return;
        }
        alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTER_FULL, null, null);
        if (clusterUsedPercentage >= conf.cldbClusterAlmostFullPercentage()) {
            alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTER_ALMOST_FULL, null, "Cluster disk usage almost full, configured value is "
                    + conf.cldbClusterAlmostFullPercentage() + "% percent", null);
        } else {
            alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTER_ALMOST_FULL, null, null);
        }
    }

    /**
     * On the first call lastFSTimeSkewLogTime is set intervalInMins minus startMins in the past.
     * With interval 60 and start 10 it is set 50 min back, so the first log comes about 10 min
     * later and then every 60 min.
     */
    public void logFileServerTimeSkew(int intervalInMins, int startMins) {
        long curTime = System.currentTimeMillis();
        if (lastFSTimeSkewLogTime == 0) {
            lastFSTimeSkewLogTime = System.currentTimeMillis() - ((intervalInMins - startMins) * 60 * 1000);
        }

        if (curTime - lastFSTimeSkewLogTime > (intervalInMins * 60 * 1000)) {
            lastFSTimeSkewLogTime = System.currentTimeMillis();
            TSLOG.info("Start logging: CLDB Time : {}", (new Date()).toString());
            topoLock.readLock().lock();
            try {
                // Only hosts whose time-skew alarm is currently raised are logged, one line per
                // host with the alarm description.
                for (Server s: fsHostNameToServerMap.values()) {
                    Common.AlarmMsg msg = s.getAlarmHandle().getAlarmMsg(Common.AlarmId.NODE_ALARM_TIME_SKEW);
                    if ((msg != null) && (msg.getAlarmState())) {
                        TSLOG.info("{} : {}", s.getHostname(), msg.getAlarmDesc());
                    }
                }
            } finally {
                topoLock.readLock().unlock();
            }
            TSLOG.info("End logging: CLDB Time : {}", (new Date()).toString());
        }
    }

    /**
     * Resets the cache when no unknown containers exist. Otherwise, with a cached count of 50, a
     * stale count of 40 forces a recount immediately; a stale count of 60 waits until the
     * configured delay in minutes has passed.
     */
    private void updateNumUnknownContainers(int numStaleContainers) {
        long curTime = System.currentTimeMillis();
        if (containers.unknownContainersMapSize() == 0) {
            unknownContainersFetchedMillis = 0;
            numUnknownContainers = 0;
        } else {
            // The cached count is recomputed only when the stale count drops below it
            // or the configured delay has elapsed.
            int elapsedMin = (int)((curTime - unknownContainersFetchedMillis) / (60*1000));
            if ((numStaleContainers < numUnknownContainers) ||
                (elapsedMin >= conf.getUnknownContainersCountingDelayMin())) {
                numUnknownContainers = containers.computeNumUnknownContainers();
                unknownContainersFetchedMillis = curTime;
            }
        }
    }


    /*
      Set the cluster restart status, based on the number of stale containers
      and of file servers reporting stales.
    */
    private void setClusterRestartState(int numStaleContainers, int numStaleReportingFs) {
        // Unknown containers are subtracted before comparing with the sentinel. With sentinels 100
        // and 5, 150 stale minus 30 unknown leaves 120, and 6 reporting servers enter restart
        // mode; both comparisons are strict.
        updateNumUnknownContainers(numStaleContainers);
        numStaleContainers -= numUnknownContainers;
        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        boolean restartMode = false;
        if ((numStaleContainers > conf.getStaleContainersSentinel()) &&
            (numStaleReportingFs > conf.getStaleReportingServersSentinel())) {
            restartMode = true;
        }

        cldbServer.setInClusterRestart(restartMode);
        if (LOG.isDebugEnabled()) {
            String msg = "setClusterRestartState: ";
            if (restartMode) {
                msg = msg + "Cluster in restart. ";
            } else {
                msg = msg + "Cluster out of restart. ";
            }
            msg = msg + "FSReportingStales: " + numStaleReportingFs
                + ", StaleContainers:" + numStaleContainers
                + ", unknownContainers:" + numUnknownContainers;
            LOG.debug(msg);
        }
    }


    /**
     * Scans every instance under the read lock, updating states and filling the four work lists,
     * then releases the lock and dispatches re-replication. canReReplicate gates timeout handling,
     * the offline metric and the restart state; checkForInActiveNodes adds per-host alarm checks
     * inside the lock.
     */
    public void checkHeartBeats(boolean canReReplicate, boolean checkForInActiveNodes) {
        // If the first entry in the ACR list belongs to an instance that is no longer active, all
        // of its socket addresses are dropped from that list.
        if (conf.CLDB_AVOID_ACR_STARVATION) {
            FileServer s =
                    getFileServerFromSocketAddr(CLDBThreadPools.getInstance().getFirstAcrEntry());
            if ((s != null) && (!s.isActive())) {
                CLDBRpcCommonUtils.SocketAddr[] fileServerSocketAddrs = s.getSocketAddrs();
                CLDBThreadPools.getInstance().cleanAcrNodeList(fileServerSocketAddrs);
            }
        }
        int numStaleReportingFs = 0;
        int totalStaleContainers = 0;
        int numSpMissingHb = 0;

        topoLock.readLock().lock();
        try {
            for (FileServer s : fsIdToFSMap.values()) {
                // Instances still within their maintenance window skip the rest of the loop
                // entirely: they are neither counted nor checked nor re-replicated.
                if (s.isUnderMaintenance()) {
                    CLDBProto.FileServerProperties fsProps = s.getFileServerProperties();
                    long curTime = System.currentTimeMillis();
                    int elapsedMin = 0;
                    // If the mark time lies in the future, elapsedMin stays 0, so a clock moving
                    // backwards never expires maintenance early.
                    if (curTime > fsProps.getMarkMaintenanceTime()) {
                        elapsedMin = (int) ((curTime - fsProps.getMarkMaintenanceTime()) / 60000);
                    }
                    if (elapsedMin > fsProps.getMarkMaintenanceTimeOutMin()) {
                        if (LOG.isInfoEnabled()) {
                            LOG.info("HeartBeatMonitor: FileServer " + s.getFileServerId()
                                    + " with IP Addresses "
                                    + Util.printIPAddresses(s.getServer())
                                    + " Maintenance TimeOut Minutes "
                                    + fsProps.getMarkMaintenanceTimeOutMin()
                                    + " Expired. Marking FileServer inactive");
                        }
                        // A timeout of 0 clears the persisted maintenance fields and sets the
                        // instance active, after which it is set inactive at once so the inactive
                        // branch below handles it.
                        markFileServerLocked(s.getFileServerId(), 0);
                        s.setInActive();
                        CLDBRpcCommonUtils.SocketAddr[] fileServerSocketAddrs = s.getSocketAddrs();
                        CLDBThreadPools.getInstance().cleanAcrNodeList(fileServerSocketAddrs);
                        // Backdate the last heartbeat relative to the re-replication threshold
                        int tenMinute = 600;
                        // With a 3600 s re-replication threshold the heartbeat is backdated 3000
                        // s, leaving about 600 s before re-replication. A threshold under 600 s
                        // makes this negative, so the heartbeat is backdated 600 s, already past
                        // the threshold.
                        int lastHeartbeatAt = conf.cldbFSMarkReReplicateSec() - tenMinute;
                        if (lastHeartbeatAt < 0) {
                            lastHeartbeatAt = tenMinute;
                        }
                        s.setLastHeartBeat(curTime - lastHeartbeatAt * 1000);
                        // The instance's stats are subtracted from the cluster totals now;
                        // registerInactiveFileServer adds them back without subtracting again.
                        ClusterStats.getInstance().updateClusterStats(s.getStats(), false);
                        markMfsDown(s);
                    } else {
                        continue;
                    }
                }

                // Dead instances only contribute their pool count to the offline metric.
                if (s.isDead()) {
                    numSpMissingHb += s.getStoragePools().size();
                    continue;
                }

                // Only heartbeating instances report stale containers; their counts feed
                // setClusterRestartState after the scan.
                if (s.isServerHeartbeating()) {
                    int numStaleContainers = s.getNumStaleContainers();
                    if (numStaleContainers > 0) {
                        numStaleReportingFs++;
                        totalStaleContainers += numStaleContainers;
                    }
                }

                if (s.isReplicate()) {
                    /*
                     * While the FileServer is under re-replication, check if all containers
                     * on the server have been re-replicated and then declare it as Dead.
                     */
                    List<Common.ContainerIdentity> containerIds = SpVolCidScanner.getInstance().
                        allContainersOnFileServer(s.getStoragePools());

                    // All pools of a replicating instance count as offline while it drains.
                    numSpMissingHb += s.getStoragePools().size();

                    if (containerIds == null || containerIds.size() == 0) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("All containers on FileServer " + s.getFileServerId()
                                    + " with IP Addresses "
                                    + Util.printIPAddresses(s.getServer())
                                    + " have been replicated. Marking fileserver dead");
                        }
                        s.setDead();
                    }
                    continue;
                }

                // When canReReplicate is false, active instances are never timed out or checked
                // per pool in this pass.
                if (s.isActive() && canReReplicate) {
                    if (s.lastHeartBeatSinceCLDBFailover() > conf.cldbFSMarkInactiveSec()) {
                        /*
                         * It has been a while since mapr-fileserver has sent a heartbeat.
                         * If it is the local server on which CLDB is running, shut down CLDB.
                         */
                        if (s.getServer().getServerId() == conf.getServerId()) {
                            CLDBServerHolder.getInstance().getCLDB()
                                .shutdown("HeartbeatMonitor: Local Server with ID "
                                  + s.getServer().getServerId() + " last heartbeat was "
                                  + s.lastHeartBeatSinceCLDBFailover()
                                  + " Shutting down CLDB", null);
                        }
                        LOG.error("HeartbeatMonitor: Last heartbeat from server " +
                                "with ID {}  and IPAddresses {} was {} ago Marking FileServer Inactive",
                            s.getFileServerId(),
                            Util.printIPAddresses(s.getIPAddressList()),
                            s.lastHeartBeatSinceCLDBFailover());
                        s.setInActive();
                        CLDBRpcCommonUtils.SocketAddr[] fileServerSocketAddrs = s.getSocketAddrs();
                        CLDBThreadPools.getInstance().cleanAcrNodeList(fileServerSocketAddrs);
                        // Only this path and re-replication of an active instance decrement
                        // numActiveServers.
                        numActiveServers.decrementAndGet();
                        ClusterStats.getInstance().updateClusterStats(s.getStats(), false);
                        markMfsDown(s);
                    } else {
                        // Pools with an invalid last heartbeat are split: past the re-replication
                        // threshold they are queued once for full re-replication, otherwise their
                        // volumes are queued for timed-out handling. Past the container-failure
                        // threshold they also count as offline.
                        List<String> missingSps = null;
                        List<String> invalidSps = null;
                        for (String spId : s.getStoragePools()) {
                            StoragePool sp = spManager.getStoragePool(spId);
                            if (sp == null) {
                                continue;
                            }
                            if (sp.lastHeartBeatInvalid()) {
                                int lastHB = sp.lastHeartBeatSinceCLDBFailover();
                                if (lastHB > conf.getContainerFailureHeartbeatThreshold()) {
                                    ++numSpMissingHb;
                                }
                                if (lastHB > conf.cldbFSMarkReReplicateSec()) {
                                    // The per-pool flag stops the same pool from being queued for
                                    // re-replication on every pass.
                                    if (sp.getReReplicated()) {
                                        continue;
                                    }
                                    if (missingSps == null) {
                                        missingSps = new ArrayList<>();
                                    }
                                    missingSps.add(spId);
                                    sp.setReReplicated(true);
                                } else {
                                    if (invalidSps == null) {
                                        invalidSps = new ArrayList<>();
                                    }
                                    invalidSps.add(spId);
                                }
                            }
                        }
                        if (missingSps != null) {
                            spsToReReplicate.put(s, missingSps);
                        }
                        if (invalidSps != null) {
                            spsToReReplicateTimedOutVolumes.put(s, invalidSps);
                        }
                    }
                    // Runs for every active instance when canReReplicate is set, including one
                    // just marked inactive above.
                    s.checkNumContainers();
                    s.handleNoDiskAlarm();
                }

                // An instance marked inactive earlier in this same iteration also lands here, so
                // its volumes are queued in the same pass. Without canReReplicate the inactive
                // instance always goes to timed-out handling.
                if (s.isInActive()) {
                    numSpMissingHb += s.getStoragePools().size();
                    if (!canReReplicate) {
                        toReReplicateTimedOutVolumes.add(s);
                    } else if (s.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkReReplicateSec()) {
                        toReReplicateTimedOutVolumes.add(s);
                    } else if (s.lastHeartBeatSinceCLDBFailover() > conf.cldbFSMarkReReplicateSec()) {
                        LOG.error("HeartbeatMonitor: Last heartbeat from server " +
                                "with ID {} and IPAddresses {} was {} ago Unregistering fileServer and re-replicating its containers",
                            s.getFileServerId(),
                            Util.printIPAddresses(s.getIPAddressList()),
                            s.lastHeartBeatSinceCLDBFailover());
                        toReReplicate.add(s);
                    }
                }
            }

            // Runs while the read lock is still held, so the per-host alarm scan sees the same
            // state as this pass.
            if (checkForInActiveNodes) {
                checkForInactiveNodes();
            }
        } finally {
            topoLock.readLock().unlock();
        }

        // The offline-pool metric and restart state are only updated when re-replication is
        // allowed; otherwise they keep their previous values.
        if (canReReplicate) {
            metrics.spOffline.set(numSpMissingHb);
        }

        if (canReReplicate) {
            setClusterRestartState(totalStaleContainers, numStaleReportingFs);
        }

        // Dispatched after the read lock is released; reReplicateFileServer changes instance state
        // and calls the replication manager, which should not run under topoLock.
        for (FileServer fs : toReReplicate) {
            reReplicateFileServer(Long.valueOf(fs.getFileServerId()));
        }

        for (FileServer fs : spsToReReplicate.keySet()) {
            List<String> spList = spsToReReplicate.get(fs);
            reReplicateStoragePools(fs, spList);
        }

        for (FileServer fs : toReReplicateTimedOutVolumes) {
            reReplicateTimedOutVolumes(fs);
        }

        for (FileServer fs : spsToReReplicateTimedOutVolumes.keySet()) {
            List<String> spList = spsToReReplicateTimedOutVolumes.get(fs);
            reReplicateTimedOutVolumesOnStoragePools(fs, spList);
        }

        // Clearing the instance-level lists makes the next pass start empty.
        toReReplicate.clear();
        toReReplicateTimedOutVolumes.clear();
        spsToReReplicate.clear();
        spsToReReplicateTimedOutVolumes.clear();
    }
    /**
     * A host counts as online if any of its MFS instances, NFS services or tier gateway
     * heartbeated within the inactive threshold. Alarms are keyed by port. The MFS loop raises but
     * never clears, only for a primary not under maintenance; the NFS loop clears when the host is
     * otherwise online.
     */
    private void checkForInactiveNodes() {
        //Check if any of the nodes are unheartbeated.
        // If they are, raise an alarm.
        int numOffline = 0;
        for (Server s : getServers()) {
            NodeAlarms nAlarm = s.getAlarmHandle();
            boolean nodeOnline = false;
            Long[] fsids = s.getFileServerIds();
            for (int i = 0; i < fsids.length; i++) {
                FileServer fs = getFileServerFromId(fsids[i]);
                if (fs != null) {
                    if (fs.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkInactiveSec()) {
                        nodeOnline = true;
                    } else if (fs.isPrimaryInstance() && !fs.isUnderMaintenance()) {
                        nAlarm.raiseAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT, Integer.valueOf(fs.getPort()),
                                "No heartbeat from node for more than " + conf.cldbFSMarkInactiveSec() + " seconds");
                    }
                }
            }

            // The node counts as online if an nfs server on it is heartbeating.
            // A stale nfs server only raises the alarm when the node is not otherwise online.
            for (NFSServer nfs : s.getNFSServers()) {
                if (nfs.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkInactiveSec()) {
                    nodeOnline = true;
                } else {
                    // if it is a posix only client (does not have file server) and
                    // conf says ignore heartbeat warnings for mfs clients then ignore alarm
                    if (s.isPosixOnlyServer() && conf.isPosixOnlyClientHbAlarmIgnored()) {
                        continue;
                    }
                    if (!nodeOnline) {
                        nAlarm.raiseAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT,
                                Integer.valueOf(nfs.getPort()),
                                "No heartbeat from node for more than " + conf.cldbFSMarkInactiveSec()
                                        + " seconds");
                    } else {
                        nAlarm.clearAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT,
                                Integer.valueOf(nfs.getPort()));
                    }
                }
            }

            TierGateway tierGateway = getTierGatewayOnServer(s);
            if (tierGateway != null) {
                if (tierGateway.lastHeartBeatSinceCLDBFailover() <= conf.cldbFSMarkInactiveSec()) {
                    nodeOnline = true;
                } else {
                    nAlarm.raiseAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT,
                            Integer.valueOf(tierGateway.getPort()),
                            "No heartbeat from node for more than " + conf.cldbFSMarkInactiveSec()
                                    + " seconds");
                }
            }

            if (!nodeOnline) {
                ++numOffline;
            }

        }

        // Number of hosts with no service heartbeating within the threshold in this pass.
        metrics.nodeOfflineAlarm.set(numOffline);

        // Re-evaluates the DARE-incompatible pool alarm as part of each inactive-node check.
        alarmDareIncompatibleSP();
    }
    /**
     * If the fsId already maps to an older object, that object leaves the allocator round-robin
     * lists before the new one enters, so the lists never hold both.
     */
    private void addToFsIdToFSMap(Long fsid, FileServer fs) {
        FileServer oldfs = fsIdToFSMap.put(fsid, fs);
        if (oldfs != null) {
            containerAllocLists.removeFromRRLists(oldfs);
        }
        containerAllocLists.addToRRLists(fs);
    }
    private void removeFromFsIdToFSMap(Long fsid) {
        FileServer fs = fsIdToFSMap.remove(fsid);
        if (fs != null) {
            containerAllocLists.removeFromRRLists(fs);
        }
    }
    /**
     * Called from refreshCachedFileServerList under the write lock. For each properties entry
     * without a FileServer it builds an inactive or maintenance placeholder, indexes its IPs, and
     * attaches it to its host unless a different primary already owns that host, which sends it to
     * the stale-id handling.
     */
    private void addPreviouslyKnownServers() {
        List<String> newSps = new ArrayList<String>();
        Map<String, List<Long>> staleHostidsMap = new HashMap<>();

        for (Long fsid : fsIdToFSProperties.keySet()) {
            FileServer fs = fsIdToFSMap.get(fsid);
            if (fs != null) {
                // file server already exists in topology, just add unreported storage pools
                // from file server properties into the file server
                newSps.clear();
                // For an already registered instance only unreported pools are attached; the
                // newSps output is not used on this path.
                spManager.addUnreportedStoragePoolsToFileServer(fsid, fs.getStoragePools(), newSps);
                continue;
            }

            CLDBProto.FileServerProperties fsProps = fsIdToFSProperties.get(fsid);
            newSps.clear();
            // newSps receives the pool ids returned for this fsId, and the placeholder's
            // properties are rebuilt with exactly that list.
            spManager.addUnreportedStoragePoolsToFileServer(fsid, fsProps.getSpIdsList(), newSps);
            fsProps = CLDBProto.FileServerProperties.newBuilder(fsProps).
                clearSpIds().addAllSpIds(newSps).build();

            // Without a persisted pliId the instance is its own primary.
            long pliId = (fsProps.hasPliId()) ? fsProps.getPliId() : fsid;
            fs = fsIdToFSMap.get(pliId);
            // A secondary takes its hostname from its registered primary so both attach to the
            // same host entry.
            if (fs != null && !fsProps.getHostname().equals(fs.getHostName())) {
                // have primary file server, update the hostname based on that
                fsProps = CLDBProto.FileServerProperties.newBuilder(fsProps).setHostname(fs.getHostName()).build();
            }

            String patchVersion = (fsProps.hasPatchVersion()) ? fsProps.getPatchVersion() : null;
            // The placeholder has no heartbeat stats, a last heartbeat of 0, euid 0 and is marked
            // as not having provided its own topology.
            FileServer dummyFs = new FileServer(fsid, pliId,
                                                fsProps.getIpsList(),
                                                fsProps.getSecondaryPortsList(),
                                                fsProps.getExternalIpsList(),
                                                fsProps.getExternalPortsList(),
                                                null,
                                                fsProps.getBuildVersion(),
                                                patchVersion,
                                                fsProps,
                                                fsProps.getHostname(),
                                                0L, 0, false, fsProps.getRdmaPortsList(),
                                                 (fsProps.hasIsFips()) ? fsProps.getIsFips() : false);
            // A persisted positive maintenance timeout keeps the instance under maintenance across
            // a CLDB restart; checkHeartBeats expires it from the stored mark time.
            if (fsProps.getMarkMaintenanceTimeOutMin() > 0) {
                dummyFs.setUnderMaintenance();
            } else {
                dummyFs.setInActive();
            }
            // Add to fsIdToFSMap and RR list also
            addToFsIdToFSMap(fsid, dummyFs);

            // An address whose ip:port already maps to another fsId is left alone, so a
            // placeholder never replaces a live instance in the index.
            for (Common.IPAddress ip : fsProps.getIpsList()) {
                CLDBRpcCommonUtils.IpAddr ipAddr = new CLDBRpcCommonUtils.IpAddr();
                ipAddr.copyFrom(ip);
                int port = (ip.hasPort()) ? ip.getPort() : conf.DEFAULT_MFS_PORT;
                Long clusterNode = getClusterNode(ipAddr, port);
                if (clusterNode != null) {
                    continue;
                }
                clusterHosts.addClusterNode(ipAddr, fsid);
            }
            // Check if FileServer present on same server
            Server s = getServer(fsProps.getHostname());
            // Compared against the pli of the first instance on the host. If host h1 has primary
            // 10, fsid 11 with pli 10 is valid, while fsid 20 with pli 20 becomes a stale id.
            boolean validFsid = true;
            if (s != null) {
                Long[] fsids = s.getFileServerIds();
                if (fsids.length > 0) {
                    long validPliId = fsids[0];
                    FileServer tmp = getFileServerFromId(fsids[0]);
                    if (!tmp.isPrimaryInstance()) {
                        validPliId = tmp.getPliId();
                    }
                    validFsid = validPliId == pliId;
                }
            }

            // a different primary MFS is already registered on this host,
            // so this fsid is handled as a stale host-id
            if (validFsid) {
                addFileServerToHost(fsProps.getHostname(), fsid, Server.ServerType.MFS, null, false, null);
            } else {
                List<Long> staleHostids = staleHostidsMap.get(fsProps.getHostname());
                if (staleHostids == null) {
                    staleHostids = new ArrayList<Long>();
                    staleHostidsMap.put(fsProps.getHostname(), staleHostids);
                }
                staleHostids.add(fsid);
            }
        }

        // Stale ids are grouped per hostname so each host is handled once, after all placeholders
        // exist.
        for (String hname : staleHostidsMap.keySet()) {
            handleStaleHostidsLocked(hname, staleHostidsMap.get(hname));
        }
    }
    public void handleStaleHostids(String hostname, List<Long> staleIds) {
        topoLock.writeLock().lock();
        try {
            handleStaleHostidsLocked(hostname, staleIds);
        } finally {
            topoLock.writeLock().unlock();
        }

    }
    /**
     * If none of the stale ids on the host owns storage pools, each is removed with keepDisks set.
     * Otherwise all of them move to a separate host entry named after the pli of the first stale
     * id that owns pools, e.g. h1 with pli 42 gives h1_staleid_42.
     */
    private void handleStaleHostidsLocked(String hostname, List<Long> staleIds) {
        boolean canRemoveStaleId = true;
        long pliId = 0;
        // Stale ids are removed only if none of them still has storage pools
        for (Long staleFsid : staleIds) {
            FileServer tmp = getFileServerFromId(staleFsid);
            if (tmp == null) {
                continue;
            }
            List<String> spids = tmp.getStoragePools();
            if (!spids.isEmpty()) {
                canRemoveStaleId = false;
                pliId = tmp.getPliId();
                break;
            }
        }

        if (canRemoveStaleId) {
            Server s = getServer(hostname);
            for (Long staleFsid : staleIds) {
                FileServer tmp = getFileServerFromId(staleFsid);
                // removeFileServer true and keepDisks true: the table row and in-memory entries
                // go, but pools are not removed and nothing is re-replicated.
                removeServerLocked(staleFsid, s, tmp, true, null, false, true);
            }
        } else {
            // move the stale ids to a separate host name
            String newHostname = hostname + "_staleid_" + pliId;
            for (Long staleFsid : staleIds) {
                // The stale id is attached to the new host entry; its properties, including each
                // IP's hostname, are rewritten in memory only, not in the table.
                addFileServerToHostLocked(newHostname, staleFsid, Server.ServerType.MFS, null, false, null);
                CLDBProto.FileServerProperties fsProps = fsIdToFSProperties.get(staleFsid);
                List<Common.IPAddress> ips = fsProps.getIpsList();
                List<Common.IPAddress> newIps = new ArrayList<Common.IPAddress>(ips.size());
                for (Common.IPAddress ip : ips) {
                    Common.IPAddress newIp = Common.IPAddress.newBuilder(ip).setHostname(newHostname).build();
                    newIps.add(newIp);
                }
                fsProps = CLDBProto.FileServerProperties.newBuilder(fsProps).setHostname(newHostname)
                                              .clearIps().addAllIps(newIps).build();
                fsIdToFSProperties.put(staleFsid, fsProps);
                FileServer tmp = getFileServerFromId(staleFsid);
                if (tmp != null) {
                    tmp.setHostName(newHostname);
                    tmp.setFileServerProperties(fsProps);
                }

            }
        }
    }
    /**
     * Counts every instance in the map, including placeholders that never registered.
     */
    public int getNumMfsInstances() {
        return fsIdToFSMap.size();
    }
    /* Count of active servers */
    public int getNumActiveServers() {
        return numActiveServers.get();
    }
    /**
     * Same value as getNumActiveServers.
     */
    public int getHeartbeatingNodeCount() {
        return getNumActiveServers();
    }

    /**
     * Two phases: under the read lock it finds the service's current host and returns early when
     * the id is unknown, already on newHostname, or its host has no Server. Under the write lock
     * it moves the id to the new host, creating that host if needed; the lock is released between
     * phases.
     */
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
                    // Gateways and S3 servers may have no hostname; null is treated as nothing to
                    // fix.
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
                default:
                    break;
            }
            if (oldServer == null) {
                return;
            }
        } finally {
            topoLock.readLock().unlock();
        }

        topoLock.writeLock().lock();
        try {
            Server newServer = getServer(newHostname);
            if (newServer == null) {
                newServer = new Server(newHostname, newId, stype, tableStore, null);
                fsHostNameToServerMap.put(newHostname, newServer);
            }

            switch (stype) {
                case MFS:
                    // All MFS instances of the old host move together, not only newId, because
                    // instances on one host share its hostname.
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
                // For a gateway only the id-to-server entry is dropped; the new host entry is
                // created above but not linked to the gateway here.
                case TIER_GATEWAY:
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
            // The old host is dropped only when it has no file servers, NFS servers or gateways
            // left.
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
                // Node selectors cache host membership, so they are rebuilt after an MFS or NFS
                // host change.
                topoGraph.refreshNodeSelectors();
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }
    /**
     * Caller must hold the write lock. A first sight of the hostname creates the Server with this
     * id; otherwise the id is added by service type and ips are passed to setIPAddress even when
     * null.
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
        // Every service type is indexed, so getServer(serverId) works for NFS, gateway and S3 ids
        // too.
        fsIdToServerMap.put(serverId, s);

        /* check for stale ids for this pli id */
        if (staleIds != null) {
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
        // Guards against a null key because TreeMap.get(null) throws with natural ordering.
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
     * Returns every MFS instance id on the host running fsId, or null when fsId has no host.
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
        // A new list is filled under the read lock, but the Server objects in it are shared and
        // can change after the lock is released.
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
    public CLDBProto.FileServerProperties getFileServerProperties(long fsId) {
        FileServer fs = fsIdToFSMap.get(Long.valueOf(fsId));
        if (fs == null) {
            // Fall back to the cached fileServer properties
            return fsIdToFSProperties.get(fsId);
        }
        return fs.getFileServerProperties();
    }
    /**
     * Only registered instances are updated; the debug log lists each pool now associated with
     * fsId.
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

        // The primary pliId must already be registered and internalIps must be non-empty.
        // Hostname, build and patch version come from the primary; the topology is the primary's
        // parent path with this instance's port appended, e.g. parent /data/r1/h1 and port 5661
        // give /data/r1/h1/5661.
        CLDBProto.FileServerProperties.Builder fsProps = CLDBProto.FileServerProperties.newBuilder();

        FileServer fs = getFileServerFromId(pliId);
        int hostPort = conf.DEFAULT_MFS_PORT;
        // The port of the first internal address names the instance; the configured default MFS
        // port is used when it carries none.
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

        String nodeTopo = Topology.getParentInTopology(topo);
        topo = Topology.getInstanceTopologyFromNodePath(nodeTopo, hostPort);
        fsProps.setTopology(topo);
        fsProps.setTopologyIncludesInstance(true);

        return fsProps.build();
    }
    private CLDBProto.FileServerProperties getFileServerProperties(String hostname,
            String rackPath, String buildVersion, String oldTopo, long fsId,
            long pliId, CLDBProto.FileServerRegisterRequest req, List<String> spids) {
        // Builds properties for a registration. Secondaries derive from their primary. Before
        // master, nothing is persisted. As master, a first-seen fsId is persisted as built, an
        // unchanged one returns its old properties, and a changed one is merged with the old,
        // keeping its topology unless the hostname changed.
        List<Common.IPAddress> internalIPs = new ArrayList<Common.IPAddress>();
        List<Integer> internalSecondaryPorts = req.getSecondaryPortsList(); // no change
        List<Integer> rdmaPorts = req.getRdmaPortsList(); // no change  
        List<Common.IPAddress> externalIPs = new ArrayList<Common.IPAddress>();
        List<Integer> externalPorts = new ArrayList<Integer>();
        internalIPs.addAll(req.getServerAddressesList());
        internalIPs.addAll(req.getServerIPv6AddrsList());
        
        // External addresses are kept when this CLDB is not the read-write master or the
        // external-IP feature is on.
        if (!conf.isMasterReadWrite() || conf.isExternalIPFeatureEnabled()) {
            externalIPs.addAll(req.getExternalIPsList());
            externalIPs.addAll(req.getExternalIPv6AddrsList());
            externalPorts = req.getExternalPortsList();
        }

        CLDBRpcCommonUtils.SocketAddr sockAddr = new CLDBRpcCommonUtils.SocketAddr();
        Common.IPAddress iPAddress = null;
        // Chooses the first IPv4 address, or IPv6 when supported; if none qualifies, sockAddr
        // keeps the last address copied. This address and port feed rack resolution.
        for (Common.IPAddress ipAddress : internalIPs) {
            sockAddr.copyFrom(ipAddress);
            if (sockAddr.getIpAddr().hasIpv4() || (sockAddr.getIpAddr().hasIpv6() && CLDBRpcCommonUtils.getInstance().isIpv6Supported())) {
                break;
            }
        }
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
            // Before master a secondary's properties derived from its primary are returned as they
            // are.
            if (fsProps != null) {
                return fsProps;
            }
            
            String networkLoc = null;
        
            // we have an old instance of fs, use it
            if(oldTopo != null) {
                networkLoc = oldTopo;
                LOG.debug("fileserver's topology has been set to old (known) value: {}", networkLoc);
            } else {                
                // The resolved location is normalised, so a relative result gains the
                // /default-rack prefix and repeated slashes collapse.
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
        
        // Primaries get a freshly resolved location; secondaries keep the properties built from
        // their primary above.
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

        // With no earlier properties the reported pools are already in fsProps, hence
        // containsAllSps is true.
        if (oldFsProps == null) {
            // We are seeing the Fs/SP for the first time
            return updateStoragePoolLocations(fsId, spids, fsProps, true);
        }
        
        // Lists are compared ignoring order; patch version, topology and maintenance fields are
        // not part of the comparison.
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
        // Old topology /data/r1/oldhost/5660 with new hostname newhost on port 5660 becomes
        // /data/r1/newhost/5660, provided the rack is the grandparent of the location. Without a
        // hostname change the persisted topology wins over the freshly resolved one.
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
        if (req.getIsFips()) {
            fsPropsBuilder.setIsFips(true);
        }
        
        fsProps = fsPropsBuilder.build();
        // Newly reported pools are merged in and, as master, the result is persisted together with
        // any pool moves.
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
        // The stored pliId defaults to the stored server id, matching the convention that a
        // primary is its own pli. Every listed field must match.
        boolean result = false;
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
     * Null never matches. Order is ignored; because only each element of a is looked up in b with
     * equal sizes, duplicates are not counted, so [x, x] and [x, y] compare equal.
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
     * Same rules as compareIPAddressList, comparing port values numerically.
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
     * Order-insensitive membership test with equal sizes; the same duplicate behaviour applies.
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
            // Before master only the cache changes; the table is written once
            // refreshCachedFileServerList sets updateFSProperties.
            fsIdToFSProperties.put(fsId, newProps);
            return newProps;
        }
    
        /* Just write all the properties to the FS table */
        Map<Long, List<String>> movedSpsMap = new HashMap<Long, List<String>>(); 
        // Fills movedSpsMap with the new pool list for each other fsId that lost pools to fsId.
        boolean spsMoved = spManager.determineStoragePoolLocationChanges(fsId, spids, movedSpsMap);
        Map<Long, CLDBProto.FileServerProperties> propsMap = new HashMap<Long, CLDBProto.FileServerProperties>();
        propsMap.put(fsId, newProps);
        if (spsMoved) {
            for (Long id : movedSpsMap.keySet()) {
                //Build fileServerProps for each server whose sps are changed.

                List<String> changedSps = movedSpsMap.get(id);
                // Each losing fsId must have properties in memory, since its stored properties are
                // rebuilt with the reduced pool list.
                CLDBProto.FileServerProperties changedProps = CLDBProto.FileServerProperties.newBuilder(getFileServerProperties(id)).clearSpIds()
                        .addAllSpIds(changedSps).build();

                FileServer fs = fsIdToFSMap.get(Long.valueOf(id));
                if (fs != null) {
                    fs.setFileServerProperties(changedProps);
                }
                propsMap.put(id, changedProps);
            }
        }
        // Persist all fileserver properties in 1  batch
        int status = tableStore.addFileServerProperties(propsMap);
        // On failure the caches keep their previous properties, but newProps is still returned and
        // callers attach it to their FileServer.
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

   /**
    * MFS and NFS are tracked per fsId in Services and count toward licensing; loopback NFS and
    * POSIX client types are forwarded to nfsHandler by markServices.
    */
   enum ServiceType {
        MFS, NFS, LOOPBACK_NFS, POSIX_CLIENT_BASIC, POSIX_CLIENT_GOLD, POSIX_CLIENT_PLATINUM, TIER_GATEWAY
    }
    /*
     * A file server has sent the list of its SPs again as part of ping.  Let's
     * see if this fileserver owns any new storage pool which is
     * currently not in cldb's control..
     */
    public void fileServerReportedStoragePools(FileServer fileServer,
            List<String> spids) {

        /* check if anything newly reported...? */
        boolean allSpsKnown = true;
        long fsId = 0;

        // A read-locked subset check first, so the common case where every reported pool is known
        // never takes the write lock.
        topoLock.readLock().lock();
        try {
            fsId = fileServer.getFileServerId();
            List<String> knownSps = fileServer.getStoragePools();
            for (String spid : spids) {
                if (!knownSps.contains(spid)) {
                    allSpsKnown = false;
                    break;
                }
            }
        } finally {
            topoLock.readLock().unlock();
        }

        if (allSpsKnown) {
            return;
        }

        List<StoragePool> movedSps = new ArrayList<StoragePool>();

        topoLock.writeLock().lock();
        try {
            // The write path updates properties and pool ownership together so the FileServer and
            // its properties list the same pools.
            FileServerProperties fsProps = this.getFileServerProperties(fsId);

            // keep the same list of storage pools in
            // FileServerProperties and FileServer objects since
            // both sides should be in synch...
            fsProps = updateStoragePoolLocations(fsId, spids, fsProps, false);

            spManager.addStoragePoolsToFileServer(fsId, spids, movedSps);

            fileServer.setFileServerProperties(fsProps);

        } finally {
            topoLock.writeLock().unlock();
        }

        // Moved pools are handled after the write lock is released.
        spManager.handleMovedSps(movedSps);

    }
    /**
     * Compares the storage pools of the registered file servers with the
     * storage pools saved in the table and collects those whose owning
     * file server has changed.
     *
     * @param knownInstances file server properties read from the table
     * @param movedSps receives the moved storage pools
     */
    private void getMovedSpList(Map<Long, FileServerProperties> knownInstances,
            List<StoragePool> movedSps) {

        // Collects the pools of registered instances only, then compares each pool's current owner
        // with the owners recorded in the table rows. A pool whose owner differs is added to
        // movedSps once; a pool in no table row is only logged as new.
        List<String> allRegSps = new ArrayList<String>();

        for (Long fsId : fsIdToFSProperties.keySet()) {
            FileServer fs = this.getFileServerFromId(fsId);
            // ignore if it is removed from cache but exists in table..
            if (fs == null) {
                LOG.warn(
                        "fsID: {} not registered yet.. though in fsIDtoFSprop map, not considering its SPlist",
                        fsId);
                continue;
            }
            FileServerProperties fsProps = this.getFileServerProperties(fsId);
            allRegSps.addAll(fsProps.getSpIdsList());

        }

        for (String spid : allRegSps) {
            StoragePool sp = spManager.getStoragePool(spid);
            // Every pool listed by a registered instance is expected to be known to the storage
            // pool manager.
            long curFsId = sp.getFileServerId();

            // now compare the storage pools saved in table (knownInstances)
            // with the current list and determine the moved and new SPs..
            boolean spNew = true;
            for (long tableFsId : knownInstances.keySet()) {
                FileServerProperties oldFsProps = knownInstances.get(tableFsId);
                if (oldFsProps.getSpIdsList().contains(spid)) {
                    // present in old table entry
                    spNew = false;
                    if (tableFsId != curFsId) {
                        if (!movedSps.contains(sp)) {
                            // even if multiple occurance, add moved SP to list
                            // only once
                            movedSps.add(sp);
                        }
                        LOG.info("SP {} moved from fsid: {} to fsid: {}", spid,
                                tableFsId, curFsId);
                    } else { // old ==curr // retaining its place..
                        LOG.debug(
                                "SP: {} retained its position with {} fsid: ",
                                spid, curFsId);
                    }
                }
            }
            // this is a newly added SP..
            if (spNew) {
                LOG.info(
                        "Storage Pool spid: {} was not in system earlier and added newly to fsid: {}",
                        spid, curFsId);
            }
        }

        if (!movedSps.isEmpty()) {
            LOG.info("getMovedSpList num movedSps {}",
                    Arrays.toString(movedSps.toArray()));
        }

    }
    /**
     * Merges the file server properties read from the table with the
     * properties of the registered file servers, updates the topology tree
     * and writes the changed properties back to the table.
     *
     * @param knownInstances file server properties read from the table
     * @param movedSps receives the moved storage pools
     */
    public void refreshCachedFileServerList(
            Map<Long, FileServerProperties> knownInstances,
            List<StoragePool> movedSps) {

        // Runs once the table has been read: merges each fsId's table row with its registration,
        // fixes secondary topologies, refreshes the graph, adds placeholders and writes changed
        // properties back in one batch, all under the write lock.
        List<Long> newSecondaryInstances = new ArrayList<Long>();
        /* New props to be written to the table */
        Map<Long, FileServerProperties> newFsPropertiesMap =
                new HashMap<Long, FileServerProperties>(
                        fsIdToFSProperties.size());

        topoLock.writeLock().lock();
        try {

            /*
             * add entries which are not part of either map or list..
             */
            Set<Long> knownFsIds = new HashSet<Long>(knownInstances.keySet());
            // The union of table ids and registered ids, so rows for unregistered servers and
            // registrations with no row are both visited.
            knownFsIds.addAll(fsIdToFSProperties.keySet());
            getMovedSpList(knownInstances, movedSps);
            // set the cluster has fileservers with no meta info flag
            conf.updateFSProperties.set(true);

            for (Long fsId : knownFsIds) {
                refreshPropertiesForAFileServer(fsId, knownInstances,
                        movedSps, newFsPropertiesMap, newSecondaryInstances);
            }

            /*
             * Update topology of newly registered fileservers. This must be
             * done after fsIdToFSProperties is updated to make sure that we
             * find the primary instance.
             */
            updateTopologyOfNewSecondaryInstances(newSecondaryInstances,
                    newFsPropertiesMap);

            // The root inner node and selectors are rebuilt once after all locations have changed.
            topoGraph.updateInnerNode("/");
            topoGraph.refreshNodeSelectors();

            // Placeholders come after the merge so they are built from the reconciled properties
            // map.
            addPreviouslyKnownServers();
            if (!newFsPropertiesMap.isEmpty()) {
                tableStore.addFileServerProperties(newFsPropertiesMap);
            }
        } finally {
            topoLock.writeLock().unlock();
        }
    }
    private void refreshPropertiesForAFileServer(Long fsId,
            Map<Long, FileServerProperties> knownInstances,
            List<StoragePool> movedSps,
            Map<Long, FileServerProperties> newFsPropertiesMap,
            List<Long> newSecondaryInstances) {
        // Four cases: no table row gives new-server handling; a row without a registration keeps
        // the row minus moved pools; an unchanged registration keeps the row with an upgraded
        // topology; otherwise registration fields override the row.
        FileServerProperties regnProps = this.fsIdToFSProperties.get(fsId);
        FileServerProperties tableProps = knownInstances.get(fsId);
        FileServer fs = getFileServerFromId(fsId);
        // With the feature on, the registered external addresses are attached to the FileServer;
        // with it off they are stripped from the registered properties.
        if (regnProps != null && !regnProps.getExternalIpsList().isEmpty()) {
            if (conf.isExternalIPFeatureEnabled()) {
                /*
                 * add the external address to the entry for this node, so it could
                 * be used when we send back node locations.
                 */
                if (fs != null) {
                    fs.addExternalIps(regnProps.getExternalIpsList(),
                            regnProps.getExternalPortsList());
                }
            } else {
                /*
                 * We should not take external address from the node. Clear it
                 * before we add to our map.
                 */
                regnProps = FileServerProperties.newBuilder(regnProps)
                .clearExternalIps().clearExternalPorts().build();
            }

        }

        // Properties table does not have entry for this fsid
        if (tableProps == null) {
            addPropertiesForNewFileServer(fsId, fs, regnProps, knownInstances,
                    newSecondaryInstances, newFsPropertiesMap);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ctx: newFileServer, fsProps: "
                        + CldbUtils.printFSProperties(regnProps));
            }

            return;
        }

        boolean topologyIncludesInstanceInfo =
                tableProps.hasTopologyIncludesInstance();
        String topology = tableProps.getTopology();
        String oldHostname = tableProps.getHostname();

        /* We will update the table properties if the topology doesn't have
         * the instance info. We will have to sink back the new properties
         * to the table later.
         */
        if (!topologyIncludesInstanceInfo) {
            // A legacy row stores only the node path, so the instance port is appended:
            // /data/r1/h1 with port 5660 becomes /data/r1/h1/5660, and the flag marks it upgraded.
            int port = conf.DEFAULT_MFS_PORT;
            if (tableProps.getIpsList().get(0).hasPort()) {
                port = tableProps.getIpsList().get(0).getPort();
            }
            topology = getInstanceTopologyFromNodePath(topology, port);
            tableProps = FileServerProperties.newBuilder(tableProps)
                    .setTopology(topology).setTopologyIncludesInstance(true)
                    .build();
        }

        // No registration: the upgraded row is queued for the batch write only when its topology
        // changed.
        if (fs == null) {
            if (!topologyIncludesInstanceInfo) {
                newFsPropertiesMap.put(fsId, tableProps);
            }

            // With fs null every moved pool is removed from the row's pool list, and the reduced
            // row is written at once.
            if (movedSps.size() != 0) {

                List<String> persistedSpList = new ArrayList<String>();
                persistedSpList.addAll(tableProps.getSpIdsList());

                // This uses movedSps common list and removes
                // their fileserver id from persited list..
                // should be called only once.. but calling twice does not harm
                if (removeMovedSpsFromPersistedList(fs, movedSps,
                        persistedSpList)) {

                    FileServerProperties newFsProps = FileServerProperties
                            .newBuilder(tableProps).clearSpIds()
                            .addAllSpIds(persistedSpList).build();

                    LOG.info(
                            "refreshPropertiesForAFileServer removing some Sps FSID {} numSPsTOPersist {}",
                            fsId, persistedSpList.size());
                    int status = tableStore.addFileServerProperties(fsId,
                            newFsProps, false);
                    if (status == 0) {
                        this.fsIdToFSProperties.put(fsId, newFsProps);
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(
                                    "Ctx: old fileserver SP moved, fsProps: "
                                            + CldbUtils
                                                    .printFSProperties(newFsProps));
                        }
                        // On a failed write the code falls through and caches the unmodified row,
                        // moved pools included.
                        return;
                    } else {
                        LOG.error(
                                "Unable to update SP list in fileServerProperties for fsId {}",
                                fsId);
                    }
                }
            }
            fsIdToFSProperties.put(fsId, tableProps);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ctx: old fileserver No SP move, fsProps: "
                        + CldbUtils.printFSProperties(tableProps));
            }
            return;
        }


        String regnLocation = fs.getLocation();

        String newHostname = regnProps.getHostname();
        // use the pliId reported at registration, falling back to the fsId
        long regnPliId = fsId;
        if (regnProps.hasPliId()) {
            regnPliId = regnProps.getPliId();
        }

        // The registered instance's current pools, not the registered properties' pool list, are
        // compared with the row.
        if (isSameFileServerProperties(tableProps,
                newHostname, regnProps.getBuildVersion(), fsId, regnPliId,
                regnProps.getIpsList(), regnProps.getSecondaryPortsList(), regnProps.getExternalIpsList(), regnProps.getExternalPortsList(),
                fs.getStoragePools(), regnProps.getRdmaPortsList())) {
            // No change for this fileServer
            FileServerProperties newFsProps =
                    FileServerProperties.newBuilder(tableProps)
                            .setTopology(topology).build();
            fs.setFileServerProperties(newFsProps);

            fsIdToFSProperties.put(fsId, newFsProps);

            /*
             * Update TopoGraph in case the topology path has changed.
             */
            topoGraph.updateFileServerTopology(regnLocation, topology, fs);
            topoGraph.updateInnerNode(topology);
            // Written back only when the topology was upgraded; otherwise the row already matches.
            if (!topologyIncludesInstanceInfo) {
                newFsPropertiesMap.put(fsId, newFsProps);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("Ctx: Existing fileserver, No Change, fsProps: "
                        + CldbUtils.printFSProperties(newFsProps));
            }
            return;
        }

        /*
         * fileserver exists in table.. but registration request has some
         * difference..
         */
        if (!oldHostname.equals(newHostname)) {
            // Same rebuild as in getFileServerProperties: keep the rack, replace the host part
            // with newHostname and the port of the first registered address.
            topology = getRackPathFromLocation(topology);
            int port = conf.DEFAULT_MFS_PORT;
            if (regnProps.getIpsList().get(0).hasPort()) {
                port = regnProps.getIpsList().get(0).getPort();
            }
            topology =
                    getInstanceTopologyFromRackPath(topology, newHostname,
                            port);
            if (LOG.isInfoEnabled()) {
                LOG.info("[Hostname changed]  FileServer "
                        + Util.printIPAddresses(regnProps.getIpsList())
                        + " old hostname: " + oldHostname + " new hostname: "
                        + newHostname + " old topology: "
                        + tableProps.getTopology() + " new topology: "
                        + topology);
            }

        }

        List<String> persistedSpList = new ArrayList<String>();
        persistedSpList.addAll(tableProps.getSpIdsList());

        // This uses movedSps common list and removes
        // their fileserver id from persited list..
        // should be called only once.. but calling twice does not harm
        removeMovedSpsFromPersistedList(fs, movedSps, persistedSpList);

        if (LOG.isInfoEnabled()) {
            StringBuilder sb = new StringBuilder();
            for (String spid : persistedSpList) {
                sb.append(spid);
                sb.append("-");
            }
            LOG.info("SP list after some changes in FSID: " + fsId
                    + " StoragePools " + sb.toString());
        }

        // Addresses, ports, hostname, build and patch version come from the registration; pool ids
        // come from the filtered row and topology from the computation above.
        FileServerProperties newFsProps = FileServerProperties
                .newBuilder(tableProps)
                .clearIps() // regenerate the ip list from the registration
                // request
                .addAllIps(regnProps.getIpsList()).clearSecondaryPorts()
                .addAllSecondaryPorts(regnProps.getSecondaryPortsList())
                .clearExternalIps()
                .addAllExternalIps(regnProps.getExternalIpsList())
                .clearExternalPorts()
                .addAllExternalPorts(regnProps.getExternalPortsList())
                .clearRdmaPorts()
                .addAllRdmaPorts(regnProps.getRdmaPortsList())
                .clearSpIds()
                .addAllSpIds(persistedSpList)
                /*
                 * If new hostname was reported as "NOT_SET" in registration
                 * request, then tableProps.getHostname() will return "NOT_SET".
                 * hence use the latest hostname
                 */
                .setHostname(regnProps.getHostname()).setTopology(topology)
                .setBuildVersion(regnProps.getBuildVersion())
                .setPatchVersion(regnProps.getPatchVersion()).build();

        // put the new set of storage pools into FSProperties Map
        newFsProps = updateStoragePoolLocations(fsId, fs.getStoragePools(),
                newFsProps, false);
        fs.setFileServerProperties(newFsProps);

        fsIdToFSProperties.put(fsId, newFsProps);

        // The graph is updated only if the location actually changed.
        if (!regnLocation.equals(topology)) {
            topoGraph.updateFileServerTopology(regnLocation, topology, fs);
            topoGraph.updateInnerNode(topology);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Ctx: Existing fileserver, Some Change, fsProps: "
                    + CldbUtils.printFSProperties(newFsProps));
        }
    }
    private void updateTopologyOfNewSecondaryInstances(
            List<Long> newSecondaryInstances,
            Map<Long, FileServerProperties> newFsPropertiesMap) {
        // Each secondary whose parent path differs from its primary's moves under the primary's
        // parent path with its own port, e.g. parent /data/r1/h1 and port 5661 give
        // /data/r1/h1/5661. The fs and its primary must both be registered.
        for (Long instId : newSecondaryInstances) {
            FileServer fs = getFileServerFromId(instId);
            FileServer pfs = getFileServerFromId(fs.getPliId());

            String oldLocation = fs.getLocation();
            String myNodeTopo = getParentInTopology(oldLocation);

            String pliTopo = pfs.getLocation();
            String pliNodeTopo = getParentInTopology(pliTopo);

            if (myNodeTopo.equals(pliNodeTopo)) {
                continue;
            }

            String newLocation =
                    getInstanceTopologyFromNodePath(pliNodeTopo, fs.getPort());
            FileServerProperties fsProps =
                    FileServerProperties
                            .newBuilder(fs.getFileServerProperties())
                            .setTopology(newLocation).build();
            fs.setFileServerProperties(fsProps);
            fsIdToFSProperties.put(instId, fsProps);
            topoGraph.updateFileServerTopology(oldLocation, newLocation, fs);
            if (LOG.isInfoEnabled()) {
                LOG.info("Primary instance has a topology of " + pliTopo
                        + " my topology is " + oldLocation
                        + ", copying primary's topology for " + fs.printable());
            }
            newFsPropertiesMap.put(instId, fsProps);
        }
    }
    private void addPropertiesForNewFileServer(Long fsId, FileServer fs,
            FileServerProperties registeredProps,
            Map<Long, FileServerProperties> knownInstances,
            List<Long> newSecondaryInstances,
            Map<Long, FileServerProperties> newFsPropertiesMap) {

        // Only instances that did not send a topology get one from the rack resolver; the
        // normalised location replaces the registered one in properties and graph. The properties
        // are queued for the table write in every case.
        if (!fs.fileServerProvidedNetworkTopology()) {
            String oldLocation = fs.getLocation();
            String newLocation =
                    fetchNetworkLocation(fs.getHostName(), fs.getHost()
                            .toString(), fs.getPort(), null);

            newLocation = normalizeLocation(newLocation);
            /*
             * Set the network topology into fs props and add it into map for
             * writing it out.
             */
            registeredProps =
                    FileServerProperties.newBuilder(registeredProps)
                            .setTopology(newLocation)
                            .build();
            fs.setFileServerProperties(registeredProps);
            fsIdToFSProperties.put(fsId, registeredProps);
            topoGraph.updateFileServerTopology(oldLocation, newLocation, fs);
            topoGraph.updateInnerNode(registeredProps.getTopology());
            // A secondary whose primary already has a table row is queued so
            // updateTopologyOfNewSecondaryInstances can align it with the primary.
            if (!fs.isPrimaryInstance()
                    && knownInstances.get(fs.getPliId()) != null) {
                // If pli is already set, then populate the current
                // topology for secondary instances after we have recovered
                // the fsid to fsproperties map.
                newSecondaryInstances.add(fs.getFileServerId());
            }
        }
        // Need to update table as well once after updating all the topology
        // entries
        newFsPropertiesMap.put(fsId, registeredProps);
    }
    private boolean removeMovedSpsFromPersistedList(FileServer fs,
            List<StoragePool> movedSps, List<String> persistedSpList) {

        // Removes from persistedSpList each moved pool the instance does not currently hold.
        // Persisted [a, b, c], moved a and c, current [c] gives [b, c] and true. With fs null
        // every moved pool is removed.
        boolean isRemoved = false;
        List<String> currentSpList = null;
        if (fs != null) {
            currentSpList = fs.getStoragePools();
        }

        for (StoragePool sp : movedSps) {
            String spid = sp.getSpId();

            // present in old table entry
            if (persistedSpList.contains(spid)) {
                /*
                 * In sp refresh case, ignore entry from persistedSPlis if is it
                 * in currentlist as well
                 */

                if (currentSpList != null && currentSpList.contains(spid)) {
                    continue;
                }

                persistedSpList.remove(spid);
                isRemoved = true;
            }
        }
        return isRemoved;
    }
    /**
     * Registers a file server. A new file server is added, a known one is
     * registered again as active or inactive, and one under maintenance is
     * refused. Registration is denied when the node is not licensed.
     *
     * @param req
     * @param pliId
     * @param resp
     * @param reportedSps  - storage pools reported by FileServer
     * @param lm
     * @return status of the registration
     */
    public int addFileServer(FileServerRegisterRequest req, long pliId,
            FileServerRegisterResponse.Builder resp,
            final List<String> reportedSps, LicenseManager lm) {
        // value in patchVersion (and externalIP) is possibly not set and is sent by only
        // some fileservers ..
        String patchVersion = req.hasPatchVersion() ? req.getPatchVersion() : null;
        // Pools that changed owner during this registration are collected here and handled after
        // the write lock is released.
        List<StoragePool> movedSps = new ArrayList<StoragePool>();
        List<IPAddress> externalIps = new ArrayList<IPAddress>();
        /* This list will hold the ports corresponding to the externalIps */
        List<Integer> externalPorts = null;
        List<Integer> rdmaPorts = req.getRdmaPortsList();

        // External addresses are passed to the FileServer only when this CLDB is the read-write
        // master and the feature is on.
        if (conf.isMasterReadWrite() && conf.isExternalIPFeatureEnabled()) {
            /*
             * Since both ipv4 and ipv6 external addresses are stored in
             * fileServerProperties as IPAddress, combine them to get the complete
             * list
             */
            externalIps.addAll(req.getExternalIPsList());
            externalIps.addAll(req.getExternalIPv6AddrsList());
            externalPorts = req.getExternalPortsList();
        }

        int status = 5;

        topoLock.writeLock().lock();
        try {
            if (lm != null) {
                // Nodes already tracked are counted without this fsId, so a re-registering node is
                // not counted twice against the license.
                int clusterNodeCount = getNumActiveNodes(req.getFileServerId(), lm, ServiceType.MFS);
                if (!lm.isNodeLicensed(clusterNodeCount, req, resp)) {
                    long tmp = Util.elapsedTimeGreaterThan(lastLicenseLogMsg, Util.FIVE_MIN);
                    if (tmp != 0) {
                        lastLicenseLogMsg = tmp;
                        LOG.warn("fileserver registration denied (requesting it to shutdown): {} FSID: {}: {}", req.getHostname(), req.getFileServerId(), resp.getFileServerCmds(0).getErrMsg());
                    }
                    // The denial goes back with response status 0 and return value 10010; the
                    // license manager fills the first file server command with the error message.
                    resp.setStatus(0);
                    return 10010;
                }
            }
            FileServer fs = fsIdToFSMap.get(req.getFileServerId());
            String oldTopology = (fs != null) ? fs.getLocation() : null;
            // A missing, empty or invalid reported location becomes null, meaning it will be
            // resolved instead.
            String fileServerTopology = getFileServerTopology(req, oldTopology);
            FileServerProperties fsProps = getFileServerProperties(req.getHostname(),
                    fileServerTopology, req.getBuildVersion(), oldTopology, req.getFileServerId(), pliId,
                    req, reportedSps);
            // Return values: 0 for a new instance, 1 for a re-registration, 11 for a primary under
            // maintenance.
            if (fs == null) { // register new fileserver
                fs = registerNewFileServer(req, pliId, externalIps, externalPorts, patchVersion, fsProps, fileServerTopology, movedSps);
                status = 0;
            } else if (fs.isPrimaryInstance() && fs.isUnderMaintenance()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("FileServer " +
                            Util.printIPAddresses(req.getServerAddressesList()) +
                            " " +
                            Util.printIPAddresses(req.getServerIPv6AddrsList()) +
                            "  is under maintenance. Ignoring FileServerRegister " +
                            "and returning ESRCH");
                }
                status = 11;
            } else if (fs.isActive() == false) {
                registerInactiveFileServer(req, fs, pliId, externalIps, externalPorts, patchVersion, fsProps, movedSps);
                status = 1;
            } else if (fs.isActive() == true) {
                registerActiveFileServer(req, fs, pliId, externalIps, externalPorts, patchVersion, fsProps, movedSps);
                status = 1;
            }
            // Runs for every outcome, including the maintenance refusal.
            fs.updateBuildVersion(req.getBuildVersion(), patchVersion);

            // For the primary instance of a registered
            // fileserver, mark the services it provides
            if ((status == 0 ||
                    status == 1) &&
                    req.getFileServerId() == pliId) {
                markServices(req, req.getFileServerId(), ServiceType.MFS);
            }

        } finally {
            topoLock.writeLock().unlock();
        }

        spManager.handleMovedSps(movedSps);

        // TODO: Add counters for other failure cases
        metrics.numFileServers.set(topoGraph.getNumNodes());
        return status;
    }
    private String getFileServerTopology(FileServerRegisterRequest req,
            String oldTopo) {
        // An empty string is treated as absent. An invalid location is ignored, with at most one
        // warning per minute. oldTopo is only logged.
        String networkLocation =
                req.getNetworkLocation();
        if (networkLocation != null && networkLocation.isEmpty()) {
            /* an empty location means the default location */
            networkLocation = null;
        }
        if (networkLocation != null &&
                !isValidFileServerTopology(networkLocation)) {
            long tmp = Util.elapsedTimeGreaterThan(lastInvalidTopoMsg, Util.MIN);
            if (tmp != 0) {
                lastInvalidTopoMsg = tmp;
                LOG.warn("[Ignoring invalid topology] FileSever: {} reported topology: {}", req.getHostname(), networkLocation);
            }
            networkLocation = null;
        }
        LOG.debug("Network location (rackpath) in registration request: {} old topology: {}", networkLocation, oldTopo);

        return networkLocation;
    }

  /**
   * The instance stays active, so numActiveServers is not changed. IPv4 addresses precede IPv6
   * ones here, unlike registerNewFileServer.
   */
  private void registerActiveFileServer(FileServerRegisterRequest req, FileServer fs, long pliId,
      List<IPAddress> externalIps, List<Integer> externalPorts, String patchVersion, FileServerProperties fsProps, List<StoragePool> movedSps) {
    LOG.info("Re-registering existing fileServer which was active with ID {} Last heartbeat from fileServer was {}(s)",
        req.getFileServerId(), fs.getTimeSinceLastHeartbeat());

    ClusterStats clusterStats = ClusterStats.getInstance();
    // Decrement the stats since we are reinitializing the FileServer
    clusterStats.updateClusterStats(fs.getStats(), false);

    List<IPAddress> ipAddressList = new ArrayList<IPAddress>();
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipAddressList.addAll(req.getServerAddressesList());
      ipAddressList.addAll(req.getServerIPv6AddrsList());
    } else {
      ipAddressList.addAll(req.getServerAddressesList());
    }
    fs.init(req.getFileServerId(), pliId, ipAddressList,
        req.getSecondaryPortsList(), externalIps, externalPorts,
        req.getHbStats(), req.getBuildVersion(), patchVersion,
        fsProps, req.getHostname(), System.currentTimeMillis(),
        req.getEuid(), req.getRdmaPortsList(), req.getIsFips());
    fs.setActive();
    // Re-putting the same object removes it from and re-adds it to the allocator lists.
    addToFsIdToFSMap(req.getFileServerId(), fs);
    topoGraph.addFileServer(fsProps.getTopology(), fs);

    for (IPAddress ip: ipAddressList) {
      IpAddr serverIpAddr = new IpAddr();
      serverIpAddr.copyFrom(ip);
      int port = ip.hasPort() ? ip.getPort() : conf.DEFAULT_MFS_PORT;
      addClusterNode(serverIpAddr, port, req.getFileServerId());
    }

    clusterStats.updateClusterStats(fs.getStats(), true);
    fsIdToFSProperties.put(req.getFileServerId(), fsProps);

    spManager.addStoragePoolsToFileServer(req.getFileServerId(), fsProps.getSpIdsList(), movedSps);
    topoGraph.updateInnerNode(fsProps.getTopology());   // Make any inner nodes
    topoGraph.refreshNodeSelectors();
  }
  /**
   * Unlike the active path, old stats are not subtracted, because they were already removed from
   * the cluster totals when the instance was marked inactive; the active count is incremented.
   */
  private void registerInactiveFileServer(FileServerRegisterRequest req, FileServer fs, long pliId,
      List<IPAddress> externalIps, List<Integer> externalPorts, String patchVersion,
      FileServerProperties fsProps, List<StoragePool> movedSps) {
    LOG.info("Topology : Re-registering already existing fileServer which was {}" +
        " + with ID {} Last heartbeat from fileServer was {}(s)",
        fs.getStateString(), req.getFileServerId(), fs.getTimeSinceLastHeartbeat());

    List<IPAddress> ipAddressList = new ArrayList<IPAddress>();
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipAddressList.addAll(req.getServerAddressesList());
      ipAddressList.addAll(req.getServerIPv6AddrsList());
    } else {
      ipAddressList.addAll(req.getServerAddressesList());
    }
    fs.init(req.getFileServerId(), pliId, ipAddressList,
        req.getSecondaryPortsList(), externalIps, externalPorts,
        req.getHbStats(), req.getBuildVersion(), patchVersion,
        fsProps, req.getHostname(), System.currentTimeMillis(),
        req.getEuid(), req.getRdmaPortsList(), req.getIsFips());
    fs.setActive();
    addToFsIdToFSMap(req.getFileServerId(), fs);
    topoGraph.addFileServer(fsProps.getTopology(), fs);

    for (IPAddress ip: ipAddressList) {
      IpAddr serverIpAddr = new IpAddr();
      serverIpAddr.copyFrom(ip);
      int port = ip.hasPort() ? ip.getPort() : conf.DEFAULT_MFS_PORT;
      addClusterNode(serverIpAddr, port, req.getFileServerId());
    }

    ClusterStats.getInstance().updateClusterStats(fs.getStats(), true);
    topoGraph.updateInnerNode(fsProps.getTopology());   // Make any inner nodes
    topoGraph.refreshNodeSelectors();
    numActiveServers.incrementAndGet();
    // Add the FileServerProperties
    fsIdToFSProperties.put(req.getFileServerId(), fsProps);
    spManager.addStoragePoolsToFileServer(req.getFileServerId(), fsProps.getSpIdsList(), movedSps);
  }
  /**
   * IPv6 addresses are listed before IPv4 when IPv6 is supported. A non-null networkLocation marks
   * the instance as having provided its own topology, which keeps addPropertiesForNewFileServer
   * from resolving one.
   */
  private FileServer registerNewFileServer(FileServerRegisterRequest req, long pliId,
      List<IPAddress> externalIps, List<Integer> externalPorts, String patchVersion,
      FileServerProperties fsProps, String networkLocation, List<StoragePool> movedSps) {
    if (LOG.isInfoEnabled()) {
      LOG.info("Adding new node to the cluster. FSId {} NetworkLocation {} Host {}",
          req.getFileServerId(), fsProps.getTopology(), Util.printIPAddresses(fsProps.getIpsList()));
    }

    // new FileServer
    List<IPAddress> ipAddressList = new ArrayList<IPAddress>();
    if (CLDBRpcCommonUtils.getInstance().isIpv6Supported()) {
      ipAddressList.addAll(req.getServerIPv6AddrsList());
      ipAddressList.addAll(req.getServerAddressesList());
    } else {
      ipAddressList.addAll(req.getServerAddressesList());
    }

    FileServer fs = new FileServer(req.getFileServerId(), pliId, ipAddressList,
        req.getSecondaryPortsList(), externalIps, externalPorts,
        req.getHbStats(), req.getBuildVersion(), patchVersion,
        fsProps, req.getHostname(), System.currentTimeMillis(),
        req.getEuid(), networkLocation != null, req.getRdmaPortsList(),
        req.getIsFips());
    fs.setActive();
    numActiveServers.incrementAndGet();

    addToFsIdToFSMap(req.getFileServerId(), fs);

    topoGraph.addFileServer(fsProps.getTopology(), fs);

    // Add new storage pools to the pool map
    spManager.addStoragePoolsToFileServer(req.getFileServerId(), fsProps.getSpIdsList(), movedSps);

    // update the clusterHosts and clusterLocations
    for (IPAddress ip : ipAddressList) {
      IpAddr serverIpAddr = new IpAddr();
      serverIpAddr.copyFrom(ip);
      int port = ip.hasPort() ? ip.getPort() : conf.DEFAULT_MFS_PORT;
      addClusterNode(serverIpAddr, port, req.getFileServerId());
    }

    ClusterStats.getInstance().updateClusterStats(fs.getStats(), true);
    topoGraph.updateInnerNode(fsProps.getTopology());   // Make any inner nodes
    topoGraph.refreshNodeSelectors();

    // Add the FileServerProperties to map
    fsIdToFSProperties.put(req.getFileServerId(), fsProps);

    return fs;
  }
  /**
   * Marks every FileServer of a server for maintenance, or clears the maintenance
   * mark when the timeout is 0.
   *
   * @param s                          Server whose FileServers are marked
   * @param maintenanceTimeOutMinutes  maintenance timeout in minutes, 0 to clear the mark
   * @return 0 on success, otherwise the status of the last FileServer that failed
   */
  public int markFileServer(Server s, int maintenanceTimeOutMinutes) {
    topoLock.writeLock().lock();

    try {
      // Every instance is attempted even after a failure; the returned status is the last non-zero
      // one.
      int status = 0;
      Long[] fsids = s.getFileServerIds();
      for (int i = 0; i < fsids.length; i++) {
        int retVal = markFileServerLocked(fsids[i], maintenanceTimeOutMinutes);
        if (retVal != 0) {
          // remember the last error
          status = retVal;
        }
      }

      return status;
    }
    finally {
      topoLock.writeLock().unlock();
    }
  }
  /**
   * Single-instance form of markFileServer, taking the write lock around markFileServerLocked.
   */
  public int markFileServer(long fsid, int maintenanceTimeOutMinutes) {
    topoLock.writeLock().lock();
    try {

      return markFileServerLocked(fsid, maintenanceTimeOutMinutes);
    }
    finally {
      topoLock.writeLock().unlock();
    }
  }
  /**
   * Does nothing for unknown or already-flagged ids. The flag is stored in the FileServer's
   * properties, which are then written to the table without skipping the log flush.
   */
  public void markFsIdBad(Long fsId) {
    topoLock.writeLock().lock();
    try {
      FileServer fs = fsIdToFSMap.get(fsId);
      if (fs == null) {
        return;
      }
      if (fs.isBadFsId()) {
        return;
      }

      LOG.info("Marking FSID {} duplicate.", fsId);
      fs.markFsIdBad();
      // Flag value is stored in fsProps to persist it long term
      FileServerProperties fsProps = fs.getFileServerProperties();
      // Update the properties in tableStore
      tableStore.addFileServerProperties(fsId, fsProps, false);
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  /**
   * Mirror of markFsIdBad: clears the flag and persists the properties only when it was set.
   */
  public void clearFsIdBad(Long fsId) {
    topoLock.writeLock().lock();
    try {
      FileServer fs = fsIdToFSMap.get(fsId);
      if (fs == null) {
        return;
      }
      if (!fs.isBadFsId()) {
        return;
      }

      LOG.info("Clearing duplicate flag for FSID {}", fsId);
      fs.clearFsIdBad();
      // Flag value is stored in fsProps to persist it long term
      FileServerProperties fsProps = fs.getFileServerProperties();
      // Update the properties in tableStore
      tableStore.addFileServerProperties(fsId, fsProps, false);
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  /**
   * Reads properties from the table store, not the cache. 0 clears the maintenance fields and sets
   * the instance active; a positive value stamps the current time and timeout; a negative value
   * changes nothing. The table write comes first, and memory changes only when it returns 0.
   */
  private int markFileServerLocked(Long fsId, int maintenanceTimeOutMinutes) {
    int status = 0;

    FileServer fs = fsIdToFSMap.get(fsId);
    if (fs == null) {
      LOG.debug("Topology : Unable to find FileServer for ID {} for mark maintenance", fsId);
      // Returns 2 for an unknown fsId or a missing table row.
      return 2;
    }

    FileServerProperties fsProps = tableStore.getFileServerProperties(fsId);
    if (fsProps == null) {
      LOG.debug("Topology mark maintenance fileServer: {} Could not find FileServerProperties in tableStore", fsId);
      return 2;
    }

    if (maintenanceTimeOutMinutes == 0) {
      // Clear maintenance flag
      FileServerProperties newFSProps = FileServerProperties.newBuilder(fsProps).
          clearMarkMaintenanceTime().clearMarkMaintenanceTimeOutMin().build();

      // Update the properties in tableStore
      status = tableStore.addFileServerProperties(fsId, newFSProps, false);
      if (status != 0) {
        return status;
      }
      if (LOG.isInfoEnabled()) {
        LOG.info("Clearing maintenance flag for FileServer: {} with fsID {}", Util.printIPAddresses(fs.getServer()), fsId);
      }
      fs.setActive();

      // Update the fileServer state
      fs.setFileServerProperties(newFSProps);
    }
    else if (maintenanceTimeOutMinutes > 0) {
      // Mark the FileServer for maintenance.
      FileServerProperties newFSProps = FileServerProperties.newBuilder(fsProps).
          setMarkMaintenanceTime(System.currentTimeMillis()).
          setMarkMaintenanceTimeOutMin(maintenanceTimeOutMinutes).build();
      status = tableStore.addFileServerProperties(fsId, newFSProps, false);
      if (status != 0) {
        return status;
      }
      if (LOG.isInfoEnabled()) {
        LOG.info("Marking FileServer {} with fsID {} under maintenance for {} minutes.",
            Util.printIPAddresses(fs.getServer()), fsId, maintenanceTimeOutMinutes);
      }

      fs.setUnderMaintenance();

      // update the state of fileserver
      fs.setFileServerProperties(newFSProps);

    }

    return 0;
  }
  /**
   * Removes a fileServer or an NFSServer or both from the cluster.
   * Unless keepDisks is set, containers on a removed fileServer are re-replicated.
   *
   * @param serverId          The Id of the fileServer/NFSServer
   * @param removeFileServer  True if the fileserver has to be removed
   * @param removeNFSServer   True if the NFS server connection has to be removed
   * @param keepDisks         True if the containers are not to be deleted/re-replicated.
   * @param resp              Response builder that receives an error message
   * @return 0 if successfully removed, 2 if the server is unknown, 11 if the CLDB just became
   *         master, 16 if the server is still active, otherwise the table store status
   */
  public int removeServer(long serverId, boolean removeFileServer, boolean removeNFSServer, boolean keepDisks,
      FileServerRemoveResponse.Builder resp) {
    FileServer fs = getFileServerFromId(serverId);
    Server s = getServer(serverId);

    if (fs == null && s == null) {
      LOG.warn("Topology::removeServer Could not find server");
      return 2;
    }

    if (removeFileServer && fs != null) {

      // It could be that if none of the FileServer's have registered with the CLDB yet,
      // removal will cause data loss if they are still trying to come up.
      // Do not allow such removals immediately when the CLDB becomes master.
      long bufferTime = 900000L;
      long masterSince = CLDBServerHolder.getInstance().getBecomeMasterTime();
      long waitUntil = masterSince + bufferTime;

      if (waitUntil > System.currentTimeMillis()) {
        if (LOG.isInfoEnabled()) {
          SimpleDateFormat sdf = new SimpleDateFormat();
          sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
          String dateFormatted = sdf.format(new Date(waitUntil));

          LOG.info("FSRemove: CLDB recently became master, Not allowing registration until {} so that FileServer's " +
              "can register ", dateFormatted);
        }
        resp.setErrMsg("CLDB just became master, node removed not allowed until sometime");
        return 11;
      }

      // Checked here before re-replication starts and again under the write lock, since the state
      // can change in between.
      if (fs.isActive()) {
        // A fileServer cannot be active and still be removed.
        LOG.warn("FSRemove: FileServer {} is Active. Please stop FileServer before removing",
            Util.printIPAddresses(fs.getServer()));
        return 16;
      }

      // Start re-replication for the containers on this FileServer.
      if (!keepDisks) {
        // Re-replication starts before the removal and does not wait for it.
        reReplicateFileServer(serverId);
      }
      AlarmInstanceManager.getInstance().deleteAlarmsForEntity(fs.getHostName(), AlarmType.NODE_ALARM);
    }

    int status = 0;

    // NFS lookup and the actual removal happen under one write lock.
    topoLock.writeLock().lock();
    try {

      NFSServer nfs = getNFSServerFromId(serverId);
      status = removeServerLocked(serverId, s, fs, removeFileServer, nfs, removeNFSServer, keepDisks);
    } finally {
      topoLock.writeLock().unlock();
    }

    if (status != 0) {
      return status;
    }

    // Update metrics
    metrics.numFileServers.set(topoGraph.getNumNodes());

    return 0;
  }
  int removeServerLocked(long serverId, Server s, FileServer fs,
      boolean removeFileServer, NFSServer nfs, boolean removeNFSServer, boolean keepDisks) {
    int status;
    if (removeNFSServer && s != null && nfs != null) {

      if (nfs.getServerID().longValue() != serverId) {
        String ip = fs != null ? fs.printable(): "";
        LOG.warn("FSRemove: NfsServer {} Id mismatch", ip);
        return 2;
      }

      if (!nfs.isDead()) {
        String ip = fs != null ? fs.printable(): "";
        LOG.warn("FSRemove: NfsServer {} is Active. Please stop NfsServer before removing", ip);
        return 16;
      }

      nfsHandler.removeServer(serverId, s);
    }

    if (removeFileServer && fs != null) {
      if (fs.isActive()) {
        // A fileServer cannot be active and still be removed.
        LOG.warn("FSRemove: FileServer {} is Active. Please stop FileServer before removing",
            Util.printIPAddresses(fs.getServer()));
        return 16;
      }
      // Remove the properties from tableStore
      status = tableStore.removeFileServerProperty(serverId);

      if (status != 0) {
        LOG.warn("Topology::removeFileServer Could not remove server properties from table status : {}", status);
        return status;
      }

      if (s != null) {
        // An instance not listed on the host still leaves the graph unless another instance on the
        // host shares its location.
        if (!s.containsFileServerId(serverId)) {
          // Instance not belonging to the server, but still needs to be
          // removed from the inner nodes if the location doesn't match with any of the another fs on the server
          Long[] fsids = s.getFileServerIds();
          boolean keepOldLoc = false;
          for (int i = 0; i < fsids.length; i++) {
            FileServer newFs = getFileServerFromId(fsids[i]);
            if ((newFs != null) && newFs.getLocation().equals(fs.getLocation())) {
              keepOldLoc = true;
              break;
            }
          }

          if (!keepOldLoc) {
            topoGraph.remove(fs.getLocation());
          }
        }
        else {
          // The instance belongs to the server
          s.removeFileServerId(serverId);
          // An instance listed on the host is detached, its pools removed unless keepDisks is set,
          // and its location removed from the graph.
          s.cleanup();
          if (!keepDisks) {
            spManager.removeStoragePools(fs.getStoragePools());
          }
          topoGraph.remove(fs.getLocation());
        }
      }

      // containers must have been set through setContainers before any file server removal.
      containers.cleanupUnknownContainerOnFileServer(fs);

      // Remove the FileServer from fsIdToFSMap
      removeFromFsIdToFSMap(serverId);

      // Remove the fileServer from fsIdToFsProperties
      fsIdToFSProperties.remove(serverId);

      // Remove the fileServer from the unreachable fileServer ids
      this.removeUnreachableFileServerId(serverId);

      // remove the FileServer from ClusterHosts
      for (IPAddress ip: fs.getIPAddressList()) {
        IpAddr fsIpAddr = new IpAddr();
        fsIpAddr.copyFrom(ip);
        clusterHosts.removeClusterNode(fsIpAddr, serverId);
      }

      if (fs.isActive()) {
        numActiveServers.decrementAndGet();
        ClusterStats.getInstance().updateClusterStats(fs.getStats(), false);
      }
    }

    // Drop the server itself once no service runs on it.
    if (s != null && !s.hasFileServers() && !s.hasNFSServers()) {
      // The host entry is dropped once no file or NFS servers remain; the hostname comes from the
      // FileServer when known, otherwise from the Server.
      fsIdToServerMap.remove(serverId);
      fsHostNameToServerMap.remove((fs != null) ? fs.getHostName() : s.getHostname());
      metrics.noOfNodes.inc(-1);
      LOG.info("removeServerLocked: Removing Server {} since no service running on it", s.getHostname());
    }

    //call topograph to refresh the mapping's
    topoGraph.refreshNodeSelectors();

    return 0;
  }
  /**
   * Moves every instance on fsId's host: newTopology is normalised and treated as the rack path.
   * Rack /data/r2, host h1, port 5660 gives /data/r2/h1/5660. Returns 2 when the host or its
   * instances are unknown, else 0.
   */
  public int moveFileServer(Long fsId, String newTopology) {
    LOG.debug("[Moving fileserver to a new topology] fsId: {} new topology: {}", fsId, newTopology);
    topoLock.writeLock().lock();
    try {
      Server s = getServer(fsId.longValue());
      if (s == null) {
        return 2;
      }
      Long[] fsids = s.getFileServerIds();
      if (fsids == null || fsids.length == 0) {
        return 2;
      }
      newTopology = normalizeLocation(newTopology);

      Map<Long, FileServerProperties> newProps = new HashMap<Long, FileServerProperties>(fsids.length);
      for (int i = 0; i < fsids.length; i++) {
        FileServer fs = getFileServerFromId(fsids[i]);
        // Unregistered instances on the host are skipped and keep their location.
        if (fs == null) {
          // SOME underlying fileserver is not registered yet.
          continue;
        }
        if (newTopology.equals(fs.getLocation())) {
          continue;
        }

        FileServerProperties fsProps = fs.getFileServerProperties();
        if (fsProps == null) {
          LOG.debug("Topology move for fileServer: {} Could not find FileServerProperties in FileServer object", fsId);
        }
        else {
          String instanceTopology = getInstanceTopologyFromRackPath(newTopology, fs.getHostName(), fs.getPort());
          if (!instanceTopology.equals(fs.getLocation())) {
            FileServerProperties newFSProps = FileServerProperties.newBuilder(fsProps).setTopology(instanceTopology).build();
            newProps.put(fsids[i], newFSProps);
          }
        }
      }
      if (!newProps.isEmpty()) {
        // The batch write comes before the in-memory updates; its status is not checked.
        tableStore.addFileServerProperties(newProps);

        for (Long instanceId: newProps.keySet()) {
          FileServerProperties newFSProps = newProps.get(instanceId);
          FileServer fs = getFileServerFromId(instanceId);
          String oldLocation = fs.getLocation();
          fsIdToFSProperties.put(instanceId, newFSProps);
          fs.setFileServerProperties(newFSProps);
          topoGraph.updateFileServerTopology(oldLocation, newFSProps.getTopology(), fs);
          topoGraph.updateInnerNode(newFSProps.getTopology());
        }
        topoGraph.refreshNodeSelectors();
      }
    } finally {
      topoLock.writeLock().unlock();
    }

    return 0;
  }
  public int modifyFileServer(FileServer fs, FileServerProperties newFsProps, boolean skipLogFlush) {
    topoLock.writeLock().lock();
    try {
      return modifyFileServerLocked(fs, newFsProps, skipLogFlush);
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  // topoLock write lock must be held to call
  public int modifyFileServerLocked(FileServer fs, FileServerProperties newFsProps, boolean skipLogFlush) {
    int status = 0;
    long fsId = fs.getFileServerId();
    status = tableStore.addFileServerProperties(Long.valueOf(fsId), newFsProps, skipLogFlush);
    if (status == 0) {
      fsIdToFSProperties.put(fsId, newFsProps);
      fs.setFileServerProperties(newFsProps);
    }

    return status;
  }
  private void modifyFileServersLocked(Map<Long, FileServerProperties> fsPropsMap) {
    FileServer fs = null;
    // itr counts every key, including skipped ones, so skipLogFlush is false only for the last key
    // in iteration order.
    int itr = 0;
    for (long fsid : fsPropsMap.keySet()) {
      itr++;
      fs = getFileServerFromId(fsid);
      if (fs == null) {
        continue;
      }
      modifyFileServerLocked(fs, fsPropsMap.get(fsid), itr < fsPropsMap.size());
    }
  }
  /**
   * Hands the timed-out volumes of the FileServer to the replication manager.
   *
   * @param fs the FileServer
   */
  public void reReplicateTimedOutVolumes(FileServer fs) {
    CLDBServerHolder.getInstance().getReplicationManager().reReplicateTimedOutVolumesFromFileServer(fs);
  }
  /**
   * Each known pool is passed alone with its own time since last heartbeat; unknown pool ids are
   * skipped.
   */
  public void reReplicateTimedOutVolumesOnStoragePools(FileServer fs, List<String> spList) {
    for (String spid: spList) {
      StoragePool sp =  spManager.getStoragePool(spid);
      if (sp == null) {
        continue;
      }
      CLDBServerHolder.getInstance().getReplicationManager().reReplicateTimedOutVolumesFromStoragePools(fs,
          Arrays.asList(spid), sp.getTimeSinceLastHeartbeat(), false);
    }
  }
  /**
   * Re-replicates all the containers hosted on the FileServer with the given id and moves
   * the FileServer into the replicate state.
   *
   * @param fsId   Id of the FileServer.
   * @return false if no FileServer with that id is known
   */
  public boolean reReplicateFileServer(Long fsId) {
    // Returns false only when fsId is unknown; otherwise the instance moves to replicate and its
    // containers are handed to the replication manager.
    FileServer fs = fsIdToFSMap.get(fsId);
    if (fs == null) {
      LOG.debug("Unable to find FileServer with id {} for reReplicateFileServer ", fsId);
      return false;
    }
    reReplicateFileServer(fs);
    return true;
  }
  private void reReplicateFileServer(FileServer fs) {
    // Only an active instance decrements the count, since inactive ones were already removed from
    // it.
    if (fs.isActive()) {
      numActiveServers.decrementAndGet();
    }
    fs.setReplicate();
    CLDBServerHolder.getInstance().getReplicationManager().reReplicateContainersFromFileServer(fs);
  }
  private void reReplicateStoragePools(FileServer fs, List<String> spList) {
    CLDBServerHolder.getInstance().getReplicationManager().reReplicateContainersOnStoragePoolsFromFileServer(fs, spList);
  }

    /**
     * To get the fileserverinstance for a given fileserverid
     * @param fsId
     */
	public FileServer getFileServerFromId(Long fsId) {
		// ConcurrentHashMap.get(null) throws, so a null id returns null first.
		if (fsId == null) {
			return null;
		}
		return fsIdToFSMap.get(fsId);
	}
	/**
	 * To get the node ip address for the given file server id
	 * @param fsid
	 */
	public CLDBRpcCommonUtils.IpAddr getNodeIpFromId(Long fsid) {
		// Resolves the id through its host and returns the host's IP, so NFS, gateway and S3 ids
		// work too.
		if (fsid == null) {
			return null;
		}
		Server s = fsIdToServerMap.get(fsid);
		if (s == null) {
			return null;
		}
		return s.getIPAddress();
	}
    /**
     * To determine whether the given fileserver instance supports serialized commands
     * @param fsId
     */
    public boolean fileServerSupportsSeriaizedCmd(long fsId) {
        // Unknown instances report no support.
        FileServer fs = getFileServerFromId(fsId);
        if (fs == null) {
            return false;
        }
        return fs.hasSerializedCmdSupport();
    }
    /**
     * To determine whether the given fileserver instance supports serialized commands
     * @param spid storage pool id
     */
    public boolean fileServerSupportsSeriaizedCmd(String spid) {
        // Resolves the pool's owning instance and asks it; unknown pools report no support.
        StoragePool sp = spManager.getStoragePool(spid);
        if (sp == null) {
            return false;
        }
        return fileServerSupportsSeriaizedCmd(sp.getFileServerId());
    }
    /**
	 * To get the FileServerInstance from the given IpAddress.
	 * @param ip
	 */
	public FileServer getFileServerFromIp(Common.IPAddress ip) {
		// An address with a hostname resolves to the smallest-port instance on that host; one
		// without uses the exact ip:port.
		if (ip == null) {
			return null;
		}
		Long fsId = null;
		FileServer fs = null;
		if (ip.hasHostname()) {
			Server s = getServer(ip.getHostname());
			if (s != null) {
				fs = getInstanceWithSmallestPort(s);
			}
		} else {
			CLDBRpcCommonUtils.SocketAddr fsSocketAddr  = new CLDBRpcCommonUtils.SocketAddr(ip);
			fsId = this.getClusterNode(fsSocketAddr.getIpAddr(), fsSocketAddr.getPort());
			if (fsId != null) {
				fs = getFileServerFromId(fsId);
			}
		}
		return fs;
	}
	public FileServer getFileServerFromSpid(String spid) {
		// Null when the pool or its owning instance is unknown.
		StoragePool sp = spManager.getStoragePool(spid);
		if (sp == null) {
			return null;
		}
		Long fsId = sp.getFileServerId();
		return getFileServerFromId(fsId);
	}
	/**
	 * To get the fileserver ids corresponding to the given ip addr.
	 * @param host
	 */
	public List<Long> getClusterNode(CLDBRpcCommonUtils.IpAddr host) {
		// The live list is returned after the read lock is released, so callers may see later
		// changes to it.
		topoLock.readLock().lock();
		try {
	    	return clusterHosts.getClusterNodes(host);
		} finally {
			topoLock.readLock().unlock();
		}
	}
	/**
	 * Called from registration paths that hold the write lock. Keeps one fsId per ip:port: IP X
	 * holding fsid 10 on port 5660 becomes [20] when fsid 20 registers on 5660. Entries whose fsId
	 * is no longer registered are not matched, so the new id is appended beside them.
	 */
	private void addClusterNode(CLDBRpcCommonUtils.IpAddr ipAddr, int port, Long newfsid) {
		boolean added = false;
		List<Long> list = clusterHosts.getClusterNodes(ipAddr);

		// do the lookup using the Ipaddr and port to check whether
		// the mapping of this Ipaddr:port exists in clusterHosts.
		// if so, replace with this new fsid. If not add new entry.

		if (list != null) {
			ListIterator<Long> it = list.listIterator();
			while (it.hasNext()) {
				Long fsid = it.next();
				FileServer fs = getFileServerFromId(fsid);
				if (fs != null) {
					if (fs.getPort() == port && !fsid.equals(newfsid)) {
						LOG.debug("Replacing old fsid: {} with new fsid: {} for {}:{}", fsid, newfsid, ipAddr.toString(),
								String.valueOf(port));
						it.set(newfsid);
						added = true;
						break;
					}
				}
			}
		}

		if (!added) {
			clusterHosts.addClusterNode(ipAddr, newfsid);
		}
	}
	/*
	 * To get the fileserver id corresponding to the given ip addr and port.
	 */
	public Long getClusterNode(CLDBRpcCommonUtils.IpAddr ipAddr, int port) {
		// Returns the first registered fsId on that address whose port matches, or null; ids
		// without a FileServer are skipped.
		Long ret = null;
        
		topoLock.readLock().lock();
		try {
	    	List<Long> list = clusterHosts.getClusterNodes(ipAddr);
	    	
	    	if (list == null) {
	    		return ret;
	    	}
	    	
	    	for(long fsid : list){
	    		FileServer fs = getFileServerFromId(fsid);
	    		if(fs == null){
	    			continue;
	    		}
	    		if(fs.getPort() == port){
	    			ret = fsid;
	    			break;
	    		}
	    	}
		} finally {
			topoLock.readLock().unlock();
		}
		
		return ret;
	}
	/**
	 * Get FileServerInfo from SocketAddress.
	 * @param peerSocketAddr socket address, port 0 if no port specified
	 * @return null if no matching FileServerInfo exists with this socket address
	 */
	public FileServer getFileServerFromSocketAddr(CLDBRpcCommonUtils.SocketAddr peerSocketAddr) {
		
		// Port 0 means unspecified, in which case the first fsId listed for the address is used.
		if (peerSocketAddr == null) {
			return null;
		}
		
		Long fsId = null;

		int port = peerSocketAddr.getPort();

		if(port != 0){
			fsId = getClusterNode(peerSocketAddr.getIpAddr(), port);
		}else{
			List<Long> fsIds = getClusterNode(peerSocketAddr.getIpAddr());
			if ((fsIds != null) && !fsIds.isEmpty()) {
				fsId = fsIds.get(0);
			}
		}
		
		if (fsId == null) {
			return null;
		}

		FileServer fs = getFileServerFromId(fsId);

		if (fs == null) {
			LOG.error("GetFileServerFromHostName : Could not find fileserverinfo for FileServerId {}", fsId);
		}

		return fs;
	}
	/**
	 * Get FileServerInfo from a hostname.
	 * @param hostname
	 * @param port 0 if no port specified
	 * @return null if no matching FileServerInfo exists with this hostname
	 */
	public FileServer getFileServerFromHostName(String hostname, int port) {

		// When no host has this name, it is parsed as an IP address and looked up by ip:port, or
		// the first fsId for port 0. For a known host, port 0 picks the smallest-port instance.
		Long fsId = null;
		Server s = getServer(hostname);
		
		FileServer fs = null;

		if (s == null) {
			LOG.debug("GetFileServerFromHostName : Could not find server for {}. Check if passed hostname is ip of the machine.", hostname);

			CLDBRpcCommonUtils.IpAddr hostIp;
			try {
				hostIp = new CLDBRpcCommonUtils.IpAddr(hostname);
			} catch (Exception e) {
				LOG.debug("GetFileServerFromHostName : Hit exception while trying to parse {} Exception is {}",hostname, e.getLocalizedMessage());
				return null;
			}

			if(port != 0){
				fsId = getClusterNode(hostIp, port);
			}else{
				List<Long> fsIds = getClusterNode(hostIp);
				if ((fsIds != null) && !fsIds.isEmpty()) {
					fsId = fsIds.get(0);
				}
			}

			if (fsId == null) {
				return null;
			}

			fs = getFileServerFromId(fsId);
		} else {
			if (port != 0) {
				fs = getFileServerInstance(s, port);
			} else {
				fs = getInstanceWithSmallestPort(s);
			}
		}

		if (fs == null) {
			LOG.debug("GetFileServerFromHostName : Could not find fileserverinfo for FileServerId {}", fsId);
		}

		return fs;
	}
	/**
	 * To persist the unreachable fileserver id in the table store.
	 * @param fsId
	 */
	public  void persistUnreachableFileServerId(Long fsId) {
	    // Table first; the in-memory set changes only when the write succeeds. The monitor is
	    // reentrant, so persistAllUnreachableFSIds can call this while holding it.
	    synchronized (unreachableFsIds) {
			int status = tableStore.persistUnreachableFileServerId(fsId, dummyProtoBuf);
			if (status != 0) {
				LOG.debug("Unable to update unreachableFSIdTable for fsId {} current CLDB mode:{}", fsId, conf.getModeString());
				return;
			}
			unreachableFsIds.add(fsId);
		}
	}
	/**
	 * To persist the ids of all inactive fileservers as unreachable.
	 */
	public void persistAllUnreachableFSIds() {
	    // Iterates the instances without topoLock and holds the set's monitor across every table
	    // write.
	    synchronized (unreachableFsIds) {
			for (FileServer fs : fsIdToFSMap.values()) {
				if (fs.isInActive()) {
					persistUnreachableFileServerId(fs.getFileServerId());
				}
			}
		}
	}
	/**
	 * To remove the given fileserver id from the persisted unreachablefileserverid table.
	 * @param fsId
	 */
	public void removeUnreachableFileServerId(Long fsId) {
		// Logged before the removal and whatever its outcome; the set keeps the id when the table
		// removal fails.
		LOG.info("fsid:{} became reachable, removing from persist-store", fsId);
	    synchronized (unreachableFsIds) {
		int status = tableStore.removeUnreachableFileServerId(fsId);
		if (status != 0) {
				LOG.error("Unable to remove entry from unreachableFSIdTable for fsId {} current CLDB mode:{}", fsId, conf.getModeString());
			} else {
				unreachableFsIds.remove(fsId);
			}
		}
	}
	public boolean isUnreachableFSId(Long fsId) {
		// A read-only slave asks the table directly, because its in-memory set is not maintained.
		if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return tableStore.isUnreachableFSIdOnSlave(fsId);
		}
		
	    synchronized (unreachableFsIds) {
			return unreachableFsIds.contains(fsId);
		}
	}
	/**
	 * Only on a read-only slave: maps every stored address of each properties row to its fsId. A
	 * parse error ends the scan early, leaving later rows unread; the scanner is still closed.
	 */
	private void populateIpMapOnSlave() {
		if (conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return;
		}

		Scanner fsPropertiesScanner = tableStore.getFileServerPropertiesScanner(false);
		Fileserver.KvMsg msg = null;
		CLDBProto.FileServerProperties fsProps = null;
		try {
			while ((msg = fsPropertiesScanner.next()) != null) {
				fsProps = CLDBProto.FileServerProperties.parseFrom(msg.getValue());
				if (fsProps == null) {
					continue;
				}
				Long fsid = Long.valueOf(msg.getKey().getLongKey());
				for (Common.IPAddress ip : fsProps.getIpsList()) {
					CLDBRpcCommonUtils.IpAddr slaveCldbIpAddr = new CLDBRpcCommonUtils.IpAddr();
					slaveCldbIpAddr.copyFrom(ip);
					slaveIpToIdMap.put(slaveCldbIpAddr, fsid);
				}
			}
		}
		catch (InvalidProtocolBufferException e) {
			LOG.error("Error parsing protobuf", e);
		}
		fsPropertiesScanner.close();
	}
	/**
	 * Rebuild gate: 60 s after the last rebuild on a miss, 30 min otherwise. The time is rechecked
	 * under the write lock so concurrent callers rebuild only once. Returns true only when this
	 * call rebuilt.
	 */
	private boolean refreshIpMapOnSlave(boolean onMiss) {
		if (conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return false;
		}
		
		long delay = onMiss ? 60 * 1000 : 30 * 60 * 1000;
		long now = System.currentTimeMillis();
		if (slaveIpMapLastRefreshed + delay > now) {
			// too early to refresh map
			return false;
		}
		
		LOG.debug("refreshIpMapOnSlave : onMiss:{}", onMiss);
		
		topoLock.writeLock().lock();
		try {
			now = System.currentTimeMillis();
			if (slaveIpMapLastRefreshed + delay > now) {
				// did another caller get topology lock, refresh and release ahead of me
				return false;
			}
			
			slaveIpMapLastRefreshed = now;
			
			// prune entries except ones which refer non-existent nodes
			synchronized (slaveIpToIdMap) {
				Iterator<Map.Entry<CLDBRpcCommonUtils.IpAddr, Long>> it = slaveIpToIdMap.entrySet().iterator();
				while (it.hasNext()) {
					Map.Entry<CLDBRpcCommonUtils.IpAddr, Long>	cur = it.next();
					// Negative entries, value 0, survive the prune; populateIpMapOnSlave
					// overwrites one if its address now appears in the table.
					if (cur.getValue().longValue() == 0) {
						// this entry refers to non-existant node, keep it
						continue;
					}
					
					it.remove();
				}
			}

			populateIpMapOnSlave();
		} finally {
			topoLock.writeLock().unlock();
		}
		
		return true;
	}
	/**
	 * To get the Id of the fileserver with the given ip addr on slave
	 * @param slaveCldbIpAddr ip addr to search for
	 * @return fsid or null if not found
	 */	
	public Long getClusterNodeOnSlave(CLDBRpcCommonUtils.IpAddr slaveCldbIpAddr) {
		// Lookup order: periodic refresh, lookup, then on a miss a refresh gated at 60 s and a
		// second lookup. An address still unknown is cached as 0, so repeated misses on it skip
		// the refresh until it is rebuilt.
		if (conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
			return null;
		}

		refreshIpMapOnSlave(false);

		Long fsid = null;

		topoLock.readLock().lock();
		try {
			fsid = slaveIpToIdMap.get(slaveCldbIpAddr);
			if (fsid != null) {
				// If we found a mapping to the non-existant fsid 0, just return null
				return fsid.longValue() == 0 ? null : fsid;
			}
		} finally {
			topoLock.readLock().unlock();
		}

		// cache miss, refresh the map if the shorter delay has passed

		refreshIpMapOnSlave(true);
		boolean addNegSlaveCacheEntry = false;

		topoLock.readLock().lock();
		try {
			fsid = slaveIpToIdMap.get(slaveCldbIpAddr);

			// if we still get a null fsid here,
			// cache the address with non-existent node entry
			addNegSlaveCacheEntry = fsid == null;
			if (addNegSlaveCacheEntry) {
				synchronized (slaveIpToIdMap) {
					slaveIpToIdMap.put(slaveCldbIpAddr, 0L);
				}
			} else {
				if (fsid.longValue() == 0) {
					fsid = null;
				}
			}
		} finally {
			topoLock.readLock().unlock();
		}

		return fsid;
	}
	/**
	 * Clear the in-memory map from ip addr to fileserver id used on slave
	 */
	public void clearClusterMapOnSlave() {
		// Clears positive and negative entries alike; slaveIpMapLastRefreshed is not reset, so the
		// next rebuild still waits for its delay.
		topoLock.writeLock().lock();
		try {
			slaveIpToIdMap.clear();
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	/**
     * Add alarms to the server info.
     * @param columns
     * @param serverInfoBuilder
     * @param alarmsObj
     */
	private void addAlarms(BitSet columns,
			              CLDBProto.FileServerInfo.Builder serverInfoBuilder, 
			              NodeAlarms alarmsObj){
        // Adds one alarm record for each requested alarm column; a null alarm handle adds none.
        if(alarmsObj == null){
            return;
        }
		if (columns.get(CLDBProto.NodeInfo.LogLevelAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_DEBUG_LOGGING));
		if (columns.get(CLDBProto.NodeInfo.ServiceCLDBDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_CLDB_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceFileserverDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_FILESERVER_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceJTDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_JT_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceTTDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_TT_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHBMasterDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HBMASTER_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHBRegionDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HBREGION_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceNFSDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_NFS_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceNFS4DownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_NFS4_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceWebserverDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_WEBSERVER_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHoststatsDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HOSTSTATS_DOWN));
		if (columns.get(CLDBProto.NodeInfo.DiskFailureAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_DISK_FAILURE));
		if (columns.get(CLDBProto.NodeInfo.MfsThrottlingRpcs_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_MFS_THROTTLING_RPCS));
		if (columns.get(CLDBProto.NodeInfo.VersionMismatchAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_VERSION_MISMATCH));
		if (columns.get(CLDBProto.NodeInfo.TimeSkewAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_TIME_SKEW));
		if (columns.get(CLDBProto.NodeInfo.HbProcessingSlow_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_HB_PROCESSING_SLOW));
		if (columns.get(CLDBProto.NodeInfo.NodeRootPartitionFull_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_ROOT_PARTITION_FULL));
		if (columns.get(CLDBProto.NodeInfo.NodeOptMapRFull_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_OPT_MAPR_FULL));
		if (columns.get(CLDBProto.NodeInfo.NodeCorePresent_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_CORE_PRESENT));
		if (columns.get(CLDBProto.NodeInfo.NodeHighMfsMemory_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_HIGH_MFS_MEMORY));
		if (columns.get(CLDBProto.NodeInfo.NodePamMisconfigured_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_PAM_MISCONFIGURED));
		if (columns.get(CLDBProto.NodeInfo.NodeTTLocaldirFull_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_TT_LOCALDIR_FULL));
		if (columns.get(CLDBProto.NodeInfo.NodeNoHeartbeat_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_NO_HEARTBEAT));
		if (columns.get(CLDBProto.NodeInfo.NodeMaprUserMismatch_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_MAPRUSER_MISMATCH));
		if (columns.get(CLDBProto.NodeInfo.NodeDuplicateHostId_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_DUPLICATE_HOSTID));
		if (columns.get(CLDBProto.NodeInfo.NodeMetricsWriteProblemAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_METRICS_WRITE_PROBLEM));
		if (columns.get(CLDBProto.NodeInfo.NodeTooManyContainersAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_TOO_MANY_CONTAINERS));
		if (columns.get(CLDBProto.NodeInfo.IncorrectTopologyAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_INCORRECT_TOPOLOGY_ALARM));
		if (columns.get(CLDBProto.NodeInfo.ServiceHueDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HUE_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHttpfsDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HTTPFS_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceBeeswaxDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_BEESWAX_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHiveMetaDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HIVEMETA_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceHs2DownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_HS2_DOWN));
		if (columns.get(CLDBProto.NodeInfo.ServiceOozieDownAlarm_VALUE))
			serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(Common.AlarmId.NODE_ALARM_SERVICE_OOZIE_DOWN));

		PluggableAlarms pluggableAlarms = CLDBServerHolder.getInstance().getPluggableAlarmsHandle();
		// A pluggable alarm's id doubles as its column bit and, with the handle's uniquifier, as
		// its lookup key.
		for(Common.PluggableAlarm pluggableAlarm: pluggableAlarms.getNodeAlarms()){
            if (columns.get(pluggableAlarm.getId())) {
                serverInfoBuilder.addFsAlarms(alarmsObj.fetchAlarm(
                        new AlarmKey(pluggableAlarm, alarmsObj.getUniquifier())));
            }
        }
	}

    private void addFileServerInfo(Builder builder, FileServer fs, BitSet columns, boolean usePreAggerigated) {
        CLDBProto.FileServerHeartbeatStats fsStats = fs.getStats();
        // Fills the host row across instances. With pre-aggregated stats the primary contributes
        // its cumulative stats and others are skipped inside addHbStats; the node state is
        // combined with what earlier instances set.
        if (usePreAggerigated && fs.isPrimaryInstance()) {
            fsStats = fs.getCumulativeHbStats();
        }
        addHbStats(columns, builder, fsStats, fs.getSourceOfResyncCount(), fs.isPrimaryInstance(), usePreAggerigated);
        if (fs.getDbNodeStats() != null) {
            addDbStats(builder, fs.getDbNodeStats());
        }
        if (builder.hasNodeState()) {
            CLDBProto.NodeState oldState = builder.getNodeState(); 
            CLDBProto.NodeState instanceState = fs.getNodeState();
            builder.setNodeState(FileServer.combineNodeState(oldState, instanceState));
        } else {
            builder.setNodeState(fs.getNodeState());
        }
    }
    private void addNfsInstanceInfo(Server serv, NFSServer excludeNfs,
                                    Builder builder) {
        Long excludeServerId = null;
        if (excludeNfs != null) {
            excludeServerId = excludeNfs.getServerID();
        }
        CLDBProto.NFSInstanceInfo.Builder nfsiInfo = null;
        Set<NFSServer> nfsServers = serv.getNFSServers();
        for (NFSServer nfs : nfsServers) {
            if (excludeServerId != null && excludeServerId.equals(nfs.getServerID())) {
                continue;
            }
            nfsiInfo = CLDBProto.NFSInstanceInfo.newBuilder();
            if (nfs.isPosixClient()) {
                nfsiInfo.setFuseClientRunning(nfs.isActive());
                nfsiInfo.setPosixClientType(nfs.getPosixClientInfo()
                                            .getClientType());
            } else {
                nfsiInfo.setLoopbackNfsRunning(nfs.isLoopBackNfs() && nfs.isActive());
                nfsiInfo.setLoopbackNfsConfigured(nfs.isLoopBackNfs());
                Set<Long> vIps = nfs.getVirtualIps();
                if (vIps.size() == 0) {
                    List<Common.InterfaceInfo> ifs = nfs.getDevices();
                    for (Common.InterfaceInfo ifInfo : ifs) {
                        Common.IPAddress.Builder ipb =
                                Common.IPAddress.newBuilder();
                        ipb.setHostname(nfs.getHostname());
                        ipb.setHost((int)ifInfo.getIp());
                        builder.addAddress(ipb);
                    }
                } else {
                    for (Long v : vIps) {
                        Common.InterfaceInfo vInfo = nfsHandler
                                .getVipHandler().getInterfaceInfo(v);
                        if (vInfo == null) {
                            continue;
                        }
                        Common.IPAddress.Builder ipb =
                                Common.IPAddress.newBuilder();
                        ipb.setHostname(nfs.getHostname());
                        ipb.setVirtualIP(v);
                        ipb.setHost((int)vInfo.getIp());
                        builder.addAddress(ipb);
                    }
                }
            }
            builder.addNfsInstanceInfo(nfsiInfo.build());
        }
    }
    private FileServerInfo buildFileServerInfo(FileServer fs, BitSet columns,
                CLDBProto.FileServerListRequest req, boolean usePreAggerigated) {
        if (fs == null || columns == null) {
            return null;
        }
        Server server = getServer(fs.getHostName());
        if (server == null) {
            return null;
        }
        Builder primaryFsInfo = CLDBProto.FileServerInfo.newBuilder();
        Long[] fsids = server.getFileServerIds();
        for (int i = 0; i < fsids.length; i++) {
            FileServer instanceFs = getFileServerFromId(fsids[i]);
            if (instanceFs != null) {
                // Labels come from every registered instance, including ones whose last heartbeat
                // is invalid.
                if (columns.get(Labels.getNumber())) {
                    primaryFsInfo.addAllSpAttrs(getLabels(instanceFs, req.getAddSpInfoToLabels()));
                }
                // Instances with an invalid last heartbeat contribute stats and node state only
                // when they are the primary.
                if (!instanceFs.lastHeartBeatInvalid() ||
                        instanceFs.isPrimaryInstance()) {
                    addFileServerInfo(primaryFsInfo, instanceFs,
                            columns, usePreAggerigated);
                }
            }
        }
        if (columns.get(CLDBProto.NodeInfo.isFips.getNumber())) {
            primaryFsInfo.setIsFips(fs.getIsFips() ? 1 : 0);
        }
        if (columns.get(CLDBProto.NodeInfo.FSHB.getNumber())) {
            primaryFsInfo.setLastHeartbeatSec(fs.getTimeSinceLastHeartbeat());
        }
        if (columns.get(CLDBProto.NodeInfo.Id.getNumber())) {
            primaryFsInfo.setFileServerId(fs.getFileServerId());
        }
        if (columns.get(Hostname.getNumber()) || columns.get(Ip.getNumber())) {
            primaryFsInfo.addAllAddress(fs.getIPAddressList());
            if (fs.getExternalIPAddressList() != null && !fs.getExternalIPAddressList().isEmpty())
                primaryFsInfo.addAllExternalIPs(fs.getExternalIPAddressList());
        }
        if (columns.get(CLDBProto.NodeInfo.RdmaPort.getNumber())) {
            CLDBProto.FileServerProperties fsProps = fs.getFileServerProperties();
            if (fsProps.getRdmaPortsCount() > 0) {
                primaryFsInfo.addAllRdmaPorts(fsProps.getRdmaPortsList());
            }
        }
        if (columns.get(RackPath.getNumber())) {
            // Reports the parent of the instance location, the same value other paths use as the
            // node path.
            primaryFsInfo.setNetworkLocation(getParentInTopology(fs.getLocation()));  
        }
        if (columns.get(CLDBProto.NodeInfo.BlockMovesOut.getNumber())) {
            if (fs.blocksMovesOut()) {
                primaryFsInfo.setBlockMovesOut(true);
            } else {
                primaryFsInfo.clearBlockMovesOut();
            }
        }
        if (columns.get(CLDBProto.NodeInfo.BlockMovesIn.getNumber())) {
            if (fs.blocksMovesIn()) {
                primaryFsInfo.setBlockMovesIn(true);
            } else {
                primaryFsInfo.clearBlockMovesIn();
            }
        }
        // Any of the three instance-count columns adds the full instance summary.
        if (columns.get(CLDBProto.NodeInfo.NumInstances.getNumber()) ||
                columns.get(CLDBProto.NodeInfo.NumSpsPerInstance.getNumber()) ||
                columns.get(CLDBProto.NodeInfo.NumReportedInstances.getNumber())) {
            primaryFsInfo.setMfsInstancesInfo(fs.buildMfsInstancesInfo());
        }

        addAlarms(columns, primaryFsInfo, server.getAlarmHandle());
        if (server.hasNFSServers()) {
            addNfsInstanceInfo(server, null, primaryFsInfo);
        }
        return primaryFsInfo.build();
    }
    private List<StoragePoolAttrs> getLabels(FileServer instanceFs, boolean addSpInfoToLabels){
        // With sp info, unlabelled pools appear as None and carry their pool and fsId; without it
        // they are omitted.
        if (addSpInfoToLabels) {
            return getLabelsWithSpInfo(instanceFs);
        } else {
            return getLabels(instanceFs);
        }
    }
    private List<StoragePoolAttrs> getLabels(FileServer instanceFs) {
        List<StoragePoolAttrs> labels = new ArrayList<>();
        for (String spId : instanceFs.getStoragePools()) {
            StoragePool sp = spManager.getStoragePool(spId);
            if (sp == null) {
                continue;
            }
            String labelName = labelMgr.getLabelName(sp.getLabel());
            if (labelName == null) {
                continue;
            }
            LabelInfo label = LabelInfo.newBuilder().setName(labelName).build();
            StoragePoolAttrs spAttrs = StoragePoolAttrs.newBuilder()
                    .setLabel(label).build();
            labels.add(spAttrs);
        }
        return labels;
    }
    private List<StoragePoolAttrs> getLabelsWithSpInfo(FileServer instanceFs) {
        List<StoragePoolAttrs> labels = new ArrayList<>();
        for (String spId : instanceFs.getStoragePools()) {
            StoragePool sp = spManager.getStoragePool(spId);
            if (sp == null) {
                continue;
            }
            String labelName = labelMgr.getLabelName(sp.getLabel());
            if (labelName == null) {
                labelName = "None";
            }
            LabelInfo label = LabelInfo.newBuilder().setName(labelName).build();
            StoragePoolAttrs spAttrs = StoragePoolAttrs.newBuilder()
                    .setSpId(spId)
                    .setFsId(instanceFs.getFileServerId())
                    .setLabel(label).build();
            labels.add(spAttrs);
        }
        return labels;
    }
    private FileServerInfo buildFileServerInfo(TierGateway gateway, BitSet columns) {
        // Node state is always set; other fields follow the requested columns.
        Builder builder = FileServerInfo.newBuilder();
        if (columns.get(CLDBProto.NodeInfo.Id.getNumber())) {
            builder.setFileServerId(gateway.getGatewayId());
        }
        if (columns.get(Hostname.getNumber()) || columns.get(Ip.getNumber())) {
            builder.addAllAddress(gateway.getIPAddressList());
        }
        if (columns.get(CLDBProto.NodeInfo.FSHB.getNumber())) {
            builder.setLastHeartbeatSec(gateway.getTimeSinceLastHeartbeat());
        }
        if (columns.get(CLDBProto.NodeInfo.isFips.getNumber())) {
            builder.setIsFips(gateway.getIsFips() ? 1 : 0);
        }
        builder.setNodeState(gateway.getNodeState());
        return builder.build();
    }
    private FileServerInfo buildFileServerInfo(NFSServer nfs, BitSet columns) {
        // Returns null when no host is recorded for the NFS id, after the row has been built.
        if (nfs == null || columns == null) {
            return null;
        }
        Builder builder = FileServerInfo.newBuilder();
        if (columns.get(CLDBProto.NodeInfo.Id.getNumber())) {
            builder.setFileServerId(nfs.getServerID());
        }
        if (columns.get(Hostname.getNumber()) || columns.get(Ip.getNumber())) {
            builder.addAllAddress(nfs.getIPAddressList());
        }
        if (columns.get(RackPath.getNumber())) {
            builder.setNetworkLocation(nfs.getLocation());
        }
        if (columns.get(CLDBProto.NodeInfo.FSHB.getNumber())) {
            builder.setLastHeartbeatSec(nfs.getTimeSinceLastHeartbeat());
        }
        // Treated as a primary without pre-aggregation, so the NFS stats are copied rather than
        // combined.
        addHbStats(columns, builder, nfs.getHbStats(), 0, true, false);
        builder.setNodeState(nfs.getNodeState());
        if (columns.get(CLDBProto.NodeInfo.isFips.getNumber())) {
            builder.setIsFips(nfs.getIsFips() ? 1 : 0);
        }
        if (nfs.isPosixClient()) {
            addPosixClientInfo(nfs, builder);
        } else {
            builder.setLoopbackNfsRunning(nfs.isLoopBackNfs() && nfs.isActive());
            builder.setLoopbackNfsConfigured(nfs.isLoopBackNfs());
        }
        Server server = getServer(nfs.getServerID().longValue());
        if (server == null) {
            return null;
        }
        addAlarms(columns, builder, server.getAlarmHandle());
        Server s = getServer(nfs.getHostname());
        if (s != null) {
            if (s.hasNFSServers()) {
                addNfsInstanceInfo(s, nfs, builder);
            }
        }
        return builder.build();
    }
    private void addPosixClientInfo(NFSServer nfs, FileServerInfo.Builder builder) {
        if (nfs == null || !nfs.isPosixClient()) {
            return;
        }
        builder.setPosixClientInfo(nfs.getPosixClientInfo());
        builder.setFuseClientRunning(nfs.isActive());
    }
    private List<FileServerInfo> buildFileServerInfos(List<Filterable> fileServers, 
                                                      BitSet columns,
                                                      CLDBProto.FileServerListRequest req, 
                                                      boolean usePreAggerigated) {
        List<FileServerInfo> serverInfos = new ArrayList<FileServerInfo>();
        // Null rows from missing hosts are dropped; gateway rows are always added.
        for (Filterable f : fileServers) {
            if (f instanceof FileServer) {
                FileServerInfo fileServerInfo = buildFileServerInfo((FileServer)f, columns, req, usePreAggerigated);
                if (fileServerInfo != null) {
                    serverInfos.add(fileServerInfo);
                }
                continue;
            } else if (f instanceof NFSServer) {
                FileServerInfo fileServerInfo = buildFileServerInfo((NFSServer)f, columns);
                if (fileServerInfo != null) {
                    serverInfos.add(fileServerInfo);
                }
                continue;
            } else if (f instanceof TierGateway) {
                serverInfos.add(buildFileServerInfo((TierGateway) f, columns));
            }
        }
        return serverInfos;
    }
    public List<Server> getAlarmedNodes() {
        // Only hosts named in the alarms summary that still have a raised alarm and a known Server
        // are returned.
        List<Server> alarmedNodes = new ArrayList<Server>();

        AlarmsSummary alarmsSummaryObj = CLDBServerHolder.getInstance().getAlarmsSummaryHandle();
        for (String host : alarmsSummaryObj.getNodeList()) {
            Server s = getServer(host);
            if (s != null && s.getAlarmHandle().hasAlarms()) {
                alarmedNodes.add(s);
            }
        }
        return alarmedNodes;
    }
    public boolean instancesBelongToSameNode(long srcId, long destId) {
        // Compares Server identity: both ids must be indexed to the same host object.
        Server src = getServer(srcId);
        Server dest = getServer(destId);
        if (src != null && dest != null) {
            return src == dest;
        }
        return false;
    }
    public Set<Long> getInstancesOnHostname(String hostName) {
        // Null when the host is unknown or has no instance ids; an empty set when none of its ids
        // are registered.
        Server s = getServer(hostName);
        if (s == null) {
            return null;
        }
        Long[] fsids = s.getFileServerIds();
        if (fsids.length == 0) {
            return null;
        }
        Set<Long> result = new HashSet<Long>(fsids.length);
        for (int i = 0; i < fsids.length; i++) {
            FileServer fs = getFileServerFromId(fsids[i]);
            if (fs != null) {
                result.add(fsids[i]);
            }
        }
        return result;
    }
    public FileServer getFileServerInstance(Server s, int port) {
        // First registered instance on the host whose port matches, or null.
        Long[] fsids = s.getFileServerIds();
        for (int i = 0; i < fsids.length; i++) {
            FileServer fs = getFileServerFromId(fsids[i]);
            if (fs != null && fs.getPort() == port) {
                return fs;
            }
        }
        return null;
    }
    public FileServer getInstanceWithSmallestPort(Server s) {
        // Ties keep the first instance seen; null when the host has no registered instance.
        int minPort = Integer.MAX_VALUE;
        FileServer result = null;
        for (long fsId : s.getFileServerIds()) {
            FileServer fs = getFileServerFromId(fsId);
            if (fs != null && fs.getPort() < minPort) {
                minPort = fs.getPort();
                result = fs;
            }
        }
        return result;
    }
    // instance with the lowest port if active; otherwise falls back to them in that order.
    public NFSServer getNfsInstanceOnServer(Server s) {
        int minPort = Integer.MAX_VALUE;
        NFSServer firstNfs = null;
        NFSServer firstLoopback = null;
        NFSServer firstPosix = null;

        // The plain and loopback loops keep the last match in iteration order, while the POSIX
        // loop keeps the lowest port. The result prefers active plain NFS, then active loopback,
        // then active POSIX, then any of them in the same order.
        for (NFSServer nfs : s.getNFSServers()) {
            if (!nfs.isLoopBackNfs() && !nfs.isPosixClient()) {
                firstNfs = nfs;
            }
        }
        if (firstNfs != null && firstNfs.isActive()) {
            return firstNfs;
        }

        for (NFSServer nfs : s.getNFSServers()) {
            if (nfs.isLoopBackNfs() && !nfs.isPosixClient()) {
                firstLoopback = nfs;
            }
        }
        if (firstLoopback != null && firstLoopback.isActive()) {
            return firstLoopback;
        }

        // This loop compares ports across the POSIX clients on the node.
        for (NFSServer nfs : s.getNFSServers()) {
            int port = nfs.getPort();
            if (nfs.isPosixClient() && port < minPort) {
                minPort = port;
                firstPosix = nfs;
            }
        }

        if (firstPosix != null && firstPosix.isActive()) {
            return firstPosix;
        }
        if (firstNfs != null) {
            return firstNfs;
        }

        if (firstLoopback != null) {
            return firstLoopback;
        }
        return firstPosix;
    }
    private TierGateway getTierGatewayOnServer(Server s) {
        return s.getTierGateway();
    }
    public List<Filterable> getFilterables(List<Server> servers) {
        // One entry per host: its smallest-port MFS instance, else an NFS service, else its
        // gateway. A host with NFS services never falls back to its gateway, and a host with none
        // of these is omitted.
        List<Filterable> filterables = new ArrayList<Filterable>();
        for (Server s :servers) {
            FileServer fs = getInstanceWithSmallestPort(s);
            if (fs != null) {
                filterables.add(fs);
                continue;
            }
            if (s.hasNFSServers()) {
                NFSServer nfs = getNfsInstanceOnServer(s);
                if (nfs != null) {
                    filterables.add(nfs);
                }
            } else if (s.hasTierGateways()) {
                TierGateway gateway = getTierGatewayOnServer(s);
                if (gateway != null) {
                    filterables.add(gateway);
                }
            }
        }
        return filterables;
    }
    public int fileServerList(CLDBProto.FileServerListRequest listReq,
                              CLDBProto.FileServerListResponse.Builder resp) {
        // The running and configured service maps are refreshed from ZooKeeper on every list
        // request.
        runningServices = ZKServiceDataWrapper.findServicesRunningHierarchy(
                conf.CLDB_ZOOKEEPER_SERVERS);
        configuredServices =
                ZKServiceDataWrapper.findServicesConfiguredHierarchy(
                        conf.CLDB_ZOOKEEPER_SERVERS);

        BitSet columns;
        // A byte-array column set takes precedence over the older columns field.
        if (listReq.hasColumnsAdd()) {
            columns = BitSetBytesHelperUtils.fromByteArray(listReq.getColumnsAdd().toByteArray());
        } else {
            columns = BitSetBytesHelperUtils.convert(listReq.getColumns());
        }

        if (listReq.getAlarmednodes() == true) {
            return alarmedNodesList(listReq, columns, resp);
        } else if (listReq.getNfsnodes() == true) {
            return nfsNodeList(listReq, columns, resp);
        } else if (listReq.getGatewayNodes() == true) {
            // Gateway node requests return success with no rows and no total.
            return 0;
        } else {
            return nodeList(listReq, columns, resp);
        }
    }
    /**
     * The node list cached for unsorted requests, excluding POSIX-only hosts; refreshed by
     * getCachedNodeList.
     */
    private List<Filterable> cachedNodeList = null;
    private long lastCachedTime = 0;
    //add to the response of the all nodes list request
    private int nodeList(CLDBProto.FileServerListRequest listReq, BitSet columns,
                         CLDBProto.FileServerListResponse.Builder resp) {
        List<Filterable> nodeList = null;
        try {
            if (listReq.hasAllNodes() && listReq.getAllNodes()) {
                nodeList = getFilterables(getServers(false));
            } else {
                nodeList = (listReq.hasSortKey()) ? nodeSorter.getSortedList(listReq.getSortKey()) : getCachedNodeList();
            }
            if (null == nodeList) {
                LOG.warn("got null value for node list while processing the request for list of all nodes");
                return -1;
            }

            nodeList = FilterUtil.applyFilters(nodeList, listReq.getFilterList(), null);
        } catch (Exception e) {
            LOG.warn("Exception while applying filters to the node list", e);
            return 22;
        }
        resp.setTotal(nodeList.size());
        Limiter limiter = listReq.hasLimiter() ? listReq.getLimiter() : null;
        if (listReq.hasSortDescending() ? listReq.getSortDescending() : false) {
            nodeList = FilterUtil.getReversedSubList(nodeList, limiter);
        } else {
            nodeList = FilterUtil.getSubList(nodeList, limiter);
        }
        resp.addAllInfo(buildFileServerInfos(nodeList, columns, listReq, listReq.hasSortKey()));
        return 0;

    }
    private List<Filterable> getCachedNodeList() {
        // A stale or missing cache is rebuilt from all hosts except POSIX-only ones and
        // timestamped.
        if (isCachedNodeListValid() && cachedNodeList != null) {
            LOG.debug("returning cached node list");
        } else {
            LOG.debug("...populating cached node list by fetching the list of all nodes...");
                cachedNodeList = getFilterables(getServers(true));
            lastCachedTime = System.currentTimeMillis();
        }
        return cachedNodeList;
    }
    private boolean isCachedNodeListValid() {
        // Valid while now is at most lastCachedTime plus the refresh period; with 30 s it serves
        // for 30 s. lastCachedTime starts at 0, so the first call always rebuilds.
        long now = System.currentTimeMillis();
        return (now) <= (lastCachedTime + (conf.getSortedListRefreshSeconds() * 1000));
    }
    //add to the response of the nfs node list request
    private int nfsNodeList(CLDBProto.FileServerListRequest listReq, BitSet columns,
                         CLDBProto.FileServerListResponse.Builder resp) {
        ListSortKey sortKey = listReq.hasSortKey() ? listReq.getSortKey() : ListSortKey.NodeHostname;
        List<NFSServer> nfsNodes = getNFSServerList(nfsNodeSorter.getSortedList(sortKey));
        try {
            nfsNodes = FilterUtil.applyFilters(nfsNodes, listReq.getFilterList(), null);
        } catch (Exception e) {
            LOG.warn("Exception while applying filters to nfs node list", e);
            return 22;
        }
        resp.setTotal(nfsNodes.size());
        Limiter limiter = listReq.hasLimiter() ? listReq.getLimiter() : null;
        if (listReq.hasSortDescending() ? listReq.getSortDescending() : false) {
            nfsNodes = FilterUtil.getReversedSubList(nfsNodes, limiter);
        } else {
            nfsNodes = FilterUtil.getSubList(nfsNodes, limiter);
        }
        resp.addAllInfo(buildFileServerInfos(nfsNodes));
        return 0;
    }

  private int alarmedNodesList(CLDBProto.FileServerListRequest listReq, BitSet columns, CLDBProto.FileServerListResponse.Builder resp) {
    // Same filter and paging sequence as nodeList, without pre-aggregated stats.
    CLDBProto.ListSortKey sortKey = listReq.hasSortKey() ? listReq.getSortKey() : CLDBProto.ListSortKey.NodeHostname;
    List<Filterable> alarmedNodes = alarmedNodeSorter.getSortedList(sortKey);

    // Apply filters.
    try {
      alarmedNodes = FilterUtil.applyFilters(alarmedNodes, listReq.getFilterList(), null);
    } catch (Exception e) {
      LOG.warn("Exception while applying filters to alarmed node list", e);
      return 22;
    }

    resp.setTotal(alarmedNodes.size());

    // Apply 'from' and 'max' params.
    CLIProto.Limiter limiter = listReq.hasLimiter() ? listReq.getLimiter() : null;
    if (listReq.hasSortDescending() && listReq.getSortDescending()) {
      alarmedNodes = FilterUtil.getReversedSubList(alarmedNodes, limiter);
    } else {
      alarmedNodes = FilterUtil.getSubList(alarmedNodes, limiter);
    }

    resp.addAllInfo(buildFileServerInfos(alarmedNodes, columns, listReq, false));
    return 0;
  }
    private List<NFSServer> getNFSServerList(List<Filterable> fileServers) {
        // Keeps only NFS entries from the sorted list; anything else is dropped.
        List<NFSServer> nfsList = new ArrayList<>(fileServers.size());
        for (Filterable f : fileServers) {
            if (f instanceof NFSServer) {
                nfsList.add((NFSServer) f);
            }
        }
        return nfsList;
    }
  /**
   * Copies the non-summed statistics selected by columns; uptime is copied only when present.
   */
  private void populateHbStats(BitSet columns, CLDBProto.FileServerHeartbeatStats.Builder hbstatBuilder,
                               CLDBProto.FileServerHeartbeatStats stats) {
    if (columns.get(CLDBProto.NodeInfo.DiskCount_VALUE)) {
      hbstatBuilder.setDiskCount(stats.getDiskCount());
    }

    if (columns.get(CLDBProto.NodeInfo.DiskReadOps_VALUE)) {
      hbstatBuilder.setDiskReadOps(stats.getDiskReadOps());
    }
    if (columns.get(CLDBProto.NodeInfo.DiskReadKbytes_VALUE)) {
      hbstatBuilder.setDiskReadKBytes(stats.getDiskReadKBytes());
    }
    if (columns.get(CLDBProto.NodeInfo.DiskWriteOps_VALUE)) {
      hbstatBuilder.setDiskWriteOps(stats.getDiskWriteOps());
    }
    if (columns.get(CLDBProto.NodeInfo.DiskWriteKbytes_VALUE)) {
      hbstatBuilder.setDiskWriteKBytes(stats.getDiskWriteKBytes());
    }
    if (columns.get(CLDBProto.NodeInfo.CpuCount_VALUE)) {
      hbstatBuilder.setCpuCount(stats.getCpuCount());
    }
    if (columns.get(CLDBProto.NodeInfo.CpuUtil_VALUE)) {
      hbstatBuilder.setCpuIdle(stats.getCpuIdle());
    }
    if (columns.get(CLDBProto.NodeInfo.CpuUptime_VALUE) && stats.hasCpuUptime()) {
      hbstatBuilder.setCpuUptime(stats.getCpuUptime());
    }
    if (columns.get(CLDBProto.NodeInfo.MemTotal_VALUE)) {
      hbstatBuilder.setMemoryTotalMB(stats.getMemoryTotalMB());
    }
    if (columns.get(CLDBProto.NodeInfo.MemUsed_VALUE)) {
      hbstatBuilder.setMemoryUsedMB(stats.getMemoryUsedMB());
    }
    if (columns.get(CLDBProto.NodeInfo.TTMapSlotsTotal_VALUE)) {
      hbstatBuilder.setTtMapSlots(stats.getTtMapSlots());
    }
    if (columns.get(CLDBProto.NodeInfo.TTMapSlotsOccupied_VALUE)) {
      hbstatBuilder.setTtMapUsed(stats.getTtMapUsed());
    }
    if (columns.get(CLDBProto.NodeInfo.TTReduceSlotsTotal_VALUE)) {
      hbstatBuilder.setTtReduceSlots(stats.getTtReduceSlots());
    }
    if (columns.get(CLDBProto.NodeInfo.TTReduceSlotsOccupied_VALUE)) {
      hbstatBuilder.setTtReduceUsed(stats.getTtReduceUsed());
    }
    if (columns.get(CLDBProto.NodeInfo.NIO_VALUE)) {
      hbstatBuilder.setNio(stats.getNio());
    }
    if (columns.get(CLDBProto.NodeInfo.BytesReceived_VALUE)) {
      hbstatBuilder.setNetworkBytesRecd(stats.getNetworkBytesRecd());
    }
    if (columns.get(CLDBProto.NodeInfo.BytesSent_VALUE)) {
      hbstatBuilder.setNetworkBytesXmit(stats.getNetworkBytesXmit());
    }

  }
  private void addHbStats(BitSet columns, CLDBProto.FileServerInfo.Builder fsBuilder,
                          CLDBProto.FileServerHeartbeatStats stats, int sourceOfResyncCount, boolean isPrimary,
                          boolean usePreAggerigated) {
    // Summed fields add this instance's value to what earlier calls put in the row. Resync slots
    // subtract sourceOfResyncCount: 8 slots, 3 as source and 4 already present give 9. Non-summed
    // fields come from the primary's stats, or are kept from the row for a secondary.
    CLDBProto.FileServerHeartbeatStats.Builder hbstatBuilder = CLDBProto.FileServerHeartbeatStats.newBuilder();
    CLDBProto.FileServerHeartbeatStats curStats = fsBuilder.getHbStats();
    if (usePreAggerigated) {
      // Ignore stats from non-primary instance. Use pre-aggregated stats from primary for
      // aggregatable stats. hbStats of primary instance will be combined to this using further
      // code.
      if (!isPrimary) {
        return;
      }
    }
    if (columns.get(CLDBProto.NodeInfo.DiskTotal_VALUE)) {
      hbstatBuilder.setServerCapacitySizeMB(stats.getServerCapacitySizeMB() + curStats.getServerCapacitySizeMB());
    }
    if (columns.get(CLDBProto.NodeInfo.DiskUsed_VALUE)) {
      hbstatBuilder.setServerUsedSizeMB(stats.getServerUsedSizeMB() + curStats.getServerUsedSizeMB());
    }
    if (columns.get(CLDBProto.NodeInfo.DiskAvail_VALUE)) {
      hbstatBuilder.setServerAvailableSizeMB(stats.getServerAvailableSizeMB() + curStats.getServerAvailableSizeMB());
    }
    if (columns.get(CLDBProto.NodeInfo.Rpc_VALUE)) {
      hbstatBuilder.setRpcCount(stats.getRpcCount() + curStats.getRpcCount());
    }
    if (columns.get(CLDBProto.NodeInfo.RpcIn_VALUE)) {
      hbstatBuilder.setRpcInBytes(stats.getRpcInBytes() + curStats.getRpcInBytes());
    }
    if (columns.get(CLDBProto.NodeInfo.RpcOut_VALUE)) {
      hbstatBuilder.setRpcOutBytes(stats.getRpcOutBytes() + curStats.getRpcOutBytes());
    }
    // Disk counts are summed here and not included in populateHbStats.
    if (columns.get(CLDBProto.NodeInfo.MapRDiskCount_VALUE)) {
      hbstatBuilder.setMaprdiskCount(stats.getMaprdiskCount() + curStats.getMaprdiskCount());
    }
    if (columns.get(CLDBProto.NodeInfo.FailedDisks_VALUE)) {
      hbstatBuilder.setFaileddisks(stats.getFaileddisks() + curStats.getFaileddisks());
    }
    if (stats.hasNumResyncSlots() && columns.get(CLDBProto.NodeInfo.NumResyncSlots_VALUE)) {
      int totalResyncSlots = stats.getNumResyncSlots() - sourceOfResyncCount;
      if (curStats.hasNumResyncSlots()) {
        totalResyncSlots += curStats.getNumResyncSlots();
      }
      hbstatBuilder.setNumResyncSlots(totalResyncSlots);
    }

    if (isPrimary) {
      populateHbStats(columns, hbstatBuilder, stats);
    } else {
      populateHbStats(columns, hbstatBuilder, curStats);
    }

    // Uptime and server flags are overwritten on every call, so the last instance processed sets
    // them.
    hbstatBuilder.setCpuUptime(stats.getCpuUptime());
    hbstatBuilder.setServerFlags(stats.getServerFlags());
    fsBuilder.setHbStats(hbstatBuilder.build());
  }
  void addDbStats(CLDBProto.FileServerInfo.Builder builder, CLDBProto.DbNodeStats dbStats) {
    // Merges per-duration counters. Row [60, 300] with puts [5, 7] and new [300] with puts [2]
    // gives [300 with 9, 60 with 5]: new durations first, then ones only in the row. The same
    // index is tried first before a linear search.
    CLDBProto.DbNodeStats cur = null;
    if (builder.hasDbStats()) {
      cur = builder.getDbStats();
    } else {
      cur = CLDBProto.DbNodeStats.newBuilder().build();
    }
    CLDBProto.DbNodeStats.Builder dbStatBuilder = CLDBProto.DbNodeStats.newBuilder();
    for (int i = 0; i < dbStats.getDurationsCount(); i++) {
      int duration = dbStats.getDurations(i);
      int durationFoundAt = -1;
      if (cur.getDurationsCount() > i && cur.getDurations(i) == duration) {
        durationFoundAt = i;
      } else {
        for (int j = 0; j < cur.getDurationsCount(); j++) {
          if (cur.getDurations(j) == duration) {
            durationFoundAt = j;
            break;
          }
        }
      }
      if (durationFoundAt != -1) {
        dbStatBuilder.addDurations(duration);
        dbStatBuilder.addPutsCount(dbStats.getPutsCount(i) + cur.getPutsCount(durationFoundAt));
        dbStatBuilder.addGetsCount(dbStats.getGetsCount(i) + cur.getGetsCount(durationFoundAt));
        dbStatBuilder.addScansCount(dbStats.getScansCount(i) + cur.getScansCount(durationFoundAt));
      } else {
        // No match found for this duration
        dbStatBuilder.addDurations(duration);
        dbStatBuilder.addPutsCount(dbStats.getPutsCount(i));
        dbStatBuilder.addGetsCount(dbStats.getGetsCount(i));
        dbStatBuilder.addScansCount(dbStats.getScansCount(i));
      }
    }

    List<Integer> durations = dbStats.getDurationsList();
    for (int i = 0; i < cur.getDurationsCount(); i++) {
      if (!durations.contains(cur.getDurations(i))) {
        // Not visited yet
        dbStatBuilder.addDurations(cur.getDurations(i));
        dbStatBuilder.addPutsCount(cur.getPutsCount(i));
        dbStatBuilder.addGetsCount(cur.getGetsCount(i));
        dbStatBuilder.addScansCount(cur.getScansCount(i));
      }
    }
    builder.setDbStats(dbStatBuilder.build());
  }
  public String normalizeLocation(String location) {
    // Null or empty becomes the root. Repeated slashes collapse, a relative path gets the
    // /default-rack/ prefix and returns at once, and one trailing slash is removed: //data//r1/
    // becomes /data/r1, and r1 becomes /default-rack/r1.
    if (location == null || location.length() == 0) {
      return "/";
    }

    // Check for "//" and replace it with "/" if present
    if (location.contains("//")) {
      StringBuilder blocation = new StringBuilder();

      for (int i = 0; i < location.length(); i++) {
        char c = location.charAt(i);
        if (i > 0 && c == '/' && location.charAt(i - 1) == c) {
          continue;
        }
        blocation.append(c);
      }
      location = blocation.toString();
    }

    if (!location.startsWith("/")) {
      location = "/default-rack/" + location;
      return location;
    }

    if (location.endsWith("/")) {
      location = location.substring(0, location.length() - 1);
    }
    return location;
  }
  public boolean isValidFileServerTopology(String topology) {
    // Must start with a slash, match the allowed characters and be at most 128 characters; the
    // character check runs before the length check.
    if (topology == null) {
      return false;
    }
    if (topology.equals("") || !topology.startsWith("/")) {
      return false;
    }
    Matcher m = validTopologyName.matcher(topology);
    if (!m.matches()) {
      LOG.debug("TopologyName: {} has invalid characters. Allowed values: {}",
                topology, validTopologyCharacters);
      return false;
    }
    if (topology.length() > 128) {
      LOG.debug("TopologyName : {} exceeds allowed length {}",
                topology, 128);
      return false;
    }
    return true;
  }
  public boolean isValidTopology(String topology) {
    // Same rules as isValidFileServerTopology; only the log text differs.
    if (topology == null) {
      return false;
    }
    if (topology.equals("") || !topology.startsWith("/")) {
      return false;
    }
    Matcher m = validTopologyName.matcher(topology);
    if (!m.matches()) {
      LOG.debug("TopologyName: {} has invalid characters. Allowed values: {}",
                topology, validTopologyCharacters);
      return false;
    }
    if (topology.length() > 128) {
      LOG.debug("Topology: TopologyName : {} exceeds allowed length {}",
                topology, 128);
      return false;
    }
    return true;
  }
  private String getRack(String hostIp, String hostName, String rackPath) {
    // An explicit rack path is returned unchecked. A resolver result failing validation is
    // replaced with the default topology plus a double-slash rack, e.g. /data//default-rack;
    // callers that normalise collapse the slashes.
    if (rackPath != null) {
      return rackPath;
    }
    String rackLocation = hostNameToRackMapping.resolve(hostIp, hostName);
    if (!isValidFileServerTopology(rackLocation)) {
      LOG.debug("Using default topology for {} since resolver returned invalid topology {}",
                hostIp, rackLocation);
      rackLocation = conf.cldbDefaultNodeTopology() + "//default-rack";
    }
    return rackLocation;
  }
  private String fetchNetworkLocation(String id, String ip, int port, String rackPath) {
    // An id starting with a slash is already a location and is returned as it is; otherwise rack,
    // hostname and port form /rack/host/port.
    String networkLocation = id;
    if (!networkLocation.startsWith("/")) {
      LOG.debug("FSRegister: Constructing Network Location for ip {}, hostname {}",
                ip, id);
      String rackLocation = getRack(ip, id, rackPath);
      rackLocation = rackLocation.trim();
      networkLocation = getInstanceTopologyFromRackPath(rackLocation, id, port);
    }
    return networkLocation;
  }
  public String fetchClientNetworkLocation(String hostip) {
      // Rack resolved from the IP alone, trimmed, with the IP appended as the last path element.
      return getRack(hostip, null, null).trim()+ "/" + hostip;
  }
  public List<FileServer> getFileServers() {
    // A copy, so callers may iterate while instances register or leave.
    return new ArrayList<FileServer>(fsIdToFSMap.values());
  }
  public List<FileServer> getPrimaryFileServers() {
      List<FileServer> primaryFileServers =
              new ArrayList<FileServer>(fsIdToFSMap.size());
      for (FileServer fs : fsIdToFSMap.values()) {
          if (fs.isPrimaryInstance()) {
              primaryFileServers.add(fs);
          }
      }
      return primaryFileServers;
  }
  public int getNumActiveStoragePoolsOnFileServer(long fsId) {
    // Counts listed pools that are known and heartbeating; 0 when the fsId has no properties.
    CLDBProto.FileServerProperties fsProps = getFileServerProperties(fsId);
    if (fsProps == null) {
      return 0;
    }
    int count = 0;
    for (String spid : fsProps.getSpIdsList()) {
      StoragePool sp = spManager.getStoragePool(spid);
      if (sp != null && sp.isHeartBeating()) {
        ++count;
      }
    }
    return count;
  }
  public boolean isClusterDareReady() {
    List<String> liveNonDareSps = null;
    // Ready when the DARE-enabled share of pools reaches the configured percentage; the result is
    // logged at warn on every call.
    float encryptedSpPercent = spManager.getDareSpPercentage(liveNonDareSps);
    boolean clusterDareReady = false;
    String msg;
    if (encryptedSpPercent < conf.getDareRequisiteSpPercent()) {
        msg = "Insufficient dare enabled SP to enforce dare on cluster. ";
    } else {
        clusterDareReady = true;
        msg = "Sufficient number of dare enabled SP to enforce dare on cluster. ";
    }
    LOG.warn("isClusterDareReady: {}{}%", msg, encryptedSpPercent);
    return clusterDareReady;
  }
  public boolean isFsDareCompatible(FileServer fs) {
    // With DARE off everything is compatible; otherwise the instance needs a DARE pool.
    if (!conf.isDareEnabled()) return true;
    return fs.isDareSpPresent();
  }
  public boolean isSpDareCompatible(StoragePool sp) {
    // A null pool is never compatible, even with DARE off.
    if (sp == null) return false;
    if (!conf.isDareEnabled()) return true;
    return sp.isDareEnabled();
  }
  public boolean isSpDareCompatible(String spid) {
    return isSpDareCompatible(spManager.getStoragePool(spid));
  }
  private Map<String, List<String>> getHostSpidMap(List<String> spList) {
        // TreeMap keys keep hostnames sorted; pools or owners that are unknown are skipped.
        Map<String, List<String>> hostSpMap = new TreeMap<String, List<String>>();
          for (String spid: spList) {
               StoragePool sp = spManager.getStoragePool(spid);
               if (sp == null) continue;
               FileServer fs = fsIdToFSMap.get(sp.getFileServerId());
               if (fs == null) continue;
               List<String> spids = hostSpMap.get(fs.getHostName());
               if (spids == null) {
                   spids = new ArrayList<String>();
                   hostSpMap.put(fs.getHostName(), spids);
               }
               spids.add(spid);
          }
          return hostSpMap;
  }
  private void alarmDareIncompatibleSP() {
      // Clears the alarm when no live non-DARE pools remain; otherwise raises it with at most the
      // first 10 hostnames in sorted order.
      if (!conf.isDareEnabled()) return;
      Alarms alarms = CLDBServerHolder.getInstance().getAlarmHandle();
      List<String> liveNonDareSps = new ArrayList<String>();
      spManager.getDareSpPercentage(liveNonDareSps);
      if (liveNonDareSps.size() <= 0) {
        // Clear the alarm and return
        alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_DARE_INCOMPATIBLE, null, null);
        return;
      }
      Map<String, List<String>> hostSpMap = getHostSpidMap(liveNonDareSps);
      if (LOG.isDebugEnabled()) {
          LOG.debug("Hosts with non-dare sps {}", hostSpMap.toString());
      }
      List<String> hostlist = new ArrayList(hostSpMap.keySet());
      if (hostlist.size() > 10) {
         hostlist = hostlist.subList(0, 10);
      }
      // Raise an alarm
      String alarmMsg =  "Cluster has dare enforced and disk space in non dare SP will remain under utilized. " +
               "Following is (incomplete) list of nodes with non-dare SP " + hostlist;
      alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_DARE_INCOMPATIBLE, null, true, alarmMsg,null);
  }
  // Drops empty, unreported storage pools from file servers that hold more than 10 SPs.
  void removeUnreportedEmptySPs(Set<String> emptyUnreportedSpIds) {
    // Instances with 10 or fewer pools keep all of theirs, and those pools leave the candidate
    // set. For larger ones, candidates now reported by their file server are kept. Reduced pool
    // lists are written through modifyFileServersLocked, which this method reaches without taking
    // topoLock.
    if (emptyUnreportedSpIds == null || emptyUnreportedSpIds.isEmpty()) {
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("removeUnreportedEmptySPs: " +
                "emptyUnreportedSpIds len: {} contents: {}",
                emptyUnreportedSpIds.size(), emptyUnreportedSpIds);
    }
    Map<Long, CLDBProto.FileServerProperties> fsPropsMap = new HashMap<Long, CLDBProto.FileServerProperties>();
    Set<String> activeSpIds = new HashSet<String>();
    for (Long fsid : fsIdToFSProperties.keySet()) {
      CLDBProto.FileServerProperties fsProps = getFileServerProperties(fsid.longValue());
      if (fsProps.getSpIdsList().size() <= 10) {
        LOG.debug("removeUnreportedEmptySPs: Fileserver {} serverId: {} has {} SPs, ignored.",
                  fsProps.getHostname(), fsProps.getServerId(), fsProps.getSpIdsCount());
        // These SPs are kept, so leave them out of the purge set
        for (String spid : fsProps.getSpIdsList()) {
          emptyUnreportedSpIds.remove(spid);
        }
        continue;
      }
      LOG.debug("removeUnreportedEmptySPs: Fileserver {} serverId: {} has {} SPs, going to check for purgable SPs.",
                fsProps.getHostname(), fsProps.getServerId(), fsProps.getSpIdsCount());
      activeSpIds.clear();
      int purgeCount = 0;
      StringBuilder purgeIds = new StringBuilder();
      for (String spid : fsProps.getSpIdsList()) {
        if (emptyUnreportedSpIds.contains(spid)) {
          StoragePool sPool = spManager.getStoragePool(spid);
          if (sPool != null && sPool.isReportedByFileserver()) {
            // Means we have moved out of unreported state.
            activeSpIds.add(spid);
            emptyUnreportedSpIds.remove(spid);
          } else {
            purgeCount++;
            if (LOG.isInfoEnabled()) {
              purgeIds.append(", " + spid);
            }
          }
        } else {
          activeSpIds.add(spid);
        }
      }
      // Every listed pool must be either kept or purged; on a mismatch this instance is logged and
      // skipped.
      if ((purgeCount + activeSpIds.size()) != fsProps.getSpIdsList().size()) {
        LOG.error("removeUnreportedEmptySPs: mismatch in handling Fileserver " +
                  fsProps.getHostname() + " serverId: " + fsProps.getServerId() + ". purgeCount: " + purgeCount +
                  ", activeSpIds size: " + activeSpIds.size() + ", activeSpIds: " + activeSpIds +
                  ", SpIdsList size: " + fsProps.getSpIdsList().size() + ", SpIdsList: " + new ArrayList(fsProps.getSpIdsList()));
        continue;
      }
      if (purgeCount == 0) {
        LOG.debug("removeUnreportedEmptySPs: Fileserver {} serverId: {} has no SPs to purge.",
                  fsProps.getHostname(), fsProps.getServerId());
        continue;
      }
      if (LOG.isInfoEnabled()) {
        LOG.info("removeUnreportedEmptySPs: Fileserver {} serverId: {} " +
                 "found {} useful SPs: {}, found {} purgable SPs{}",
                 fsProps.getHostname(), fsProps.getServerId(),
                 activeSpIds.size(), activeSpIds,
                 purgeCount, purgeIds.toString());
      }
      // Rebuild the properties with only the active SP ids and collect them in fsPropsMap.
      fsProps = CLDBProto.FileServerProperties.newBuilder(fsProps).clearSpIds()
          .addAllSpIds(new ArrayList<String>(activeSpIds)).build();
      fsPropsMap.put(fsid, fsProps);
    }
    modifyFileServersLocked(fsPropsMap);
    // The reported count covers every id left in the set, including candidates not listed by any
    // file server.
    LOG.info("removeUnreportedEmptySPs: Removed Empty SPs were: {} SPs: {}",
             emptyUnreportedSpIds.size(), emptyUnreportedSpIds);
  }

	public NFSServer getNFSServerFromId(long id) {
		return this.nfsHandler.getNFSServerFromId(id);
	}
	public S3Server getS3Server(long id) {
		return this.s3Handler.getS3Server(id);
	}
	public TierGateway getTierGateway(long id) {
		return this.gatewayHandler.getTierGateway(id);
	}
	public String getFileServerString(long fileServerId) {
		// Falls back to the bare id for unknown instances.
		FileServer fs = getFileServerFromId(fileServerId);
		if (fs == null) {
			return String.valueOf(fileServerId);
		}
		return fs.printable();
	}
	public List<CLDBProto.VirtualIPInfo> getVirtualIPInfos(List<NFSServer> servers) {
		// ACTIVE, DEAD, or FAILOVER for any other state.
		List<CLDBProto.VirtualIPInfo> vipInfos = new ArrayList<>();
		for (NFSServer server : servers) {
			CLDBProto.VirtualIPInfo.Builder vb = CLDBProto.VirtualIPInfo.newBuilder()
                                                                        .addAllDevInfo(server.getDevices());
			if (server.isActive()) {
				vb.setState("ACTIVE");
			} else if (server.isDead()) {
				vb.setState("DEAD");
			} else {
				vb.setState("FAILOVER");
			}
			vipInfos.add(vb.build());
		}
		return vipInfos;
	}
	private List<CLDBProto.FileServerInfo> buildGatewayInfos(List<TierGateway> servers) {
		// Only id and node state per gateway.
		List<CLDBProto.FileServerInfo> fileServerInfos = new ArrayList<>();
		for (TierGateway gateway : servers) {
			CLDBProto.FileServerInfo fsb = CLDBProto.FileServerInfo.newBuilder()
                                                                   .setFileServerId(gateway.getGatewayId())
                                                                   .setNodeState(gateway.getNodeState())
                                                                   .build();
			fileServerInfos.add(fsb);
		}
		return fileServerInfos;
	}
	private List<CLDBProto.FileServerInfo> buildFileServerInfos(List<NFSServer> servers) {
		// Minimal NFS rows with id, state and heartbeat age. POSIX clients carry their own
		// addresses; other services list device or known virtual IP addresses as in
		// addNfsInstanceInfo.
		List<CLDBProto.FileServerInfo> fileServerInfos = new ArrayList<>();
		for (NFSServer server : servers) {
			CLDBProto.FileServerInfo.Builder fsb = CLDBProto.FileServerInfo.newBuilder()
                                                                           .setFileServerId(server.getServerID())
                                                                           .setNodeState(server.getNodeState())
                                                                           .setLastHeartbeatSec(server.getTimeSinceLastHeartbeat());
			if (server.getClientType() != null) {
				fsb.setClientType(server.getClientType());
			}

			if (server.isPosixClient()) {
				addPosixClientInfo(server, fsb);
				fsb.addAllAddress(server.getIPAddressList());
			} else {
				fsb.setLoopbackNfsRunning(server.isLoopBackNfs() && server.isActive());
				fsb.setLoopbackNfsConfigured(server.isLoopBackNfs());
				Set<Long> vIps = server.getVirtualIps();
				if (vIps.size() == 0) {
					List<Common.InterfaceInfo> ifs = server.getDevices();
					for (Common.InterfaceInfo ifInfo : ifs) {
						Common.IPAddress ipb = Common.IPAddress.newBuilder()
                                                               .setHostname(server.getHostname())
                                                               .setHost((int) ifInfo.getIp())
                                                               .build();
						fsb.addAddress(ipb);
					}
				} else {
					for (Long v : vIps) {
						Common.InterfaceInfo vInfo = nfsHandler.getVipHandler().getInterfaceInfo(v);
						if (vInfo == null) {
							continue;
						}
						Common.IPAddress ipb = Common.IPAddress.newBuilder()
                                                               .setHostname(server.getHostname())
                                                               .setVirtualIP(v)
                                                               .setHost((int) vInfo.getIp())
                                                               .build();
						fsb.addAddress(ipb);
					}
				}
			}
			fileServerInfos.add(fsb.build());
		}
		return fileServerInfos;
	}
	/**
	 * Uses the instance's full location, so a topology equal to it or any ancestor matches.
	 */
	public boolean isServerPartOfTopology(FileServer fs, String topology) {
		return isSubTreeOf(fs.getLocation(), topology);
	}
	@Override
	public void licenseChanged(boolean requestReReg, List<License.Feature> expFeatures) {
		if (expFeatures != null) {
			for (License.Feature f : expFeatures) {
				LOG.info("License Notification: Feature expired: {}", f.toString());
				if (f.getNumber() == License.Feature.NFS_HA.getNumber()) {
					this.nfsHandler.getVipHandler().unAssignAllvIps();
				}
				if(f.getNumber() == License.Feature.MAPR_TABLES.getNumber()){
					CLDBServerHolder.getInstance().disableMapRDBLicense();
				}
			}
		}
		if (requestReReg) {
			LOG.info("License Notification: Requesting all NFS servers to re-register");
			this.nfsHandler.requestReRegistration();
		}
		updateMfsInstancesInfo();
	}
	public List<FileServer> getFileServersRegdBeforeReadWrite() {
		// Collects instances under the read lock whose flag records registration before read-write
		// mode.
		List<FileServer> result = new ArrayList<FileServer>();
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				if (fs.getRegisteredBeforeReadWrite()) {
					result.add(fs);
				}
			}
		} finally {
			topoLock.readLock().unlock();
		}
		return result;
	}
	public void requestSendEnabledFeatures() {
		// Instances missing a required feature are flagged for upgrade instead of being sent the
		// feature set.
		LOG.info("Send enabled features to all fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				if (conf.isFsFeatureMissing(fs.enabledFeaturesBitMap())) {
					fs.setNeedsUpgrade(true);
				} else {
					fs.setSendEnabledFeatures(true);
				}
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateMaprUserInfo() {
		// Sets the flag on each instance under the write lock; nothing is sent from here.
		LOG.info("Update MaprUser Info on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateMaprUserInfo();
      }
    } finally {
			topoLock.writeLock().unlock();
    }
  }
  public void requestUpdateHbTimeoutMultiple() {
    // Flags every instance under the write lock, as the other request methods do.
    LOG.info("Update HB timeout multiple Info on all the fileservers.");
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateHbTimeoutMultiple();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
	public void requestUpdateHighMemoryAlarmThreshold() {
		// Flags every instance; only the in-memory flag changes.
		LOG.info("Update highMemoryAlarmThreshold on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateHighMemoryAlarmThreshold();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdatePbsAuditorAce() {
		// Flags every instance under the write lock.
		LOG.info("Update PbsSecurityPolicyAuditorAce on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdatePbsAuditorAce();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdatePbsAccessControl() {
		// Flags every instance under the write lock.
		LOG.info("Update PbsSecurityPolicyAccessControl on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdatePbsAccessControl();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdatePbsAuditOnlyPolicyCheck() {
		// Flags every instance under the write lock.
		LOG.info("Update PbsAuditOnlyPolicyCheck on all the fileservers.");
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdatePbsAuditOnlyPolicyCheck();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateDareEnforce() {
		// The log reports the current DARE setting; each instance is flagged.
		LOG.info("Update all fileservers. dare enforce " + conf.isDareEnabled());
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateDareEnforce();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateEnableAuditAsStream() {
		LOG.info("Update enableAuditAsStream on all the fileservers.");
		// Uses the read lock, so these flag setters can run alongside other readers.
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateEnableAuditAsStream();
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	public void requestUpdateSkipSPOfflineOnReadCrcError() {
		LOG.info("Update SpOfflineOnCrc on all the fileservers.");
		// Read lock, as in requestUpdateEnableAuditAsStream.
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateSkipSPOfflineOnReadCrcError();
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	public void requestUpdateFileFilter(Common.FileFilterProperties filterProps) {
		// Only primary instances get the filter properties; secondaries are skipped.
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				// Send only to primary MFS instances
				if (!fs.isPrimaryInstance()) {
					continue;
				}
				fs.addToModifiedFilterMap(filterProps);
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	public void requestUpdateParamSupportRdmaTransport() {
		LOG.info("Update ParamSupportRdmaTransport on all the fileservers.");
		// Flags every instance under the read lock.
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateSupportRdmaTransport();
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	public void requestUpdateDisableMetricsCompression() {
		LOG.info("Update disableMetricsCompression on all the fileservers.");
		// Flags every instance under the read lock.
		topoLock.readLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateDisableMetricsCompression();
			}
		} finally {
			topoLock.readLock().unlock();
		}
	}
	public void requestCMHStatusChange() {
		LOG.info("Update Container Modification History to: {} on all the fileservers",conf.getCMHStatus());
    // Flags every instance under the write lock after logging the configured status.
    topoLock.writeLock().lock();

		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateCMHStatus();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestContainerDeleteThrottleFactor() {
		LOG.info("Update Container Delete Throttle Factor to: {} on all the fileservers",conf.getContainerDeleteThrottleFactor());
		// Flags every instance under the write lock after logging the configured factor.
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateContainerDeleteThrottleFactor();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateNoCompressList() {
		LOG.info("Update noCompressList on all the fileservers.");
    // Flags every instance under the write lock.
    topoLock.writeLock().lock();

		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateNoCompressList();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateAuditData() {
		LOG.info("Update fs operation auditing info on all the fileservers.");
		// Flags every instance under the write lock.
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateAuditData();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateCriticalResyncFactor() {
		LOG.info("Update critical resync factor on all the fileservers.");
		// Flags every instance under the write lock.
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateCriticalResyncFactor();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateResyncDiskThrottleFactor() {
		LOG.info("Update resync disk throttle factor on all the fileservers.");
		// Flags every instance under the write lock.
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateResyncDiskThrottleFactor();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateResyncNetworkThrottleFactor() {
		LOG.info("Update resync network throttle factor on all the fileservers.");
		// Flags every instance under the write lock.
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateResyncNetworkThrottleFactor();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateAuditLogRetentionDays() {
		LOG.info("Update audit log retention period on all the fileservers.");
		// Flags every instance under the write lock.
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateAuditLogRetentionDays();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
  public void requestUpdateDBMaxRowSize() {
    LOG.info("Update DB Max Row Size info on all the fileservers.");
    // Flags every instance under the write lock.
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBMaxRowSize();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  public void requestUpdateDBVolumeARIntervalSecs() {
    LOG.info("Update DBVolumeARIntervalSecs on all the fileservers.");
    // Flags every instance under the write lock.
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBVolumeARIntervalSecs();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  public void requestUpdateDBParallelCopyRegions() {
    LOG.info("Update DBParallelCopyRegions on all the fileservers.");
    // Flags every instance under the write lock.
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBParallelCopyRegions();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  public void requestUpdateDBParallelCopyTables() {
    LOG.info("Update DBParallelCopyTables on all the fileservers.");
    // Flags every instance under the write lock.
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBParallelCopyTables();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  public void requestUpdateDBParallelReplicaSetups() {
    LOG.info("Update DBParallelReplicaSetups on all the fileservers.");
    // Flags every instance under the write lock.
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBParallelReplicaSetups();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  public void requestUpdateDBCopyNetworkIOThrottleFactor() {
    LOG.info("Update DBCopyNetworkIOThrottleFactor on all the fileservers.");
    // Flags every instance under the write lock.
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBCopyNetworkIOThrottleFactor();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
  public void requestUpdateDBEnableCopyOptimization() {
    LOG.info("Update DBEnableCopyOptimization on all the fileservers.");
    // Flags every instance under the write lock.
    topoLock.writeLock().lock();
    try {
      for (Long fsid : fsIdToFSMap.keySet()) {
        FileServer fs = fsIdToFSMap.get(fsid);
        fs.setUpdateDBEnableCopyOptimization();
      }
    } finally {
      topoLock.writeLock().unlock();
    }
  }
	public void requestUpdateSquashOrRejectRoot() {
		LOG.info("Update Squash/Reject Root state on all the fileservers.");
		// Flags every instance under the write lock.
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateSquashOrRejectRoot();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void requestUpdateAllowVolMountOnRoot() {
		LOG.info("Update AllowVolMountOnRoot on all the fileservers.");
		// Flags every instance under the write lock.
		topoLock.writeLock().lock();
		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setUpdateAllowVolMountOnRoot();
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public void setIsFastFailoverMode(boolean value) {
		// The same value is applied to every instance; the log text does not change for false.
		LOG.info("Enabling Fast Failover Mode");
    topoLock.writeLock().lock();
    try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer fs = fsIdToFSMap.get(fsid);
				fs.setIsFastFailoverMode(value);
			}
		} finally {
			topoLock.writeLock().unlock();
		}
	}
	public boolean verifyMaprUserUidOnAllFs(List<Common.Server> failedFsList, List<Integer> failedFsLastHeartBeat) {
		LOG.debug("Verifying if mapruser uid on all the fileservers is same as cldb");
		// Instances under maintenance are logged but never fail the check. At most 100 mismatching
		// servers and heartbeat ages are added to the output lists, but the result is false for
		// any mismatch.
		boolean allFsUidsMatched = true;
    topoLock.writeLock().lock();

		try {
			for (Long fsid : fsIdToFSMap.keySet()) {
				FileServer s = fsIdToFSMap.get(fsid);
				if (conf.cldbMaprUserUid() != s.getEuid()) {
					if (LOG.isInfoEnabled()) {
						LOG.info("Mapruser uid on FileServer " + s.getFileServerId() + " with IP Addresses " + Util.printIPAddresses(s.getServer()) + " is " + s.getEuid() + " but uid on cldb is " + conf.cldbMaprUserUid() 
						+ (s.isUnderMaintenance() ? ". This node is under maintenance" : ""));
					}
					if (!s.isUnderMaintenance()) {
						if (failedFsList.size() < 100) {
							failedFsList.add(s.getServer());
							failedFsLastHeartBeat.add(s.lastHeartBeatSinceCLDBFailover());
						}
						allFsUidsMatched = false;
					}
				}
			}
		} finally {
			topoLock.writeLock().unlock();
		}
		return allFsUidsMatched;
	}
	public int getNumNodesForLicenseCheck() {
		// Nodes with a tracked MFS or NFS service.
		return fsIdToServicesMap.size();
	}
	public void printNodesForLicenseCheck() {
		if (!LOG.isDebugEnabled()) {
			return;
		}
		LOG.debug("Number of nodes with mfs/nfs services running " + fsIdToServicesMap.size());
		for (Long fsId : fsIdToServicesMap.keySet()) {
			Services s = fsIdToServicesMap.get(fsId);
			LOG.debug("FileServer with FSID: " + fsId + " has mfs " + 
				s.hasMfs() + " and nfs " + s.hasNfs() + " running"
				);
		}
	}
	int getNumLiveNFSServers(Long regFsId) {
		// Tracked nodes with NFS up, excluding the registering id.
		int n = 0;
		for (Long fsId : fsIdToServicesMap.keySet()) {
			Services s = fsIdToServicesMap.get(fsId);
			if (s.hasNfs() && !fsId.equals(regFsId)) {
				++n;
			}
		}
		return n;
	}

    /*
    * If the license has a node limit, every node with registered services counts;
    * otherwise only nodes running the given service type are counted.
    * A re-registering node is not counted twice.
    * */
    int getNumActiveNodes(Long fsId, LicenseManager lm, ServiceType serviceType) {
        // With a license node limit, or for MFS, the count is all tracked nodes; for NFS it is
        // live NFS nodes already excluding fsId. For MFS and limited licenses an already tracked
        // fsId is subtracted, so a node re-registering with 5 tracked sees 4.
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
        // Services entries are created only for MFS and NFS; the other types never dereference
        // svcs.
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
    /**
     * Removing the last service drops the entry, which lowers the license node count.
     */
    private void markMfsDown(FileServer s) {
        Long fsId = s.getFileServerId();
        Services svcs = fsIdToServicesMap.get(fsId);
        if (svcs == null) {
            return;
        }

        svcs.markMfsDown(fsId);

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
    /**
     * Delegates to Util; getFileServerPropertiesFromPli and the refresh paths treat the result as
     * the node path of an instance location.
     */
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
        String nodeName = getParentInTopology(networkLocation);
        return getParentInTopology(nodeName);
    }
    /**
     * Rack /data/r1 and host h1 give /data/r1/h1.
     */
    public static String getNodePathFromRackPath(String rack, String hostname) {
        return rack + "/" + hostname;
    }
    /**
     * Rack /data/r1, host h1 and port 5660 give /data/r1/h1/5660.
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
        // Positive index keeps that many levels: 2 on /data/r1/h1 gives /data/r1, while 3 finds no
        // more slashes and returns null. Negative removes levels: -1 gives /data/r1, -2 /data, -3
        // reaches the leading slash and returns null.
        Integer topoIndex = conf.getCldbLocalVolumeTopologyTrimIndex();

        if (topoIndex != null && topoIndex != 0) {
            int index = 0;

            if (topoIndex > 0) {
                for (int i = 0; i < topoIndex; i++) {
                    index = localVolumeTopology.indexOf("/", index + 1);

                    if (index < 0) {
                        break;
                    }
                }
            } else {
                topoIndex = -topoIndex;

                index = localVolumeTopology.length();

                for (int i = 0; i < topoIndex; i++) {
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
        // Walks up from the parent of newTopology until a level has at least as many nodes as the
        // larger replication factor; if none does, returns the level with most nodes seen. A
        // parent equal to the root returns newTopology itself.
        String currentTopology = getParent(newTopology);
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
            // Remembers the most populated level seen, for the fallback after the root is reached.
            if (nodeInCurrentTopo > topoGraph.getNodeSelector(currentTopoWithMaxNodes).numNodes()) {
                currentTopoWithMaxNodes = currentTopology;
            }
            currentTopology = getParent(currentTopology);

            if (currentTopology == null) {
                /* No parent left, fall back to the root */
                return "/";
            }
        }
        return currentTopoWithMaxNodes;
    }
    public void updateMfsInstancesInfo() {
        // Flags every instance to refresh its instance summary.
        topoLock.writeLock().lock();

        try {
            this.fsIdToFSMap.forEach((fsid, fs) -> fs.setUpdateMfsInstancesInfo(true));
        } finally {
            topoLock.writeLock().unlock();
        }
    }
    /**
     * Exposes the lock so external callers can hold it around Locked methods.
     */
    public ReadWriteLock getTopoLock() {
        return topoLock;
    }
    public Services getListOfServices(Long fsId) {
        return fsIdToServicesMap.get(fsId);
    }
    public void removeServicesForFileServer(Long fsId) {
        fsIdToServicesMap.remove(fsId);
    }
    /**
     * These gateway calls need setGatewayHandler to have been called.
     */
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

        // When both are given, the file server's name and previous stats win over the NFS
        // server's. Used memory above total is clamped: total 8000 MB and used 9000 MB become
        // 8000. A missing used-memory field copies the whole memory and swap group from previous
        // stats when they have a total.
        String hostinfo = "";
        com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatStats oldStats = null;
        if (nfs != null) {
            hostinfo = "nfs server " + nfs.getHostname() + "(" + nfs.getServerID() + ") ";
            oldStats = nfs.getHbStats();
        }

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
        // The original object is returned when nothing changed, so callers can compare by
        // identity.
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
        // topoBldr receives the last path checked. A local volume checks its local topology first;
        // with one replica an empty local topology is final, otherwise the global topology
        // decides. Any node in the checked topology means not empty.
        CLDBProto.VolumeProperties volProp = volInfo.getVolumeProperties();
        String path = volProp.getTopology().getTopologyRestricted();
        if (checkLocalTopology && volProp.getLocalVolume() && volProp.hasLocalTopology()) {
            path = volProp.getLocalTopology().getTopologyRestricted();
        }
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
                topoBldr.setLength(0);
                topoBldr.append(path);
            }
            cluster = topoGraph.getNodeSelector(path);
            return cluster == null || cluster.numNodes() == 0;

        }
        return true;
    }
    public int getActiveStoragePoolCount(String topology) {
        // The topology must have a node selector; the count sums heartbeating pools of each
        // instance in it.
        int count = 0;
        TopoGraph.NodeSelector nodeSelector = topoGraph.getNodeSelector(topology);
        Set<Long> clusterFsids = nodeSelector.getClusterFsids();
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
