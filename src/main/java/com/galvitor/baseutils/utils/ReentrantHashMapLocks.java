package com.galvitor.baseutils.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Mutual exclusion per integer id, reentrant: the thread holding an id may lock it again and
 * must unlock it as many times. An id's lock is dropped from the map once nobody holds or waits
 * for it.
 */
public class ReentrantHashMapLocks {
  private final Map<Integer, Entry> locks = new HashMap<Integer, Entry>();

  private static class Entry {
    final ReentrantLock lock = new ReentrantLock();
    int users;           // lock calls not yet matched by unlock, waiting ones included
  }

  public void lock(int id) {
    Entry e;
    synchronized (locks) {
      e = locks.get(id);
      if (e == null) {
        e = new Entry();
        locks.put(id, e);
      }
      e.users++;
    }
    e.lock.lock();
  }

  public void unlock(int id) {
    synchronized (locks) {
      Entry e = locks.get(id);
      if (e == null || !e.lock.isHeldByCurrentThread()) {
        throw new IllegalMonitorStateException("ReentrantHashMapLocks: " + id
                                               + " is not held by this thread");
      }
      e.lock.unlock();
      if (--e.users == 0) {
        locks.remove(id);
      }
    }
  }
}
