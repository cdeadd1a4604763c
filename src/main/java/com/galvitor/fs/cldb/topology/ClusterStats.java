/*
 * Keeps running cluster-wide totals of storage, memory, CPU, database replication bytes, stream
 * bytes and container counts, built by adding and subtracting each file server's heartbeat stats.
 * updateClusterStats with isAdd true folds one server's stats in, and with false takes them back
 * out. The two-argument form replaces a server's previous stats with its new ones. After every
 * change the totals are pushed to the CLDB metrics gauges and, when dial-home reporting is
 * enabled, to the cluster metrics builder's listener. A shared instance is kept in INSTANCE and
 * returned by getInstance.
 */
package com.galvitor.fs.cldb.topology;

import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.counters.CLDBMetrics;
import com.galvitor.fs.cldb.counters.CLDBMetricsHolder;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsBuilder;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsBuilderFactory;
import com.galvitor.fs.cldb.dialhome.metrics.MetricsManager;
import com.galvitor.fs.cldb.proto.CLDBProto;

public class ClusterStats {

    /******
     * Total cluster capacity in MB
     */
    private long clusterCapacity = 0;

    /******
     * Cluster MB used
     */
    private long clusterUsed = 0;

    /******
     * Cluster MB available
     */
    private long clusterAvailable = 0;

    /******
     * Cluster percentage used
     */
    private int clusterUsedPercentage = 0;

    /******
     * Total cluster memory capacity
     */
    private long clusterMemCapacity = 0;

    /******
     * Cluster memory used
     */
    private long clusterMemUsed = 0;

    /******
     * Cluster CPU idle
     */
    private int clusterCpuIdle = 0;

    /******
     * Cluster CPU total
     */
    private int clusterCpuTotal = 0;

    /******
     * Number of nodes whose stats are counted
     */
    private int clusterNumNodes = 0;

    /**
     * Sum over nodes of CPUs in use, each node adding its CPU count times its busy fraction, so it
     * is fractional; see the worked example in updateClusterStats.
     */
    private double clusterCpuUsed = 0;

    /*****
     * Number of DB Replication bytes received
     */
    private long clusterDbReplBytesReceived = 0;

    /*****
     * Number of DB Replication bytes sent
     */
    private long clusterDbReplBytesSent = 0;

    /*****
     * Number of stream bytes produced
     */
    private long clusterStreamBytesProduced = 0;

    /*****
     * Number of stream bytes consumed
     */
    private long clusterStreamBytesConsumed = 0;

    /*****
     * Total number of reported containers
     */
    private long totalReportedContainers = 0;

    /*****
     * Total number of reported stale containers
     */
    private long totalStaleContainers = 0;

    /**
     * Metrics holder fetched once in the constructor; every update rewrites its cluster gauges.
     */
    private final CLDBMetrics metrics;

    private static ClusterStats INSTANCE = new ClusterStats();

    public static ClusterStats getInstance() {
        return INSTANCE;
    }

    public ClusterStats() {
        metrics = CLDBMetricsHolder.getInstance();
    }

