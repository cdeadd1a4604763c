/*
 * Holds cluster-wide size and usage figures pushed in through onValueChange(). At build() time it
 * completes them with the cluster id and the user data size read from the volume map. A pushed
 * value is kept only if it exceeds what the builder already holds, so between resets each field
 * carries the peak reported. build() writes into the live builder before cloning it, so those two
 * fields stay set after the call.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.license.LicenseManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClusterMetricsBuilder implements MetricsBuilder<MetricsProto.ClusterMetrics>, MetricsBuilder.MetricChangeListener {

  private static Logger LOG = LogManager.getLogger(ClusterMetricsBuilder.class);

  private MetricsProto.ClusterMetrics.Builder builder;

  public ClusterMetricsBuilder() {
    builder = MetricsProto.ClusterMetrics.newBuilder();
  }

  // fieldNumber is the ClusterMetrics proto field number
  public void onValueChange(int fieldNumber, Object value) {
    // A value whose string form is not a plain int makes parseInt throw NumberFormatException
    // before the builder is touched.
    int v = Integer.parseInt(value.toString());
    // Each known field keeps the larger of old and new. For example, reports of 12 then 8 for
    // field 2 leave numNodes at 12. Unknown field numbers are only logged.
    switch(fieldNumber) {
      case 7:
        builder.setMemTotalGB(Math.max(v, builder.getMemTotalGB()));
        break;
      case 5:
        builder.setDiskTotalGB(Math.max(v, builder.getDiskTotalGB()));
        break;
      case 2:
        builder.setNumNodes(Math.max(v, builder.getNumNodes()));
        break;
      case 9:
        builder.setNumCpuTotal(Math.max(v, builder.getNumCpuTotal()));
        break;
      case 8:
        builder.setCpuUtilPercent(Math.max(v, builder.getCpuUtilPercent()));
        break;
      case 4:
        builder.setDiskUtilGB(Math.max(v, builder.getDiskUtilGB()));
        break;
      case 6:
        builder.setMemUtilGB(Math.max(v, builder.getMemUtilGB()));
        break;
      case 3:
        // build() overwrites this field unconditionally, so values pushed here do not reach the
        // output.
        builder.setUserDataUnCompressedGB(Math.max(v, builder.getUserDataUnCompressedGB()));
        break;
      default:
        LOG.warn("Received value change notification for unknown field. Field number: " +
                fieldNumber + ", value: " + value.toString());
    }
  }

  @Override
  public MetricsProto.ClusterMetrics build() {
    builder.setClusterId(LicenseManager.getInstance().getClusterID());

    CLDBProto.VolumeInfoSummary volumeSummary = CLDBServerHolder.getInstance().getVolumeMap().volumeSummary();
    // Integer division rounds down, so 5000 MB gives 4 GB.
    long totalLogicalSizeGB = volumeSummary.getTotalLogicalSizeMB()/1024;
    builder.setUserDataUnCompressedGB((int) totalLogicalSizeGB);
    return builder.clone().build();
  }

  public void reset() {
    // This also clears the cluster id, which the next build() sets again.
    builder.clear();
  }

  @Override
  public MetricChangeListener getMetricChangeListener() {
    return this;
  }

  @Override
  public MetricsPoller getMetricsPoller() {
    return null;
  }
}
