/*
 * Loads one day's metrics file into a protobuf builder. It returns null when the file is missing
 * or can't be read, so the caller can skip the update.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.cldb.proto.dialhome.MetricsProto.DayMetrics;
import com.galvitor.util.MapRFSUtil;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.Path;

public class MetricsReader {
  
  private static final Log LOG = LogFactory.getLog(MetricsReader.class);
  
  public static DayMetrics.Builder readDayMetricsFromFile(String metricsFile) {
    DayMetrics.Builder builder = DayMetrics.newBuilder();
    // The builder is returned from inside try-with-resources, so the stream is closed before the
    // caller gets it; an empty file merges into an empty builder.
    try (FSDataInputStream fsdis = MapRFSUtil.getMapRFileSystem().open(new Path(metricsFile))) {
      builder.mergeFrom(fsdis);
      return builder;
    } catch (FileNotFoundException e) {
      if (LOG.isDebugEnabled())
        LOG.debug("Metrics file not found. Path: " + metricsFile, e);
      return null;
    } catch (IOException e) {
      if (LOG.isErrorEnabled())
        LOG.error("I/O Exception while reading metrics file. Path: " + metricsFile, e);
      return null;
    }
  }
}
