/*
 * Sorts each container of one container group into active, inactive or unused by looking it up in
 * the active container map, and gathers the group's container infos, its active, inactive and
 * unused servers, and a resync flag along the way. populateReplState resets all state first, so
 * one instance can be reused across groups. The getters return the live lists rather than copies,
 * so a later populate or reset empties lists that a caller still holds. printCgReplState reports
 * whatever the last populate left behind.
 */
package com.galvitor.fs.cldb.ec;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class CgReplState {
  private static final Logger logger =
      LogManager.getLogger(CgReplState.class);
  private static final Topology topology = Topology.getInstance();
  private static final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

  private final List<Integer> inactiveCids = new ArrayList <>();
  private final List<Integer> unusedCids = new ArrayList <>();
  private final List<Integer> activeCids = new ArrayList <>();

  private final List<CLDBProto.ContainerInfo> cInfoList;
  private final List<Common.Server> activeServers = new ArrayList<>();
  private final List<Common.Server> inactiveServers = new ArrayList<>();
  private final List<Common.Server> unusedServers = new ArrayList<>();
  /**
   * Set when any active or inactive server of any container in the group has its resync flag
   * present and true.
   */
  private boolean isResyncing;
  /**
   * Counts containers whose master's file server is heartbeating; within populateReplState it
   * grows in step with activeCids.
   */
  private int numAvailableContainers;

  public CgReplState() {
    cInfoList = new ArrayList<>();
    numAvailableContainers = 0;
  }

  boolean addInactiveCid(Integer cid) {
    return inactiveCids.add(cid);
  }

  boolean addUnusedCid(Integer cid) {
    return unusedCids.add(cid);
  }

  boolean addActiveCid(Integer cid) {
    return activeCids.add(cid);
  }

  List<Integer> getInactiveCids() {
    return inactiveCids;
  }

  List<Integer> getUnusedCids() {
    return unusedCids;
  }

  List<Integer> getActiveCids() {
    return activeCids;
  }

  List<CLDBProto.ContainerInfo> getCInfoList() {
    return cInfoList;
  }

  List<Common.Server> getActiveServers() {
    return activeServers;
  }

  List<Common.Server> getInactiveServers() {
    return inactiveServers;
  }

  List<Common.Server> getUnusedServers() {
    return unusedServers;
  }

  boolean isResyncing() {
    return isResyncing;
  }

  int getNumAvailableContainers() {
    return numAvailableContainers;
  }

  void reset() {
    inactiveCids.clear();
    unusedCids.clear();
    activeCids.clear();
    activeServers.clear();
    inactiveServers.clear();
    unusedServers.clear();
    cInfoList.clear();
    isResyncing = false;
    numAvailableContainers = 0;
  }

  /**
   * Throws on the first container missing from the active container map, leaving the lists filled
   * only for the containers before it.
   */
  void populateReplState(CLDBProto.CgTableEntry cg) throws Exception {
    reset();
    for (CLDBProto.CgContainerInfo cgCInfo : cg.getContainersInfoList()) {
      Integer cid = cgCInfo.getContainerId();
      CLDBProto.ContainerInfo cInfo = ActiveContainersMap.getInstance().containerLookup(cid);
      if (cInfo == null) {
        throw new Exception("Missing ContainerInfo for cid " + cid
            + " of CG " + cg.getContainerGroupId());
      }
      cInfoList.add(cInfo);
      activeServers.addAll(cInfo.getAServersList());
      inactiveServers.addAll(cInfo.getIServersList());
      unusedServers.addAll(cInfo.getUServersList());
      // OR-ing keeps the flag set once any earlier container was found resyncing.
      isResyncing |= determineIfResyncing(cInfo.getAServersList(),
                                   cInfo.getIServersList());
      // A container with a master and at least one active server is counted as active only when
      // that master heartbeats. Either way, continue skips the epoch check, so a container with a
      // silent master lands in none of the three cid lists.
      if (cInfo.getMServer() != null && cInfo.getAServersCount() > 0) {

        FileServer masterFs = topology.getFileServerFromId(
            cInfo.getMServer().getServerId());
        if (masterFs.isServerHeartbeating()) {
          addActiveCid(cid);
          numAvailableContainers++;
        }
        continue;
      }

      // Without a master or active servers, the container is inactive if some inactive server
      // holds the latest epoch, and unused otherwise. For example, latest epoch 7 with inactive
      // servers at epochs 5 and 7 makes it inactive; epochs 5 and 6 would make it unused.
      boolean foundMaxEpoch = false;
      for (Common.Server s : cInfo.getIServersList()) {
        if (s.getEpoch() == cInfo.getLatestEpoch()) {
          foundMaxEpoch = true;
          break;
        }
      }
      if (foundMaxEpoch) {
        addInactiveCid(cid);
      } else {
        addUnusedCid(cid);
      }
    }
  }

  /**
   * An absent resync field counts as not resyncing; the first server with the field present and
   * true ends the search.
   */
  private boolean determineIfResyncing(List<Common.Server> aServersList,
      List<Common.Server> iServersList) {
    for (Common.Server server : aServersList) {
      if (server.hasResync() && server.getResync()) {
        return true;
      }
    }
    for (Common.Server server : iServersList) {
      if (server.hasResync() && server.getResync()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Logs only when verbose EC logging is on; context is a caller-supplied label that is echoed
   * into the message.
   */
  public void printCgReplState(CLDBProto.CgTableEntry cg, String context) {
    if (conf.isEcLoggingVerbose()) {
      logger.info(
          "[cg_repl_state] context: {} cgId: {} is_sealed: {} num_availabe: {} inactive cids: {} unused cids: {}",
          context, cg.getContainerGroupId(), cg.getIsSealed(), numAvailableContainers, getInactiveCids(),
          getUnusedCids());
    }
  }

}
