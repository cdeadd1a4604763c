/*
 * Batches volume access-time updates and writes them on a timer. Callers queue volume ids through
 * enqueueAtimeUpdate; the IdleFlusher thread started by the constructor waits the configured
 * interval, then idleFlush stamps each queued volume with the current time in both the table and
 * its in-memory info, so repeated ids between flushes cost one write.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.table.Table;

import java.util.HashSet;

class WriteBackAtimeUpdater {
  private final Table tableStore;
  
  /**
   * Pending ids, guarded by their own monitor; volumeSet is a working copy used only by the
   * flusher thread.
   */
  private final HashSet<Integer> volumeMaxSizeSet;
  private final HashSet<Integer> volumeSet;

  private final IdleFlusher idleFlusher;

  private final CLDBConfiguration conf;
  
  WriteBackAtimeUpdater(Table tableStore) {
    this.tableStore = tableStore;
    this.conf = CLDBConfigurationHolder.getInstance();

    volumeMaxSizeSet = new HashSet<Integer>();
    volumeSet = new HashSet<Integer>();

    idleFlusher = new IdleFlusher(this);
    idleFlusher.start();
  }
  
  public void enqueueAtimeUpdate(final int volumeId) {
    synchronized(volumeMaxSizeSet) {
      volumeMaxSizeSet.add(volumeId);
    } 
  }
  
  // flushes all available work items to the backing store
  private void idleFlush() {
    volumeSet.clear();

    // The swap happens under the lock so enqueuers wait only for the copy, not for the table
    // writes below.
    synchronized(volumeMaxSizeSet) {
      volumeSet.addAll(volumeMaxSizeSet);
      volumeMaxSizeSet.clear();
    }

    long aTime = 0;
    for (Integer volId : volumeSet) {
      aTime = System.currentTimeMillis();
      VolumeInfoInMemory volInfo = ActiveVolumeMap.getInstance().
          getVolumeInfoInMemory(volId);
      // Skips volumes missing from the active map, and skips the write when the stored atime is
      // not older than the current time.
      if ((volInfo != null) && (aTime > volInfo.getAtime())) {
        tableStore.updateVolumeAtime(volId, aTime);
        volInfo.updateAtime(aTime);
        }
    }
  }
  
  
  class IdleFlusher extends Thread {
    private final WriteBackAtimeUpdater wbupdater;

    public IdleFlusher(WriteBackAtimeUpdater wbupdater) {
      this.wbupdater = wbupdater;
    }

    @Override
    public void run() {
      while (true) {
        try {
          long startTime = System.currentTimeMillis();
          long curTime = startTime;

          // Sleeps in one-minute steps, so a 5-minute interval means about five sleeps before a
          // flush.
          while ((curTime - startTime) <
                  (conf.cldbVolumeAtimeUpdateIntervalMin() * 60 * 1000)) {
            Thread.sleep(60000);
            curTime = System.currentTimeMillis();
            if (curTime < startTime) {
              /*
               * System clock has been changed back, reset to restart the timer
               * in order to avoid big delays
               */
              break;
            }
          }

          wbupdater.idleFlush();
        } catch (InterruptedException e) {
          // An interrupt skips this flush; queued ids stay pending for the next cycle.
          ActiveContainersMap.LOG.debug("IdleFlusher wakeup");
        } catch (Throwable t) {
          ActiveContainersMap.LOG.error("IdleFlusher error", t);
        }
      }
    }
  }
}
