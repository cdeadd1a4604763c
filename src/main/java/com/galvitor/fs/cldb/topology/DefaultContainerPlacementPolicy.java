/*
 * Picks file servers and storage pools to hold container replicas, either for a new container or
 * to re-replicate or move an existing one. New-container placement draws random nodes from a
 * topology node selector and filters them through canSelectFileServer over several passes, each
 * pass looser than the last. Re-replication instead walks the load tracker's storage-pool levels
 * under the tracker's lock and filters through canSelectStoragePool. Both paths climb to parent
 * topologies when the requested one yields nothing, unless topology must be honored. Accepted
 * candidates are recorded on shared singletons through tablet-assign and in-transit counters, so
 * later calls see them.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.Volumes;
import com.galvitor.fs.cldb.balancers.BalancerContext;
import com.galvitor.fs.cldb.balancers.VolumeBalancerContext;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeProperties;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.Server;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Stateless apart from singleton references and one Random, so the shared instance serves every
 * caller; the re-replication path serialises on the load tracker, while the new-container path
 * takes no lock of its own.
 */
public class DefaultContainerPlacementPolicy implements ContainerPlacementPolicy {
  private static final Logger LOG = LogManager.getLogger(DefaultContainerPlacementPolicy.class);

  protected Topology topology;
  protected CLDBConfiguration conf;
  protected TopoGraph topoGraph;

  /**
   * Shared by every GetRandomIndex this instance creates, so candidate order differs between
   * calls.
   */
  private Random rand = new Random();
  private StorageLabelManager labelManager;

  private ActiveVolumeMap volumeMap;
  private ActiveContainersMap containersMap;

  // Hands out random indices in [0, size) for a collection of size elements,
  // each index at most once; returns -1 once all indices have been used.
  private static class GetRandomIndex {
    /**
     * Must be positive, because getUnSeenIndex calls Random.nextInt(size), which throws for zero;
     * callers check for an empty node selector before building one.
     */
    int size;
    /**
     * Used only as a set of indices already handed out; the stored value always equals its key.
     */
    Hashtable<Integer, Integer> seenIndex;
    Random rand;

    GetRandomIndex(int size, Random rand) {
      this.size = size;
      this.rand = rand;
      this.seenIndex = new Hashtable<Integer, Integer>();
    }

    /**
     * Makes one random draw and, if that index is taken, scans linearly through every index so
     * that all of them are covered. For example, with size 4 and {0,1,2} seen, a draw of 1 is
     * taken, the redraw lands on 2, and the scan reaches 3 and returns it.
     */
    private int getUnSeenIndex() {
      int numTry = 1;
      int curTry = 0;
      int index = rand.nextInt(this.size);
      while (curTry < numTry) {
        curTry++;
        if (seenIndex.get(index) == null) {
          seenIndex.put(index, index);
          return index;
        }

        // This second draw is not checked directly; it only sets the start of the linear scan
        // below.
        index = rand.nextInt(this.size);
      }

      // Steps size times from index+1, wrapping with modulo, so the last step lands back on the
      // starting index and every index is visited.
      for (int cnt = 0; cnt < this.size; cnt++) {
        index = (index + 1) % this.size;
        if (seenIndex.get(index) == null) {
          seenIndex.put(index, index);
          return index;
        }
      }

      // Reached only when all size indices are in seenIndex, which tells the selection loop to
      // stop.
      return -1;
    }
  }

  /**
   * Protected so subclasses can reuse the singleton wiring; each reference is a process-wide
   * instance fetched once at construction.
   */
  protected DefaultContainerPlacementPolicy() {
    topology = Topology.getInstance();
    conf = CLDBConfigurationHolder.getInstance();
    topoGraph = TopoGraph.getInstance();
    labelManager = StorageLabelManager.getInstance();

    volumeMap = ActiveVolumeMap.getInstance();
    containersMap = ActiveContainersMap.getInstance();
  }

  /**
   * Built eagerly during class initialisation, so the singletons the constructor fetches must
   * already be obtainable when this class loads.
   */
  static private ContainerPlacementPolicy s_instance =
      new DefaultContainerPlacementPolicy();

  static public ContainerPlacementPolicy getInstance() {
    return s_instance;
  }