    /**
     * Adds or subtracts one heartbeat's values, under the object lock. Totals stay correct only if
     * each removal passes exactly the stats that were added earlier for that server; otherwise
     * sums and clusterNumNodes drift and can go negative.
     */
    public synchronized void updateClusterStats(CLDBProto.FileServerHeartbeatStats buf, boolean isAdd) {
        if (isAdd) {
            clusterCapacity += buf.getServerCapacitySizeMB();
            clusterUsed += buf.getServerUsedSizeMB();
            clusterAvailable += buf.getServerAvailableSizeMB();
            clusterMemCapacity += buf.getMemoryTotalMB();
            clusterMemUsed += buf.getMemoryUsedMB();
            // Idle percentages are summed as plain numbers, not weighted by CPU count; the cpuBusy
            // calculation below relies on this.
            clusterCpuIdle += buf.getCpuIdle();
            clusterCpuTotal += buf.getCpuCount();
            // Example: 8 CPUs at 25 percent idle adds 8 * (100.0 - 25) / 100 = 6.0 busy CPUs.
            clusterCpuUsed += buf.getCpuCount() * (100.0 - buf.getCpuIdle()) / 100;
            clusterDbReplBytesReceived += buf.getDbReplBytesReceived();
            clusterDbReplBytesSent += buf.getDbReplBytesSent();
            clusterStreamBytesProduced += buf.getStreamBytesProduced();
            clusterStreamBytesConsumed += buf.getStreamBytesConsumed();
            totalReportedContainers += buf.getNumContainers();
            totalStaleContainers += buf.getNumStaleContainers();
            ++clusterNumNodes;
        } else {
            clusterCapacity -= buf.getServerCapacitySizeMB();
            clusterUsed -= buf.getServerUsedSizeMB();
            clusterAvailable -= buf.getServerAvailableSizeMB();
            clusterMemCapacity -= buf.getMemoryTotalMB();
            clusterMemUsed -= buf.getMemoryUsedMB();
            clusterCpuIdle -= buf.getCpuIdle();
            clusterCpuTotal -= buf.getCpuCount();
            clusterCpuUsed -= buf.getCpuCount() * (100.0 - buf.getCpuIdle()) / 100;
            clusterDbReplBytesReceived -= buf.getDbReplBytesReceived();
            clusterDbReplBytesSent -= buf.getDbReplBytesSent();
            clusterStreamBytesProduced -= buf.getStreamBytesProduced();
            clusterStreamBytesConsumed -= buf.getStreamBytesConsumed();
            totalReportedContainers -= buf.getNumContainers();
            totalStaleContainers -= buf.getNumStaleContainers();
            --clusterNumNodes;
        }
        // The stored percentage is recomputed only on an add, so after a removal it keeps the
        // previous value until the next add. Example: 250000 MB used of 1000000 MB gives 25; zero
        // capacity gives 100, whereas getClusterUsedPercentage2 gives 0.
        if (isAdd) {
            if (clusterCapacity == 0) {
                clusterUsedPercentage = 100;
            } else {
                clusterUsedPercentage = (int) ((clusterUsed * 100) / clusterCapacity);
            }
        }
        // Integer division truncates when converting MB to GB, so 1500 MB reports as 1 GB.
        metrics.clusterUsedSizeGB.set(clusterUsed / 1024);
        metrics.clusterCapacitySizeGB.set(clusterCapacity / 1024);
        metrics.clusterAvailableSizeGB.set(clusterAvailable / 1024);
        metrics.clusterMemoryCapacityMB.set(clusterMemCapacity);
        metrics.clusterMemoryUsedMB.set(clusterMemUsed);

        // The node count comes from Topology, not from clusterNumNodes. It feeds both the
        // dial-home node value and the cpuBusy average below.
        int nodes = Topology.getInstance().getNumNodes();
        MetricsManager metricsManager =
                CLDBServerHolder.getInstance().getDialHomeMetricsManager();
        // Dial-home values are sent only when a metrics manager exists and its status is ENABLED.
        if (metricsManager != null && metricsManager.getStatus().equals(CLDBProto.DialHomeStatus.ENABLED)) {
            MetricsBuilder.MetricChangeListener listener =
                    MetricsBuilderFactory.getClusterMetricsBuilder().getMetricChangeListener();
            listener.onValueChange(2, nodes);
            listener.onValueChange(5,
                    clusterCapacity / 1024);
            listener.onValueChange(4, clusterUsed / 1024);
            listener.onValueChange(7,
                    clusterMemCapacity / 1024);
            listener.onValueChange(6,
                    clusterMemUsed / 1024);
            // Percent of all CPUs busy: 6.0 busy out of 16 total gives (int) 37.5 = 37.
            listener.onValueChange(8,
                    (int) (100.0 * clusterCpuUsed / clusterCpuTotal));
            listener.onValueChange(9, clusterCpuTotal);
        }

        // Average busy percent per node from the summed idle percentages. Example: two nodes idle
        // at 80 and 60 give (200 - 140) / 2 = 30. A node count of zero or less yields 0, which
        // avoids division by zero.
        int cpuBusy = nodes <= 0 ? 0 : ((100 * nodes - clusterCpuIdle) / nodes);
        metrics.clusterCpuBusy.set(cpuBusy);
        metrics.clusterCpuTotal.set(clusterCpuTotal);
    }

    /**
     * Removes the old stats and then adds the new ones inside one synchronized call. The inner
     * calls re-enter the same lock, so other synchronized callers never see the server's stats
     * missing between the two steps.
     */
    public synchronized void updateClusterStats(CLDBProto.FileServerHeartbeatStats oldStats,
                                                CLDBProto.FileServerHeartbeatStats newStats) {
        updateClusterStats(oldStats, false);
        updateClusterStats(newStats, true);
    }

    public long getClusterMemCapacityMB() {
        return clusterMemCapacity;
    }

    public long getClusterMemUsedMB() {
        return clusterMemUsed;
    }

    public long getClusterCpuIdle() {
        return clusterCpuIdle;
    }

    public long getClusterCpuTotal() {
        return clusterCpuTotal;
    }

    public int getClusterNumNodes() {
        return clusterNumNodes;
    }

    public double getClusterCpuUsed() {
        return clusterCpuUsed;
    }

    public long getClusterCapacityMB() {
        return clusterCapacity;
    }

    public long getClusterAvailableMB() {
        return clusterAvailable;
    }

    public long getClusterUsedMB() {
        return clusterUsed;
    }

    public synchronized int getClusterUsedPercentage() {
        return clusterUsedPercentage;
    }

    public long getClusterDbReplBytesReceived() {
        return clusterDbReplBytesReceived;
    }

    public long getClusterDbReplBytesSent() {
        return clusterDbReplBytesSent;
    }

    public long getClusterStreamBytesProduced() {
        return clusterStreamBytesProduced;
    }

    public long getClusterStreamBytesConsumed() {
        return clusterStreamBytesConsumed;
    }

    /**
     * Computes the percentage from the current totals on every call rather than reading the stored
     * field. It returns 0 for zero capacity; for example, 300 used of 1000 gives 30.
     */
    public int getClusterUsedPercentage2() {
        return (clusterCapacity == 0) ? 0 : (int) ((clusterUsed * 100) / clusterCapacity);
    }

    public long getTotalReportedContainers() {
        return totalReportedContainers;
    }

    public long getTotalStaleContainers() {
        return totalStaleContainers;
    }
}
