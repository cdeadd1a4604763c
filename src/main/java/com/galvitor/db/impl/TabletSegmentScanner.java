/*
 * Turns collected tablets into scan ranges. addTabletInfo gathers the tablets; getScanRanges then
 * passes small tablets through whole. A large tablet is scanned once to find cut keys, and one
 * TabletInfoImpl is built per segment, each with the table's range condition for its bounds and an
 * equal share of the tablet's estimates.
 */
package com.galvitor.db.impl;

import com.galvitor.db.exceptions.DBException;
import com.galvitor.db.exceptions.ExceptionHandler;
import com.galvitor.db.scan.ScanRange;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Cuts tablets into segments of about chunkSizeMBs each: a tablet no larger than that stays
 * whole; a larger one is read in key order and cut after the row where the bytes read reach the
 * chunk size.
 */
public class TabletSegmentScanner {
  private static final int ROWS_PER_CALL = 256;

  private final BaseJsonTable table;
  private final long chunkBytes;
  private final List<TabletInfoImpl> tablets = new ArrayList<TabletInfoImpl>();

  public TabletSegmentScanner(BaseJsonTable table, int chunkSizeMBs) {
    this.table = table;
    // Multiplying as long keeps large sizes from overflowing: 4096 MB gives 4294967296 bytes,
    // which is beyond the int range.
    this.chunkBytes = chunkSizeMBs * 1024L * 1024L;
  }

  public void addTabletInfo(TabletInfoImpl tablet) {
    tablets.add(tablet);
  }

  public List<ScanRange> getScanRanges() throws DBException {
    List<ScanRange> ranges = new ArrayList<ScanRange>();
    for (TabletInfoImpl tablet : tablets) {
      // A chunk size of zero or less turns splitting off, so every tablet is returned whole.
      if (chunkBytes <= 0 || tablet.getInternalEstimatedSize() <= chunkBytes) {
        ranges.add(tablet);
        continue;
      }
      try {
        split(tablet, ranges);
      } catch (IOException e) {
        throw ExceptionHandler.handle(e, "getScanRanges()");
      }
    }
    return ranges;
  }

  private void split(TabletInfoImpl tablet, List<ScanRange> out) throws IOException {
    byte[] start = tablet.getStartRow();
    byte[] stop = tablet.getStopRow();
    List<byte[]> cuts = new ArrayList<byte[]>();
    MapRScan scan = new MapRScan(start, stop);
    long id = table.getMaprTable().getScanner(scan);
    MapRResultScanner scanner = new MapRResultScanner(scan, table.getMaprTable(), id);
    try {
      long bytes = 0;
      boolean more = true;
      while (more) {
        for (MapRResult r : scanner.nextRows(ROWS_PER_CALL)) {
          if (r.bufBytes == null) {
            more = false;
            break;
          }
          // For example, with a 1 MB chunk and rows of 400 KB, the count reaches 1200 KB on the
          // third row, a cut goes after that row, and the count starts again from zero.
          bytes += r.length;
          if (bytes >= chunkBytes) {
            // the segment ends after this row
            byte[] key = Arrays.copyOf(r.bufBytes, r.keyLength + 1);
            // copyOf took one byte past the key from the buffer, and zeroing it gives the smallest
            // key after this row, so this row closes the earlier segment.
            key[r.keyLength] = 0;
            cuts.add(key);
            bytes = 0;
          }
        }
      }
    } finally {
      scanner.close();
    }
    // N cuts make N+1 segments, and the estimates are split among them by integer division.
    long parts = cuts.size() + 1;
    byte[] from = start;
    for (int i = 0; i <= cuts.size(); i++) {
      byte[] to = i < cuts.size() ? cuts.get(i) : stop;
      // The last segment is dropped when the final cut is at or past the stop row; an empty row on
      // either side skips the comparison.
      if (i == cuts.size() && to.length > 0 && from.length > 0
          && MapRDBIndexImpl.CompareKeys(from, to) >= 0) {
        break;
      }
      out.add(new TabletInfoImpl(table.getRangeCondition(from, to), new ConditionNode.RowkeyRange(from, to),
          tablet.getLocations(), tablet.getInternalEstimatedSize() / parts,
          tablet.getInternalEstimatedNumRows() / parts, fidMsg(tablet)));
      from = to;
    }
  }

  private static com.galvitor.fs.proto.Common.FidMsg fidMsg(TabletInfoImpl tablet) {
    return com.galvitor.fs.proto.Common.FidMsg.newBuilder().setCid(tablet.getFid().cid)
        .setCinum(tablet.getFid().cinum).setUniq(tablet.getFid().uniq).build();
  }
}
