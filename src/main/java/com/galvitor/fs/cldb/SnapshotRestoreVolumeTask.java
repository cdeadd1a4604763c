/*
 * Drives the restore of one volume to one of its snapshots as a Callable that reschedules itself
 * on the CLDB snapshot restore pool. The first run checks that the volume and snapshot still
 * exist, records the volume's snapshot restore epoch, removes snapshots with higher ids and queues
 * a restore command for each container, normally holding the name container back until all others
 * succeed. File server replies arrive through HandleCntrStatusUpdate, which moves containers
 * between the scheduled map, the retry set and the success count. Each later run, 10 seconds after
 * the last, resends containers whose backoff has elapsed or whose command has timed out. Once
 * every container has succeeded, the saved volume ACEs are written, the retry alarm is cleared and
 * the volume is marked restored. The counters and both collections are shared between timer runs
 * and reply handlers under rCidInfoLock.
 */
package com.galvitor.fs.cldb;

import com.google.protobuf.MessageLite;
import com.galvitor.fs.cldb.alarms.VolumeAlarms;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.StoragePool;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Each instance serves one volume and one target snapshot. call() returns errno 2 when the volume
 * or snapshot is gone; otherwise it runs again until completion succeeds.
 */
public class SnapshotRestoreVolumeTask implements Callable<Status> {
    private static final Logger LOG =
            LogManager.getLogger(SnapshotRestoreVolumeTask.class);

    private Integer volumeId;
    private Integer snapshotId;
    private String snapshotName;
    private boolean isSnapOrphanFidValid;
    /**
     * Taken from the volume properties at start and sent with every container command; replies
     * carrying any other epoch are ignored.
     */
    private long currSnapshotRestoreEpoch;
    /**
     * Starts as the default file ACEs and may be replaced by setSnapVolumeAces. It is written to
     * the volume on completion and then set to null, so a later completion attempt skips the
     * write.
     */
    private Common.VolumeAces volumeAces;
    /**
     * Set only when the volume has a name container; that container is queued after all the others
     * have succeeded.
     */
    private CLDBProto.ContainerInfo  nameContainerInfo;

    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();
    private final VolumeManager volumeManager;
    private final SnapshotProcessor snapshotProcessor;
    private final CLDBConfiguration conf;
    private final ActiveVolumeMap activeVolumesMap;
    private final ActiveContainersMap activeContainersMap;
    private final Containers containers;
    private final Topology topology;
    private final Table tableStore;
    private final VolumeAceTable volumeAceTable;

    /**
     * A container whose retry count goes above this raises the volume alarm, which happens on its
     * sixth failed attempt.
     */
    private final static int SnapshotRestoreMaxRetriesForAlarm = 5;
    /**
     * The delay between runs of call() and the base unit of the per-container backoff.
     */
    private final static int SnapshotRestoreRetryInSecs = 10;
    /**
     * The upper bound on the backoff from getCidRetryWaitTimeInMs (120000 ms).
     */
    private final static int SnapshotRestoreMaxRetryWaitTimeInMs = 2 * 60 * 1000;
    /**
     * A scheduled container with no reply for this long (120000 ms) is resent.
     */
    private final static int SnapshotRestoreCidTimeoutInMs = 2 * 60 * 1000;

    /**
     * Held by status updates, timer runs and status queries while they read or change the cid
     * bookkeeping below.
     */
    private Lock rCidInfoLock;
    /**
     * Containers that failed or could not be queued, waiting out their backoff. Membership is by
     * object identity, because RestoreCidInfo does not override equals.
     */
    private Set<RestoreCidInfo> retriableCids;
    /**
     * Containers whose command has been queued and whose reply is pending, keyed by container id.
     */
    private Hashtable<Integer, RestoreCidInfo> scheduledCidsInfo;
    /**
     * Starts as the constructor's count and is reset to the number of non-null containers found
     * when commands are first sent.
     */
    private int numCidsTotal;
    private int numCidsSuccessful;
    /**
     * Stays at Long.MAX_VALUE until the first command is queued. call() uses it to tell a first
     * run from a follow-up, and the timeout scan waits 2 minutes from it.
     */
    private long volScheduledTimeInMs;
    /**
     * The latest scheduled rerun; it is cancelled when a status update completes the task.
     */
    private Future<Status> timerExecuor;
    /**
     * Set only when completion succeeds from a status update, so the next call() returns without
     * redoing it.
     */
    private boolean taskCompleted;

