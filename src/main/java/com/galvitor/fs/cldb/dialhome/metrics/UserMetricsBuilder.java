package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;

/**
 * Collects the number of accountable entities (users and groups) by polling the AE map. Each
 * count holds the largest value seen since the last reset.
 */
public class UserMetricsBuilder implements MetricsBuilder<MetricsProto.UserMetrics>, MetricsBuilder.MetricsPoller {

  private MetricsProto.UserMetrics.Builder builder;

  public UserMetricsBuilder() {
    builder = MetricsProto.UserMetrics.newBuilder();
  }

  @Override
  public synchronized MetricsProto.UserMetrics build() {
    return builder.clone().build();
  }

  @Override
  public synchronized void reset() {
    builder.clear();
  }

  @Override
  public MetricChangeListener getMetricChangeListener() {
    return null;
  }

  @Override
  public MetricsPoller getMetricsPoller() {
    return this;
  }

  @Override
  public void poll() {
    int numUsers = 0;
    int numGroups = 0;
    // The AE key type is false for a user and true for a group.
    for (CLDBProto.AeProperties props : CLDBServerHolder.getInstance().getAeMap().getAeList()) {
      if (props.getAeKey().getType()) {
        numGroups++;
      } else {
        numUsers++;
      }
    }
    synchronized (this) {
      builder.setNumUsers(Math.max(numUsers, builder.getNumUsers()));
      builder.setNumGroups(Math.max(numGroups, builder.getNumGroups()));
    }
  }
}
