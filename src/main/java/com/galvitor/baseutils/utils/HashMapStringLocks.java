package com.galvitor.baseutils.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mutual exclusion per string key (e.g. a bucket name). Entries are created on demand and removed
 * once no holder or waiter remains. Not reentrant.
 */
public class HashMapStringLocks {
  private final Map<String, Entry> locks = new HashMap<String, Entry>();
  private final Lock mapLock = new ReentrantLock();

  private class Entry {
    int refCount;        // holder plus waiters
    boolean taken;
    final Condition cond = mapLock.newCondition();
  }

  public void lock(String key) {
    mapLock.lock();
    try {
      Entry e = locks.get(key);
      if (e == null) {
        e = new Entry();
        locks.put(key, e);
      }
      e.refCount++;
      while (e.taken) {
        e.cond.awaitUninterruptibly();
      }
      e.taken = true;
    } finally {
      mapLock.unlock();
    }
  }

  /** Takes the lock only if nobody holds or waits for it. */
  public boolean tryLock(String key) {
    mapLock.lock();
    try {
      Entry e = locks.get(key);
      if (e != null) {
        return false;
      }
      e = new Entry();
      e.refCount = 1;
      e.taken = true;
      locks.put(key, e);
      return true;
    } finally {
      mapLock.unlock();
    }
  }

  public void unlock(String key) {
    mapLock.lock();
    try {
      Entry e = locks.get(key);
      if (e == null || !e.taken) {
        throw new IllegalMonitorStateException("HashMapStringLocks: " + key + " is not locked");
      }
      e.taken = false;
      if (--e.refCount == 0) {
        locks.remove(key);
      } else {
        e.cond.signal();
      }
    } finally {
      mapLock.unlock();
    }
  }
}
