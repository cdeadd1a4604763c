/*
 * Holds one shared instance of each metric builder, created when the class loads, and returns that
 * same instance on every call. Because the instances are shared, values pushed or polled through
 * any reference show up in every later build(). Any reset() likewise clears them for all callers.
 * getAllBuilders() returns a new list on each call, holding all eight builders in a fixed order
 * with the snapshot builder first, so a caller can poll, build or reset them together.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;

import java.util.ArrayList;
import java.util.List;

public class MetricsBuilderFactory {

  /**
   * Static initialization builds every builder up front, including any a caller never asks for.
   */
  private static MetricsBuilder<MetricsProto.MetricsSnapshot> metricsSnapBuilder = new MetricsSnapshotBuilder();
  private static MetricsBuilder<MetricsProto.ClusterMetrics> clusterMetricsBuilder = new ClusterMetricsBuilder();
  private static MetricsBuilder<MetricsProto.VolumeMetrics> volumeMetricsBuilder = new VolumeMetricsBuilder();
  private static MetricsBuilder<MetricsProto.AlarmMetrics> alarmMetricsBuilder = new AlarmMetricsBuilder();
  private static MetricsBuilder<MetricsProto.ServiceMetrics> serviceMetricsBuilder = new ServiceMetricsBuilder();
  private static MetricsBuilder<MetricsProto.UserMetrics> userMetricsBuilder = new UserMetricsBuilder();
  private static MetricsBuilder<MetricsProto.ReplicationMetrics> replicationMetricsBuilder = new ReplicationMetricsBuilder();
  private static MetricsBuilder<MetricsProto.MapReduceMetrics> mapReduceMetricsBuilder = new MapReduceMetricsBuilder();

  public static MetricsBuilder<MetricsProto.MetricsSnapshot> getMetricsSnapshotBuilder() {
    return metricsSnapBuilder;
  }

  public static MetricsBuilder<MetricsProto.ClusterMetrics> getClusterMetricsBuilder() {
    return clusterMetricsBuilder;
  }

  public static MetricsBuilder<MetricsProto.VolumeMetrics> getVolumeMetricsBuilder() {
    return volumeMetricsBuilder;
  }

  public static MetricsBuilder<MetricsProto.AlarmMetrics> getAlarmMetricsBuilder() {
    return alarmMetricsBuilder;
  }

  public static MetricsBuilder<MetricsProto.ServiceMetrics> getServiceMetricsBuilder() {
    return serviceMetricsBuilder;
  }

  public static MetricsBuilder<MetricsProto.UserMetrics> getUserMetricsBuilder() {
    return userMetricsBuilder;
  }

  public static MetricsBuilder<MetricsProto.ReplicationMetrics> getReplicationMetricsBuilder() {
    return replicationMetricsBuilder;
  }

  public static MetricsBuilder<MetricsProto.MapReduceMetrics> getMapReduceMetricsBuilder() {
    return mapReduceMetricsBuilder;
  }

  /**
   * Changing the returned list does not affect the factory, but the builders it holds are the
   * shared instances.
   */
  public static List<MetricsBuilder<?>> getAllBuilders() {
    List<MetricsBuilder<?>> builders = new ArrayList<MetricsBuilder<?>>();
    builders.add(metricsSnapBuilder);
    builders.add(clusterMetricsBuilder);
    builders.add(volumeMetricsBuilder);
    builders.add(alarmMetricsBuilder);
    builders.add(serviceMetricsBuilder);
    builders.add(userMetricsBuilder);
    builders.add(replicationMetricsBuilder);
    builders.add(mapReduceMetricsBuilder);
    return builders;
  }

}
