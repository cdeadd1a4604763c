package com.galvitor.fs.cldb;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.tier.Compactor;
import com.galvitor.fs.cldb.tier.ConflictCheckStatus;
import com.galvitor.fs.cldb.tier.GatewayBalancer;
import com.galvitor.fs.cldb.tier.TierTaskStore;
import com.galvitor.fs.cldb.tier.TierTaskWrapper;
import com.galvitor.fs.cldb.topology.TierGateway;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Starts, checks and removes tier offload, compaction, delete and abort tasks per volume, under
 * the volume, gateway and task locks.
 */
public class TierGatewayHandler {
    private static final Logger LOG = LogManager.getLogger(TierGatewayHandler.class);
    /**
     * The task store is a shared singleton, so every change to it here is made while holding
     * taskLock.
     */
    private final TierTaskStore tierStore = TierTaskStore.getInstance();
    private final ActiveVolumeMap volumeMap;
    private final VolumeManager volumeManager;
    private Compactor compactor;
    private TierTaskWrapper tierTaskWrapper;
    private GatewayBalancer gwBalancer;
    /**
     * Base time for gwChangeTimerExpired.
     */
    private long startupTime;
    // lock order Volume, GW, OffloadTask
    private ReadWriteLock gatewayLock;
    private ReadWriteLock taskLock;