    /**
     * Per-container retry record. The same object moves between scheduledCidsInfo and
     * retriableCids and keeps its retry count; timestamp is when it was last queued or last put in
     * the retry set.
     */
    public class RestoreCidInfo {
        public Integer cid;
        public long timestamp;
        public int nRetry;

        public RestoreCidInfo(Integer cid, long timestamp, int nRetry) {
            this.cid = cid;
            this.timestamp = timestamp;
            this.nRetry = nRetry;
        }
    }

    /**
     * Only records the arguments and singletons; no work starts until call() runs. numContainers
     * is overwritten once the volume's containers are enumerated.
     */
    public SnapshotRestoreVolumeTask(Integer volumeId, Integer snapshotId, String snapshotName,
                                     boolean isSnapOrphanFidValid, int numContainers) {
        this.volumeId = volumeId;
        this.snapshotId = snapshotId;
        this.snapshotName = new String(snapshotName);
        this.isSnapOrphanFidValid = isSnapOrphanFidValid;

        volumeManager = VolumeManager.getInstance();
        snapshotProcessor = SnapshotProcessor.getInstance();
        conf = CLDBConfigurationHolder.getInstance();
        activeVolumesMap = ActiveVolumeMap.getInstance();
        activeContainersMap = ActiveContainersMap.getInstance();
        containers = Containers.getInstance();
        topology = Topology.getInstance();
        tableStore = Table.getInstance();
        volumeAceTable = VolumeAceTable.getInstance();

        timerExecuor = null;
        currSnapshotRestoreEpoch = 0;
        // These default ACEs are written on completion unless setSnapVolumeAces supplies non-empty
        // ones.
        volumeAces = VolumeManager.getInstance().getDefaultFileAces();
        nameContainerInfo = null;

        numCidsTotal = numContainers;
        numCidsSuccessful = 0;
        volScheduledTimeInMs = Long.MAX_VALUE;
        retriableCids = new HashSet<RestoreCidInfo>();
        scheduledCidsInfo = new Hashtable<Integer, RestoreCidInfo>();

        rCidInfoLock = new ReentrantLock();
    }

    /**
     * Copies the counts for a status query under the lock, so all four numbers come from one
     * moment.
     */
    public void FillSnapshotRestoreStatusInfo(CLDBProto.SnapshotRestoreStatusInfo.Builder restoreStatusInfo) {
        rCidInfoLock.lock();
        restoreStatusInfo.setSnapshotName(snapshotName);
        restoreStatusInfo.setNumContainersTotal(numCidsTotal);
        restoreStatusInfo.setNumContainersInProgress(scheduledCidsInfo.size());
        restoreStatusInfo.setNumContainersSuccess(numCidsSuccessful);
        restoreStatusInfo.setNumContainersInRetryWait(retriableCids.size());
        rCidInfoLock.unlock();
    }

