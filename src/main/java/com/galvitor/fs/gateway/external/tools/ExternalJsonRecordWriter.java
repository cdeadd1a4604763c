/*
 * Writes each map output document to a GatewaySink supplied by its caller, and closes that sink
 * when the task ends. In compare mode it checks each document against the sink instead of
 * appending it.
 */
package com.galvitor.fs.gateway.external.tools;

import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;
import com.galvitor.fs.gateway.external.GatewaySink;

import java.io.IOException;

import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.ojai.Document;

public class ExternalJsonRecordWriter extends RecordWriter<ByteBufWritableComparable, Document> {

  private GatewaySink sink;
  private boolean isCompare = false;

  public ExternalJsonRecordWriter(GatewaySink sink, boolean isCompare) throws IOException {
    this.sink = sink;
    this.isCompare = isCompare;
  }

  @Override
  public void close(TaskAttemptContext job) throws IOException {
    // A nonzero close code becomes an IOException, so the task ends as failed.
    if (sink.CloseStream() != 0) {
      throw new IOException("Failed to close GatewaySink");
    }
  }

  @Override
  public void write(ByteBufWritableComparable key, Document value) throws IOException {
    // The key is ignored in both modes. In compare mode, a document that CompareStream reports as
    // different fails the write.
    if (isCompare) {
      boolean compareRet = false;
      try {
        compareRet = sink.CompareStream(value);
      } catch (Exception e) {
        e.printStackTrace();
        throw new IOException("Exception while comparing stream: " + e.getMessage());
      }
      if (!compareRet) {
        throw new IOException("Tables do not match");
      }
    } else {

      if (sink.AppendStream(value) != 0) {
        throw new IOException("Failed to append to GatewaySink stream");
      }
    }
  }
}
