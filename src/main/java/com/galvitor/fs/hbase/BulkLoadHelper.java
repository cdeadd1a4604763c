/*
 * Copies a source table's layout onto a new destination table. Each tablet end key becomes a split
 * point, and each column family is created again under the same name. The table is then put in
 * bulk-load mode, and clearBulkLoad takes it out of that mode once the copy is complete.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

/**
 * Tables made for a bulk copy: the destination gets the source's tablet boundaries and column
 * families and is marked for bulk load until the copy is done.
 */
public class BulkLoadHelper {

  private BulkLoadHelper() {
  }

  private static MapRFileSystem fs(Configuration conf) throws IOException {
    MapRFileSystem fs = new MapRFileSystem();
    fs.initialize(URI.create("maprfs:///"), conf);
    return fs;
  }

  public static void createTableForCopy(Configuration conf, String src, String dst) throws IOException {
    MapRFileSystem fs = fs(conf);
    try {
      Path s = new Path(src);
      Path d = new Path(dst);
      List<byte[]> splits = new ArrayList<byte[]>();
      MapRTabletScanner tablets = fs.getTabletScanner(s);
      for (List<Dbserver.TabletDesc> set; (set = tablets.nextSet()) != null; ) {
        for (Dbserver.TabletDesc t : set) {
          // The last tablet's empty end key is skipped, so tablets [,m), [m,t) and [t,) give split
          // keys m and t, which makes three tablets in the copy.
          if (!t.getEndKey().isEmpty()) splits.add(t.getEndKey().toByteArray());
        }
      }
      fs.createTable(d, splits.isEmpty() ? null : splits.toArray(new byte[0][]));
      for (Dbserver.SchemaFamily f : fs.listColumnFamily(s)) {
        // The source's family id is cleared from the copied schema, so only the name and settings
        // are carried over.
        fs.createColumnFamily(d, f.getName(), f.toBuilder().clearId().build());
      }
      // Bulk load is set last, once the splits and families are in place.
      fs.modifyTableAttr(d, fs.getTableAttr(d).toBuilder().setBulkLoad(true).build());
    } finally {
      fs.close();
    }
  }

  /** The copy is done: the table leaves bulk-load mode. */
  public static void clearBulkLoad(Configuration conf, String table) throws IOException {
    MapRFileSystem fs = fs(conf);
    try {
      Path t = new Path(table);
      // The current attributes are rewritten with only the bulk-load flag changed.
      fs.modifyTableAttr(t, fs.getTableAttr(t).toBuilder().setBulkLoad(false).build());
    } finally {
      fs.close();
    }
  }
}
