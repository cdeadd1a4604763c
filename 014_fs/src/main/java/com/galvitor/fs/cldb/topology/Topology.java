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
         * Each set starts with capacity 1.
         */
        private final HashSet<Long> mfs = new HashSet<Long>(1);
        private final HashSet<Long> nfs = new HashSet<Long>(1);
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
         * Loopback NFS instances also count as services here, alongside MFS and NFS.
         */
        boolean hasNoServices() {
            return nfs.size() == 0 && mfs.size() == 0 && loopBackNfs.size() == 0;
        }
    }

    private final int MAX_NON_DARE_FS_IN_ALARM = 10;

    private Map<Long, FileServer> fsIdToFSMap;
    private Map<Long, CLDBProto.FileServerProperties> fsIdToFSProperties;

    private final Map<Long, Services> fsIdToServicesMap;
    Map<Long, Server> fsIdToServerMap;

    private Set<Long> unreachableFsIds;
    ReadWriteLock topoLock;
    private Map<String, Server> fsHostNameToServerMap;
    private ClusterHosts clusterHosts;

    CLDBConfiguration conf;
    private TopologyResolver hostNameToRackMapping;

    private static Pattern validTopologyName = Pattern.compile("[A-Za-z0-9\\/\\._\\-]+");
    private final int topologyLengthMax = 128;
    /**
     * This lists the same characters that validTopologyName accepts; keep the two in step.
     */
    public static String validTopologyCharacters = "/A-Za-z0-9._-";


    /* Maps a file server's IP address to its fsId. */
    Map<CLDBRpcCommonUtils.IpAddr, Long> slaveIpToIdMap;
    long slaveIpMapLastRefreshed;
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

    public static Map<String, List<String>> runningServices;
    public static Map<String, List<String>> configuredServices;

    // Handle to the CLDB tables.
    private final Table tableStore;
    private long lastFSTimeSkewLogTime = 0;
    long lastLicenseLogMsg;
    private long lastInvalidTopoMsg = 0;

    private List<FileServer> toReReplicate;
    private List<FileServer> toReReplicateTimedOutVolumes;
    private Map<FileServer, List<String>> spsToReReplicate;
    private Map<FileServer, List<String>> spsToReReplicateTimedOutVolumes;

    private NFSHandler nfsHandler;
    private TierGatewayHandler gatewayHandler;
    private S3ServerHandler s3Handler;

    private static long unknownContainersFetchedMillis;
    private static int numUnknownContainers = 0;

    private CLDBProto.DummyProtobuf dummyProtoBuf;

    /**
     * These sorters are static, so every use within the JVM shares them.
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

        // The TreeMap keeps servers ordered by hostname.
        fsHostNameToServerMap = new TreeMap<String, Server>();
        fsIdToServerMap = new ConcurrentHashMap<Long, Server>();
        numActiveServers = new AtomicInteger(0);
        // This needs conf, which is set earlier in the constructor, so that assignment must stay
        // before this call.
        loadTopologyScript();

        toReReplicate = new ArrayList<FileServer>();
        toReReplicateTimedOutVolumes = new ArrayList<FileServer>();
        spsToReReplicate = new HashMap<FileServer, List<String>>();
        spsToReReplicateTimedOutVolumes = new HashMap<FileServer, List<String>>();
        containerAllocLists = ContainerAllocatorLists.getInstance();
    }

    private void init() {
        s3Handler = S3ServerHandler.getInstance();
        nfsHandler = NFSHandler.getInstance();
        nfsHandler.init();

        dummyProtoBuf = CLDBProto.DummyProtobuf.newBuilder().setDummyField(0).build();

        // The anonymous Timer subclass schedules the watcher in its initializer: first run after
        // 60 s, then every 60 s, on a non-daemon thread named TopoScriptWatcher.
        new Timer("TopoScriptWatcher"){{schedule(new TopoScriptWatcher(), 60*1000, 60*1000);}};

        topoGraph = TopoGraph.getInstance();
        topoGraph.setOuterClass(this);
        spManager = StoragePoolManager.getInstance();
        spManager.init(conf, tableStore, this);
        labelMgr = StorageLabelManager.getInstance();
    }

    public static synchronized Topology getInstance() {
        if (s_instance == null) {
            s_instance = new Topology();
            // s_instance is assigned before init() runs. A reentrant getInstance() from inside
            // init() on the same thread gets this instance back instead of building a second one.
            s_instance.init();
        }
        return s_instance;
    }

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
        // A topology script takes precedence over a table mapping file. Null and empty strings
        // both count as unset. With neither set, the mapping is a ScriptBasedMapping with a null
        // script.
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
    	private final Logger SMLOG = LogManager.getLogger("CLDBFsSummaryLogger");

        private long lastSummaryTime = 0;

        @Override
        public void run() {
            // Everything is caught because an exception escaping a TimerTask would stop the Timer
            // thread and end all later runs.
            try {
                hostNameToRackMapping.checkIfModified();
                LogNodeSummary();
            } catch(Throwable e) { }
        }

        private void LogNodeSummary() {
            if (!SMLOG.isInfoEnabled())
                return;
            // Only the master in read-write mode writes the summary.
            if (!conf.isMasterReadWrite())
                return;

            long nsec = conf.cldbFSSummaryLogIntervalSec();
            // An interval of 0 turns the summary off.
            if (nsec == 0)
                return;

            long now = System.currentTimeMillis();
            // Example: with nsec 300, a summary is written at most once every five minutes. The
            // first run logs at once because lastSummaryTime starts at 0.
            if (now - lastSummaryTime < nsec*1000)
                return;

            lastSummaryTime = now;
            for (FileServer fs : getFileServers()) {
                boolean inClusterNodes = topoGraph.contains(fs.getLocation());
                SMLOG.info("FS " + getFileServerString(fs.getFileServerId()) + " fsid " + fs.getFileServerId()
                           + " topology " + fs.getLocation() + " lastHeartbeat " + fs.getTimeSinceLastHeartbeat()
                           + " inClusterNodes " + inClusterNodes + " percentage " + fs.diskUsedPercentage()
                           + " used " + fs.diskUsedMB() + " capacity " + fs.diskCapacityMB());
                // A delta needs a previous snapshot. saveStats() runs after logging, so each delta
                // covers one summary interval.
                if (fs.hasPrevStats()) {
                    SMLOG.info("FSDelta " + getFileServerString(fs.getFileServerId()) + " containerCreates " 
                               + (fs.getContainerCreates() - fs.getPrevContainerCreates()));
                }
                fs.saveStats();
            }

            LoadTracker loadTracker = LoadTracker.getInstance();
            // Storage pool stats and fullness bins are read while holding the LoadTracker monitor.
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

            // The topology graph is printed under the topology read lock.
            topoLock.readLock().lock();
            try {
                topoGraph.printTopologyInfo();
            } finally {
                topoLock.readLock().unlock();
            }
        }
    }

    public void initKnownFileServers(Map<Long, CLDBProto.FileServerProperties> knownInstances) {
        Scanner fsPropertiesScanner = tableStore.getFileServerPropertiesScanner(false);
        for (Fileserver.KvMsg msg = fsPropertiesScanner.next(); msg != null; msg = fsPropertiesScanner.next()) {
            Long key = msg.getKey().getLongKey();
            try {
                // An entry that fails to parse is logged and skipped, and it is not added to
                // knownInstances or the external IP map.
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


    public boolean areOnSameRack(Set<Long> serverList) {
        if (serverList.isEmpty()) {
            return false;
        }
        String currentRack;
        Iterator<Long> iter;
        FileServer fs;
        iter = serverList.iterator();
        // Any fsId with no known file server makes the result false. A single known server yields
        // true.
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

    public boolean isAllActiveCopiesOnSameRack(CLDBProto.ContainerInfo cInfo) {
        Set<Long> aServerIdList = new HashSet<Long>();
        // Collecting into a set collapses duplicate server ids, so repeated entries do not affect
        // the rack check.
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
        // Every topology, including ROOT itself, lies under ROOT, and a topology counts as a
        // subtree of itself.
        if (s2.equals(Topology.ROOT) || s1.equals(s2))
            return true;
        // A plain prefix test would put "/data1" under "/data", so the next character must also be
        // the separator. Example: "/data/rack1" is under "/data" but "/data1" is not. If s1 starts
        // with s2 and differs from it, s1 is longer, so charAt cannot go out of range.
        return s1.startsWith(s2) && (s1.charAt(s2.length()) == Topology.PATH_SEPERATOR_CHAR);
    }

    /*
      Just a helper class to keep common information about cluster nodes.
    */
    private class ClusterHosts {
        private Map<CLDBRpcCommonUtils.IpAddr, ArrayList<Long>> clusterNodes;
        ClusterHosts() {
            clusterNodes = new Hashtable<CLDBRpcCommonUtils.IpAddr, ArrayList<Long>>();
        }

        public void addClusterNode(CLDBRpcCommonUtils.IpAddr host, Long fsId) {
            ArrayList<Long> nodes = clusterNodes.get(host);
            if (nodes == null) {
                nodes = new ArrayList<Long>();
            }
            // An fsId is stored at most once per host.
            if (!nodes.contains(fsId)) {
                nodes.add(fsId);
            }
            // The put is needed for a newly created list; for an existing one it puts back the
            // same object.
            clusterNodes.put(host, nodes);
        }

        public List<Long> getClusterNodes(CLDBRpcCommonUtils.IpAddr host) {
            return clusterNodes.get(host);
        }

        public void removeClusterNode(CLDBRpcCommonUtils.IpAddr host, Long fsId) {
            ArrayList<Long> nodes = clusterNodes.get(host);
            if (nodes == null)
                return;
            nodes.remove(fsId);
            // A host with no fsIds left is removed, so getClusterNodes returns null rather than an
            // empty list.
            if (nodes.size() == 0) {
                clusterNodes.remove(host);
            }
        }
    }

    public void checkClusterUsage() {
        int clusterUsedPercentage = ClusterStats.getInstance().getClusterUsedPercentage2();
        Alarms alarms = CLDBServerHolder.getInstance().getAlarmHandle();

        // At exactly 100% only the full alarm is raised, and the return leaves the almost-full
        // alarm in its current state. Below 100% the full alarm is cleared first.
        if (clusterUsedPercentage == 100) {
            alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTER_FULL, null, "Cluster disk usage full", null);
            return;
        }
        alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTER_FULL, null, null);
        // The threshold is inclusive: usage equal to the configured percentage raises the alarm.
        if (clusterUsedPercentage >= conf.cldbClusterAlmostFullPercentage()) {
            alarms.raiseAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTER_ALMOST_FULL, null, "Cluster disk usage almost full, configured value is "
                    + conf.cldbClusterAlmostFullPercentage() + "% percent", null);
        } else {
            alarms.clearAlarm(Common.AlarmId.CLUSTER_ALARM_CLUSTER_ALMOST_FULL, null, null);
        }
    }

    public void logFileServerTimeSkew(int intervalInMins, int startMins) {
        long curTime = System.currentTimeMillis();
        if (lastFSTimeSkewLogTime == 0) {
            // On the first call the last-log time is set back so the first log happens startMins
            // from now rather than a full interval later. Example: interval 60 and start 5 set it
            // to now minus 55 minutes, so logging starts after 5 more minutes.
            lastFSTimeSkewLogTime = System.currentTimeMillis() - ((intervalInMins - startMins) * 60 * 1000);
        }

        // The check is strict: logging happens only once more than intervalInMins has passed since
        // the last log.
        if (curTime - lastFSTimeSkewLogTime > (intervalInMins * 60 * 1000)) {
            lastFSTimeSkewLogTime = System.currentTimeMillis();
            TSLOG.info("Start logging: CLDB Time : {}", (new Date()).toString());
            topoLock.readLock().lock();
            try {
                // fsHostNameToServerMap is a TreeMap, not a concurrent map, so it is iterated
                // under the topology read lock.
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

    private void updateNumUnknownContainers(int numStaleContainers) {
        long curTime = System.currentTimeMillis();
        // An empty unknown map resets both cached values, so the next non-empty map forces a fresh
        // count.
        if (containers.unknownContainersMapSize() == 0) {
            unknownContainersFetchedMillis = 0;
            numUnknownContainers = 0;
        } else {
            // The cached count is recomputed only when the stale count drops below it
            // or the configured delay has elapsed.
            int elapsedMin = (int)((curTime - unknownContainersFetchedMillis) / (60*1000));
            // The cached count is refreshed when the stale count falls below it, because it can no
            // longer be accurate. While the timestamp is 0, the elapsed minutes count from the
            // epoch, so the first non-empty call always recomputes.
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
        updateNumUnknownContainers(numStaleContainers);
        // Unknown containers are taken out of the stale count, so they alone never hold the
        // cluster in restart mode.
        numStaleContainers -= numUnknownContainers;
        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        boolean restartMode = false;
        // Restart mode needs both counts strictly above their sentinels. Since every call sets the
        // flag, it is cleared as soon as either count falls to or below its sentinel.
        if ((numStaleContainers > conf.getStaleContainersSentinel()) &&
            (numStaleReportingFs > conf.getStaleReportingServersSentinel())) {
            restartMode = true;
        }

        // The flag is written on every call, both into and out of restart.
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

}
