/*
 * Gathers alarm figures for the metrics by polling the CLDB server's alarm state and writing them
 * into one long-lived AlarmMetrics protobuf builder. poll() walks every AlarmId and routes it by
 * name prefix to a reader. The reader either asks the server singleton for a cluster-wide flag or
 * counts the volumes, nodes or AEs that have the alarm raised. A writer then maps the id to one
 * builder field. build() snapshots the builder and reset() empties it, so a caller polls, builds,
 * then resets to start the next period. Values are written only when raised or above zero, so
 * nothing a poll sets is undone by a later poll until reset().
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.AeMap;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.VolumeInfoInMemory;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.topology.Server;
import com.galvitor.fs.proto.Common;

public class AlarmMetricsBuilder implements MetricsBuilder<MetricsProto.AlarmMetrics>, MetricsBuilder.MetricsPoller {

  /**
   * Accumulates across polls and is emptied only by reset().
   */
  private MetricsProto.AlarmMetrics.Builder builder;

  public AlarmMetricsBuilder() {
    builder = MetricsProto.AlarmMetrics.newBuilder();
  }

  @Override
  public MetricsProto.AlarmMetrics build() {
    // Builds from a clone so the returned message is detached and the live builder keeps its
    // values for further polls.
    return builder.clone().build();
  }

  @Override
  public void reset() {
    // clear() returns every field to its default, so flags go back to false and counts to zero.
    builder.clear();
  }

  @Override
  public MetricChangeListener getMetricChangeListener() {
    // This builder takes no pushed values, so callers must check for null before using a listener.
    return null;
  }

  @Override
  public MetricsPoller getMetricsPoller() {
    // Returns itself as the poller, which is the only way its fields get filled.
    return this;
  }

  @Override
  public void poll() {
    // Every enum constant is visited on each poll. The name prefix picks the scope, and constants
    // with any other prefix are skipped.
    for(Common.AlarmId id : Common.AlarmId.values()) {
      if(id.toString().startsWith("CLUSTER_")) {
        // Cluster alarms are a single yes/no; the other three scopes report how many objects have
        // the alarm raised.
        addClusterAlarmToMetrics(id, getClusterAlarmState(id));
      } else if(id.toString().startsWith("NODE_")) {
        addNodeAlarmToMetrics(id, getNodeAlarmCount(id));
      } else if(id.toString().startsWith("VOLUME_")) {
        addVolumeAlarmToMetrics(id, getVolumeAlarmCount(id));
      } else if(id.toString().startsWith("AE_")) {
        addAeAlarmToMetrics(id, getAeAlarmCount(id));
      }
    }
  }

  private void addClusterAlarmToMetrics(Common.AlarmId alarmId, boolean alarmState) {
    // A false state writes nothing, so a flag set by an earlier poll stays true until reset().
    if(alarmState) {
      // Ids with the CLUSTER_ prefix but no case here fall to default and are not reported.
      switch (alarmId) {
        case CLUSTER_ALARM_UPGRADE_IN_PROGRESS:
          builder.setUpgradeInProgressAlarm(true);
          break;
        case CLUSTER_ALARM_UNASSIGNED_VIRTUAL_IPS:
          builder.setUnassignedVIPsAlarm(true);
          break;
        case CLUSTER_ALARM_LICENSE_NEAR_EXPIRATION:
          builder.setLicenseNearExpirationAlarm(true);
          break;
        case CLUSTER_ALARM_LICENSE_EXPIRED:
          builder.setLicenseExpiredAlarm(true);
          break;
        case CLUSTER_ALARM_CLUSTER_ALMOST_FULL:
          builder.setClusterAlmostFullAlarm(true);
          break;
        case CLUSTER_ALARM_CLUSTER_FULL:
          builder.setClusterFullAlarm(true);
          break;
        case CLUSTER_ALARM_SMTP_UPDATE_PASSWORD:
          builder.setSmtpUpdatePasswordAlarm(true);
        default:
          break;
      }
    }
  }

  private void addNodeAlarmToMetrics(Common.AlarmId alarmId, int alarmCount) {
    // A zero count writes nothing. For example, a count of 3 from one poll and 0 from the next
    // leaves the field at 3 until reset().
    if(alarmCount > 0) {
      // Each case overwrites its field with the latest nonzero count rather than adding to it.
      switch (alarmId) {
        case NODE_ALARM_DEBUG_LOGGING:
          builder.setNumDebugLoggingAlarms(alarmCount);
          break;
        case NODE_ALARM_DISK_FAILURE:
          builder.setNumDiskFailureAlarms(alarmCount);
          break;
        case NODE_ALARM_VERSION_MISMATCH:
          builder.setNumVersionMismatchAlarms(alarmCount);
          break;
        case NODE_ALARM_TIME_SKEW:
          builder.setNumTimeSkewAlarms(alarmCount);
          break;
        case NODE_ALARM_HB_PROCESSING_SLOW:
          builder.setNumHbProcessingSlowAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_CLDB_DOWN:
          builder.setNumCldbDownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_FILESERVER_DOWN:
          builder.setNumFileServerDownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_JT_DOWN:
          builder.setNumJTDownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_TT_DOWN:
          builder.setNumTTDownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_HBMASTER_DOWN:
          builder.setNumHbMasterDownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_HBREGION_DOWN:
          builder.setNumHbRegionDownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_NFS_DOWN:
          builder.setNumNfsDownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_NFS4_DOWN:
          builder.setNumNfs4DownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_WEBSERVER_DOWN:
          builder.setNumWebserverDownAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_HOSTSTATS_DOWN:
          builder.setNumHostStatsDownAlarms(alarmCount);
          break;
        case NODE_ALARM_ROOT_PARTITION_FULL:
          builder.setNumRootPartitionFullAlarms(alarmCount);
          break;
        case NODE_ALARM_OPT_MAPR_FULL:
          builder.setNumOptMapRFullAlarms(alarmCount);
          break;
        case NODE_ALARM_CORE_PRESENT:
          builder.setNumCorePresentAlarms(alarmCount);
          break;
        case NODE_ALARM_HIGH_MFS_MEMORY:
          builder.setNumHighMfsMemoryAlarms(alarmCount);
          break;
        case NODE_ALARM_PAM_MISCONFIGURED:
          builder.setNumPamMisconfiguredAlarms(alarmCount);
          break;
        case NODE_ALARM_TT_LOCALDIR_FULL:
          builder.setNumTTLocaldirFullAlarms(alarmCount);
          break;
        case NODE_ALARM_NO_HEARTBEAT:
          builder.setNumNoHeartbeatAlarms(alarmCount);
          break;
        case NODE_ALARM_MAPRUSER_MISMATCH:
          builder.setNumMaprUserMismatchAlarms(alarmCount);
          break;
        case NODE_ALARM_DUPLICATE_HOSTID:
          builder.setNumDuplicateHostIdAlarms(alarmCount);
          break;
        case NODE_ALARM_METRICS_WRITE_PROBLEM:
          builder.setNumMetricsWriteProblemAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_HUE_DOWN:
          builder.setNumHueAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_HTTPFS_DOWN:
          builder.setNumHttpfsAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_BEESWAX_DOWN:
          builder.setNumBeeswaxAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_HIVEMETA_DOWN:
          builder.setNumHiveMetaAlarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_HS2_DOWN:
          builder.setNumHs2Alarms(alarmCount);
          break;
        case NODE_ALARM_SERVICE_OOZIE_DOWN:
          builder.setNumOozieAlarms(alarmCount);
          break;
        default:
          break;
      }
    }
  }

  private void addVolumeAlarmToMetrics(Common.AlarmId alarmId, int alarmCount) {
    // Same rule as the node writer: only counts above zero are written, and unmatched VOLUME_ ids
    // are dropped.
    if (alarmCount > 0) {
      switch (alarmId) {
        case VOLUME_ALARM_SNAPSHOT_FAILURE:
          builder.setNumSnapshotFailureAlarms(alarmCount);
          break;
        case VOLUME_ALARM_MIRROR_FAILURE:
          builder.setNumMirrorFailureAlarms(alarmCount);
          break;
        case VOLUME_ALARM_DATA_UNDER_REPLICATED:
          builder.setNumDataUnderReplicatedAlarms(alarmCount);
          break;
        case VOLUME_ALARM_DATA_UNAVAILABLE:
          builder.setNumDataUnavailableAlarms(alarmCount);
          break;
        case VOLUME_ALARM_ADVISORY_QUOTA_EXCEEDED:
          builder.setNumAdvisoryQuotaExceededAlarms(alarmCount);
          break;
        case VOLUME_ALARM_QUOTA_EXCEEDED:
          builder.setNumQuotaExceededAlarms(alarmCount);
          break;
        case VOLUME_ALARM_NO_NODES_IN_TOPOLOGY:
          builder.setNumNoNodesInTopologyAlarms(alarmCount);
          break;
        case VOLUME_ALARM_TOPOLOGY_ALMOST_FULL:
          builder.setNumTopologyAlmostFullAlarms(alarmCount);
          break;
        case VOLUME_ALARM_TOPOLOGY_FULL:
          builder.setNumTopologyFullAlarms(alarmCount);
          break;
        case VOLUME_ALARM_INODES_EXCEEDED:
          builder.setNumInodesExceededAlarms(alarmCount);
          break;
        case VOLUME_ALARM_DATA_CONTAINERS_NONLOCAL:
          builder.setNumContainerNonLocalAlarams(alarmCount);
          break;
        case VOLUME_ALARM_CANNOT_MIRROR:
          builder.setNumVolumesCannotMirror(alarmCount);
          break;
        default:
          break;
      }
    }
  }

  private void addAeAlarmToMetrics(Common.AlarmId alarmId, int alarmCount) {
    // Only the two listed AE ids have fields; other AE_ ids are dropped.
    if(alarmCount > 0) {
      switch (alarmId) {
        case AE_ALARM_AEADVISORY_QUOTA_EXCEEDED:
          builder.setNumAeAdvQuotaExceededAlarms(alarmCount);
          break;
        case AE_ALARM_AEQUOTA_EXCEEDED:
          builder.setNumAeQuotaExceededAlarms(alarmCount);
          break;
        default:
          break;
      }
    }
  }

  private boolean getClusterAlarmState(Common.AlarmId alarmId) {
    // A missing alarm message is read as not raised.
    Common.AlarmMsg alarmMsg = CLDBServerHolder.getInstance().getAlarmHandle().getAlarmMsg(alarmId);
    return (alarmMsg != null) ? alarmMsg.getAlarmState() : false;
  }

  private int getAeAlarmCount(Common.AlarmId alarmId) {
    CLDBServer cldb = CLDBServerHolder.getInstance();
    int volumesWithAlarmCount = 0;
    // Walks the AEs from getAeList() and counts those whose in-memory info has the alarm raised.
    // An entry with no in-memory info is skipped rather than counted.
    for (CLDBProto.AeProperties props : cldb.getAeMap().getAeList()) {
      AeMap.AeInfoInMemory aeInfoInMemory = cldb.getAeMap().getAeInfoInMemory(props.getAeKey());
      if (aeInfoInMemory != null && (aeInfoInMemory.getAlarmHandle().getAlarmState(alarmId))) {
        volumesWithAlarmCount++;
      }
    }
    return volumesWithAlarmCount;
  }

  private int getVolumeAlarmCount(Common.AlarmId alarmId) {
    CLDBServer cldb = CLDBServerHolder.getInstance();
    int volumesWithAlarmCount = 0;
    // Only volumes named by the alarms summary list are checked, not the whole volume map, and an
    // id with no in-memory info is skipped. For example, a list of 3, 7 and 9 where 7 has no info
    // and only 3 has the alarm raised gives 1. The list is walked once per VOLUME_ id on each
    // poll.
    for(int vId : cldb.getAlarmsSummaryHandle().getVolumeList()) {
      VolumeInfoInMemory volumeInfoInMemory = cldb.getVolumeMap().getVolumeInfoInMemory(vId);
      if(volumeInfoInMemory != null && volumeInfoInMemory.getAlarmHandle().getAlarmState(alarmId)) {
        volumesWithAlarmCount++;
      }
    }
    return volumesWithAlarmCount;
  }

  private int getNodeAlarmCount(Common.AlarmId alarmId) {
    CLDBServer cldb = CLDBServerHolder.getInstance();
    int nodesWithAlarmCount = 0;
    // Hosts come from the alarms summary node list and are looked up in the topology. A host the
    // topology does not know is skipped.
    for(String host : cldb.getAlarmsSummaryHandle().getNodeList()) {
      Server server = cldb.getTopologyHandle().getServer(host);
      if(server != null && server.getAlarmHandle().getAlarmState(alarmId, null)) {
        nodesWithAlarmCount++;
      }
    }
    return nodesWithAlarmCount;
  }
}
