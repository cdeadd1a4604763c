/*
 * Chooses tiered volumes that should move to a different tier gateway and drives each chosen
 * volume through the gateway handler's revoke state machine. Callers report events through
 * onNewBalanceReason, which arms or shortens a deadline in nextTimeToBalance. Each runBalancer
 * call then either advances the batch already in flight, or, once the deadline has passed, scans
 * all volumes and fills volsForReview. Unassigned volumes go in first, then volumes taken off
 * gateways loaded above the average. The scheduling fields, the batch arrays and numVolsInBatch
 * are shared state guarded by bSync, and getGwBalanceInfo reads them under the same lock to report
 * progress.
 */
package com.galvitor.fs.cldb.tier;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.fs.RpcCallContext;
import com.galvitor.fs.cldb.ActiveVolumeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.TierGatewayHandler;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.topology.TierGateway;
import com.galvitor.fs.proto.Security;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Balances tiered volumes across tier gateways. Volumes are picked in batches
 * of at most NumVolsPerBatch; each picked volume's assignment is refreshed by
 * running the revoke state machine under the balancer's revoke lock.
 */
public class GatewayBalancer {

	/**
	 * Orders gateways by the load recorded in loadMap, heaviest first when reverseSort is true.
	 * Every compared gateway must have an entry in the map, because its value is unboxed for the
	 * subtraction.
	 */
	public class TierGatewayLoadComparator
            implements Comparator<TierGateway>
    {
		/**
		 * Snapshot of each gateway's load taken before sorting, so the order cannot shift while
		 * the list is being sorted.
		 */
		private HashMap<TierGateway, Integer> loadMap;
		private boolean reverseSort;

		public TierGatewayLoadComparator(HashMap<TierGateway, Integer> loadMap, boolean reverseSort)
        {
		    this.loadMap = loadMap;
		    this.reverseSort = reverseSort;
		}

		public int compare(TierGateway gw1, TierGateway gw2)
        {
		    if (reverseSort) {
		        return loadMap.get(gw2) - loadMap.get(gw1);
		    } else {
		    	return loadMap.get(gw1) - loadMap.get(gw2);
		    }
		}
	}
	
	/**
	 * Orders volume ids by tier weight, looked up at each comparison, and a volume no longer in
	 * the map weighs 0. With reverse set, weights 5 and 2 give 2 - 5 = -3, so the heavier volume
	 * sorts first.
	 */
	public class VolLoadComparator
            implements Comparator<Integer>
    {
        private boolean reverse;

        public VolLoadComparator(boolean r)
        {
            reverse = r;
        }

        public int compare(Integer volId1, Integer volId2)
        {
            VolumeInfoInMemory v1 = GatewayBalancer.this.volumeMap.getVolumeInfoInMemory(volId1, true);
            VolumeInfoInMemory v2 = GatewayBalancer.this.volumeMap.getVolumeInfoInMemory(volId2, true);
            int w1 = 0;
            int w2 = 0;
            if (v1 != null) {
                w1 = v1.getTierWeight();
            }
            if (v2 != null) {
                w2 = v2.getTierWeight();
            }
            if (reverse) {
                return w2 - w1;
            } else {
                return w1 - w2;
            }
        }
    }
	
	/**
	 * Event that asks for a rebalance; each reason maps to its own configured delay, and Null
	 * means no delay.
	 */
	public static enum BalanceReason {
        VolumeCreation,
        VolumeDeletion,
        NewGateway,
        DeadGateway,
        Null         //placeholder
    };
    static private int ReasonsMax = BalanceReason.values().length;

	private static final Logger LOG = LogManager.getLogger(GatewayBalancer.class);

	private TierGatewayHandler tgHandler;
	private final ActiveVolumeMap volumeMap;
	private final CLDBConfiguration conf;
	private TierTaskStore tierStore;

    /**
     * Epoch milliseconds after which a new scan may start; a value of -1 (or any value at or below
     * zero) means no rebalance is pending.
     */
    private long nextTimeToBalance;
    /**
     * Reason that armed the current deadline; later reasons that only shorten the deadline do not
     * replace it.
     */
    private BalanceReason firstReason;

    /**
     * Time of the last scan that got as far as checking gateway loads; -1 until the first one.
     */
    private long lastTimeBalancerRan;

