/*
 * Holds containers with too few replicas and tries to create one new copy for each processed
 * container. A timestamp per container id is taken when the id enters the queue and dropped once
 * belongsTo sees the container is no longer under-replicated. That timestamp bounds how long copy
 * creation may be deferred while all live copies share one rack. Processing skips containers with
 * resyncing or possibly-available copies, then walks from the volume's topology towards "/"
 * looking for a destination. It stays in the volume's topology when label-based storage is on or
 * when only the topology itself lacks copies.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.Topology;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class UnderReplicatedQueue extends ReplicationQueue {

    /**
     * Maps container id to the time in ms it was added; it is read and cleared from unsynchronized
     * methods as well as from the synchronized add.
     */
    private Map<Integer, Long> containerAddedTime = new ConcurrentHashMap<>();

    UnderReplicatedQueue(ReplicationManager.ReplicationPriority priority) {
        super(priority);
    }

    @Override
    public synchronized boolean add(Integer cid) {
        boolean retval = super.add(cid);
        // Only a successful add records a time, so when super.add returns false any earlier
        // timestamp is left in place.
        if (retval) {
            containerAddedTime.put(cid, System.currentTimeMillis());
            LOG.debug("Added under-replicated cid {} to containerAddedTime map", cid);
        }

        return retval;
    }

    @Override
    boolean belongsTo(ContainerReplState crs) {
        boolean retval = crs.isUnderReplicated;
        if (!retval) {
            // Clearing here means a container that later becomes under-replicated again starts a
            // fresh rack-balancing wait.
            containerAddedTime.remove(crs.getContainerId());
            LOG.debug("removed cid {} rom containerAddedTime map", crs.getContainerId());
        }

        return retval;
    }

    private long getCidAddedTime(int cid) {
        Long timeAdded = containerAddedTime.get(cid);
        if (timeAdded == null) {
            LOG.warn("cid {} doesn't have time stored when it was added", cid);
            // Falling back to the current time makes waitedLongForRackDistribution false for such
            // a cid when the wait is non-negative, so it is still deferred while its copies share
            // one rack.
            return System.currentTimeMillis();
        }

        return timeAdded;
    }

    @Override
    int getNumContainersToProcess(CLDBConfiguration conf) {
        /*
         * Compute # of containers to fix based on the MaxResyncsInNodesPercent config set
         */
        double resyncsPerNode = conf.getMaxResyncsInNodesPercentage() / 100.0;
        // Example: 10 percent and 25 active servers give 2.5, which Math.round turns into 3.
        return (int) Math.round((resyncsPerNode * topology.getNumActiveServers()));
    }

    private boolean shouldDeferCopyCreation(CLDBProto.ContainerInfo cInfo) {
        int numRacks = topology.getNumRacksInAllTopology(cInfo);
        // The wait check comes first, so after the configured wait a copy is made even when every
        // copy sits on one rack.
        if (waitedLongForRackDistribution(cInfo.getContainerId())) {
            LOG.trace("Waited long for replicas to be spread across racks for cid {}...creating a new copy",
                    cInfo.getContainerId());
            return false;
        }

        if (numRacks <= 1) {
            LOG.trace("Only one rack exists...not deferring copy creation for under-replicated cid {}",
                    cInfo.getContainerId());
            return false;
        }

        if (topology.isAllActiveCopiesOnSameRack(cInfo)) {
            LOG.trace("All replicas of cid {} are on the same rack...deferring container creation",
                    cInfo.getContainerId());
            return true;
        }

        LOG.trace("replicas of cid {} are on different racks...not deferring container creation",
                cInfo.getContainerId());
        return false;
    }

    private boolean waitedLongForRackDistribution(int cid) {
        // Example: with a wait of 600000 ms, a cid added at time T stops being deferred once the
        // current time passes T + 600000.
        return now() > getCidAddedTime(cid) + conf.getWaitTimeForRackBalancing();
    }

    /**
     * Tries to create a new copy of an under-replicated container, starting in the volume's
     * topology and, unless the topology must be honored, moving up through its parents to the root.
     *
     * @param cInfo container info object
     * @return true if a copy was created, false otherwise
     */
    private boolean createCopy(CLDBProto.ContainerInfo cInfo, VolumeInfoInMemory volInfo, boolean honorTopology) {
        // Reset so the error code read below reflects only this attempt; it is reset again before
        // the second call in each pass.
        cntrPlacementStatus.init();
        boolean firstRetry = true;
        String currentTopology = volInfo.getVolumeProperties().getTopology().getTopologyRestricted();
        while (true) {
            // First attempt in the current topology with the seventh argument false; the second
            // attempt below differs only by passing true there.
            boolean retval = replHandler.createExtraCopy(cInfo.getContainerId(), cInfo.getType(), volInfo, currentTopology, true, cntrPlacementStatus, false, false, ReplicationHandlerThread.CopyCallerContext.UNDER_REPLICATION_COPY);
            if (retval) {
                return retval; //copies were created....
            }
            if (cntrPlacementStatus.getErrorCode() != ContainerPlacementStatus.ErrorCode.RetriableError) {
                LOG.debug("suspending replication of container {} chosen_topology: {}", cInfo.getContainerId(), currentTopology);
                if (!cntrPlacementStatus.getMessage().isEmpty()) {
                    LOG.debug("reason: {}", cntrPlacementStatus.getMessage());
                }
                return false;
            }
            // The deferral check runs at most once, after the first retriable failure in the
            // volume's own topology; parent levels never defer.
            if (firstRetry) {
                // no destination found in the volume's topology... check whether copy creation should be deferred
                if (shouldDeferCopyCreation(cInfo)) {
                    return false;
                }
                firstRetry = false;
            }
            cntrPlacementStatus.init();
            /* retry in the same topology before moving to its parent */
            retval = replHandler.createExtraCopy(cInfo.getContainerId(), cInfo.getType(), volInfo, currentTopology, true, cntrPlacementStatus, true, false, ReplicationHandlerThread.CopyCallerContext.UNDER_REPLICATION_COPY);
            if (retval) {
                return retval; //copies were created....
            }
            if (cntrPlacementStatus.getErrorCode() != ContainerPlacementStatus.ErrorCode.RetriableError) {
                LOG.info("suspending replication of container {} chosen_topology: {}", cInfo.getContainerId(), currentTopology);
                if (!cntrPlacementStatus.getMessage().isEmpty()) {
                    LOG.info("reason: {}", cntrPlacementStatus.getMessage());
                }
                return false;
            }

            // Each failed pair of attempts moves one level up. The loop ends on success, on a
            // non-retriable error, when honorTopology is set, or after trying "/".
            if (honorTopology || currentTopology.equals("/")) {
                return false;
            }

            currentTopology = Topology.getParentInTopology(currentTopology);
        }
    }

    private long now() {
        return System.currentTimeMillis();
    }

    @Override
    boolean processReplication(ContainerReplState crs, CLDBProto.ContainerInfo cInfo, VolumeInfoInMemory volInfo) {
        //
        // we do not want to actually make new copy if we have some that is currently resyncing. The resync may be on its way.
        //
        if (crs.allCopies.totalResyncing() > 0) {
            return false;
        }
        // A copy that may still come back is handled like one in resync: no new copy is made yet.
        if (crs.allCopies.maybeAvailable > 0) {
            return false;
        }
        boolean honorTopology = false;
        if (conf.isLabelBasedStorageEnabled()) {
            honorTopology = true;
        }

        // Example: desired 3, with 3 copies available overall but only 2 inside the topology,
        // returns true here, so placement must stay inside the topology.
        if (isUnderReplicatedInTopologyOnly(crs)) {
            honorTopology = true;
            if ((replHandler.canLogCidMsg(cInfo.getContainerId())) && LOG.isInfoEnabled()) {
                LOG.info("HandleUnderReplicated: Cid " + cInfo.getContainerId()
                        + " is under replicated in topology, while having enough copies overall. Will try re-replicating the container in the topology.");
            }
        }
        return createCopy(cInfo, volInfo, honorTopology);
    }

    boolean isUnderReplicatedInTopologyOnly(ContainerReplState crs) {
        return crs.allCopies.totalAvailable() >= crs.getDesiredRepl() &&
                crs.inTopology.totalAvailable() < crs.getDesiredRepl();
    }
}
