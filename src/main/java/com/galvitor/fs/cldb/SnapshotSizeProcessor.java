package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.HashMapLocks;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.DumpInfoResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainer;
import com.galvitor.fs.cldb.proto.CLDBProto.FileServerActiveContainerReportRequest.SnapshotContainersOnStoragePool;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotSizeUpdateInfo;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotSizeUpdateRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotSizeUpdateResponse;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.cldb.topology.FileServer;
import com.galvitor.fs.cldb.topology.Topology;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Common.ContainerIdentity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class implements the heuristics for schedule snapshot size update.
 * It maintains a list of snapshots whose size updates are yet to be scheduled.
 * It also maintains a list of snapcids in each storage pool for which size updates
 * have been requested and are pending.
 *
 * This class also implements the heuristics for re-scheduling a snapshot size
 * update.
 *
 * Re-scheduling delays depend on the number of size updates already done:
 *
 * 1. firstUpdateTime -- delay applied after the 1st update
 * 2. secondUpdateTime -- delay applied after the 2nd update
 * 3. thirdUpdateTime -- This will be an incremental value (1T, 2T, 3T,
 *    and so on) to get periodic size updates.
 *
 */
public class SnapshotSizeProcessor extends TimerTask
    implements  SnapcidSizeProcessorInterface {

    static final Logger LOG = LogManager.getLogger(SnapshotSizeProcessor.class);

    private static final int INITIAL_CAPACITY = 256;

    // Configs to control snapshot size update schedulings
    public static final String FirstSnapshotSizeUpdateDelay = "cldb.snapshot.size.update.delay.first";
    public static final String SecondSnapshotSizeUpdateDelay = "cldb.snapshot.size.update.delay.second";
    public static final String ThirdSnapshotSizeUpdateDelay = "cldb.snapshot.size.update.delay.third";
    public static final String SnapshotSizeUpdateCompletionDelay = "cldb.snapshot.size.update.completion.delay";

    // Snapshot size processor's initialDelay & fixedDelay
    public static final String InitialDelay = "cldb.snapshot.size.processor.initial.delay";
    public static final String FixedDelay = "cldb.snapshot.size.processor.fixed.delay";
    public static final String DelayThreshold = "cldb.snapshot.size.update.delay.threshold";

    /**
     * Maintains list of snapshots and their associated states that keeps track of all their
     * snapcids and their pending/completed size complete status. A snapshot may be removed
     * from this tracker if any snapcid fails to receive a valid size.
     */
    private final SizeTrackerQueue sizeTrackers;

    /**
     * Priority queue of unscheduled snapshots ordered by the time at which their
     * size update is due (earliest first). The run method examines this queue for
     * entries whose time has passed and schedules size updates for those snapshots.
     */
    private final SnapshotInfoPriorityQueue unscheduledSnapshots;

    /**
     * Per-fileserver queues of snapcids whose size updates have been scheduled
     * and are still pending.
     */
    private final SnapcidQueues scheduledSnapshotFsQueues;


    private final SnapshotDB snapshotDb;
    private final CLDBConfiguration conf;
    private final ActiveVolumeMap activeVolumeMap;

    private final Topology topology;
    private final CLDBMetrics cldbMetrics;
    private final HashMapLocks snapshotLocks;
    private final ScheduledExecutorService scheduler;
    private static SnapshotSizeProcessor s_instance = null;

    private SnapshotSizeProcessor() {
        // Earliest updateSizeAt comes first, so getExpiredEntries sees the most overdue snapshots
        // first.
        Comparator<SnapshotInfo> comparator =
            new Comparator<SnapshotInfo> () {
            @Override
            public int compare(SnapshotInfo snapshot1, SnapshotInfo snapshot2) {
                return Long.compare(snapshot1.getUpdateSizeAt(),
                        snapshot2.getUpdateSizeAt());
            }
        };

        unscheduledSnapshots = new SnapshotInfoPriorityQueue(INITIAL_CAPACITY, comparator);
        scheduledSnapshotFsQueues = new SnapcidQueues();

        // Trackers are ordered by creation time, with the oldest first.
        Comparator<SnapshotSizeTracker> sizeTrackerComparator =
            new Comparator<SnapshotSizeTracker>() {
            @Override
                public int compare(SnapshotSizeTracker sizeTracker1, SnapshotSizeTracker sizeTracker2) {
                return Long.compare(sizeTracker1.getCreationTime(), sizeTracker2.getCreationTime());
            }

        };

        sizeTrackers = new SizeTrackerQueue(INITIAL_CAPACITY, sizeTrackerComparator);

        this.snapshotDb = SnapshotDB.getInstance();
        this.conf = CLDBConfigurationHolder.getInstance();
        this.topology = Topology.getInstance();
        this.activeVolumeMap = ActiveVolumeMap.getInstance();
        this.cldbMetrics = CLDBMetricsHolder.getInstance();
        this.snapshotLocks = new HashMapLocks();
        this.scheduler = Executors.newScheduledThreadPool(1);
    }

    /**
     * The instance is created lazily on the first call. The method is synchronized so concurrent
     * first calls share one instance.
     */
    public static synchronized SnapshotSizeProcessor getInstance() {
        if (s_instance == null) {
            s_instance = new SnapshotSizeProcessor();
        }

        return s_instance;
    }

    /*
     * This function is invoked inside a TimerTask thread every x minutes. It is
     * responsible for drawing items from the unscheduled snapshots priority queue and
     * using a set of heuristics for scheduling snpshot size updates.
     */
    @Override
    public void run() {
        // Table stats are refreshed on every run, whether or not any snapshot is due.
        snapshotDb.updateTableStats();
        updateMemoryStats();
        List<SnapshotInfo> expiredEntries = unscheduledSnapshots.getExpiredEntries();
        // The entries that got fetched here have expired update times, so, we
        // should attempt to schedule them now if possible.
        for (SnapshotInfo snapInfo : expiredEntries) {
            // A snapshot whose update is still tracked is put back with its already-past due time,
            // so it is checked again on every run until its tracker goes away.
            if (sizeTrackers.isPresent(snapInfo.getSnapshotId())) {
                // Size update for this snapshot is underway...no need to schedule
                // a separate update
                unscheduledSnapshots.offer(snapInfo);
            } else {
                scheduleSnapshotSizeUpdate(snapInfo.getSnapshotId(), snapInfo.getRwVolumeId());
            }
        }

        // Cancel long running updates, if any
        List<SnapshotSizeTracker> cancelList = sizeTrackers.getLongRunningUpdates();
        for (SnapshotSizeTracker sizeTracker : cancelList) {
            int snapshotId = sizeTracker.getSnapshotId();
            int retval = scheduledSnapshotFsQueues.cancelSizeUpdate(snapshotId);
            if (retval == 0) {
                LOG.info("Cancelled long-running size update for snapshot {}...pending snapcids {}", snapshotId, sizeTracker.getPendingSnapcids());
            }
        }
    }

    private int
    scheduleSnapshotSizeUpdate(int snapshotId, int volumeId) {
        if (sizeTrackers.isPresent(snapshotId)) {
            LOG.debug("Size update to snapshot {} is already underway", snapshotId);
            // TODO: Cancel size update if it has been underway for too long
            return 0;
        }

        // Fetch snapcid info for the input snapshotId. Then go through the list of
        // fileservers on each container, filter the ones that aren't up/online, and add
        // the ones that remain to the scheduledSnapshotFsQueues map.
        List<ContainerInfo> snapContainersInfo =
            SnapshotDB.getInstance().getLocationInfoOfAllSnapcids(snapshotId);
        // With no snapcid location info, nothing is tracked and the result is still 0.
        if (snapContainersInfo == null ||
            snapContainersInfo.size() == 0) {
             LOG.info("Size update could not be scheduled -- No snapcids in snapshot {}", snapshotId);
             return 0;
        }

        SnapshotSizeTracker sizeTracker =
            new SnapshotSizeTracker(snapshotId, volumeId);
        int numValidSnapcids = 0;
        // Reports for this tracker contend for its monitor until all its snapcids have been added.
        synchronized (sizeTracker) {
            // Add the sizeTracker to the list first, before the size requests
            // get added to the queues; Otherwise, heartbeats may process
            // snapshot size updates faster than this code, and we may miss
            // out on updating sizeTrackers
            sizeTrackers.offer(sizeTracker);
            // eliminate snapcids whose master server is null or whose containers
            // aren't present in the alive fileserver set
            for (ContainerInfo containerInfo : snapContainersInfo) {
                int retval = addSnapcidToSizeUpdateQueues(snapshotId, containerInfo, sizeTracker);
                if (retval == 0) {
                    numValidSnapcids++;
                }
            }

            // If no snapcid could be queued, the tracker is dropped so a later request can
            // schedule this snapshot again. The method returns 0 in every case.
            if (numValidSnapcids == 0) {
                sizeTrackers.remove(snapshotId);
            } else {
                LOG.debug("Scheduled size update for {} snapcids for snapshot {}",
                          numValidSnapcids, snapshotId);
            }
        }

        return 0;
    }

    private int
    addSnapcidToSizeUpdateQueues(Integer snapshotId,
                                 ContainerInfo containerInfo,
                                 SnapshotSizeTracker sizeTracker) {

        int snapCid = containerInfo.getContainerId();
        // A snapcid without a master server is dropped even if it has live replicas.
        if (containerInfo.getMServer() == null) {
            LOG.info("Null master server for snapcid: {} snapshotId: {}",
                snapCid, snapshotId);
            return -1;
        }

        int nReplicas = 0;
        // Every live replica gets its own queue entry, so one snapcid can be pending on several
        // fileservers while the tracker counts it once.
        for (Common.Server server : containerInfo.getAServersList()) {
            long fsId = server.getServerId();
            FileServer fs = topology.getFileServerFromId(fsId);
            // Replicas on unknown or inactive fileservers, or on fileservers whose last heartbeat
            // is invalid, are skipped.
            if (fs == null || !fs.isActive() ||
                fs.lastHeartBeatInvalid()) {
                continue;
            }

            scheduledSnapshotFsQueues.add(fsId, snapshotId, snapCid);
            nReplicas++;
        }

        if (nReplicas == 0) {
            // list of servers is empty or no servers are either active or have valid hbts. skip adding this cid
            return -1;
        }

        sizeTracker.addSnapcid(snapCid);
        return 0;
    }

    public int
    cancelSizeUpdate(Integer snapshotId) {
        // remove snapshotId from the unscheduled list and the scheduled fs queues
        if(unscheduledSnapshots.remove(snapshotId)) {
            LOG.debug("Cancelled size update for unscheduled snapshot {}", snapshotId);
            return 0;
        }

        // Try to remove the last reference to the size tracker, if any
        sizeTrackers.remove(snapshotId);

        int retval = scheduledSnapshotFsQueues.cancelSizeUpdate(snapshotId);
        if (retval == 0) {
            LOG.debug("Cancelled size update for scheduled snapshot {}", snapshotId);
        }

        return retval;
    }

    List<Integer> getPendingSnapcidsForSizeUpdate(long fsId, Integer numSnapcids) {
        return scheduledSnapshotFsQueues.getPendingSnapcidsForSizeUpdate(fsId, numSnapcids);
    }

    /*
     * Add the snapshot info for which size is to be updated to the SnapshotInfoPriority Queue, and
     * also insert the information about the requested update to kvstore so that it gets persisted.
     *
     * The key to the priority queue is currentTime + scheduleDelay.
     */
    public int
    requestSnapshotSizeUpdate(Integer snapshotId, Integer volumeId, Long prevSnapshotOwnedSize, int scheduleDelay, int numSizeUpdatesDesired) {

        int status = 0;

        // purgeSnapshotLocks keeps the snapshot from being purged while its info is rewritten.
        // Both this path and processSnapshotSizeUpdateRequest take it before snapshotLocks, and
        // that order must stay the same on every path that holds both.
        Table.getInstance().purgeSnapshotLocks.lock(snapshotId);
        try {
            VolumeInfoInMemory volInfo =
                    activeVolumeMap.getVolumeInfoInMemory(volumeId.intValue());
            if (volInfo == null) {
                // A missing RW volume returns 22. A missing or deleting snapshot returns 0 and
                // queues nothing.
                return 22;
            }

            SnapshotInfo snapInfo = volInfo.getSnapshotInfo(snapshotId);
            if (snapInfo == null) {
                LOG.info("[RequestSnapshotSizeUpdate] SnapshotInfo of snapshot {} is null", snapshotId);
                return 0;
            }

            if (snapInfo.getDeleteInProg()) {
                // If snapshot is being deleted, we should not add any snapshot
                // size update request
                return 0;
            }

            // Update the size info in memory and in the kvstore using the available
            // snapshot size information.

            long ownedSize = snapInfo.getSnapshotOwnedSizeMB();
            long sharedSize = snapInfo.getSnapshotSharedSizeMB();

            if (prevSnapshotOwnedSize != null) {
                // algorithm:
                // given the previous snapshot's owned size
                // min(prevSnapshotOwned, currSnapshotShared) moves from the shared size to the owned size
                // of the current snapshot because whatever wasn't deleted in the last snapshot, must be at
                // least being owned by the current snapshot, if not the subsequent ones.
                prevSnapshotOwnedSize = Math.min(sharedSize, prevSnapshotOwnedSize);
                sharedSize = sharedSize - prevSnapshotOwnedSize;
                ownedSize = ownedSize + prevSnapshotOwnedSize;
                LOG.debug("Refreshing snapshot's size info (heuristic) name: {} ownedSize: {} sharedSize: {}",
                         snapInfo.getSnapshotName(), ownedSize, sharedSize);
            }

            // Any non-zero update count collapses to 1, so re-updates after this request restart
            // at the first-update delay.
            int numSizeUpdates = getNumSizeUpdates(snapInfo) == 0 ? 0 : 1;

            // updateSizeAt is reset to now. It is the base time that shouldScheduleReupdate adds
            // its delays to.
            SnapshotInfo updatedSnapshotInfo = SnapshotInfo.newBuilder(snapInfo).
                setUpdateSizeAt(System.currentTimeMillis()).
                setSnapshotOwnedSizeMB(ownedSize).
                setSnapshotSharedSizeMB(sharedSize).
                setNumSizeUpdates(numSizeUpdates).
                setNumSizeUpdatesDesired(numSizeUpdatesDesired).build();

            // Insert the size update request info into kvstore
            status = snapshotDb.insertSnapshotInfo(updatedSnapshotInfo);
            if (status != 0) {
                return status;
            }

            volInfo.updateSnapshotInfo(updatedSnapshotInfo);

            status =
                    enqueSizeUpdateRequest(updatedSnapshotInfo, scheduleDelay);
            if (status != 0) {
                LOG.warn("Request to update size of snapshot {} failed with status {}",
                        snapInfo.getSnapshotName(), status);
            }
        } finally {
            Table.getInstance().purgeSnapshotLocks.unlock(snapshotId);
        }
        return status;
    }

    /*
     * Process a size update request for a snapshot. We account for the following
     * possibilities in this function:
     *
     * 1. We're either in the process of deleting this snapshot, or
     * 2. There's a pending size update request for the input snapshot (in the
     *    unscheduledQ), or
     * 3. There is a valid snapshot and we can queue a size update.
     *
     * We deal with concurrent requests to schedule size updates by locking on snapshotId.
     *
     * We also hold a lock on the snapshot throughout, so as to not delete the
     * snapshot while the size update request is being queued.
     */
    public SnapshotSizeUpdateResponse
    processSnapshotSizeUpdateRequest(SnapshotSizeUpdateRequest req) {

        SnapshotInfo snapInfo =
                snapshotDb.getSnapshotInfo(req.getSnapshotId(), true);
        if (snapInfo == null) {
            // First check if this is a valid snapshot in existence
            return SnapshotSizeUpdateResponse.newBuilder().
                    setStatus(2).
                    setErrorMessage("Snapshot " + req.getSnapshotId() + " either does not exist or being deleted").
                    build();
        }

        int volumeId = snapInfo.getRwVolumeId();
        int snapshotId = req.getSnapshotId();

        VolumeInfoInMemory volInfo = activeVolumeMap.getVolumeInfoInMemory(volumeId);
        if (volInfo == null) {
            // The snapshot's RW volume must be known
            return SnapshotSizeUpdateResponse.newBuilder().
                    setStatus(2).
                    setErrorMessage("Missing RW volume info for snapshot " + req.getSnapshotId()).
                    build();
        }

        Table.getInstance().purgeSnapshotLocks.lock(snapshotId);
        try {
            // The snapshot is looked up again under the purge lock, because it may have been
            // deleted since the unlocked lookup above.
            snapInfo = volInfo.getSnapshotInfo(snapshotId);
            if (snapInfo == null) {
                return SnapshotSizeUpdateResponse.newBuilder().
                        setStatus(2).
                        setErrorMessage("No snapshot with id " + req.getSnapshotId() + " exists").
                        build();
            }

            if (snapInfo.getDeleteInProg()) {
                return SnapshotSizeUpdateResponse.newBuilder().
                        setStatus(2).
                        setErrorMessage("Snapshot with id " + req.getSnapshotId() + " is being deleted").
                        build();
            }

            snapshotLocks.lock(snapshotId);
            try {
                // A repeated request while the snapshot is still queued returns success without
                // raising the desired count. The check covers only the unscheduled queue, not
                // updates already underway.
                if (unscheduledSnapshots.contains(snapshotId)) {
                    return SnapshotSizeUpdateResponse.newBuilder().
                        setStatus(0).
                        setErrorMessage("Size update for snapshot " + req.getSnapshotId() + " is already underway").
                        build();
                }

                // Increment the number of desired size updates
                SnapshotInfo.Builder bldr =
                    SnapshotInfo.newBuilder(snapInfo).setNumSizeUpdatesDesired(getNumSizeUpdatesDesired(snapInfo) + 1);
                // An existing updateSizeAt is kept, so the re-update base time is not pushed back
                // by new requests.
                if (!snapInfo.hasUpdateSizeAt()) {
                   bldr = bldr.setUpdateSizeAt(now());
                }
                SnapshotInfo newSnapInfo = bldr.build();

                // Insert the size update request info into kvstore
                int status = snapshotDb.insertSnapshotInfo(newSnapInfo);
                if (status != 0) {
                    return SnapshotSizeUpdateResponse.newBuilder().
                    setStatus(1003).
                    setErrorMessage("Unable to record size update info in KvStore...check cldb and mfs logs").
                    build();
                }

                volInfo.updateSnapshotInfo(newSnapInfo);

                // Defer the size update by the requested updateDelay. A separate in-memory
                // snapshotInfo object is queued, as the queue uses the update time as the key
                // for scheduling snapshot size updates
                SnapshotInfo snapInfoWithDelayInfo =
                    SnapshotInfo.newBuilder(snapInfo).setUpdateSizeAt(now() + minutesToMilliSecs(req.getUpdateDelay())).build();
                unscheduledSnapshots.offer(snapInfoWithDelayInfo);

            } finally {
                snapshotLocks.unlock(snapshotId);
            }

        } finally {
            Table.getInstance().purgeSnapshotLocks.unlock(snapshotId);
        }

        return SnapshotSizeUpdateResponse.newBuilder().setStatus(0).
                setErrorMessage("Queued size update request for snapshot " + req.getSnapshotId()).build();
    }

    /*
     * Add the SnapshotInfo passed in to the priority queue, due after scheduleDelay minutes.
     */
    private int
    enqueSizeUpdateRequest(SnapshotInfo snapInfo, int scheduleDelay) {

        snapshotLocks.lock(snapInfo.getSnapshotId());
        try {
            // Queue the snapshot to the unscheduledQ
            // create a separate in-memory snapshotInfo object carrying the
            // update time for the PQ; the parent snapshot info is the one
            // persisted to the kvstore
            SnapshotInfo snapInfoWithDelayInfo = SnapshotInfo.
                    newBuilder(snapInfo).setUpdateSizeAt(now() + minutesToMilliSecs(scheduleDelay)).build();

            // Returns -1 if the queue refuses the entry. The kvstore record has already been
            // written by the caller.
            boolean status = unscheduledSnapshots.offer(snapInfoWithDelayInfo);
            if (!status) {
               LOG.warn("Record to update size of snapshot {} could not be inserted in the priority queue", snapInfo.getSnapshotName());
               return -1;
            }

            if (conf.isVerboseLoggingEnabled()) {
                LOG.info("(1) Registered the request to update the size of snapshot {}", snapInfo.getSnapshotName());
            }

            return 0;
        } finally {
            snapshotLocks.unlock(snapInfo.getSnapshotId());
        }
    }

    /*
     * Add the SnapshotInfo passed in to the priority queue if a re-update is due and
     * no update for the snapshot is already queued or underway.
     */
    private int
    enqueSizeUpdateRequest(SnapshotInfo snapshotInfo) {
        int snapshotId = snapshotInfo.getSnapshotId();
        // The due check runs before snapshotLocks is taken, so snapshots that are not yet due cost
        // no locking.
        if (!shouldScheduleReupdate(snapshotInfo)) {
            return 0;
        }

        snapshotLocks.lock(snapshotId);
        try {
            // Both checks are needed so a snapshot is never queued twice or queued while its
            // update is still in flight.
            if (unscheduledSnapshots.contains(snapshotId)) {
                return 0;
            }

            if (sizeTrackers.isPresent(snapshotId)) {
                // Size update for this snapshot is currently underway
                return 0;
            }

            // Queue the snapshot to the unscheduledQ
            // create a separate in-memory snapshotInfo object carrying the
            // update time for the PQ
            SnapshotInfo snapInfoWithDelayInfo =
                SnapshotInfo.newBuilder(snapshotInfo).setUpdateSizeAt(System.currentTimeMillis()).build();

            boolean status = unscheduledSnapshots.offer(snapInfoWithDelayInfo);
            if (!status) {
               LOG.warn("Record to update size of snapshot {} could not be inserted in the priority queue", snapshotInfo.getSnapshotName());
               return -1;
            }

            if (conf.isVerboseLoggingEnabled()) {
                LOG.info("(2) Registered the request to update the size of snapshot {}", snapshotInfo.getSnapshotName());
            }
        } finally {

            snapshotLocks.unlock(snapshotId);
        }
        return 0;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    private long minutesToMilliSecs(int minutes) {
        // The 60L forces long arithmetic. In int, minutes * 60000 would overflow above 35,791
        // minutes.
        return minutes * 60L * 1000;
    }

    public DumpInfoResponse
    getSizeUpdateInfo(DumpInfoResponse.Builder resp) {
        SnapshotSizeUpdateInfo.Builder sizeUpdateInfo =
            SnapshotSizeUpdateInfo.newBuilder();
        for (SnapshotInfo sInfo : unscheduledSnapshots.getEntries()) {
            sizeUpdateInfo.addUnscheduledSnapshot(sInfo.getSnapshotId());
        }

        for (SnapshotSizeTracker sizeTracker : sizeTrackers.getEntries()) {
            sizeTracker.getSizeUpdateInfo(sizeUpdateInfo);
        }

        return resp.setStatus(0).setSnapshotSizeUpdateInfo(sizeUpdateInfo.build()).build();
    }

    /*
     * Update sizes of all the snapcids in the input snapcid's queue.
     */
    @Override
    public List<ContainerIdentity> processSnapshotSizeUpdates(List<SnapshotContainersOnStoragePool> snapcidSizeList,
                                                              FileServer fs) {
        List<ContainerIdentity> skippedCids = new ArrayList<>();
        for (SnapshotContainersOnStoragePool perSpList : snapcidSizeList) {
            for (SnapshotContainer snapContainer : perSpList.getSnapshotContainersList()) {
                // This is checked per snapcid. While the master is not read-write, every snapcid
                // is reported back as skipped and no size is applied.
                if (!conf.isMasterReadWrite()) {
                    // The CLDB master isn't read-write; report this snapcid back as skipped.
                    addSnapUsageToSkippedList(snapContainer, skippedCids);
                } else {
                    updateSnapcidSize(snapContainer, fs.getFileServerId());
                }
            }
        }

        return skippedCids;
    }

    private int
    updateSnapcidSize(SnapshotContainer snapcidSizeInfo, long fsId) {
        Integer snapId = snapcidSizeInfo.getSnapshotId();
        Integer snapCid = snapcidSizeInfo.getSContainer().getCid();

        if (LOG.isDebugEnabled()) {
            FileServer fs = Topology.getInstance().getFileServerFromId(fsId);
            LOG.debug("[SnapshotContainerSizeUpdate] snapCid: {} snapshotId: {} FileServer(from) {}: ", snapCid, snapId, fs.printable());
        }

        // TODO: if snapcid's size is <= 0, this entry may be skipped
        SnapshotSizeTracker sizeTracker = sizeTrackers.get(snapId);
        // Reports for snapshots with no active tracker are dropped, including reports after a
        // cancel.
        if (sizeTracker == null) {
            LOG.debug("Size update for snapshot {} is not active", snapId);
            return -1;
        }

        int retval = sizeTracker.updateSnapcidSize(snapCid, snapcidSizeInfo.getSnapshotContainerSizeMB(), snapcidSizeInfo.getSnapshotContainerSharedMB());
        // A tracker result of 2 is reported as -1. A result of 22 drops the whole tracker, so
        // later reports for the rest of that snapshot's snapcids are ignored.
        if (retval == 2) {
            return -1;
        } else if (retval == 22) {
            sizeTrackers.remove(snapId);
        }

        return 0;
    }

    private void
    addSnapUsageToSkippedList(SnapshotContainer sContainer,
                              List<ContainerIdentity> skippedCids) {
        ContainerIdentity containerId =
            ContainerIdentity.newBuilder(sContainer.getSContainer()).clearSpId().build();
        skippedCids.add(containerId);
    }

    /*
     * Queue a re-update of the snapshot's size if one is due, and warn if
     * queueing the request took longer than the configured threshold.
     */
    public int
    scheduleSizeUpdate(SnapshotInfo sInfo) {
        // Snapshots being deleted are never re-queued.
        if (sInfo.getDeleteInProg()) {
            // no need to take snapshotLocks here as we just need to bail out early.
            return 0;
        }

        long startTime = System.currentTimeMillis();
        int retval = enqueSizeUpdateRequest(sInfo);
        long enqueTime = System.currentTimeMillis() - startTime;

        //If enqueue time is longer than the delayThreshold, log it as warning.
        if ((enqueTime) > conf.getSnapshotSizeUpdateDelayThreshold()) {
            LOG.warn("Time to enque size update request for snapshot {} took {} milliseconds", sInfo.getSnapshotId(), enqueTime);
        }

        return retval;
    }

    /*
     * Implementing the heuristics that determine whether a snapshot's size should be
     * updated. First, determine if the snapshot has had its size updated as many times
     * as desired. If not, set the delay threshold as per the heuristics for the
     * nextupdate.
     *
     */
    private boolean
    shouldScheduleReupdate(SnapshotInfo sInfo) {

        // A snapshot never stamped with updateSizeAt, or without a desired count, is never
        // re-scheduled by this path.
        if (!sInfo.hasUpdateSizeAt()) {
            return false;
        }

        if (!sInfo.hasNumSizeUpdatesDesired()) {
            return false;
        }

        int delay = -1;
        int numTimesUpdated = getNumSizeUpdates(sInfo);
        // Re-updates stop once the count of done updates reaches the desired count. A missing
        // count is read as 0.
        if (numTimesUpdated >= sInfo.getNumSizeUpdatesDesired()) {
            return false;
        }

        switch (numTimesUpdated) {
        case 0:
            delay = 0;
            break;
        case 1:
            delay = conf.getFirstSnapshotSizeUpdateDelay();
            break;
        case 2:
            delay = conf.getSecondSnapshotSizeUpdateDelay();
            break;

        default:
            // Each step after the second adds one more third delay: the 3rd update waits 1T, the
            // 4th 2T, the 5th 3T, and so on.
            delay = (numTimesUpdated - 2) * conf.getThirdSnapshotSizeUpdateDelay();
        }

        // A negative delay is only logged here. The comparison below still uses it, which makes
        // the snapshot due earlier than updateSizeAt.
        if (delay < 0) {
            LOG.warn("[Inconsistent CLDB state for snapshot size update scheduling] snapshotId: {} numUpdatesDesired: {} numActualUpdates: {}",
                     sInfo.getSnapshotId(), sInfo.getNumSizeUpdatesDesired(), numTimesUpdated);
        }

        // Delays are in minutes and measured from updateSizeAt. For example, after 4 updates with
        // a third delay of 60, the delay is (4 - 2) * 60 = 120 minutes, so the snapshot is due
        // once now passes updateSizeAt + 7,200,000 ms.
        return now() > (sInfo.getUpdateSizeAt() + minutesToMilliSecs(delay));
    }

    private int
    getNumSizeUpdates(SnapshotInfo sInfo) {
        return sInfo.hasNumSizeUpdates() ? sInfo.getNumSizeUpdates() : 0;
    }

    private int
    getNumSizeUpdatesDesired(SnapshotInfo sInfo) {
        return sInfo.hasNumSizeUpdatesDesired() ? sInfo.getNumSizeUpdatesDesired() : 0;
    }

    /*
     * Update metrics related to size updates
     */
    private void
    updateMemoryStats() {
        // These are gauges of the queue sizes taken at the start of each run, before expired
        // entries are drawn.
        cldbMetrics.numSnapshotSizeUpdateRequests.set(unscheduledSnapshots.size());
        cldbMetrics.numSnapshotSizeUpdatesInProgress.set(sizeTrackers.size());
    }

    public void
    spawnScheduler() {
        // The single-thread pool means runs never overlap. Each delay is counted from the end of
        // the previous run. An exception thrown out of run stops all later runs.
        scheduler.scheduleWithFixedDelay(this, conf.getSnapSizeProcessorInitialDelay(),
                conf.getSnapSizeProcessorFixedDelay(), TimeUnit.MINUTES);
        LOG.info("Scheduled SnapshotSizeProcessor to run every {} minutes", conf.getSnapSizeProcessorFixedDelay());
    }
}
