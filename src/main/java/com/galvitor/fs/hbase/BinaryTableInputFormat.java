/*
 * Lists a table's tablets and turns each one that overlaps the job's Scan into a split holding the
 * clipped row range and the host serving it. At run time a Reader rebuilds a native scan over that
 * range from the same Scan settings: families, versions and time range. It turns each native row
 * into a Result with family names taken from the table schema. It then drops cells whose
 * qualifiers the Scan did not ask for. Rows left with no cells are skipped.
 */
package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.MapRResultScanner;
import com.galvitor.fs.MapRTabletScanner;
import com.galvitor.fs.jni.MapRResult;
import com.galvitor.fs.jni.MapRScan;
import com.galvitor.fs.proto.Dbserver;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Reads a binary table named by its path (TableInputFormat.INPUT_TABLE, with the Scan in
 * TableInputFormat.SCAN, as TableMapReduceUtil.initTableMapperJob sets them) through MapRHTable:
 * one split per tablet within the scan's rows, each row handed out as an HBase Result.
 */
public class BinaryTableInputFormat extends InputFormat<ImmutableBytesWritable, Result> {

  /** The rows of one tablet, clipped to the scan: [start, stop), an empty stop for the end. */
  public static class TabletSplit extends InputSplit implements Writable {
    /**
     * table is the path string the reader opens again; location is the host from the tablet's
     * server address, or null when none was set.
     */
    String table;
    byte[] start;
    byte[] stop;
    String location;

    public TabletSplit() {
    }

    TabletSplit(String table, byte[] start, byte[] stop, String location) {
      this.table = table;
      this.start = start;
      this.stop = stop;
      this.location = location;
    }

    @Override
    public long getLength() {
      return 0;
    }

    @Override
    public String[] getLocations() {
      return location == null ? new String[0] : new String[] {location};
    }

    @Override
    public void write(DataOutput out) throws IOException {
      // The field order must match readFields; writeUTF rejects null, so a missing location is
      // written as an empty string and is read back as "" rather than null.
      out.writeUTF(table);
      Bytes.writeByteArray(out, start);
      Bytes.writeByteArray(out, stop);
      out.writeUTF(location == null ? "" : location);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      table = in.readUTF();
      start = Bytes.readByteArray(in);
      stop = Bytes.readByteArray(in);
      location = in.readUTF();
    }

    @Override
    public String toString() {
      return table + ":[" + Bytes.toStringBinary(start) + "," + Bytes.toStringBinary(stop) + ")";
    }
  }

