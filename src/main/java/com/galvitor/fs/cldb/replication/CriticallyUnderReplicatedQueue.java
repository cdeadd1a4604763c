/*
 * Manages containers that are critically under-replicated and tries to create one extra copy for
 * each container it processes. add records when each container entered the queue, and belongsTo
 * drops that record once the container no longer qualifies. processReplication decides whether
 * topology and label must be honored, based on configuration and copy counts, then hands off to
 * createCopy. createCopy tries the volume's own topology and then ever wider parent topologies
 * until a copy is made or widening must stop. The recorded add time lets shouldDeferCopyCreation
 * hold back a copy for a configured wait when every active copy sits on one rack.
 */
package com.galvitor.fs.cldb.replication;

import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.ContainerPlacementStatus;
import com.galvitor.fs.cldb.topology.StorageLabelManager;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class CriticallyUnderReplicatedQueue extends ReplicationQueue {
    CriticallyUnderReplicatedQueue(ReplicationManager.ReplicationPriority priority) {
        super(priority);
    }

    /**
     * Maps container id to the wall-clock millis at which add accepted it. Entries live only until
     * belongsTo finds the container no longer critical. A missing entry is read as "now" by
     * getTimeWhenCidAdded.
     */
    private Map<Integer, Long> containerAddedTime =
            new ConcurrentHashMap<Integer, Long>();

    @Override
    public synchronized boolean add(Integer cid) {
        // The time is stored only when the base queue accepts the id, so a rejected re-add keeps
        // any earlier timestamp and the deferral window is not restarted.
        boolean retval = super.add(cid);
        if (retval) {
            containerAddedTime.put(cid, System.currentTimeMillis());
        }
        return retval;
    }

    @Override
    boolean belongsTo(ContainerReplState crs) {
        if (!crs.isCriticallyUnderReplicated()) {
            // Dropping the timestamp here means a container that later becomes critical again
            // starts a fresh deferral window on its next add.
            containerAddedTime.remove(crs.getContainerId());
            LOG.debug("removing cid {} from critically_underreplicated_bin",
                        crs.getContainerId());
           return false;
        }
        return true;
    }

    private long getTimeWhenCidAdded(int cid) {
        Long timeAdded = containerAddedTime.get(cid);
        // A container with no recorded time counts as just added, so shouldDeferCopyCreation
        // treats it as still inside its wait window.
        if (timeAdded == null) {
            return System.currentTimeMillis();
        }
        return timeAdded;
    }

    @Override
    int getNumContainersToProcess(CLDBConfiguration conf) {
        // Integer.MAX_VALUE puts no per-pass limit on this queue; 0 makes a pass process nothing
        // while the critical balancer is paused.
        return (conf.replicationCriticalBalancerPaused()) ? 0 : Integer.MAX_VALUE;
    }

    /**
     * Returns true only when all of these hold: the container is still within
     * getWaitTimeForRackBalancing of being added, it is not a KV store container, it has at least
     * two active available copies, the topology spans more than one rack, and all active copies
     * are on the same rack. The wait is added directly to a millisecond timestamp. Example: added
     * at 1000 with a wait of 5000 and now at 4000; 6000 is not below 4000, so the rack checks run.
     */
    private boolean shouldDeferCopyCreation(CLDBProto.ContainerInfo cInfo, ContainerReplState crs) {
        int minCopyRequiredForDefer = 2;

        long cidAddedTime = getTimeWhenCidAdded(cInfo.getContainerId());
        if (cidAddedTime + conf.getWaitTimeForRackBalancing() < System.currentTimeMillis()) {
            return false;
        }

        int numRacks = topology.getNumRacksInAllTopology(cInfo);
        if (replManager.isKvStoreContainer(crs.getContainerId())) {
            return false;
        }

        if (crs.allCopies.availableActive >= minCopyRequiredForDefer && numRacks > 1) {
            return topology.isAllActiveCopiesOnSameRack(cInfo);
        }

        return false;
    }

    /**
     * Each loop round makes up to two placement attempts at currentTopology. The first is logged
     * as rack resilience yes, and the second, differing in the seventh argument, as rack
     * resilience no. Any error other than RetriableError ends the method with false. honorTopology
     * is not passed to createExtraCopy; it only stops the topology from being widened, as does
     * reaching "/".
     */
    private boolean createCopy(CLDBProto.ContainerInfo cInfo,
                               VolumeInfoInMemory volInfo,
                               boolean honorTopology,
                               boolean honorLabel,
                               ContainerReplState crs) {
        // The status is reset before every createExtraCopy call, so the error code checked
        // afterwards belongs to that call alone.
        cntrPlacementStatus.init();

        String currentTopology = volInfo.getVolumeProperties().
                getTopology().getTopologyRestricted();
        boolean atVolumeTopology = true;

        while (true)
        {
            boolean retval= replHandler.createExtraCopy(cInfo.getContainerId(),
                                                        cInfo.getType(),
                                                        volInfo,
                                                        currentTopology,
                                                        honorLabel,
                                                        cntrPlacementStatus,
                                                        false,
                                                        false,
                                                        ReplicationHandlerThread.CopyCallerContext.PRIORITY_REPLICATION_COPY);

            if (retval)
            {
                LOG.debug("created a new replica...cid: {} chosen_topology: {} rack_resilience: yes",
                          cInfo.getContainerId(), currentTopology);
                return retval;
            }

            // Only RetriableError leads to a further attempt; any other code suspends this
            // container for the current pass.
            if (cntrPlacementStatus.getErrorCode() != ContainerPlacementStatus.ErrorCode.RetriableError)
            {
                LOG.info("suspending replication of container {} chosen_topology: {}",
                         cInfo.getContainerId(), currentTopology);

                if (!cntrPlacementStatus.getMessage().isEmpty())
                {
                    LOG.info("reason: {}", cntrPlacementStatus.getMessage());
                }
                return false;
            }

            // Deferral is checked once, after the first rack-resilient failure at the volume's own
            // topology. Clearing atVolumeTopology means widened topologies are never deferred.
            if (atVolumeTopology)
            {
                if (shouldDeferCopyCreation(cInfo, crs))
                {
                    LOG.debug("Deferring replication for cid {}...new replica will end up on the same rack as others",
                              cInfo.getContainerId());
                    return false;
                }
                atVolumeTopology = false;
            }

            cntrPlacementStatus.init();

            retval = replHandler.createExtraCopy(cInfo.getContainerId(),
                                                 cInfo.getType(),
                                                 volInfo,
                                                 currentTopology,
                                                 honorLabel,
                                                 cntrPlacementStatus,
                                                 true,
                                                 false,
                                                 ReplicationHandlerThread.CopyCallerContext.PRIORITY_REPLICATION_COPY);
            if (retval) {
                LOG.debug("created a new replica...cid: {} chosen_topology: {} rack_resilience: no",
                          cInfo.getContainerId(), currentTopology);
                return retval;
            }

            if (cntrPlacementStatus.getErrorCode() != ContainerPlacementStatus.ErrorCode.RetriableError)
            {
                LOG.info("suspending replication of container {} chosen_topology: {}",
                          cInfo.getContainerId(), currentTopology);

                if (!cntrPlacementStatus.getMessage().isEmpty()) {
                    LOG.info("reason: {}", cntrPlacementStatus.getMessage());
                }
                return false;
            }

            // Example: with honorTopology false and a restricted topology below "/", each failed
            // round moves to Topology.getParentInTopology of it. This repeats until "/" itself has
            // been tried and failed.
            if (honorTopology || currentTopology.equals("/"))
            {
                LOG.debug("Unable to create a new replica for cid: {}", cInfo.getContainerId());
                return false;
            }
            currentTopology = Topology.getParentInTopology(currentTopology);
        }
    }

    /**
     * Returns createCopy's result. It returns false without copying for a non-STAR container that
     * has resyncing copies, and true for a STAR container that already has enough read-write
     * copies in topology.
     */
    @Override
    boolean processReplication(ContainerReplState crs,
                               CLDBProto.ContainerInfo cInfo,
                               VolumeInfoInMemory volInfo)
    {
        boolean honorTopology = false;
        boolean honorLabel = false;
        boolean retval = true;

        // The honor flags start from configuration only when label-based storage is enabled;
        // otherwise both start false and may still be forced on below.
        if (conf.isLabelBasedStorageEnabled()) {
            honorTopology = conf.honorTopologyForCriticalReplication();
            honorLabel = conf.honorLabelForCriticalReplication();
        }

        if (crs.allCopies.totalResyncingWithoutError() > 0) {
            // Non-STAR containers are not copied while any copy is resyncing without error.
            if (cInfo.getType() != Common.ContainerReplType.STAR) {
                return false;
            }

            //
            // Continue to replicate a star container until number of read-write copies
            // meets min policy. A read-write copy includes copies in valid and
            // resyncing state.
            //
            int numAvailableInTopology = crs.inTopology.totalResyncing()
                                         + crs.inTopology.totalAvailable();
            if (numAvailableInTopology >= crs.getGuaranteedRepl()) {
                return true;
            }
            int totalAvailable = crs.allCopies.totalAvailable() + crs.allCopies.totalResyncing();
            // Example: desired 3, with two available and one resyncing copy, gives 3, so both
            // flags are forced on and the new copy is placed with topology and label honored.
            if (totalAvailable >= crs.getDesiredRepl()) {
                honorTopology = true;
                honorLabel = true;
            }
            logStarContainerReplMessage(cInfo, volInfo, crs);
            retval = createCopy(cInfo, volInfo, honorTopology, honorLabel, crs);
        } else {
            int totalAvailable = crs.allCopies.totalAvailable();
            int numInTopology = crs.inTopology.totalAvailable();
            // Forces both flags only when overall copies reach both min and desired replication
            // but fewer than min are inside the topology. Example: min 2, desired 3, 3 available,
            // 1 in topology sets both true. With only 2 available, the configured flags stand.
            if (totalAvailable >= crs.getGuaranteedRepl() &&
                numInTopology < crs.getGuaranteedRepl() &&
                totalAvailable >= crs.getDesiredRepl()) {
                honorTopology = true;
                honorLabel = true;
            }
            logReplicationMessage(cInfo.getContainerId(), crs, totalAvailable,
                                  numInTopology, honorTopology, honorLabel);
            retval = createCopy(cInfo, volInfo, honorTopology, honorLabel, crs);
        }
        return retval;
    }

    private void logReplicationMessage(int cid,
                                       ContainerReplState crs,
                                       int totalAvailable,
                                       int numInTopology,
                                       boolean honorTopology,
                                       boolean honorLabel)
    {
        // Logs at info only when the handler permits a message for this cid or verbose replication
        // logging is on.
        if (replHandler.canLogCidMsg(cid) || conf.isReplLoggingVerbose())
        {
            LOG.info("replicating container {}...total_available: {} with_desired_label_and_topo: {} min_repl: {} desired_repl: {} honor_topology: {} honor_label: {}",
                     cid,
                     totalAvailable,
                     numInTopology,
                     crs.getGuaranteedRepl(),
                     crs.getDesiredRepl(),
                     honorTopology,
                     honorLabel);
        }
    }

    private void logStarContainerReplMessage(CLDBProto.ContainerInfo cInfo,
                                             VolumeInfoInMemory volInfo,
                                             ContainerReplState crs)
    {
        if (replHandler.canLogCidMsg(cInfo.getContainerId()) || conf.isReplLoggingVerbose()) {
            LOG.info("replicating star container {} honoring topology and label..."
                     + "repl already in progress copies (including resyncing ones) "
                     + "with desired topology and label fewer than min repl --- "
                     + "num_copies_at_highest_epoch: {} resyncing: {} min_repl: {} topology: {} label: {}",
                     cInfo.getContainerId(),
                     crs.inTopology.totalAvailable(),
                     crs.inTopology.totalResyncing(),
                     crs.getGuaranteedRepl(),
                     getTopology(volInfo),
                     getLabel(volInfo, cInfo));
        }
    }

    private String getLabel(VolumeInfoInMemory volInfo, CLDBProto.ContainerInfo cInfo) {
        return StorageLabelManager.getInstance().getLabelName(volInfo.getVolumeProperties(), cInfo.getContainerType());
    }

    private String getTopology(VolumeInfoInMemory volInfo) {
        // Returns null as soon as any level is null, so the log line prints null instead of
        // failing.
        if (volInfo == null) {
            return null;
        }
        CLDBProto.VolumeProperties volProps = volInfo.getVolumeProperties();
        if(volProps == null) {
            return null;
        }

        CLDBProto.VolumeTopology volTopology = volProps.getTopology();
        if (volTopology == null) {
            return null;
        }

        return volTopology.getTopologyRestricted();
    }
}
