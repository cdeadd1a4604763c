package com.galvitor.fs.cldb;

import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.tier.TierTaskWrapper;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Common;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.locks.ReadWriteLock;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Maps tiered volumes to tier gateways and drives each volume through the assign and revoke states
 * NONE, ASSIGNING, ASSIGNED, REVOKING and REVOKED. Both public entry points take gatewayLock, then
 * taskLock, with the volsForAssignment monitor nested inside.
 */
public class TierGatewayHandler {

    /* logger */
    private static final Logger LOG =
        LogManager.getLogger(TierGatewayHandler.class);

    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private final VolumeManager volumeManager;
    private final ActiveVolumeMap volumeMap;
    private final TierManager tierManager = TierManager.getInstance();
    private TierTaskWrapper tierTaskWrapper;

    /**
     * Volumes with an assign or revoke in flight. checkGatewayAssignments advances them and
     * removes each one once it settles. Guarded by its own monitor.
     */
    private Set<Integer> volsForAssignment;

    // volumes requiring gw assign and paused during a tier task
    private Set<Integer> pausedVolumes;

    // volumes which are deferred for a tier task reschedule until their volInfo state changes.
    private Set<Integer> delayedTaskReschedVols;

    /**
     * Always taken before taskLock in this class; taking them in the other order elsewhere risks
     * deadlock.
     */
    private ReadWriteLock gatewayLock;
    private ReadWriteLock taskLock;

    public CLDBProto.VolumeTierGatewayResponse getTierGateway(RpcCallContext c,
            CLDBProto.VolumeTierGatewayRequest tgReq) throws Exception {
        CLDBProto.VolumeTierGatewayResponse.Builder resp =
            CLDBProto.VolumeTierGatewayResponse.newBuilder().setStatus(0);

        if (!tgReq.hasVolumeId()) {
            return resp.setStatus(74).build();
        }

        final int volId = tgReq.getVolumeId();
        CLDBProto.VolumeProperties volProps = volumeManager.getVolumeProperties(volId);
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId);
        // A volume being deleted is answered the same as an unknown one.
        if (volProps == null || volProps.getDeleteInProg() || volInfo == null) {
            return resp.setStatus(2).build();
        }

        if (!volInfo.isTierOffloadEnabled()) {
            return resp.setStatus(22).build();
        }

        // take revokeSm lock for entire request processing time, which may include 'on demand' sm processing in this method
        if (volInfo.getRevokeSmLockReentrant(CLDBProto.RevokeSmOwner.GatewayManager) != 0) {
            logAvMsg(volId, "Unable to get lock for" + " volId: " + volId +
                    ", curr owner: " + volInfo.revokeSmOwner().name());
            // Another owner holds the revoke sm, so the caller is told to retry.
            return resp.setStatus(11).build();
        }