	/**
	 * Lock held by every public entry point that reads or changes the scheduling and batch fields.
	 */
	private Object bSync;

    /**
     * Static, and also the length of volsForReview and reassignLockTaken, so the arrays must be
     * reallocated whenever it changes.
     */
    private static int NumVolsPerBatch; //max volumes to be reassigned in one batch.
    /**
     * Overwritten from configuration (given in seconds) by the constructor and by every balance
     * notification.
     */
    private static int RecheckDelayMs = 10 * 60 * 1000;

    /**
     * Batch slots holding volume ids, with -1 marking an empty slot; finished slots are cleared
     * one by one, so gaps can appear in the middle of a running batch.
     */
    private int[] volsForReview;
    /**
     * Parallel to volsForReview: true while that slot's volume holds the revoke state machine lock
     * owned by GatewayVolBalancer.
     */
    private boolean[] reassignLockTaken;
    /**
     * Count of non-empty slots; while it is above zero a batch is in flight, which blocks new
     * scans and new scheduling.
     */
    private int numVolsInBatch;
    
	/**
	 * When false, both public entry points return at once.
	 */
	private boolean enabled = true;

	/**
	 * Logs at trace level despite the name.
	 */
	private void logGbMsgDebug(String s)
    {
		LOG.trace("AVM: GB: {}", s);
	}
	
	private void logGbMsgInfo(String s)
    {
		LOG.info("AVM: GB: {}", s);
	}
	
	private void logGbMsgErr(String s)
    {
		LOG.error("AVM: GB: {}", s);
	}

	public GatewayBalancer()
    {
		tgHandler = null;
		volumeMap = ActiveVolumeMap.getInstance();
		conf = CLDBConfigurationHolder.getInstance();
        tierStore = TierTaskStore.getInstance();

        nextTimeToBalance = -1;
        firstReason = BalanceReason.Null;

        lastTimeBalancerRan = -1;
        
        this.bSync = new Object();

        // Must run after conf is set, because it reads the batch size from it.
        initVolsPerBatch();
        numVolsInBatch = 0;

        RecheckDelayMs = 1000 * conf.getParamTierGwBalanceDelayRecheck();
	}

	public void setTierGatewayHandler(TierGatewayHandler handler)
    {
		tgHandler = handler;
	}

    /**
     * Returns the delay in seconds for a reason; the caller converts it to milliseconds.
     */
    private long timeDelayForBalanceSeconds(BalanceReason reason)
    {
        long delay = 0;
        switch (reason) {
            case VolumeCreation:
                delay = conf.getParamTierGwBalanceDelayVolCreate();
                break;
            case VolumeDeletion:
                delay = conf.getParamTierGwBalanceDelayVolDelete();
                break;
            case NewGateway:
                delay = conf.getParamTierGwBalanceDelayNewGateway();
                break;
            case DeadGateway:
                delay = conf.getParamTierGwBalanceDelayDeadGateway();
                break;
            case Null:
                delay = 0;
                break;
            default:
                break;
        }
        return delay;
    }

	/**
	 * Arms the balancer for a reason or pulls an armed deadline earlier. For example, a deadline
	 * set 300 s out by VolumeCreation is moved to 60 s out by a DeadGateway reason configured at
	 * 60 s, while a reason with a longer delay leaves it unchanged.
	 */
	public void onNewBalanceReason(BalanceReason reason)
    {
        if (enabled == false) {
            return;
        }

        // Refreshing here lets a changed recheck delay take effect without restarting.
        RecheckDelayMs = 1000 * conf.getParamTierGwBalanceDelayRecheck();

        reason.ordinal();

		logGbMsgDebug("LB reason notif: " + reason.name());

        synchronized (bSync) {

            long delayMs = 0;
            long currTime = System.currentTimeMillis();
            delayMs = 1000 * timeDelayForBalanceSeconds(reason);

            // True when nothing is pending: at start both values are -1, and after a completed
            // scan lastTimeBalancerRan is at or past the old deadline. A deadline reset to -1 also
            // passes this check. A deadline still waiting for its scan makes lastTimeBalancerRan
            // smaller, so the reason falls through to the shortening check instead.
            if (currTime > nextTimeToBalance && lastTimeBalancerRan >= nextTimeToBalance) {
                // A reason arriving mid-batch is dropped. Finishing the batch sets a recheck
                // deadline anyway, so another scan still follows.
                if (numVolsInBatch > 0) {
                    logGbMsgInfo("LB running. Ignoring notif for reason:" + reason.name());
                    return;
                }

                logGbMsgInfo("Scheduled to run with a delay of " + (delayMs / 1000) +
                             " seconds for reason: " + reason.name());
                firstReason = reason;
                nextTimeToBalance = currTime + delayMs;
                return;
            }

            logGbMsgDebug("LB scheduled to run already. currReason: " + reason.name());

            // Keeps whichever deadline is earlier.
            if ((currTime + delayMs) < nextTimeToBalance) {
                nextTimeToBalance = currTime + delayMs;
                logGbMsgDebug("Resetting LB timer to, since new reason has lower delay timer");
            }
        }
	}

