/*
 * Tracks a volume's replicated logical size and the storage capacity behind its topology. Callers
 * add container sizes one at a time. The capacity is computed on first request and then cached.
 */
package com.galvitor.fs.cldb.balancers;

import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.cldb.topology.TopoGraph;

import java.util.List;
import java.util.Set;

public class VolumeInfo {
  private int volumeId;
  private long logicalSize;
  private int replFactor;
  private String volumeTopology;
  /**
   * Stays null until the first getTopologyCapacity call.
   */
  private Long topologyCapacity; //capacity of nodes in topology, if available

  public VolumeInfo(int volumeId, String topology, int replFactor) {
    this.volumeId = volumeId;
    this.replFactor = replFactor;
    volumeTopology = topology;
  }
  
  public int getVolumeId() {
    return volumeId;
  }

  public void addContainerSize(int containerSize) {
    // Scales each container by the replication factor, so with replFactor 3 a 100-unit container
    // adds 300.
    logicalSize += (replFactor * containerSize);
  }

  public long getLogicalSize() {
    return logicalSize;
  }

  public int getReplFactor() {
    return replFactor;
  }

  /**
   * Caches the first result, zero included, so later topology changes are not reflected.
   */
  public synchronized long getTopologyCapacity() {
    if (topologyCapacity == null) {
      topologyCapacity = computeTopologyCapacity(volumeTopology);
    } 
    return topologyCapacity;
  }
  
  /**
   * Sums MB capacity over the storage pools of each file server the topology's selector picks,
   * returning 0 when there is no selector or node set.
   */
  private long computeTopologyCapacity(String volTopology) {
    long capacity = 0L;
    Topology topology = Topology.getInstance();
    TopoGraph.NodeSelector nodeSelector = TopoGraph.getInstance().getNodeSelector(volTopology);
    if (nodeSelector == null) {
      return 0L;
    }
    Set<Long> topologyNodes = nodeSelector.getClusterFsids();
    if (topologyNodes == null) {
      return 0L;
    }
    for (Long fsId : topologyNodes) {
      FileServer fileServer = topology.getFileServerFromId(fsId);
      if (fileServer == null) {
        continue;
      }
      List<String> spList = fileServer.getStoragePools();
      if (spList != null) {
        for (String spId : spList) {
          StoragePool sp = topology.getStoragePool(spId);
          // Skips pools that cannot be found or whose last heartbeat is marked invalid.
          if ((sp != null) && !sp.lastHeartBeatInvalid()) {
            capacity += sp.getCapacitySizeMB();
          }
        }
      }
    }
    return capacity;
  }
}
