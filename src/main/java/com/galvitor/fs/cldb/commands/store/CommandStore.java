package com.galvitor.fs.cldb.commands.store;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.List;

/**
 * Store of pending file server commands, looked up by container, file server or storage pool, and
 * handed out through heartbeat responses.
 */
public interface CommandStore {

    /**
     * Adds a fileserver command to the store
     * 
     * @param cmd, command to add
     */
    public boolean addFileServerCommand(CLDBProto.FileServerCommand cmd);

    /**
     * Takes serialized FileServerCommand bytes, the same form the convertors' getVolumePropsObject
     * parses or wraps.
     */
    public void addVolumePropertiesWork(byte[] volProps);

    public void resetVolumePropertiesWork();

    /**
     * Retrieves multiple work units for a given fileserver
     * @param serverId, the fileserver
     * @param maxWorkUnits, max work units to pick up
     * @param hbResp, heartbeat response the work units are added to
     */
    public int getMultipleFileServerWorkUnits(int serverId, int maxWorkUnits, 
                                              CLDBProto.FileServerHeartbeatResponse.Builder hbResp);

    /**
     * Storage-pool counterpart of getMultipleFileServerWorkUnits, picking up at most maxWorkUnits
     * into hbResp.
     */
    public int getFileServerSPWorkUnits(String sp, int maxWorkUnits, 
                                        CLDBProto.FileServerHeartbeatResponse.Builder hbResp);

    /**
     * Lists pending work units for dumping
     * @return The worklist
     */
    public List<CLDBProto.FileServerPendingWork> getFileServerWorkUnitsForDump(int serverId, int maxWorkUnits, String sp);

    /**
     * Get rid of all commands for a container.
     *
     * @param cid The container id for which all the commands are to be removed.
     */
    public void removeReplicaChainCommands(int cid);

    public void clearFileServerCommands();

    /**
     * Clears the commands for the container id that is passed in.
     * 
     * @param cid The containerid for which the commands are to be removed.
     */
    public void clearFileServerContainerWorkUnit(int cid);

    /**
     * The epoch and the command are supplied alongside the cid to narrow what is cleared, unlike
     * clearFileServerContainerWorkUnit, which takes only the cid.
     */
    public void clearMatchingFileServerContainerWorkUnit(int cid, long epoch, 
                                                         CLDBProto.FileServerCommand cmd);

    /**
     * Resets the work units of a container.
     * @param cid   container id used as key to find the work units
     */
    public void resetFileServerContainerWorkUnits(int cid);
    public void clearAllFileServerWork(int containerNum);
    public CLDBProto.FileServerCommand getFileServerContainerWorkUnit(int cid);
    /**
     * Returns only the work type of the container's next command, not the command itself.
     */
    public CLDBProto.FileServerCommand.FileServerWork getNextFileServerContainerWork(int cid);
    /**
     * Returns a list, unlike the single command from getFileServerContainerWorkUnit.
     */
    public List<CLDBProto.FileServerCommand> getAllResyncWorkUnits(int containerNum);

    /**
     * Is there a resync command pending for this container?
     */
    public boolean hasPendingResyncCmd(int cid);

    /**
     * Return an array of the container-ids that have fileserver-side commands 
     * pending assignment to FileServers.
     */
    public int[] getCidsWithPendingWork();

}
