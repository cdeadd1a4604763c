/*
 * Contract shared by the metric builders: build a message, reset, and expose a push listener or a
 * poll hook, either possibly null.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

public interface MetricsBuilder<T> {
  T build();

  void reset();

  public MetricChangeListener getMetricChangeListener();

  public MetricsPoller getMetricsPoller();

  interface MetricChangeListener {
    void onValueChange(int fieldNumber, Object value);
  }

  interface MetricsPoller {
    void poll();
  }
}
