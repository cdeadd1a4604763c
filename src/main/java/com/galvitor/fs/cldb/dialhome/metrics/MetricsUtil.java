/*
 * Maps a timestamp to its per-day metrics file path, named by UTC calendar day, so every snapshot
 * from the same UTC day goes to one file.
 */
package com.galvitor.fs.cldb.dialhome.metrics;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MetricsUtil {
  
  public final static String METRICS_DIR_PATH = "/var/mapr/metrics/";
  
  public static String getMetricsFilePath(long time) {
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMMMMM.dd.yyyy", Locale.US);
    simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    return METRICS_DIR_PATH + simpleDateFormat.format(new Date(time));
  }
}