    /**
     * Reports the batch size, gateway counts, scheduling times and every volume in the current
     * batch. Status 1 means the caller lacks credentials or cluster read permission, and status 0
     * means success.
     */
    public CLDBProto.MastGatewayBalancerStatusResponse getGwBalanceInfo(RpcCallContext c,
                                                                        CLDBProto.MastGatewayBalancerStatusRequest req)
    {
        Security.CredentialsMsg creds = req.getCreds();
        CLDBServer cldbServer = CLDBServerHolder.getInstance();
        if (creds == null || !cldbServer.canPerformActionOnCluster(creds, SecurityCommandHelper.CLUSTER_READ_MASK)) {
            return CLDBProto.MastGatewayBalancerStatusResponse.newBuilder()
                    .setStatus(1).build(); //user doesn't have authority to perform this operation
        }
        AuditRecord auditRecord = cldbServer.getAuditRecord();
        auditRecord.setCreds(creds);
        auditRecord.setOp(AuditRecord.Op.tierGwBalancerInfo);
        auditRecord.setResource("cluster");


        CLDBProto.MastGatewayBalancerStatusResponse.Builder resp =
                CLDBProto.MastGatewayBalancerStatusResponse.newBuilder();

        // Taken so that slots cannot be cleared or refilled by a running balance while they are
        // being reported.
        synchronized (bSync) {
            List<TierGateway> allGws = tgHandler.getGateways();
            int numActive = 0;
            for (TierGateway gw: allGws) {
                if (gw.isActive()) {
                    numActive++;
                }
            }

            resp.setMaxVolsPerBatch(NumVolsPerBatch)
                .setNumGateways(allGws.size())
                .setNumActiveGateways(numActive)
                .setLastTimeBalancerRan(lastTimeBalancerRan)
                .setNextTimeToBalance(nextTimeToBalance);

            if (numVolsInBatch > 0) {
                //There are some volumes being evaluated for reassignment.
                for (int i = 0; i < NumVolsPerBatch; i++) {
                    int volId = volsForReview[i];
                    if (volId == -1) {
                        continue;
                    }
                    CLDBProto.GwBalanceInfo.Builder ginfo = CLDBProto.GwBalanceInfo.newBuilder()
                        .setVolId(volId)
                        .setReassignLockTaken(reassignLockTaken[i]);
                    VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
                    // A volume removed from the map is still reported, but only with its id and
                    // lock flag.
                    if (volInfo != null) {
                        long gwId = volInfo.getGatewayId();
                        ginfo.setVolName(volInfo.getVolumeName())
                             .setOldGwId(gwId);
                        if (gwId != TierGateway.INVALID_TIER_GATEWAY_ID) {
                            TierGateway tgw = tgHandler.getTierGateway(gwId);
                            if (tgw != null) {
                                ginfo.setOldGw(tgw.getHostname());
                            }
                        }
                        // The revoke state reflects this balancer's work only while its lock is
                        // held.
                        if (reassignLockTaken[i]) {
                            ginfo.setRevokeState(volInfo.getRevokeReqState());
                        }
                    }
                    resp.addBalancedVols(ginfo.build());
                }
            }
        }//sync
        return resp.setStatus(0).build();
    }

    /**
     * Meant to be called repeatedly: each call either advances the batch in flight once or, when
     * the deadline has passed, scans and may start a new batch.
     */
    public void runBalancer()
    {
        if (enabled == false) {
            return;
        }

        synchronized (bSync) {
            runBalancerLocked();
        }
    }

