/*
 * Counts the nodes listed under each service name in the ZooKeeper services map. For each name it
 * keeps the peak count seen across polls. build turns the counts into a ServiceMetrics message,
 * and reset clears them. All three methods share one map under this object's lock.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.baseutils.zookeeper.ZKDataRetrieval;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.zookeeper.ZKServiceDataWrapper;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Collects, by polling the services registered in ZooKeeper, how many nodes run each service.
 * Each count holds the largest value seen since the last reset.
 */
public class ServiceMetricsBuilder implements MetricsBuilder<MetricsProto.ServiceMetrics>, MetricsBuilder.MetricsPoller {
  private static final Log LOG = LogFactory.getLog(ServiceMetricsBuilder.class);

  // service name -> largest number of nodes seen running it
  private final Map<String, Integer> serviceNodes = new TreeMap<String, Integer>();

  /**
   * Entries come out sorted by service name because the map is a TreeMap; an empty map gives a
   * message with no services.
   */
  @Override
  public synchronized MetricsProto.ServiceMetrics build() {
    MetricsProto.ServiceMetrics.Builder builder = MetricsProto.ServiceMetrics.newBuilder();
    for (Map.Entry<String, Integer> e : serviceNodes.entrySet()) {
      builder.addServices(MetricsProto.ServiceMetrics.ServiceNodes.newBuilder()
          .setName(e.getKey()).setNumNodes(e.getValue()));
    }
    return builder.build();
  }

  @Override
  public synchronized void reset() {
    serviceNodes.clear();
  }

  /**
   * Returns null because this builder takes no change events; only poll feeds it.
   */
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
    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    // Without ZooKeeper the registered services are unknown and nothing is recorded.
    if (!conf.zkConnected) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Couldn't obtain the services because zk is not configured.");
      }
      return;
    }
    ZKDataRetrieval zkWatcher = ZKServiceDataWrapper.getZkWatcher(conf.CLDB_ZOOKEEPER_SERVERS);
    // A missing watcher is treated like a missing map, and the poll ends with no change.
    Map<String, List<String>> services = (zkWatcher == null) ? null : zkWatcher.getServicesMap();
    if (services == null) {
      return;
    }
    // Only the merge holds the lock, so a slow ZooKeeper read does not block build or reset.
    synchronized (this) {
      for (Map.Entry<String, List<String>> e : services.entrySet()) {
        // A null node list counts as 0. For example, an earlier 3 and a new 2 keep 3. A service
        // missing from this poll keeps its old count until reset.
        int numNodes = (e.getValue() == null) ? 0 : e.getValue().size();
        Integer prev = serviceNodes.get(e.getKey());
        serviceNodes.put(e.getKey(), (prev == null) ? numNodes : Math.max(prev, numNodes));
      }
    }
  }
}
