package com.galvitor.fs.cldb.processors;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.ContainerInfoWorker;
import com.galvitor.fs.cldb.ContainerMacros;
import com.galvitor.fs.cldb.ContainerUtils;
import com.galvitor.fs.cldb.Containers;
import com.galvitor.fs.cldb.MutableContainerInfo;
import com.galvitor.fs.cldb.MutableServer;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Per-container worker for an offlined storage pool. It fails over the master hosted on the pool,
 * or, with fast reconnect, bypasses a middle replica hosted on it.
 */
class StoragePoolOfflineWorker extends ContainerInfoWorker<Integer>
{
    private static final Logger LOG =
            LogManager.getLogger(StoragePoolOfflineWorker.class);

    private boolean checkHB;
    private boolean failoverLocalContainers;
    private boolean isFastReconnect;
    private Topology topology;
    private Containers containers;
    private ActiveContainersMap containersMap;
    private ActiveVolumeMap volumeMap;

    StoragePoolOfflineWorker(boolean checkHB, boolean failoverLocalContainers,
            boolean isFastReconnect)
    {
        this.checkHB = checkHB;
        this.failoverLocalContainers = failoverLocalContainers;
        this.isFastReconnect = isFastReconnect;
        this.topology = Topology.getInstance();
        this.containers = CLDBServerHolder.getInstance().getContainersHandle();
        this.containersMap = ActiveContainersMap.getInstance();
        this.volumeMap = CLDBServerHolder.getInstance().getVolumeMap();
    }

    @Override
    public int getCid(Integer cid)
    {
        return cid;
    }

    /**
     * Key-value store containers are never touched. A container is changed by failover or by
     * reconnect, never both.
     */
    @Override
    public boolean process(int cid, String spId, Integer obj,
            Common.Server server, List<MutableContainerInfo> mCInfoList,
            List<String> removeSpTableKeys)
    {
        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            return false;
        }

