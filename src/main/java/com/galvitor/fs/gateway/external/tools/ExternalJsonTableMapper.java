package com.galvitor.fs.gateway.external.tools;

import com.galvitor.db.impl.IdCodec;
import com.galvitor.db.mapreduce.impl.ByteBufWritableComparable;

import java.io.IOException;

import org.apache.hadoop.mapreduce.Mapper;
import org.ojai.Document;
import org.ojai.Value;

/**
 * Map side of the JSON table tools: keys each document by its encoded _id and hands it to the
 * external JSON output format. The sink addresses documents by their id, so a document read
 * without its _id gets it back from the record key.
 */
public class ExternalJsonTableMapper extends Mapper<Value, Document, ByteBufWritableComparable, Document> {
  @Override
  protected void map(Value key, Document value, Context context) throws IOException, InterruptedException {
    if (value.getId() == null) {
      value.setId(key);
    }
    context.write(new ByteBufWritableComparable(IdCodec.encode(key)), value);
  }
}
