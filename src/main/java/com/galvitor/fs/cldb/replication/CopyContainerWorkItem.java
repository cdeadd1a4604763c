package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tracks in-flight copy creates for one container. The replica list is guarded by this object's
 * monitor.
 */
class CopyContainerWorkItem {
    private static Logger logger = LogManager.getLogger(ContainerCreationTracker.class);
    private static final Topology topology = Topology.getInstance();
    private static final ActiveContainersMap containersMap = ActiveContainersMap.getInstance();

    private int cid;                                                       // Container id of this work item
    private List <CopyContainerReplica> replicas;    // List of initiated copy creates for this container
    private long startTime;                                                // Time when this work item is created

    CopyContainerWorkItem(int cid) {
        this.cid = cid;
        replicas = new ArrayList<CopyContainerReplica>();
        startTime = System.currentTimeMillis();
    }

    synchronized void addCopy(int containerSize, String toSpId, long toFsId,
                              long resyncSrcFsId, ReplicationHandlerThread.CopyCallerContext copyCaller) {
        replicas.add(new CopyContainerReplica(containerSize, toFsId, toSpId, resyncSrcFsId, copyCaller));
    }

    // Records an EC rebuild copy
    synchronized void addCopy(int containerSize, String toSpId, long toFsId,
                              ReplicationHandlerThread.CopyCallerContext copyCaller) {
        replicas.add(new CopyContainerReplica(containerSize, toFsId, toSpId, copyCaller));
    }

    int getCid() {
        return cid;
    }

    long getStartTime() {
        return startTime;
    }

    /**
     * Returns a snapshot so callers can remove records while iterating. The unsynchronized readers
     * below also get a stable list.
     */
    private synchronized List<CopyContainerReplica> getReplicas() {
        return new ArrayList<CopyContainerReplica>(replicas);
    }

    private synchronized boolean removeReplica(CopyContainerReplica replica) {
        return replicas.remove(replica);
    }

    public synchronized boolean isEmpty() {
        return replicas.isEmpty();
    }

    /*
     *  Remove all work items for which the corresponding container copies have been moved. This means
     *  that the copy is no longer marked with the resync flag by the registered callback handler.
     */
    public synchronized List<Integer> removeCompletedMoves() {
        int copiedSize = 0;
        int numCopied = 0;
        for (CopyContainerReplica replica : getReplicas()) {
            if (isContainerCopyInProgress(getCid(), replica.toSpId, replica.toFsId)) {
                // skip this replica
                continue;
            }

            ++numCopied;
            copiedSize += replica.size;
            clearInTransit(getCid(), replica);
            removeReplica(replica);
        }

        return Arrays.asList(numCopied, copiedSize);
    }

    /**
     * Removes every EC rebuild record whatever its progress and leaves resync copies in place.
     * Unexpected counts are only logged.
     */
    public synchronized boolean removeRebuiltReplica() {
        boolean removed = false;
        int numInRebuild = 0;

        if (replicas.size() > 1) {
            // This should not be happening, a container should either be rebuilt or a second copy be resynced.
            logger.error("Container {} is being both rebuilt and a second copy being resynced", cid);
        }

        for (CopyContainerReplica replica : getReplicas()) {
            if (replica.isEcRebuild) {
                clearInTransit(cid, replica);
                removeReplica(replica);
                removed = true;
                numInRebuild++;
            }
        }

        if (numInRebuild > 1) {
            // There should be no containers with multiple records of rebuild
            logger.error("Multiple records of rebuild present for container {}", cid);
        }

        return removed;
    }

    /**
     * The container lock is held only for this lookup and is always released in finally. Reports
     * in progress only while the destination fileserver is active.
     */
    private boolean isContainerCopyInProgress(int cid, String spId, long fsId) {
        containersMap.lockContainer(cid);
        try {
            CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
            // container does not exist, if fileserver is dead we don't expect
            // the container to exist. We should consider removing the copy
            // create record because it will never complete.
            if (cInfo == null) {
                return false;
            }

            Common.Server replica = getReplica(spId, cInfo);
            if (replica == null || replica.getResync() == false) {
                // the replica is gone or no longer marked resync, so the copy is done
                return false;
            }

            // This triggers a lookup to topology but it is fine because it
            // won't get the topology lock in most cases.
            FileServer fs = topology.getFileServerFromId(fsId);
            // since container exists at the destination marked for resync
            // we can assume it is in progress if the fs is active
            return (fs != null && fs.isActive());
        } finally {
            containersMap.unlockContainer(cid);
        }
    }

