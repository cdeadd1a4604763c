package com.galvitor.baseutils.threadpool;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A thread pool that starts with a given number of threads and grows or shrinks following a
 * schedule of ThreadPoolGrowth stages. Growth is decided in healthCheck(), which a
 * HealthCheckMonitor calls periodically: when the oldest queued task has waited longer than the
 * current stage allows, the stage's number of threads is added (never beyond the maximum pool
 * size); when threads have been idle for the stage's idle time, the stage's number is removed
 * (never below the initial size).
 */
public class GrowingThreadPool extends ThreadPoolExecutor implements HealthCheck {
  private static final Log LOG = LogFactory.getLog(GrowingThreadPool.class);

  private final String name;
  private final int initialThreads;
  private volatile ThreadPoolGrowth[] growth;
  private volatile int maxPoolSize = Integer.MAX_VALUE;
  // Tasks allowed to wait in the queue; unlimited unless set.
  private volatile int backlog = Integer.MAX_VALUE;
  // Last time the pool was seen with all threads busy or tasks waiting.
  private long lastBusyTime = System.currentTimeMillis();

  /** Stamps tasks that do not carry their own arrival time. */
  private static final class StampedTask implements TimeStampedRunnableTask {
    private final Runnable task;
    private final long arrTime = System.currentTimeMillis();

    StampedTask(Runnable task) {
      this.task = task;
    }

    public long arrTime() {
      return arrTime;
    }

    public void run() {
      task.run();
    }
  }

  private static ThreadFactory threadFactory(final String name) {
    final AtomicInteger count = new AtomicInteger();
    return new ThreadFactory() {
      public Thread newThread(Runnable r) {
        Thread t = new Thread(r, name + "-" + count.incrementAndGet());
        t.setDaemon(true);
        return t;
      }
    };
  }

  public GrowingThreadPool(String name, int initialThreads, ThreadPoolGrowth[] growth) {
    super(initialThreads, initialThreads, 60, TimeUnit.SECONDS,
          new LinkedBlockingQueue<Runnable>(), threadFactory(name));
    this.name = name;
    this.initialThreads = initialThreads;
    this.growth = growth;
  }

  @Override
  public void execute(Runnable task) {
    if (!(task instanceof TimeStampedRunnableTask)) {
      task = new StampedTask(task);
    }
    super.execute(task);
  }

  /** Replaces the growth schedule; the pool keeps its current size. */
  public void changeGrowthRate(ThreadPoolGrowth[] newGrowth) {
    this.growth = newGrowth;
  }

  /** Upper bound for growth; a pool already larger is cut down to it. */
  public synchronized void setMaxPoolSize(int max) {
    this.maxPoolSize = max;
    if (getCorePoolSize() > max) {
      resize(Math.max(max, 1));
    }
  }

  public void setBacklog(int backlog) {
    this.backlog = backlog;
  }

  /** The stage for a pool of size threads: the first whose limit is not below size. */
  ThreadPoolGrowth stage(int size) {
    ThreadPoolGrowth[] g = growth;
    for (ThreadPoolGrowth s : g) {
      if (size <= s.maxThreads) {
        return s;
      }
    }
    return g[g.length - 1];
  }

  /** How long the task at the head of the queue has waited, 0 if none waits. */
  long oldestWaitMillis(long now) {
    Runnable head = getQueue().peek();
    if (head instanceof TimeStampedRunnableTask) {
      return Math.max(0, now - ((TimeStampedRunnableTask) head).arrTime());
    }
    return 0;
  }

  private void resize(int size) {
    if (size > getCorePoolSize()) {
      setMaximumPoolSize(size);
      setCorePoolSize(size);
    } else {
      setCorePoolSize(size);
      setMaximumPoolSize(size);
    }
  }

  @Override
  public synchronized void healthCheck() {
    long now = System.currentTimeMillis();
    int size = getCorePoolSize();
    ThreadPoolGrowth st = stage(size);

    if (oldestWaitMillis(now) > st.waitMillis && st.growBy > 0 && size < maxPoolSize) {
      int newSize = (int) Math.min((long) size + st.growBy, maxPoolSize);
      LOG.info(name + " thread pool: growing from " + size + " to " + newSize + " threads");
      resize(newSize);
      lastBusyTime = now;
      return;
    }
    if (getActiveCount() >= size || !getQueue().isEmpty()) {
      lastBusyTime = now;
      return;
    }
    if (size > initialThreads && st.shrinkBy > 0 && now - lastBusyTime > st.idleMillis) {
      int newSize = Math.max(size - st.shrinkBy, initialThreads);
      LOG.info(name + " thread pool: shrinking from " + size + " to " + newSize + " threads");
      resize(newSize);
      lastBusyTime = now;
    }
  }

  /**
   * Idle threads plus room left in the backlog; 0 when the pool is full.
   */
  public int getNumOfFreeSlots() {
    long free = (long) getCorePoolSize() - getActiveCount() + backlog - getQueue().size();
    return (int) Math.max(0, Math.min(free, Integer.MAX_VALUE));
  }

  /**
   * False when the backlog is full, or when the pool can grow no more and its oldest queued task
   * has already waited longer than the current stage allows.
   */
  public boolean canProcessRequest() {
    if (getQueue().size() >= backlog) {
      return false;
    }
    int size = getCorePoolSize();
    if (size < maxPoolSize) {
      return true;
    }
    return oldestWaitMillis(System.currentTimeMillis()) <= stage(size).waitMillis;
  }

  @Override
  public String toString() {
    return name + " thread pool (" + getCorePoolSize() + " threads, " + getActiveCount()
        + " active, " + getQueue().size() + " queued)";
  }
}
