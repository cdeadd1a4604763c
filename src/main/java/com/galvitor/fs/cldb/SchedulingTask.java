/*
 * Runs as a periodic timer task. Every run flushes volume tier statistics when a store has been
 * set, and hands snapshot-creation and list-sorter purge work to a thread pool shared by all
 * instances. On every N-th run, where N is read from the configuration at run time, it also
 * submits a purge task and a remote-snapshot removal, keeping at most one removal in flight.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.listsorter.ListSorterPurgeTask;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.tier.VolumeTierStatsStore;
import com.galvitor.fs.cldb.timer.PurgeTask;
import com.galvitor.fs.cldb.timer.RemoteSnapshotRemoveTask;
import com.galvitor.fs.cldb.timer.SnapshotCreateTask;
import com.galvitor.fs.proto.Security;

import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SchedulingTask extends TimerTask {
  private final static Logger LOG = LogManager
      .getLogger(com.galvitor.fs.cldb.SchedulingTask.class);

  private final static CLDBConfiguration conf = CLDBConfigurationHolder
      .getInstance();
  private ActiveVolumeMap map;
  private Security.CredentialsMsg creds;
  /**
   * Counts runs since purge work was last submitted. Reset to 0 each time that work is submitted.
   */
  private long volumeRemoveSkipped ;
  /**
   * The Future of the last remote-snapshot removal, used to avoid starting a second one while it
   * is still running.
   */
  private Future<Void> remoteSnapshotRemoveTask = null;
  private VolumeTierStatsStore tierStatsStore;
  private long volumeRemoveInterval;

  /**
   * Starts with no threads, and idle threads exit after 90 seconds. The SynchronousQueue holds
   * nothing, so a submit when every thread is busy runs the task on the calling timer thread
   * instead.
   */
  private static ExecutorService threadExecutor = new ThreadPoolExecutor(0, conf.getNumSchedulingTaskThreads(),
                                                            90L, TimeUnit.SECONDS,
                                                            new SynchronousQueue<Runnable>(),
                                                            new ThreadPoolExecutor.CallerRunsPolicy());
  /**
   * The tier stats store must be supplied later through setTierStatsStore, otherwise flushing is
   * skipped.
   */
  public SchedulingTask(ActiveVolumeMap map, Security.CredentialsMsg cldbCreds, long volumeRemoveInterval) {
    this.map = map;
    this.creds = cldbCreds;
    this.volumeRemoveInterval = volumeRemoveInterval;
    this.volumeRemoveSkipped = 0;
    /* tierStatsStore will be set later */
    this.tierStatsStore = null;
  }

  public void setTierStatsStore(VolumeTierStatsStore sm) {
    this.tierStatsStore = sm;
  }

  // leaves volumeRemoveInterval and tierStatsStore unset
  public SchedulingTask(ActiveVolumeMap map, Security.CredentialsMsg cldbCreds) {
    this.map = map;
    this.creds = cldbCreds;
    this.volumeRemoveSkipped = 0;
  }

  @Override
  public void run() {
    LOG.debug("VolumeRemoveInterval: {}" ,conf.getVolumeRemovalInterval());
    volumeRemoveSkipped++;
    // The interval is read from the configuration on every run. For example, with an interval of
    // 3, runs 1 and 2 only increment the counter, and run 3 submits the work and resets it. Any
    // interval of 1 or less triggers on every run.
    if (volumeRemoveSkipped >= conf.getVolumeRemovalInterval()) {
        volumeRemoveSkipped = 0;
        threadExecutor.submit(new PurgeTask(creds));
        // A new removal is submitted only when none has been submitted yet or the previous one has
        // finished.
        if ((remoteSnapshotRemoveTask == null) || remoteSnapshotRemoveTask.isDone()) {
          remoteSnapshotRemoveTask = threadExecutor.submit(new RemoteSnapshotRemoveTask(creds));
        }
    }

    if (tierStatsStore != null) {
        // The flush runs synchronously on the timer thread, not in the pool.
        tierStatsStore.flushVolumesTierStats();
    } else {
        LOG.debug("tierStatsStore not initialized at, cannot flush TierStats");
    }

    List<Integer> volumeIds = map.getVolumeIds();
    // A null list ends the run early, so neither snapshot creation nor the list-sorter purge is
    // submitted on this run.
    if(volumeIds == null) {
      return;
    }
    LOG.debug("VolumeIds to try for snapshots create/remove: {}", volumeIds);
    // submit task to create snapshots
    threadExecutor.submit(new SnapshotCreateTask(creds, volumeIds));

    // submit list sorter purge task
    ListSorterPurgeTask listpurgeTask = ListSorterPurgeTask.getInstance();
    // The same singleton purge task is submitted on every run that reaches this point.
    threadExecutor.submit(listpurgeTask);
  }
}
