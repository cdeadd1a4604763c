package com.galvitor.fs.cldb.dialhome.metrics;

import com.google.common.collect.Maps;
import com.galvitor.baseutils.BaseUtilsHelper;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto;
import com.galvitor.fs.cldb.zookeeper.ZKServiceDataWrapper;
import com.galvitor.security.MaprHttpURL;
import com.galvitor.baseutils.zookeeper.ZKDataRetrieval;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Implements the MetricsBuilder interface to build a MapReduceMetrics object for the dial home metrics.
 */
public class MapReduceMetricsBuilder implements MetricsBuilder<MetricsProto.MapReduceMetrics>,
        MetricsBuilder.MetricsPoller {
  private static final Log LOG = LogFactory.getLog(MapReduceMetricsBuilder.class);
  private static final String JT_SERVICE_NAME = "jobtracker";
  private static final String JT_HTTP_PORT_KEY = "jt.http.port";
  private static final String JT_MR_METRICS_URL = "/metrics?context=mapred&format=json";

  // we want to report just the difference of these values and not the absolute values. So, we
  // maintain the previous and current metric values
  private static final String JOBS_SUBMITTED = "jobs_submitted";
  private static final String JOBS_COMPLETED = "jobs_completed";
  private static final String JOBS_FAILED = "jobs_failed";
  private static final String[] METRICS = {JOBS_SUBMITTED, JOBS_COMPLETED, JOBS_FAILED};

  private MetricsProto.MapReduceMetrics.Builder builder;
  /**
   * Both maps hold metric name to count. An empty prevMetrics is how poll recognises that no
   * baseline exists yet.
   */
  private Map<String, Integer> prevMetrics = Maps.newHashMap();
  private Map<String, Integer> currMetrics = Maps.newHashMap();

  public MapReduceMetricsBuilder() {
    builder = MetricsProto.MapReduceMetrics.newBuilder();
  }

  @Override
  public synchronized MetricsProto.MapReduceMetrics build() {
    synchronized (currMetrics) {
      for (String metric : METRICS) {
        // Only increases are reported, e.g. a previous submitted count of 40 and a current one of
        // 46 report 6. A metric missing from either map, or one that did not grow, leaves its
        // field as the builder already held it until reset clears it.
        if (prevMetrics.containsKey(metric) && currMetrics.containsKey(metric) &&
                currMetrics.get(metric) > prevMetrics.get(metric)) {
          int value = currMetrics.get(metric) - prevMetrics.get(metric);
          if (metric.equals(JOBS_SUBMITTED)) {
            builder.setNumJobsSubmitted(value);
          } else if (metric.equals(JOBS_COMPLETED)) {
            builder.setNumJobsCompleted(value);
          } else if (metric.equals(JOBS_FAILED)) {
            builder.setNumJobsFailed(value);
          }
        }
      }

      // the next report is relative to the values reported now
      prevMetrics = currMetrics;
    }
    // Builds from a copy so that the builder itself is left as it is for later build calls.
    return builder.clone().build();
  }

  @Override
  public void reset() {
    builder.clear();
  }

  @Override
  public MetricsBuilder.MetricChangeListener getMetricChangeListener() {
    return null;  // we do not have to listen to any metric change
  }

  @Override
  public MetricsBuilder.MetricsPoller getMetricsPoller() {
    return this;
  }

  /*
   * Fetches the current metric values
   */
  @Override
  public void poll() {
    // A JobTracker that cannot be reached or parsed gives an empty map. The build that follows
    // makes prevMetrics empty, so the next good reading only becomes the new baseline and reports
    // nothing.
    currMetrics = getMapReduceMetrics();

    // the first time poll is called it should just set the previous metrics
    if (prevMetrics.size() == 0) {
      prevMetrics = currMetrics;
    }
  }

  /*
   * Returns a map of metric -> value for the list of metrics of interest
   */
  private Map<String, Integer> getMapReduceMetrics() {
    Map<String, Integer> mapReduceMetrics = Maps.newHashMap();
    String json = getMapReduceMetricsAsJson();
    if ((json == null) || (json.isEmpty())) {
      return mapReduceMetrics;
    }
    try {
      // Expected shape: mapred.jobtracker is an array whose first element is itself an array, and
      // element 1 of that is the object holding the counts.
      JSONObject ob = new JSONObject(json).getJSONObject("mapred");
      JSONArray jobtrackerArray = ob.getJSONArray(JT_SERVICE_NAME);
      // An empty jobtracker array returns an empty map.
      if (jobtrackerArray.length() > 0) {
        JSONObject mapredMetrics = jobtrackerArray.getJSONArray(0).getJSONObject(1);
        // If getInt throws partway through, the metrics put before the failure stay in the map,
        // and build skips the ones that are absent.
        for (String metricName : METRICS) {
          mapReduceMetrics.put(metricName, mapredMetrics.getInt(metricName));
        }
      }
    } catch (Exception e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("exception while parsing the json string: " + json, e);
      }
    }
    return mapReduceMetrics;
  }

  /*
   * Returns the MapReduce metrics as JSON string. It gets the metrics from the JobTracker via a http call. It
   * works regardless of whether JT is local to CLDB or not.
   */
  private String getMapReduceMetricsAsJson() {
    String jtMetricsUrl = getJtMetricsUrl();
    if ((jtMetricsUrl == null) || jtMetricsUrl.isEmpty()) {
      return null; // can't get the url
    }

    // get a http connection to the jt http server
    try {
      URL url = new URL(jtMetricsUrl);
      URLConnection conn = MaprHttpURL.openConnection(url);
      try (BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()))) {
        String line;
        StringBuilder builder = new StringBuilder();
        // Line breaks are dropped when lines are joined; JSON does not need them between tokens.
        while ((line = in.readLine()) != null) {
          builder.append(line);
        }
        return builder.toString();
      }
    } catch (Exception e) {
      if (LOG.isErrorEnabled()) {
        LOG.error("Exception while retrieving MR metrics via http. JT Url: " + jtMetricsUrl, e);
      }
    }
    return null;
  }

  /*
   * Returns the JobTracker metrics url by building it using the JT node and http port obtained from ZK. The url
   * has this format: URL_SCHEME + node:port/metrics?context=mapred&format=json
   */
  private String getJtMetricsUrl() {
    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    ZKDataRetrieval zkWatcher = null;

    // Without ZooKeeper there is no way to find the JobTracker, so polling yields no metrics.
    if (!conf.zkConnected) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Couldn't obtain JT properties because zk is not configured.");
      }
      return null;
    }

    // get the jt node ip and port
    zkWatcher = ZKServiceDataWrapper.getZkWatcher(conf.CLDB_ZOOKEEPER_SERVERS);
    List<String> jtNodes = zkWatcher.getServicesMap().get(JT_SERVICE_NAME);
    if (jtNodes == null || jtNodes.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("JT is not running on any node");
      }
      return null;
    }

    Map<String, Properties> properties = zkWatcher.getServiceToPropertiesMap().get(JT_SERVICE_NAME);
    if (properties == null || properties.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Couldn't obtain JT properties from ZK. Check if JT is configured.");
      }
      return null;
    }

    // The port is read from the first entry in the map's iteration order.
    Properties property = properties.values().toArray(new Properties[0])[0];
    String jtHttpPort = property.getProperty(JT_HTTP_PORT_KEY);
    if (jtHttpPort == null || jtHttpPort.isEmpty()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Obtained NULL value for JT port");
      }
      return null;
    }

    // build the url using these
    StringBuilder url = new StringBuilder(BaseUtilsHelper.getUrlScheme());
    url.append(jtNodes.get(0));
    url.append(":");
    url.append(jtHttpPort);
    url.append(JT_MR_METRICS_URL);
    return url.toString();
  }
}
