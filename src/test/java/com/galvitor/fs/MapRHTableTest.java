/*
 * Drives the low-level table client through one file system opened in the class setup, which
 * creates the tables and families. MapRHTable then writes, reads, deletes, increments and scans
 * rows. Results are converted to HBase Results to read cell values by family and qualifier. One
 * test also checks the tablet layout around a split key. The other checks that closing a table
 * leaves the file system instance count where it was.
 */
package com.galvitor.fs;

import static org.junit.Assert.*;

import com.galvitor.fs.hbase.ResultConverter;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRGet;
import com.galvitor.fs.jni.MapRIncrement;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The table client (MapRHTable, MapRPut, MapRResultScanner) over the native stand-in's tables. */
public class MapRHTableTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();
  private static Configuration conf;
  private static MapRFileSystem fs;

  @BeforeClass
  public static void open() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    conf = new Configuration();
    conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
    conf.setBoolean("fs.maprfs.impl.disable.cache", true);
    fs = (MapRFileSystem) FileSystem.get(java.net.URI.create("maprfs:///"), conf);
  }

  private static byte[] b(String s) {
    return s.getBytes();
  }

  private static String value(MapRResult r, String family, String qualifier) {
    java.util.Map<Integer, String> names = new java.util.HashMap<Integer, String>();
    names.put(1, "f");
    // The converter needs family ids mapped to names; id 1 is named f here so that the lookup by
    // family name works.
    Result hr = ResultConverter.toHBaseResult(r, null, names);
    byte[] v = hr.getValue(b(family), b(qualifier));
    return v == null ? null : new String(v);
  }

  @Test
  public void putGetScanDeleteAcrossTablets() throws Exception {
    Path t = new Path("/tables/t1");
    // The single split key row5 gives two tablets, as asserted below.
    fs.createTable(t, new byte[][] {b("row5")});
    fs.createColumnFamily(t, "f", Dbserver.SchemaFamily.newBuilder().setName("f").build());
    FileStatus st = fs.getFileStatus(t);
    assertTrue(fs.isTable(t));
    assertFalse(st.isDirectory());

    MapRHTable table = new MapRHTable();
    table.init(conf, t);
    int f = table.getFamilyId("f");
    assertEquals("f", table.getFamilyName(f));
    for (int i = 0; i < 10; i++) {
      // Writes one cell f:q per row, with values v0 to v9.
      table.put(new MapRPut(b("row" + i), f, new byte[][] {b("q")}, new byte[][] {b("v" + i)},
          MapRConstants.RowConstants.DEFAULT_MAX_STAMP));
    }
    // Flushes the buffered puts before the read below.
    table.flushCommits();
    assertEquals("v3", value(table.get(new MapRGet(b("row3"))), "f", "q"));

    // A row delete carries no qualifiers or values, only the TYPE_DELETE_ROW type.
    table.delete(new MapRPut(b("row4"), f, null, null, 0, MapRConstants.PutConstants.TYPE_DELETE_ROW));
    MapRIncrement incr = new MapRIncrement(b("ctr"), f, new byte[][] {b("n")}, new long[] {5});
    table.increment(incr);
    table.increment(incr);
    MapRResult c = table.get(new MapRGet(b("ctr")));
    // Two increments of 5 give 10, read as an 8-byte long at the first value offset.
    assertEquals(10, ByteBuffer.wrap(c.bufBytes, c.getValueOffsets()[0], 8).getLong());

    MapRResultScanner scanner = new MapRResultScanner(new MapRScan(b("row2"), b("row8")), table);
    List<String> keys = new ArrayList<String>();
    // Each call asks for up to two rows; an empty first slot ends the loop, and empty slots after
    // it are skipped.
    for (MapRResult[] rs; (rs = scanner.nextRows(2))[0].length > 0; ) {
      for (MapRResult r : rs) if (r.length > 0) keys.add(new String(r.bufBytes, 0, r.keyLength));
    }
    scanner.close();
    // The stop row row8 is exclusive and row4 was deleted, which leaves five keys.
    assertEquals("[row2, row3, row5, row6, row7]", keys.toString());

    List<Dbserver.TabletDesc> tablets = fs.getTablets(t, new byte[0]).getTabletsList();
    assertEquals(2, tablets.size());
    // The first tablet ends at the split key.
    assertEquals("row5", new String(tablets.get(0).getEndKey().toByteArray()));
    // The second tablet holds row5 to row9, five rows; ctr sorts before row5, so it is in the
    // first tablet.
    assertEquals(5, tablets.get(1).getSpaceUsage().getNumRows());
    table.close();
  }

  /** close() closes the file system that init() opened for the table. */
  @Test
  public void closeClosesItsFileSystem() throws Exception {
    Path t = new Path("/tables/t2");
    fs.createTable(t, new byte[0][]);
    // Reads the private static instance counter by reflection; equal values before and after show
    // that close released the file system that init opened.
    java.lang.reflect.Field open = MapRFileSystem.class.getDeclaredField("numInstances");
    open.setAccessible(true);
    Object before = open.get(null);
    MapRHTable table = new MapRHTable();
    table.init(conf, t);
    table.close();
    assertEquals(before, open.get(null));
  }
}
