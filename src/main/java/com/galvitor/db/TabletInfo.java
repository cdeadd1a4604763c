package com.galvitor.db;

import com.galvitor.db.scan.ScanRange;

/**
 * A tablet of a table (a key range served by one file server), with its size estimates.
 */
public interface TabletInfo extends ScanRange {
  String[] getLocations();

  long getEstimatedSize();

  long getEstimatedNumRows();
}
