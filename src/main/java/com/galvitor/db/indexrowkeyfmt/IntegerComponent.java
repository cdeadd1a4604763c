/*
 * Encodes and decodes date, time and timestamp values as a marker byte followed by a fixed-width
 * integer: 4 bytes for date and time, 8 for timestamp. The constructor fixes the marker and width
 * from the type and the direction, and encode, decode and the size methods all depend on those two
 * fields. decode reads the integer big-endian through ByteBuffer.wrap.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;

public class IntegerComponent extends IndexRowKeyComponent {

  private byte marker_;
  /**
   * 4 or 8 for the three handled types; any other type leaves it 0, so every size method reports
   * 1.
   */
  private byte integerSizeBytes_;

  IntegerComponent (byte t, boolean descendingOrd)
  {
    super(t, descendingOrd);
    switch (t) {
      case TIME:
        this.marker_ = descendingOrd ? Markers.ROWKEY_COMPONENT_MARKER_TIME_DESC : Markers.ROWKEY_COMPONENT_MARKER_TIME;
        this.integerSizeBytes_ = (byte) Integer.SIZE / 8;
        break;
      case TIMESTAMP:
        this.marker_ = descendingOrd ? Markers.ROWKEY_COMPONENT_MARKER_TIMESTAMP_DESC : Markers.ROWKEY_COMPONENT_MARKER_TIMESTAMP;
        this.integerSizeBytes_ = (byte) Long.SIZE / 8;
        break;
      case DATE:
        this.marker_ = descendingOrd ? Markers.ROWKEY_COMPONENT_MARKER_DATE_DESC : Markers.ROWKEY_COMPONENT_MARKER_DATE;
        this.integerSizeBytes_ = (byte) Integer.SIZE / 8;
        break;
      default:
        break;
    }
  }

  @Override
  public int getEncodingSizeEstimate () {
    return 1 + integerSizeBytes_;
  }

  @Override
  public int calculateEncodingSize(byte[] buf, int offset) {
    return 1 + integerSizeBytes_;
  }

  @Override
  public int getEncodingSize () {
    return 1 + integerSizeBytes_;
  }

  @Override
  public byte getMarker(boolean biggest) {
    return marker_;
  }

  @Override
  public int encode(ByteBuffer buf) {
    buf.put(marker_);

    if (integerSizeBytes_ == (Integer.SIZE / 8)) {
      int value = getInt();
      // Subtracting MIN_VALUE flips the sign bit, so -1 becomes 0x7FFFFFFF and 0 becomes
      // 0x80000000, keeping signed order under unsigned byte comparison; descending inverts every
      // bit to reverse that order.
      value = value - Integer.MIN_VALUE;
      buf.putInt(descendingOrder_ ? ~value : value);
    } else {
      long value = getLong();
      value = value - Long.MIN_VALUE;
      buf.putLong(descendingOrder_ ? ~value : value);
    }
    return 1 + integerSizeBytes_;
  }

  @Override
  public int decode(byte[] buf, int offset, int bufSize) {
    // Only this component's own marker, direction included, is accepted.
    if (buf[offset] != marker_) {
      return -1;
    }

    ByteBuffer bb = ByteBuffer.wrap(buf);
    if (integerSizeBytes_ == (Integer.SIZE / 8)) {
      int value = bb.getInt(offset + 1);
      if (descendingOrder_) {
        value = value ^ 0xFFFFFFFF;
      }
      // Undoes encode: the XOR restores the bits, and adding MIN_VALUE equals subtracting it
      // modulo 2^32.
      value = value +  Integer.MIN_VALUE;
      setInt(value);
    } else {
      long value = bb.getLong(offset + 1);
      if (descendingOrder_) {
        value = value ^ 0xFFFFFFFFFFFFFFFFL;
      }
      value = value +  Long.MIN_VALUE;
      setLong(value);
    }
    setIsDecoded();
    // Returns 1 on success, not a byte count.
    return 1;
  }
}
