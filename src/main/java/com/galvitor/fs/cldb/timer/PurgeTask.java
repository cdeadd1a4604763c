/*
 * Runs one pass of periodic purge work with the thread marked as the PurgeTask localhost caller.
 * On the first pass it fills the volume and snapshot purge lists from the server's pending-purge
 * volume properties and the snapshot DB, and turns the set of volumes awaiting balancing into
 * balancing requests. Every pass then queues one PurgeExecutor per listed volume and snapshot on
 * the server's cleanup pool and asks the container group manager to submit its own purge task. The
 * first-pass flag is static, so it is shared by every instance and set only after both fill steps
 * finish without throwing.
 */
package com.galvitor.fs.cldb.timer;

import com.google.protobuf.MessageLite;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.PurgeExecutor;
import com.galvitor.fs.cldb.SnapshotDB;
import com.galvitor.fs.cldb.SnapshotProcessor;
import com.galvitor.fs.cldb.VolumeManager;
import com.galvitor.fs.cldb.balancers.VolumeBalancer;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.ec.ContainerGroupManager;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.proto.Security;

import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PurgeTask implements Runnable {

    private static final Logger LOG = LogManager.getLogger(PurgeTask.class);

    /**
     * These singletons are looked up once, when each task object is constructed, and reused on
     * every run.
     */
    private final CLDBServer cldbServer = CLDBServerHolder.getInstance();

    private final VolumeManager volumeManager = VolumeManager.getInstance();

    private final SnapshotProcessor snapshotProcessor = SnapshotProcessor.getInstance();

    private final CLDBMetrics metrics = CLDBMetricsHolder.getInstance();

    private static boolean purgeArrayPopulated = false;

    public PurgeTask(Security.CredentialsMsg creds) {
    }

    @Override
    public void run() {
        // The finally block clears this marker, so it is removed even when a purge step throws.
        CLDBServer.setLocalhostCaller(CLDBServer.ThreadLocalTask.PurgeTask);
        try {
            if (!purgeArrayPopulated) {
                populatePurgeArray();
                scheduleVolumeBalancing();
                // Set last, so an exception in either fill step leaves the flag false and the next
                // run repeats both steps.
                purgeArrayPopulated = true;
            }
            // Work is only queued here; the returned futures are dropped, so run returns without
            // waiting for any purge to finish.
            purgeVolumesAndSnapshots();
            submitCGPurgeTask();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            cldbServer.removeLocalhostCaller();
        }
    }

    private void scheduleVolumeBalancing() {
        Set<Integer> volumes = volumeManager.getVolumesToBeBalanced();
        Iterator<Integer> iter = volumes.iterator();
        while (iter.hasNext()) {
            // Each id is removed through the iterator right after its request, so the returned set
            // is emptied as it is drained.
            VolumeBalancer.getInstance().requestVolumeBalancing(iter.next());
            iter.remove();
        }
    }

    /**
     * Populate the Purge array on the first run.
     */
    private void populatePurgeArray() {
        for (CLDBProto.VolumeProperties volProps : cldbServer.volumesToBePurgedVolProps) {
            LOG.info("PopulatePurgeArray: Adding volume " + volProps.getVolumeId());
            volumeManager.addToPurgeList(volProps.getVolumeId());
        }

        for (Integer snapshotId : SnapshotDB.getInstance().getSnapshotsToPurge()) {
            LOG.debug("PopulatePurgeArray: Adding snapshot {}", snapshotId);
            snapshotProcessor.addToPurgeList(snapshotId);
        }
    }

    /**
     * Purge the relevant volumes and Snapshots.
     */
    private void purgeVolumesAndSnapshots() {
        for (Integer volId : volumeManager.getPurgeList()) {
            LOG.info("PurgeIds: purging volume {}", volId);
            // One executor per id, typed VOLUME so it handles a volume; the snapshot loop below
            // uses SNAPSHOT for the same executor class.
            Callable<MessageLite> workItem = new PurgeExecutor(volId, PurgeExecutor.VOLUME);
            cldbServer.getCleanupPool().submit(workItem);
        }

        for (Integer snapId : snapshotProcessor.getPurgeList()) {
            Callable<MessageLite> workItem = new PurgeExecutor(snapId, PurgeExecutor.SNAPSHOT);
            // The queued counter is raised only for snapshots; volume submissions are not counted.
            metrics.numSnapPurgeQueued.inc();
            cldbServer.getCleanupPool().submit(workItem);
        }
    }

    /**
     * Submit CG purge task.
     */
    private void submitCGPurgeTask() {
        ContainerGroupManager.getInstance().submitCGPurgeTask();
    }
}
