/*
 * Keeps two kinds of per-fileserver backlog and drains them into heartbeat responses. Fileserver
 * commands and serialized properties of deleted volumes go into a CommandStore per server id,
 * while volumes whose properties must be resent go into a PendingVolPropsQueue per server id. Both
 * maps are ConcurrentHashMaps whose entries are created lazily under a lock on the map itself.
 * Heartbeat handling calls getFileServerWorkUnit and getVolPropsCmds with a running response size,
 * and each adds commands to the builder only while that size stays below
 * MemoryConstants.MaxHeartBeatResponseSize.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.commands.store.CommandStore;
import com.galvitor.fs.cldb.commands.store.JavaFSWorkStore;
import com.galvitor.fs.cldb.commands.store.NativeFSWorkStore;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Node;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ServerCommandsQueue {
    /**
     * Server id to command store; an entry is created on first use and is never removed here, only
     * emptied by the clear and reset methods.
     */
    private Map<Long, CommandStore> fsCmdsMap = null;
    /**
     * Server id to the queue of volumes whose properties are still to be sent; filled by
     * addActiveVolumeWork and drained by getVolPropsCmds.
     */
    private Map<Long, PendingVolPropsQueue> volPropsMap = null;
    /**
     * Fixed at construction; when false every new store is a JavaFSWorkStore, regardless of
     * configuration or topology.
     */
    private boolean useSerCmds = false;
    Topology topology ;
    ActiveVolumeMap volumeMap;

    private static final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();
    private static final Logger LOG = LogManager.getLogger(ServerCommandsQueue.class);

    ServerCommandsQueue(boolean useSerCmds) {
        fsCmdsMap = new ConcurrentHashMap<>();
        volPropsMap = new ConcurrentHashMap<>();
        this.useSerCmds = useSerCmds;
        topology = Topology.getInstance();
        volumeMap = ActiveVolumeMap.getInstance();
    }

    /**
     * Returns whatever the server's command store reports for the add, creating the store first if
     * this server has none.
     */
    public boolean addFileServerWorkUnit(long fsId, CLDBProto.FileServerCommand cmd) throws Exception {
        CommandStore cmdStore = fsCmdsMap.get(fsId);
        if(cmdStore == null) { // no workunit for this fs yet
            synchronized(fsCmdsMap) {    //CHECKSTYLE IGNORE InnerAssignment FOR NEXT 1 LINE
                // Another thread may have created the store between the unlocked get and taking
                // the lock, so the map is read again; without this a second put could replace a
                // store that already holds commands.
                if ((cmdStore = fsCmdsMap.get(fsId)) == null) { //need to re-check cmdStore
                    cmdStore = createCommandStore(fsId, useSerCmds);
                    fsCmdsMap.put(fsId, cmdStore);
                }
            }
        }else {
            // This check runs only when a store already existed: such a command is logged and
            // rejected with an exception instead of being queued.
            if(cmd.hasContainerInvalid()) {
                LOG.error("FsWorkAllocator fileServer : {} container invalid command should be added in spId map.",fsId);
                throw new Exception("Container Invalid command added in fsId map.");
            }
        }
        return cmdStore.addFileServerCommand(cmd);
    }

    /**
     * Chooses the store type: useSerCmds false gives a JavaFSWorkStore; true with serialized
     * commands enabled in the configuration gives a NativeFSWorkStore; true with it disabled lets
     * the topology decide per fileserver, giving a native store only if that server supports
     * serialized commands.
     */
    private CommandStore createCommandStore(long fsId, boolean useSerCmds) {
        if (!useSerCmds) { //use java objects for command by default.
            return new JavaFSWorkStore(fsId);
        } else if (CLDBConfigurationHolder.getInstance().serializedCmdEnabled()){
            return new NativeFSWorkStore(fsId);
        } else {
            if (topology.fileServerSupportsSeriaizedCmd(fsId)) {
                return new NativeFSWorkStore(fsId);
            } else {
                return new JavaFSWorkStore(fsId);
            }
        }
    }

    /**
     * Returns false without queuing when volInfo is null or the node refuses vol-props commands;
     * otherwise queues the volume and counts one in volPropsQueued.
     */
    public boolean addActiveVolumeWork(Node server, VolumeInfoInMemory volInfo) {
        if ((volInfo == null) || (!server.canQueueVolPropsCommand())) {
            return false;
        }
        PendingVolPropsQueue volPropsQueue = volPropsMap.get(server.getServerId());
        if (volPropsQueue == null) {
            volPropsQueue = createVolPropsQueue(server);
        }
        if (volPropsQueue == null) {
            LOG.error("Add active volume work failed for server:{}, Unable to create pendingVolPropsQueue store", server.printable());
            return false;
        }
        volPropsQueue.addVolumes(volInfo);
        metrics.volPropsQueued.inc();
        return true;
    }

    /**
     * Collection variant; volPropsQueued grows by the collection's size, so a list of 5 volumes
     * adds 5 even if some were already pending.
     */
    public boolean addActiveVolumeWork(Node server, Collection<VolumeInfoInMemory> volInfos) {
        if ((volInfos == null) || (!server.canQueueVolPropsCommand())) {
            return false;
        }
        PendingVolPropsQueue volPropsQueue = volPropsMap.get(server.getServerId());
        if (volPropsQueue == null) {
            volPropsQueue = createVolPropsQueue(server);
        }
        if (volPropsQueue == null) {
            LOG.error("Add active volume work failed for server:{}, Unable to create pendingVolPropsQueue store", server.printable());
            return false;
        }
        volPropsQueue.addVolumes(volInfos, false);
        metrics.volPropsQueued.inc(volInfos.size());
        return true;
    }

    /**
     * Serialized properties of a deleted volume go to the fileserver's command store rather than
     * to the vol-props queue; volId is used only in the log line, and a null payload returns
     * false.
     */
    public boolean queueDeletedVolumeProps(final long fsId, final int volId, final byte[] serProps) {
        if (null == serProps) {
            LOG.debug("NULL serProps for volId: {}", volId);
            return false;
        }

        CommandStore cmdStore;
        cmdStore = fsCmdsMap.get(fsId);
        if(cmdStore == null) { // no workunit for this fs yet
            synchronized(fsCmdsMap) {    //CHECKSTYLE IGNORE InnerAssignment FOR NEXT 1 LINE
                if ((cmdStore = fsCmdsMap.get(fsId)) == null) { //need to re-check cmdStore
                    cmdStore = createCommandStore(fsId, useSerCmds);
                    fsCmdsMap.put(fsId, cmdStore);
                }
            }
        }
        cmdStore.addVolumePropertiesWork(serProps);
        return true;
    }

    /**
     * Drops everything pending for this server in both places, the vol-props queue and the
     * volume-properties work in its command store.
     */
    public void resetVolumePropertiesWork(Node server) {
        PendingVolPropsQueue pendingVolPropsQueue = volPropsMap.get(server.getServerId());
        if (null != pendingVolPropsQueue) {
            // Counts the discarded volumes as dequeued before clearing so the queued and dequeued
            // metrics stay in step.
            metrics.volPropsDeQueued.inc(pendingVolPropsQueue.getVolWithPendingCmdCount());
            pendingVolPropsQueue.clearAllVols();
        }
        CommandStore cmdStore = fsCmdsMap.get(server.getServerId());
        if(cmdStore == null) {
            return;
        }
        cmdStore.resetVolumePropertiesWork();
    }

    public void clearFileServerWorkUnits(long serverId) {
        CommandStore cmdStore = fsCmdsMap.get(serverId);
        if(cmdStore == null) { // no workunit for this fs yet
            return;
        }
        cmdStore.clearFileServerCommands();
    }

    /**
     * With no store the incoming size is returned unchanged, so callers can always chain the
     * returned value into the next call.
     */
    public int getFileServerWorkUnit(long serverId, int numWorkUnits, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp) {
        CommandStore cmdStore = fsCmdsMap.get(serverId);
        if(cmdStore == null) {
            return totalRespSize;
        }
        return cmdStore.getMultipleFileServerWorkUnits(numWorkUnits, totalRespSize, hbResp);
    }

    public int getVolPropsCmds(Node server, int numWorkUnits, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp) {
        AuxiliaryFSProps auxObj = new AuxiliaryFSProps();
        return getVolPropsCmds(server, numWorkUnits, totalRespSize, hbResp, auxObj);
    }

    /**
     * Fills hbResp with vol-props commands and returns the new response size; auxObj is passed to
     * the auxiliary checks and adds for every volume in this call, and the shorter overload
     * supplies a fresh one.
     */
    public int getVolPropsCmds(Node server, int numWorkUnits, int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp, AuxiliaryFSProps auxObj) {

        if (!server.canQueueVolPropsCommand()) {
            return totalRespSize;
        }
        // Nothing is taken when the response is already full or the caller asked for zero units.
        if ((totalRespSize >= MemoryConstants.MaxHeartBeatResponseSize) || (numWorkUnits == 0)) {
            return totalRespSize;
        }

        long serverId = server.getServerId();
        PendingVolPropsQueue pendingVolPropsQueue = volPropsMap.get(server.getServerId());
        if (pendingVolPropsQueue == null) {
            return totalRespSize;
        }

        int  szAvailable = MemoryConstants.MaxHeartBeatResponseSize - totalRespSize;
        numWorkUnits = (numWorkUnits > 500) ? 500 : numWorkUnits;
        // Requests are capped at 500, and when 1024 bytes or less remain the count is forced to
        // 10; with 800 bytes free a request for 3 therefore still picks 10 volumes, with the size
        // check below stopping early.
        numWorkUnits = (szAvailable <= 1024) ? 10 : numWorkUnits;

        int totalCmdQueued = 0;
        int totalSizeQueued = 0;

        int totalCmdPending = pendingVolPropsQueue.getVolWithPendingCmdCount();
        int nrUnitAsked = numWorkUnits;
        ArrayList<VolumeInfoInMemory> volInfos;

        // Volumes picked here are taken off the pending queue; any not sent must be put back below
        // or they are lost.
        volInfos = pendingVolPropsQueue.pickVolWithPendingCmd(numWorkUnits);

        if ((volInfos != null) && (!volInfos.isEmpty())) {
            Iterator<VolumeInfoInMemory> itr = volInfos.iterator();
            while (itr.hasNext()) {
                VolumeInfoInMemory volInfo = itr.next();
                // Removing each volume before it is handled leaves only the unprocessed ones in
                // the list for the re-add after the loop.
                itr.remove();

                Object cmdObject = server.getVolProps(volInfo);
                // A volume with no command object is not re-queued; it is simply dropped from this
                // round.
                if (cmdObject == null) {
                    LOG.trace("Skipping sending volume properties for Volume:{} to Server:{}", volInfo.getVolumeName(), server.printable());
                    continue;
                }

                int cmdLen = server.getComandSize(cmdObject);

                Object auxiliaryCmdObj = null;
                int auxCmdSz= 0;

                if (server.hasAuxilliaryInfoToAdd(volInfo, auxObj)) {

                    auxiliaryCmdObj = server.getAuxilliaryVolPropsInfo(volInfo);
                    auxCmdSz = server.getAuxiliaryCmdSz(auxiliaryCmdObj);
                }
                cmdLen += auxCmdSz;

                // A command that would bring the response to or beyond the limit is not sent; its
                // volume is re-queued and the loop stops, e.g. 65000 used plus 600 needed against
                // a limit of 65536.
                if ((totalRespSize+cmdLen) >= MemoryConstants.MaxHeartBeatResponseSize) {
                    pendingVolPropsQueue.addVolumes(volInfo);
                    break;
                }

                server.addCommand(hbResp, cmdObject);
                if(auxiliaryCmdObj != null) {
                    server.addAuxliaryCommand(hbResp, auxiliaryCmdObj, auxObj);
                }

                totalRespSize += cmdLen;
                numWorkUnits--;
                totalCmdQueued++;
                totalSizeQueued += cmdLen;
                LOG.debug( "FileServer: {} Volume: {}  volume properties Queued", server.printable(), volInfo.getVolumeName());
                if (numWorkUnits == 0) {
                    break;
                }
            }
            // Only commands actually added are counted as dequeued; re-queued volumes are not.
            metrics.volPropsDeQueued.inc(totalCmdQueued);
            //add back left over entries in the volInfos set to the pending queue
            if (!volInfos.isEmpty()) {
                // Volumes left after a break, by size or by reaching numWorkUnits, go back to the
                // pending queue.
                pendingVolPropsQueue.addVolumes(volInfos, true);
            }

            LOG.debug("FileServer: {} Volume properties cmd stats totalPending: {} nrAsked: {}" +
                    "nrQueued: {} szAvailable: {} szQueued: {}",
                    server.printable(), totalCmdPending, nrUnitAsked, totalCmdQueued, szAvailable, totalSizeQueued);
        }

        return totalRespSize;
    }

    /**
     * Returns the store's pending work for a dump only when startSpid is the empty string; any
     * other value, or no store for the server, gives an empty list.
     */
    public List<CLDBProto.FileServerPendingWork> getFileServerWorkUnitForDump(long fileServerId, List<String> sps, int
            startContainer, String startSpid,
                                                                    int numContainers) {
        LOG.debug("GetFileServerWorkUnitForDump : start sp {} cid {}",
                startSpid, startContainer);
        List<CLDBProto.FileServerPendingWork> fsCmds = new ArrayList<>();
        if (startSpid.equals("")) {
            CommandStore cmdStore = fsCmdsMap.get(fileServerId);
            if (cmdStore != null) {
                fsCmds = cmdStore.getFileServerWorkUnitsForDump(startContainer, numContainers, startSpid);
            }
        }
        return fsCmds;
    }

    /**
     * Double-checked creation under the volPropsMap lock, so concurrent callers for one server all
     * end up with the same queue.
     */
    private PendingVolPropsQueue createVolPropsQueue(Node server) {
        PendingVolPropsQueue volPropsQueue;
        synchronized (volPropsMap) {
            if ((volPropsQueue = volPropsMap.get(server.getServerId())) == null) {
                volPropsQueue = new PendingVolPropsQueue(server.printable());
                volPropsMap.put(server.getServerId(), volPropsQueue);
            }
        }
        return volPropsQueue;
    }
}
