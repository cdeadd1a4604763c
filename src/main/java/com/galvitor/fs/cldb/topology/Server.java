/*
 * Tracks one cluster node: the ids of the MFS, NFS, tier-gateway and S3 services it hosts, one
 * chosen IP address, a DCA flag, and the NodeAlarms object that also holds the node's hostname.
 * The constructor puts the given server id into the id set that matches its type, creates the
 * alarms, picks an IP address and increments the node-count metric. Lookup methods resolve the
 * stored ids into service objects through the shared Topology singleton, skipping id 0. Only the
 * methods that read or change nfsIds lock on that set.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.alarms.NodeAlarms;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Server {
  private static final Logger LOG = LogManager.getLogger(Server.class);

  /**
   * Id value 0 is treated as "no id": the NFS setter and remover return early on it, and the NFS,
   * S3 and tier-gateway lookups skip it.
   */
  public static final long SERVER_INVALID_FS_NFS_ID = 0;

  private static final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();

  // use a static array len 0 for faster toArray calls
  static final Long[] s_LongArray = new Long[0];

  /**
   * Also holds the hostname: getHostname and setHostname read and write the alarm entity rather
   * than a field of this class.
   */
  private final NodeAlarms alarms;

  private static final Topology topology = Topology.getInstance();
  /**
   * MFS file server ids on this node; a non-empty set makes isPosixOnlyServer return false at
   * once.
   */
  public Set<Long> fsids = new HashSet<Long>();

  public enum ServerType {
    MFS,
    NFS,
    TIER_GATEWAY, 
    S3SERVER
  }

  // Storing the ID of the NFS or MFS server running on the
  // same machine in the server object so we can look it up
  // quickly without lots of running around the data structures
  public Set<Long> nfsIds = new HashSet<Long>();
  public Set<Long> tierGatewayIds = new HashSet<Long>();
  public Set<Long> s3ServerIds = new HashSet<>();

  private boolean dca;

  public CLDBRpcCommonUtils.IpAddr ipAddress;

  /**
   * Exactly one id set receives serverId, chosen by stype; the default branch adds nothing.
   * ipAddress may stay null when no usable address is found, and setIPAddress can fill it later.
   */
  public Server(String hostname, long serverId, ServerType stype, Table tableStore, List<Common.IPAddress> ips) {
    switch(stype) {
      case MFS:
        fsids.add(serverId);
        break;
      case NFS:
        nfsIds.add(serverId);
        break;
      case TIER_GATEWAY:
        tierGatewayIds.add(serverId);
        break;
      case S3SERVER:
        s3ServerIds.add(serverId);
        break;
      default:
    }
    alarms = new NodeAlarms(hostname, tableStore);
    // The IPv6-support flag is passed so the choice among the listed addresses can depend on
    // whether IPv6 is usable.
    ipAddress = Util.getOneIPAddress(ips, CLDBRpcCommonUtils.getInstance().isIpv6Supported());
    if (ipAddress == null) {
      LOG.error("Failed to get valid IPAddress");
    }

    metrics.noOfNodes.inc();
  }

  public String getHostname() {
    return alarms.getAlarmEntity();
  }

  public void setHostname(String entity) {
    alarms.setAlarmEntity(entity);
  }

  /**
   * Only the first non-null choice sticks: once ipAddress is set, later address lists are ignored,
   * and a failed choice leaves it null for the next call.
   */
  public synchronized void setIPAddress(List<Common.IPAddress> ips) {
    if (ipAddress != null) {
      // already set
      return;
    }
    ipAddress = Util.getOneIPAddress(ips, CLDBRpcCommonUtils.getInstance().isIpv6Supported());
    if (ipAddress == null) {
      LOG.error("Failed to get correct IPAddress");
    }
  }

  public CLDBRpcCommonUtils.IpAddr getIPAddress() {
    return ipAddress;
  }

  public NodeAlarms getAlarmHandle() {
    return alarms;
  }

  public void addFileServerId(long fsId) {
    fsids.add(fsId);
  }

  public void removeFileServerId(long fsId) {
    fsids.remove(fsId);
  }

  public boolean containsFileServerId(long fsId) {
    return fsids.contains(fsId);
  }

  /**
   * Returns true as soon as any one id in the array is present; an empty array returns false.
   */
  public boolean containsFileServerId(Long[] ids) {
    for(Long id: ids) {
      if (fsids.contains(id)) return true;
    }
    return false;
  }

  public boolean hasFileServers() {
    return (!fsids.isEmpty());
  }

  public Long[] getFileServerIds() {
    // Passing the shared zero-length array makes toArray allocate a new array of exactly the set's
    // size.
    return fsids.toArray(s_LongArray);
  }

  public void addS3ServerId(long id) {
    s3ServerIds.add(id);
  }

  public void removeS3ServerId(long id) {
    s3ServerIds.remove(id);
  }

  public boolean containsS3ServerId(long id) {
    return s3ServerIds.contains(id);
  }

  public boolean hasS3ServerId() {
    return (!s3ServerIds.isEmpty());
  }

  public void addTierGatewayId(long tgId) {
    tierGatewayIds.add(tgId);
  }

  public void removeTierGatewayId(long tgId) {
    tierGatewayIds.remove(tgId);
  }

  public boolean containsTierGatewayId(long tgId) {
    return (tierGatewayIds.contains(tgId));
  }
  public boolean hasTierGateways() {
    return (!tierGatewayIds.isEmpty());
  }

  public void setNFSServerId(long nfsId) {
    if (nfsId == SERVER_INVALID_FS_NFS_ID) {
      return;
    }
    synchronized(nfsIds) {
      nfsIds.add(nfsId);
    }
  }

  public void removeNFSServerId(long nfsId) {
    if (nfsId == SERVER_INVALID_FS_NFS_ID) {
      return;
    }

    synchronized(nfsIds) {
      nfsIds.remove(nfsId);
    }

    // The debug message reads nfsIds after the lock has been released.
    if (LOG.isDebugEnabled()) {
      LOG.debug("Removed nfsId: {} Remaining nfs Ids: {}", nfsId, Arrays.toString(nfsIds.toArray()));
    }
  }

  public Long[] getNFSServerIds() {
    Long[] ls;
    synchronized (nfsIds) {
      ls = nfsIds.toArray(s_LongArray);
    }
    return ls;
  }

  public boolean hasNFSServers() {
    return (!nfsIds.isEmpty());
  }

  /**
   * Resolves every non-zero tier-gateway id through Topology and adds each result as returned;
   * there is no null filtering here, unlike getNFSServers.
   */
  public List<TierGateway> getAllTierGateways() {
    List<TierGateway> allGws = new ArrayList<TierGateway>();
    TierGateway gateway = null;
    if (tierGatewayIds.size() > 0) {
      for (long id : tierGatewayIds) {
        if (id == 0) {
          continue;
        }
        gateway = topology.getTierGateway(id);
        allGws.add(gateway);
      }
    }

    return allGws;
  }

  /**
   * Returns the gateway for the first non-zero id that the HashSet iteration yields, so with
   * several ids the choice follows hash order; it returns null when no non-zero id exists.
   */
  public TierGateway getTierGateway() {
    TierGateway gateway = null;
    if (tierGatewayIds.size() > 0) {
      for (long id : tierGatewayIds) {
        if (id == 0) {
          continue;
        }
        gateway = topology.getTierGateway(id);
        break; 
        }
      }
      return gateway;
  }

  /**
   * Builds a snapshot while holding the nfsIds lock; ids that Topology cannot resolve are dropped
   * from the result.
   */
  public Set<NFSServer> getNFSServers() {
    Set<NFSServer> nfsSet;
    synchronized(nfsIds) {
      nfsSet = new HashSet<>(nfsIds.size());
      for (long nfsid: nfsIds) {
        if (nfsid == SERVER_INVALID_FS_NFS_ID) continue;
        NFSServer nfs = topology.getNFSServerFromId(nfsid);
        if (nfs != null) {
          nfsSet.add(nfs);
        }
      }
    }
    return nfsSet;
  }

  public Set<S3Server> getS3Servers() {
    Set<S3Server> s3Set;
    synchronized(s3ServerIds) {
      s3Set = new HashSet<S3Server>(s3ServerIds.size());
      for (long s3id: s3ServerIds) {
        if (s3id == 0) continue;
        S3Server s3 = topology.getS3Server(s3id);
        if (s3 != null) {
          s3Set.add(s3);
        }
      }
    }
    return s3Set;
  }

  /**
   * Ranks a state by the prefix of its enum name, testing the prefixes in order: a name starting
   * with "CRITICAL" gives 4, "MAINTENANCE" 3, "DRAINING" 2 and "HEALTHY" 0; any other name gives
   * 5.
   */
  public static int formatNodeState(CLDBProto.NodeState s) {
    String str = s.toString();

    if(str.startsWith("CRITICAL")) {
      return 4;
    }
    else if(str.startsWith("MAINTENANCE")) {
      return 3;
    }
    else if(str.startsWith("DRAINING")) {
      return 2;
    }
    else if(str.startsWith("HEALTHY")) {
      return 0;
    }
    return 5;
  }

  public void cleanup(){
    // Alarms are cleared only when no MFS, NFS or S3 ids remain; tier-gateway ids are not checked
    // here.
    if(fsids.isEmpty() && nfsIds.isEmpty() && s3ServerIds.isEmpty()){
      alarms.updateAllAlarms(false);
    }
  }

  public void setDCA(boolean b) {
    dca = b;
  }

  public boolean isDCA() {
    return dca;
  }

  /**
   * True only for a node with no MFS ids whose resolved NFS servers are all POSIX clients or
   * loopback NFS; a node with no NFS servers at all also returns true.
   */
  public boolean isPosixOnlyServer() {
    if (fsids.size() > 0) {
      // this file server has mfs
      return false;
    }
    // no mfs
    Set<NFSServer> servers = getNFSServers();
    for(NFSServer imp: servers) {
      if (!imp.isPosixClient() && !imp.isLoopBackNfs()) {
        // this is not a pure posix client or a loopbacknfs
        return false;
      }
    }
    // all good now either this node doesn't have any nfs running
    // or this node has only posix clients or loopbacknfs servers running
    return true;
  }
}