        boolean retval = failoverMasterForContainer(cid, spId, server,
                mCInfoList, checkHB, failoverLocalContainers);
        // Reconnect is tried only when failover did not happen, which includes the case where the
        // pool is not the master.
        if (!retval && isFastReconnect) {
            retval = reconnectMiddleReplica(cid, spId, server, mCInfoList);
        }
        return retval;
    }

    /**
     * Does a failover of the master, if any, that belongs to the given
     * StoragePool in this container.
     * @param cid Container id
     * @param spId Storage pool Id
     * @param server File Server running this container
     * @param cInfoList List of ContainerInfo objects that have to be updated
     * @param checkHB true if we have to check for stale hearbeat of storage
     *                 pools before doing failover
     * @param failoverLocalContainers True if local containers for this volume
     *                  should have their master failed over
     * @return true if a failover op was done
     */
    private boolean failoverMasterForContainer(int cid, String spId,
            Common.Server server, List<MutableContainerInfo> cInfoList,
            boolean checkHB, boolean failoverLocalContainers) {
        CLDBProto.ContainerInfo cInfo =
                containersMap.containerLookupWithoutLocations(cid);
        if (cInfo == null) {
            return false;
        }
        int index = ContainerMacros.indexInList(spId, cInfo.getAServersList());
        if (index == -1) {
            // The Fileserver/StoragePool failing is not part of this container
            return false;
        }

        // Index 0 of the active list is the master. Middle replicas are left to
        // reconnectMiddleReplica.
        if (index != 0) {
            // Not the master of this container
            return false;
        }
        MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);

        // Check if the master is still running in the same StoragePool
        MutableServer master = mCInfo.getMaster();
        if (master == null) {
            // Can't do failover because we do not have a master yet.
            return false;
        }
        if (!spId.equals(master.getSpid())) {
            // Master is already being served by some other server
            return false;
        }

        // Check the storage pool's last HB time
        StoragePool masterSP = topology.getStoragePool(spId);
        // Failover is skipped only when heartbeats are checked, the pool is known and its
        // heartbeat is still valid. An unknown pool does not block failover.
        if (checkHB && masterSP != null && !masterSP.lastHeartBeatInvalid()) {
            return false;
        }

        // If the volume's properties are missing, the container is treated as non-local and failed
        // over.
        if (!failoverLocalContainers) {
            int volumeId = cInfo.getVolumeId();
            CLDBProto.VolumeProperties volProps =
                    volumeMap.getVolumeProperties(volumeId);
            // For local volumes, don't request failover
            if (volProps != null && volProps.getLocalVolume()) {
                return false;
            }
        }

        // Queued only on success, so the batch writes nothing for containers that did not fail
        // over.
        boolean failedOver = mCInfo.failoverMasterLocked();
        if (failedOver) {
            cInfoList.add(mCInfo);
        }
        return failedOver;
    }

    /**
     * Intermediate reconnect: the replica downstream of the failing server is
     * asked to reconnect to the replica upstream of it.
     * @param containerId: the container id
     * @param spId Storage pool Id
     * @param server File Server running this container
     * @param mCInfoList List of ContainerInfo objects that have to be updated
     * @return false if no reconnect was requested
     */
    private boolean reconnectMiddleReplica(int containerId, String spId,
            Common.Server server, List<MutableContainerInfo> mCInfoList) {
        CLDBProto.ContainerInfo cInfo =
                containersMap.containerLookup(containerId);
        if (cInfo == null) {
            return false;
        }

        // fast reconnect is not done for STAR containers
        if (cInfo.getType() == Common.ContainerReplType.STAR) {
            return false;
        }

        if (!cInfo.hasMServer()) {
            // fast reconnect requires a master server
            return false;
        }

        int activeIndex = ContainerMacros.indexInList(spId, cInfo.
                getAServersList());
        // The pool must sit strictly inside the chain, at an index from 1 to size-2. So at least
        // three active replicas are needed.
        if (activeIndex == -1 || activeIndex == 0) {
            // -1: not an active replica of this container
            // 0: the master, which is handled by failover
            return false;
        }
        if (activeIndex == cInfo.getAServersList().size() - 1) {
            // last slave
            return false;
        }
        Common.Server failingNode = cInfo.getAServersList().get(activeIndex);
        if (failingNode.getResync()) {
            // does not make sense to reconnect to replica that is in resync
            return false;
        }

        // Example: active [A, B, C] with B failing at index 1. C is told to reconnect to A, and B
        // then moves to the inactive list.
        Common.Server upstreamNode = cInfo.getAServersList().get(activeIndex-1);
        if (upstreamNode == null || upstreamNode.getResync()) {
            // does not make sense to reconnect to replica that is in resync
            return false;
        }
        Common.Server downstreamNode = cInfo.getAServersList().get(activeIndex+1);
        if (downstreamNode == null || downstreamNode.getResync()) {
            // does not make sense to reconnect to replica that is in resync
            return false;
        }

        CLDBProto.FileServerCommand.Builder reconnectCmd =
                ContainerUtils.makeFileServerCommandReconnect(containerId,
                        downstreamNode.getSpInfo().getSpId(),
                        upstreamNode, failingNode, cInfo.getType(), true);
        MutableContainerInfo mCInfo =
                new MutableContainerInfo(cInfo);
        // The downstream replica is addressed as activeIndex+1 before the failing replica is moved
        // out of the active list.
        MutableServer mServer = mCInfo.askReplicaToReconnect(activeIndex+1,
                reconnectCmd);
        if (mServer==null) {
            LOG.error("Unable to issue RECONNECT request for cid {} " +
                    "Fileserver {} not in Active servers list.",
                    containerId, downstreamNode.getServerId());
            // Returning without adding mCInfo to the list discards the partial change.
            return false;
        }

        if (mCInfo.moveReplicaFromActiveToInactive(activeIndex) == null) {
            LOG.error("Unable to move fileserver with id {} to Inactive List",
                    failingNode.getServerId());
            return false;
        }
        LOG.debug("[fast reconnect] cid: {}, failing fsId: {}, downstream " +
                "fsId: {}, upstream fsId: {}", cInfo.getContainerId(),
                failingNode.getServerId(), downstreamNode.getServerId(),
                upstreamNode.getServerId());
        mCInfoList.add(mCInfo);

        return true;
    }
}
