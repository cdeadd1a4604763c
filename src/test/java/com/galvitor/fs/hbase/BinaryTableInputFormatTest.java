/*
 * Builds a three-tablet binary table with two families and nine rows. It then runs a map-only job
 * that reads the table through BinaryTableInputFormat with a bounded, one-family scan. The mapper
 * writes nothing; it only bumps job counters. After the job, the counters show how many rows and
 * how many cells per family the scan delivered across the tablet boundaries.
 */
package com.galvitor.fs.hbase;

import static org.junit.Assert.*;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRPut;
import com.galvitor.fs.proto.Dbserver;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A map-only job in Hadoop's local job runner reading a path-named table through the input format. */
public class BinaryTableInputFormatTest {
  @ClassRule
  public static TemporaryFolder dir = new TemporaryFolder();

  /**
   * Adds 1 to rows/seen per row and adds the row's cell count under the family of its first cell.
   * This is right here because the scan names one family, so all cells of a row share it.
   */
  public static class CountMapper extends TableMapper<ImmutableBytesWritable, Result> {
    @Override
    protected void map(ImmutableBytesWritable row, Result r, Context context) throws IOException {
      context.getCounter("rows", "seen").increment(1);
      context.getCounter("cells", Bytes.toString(r.rawCells()[0].getFamilyArray(),
          r.rawCells()[0].getFamilyOffset(), r.rawCells()[0].getFamilyLength())).increment(r.size());
    }
  }

  @Test
  public void mapperSeesTheScannedRowsOfEveryTablet() throws Exception {
    // The native library directory and the local file-system root are set before the file system
    // is first created, and the root is a fresh folder.
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", dir.newFolder("fs").getAbsolutePath());
    Configuration conf = new Configuration();
    conf.set("fs.maprfs.impl", MapRFileSystem.class.getName());
    conf.set("mapreduce.framework.name", "local");
    conf.set("hadoop.tmp.dir", dir.newFolder("tmp").getAbsolutePath());
    MapRFileSystem fs = (MapRFileSystem) FileSystem.get(java.net.URI.create("maprfs:///"), conf);
    Path t = new Path("/t2");
    // Split keys k3 and k6 give three tablets: keys below k3, k3 up to k6, and k6 onward.
    fs.createTable(t, new byte[][] {Bytes.toBytes("k3"), Bytes.toBytes("k6")});
    fs.createColumnFamily(t, "a", Dbserver.SchemaFamily.newBuilder().setName("a").build());
    fs.createColumnFamily(t, "b", Dbserver.SchemaFamily.newBuilder().setName("b").build());
    MapRHTable table = new MapRHTable();
    table.init(conf, t);
    // Nine rows k0..k8, each with a cell q in family a and one in family b; row k4, for example,
    // holds a4 and b4.
    for (int i = 0; i < 9; i++) {
      for (String f : new String[] {"a", "b"}) {
        table.syncPut(new MapRPut(Bytes.toBytes("k" + i), table.getFamilyId(f), new byte[][] {Bytes.toBytes("q")},
            new byte[][] {Bytes.toBytes(f + i)}, MapRConstants.RowConstants.DEFAULT_MAX_STAMP,
            MapRConstants.PutConstants.TYPE_PUT_ROW));
      }
    }
    table.close();

    Job job = Job.getInstance(conf);
    // The start row k2 is inclusive and the stop row k8 exclusive, so rows k2..k7 (six rows)
    // match. k2 lies in the first tablet, k3..k5 in the second and k6..k7 in the third.
    Scan scan = new Scan(Bytes.toBytes("k2"), Bytes.toBytes("k8"));
    scan.addFamily(Bytes.toBytes("b"));
    TableMapReduceUtil.initTableMapperJob(t.toString(), scan, CountMapper.class,
        ImmutableBytesWritable.class, Result.class, job, false, BinaryTableInputFormat.class);
    job.setNumReduceTasks(0);
    job.setOutputFormatClass(NullOutputFormat.class);
    assertTrue(job.waitForCompletion(false));
    assertEquals(6, job.getCounters().findCounter("rows", "seen").getValue());
    // Each of the six rows has one b cell, so cells/b is 6, while family a, not scanned, stays at
    // 0.
    assertEquals(6, job.getCounters().findCounter("cells", "b").getValue());
    assertEquals(0, job.getCounters().findCounter("cells", "a").getValue());
  }
}
