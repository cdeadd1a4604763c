/*
 * Encodes a boolean as a lone marker byte with no payload, so encode and decode each consume
 * MARKER_SIZE bytes and no separator is set.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;

public class BooleanComponent extends IndexRowKeyComponent {
  private static final byte BOOLEAN_ENCODED_SIZE = MARKER_SIZE;
  private static final byte BOOLEAN_DECODED_SIZE = MARKER_SIZE;

  private boolean value_;

  BooleanComponent(boolean descendingOrder) {
    super(IndexRowKeyComponent.BOOLEAN, descendingOrder);
    this.value_ = false;
  }

  BooleanComponent(boolean b, boolean descendingOrder) {
    super(IndexRowKeyComponent.BOOLEAN, descendingOrder);
    this.value_ = b;
  }

  @Override
  public byte getMarker(boolean biggest) {
    if (descendingOrder_) {
      return biggest ? (byte) 0xF9 : (byte) 0xF8;
    }
    return biggest ? (byte) 0x07 : (byte) 0x06;
  }

  @Override
  public int encode(ByteBuffer dst) {
    // Descending order inverts the flag before choosing the marker: ascending true writes 0x07 and
    // false writes 0x06, while descending true writes getMarker(false) = 0xF8 and false writes
    // 0xF9, so true sorts first.
    dst.put(getMarker(descendingOrder_ ? !value_ : value_));
    return BOOLEAN_ENCODED_SIZE;
  }

  @Override
  public int decode(byte[] encodedData, int offset, int encodedDataSize) {
    // Any of the four markers is accepted, whatever descendingOrder_ is.
    if (!(encodedData[offset] == (byte) 0x07
        || encodedData[offset] == (byte) 0xF8
        || encodedData[offset] == (byte) 0x06
        || encodedData[offset] == (byte) 0xF9)) {
      return -1;
    }

    value_ = descendingOrder_ ?
             (encodedData[offset] == (byte) 0xF8) :
             encodedData[offset] == (byte) 0x07;
    this.setIsDecoded();
    return BOOLEAN_DECODED_SIZE;
  }

  @Override
  public boolean getBoolean() {
    return value_;
  }
}
