/*
 * Priority queue of snapshot infos, ordered by a caller-supplied comparator, with a side map from
 * snapshot id to entry for lookup and removal by id. Adding through offer and removing through
 * poll or remove(Integer) keep the map in step with the heap. getExpiredEntries drains heads in
 * priority order for as long as each head's updateSizeAt time has passed.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.proto.CLDBProto;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;

class SnapshotInfoPriorityQueue extends PriorityQueue<CLDBProto.SnapshotInfo> {

  private static final long serialVersionUID = 1L;
  /**
   * Keyed by snapshot id. Offering a second info with an existing id replaces the map entry while
   * both infos stay in the heap, and remove(Integer) then reaches only the later one.
   */
  Map<Integer, CLDBProto.SnapshotInfo> index = new HashMap<Integer, CLDBProto.SnapshotInfo>();

  public SnapshotInfoPriorityQueue(int initialCapacity,
                                   Comparator<CLDBProto.SnapshotInfo> comparator) {
    super(initialCapacity,comparator);
  }

  @Override
  public synchronized boolean offer(CLDBProto.SnapshotInfo snapInfo) {
    boolean retval = super.offer(snapInfo);
    if (retval) {
      // The index is updated only after the heap accepted the entry, so the two stay consistent.
      index.put(snapInfo.getSnapshotId(), snapInfo);
    }
    return retval;
  }

  @Override
  public synchronized CLDBProto.SnapshotInfo poll() {
    CLDBProto.SnapshotInfo head = super.poll();
    if (head != null) {
      index.remove(head.getSnapshotId());
    }
    return head;
  }

  public synchronized boolean contains(Integer snapshotId) {
    return index.containsKey(snapshotId);
  }

  public synchronized boolean remove(Integer snapshotId) {
    boolean retval = false;
    CLDBProto.SnapshotInfo snapshotInfo = index.remove(snapshotId);
    if(snapshotInfo != null) {
      // Heap removal goes through PriorityQueue.remove(Object), which matches by equals and scans
      // the whole queue.
      retval = this.remove(snapshotInfo);
    }
    return retval;
  }

  /**
   * {@link #toArray()} does not copy the elements in order of priority.
   *
   * @return A copy of the entries, not in priority order
   */
  public synchronized CLDBProto.SnapshotInfo[] getEntries() {
    return this.toArray(new CLDBProto.SnapshotInfo[this.size()]);
  }

  /**
   * Returns priority ordered expired entries. Entries are removed from the priority queue.
   *
   * @return Expired entries
   */
  public synchronized List<CLDBProto.SnapshotInfo> getExpiredEntries() {
    List<CLDBProto.SnapshotInfo> expiredEntries = new ArrayList<CLDBProto.SnapshotInfo>();
    while(!this.isEmpty()) {
      CLDBProto.SnapshotInfo snapInfo = this.peek();
      // Stops at the first head not yet due. With the current time at 1000 ms, a head due at 1000
      // is drained but one due at 1001 is not. Entries behind it stay queued, so only the
      // comparator's order decides what is reached.
      if (snapInfo.getUpdateSizeAt() > System.currentTimeMillis()) {
        break;
      }
      // poll rather than a plain heap removal, so the index map drops the entry too.
      snapInfo = this.poll();
      expiredEntries.add(snapInfo);
    }
    return expiredEntries;
  }
}
