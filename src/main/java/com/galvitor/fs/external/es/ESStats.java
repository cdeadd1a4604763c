/*
 * Keeps a running mean of elapsed times in a ring buffer and flags when it repeatedly exceeds the
 * mean from histSize samples earlier by more than a relative variance; callers pass a startTimer
 * timestamp to record.
 */
package com.galvitor.fs.external.es;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ESStats {
  
  public static final Log LOG = LogFactory.getLog(ESStats.class);

  public static final int MOUNT_THRESHOLD = 10;

  private long         counter;
  private double       cummalativeAvg;
  private double varianceThreshold;
  double[]       avgHist;
  int            histPtr;
  int            histSize;
  int            mountCounter;
  String         name;

  public ESStats(String statName, int histogramSize, double variance) {
    this.name = statName;
    histSize = histogramSize;
    histPtr = 0;
    avgHist = new double[histSize];
    counter = 0;
    cummalativeAvg = 0;
    mountCounter = 0;
    varianceThreshold = variance;
  }

  public boolean record(long startTime) {
    long diff = System.currentTimeMillis() - startTime;

    counter++;
    // Incremental mean: with mean 10, counter now 3 and diff 16, the mean becomes 10 + 6/3 = 12.
    cummalativeAvg += (diff - cummalativeAvg)/counter;
    avgHist[histPtr++] = cummalativeAvg;
    // After wrapping, histPtr indexes the oldest stored mean, used once counter exceeds histSize.
    histPtr %= histSize;

    return isAvgMounting(cummalativeAvg);
  }

  boolean isAvgMounting(double currentVal) {
    if (counter > histSize && avgHist[histPtr] < currentVal) {
      double allowedVariance = varianceThreshold * avgHist[histPtr];
      // With variance 0.2 and old mean 10, a current mean above 12 counts.
      if (avgHist[histPtr] != 0 &&
          (currentVal - avgHist[histPtr]) > allowedVariance) {
        mountCounter++;
        if (mountCounter >= MOUNT_THRESHOLD) {
          LOG.info(name + ":avg is mounting. Now " + currentVal);
          mountCounter = 0;
          return true;
        }
        return false;
      }
    }
    // Each non-rising sample cancels one earlier rise.
    if (mountCounter > 0) {
      mountCounter--;
    }
    return false;
  }

  public long startTimer() {
    return System.currentTimeMillis();
  }
}
