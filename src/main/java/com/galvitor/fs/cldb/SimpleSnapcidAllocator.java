/*
 * Allocates snapshot container ids from one counter that starts at SNAPSHOT_CONTAINER_ID_MIN,
 * without reuse. initializeSeed sets the counter. allocateId advances it by one, and allocateIds
 * reserves a contiguous block. Both check the maximum and update the counter while holding the
 * counter's own lock. Generation-based calls shut down CLDB through SnapcidAllocator and return 0.
 */
package com.galvitor.fs.cldb;

import com.galvitor.fs.cldb.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Snapshot container ids in sequence from SNAPSHOT_CONTAINER_ID_MIN, no reuse.
 */
public class SimpleSnapcidAllocator implements SnapcidAllocatorInterface
{
  /**
   * Holds the last id handed out, so the next allocation returns this value plus one.
   */
  private final AtomicInteger curSnapshotContainerId = new AtomicInteger();

  public SimpleSnapcidAllocator() {
    curSnapshotContainerId.set(SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MIN);
  }

  /**
   * A null seed falls back to SnapshotDB's max snapcid. The value is stored as-is, so the next id
   * is seed+1.
   */
  public synchronized void initializeSeed(Integer nextSnapcid) {
    if (null == nextSnapcid){
      nextSnapcid = SnapshotDB.getInstance().getMaxSnapcid();
    }
    curSnapshotContainerId.set(nextSnapcid);
  }

  public int initializeSeed(int nextSnapcid, int nextGenId) { //initCidSeed is not applicable in this case
    SnapcidAllocator.shutdown("Cid reuse NOT in effect. Use the other initSnapcidSeed API", new Throwable()); //log & shutdown cldb
    return 0;
  }

  public int getCurrentId() {
    return curSnapshotContainerId.get();
  }

  public synchronized long allocateId() throws Exception {
      long snapId;
      // check for exhaustion and increment atomically
      synchronized(curSnapshotContainerId){
        // With the counter at MAX-1, the check passes and the returned id is MAX; any call after
        // that throws.
        if(curSnapshotContainerId.get() >= SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX) {
          throw new Exception("[Exhausted snapcid space] Current SnapCid: " + curSnapshotContainerId.get()
                                  + " Max SnapCid: " + SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX);
        }
        snapId = Util.makeLongFromInts(0, curSnapshotContainerId.incrementAndGet());
      }
      return snapId;
  }

  @Override
  public synchronized List<CidEntry> allocateIds(int count) throws Exception {
    synchronized (curSnapshotContainerId) {
      final List<CidEntry> idList;
      final int currentId = curSnapshotContainerId.get();
      final int highestId = SnapcidAllocator.SNAPSHOT_CONTAINER_ID_MAX;
      // For example, with current 100 and count 5, ids 101 to 105 are reserved; the request is
      // rejected if 105 would reach highestId.
      if (currentId + count >= highestId) {
        throw new Exception("[Exhausted id space]" +
                                " Current Id: " + currentId +
                                " Requested count: " + count +
                                " Max Id: " + highestId);
      }
      // The counter advances past the whole block before the entry is built, so the next call
      // starts after it.
      curSnapshotContainerId.getAndAdd(count);
      idList = Arrays.asList(new CidEntry(currentId + 1, count, 0));
      return idList;
    }
  }

  public int getCurrentGenerationId() {
    SnapcidAllocator.shutdown("Unsupported call...cid reuse allocator NOT in effect", new Throwable()); //log & shutdown cldb
    return 0;
  }

  public CIDGenerator getCIDGenerator() {
    return null;
  }

}
