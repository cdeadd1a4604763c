package com.galvitor.org.apache.hadoop.hbase.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * HBase's Bytes (all its members are reached through this class) with the row-key helpers it
 * lacks. Keys compare as unsigned bytes, shorter first on a common prefix. An empty start row
 * means "from the first row", an empty stop row "to past the last row".
 */
public class Bytes extends org.apache.hadoop.hbase.util.Bytes {

  private Bytes() {
  }

  /** The key followed by one 0 byte: the smallest key greater than it. */
  public static byte[] appendZeroByte(byte[] key) {
    byte[] out = new byte[key.length + 1];
    System.arraycopy(key, 0, out, 0, key.length);
    return out;
  }

  /** a then b in one array. */
  public static byte[] concatenate(byte[] a, byte[] b) {
    return add(a, b);
  }

  /**
   * The smallest key greater than every key that starts with prefix: the prefix with trailing
   * 0xff bytes dropped and its last byte raised by one. Empty (no stop) when prefix is all 0xff
   * or empty.
   */
  public static byte[] createStopKeyForPrefix(byte[] prefix) {
    int len = prefix.length;
    while (len > 0 && prefix[len - 1] == (byte) 0xff) {
      len--;
    }
    if (len == 0) {
      return new byte[0];
    }
    byte[] stop = new byte[len];
    System.arraycopy(prefix, 0, stop, 0, len);
    stop[len - 1]++;
    return stop;
  }

  /** The later of two start rows; empty is the earliest. */
  public static byte[] maxOfStartRows(byte[] a, byte[] b) {
    return compareTo(a, b) >= 0 ? a : b;
  }

  /** The earlier of two start rows; empty is the earliest. */
  public static byte[] minOfStartRows(byte[] a, byte[] b) {
    return compareTo(a, b) <= 0 ? a : b;
  }

  /** The later of two stop rows; empty (no stop) is the latest. */
  public static byte[] maxOfStopRows(byte[] a, byte[] b) {
    if (a.length == 0 || b.length == 0) {
      return new byte[0];
    }
    return compareTo(a, b) >= 0 ? a : b;
  }

  /** The earlier of two stop rows; empty (no stop) is the latest. */
  public static byte[] minOfStopRows(byte[] a, byte[] b) {
    if (a.length == 0) {
      return b;
    }
    if (b.length == 0) {
      return a;
    }
    return compareTo(a, b) <= 0 ? a : b;
  }

  /** The UTF-8 bytes of s in a buffer positioned at 0. */
  public static ByteBuffer toByteBuffer(String s) {
    return ByteBuffer.wrap(toBytes(s));
  }

  /** Reads the next len bytes of the buffer (moving its position) as UTF-8 text. */
  public static String toString(ByteBuffer buf, int len) {
    byte[] b = new byte[len];
    buf.get(b, 0, len);
    return new String(b, StandardCharsets.UTF_8);
  }
}