    /**
     * Advances every occupied slot by one step. On a slot's first pass the revoke lock is taken
     * and the state machine is reset to EnsureAssigned. On every pass the machine is run: status
     * 11 keeps the slot, and any other status resets the machine, releases the lock and frees the
     * slot.
     */
    private void runVolReassignSms() {

        for (int i = 0; i < NumVolsPerBatch; i++) {
            int volId = volsForReview[i];
            if (volId < 0) {
                continue;
            }
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
            // The volume has gone away, so its slot is freed without touching its state machine.
            if (volInfo == null) {
                volsForReview[i] = -1;
                reassignLockTaken[i] = false;
                numVolsInBatch--;
                continue;
            }
            if (!reassignLockTaken[i]) {
                int status = volInfo.getRevokeSmLock(CLDBProto.RevokeSmOwner.GatewayVolBalancer);
                // Another owner holds the revoke lock, so the volume is dropped from this batch
                // instead of being retried.
                if (status != 0) {
                    logGbMsgInfo("unable to refresh assignment, assignment lock not available, " +
                            "volId:" + volId);
                    volsForReview[i] = -1;
                    numVolsInBatch--;
                    continue;
                }
                logGbMsgInfo("refreshing volume assignment for volumeId:" + volId);
                reassignLockTaken[i] = true;
                // Resetting before forcing EnsureAssigned makes the machine start from that state
                // rather than from whatever a previous owner left.
                tgHandler.resetRevokeSmState(volId);
                volInfo.setRevokeReqState(CLDBProto.TierGatewayRevokeTaskStates.EnsureAssigned);
            }

            int status = tgHandler.runRevokeStateMachine(volId, true, CLDBProto.RevokeSmOwner.GatewayVolBalancer);
            // 11: state machine still in progress
            if (status == 11) {
                logGbMsgDebug("refresh volume assignment in progress, volId: " +
                              volId + ", curr state: " + volInfo.getRevokeReqState());
                // With no active gateway the machine cannot finish. Mapping the status to 2 ends
                // the slot below without logging an error.
                if (tgHandler.getNumActiveGws() == 0) {
                    //no gateway to assign to, finish this volume and reset sm state.
                    logGbMsgInfo("no active gateways in cluster, skipping volume reassignment, volumeId:" + volId);
                    status = 2;
                }
            }
            // Status 0 is logged as success and 2 is silent; any other status is logged as an
            // error. In every case the slot is torn down the same way.
            if (status != 11) {
                if (status == 0) {
                    logGbMsgInfo("volume assignment refreshed, volId:" + volId);
                } else if (status != 2) {
                    //unexpected error, print error
                    logGbMsgErr("Error in reassignment, volId: " + volId + ", status: " + status);
                }

                int resetStatus = tgHandler.resetRevokeSmState(volId);
                if (resetStatus != 0) {
                    logGbMsgErr("Error resetting revoke sm state, volId:" + volId + ", status:" + resetStatus);
                }

                if (!volInfo.releaseRevokeSmLock(CLDBProto.RevokeSmOwner.GatewayVolBalancer)) {
                    logGbMsgErr("error while releasing revoke sm lock, volId: " + volId);
                }

                reassignLockTaken[i] = false;
                volsForReview[i] = -1;
                numVolsInBatch--;
            }
        }
    }

