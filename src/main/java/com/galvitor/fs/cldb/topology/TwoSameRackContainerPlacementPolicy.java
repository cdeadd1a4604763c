/*
 * Keeps the cluster Topology passed to the constructor and returns it through getTopology as the
 * topology this placement policy works against.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.proto.Common;

import java.util.List;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TwoSameRackContainerPlacementPolicy extends ContainerPlacementPolicy
{
  /**
   * Stored exactly as given, with no null check, and returned unchanged by getTopology.
   */
  Topology clusterMap;
  Random rand;

  public static final Log LOG = LogFactory.getLog(TwoSameRackContainerPlacementPolicy.class);

  public TwoSameRackContainerPlacementPolicy(Topology clusterMap)
  {
    this.clusterMap = clusterMap;
  }

  @Override
  public Topology getTopology()
  {
    return this.clusterMap;
  }

  @Override
  public void selectFileServers(String path, int numReplicas, int chunkSize, List<Common.Server> servers, List<Common.Server> choosenServer, List<Common.Server> excludeServers, ContainerPlacementStatus status)
  {
  }
}
