/*
 * Checks byte-array helpers: the stop key made for a prefix and appending a zero byte. It also
 * checks choosing among start and stop rows, where an empty array means unbounded, and reading
 * strings from a ByteBuffer at its current position.
 */
package com.galvitor.org.apache.hadoop.hbase.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;

import org.junit.Test;

public class BytesTest {
  private static final byte[] EMPTY = new byte[0];

  @Test
  public void stopKeyForPrefixBoundsEveryKeyWithThePrefix() {
    byte[] prefix = {'a', 'b', (byte) 0xff};
    byte[] stop = Bytes.createStopKeyForPrefix(prefix);
    // Trailing 0xff bytes cannot be incremented, so they are dropped and the last remaining byte
    // is raised: a, b, 0xff becomes a, c.
    assertArrayEquals(new byte[] {'a', 'c'}, stop);
    assertTrue(Bytes.compareTo(new byte[] {'a', 'b', (byte) 0xff, (byte) 0xff, 9}, stop) < 0);
    assertTrue(Bytes.compareTo(new byte[] {'a', 'c'}, stop) >= 0);
    // A prefix made only of 0xff bytes has no finite upper bound, so its stop key is empty.
    assertEquals(0, Bytes.createStopKeyForPrefix(new byte[] {(byte) 0xff}).length);
    assertTrue(Bytes.compareTo(prefix, Bytes.appendZeroByte(prefix)) < 0);
  }

  @Test
  public void emptyRowsAreFirstStartAndLastStop() {
    byte[] a = {1};
    byte[] b = {(byte) 0x80};
    // 0x80 counts as larger than 1 here, so the comparison is unsigned; as a signed byte it would
    // be negative.
    assertArrayEquals(b, Bytes.maxOfStartRows(a, b));
    // An empty start row sorts first, so it is the minimum of start rows. An empty stop row means
    // no end, so minOfStopRows passes over it and maxOfStopRows returns it.
    assertArrayEquals(EMPTY, Bytes.minOfStartRows(EMPTY, a));
    assertArrayEquals(a, Bytes.minOfStopRows(EMPTY, a));
    assertArrayEquals(EMPTY, Bytes.maxOfStopRows(b, EMPTY));
    assertArrayEquals(a, Bytes.minOfStopRows(b, a));
  }

  @Test
  public void toStringReadsOnFromThePosition() {
    ByteBuffer buf = Bytes.toByteBuffer("abcdef");
    assertEquals("abc", Bytes.toString(buf, 3));
    // The first read advanced the position past abc, so the next two bytes read are de.
    assertEquals("de", Bytes.toString(buf, 2));
  }
}
