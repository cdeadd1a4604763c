/*
 * Queues file-server commands by target and hands them out on heartbeats. Work is kept in two maps
 * of FileServerWorkHolder: one keyed by numeric file-server id for server-wide commands and volume
 * properties, one keyed by storage-pool id for per-container commands. Holders are created on
 * first add and are not removed here, so a lookup on an unknown key returns null, false or the
 * unchanged response size. Heartbeat handling drains a holder through getFileServerWorkUnit or
 * getFileServerSPWorkUnit, while the dump reads the server map first and then the pool map in
 * sorted order.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FileServerWorkAllocator {
  /**
   * Storage-pool id to holder; receives per-container commands, including container-invalid ones.
   */
  private Map<String, FileServerWorkHolder> workMap = null;
  /**
   * File-server id to holder; receives server-wide commands and volume-properties work.
   */
  private Map<Long, FileServerWorkHolder> fsWorkMap = null;
  // The class that abstracts the commands may be instantiated beyond FSWorkAllocator (in FsVolumeWorkAllocator)
  private final boolean useSerCmds;

  public static final Log LOG = LogFactory.getLog(FileServerWorkAllocator.class);

  /**
   * Package-private, so instances come from FSWorkAllocator and FSVolumeWorkAllocator; useSerCmds
   * is passed to every holder and decides whether it may pick a serialized store.
   */
  FileServerWorkAllocator(boolean useSerCmds) {
    this.workMap = new ConcurrentHashMap<String, FileServerWorkHolder>();
    this.fsWorkMap = new ConcurrentHashMap<Long, FileServerWorkHolder>();
    this.useSerCmds = useSerCmds;
  }

  public boolean addFileServerWorkUnit(long fsId, CLDBProto.FileServerCommand cmd) throws Exception {
    // The unlocked get comes first, and only a miss takes the map lock and checks again, so two
    // threads adding the first command for one server cannot each create a holder and have one
    // overwrite the other's queued work.
    FileServerWorkHolder fsWork = fsWorkMap.get(fsId);
    if (fsWork == null) {
      synchronized (fsWorkMap) {
        fsWork = fsWorkMap.get(fsId);
        if (fsWork == null) {
          fsWork = new FileServerWorkHolder(fsId, useSerCmds);
          fsWorkMap.put(fsId, fsWork);
        }
      }
    } else {
      // Container-invalid commands belong in the storage-pool map; once a holder for this server
      // exists, such a command is logged and rejected with an exception instead of being queued.
      if (cmd.hasContainerInvalid()) {
        if (LOG.isErrorEnabled()) {
          LOG.error("FsWorkAllocator fileServer : " + fsId + " container invalid command should be added in spId map.");
        }

        throw new Exception("Container Invalid command added in fsId map.");
      }
    }

    return fsWork.addFileServerCommand(cmd);
  }

  public boolean addVolumePropertiesWork(long fsId, byte[] serProps) {
    FileServerWorkHolder fsWork = fsWorkMap.get(fsId);
    if (fsWork == null) {
      synchronized (fsWorkMap) {
        fsWork = fsWorkMap.get(fsId);
        if (fsWork == null) {
          fsWork = new FileServerWorkHolder(fsId, useSerCmds);
          fsWorkMap.put(fsId, fsWork);
        }
      }
    }
    return fsWork.addVolumePropertiesWork(serProps);
  }

  public void resetVolumePropertiesWork(long fsId) {
    FileServerWorkHolder workHolder = fsWorkMap.get(fsId);
    if (workHolder == null) {
      return;
    }
    workHolder.resetVolumePropertiesWork();
  }

  /**
   * Returns null, not an empty array, when the pool has never had work queued.
   */
  public int[] getCidsWithPendingWork(String spId) {
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork != null) {
      return fsWork.getCidsWithPendingWork();
    }
    return null;
  }

  public boolean addFileServerWorkUnit(String spId, CLDBProto.FileServerCommand cmd) {
    FileServerWorkHolder spWorkHolder = workMap.get(spId);
    if (spWorkHolder == null) {
      synchronized (workMap) {
        spWorkHolder = workMap.get(spId);
        if (spWorkHolder == null) {
          spWorkHolder = new FileServerWorkHolder(spId, useSerCmds);
          workMap.put(spId, spWorkHolder);
        }
      }
    } else if (cmd.hasContainerInvalid()) {
      spWorkHolder.clearAllFileServerWork(cmd.getContainerId());
    }

    return spWorkHolder.addFileServerCommand(cmd);
  }

  class FileServerCommandList
  {
    public List<CLDBProto.FileServerCommand> cmds;
    public int totalSize;

    public FileServerCommandList(List<CLDBProto.FileServerCommand> cmds, int size) {
      this.cmds = cmds;
      this.totalSize = size;
    }
  }

  /**
   * totalRespSize is passed through: the holder's result is returned after it adds work to hbResp,
   * and an unknown server gets the size back unchanged.
   */
  public int getFileServerWorkUnit(long fsId, int numWorkUnits, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp)
  {
    FileServerWorkHolder workHolder = this.fsWorkMap.get(fsId);
    if (workHolder == null) {
      return totalRespSize;
    }

    return workHolder.getMultipleFileServerWorkUnits(numWorkUnits, totalRespSize, hbResp);
  }

  public int getFileServerSPWorkUnit(String spId, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp)
  {
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork == null) {
      return totalRespSize;
    }

    return fsWork.getFileServerSPWorkUnits(spId, totalRespSize, hbResp);
  }

  public List<CLDBProto.FileServerPendingWork> getFileServerWorkUnitForDump(long fileServerId, List<String> sps, int startContainer, String startSpid, int numContainers)
  {
    if (LOG.isDebugEnabled()) {
      LOG.debug("GetFileServerWorkUnitForDump : start sp " + startSpid + " cid " + startContainer);
    }
    // addSp becomes true once the dump reaches the pool it resumes from; an empty startSpid means
    // a fresh dump, so server-wide work comes first and every pool is included.
    boolean addSp = false;
    List<CLDBProto.FileServerPendingWork> fsCmds = new ArrayList<>();
    if (startSpid.equals("")) {
      FileServerWorkHolder fsWork = fsWorkMap.get(fileServerId);
      if (fsWork != null) {
        fsCmds = fsWork.getFileServerWorkUnitsForDump(startContainer, numContainers, startSpid);
      }

      addSp = true;
    }

    // Sorting a copy visits pools in the same order on each resumed call without reordering the
    // caller's list; e.g. sps [b, a, c] with startSpid b skips a and scans b, then c.
    List<String> spids = new ArrayList<>(sps);
    Collections.sort(spids);
    for (String sp : spids) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("GetFileServerWorkUnitForDump : checking sp " + sp);
      }
      // Skip storage pools that sort before the one the dump resumes from
      if (!addSp) {
        if (!sp.equalsIgnoreCase(startSpid))
          continue;
        addSp = true;
      }

      // Adding stops once the budget is met; if the server-level dump returned null, this skips
      // every pool and null is returned.
      if ((fsCmds == null) || (fsCmds.size() >= numContainers))
        continue;
      // Remaining budget: with numContainers 10 and 4 entries collected, this pool is asked for 6.
      // The same startContainer is passed to every pool.
      int numCntrToAdd = numContainers - fsCmds.size();
      FileServerWorkHolder fsWork = workMap.get(sp);
      if (fsWork == null) {
        continue;
      }
      List<CLDBProto.FileServerPendingWork> spFsCmds = null;
      spFsCmds = fsWork.getFileServerWorkUnitsForDump(startContainer, numCntrToAdd, sp);

      if ((spFsCmds == null) || (spFsCmds.size() <= 0)) {
        continue;
      }
      fsCmds.addAll(spFsCmds);
    }

    return fsCmds;
  }

  public void removeReplicaChainCommands(String spId, int containerId)
  {
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork == null) {
      return;
    }

    fsWork.removeReplicaChainCommands(containerId);
  }

  public void clearFileServerContainerWorkUnit(String spId, int containerId)
  {
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork == null) {
      return;
    }
    fsWork.clearFileServerContainerWorkUnit(containerId);
  }

  public void clearMatchingFileServerContainerWorkUnit(String spId, int containerId, long chainSeqNumber, CLDBProto.FileServerCommand toMatch)
  {
    // A chainSeqNumber of 0 is ignored and nothing is cleared.
    if (chainSeqNumber == 0L) {
      return;
    }
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork == null) {
      return;
    }
    fsWork.clearMatchingFileServerContainerWorkUnit(containerId, chainSeqNumber, toMatch);
  }

  /**
   * Resets the container's work on each listed pool; pools without a holder are skipped.
   */
  public void resetFileServerContainerWorkUnits(List<String> sps, int containerId)
  {
    FileServerWorkHolder fsWork;
    for (String spid : sps) {
      fsWork = workMap.get(spid);
      if (fsWork == null) {
        continue;
      }

      fsWork.resetFileServerContainerWorkUnits(containerId);
    }
  }

  public CLDBProto.FileServerCommand getFileServerContainerWorkUnit(String spId, int containerId)
  {
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork == null) {
      return null;
    }
    return fsWork.getFileServerContainerWorkUnit(containerId);
  }

  /**
   * Null when the pool has no holder; otherwise whatever the holder's store yields for the
   * container.
   */
  public CLDBProto.FileServerCommand.FileServerWork getNextFileServerContainerWork(String spId, int containerId)
  {
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork == null) {
      return null;
    }
    return fsWork.getNextFileServerContainerWork(containerId);
  }

  public List<CLDBProto.FileServerCommand> getAllResyncWorkUnits(String spId, int containerId) {
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork == null) {
      return null;
    }
    return fsWork.getAllResyncWorkUnits(containerId);
  }

  /**
   * Pools without a holder report no pending resync.
   */
  public boolean hasPendingResyncCommand(String spId, int containerId) {
    FileServerWorkHolder fsWork = workMap.get(spId);
    if (fsWork == null){
      return false;
    }
    return fsWork.hasPendingResyncCommand(containerId);
  }  
  /**
   * The same reset as resetFileServerContainerWorkUnits, applied to one pool.
   */
  public void removeFileServerWorkUnits(String spId, int containerId)
  {
    FileServerWorkHolder spWorkHolder = workMap.get(spId);
    if (spWorkHolder == null) {
      return;
    }

    spWorkHolder.resetFileServerContainerWorkUnits(containerId);
  }
}
