package com.galvitor.fs.hbase;

import static org.junit.Assert.*;

import com.galvitor.fs.CmpTables;
import com.galvitor.fs.CopyTableTest;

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

/** CopyTableTest copies a two-tablet table; CmpTables finds the copy equal, then a changed cell. */
public class CopyCmpTablesTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void copyThenCompare() throws Exception {
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.getRoot().getAbsolutePath());
    Configuration conf = new Configuration();
    HBaseAdmin admin = new HBaseAdmin(conf);
    HTableDescriptor d = new HTableDescriptor(Bytes.toBytes("/src"));
    d.addFamily(new HColumnDescriptor("f"));
    admin.createTable(d, new byte[][] {Bytes.toBytes("k5")});
    admin.close();
    HTable src = new HTable(conf, "/src");
    for (int i = 0; i < 9; i++) {
      Put p = new Put(Bytes.toBytes("k" + i));
      p.add(Bytes.toBytes("f"), Bytes.toBytes("q"), 100 + i, Bytes.toBytes("v" + i));
      src.put(p);
    }
    src.close();

    assertEquals(0, ToolRunner.run(new Configuration(), new CopyTableTest(), new String[] {"-src", "/src", "-dst", "/dst"}));
    assertEquals(2, new HTable(conf, "/dst").getStartKeys().length);
    assertEquals(0, ToolRunner.run(new Configuration(), new CmpTables(), new String[] {"-src", "/src", "-dst", "/dst"}));

    HTable dst = new HTable(conf, "/dst");
    Put p = new Put(Bytes.toBytes("k7"));
    p.add(Bytes.toBytes("f"), Bytes.toBytes("q"), 107, Bytes.toBytes("other"));
    dst.put(p);
    dst.close();
    assertEquals(1, ToolRunner.run(new Configuration(), new CmpTables(), new String[] {"-src", "/src", "-dst", "/dst"}));
  }
}
