/*
 * Holds a scan's tablet count, partition count, and row and size estimates as values fixed at
 * construction; toString prints them on one line.
 */
package com.galvitor.db.impl.scan;

import com.galvitor.db.scan.ScanStats;

public class ScanStatsImpl implements ScanStats {
  private final int tabletCount;
  private final int partitionCount;
  private final long estimatedNumRows;
  private final long estimatedSize;

  /**
   * The arguments are stored as given, with no check for negative values.
   */
  public ScanStatsImpl(int tabletCount, int partitionCount, long estimatedNumRows, long estimatedSize) {
    this.tabletCount = tabletCount;
    this.partitionCount = partitionCount;
    this.estimatedNumRows = estimatedNumRows;
    this.estimatedSize = estimatedSize;
  }

  @Override
  public int getTabletCount() {
    return tabletCount;
  }

  @Override
  public int getPartitionCount() {
    return partitionCount;
  }

  @Override
  public long getEstimatedNumRows() {
    return estimatedNumRows;
  }

  @Override
  public long getEstimatedSize() {
    return estimatedSize;
  }

  @Override
  public String toString() {
    return "ScanStats [tablets=" + tabletCount + ", partitions=" + partitionCount + ", rows="
        + estimatedNumRows + ", size=" + estimatedSize + "]";
  }
}
