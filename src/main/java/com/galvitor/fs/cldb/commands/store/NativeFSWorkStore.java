/*
 * Keeps per-container queues of serialized file server commands in native memory, addressed by a
 * handle from CldbNative, for either a single file server or a single storage pool. Commands are
 * turned into bytes by the shared convertor when added and turned back into protobuf when read.
 * After construction, every native call runs under one per-instance lock. The two
 * heartbeat-building methods only try the lock briefly and return the size they were given if they
 * fail, so a busy store adds nothing to that heartbeat. Those methods pass the remaining heartbeat
 * byte budget to native code and return the running response size.
 */
package com.galvitor.fs.cldb.commands.store;

import com.galvitor.fs.cldb.MemoryConstants;
import com.galvitor.fs.cldb.commands.SerializedCmd;
import com.galvitor.fs.cldb.commands.convertor.SerializedFileServerCmdConvertor;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.jni.CldbNative;
import com.galvitor.fs.cldb.proto.CLDBProto.FSMasterForContainerOnStoragePool;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerCommand;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerHeartbeatResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerPendingWork;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NativeFSWorkStore implements CommandStore {
  /**
   * Container id slot that holds volume properties work; heartbeat fetches for a file server also
   * pass it to native code, and some works are rejected for container 0 by
   * isValidCmdExpectingReply.
   */
  private final int VOLUME_INDEX_ID = 0;

  /**
   * Opaque native handle, set once in a constructor and passed to every CldbNative call.
   */
  private long workStoreHandle;
  private long fileServerId;  // if non-zero, this workstore belongs to a fileserver direct
  private String spId; // if not null, this workstore belongs to a sp
  /**
   * Serializes all access to the native store behind workStoreHandle; blocking methods use lock(),
   * heartbeat methods use tryLock.
   */
  private Lock fsWorkLock;

  private CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
  private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();
  final Logger LOG = LogManager.getLogger(NativeFSWorkStore.class);
  /**
   * Shared by all instances; converts between FileServerCommand and the byte form kept in native
   * memory.
   */
  private static final SerializedFileServerCmdConvertor convertor =
           SerializedFileServerCmdConvertor.getInstance();

  /**
   * File server variant; spId stays null, so log lines from this store print "null" for the sp.
   */
  public NativeFSWorkStore(long fileServerId) {
    this.workStoreHandle = CldbNative.initFSWorkStore(fileServerId);
    this.fileServerId = fileServerId;
    fsWorkLock = new ReentrantLock();
    if (LOG.isTraceEnabled()) {
      LOG.trace("NativeFSWorkStore: Allocated workstorehandle: " + this.workStoreHandle
                + " for fileserver: " + fileServerId);
    }
  }

  /**
   * Storage pool variant; fileServerId stays 0.
   */
  public NativeFSWorkStore(String spId) {
    this.workStoreHandle = CldbNative.initSPWorkStore(spId);
    this.spId = spId;
    fsWorkLock = new ReentrantLock();
    if (LOG.isTraceEnabled()) {
      LOG.trace("NativeFSWorkStore: Allocated workstorehandle: " + this.workStoreHandle
                + " for spId: " + spId);
    }
  }

  /**
   * Returns the native array as given, which may be null.
   */
  public int[] getCidsWithPendingWork() {
    int [] intArray = null;
    fsWorkLock.lock();
    try {
      intArray = CldbNative.getCidsWithPendingWork(workStoreHandle);
    } finally {
      fsWorkLock.unlock();
    }
    return intArray;
  }

  public void clearFileServerCommands() {
  }

  /**
   * Returns false without touching the native store when validation fails, otherwise whatever the
   * native add reports.
   */
  public boolean addFileServerCommand(FileServerCommand cmd) {
    boolean ret;

    if (!isValidCmdExpectingReply(cmd)) {
      if (LOG.isWarnEnabled()) {
        LOG.warn("NativeFSWorkStore : Invalid command " + cmd.getWork() +
                 " to FileServerID " + fileServerId + " on SpId " + spId +
                 " for container " + cmd.getContainerId());
      }
      return false;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("NativeFSWorkStore: Adding command " + cmd.getWork() + " to FileServerID " +
                 fileServerId + " on SpId " + spId + " for container " + cmd.getContainerId() +
                 " with native workstore handle " + workStoreHandle);
    }
    // Serialization happens before the lock is taken, so the lock is held only for the native
    // call.
    SerializedCmd serCommand = (SerializedCmd) convertor.getObject(cmd);
    fsWorkLock.lock();
    try {
      // A command with no chain sequence number is stored with 0.
      ret = CldbNative.addFSCommand(this.workStoreHandle, cmd.getContainerId(), serCommand.getSerCmd(),
                                     convertor.getSerializedSize(serCommand),
                                     serCommand.getWork().getNumber(), cmd.hasChainSeqNumber() ?
                                         cmd.getChainSeqNumber() : 0, serCommand.getFSWorkSubType());
      return ret;
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Volume properties go into container slot 0 as VOLUME_PROPERTIES work with chain sequence 0 and
   * subtype 0; serProps must not be null because its length is read.
   */
  public void addVolumePropertiesWork(byte [] serProps) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("NativeFSWorkStore: Adding volume properties to fileserver " +
                 fileServerId + " with native workstore handle " + workStoreHandle);
    }
    fsWorkLock.lock();
    try {
      CldbNative.addFSCommand(this.workStoreHandle, VOLUME_INDEX_ID, serProps, serProps.length,
          (FileServerCommand.FileServerWork.VOLUME_PROPERTIES.getNumber()), 0, 0);
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Same native reset as resetFileServerContainerWorkUnits, applied to the volume properties slot.
   */
  public void resetVolumePropertiesWork() {
    if (LOG.isDebugEnabled()) {
      LOG.debug("NativeFSWorkStore: Resetting volume properties for fileserver " +
                 fileServerId + " with native workstore handle " + workStoreHandle);
    }
    fsWorkLock.lock();
    try {
      CldbNative.resetFileServerCommand(this.workStoreHandle, VOLUME_INDEX_ID);
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Appends up to numWorkUnits queued commands to hbResp and returns totalRespSize plus the byte
   * length of the entries added.
   */
  public int getMultipleFileServerWorkUnits(int numWorkUnits,
                                            int totalRespSize,
                                            FileServerHeartbeatResponse.Builder hbResp) {
    int totalSize = totalRespSize;
    // At or above the heartbeat limit nothing more fits, so the input size is returned unchanged.
    boolean messageFull = (totalSize >= MemoryConstants.MaxHeartBeatResponseSize);
    if (messageFull) {
      return totalSize;
    }

    boolean gotLock = false;
    try {
      // On interrupt the flag is restored and gotLock stays false, so the method returns without
      // adding work.
      gotLock = fsWorkLock.tryLock(50, TimeUnit.MICROSECONDS);      
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    if (!gotLock) {
      return totalSize;
    }

    byte[][] commandsToPopulate = null;
    int sizeOfCmdsReturned = 0;
    try {
      // Native code gets only the remaining budget: with totalRespSize 1000 bytes below the limit,
      // at most 1000 bytes of commands are requested.
      int fsCmdsSizeLimit = MemoryConstants.MaxHeartBeatResponseSize - totalRespSize;
      commandsToPopulate =
                 CldbNative.getFSWorkCmds(this.workStoreHandle, VOLUME_INDEX_ID,
                     fsCmdsSizeLimit, numWorkUnits);
    } finally {
      fsWorkLock.unlock();
    }
    if (commandsToPopulate == null) {
      return totalSize;
    }
    int index = 0;
    // The scan stops at the first null or empty entry, so any entries after it are not added.
    for (index = 0; index < commandsToPopulate.length && commandsToPopulate[index] != null &&
                                                commandsToPopulate[index].length != 0; index++) {
      convertor.addCommand(hbResp, commandsToPopulate[index]);
      sizeOfCmdsReturned += commandsToPopulate[index].length;
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("getMultipleFileServerWorkUnits: Got " + index + " number of work units for fileserver " +
                 fileServerId + " for the workStoreHandle " + this.workStoreHandle);
    }
    // Only the raw entry lengths are added to the running total.
    return (totalSize + sizeOfCmdsReturned);
  }

  /**
   * Reads one native array from both ends: master commands from index 0 forward, other commands
   * from the last index back toward index 1.
   */
  public int getFileServerSPWorkUnits(
                                            String sp,
                                            int totalRespSize,
                                            FileServerHeartbeatResponse.Builder hbResp) {
    int totalSize = totalRespSize;
    boolean messageFull = (totalSize >= MemoryConstants.MaxHeartBeatResponseSize);
    if (messageFull) {
      return totalSize;
    }

    boolean gotLock = false;
    try {
      // Waits longer than the file server path before giving up on this heartbeat.
      gotLock = fsWorkLock.tryLock(200, TimeUnit.MICROSECONDS);      
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    if (!gotLock) {
      return totalSize;
    }

    int sizeOfCmdsReturned = 0;
    byte[][] commandsToPopulate = null;

    FSMasterForContainerOnStoragePool.Builder mastersp  = null;
    try {
      int fsCmdsSizeLimit = MemoryConstants.MaxHeartBeatResponseSize - totalRespSize;
      commandsToPopulate =
                 CldbNative.getSpWorkCmds(this.workStoreHandle,
                     fsCmdsSizeLimit);
    } finally {
      fsWorkLock.unlock();
    }
    if (commandsToPopulate == null) {
      return totalSize;
    }

    int index = 0;
    for (index = 0; index < commandsToPopulate.length && commandsToPopulate[index] != null && commandsToPopulate[index].length != 0;
         index++) {
      // With fast ACR on, master entries are collected into one storage pool entry tagged with sp;
      // otherwise each goes straight into hbResp.
      if(conf.fastACRFeatureEnabled()){
        // For all containers from masterFS on sp, create a single entry.
        // TODO: Can we directly call the convertor?. avoid protobuf building?
        if (mastersp == null) {
          mastersp = FSMasterForContainerOnStoragePool.newBuilder();
          mastersp.setSpId(sp);
        }
        convertor.addMasterCommand(mastersp, commandsToPopulate[index]);
      } else {
        convertor.addCommand(hbResp, commandsToPopulate[index]);
      }
      // Each forward entry counts its bytes toward the total and bumps the master-command metric.
      sizeOfCmdsReturned += commandsToPopulate[index].length;
      metrics.mfsHbBMCmd.inc();
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("getMultipleServerSPWorkUnits: Got " + index + " number of sp master cmds for fileserver " +
	        fileServerId + " for sp " + sp + " for the workStoreHandle " + this.workStoreHandle);
    }

    // The builder exists only when fast ACR is on and at least one master entry was read; those
    // entries then go out as one BULK_SERVER_MASTER_FOR_CONTAINER command.
    if (mastersp != null) {
      FileServerCommand.Builder bmcmd =
      FileServerCommand.newBuilder().
        setWork(FileServerCommand.FileServerWork.BULK_SERVER_MASTER_FOR_CONTAINER);
      bmcmd.setMasterForContainersOnSp(mastersp.build());
      convertor.addMasterCommand(hbResp, bmcmd.build());
    }

    // Note: we are inserting command into the table in reverse order,
    // So we need to pull them out from last to first entry
    for (index = commandsToPopulate.length - 1; index > 0 && commandsToPopulate[index] != null &&
                                                commandsToPopulate[index].length != 0;
         index--) {
      // Example: for entries [m0, empty, o2, o3], the forward scan takes m0, and this loop takes
      // o3 then o2 and stops at index 1; index 0 is never read here because the loop requires
      // index > 0.
      convertor.addCommand(hbResp, commandsToPopulate[index]);
      sizeOfCmdsReturned += commandsToPopulate[index].length;
      metrics.mfsHbOtherCmd.inc();
    }
    if (LOG.isTraceEnabled()) {
      // Continuing the example, index ends at 1, so the count is 4 - 1 - 1 = 2.
      LOG.trace("getMultipleServerSPWorkUnits: Got " + (commandsToPopulate.length -1 - index) + " number of heartbeat cmds for fileserver " +
                 fileServerId + " for sp " + sp + " for the workStoreHandle " + this.workStoreHandle);
    }

    return (totalSize + sizeOfCmdsReturned);
  }

  /**
   * Reads up to numContainers containers starting from lastContainer for display. Returns null if
   * native code returns nothing or an empty array; otherwise each entry is wrapped with
   * expectingReply true and the caller's spId.
   */
  public List<FileServerPendingWork> getFileServerWorkUnitsForDump(int lastContainer, int numContainers,
                                                                   String spId) {
    ArrayList<FileServerPendingWork> cmds = new ArrayList<FileServerPendingWork>();
    byte[][] commandsToPopulate = null;
    fsWorkLock.lock();
    try {
      commandsToPopulate =
                 CldbNative.getFSWorkCmdsForDump(this.workStoreHandle, lastContainer, numContainers);
    } finally {
      fsWorkLock.unlock();
    }
    if (commandsToPopulate == null) {
      return null;
    }
    if (commandsToPopulate.length == 0) {
      return null;
    }

    int index = 0;
    // Stops at the first null entry; unlike the heartbeat scans, empty entries are not checked
    // here.
    for (index = 0; index < commandsToPopulate.length && commandsToPopulate[index] != null; index++) {
      FileServerCommand fsCmd = convertor.toCommand(commandsToPopulate[index]);
      FileServerPendingWork cmd = FileServerPendingWork.newBuilder().setCmd(fsCmd).
                                       setExpectingReply(true).
                                       setSpId(spId).build();
      cmds.add(cmd);
    }
    return cmds;
  }

  /**
   * Passes containerId to the native store under the lock; the native call decides which chain
   * commands are removed.
   */
  public void removeReplicaChainCommands(int containerId) {
    fsWorkLock.lock();
    try {
      CldbNative.removeReplicaChainCommands(this.workStoreHandle,
                                               containerId);
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Native clear for one container's work unit, run under the lock.
   */
  public void clearFileServerContainerWorkUnit(int containerId) {
    fsWorkLock.lock();
    try {
      CldbNative.clearFileServerContainerWorkUnit(this.workStoreHandle,
                                                     containerId);
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Native code receives only the work type number of toMatch, together with the container and
   * chain sequence number; no other field of toMatch is used.
   */
  public void clearMatchingFileServerContainerWorkUnit(int containerId, long chainSeqNumber,
                                                       FileServerCommand toMatch) {
    fsWorkLock.lock();
    try {
      CldbNative.clearMatchingFileServerContainerWorkUnit(this.workStoreHandle,
              containerId, chainSeqNumber, toMatch.getWork().getNumber());
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Native reset for one container, the same call resetVolumePropertiesWork makes for slot 0.
   */
  public void resetFileServerContainerWorkUnits(int containerId) {
    fsWorkLock.lock();
    try {
      CldbNative.resetFileServerCommand(this.workStoreHandle,
                                           containerId);
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Native clear of all work for one container, run under the lock.
   */
  public void clearAllFileServerWork(int containerId) {
    fsWorkLock.lock();
    try {
      CldbNative.clearAllFileServerWork(this.workStoreHandle, containerId);
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Returns null when the container has no queued unit; otherwise the bytes are converted after
   * the lock is released.
   */
  public FileServerCommand getFileServerContainerWorkUnit(int containerId) {
    byte [] command = null;
    fsWorkLock.lock();
    try {
      command = CldbNative.getFileServerContainerWorkUnit(this.workStoreHandle,
                      containerId);
    } finally {
      fsWorkLock.unlock();
    }

    if (command == null) {
      return null;
    }

    return convertor.toCommand(command);
  }

  /**
   * Native code reports "no work" as -1, which becomes null; any other number is mapped to the
   * enum.
   */
  public FileServerCommand.FileServerWork getNextFileServerContainerWork(int containerId) {
    int nextWork = -1;
    fsWorkLock.lock();
    try {
      nextWork = CldbNative.getNextWork(this.workStoreHandle, containerId);
    } finally {
      fsWorkLock.unlock();
    }
    if (nextWork == -1) {
      return null;
    }

    return FileServerCommand.FileServerWork.valueOf(nextWork);
  }

  /**
   * Returns null when native code returns null; otherwise converts every entry, in order, after
   * the lock is released.
   */
  public List<FileServerCommand> getAllResyncWorkUnits(int containerId) {
    byte [][] resyncCmds = null;
    fsWorkLock.lock();
    try {
      resyncCmds = CldbNative.getAllResyncWorkUnits(this.workStoreHandle,
                                                        containerId);
    } finally {
      fsWorkLock.unlock();
    }

    if (resyncCmds == null) {
      return null;
    }

    List<FileServerCommand> cmds = new ArrayList<FileServerCommand>();
    for (int index = 0; index < resyncCmds.length; index++) {
      cmds.add(convertor.toCommand(resyncCmds[index]));
    }
    return cmds;
  }

  /**
   * The native answer is returned from inside the try, so the lock is released after the call.
   */
  public boolean hasPendingResyncCmd(int containerId) {
    fsWorkLock.lock();
    try {
    return CldbNative.hasPendingResyncCommand(this.workStoreHandle, containerId);
    } finally {
      fsWorkLock.unlock();
    }
  }

  /**
   * Only container 0 is restricted; every command for any other container passes.
   */
  private boolean isValidCmdExpectingReply(FileServerCommand cmd){
    if(cmd.getContainerId() == 0){
      switch (cmd.getWork()){
        // Container id 0 is reserved for the volume index; these commands
        // are not valid with it.
        case CONTAINER_INVALID:
        case SERVER_RECONNECT:
        case SERVER_MASTER_FOR_CONTAINER:
        case SERVER_RESYNC:
          return false;
        default:
          return true;
      }
    }
    return true;
  }
}