    private int startVolumeOffload(int volId, CLDBProto.VolumeTierOp op, boolean ignoreRule,
                                   boolean ignoreRecallExpiry, boolean scanOptEn,
                                   CLDBProto.OffloadTask task,
                                   CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {
        int status = 0;
        LOG.info("startVolumeOffload for volume {}", volId);
        // Locks are taken volume, gateway, task, and released in reverse in the finally block.
        // Every method here must keep this order.
        volumeMap.volumesLock.lock(volId);
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
            if (volProps == null) {
                setVolumeOffloadStatus(resp, "Volume " + volId + " doesn't exist");
                status = 2;
                return status;
            }
            if (!volProps.getIsTierOffloadEnable()) {
                setVolumeOffloadStatus(resp, "Volume " + volId + " is not a tiered volume");
                status = 22;
                return status;
            }
            if (!volProps.getMounted()) {
                setVolumeOffloadStatus(resp, "Volume " + volId + " is not mounted");
                status = 1;
                return status;
            }
            String volumeName = volProps.getVolumeName();
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask != null && oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START) {
                setVolumeOffloadStatus(resp, "Volume Offload abort already running for volume " + volumeName);
                status = 17;
                return status;
            }
            // A task in FAIL, END, ABORT_END or PAUSED may be replaced. Any other state counts as
            // running and returns 17. ABORT_START is tested separately above only to give it its
            // own message.
            if (oTask != null &&
				(oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_FAIL &&
					oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_END &&
					oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END &&
					oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_PAUSED)) {
                setVolumeOffloadStatus(resp, "Volume "  + oTask.getOp().name() + " task already running for volume " + volumeName);
                status = 17;
                LOG.info("Volume {} task already running for volume {} in state {}", oTask.getOp().name(), volumeName, oTask.getState().name());
                return status;
            }
	    // A retry (nRetry > 0) goes ahead only if the stored task failed with a retriable error.
	    // Otherwise the request is dropped, and status is still 0, so the caller does not see an
	    // error.
	    if (task != null && task.getNRetry() > 0 && oTask != null) {
		// Its a retry task request. Check if volume state is retriable.
		if (oTask.getState() != CLDBProto.OffloadTaskState.OFFLOAD_FAIL || !isRetriableOffloadError(oTask.getStatus())) {
 		    setVolumeOffloadStatus(resp, "Current volume status is not retriable, Ignoring offload request");
		    return status;
		}
            }
            status = startVolumeOffloadLocked(volId, op, ignoreRule, ignoreRecallExpiry, scanOptEn, task, resp);
        } catch (Throwable e) {
            LOG.error("Exception while scheduling offload task for volume {}", volId, e);
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
            volumeMap.volumesLock.unlock(volId);
        }
        return status;
    }

    public int startVolumeCompaction(int volId, CLDBProto.CompactionTask task, boolean retryingFailedCompaction,
                                     boolean forceRecallExpiry,
                                     boolean scanOptEn,
                                     CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {
        CLDBProto.CompactionTask newTask = task;
        if (task != null) {
            // A copy is made so the start time is set to now without changing the caller's task. A
            // null task is passed on as is.
            newTask = CLDBProto.CompactionTask.newBuilder(task).setStartTime(System.currentTimeMillis()).build();
        }
        return compactor.startVolumeCompaction(volId, newTask, retryingFailedCompaction, forceRecallExpiry, scanOptEn, false, resp);
    }

    public int startVolumeDelete(int volId) {
        boolean ignoreRule = true;
        boolean ignoreRecallExpiry = false;
        int status = 0;
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("Unable to start VolumeDelete for volume: {} because , Volume info not available{}", volId);
            return 2;
        }
        LOG.info("startVolumeDelete: for volume: {}", volId);
        // The revoke lock is taken as VolumeDelete before the volume lock and is not released in
        // this method. Any other current owner gets 11.
        if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.VolumeDelete) != 0) {
            LOG.info("Unable to start startVolumeDelete due to locked by owner: {}", volInfo.revokeSmOwner().name());
            return 11;
        }
        volumeMap.volumesLock.lock(volId);
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            // A missing task, or a task for another operation, is simply replaced by a delete
            // task. Only an existing delete task is checked by state.
            if (oTask == null) {
                LOG.info("startVolumeDelete: for volume: {} no old task, queuing delete", volId);
                // Both the response builder and the task are null here, because this request comes
                // from volume deletion, not from a client.
                status = startVolumeOffloadLocked(CLDBProto.RevokeSmOwner.VolumeDelete, volId, CLDBProto.VolumeTierOp.VOLUME_DELETE, ignoreRule,
                        ignoreRecallExpiry, true, null, null);
                return status;
            }
            CLDBProto.VolumeTierOp oldOp = oTask.getOp();
	    if (oldOp != CLDBProto.VolumeTierOp.VOLUME_DELETE) {
                LOG.info("startVolumeDelete: for volume: {} old op: {} old state: {}", volId, oldOp.name(), oTask.getState());
                status = startVolumeOffloadLocked(CLDBProto.RevokeSmOwner.VolumeDelete, volId, CLDBProto.VolumeTierOp.VOLUME_DELETE, ignoreRule,
                        ignoreRecallExpiry, true, null, null);
                return status;
	    } else if (oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_END ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_INIT ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_START) {
                LOG.info("startVolumeDelete: volume delete already queued/done for volId: {} old op: {} old state: {}", volId, oldOp.name(), oTask.getState());
                status = 17;
                return status;
            } else if (oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_PAUSED ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_FAIL ||
                     oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END) {
                LOG.info("startVolumeDelete: volume delete failed/paused for volId: {} old op: {} old state: {}, requeing Volume delete", volId, oldOp.name(), oTask.getState());
                status = startVolumeOffloadLocked(CLDBProto.RevokeSmOwner.VolumeDelete, volId, CLDBProto.VolumeTierOp.VOLUME_DELETE, ignoreRule,
                        ignoreRecallExpiry, true, null, null);
                return status;
            } else {
                status = 22;
                return status;
            }
        } catch (Throwable e) {
            LOG.error("Exception while scheduling Volume delete task for volume {}", volId, e);
            status = 22;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
            volumeMap.volumesLock.unlock(volId);
        }
        return status;
    }

    public boolean isTierVolumeDeleteQueued(int volId) {
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.warn("isTierVolumeDeleteQueued:: {} Volume info not available", volId);
            return false;
        }
        boolean status = false;
        LOG.debug("checking if TierVolumeDelete queued for volume:{}", volId);
        // Only gateway and task locks are held here, not the volume lock.
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask == null || oTask.getOp() != CLDBProto.VolumeTierOp.VOLUME_DELETE) {
                return false;
            } else {
                CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
                long gatewayId = gwState.getGatewayId();
                TierGateway gw = getTierGateway(gatewayId);
                // The delete is not treated as queued while the volume has no usable gateway
                // assignment. The task state is reset so it can be scheduled again once the
                // gateway is ready.
                if (gw == null || (gw.isActive() && volInfo.readyForTaskSchedOnGw() == false) || isVolAssignmentRequiredAndReady(volInfo, gw)) {
                    LOG.warn("isTierVolumeDeleteQueued, gw is either not assigned or dead/assigning for volId:{}", volId);
                    tierTaskWrapper.checkForResetTaskStateLocked(volId, false, true);
                    return false;
                } else {
                    // An epoch of 0 is only logged and does not block. A gateway assigned after
                    // the task's start time means the task came before the current assignment, so
                    // it is reset.
                    if (gwState.getAssignmentEpoch() == 0) {
                        LOG.warn("isTierVolumeDeleteQueued, assignmentTime is not set");
                    } else if (gwState.getAssignmentEpoch() > oTask.getStartTime()) {
                        LOG.warn("isTierVolumeDeleteQueued, gw was assigned/reassigned after delete job started");
                        tierTaskWrapper.checkForResetTaskStateLocked(volId, false, true);
                        return false;
                    }
                }
                // A delete task counts as queued only in INIT or START. END and the failed or
                // paused states return false.
                status = (oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_INIT ||
                        oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_START);
            }
        } catch (Throwable e) {
            LOG.error("Exception while checking for voldelete task for volume {}", volId, e);
            status = false;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
        return status;
    }

    public boolean isTierVolumeDeleteSuccessful(int volId) {
        boolean status = false;
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("isTierVolumeDeleteSuccessful: {} Volume info not available", volId);
            return false;
        }
        CLDBProto.VolumeTieringProperties volumeTierProps = volInfo.getVolumeProperties().getTierProps();
        if (volumeTierProps == null) {
            LOG.error("isTierVolumeDeleteSuccessful: {} vol tier Props not available", volId);
            return false;
        }
        // A volume with no tier id has nothing to clean on a tier, so it counts as deleted without
        // looking for a task.
        if (volumeTierProps.hasTierId() == false) {
            LOG.info("isTierVolumeDeleteSuccessful: {} has no tier associated, hence nothing to cleanup for tier", volId);
            return true;
        }
        // Read locks are enough because this method only looks up the task.
        gatewayLock.readLock().lock();
        taskLock.readLock().lock();
        try {
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask != null && oTask.getOp() == CLDBProto.VolumeTierOp.VOLUME_DELETE &&
                    oTask.getState() == CLDBProto.OffloadTaskState.OFFLOAD_END) {
                status = true;
            }
        } catch (Throwable e) {
            LOG.error("Exception while checking for voldelete task for volume {}", volId, e);
            e.printStackTrace();
            status = false;
        } finally {
            taskLock.readLock().unlock();
            gatewayLock.readLock().unlock();
        }
        return status;
    }

    public void removeVolumeDeleteTask(int volId) {
        // The balancer is told about the deletion first, even when there is no volume info or no
        // task to remove.
        gwBalancer.onNewBalanceReason(GatewayBalancer.BalanceReason.VolumeDeletion);
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("removeVolumeDeleteTask: {} Volume info not available", volId);
            return;
        }
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
            if (oTask == null) {
                LOG.error("removeVolumeDeleteTask: no volume task to remove for volume: {}", volId);
                return;
            } else if (oTask.getOp() != CLDBProto.VolumeTierOp.VOLUME_DELETE) {
                LOG.error("removeVolumeDeleteTask: volume pending task to remove is not delete for volume: {} pending op: {}", volId, oTask.getOp());
                return;
            }
            tierStore.removeTierTask(volId);
        } catch (Throwable e) {
            LOG.error("Exception while checking for voldelete task for volume {} Exception: {}", volId, e);
            e.printStackTrace();
            return;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }

    public boolean shouldVolumeDeleteWaitForRevoke(int volId) {
        VolumeInfoInMemory volInfo = volumeMap.getInactiveTieredVolumeInfoInMemory(volId);
        if (volInfo == null) {
            LOG.error("shouldVolumeDeleteWaitForRevoke: {} Volume info not available", volId);
            return false;
        }
        int revokeStatus = 0;
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            revokeStatus = revokeGatewayLocked(volId);
            // Any nonzero revoke status means the revoke is still in progress and the delete must
            // wait. An exception returns false, so the delete does not wait.
            if (revokeStatus == 0) {
                LOG.debug("Revoke successful for volume: {}", volId);
                return false;
            }
            LOG.debug("Revoke is not done for volume: {}", volId);
            return true;
        } catch (Throwable e) {
            LOG.error("Exception while checking for revoke of voldelete task for volume {} Exception: {}", volId, e);
            return false;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }

    public int startVolumeAbort(int volId, CLDBProto.StartVolumeTierOpResponse.Builder resp) throws Exception {
        int status = 0;
        LOG.info("startVolumeAbort for volume {}", volId);
        // The volume lock is taken before the try block, so both early returns below must release
        // it themselves.
        volumeMap.volumesLock.lock(volId);
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId);
        CLDBProto.VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
        if (volProps == null || volInfo == null) {
            setVolumeTierJobStatus(resp, "Volume " + volId + " does not exist");
            volumeMap.volumesLock.unlock(volId);
            status = 2;
            return status;
        }
        if (!volProps.getIsTierOffloadEnable()) {
            setVolumeOffloadStatus(resp, "Volume " + volId + " is not a tiered volume");
            volumeMap.volumesLock.unlock(volId);
            status = 22;
            return status;
        }
        String volumeName = volProps.getVolumeName();
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            // The revoke state machine lock is taken as GatewayManager. The finally block hands it
            // to releaseSmLockWhenVolFree, which runs before the remaining locks are released in
            // reverse order.
            if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
                logAvMsg(volId, "Unable to get lock, " + volInfo.revokeSmStateStr());
                setVolumeOffloadStatus(resp, "Volume " + volId + " is busy.  Please retry after some time.");
                status = 11;
                return status;
            }
            // These builders carry only a state and are never stored. Each one asks the task store
            // whether that state would be accepted now, which shows whether an offload/recall or a
            // compaction job is active and in which abort phase.
            CLDBProto.OffloadTask.Builder newORTask = CLDBProto.OffloadTask.newBuilder().setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START);
            ConflictCheckStatus retStatus = new ConflictCheckStatus();
            boolean retORAbortStart = tierStore.canAcceptNewOffloadState(volId, newORTask.build(), false, retStatus);
            int statusORAbortStart = retStatus.getStatus();
            // Clear the shared status holder between probes so each saved status comes only from
            // its own probe.
            retStatus.clear();
            newORTask.setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END);
            boolean retORAbortEnd = tierStore.canAcceptNewOffloadState(volId, newORTask.build(), false, retStatus);
            int statusORAbortEnd = retStatus.getStatus();
            retStatus.clear();
            CLDBProto.CompactionTask.Builder newCompTask = CLDBProto.CompactionTask.newBuilder().setState(CLDBProto.CompactionTaskState.COMPACTION_ABORT_START);
            boolean retCAbortStart = tierStore.canAcceptNewCompactionState(volId, newCompTask.build(), false, retStatus);
            int statusCAbortStart = retStatus.getStatus();
            retStatus.clear();
            newCompTask.setState(CLDBProto.CompactionTaskState.COMPACTION_ABORT_END);
            boolean retCAbortEnd = tierStore.canAcceptNewCompactionState(volId, newCompTask.build(), false, retStatus);
            int statusCAbortEnd = retStatus.getStatus();

            // At least one probe was accepted. The three pairs checked first should never be
            // accepted together, so any of them ends with 22 and changes nothing.
            if (retORAbortStart || retORAbortEnd || retCAbortStart || retCAbortEnd) {
                if (retORAbortStart && retCAbortStart) {
                    LOG.error("Both OffloadRecall and Compaction allowing Abort Start state");
                    setVolumeTierJobStatus(resp, "Abort can't be run for volume " + volumeName);
                    status = 22;
                    return status;
                } else if (retORAbortStart && retORAbortEnd) {
                    LOG.error("OffloadRecall allowing both ABORT_START and ABORT_END state");
                    setVolumeTierJobStatus(resp, "Abort can't be run for volume " + volumeName);
                    status = 22;
                    return status;
                } else if (retCAbortStart && retCAbortEnd) {
                    LOG.error("Compaction allowing both ABORT_START and ABORT_END state");
                    setVolumeTierJobStatus(resp, "Abort can't be run for volume " + volumeName);
                    status = 22;
                    return status;
                } else if (retORAbortEnd) {
                    // Retry the failed abort with the task's start time set to now
                    CLDBProto.OffloadTask oTask = tierStore.offloadRecallTaskLookup(volId);
                    if (oTask != null) {
                        CLDBProto.OffloadTaskState taskState = oTask.getState();
                        if (taskState != CLDBProto.OffloadTaskState.OFFLOAD_FAIL) {
                            logAvMsg(volId, "Not resetting abort state because taskState: " + taskState.name());
                            setVolumeTierJobStatus(resp, "Abort task already running for volume");
                            status = 17;
                            return status;
                        }
                        CLDBProto.OffloadTask.Builder newTask = CLDBProto.OffloadTask.newBuilder(oTask);
                        newTask.setStartTime(System.currentTimeMillis());
                        newTask.setState(CLDBProto.OffloadTaskState.OFFLOAD_ABORT_END);
                        status = updateOffloadStatusLocked(newTask.build());
                    }
                }
                if (retCAbortEnd) {
                    // Retry the failed abort with the task's start time set to now
                    CLDBProto.CompactionTask cTask = tierStore.compactionTaskLookup(volId);
                    if (cTask != null) {
                        CLDBProto.CompactionTaskState taskState = cTask.getState();
                        if (taskState != CLDBProto.CompactionTaskState.COMPACTION_FAIL) {
                            logAvMsg(volId, "Not resetting abort state because taskState: " + taskState.name());
                            setVolumeTierJobStatus(resp, "Abort task already running for volume");
                            status = 17;
                            return status;
                        }
                        CLDBProto.CompactionTask.Builder newTask = CLDBProto.CompactionTask.newBuilder(cTask);
                        newTask.setStartTime(System.currentTimeMillis());
                        newTask.setState(CLDBProto.CompactionTaskState.COMPACTION_ABORT_END);
                        status = compactor.updateTaskStatusLocked(newTask.build(), false);
                    }
                }
                // Offload/recall is checked before compaction. Both cannot reach here together,
                // because that pair was rejected above.
                if (retORAbortStart || retCAbortStart) {
                    if (retORAbortStart) {
                        status = startVolumeAbortLocked(volId, resp, null);
                    } else if (retCAbortStart) {
                        status = compactor.startVolumeAbortLocked(volId, resp);
                    }
                } else {
                    // Remove the volume from paused state
                    removeVolIdFromPausedVolumes(volId);
                    status = 0;
                    return status;
                }
            } else if (statusORAbortStart == 11 || statusCAbortStart == 11) {
                setVolumeTierJobStatus(resp, "Job for volume " + volumeName + " not scheduled yet. try again ..");
                status = 11;
                return status;
            } else if (statusORAbortStart == 17 || statusCAbortStart == 17) {
                setVolumeTierJobStatus(resp, "Abort already running for volume " + volumeName);
                status = 17;
                return status;
            } else if ((statusORAbortStart == 22 || statusORAbortStart == 2) &&
                    (statusCAbortStart == 22 || statusCAbortStart == 2) &&
                    (statusORAbortEnd == 22 || statusORAbortEnd == 2) &&
                    (statusCAbortEnd == 22 || statusCAbortEnd == 2)) {
                setVolumeTierJobStatus(resp, "No job running for volume " + volumeName);
                status = 2;
                return status;
            } else {
                setVolumeTierJobStatus(resp, "Abort can't be run for volume " + volumeName);
                status = 22;
                return status;
            }
        } catch (Throwable e) {
            LOG.error("Exception while rescheduling abort task for volume {} Exception: {}", volId, e);
        } finally {
            releaseSmLockWhenVolFree(volId, volInfo);
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
            volumeMap.volumesLock.unlock(volId);
        }
        return status;
    }

    // Whether the grace period for gateway changes since startup has passed
    public boolean gwChangeTimerExpired() {
        // 75000 ms, so gateway changes are held back for the first 75 seconds after startupTime.
        return System.currentTimeMillis() - startupTime > 75000L;
    }

    /**
     * Use this overload when the caller has no preferred gateway.
     */
    public int checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner owner, int volId, VolumeInfoInMemory volInfo) {
        return checkAndAllocateGatewayForOwner(owner, volId, volInfo,
                TierGateway.INVALID_TIER_GATEWAY_ID);
    }

    public int checkAndAllocateGatewayForOwner(CLDBProto.RevokeSmOwner owner, int volId, VolumeInfoInMemory volInfo, long recommendedGwId) {
        logAvMsgDebug(volId, "SML: Trying to get lock in CAG for owner: " + owner.name());
        // If another owner holds the revoke state machine lock, the method returns 37 without
        // allocating.
        if (volInfo.getRevokeSmLockReentrant(owner) != 0) {
            logAvMsg(volId, "SML: Unable to get lock for CAG, curr owner: " + volInfo.revokeSmOwner().name());
            return 37;
        }
        int status = checkAndAllocateGatewayLocked(volId, volInfo, recommendedGwId);
        // Only a GatewayManager lock is released here, and only once the volume is free. Other
        // owners keep the lock and must release it themselves.
        if (owner == CLDBProto.RevokeSmOwner.GatewayManager) {
            logAvMsgDebug(volId, "SML: Trying to release lock in CAG for owner: " + owner.name());
            if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                logAvMsg(volId, "SML: Not released revoke sm lock in CAG.");
            }
        }
        return status;
    }

}
