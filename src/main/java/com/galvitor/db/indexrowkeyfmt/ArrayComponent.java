/*
 * Wraps an OArray as an ARRAY-typed row-key component whose value is held only for getArray; its
 * marker and sizes are fixed numbers that never depend on the value or on the buffer.
 */
package com.galvitor.db.indexrowkeyfmt;

import java.nio.ByteBuffer;

// Placeholder component: arrays are not encoded, so encode/decode report failure with -1.
public class ArrayComponent extends IndexRowKeyComponent {
  private OArray value_;
  private int encodingSize_;

  public ArrayComponent(boolean descendingOrder) {
    super(IndexRowKeyComponent.ARRAY, descendingOrder);
    this.value_ = null;
  }

  public ArrayComponent(OArray value, boolean descendingOrder) {
    super(IndexRowKeyComponent.ARRAY, descendingOrder);
    this.value_ = value;
  }

  @Override
  public byte getMarker(boolean biggest) {
    return -1;
  }

  @Override
  public int getEncodingSizeEstimate() {
    return 11;
  }

  @Override
  public int calculateEncodingSize(byte[] buf, int offset) {
    // Ignores buf and offset; encodingSize_ stays 0 until this runs, so getEncodingSize returns 0
    // before the first call.
    encodingSize_ = 10;
    return encodingSize_;
  }

  @Override
  public int getEncodingSize() {
    return encodingSize_;
  }

  @Override
  public OArray getArray() {
    return value_;
  }

  @Override
  public int encode(ByteBuffer dst) {
    return -1;
  }

  @Override
  public int decode(byte[] encodedData, int offset, int encodedDataSize) {
    return -1;
  }
}
