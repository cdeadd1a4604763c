/*
 * Tests GrowingThreadPool and HealthCheckMonitor with tasks that block on a shared latch. It
 * covers staged growth of the core pool size after a queued task waits too long, refusal of work
 * once the backlog is full, and a monitor that keeps calling every registered check even when one
 * of them throws. Each test releases the latch and shuts down its pool or monitor in a finally
 * block, so blocked threads end even when an assertion fails.
 */
package com.galvitor.baseutils.threadpool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class GrowingThreadPoolTest {

  /**
   * The timed await keeps a task from blocking for more than ten seconds if the latch is never
   * released. An interrupt is flagged on the thread again rather than swallowed.
   */
  private static Runnable blockOn(final CountDownLatch latch) {
    return new Runnable() {
      public void run() {
        try {
          latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    };
  }

  /** A task waiting past the stage's wait time makes the health check add the stage's threads. */
  @Test
  public void growsWhenQueuedTaskWaitsTooLong() throws Exception {
    // As the assertions show, growth in the first stage takes the core size from 1 to 3. The
    // Integer.MAX_VALUE stage is the last one.
    ThreadPoolGrowth[] growth = {
      new ThreadPoolGrowth(1, 50, 2, 60000, 1),
      new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0)
    };
    GrowingThreadPool pool = new GrowingThreadPool("t", 1, growth);
    CountDownLatch release = new CountDownLatch(1);
    try {
      pool.execute(blockOn(release));
      pool.execute(blockOn(release));          // queued behind the busy thread
      pool.healthCheck();
      assertEquals("no growth before the wait time", 1, pool.getCorePoolSize());
      // Sleeping 120 ms lets the queued task wait past the stage's wait time before the second
      // check runs.
      Thread.sleep(120);
      pool.healthCheck();
      assertEquals(3, pool.getCorePoolSize());
      pool.healthCheck();                      // the last stage never grows
      assertEquals(3, pool.getCorePoolSize());
    } finally {
      release.countDown();
      pool.shutdown();
    }
  }

  /** A full backlog refuses requests; the free slots count idle threads and backlog room. */
  @Test
  public void backlogLimitsRequests() throws Exception {
    ThreadPoolGrowth[] growth = {new ThreadPoolGrowth(Integer.MAX_VALUE, 100, 0, 100, 0)};
    GrowingThreadPool pool = new GrowingThreadPool("b", 1, growth);
    pool.setBacklog(1);
    CountDownLatch release = new CountDownLatch(1);
    try {
      // One idle core thread plus a backlog of one gives 2 free slots.
      assertEquals(2, pool.getNumOfFreeSlots());
      assertTrue(pool.canProcessRequest());
      pool.execute(blockOn(release));
      pool.execute(blockOn(release));
      long deadline = System.currentTimeMillis() + 5000;
      // Waits up to five seconds for the first task to start, so that the second one counts as
      // queued and the free-slot count has settled.
      while (pool.getActiveCount() < 1 && System.currentTimeMillis() < deadline) {
        Thread.sleep(5);
      }
      assertEquals(0, pool.getNumOfFreeSlots());
      assertFalse(pool.canProcessRequest());
    } finally {
      release.countDown();
      pool.shutdown();
    }
  }

  /** The monitor keeps calling the registered checks, and one failing check stops no other. */
  @Test
  public void monitorRunsEveryCheck() throws Exception {
    // A count of 2 needs the good check to run twice, which shows the monitor keeps calling it
    // after the broken check has thrown.
    final CountDownLatch called = new CountDownLatch(2);
    HealthCheckMonitor monitor = new HealthCheckMonitor("m");
    monitor.monitorHealth(new HealthCheck() {
      public void healthCheck() {
        throw new IllegalStateException("broken check");
      }
    });
    monitor.monitorHealth(new HealthCheck() {
      public void healthCheck() {
        called.countDown();
      }
    });
    monitor.start();
    try {
      assertTrue(called.await(5, TimeUnit.SECONDS));
    } finally {
      monitor.shutdown();
    }
  }
}
