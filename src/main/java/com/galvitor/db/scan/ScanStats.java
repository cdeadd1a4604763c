package com.galvitor.db.scan;

/**
 * Estimates for scanning a table (or the part of it a condition selects).
 */
public interface ScanStats {
  int getTabletCount();

  int getPartitionCount();

  long getEstimatedNumRows();

  long getEstimatedSize();
}
