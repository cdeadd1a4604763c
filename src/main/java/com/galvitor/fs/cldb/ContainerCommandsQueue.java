/*
 * Queues per-storage-pool commands for file servers, keeping one CommandStore per pool id in a
 * concurrent map. A store is created on the first command added for a pool. Every other method
 * looks the pool up and, when no store exists yet, does nothing or returns null, false or its
 * input. Heartbeat handling draws work from a pool's store into the response, and the dump method
 * pages through several pools' pending work in pool id order.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.commands.store.CommandStore;
import com.galvitor.fs.cldb.commands.store.JavaFSWorkStore;
import com.galvitor.fs.cldb.commands.store.NativeFSWorkStore;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ContainerCommandsQueue {
    // Command store per storage pool
    private Map<String, CommandStore> spCmdsMap = null;
    /**
     * When false, every new store is a JavaFSWorkStore; when true, createWorkStore may choose a
     * NativeFSWorkStore. The value is fixed at construction.
     */
    private final boolean useSerCmds;
    public static final Logger LOG = LogManager.getLogger(ContainerCommandsQueue.class);

    ContainerCommandsQueue(boolean useSerCmds) {
        spCmdsMap = new ConcurrentHashMap<String, CommandStore>();
        this.useSerCmds = useSerCmds;
    }
    /**
     * Returns null rather than an empty array when the pool has no store.
     */
    public int[] getCidsWithPendingWork(String spId) {
        CommandStore  cmdStore = spCmdsMap.get(spId);
        if (cmdStore != null) {
            return cmdStore.getCidsWithPendingWork();
        }
        return null;
    }

    /*
     * Add FileServer work unit.
     */
    public boolean addFileServerWorkUnit(String spId, CLDBProto.FileServerCommand cmd) {
        CommandStore  cmdStore = spCmdsMap.get(spId);
        // Checked again under the map's lock so two threads adding the first command for a pool
        // cannot each create a store and leave one thread's command in a store that the map no
        // longer holds.
        if (cmdStore == null) {
            synchronized (spCmdsMap) {
                cmdStore = spCmdsMap.get(spId);
                if (cmdStore == null) {
                    cmdStore = createWorkStore(spId, useSerCmds);
                    spCmdsMap.put(spId, cmdStore);
                }
            }
        }  else if(cmd.hasContainerInvalid()) {
            cmdStore.clearAllFileServerWork(cmd.getContainerId());
        }
        return cmdStore.addFileServerCommand(cmd);
    }

    private CommandStore createWorkStore(String spId, boolean useSerCmds) {
        // Without serialized commands the store is always Java-based. With them, the configuration
        // switch forces a native store, and otherwise the topology decides per pool.
        if (!useSerCmds) {
            return new JavaFSWorkStore(spId);
        }
        if( CLDBConfigurationHolder.getInstance().serializedCmdEnabled() ) {
            return new NativeFSWorkStore(spId);
        }
        if (Topology.getInstance().fileServerSupportsSeriaizedCmd(spId)) {
            return new NativeFSWorkStore(spId);
        } else {
            return new JavaFSWorkStore(spId);
        }
    }

    public int getFileServerSPWorkUnit(String spId,
            int totalRespSize, CLDBProto.FileServerHeartbeatResponse.Builder hbResp) {
        CommandStore  cmdStore = spCmdsMap.get(spId);
        // No store means no work, so the remaining response size comes back unchanged and the
        // response is not touched.
        if (cmdStore == null) {
            return totalRespSize;
        }

        return cmdStore.getFileServerSPWorkUnits(spId, totalRespSize, hbResp);
    }

    public List<CLDBProto.FileServerPendingWork> getFileServerWorkUnitForDump(long fileServerId, List<String> sps, int startContainer,
            String startSpid, int numContainers) {
        LOG.debug("GetFileServerWorkUnitForDump : start sp {} cid {}", startSpid, startContainer);
        // An empty start pool id means paging starts at the first pool in sorted order. Otherwise
        // pools are skipped until one equals it ignoring case, and if none does the result is
        // empty.
        boolean addSp = false;
        List<CLDBProto.FileServerPendingWork> fsCmds = new ArrayList<CLDBProto.FileServerPendingWork>();

        if (startSpid.equals("")) {
            addSp = true;
        }
        List<String> spids = new ArrayList<String>(sps);
        Collections.sort(spids);
        // Example: pools c, a, b with start pool b, start container 40 and a page of 10 sort to a,
        // b, c. Pool a is skipped and b is read from container 40; if b yields 6 entries, c is
        // read from container 0 for up to 4 more.
        int spStartCid = startContainer;
        for (String sp : spids) {
            LOG.debug("GetFileServerWorkUnitForDump : checking sp {}", sp);
            if (addSp == false) {
                if (!sp.equalsIgnoreCase(startSpid)) {
                    continue;
                }
                addSp = true;
            }

            if (fsCmds != null && fsCmds.size() >= numContainers) {
                continue;
            }

            int numCntrToAdd = numContainers - fsCmds.size();
            int fromCid = spStartCid;
            // Reset before the store lookup, so only the first pool taken uses the start
            // container, even when that pool has no store.
            spStartCid = 0;
            CommandStore  cmdStore = spCmdsMap.get(sp);
            if (cmdStore == null) {
                continue;
            }

            List<CLDBProto.FileServerPendingWork> spFsCmds =
                    cmdStore.getFileServerWorkUnitsForDump(fromCid, numCntrToAdd, sp);
            if (spFsCmds == null || spFsCmds.size() <= 0) {
                continue;
            }

            fsCmds.addAll(spFsCmds);
        }
        return fsCmds;
    }

    public void removeReplicaChainCommands(String spId,
                                          int containerId) {
        CommandStore cmdStore = spCmdsMap.get(spId);
        if (cmdStore == null) {
            return;
        }
        cmdStore.removeReplicaChainCommands(containerId);
    }

    public void clearFileServerContainerWorkUnit(String spId, int containerId) {
        CommandStore cmdStore = spCmdsMap.get(spId);
        if (cmdStore == null) {
           return;
        }
        cmdStore.clearFileServerContainerWorkUnit(containerId);
    }

    public void clearMatchingFileServerContainerWorkUnit(String spId,
                            int containerId, long chainSeqNumber, CLDBProto.FileServerCommand toMatch) {
        // A zero chain sequence number clears nothing, and the store is not consulted.
        if (chainSeqNumber == 0) {
            return;
        }

        CommandStore cmdStore = spCmdsMap.get(spId);
        if (cmdStore == null) {
           return;
        }

        cmdStore.clearMatchingFileServerContainerWorkUnit(containerId, chainSeqNumber, toMatch);
    }

    public CLDBProto.FileServerCommand getFileServerContainerWorkUnit(String spId,
            int containerId) {
        CommandStore cmdStore = spCmdsMap.get(spId);
        if (cmdStore == null) {
           return null;
        }
        return cmdStore.getFileServerContainerWorkUnit(containerId);
    }

    /**
     * Same lookup as getFileServerContainerWorkUnit under another name.
     */
    public CLDBProto.FileServerCommand getCommandAwaitingReply(String spId, int containerId) {
        return getFileServerContainerWorkUnit(spId, containerId);
    }

    public CLDBProto.FileServerCommand.FileServerWork getNextFileServerContainerWork(String spId,
            int containerId) {
        CommandStore cmdStore = spCmdsMap.get(spId);
        if (cmdStore == null) {
            return null;
        }
        return cmdStore.getNextFileServerContainerWork(containerId);
    }

    public List<CLDBProto.FileServerCommand> getAllResyncWorkUnits(String spId, int containerId) {
        CommandStore cmdStore = spCmdsMap.get(spId);
        if (cmdStore == null) {
           return null;
        }
        return cmdStore.getAllResyncWorkUnits(containerId);
     }

    public boolean hasPendingResyncCommand(String spId, int containerId) {
        CommandStore cmdStore = spCmdsMap.get(spId);
        if (cmdStore == null) {
            return false;
        }
        return cmdStore.hasPendingResyncCmd(containerId);
    }

    /**
     * Delegates to the store's reset of all work units for the container.
     */
    public void removeFileServerWorkUnits(String spId, int containerId) {
        CommandStore cmdStore = spCmdsMap.get(spId);
        if (cmdStore == null) {
           return;
        }
        cmdStore.resetFileServerContainerWorkUnits(containerId);
    }
    /**
     * Runs the per-pool removal for each listed pool; pools without a store are skipped.
     */
    public void resetFileServerContainerWorkUnits(List<String> sps, int containerId) {
        for (String spId : sps) {
            removeFileServerWorkUnits(spId, containerId);
        }
    }

    public void removeContainerCommands(String spId, int containerId) {
        removeFileServerWorkUnits(spId, containerId);
    }

    public void removeContainerCommands(List<String> spId, int containerId) {
        resetFileServerContainerWorkUnits(spId, containerId);
    }

}
