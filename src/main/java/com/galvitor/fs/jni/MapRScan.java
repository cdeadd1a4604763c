package com.galvitor.fs.jni;

/**
 * A range scan: rows from startRow (inclusive, empty for the first row) to stopRow (exclusive,
 * empty for the end), restricted to families (null for all) and to timestamps in
 * [minStamp, maxStamp).
 */
public class MapRScan {
  public byte[] startRow = new byte[0];
  public byte[] stopRow = new byte[0];
  public int[] families;
  public int maxVersions = MapRConstants.RowConstants.DEFAULT_MAX_VERSIONS;
  public long minStamp = MapRConstants.RowConstants.DEFAULT_MIN_STAMP;
  public long maxStamp = MapRConstants.RowConstants.DEFAULT_MAX_STAMP;
  /** The document condition the rows read must meet (null: all rows); the reader tests it. */
  public org.ojai.store.QueryCondition condition;

  public MapRScan() {
  }

  public MapRScan(byte[] startRow, byte[] stopRow) {
    this.startRow = startRow == null ? new byte[0] : startRow;
    this.stopRow = stopRow == null ? new byte[0] : stopRow;
  }
}