        // take gateway lock, followed by taskLock
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {
            CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
            CLDBProto.TierGatewayAssignState currState = volGwState.getAssignState();
            TierGateway propGw = getTierGateway(volGwState.getProposedGwId());
            TierGateway currentGateway = getTierGateway(volGwState.getGatewayId());
            boolean assignInProgress = gwAssignInProgress(propGw, currState);

            LOG.trace("Got vol request for volId:{}, assign in progress: {}", volId, assignInProgress);

            /* If gateway change timer is expired, check if we can change the gw.
             * Do this only if assign is not in progress for this volume */
            if (!assignInProgress) {
                // Reassignment is skipped while one is in progress, so a second change is not
                // started over one the state machine is still driving. It also waits while the
                // volume has a pending task.
                if (currentGateway == null || (isVolAssignmentRequiredAndReady(volInfo, currentGateway) && !volHasPendingTask(volId, volInfo))) {
                    LOG.info("Refreshing gateway for volId: {}", volId);
                    int status = assignGatewayLocked(volId, true);
                    // A zero status only means the change was scheduled; checkGatewayAssignments
                    // finishes it later. The client gets 11 and retries instead of being sent to a
                    // gateway that is about to be revoked.
                    if (status == 0) {
                        // We return eagain here so that we can retry again.
                        LOG.info("Setting status to: EAGAIN");
                        resp.setStatus(11);
                    } else {
                        LOG.info("Setting status to: {}", status);
                        resp.setStatus(status);
                    }
                    return resp.build();
                }
            }

            Common.GatewayInfo.Builder gwInfoB = Common.GatewayInfo.newBuilder();

            // Reaching here with no current gateway means an assignment was already in progress,
            // because the branch above returns whenever the volume has no gateway and nothing is
            // in progress.
            if (currentGateway == null) {
                switch(currState) {
                    case NONE:
                    {
                        logAvMsg(volId, "Gateway not assigned to vol: " + volId);
                        resp.setStatus(2);
                        break;
                    }

                    case REVOKING:
                    case ASSIGNING:
                        // should be a rare case, fail with eagain
                        resp.setStatus(11);
                        break;

                    case ASSIGNED:
                        // should be a rare case
                        LOG.error("Gateway state is assigned, while there is no gw." +
                                "  volId : {} gwId: {}", volId, volGwState.getGatewayId());
                        resp.setStatus(2);
                        break;

                    default:
                        resp.setStatus(22);
                        break;
                }

                return resp.build();
            }

            // A gateway can be inactive here when reassignment is not yet allowed or is already
            // under way; the client retries.
            if (!currentGateway.isActive()) {
                return resp.setStatus(11).build();
            }

            gwInfoB.setGatewayId(volGwState.getGatewayId());
            currentGateway.populateLocations(gwInfoB, tgReq.getIpType());
            resp.setGatewayInfo(gwInfoB.build());
            resp.setVolumeId(volId);
            if (tgReq.hasNeedECTierProps() && tgReq.getNeedECTierProps()) {
                resp.setIsECTier(volProps.getTierProps().hasEcVolProps());
                if (volProps.getTierProps().hasEcVolProps()) {
                    // The stripe depth falls back to 4 MB when volInfo reports 0, so a value of 0
                    // returns 4 and 8 returns 8.
                    resp.setEcStripeDepthMB(volInfo.getECStripeDepthMB() != 0 ? volInfo.getECStripeDepthMB() :
                            4L);
                }
            }

            if (LOG.isDebugEnabled()) {
                Common.GatewayInfo gwInfo = resp.getGatewayInfo();
                LOG.debug("Vol to GW Info For VolId: {} gw: {} IP Type: {} Internal IP Addresses: {} GW Port: {} External IP" +
                                " Addresses: {} External Ports: {}",
                        volId, volGwState.getGatewayId(), tgReq.getIpType(),
                        Util.printIPAddressesWithHostname(gwInfo.getServerAddressesList()), gwInfo.getPort(),
                        Util.printIPAddressesWithHostname(gwInfo.getExternalIPsList()),
                        Util.printPorts(gwInfo.getExternalPortsList()));
            }
            resp.setStatus(0);
        } finally {
            // The read-write locks are released in the reverse order they were taken. The revoke
            // sm lock goes last, so it covers the whole request, including any on-demand
            // assignment started above.
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
            // A false return leaves the GatewayManager hold in place; handleGatewayAssignment
            // calls releaseIfHeld for that owner when an assignment completes.
            if (!releaseSmLockWhenVolFree(volId, volInfo)) {
                logAvMsgDebug(volId, "Not released revoke sm lock in GTG.");
            }
        }

