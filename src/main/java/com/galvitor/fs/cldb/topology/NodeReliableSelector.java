package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.proto.Common;

import java.util.HashMap;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Describes the fault tolerance model consisting of file server nodes.
 */
public class NodeReliableSelector implements FaultToleranceSelector {
  private static final Logger logger = LogManager.getLogger(NodeReliableSelector.class);

  /**
   * Singleton; obtain it through getInstance.
   */
  private NodeReliableSelector() {
  }

  private static final Topology topology = Topology.getInstance();
  private static FaultToleranceSelector s_instance = new NodeReliableSelector();

  public static FaultToleranceSelector getInstance() {
    return s_instance;
  }

  /*
   * This checks if the supplied provisionally selected candidate can be added to the list of locations being
   * considered for certain containers.
   */
  @Override
  public boolean canSelect(FileServer candidate,
                           List<FileServer> chosenServers, boolean isInternal) {
    // For internal placement, dare-incompatible candidates are rejected before any colocation
    // check.
    if (isInternal && !Topology.getInstance().isFsDareCompatible(candidate)) {
      logger.trace("[canSelect] skipping dare-incompatible fileserver: {}", candidate.getFileServerId());
      return false;
    }
    // Rejects the candidate if any chosen server shares its node. An empty list accepts it.
    for (FileServer chosenLoc : chosenServers) {
      if (presentOnSameNode(candidate, chosenLoc)) {
        return (false);
      }
    }
    // This location satisfies fault tolerance constraints.
    return (true);
  }

  /* Returns true if this instance is on the same node as another instance.*/
  private boolean presentOnSameNode(FileServer candidate, FileServer chosenLoc) {
    if (logger.isTraceEnabled()) {
      logger.trace("[verifying colocation] candidate " +
              "fsId/pliId: {}/{} chosenLocation fsId/pliId {}/{}",
              candidate.getFileServerId(), candidate.getPliId(),
              chosenLoc.getFileServerId(), chosenLoc.getPliId());
    }
    // Node identity is compared by pli id, not by file server id.
    return (topology.instancesBelongToSameNode(candidate.getPliId(), chosenLoc.getPliId()));
  }

  // API for selecting the storage pool.
  // maxNumContainersPerRack and fsRackIdContainerIdMap are not used here.
  @Override
  public boolean canSelect(FileServer candidateFs,
                           String candidateSpId,
                           List<Common.Server> excludeList,
                           boolean isInternal,
                           int maxNumContainersPerRack,
                           HashMap<String, List<Integer>> fsRackIdContainerIdMap) {
    if (isInternal && !Topology.getInstance().isSpDareCompatible(candidateSpId)) {
      logger.trace("[canSelect] skipping dare-incompatible SP: {}", candidateSpId);
      return false;
    }
    // This check uses the file server id against each excluded server's id. An empty exclude list
    // accepts the candidate.
    for (Common.Server excludeServer : excludeList) {
      if (topology.instancesBelongToSameNode(candidateFs.getFileServerId(),
              excludeServer.getServerId())) {
        return false;
      }
    }
    // This location satisfies fault tolerance constraints.
    return (true);
  }

  //No bulk container selection for node mode clusters.
  @Override
  public int selectLocations(int numContainersToFind,
                             int maxNumContainersPerRack,
                             List<FileServer> candidateList,
                             List<FileServer> chosenList,
                             boolean internal)
          throws UnsupportedOperationException {
    // Always throws, so callers must pick locations one at a time through canSelect.
    throw new UnsupportedOperationException();
  }
}
