/*
 * Wraps one FileServerWorkStore, chosen at construction, and passes each queue operation through
 * to it. A holder is keyed either by a numeric file-server id or by a storage-pool id, and that
 * key is handed to the store. The store is native, using the serialized command convertor, or
 * Java, using the proto command convertor; initWorkStore chooses between them from the useSerCmds
 * flag, the CLDB configuration and the topology.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.commands.convertor.FileServerCmdConvertor;
import com.galvitor.fs.cldb.commands.convertor.SerializedFileServerCmdConvertor;
import com.galvitor.fs.cldb.commands.store.FileServerWorkStore;
import com.galvitor.fs.cldb.commands.store.JavaFSWorkStore;
import com.galvitor.fs.cldb.commands.store.NativeFSWorkStore;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.List;

class FileServerWorkHolder {
    /**
     * Set once by initWorkStore during construction and not replaced afterwards.
     */
    private FileServerWorkStore fsWorkStore = null; 
    private long fileServerId;
    private String spId;
  private final SerializedFileServerCmdConvertor serCmdConvertor;
  private final FileServerCmdConvertor cmdConvertor;
  private final boolean useSerCmds;

  /**
   * Server-keyed holder: spId is set to null so getWorkStore keys the store by fileServerId. The
   * convertors and the flag must be assigned before initWorkStore, which reads them.
   */
  FileServerWorkHolder(long fileServerId, boolean userSerCmds)
  {
    this.fileServerId = fileServerId;
    this.spId = null;
    this.serCmdConvertor = SerializedFileServerCmdConvertor.getInstance();
    this.cmdConvertor = FileServerCmdConvertor.getInstance();
    this.useSerCmds = userSerCmds;
    initWorkStore(null);
  }
  /**
   * Pool-keyed holder; fileServerId keeps its default, and the non-null spId makes getWorkStore
   * key the store by pool.
   */
  FileServerWorkHolder(String spId, boolean userSerCmds)
  {
    this.spId = spId;
    this.serCmdConvertor = SerializedFileServerCmdConvertor.getInstance();
    this.cmdConvertor = FileServerCmdConvertor.getInstance();
    this.useSerCmds = userSerCmds;
    initWorkStore(spId);
  }

  private FileServerWorkStore getWorkStore(boolean nativeStore) {
    // A non-null spId takes precedence, so pool holders always get a pool-keyed store.
    if (spId != null) {
      return nativeStore ? new NativeFSWorkStore(spId, serCmdConvertor) : new JavaFSWorkStore(spId, cmdConvertor);
    }

    return nativeStore ? new NativeFSWorkStore(fileServerId, serCmdConvertor) : new JavaFSWorkStore(fileServerId, cmdConvertor);
  }

  /**
   * Checks run in order and the first hit wins: useSerCmds false forces the Java store, a global
   * serialized-command setting forces native, and otherwise native is used only if the topology
   * reports serialized support for the pool or the file server.
   */
  private void initWorkStore(String spId) {
    if (!useSerCmds) {
        fsWorkStore = getWorkStore(false);
      return;      
    }

    if (CLDBConfigurationHolder.getInstance().serializedCmdEnabled())  {
      fsWorkStore = getWorkStore(true);
      return;
    }

    // The parameter shadows the field but carries the same value, null for server-keyed holders,
    // so only pool holders reach this check.
    if (spId != null) {
      if (Topology.getInstance().fileServerSupportsSeriaizedCmd(spId)) {
          fsWorkStore = getWorkStore(true);
          return;
      }
    }

    if (Topology.getInstance().fileServerSupportsSeriaizedCmd(fileServerId)) {
        fsWorkStore = getWorkStore(true);
        return;
    }

    // Falls back to the Java store when nothing reports serialized support.
    fsWorkStore = getWorkStore(false);
  }

  public int[] getCidsWithPendingWork() {
      return fsWorkStore.getCidsWithPendingWork();
  }

  boolean addFileServerCommand(CLDBProto.FileServerCommand cmd) {
      return fsWorkStore.addFileServerCommand(cmd);
  }
  
  boolean addVolumePropertiesWork(byte[] serProps) {
      return fsWorkStore.addVolumePropertiesWork(serProps);    
  }

  void resetVolumePropertiesWork() {
    fsWorkStore.resetVolumePropertiesWork();
  }
  
  int getMultipleFileServerWorkUnits(int numWorkUnits, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp)
  {
    return fsWorkStore.getMultipleFileServerWorkUnits(numWorkUnits, totalRespSize, hbResp);
  }

    int getFileServerSPWorkUnits(String sp, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp) {
        return fsWorkStore.getFileServerSPWorkUnits(sp, totalRespSize, hbResp);        
    }

  List<CLDBProto.FileServerPendingWork> getFileServerWorkUnitsForDump(int lastContainer, int numContainers, String spId) {
    return null;
  }

  void removeReplicaChainCommands(int containerId) {
      fsWorkStore.removeReplicaChainCommands(containerId);
  }

  void clearFileServerContainerWorkUnit(int containerId) {
      fsWorkStore.clearFileServerContainerWorkUnit(containerId);
  }

  void clearMatchingFileServerContainerWorkUnit(int containerId, long chainSeqNumber, CLDBProto.FileServerCommand toMatch) {
      fsWorkStore.clearMatchingFileServerContainerWorkUnit(containerId, chainSeqNumber, toMatch);
  }
  
  void resetFileServerContainerWorkUnits(int containerId) {
      fsWorkStore.resetFileServerContainerWorkUnits(containerId);
  }

  /**
   * Drops all work queued for the container; the allocator calls this before queueing a
   * container-invalid command on an existing pool holder.
   */
  void clearAllFileServerWork(int containerId) {
      fsWorkStore.clearAllFileServerWork(containerId);
  }

  CLDBProto.FileServerCommand getFileServerContainerWorkUnit(int containerId) {
      return fsWorkStore.getFileServerContainerWorkUnit(containerId);
  }

  CLDBProto.FileServerCommand.FileServerWork getNextFileServerContainerWork(int containerId) {
      return fsWorkStore.getNextFileServerContainerWork(containerId);
  }
  
  List<CLDBProto.FileServerCommand> getAllResyncWorkUnits(int containerId) {
      return fsWorkStore.getAllResyncWorkUnits(containerId);
  }

  boolean hasPendingResyncCommand(int containerId) {
      return fsWorkStore.hasPendingResyncCmd(containerId);
  }
}
