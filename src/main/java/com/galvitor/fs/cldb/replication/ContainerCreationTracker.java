/*
 * Tracks in-flight container copy creations keyed by container id, keeping one
 * CopyContainerWorkItem per container that gathers every target copy added for it. Callers
 * register copies with add and query progress with isCopyCreateInProgress. Finished work is pruned
 * through removeCompletedReplicationsInfo or removeRebuiltContainers, which drop a container's
 * entry once its work item is empty and add the results to running counters that getMetrics
 * reports. One shared instance is built at class load and bound to the Topology instance.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ContainerCreationTracker {

  private final Topology topology;
  /**
   * A concurrent map, so unsynchronized readers such as isCopyCreateInProgress and
   * getNumActiveContainerCopyCreates can run alongside the synchronized mutators.
   */
  private final Map<Integer, CopyContainerWorkItem> containersList =
            new ConcurrentHashMap();
  private long numContainersCopied;
  private long numMBCopied;
  private int numEcContainersRebuilt;

  private ContainerCreationTracker() {
    topology = Topology.getInstance();
  }

  private static ContainerCreationTracker INSTANCE = new ContainerCreationTracker();

  public static ContainerCreationTracker getInstance() {
    return INSTANCE;
  }

  /**
   * Clears the work items and the EC rebuild count only; numContainersCopied and numMBCopied keep
   * their totals.
   */
  void reset() {
    containersList.clear();
    numEcContainersRebuilt = 0;
  }

  public synchronized void add(int cid, int containerSize, String toSpId, long toFsId, long resyncSrcFsId,
                   ReplicationHandlerThread.CopyCallerContext copyCaller) {
    // The get-then-put runs under the instance lock, so two adds for the same cid share one work
    // item instead of one replacing the other.
    CopyContainerWorkItem wi = containersList.get(cid);
    if (wi == null) {
      wi = new CopyContainerWorkItem(cid);
      containersList.put(cid, wi);
    }
    wi.addCopy(containerSize, toSpId, toFsId, resyncSrcFsId, copyCaller);
  }

  public synchronized void add(int cid, int containerSize, String toSpId, long toFsId,
                               ReplicationHandlerThread.CopyCallerContext copyCaller) {
    CopyContainerWorkItem wi = containersList.get(cid);
    if (wi == null) {
      wi = new CopyContainerWorkItem(cid);
      containersList.put(cid, wi);
    }
    wi.addCopy(containerSize, toSpId, toFsId, copyCaller);
  }

  public boolean isCopyCreateInProgress(int cid) {
    return (containersList.get(cid) != null);
  }

  public boolean isCopyCreateInProgress(int cid, long toFsId, ReplicationHandlerThread.CopyCallerContext copyCaller) {
    CopyContainerWorkItem wi = containersList.get(cid);
    // True only when cid has a work item and that item reports a copy to toFsId for this caller
    // context.
    return (wi != null) && wi.isCopyCreateInProgressOnFs(toFsId, copyCaller);
  }
  
  public void removeCompletedReplicationsInfo() {
    for ( Iterator<CopyContainerWorkItem> it = containersList.values().iterator(); it.hasNext();) {
        CopyContainerWorkItem wi = it.next();
        // The returned list holds the number of completed copies at index 0 and their size in MB
        // at index 1; both are added to the running totals.
        List<Integer> copiedReplicasInfo = wi.removeCompletedMoves();
        numContainersCopied += (long) copiedReplicasInfo.get(0);
        numMBCopied += (long) copiedReplicasInfo.get(1);
        // The emptiness check and the removal share the lock with add, so a copy added at the same
        // moment is not lost with the entry.
        synchronized (this) {
          if(wi.isEmpty()) {
            containersList.remove(wi.getCid());
          }
        }
    }
  }

  public MetricsProto.RereplicationMetrics getMetrics() {
    return MetricsProto.RereplicationMetrics.newBuilder().setNumContainersCopied(numContainersCopied)
                .setNumMBCopied(numMBCopied)
                .setNumEcContainersRebuilt(numEcContainersRebuilt)
                .build();
  }

  public int getNumActiveContainerCopyCreates() {
    return containersList.size();
  }

  public synchronized List<CLDBProto.ActiveContainerCopyCreate> 
                                      getActiveContainerCopyCreates() {
    List<CLDBProto.ActiveContainerCopyCreate> acList = new ArrayList();
    Iterator<CopyContainerWorkItem> workIter = containersList.values().iterator();
    while (workIter.hasNext()) {
        CopyContainerWorkItem wi = workIter.next();
        CLDBProto.ActiveContainerCopyCreate copy = 
            CLDBProto.ActiveContainerCopyCreate.newBuilder()
                              .setContainerId(wi.getCid())
                              .setStartTime(wi.getStartTime())
                              .addAllReplicas(wi.getActiveContainerCopyCreates())
                              .build();
      acList.add(copy);
    }
    return acList;
  }

  public void rollbackInTransitInfo(Common.Server destServer, int containerId) {
    // Clears the in-transit mark for containerId on the destination file server and on its chosen
    // storage pool, skipping either one that the topology does not return.
    FileServer fs = topology.getFileServerFromId(destServer.getServerId());
    if (fs != null) {
      fs.clearInTransitContainer(containerId);
    }
    StoragePool sp = topology.getStoragePool(destServer.getChosenSp());
    if (sp != null) {
      sp.clearInTransitContainer(containerId);
    }
  }

  public synchronized void removeRebuiltContainers(List<Integer> rebuiltContainers) {
    for (int cid : rebuiltContainers) {
      CopyContainerWorkItem copyRecord = containersList.get(cid);
      if(copyRecord == null) continue;

      // A rebuild is counted only when the work item reports that it removed a replica; cids
      // without an entry were already skipped above.
      if (copyRecord.removeRebuiltReplica()) {
        numEcContainersRebuilt++;
      }

      if (copyRecord.isEmpty()) {
        containersList.remove(cid);
      }
    }
  }
}
