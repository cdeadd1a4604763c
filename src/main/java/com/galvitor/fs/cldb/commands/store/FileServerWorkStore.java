/*
 * Declares the operations a store of pending file server work must offer: commands and serialized
 * volume properties are added, looked up or cleared by container id or file server, and handed out
 * by writing into a heartbeat response builder that the caller supplies.
 */
package com.galvitor.fs.cldb.commands.store;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.List;

public interface FileServerWorkStore {

    boolean addFileServerCommand(CLDBProto.FileServerCommand fileServerCommand);

    boolean addVolumePropertiesWork(byte[] serializedVolumeProperties);

    void resetVolumePropertiesWork();

    /**
     * Work units go into the caller's builder rather than being returned, so the caller must send
     * that builder as the heartbeat response.
     */
    int getMultipleFileServerWorkUnits(int fileServerCid, int numCids,
                                       CLDBProto.FileServerHeartbeatResponse.Builder fsHBResponseBuilder);

    /**
     * Takes a time budget in milliseconds instead of a container count.
     */
    int getFileServerSPWorkUnits(String sourceServerSPID, int numMsToUse,
                                 CLDBProto.FileServerHeartbeatResponse.Builder fsHBResponseBuilder);

    List<CLDBProto.FileServerPendingWork> getFileServerWorkUnitsForDump(int dumpLevel, int cid, String spid);

    void removeReplicaChainCommands(int cid);

    void clearFileServerContainerWorkUnit(int cid);

    void clearMatchingFileServerContainerWorkUnit(int cid, long fsid, CLDBProto.FileServerCommand cmd);

    void resetFileServerContainerWorkUnits(int cid);

    void clearAllFileServerWork(int fileServerCid);

    CLDBProto.FileServerCommand getFileServerContainerWorkUnit(int containerID);

    // Get the next pending work for the fileserver, if any.
    CLDBProto.FileServerCommand.FileServerWork getNextFileServerContainerWork(int fileServerCid);

    List<CLDBProto.FileServerCommand> getAllResyncWorkUnits(int src_fid);

    boolean hasPendingResyncCmd(int cid);

    int[] getCidsWithPendingWork();
}
