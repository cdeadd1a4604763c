package com.galvitor.fs.jni;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Follows a set of primary-table writes (their row keys) until every index of the table holds
 * them: each check asks, for the writes still pending, whether the indexes have reached them, and
 * drops those that have.
 */
public class IndexSyncStateTracker {
  /** Time the indexes are given per pending write when estimating the wait. */
  private static final long MS_PER_PENDING_WRITE = 1;
  private static final long MIN_WAIT_MS = 100;

  private final List<ByteBuffer> pending;
  private final Predicate<ByteBuffer> reachedIndexes;

  public IndexSyncStateTracker(Collection<ByteBuffer> rowKeys, Predicate<ByteBuffer> reachedIndexes) {
    this.pending = new ArrayList<ByteBuffer>(rowKeys);
    this.reachedIndexes = reachedIndexes;
  }

  /** True when every tracked write has reached all the indexes. */
  public synchronized boolean haveIndexesSynced() {
    for (Iterator<ByteBuffer> it = pending.iterator(); it.hasNext(); ) {
      if (reachedIndexes.test(it.next())) {
        it.remove();
      }
    }
    return pending.isEmpty();
  }

  /** How long to wait before checking again: 0 once synced, else grows with the pending writes. */
  public synchronized long getEstimatedWaitMs() {
    return pending.isEmpty() ? 0 : Math.max(MIN_WAIT_MS, pending.size() * MS_PER_PENDING_WRITE);
  }
}
