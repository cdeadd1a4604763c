package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.proto.dialhome.MetricsProto.MetricsSnapshot;
import com.galvitor.fs.license.LicenseManager;

import java.util.Date;

/**
 * Assembles one snapshot from the other shared builders. Calling build() here also calls their
 * build(), which moves the replication delta baseline forward.
 */
public class MetricsSnapshotBuilder implements MetricsBuilder<MetricsSnapshot> {

  // Proto class encompassing various types of metrics.
  private MetricsSnapshot.Builder builder = MetricsSnapshot.newBuilder();

  @Override
  public MetricsSnapshot build() {
    // Return metrics part
    builder.setClusterMetrics(MetricsBuilderFactory.getClusterMetricsBuilder().build());
    builder.setVolumeMetrics(MetricsBuilderFactory.getVolumeMetricsBuilder().build());
    builder.setAlarmMetrics(MetricsBuilderFactory.getAlarmMetricsBuilder().build());
    builder.setServiceMetrics(MetricsBuilderFactory.getServiceMetricsBuilder().build());
    builder.setUserMetrics(MetricsBuilderFactory.getUserMetricsBuilder().build());
    builder.setMapReduceMetrics(MetricsBuilderFactory.getMapReduceMetricsBuilder().build());
    builder.setReplicationMetrics(MetricsBuilderFactory.getReplicationMetricsBuilder().build());

    // Add snapshot time 
    builder.setSnapshotTime(new Date().getTime());

    // Add cluster and license IDs
    builder.setClusterId(LicenseManager.getInstance().getClusterID());
    // License IDs are appended, not replaced. Resetting between builds keeps them from repeating.
    builder.addAllLicenseIds(LicenseManager.getInstance().getLicenseIds());

    // Building from a clone leaves this builder usable for the next call.
    return builder.clone().build();
  }

  @Override
  public void reset() {
    // Clear builder.  
    builder.clear();
  }

  /**
   * A null listener and a null poller make the manager's loops skip this builder.
   */
  @Override
  public MetricChangeListener getMetricChangeListener() {
    // Metric snapshot data is not directly collectable like 
    // other metrics.
    return null;
  }

  @Override
  public MetricsPoller getMetricsPoller() {
    // Metric snapshot data is not directly collectable like 
    // other metrics.
    return null;
  }  
}
