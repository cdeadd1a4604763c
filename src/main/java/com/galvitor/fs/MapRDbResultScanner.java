package com.galvitor.fs;

import com.google.protobuf.ByteString;
import com.galvitor.fs.proto.Fileserver;
import com.galvitor.kvstore.KvStoreException;
import com.galvitor.kvstore.KvTableScanner;

import java.io.IOException;

/**
 * Rows of a MapRDbUtils table in key order, from its start key (included) to its stop key
 * (excluded), as MapRDbUtils.getScanner opened them.
 */
public class MapRDbResultScanner {
  private final MapRDbUtils table;
  private final KvTableScanner scanner;
  private final ByteString stop;

  /** scanner null: an empty range. stop null: to the end of the scanner's range. */
  MapRDbResultScanner(MapRDbUtils table, KvTableScanner scanner, ByteString stop) {
    this.table = table;
    this.scanner = scanner;
    this.stop = stop;
  }

  /** The next row with its default column's value, null after the last row. */
  public MapRDbKeyValue next() throws IOException {
    return next(true);
  }

  /**
   * The next row, null after the last row.
   * @param defaultColumn true for the default column's value only, false for every column
   */
  public MapRDbKeyValue next(boolean defaultColumn) throws IOException {
    if (scanner == null) {
      return null;
    }
    Fileserver.KvMsg m;
    try {
      m = scanner.next();
    } catch (KvStoreException e) {
      throw new IOException("scan of " + table.getTablePath() + " failed", e);
    }
    if (m == null || (stop != null && m.getKey().getVarKey().equals(stop))) {
      return null;
    }
    return table.toKeyValue(m, defaultColumn);
  }

  public void close() {
    if (scanner != null) {
      scanner.close();
    }
  }
}