    /**
     * Matches storage pool ids case-insensitively and searches only active servers. A copy on an
     * inactive server is therefore treated as finished.
     */
    private Common.Server getReplica(String spId, CLDBProto.ContainerInfo cInfo) {
        for (Common.Server server : cInfo.getAServersList()) {
            if (server.getSpInfo().getSpId().equalsIgnoreCase(spId)) {
                return server;
            }
        }

        return null;
    }

    /**
     * Undoes the in-transit marks on the destination fileserver and storage pool, and the
     * out-transit mark on the source fileserver. The size is credited to the pool with
     * addRereplMB. Each step is skipped when its object is not found.
     */
    private void clearInTransit(int cid, CopyContainerReplica replica) {
        FileServer destFs = topology.getFileServerFromId(replica.toFsId);
        if (destFs != null) {
            destFs.clearInTransitContainer(cid);
        }

        StoragePool destSp = topology.getStoragePool(replica.toSpId);
        if (destSp != null) {
            destSp.clearInTransitContainer(cid);
            destSp.addRereplMB(replica.size);
        }

        FileServer srcFs = topology.getFileServerFromId(replica.resyncSrcFsId);
        if (srcFs != null) {
            srcFs.clearOutTransitContainerInfo(cid);
        }
    }

    /**
     * Destinations without a known fileserver or server entry are left out. The reported server
     * carries the destination storage pool in place of its own.
     */
    public List<CLDBProto.ActiveContainerCopyReplica> getActiveContainerCopyCreates() {
        List<CLDBProto.ActiveContainerCopyReplica> activeCopies = new ArrayList<CLDBProto.ActiveContainerCopyReplica>();
        for (CopyContainerReplica replica : getReplicas()) {
            FileServer toFs = topology.getFileServerFromId(replica.toFsId);
            if (toFs == null || toFs.getServer() == null) {
                // Ignore the replica's report if mapping from serverId to fileserver or local server is not available.
                continue;
            }

            Common.StoragePoolInfo spInfo = Common.StoragePoolInfo.newBuilder()
                    .setSpId(replica.toSpId)
                    .build();
            Common.Server toServer = Common.Server.newBuilder(toFs.getServer())
                    .clearSpInfo()
                    .setSpInfo(spInfo)
                    .build();
            CLDBProto.ActiveContainerCopyReplica crep = CLDBProto.ActiveContainerCopyReplica.newBuilder()
                    .setSizeMB(replica.size)
                    .setTo(toServer)
                    .build();
            activeCopies.add(crep);
        }

        return activeCopies;
    }

    public boolean isCopyCreateInProgressOnFs(long toFsId,
                                              ReplicationHandlerThread.CopyCallerContext copyCaller) {
        for (CopyContainerReplica replica : getReplicas()) {
            // Caller contexts are compared by reference.
            if (replica.toFsId == toFsId && replica.callerContext == copyCaller) {
                return true;
            }
        }
        return false;
    }

    class CopyContainerReplica {
        /**
         * Marks a record that has no resync source, as for EC rebuilds.
         */
        private static final long INVALID_FSID = 0;

        /**
         * Size in MB, as passed to addRereplMB and setSizeMB.
         */
        private int size;                                  // Size of the replica
        private long toFsId;                               // Id of the dest server where it should be copied to
        private String toSpId;
        private long resyncSrcFsId;                        // For resync, Id of the SRC server where the copy originates
        private boolean isEcRebuild;
        private ReplicationHandlerThread.CopyCallerContext callerContext;

        public CopyContainerReplica(int containerSize, long toFsId, String toSpId, long resyncSrcFsId,
                                    ReplicationHandlerThread.CopyCallerContext callerContext) {
            this.size = containerSize;
            this.toFsId = toFsId;
            this.toSpId = toSpId;
            this.resyncSrcFsId = resyncSrcFsId;
            this.callerContext = callerContext;
        }

        public CopyContainerReplica(int containerSize, long toFsId, String toSpId,
                                    ReplicationHandlerThread.CopyCallerContext callerContext) {
            this.size = containerSize;
            this.toFsId = toFsId;
            this.toSpId = toSpId;
            this.resyncSrcFsId = INVALID_FSID;
            this.isEcRebuild = true;
            this.callerContext = callerContext;
        }
    }
}
