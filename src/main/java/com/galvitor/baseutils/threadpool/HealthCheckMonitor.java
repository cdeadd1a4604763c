package com.galvitor.baseutils.threadpool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A daemon thread that calls healthCheck() on every registered object once per interval (half
 * a second, below the delays the checks treat as a stall). A check that throws is logged and does
 * not stop the others.
 */
public class HealthCheckMonitor extends Thread {
  private static final Log LOG = LogFactory.getLog(HealthCheckMonitor.class);
  static final long INTERVAL_MILLIS = 500;

  private final List<HealthCheck> checks = new CopyOnWriteArrayList<HealthCheck>();
  private volatile boolean stopped = false;

  public HealthCheckMonitor(String name) {
    super(name);
    setDaemon(true);
  }

  public void monitorHealth(HealthCheck check) {
    if (check != null) {
      checks.add(check);
    }
  }

  /** Runs every registered check once. */
  void checkAll() {
    for (HealthCheck check : checks) {
      try {
        check.healthCheck();
      } catch (Throwable t) {
        LOG.error("healthCheck of " + check + " failed", t);
      }
    }
  }

  public void shutdown() {
    stopped = true;
    interrupt();
  }

  @Override
  public void run() {
    while (!stopped) {
      checkAll();
      try {
        Thread.sleep(INTERVAL_MILLIS);
      } catch (InterruptedException e) {
        if (stopped) {
          return;
        }
      }
    }
  }
}