    /**
     * Caller must hold bSync.
     */
    private void runBalancerLocked()
    {
		long currTime = System.currentTimeMillis();

        if (numVolsInBatch > 0) {
            //There are some volumes being evaluated for reassignment.
            logGbMsgDebug("reassigning " + numVolsInBatch + " no of volumes");
            runVolReassignSms();
            // Batch drained, so the next scan waits a full recheck interval. For example, a 600 s
            // setting gives currTime + 600000.
            if (numVolsInBatch == 0) {
                //completed processing this batch. wait for sometime before
                //starting the next batch.
                nextTimeToBalance = currTime + RecheckDelayMs;
                logGbMsgInfo("Setting up recheck delay since curr batch reassigned.");
            }
            return;
        }

        if (nextTimeToBalance <= 0 || nextTimeToBalance > currTime) {
            // Only here, with no slot in use, is the batch size re-read, because reallocating the
            // arrays discards their contents.
            if (NumVolsPerBatch != conf.getTierGwBalanceNumVolsPerBatch()) {
                initVolsPerBatch();
            }
            if (nextTimeToBalance <= 0) {
                logGbMsgDebug("No pending reasons for rebalance, skipping");
            } else if ((currTime / 1000) % 60 == 0) {
                //print waiting for balance message every minute.
                logGbMsgDebug("Waiting for recheck interval.  recheck at: " + nextTimeToBalance
                              + ", curr: " + currTime);
            }
            return;
        }

        Set<Integer> allVolsList = volumeMap.getAllActiveInactiveVolumeIds();

        List<Integer> unassignedVols = new LinkedList<Integer>();

        //list of unassigned volumes gets updated in the below loop, it is used to
        //populate the candidates volumes to the batch.
        int totalLoad = 0;
        int totalTieredVolumed = 0;
        // Counts only volumes with tier offload enabled that the handler reports ready. Their
        // weights sum to totalLoad, which sets the per-gateway average later.
        for (Integer volId : allVolsList) {
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volId, true);
            if (volInfo == null || !volInfo.isTierOffloadEnabled() || tgHandler.volReadyForAssignment(volId) == false) {
                logGbMsgDebug("VolId " + volId + " not valid, not tiered or not ready for assignement");
                continue;
            }

            totalTieredVolumed++;
            totalLoad += volInfo.getTierWeight();

            //a volume being assigned or revoked delays the balancer.
            CLDBProto.VolumeTierGatewayState volGwState = volInfo.getGatewayState();
            CLDBProto.TierGatewayAssignState assignState = volGwState.getAssignState();
            boolean revokeInProgress = volInfo.revokeInProgress();

            long propGwId = volGwState.getProposedGwId();
            TierGateway propGw = tgHandler.getTierGateway(propGwId);

            //volume in assigning state.
            if (assignState == CLDBProto.TierGatewayAssignState.ASSIGNING &&
                    propGw != null &&
                    (propGw.isActive() || !propGw.readyForVolReassignment() || !tgHandler.gwChangeTimerExpired())) {
                logGbMsgDebug("Balancer waiting for volume assignment to settle, volId: " + volId
                              + ", state: " + assignState.name());
                //delay balance... waiting for volume assignment to settle.
                nextTimeToBalance = currTime + RecheckDelayMs;
                return;
            }

            //vol under revoke.
            if (assignState == CLDBProto.TierGatewayAssignState.REVOKING || revokeInProgress) {
                logGbMsgDebug("Balancer waiting for volume revoke to settle, volId: " + volId
                              + ", state: " + assignState.name());
                //delay balance... waiting for volume revoke to settle.
                nextTimeToBalance = currTime + RecheckDelayMs;
                return;
            }

            //vol is not yet assigned.
            long gwId = volInfo.getGatewayId();
            TierGateway gw = tgHandler.getTierGateway(gwId);
            // Unassigned volumes are queued in scan order. Assigned ones are not collected here;
            // they are reached later through their gateway's own volume set.
            if (gwId == TierGateway.INVALID_TIER_GATEWAY_ID || gw == null ||
                assignState == CLDBProto.TierGatewayAssignState.NONE ||
                assignState == CLDBProto.TierGatewayAssignState.REVOKED) {
                logGbMsgDebug("unassigned volume in cluster, volumeId:" + volId);
                unassignedVols.add(volId);
                continue;
            }
        }

        List<TierGateway> allGws = tgHandler.getGateways();

        //preparing list for sorting on basis of load
        HashMap<TierGateway, Integer> gwLoadMap = new HashMap<TierGateway, Integer>();
        int numActiveGws = 0;
        for (TierGateway gateway : allGws) {
            gwLoadMap.put(gateway, gateway.getTierLoad());
            if (gateway.isActive()) {
                numActiveGws++;
            }
        }

        // Clearing the deadline means nothing runs until a new reason arrives.
        if (numActiveGws == 0) {
            //No gateways in cluster
            logGbMsgInfo("No active gateways, Balancer not required");
            nextTimeToBalance = -1;
            return;
        }

