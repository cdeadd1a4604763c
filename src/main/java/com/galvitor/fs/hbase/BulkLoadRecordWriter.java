package com.galvitor.fs.hbase;

import com.galvitor.fs.MapRHTable;
import com.galvitor.fs.jni.MapRConstants;
import com.galvitor.fs.jni.MapRPut;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Writes cells (KeyValues, the key is not used) into the table at a path, each with its own
 * timestamp; they are buffered and flushed when the writer is closed.
 */
public class BulkLoadRecordWriter<K, V> extends RecordWriter<K, V> {
  private final MapRHTable table = new MapRHTable();

  public BulkLoadRecordWriter(Configuration conf, Path tablePath) throws IOException {
    table.init(conf, tablePath);
  }

  @Override
  public void write(K key, V value) throws IOException {
    KeyValue kv = (KeyValue) value;
    table.put(new MapRPut(kv.getRow(), table.getFamilyId(Bytes.toString(kv.getFamily())),
        new byte[][] {kv.getQualifier()}, new byte[][] {kv.getValue()}, kv.getTimestamp(),
        MapRConstants.PutConstants.TYPE_PUT_ROW_ASYNC));
  }

  @Override
  public void close(TaskAttemptContext context) throws IOException {
    try {
      table.flushCommits();
    } finally {
      table.close();
    }
  }
}
