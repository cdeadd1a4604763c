/*
 * Collects serialized bytes in a heap buffer that grows when full. Every put checks for room
 * through ensure first, and getByteBuffer exposes what was written without disturbing later
 * writes. Multi-byte numbers are written little-endian.
 */
package com.galvitor.db.rowcol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Growing little-endian output buffer of the rowcol serializer.
 */
public class ByteWriter {
  private ByteBuffer buf;

  public ByteWriter() {
    this(256);
  }

  public ByteWriter(int initialSize) {
    buf = ByteBuffer.allocate(initialSize).order(ByteOrder.LITTLE_ENDIAN);
  }

  private void ensure(int n) {
    // Grows to the larger of double the capacity and the size needed. At position 250 of 256,
    // putLong needs 8 bytes and gets 512; a 1000-byte put at position 10 gets 1010. flip and put
    // copy only the bytes already written.
    if (buf.remaining() < n) {
      int size = Math.max(buf.capacity() * 2, buf.position() + n);
      ByteBuffer nb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
      buf.flip();
      nb.put(buf);
      buf = nb;
    }
  }

  public ByteWriter put(byte b) {
    ensure(1);
    buf.put(b);
    return this;
  }

  public ByteWriter put(byte[] b) {
    return put(b, 0, b.length);
  }

  public ByteWriter put(byte[] b, int off, int len) {
    ensure(len);
    buf.put(b, off, len);
    return this;
  }

  public ByteWriter put(ByteBuffer b) {
    ensure(b.remaining());
    buf.put(b.duplicate());
    return this;
  }

  public ByteWriter putShort(short v) {
    ensure(2);
    buf.putShort(v);
    return this;
  }

  public ByteWriter putInt(int v) {
    ensure(4);
    buf.putInt(v);
    return this;
  }

  public ByteWriter putLong(long v) {
    ensure(8);
    buf.putLong(v);
    return this;
  }

  /**
   * Unsigned LEB128 varint.
   */
  public ByteWriter putVarInt(int v) {
    // Writes seven bits per byte, low bits first, with the high bit set on all but the last byte:
    // 300 becomes 0xAC 0x02. The unsigned shift makes a negative int take five bytes.
    while ((v & ~0x7f) != 0) {
      put((byte) ((v & 0x7f) | 0x80));
      v >>>= 7;
    }
    return put((byte) v);
  }

  public int position() {
    return buf.position();
  }

  /**
   * The bytes written so far, as a little-endian buffer positioned at 0.
   */
  public ByteBuffer getByteBuffer() {
    // The duplicate keeps the writer's position. slice resets the byte order to big-endian, so the
    // order is set again.
    ByteBuffer out = buf.duplicate();
    out.flip();
    return out.slice().order(ByteOrder.LITTLE_ENDIAN);
  }
}
