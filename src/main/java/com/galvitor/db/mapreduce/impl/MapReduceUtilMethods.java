package com.galvitor.db.mapreduce.impl;

import com.galvitor.db.impl.IdCodec;
import com.google.common.io.BaseEncoding;

import java.nio.ByteBuffer;

import org.apache.hadoop.conf.Configuration;

/**
 * Job set-up helpers of the table input format.
 */
public class MapReduceUtilMethods {
  public static final String START_ROW = "maprdb.mapreduce.getall.startrow";
  public static final String STOP_ROW = "maprdb.mapreduce.getall.stoprow";
  /** The row bounds as encoded row keys (base64), as the record readers compare them. */
  public static final String START_KEY = "maprdb.mapreduce.getall.startkey";
  public static final String STOP_KEY = "maprdb.mapreduce.getall.stopkey";

  private MapReduceUtilMethods() {
  }

  /**
   * Turns the start and stop rows given (string ids) into the encoded row keys the scan is bounded
   * by: start included, stop excluded. A bound not given stays open.
   */
  public static void setStartStopRow(Configuration conf) {
    String start = conf.get(START_ROW);
    String stop = conf.get(STOP_ROW);
    if (start != null) {
      conf.set(START_KEY, encode(IdCodec.encode(start)));
    }
    if (stop != null) {
      conf.set(STOP_KEY, encode(IdCodec.encode(stop)));
    }
  }

  static String encode(ByteBuffer key) {
    ByteBuffer b = key.duplicate();
    byte[] bytes = new byte[b.remaining()];
    b.get(bytes);
    return BaseEncoding.base64().encode(bytes);
  }

  /** The bound stored under name, null when none. */
  public static ByteBufWritableComparable getKey(Configuration conf, String name) {
    String v = conf.get(name);
    return v == null ? null : new ByteBufWritableComparable(ByteBuffer.wrap(BaseEncoding.base64().decode(v)));
  }
}
