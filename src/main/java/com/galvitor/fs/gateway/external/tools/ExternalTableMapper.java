package com.galvitor.fs.gateway.external.tools;

import java.io.IOException;

import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;

/**
 * Map side of the binary table tools: hands each source row unchanged to the external output
 * format, which copies it to or compares it with the destination.
 */
public class ExternalTableMapper extends TableMapper<ImmutableBytesWritable, Result> {
  @Override
  protected void map(ImmutableBytesWritable key, Result value, Context context)
      throws IOException, InterruptedException {
    context.write(key, value);
  }
}
