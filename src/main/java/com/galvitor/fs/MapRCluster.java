/*
 * Static helpers that open a temporary MapRFileSystem, ask it for the job tracker addresses and
 * close it in finally whether or not the lookup succeeded. Any exception is rethrown as an
 * IOException that keeps only the original's localized message.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;

public class MapRCluster {

  public static final Log LOG = LogFactory.getLog(MapRCluster.class);

  /**
   * Builds the file system from the cluster name and CLDB node list and passes a null
   * Configuration to the lookup.
   */
  public static InetSocketAddress[] getJobTrackerAddrs(String cluster, String cldbnodes[])
      throws IOException {
    MapRFileSystem mfs = null;
    try {
      mfs = new MapRFileSystem(cluster, cldbnodes);
      return mfs.getJobTrackerAddrs(null);
    } catch (Exception e) {
      throw new IOException(e.getLocalizedMessage());
    } finally {
        if (mfs != null) {
            mfs.close();
        }
        mfs = null;
    }
  }

  public static InetSocketAddress[] getJobTrackerAddrs(String cluster) throws IOException {
    MapRFileSystem mfs = null;
    Configuration conf = new Configuration();

    conf.set("fs.default.name", "maprfs:///mapr/" + cluster);
    conf.set("mapred.job.tracker", "maprfs:///");
    try {
      URI uri = new URI("maprfs:///mapr/" +  cluster);
      mfs = new MapRFileSystem();
      mfs.initialize(uri, conf);

      return mfs.getJobTrackerAddrs(conf);
    } catch (Exception e) {
      throw new IOException(e.getLocalizedMessage());
    } finally {
        if (mfs != null) {
            mfs.close();
        }
        mfs = null;
    }
  }
}
