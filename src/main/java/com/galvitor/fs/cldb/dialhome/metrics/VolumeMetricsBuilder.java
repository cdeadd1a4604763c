/*
 * Keeps one VolumeMetrics builder whose counts and sizes only grow between resets. poll merges
 * each summary field as a maximum, build returns the current values, and reset clears them.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;

/**
 * Collects volume metrics by polling the volume summary. Each count holds the largest value seen
 * since the last reset.
 */
public class VolumeMetricsBuilder implements MetricsBuilder<MetricsProto.VolumeMetrics>, MetricsBuilder.MetricsPoller {

  private MetricsProto.VolumeMetrics.Builder builder;

  public VolumeMetricsBuilder() {
    builder = MetricsProto.VolumeMetrics.newBuilder();
  }

  @Override
  public synchronized MetricsProto.VolumeMetrics build() {
    // Builds from a clone, so the live builder keeps taking later polls.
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
    // The summary is read outside the lock; only the merge below is synchronized.
    CLDBProto.VolumeInfoSummary summary = CLDBServerHolder.getInstance().getVolumeMap().volumeSummary();
    synchronized (this) {
      builder.setNumVolumes(Math.max(summary.getTotalCount(), builder.getNumVolumes()));
      builder.setNumMountedVolumes(Math.max(summary.getMountedCount(), builder.getNumMountedVolumes()));
      // Integer division drops the remainder: 2047 MB gives 1 GB, and anything under 1024 MB gives
      // 0.
      builder.setTotalSizeGB(Math.max(summary.getTotalSizeMB() / 1024, builder.getTotalSizeGB()));
      builder.setTotalLogicalSizeGB(Math.max(summary.getTotalLogicalSizeMB() / 1024,
          builder.getTotalLogicalSizeGB()));
    }
  }
}
