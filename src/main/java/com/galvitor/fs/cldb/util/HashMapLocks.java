/*
 * Gives mutual exclusion per integer id, with one shared ReentrantLock guarding a map from id to a
 * RefCount entry. Each entry packs a count of holder plus waiters and a taken flag into one short,
 * and owns a Condition of the shared lock. lock counts itself in, then waits until the flag
 * clears. unlock counts out, clears the flag, and either wakes one waiter or drops the entry once
 * the count reaches zero. Every lock or successful tryLock must be matched by one unlock of the
 * same id, since unlock expects the entry to exist.
 */
package com.galvitor.fs.cldb.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HashMapLocks {
  private Map<Integer,RefCount>  locksMap=null;
  private Lock                   locksMapLock=null;
  public static final Log LOG = LogFactory.getLog(HashMapLocks.class);

  private class RefCount {
    /**
     * The 14-bit count allows at most 16383 threads holding or waiting on one id.
     */
    short    bitField = 0; // low 14 bits: ref count; bit 14 set ==> lock taken
    Condition cond;

    RefCount(Lock lock) {
      cond = lock.newCondition();
    }

    void incrementRefCount() {
      // 16383 is 0x3FFF with all 14 count bits set, so one more increment would carry into bit 14
      // and set the taken flag.
      if ((bitField & 0x3FFF) == 16383) {
        throw(new IllegalStateException("HashMapLocks: count exceeds the max allowed limit"));
      }
      bitField++;
    }

    void decrementRefCount() {
      if ((bitField & 0x3FFF) == 0) {
        throw(new IllegalStateException("HashMapLocks: illegal value for the ref count"));
      }
      bitField--;
    }

    short getCount() {
      return((short)(bitField & 0x3FFF));
    }

    void waitOnId() {
      // Releases locksMapLock while waiting and reacquires it before returning; interrupts do not
      // end the wait.
      cond.awaitUninterruptibly();
    }

    void nodifyForId() {
      cond.signal();
    }

    void takeLock() {
      bitField = (short)(bitField | (1<<14));
    }

    void releaseLock() {
      bitField = (short)(bitField & (~(1<<14)));
    }

    boolean getLockTaken() {
      return((bitField & (1<<14)) == (1<<14));
    }
  };

  public HashMapLocks() {
    locksMap = new HashMap<Integer,RefCount>();
    locksMapLock = new ReentrantLock();
  }

  public void lock(int id) {

    locksMapLock.lock();

    try {
      RefCount refCount = locksMap.get(id);

      if (refCount == null) {
        // The condition must come from the shared map lock so waitOnId can be called while that
        // lock is held.
        refCount = new RefCount(locksMapLock);
        locksMap.put(id, refCount);
      }
      // Counting before waiting lets unlock see this waiter, so it signals instead of removing the
      // entry.
      refCount.incrementRefCount();

      // if the lock is already taken by someone, wait for that
      // thread to signal this id
      while (refCount.getLockTaken()) {
        refCount.waitOnId();
      }

      refCount.takeLock();
    } finally {
      locksMapLock.unlock();
    }
  }

  public boolean tryLock(int id) {

    locksMapLock.lock();

    try {
      RefCount refCount = locksMap.get(id);

      if (refCount == null) {
        refCount = new RefCount(locksMapLock);
        locksMap.put(id, refCount);
      }
      // Any nonzero count means a holder or waiter exists, so tryLock never queues; a count of
      // zero only occurs on a just-created entry.
      if (refCount.getCount() != 0) {
        return(false);
      }
      refCount.incrementRefCount();
      refCount.takeLock();
      return(true);
    } finally {
      locksMapLock.unlock();
    }
  }

  public void unlock(int id) {
    locksMapLock.lock();

    try {
      RefCount refCount = locksMap.get(id);

      // Example: a holder plus two waiters gives count 3; it drops to 2, so one waiter is
      // signalled.
      refCount.decrementRefCount();
      refCount.releaseLock();

      // now signal threads that may be waiting for this id
      if (refCount.getCount() != 0) {
        refCount.nodifyForId();
      } else {
        // no threads waiting on this id, it's safe to remove the entry
        locksMap.remove(id);
      }
    } finally {
      locksMapLock.unlock();
    }
  }
}
