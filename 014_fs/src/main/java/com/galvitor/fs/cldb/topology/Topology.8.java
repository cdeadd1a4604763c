package com.galvitor.fs.cldb.topology;
import com.galvitor.cliframework.util.FilterUtil;
import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.alarms.Alarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.listsorter.AlarmedNodesListCreatorImpl;
import com.galvitor.fs.cldb.listsorter.NodeSorter;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.util.TopologyResolver;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.license.LicenseListener;
import com.galvitor.fs.proto.Common;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Topology implements LicenseListener {
  private Map<Long, FileServer> fsIdToFSMap;
  // Map of server-id to the Fileserver properties.
  private Map<Long, CLDBProto.FileServerProperties> fsIdToFSProperties;
  CLDBConfiguration conf;
  private TopologyResolver hostNameToRackMapping;
  private static Pattern validTopologyName = Pattern.compile("[A-Za-z0-9\\/\\._\\-]+");
  public static String validTopologyCharacters = "/A-Za-z0-9._-";


  public static final Logger LOG = LogManager.getLogger(Topology.class);
  private static NodeSorter alarmedNodeSorter = new NodeSorter("alarmedNodeSorter", new AlarmedNodesListCreatorImpl());
  /**
   * Returns 22 when filtering throws, and 0 otherwise. Sorting defaults to hostname.
   */
  private int alarmedNodesList(CLDBProto.FileServerListRequest listReq, BitSet columns, CLDBProto.FileServerListResponse.Builder resp) {
    CLDBProto.ListSortKey sortKey = listReq.hasSortKey() ? listReq.getSortKey() : CLDBProto.ListSortKey.NodeHostname;
    List<Filterable> alarmedNodes = alarmedNodeSorter.getSortedList(sortKey);

    // Apply filters.
    try {
      alarmedNodes = FilterUtil.applyFilters(alarmedNodes, listReq.getFilterList(), null);
    } catch (Exception e) {
      LOG.warn("Exception while applying filters to alarmed node list", e);
      return 22;
    }

    // Total is the filtered count taken before paging, not the size of the returned page.
    resp.setTotal(alarmedNodes.size());

    // Apply 'from' and 'max' params.
    CLIProto.Limiter limiter = listReq.hasLimiter() ? listReq.getLimiter() : null;
    // Descending order is applied when taking the from/max slice, not by sorting again.
    if (listReq.hasSortDescending() && listReq.getSortDescending()) {
      alarmedNodes = FilterUtil.getReversedSubList(alarmedNodes, limiter);
    } else {
      alarmedNodes = FilterUtil.getSubList(alarmedNodes, limiter);
    }

    resp.addAllInfo(buildFileServerInfos(alarmedNodes, columns, listReq, false));
    return 0;
  }

    /**
     * Keeps only the NFSServer entries, in their original order.
     */
    private List<NFSServer> getNFSServerList(List<Filterable> fileServers) {
        List<NFSServer> nfsList = new ArrayList<>(fileServers.size());
        for (Filterable f : fileServers) {
            if (f instanceof NFSServer) {
                nfsList.add((NFSServer) f);
            }
        }
        return nfsList;
    }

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
    // The CpuUtil column is filled from the idle figure, not a utilisation figure.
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
    CLDBProto.FileServerHeartbeatStats.Builder hbstatBuilder = CLDBProto.FileServerHeartbeatStats.newBuilder();
    // On the first call this is the default instance with zeros, so the sums below start from this
    // instance's own values. Capacity 100 then 200 gives 300.
    CLDBProto.FileServerHeartbeatStats curStats = fsBuilder.getHbStats();
    // With pre-aggregated stats, the primary's figures already cover every instance. A non-primary
    // call returns with fsBuilder unchanged.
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
    // This instance's resync slots are reduced by sourceOfResyncCount before being added to the
    // running total. With 8 slots and 3 in use as source, it adds 5.
    if (stats.hasNumResyncSlots() && columns.get(CLDBProto.NodeInfo.NumResyncSlots_VALUE)) {
      int totalResyncSlots = stats.getNumResyncSlots() - sourceOfResyncCount;
      if (curStats.hasNumResyncSlots()) {
        totalResyncSlots += curStats.getNumResyncSlots();
      }
      hbstatBuilder.setNumResyncSlots(totalResyncSlots);
    }

    // Per-node stats are not summed. They come from the primary's report, and a non-primary call
    // keeps what is already accumulated.
    if (isPrimary) {
      populateHbStats(columns, hbstatBuilder, stats);
    } else {
      populateHbStats(columns, hbstatBuilder, curStats);
    }

    // Uptime and flags are always overwritten by the latest instance, whatever columns ask for.
    hbstatBuilder.setCpuUptime(stats.getCpuUptime());
    hbstatBuilder.setServerFlags(stats.getServerFlags());
    fsBuilder.setHbStats(hbstatBuilder.build());
  }

  /**
   * Merges per-duration counters by duration value. Existing [60,300] merged with new [300,900]
   * gives [300 summed, 900 new only, 60 existing only]. New durations come first, then leftover
   * existing ones.
   */
  void addDbStats(CLDBProto.FileServerInfo.Builder builder, CLDBProto.DbNodeStats dbStats) {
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
      // Matching the same index first avoids the linear scan when both lists share an order.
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

  /**
   * "rack1" becomes "/default-rack/rack1", and "//a///b/" becomes "/a/b". Each slash is compared
   * with the previous input character, so any run of slashes collapses to one.
   */
  public String normalizeLocation(String location) {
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

    // Relative paths return here, so their trailing slash is kept: "r1/" gives
    // "/default-rack/r1/".
    if (!location.startsWith("/")) {
      location = "/default-rack/" + location;
      return location;
    }

    if (location.endsWith("/")) {
      location = location.substring(0, location.length() - 1);
    }
    return location;
  }


  /**
   * A valid topology is non-empty, starts with "/", uses only validTopologyCharacters and is at
   * most 128 characters. The character check runs before the length check.
   */
  public boolean isValidFileServerTopology(String topology) {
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
    // An explicit rackPath skips both the resolver and validation.
    if (rackPath != null) {
      return rackPath + "//default-rack";
    }
    String rackLocation = hostNameToRackMapping.resolve(hostIp, hostName);
    // Resolver output that fails validation falls back to the configured default topology.
    if (!isValidFileServerTopology(rackLocation)) {
      LOG.debug("Using default topology for {} since resolver returned invalid topology {}",
                hostIp, rackLocation);
      rackLocation = conf.cldbDefaultNodeTopology() + "//default-rack";
    }
    return rackLocation;
  }

  private String fetchNetworkLocation(String id, String ip, int port, String rackPath) {
    String networkLocation = id;
    // An id that already starts with "/" is taken as a full network location.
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
      // No hostname is passed, so the resolver has only the IP to go on.
      return getRack(hostip, null, null).trim()+ "/" + hostip;
  }
  public List<FileServer> getFileServers() {
    // A new list is returned, so callers can change it without touching fsIdToFSMap.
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

  /**
   * Unknown servers give 0. SP ids the manager does not know are not counted.
   */
  public int getNumActiveStoragePoolsOnFileServer(long fsId) {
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

  private StoragePoolManager spManager;

  public boolean isClusterDareReady() {
    List<String> liveNonDareSps = null;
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
    if (!conf.isDareEnabled()) return true;
    return fs.isDareSpPresent();
  }

  public boolean isSpDareCompatible(StoragePool sp) {
    // A null pool is never compatible, even when DARE is disabled.
    if (sp == null) return false;
    if (!conf.isDareEnabled()) return true;
    return sp.isDareEnabled();
  }

  public boolean isSpDareCompatible(String spid) {
    return isSpDareCompatible(spManager.getStoragePool(spid));
  }

  private Map<String, List<String>> getHostSpidMap(List<String> spList) {
        // A TreeMap keeps hostnames sorted, so the alarm shows the alphabetically first hosts.
        Map<String, List<String>> hostSpMap = new TreeMap<String, List<String>>();
          for (String spid: spList) {
               StoragePool sp = spManager.getStoragePool(spid);
               // SPs with no known pool or owning server are left out of the map.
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
      if (!conf.isDareEnabled()) return;
      Alarms alarms = CLDBServerHolder.getInstance().getAlarmHandle();
      List<String> liveNonDareSps = new ArrayList<String>();
      // The percentage is not used here. Only the list filled by this call is read.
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
      // At most 10 hosts are named, so the alarm text stays short. The message says the list is
      // incomplete.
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
      // Servers with 10 or fewer SPs are skipped, and their ids are taken out of the set so they
      // never count as purged.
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
      // activeSpIds is a set, so a duplicate id in the server's list makes these sizes differ.
      // That server is then skipped, and its purgable ids stay in the caller's set.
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
    LOG.info("removeUnreportedEmptySPs: Removed Empty SPs were: {} SPs: {}",
             emptyUnreportedSpIds.size(), emptyUnreportedSpIds);
  }
}
