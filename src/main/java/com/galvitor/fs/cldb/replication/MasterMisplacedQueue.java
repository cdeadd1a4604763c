/*
 * Handles containers whose master is misplaced, meaning the current master server is not among the
 * acceptable ids in crs.masterInfo.fsIds. It finds the first replica on an acceptable server and,
 * if that replica is VALID, asks ReplicaChainManager to move mastership. For STAR containers it
 * calls switchMasterForStar; for others it calls makeTailReplica on the current master. The
 * per-pass count is never limited.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.ReplicaChainManager;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Common;

class MasterMisplacedQueue extends ReplicationQueue {
    MasterMisplacedQueue(ReplicationManager.ReplicationPriority priority) {
        super(priority);
    }

    @Override
    boolean belongsTo(ContainerReplState crs) {
        return crs.isMasterMisplaced;
    }

    @Override
    int getNumContainersToProcess(CLDBConfiguration conf) {
        return Integer.MAX_VALUE;
    }

    @Override
    boolean processReplication(ContainerReplState crs,
                               CLDBProto.ContainerInfo cInfo,
                               VolumeInfoInMemory volInfo)
    {
        if (!cInfo.hasMServer()) {
            return false;
        }
        Common.Server master = cInfo.getMServer();

        // The master is already on an acceptable server, so there is nothing to move and the
        // container counts as handled.
        if (crs.masterInfo.fsIds.contains(master.getServerId()))
        {
            return true;
        }

        boolean retval = false;

        for(Common.Server s : cInfo.getAServersList()) {
            long fsid = s.getServerId();
            if (crs.masterInfo.fsIds.contains(fsid))
            {
                if (s.getState() == Common.Server.ReplicaState.VALID) {
                    if (cInfo.getType() == Common.ContainerReplType.STAR) {
                        retval = ReplicaChainManager.getInstance().switchMasterForStar(cInfo.getContainerId(),
                                                                                       master.getServerId(), fsid, false, null);
                    } else {
                        retval = ReplicaChainManager.getInstance().makeTailReplica(cInfo.getContainerId(),
                                                                                      master.getServerId(), false, null);
                    }
                }
                // Only the first acceptable server in the list is considered; if its replica is
                // not VALID, the result stays false and the container is retried later.
                break;
            }
        }
        return retval;
    }
}
