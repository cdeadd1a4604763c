/*
 * Converts one container, given by its integer id, to a new replication type as a per-container
 * worker for the batch container updater. The constructor captures the target type and the shared
 * active-containers map. process looks up the container, stamps the new type and invalidates every
 * active replica. A changed container is handed back by appending it to the supplied list; nothing
 * is written here.
 */
package com.galvitor.fs.cldb.processors;

import com.galvitor.fs.cldb.ActiveContainersMap;
import com.galvitor.fs.cldb.ContainerInfoWorker;
import com.galvitor.fs.cldb.MutableContainerInfo;
import com.galvitor.fs.cldb.MutableServer;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sets the new replication type on containers and moves all of their replicas
 * from Active to Inactive.
 */
class ReplicationTypeConverter extends ContainerInfoWorker<Integer>
{
    private static final Logger LOG = LogManager
            .getLogger(StoragePoolOfflineWorker.class);

    private ActiveContainersMap containersMap;
    private Common.ContainerReplType replType;

    ReplicationTypeConverter(Common.ContainerReplType replType)
    {
        // The map is fetched once from its singleton and reused for every container this worker
        // processes.
        this.containersMap = ActiveContainersMap.getInstance();
        this.replType = replType;
    }

    @Override
    public int getCid(Integer cid)
    {
        // The work item is the container id itself, so it is returned unchanged.
        return cid;
    }

    @Override
    public boolean process(int cid, String spId, Integer obj,
            Common.Server server, List<MutableContainerInfo> mCInfoList,
            List<String> removeSpTableKeys)
    {
        // KV-store containers are skipped but still reported as handled, and nothing is added to
        // the list.
        if (ActiveContainersMap.isKvStoreContainer(cid)) {
            return true;
        }

        CLDBProto.ContainerInfo cInfo = containersMap.containerLookup(cid);
        // An unknown container reports false and adds nothing.
        if (cInfo == null) {
            return false;
        }

        if (cInfo.hasNameContainer()) {
            // containers that have a name container are left unchanged
            return true;
        }

        MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
        mCInfo.setType(replType);
        // The active count is taken before invalidation so it can be compared with how many
        // replicas the call reports as moved.
        int numActiveReplicas = mCInfo.getServers().size();
        // move the master & all the downstream replicas to the inactive
        // list
        List<MutableServer> invalidatedReplicas = mCInfo
                .makeAllReplicasInactive(0);
        // A container is queued only if every active replica was invalidated, e.g. 3 servers and 3
        // returned. A partial result such as 2 of 3 drops mCInfo, logs an error and returns false.
        if (invalidatedReplicas.size() == numActiveReplicas) {
            mCInfoList.add(mCInfo);
            return true;
        }

        LOG.error("Failed to invalidate the replicas of container {}", cid);
        return false;
    }
}
