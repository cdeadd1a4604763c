package com.galvitor.baseutils.threadpool;

/**
 * One stage of a GrowingThreadPool's growth schedule. The stage applies while the pool has at
 * most maxThreads threads. In it, the pool grows by growBy threads when the oldest queued task
 * has waited more than waitMillis, and shrinks by shrinkBy threads when threads have been idle for
 * idleMillis.
 */
public class ThreadPoolGrowth {
  final int maxThreads;
  final long waitMillis;
  final int growBy;
  final long idleMillis;
  final int shrinkBy;

  public ThreadPoolGrowth(int maxThreads, long waitMillis, int growBy, long idleMillis,
                          int shrinkBy) {
    this.maxThreads = maxThreads;
    this.waitMillis = waitMillis;
    this.growBy = growBy;
    this.idleMillis = idleMillis;
    this.shrinkBy = shrinkBy;
  }

  @Override
  public String toString() {
    return "upTo=" + maxThreads + " wait=" + waitMillis + "ms grow=" + growBy
        + " idle=" + idleMillis + "ms shrink=" + shrinkBy;
  }
}