        // Safe to overwrite from slot 0, because this point is reached only when the count was
        // already zero.
        numVolsInBatch = 0;
        //populate candidates from unassigned volumes.
        while (numVolsInBatch < NumVolsPerBatch && unassignedVols.size() > 0) {
            volsForReview[numVolsInBatch] = unassignedVols.remove(0);
            logGbMsgInfo("candidate volume for assignment, volumeId:" + volsForReview[numVolsInBatch]);
            numVolsInBatch++;
        }

        logGbMsgDebug("total volumes:" + totalTieredVolumed + ", unassigned vols:" + unassignedVols.size()
            + ", num active gws:" + numActiveGws);

        // With at most one active gateway there is nothing to even out, so only unassigned volumes
        // matter. When there are none, the past deadline is kept and the next call scans again.
        if (numActiveGws <= 1 && numVolsInBatch == 0) {
            //only one gateway and no candidate for assignment.
            logGbMsgDebug("only one gateway with no assigned volumes, load balancing not required.");
            return;
        }
        // Batch is full of unassigned volumes. Their state machines start on the next call through
        // the in-flight branch, and the load scan is skipped this round.
        if (numVolsInBatch >= NumVolsPerBatch) {
            logGbMsgDebug("found volumes (all unassigned) to be assigned.");
            return;
        }

        scanGatewayForCandidateVolumes(allGws, gwLoadMap, totalLoad, numActiveGws);

        // Because the deadline has passed, this value is at or past it, which lets
        // onNewBalanceReason arm a fresh deadline afterwards.
        lastTimeBalancerRan = currTime;

        // Nothing was picked from any gateway, so the deadline is cleared.
        if (numVolsInBatch == 0) {
            //Volumes are balanced across gateways.
            logGbMsgInfo("volume are load balanced across gateways, balancer not needed.");
            nextTimeToBalance = -1;
            return;
        }

        //candidate volumes selected for reassignment.
        //trigger rebalancing of these volumes to get the load balanced.
        logGbMsgInfo("total candidate volumes for reassignment:" + numVolsInBatch);
        for (int i = 0; i < numVolsInBatch; i++) {
            logGbMsgDebug("candidate volume for reassignment, volumeId:" + volsForReview[i]);
        }

