/*
 * Decides what happens to an erasure-coded container replica reported from a server that the
 * container lists as inactive, using the container group table. A replica whose group id is 0, or
 * whose group has no table entry, is queued for deletion and true is returned. A replica listed as
 * being rebuilt in a group in REBUILD state is left alone and false is returned. Any other replica
 * is asked to resync from the last active copy; if that is allowed, it is removed from the
 * inactive list and its container info is added to cInfoList.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EcStaleContainerProcessor extends DefaultStaleContainerProcessor {
    private static final Logger log = LogManager.getLogger(EcStaleContainerProcessor.class);
    private final Containers containers = Containers.getInstance();
    private final ContainerGroupManager cgManager = ContainerGroupManager.getInstance();
    private static StaleContainerProcessor s_instance = new EcStaleContainerProcessor();

    public static StaleContainerProcessor getInstance() {
        return s_instance;
    }

    @Override
    public boolean processInActiveReplica(int containerId, String spId, FileServer fs,
                          int inactiveServerIndex,
                          MutableContainerInfo mCInfo,
                          MutableServer mutableServer,
                          List<MutableContainerInfo> cInfoList) {
        final int cgId = mCInfo.getEcCgId();
        if (cgId == 0) {
            log.warn("Invalid cgId '0' while processing stale container {}", containerId);
            containers.queueDeleteContainerCmd(containerId, spId, true);
            return true;
        }

        final CLDBProto.CgTableEntry cgTableEntry = cgManager.lookupCgTableEntry(cgId);
        if (cgTableEntry == null) {
            log.warn("Missing CgTableEntry for cgId {} while processing stale container {}",
                        cgId, containerId);
            containers.queueDeleteContainerCmd(containerId, spId, true);
            return true;
        }

        // Use cgId and its state to skip stale replicas during rebuild.
        if (containerBeingRebuilt(cgTableEntry, containerId)) {
            log.info("[skipping stale container processing] container: {} cgId: {} is being rebuilt",
                    containerId, cgId);
            return false;
        }

        // The mutableServer argument is replaced by the inactive entry at inactiveServerIndex
        // before it is used.
        mutableServer = mCInfo.getInactiveServers().get(inactiveServerIndex);
        final boolean canResync = mCInfo.askReplicaResyncFromLastActive(mutableServer);
        // When resync is refused, this method leaves the inactive list and cInfoList as they were
        // and returns false.
        if (canResync == false) {
            return false;
        }

        log.debug("[Stale replica in Inactive list...asking it to resync] cid: {} spId: {}  reporting fs: {}",
                containerId, spId, Util.printIPAddresses(fs.getServer()));

        // Let fileserver know that this replica might be stale
        // do not delete it
        mCInfo.removeInactiveServer(inactiveServerIndex);
        cInfoList.add(mCInfo);

        return true;
    }

    private boolean containerBeingRebuilt(CLDBProto.CgTableEntry cgTableEntry, int containerId) {
        if (cgTableEntry.hasState() && (cgTableEntry.getState() == CLDBProto.CGState.REBUILD)) {
            return cgTableEntry.getCntrsBeingRebuiltList().contains(containerId);
        }
        return false;
    }
}
