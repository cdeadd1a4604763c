/*
 * Trims containers flagged as over-replicated. It refuses to cut while fewer than the desired
 * copies are active in topology and some in-topology copies are resyncing or inactive. Otherwise
 * it asks ReplicaChainManager to delete extras beyond those already unused, unless the disk
 * balancer is moving the container, and then removes unused replicas. Nothing is processed while
 * the over-replication balancer is paused.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.ReplicaChainManager;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;

class OverReplicatedQueue extends ReplicationQueue {

    private static final ReplicaChainManager replicaChainMgr = ReplicaChainManager.getInstance();

    OverReplicatedQueue(ReplicationManager.ReplicationPriority priority) {
        super(priority);
    }

    @Override
    boolean belongsTo(ContainerReplState crs) {
        return crs.isOverReplicated;
    }

    @Override
    int getNumContainersToProcess(CLDBConfiguration conf) {
        return conf.replicationOverBalancerPaused() ? 0 : Integer.MAX_VALUE;
    }

    @Override
    boolean processReplication(ContainerReplState crs,
                               CLDBProto.ContainerInfo cInfo,
                               VolumeInfoInMemory volInfo)
    {
        int cid = cInfo.getContainerId();
        // Extra copies are kept while in-topology copies that could still become active are
        // pending, so the count of good copies is not cut further.
        if (crs.inTopology.availableActive < crs.getDesiredRepl()) {
            int usefulCopies = crs.inTopology.totalResyncing() +
                               crs.inTopology.availableInActive;
            if (usefulCopies > 0) {
                if (LOG.isDebugEnabled())
                {
                    LOG.debug("Not reducing copies for " + cid + " since there are not enough copies in topology" +
                              " and " + usefulCopies + " replicas are either resyncing or inactive");
                }
                return false;
            }
        }

        boolean hasUnusedCopies = false;
        // Example: 5 total copies, desired 3 and 1 unused gives 2 extra. One more copy is deleted,
        // and then the unused replicas are removed.
        int numExtraCopies = (crs.getNumTotalReplicas() - crs.getDesiredRepl());
        if (crs.getNumUnusedReplicas() > 0) {
            hasUnusedCopies = true;
        }

        if (numExtraCopies > crs.getNumUnusedReplicas()) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Extra copy of cid:" + cid + " numExtraCopies:" + numExtraCopies +
                          " balanceInProg:" + diskBalancer.balanceInProgess(cid)  +
                          " TotalInResync:" + crs.inTopology.totalResyncing() +
                          " NumUsedReplicas:" + crs.getNumUnusedReplicas());
            }
            // Deletion is skipped while the disk balancer is working on this container, but the
            // method still returns true.
            if (!diskBalancer.balanceInProgess(cid)) {
                replicaChainMgr.deleteExtraCopies(cInfo.getContainerId(),
                                                  numExtraCopies - crs.getNumUnusedReplicas(), true);
                // Ensures removeUnUsedReplicas runs below after a deletion, even when no unused
                // replicas were counted before.
                hasUnusedCopies = true;
            }
        }

        if (hasUnusedCopies) {
            replicaChainMgr.removeUnUsedReplicas(cInfo.getContainerId());
        }
        return true;
    }
}
