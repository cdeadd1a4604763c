/*
 * getSplits opens the input table once and makes one split per tablet, holding the table path and
 * the tablet's position. Each task's reader opens the table again, takes the tablet at that
 * position, and streams the documents its condition selects, optionally projected. The reader
 * drops documents whose encoded id falls outside the configured start and stop keys, and reports
 * progress against the tablet's row estimate. The table and stream opened in initialize stay open
 * until close.
 */
package com.galvitor.db.mapreduce;

import com.galvitor.db.Table;
import com.galvitor.db.TabletInfo;
import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.db.mapreduce.impl.MapReduceUtilMethods;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;
import org.ojai.DocumentStream;
import org.ojai.Value;

/**
 * Reads a JSON table (maprdb.mapreduce.inputtable) as (id, document) records, one split per tablet.
 * Optional: the projected fields (maprdb.mapreduce.fieldpath, comma separated), the row bounds set
 * up by MapReduceUtilMethods.setStartStopRow, and table options given under their names
 * (EXCLUDEID, BUFFERWRITE).
 */
public class TableInputFormat extends InputFormat<Value, Document> {
  public static final String INPUT_TABLE = "maprdb.mapreduce.inputtable";
  public static final String FIELD_PATH = "maprdb.mapreduce.fieldpath";

  /** One tablet of the table, by its position in the table's tablet list. */
  public static class TableSplit extends InputSplit implements Writable {
    String table;
    int tablet;
    /**
     * This starts empty, so a split made with the no-argument constructor or read back by
     * readFields reports no locations.
     */
    String[] locations = new String[0];
    long size;

    public TableSplit() {
    }

    TableSplit(String table, int tablet, TabletInfo info) {
      this.table = table;
      this.tablet = tablet;
      this.locations = info.getLocations() == null ? new String[0] : info.getLocations();
      this.size = info.getEstimatedSize();
    }

    @Override
    public long getLength() {
      return size;
    }

    @Override
    public String[] getLocations() {
      return locations;
    }

    @Override
    public void write(DataOutput out) throws IOException {
      // Only the table path, tablet position and size are written; locations are not, so a split
      // read back from this form has none.
      out.writeUTF(table);
      out.writeInt(tablet);
      out.writeLong(size);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
      table = in.readUTF();
      tablet = in.readInt();
      size = in.readLong();
    }
  }

  /**
   * Each TableOption whose name is a configuration key is set to that key's boolean value. Options
   * that are not named keep the table's setting, and a value other than true or false reads as
   * false.
   */
  static Table openTable(Configuration conf, String path) throws IOException {
    Table t = MapRDBImpl.getTable(conf, new Path(path));
    for (Table.TableOption o : Table.TableOption.values()) {
      if (conf.get(o.name()) != null) {
        t.setOption(o, conf.getBoolean(o.name(), false));
      }
    }
    return t;
  }

  @Override
  public List<InputSplit> getSplits(JobContext context) throws IOException {
    Configuration conf = context.getConfiguration();
    String path = conf.get(INPUT_TABLE);
    if (path == null) {
      throw new IOException("No input table given (" + INPUT_TABLE + ")");
    }
    List<InputSplit> splits = new ArrayList<InputSplit>();
    try (Table t = openTable(conf, path)) {
      TabletInfo[] tablets = t.getTabletInfos();
      for (int i = 0; i < tablets.length; i++) {
        // A task uses the position i to find its tablet again, so the table must report the same
        // tablets in the same order when the task reopens it.
        splits.add(new TableSplit(path, i, tablets[i]));
      }
    }
    return splits;
  }

  @Override
  public RecordReader<Value, Document> createRecordReader(InputSplit split, TaskAttemptContext context) {
    return new TabletReader();
  }

  static class TabletReader extends RecordReader<Value, Document> {
    private Table table;
    private DocumentStream stream;
    private Iterator<Document> it;
    private ByteBufWritableComparable startKey;
    private ByteBufWritableComparable stopKey;
    private Document current;
    private long count;
    private long expected;

    @Override
    public void initialize(InputSplit s, TaskAttemptContext context) throws IOException {
      TableSplit split = (TableSplit) s;
      Configuration conf = context.getConfiguration();
      table = openTable(conf, split.table);
      TabletInfo tablet = table.getTabletInfos()[split.tablet];
      String fields = conf.get(FIELD_PATH);
      // The field list is split on commas only, so any spaces around names stay part of the paths.
      stream = fields == null ? table.find(tablet.getCondition())
          : table.find(tablet.getCondition(), fields.split(","));
      it = stream.iterator();
      startKey = MapReduceUtilMethods.getKey(conf, MapReduceUtilMethods.START_KEY);
      stopKey = MapReduceUtilMethods.getKey(conf, MapReduceUtilMethods.STOP_KEY);
      // The estimate is floored at 1 so that getProgress never divides by zero when the tablet's
      // estimate is 0.
      expected = Math.max(1, tablet.getEstimatedNumRows());
    }

    @Override
    public boolean nextKeyValue() {
      while (it.hasNext()) {
        Document d = it.next();
        // Documents without an id skip the key check and are always returned.
        if (d.getId() != null) {
          ByteBufWritableComparable key = new ByteBufWritableComparable(IdCodec.encode(d.getId()));
          // The start key is inclusive and the stop key exclusive on the encoded id bytes: an id
          // equal to the start key passes, and one equal to the stop key is skipped.
          if ((startKey != null && key.compareTo(startKey) < 0)
              || (stopKey != null && key.compareTo(stopKey) >= 0)) {
            continue;
          }
        }
        current = d;
        count++;
        return true;
      }
      // Clearing current makes getCurrentKey and getCurrentValue return null once the stream is
      // used up.
      current = null;
      return false;
    }

    @Override
    public Value getCurrentKey() {
      return current == null ? null : current.getId();
    }

    @Override
    public Document getCurrentValue() {
      return current;
    }

    @Override
    public float getProgress() {
      // Progress is capped at 1 because the count can pass the estimate: 50 documents read against
      // an estimate of 40 report 1.0, not 1.25.
      return Math.min(1f, (float) count / expected);
    }

    @Override
    public void close() throws IOException {
      // The null checks let close run even after an initialize that failed before opening the
      // table or the stream.
      if (stream != null) {
        stream.close();
      }
      if (table != null) {
        table.close();
      }
    }
  }
}
