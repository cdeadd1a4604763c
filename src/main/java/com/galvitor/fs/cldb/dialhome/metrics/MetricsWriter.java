/*
 * Appends one snapshot of all collected metrics to the current day's metrics file. write() makes
 * sure the directory and day file exist, reads the existing DayMetrics through MetricsReader, adds
 * a freshly built snapshot and rewrites the whole file. Before writing, it prunes older files,
 * then writes a ".temp" sibling and renames it to the day file. Each failure is logged and ends
 * that step.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import com.galvitor.fs.MapRFileStatus;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto.DayMetrics;
import com.galvitor.fs.cldb.proto.dialhome.MetricsProto.MetricsSnapshot;
import com.galvitor.fs.cldb.util.Util;
import com.galvitor.util.MapRFSUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class MetricsWriter {
  private static final Log  LOG = LogFactory.getLog(MetricsWriter.class);
  /**
   * Fixed at construction, so the file name and the stored date come from the same instant;
   * MetricsManager's storage task creates a fresh writer on each run.
   */
  private long snapshotTime = new Date().getTime(); // Timestamp for the current snapshot of metrics 

  public void write() {
    // Ensure existence of metrics directory
    if (!MapRFSUtil.pathExists(MetricsUtil.METRICS_DIR_PATH) &&
        !MapRFSUtil.create(MetricsUtil.METRICS_DIR_PATH, true)) {
      if (LOG.isErrorEnabled())
        LOG.error("Write Failed. Unable to find/create metrics directory with path: " 
                  + MetricsUtil.METRICS_DIR_PATH);
      return;
    }
    // Get the metrics filename
    String metricsFilePath = MetricsUtil.getMetricsFilePath(snapshotTime);
    // An absent day file is created empty here because MetricsReader returns null for a missing
    // file, which would drop this snapshot; an empty file reads back as an empty DayMetrics.
    if (!MapRFSUtil.pathExists(metricsFilePath) &&
        !MapRFSUtil.create(metricsFilePath, false)) {
      if (LOG.isErrorEnabled())
        LOG.error("Write Failed. Unable to find/create metrics file with path: " 
                + metricsFilePath);
      return;
    }
    DayMetrics.Builder builder = MetricsReader.readDayMetricsFromFile(metricsFilePath);
    // Null means the file could not be read, so nothing is written rather than replacing the day's
    // earlier snapshots with only this one.
    if (builder != null) {
      // Update the timestamp and add the snapshot.
      builder.setDate(Util.roundTimeStampToMidnight(snapshotTime));      
      MetricsSnapshot snapshot = MetricsBuilderFactory.getMetricsSnapshotBuilder().build();         
      builder.addSnapshots(snapshot);
      // Write to the file
      writeDayMetricsToFile(builder, metricsFilePath);
    }
  }
  
  private void writeDayMetricsToFile(DayMetrics.Builder metrics, String metricsFile) {
    if (LOG.isDebugEnabled())
      LOG.debug("Writing dialhome data to " + metricsFile.toString() 
                + ". Num metric snapshots : " + metrics.getSnapshotsCount());     
      // The new content goes to a sibling file first and is only then renamed to the day file, so
      // the day file is not truncated while the new data is being written.
      String tempFile = metricsFile + ".temp";
      // Before we write-out the new metric file, first delete older metric files
      deleteOlderMetricFiles();
      // Write out data to temp file
      writeMetricsToTempFile(metrics, tempFile);
      // Rename temp file to actual metrics file
      renameTempFileToMetricsFile(metricsFile, tempFile);
  }
  
  private void renameTempFileToMetricsFile(String metricsFile, String tempFile) {
    try {
      MapRFSUtil.getMapRFileSystem().rename(new Path(tempFile), new Path(metricsFile));
    } catch (IOException e) {
      if (LOG.isErrorEnabled())
        LOG.error("I/O Exception while renaming temp file to metrics file. Path: " + metricsFile, e);
    }
  }

  private void writeMetricsToTempFile(DayMetrics.Builder metrics, String tempFile) {
    try {
      Path tempFilePath = new Path(tempFile);
      // When creating an existing file, create() overwrites the file.
      FSDataOutputStream fdos = MapRFSUtil.getMapRFileSystem().create(tempFilePath, true);
      try {
        metrics.build().writeTo(fdos);
        fdos.flush();
      } finally {
        // Closing in finally releases the stream even when serialization fails; the permission is
        // set only after a complete write.
        fdos.close();  
      }
      // Set permission to be world-readable
      MapRFSUtil.getMapRFileSystem().setPermission(tempFilePath, new FsPermission("644"));
    } catch(IOException e) {
      if (LOG.isErrorEnabled())
        LOG.error("I/O Exception while writing metrics to temp file. Path: " + tempFile, e);
      // Any failure while creating, writing or setting permissions removes the partial temp file.
      MapRFSUtil.delete(tempFile);
    }
  }
  
  private void deleteOlderMetricFiles() {
    final CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    // Get number of days
    int rotationDays = conf.dialHomeMetricsFileRotationPeriod();
    // Get cutoff modification time
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    // The cutoff is now minus the rotation period in calendar days. With a period of 7, any entry
    // last modified 7 or more days ago is removed, including stray ".temp" files, since the whole
    // directory is listed.
    cal.add(Calendar.DATE, -1 * rotationDays);
    // Get all files in metrics directory which have not been modified in X days
    List<String> filesToDelete = getFilesModifiedBeforeTime(MetricsUtil.METRICS_DIR_PATH, cal.getTimeInMillis());
    // Delete old files
    for (String filePath: filesToDelete) {
      if (MapRFSUtil.pathExists(filePath)) {      
        if (LOG.isInfoEnabled())
          LOG.info("Deleting old metrics file: " + filePath);
        MapRFSUtil.delete(filePath);          
      }
    }
  }
  
  private List<String> getFilesModifiedBeforeTime(String dir, long time) {
    final List<String> files = new ArrayList<String>();
    final MapRFileSystem mfs = MapRFSUtil.getMapRFileSystem();
    try {
      final MapRFileStatus[] statuses = mfs.listStatus(new Path(dir));
      for (final FileStatus file : statuses) {
        // The comparison is inclusive, so a file modified exactly at the cutoff is also selected.
        if (file.getModificationTime() <= time) {
          files.add(file.getPath().toString());          
        }
      }
    } catch (final IOException e) {
      // On a listing error the list stays empty, so pruning is skipped and the write still goes
      // ahead.
      if (LOG.isErrorEnabled())
        LOG.error("Exception while fetching the files under " + dir, e);
    }
    return files;
  }
}
