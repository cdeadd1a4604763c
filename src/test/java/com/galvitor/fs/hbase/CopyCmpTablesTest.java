/*
 * Three tests drive table tools through the HBase client API against path-named tables in a local
 * directory shared by the class. copyThenCompare copies a pre-split table, checks that the copy
 * keeps its two tablets, and checks that CmpTables finds it equal until a destination cell
 * changes. failedCopyAfterGoodOneReturnsFalse checks that both CopyTableTest helpers return true
 * on success and false when the destination lacks the source's family.
 * diffTablesWritesOnlyMissingCells checks the exact text DiffTables writes.
 */
package com.galvitor.fs.hbase;

import static org.junit.Assert.*;

import com.galvitor.fs.CmpTables;
import com.galvitor.fs.CopyTableTest;
import com.galvitor.fs.hbase.tools.mapreduce.DiffTables;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.client.HBaseAdmin;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CopyTableTest copies a two-tablet table; CmpTables finds the copy equal, then a changed cell.
 * DiffTables writes the source cells the destination lacks.
 */
public class CopyCmpTablesTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void copyThenCompare() throws Exception {
    // Each test sets these properties itself so it works in any order JUnit picks; the tests share
    // one folder and keep apart by table names.
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    HBaseAdmin admin = new HBaseAdmin(conf);
    HTableDescriptor d = new HTableDescriptor(Bytes.toBytes("/src"));
    d.addFamily(new HColumnDescriptor("f"));
    // One split key, k5, makes two tablets: k0..k4 and k5..k8.
    admin.createTable(d, new byte[][] {Bytes.toBytes("k5")});
    admin.close();
    HTable src = new HTable(conf, "/src");
    for (int i = 0; i < 9; i++) {
      Put p = new Put(Bytes.toBytes("k" + i));
      // Each row gets one cell f:q with its own timestamp 100+i and value v<i>.
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q"), 100 + i, Bytes.toBytes("v" + i));
      src.put(p);
    }
    src.close();

    assertEquals(0, ToolRunner.run(new Configuration(), new CopyTableTest(), new String[] {"-src", "/src", "-dst", "/dst"}));
    // Two start keys means the destination was created with the source's split.
    assertEquals(2, new HTable(conf, "/dst").getStartKeys().length);
    assertEquals(0, ToolRunner.run(new Configuration(), new CmpTables(), new String[] {"-src", "/src", "-dst", "/dst"}));

    HTable dst = new HTable(conf, "/dst");
    Put p = new Put(Bytes.toBytes("k7"));
    // Same row, column and timestamp as the source's k7 cell but a different value, so only the
    // value differs and CmpTables returns 1.
    p.add(Bytes.toBytes("f"), Bytes.toBytes("q"), 107, Bytes.toBytes("other"));
    dst.put(p);
    dst.close();
    assertEquals(1, ToolRunner.run(new Configuration(), new CmpTables(), new String[] {"-src", "/src", "-dst", "/dst"}));
  }

  /**
   * Builds a put of one cell <family>:q with the fixed timestamp 5 and value "v", so equal calls
   * give identical cells in both tables.
   */
  private static Put put(byte[] row, String family) {
    Put p = new Put(row);
    p.add(Bytes.toBytes(family), Bytes.toBytes("q"), 5, Bytes.toBytes("v"));
    return p;
  }

  @Test
  public void failedCopyAfterGoodOneReturnsFalse() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    HBaseAdmin admin = new HBaseAdmin(conf);
    HTableDescriptor d = new HTableDescriptor(Bytes.toBytes("/c1"));
    d.addFamily(new HColumnDescriptor("f"));
    admin.createTable(d);
    d = new HTableDescriptor(Bytes.toBytes("/nof"));
    d.addFamily(new HColumnDescriptor("x"));
    // /nof has only family x, so copying /c1's f cells into it must fail.
    admin.createTable(d);
    admin.close();
    HTable src = new HTable(conf, "/c1");
    src.put(put(Bytes.toBytes("r"), "f"));
    src.close();

    String user = System.getProperty("user.name");
    // /c2 does not exist beforehand; the helper takes the argument array and the user name and
    // returns whether the copy succeeded.
    assertTrue(CopyTableTest.copy(new String[] {"-src", "/c1", "-dst", "/c2"}, user));
    assertFalse(CopyTableTest.copy(new String[] {"-src", "/c1", "-dst", "/nof"}, user));   // no family f
    assertTrue(com.galvitor.fs.hbase.tools.CopyTableTest.copy(new String[] {"-src", "/c1", "-dst", "/c3"}, user));
    // The helper of the other package is held to the same rule: a failing copy after a good one
    // still returns false.
    assertFalse(com.galvitor.fs.hbase.tools.CopyTableTest.copy(new String[] {"-src", "/c1", "-dst", "/nof"}, user));
  }

  @Test
  public void diffTablesWritesOnlyMissingCells() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    HBaseAdmin admin = new HBaseAdmin(conf);
    for (String n : new String[] {"/d1", "/d2"}) {
      HTableDescriptor d = new HTableDescriptor(Bytes.toBytes(n));
      d.addFamily(new HColumnDescriptor("a"));
      d.addFamily(new HColumnDescriptor("b"));
      admin.createTable(d);
    }
    admin.close();
    HTable src = new HTable(conf, "/d1");
    HTable dst = new HTable(conf, "/d2");
    // r1's a cell is the same in both tables, and the destination's extra b cell is not a source
    // cell, so neither shows in the output.
    src.put(put(Bytes.toBytes("r1"), "a"));   // in both; the destination has one more family
    dst.put(put(Bytes.toBytes("r1"), "a"));
    dst.put(put(Bytes.toBytes("r1"), "b"));
    src.put(put(Bytes.toBytes("s"), "a"));    // missing; the next destination row starts with 0x90
    dst.put(put(new byte[] {(byte) 0x90}, "a"));
    src.close();
    dst.close();

    String out = dir.newFolder().getPath();
    // Text output to a fresh folder, so the result file below is the only one the job writes
    // there.
    assertEquals(0, ToolRunner.run(new Configuration(), new DiffTables(),
        new String[] {"-src", "/d1", "-dst", "/d2", "-outdir", out, "-output_format", "text"}));
    // The line is the row key in hex, 73 for "s", then the cell as
    // row/family:qualifier/timestamp/type. The file sits under d1Tod2.diff, named from both
    // tables, and text-m-00000 is the output of the single map task.
    assertEquals("73\tkeyvalues={s/a:q/5/Put/vlen=1/seqid=0}\n",
        new String(Files.readAllBytes(Paths.get(out, "d1Tod2.diff", "text-m-00000")), StandardCharsets.UTF_8));
  }
}