  // This function will check to see if the current server have already
  // selected
  // as a part of serverlist (based on their IPAddress)
  // If chosenFileServer exists in serverlist, it returns true else false.
  // If 'checkRack' is true and server share the same rack, it return true.
  private boolean isDupSelection(Server newServer,
                                 List<Server> serverlist,
                                 boolean checkRack,
                                 boolean checkSameNode) {
    // A null list means nothing was chosen yet, so no candidate can clash with it.
    if (serverlist == null) {
      return false;
    }

    // Get FileServer for new Server object
    FileServer candidateFS =
        topology.getFileServerFromId(newServer.getServerId());
    FileServer selectedFS;

    // Checks run in a fixed order for each existing replica: an exact server match, then a rack
    // match if checkRack is set, otherwise a same-node match if checkSameNode is set. With
    // checkRack on, the node check is never reached.
    for (Server currentReplica : serverlist) {
      // First do exact matches for servers
      if (Util.compareServers(currentReplica, newServer)) {
        if (LOG.isDebugEnabled()) LOG.debug("Chosen FileServer " +
                Util.printIPAddresses(newServer) +
                " exists in already selected list. Ignoring server.");
        return true;
      }

      // Now we need to compare for matching racks
      if (checkRack) {
        selectedFS = topology.getFileServerFromId(currentReplica.getServerId());
        // When either file server cannot be resolved, the rack cannot be compared, so the
        // candidate counts as a duplicate and is rejected rather than risking two replicas on one
        // rack.
        if (candidateFS == null || selectedFS == null) {
          LOG.debug("SelectedFsID: {} or candidateFsID: {} not found",
                  currentReplica.getServerId(), newServer.getServerId()+" not found");
          return true;
        } else if (selectedFS.getPathToRack()
                        .equals(candidateFS.getPathToRack())) {
          if (LOG.isDebugEnabled()) LOG.debug(
                  "Chosen FileServer " + Util.printIPAddresses(newServer) +
                          " shares rack as fileserver " +
                          Util.printIPAddresses(currentReplica) +
                          " in selected list. Ignoring server.");
          return true;
        }
      } else if (checkSameNode) {
        if (topology.instancesBelongToSameNode(newServer.getServerId(),
                currentReplica.getServerId())) {
          if (LOG.isDebugEnabled()) LOG.debug(
                  "Chosen instance " +
                          Util.printIPAddresses(newServer) +
                          " shares hostname as fileserver " +
                          Util.printIPAddresses(currentReplica) +
                          " in selected list. Ignoring server.");
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Applies the filters in order and stops at the first failure: a server must be present, the
   * server active and heartbeating, optionally not almost full relative to topoAvg, with storage
   * capacity, not blacklisted for this label, not excluded, DARE-compatible when required, and not
   * a duplicate. Callers pass the current replica list as chosenLocations and the other
   * containers' servers as otherContainersLocs.
   */
  protected boolean canSelectFileServer(FileServer fs, int topoAvg,
                                        boolean skipAlmostFullServers,
                                        boolean checkRack,
                                        boolean checkSameNode,
                                        boolean checkDare,
                                        List<Server> chosenLocations,
                                        List<Server> otherContainersLocs,
                                        List<Server> excludeServers,
                                        int labelId) {

    Common.Server server = fs.getServer();
    if (server == null) {
      LOG.debug("Ignoring fs {}...null IPAddress", fs.getFileServerId());
      return false;
    }

    // Formatting the address is skipped when debug logging is off; the empty string is then only
    // passed to debug calls that will not print.
    String formattedAddress = LOG.isDebugEnabled() ? Util.printIPAddresses(server) : "";

    if (!fs.isActive()) {
      LOG.debug("Ignoring fs {}...not active", formattedAddress);
      return false;
    }

    if (fs.lastHeartBeatInvalid()) {
      LOG.debug("Ignoring fs {}...not heartbeating", formattedAddress);
      return false;
    }

    // almostDiskFull is judged against the topology's average disk use, so a third pass can turn
    // this off when every node is relatively full.
    if (skipAlmostFullServers) {
      if (fs.almostDiskFull(topoAvg)) {
        LOG.debug("Ignoring fs {}...disks almost full...used_% {} topo_avg: {}", formattedAddress, fs.diskUsedPercentage(), topoAvg);
        return false;
      }
    }

    if (!fs.hasStorageCapacity()) {
      LOG.debug("Ignoring fs {}...no active sps", formattedAddress);
      return false;
    }

    if(fs.isBlackListedForCreates(labelId)) {
        return false;
    }

    // If this IP is in the exclude list, then skip it.
    if (inExcludeList(server, excludeServers)) {
      LOG.debug("Ignoring chosen fs {}...in exclude list", formattedAddress);
      return false;
    }

    // If dare is enabled we require the fileserver to have dare compatible disks.
    if (checkDare && !topology.isFsDareCompatible(fs)) {
      LOG.debug("Ignoring fs {}...no dare-supporting sps", formattedAddress);
      return false;
   }

    // If this IP is already chosen for another container previously,
    // then skip it.
    if (isDupSelection(server, otherContainersLocs, checkRack, checkSameNode)) {
      LOG.debug("Ignoring fs {}...chosen for another container", formattedAddress);
      return false;
    }

    // .. AND already chosen for another replica of this container, then skip it.
    if (isDupSelection(server, chosenLocations, checkRack, checkSameNode)) {
      LOG.debug("Ignoring fs {}...chosen for another replica", formattedAddress);
      return false;
    }

    LOG.debug("Selecting FileServer {}", formattedAddress);
    return true;
  }

  /**
   * Matches with Util.compareServers, the same comparison isDupSelection uses, so excluded and
   * chosen servers are identified the same way.
   */
  private boolean inExcludeList(Common.Server server,
                                List<Common.Server> excludeServers) {

    if (excludeServers == null) {
      return false;
    }

    for (Common.Server exclude : excludeServers) {
      if (Util.compareServers(exclude, server)) {
        return true;
      }
    }
    return false;
  }

  // Function to select numReplicas FileServers from the given cluster,
  // adding them to servers.
  protected void selectFileServers(TopoGraph.NodeSelector cluster,
                                   boolean skipAlmostFullServers,
                                   boolean checkRack,
                                   boolean checkSameNode,
                                   boolean checkDare,
                                   boolean useMastersList,
                                   int numReplicas,
                                   List<Server> servers,
                                   List<Common.Server> chosenServers,
                                   List<Common.Server> excludeServers,
                                   int labelId) {

    // Appends accepted servers to servers until it holds numReplicas, and returns early when every
    // node index has been tried. Replicas already in servers count toward the target, so a later
    // pass only fills the shortfall.
    FileServer fs;
    // A fresh index generator per call lets each relaxed pass reconsider every node, including
    // ones an earlier pass rejected.
    GetRandomIndex randIndex = new GetRandomIndex(cluster.numNodes(), rand);
    String nodeLocation;
    int index;
    // Computed once per pass, so every candidate in the pass is compared with the same average.
    int topoAvg = topology.getDiskUsedPercentage(cluster.getTopology());

    while (servers.size() < numReplicas) {
      index = randIndex.getUnSeenIndex();
      // All nodes have been drawn; the caller sees the shortfall through servers.size().
      if (index == -1) return;

      nodeLocation = cluster.getNode(index);
      fs = topoGraph.getFileServerFromLoc(nodeLocation);
      // A location with no file server still uses up its index, so it will not be drawn again in
      // this pass.
      if (fs == null) {
        continue;
      }

      if (LOG.isTraceEnabled()) {
        LOG.trace("[selectSomeServers] next candidate server: " + fs.printable());
      }
      // servers is passed as the chosen-replica list, so a server added here is rejected if drawn
      // again, and so is any server sharing its rack or node when those checks are on.
      if (canSelectFileServer(fs, topoAvg, skipAlmostFullServers,
          checkRack, checkSameNode, checkDare, servers, chosenServers, excludeServers, labelId)) {
        // Incrementing the tablet-assign counter changes the shared FileServer state before the
        // container is actually created on it.
        servers.add(fs.getServer());
        // Now say that a tablet got assigned to this file server.
        fs.incrNumTabletAssigns();
      }
    }
  }


  // Selecting from a preferred list is not supported here; always returns null.
  protected Server selectMasterFromPreferredList(
      TopoGraph.NodeSelector cluster, String path, boolean skipAlmostFullServers,
      boolean checkRack, boolean checkDare, List<Server> preferredServers, int labelId) {

    // Because this returns null, selectMasterServer always falls through to random selection
    // unless a subclass overrides this.
    return null;
  }

  /**
   * Namespace and data containers can have different replication factors, both read from the
   * active volume map.
   */
  private int getReplFactor(VolumeProperties volProps,
                            boolean forNameContainer) {
    return (forNameContainer ? volumeMap.getReplFactorForNameSpace(volProps)
        : volumeMap.getReplFactorForDataspace(volProps));
  }

  /**
   * Fills servers up to numReplicas in up to three passes, each looser than the last: across
   * racks, then across nodes within racks, then also allowing almost-full servers. Each pass keeps
   * what earlier passes added, and a shortfall after the last pass is left for the caller to
   * detect from servers.size().
   */
  @Override
  public void selectFileServers(VolumeProperties volProps,
                                String preferredTopology,
                                boolean honorTopology,
                                boolean honorLabel,
                                int numReplicas,
                                List<Server> servers,
                                List<Common.Server> chosenServers,
                                List<Common.Server> excludeServers,
                                ContainerPlacementStatus status,
                                boolean checkDare,
                                CLDBProto.ContainerType cntrType) {
    // Log the request
    if (LOG.isDebugEnabled()) {
      LOG.debug("[select_fileservers] volume: {} preferred_topo: {} num_replicas: {} cntrType: {} label: {} current_replicas: {} other_servers: {} exclude_locations: {}",
              volProps.getVolumeName(), preferredTopology, numReplicas, cntrType,
              labelManager.getLabelName(volProps,cntrType),
              serversToString(servers), serversToString(chosenServers), serversToString(excludeServers));
    }
    // minNodes of 1 means any non-empty selector is accepted, after climbing the topology if
    // honorTopology allows.
    TopoGraph.NodeSelector cluster = getNodeCluster(volProps,
        preferredTopology, honorTopology, honorLabel, cntrType, 1);
    // Returns with servers unchanged, which also keeps GetRandomIndex from being built with size
    // zero.
    if (cluster == null || cluster.numNodes() == 0) {
      return;
    }
    // Computed once and reused by every pass, so all passes apply the same blacklist label.
    int labelId = labelManager.getLabelId(volProps, cntrType);

    // 1. try across racks if we have multiple racks in the cluster
    // 2. try within the rack and across nodes
    // 3. retry without skipping almost full servers
    if (cluster.numRacks() > 1) {
      // The rack-separated pass is attempted only when there is more than one rack, since with one
      // rack every second candidate would share a rack.
      this.selectFileServers(cluster, true, true /* checkRack */,
          true /* checkSameNode */, checkDare,
          false /*use newly created list for containers */, numReplicas,
          servers, chosenServers, excludeServers, labelId);
      if (servers.size() == numReplicas) {
        return;
      }
    }

    // don't check racks
    this.selectFileServers(cluster, true, false /* checkRack */,
        true /* checkSameNode */, checkDare,
        false /* use newly created lists for containers */, numReplicas,
        servers, chosenServers, excludeServers, labelId);
    // Falls through to the third pass only if still short, which stops skipping almost-full
    // servers but keeps the same-node check.
    if (servers.size() == numReplicas) {
      return;
    }

    // don't filter out almost full servers
    this.selectFileServers(cluster, false, false /* checkRack */,
        true /* checkSameNode */, checkDare,
        false /* use newly created lists for containers */, numReplicas,
        servers, chosenServers, excludeServers, labelId);
  }

  /**
   * Each address gets a leading space, so a non-empty result starts with a space and a null list
   * yields an empty string.
   */
  String serversToString(List<Server> locations) {
    if (locations == null) return "";

    StringBuilder locationsStr = new StringBuilder();

    for (Common.Server location : locations) {
      locationsStr.append(" ").append(Util.printOneIpAddress(location));
    }
    return locationsStr.toString();
  }

  /**
   * Returns the first selector, from the given topology upward, that still has at least minNodes
   * nodes after the optional label filter. It returns null if nothing qualifies and climbing is
   * not allowed or the root has been reached.
   */
  private TopoGraph.NodeSelector getNodeCluster(VolumeProperties volProps,
                                                String volumeTopology,
                                                boolean honorTopology,
                                                boolean honorLabel,
                                                CLDBProto.ContainerType cntrType,
                                                int minNodes) {
    // Get the list of server that can support this volume
    if (volumeTopology == null) {
      // A null topology falls back to the volume's own configured topology.
      volumeTopology = Volumes.getVolumeTopology(volProps);
    }

    TopoGraph.NodeSelector cluster;
    // Get the server list deped on the honorTopology flag
    while (true) {
      cluster = topoGraph.getNodeSelector(volumeTopology);
      // The label filter applies only to a non-empty selector, and its result may be empty, which
      // the next check catches.
      if (!isEmptyTopology(cluster) && honorLabel) {
        cluster = cluster.selectNodesWithLabel(labelManager
            .getLabelId(volProps, cntrType));
      }
      if (!isEmptyTopology(cluster) && cluster.numNodes() >= minNodes) {
        break;
      }

      // honorTopology forbids widening the search, and "/" has no parent, so either case ends the
      // climb with no result.
      if (honorTopology || volumeTopology.equals("/")) {
        return null;
      }
      // drill up in selected topology to find more nodes
      volumeTopology = Topology.getParentInTopology(volumeTopology);
    }
    return cluster;
  }

  /**
   * Treats a null selector and one with zero nodes the same way.
   */
  private boolean isEmptyTopology(TopoGraph.NodeSelector cluster) {
    return cluster == null || cluster.numNodes() == 0;
  }

  // This returns one replica from level curLevel
  private Server selectReplicaFromLevel(LoadTracker tracker,
                                        int curLevel,
                                        int maxLevel,
                                        BalancerContext balancerContext,
                                        String chosenTopology,
                                        ContainerInfo cInfo,
                                        int containerSize,
                                        int volumeLabel,
                                        boolean honorLabel,
                                        List<Server> chosenServers,
                                        List<Server> excludeServers,
                                        boolean checkRack,
                                        boolean checkSameNode,
                                        Server srcServer,
                                        ContainerPlacementStatus status,
                                         VolumeProperties volProps) {
    // Scans one load level's storage pools in the tracker's iteration order and returns the first
    // acceptable one, tagged with its storage pool id through setChosenSp.
    int cid = cInfo.getContainerId();
    LOG.debug("Choosing replica for cid {} from level {} topology: {} numChosen: {}", cid, curLevel, chosenTopology, chosenServers.size());
    // Callers hold the tracker's monitor, so the pool collection and the requeue below are not
    // interleaved with other re-replication selections.
    Iterator<StoragePool> iterator = tracker.getStoragePools(curLevel).iterator();
    StoragePool dstSp;
    FileServer fs;
    Server server;
    while (iterator.hasNext()) {
      dstSp = iterator.next();
      String spid = dstSp.getSpId();
      fs = topology.getFileServerFromId(dstSp.getFileServerId());
      if (fs  == null) {
        LOG.debug("Failed to find fs with fsid {} for sp {}",
                dstSp.getFileServerId(), spid);
        continue;
      }

      server = fs.getServer();
      if (server == null) {
        LOG.debug("IPAddress (server) for nodeLocation {} is null ", fs.getLocation());
        continue;
      }

      // All checks are done by canSelectStoragePool; pools whose file server or server address is
      // missing are skipped before it is called.
      if (canSelectStoragePool(cInfo, containerSize,
          chosenTopology, volumeLabel, honorLabel, dstSp, fs, server,
          srcServer, checkRack, checkSameNode, maxLevel,
          chosenServers, excludeServers, balancerContext, status,
          volProps)) {
        // Mark the node as new assigned one
        dstSp.addInTransitContainer(cid, containerSize);
        // Reserving containerSize on both the pool and its file server makes this choice count
        // toward free-space and in-transit limits in later selections.
        fs.addInTransitContainer(cid, containerSize);
        if (LOG.isDebugEnabled()) {
          LOG.debug("Selecting FileServer " +
              Util.printIPAddresses(server));
        }
        // Requeues the pool after its load changed, so it can move to the position that matches
        // its new level.
        tracker.requeueStoragePool(dstSp);
        // Builds a copy of the server message with the chosen pool set, leaving the file server's
        // own Server value unchanged.
        return Server.newBuilder(server).setChosenSp(dstSp.getSpId()).build();
      }
    }
    // No pool on this level qualified; the caller moves on to the next level or pass.
    return null;
  }

  /**
   * Rejects a pool on the first failing rule. DARE compatibility of server and pool applies only
   * to non-kvstore containers. Then come exclusion, the source-server restriction, topology
   * membership, server and pool liveness, the balancer's move-in block, free space, duplicate or
   * rack or node clashes, and the level ceiling. Last come the skew, rack-violation, label and
   * in-transit rules.
   */
  private boolean canSelectStoragePool(ContainerInfo cInfo,
                                       int containerSize,
                                       String chosenTopology,
                                       int volumeLabel,
                                       boolean honorLabel,
                                       StoragePool dstSp,
                                       FileServer fs,
                                       Server server,
                                       Server srcServer,
                                       boolean checkRack,
                                       boolean checkSameNode,
                                       int maxLevel,
                                       List<Server> chosenServers,
                                       List<Server> excludeServers,
                                       BalancerContext balancerContext,
                                       ContainerPlacementStatus status,
                                        VolumeProperties volProps) {
    // excludeServers must not be null here, because isPresent iterates it without a null check.
    int cid = cInfo.getContainerId();
    String spid = dstSp.getSpId();

    // If dare is enabled we require the fileserver to have dare compatible disks.
    if (!conf.isKvStoreCid(cid)) {
      if (!topology.isFsDareCompatible(fs) ) {
        LOG.debug("Dare is enforced and server {} is not dare enabled",fs.getLocation());
        return false;
      } else if (!topology.isSpDareCompatible(spid)) {
        LOG.debug("Dare is enforced and sp {} on file server {} is not dare enabled",
                spid, fs.getLocation());
        return false;
      }
    }

    if (isPresent(server, excludeServers)) {
      return false;
    }
    // without the same-node check, only the source server itself is eligible
    if (!checkSameNode && srcServer != null && ! Util.compareServers(server, srcServer)) {
      // This applies only when checkSameNode is false and a source server is given, which in the
      // third re-replication pass happens when a balancer context is present.
      return false;
    }

    // Needed because the tracker's levels hold pools from the whole cluster, not just from the
    // chosen topology.
    if (!topology.isServerPartOfTopology(fs, chosenTopology)) {
      LOG.debug("Ignoring SP {}...not part of volume's topology {}", spid, chosenTopology);
      return false;
    }

    if (!fs.isActive()) {
      if (LOG.isDebugEnabled()) LOG.debug("Ignoring SP {}...FS {} is inactive", spid,
          Util.printIPAddresses(server));
      return false;
    }

    if (fs.lastHeartBeatInvalid()) {
      if (LOG.isDebugEnabled()) LOG.debug("Ignoring SP {}...FS {} not heartbeating", spid,
          Util.printIPAddresses(server));
      return false;
    }

    // The move-in block is honored only when a balancer is driving the move; plain re-replication
    // ignores it.
    if (balancerContext != null && fs.blocksMovesIn()) {
      if (LOG.isDebugEnabled()) LOG.debug("Ignoring SP {}...FS {} blacklisted as destination", spid,
          Util.printIPAddresses(server));
      return false;
    }

    if (dstSp.lastHeartBeatInvalid()) {
      LOG.debug("Ignoring SP {}...not heartbeating", spid);
      return false;
    }

    // do we have enough space?
    if (dstSp.freeMB() < containerSize) {
      // The sizes compared are containerSize and freeMB(), so the check assumes both are in
      // megabytes.
      LOG.debug("Ignoring SP {}....insufficient space. required: {} available: {}", spid, containerSize, dstSp.freeMB());
      return false;
    }

    if (isDupSelection(server, chosenServers, checkRack, checkSameNode)) {
      return false;
    }

    // Rejects pools that this container would push above maxLevel, the upper end of the caller's
    // level range.
    if (dstSp.wouldExceedMaxSpLevel(cid, containerSize, maxLevel)) {
      return false;
    }

    // By Java precedence this reads as (skew prevention off and not a volume balancer) or not
    // overweight. So the overweight test is skipped only in the first case, and otherwise the pool
    // passes only if the balancer does not report it as overweight.
    if (!conf.preventVolumeSkewByDbal() &&
        !(balancerContext instanceof VolumeBalancerContext) ||
        !isSpOverweight(balancerContext, cid, dstSp.getSpId(), containerSize)) {
      // Rack violation is consulted only for balancer moves and only when the configuration asks
      // to honor it.
      if (balancerContext != null &&
          conf.getDBalHonorRackViolation() &&
          balancerContext.isRackViolated(cInfo, srcServer, server, volProps)) {
        LOG.debug("Ignoring SP {}...Moving cid {} from {} to {} would cause rack violation",
            dstSp.getSpId(), cid, Util.printOneIpAddress(srcServer), Util.printOneIpAddress(server));
        return false;
      }

      // Label matching is enforced only when label-based storage is enabled and the caller asked
      // to honor labels.
      if (conf.isLabelBasedStorageEnabled() && honorLabel) {
        if (!dstSp.hasLabel(volumeLabel)) {
          LOG.debug("Ignoring SP {}...does not have the volume label {}", dstSp.getSpId(), labelManager.getLabelName(volumeLabel));
          return false;
        }
      }
      // also check if we are under the max containers to transit limit
      int maxInTransitContainers = conf.getMaxInTransitContainersPerSp();
      // The test is strictly greater than, so a limit of 4 still allows a pool with 4 in-transit
      // containers and rejects one with 5; a limit of zero or less disables the check.
      if (maxInTransitContainers > 0 && dstSp.getInTransitContainersCount() > maxInTransitContainers) {
        if (status != null) {
          status.setErrorCode(
                  ContainerPlacementStatus.ErrorCode.ResyncSrcSlotsUnavailable);
          status.appendMsg("SP " + spid + " on FS: " + fs.getFileServerId() +
                  " is eligible for replica location...but reached max in-transit containers limit of " +
                  maxInTransitContainers);
        }
        return false;
      }
      // Every rule has passed; the caller does the in-transit reservation.
      return true;
    }
    // Reached only when skew prevention applies and the balancer reports the pool as overweight.
    LOG.debug("Ignoring SP {}...Moving cid {} of size {} will cause volume skew", dstSp.getSpId(), cid, containerSize);
    return false;
  }

  /**
   * With no balancer context, no pool is ever considered overweight.
   */
  private boolean isSpOverweight(BalancerContext balancerContext,
                                 int cid,
                                 String spId,
                                 int containerSize) {
    return balancerContext != null &&
        balancerContext.isSpOverweight(cid, spId, containerSize);
  }

  /**
   * Matches with Util.compareServers, the same comparison the exclude list uses in the
   * new-container path.
   */
  private boolean isPresent(Server candidateFsServer,
                            List<Server> excludeServers) {
    for (Common.Server excludeServer : excludeServers) {
      if (Util.compareServers(excludeServer, candidateFsServer)) {
        if (LOG.isDebugEnabled()) LOG.debug("Candidate Server(FS) " +
            Util.printIPAddresses(candidateFsServer) +
            " already in excluded list. Ignoring server.");
        return true;
      }
    }
    return false;
  }

  // This routine selects one best server for container re-replication
  @Override
  public Server selectReplicaForRerepl(int cid,
                                       int sizeMB,
                                       VolumeProperties volProps,
                                       String preferredTopology,
                                       boolean honorTopology,
                                       boolean honorLabel,
                                       DiskFullness minLevel,
                                       DiskFullness maxLevel,
                                       BalancerContext balancerContext,
                                       List<Server> chosenServers,
                                       List<Server> excludeServers,
                                       ContainerPlacementStatus status,
                                       boolean allowSameRack,
                                       boolean allowSameNode,
                                       Server srcServer) {
    // The tracker must have been filled with storage-pool levels before any re-replication choice
    // can be made.
    LoadTracker tracker = topology.getLoadTracker();
    if (tracker.isNotInitialized()) {
      LOG.error("StoragePool bins have not been initialized");
      return null;
    }
    // Null bounds mean the full range, from level 0 to the tracker's last level inclusive.
    int startLevel = (minLevel == null ? 0 : minLevel.id());
    int endLevel = (maxLevel == null ? tracker.getNumLevels() - 1 : maxLevel.id());
    // The container record supplies its id and type, which drive the DARE exemption and the label
    // lookup.
    ContainerInfo cInfo = containersMap.containerLookup(cid);
    if (cInfo == null) {
      LOG.error("Unable to select location for re-replication of cid {} : "
          + "containerLookup failed", cid);
      return null;
    }
    // The label id comes from the container's own type, so namespace and data containers can
    // resolve to different labels.
    int volumeLabel = labelManager.getLabelId(volProps, cInfo.getContainerType());
    Server server = null;
    String prevTopology = null;
    String currentTopology = preferredTopology;
    if (currentTopology == null) {
      currentTopology = Volumes.getVolumeTopology(volProps);
    }
    // Each round tries the current topology, first honoring the label and then, if labels are
    // optional, ignoring it. Then it moves to the parent, continuing until a server is found,
    // topology must be honored, or "/" has just been tried.
    do {
      TopoGraph.NodeSelector cluster = topoGraph.getNodeSelector(currentTopology);
      // The label-honoring attempt is skipped for an empty topology, but the label-free attempt
      // below still runs when honorLabel is false.
      if (!isEmptyTopology(cluster)) {
        server = selectReplicaForRepl(cInfo, sizeMB,
            currentTopology, startLevel, endLevel, volumeLabel, true,
            balancerContext, chosenServers, excludeServers, srcServer,
            allowSameRack, allowSameNode,
            status, volProps);
      }
      if (server == null && !honorLabel) {
        server = selectReplicaForRepl(cInfo, sizeMB,
            currentTopology, startLevel, endLevel, volumeLabel, false,
            balancerContext, chosenServers, excludeServers, srcServer,
            allowSameRack, allowSameNode, status, volProps);
      }
      prevTopology = currentTopology;
      // Rounds use Topology.getParent here, while getNodeCluster climbs with
      // Topology.getParentInTopology.
      currentTopology = Topology.getParent(currentTopology);
    } while (server == null && !honorTopology && !prevTopology.equals("/"));

    // Null means every level, pass and reachable topology failed; status may carry the in-transit
    // limit reason.
    return server;
  }

  private Server selectReplicaForRepl(ContainerInfo cInfo,
                                      int containerSize,
                                      String chosenTopology,
                                      int startLevel,
                                      int endLevel,
                                      int volumeLabel,
                                      boolean honorLabel,
                                      BalancerContext balancerContext,
                                      List<Server> chosenServers,
                                      List<Server> excludeServers,
                                      Server srcServer,
                                      boolean allowSameRack,
                                      boolean allowSameNode,
                                      ContainerPlacementStatus status,
                                       VolumeProperties volProps) {
    int currentLevel;
    Server server;
    LoadTracker tracker = topology.getLoadTracker();

    // first look at all the speed classes with each storage pool being
    // on a different rack
    synchronized (tracker) {
      // First pass: every level from low to high, requiring a rack distinct from all chosen
      // replicas.
      for (currentLevel = startLevel; currentLevel <= endLevel; currentLevel++) {
        server = selectReplicaFromLevel(tracker,
            currentLevel, endLevel, balancerContext, chosenTopology,
            cInfo, containerSize, volumeLabel, honorLabel, chosenServers, excludeServers,
            true /* checkRack */, true /* checkSameNode */, srcServer, status, volProps);
        if (server != null) {
          return server;
        }
      }
      // drill down has been exhausted

      if (!allowSameRack) {
        // Callers that forbid sharing a rack get no result here, even if a same-rack candidate
        // exists.
        LOG.debug("Returning failure after first pass, allowSameRack: {} allowSameNode: {}", allowSameRack, allowSameNode);
        return null;
      }

      // do a pass with each storage pool being on a different node
      // but on the same rack.
      for (currentLevel = startLevel; currentLevel <= endLevel; currentLevel++) {
        // Second pass: same levels, rack sharing allowed but each replica still on a different
        // node.
        server = selectReplicaFromLevel(tracker,
            currentLevel, endLevel, balancerContext, chosenTopology,
            cInfo, containerSize, volumeLabel, honorLabel, chosenServers, excludeServers,
            false /* checkRack */, true /* checkSameNode */, srcServer, status, volProps);
        if (server != null) {
          return server;
        }
      }
      // Without same-node permission the search ends after the rack-relaxed pass.
      if (!allowSameNode) {
        LOG.debug("Returning failure after second pass, allowSameRack: {} allowSameNode: {}", allowSameRack, allowSameNode);
        return null;
      }
      // pass with storage pools on the same rack and the same node
      boolean checkSameNode = true;
      // With a balancer, turning off the same-node check also limits candidates to srcServer
      // itself, through the source-server rule in canSelectStoragePool.
      if (balancerContext != null) {
        checkSameNode = false;
      }
      // Third pass, where isDupSelection still rejects exact server matches with chosenServers
      // when checkSameNode is false.
      for (currentLevel = 0; currentLevel <= endLevel; currentLevel++) {
        server = selectReplicaFromLevel(tracker,
            currentLevel, endLevel, balancerContext, chosenTopology,
            cInfo, containerSize, volumeLabel, honorLabel, chosenServers, excludeServers,
            false /* checkRack */, checkSameNode, srcServer, status, volProps);
        if (server != null) {
          return server;
        }
      }
    }
    return null;
  }

  // This function selects a server for the master container of the volume.
  // The preferred list is tried first; otherwise a file server is chosen
  // the same way as for other containers.
  @Override
  public Server selectMasterServer(VolumeProperties volProps,
                                   String volumeTopology,
                                   CLDBProto.ContainerType cntrType,
                                   boolean honorTopology,
                                   boolean honorLabel,
                                   List<Server> preferredServers,
                                   List<Server> preferExcludeServers,
                                   ContainerPlacementStatus status,
                                   boolean checkDare) {

    // Climbs the topology like new-container placement unless honorTopology forbids it, and
    // returns null when nothing non-empty is found.
    TopoGraph.NodeSelector cluster = getNodeCluster(volProps,
        volumeTopology, honorTopology, honorLabel, cntrType, 1);
    if (isEmptyTopology(cluster)) {
      return null;
    }

    // First, check the preferred servers.
    if (preferredServers != null && preferredServers.size() > 0) {
      // The label used here is always the data-container label, regardless of cntrType.
      Server s = selectMasterFromPreferredList(cluster, cluster.getTopology(), true, true, checkDare,
          preferredServers, labelManager.getLabelId(volProps, CLDBProto.ContainerType.DataContainer));
      if (s != null) {
        return s;
      }
      // even if there are preferred servers, continue looking for other options
    }
    // servers is empty, so a single acceptance satisfies the target of 1; chosenServers stays
    // empty, so other containers' locations never restrict the master.
    List<Server> servers = new ArrayList<Server>();
    List<Server> chosenServers = new ArrayList<Server>();
    List<Server> excludeServers = new ArrayList<Server>();
    // preferExcludeServers must be non-null, since addAll on a null collection throws.
    excludeServers.addAll(preferExcludeServers);
    boolean skipAlmostFullServers = true;
    // Retries in a fixed order: first with excludes and skipping almost-full servers, then with no
    // excludes, then with excludes restored and almost-full servers allowed. After that it returns
    // null, so at most three attempts are made when excludes exist and two when they do not.
    while (true) {
      selectFileServers(cluster,
          skipAlmostFullServers, true, true /* checkSameNode */, checkDare,
          true /* use current existing list of containers, for master */, 1,
          servers,
          chosenServers,
          excludeServers, labelManager.getLabelId(volProps, CLDBProto.ContainerType.DataContainer));
      if (servers.size() == 1) {
        return servers.get(0);
      }
      // something is wrong. lets retry not using either almost full servers or
      // excludeServers
      if (excludeServers.size() > 0) {
        // Drops the excludes first, before accepting almost-full servers.
        excludeServers.clear();
      } else if (skipAlmostFullServers) {
        // Restores the excludes for the final attempt, which only relaxes the almost-full filter.
        skipAlmostFullServers = false;
        excludeServers.addAll(preferExcludeServers);
      } else {
        return null;
      }
    }
  }
}