    /**
     * Handles a file server's reply for one container. Status 0 counts as a success; any other
     * value schedules a retry with backoff.
     */
    public void HandleCntrStatusUpdate(int cid, long snapshotRestoreEpoch, int status) {
        // Status updates are serialized under rCidInfoLock
        rCidInfoLock.lock();
        try {
            VolumeInfoInMemory volInfo = activeVolumesMap.getVolumeInfoInMemory(volumeId);
            if (volInfo == null) {
                LogSRError("Received restore status for CID:" + cid + ", but volume has been purged");
                return;
            }

            // A reply from another restore epoch must not count toward this run.
            if (currSnapshotRestoreEpoch != snapshotRestoreEpoch) {
                LogSRInfo("Received restore status for CID:" + cid + ", but mismatch in snapshotRestoreEpoch, " +
                        "Ignoring update, epochFromUpdate: " + snapshotRestoreEpoch +
                        ", currSnapshotRestoreEpoch: " + currSnapshotRestoreEpoch);
                return;
            }

            RestoreCidInfo rCidInfo = scheduledCidsInfo.get(cid);
            // A repeated reply for an already handled container has no entry and is dropped, so it
            // cannot be counted twice.
            if (rCidInfo == null) {
                LogSRInfo("Received restore status for CID:" + cid + ", but no entry in scheduled list. " +
                        "Ignoring status update");
                return;
            }

            scheduledCidsInfo.remove(cid);
            if (status == 0) {
                numCidsSuccessful++;
            } else {
                // Example: the first failure sets nRetry to 1, so the container waits 20 s before
                // PopRetriableCids releases it. The logged retry count is nRetry - 1.
                rCidInfo.timestamp = System.currentTimeMillis();
                rCidInfo.nRetry++;
                retriableCids.add(rCidInfo);
                LogSRInfo("Fileserver reported status " + status + " for CID:" + cid + ", Retry in " +
                        getCidRetryWaitTimeInMs(rCidInfo.nRetry)/1000 + " seconds, numRetries performed: " +
                        (rCidInfo.nRetry - 1));
                if (rCidInfo.nRetry > SnapshotRestoreMaxRetriesForAlarm) {
                    raiseSnapshotRestoreMaxRetriesAlarm();
                }
            }

            // The name container is queued only on the success that leaves it as the last one
            // outstanding, e.g. after the 4th success when there are 5 containers.
            if (status == 0 && numCidsSuccessful == numCidsTotal - 1 && nameContainerInfo != null) {
                queueSnapshotRestoreCidCommand(nameContainerInfo,
                            new RestoreCidInfo(nameContainerInfo.getContainerId(), System.currentTimeMillis(), 0));
            }

            // Completion runs here only when nothing is pending. If it fails, taskCompleted stays
            // false and the next call() tries again.
            if (scheduledCidsInfo.size() == 0 && numCidsSuccessful == numCidsTotal) {
                int err = HandleTaskCompletionLocked();
                if (err == 0) {
                    taskCompleted = true;
                    if (timerExecuor != null) {
                        timerExecuor.cancel(true);
                    }
                }
            }
        } finally {
            rCidInfoLock.unlock();
        }
    }

    /**
     * Each run either starts the restore or handles retries and timeouts, then tries completion.
     * It schedules itself again 10 s later unless completion has already succeeded or the volume
     * is gone.
     */
    @Override
    public Status call() {
        Status status = new Status();
        status.setErrno(0);

        LogSRDebug("SnapshotRestoreVolumeTask Thread Started");

        // Tags this thread as a snapshot restore caller for the CLDB server code it calls into.
        CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.SnapshotRestore);

        // if volume has been purged just return
        if (!activeVolumesMap.exists(volumeId)) {
            LogSRError("volume has been purged.");
            status.setErrno(2);
            status.setErrorMsg("volume " + volumeId + " has been purged");
            return status;
        }

        // This value is still Long.MAX_VALUE while no command has been queued, so the start path
        // runs again, including after an earlier start that queued no container.
        if (volScheduledTimeInMs == Long.MAX_VALUE) {
            status = startSnapshotRestoreForVolume();
            if (status.getErrno() != 0) {
                return status;
            }
        } else {
            List<RestoreCidInfo> retryCids = PopRetriableCids();
            if (retryCids != null && retryCids.size() > 0) {
                LogSRInfo("Found " + retryCids.size() + " cids for retrial. Scheduling them now");
                // Passes true because these cids were removed from scheduledCidsInfo on failure,
                // so the scheduled check would skip them.
                resendSnapshotRestoreCidCommands(retryCids, true);
            }

            // Timed-out cids remain in scheduledCidsInfo. Passing false makes the resend skip any
            // whose reply arrived in the meantime.
            List<RestoreCidInfo> timeoutCids = PopCidsWithTimeouts();
            if (timeoutCids != null && timeoutCids.size() > 0) {
                LogSRInfo("Found " + timeoutCids.size() + " cids having timeouts. Retrying them now");
                resendSnapshotRestoreCidCommands(timeoutCids, false);
            }
        }