  private static Scan scanOf(Configuration conf) throws IOException {
    // With no serialized scan, a default Scan has an empty start and stop and so covers every row.
    String s = conf.get(TableInputFormat.SCAN);
    return s == null ? new Scan() : TableMapReduceUtil.convertStringToScan(s);
  }

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    Configuration conf = context.getConfiguration();
    String table = conf.get(TableInputFormat.INPUT_TABLE);
    Scan scan = scanOf(conf);
    byte[] scanStart = scan.getStartRow();
    byte[] scanStop = scan.getStopRow();
    MapRHTable htable = new MapRHTable();
    htable.init(conf, new Path(table));
    List<InputSplit> splits = new ArrayList<InputSplit>();
    try {
      MapRTabletScanner tablets = htable.getTabletScanner(scanStart);
      for (List<Dbserver.TabletDesc> set; (set = tablets.nextSet()) != null; ) {
        for (Dbserver.TabletDesc t : set) {
          byte[] start = t.getStartKey().toByteArray();
          byte[] stop = t.getEndKey().toByteArray();
          // Each tablet is clipped to the scan, and an empty stop means the end of the table on
          // either side. For example, tablet [b, f) with scan [c, e) becomes [c, e), while tablet
          // [f, ) becomes [f, e), which the next check drops because its start is not below its
          // stop.
          if (Bytes.compareTo(start, scanStart) < 0) start = scanStart;
          if (scanStop.length > 0 && (stop.length == 0 || Bytes.compareTo(stop, scanStop) > 0)) stop = scanStop;
          if (stop.length > 0 && Bytes.compareTo(start, stop) >= 0) continue;
          // Only the text before the first colon is kept, so an address of the form host:port
          // yields just its host.
          String host = htable.getServerForCid(t.getFid().getCid());
          splits.add(new TabletSplit(table, start, stop, host.split(":")[0]));
        }
      }
    } finally {
      // Closed in finally so that a failure while listing tablets still releases the table.
      htable.close();
    }
    return splits;
  }

  @Override
  public RecordReader<ImmutableBytesWritable, Result> createRecordReader(InputSplit split,
      TaskAttemptContext context) {
    return new Reader();
  }

  static class Reader extends RecordReader<ImmutableBytesWritable, Result> {
    private MapRHTable htable;
    private MapRResultScanner scanner;
    private Map<byte[], NavigableSet<byte[]>> columns;
    /**
     * Maps the family ids carried by native results to family names from the table schema.
     */
    private final Map<Integer, String> familyNames = new HashMap<Integer, String>();
    private ImmutableBytesWritable key;
    private Result value;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) throws IOException {
      // Each task reads the Scan again from the job configuration; only the row range comes from
      // the split.
      TabletSplit s = (TabletSplit) split;
      Configuration conf = context.getConfiguration();
      Scan scan = scanOf(conf);
      htable = new MapRHTable();
      htable.init(conf, new Path(s.table));
      MapRFileSystem fs = new MapRFileSystem();
      fs.initialize(new Path(s.table).toUri(), conf);
      try {
        // Without these names, ResultConverter would label each family by its number rather than
        // its name.
        for (Dbserver.SchemaFamily f : fs.listColumnFamily(new Path(s.table))) {
          familyNames.put(f.getId(), f.getName());
        }
      } finally {
        fs.close();
      }
      MapRScan mscan = new MapRScan(s.start, s.stop);
      byte[][] families = scan.getFamilies();
      // Named families become native ids; when none are named, mscan.families is left unset.
      if (families != null && families.length > 0) {
        mscan.families = new int[families.length];
        for (int i = 0; i < families.length; i++) {
          mscan.families[i] = htable.getFamilyId(Bytes.toString(families[i]));
        }
      }
      mscan.maxVersions = scan.getMaxVersions();
      mscan.minStamp = scan.getTimeRange().getMin();
      mscan.maxStamp = scan.getTimeRange().getMax();
      // Kept for the qualifier filter in nextKeyValue, since the native scan here is given only
      // families.
      columns = scan.getFamilyMap();
      scanner = new MapRResultScanner(mscan, htable);
      htable.addScanner(scanner);
    }

    @Override
    /** The next row with cells the scan wants (rows without any are passed over, as HBase does). */
    public boolean nextKeyValue() throws IOException {
      for (;;) {
        MapRResult r = scanner.nextRow();
        // A result of length 0 marks the end of the split.
        if (r.length == 0) {
          return false;
        }
        value = ResultConverter.toHBaseResult(r, null, familyNames);
        // Scan.getFamilyMap compares keys by content, so a cloned family finds its entry, and a
        // family mapped to null keeps all its columns. For example, with {cf: {a}}, cells cf:a and
        // cf:b keep only cf:a, and a row holding only cf:b is skipped by the loop.
        if (columns != null && !columns.isEmpty()) {
          List<Cell> kept = new ArrayList<Cell>();
          for (Cell c : value.rawCells()) {
            NavigableSet<byte[]> qs = columns.get(CellUtil.cloneFamily(c));
            if (qs == null || qs.contains(CellUtil.cloneQualifier(c))) kept.add(c);
          }
          value = Result.create(kept);
        }
        if (!value.isEmpty()) {
          // The key wraps the row key at the start of the result buffer, the same bytes
          // ResultConverter takes as the row when given null.
          key = new ImmutableBytesWritable(r.bufBytes, 0, r.keyLength);
          return true;
        }
      }
    }

    @Override
    public ImmutableBytesWritable getCurrentKey() {
      return key;
    }

    @Override
    public Result getCurrentValue() {
      return value;
    }

    @Override
    public float getProgress() {
      return 0;
    }

    @Override
    public void close() throws IOException {
      if (htable != null) htable.close();
    }
  }
}
