package com.galvitor.baseutils.threadpool;

/**
 * Something a HealthCheckMonitor calls periodically to check (and adjust) itself.
 */
public interface HealthCheck {
  void healthCheck();
}
