package com.galvitor.fs;

import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.WritableComparator;

/**
 * Walks the tablets of a table in key order, one lookup reply at a time, from a start key to the
 * end of the table (or to a stop key).
 */
public class MapRTabletScanner {
  private final MapRFileSystem fs_;
  private final Path table_;
  private final byte[] stopKey_;
  private byte[] next_;

  public MapRTabletScanner(MapRFileSystem fs, Path table) {
    this(fs, table, new byte[0]);
  }

  public MapRTabletScanner(MapRFileSystem fs, Path table, byte[] startKey) {
    this(fs, table, startKey, null);
  }

  public MapRTabletScanner(MapRFileSystem fs, Path table, byte[] startKey, byte[] stopKey) {
    fs_ = fs;
    table_ = table;
    next_ = startKey == null ? new byte[0] : startKey;
    stopKey_ = stopKey;
  }

  /** The next tablets, or null when the last tablet was returned. */
  public List<Dbserver.TabletDesc> nextSet() throws IOException {
    if (next_ == null) return null;
    List<Dbserver.TabletDesc> tablets = fs_.getTablets(table_, next_).getTabletsList();
    if (tablets.isEmpty()) {
      next_ = null;
      return null;
    }
    byte[] end = tablets.get(tablets.size() - 1).getEndKey().toByteArray();
    boolean pastStop = stopKey_ != null && stopKey_.length > 0 && end.length > 0
        && WritableComparator.compareBytes(end, 0, end.length, stopKey_, 0, stopKey_.length) >= 0;
    next_ = end.length == 0 || pastStop ? null : end;
    return tablets;
  }
}
