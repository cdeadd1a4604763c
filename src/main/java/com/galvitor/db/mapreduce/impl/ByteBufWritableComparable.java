/*
 * Wraps a row key's bytes so Hadoop can serialize, sort and group it. write and readFields use a
 * length-prefixed form. compareTo, equals and hashCode all read the remaining bytes through
 * duplicates, so the held buffer's position never moves.
 */
package com.galvitor.db.mapreduce.impl;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.io.WritableComparable;

/**
 * A row key (the encoded _id) as a MapReduce key; keys order as unsigned bytes, the table's order.
 */
public class ByteBufWritableComparable implements WritableComparable<ByteBufWritableComparable> {
  private ByteBuffer byteBuf;

  public ByteBufWritableComparable() {
    byteBuf = ByteBuffer.allocate(0);
  }

  public ByteBufWritableComparable(ByteBuffer byteBuf) {
    this.byteBuf = byteBuf;
  }

  public ByteBuffer getByteBuf() {
    return byteBuf.duplicate();
  }

  /**
   * Writes a 4-byte length, then the bytes; readFields reads the same layout back and replaces the
   * held buffer.
   */
  @Override
  public void write(DataOutput out) throws IOException {
    ByteBuffer b = byteBuf.duplicate();
    out.writeInt(b.remaining());
    byte[] bytes = new byte[b.remaining()];
    b.get(bytes);
    out.write(bytes);
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    byte[] bytes = new byte[in.readInt()];
    in.readFully(bytes);
    byteBuf = ByteBuffer.wrap(bytes);
  }

  @Override
  public int compareTo(ByteBufWritableComparable o) {
    ByteBuffer a = byteBuf.duplicate();
    ByteBuffer b = o.byteBuf.duplicate();
    while (a.hasRemaining() && b.hasRemaining()) {
      // Masking makes each byte unsigned: 0x01 against 0xFF gives 1 - 255 = -254, so 0x01 sorts
      // first, where a signed compare would put it after.
      int c = (a.get() & 0xff) - (b.get() & 0xff);
      if (c != 0) {
        return c;
      }
    }
    // When all shared bytes are equal, the shorter key sorts first: [01] comes before [01 00],
    // since 0 - 1 = -1.
    return a.remaining() - b.remaining();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ByteBufWritableComparable && compareTo((ByteBufWritableComparable) o) == 0;
  }

  @Override
  public int hashCode() {
    return byteBuf.duplicate().hashCode();
  }
}