        return resp.build();
    }

    private int assignGatewayLocked(int volId, boolean refresh) {
        return assignGatewayLocked(volId, refresh, TierGateway.INVALID_TIER_GATEWAY_ID);
    }

    /**
     * Must run with gatewayLock and taskLock held. Returns 0 when the change is scheduled; 22 for
     * an unknown or unready volume, or a non-refresh call on a volume that already has a gateway;
     * 2 when no gateway can be used.
     */
    private int assignGatewayLocked(int volId, boolean refresh, long recommendedGwId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return 22;
        }

        if (!volReadyForAssignment(volId)) {
            logAvMsgDebug(volId, "Volume not ready for assignment.");
            return 22;
        }

        long currGwId = volInfo.getGatewayId();
        if (!refresh && (currGwId != TierGateway.INVALID_TIER_GATEWAY_ID)) {
            LOG.error("assignGateway must be called only when vol does not have an assigned gw.");
            return 22;
        }

        // No gateway recommended, get new gateway.
        if (recommendedGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
            recommendedGwId = getNewGateway();
        }

        // getNewGateway can also return the invalid id when no gateway is available.
        if (recommendedGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
            LOG.error("volId : {} no gateway to assign.", volId);
            // Cleanup reset failure for this vol. This needs to be done with lock held.
            tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
            return 2;
        }

        int status = startGatewayAssignment(volId, recommendedGwId);
        // Status 2 means the volume info or the chosen gateway vanished before the state change.
        if (status == 2) {
            logAvMsg(volId, "assignGateway failed due to no gw available, checking for task reset");
            // Cleanup reset failure for this vol. This needs to be done with lock held.
            tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
        }
        return status;
    }

    /**
     * Returns 0 only when neither a current nor a proposed gateway is set; otherwise it returns
     * 11, because the revoke finishes later in checkGatewayAssignments. The proposed id is cleared
     * so that the REVOKING step ends in REVOKED instead of reassigning.
     */
    private int revokeGatewayLocked(int volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return 22;
        }

        CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
        CLDBProto.TierGatewayAssignState currState = volGwState.getAssignState();
        long currGwId = volGwState.getGatewayId();
        long propGwId = volGwState.getProposedGwId();

        if (currGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
            if (propGwId == TierGateway.INVALID_TIER_GATEWAY_ID) {
                logAvMsg(volId, "VolumeRevoke completed/already in revoked state");
                return 0;
            } else {
                // A proposed gateway without a current one means an assignment is in flight, so
                // the caller retries.
                return 11;
            }
        }

        if (currState == CLDBProto.TierGatewayAssignState.ASSIGNED) {
            TierGateway currGw = getTierGateway(currGwId);
            currGw.delVolId(volId); // Begin revoking on current gateway.

            // Move state machine to revoking
            volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.REVOKING);
            volInfo.setProposedGwId(TierGateway.INVALID_TIER_GATEWAY_ID);
            volsForAssignment.add(new Integer(volId));

            // Assign state changed, reset the stale assignment marker
            volInfo.resetIsStaleAssignment();

            logAvMsg(volId, "VolumeRevoke, scheduled new volume revoke on :"
                          + currGw.printable());
            return 11;
        }

        // Already REVOKING, ASSIGNING or another transitional state; the state machine is moving,
        // so the caller retries.
        return 11;
    }

    /**
     * A volume is ready once its tier is set and known to tierManager. EC-tiered and tiered-mirror
     * volumes also need their backend volume properties, except that an EC volume being deleted
     * skips that check.
     */
    public boolean volReadyForAssignment(int volId) {
        // Volume is ready for assignment if it has tier assigned.
        VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return false;
        }

        CLDBProto.VolumeProperties tieredVolumeProps = volInfo.getVolumeProperties();
        if (tieredVolumeProps == null) {
            return false;
        }

        if (!tieredVolumeProps.hasTierProps()) {
            return false;
        }

        CLDBProto.VolumeTieringProperties tierProps = tieredVolumeProps.getTierProps();
        if (!tierProps.hasTierId()) {
            logAvMsgDebug(volId, "Volume does not have tier configured.");
            return false;
        }

        // check that the tier is configured.
        if (tierManager.tierLookup(tierProps.getTierId()) == null) {
            logAvMsgDebug(volId, "No associated tier with tierId: " + tierProps.getTierId());
            return false;
        }

        if (!volumeManager.hasECTier(tieredVolumeProps) && !volumeManager.isTieredMirror(tieredVolumeProps)) {
            return true;
        }

        // Don't assign a gateway to the volume until there is a backend volume
        CLDBProto.VolumeProperties backendVolProps = null;
        if (volumeManager.isTieredMirror(tieredVolumeProps)) {
            backendVolProps = volumeManager.getCacheVolProps(tieredVolumeProps, tieredVolumeProps.getDeleteInProg());
        } else if (volumeManager.hasECTier(tieredVolumeProps)) {
            // This check is skipped if volume is being deleted
            if (tieredVolumeProps.getDeleteInProg()) {
                return true;
            }
            backendVolProps = volumeManager.getECStoreVolProps(tieredVolumeProps);
        }

        if (backendVolProps == null) {
            logAvMsgDebug(volId, "Backend volume is not available hence tiered volume is not ready for assignment");
            return false;
        }

        logAvMsgDebug(volId, "Backend volume is available hence tiered volume is ready for assignment");
        return true;
    }

    // Assumption: Caller holds the lock
    private void recordGatewayId(int volumeId, VolumeInfoInMemory volInfo, long gwId) {
        logAvMsg(volumeId, "Recording gwId with vol-lock, gwId: " + gwId);
        volInfo.recordGatewayId(gwId);
    }

    /**
     * Clears the current id, sets ASSIGNING with the proposed id, queues the volume on the gateway
     * and adds it to volsForAssignment in one monitor block, so checkGatewayAssignments never sees
     * a half-updated volume.
     */
    private void startAssigning(int volId, VolumeInfoInMemory volInfo, TierGateway gw) {
        logAvMsg(volId, "startAssigning VolumeAssignment, scheduled new volume assignment on "
                      + gw.printable());
        // startGatewayAssignment calls this while already holding this monitor; Java monitors are
        // reentrant, so the nested lock does not block.
        synchronized(volsForAssignment) {
            volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
            volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNING);
            volInfo.setProposedGwId(gw.getGatewayId());
            gw.addVolumeToAssignList(volId);
            recordGatewayId(volId, volInfo, gw.getGatewayId());
            volsForAssignment.add(new Integer(volId));

            // Assign state changed, reset the stale assignment marker
            volInfo.resetIsStaleAssignment();
        }
    }

    /**
     * A null gateway needs assignment unconditionally. Otherwise the gateway must be inactive or
     * the assignment stale, and the change timer must have expired, and the gateway must be ready
     * for reassignment.
     */
    private boolean isVolAssignmentRequiredAndReady(VolumeInfoInMemory volInfo, TierGateway gw) {
        // If gateway is null
        // or
        // If gateway is not active or the assignment is stale,
        // check for gw change timer and gateway readiness
        return (gw == null) ||
                (((!gw.isActive()) || volInfo.isAssignmentStaled()) &&
                        gwChangeTimerExpired() && gw.readyForVolReassignment());
    }

    /**
     * Returns 0 once an assignment, or a revoke followed by an assignment, is scheduled, and 2
     * when there is no volInfo or the proposed gateway is unknown. An active current gateway is
     * revoked first, with the proposed id kept, so assignment follows after that gateway reports
     * the volume inactive and flushed. A dead current gateway is force dropped and the volume is
     * assigned directly.
     */
    private int startGatewayAssignment(int volId, long proposedGwId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            LOG.error("Not assigning gw. No volinfo for volId : {}", volId);
            return 2;
        }

        long currGwId = volInfo.getGatewayId();

        // This lock ensures that we are changing state atomically.

        synchronized (volsForAssignment) {
            TierGateway propGw = getTierGateway(proposedGwId);
            if (propGw == null) {
                LOG.error("Proposed gateway not available, curr : {} prop : {}", currGwId, proposedGwId);
                return 2;
            }
            TierGateway currentGateway = getTierGateway(currGwId);
            boolean assignToPropGw = false;

            // Step 1: Manage revoke
            if (currentGateway != null) {
                // Current gateway assign, we need to revoke it.
                if (currentGateway.isActive()) {
                    logAvMsg(volId, "startGatewayAssignment - REVOKE from gw: " + gwName(currentGateway));
                    currentGateway.delVolId(volId); // Begin revoking on current gateway.

                    // Move state machine to revoking
                    volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.REVOKING);
                    volInfo.setProposedGwId(proposedGwId);
                    // Queued so checkGatewayAssignments polls the current gateway for revoke
                    // completion.
                    volsForAssignment.add(new Integer(volId));

                    // Assign state changed, reset the stale assignment marker
                    volInfo.resetIsStaleAssignment();
                } else {
                    // Current gateway died, directly assign to the proposed gateway
                    logAvMsg(volId, "curr gw dead, force dropping vol");
                    assignToPropGw = true;
                    currentGateway.forceDropVolId(volId);
                }
            } else {
                assignToPropGw = true;
            }

            // Step 2: Manage assignment
            if (assignToPropGw) {
                startAssigning(volId, volInfo, propGw);
            }
            logAvMsg(volId, "VolumeAssignment, scheduled new volume assignment on "
                    + propGw.printable());
            return 0;
        }
    }

    private String gwName(long gwId) {
        TierGateway gw = getTierGateway(gwId);
        return gwName(gw);
    }

    /**
     * Placeholders keep log lines readable when the gateway or its hostname is missing.
     */
    public String gwName(TierGateway gw) {
        if (gw == null) {
            return "**No Gw**";
        }
        String s = gw.getHostname();
        if (s != null) {
            return s;
        }
        return "**Null**";
    }

    // Volumes which are paused during a tier operation and should be retried
    // after gateway assignment.
    public int addVolIdToPausedVolumes(int volId) {
        synchronized (pausedVolumes) {
            pausedVolumes.add(new Integer(volId));
        }
        return 0;
    }

    private int removeVolIdFromPausedVolumes(int volId) {
        synchronized (pausedVolumes) {
            pausedVolumes.remove(new Integer(volId));
        }
        return 0;
    }

    // Assumptions: Caller holds the lock
    private void handleGatewayRevoke(int volId, boolean revokeAckedFromGw) {
        VolumeInfoInMemory volInfo =
            cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        if (volInfo == null) {
            return;
        }

        logAvMsg(volId, "Handle gw revoke : setting revokeAckedFromGw to: " + revokeAckedFromGw);

        // Update the gateway state for tier tasks...
        volInfo.setRevokeExplicit(revokeAckedFromGw);

        if (!revokeAckedFromGw) {
            // revoke was not acknowledged by the gateway, check for task state reset
            tierTaskWrapper.checkForResetTaskStateLocked(volId);
        }
    }

    /**
     * Runs when a volume settles in ASSIGNED or NONE. It clears the paused mark and the
     * GatewayManager sm hold together under the pausedVolumes monitor. For a paused volume: NONE
     * triggers a task-state reset; otherwise the unfinished task restarts now if volInfo allows
     * it, or waits in delayedTaskReschedVols.
     */
    private void handleGatewayAssignment(Integer volId) {
        VolumeInfoInMemory volInfo = cldbServer.getVolumeMap().getVolumeInfoInMemory(volId, true);
        boolean volPaused = false;
        synchronized (pausedVolumes) {
            volPaused = pausedVolumes.contains(volId);
            pausedVolumes.remove(volId);
            volInfo.releaseIfHeld(CLDBProto.RevokeSmOwner.GatewayManager);
        }
        volInfo.clearScanErr();
        logAvMsg(volId, "handleGatewayAssignment, volPaused: " + volPaused);

        if (volPaused) {
            CLDBProto.TierGatewayAssignState currState = volInfo.getGatewayState().getAssignState();
            if (currState == CLDBProto.TierGatewayAssignState.NONE) {
                // Gateway went down before the volume got assigned and no other gateway is available.
                logAvMsg(volId, "Gateway went down during assignment, and no other gateway available.");
                tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
            } else {
                boolean readyForResched = volInfo.readyForTaskSchedOnGw();
                if (readyForResched) {
                    // The vol is assigned to the gateway at this point, restart its unfinished task.
                    tierTaskWrapper.restartUnfinishedTaskLocked(volId, false/*refresh*/);
                } else {
                    /**
                     * Assignment just completed, but volinfo is not in a state
                     * to make task reschedule decision. Hence, delay task
                     * scheduling.
                     */
                    logAvMsg(volId, "Delaying task reschedule");
                    delayedTaskReschedVols.add(volId);
                }
            }

        }
    }

    /**
     * Advances every volume in volsForAssignment by at most one state step per call. Entries stay
     * until they reach ASSIGNED or REVOKED, or are dropped as unexpected. Uses the same lock order
     * as getTierGateway.
     */
    public void checkGatewayAssignments() {
        gatewayLock.writeLock().lock();
        taskLock.writeLock().lock();
        try {

            synchronized (volsForAssignment) {
                // Removals go through the iterator so the traversal stays valid.
                for (Iterator<Integer> iter = volsForAssignment.iterator(); iter.hasNext(); ) {
                    Integer volId = iter.next();
                    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
                    if (volInfo == null) {
                        LOG.error("sm : No volInfo during assignment for vol: {}", volId);
                        iter.remove();
                        continue;
                    }

                    CLDBProto.VolumeTierGatewayState gwState = volInfo.getGatewayState();
                    CLDBProto.TierGatewayAssignState currentGwAssignState = gwState.getAssignState();
                    TierGateway currentGateway = getTierGateway(gwState.getGatewayId());
                    long proposedGwId = gwState.getProposedGwId();
                    TierGateway propGw = getTierGateway(proposedGwId);

                    // The proposed gateway disappeared or went inactive mid-operation, so another
                    // one is picked and steps 1 and 2 of startGatewayAssignment are redone. An
                    // active current gateway stays REVOKING toward the new proposal. With no
                    // gateway available the state becomes NONE.
                    if (proposedGwId != TierGateway.INVALID_TIER_GATEWAY_ID &&
                        (propGw == null || !propGw.isActive())) {
                        proposedGwId = getNewGateway();
                        propGw = getTierGateway(proposedGwId);
                        boolean assignToPropGw = false;

                        // Step 1: Manage revoke
                        if (currentGateway != null) {
                            // Current gateway assign, we need to revoke it.
                            if (currentGateway.isActive()) {
                                currentGateway.delVolId(volId); // Begin revoking on current gateway.
                                currentGwAssignState = CLDBProto.TierGatewayAssignState.REVOKING;
                            } else {
                                // Current gateway died, directly assign to the proposed gateway
                                assignToPropGw = true;
                                currentGateway.forceDropVolId(volId);
                            }
                        } else {
                            assignToPropGw = true;
                        }

                        // Step 2: Manage assignment
                        if (assignToPropGw) {
                            volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                            if (propGw != null) {
                                propGw.addVolumeToAssignList(volId);
                                currentGwAssignState = CLDBProto.TierGatewayAssignState.ASSIGNING;
                            } else {
                                currentGwAssignState = CLDBProto.TierGatewayAssignState.NONE;
                            }
                            recordGatewayId(volId, volInfo, proposedGwId);
                        }

                        volInfo.setGwAssignState(currentGwAssignState);
                        volInfo.setProposedGwId(proposedGwId);

                        // A NONE volume is settled here and dropped from the set; the switch below
                        // would otherwise log it as an unexpected state.
                        if (currentGwAssignState == CLDBProto.TierGatewayAssignState.NONE) {
                            handleGatewayAssignment(volId);
                            iter.remove();
                            continue;
                        }
                    }

                    logAvMsgDebug(volId, new StringBuilder()
                                    .append("sm : ")
                                    .append(", curr state: ").append(currentGwAssignState.name())
                                    .append(", curr gw: ").append(gwState.getGatewayId())
                                    .append(", curr name: ").append(gwName(currentGateway))
                                    .append(", prop gw: ").append(proposedGwId)
                                    .append(", prop name: ").append(gwName(propGw))
                                    .append(", ").append(volInfo.revokeSmStateStr())
                                    .toString()
                    );

                    switch (currentGwAssignState) {
                        case NONE:
                        case ASSIGNED:
                            LOG.error("sm : Unexpected state - {}", currentGwAssignState.name());
                            iter.remove();
                            // Cleanup reset failure for this vol. This needs to be done with lock held.
                            tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
                            break;

                        case REVOKING:
                            if (currentGateway != null && currentGateway.isActive()) {
                                // REVOKING with a live gateway waits until that gateway reports
                                // the volume inactive and flushed. It then moves to ASSIGNING on
                                // the proposed gateway, or, with no proposal, ends REVOKED as an
                                // acknowledged revoke.
                                if (currentGateway.isVolIdInactiveAndFlushed(volId)) {
                                    if (propGw != null) {
                                        propGw.addVolumeToAssignList(volId);
                                        volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNING);
                                        recordGatewayId(volId, volInfo, proposedGwId);
                                        LOG.info("sm : volid: {}, assiging new gateway.", volId);
                                    } else {
                                        volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.REVOKED);
                                        volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                                        iter.remove();
                                        handleGatewayRevoke(volId, true/*revokeAckedFromGw*/);
                                    }
                                } else {
                                    LOG.debug("sm : volid: {}, waiting for revoke to finish.", volId);
                                }
                            } else {
                                // The current gateway is gone or inactive, so no flush is awaited;
                                // the volume is force dropped and any revoke ending here counts as
                                // unacknowledged.
                                if (currentGateway != null) {
                                    logAvMsg(volId, "Force dropping vol from gw: " + gwName(currentGateway));
                                    currentGateway.forceDropVolId(volId);
                                }
                                if (propGw != null) {
                                    volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                                    volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNING);
                                    propGw.addVolumeToAssignList(volId);
                                    recordGatewayId(volId, volInfo, proposedGwId);
                                    LOG.info("sm : volid: {}, assiging new gateway.", volId);
                                } else {
                                    volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.REVOKED);
                                    volInfo.setGatewayId(TierGateway.INVALID_TIER_GATEWAY_ID);
                                    iter.remove();
                                    handleGatewayRevoke(volId, false/*revokeAckedFromGw*/);
                                }
                            }
                            break;

                        case REVOKED:
                            LOG.error("Unexpected REVOKED state in state machine");
                            iter.remove();
                            // Cleanup reset failure for this vol. This needs to be done with lock held.
                            tierTaskWrapper.checkForResetTaskStateLocked(volId, false/*refresh*/, true/*checkForReadyVol*/);
                            break;

                        case ASSIGNING:
                            // The assignment completes only when the proposed gateway reports the
                            // volume active and flushed; the proposed id then becomes the current
                            // one.
                            if (propGw.isVolIdActiveAndFlushed(volId)) {
                                volInfo.setGwAssignState(CLDBProto.TierGatewayAssignState.ASSIGNED);
                                volInfo.setGatewayId(proposedGwId);
                                volInfo.setProposedGwId(TierGateway.INVALID_TIER_GATEWAY_ID);
                                iter.remove();
                                LOG.info("sm : VolumeAssignment, volid: {}, assigned to {}",
                                    volId, propGw.printable());
                                handleGatewayAssignment(volId);
                            } else {
                                LOG.debug("sm : volid: {}, waiting for assign to finish.", volId);
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Exception in checkGatewayAssignments", e);
            // Rethrown after logging; the finally block still releases both locks.
            throw e;
        } finally {
            taskLock.writeLock().unlock();
            gatewayLock.writeLock().unlock();
        }
    }

}