        CheckAndLogInconsistencies();

        rCidInfoLock.lock();
        try {
            // Covers volumes whose containers all succeeded without a status update finishing the
            // task, and earlier completions that failed.
            if (numCidsSuccessful == numCidsTotal) {
                if (taskCompleted) {
                    return status;
                }
                int err = HandleTaskCompletionLocked();
                if (err == 0) {
                    return status;
                }

                // The completion error is returned, but the task is still rescheduled below to try
                // again.
                status.setErrno(err);
            }
        } finally {
            rCidInfoLock.unlock();
        }

        timerExecuor = cldbServer.getSnapshotRestorePool().schedule(this, SnapshotRestoreRetryInSecs, TimeUnit.SECONDS);

        return status;
    }

    /**
     * Replaces the ACEs to write on completion. A null or all-empty message leaves the current
     * value in place.
     */
    public void setSnapVolumeAces(Common.VolumeAces volAces) {
        if (volAces == null) {
            return;
        }

        if ((volAces.getAcesList().size() == 0) &&
                !volAces.hasCompositePolicyId() &&
                !volAces.hasEnforceAces() &&
                !volAces.hasEnforcePolicies()) {
            // all values currently are empty default values
            return;
        }

        rCidInfoLock.lock();

        Common.VolumeAces.Builder vBuild = Common.VolumeAces.newBuilder();

        // A snapshot value with no ACE entries still gets the default file ACEs.
        if ((volAces.getAcesList().size() > 0)) {
            vBuild.addAllAces(volAces.getAcesList());
        } else {
            vBuild.addAllAces(VolumeManager.getInstance().getDefaultFileAces().getAcesList());
        }

        // Policy ids are copied only when a composite policy id is present.
        if (volAces.hasCompositePolicyId()) {
            vBuild.addAllPolicyIds(volAces.getPolicyIdsList());
        }

        if (volAces.hasEnforceAces()) {
            vBuild.setEnforceAces(volAces.getEnforceAces());
        }

        if (volAces.hasEnforcePolicies()) {
            vBuild.setEnforcePolicies(volAces.getEnforcePolicies());
        }

        volumeAces = vBuild.build();

        rCidInfoLock.unlock();
    }

    /**
     * A purged volume, or a snapshot that is missing or being deleted, yields errno 2 and queues
     * nothing.
     */
    private Status startSnapshotRestoreForVolume() {
        Status retStatus = new Status();
        retStatus.setErrno(0);

        VolumeInfoInMemory volInfo = activeVolumesMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            LogSRError("volume has been purged.");
            retStatus.setErrno(2);
            retStatus.setErrorMsg("volume " + volumeId + " has been purged");
            return retStatus;
        }

        // check that the snapshot still exists and is not being deleted
        CLDBProto.SnapshotInfo sInfo = volInfo.getSnapshotInfo(snapshotId);
        if (sInfo == null || sInfo.getDeleteInProg()) {
            LogSRError("snapshot has been purged.");
            retStatus.setErrno(2);
            retStatus.setErrorMsg("target snapshot " + snapshotId + " has been purged");
            return retStatus;
        }

        CLDBProto.VolumeProperties volProp = volInfo.getVolumeProperties();

        // Captured before any command is sent, so every command and every reply check uses the
        // same epoch.
        currSnapshotRestoreEpoch = volProp.getSnapshotRestoreEpoch();

        boolean opDone = RemoveIntermediateSnapshots(volInfo, retStatus);
        // The whole start is retried in 10 s, because volScheduledTimeInMs is still
        // Long.MAX_VALUE.
        if (!opDone) {
            LogSRInfo("Failed to remove intermediate snapshots, Scheduling to run in " +
                    SnapshotRestoreRetryInSecs + " seconds");
            timerExecuor = cldbServer.getSnapshotRestorePool().schedule(
                    this, SnapshotRestoreRetryInSecs, TimeUnit.SECONDS);

            return retStatus;
        }

        sendSnapshotRestoreCidCommands();

        return  retStatus;
    }

    /**
     * Drops each snapshot of the volume whose id is higher than the target and hands it to the
     * cleanup pool for purging. It stops at the first failed removal, leaving the rest for the
     * next attempt.
     */
    private boolean RemoveIntermediateSnapshots(VolumeInfoInMemory volInfo, Status retStatus) {
        for (CLDBProto.SnapshotInfo sInfo : volInfo.getSnapshotInfos()) {
            if (sInfo != null && sInfo.getSnapshotId() > snapshotId) {
                LogSRDebug("Removing snapshot " + sInfo.getSnapshotId());
                CLDBProto.SnapshotInfo rInfo = volInfo.removeSnapshotInfo(sInfo, volumeId, retStatus);
                if (rInfo == null) {
                    LogSRError("Failed to remove snapshot " + sInfo.getSnapshotId());
                    return false;
                }
                Callable<MessageLite> workItem = new PurgeExecutor(Integer.valueOf(rInfo.getSnapshotId()),
                        PurgeExecutor.SNAPSHOT);
                cldbServer.getCleanupPool().submit(workItem);
            }
        }

        LogSRInfo("Removed intermediate snapshots (if any)");
        return true;
    }

    /**
     * Queues one command per non-null container except the name container, which is kept in
     * nameContainerInfo. When the volume's only container is the name container, it is queued at
     * once, since no other success would trigger it.
     */
    private void sendSnapshotRestoreCidCommands() {
        List<CLDBProto.ContainerInfo> containerInfos =
                activeVolumesMap.getContainerInfos(volumeId);

        int numContainers = 0;
        for (CLDBProto.ContainerInfo cInfo : containerInfos) {
            if (cInfo == null) {
                continue;
            }
            numContainers++;

            // Handle nameContainer last
            if (cInfo.hasNameContainer() && cInfo.getNameContainer()) {
                nameContainerInfo = cInfo;
                continue;
            }

            queueSnapshotRestoreCidCommand(cInfo,
                    new RestoreCidInfo(cInfo.getContainerId(), System.currentTimeMillis(), 0));
        }

        if (numContainers == 1 && nameContainerInfo != null) {
            queueSnapshotRestoreCidCommand(nameContainerInfo,
                    new RestoreCidInfo(nameContainerInfo.getContainerId(), System.currentTimeMillis(), 0));
        }

        // Resets the total to the containers actually seen; the completion checks compare against
        // this count.
        numCidsTotal = numContainers;
        LogSRInfo("Queued commands to file servers to perform snapshot restore of containers");
    }

    /**
     * skipScheduledCheck false is used for timed-out cids, which are only worth resending while
     * they are still scheduled.
     */
    private void resendSnapshotRestoreCidCommands(List<RestoreCidInfo> cids, boolean skipScheduledCheck) {
        for (RestoreCidInfo rCidInfo : cids) {
            int cid = rCidInfo.cid;
            if (!skipScheduledCheck && !scheduledCidsInfo.containsKey(cid)) {
                LogSRDebug("operation already done for CID:" + cid + ", not retrying ..");
                continue;
            }

            // Uses the current container info, so a changed master is picked up.
            CLDBProto.ContainerInfo cInfo = activeContainersMap.containerLookup(cid);
            if (cInfo == null) {
                // For a timed-out cid still in scheduledCidsInfo this adds nothing, but its old
                // timestamp makes it time out again on the next run.
                requeueRetriableCid(rCidInfo);
                continue;
            }

            queueSnapshotRestoreCidCommand(cInfo, rCidInfo);
        }
    }

    /**
     * Sends the restore command to the storage pool of the container's master and records the cid
     * as scheduled with a fresh timestamp.
     */
    private void queueSnapshotRestoreCidCommand(CLDBProto.ContainerInfo cInfo, RestoreCidInfo rCInfo) {
        int cid = cInfo.getContainerId();
        Common.Server mServer = cInfo.getMServer();
        // Without a master or a known storage pool, nothing is queued and the container is put
        // back in the retry list.
        if (mServer == null) {
            requeueRetriableCid(rCInfo);
            return;
        }

        String spId = mServer.getSpInfo().getSpId();
        StoragePool sp = topology.getStoragePool(spId);
        if (sp == null) {
            requeueRetriableCid(rCInfo);
            return;
        }

        if (sp.lastHeartBeatInvalid()) {
            // Choose another master and send the command to its storage pool
            LogSRInfo("Finding new master as SP heartbeat invalid, spId: " + spId + ", CID:" + cid);

            FailoverMasterForContainer(cInfo);

            // Looks the container up again to read the master chosen by the failover; the command
            // goes to that master's storage pool.
            CLDBProto.ContainerInfo newCInfo = activeContainersMap.containerLookup(cid);
            if (newCInfo == null) {
                requeueRetriableCid(rCInfo);
                return;
            }
            spId = newCInfo.getMServer().getSpInfo().getSpId();
        }

        // Only the name container's command carries the snapshot name; every command carries the
        // epoch captured at start.
        containers.queueSnapshotRestoreContainerCmd(cInfo.getContainerId(),
                cInfo.getVolumeId(),
                spId,
                snapshotId,
                ((cInfo.hasNameContainer() && cInfo.getNameContainer()) ? snapshotName : null),
                isSnapOrphanFidValid,
                currSnapshotRestoreEpoch);
        AddRestoreCidInfoToScheduledList(rCInfo);
        LogSRDebug("Queued command to file server to perform snapshot restore of container, CID:" + cInfo.getContainerId());
    }

    /**
     * Skips cids that are still scheduled, so a container is not put in both collections. The new
     * timestamp restarts its backoff.
     */
    private void requeueRetriableCid(RestoreCidInfo rCidInfo) {
        rCidInfoLock.lock();
        try {
            if (!scheduledCidsInfo.containsKey(rCidInfo.cid)) {
                rCidInfo.timestamp = System.currentTimeMillis();
                retriableCids.add(rCidInfo);
            }
        } finally {
            rCidInfoLock.unlock();
        }
    }

    /**
     * put replaces any earlier record for the cid. The first call also sets volScheduledTimeInMs.
     */
    private void AddRestoreCidInfoToScheduledList(RestoreCidInfo rCidInfo) {
        rCidInfoLock.lock();

        rCidInfo.timestamp = System.currentTimeMillis();
        scheduledCidsInfo.put(rCidInfo.cid, rCidInfo);
        if (volScheduledTimeInMs == Long.MAX_VALUE) {
            volScheduledTimeInMs = System.currentTimeMillis();
        }

        rCidInfoLock.unlock();
    }

    /**
     * Removes and returns the cids whose backoff has elapsed, or null when none are due. Example:
     * nRetry 2 gives a 40 s wait from the failure time.
     */
    private List<RestoreCidInfo> PopRetriableCids() {
        List<RestoreCidInfo> list = null;

        rCidInfoLock.lock();
        try {
            if (retriableCids.size() == 0) {
                return list;
            }

            Iterator<RestoreCidInfo> iter = retriableCids.iterator();
            while (iter.hasNext()) {
                RestoreCidInfo rCidInfo = iter.next();
                long waitTimeInMs = getCidRetryWaitTimeInMs(rCidInfo.nRetry);
                if (rCidInfo.timestamp + waitTimeInMs > System.currentTimeMillis()) {
                    continue;
                }

                if (list == null) {
                    list = new ArrayList<RestoreCidInfo>();
                }

                list.add(rCidInfo);
                iter.remove();
            }
        } finally {
            rCidInfoLock.unlock();
        }

        return list;
    }


    /**
     * Returns the scheduled cids queued more than 2 minutes ago without removing them, or null.
     * Nothing is returned in the first 2 minutes after the first command was queued.
     */
    private List<RestoreCidInfo> PopCidsWithTimeouts() {
        List<RestoreCidInfo> list = null;

        rCidInfoLock.lock();
        try {
            // call() only gets here once volScheduledTimeInMs holds a real time, so this sum does
            // not overflow.
            if (volScheduledTimeInMs + SnapshotRestoreCidTimeoutInMs > System.currentTimeMillis()) {
                return list;
            }

            Set<Integer> cids = scheduledCidsInfo.keySet();
            Iterator<Integer> itr = cids.iterator();
            while (itr.hasNext()) {
                int cid = itr.next();

                RestoreCidInfo rCidInfo = scheduledCidsInfo.get(cid);

                if (rCidInfo.timestamp + SnapshotRestoreCidTimeoutInMs > System.currentTimeMillis()) {
                    continue;
                }

                if (list == null) {
                    list = new ArrayList<RestoreCidInfo>();
                }

                list.add(rCidInfo);
            }
        } finally {
            rCidInfoLock.unlock();
        }

        return list;
    }

    /**
     * Asks the container's mutable copy to pick a new master under the container lock and, on
     * success, pushes the change through ContainerUpdater. Any missing master or storage pool
     * makes it return with no change.
     */
    private void FailoverMasterForContainer(CLDBProto.ContainerInfo cInfo) {
        int cid = cInfo.getContainerId();
        Common.Server mServer = cInfo.getMServer();
        if (mServer == null) return;

        String spId = mServer.getSpInfo().getSpId();
        StoragePool sp = topology.getStoragePool(spId);
        if (sp == null) return;

        MutableContainerInfo mCInfo = new MutableContainerInfo(cInfo);
        MutableServer master = mCInfo.getMaster();
        if (master == null) {
            return;
        }

        try {
            activeContainersMap.lockContainer(cid);

            boolean foundNewMaster = mCInfo.failoverMasterLocked();
            if (!foundNewMaster) {
                LogSRError("Failed to get new master, CID:" + cid + ", spId: " + spId);
                return;
            }

            ContainerUpdater containerUpdater = ContainerUpdater.getInstance();
            containerUpdater.updateContainerInfoAndQueueWorkUnits(mCInfo);
        } finally {
            activeContainersMap.unlockContainer(cid);
        }
    }

    /**
     * Both callers hold rCidInfoLock. ACEs are written first; if that fails, the alarm stays and
     * the volume is not marked done, so completion is tried again later. A purged volume still
     * returns success.
     */
    private int HandleTaskCompletionLocked() {
        int err = 0;
        CheckAndLogInconsistenciesLocked();

        err = RestoreVolumeAces();
        if (err != 0) {
            return err;
        }

        clearSnapshotRestoreMaxRetriesAlarm();

        VolumeInfoInMemory volInfo = activeVolumesMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return err;
        }

        volInfo.MarkSnapshotRestoreDone(volumeId);

        return err;
    }

    /**
     * Returns 0 when there is nothing to write. Otherwise it stores the ACEs with a copy of the
     * current volume properties under the per-volume lock, then updates the ACE table.
     */
    private int RestoreVolumeAces() {
        if (volumeAces == null) {
            return 0;
        }

        int status = 0;
        CLDBProto.VolumeProperties.Builder newVolProps = null;

        // update volume properties
        activeVolumesMap.volumesLock.lock(volumeId);
        try {
            // get copy of volume proto
            CLDBProto.VolumeProperties oldVolProps =
                            activeVolumesMap.getVolumeProperties(volumeId);
            newVolProps = CLDBProto.VolumeProperties.newBuilder(oldVolProps);

            status = tableStore.updateVolPropsAndVolumeAces(volumeId,
                            activeVolumesMap.optimizeVolPropsForTable(newVolProps.build()),
                            volumeAces, null, null, null);
            if (status != 0) {
                LogSRError("Unable to update volume aces");
                return status;   // don't have to yet update volumeAceTable
            }

            // update volume aces table holding lock
            volumeAceTable.putVolumeAces(volumeId, volumeAces);

            //reset some items in memory
            volumeAces = null;

        } finally {
            activeVolumesMap.volumesLock.unlock(volumeId);
        }

        LogSRInfo("Successfully restored volumeAces");

        return 0;
    }

    /**
     * An alarm that is already raised is left alone, so repeated failures do not raise it again.
     */
    private void raiseSnapshotRestoreMaxRetriesAlarm() {
        VolumeInfoInMemory volInfo = activeVolumesMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return;
        }

        VolumeAlarms alarmObj = volInfo.getAlarmHandle();
        if (alarmObj == null) return;

        // check if alarm is already raised
        if (alarmObj.getAlarmState(Common.AlarmId.VOLUME_ALARM_SNAPRESTORE_MAXRETRIES_EXCEEDED)) {
            return;
        }

        String alarmDesc =
                "Snapshot Restore operation retrials exceeded maximum limit (" +
                        SnapshotRestoreMaxRetriesForAlarm + ")";
        alarmObj.raiseAlarm(Common.AlarmId.VOLUME_ALARM_SNAPRESTORE_MAXRETRIES_EXCEEDED, alarmDesc);
    }

    private void clearSnapshotRestoreMaxRetriesAlarm() {
        VolumeInfoInMemory volInfo = activeVolumesMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            return;
        }

        VolumeAlarms alarmObj = volInfo.getAlarmHandle();
        if (alarmObj == null) return;

        alarmObj.clearAlarm(Common.AlarmId.VOLUME_ALARM_SNAPRESTORE_MAXRETRIES_EXCEEDED);
    }

    /**
     * Doubles per retry from a 10 s base and caps at 120 s. nRetry 1 gives 20000 ms and 3 gives
     * 80000 ms; 4 would give 160000 ms and is capped to 120000 ms.
     */
    private long getCidRetryWaitTimeInMs(int nRetry) {
        long waitTimeInMs = Math.round(Math.pow(2.0, nRetry)) * SnapshotRestoreRetryInSecs * 1000;
        if (waitTimeInMs > SnapshotRestoreMaxRetryWaitTimeInMs) {
            waitTimeInMs = SnapshotRestoreMaxRetryWaitTimeInMs;
        }
        return waitTimeInMs;
    }

    private void CheckAndLogInconsistencies() {
        rCidInfoLock.lock();
        CheckAndLogInconsistenciesLocked();
        rCidInfoLock.unlock();
    }

    /**
     * Only logs and changes no state. It flags success counts that disagree with the pending map
     * and the retry set.
     */
    private void CheckAndLogInconsistenciesLocked() {
        if (numCidsSuccessful == numCidsTotal && scheduledCidsInfo.size() > 0) {
            LogSRError("All cids successful, but scheduledCidsInfo has entries");
        }

        if (numCidsSuccessful == numCidsTotal && retriableCids.size() > 0) {
            LogSRError("All cids successful, but retriableCids has entries");
        }

        if (scheduledCidsInfo.size() == 0 && retriableCids.size() == 0 &&
                numCidsSuccessful != numCidsTotal) {
            LogSRError("Inconsistency in scheduling." +
                    " retriableCids: " + retriableCids.size() +
                    ", numCidsSuccessful: " + numCidsSuccessful +
                    ", numCidsTotal: " + numCidsTotal );
        }
    }

    /**
     * Each of these helpers prefixes the message with the volume and snapshot ids.
     */
    private void LogSRInfo(String msg) {
        if (!LOG.isInfoEnabled()) return;
        LOG.info("[SnapRestore], volId: {} snapId: {} {}", volumeId, snapshotId, msg);
    }

    private void LogSRError(String msg) {
        if (!LOG.isErrorEnabled()) return;
        LOG.error("[SnapRestore], volId: {} snapId: {} {}", volumeId, snapshotId, msg);
    }

    private void LogSRDebug(String msg) {
        if (!LOG.isDebugEnabled()) return;
        LOG.debug("[SnapRestore], volId: {} snapId: {} {}", volumeId, snapshotId, msg);
    }
}
