package com.galvitor.baseutils.threadpool;

/**
 * A task that knows when it arrived, so a GrowingThreadPool can tell how long it has waited.
 */
public interface TimeStampedRunnableTask extends Runnable {
  /** Arrival time, in System.currentTimeMillis() terms. */
  long arrTime();
}