        // Gives the new batch its first pass, which takes the locks.
        runVolReassignSms();
	}

    /**
     * Fills the remaining slots from gateways, heaviest first, keeping each at or above the
     * rounded-up average. For example, a total of 10 over 3 active gateways gives (10 + 2) / 3 =
     * 4. Collections.sort reorders the passed list in place.
     */
    private void scanGatewayForCandidateVolumes(List<TierGateway> gateways,
            HashMap<TierGateway, Integer> gwLoadMap, int totalLoad, int numActiveGws) {

        logGbMsgDebug("scannning all gateways load to chose volumes for reassignments");

        int avgLoadPerGw = (totalLoad + numActiveGws - 1)/ numActiveGws;
        Collections.sort(gateways, new TierGatewayLoadComparator(gwLoadMap, true));

        for (TierGateway gateway : gateways) {

            int currGwLoad = gwLoadMap.get(gateway);

            logGbMsgDebug("scanning gw for load balancing, current load:" + currGwLoad
                + ", gateway:" + gateway.printable());

            // Idle volumes, with no offload or compaction starting or aborting, are offered before
            // busy ones. Both groups are sorted heaviest first.
            Set<Integer> volsOnGw = gateway.getActiveVols();

            List<Integer> idleVols = getIdleVols(volsOnGw);
            Set<Integer> activeVolsSet = new HashSet<Integer>();
            activeVolsSet.addAll(volsOnGw);
            activeVolsSet.removeAll(new HashSet<Integer>(idleVols));
            List<Integer> activeVols = new LinkedList<Integer>();
            activeVols.addAll(activeVolsSet);

            Collections.sort(idleVols, new VolLoadComparator(true));
            Collections.sort(activeVols, new VolLoadComparator(true));

            currGwLoad = selectCandidateVolumes(gateway, idleVols, currGwLoad, avgLoadPerGw);
            logGbMsgDebug("post scanning idle volumes for load balancing, updated gw load:" + currGwLoad
                    + ", gateway:" + gateway.printable());
            // The load reduced by the idle pass carries into the active pass, so busy volumes move
            // only if idle ones were not enough.
            currGwLoad = selectCandidateVolumes(gateway, activeVols, currGwLoad, avgLoadPerGw);
            logGbMsgDebug("post scanning active volumes for load balancing, updated gw load:" + currGwLoad
                    + ", gateway:" + gateway.printable());
        }
    }

    /**
     * Greedily appends volumes while removing each one still leaves the gateway at or above the
     * average, and returns the reduced load. It stops at the first volume that fails, even if a
     * lighter one follows. For example, load 9, average 4 and weights 3, 3, 2: 9 - 3 = 6 picks the
     * first, then 6 - 3 = 3 stops.
     */
    private int selectCandidateVolumes(TierGateway gateway, List<Integer> volumes,
                                       int currGwLoad, int avgLoadPerGw) {

        for (Integer volumeId : volumes) {
            if (numVolsInBatch >= NumVolsPerBatch) {
                break;
            }
            VolumeInfoInMemory volInfo = volumeMap.getVolumeInfoInMemory(volumeId, true);
            if (volInfo == null) {
                continue;
            }
            if (volNeedsReassignment(volInfo, gateway, currGwLoad, avgLoadPerGw)) {
                logGbMsgInfo("candidate volume for reassignment, volumeId: " + volumeId
                             + ", existing gateway:" + gateway.printable());
                // Slots are filled contiguously here, since this batch was started from slot 0.
                volsForReview[numVolsInBatch] = volumeId;
                numVolsInBatch++;
                currGwLoad -= volInfo.getTierWeight();
            } else {
                logGbMsgDebug("no more volume needed to be picked from gateway:" + gateway.printable());
                break;
            }
        }
        return currGwLoad;
    }

    /**
     * Reads the batch size and reallocates both arrays with every slot empty. It is called only
     * from the constructor and between batches, because it drops any slot contents.
     */
    void initVolsPerBatch() {
        NumVolsPerBatch = conf.getTierGwBalanceNumVolsPerBatch();
        volsForReview = new int[NumVolsPerBatch];
        reassignLockTaken = new boolean[NumVolsPerBatch];
        for (int i = 0; i < NumVolsPerBatch; i++) {
            volsForReview[i] = -1;
            reassignLockTaken[i] = false;
        }
    }

    private boolean volNeedsReassignment(VolumeInfoInMemory volInfo,
            TierGateway currGw, int currGwLoad, int avgLoadPerGw) {

        // Every volume on an inactive gateway qualifies, so such a gateway is drained up to the
        // batch capacity.
        if (currGw.isActive() == false) {
            return true;
        }

        int volWeight = volInfo.getTierWeight();
        return (currGwLoad - volWeight) >= avgLoadPerGw;
    }

    /**
     * Returns the volumes with no tier task, or whose offload/recall and compaction tasks are not
     * in a start or abort-start state. The order follows the set's iteration order.
     */
    private List<Integer> getIdleVols(Set<Integer> allVols) {
        LinkedList<Integer> idleVols = new LinkedList<Integer>();
        for (Integer volId : allVols) {
            boolean idle = true;
            CLDBProto.TierTask tierTask = tierStore.lookupTierTask(volId);
            if (tierTask == null) {
                idleVols.add(volId);
            } else {
                if (tierTask.hasOffloadRecallTask()) {
                    CLDBProto.OffloadTask task = tierTask.getOffloadRecallTask();
                    CLDBProto.OffloadTaskState state = task.getState();
                    if (state ==
                        CLDBProto.OffloadTaskState.OFFLOAD_START ||
                        state == CLDBProto.OffloadTaskState.OFFLOAD_ABORT_START) {
                        //active offload or abort of offload
                        //not idle
                        idle = false;
                    }
                }
                if (tierTask.hasCompactionTask()) {
                    CLDBProto.CompactionTask task = tierTask.getCompactionTask();
                    CLDBProto.CompactionTaskState state = task.getState();
                    if (state ==
                        CLDBProto.CompactionTaskState.COMPACTION_START ||
                        state == CLDBProto.CompactionTaskState.COMPACTION_ABORT_START) {
                        //active compaction or abort of compaction
                        //not idle
                        idle = false;
                    }
                }
                if (idle) {
                    idleVols.add(volId);
                }
            }
        }
        return idleVols;
    }
}
