package com.galvitor.fs.cldb;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.tier.GatewayBalancer;
import com.galvitor.fs.cldb.tier.TierTaskWrapper;
import com.galvitor.fs.cldb.topology.TierGateway;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TierGatewayHandler {
    private static final Logger LOG =
            LogManager.getLogger(TierGatewayHandler.class);

    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private final VolumeManager volumeManager;
    private final ActiveVolumeMap volumeMap;

    private TierTaskWrapper tierTaskWrapper;
    private GatewayBalancer gwBalancer;

    private Set<Integer> volsForAssignment;

    /**
     * Volumes with pending delayed tasks that need to be re-assigned/scheduled.
     */
    private Set<Integer> delayedTaskReschedVols;

    private ReadWriteLock gatewayLock;
    private ReadWriteLock taskLock;

    private Map<Long, TierGateway> gatewayIdToTGMap;
    private final List<TierGatewaySubscriber> subscribers;

    /**
     * Notifies of a new volume activated by the volume manager.
     * Assigns a tier gateway as necessary.
     *
     * @param volId Id of the new volume.
     * @return status of the operation
     */
    public int onNewActiveVolume(int volId) {
        CLDBProto.VolumeProperties volProps =
                volumeManager.getVolumeProperties(volId);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);

        logAvMsgDebug(volId, "will check for volume assignment onNewActiveVolume");

        // A missing volume info or missing properties is an error (22), not a silent skip.
        if ((volInfo == null) || (volProps == null)) {
            LOG.error("Gateway cannot be assigned. Volinfo not available for volId: {}", volId);
            return 22;
        }

        // Only volumes with tier offload explicitly enabled get a gateway. An unset flag counts as
        // not tiered and returns success.
        if (volProps.hasIsTierOffloadEnable() && volProps.getIsTierOffloadEnable()) {
        } else {
            LOG.debug("Volume is not a tiered volume, gateway not needed.  volid:{}", volId);
            return 0;
        }

        /**
         * Don't proceed if volume is not ready.
         */
        if (!volReadyForAssignment(volId)) {
            return 22;
        }

        // Every method that takes both locks takes gatewayLock before taskLock and releases them
        // in reverse order. Keep that order everywhere, or two threads can deadlock.
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try {
            sendTierVolPropsToGateway(volInfo);
            int status = checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner.GatewayManager, volId, volInfo);
            // Per the log messages, 2 means no gateway is available, 37 means another owner holds
            // the volume, and 11 means an assignment is already under way.
            if (status == 2) {
                logAvMsg(volId, "Gateway not available for assignment, volId: " + volId);
            } else if (status == 37) {
                logAvMsg(volId, "Unable to start assignment, curr owner: " + volInfo.revokeSmOwner().name());
                // The busy-owner case is reported to the caller as 11, so callers treat it the
                // same way as an assignment in progress.
                status = 11;
            } else if (status == 11) {
                logAvMsgDebug(volId, "Gateway in process of assignment, volId: " + volId);
            } else if (status != 0) {
                LOG.error("Gateway allocation error, volId : {} status :{}", volId, status);
            }
            // The balancer is told about the new volume whatever the allocation status was,
            // including errors.
            gwBalancer.onNewBalanceReason(GatewayBalancer.BalanceReason.VolumeCreation);
            return status;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }

    public void reschedDeadGwJobs(List<TierGateway> gws) {
        for (TierGateway gw : gws) {
            if (gw.isDead()) {
                rescheduleDeadGatewayOffloads(gw);
            }
        }
        // Re-assign and/or re-start tasks of those volumes that are in paused state
        rescheduleDelayedTasks();
    }

    /**
     * True when the volume no longer depends on the dead gateway. Either it has a valid current
     * gateway other than the dead one and no assignment is running, or an assignment is running
     * toward some other gateway. Example: gwId 5, deadGwId 7, idle gives true. An assignment in
     * progress with propGwId 7 gives false.
     */
    private boolean gwReAssignedOrInProgress(VolumeInfoInMemory volInfo, long deadGwId) {
        CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
        long gwId = volGwState.getGatewayId();
        long propGwId = volGwState.getProposedGwId();
        boolean assignInProgress = gwAssignInProgress(
                getTierGateway(propGwId),
                volGwState.getAssignState());
        // if gateway has been re-assigned or it has been marked for re-assign
        return (gwId != TierGateway.INVALID_TIER_GATEWAY_ID
                        && gwId != deadGwId
                        && !assignInProgress)
                || (propGwId != deadGwId && assignInProgress);
    }

    /**
     * Evaluate volumes that are in paused state (e.g. has pending offload tasks and need to be re-assigned)
     */
    private void rescheduleDelayedTasks() {
        /**
         * TODO: Avoid locking here:
         * 1. Move TierGateway structures to concurrent data structures and avoid gateway locking
         * 2. Get rid of taskLock. Maybe a different mechanism to sync volumes and guard against race conditions
         *    for the same volume.
         */
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try {
            // Finished volumes are gathered here and removed after the loop, because
            // delayedTaskReschedVols cannot be changed while it is being iterated.
            Set<Integer> handledVols = new HashSet<>();
            for (Integer volId : delayedTaskReschedVols) {
                // get volume info
                VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
                // A volume whose info is gone is dropped from the reschedule set for good.
                if (volInfo == null) {
                    handledVols.add(volId);
                    LOG.trace("Not re-assigning gw. No volinfo for volId : {}", volId);
                    continue;
                }
                if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
                    LOG.trace("Unable to get owner lock for volId: {}", volId);
                    // A volume whose SM lock is held by another owner is also dropped from the set
                    // and is not retried by this method.
                    handledVols.add(volId);
                    continue;
                }

                try {
                    // A dead or unassigned volume never reaches the scheduling step below. It
                    // leaves the set only when a new assignment starts, otherwise it stays for the
                    // next pass.
                    if (isVolumeRevokedOrGatewayDead(volInfo)) {
                        tierTaskWrapper.checkForResetTaskStateLocked(volId);
                        if (tierTaskWrapper.isOffloadJobRunning(volId)) {
                            logAvMsg(volId, "rescheduleDelayedTasks, could not restart delayed task because of "
                                    + "gw dead or vol not assigned/assigning, triggering assignment");
                            if (assignGatewayLocked(volId, true) == 0) {
                                addVolIdToPausedVolumes(volId);
                                handledVols.add(volId);
                            }
                        }
                        continue;
                    }
                    // The volume stays in the set, so it is looked at again once the assignment
                    // finishes.
                    if (isVolAssingInProgress(volInfo)) {
                        logAvMsg(volId, "rescheduleDelayedTasks, waiting for gw assignment to complete");
                        continue;
                    }
                } finally {
                    // Runs on every exit from the try block, including both continues, so no path
                    // above keeps the SM lock unless the volume is queued for assignment.
                    releaseSmLockWhenVolFree(volId, volInfo);
                }

                // Only volumes that reach here and are ready get their unfinished task restarted
                // and leave the set. The rest wait for a later call.
                if (volInfo.readyForTaskSchedOnGw()) {
                    logAvMsg(volId, "Handling delayed task for vol.");
                    tierTaskWrapper.restartUnfinishedTaskLocked(volId, false);
                    handledVols.add(volId);
                } else {
                    logAvMsg(volId, "vol not ready yet for sched");
                }
                if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                    logAvMsg(volId, "Unable to release sm lock in RDT.");
                }
            }
            delayedTaskReschedVols.removeAll(handledVols);
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }

    private boolean isVolumeRevokedOrGatewayDead(int volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        // A volume without info is not treated as revoked or dead.
        if (volInfo == null) {
            return false;
        }
        return isVolumeRevokedOrGatewayDead(volInfo);
    }

    private boolean isVolumeRevokedOrGatewayDead(VolumeInfoInMemory volInfo) {
        CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
        CLDBProto.TierGatewayAssignState currState = volGwState.getAssignState();
        // Condition indicating that volume is un assigned
        if (volGwState.getGatewayId() == TierGateway.INVALID_TIER_GATEWAY_ID
                && (currState == CLDBProto.TierGatewayAssignState.NONE
                || currState == CLDBProto.TierGatewayAssignState.REVOKED)) {
            LOG.debug("isVolumeRevokedOrGatewayDead, volId: {}, state: {}",
                    volInfo.getVolumeId(),
                    currState.toString());
            return true;
        }
        // Condition indicating that volume is assigned to a dead gateway
        TierGateway gateway = getTierGateway(volGwState.getGatewayId());
        if (LOG.isDebugEnabled()) {
            if (gateway == null) {
                LOG.debug("isVolumeRevokedOrGatewayDead, volId: {}, gw null", volInfo.getVolumeId());
            } else {
                LOG.debug("isVolumeRevokedOrGatewayDead, volId: {}, gw dead: {}", volInfo.getVolumeId(), gateway.isDead());
            }
        }
        // An unknown gateway id is treated as alive, so a volume pointing to a gateway missing
        // from the map is not rescheduled from here.
        return gateway == null ? false : gateway.isDead();
    }

    private boolean isVolAssingInProgress(int volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return false;
        }
        return isVolAssingInProgress(volInfo);
    }

    private boolean isVolAssingInProgress(VolumeInfoInMemory volInfo) {
        CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
        CLDBProto.TierGatewayAssignState currState = volGwState.getAssignState();
        // Condition indicating that volume is being assigned to a gw
        if (volGwState.getGatewayId() == TierGateway.INVALID_TIER_GATEWAY_ID) {
            return (currState == CLDBProto.TierGatewayAssignState.ASSIGNING
                    || currState == CLDBProto.TierGatewayAssignState.ASSIGNED);
        } else {
            return false;
        }
    }

    /**
     * Reschedule all offload tasks of volumes assigned to a dead/inactive gateway
     * so that we can assign a new gateway to a volume with active or pending task.
     *
     * @param gateway A dead/inactive gateway.
     */
    private void rescheduleDeadGatewayOffloads(TierGateway gateway) {
        /**
         *
         * TODO: Avoid locking here:
         * 1. Move TierGateway structures to concurrent data structures and avoid gateway locking
         * 2. Get rid of taskLock. Maybe a different mechanism to sync volumes and guard against race conditions
         *    for the same volume.
         */
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try {
            /**
             * Remove all pending volumes of the dead gateway so that later checks
             * for pending volumes don't take its outdated entries into account.
             */
            Set<Integer> volumesWithPendingTask = new HashSet<>(gateway.clearPendingTaskVolumes());
            LOG.info("Rescheduling dead gw offloads for gw: {}, gwId: {}",
                    gwName(gateway),
                    gateway.getGatewayId());
            // Both active volumes and volumes with pending tasks are visited. Only those with
            // pending tasks are moved to another gateway, and the rest keep the dead one.
            Set<Integer> allVolsForGw = new HashSet<>(gateway.getActiveVols());
            allVolsForGw.addAll(volumesWithPendingTask);

            for (Integer volId : allVolsForGw) {
                // get volume info
                VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
                if (volInfo == null) {
                    LOG.error("Not re-assigning gw. No volinfo for volId : {}", volId);
                    continue;
                }
                // A volume held by another SM owner is skipped entirely, even if it has pending
                // tasks.
                if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
                    logAvMsg(volId, "Dead gateway handling ignoring vol, " +
                            "Curr owner:" + volInfo.revokeSmOwner().name());
                    continue;
                }

                // if gateway has been re-assigned or it has been marked for re-assign, then ignore it
                if (gwReAssignedOrInProgress(volInfo, gateway.getGatewayId())) {
                    logAvMsg(volId, "Gateway reassigned or in progress.. ");
                    addVolIdToPausedVolumes(volId);
                    if (volInfo.getGatewayState().getAssignState()
                            == CLDBProto.TierGatewayAssignState.ASSIGNED) {
                        logAvMsg(volId, "Gateway already assigned.  Rescheduling");
                        // The volume is already on a live gateway, so its tasks can be scheduled
                        // right away instead of waiting for an assignment to finish.
                        handleGatewayAssignment(volId);
                    } else {
                        logAvMsg(volId, "Gateway assign in progress.  Will reschedule when assign completes");
                    }
                    continue;
                }

                if (volumesWithPendingTask.contains(volId)) {
                    logAvMsg(volId, "reassign for dead gw. " +
                            gwName(gateway));
                    // Enable gw re-assign with reassign logic activated
                    int status = assignGatewayLocked(volId, true);
                    if (status == 0) {
                        long newGwId = volInfo.getProposedGwId();
                        LOG.info("Reassigning volume to a new gateway, volId : {}, new gwId : {}, new gw : {}",
                                volId, newGwId, gwName(newGwId));
                        addVolIdToPausedVolumes(volId);
                    } else if (status == 2) {
                        LOG.info("rescheduleDeadGatewayOffloads, no gw available vol {}", volId);
                    } else {
                        LOG.info("rescheduleDeadGatewayOffloads, assign vol: {}, failed for gw: {}, status: {}",
                                volId, gwName(gateway), status);
                    }
                    //
                    // Assignment failed: leave the volume assigning with the dead gw as proposed
                    // and reset its task state.
                    //
                    if (status != 0) {
                        // The dead gateway is left as the proposed gateway in state ASSIGNING. The
                        // ASSIGNING case in assignVolsToGateway then resumes the assignment if
                        // that gateway registers again.
                        volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                        volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNING);
                        volInfo.setProposedGwId(gateway.getGatewayId());
                        // The last argument is true only when the failure was "no gateway
                        // available" (status 2).
                        tierTaskWrapper.checkForResetTaskStateLocked(volId, false, status == 2);
                        if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                            logAvMsg(volId, "Unable to release sm lock in RDG");
                        }
                    }
                } else {
                    if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                        logAvMsg(volId, "Unable to release sm lock in RDG2");
                    }
                    logAvMsg(volId, "Retaining same dead gw. " +
                            volId +
                            ", gwId : " + gateway.getGatewayId() +
                            ", gwName : " + gwName(gateway));
                }
            }
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }

    /**
     * Returns false both when the lock is deliberately kept because the volume is queued in
     * volsForAssignment and when the release itself fails.
     */
    private boolean releaseSmLockWhenVolFree(int volId, VolumeInfoInMemory volInfo) {
        // Keep the SM lock while the volume is queued for assignment
        boolean released = false;
        if (!volsForAssignment.contains(new Integer(volId))) {
            logAvMsgDebug(volId, "Trying to release lock for owner: " +
                    CLDBProto.RevokeSmOwner.GatewayManager.name());
            released = volInfo.releaseRevokeSmLock(CLDBProto.RevokeSmOwner.GatewayManager);
            if (!released) {
                logAvMsg(volId, "Unable to release lock for curr owner: " +
                        volInfo.revokeSmOwner().name());
            }
        }
        return released;
    }

    /**
     * Examine each volume assigned to or being assigned to this gateway and resume
     * its assignment and pending tier jobs.
     *
     * @param gatewayId The gateway to examine.
     */
    private void assignVolsToGateway(long gatewayId) {
        /**
         *
         * TODO: Avoid locking here:
         * 1. Move TierGateway structures to concurrent data structures and avoid gateway locking
         * 2. Get rid of taskLock. Volume locks seem to provide guarantees here hopefully.
         */
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();

        try{
            TierGateway gateway = getTierGateway(gatewayId);
            if (gateway == null) {
                return;
            }
            // The gateway's pending set is taken and cleared once at the start, so a volume marked
            // pending during this scan is not seen here.
            Set<Integer> volumesWithPendingTasks = new HashSet<>(gateway.clearPendingTaskVolumes());
            // All active and inactive volumes are scanned, not only those the gateway lists. A
            // volume is found through its current or proposed gateway id.
            for (Integer volId : volumeMap.getAllActiveInactiveVolumeIds()) {
                // get volume info
                VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
                if (volInfo == null) {
                    LOG.error("Ignoring volId : {}", volId);
                    continue;
                }
                if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
                    LOG.info("Unable to get owner lock for volId: {}", volId);
                    continue;
                }
                // Check readiness first, an assignment can't complete while the volume isn't ready.
                if (!volReadyForAssignment(volId)) {
                    logAvMsgDebug(volId, "Volume not ready for assignment.");
                    releaseSmLockWhenVolFree(volId, volInfo);
                    continue;
                }
                CLDBProto.VolumeTierGatewayState volumeGatewayInfo = volInfo.getGatewayState();
                long currentGatewayId = volumeGatewayInfo.getGatewayId();
                long propGwId = volumeGatewayInfo.getProposedGwId();
                // Only volumes whose current or proposed gateway is the one registering are
                // handled. All others are released and skipped.
                if ((currentGatewayId == gatewayId)
                        || (propGwId == gatewayId)) {
                    // Do nothing
                } else {
                    // The volume is assigned to a different gateway, ignore
                    releaseSmLockWhenVolFree(volId, volInfo);
                    continue;
                }
                TierGateway currGw = getTierGateway(currentGatewayId);
                TierGateway propGw = getTierGateway(propGwId);
                CLDBProto.TierGatewayAssignState currState = volumeGatewayInfo.getAssignState();
                boolean gwAssignStarted = false;

                logAvMsg(volId,
                        "VolumeAssignment, checking for vol assignment on gw registration, " +
                                "curr state: " + currState.toString() +
                                " on " + gateway.printable());
                switch (currState) {
                    case NONE:
                        LOG.error("Invalid assignment state(NONE) state for volId: {} gwId: {}",
                                volId, gatewayId);
                        break;
                    // This gateway was being revoked from the volume. Continue toward the existing
                    // proposed gateway, or pick a new one with reassign enabled if none was
                    // proposed.
                    case REVOKING:
                        if (currentGatewayId == gatewayId) {
                            int status = 0;
                            if (propGwId != TierGateway.INVALID_TIER_GATEWAY_ID) {
                                // A proposed gw already exists, resume assignment
                                status = startGatewayAssignment(volId, propGwId);
                            } else if (propGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
                                status = assignGatewayLocked(volId, true);
                            }
                            if (status == 0) {
                                gwAssignStarted = true;
                            }
                        }
                        break;
                    // If the volume was revoked from this gateway and there is no proposed
                    // gateway, nothing is started.
                    case REVOKED:
                        if (currentGatewayId == gatewayId) {
                            // The volume has already been revoked, resume assignment
                            if (propGwId != TierGateway.INVALID_TIER_GATEWAY_ID) {
                                // A proposed gw already exists, resume assignment
                                startAssigning(volId, volInfo, propGw);
                                gwAssignStarted = true;
                            }
                        } else if (propGwId == gatewayId) {
                            startAssigning(volId, volInfo, propGw);
                            gwAssignStarted = true;
                        }
                        break;
                    case ASSIGNING:
                        if (propGwId == gatewayId) {
                            startAssigning(volId, volInfo, propGw);
                            gwAssignStarted = true;
                        }
                        break;
                    case ASSIGNED:
                        // The volume is already assigned here, so the assignment is re-sent to the
                        // gateway that just came up.
                        if (currentGatewayId == gatewayId) {
                            startAssigning(volId, volInfo, currGw);
                            gwAssignStarted = true;
                        } else if (propGwId == gatewayId) {
                            LOG.error("Invalid state, vol in ASSIGNED state, but prog gw is not invalid. " +
                                            "volId: {} prop gwId: {} prop gwName: {}",
                                    volId, gatewayId, gwName(propGw));
                        }
                        break;
                    default:
                        break;
                }

                // A pending task is kept for rescheduling only if an assignment started. Otherwise
                // its task state is reset, so it is not left waiting on a gateway that will not
                // run it.
                if (volumesWithPendingTasks.contains(volId)) {
                    if (gwAssignStarted) {
                        logAvMsg(volId, "Marking vol for task schedule");
                        addVolIdToPausedVolumes(volId);
                    } else {
                        logAvMsg(volId,
                                "AssignVolsToGateway, Resetting task state for pending task on gw startup");
                        tierTaskWrapper.checkForResetTaskStateLocked(volId, false, true);
                    }
                }
                if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                    logAvMsg(volId, "Not released revoke sm lock in AVG.");
                }
            }
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }

    private void addTgIdToTGMap(Long gatewayId, TierGateway tg) {
        // put replaces any gateway already stored under this id. Subscribers are then told about
        // the new object only, with no deleteGateway for the old one.
        gatewayIdToTGMap.put(gatewayId, tg);

        for (TierGatewaySubscriber subscriber : subscribers) {
            subscriber.addGateway(tg);
        }
    }

    private int removeTierGateway(Long gatewayId) {
        // Subscribers are notified only when an entry was actually removed. The return value is
        // always 0.
        TierGateway gateway = gatewayIdToTGMap.remove(gatewayId);
        if (gateway != null) {
            for (TierGatewaySubscriber subscriber : subscribers) {
                subscriber.deleteGateway(gateway);
            }
        }
        return 0;
    }

    private void sendJobStatusToSubscribers(int volumeId) {
        for (TierGatewaySubscriber subscriber : subscribers) {
            subscriber.offloadTaskCompleted(volumeId);
        }
    }

    public TierGateway getTierGateway(long gatewayId) {
        return gatewayIdToTGMap.get(gatewayId);
    }

    public void addPendingTaskVolume(int volId) {
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return;
        }
        // The pending task is recorded on the proposed gateway, not the current one. Nothing is
        // recorded when no gateway is proposed.
        long proposedGwId = volInfo.getGatewayState().getProposedGwId();
        if (proposedGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
            return;
        }
        addPendingTaskVolume(proposedGwId, volId);
    }

    /**
     * Marks the volume as having a pending task on the given gateway.
     * Does nothing if the gateway is unknown.
     *
     * @param gatewayId
     * @param volId
     */
    public void addPendingTaskVolume(long gatewayId, int volId) {
        TierGateway tg = gatewayIdToTGMap.get(gatewayId);
        if (tg == null) {
            return;
        }
        tg.addPendingTaskVolume(volId);
    }

    public void removePendingTaskVolume(long gatewayId, int volId) {
        TierGateway tg = gatewayIdToTGMap.get(gatewayId);
        if (tg == null) {
            return;
        }
        tg.removePendingTaskVolume(volId);
    }

    //
    // Refreshes the volume counts of all active gateways.
    //
    private void updateGwVolCounts() {
        gatewayLock.readLock().lock();

        try {
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isActive()) {
                    gateway.updateVolCount();
                }
            }
        } finally {
            gatewayLock.readLock().unlock();
        }
    }

    /**
     * Picks the active gateway with the fewest volumes. Counts are refreshed first under a
     * separate read-lock section.
     */
    private long getNewGateway() {
        updateGwVolCounts();

        gatewayLock.readLock().lock();

        long assignedGwId = TierGateway.INVALID_TIER_GATEWAY_ID;
        try {
            //
            // In case of equal volume counts on 2 or more gws, the first
            // qualifying gw is selected.
            //
            int min = Integer.MAX_VALUE;
            // Ties go to the first gateway in map iteration order, because only a strictly smaller
            // count replaces the pick. Example: counts 3, 1, 1 select the first gateway with count
            // 1.
            for (TierGateway gateway : gatewayIdToTGMap.values()) {
                if (gateway.isActive()) {
                    // Get count of volumes assigned
                    int nc = gateway.getNumVols();
                    if (nc < min) {
                        min = nc;
                        assignedGwId = gateway.getGatewayId();
                    }
                }
            }
        } finally {
            gatewayLock.readLock().unlock();
        }

        // INVALID_TIER_GATEWAY_ID when no gateway is active.
        return assignedGwId;
    }
}
