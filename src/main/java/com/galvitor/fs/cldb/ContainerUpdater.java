/*
 * Writes changed container records to the key-value store through ActiveContainersMap and, only
 * after a write succeeds, hands each container's pending per-storage-pool commands to the
 * container command queue. Each public path builds a ContainerInfo from a MutableContainerInfo,
 * persists it, logs the change except for kvstore containers, and then queues work units. On a
 * nonzero store status, the single-container paths return null and queue nothing. The batch path
 * groups the non-kvstore containers into one store call along with storage pool table key
 * additions and removals.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerUpdater {
  private final Logger LOG = LogManager.getLogger(ContainerUpdater.class);
  /**
   * Created lazily on the first getInstance call. The synchronized accessor ensures only one
   * instance is created even when several threads call it at once.
   */
  private static ContainerUpdater s_instance = null;
  private final ContainerCommandsQueue cntrCmdsQueue = ContainerCmdsQueue.getInstance();
  private final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();

  public static synchronized ContainerUpdater getInstance() {
    if (s_instance == null) {
      s_instance = new ContainerUpdater();
    }
    return s_instance;
  }

  private ContainerUpdater() {

  }

  /*
   * Update static container info in KvStore and return the new container info
   */
  public CLDBProto.ContainerInfo updateStaticContainerInfo(MutableContainerInfo mCInfo) {
    CLDBProto.ContainerInfo newCInfo = mCInfo.build(true);
    int status = 0;
    status = containersMap.updateStaticContainerInfo(newCInfo);

    // Any nonzero status counts as failure. Returning before the work units are queued means no
    // file server command is sent for an update that was not stored.
    if (status != 0) {
      LOG.error("updateStaticContainerInfo: Error updating static info of container: {} " +
              "with status: {}", mCInfo.getContainerId(), status);
      return null;
    }

    if (!ActiveContainersMap.isKvStoreContainer(mCInfo.getContainerId())) {
      mCInfo.logModifiedContainerInfo();
    }
    queueFileServerWorkUnits(mCInfo.getWorkUnits());

    return newCInfo;
  }

  /*
   * Update file server location information and container map in KvStore
   * and return the new container info
   */
  public CLDBProto.ContainerInfo updateContainerLocationInfo(MutableContainerInfo mCInfo,
                                                             List<MutableServer> delServers) {
    CLDBProto.ContainerInfo newCInfo = mCInfo.build(true);
    int status;

    // A null list means no replica is being removed, so the plain location update is used.
    if (delServers == null) {
      // We are not removing any copies
      status = containersMap.updateContainerLocationInfo(newCInfo);
    } else {
      // we want to delete copies
      List<Common.Server> remList = delServers.stream().map(s -> s.getServer()).collect(Collectors.toList());
      status = containersMap.updateContainerLocationInfo(newCInfo, remList);
    }

    if (status != 0) {
      LOG.error("Error while updating container info in KvStore for container: {} status: {}",
              mCInfo.getContainerId(), status);
      return null;
    }

    if (!ActiveContainersMap.isKvStoreContainer(mCInfo.getContainerId())) {
      mCInfo.logModifiedContainerInfo();
    }

    // Delete commands are added only after the store update succeeds. They then go out with the
    // container's other work units in the single queue call below.
    if (delServers != null) {
      // enqueue the delete to the file server
      for (MutableServer ms : delServers) {
        mCInfo.addContainerDeleteCommand(ms.getSpid());
      }
    }
    queueFileServerWorkUnits(mCInfo.getWorkUnits());

    return newCInfo;
  }

  public CLDBProto.ContainerInfo updateContainerInfoAndQueueWorkUnits(MutableContainerInfo mCInfo) {
    CLDBProto.ContainerInfo newCInfo = mCInfo.build(true);
    int status = containersMap.updateContainerLocationInfo(newCInfo);
    if (status != 0) {
      LOG.error("Error updating container location info for cid {}...status: {}", mCInfo.getContainerId(), status);
      return null;
    }

    if (!ActiveContainersMap.isKvStoreContainer(mCInfo.getContainerId())) {
      mCInfo.logModifiedContainerInfo();
    }

    queueFileServerWorkUnits(mCInfo.getWorkUnits());
    return newCInfo;
  }

  /*
   * Update file server location information and container map in KvStore
   * if the verifier allows deleting the 'delServers' copies
   */
  public CLDBProto.ContainerInfo updateContainerLocationInfo(MutableContainerInfo mCInfo,
                                                             List<MutableServer> delServers,
                                                             ContainerDeleteVerifier verifier) {
    // With nothing to delete, the verifier is never consulted and the update goes straight to the
    // store.
    if (delServers == null || delServers.size() == 0) {
      return updateContainerInfoAndQueueWorkUnits(mCInfo);
    }

    // If the verifier refuses, nothing is written or queued at all, including changes that are
    // unrelated to the deletions.
    boolean canDelete = verifier.canDeleteContainerCopies(mCInfo);
    if (canDelete) {
      return updateContainerLocationInfo(mCInfo, delServers);
    } else {
      LOG.info("cannot delete or make changes to container {}. Not deleting copies and not updating container information", mCInfo.getContainerId());
      return null;
    }
  }

  /**
   * Each entry pairs a storage pool id with the one command queued for it.
   */
  private void queueFileServerWorkUnits(Map<String, CLDBProto.FileServerCommand> cmds) {
    for (String spid : cmds.keySet()) {
      cntrCmdsQueue.addFileServerWorkUnit(spid, cmds.get(spid));
    }
  }

  void batchUpdateContainerInfoAndQueueWorkUnits(List<MutableContainerInfo> cInfoList,
                                                 List<String> spTableKeys,
                                                 List<String> removeSpTableKeys,
                                                 String logMsg, boolean skipLogFlush) throws Exception {

    // Counts every store operation the batch would perform. For example, 2 containers, null
    // spTableKeys and 1 removal key give 3. An all-empty call returns before touching the store.
    int nKvOps = cInfoList.size();

    if (spTableKeys != null) {
      nKvOps += spTableKeys.size();
    }

    if (removeSpTableKeys != null) {
      nKvOps += removeSpTableKeys.size();
    }

    if (nKvOps == 0) {
      return;
    }

    int status = 0;

    List<CLDBProto.ContainerInfo> cList = new ArrayList<>();

    // kvstore containers are updated individually, the rest in one batch
    for (MutableContainerInfo mCInfo : cInfoList) {
      // kvstore containers are written, logged and queued one at a time through
      // updateContainerInfoAndQueueWorkUnits, before the batch runs. Their null-on-failure result
      // is not checked here.
      if (ActiveContainersMap.isKvStoreContainer(mCInfo.getContainerId())) {
        updateContainerInfoAndQueueWorkUnits(mCInfo);
      } else {
        CLDBProto.ContainerInfo newCInfo = mCInfo.build(false);
        cList.add(newCInfo);

        if (logMsg != null) {
          // The message is attached only to containers in the batch, not to kvstore containers
          // handled above.
          mCInfo.setLogMsg(logMsg);
        }
      }
    }

    // This runs even when cList is empty, as long as there are storage pool table keys to add or
    // remove.
    status = containersMap.batchUpdateContainerInfos(cList, spTableKeys, removeSpTableKeys, skipLogFlush);
    if (status != 0) {
      LOG.error("batchUpdateContainerInfoAndQueueWorkUnits: Error during batch container info table" +
              " update for below containers with status: {}", status);

      // Every container id in cInfoList is logged, including kvstore ones that were already
      // updated individually. None of the batched containers get their work units queued.
      for (MutableContainerInfo mCInfo : cInfoList) {
        LOG.error("Error updating container {}", mCInfo.getContainerId());
      }
      return;
    }

    for (MutableContainerInfo mCInfo : cInfoList) {
      // kvstore containers are skipped because they were already logged and queued during the
      // first loop.
      if (!ActiveContainersMap.isKvStoreContainer(mCInfo.getContainerId())) {
        mCInfo.logModifiedContainerInfo();
        queueFileServerWorkUnits(mCInfo.getWorkUnits());
      }
    }
  }
}
