/*
 * Priority queue of snapshot size trackers with a HashMap index from snapshot id to tracker, so
 * trackers can be found or removed by id without a heap scan. offer, poll and remove by id update
 * both structures under the queue's lock, and getLongRunningUpdates pops trackers from the head
 * whose creation time plus the configured completion delay has passed.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

class SizeTrackerQueue extends PriorityQueue<SnapshotSizeTracker>
{
  private static final long serialVersionUID = 1L;
  private final Map<Integer, SnapshotSizeTracker> index = new HashMap<>();
  private final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();

  public SizeTrackerQueue(int initialCapacity, Comparator<SnapshotSizeTracker> comparator) {
    super(initialCapacity, comparator);
  }

  @Override
  public synchronized boolean offer(SnapshotSizeTracker sizeTracker) {
    boolean retval = super.offer(sizeTracker);
    if (retval) {
      index.put(sizeTracker.getSnapshotId(), sizeTracker);
    }
    return retval;
  }

  @Override
  public synchronized SnapshotSizeTracker poll() {
    SnapshotSizeTracker head = super.poll();
    if (null != head){
      index.remove(head.getSnapshotId());
    }
    return head;
  }

  /**
   * Drops the index entry first, then removes that tracker from the heap through the object
   * overload of remove; an unknown id returns false.
   */
  public synchronized boolean remove(Integer snapshotId) {
    boolean retval = false;
    SnapshotSizeTracker sizeTracker = index.remove(snapshotId);
    if (null != sizeTracker) {
      retval = remove(sizeTracker);
    }
    return retval;
  }

  public synchronized SnapshotSizeTracker get(Integer snapshotId) {
    return index.get(snapshotId);
  }

  /**
   * Pops head entries while they have expired and stops at the first one that has not, so it
   * returns every expired tracker only if the comparator orders trackers by creation time.
   */
  public synchronized List<SnapshotSizeTracker> getLongRunningUpdates() {
    final List<SnapshotSizeTracker> cancelList = new ArrayList<>();
    while (!isEmpty()) {
      SnapshotSizeTracker sizeTracker = peek();
      if (tooLong(sizeTracker.getCreationTime())) {
        sizeTracker = poll();
        index.remove(sizeTracker.getSnapshotId());
        cancelList.add(sizeTracker);

      }
      else {
        break;
      }
    }
    return cancelList;
  }

  /**
   * Expired once the current time is past creation time plus the delay: created at 10000 ms with a
   * 5000 ms delay, it expires after 15000 ms.
   */
  private boolean tooLong(long creationTime) {
    return System.currentTimeMillis() > creationTime +
               conf.getSnapshotSizeUpdateCompletionDelay();
  }

  public boolean isPresent(int snapshotId) {
    return null != get(snapshotId);
  }

  /**
   * Snapshot array in the heap's internal order, not in priority order.
   */
  public synchronized SnapshotSizeTracker[] getEntries() {
    return toArray(new SnapshotSizeTracker[size()]);
  }
}
